/*
 * Builds a VTK assembly that marks a fixed set of cities on a sphere of radius RADIUS_EARTH. get()
 * fills a table that maps each city name to a longitude/latitude point. For each entry it then
 * adds a small sphere actor just above the surface and a 3D text actor with the name, laid against
 * the surface beside the dot. All dots share one sphere source and mapper, while each label gets
 * its own text source and mapper. LonLatHeightToXYZ converts the geographic positions to Cartesian
 * coordinates for both kinds of actor.
 */
package gov.priretec.pmel.geoviz;

import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkPolyDataMapper;
import vtk.vtkSphereSource;
import vtk.vtkVectorText;

/**
 * Implements GeoConstants so RADIUS_EARTH and D2R can be used unqualified.
 */
public class CityLocations implements GeoConstants {
    /**
     * Nothing is cached, so each call builds fresh sources, mappers and actors and returns a new
     * assembly.
     */
    public static vtkAssembly get() {

	vtkAssembly cityAssembly = new vtkAssembly();

	Point2D.Double loc = new Point2D.Double();

	vtkSphereSource dots = null;

	dots = new vtkSphereSource();
	// The radius is in the same units as RADIUS_EARTH and the positions computed below.
	dots.SetRadius(30.0);

	vtkPolyDataMapper dotMapper = new vtkPolyDataMapper();
	dotMapper.SetInputConnection(dots.GetOutputPort());
	// Scalars are ignored so the colour set on each actor's property is what shows.
	dotMapper.ScalarVisibilityOff();

	// Keys are the label strings; values are points with x as longitude in degrees east (negative
	// is west) and y as latitude in degrees north.
	Hashtable cityLocations = new Hashtable();
	cityLocations.put("Anchorage", new Point2D.Double(-149.9, 61.2167));
	cityLocations.put("Boston", new Point2D.Double(-71.0833, 42.35));
	cityLocations.put("Denver", new Point2D.Double(-105.0, 39.75));
	cityLocations.put("Helena", new Point2D.Double(-112.033, 46.5833));
	cityLocations.put("Honolulu", new Point2D.Double(-157.833, 21.3));
	cityLocations.put("Los Angeles", new Point2D.Double(-118.25, 34.05));
	cityLocations.put("Miami", new Point2D.Double(-80.2, 25.7667));
	cityLocations.put("New Orleans", new Point2D.Double(-90.0667, 29.95));
	cityLocations.put("New York", new Point2D.Double(-73.9667, 40.7833));
	cityLocations.put("Seattle", new Point2D.Double(-122.333, 47.6167));

	cityLocations.put("Buenos Aires, Argentina", new Point2D.Double(-58.3667, -34.5833));
	cityLocations.put("Cairo, Egypt", new Point2D.Double(31.35, 30.0333));
	cityLocations.put("Calcutta, India", new Point2D.Double(88.4, 22.5667));
	cityLocations.put("Cape Town, SA", new Point2D.Double(18.3667, -33.9167));
	cityLocations.put("Havana, Cuba", new Point2D.Double(-82.3833, 23.1333));
	cityLocations.put("Hong Kong, China", new Point2D.Double(114.183, 22.3333));
	cityLocations.put("Jakarta, Indonesia", new Point2D.Double(106.8, -6.2667));
	cityLocations.put("Lima, Peru", new Point2D.Double(-77.0333, -12.0));
	cityLocations.put("London, England", new Point2D.Double(0.0833, 51.5333));
	cityLocations.put("Manila, Philippines", new Point2D.Double(120.95, 14.5833));
	cityLocations.put("Mecca, Saudi Arabia", new Point2D.Double(39.75, 21.4833));
	cityLocations.put("Mexico City", new Point2D.Double(-99.1167, 19.4333));
	cityLocations.put("Moscow, Russia", new Point2D.Double(37.6, 55.75));
	cityLocations.put("Nairobi, Kenya", new Point2D.Double(36.9167, -1.41667));
	cityLocations.put("Ottawa, Canada", new Point2D.Double(-75.7167, 45.4));
	cityLocations.put("Rio de Janeiro, Brazil", new Point2D.Double(-43.2, -22.95));
	cityLocations.put("Rome, Italy", new Point2D.Double(12.45, 41.9));
	cityLocations.put("Sydney, Australia", new Point2D.Double(151.0, -34.0));
	cityLocations.put("Tananarive, Madagascar", new Point2D.Double(47.55, -18.333));
	cityLocations.put("Tokyo, Japan", new Point2D.Double(139.75, 35.667));


	// Names and points are walked in lockstep from two views of the same table. The pairing relies
	// on keys() and values() visiting entries in the same order, and the loop ends when the values
	// run out.
	Iterator iter = cityLocations.values().iterator();
	Enumeration e = cityLocations.keys();
	
	while (iter.hasNext()) {
	    loc = (Point2D.Double) iter.next();
	    String city = (String) e.nextElement();

	    vtkActor dotActor = new vtkActor();
	    // Every dot shares this one mapper, so a change to dotMapper or the sphere source changes
	    // all dots.
	    dotActor.SetMapper(dotMapper);
	    dotActor.GetProperty().SetColor(0.7, 0.4, 0.4);

	    // Height 1.0 lifts the dot centre just off the surface; for example, lon 0, lat 0 gives
	    // (RADIUS_EARTH + 1, 0, 0).
	    dotActor.SetPosition(LonLatHeightToXYZ(loc.getX(), loc.getY(), 1.0));
	    cityAssembly.AddPart(dotActor);

	    vtkVectorText txt = new vtkVectorText();
	    txt.SetText(city);

	    vtkPolyDataMapper txtMapper = new vtkPolyDataMapper();
	    txtMapper.SetInputConnection(txt.GetOutputPort());

	    vtkActor txtActor = new vtkActor();
	    txtActor.SetMapper(txtMapper);
	    txtActor.GetProperty().SetColor(0.85, 0.85, 1);
	    
	    // Scale 60 enlarges the label geometry 60 times along every axis.
	    txtActor.SetScale(60.0, 60.0, 60.0);
	    // The label is offset 0.1 degree east and north and raised to height 5, so it sits beside
	    // and above its dot instead of inside it.
	    txtActor.SetPosition(LonLatHeightToXYZ(loc.getX() + .1, loc.getY() + .1, 5.0));
	    //rotate flat to surface and add z rotation
	    txtActor.RotateWXYZ(loc.getX() + 90.0, 0.0, 0.0, 1.0);
	    // Boston (-71.0833, 42.35) gets 18.92 degrees about z from the line above, then 47.65
	    // degrees about x here.
	    txtActor.RotateX(90.0 - loc.getY());

	    cityAssembly.AddPart(txtActor);
	}
	return cityAssembly;
    }

    /**
     * Maps degrees to Cartesian coordinates on a sphere of radius RADIUS_EARTH + height, with x
     * toward lon 0 on the equator, y toward lon 90 and z toward the north pole; lon 90, lat 0,
     * height 1 gives about (0, RADIUS_EARTH + 1, 0).
     */
    private static double[] LonLatHeightToXYZ(double lon, double lat, double height) {
	double[] result = new double[3];

	double rho = (GeoConstants.RADIUS_EARTH + height);
	
	result[0] = rho * (Math.cos(lat * GeoConstants.D2R)
			   * Math.cos(lon * GeoConstants.D2R));
	result[1] = rho * (Math.cos(lat * GeoConstants.D2R)
			   * Math.sin(lon * GeoConstants.D2R));
	result[2] = rho * Math.sin(lat * GeoConstants.D2R);
	return result;
    }

}
