/*
 * Loads a USGS DEM elevation file chosen by the user and turns it into a surface actor on the
 * globe, coloured by elevation. loadData shows a file chooser, checks the extension and records
 * the file's path. createPropAssembly then calls ReadDEM, which runs the file through a VTK
 * pipeline and converts each point from UTM ground coordinates and height to globe coordinates.
 * While converting, ReadDEM also widens the inherited lat/lon bounds. The vertical exaggeration is
 * read only while ReadDEM runs, so a change takes effect on the next rebuild.
 */
package gov.priretec.pmel.geoviz;

import gov.priretec.pmel.guiswing.SimpleFileFilter;
import gov.priretec.pmel.oceangis.GobListManager;

import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.projection.UtmProjection;

import vtk.vtkActor;
import vtk.vtkDEMReader;
import vtk.vtkDataSetMapper;
import vtk.vtkImageDataGeometryFilter;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;
import vtk.vtkPropAssembly;
import vtk.vtkWarpScalar;

/**
* <code>DEMData</code> : bathymetry/topography read from a USGS DEM file.
*/
public class DEMData extends GeoData implements GeoConstants {

    /**
     * Canonical path of the chosen file, set by a successful loadData and read by ReadDEM; it is
     * null until then.
     */
    private String fileName;
    /**
     * Result of the last loadData; it is false after a cancel or a rejected file.
     */
    private boolean dataSourceIsValid = false;

    public DEMData() {
	ToolList = new Vector();
	info = "bathy/topo from DEM";
    }

    /**
     * Returns null for every tool name.
     */
    @Override
    public vtkPropAssembly doOperation(String toolName) {
	return null;
    }

    @Override
    public boolean loadData() {
	// The dialog opens in the inherited dataDir and is parented to the render window.
	JFileChooser chooser = new JFileChooser(dataDir);
	SimpleFileFilter filter = new SimpleFileFilter("dem", "USGS DEM file");
	chooser.setFileFilter(filter);
	int result = chooser.showOpenDialog(GobListManager.getInstance().getRenderWindow());
	if (result == JFileChooser.APPROVE_OPTION) {
	    dataFile = chooser.getSelectedFile();
	    fType = filter.getExtension(dataFile);
	    System.out.println("fType: " + fType);
	    // Only an extension ending in dem is accepted; any other file shows an error dialog and
	    // loadData returns false.
	    if (fType.endsWith("dem")) {
		try {	
		    // getCanonicalPath can throw IOException, which is reported and leaves the data source
		    // invalid.
		    fileName = dataFile.getCanonicalPath();
		    dataSourceIsValid = true;
		} catch(IOException ioe) {
		    System.out.println("error reading file: " + dataFile);
		    ioe.printStackTrace();
		    JOptionPane.showMessageDialog(null, 
						  "error reading file: \n"
						  + dataFile, "Error", JOptionPane.ERROR_MESSAGE);
		    dataSourceIsValid = false;
		}
	    } else {
		System.out.println("extension isn't dem");
		JOptionPane.showMessageDialog(null,"error reading file: \n"
					      + dataFile + "\n"
					      + "file extension isn't dem",
					      "Error", JOptionPane.ERROR_MESSAGE);
		dataSourceIsValid = false;
	    }
	} else {
	    //load canceled
	    dataSourceIsValid = false;
	}
	return dataSourceIsValid;
    }
    
    /**
     * Only stores the value; geometry already built keeps its old heights until createPropAssembly
     * runs again.
     */
    @Override
    public void setVerticalExageration(float vE) {
	verticalExageration = vE;
    }

    @Override
    public void setVerticalExageration(double vE) {
	// Narrows the value to float, so any precision beyond float is lost.
	setVerticalExageration((float) vE);
    }

    @Override
    protected void createPropAssembly() {
	    
	// Replaces any earlier assembly, and relies on fileName having been set by a successful
	// loadData.
	mainPropAssembly = new vtkPropAssembly();

	mainPropAssembly.AddPart(ReadDEM());
    }

    /**
     * Pipeline: DEM image, then geometry, then a warp by its scalars at scale 1.0, placed on the
     * globe, then normals, then a mapper that colours by scalar.
     */
    public vtkActor ReadDEM() {

	vtkDEMReader demReader = new vtkDEMReader();
	demReader.SetFileName(fileName);
	// z starts at sea level, so the warp leaves each point at its own elevation
	demReader.SetElevationReferenceToSeaLevel();
	
	// Turns the image grid into polygon data whose point scalars carry the elevations.
	vtkImageDataGeometryFilter geo = new vtkImageDataGeometryFilter();
	geo.SetInputConnection(demReader.GetOutputPort());
	
	vtkWarpScalar warp = new vtkWarpScalar();
	warp.SetInputConnection(geo.GetOutputPort());
	warp.SetScaleFactor(1.0);
	// Forces the pipeline to run now so the scalar range can be read before the mapper is set up.
	warp.Update();
	// Elevation range of the data; it is later given to the mapper so the colour map spans the
	// lowest to the highest point.
	double[] ra = warp.GetOutput().GetScalarRange();
	System.out.println("ra: " + ra[0] + " " + ra[1]);

	// The points go onto the globe: ground coordinates in UTM metres (northern zones, as in the
	// 7.5-minute DEMs), heights in metres.
	vtkPolyData pd = new vtkPolyData();
	// A deep copy is made so the point edits below change only this data set, not the warp
	// filter's output.
	pd.DeepCopy(warp.GetOutput());
	// The zone number comes from the DEM header, and true selects the northern hemisphere.
	UtmProjection utm = new UtmProjection(demReader.GetGroundZone(), true);
	for (int i = 0; i < pd.GetNumberOfPoints(); i++) {
	    double[] p = pd.GetPoint(i);
	    // Metres are divided by 1000 for the projection; for example, easting 500000 and northing
	    // 5000000 become 500 and 5000.
	    LatLonPointImpl ll = utm.projToLatLon(p[0] / 1000., p[1] / 1000.);
	    // The min/max fields are not reset here, so they only widen whatever bounds they already
	    // hold.
	    minLat = Math.min(minLat, ll.getLatitude());
	    maxLat = Math.max(maxLat, ll.getLatitude());
	    minLon = Math.min(minLon, ll.getLongitude());
	    maxLon = Math.max(maxLon, ll.getLongitude());
	    // Height is divided by 1000 and multiplied by the exaggeration, so 2000 m at exaggeration
	    // 10 adds 20 to the sphere radius.
	    pd.GetPoints().SetPoint(i, LonLatHeightToXYZ(ll.getLongitude(), ll.getLatitude(), p[2] / 1000. * verticalExageration));
	}
	// Bounds are read after the rewrite, so they are in globe coordinates.
	pd.GetBounds(dataBounds);
	
	vtkPolyDataNormals nors = new vtkPolyDataNormals();
	nors.SetInputData(pd);
	// Edges where neighbouring faces differ by more than 120 degrees stay sharp; smaller angles
	// are smoothed.
	nors.SetFeatureAngle(120.0);
		
	vtkDataSetMapper mapper = new vtkDataSetMapper();
	mapper.SetInputConnection(nors.GetOutputPort());
	// The point scalars survive the coordinate rewrite, so colour still follows elevation.
	mapper.ScalarVisibilityOn();
	mapper.SetColorModeToMapScalars();
	mapper.SetScalarRange(ra);

	vtkActor actor = new vtkActor();
	actor.SetMapper(mapper);

	return  actor;
    }

}
