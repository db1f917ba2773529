/*
 * Shared constants for the geoviz classes, used unqualified by the classes that implement this
 * interface: mode selectors, outline bit flags, dataset ids, and the earth radius and unit
 * conversion factors.
 */
package gov.priretec.pmel.geoviz;

public interface GeoConstants {
    boolean DEBUG = false;
    
    int GLOBE_TYPE_TEXTURED = 0;
    int GLOBE_TYPE_RELIEF = 1;

    int GLOBE_TEXTURE_HIGH = 0;
    int GLOBE_TEXTURE_LOW = 1;
    
    //projection types
    int PROJ_GLOBE = 0;
    int PROJ_LAT_LON = 1;
    int PROJ_TRANSVERSE_MERCATOR = 2;

    //graticule constants
    int GRATICULES_OFF = 0;
    int GRATICULES_ON = 1;

    //outline (below) constants for turning them on and off.
    int OUTLINE_STATES  =  0x0000001;
    /**
     * Each outline flag is its own bit, so several can be combined with OR; OUTLINE_NA |
     * OUTLINE_EUROPE is 0x42.
     */
    int OUTLINE_NA      =  0x0000002;
    int OUTLINE_SA      =  0x0000004;
    int OUTLINE_AFRICA  =  0x0000008;
    int OUTLINE_ASIA    =  0x0000010;
    int OUTLINE_AUS     =  0x0000020;
    int OUTLINE_EUROPE  =  0x0000040;
    int OUTLINE_ANT     =  0x0000080;
    
    int LOOKUPTABLE_LAND = 0;
    int LOOKUPTABLE_SEA = 1;

    /**
     * 500 * 500 = 250000.
     */
    int MAXDATAPOINTS = 500 * 500;

    double TOLERENCE = 1.E-6;

    String DATA_DIR = "";

    int ETOPO60 = 0;
    int ETOPO20 = 1;
    int ETOPO5 = 2;

    int ETOPO05 = 2;
    int SMITH_SAND = 3;

    /**
     * Sphere radius for all globe geometry; heights are added to it in the same units.
     */
    float RADIUS_EARTH = 6371.0f;
    double PI = 3.141592654;
    /**
     * D2R is pi/180 and R2D is its inverse, so 90 degrees times D2R is about 1.5708.
     */
    double D2R = 0.017453292522222223;
    double R2D = 57.29577950560105;
    /**
     * Feet to kilometres and feet to metres; FT2KM equals FT2M / 1000.
     */
    double FT2KM = 0.0003048;
    double FT2M = 0.3048;
    
}
