/*
 * Lets the user pick a shapefile and loads every geometry attribute of its features into a vector,
 * printing the other attributes to standard output. It then turns those geometries into coloured
 * VTK actors inside one prop assembly. loadData must run before createPropAssembly.
 * createPropAssembly rebuilds mainPropAssembly and passes each geometry to the polygon,
 * line-string or point builders. Each builder converts lon/lat/height through LonLatHeightToXYZ
 * and widens the shared min/max latitude and longitude fields. All points share one actor, which
 * createPoint sets up once and addPoint appends to, with numps as the running point index.
 */
package gov.priretec.pmel.oceangis;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.guiswing.SimpleFileFilter;

import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureResults;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.Feature;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkCellArray;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;
import vtk.vtkSphereSource;

public class ShapefileReader extends GeoData implements GeoConstants {

    /**
     * Set to true as soon as a geometry attribute is read. loadData returns it, and sets it back
     * to false when any exception is caught.
     */
    private boolean dataSourceIsValid = false;
    private double[] sphereColor = {0.5,0.5,0.5};
	private vtkPolyDataMapper sphereMapper;
    private vtkSphereSource spheres;
    private vtkAssembly locAssembly = null;
    /**
     * Holds raw geometries in the order they are read. loadData appends to it, and
     * createPropAssembly reads from it.
     */
    private Vector GeomVector;
    /**
     * Index that the next point appended by addPoint will get in Vtkpoints. Each vertex cell
     * refers to this index, so it must grow by exactly one per inserted point.
     */
    private int numps = 0;
    /**
     * Shared point-rendering state. It stays null until createPoint builds it, and later points
     * are added to the same poly data.
     */
    private vtkActor pointActor;
    private vtkPoints Vtkpoints;
    private vtkIdList idl;
    private vtkCellArray verts;
    /**
     * Upper limit on how many queued geometries are turned into actors. It is a double, so the
     * loop bound uses Math.min on a double.
     */
    private double MaxNumberOfGeometries = 1000;

    /**
     * Registers the single tool name that doOperation reacts to. Builds a sphere source of radius
     * 0.5 and a mapper shared by every actor that addSphere creates.
     */
    public ShapefileReader() {

        ToolList = new Vector<String>();
        ToolList.add("Toggle visibility");


        spheres = new vtkSphereSource();
        spheres.SetRadius(.5);
        sphereMapper = new vtkPolyDataMapper();
        sphereMapper.SetInputConnection(spheres.GetOutputPort());
        sphereMapper.ScalarVisibilityOff();
        GeomVector = new Vector();
        
        
        locAssembly = new vtkAssembly();

    }
    /**
     * Flips mainPropAssembly visibility between 1 and 0, so mainPropAssembly must already exist.
     * Always returns null.
     */
    public vtkPropAssembly doOperation( String toolName) {
        if ( toolName == "Toggle visibility" ) {
            if (mainPropAssembly.GetVisibility() == 1) {
                mainPropAssembly.SetVisibility(0);
			} else mainPropAssembly.SetVisibility(1);
        }
    	return null;
    }
	 /**
	  * Opens a chooser at dataDir filtered to .shp files. If the user cancels, the current flag is
	  * returned without reading anything.
	  */
	 public boolean loadData() {
		 JFileChooser fileChooser = new JFileChooser(dataDir);
			SimpleFileFilter fileFilter = new SimpleFileFilter("shp","shapefile");
		    fileChooser.setFileFilter(fileFilter);
		    int result = fileChooser.showOpenDialog(renWin);
		    if ( result == JFileChooser.APPROVE_OPTION ) {
		    	dataFile = fileChooser.getSelectedFile();
		    	try {
		    		 ShapefileDataStore store = new ShapefileDataStore(dataFile.toURL());
		    		 
		    		 String[] name=store.getTypeNames();
		    		 // Only the first type name the store reports is read.
		    		 FeatureSource source=store.getFeatureSource(name[0]);
		    		 FeatureResults fsShape=source.getFeatures();    
		    		   
		    		 source.getSchema();
		    		 FeatureReader reader=fsShape.reader();
		    		
		    		 
		    		 
		    		      // Prints each feature's id and non-geometry attributes, tab-separated,
		    		      // one line per feature. Every geometry attribute is queued, so a feature
		    		      // with two geometries adds two entries.
		    		      while (reader.hasNext()) {
		    		
		    		        
		    		        Feature feature = reader.next();
		    		        System.out.print(feature.getID() +"\t");
		    		        for(int i=0;i<feature.getNumberOfAttributes();i++){
		    		          Object attribute = feature.getAttribute(i);
		    		          if (!(attribute instanceof Geometry)) {
			    		          System.out.print(attribute + "\t");
		    		          } else {
		    		        	  dataSourceIsValid=true;
		                          GeomVector.add(attribute);
		    		          }
		    		        }
		    		        System.out.println();
		    		      }
		    		      reader.close();
		    		      
		    		      
                          
                          // An empty file ends up in the same catch block as a bad URL. The user
                          // therefore sees one message for both, and the method returns false.
                          if (!dataSourceIsValid) throw new Exception("no geometries present");

		    		    } catch (Exception e) {
                            JOptionPane.showMessageDialog(renWin, "error reading shapefile: bad URL, or no geometries present", "Error", JOptionPane.ERROR_MESSAGE);
		    		    	e.printStackTrace();
		    		    	dataSourceIsValid = false;
		    		    }
		    	
		    }
		    return dataSourceIsValid;
	 }
	 
	 
	 /**
	  * Geometries are drawn in the order they were read. Example: with 1500 queued, only the first
	  * 1000 become actors.
	  */
	 protected void createPropAssembly() {
	    mainPropAssembly = new vtkPropAssembly();
        System.out.println("GVsize: " + GeomVector.size()); 
        for (int i = 0; i < Math.min(GeomVector.size(), MaxNumberOfGeometries); i++) {
            
            
            Geometry geom = (Geometry) GeomVector.get(i);
            if (geom instanceof Polygon) {
                Polygon poly = (Polygon) geom;
                createPolygon(poly);
                       
                         
            } else if (geom instanceof LineString) {
                LineString lS = (LineString) geom;
                createLineString(lS);
            } else if (geom instanceof Point) {
                // The point actor is created only when the first Point or MultiPoint appears, so
                // data with no points adds no empty point actor.
                if (pointActor == null) {
                    createPoint();
                }
                Point point = (Point) geom;
                addPoint(point);
            } else if (geom instanceof GeometryCollection) {
                // Multi-geometries are split into their members. Each member line string or
                // polygon gets its own actor, and member points join the shared point actor.
                if (geom instanceof MultiLineString) {  
                    for (int n = 0; n < ((MultiLineString) geom).getNumGeometries(); n++) {
                        System.out.println("n: " + n);
                        createLineString((LineString)((MultiLineString) geom).getGeometryN(n));
                    }
                } else if (geom instanceof MultiPoint) {
                  
                    if (pointActor == null) {
                        createPoint();
                    }
                    for (int n = 0; n < ((MultiPoint) geom).getNumGeometries(); n++) {
                        addPoint((Point)((MultiPoint) geom).getGeometryN(n));
                    }
                } else if (geom instanceof MultiPolygon) {
                   
                    for (int n = 0; n < ((MultiPolygon) geom).getNumGeometries(); n++) {
                        createPolygon((Polygon) ((MultiPolygon) geom).getGeometryN(n));
                    }
                } else {
                    JOptionPane.showMessageDialog(renWin, "error: " + geom.getGeometryType() + " not a known subclass of jts.geom.GeometryCollection", "Error", JOptionPane.ERROR_MESSAGE);
                }
                
            } else {
                JOptionPane.showMessageDialog(renWin, "error: " + geom.getGeometryType() + " not a known subclass of jts.geom.Geometry", "Error", JOptionPane.ERROR_MESSAGE);
            }
		}
         System.out.println("GeomVector.size: " + GeomVector.size());
         System.out.println("numpaths: " + mainPropAssembly.GetNumberOfPaths()); 
		// Bounds are read only when at least one part was added, so an empty result leaves
		// dataBounds as it was.
		if (mainPropAssembly.GetNumberOfPaths() != 0) {
    		dataBounds = mainPropAssembly.GetBounds();
		}
	 }
	
	/**
	 * The float overload does nothing, and the double overload only forwards to it.
	 */
	public void setVerticalExageration(float vE) {}
	
	
	public void setVerticalExageration(double vE) {
        
		setVerticalExageration( (float) vE);
	}
    
        
    /**
     * Builds the shared poly data that all points go into: red, size-4 vertices. It is added to
     * mainPropAssembly, which must exist before this is called.
     */
    public void createPoint() {
       
        Vtkpoints = new vtkPoints(); 
       pointActor = new vtkActor();
       vtkPolyData pd = new vtkPolyData();
        idl = new vtkIdList();
        verts = new vtkCellArray();
        
        
        pd.SetPoints(Vtkpoints);
        pd.SetVerts(verts);
       
      
        vtkPolyDataMapper pdm = new vtkPolyDataMapper();
        pdm.SetInputData(pd);
        pointActor.SetMapper(pdm);
        pointActor.GetProperty().SetColor(1,0,0);
        pointActor.GetProperty().SetPointSize(4);
        mainPropAssembly.AddPart(pointActor);
    }
        
     /**
      * For each coordinate, appends the converted point and a one-id vertex cell pointing at
      * numps. Example: if numps is 5, the point goes in at index 5 with cell {5}, and numps
      * becomes 6.
      */
     public void addPoint(Point p) {
        int pointCount = 0;

        CoordinateSequence coordSeq = p.getCoordinateSequence();
        Coordinate coord;
        
        for(int j = 0; j < coordSeq.size(); j++){
             coord = coordSeq.getCoordinate(j);
             // A missing z (NaN) is treated as height 0 before conversion.
             if(Double.isNaN(coord.z)) coord.z = 0; 
            Vtkpoints.InsertNextPoint(LonLatHeightToXYZ(coord.x, coord.y, coord.z ));
                idl.InsertNextId(numps);
                verts.InsertNextCell(idl);
                // The id list is reused, so it is cleared after each cell to keep every vertex
                // cell at exactly one id.
                idl.Reset();
            
                
               
                maxLat = (coord.y > maxLat) ? coord.y : maxLat; 
            
            minLat = (coord.y < minLat) ? coord.y : minLat; 

        
            maxLon = (coord.x > maxLon) ? coord.x : maxLon;
            minLon = (coord.x < minLon) ? coord.x: minLon;  
            pointCount++;
            numps++;
               
        }
        // Extra coordinates in a Point are still drawn; this only prints a warning.
        if (pointCount > 1)System.out.println("Warning: more than one point in this Point Geometry");
    }
	
    /**
     * Builds one blue actor per line string, with its points stored at indexes 0 to n-1. Example:
     * 4 coordinates give segments (0,1), (1,2) and (2,3). Zero or one coordinate gives no cells,
     * but the actor is still added.
     */
    public void createLineString(LineString ls) {
        vtkIdList idl;
        vtkCellArray lines;
        vtkPoints points;
        vtkPolyData pd;
        vtkPolyDataMapper pdm;
        vtkActor oActor;
        int pointCount = 0;

        idl = new vtkIdList();
        lines = new vtkCellArray();
        points = new vtkPoints();
        pd = new vtkPolyData();
        pdm = new vtkPolyDataMapper();
        oActor = new vtkActor();
        
        CoordinateSequence coordSeq = ls.getCoordinateSequence();
        // Pre-sizing lets InsertPoint fill each index in turn, so point i matches coordinate i.
        points.SetNumberOfPoints(coordSeq.size());
        Coordinate coord;
        for(int i = 0; i < coordSeq.size(); i++){
             coord = coordSeq.getCoordinate(i);
            if(Double.isNaN(coord.z)) coord.z = 0; 
            
            // Prints every converted coordinate to standard output before it is inserted.
            System.out.println("point " + i + ": " + coord.x + " " + coord.y + " " + coord.z);
            
            points.InsertPoint(pointCount, LonLatHeightToXYZ(coord.x, coord.y, coord.z ));
            maxLat = (coord.y > maxLat) ? coord.y : maxLat;
            minLat = (coord.y < minLat) ? coord.y : minLat;
            maxLon = (coord.x > maxLon) ? coord.x : maxLon;
            minLon = (coord.x < minLon) ? coord.x : minLon;
            pointCount++;
        }
        // one two-point segment per consecutive pair of points
        for (int i = 0; i < pointCount -1 ; i++) {
                idl.InsertNextId(i);
                idl.InsertNextId(i + 1);
                lines.InsertNextCell(idl);
                idl.Reset();
        }
        pd.SetPoints(points);
        pd.SetLines(lines);
        pdm.SetInputData(pd);
        oActor.SetMapper(pdm);
        oActor.GetProperty().SetColor(0,0,1);
        mainPropAssembly.AddPart(oActor);
    }
    /**
     * Builds one green actor holding a single polygon cell from the exterior ring only. Interior
     * rings are not read. The cell lists every ring coordinate in order, including the ring's
     * closing point.
     */
    public void createPolygon(Polygon p) {
        vtkIdList idl;
        vtkCellArray polys;
        vtkPoints points;
        vtkPolyData pd;
        vtkPolyDataMapper pdm;
        vtkActor oActor;

        
        
        int pointCount = 0;

        idl = new vtkIdList();
        polys = new vtkCellArray();
        points = new vtkPoints();
        pd = new vtkPolyData();
        pdm = new vtkPolyDataMapper();
        oActor = new vtkActor();
                      
        CoordinateSequence coordSeq = p
                        .getExteriorRing().getCoordinateSequence();
        
        points.SetNumberOfPoints(coordSeq.size());  
        // Pre-sizing the id list lets InsertId(i, i) fill each slot, so the cell visits the points
        // in ring order.
        idl.SetNumberOfIds(coordSeq.size());
        
        Coordinate coord;
        for(int i = 0; i < coordSeq.size(); i++) {
             coord = coordSeq.getCoordinate(i);
             if(Double.isNaN(coord.z)) coord.z = 0; 
            
            points.InsertPoint(pointCount, LonLatHeightToXYZ(coord.x, coord.y, coord.z ));
            idl.InsertId(i, pointCount);
            maxLat = (coord.y > maxLat) ? coord.y : maxLat;
            minLat = (coord.y < minLat) ? coord.y : minLat;
            maxLon = (coord.x > maxLon) ? coord.x : maxLon;
            minLon = (coord.x < minLon) ? coord.x : minLon;
            pointCount++;
        }
        // All ring ids go into one cell, so each polygon is a single VTK polygon.
        polys.InsertNextCell(idl);
              
        pd.SetPoints(points);
        pd.SetPolys(polys);
        pdm.SetInputData(pd);
        oActor.SetMapper(pdm);
        oActor.GetProperty().SetColor(0,1,0);
        mainPropAssembly.AddPart(oActor);
        
    }
	 
	/**
	 * Positions a new actor that shares sphereMapper and colours it with the given colour.
	 * Longitude goes first into LonLatHeightToXYZ even though latitude comes first in this
	 * signature.
	 */
	private void addSphere(double latitude, double longitude, double depth,
            vtkAssembly Assembly, double[] sphereColor) {
        vtkActor sphere = new vtkActor();
        sphere.SetMapper(sphereMapper);
        sphere.GetProperty().SetDiffuseColor(sphereColor);
       sphere.SetPosition(LonLatHeightToXYZ(longitude, latitude, depth));
        Assembly.AddPart(sphere);
    }
	 


    
}
