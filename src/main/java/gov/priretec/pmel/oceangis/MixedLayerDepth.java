package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.nc2.station.GeoDomain;
import gov.priretec.pmel.nc2.station.StationCollection;
import gov.priretec.pmel.nc2.station.StationDataset;

import java.io.IOException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureResults;
import org.geotools.feature.Feature;

import ucar.ma2.ArrayFloat;
import ucar.nc2.Variable;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;
import vtk.vtkSphereSource;

public class MixedLayerDepth extends GeoData {

  private vtkAssembly mldAssembly = null;
  private vtkSphereSource spheres = null;
  private vtkPolyDataMapper sphereMapper = null;
  private double[] mldSphereColor = {0.9, 0.0, 0.0};

  private Vector locations;
  private FeatureResults fsShape = null;
  private StationCollection coll = null;
  private GeoDomain[] geoDoms=null;
  private double[] mld = null;
  private int numCasts;

  /** Constructor for casts read from shapefile features
   */
  public MixedLayerDepth(FeatureResults fr, Vector lo) {
    fsShape = fr;
    locations = lo;
    numCasts = locations.size();
    
    ToolList = new Vector();
    
    ToolList.add("Toggle MLD Spheres Visibility");
    ToolList.add("Surface - Inverse Distance Weighting");
    
    spheres = new vtkSphereSource();
    spheres.SetRadius(0.5);
    
    sphereMapper = new vtkPolyDataMapper();
    sphereMapper.SetInputConnection(spheres.GetOutputPort());
    // Scalar colouring is turned off so that each actor's diffuse colour is what shows.
    sphereMapper.ScalarVisibilityOff();
  }

  /** Constructor for casts read from a station collection
   */
  public MixedLayerDepth(StationCollection col, GeoDomain[] gd, Vector lo) {
    coll = col;
    geoDoms = gd;
    locations = lo;
    numCasts = locations.size();
    
    ToolList = new Vector();
    
    ToolList.add("Toggle MLD Spheres Visibility");
    ToolList.add("Surface - Inverse Distance Weighting");
    
    spheres = new vtkSphereSource();
    spheres.SetRadius(0.5);
    
    sphereMapper = new vtkPolyDataMapper();
    sphereMapper.SetInputConnection(spheres.GetOutputPort());
    sphereMapper.ScalarVisibilityOff();
  } 


  public vtkPropAssembly doOperation(String toolName) {
    if (toolName == "Toggle MLD Spheres Visibility") {
      // The prop assembly renders its leaf actors by their own flags, so the nested mldAssembly's
      // flag is never read; the object's own prop assembly holds just the spheres.
      if (mainPropAssembly.GetVisibility() == 1) {
        mainPropAssembly.SetVisibility(0);
      }
      else {
        mainPropAssembly.SetVisibility(1);
      }
    }
    else if (toolName == "Surface - Inverse Distance Weighting") {
      // The tool names must match the strings added to ToolList in the constructors.
      GobListManager.getInstance().add(new InverseDistanceWeighting(mld, locations));
    }
    
    return null;
  }

  public boolean loadData() {

    // Widens the inherited lat/lon bounds to cover every cast. adjustSphereRadius and setInfo use
    // these bounds.
    for (int i = 0; i < locations.size(); i++) {
      Double[] lonLat = (Double[])locations.get(i);
      minLat = (lonLat[1].doubleValue() < minLat) ? lonLat[1].doubleValue() : minLat;
      maxLat = (lonLat[1].doubleValue() > maxLat) ? lonLat[1].doubleValue() : maxLat;
      minLon = (lonLat[0].doubleValue() < minLon) ? lonLat[0].doubleValue() : minLon;
      maxLon = (lonLat[0].doubleValue() > maxLon) ? lonLat[0].doubleValue() : maxLon;
    }
    return true;

  }

  protected void createPropAssembly() {
    mainPropAssembly = new vtkPropAssembly();
    // Depths must be computed before createMLDSpheres reads mld.
    if (fsShape != null) calcMixedLayerDepthsFromShapefile();
    else calcMixedLayerDepthsFromStationCollection();
    createMLDSpheres();
    // Bounds are taken after the spheres are added, so they include them.
    dataBounds = mainPropAssembly.GetBounds();
    setInfo();
  }

  public void setVerticalExageration(float vE) {
    verticalExageration = vE;

    // Spheres are rebuilt only after createPropAssembly has created them, so that depths scale
    // with the new exaggeration.
    if (mldAssembly != null) {
      mainPropAssembly.RemovePart(mldAssembly);
      createMLDSpheres();
      mainPropAssembly.AddPart(mldAssembly);
      setInfo();
    }
  }

  public void setVerticalExageration(double vE) {
    setVerticalExageration((float)vE);
  }
  
  private void calcMixedLayerDepthsFromStationCollection() {
    int count = 0;
    Iterator stIter = coll.getStationIterator(geoDoms, null);
    mld = new double[numCasts];
    while (stIter.hasNext()) {
      try {
        StationDataset tempSD = (StationDataset)stIter.next();
        Variable tempVar = tempSD.findVariable("T_20");
        ArrayFloat.D4 tempArray = (ArrayFloat.D4)tempVar.read();
        Variable depVar = tempSD.findVariable("depth");
        ArrayFloat.D1 depArray = (ArrayFloat.D1)depVar.read();
        mld[count] = findMLD(tempArray, depArray);
        // count advances only after a successful read, as HydroDapper adds a location only for a
        // cast it can read, so each depth stays with its own cast's location.
        count++;
      } catch (IOException e) {
        System.out.println("error reading Epic database StationCollection");
        System.out.println("in MixedLayerDepth.java");
      }
    }
  }
  
  private void calcMixedLayerDepthsFromShapefile() {
    Feature feature = null;
    String cast = null;
    String prevCast = null;
    int castNum = 0;
    Number depHold;
    
    mld = new double[numCasts];
    Vector tempProfile = new Vector();
    Vector depthProfile = new Vector();

    try {
      FeatureReader reader = fsShape.reader();
      // With no features, mld stays all zeros.
      if (!reader.hasNext())
        return;

      feature = reader.next();
      // Attribute 1 is the cast id and attribute 8 the temperature. Rows of one cast must be
      // consecutive, and casts must come in the same order as locations, because mld[i] is drawn
      // at locations.get(i).
      prevCast = (String) feature.getAttribute(1);
      tempProfile.add((Double) feature.getAttribute(8));
      // DEPTH may be stored as Integer or Double, so it is read through Number.
      if (feature.getAttribute("DEPTH") instanceof java.lang.Integer) {
        depHold = (Integer) feature.getAttribute("DEPTH");
      } else {
        depHold = (Double) feature.getAttribute("DEPTH");
      }
      depthProfile.add(new Double( depHold.doubleValue() ));
      while (reader.hasNext()) {
        feature = reader.next();
        cast = (String) feature.getAttribute(1);

        if (cast.equals(prevCast)) {
          tempProfile.add((Double) feature.getAttribute(8));
          if (feature.getAttribute("DEPTH") instanceof java.lang.Integer) {
            depHold = (Integer) feature.getAttribute("DEPTH");
          } else {
            depHold = (Double) feature.getAttribute("DEPTH");
          }
          depthProfile.add(new Double( depHold.doubleValue() ));
        }
        else {
          // cast is different from prevCast
          mld[castNum] = findMLD(tempProfile, depthProfile);
          castNum++;
          tempProfile.removeAllElements();
          depthProfile.removeAllElements();

          tempProfile.add((Double) feature.getAttribute(8));
          if (feature.getAttribute("DEPTH") instanceof java.lang.Integer) {
            depHold = (Integer) feature.getAttribute("DEPTH");
          } else {
            depHold = (Double) feature.getAttribute("DEPTH");
          }
          depthProfile.add(new Double( depHold.doubleValue() ));

          prevCast = cast;
        }
      }
      // The last cast has no following id change, so it is closed here.
      mld[castNum] = findMLD(tempProfile, depthProfile);
      reader.close();
    } catch(Exception e) {
      System.out.println("Error reading shapefile...");
      e.printStackTrace();
    }
  }

  /**
   * Returns 0 for a profile whose deepest sample is at most 5. Otherwise it returns the first
   * depth whose temperature is more than 0.5 from the near-surface mean, negated and divided by
   * 1000, so 40 becomes -0.04. If no sample differs that much, it returns the deepest sample
   * instead.
   */
  private double findMLD(Vector temps, Vector depths)  {

    // The mixed layer depth is taken as the first depth whose temperature differs
    // from the near-surface mean temperature by more than 0.5.
    double avgTemp = 0;
    double theTemp = 0;
    int surfaceIndex = 0;
   // DO MEANS NEED TO BE DEFINED AT GREATER THAN 5M DEPTH??  NO
    // check that profile is not shallow
    if( ((Double)(depths.lastElement())).doubleValue() <= 5. ) return 0;

    // first find near surface depths
    ListIterator iter = depths.listIterator();
    while( iter.hasNext() ) {
      if( ((Double)(iter.next())).doubleValue() >= 5. ) break;
    }

    // mean profile temp over the depths down to the first one at or below 5 m
    for( int i = 0; i < iter.nextIndex(); i++) avgTemp += ((Double)(temps.get(i))).doubleValue();
    avgTemp /= (double)(iter.nextIndex());

    // now loop through profile looking for first difference from mean greater than .5 -> MLD
    iter = temps.listIterator();
    while( iter.hasNext() ) {
      theTemp = ((Double)(iter.next())).doubleValue();
      if( Math.abs(avgTemp - theTemp) > .5 ) {
        return ( -1. * ((Double)depths.get(iter.nextIndex()-1)).doubleValue() / 1000. );
      }
    }
    return( -1. * ((Double)(depths.lastElement())).doubleValue() / 1000. );
  }
  
  private double findMLD(ArrayFloat.D4 temps, ArrayFloat.D1 depths)  {
    float avgTemp = 0;
    float theTemp = 0;
    int surfaceIndex = 0;

    // DO MEANS NEED TO BE DEFINED AT GREATER THAN 5M DEPTH??  NO
    // check that profile is not shallow
    if( depths.get(depths.getShape()[0]-1) <= 5.  ) return 0;

    // first find near surface depths
    for(surfaceIndex = 0; surfaceIndex < depths.getShape()[0]; surfaceIndex++) {
      if( depths.get(surfaceIndex) >= 5. ) break;
    }

    // mean profile temp over the depths down to the first one at or below 5 m
    for( int i = 0; i <= surfaceIndex; i++) avgTemp += temps.get(0,i,0,0);
    avgTemp /= (float)(surfaceIndex + 1);

    // now loop through profile looking for first difference from mean greater than .5 -> MLD
    for(int i = 0; i < temps.getShape()[1]; i++ ) {
      theTemp = temps.get(0,i,0,0);
      if( Math.abs(avgTemp - theTemp) > .5 ) {
        return( -1. * depths.get(i) / 1000. );
      }
    }
    return ( -1. * depths.get(depths.getShape()[0]-1) / 1000. );
  }

  private void createMLDSpheres() {
    mldAssembly = new vtkAssembly();
    // All sphere actors share this source through sphereMapper, so setting the radius here resizes
    // every sphere.
    spheres.SetRadius(adjustSphereRadius());

    for (int i=0; i < mld.length; i++) {
      Double[] lonLat = (Double[]) locations.get(i);
      // locations holds {lon, lat} pairs, and addSphere takes latitude first.
      addSphere(lonLat[1], lonLat[0], mld[i]*verticalExageration, mldAssembly, mldSphereColor);
    }
    mainPropAssembly.AddPart(mldAssembly);
  }

  private void addSphere(double latitude, double longitude, double depth, vtkAssembly Assembly, double[] sphereColor) {
    
    vtkActor sphere = new vtkActor();
    sphere.SetMapper(sphereMapper);
    sphere.GetProperty().SetDiffuseColor(sphereColor);
    // LonLatHeightToXYZ takes longitude first, the reverse of this method's parameters.
    sphere.SetPosition(LonLatHeightToXYZ(longitude, latitude, depth));
    Assembly.AddPart(sphere);
  }

  private double adjustSphereRadius() {
    double[] upperLeft = LonLatHeightToXYZ(maxLon, maxLat, 0);
    double[] lowerRight = LonLatHeightToXYZ(minLon, minLat, 0);

    // Corners 300 apart give a squared distance of 90000, which times 0.001 over 10 casts is a
    // radius of 9.
    double radius = .001 * Math.abs(squaredDistanceBetween(upperLeft, lowerRight)) / numCasts;
    return radius;
  }

  private double squaredDistanceBetween(double[] pointOne, double[] pointTwo) {
    double dist = Math.pow((pointOne[0] - pointTwo[0]), 2) +
                   Math.pow((pointOne[1] - pointTwo[1]), 2) +
                    Math.pow((pointOne[2] - pointTwo[2]), 2);
    return dist;
  }

  private void setInfo() {
    info = "Mixed Layer Depth calculation of CTD casts"
      + "\nNumber of casts: "
      + locations.size()
      + "\n" + "Vertical Exageration: " + verticalExageration + "\n"
      + "Latitude, min: " + minLat + " max: " + maxLat + "\n"
      + "Longitude, min: " + minLon + " max: " + maxLon + "\n";
  }

}
