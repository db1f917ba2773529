package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.nc2.station.GeoDomain;
import gov.priretec.pmel.nc2.station.StationCollection;
import gov.priretec.pmel.nc2.station.StationDataset;

import java.io.IOException;
import java.util.Iterator;

import ucar.ma2.ArrayFloat;

import vtk.vtkPropAssembly;

/**
 * CTD casts chosen in the Dapper wizard. Each cast's T_20 temperature profile is drawn, as Hydro
 * draws a shapefile's casts, as a line at the cast's lon/lat, down its depths, coloured by
 * temperature.
 */
public class HydroDapper extends Hydro {

    private StationCollection coll = null;
    private GeoDomain[] refs = null;

    public void addCasts(StationCollection col, GeoDomain[] gd) {
        coll = col;
        refs = gd;
    }

    public vtkPropAssembly doOperation(String toolName) {
        if (toolName == "Mixed Layer Depth") {
            GobListManager.getInstance().add(new MixedLayerDepth(coll, refs, locations));
        }
        return null;
    }

    /**
     * Reads every cast; a cast that cannot be read is skipped, as MixedLayerDepth skips it, so that
     * locations stay in step with its depths. False when no cast could be read.
     */
    public boolean loadData() {
        Iterator stIter = coll.getStationIterator(refs, null);
        while (stIter.hasNext()) {
            try {
                StationDataset sd = (StationDataset) stIter.next();
                double lon = sd.findVariable("lon").read().getDouble(0);
                double lat = sd.findVariable("lat").read().getDouble(0);
                ArrayFloat.D4 temps = (ArrayFloat.D4) sd.findVariable("T_20").read();
                ArrayFloat.D1 deps = (ArrayFloat.D1) sd.findVariable("depth").read();
                addCast(lon, lat);
                for (int i = 0; i < deps.getShape()[0]; i++) {
                    addSample(lon, lat, deps.get(i), temps.get(0, i, 0, 0));
                }
            } catch (IOException e) {
                System.out.println("error reading Epic database StationCollection");
                System.out.println("in HydroDapper.java");
            }
        }
        return locations.size() > 0;
    }

    protected void setInfo() {
        info = "CTD casts from Epic database"
            + "\nNumber of casts: " + locations.size()
            + "\nTemperature, min: " + tempMin + " max: " + tempMax
            + "\nVertical Exageration: " + verticalExageration + "\n"
            + "Latitude, min: " + minLat + " max: " + maxLat + "\n"
            + "Longitude, min: " + minLon + " max: " + maxLon + "\n";
    }
}
