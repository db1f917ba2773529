/*
 * Reads salt and NO3 from a ROMS model output file, and longitude, latitude, mask and bottom depth
 * from a grid file, thinned horizontally, and builds VTK scene objects from them: a structured
 * grid whose salt isosurface is computed for each time step and coloured by NO3, a banded
 * bathymetry surface, a grid outline and a movable probe plane. loadData() opens the files, reads
 * one time record and builds the grid, and the actor builders work from the arrays and grid it
 * fills. Building the time actor reads every time step in turn into the shared scalar arrays and
 * keeps one surface per step; setTimeStep then only changes which stored surface the mapper shows.
 * doOperation handles the toggles, the contour-level dialog and the movie control.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.geoviz.landSeaLookupTable;
import gov.priretec.pmel.guiswing.MovieControl;
import gov.priretec.pmel.guiswing.SelectDoubleDialog;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.WindowConstants;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.Range;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import vtk.vtkActor;
import vtk.vtkBandedPolyDataContourFilter;
import vtk.vtkContourFilter;
import vtk.vtkFloatArray;
import vtk.vtkPlaneWidget;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkProbeFilter;
import vtk.vtkPropAssembly;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkStripper;
import vtk.vtkStructuredGrid;
import vtk.vtkStructuredGridGeometryFilter;
import vtk.vtkStructuredGridOutlineFilter;
import vtk.vtkTriangleFilter;
import vtk.vtkUnsignedCharArray;

/**
 * Holds the open netCDF handles, the thinned arrays of the current time record and the VTK objects
 * built from them; the ...Created flags record which actors exist, so each getter builds its actor
 * only once.
 */
public class ROMSData3D extends GeoData implements GeoConstants {

    private vtkRenderWindowInteractor iren;
    private vtkActor probeActor = null;
    private vtkActor outlineActor = null;
    private vtkActor plumeActor = null;
    private vtkActor bathymetryActor = null;
    /**
     * Used only by createActor; createTimeActor builds its own local filter.
     */
    private vtkContourFilter contour = null;
    private vtkContourFilter contourT = null;
    /**
     * One point per thinned grid node on every level; its coordinates stay fixed between time
     * steps while scalars and colorby are refilled in place, so filters reading the grid see the
     * new values.
     */
    private vtkStructuredGrid plumeGrid;
    /**
     * Named "saltScalars" and set as the grid's active scalars, so the contour filters contour
     * salt.
     */
    private vtkFloatArray scalars;
    /**
     * The "no3" point array, carried onto the contour surfaces and used there for colouring.
     */
    private vtkFloatArray colorby;
    /**
     * Sized and filled only when useBlanking is true.
     */
    private vtkUnsignedCharArray blanking;
    private vtkPoints points;
    private vtkFloatArray plumeArray;
    private int nX;
    private int nY;
    private int nZ;
    private vtkStructuredGrid bathyGrid;
    private vtkPoints bathyPoints;
    /**
     * One stored contour surface per time step, indexed from 0; setTimeStep switches pmapT among
     * them.
     */
    private vtkPolyData[] timePD;
    private vtkActor timeActor;
    /**
     * Mapper of timeActor; its input is one entry of timePD at a time.
     */
    private vtkPolyDataMapper pmapT;
    private SelectDoubleDialog sdd;
    private MovieControl movieControl;

    private boolean dataSourceIsValid = false;
    private boolean geometryExists = false;
    private boolean plumeCreated = false;
    private boolean outlineCreated = false;
    private boolean probeCreated = false;
    private boolean bathymetryCreated = false;
    private boolean smoothIt = false;
    private boolean normalIt = false;
    private boolean backfaceCulling = false;
    private boolean timeCreated = false;
    private boolean useBlanking = false;

    private String fileName;
    private String fileNameGrid;
    private boolean plume = true;
    private boolean outline = true;
    private boolean probe = false;
    private boolean bathymetry = true;

    private NetcdfFile nc;
    private NetcdfFile ncg;
    private Variable saltVariable;
    private Variable lonVariable;
    private Variable latVariable;
    private Variable maskVariable;
    private Variable depVariable;
    private Variable bathymetryVariable;
    private Variable no3Variable;
    /**
     * saltRange holds [time, level, lat, lon]; the lat/lon and depth ranges reuse its entries so
     * every array is cut the same way.
     */
    private Range[] saltRange;
    private Range[] latlonRange;
    private Range[] depthRange;
    private Array saltArray;
    private Array lonArray;
    private Array latArray;
    private Array maskArray;
    private Array bathyArray;
    private Array no3Array;
    private float[][][] saltJArray;
    private float[][][] no3JArray;
    private Array depthArray;
    /**
     * Horizontal thinning step: with 2, a dimension of 5 indices is read at 0, 2 and 4.
     */
    private int stride = 2;
    private OceanS myOceanS;

    /**
     * Start values until CreateGeometry sets both from the grid's scalar range; the contour dialog
     * uses them as its limits.
     */
    private double dataMax = -1e+30;
    private double dataMin = 1e+30;
    /**
     * Running extremes of the scaled point heights; widened on each CreateGeometry pass and never
     * reset here.
     */
    private double maxDep = -1e+30;
    private double minDep = 1e+30;
    /**
     * Added, in km, after exaggeration to both grid and bathymetry heights.
     */
    private double depOffset = 10.0f;
    /**
     * Salt value of the isosurface; read whenever a contour actor is built.
     */
    private double contourLevel;

    /**
     * Filled by GetScalarRange as {min, max}.
     */
    private double scalarRange[] = new double[2];
    private int numPolys;

    /**
     * Fraction set by setDecimation from a percentage.
     */
    private double decimate = 0.0;
    // read from gobListManager:
    private float verticalExageration = (float)GobListManager.getInstance().getPrefs().getVerticalExageration();
    /**
     * Only stored by setSmoothing.
     */
    private int smoothingIterations = 0;
    /**
     * Angle in degrees handed to the normals filters of the contour surfaces.
     */
    private float featureAngle = 90.0f;

    // constructors

    public ROMSData3D() {

        // These names are compared in doOperation, so a rename must be made in both places.
        ToolList = new Vector<String>();
        ToolList.add("Toggle Bathymetry");
        ToolList.add("Toggle Outline");
        ToolList.add("Toggle Contour Surface");
        ToolList.add("Change Contour Level");
        ToolList.add("Animate");

        info = "variable from ROMS model output";

        // The grid, arrays and points are created once here and refilled later, so filters keep
        // pointing at the same objects across reloads.
        plumeGrid = new vtkStructuredGrid();
        scalars = new vtkFloatArray();
        colorby = new vtkFloatArray();
        blanking = new vtkUnsignedCharArray();
        points = new vtkPoints();
        bathyPoints = new vtkPoints();
        bathyGrid = new vtkStructuredGrid();
        timePD = new vtkPolyData[timeStepMax];
        pmapT = new vtkPolyDataMapper();
        timeActor = new vtkActor();
        // 1-based: loadData reads record timeStep-1, so this selects the first record.
        timeStep = 1;
        // Number of time records that createTimeActor reads and the movie control steps through.
        timeStepMax = 5;
        sdd = new SelectDoubleDialog();
        // Modal, so showDialog blocks until the user answers; hidden, not disposed, on close so
        // the same dialog is shown again next time.
        sdd.setModal(true);
        sdd.setLocationRelativeTo(renWin);
        sdd.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        sdd.setTitle("Set Contour Level");
        sdd.setTwoHandles(false);
        //------------------------------------------------
        // Set the default contour level for the dialog,
        // not the view
        //------------------------------------------------
        contourLevel = 34.0;
        // Its length matches timeStepMax, and setControl links it to this object.
        movieControl = new MovieControl();
        movieControl.setLengthAndLabel(timeStepMax, "ROMS Variable");
        movieControl.setControl(this);
        movieControl.setLocationRelativeTo(renWin);
    }

    /**
     * Each tool either flips a flag together with the matching actor's visibility or opens a
     * dialog; the toggles call the actors directly, so the prop assembly must have been built
     * first. Returns null in every case.
     */
    @Override
    public vtkPropAssembly doOperation(String toolName) {
        if(toolName == "Toggle Bathymetry") {
            if(bathymetry) {
                (bathymetryActor).VisibilityOff();
                bathymetry = false;
            }
            else {
                (bathymetryActor).VisibilityOn();
                bathymetry = true;
            }
        }
        else if(toolName == "Toggle Outline") {
            if(outline) {
                (outlineActor).VisibilityOff();
                outline = false;
            }
            else {
                (outlineActor).VisibilityOn();
                outline = true;
            }
        }
        else if(toolName == "Toggle Contour Surface") {
            // The contour-surface toggle acts on timeActor, the animated surface, not on
            // plumeActor.
            if(plume) {
                (timeActor).VisibilityOff();
                plume = false;
            }
            else {
                (timeActor).VisibilityOn();
                plume = true;
            }
        }
        else if(toolName == "Change Contour Level") {
            // SETS dialog's range to the data range
            sdd.setRange(dataMin, dataMax);
            // SETS dialog's start value to the current contour level
            sdd.setStartValue(contourLevel);
            // SHOWS dialog
            if(sdd.showDialog() == SelectDoubleDialog.APPROVE_OPTION) {
                renWin.Render();
                // The new level is stored before the rebuild because createTimeActor reads
                // contourLevel; the rebuild contours and re-reads every time step from the file.
                contourLevel = sdd.getStartValue();
                // Update the actor!
                createTimeActor();
                (timeActor).Modified();
                renWin.Render();
            }
            // Runs whether or not the dialog was approved.
            setInfo();
        }
        else if(toolName == "Animate") { 
            // Only shows the controls; frame changes reach this object through the link set in the
            // constructor.
            movieControl.setVisible(true);
        }
        return null;
    }

    /**
     * Takes effect only before the first successful loadData, which afterwards keeps its open
     * files; a null argument leaves the default path for that file.
     */
    public void setDataSource(String fn, String fng) {
        fileName = fn;
        fileNameGrid = fng;
    }

    /**
     * On the first successful call opens both files, reads record timeStep-1 and builds the grid;
     * returns the validity flag, and once it is true later calls return at once without reading
     * again.
     */
    @Override
    public boolean loadData() {
        if(dataSourceIsValid == false) {
            try {
                // These files are used unless setDataSource chose others.
                if (fileName == null) fileName = "/home/user/JavaGIS/nep3_avg_0009.nc";
                if (fileNameGrid == null) fileNameGrid = "/home/user/JavaGIS/NEP3_grid.nc";
                // Both files stay open in fields so loadData(int) can read more records later.
                nc = new NetcdfFile(fileName);
                ncg = new NetcdfFile(fileNameGrid);

                // The salt shape gives the extents of every range below; it is taken as
                // four-dimensional.
                saltVariable = nc.findVariable("salt");
                int[] shape = saltVariable.getShape();
                // nZ, nY, nX aren't used below
                nZ = shape[1];
                nY = shape[2] / stride;
                nX = shape[3] / stride;

                // All zeros, so every range starts at index 0.
                int[] origin = new int[saltVariable.getRank()];

                lonVariable = ncg.findVariable("lon_rho");
                latVariable = ncg.findVariable("lat_rho");
                maskVariable = ncg.findVariable("mask_rho");
                depVariable = nc.findVariable("sc_r");
                bathymetryVariable = ncg.findVariable("h");
                no3Variable = nc.findVariable("NO3");

                saltRange = new Range[saltVariable.getRank()];
                latlonRange = new Range[2]; // lon and lat each have two dimensions
                depthRange = new Range[3]; // no time, otherwise just like lat and lon

                //----------------------------------------------
                // Read one S-slice
                // Shape is [0=time,1=depth,2=lat,3=lon]
                //----------------------------------------------
                saltRange[0] = new Range(timeStep-1, timeStep-1);
                // All levels, and every stride-th lat and lon index up to the last one.
                saltRange[1] = new Range(origin[1], shape[1]-1);
                saltRange[2] = new Range(origin[2], shape[2]-1, stride);
                saltRange[3] = new Range(origin[3], shape[3]-1, stride);
                // Sharing salt's range objects makes lon, lat, mask, depth and bathymetry line up
                // node for node with salt.
                latlonRange[0] = saltRange[2];
                latlonRange[1] = saltRange[3];
                depthRange[0] = saltRange[1];
                depthRange[1] = saltRange[2];
                depthRange[2] = saltRange[3];

                // read 4D sub-section
                saltArray = saltVariable.read().section(Arrays.asList(saltRange));
                no3Array = no3Variable.read().section(Arrays.asList(saltRange));
                lonArray = lonVariable.read().section(Arrays.asList(latlonRange));
                latArray = latVariable.read().section(Arrays.asList(latlonRange));
                maskArray = maskVariable.read().section(Arrays.asList(latlonRange));
                bathyArray = bathymetryVariable.read().section(Arrays.asList(latlonRange));

                //----------------------------------------------------
                // Read in the OceanS S-levels
                //----------------------------------------------------
                myOceanS = new OceanS(nc, ncg, nc.findVariable("zeta").getDimension(0));
                depthArray = myOceanS.getCoordinateArray(0).section(Arrays.asList(depthRange));
                for(int i = 0; i < saltArray.getRank(); i++) {
                    System.out.println("saltArraySize: " + saltArray.getShape()[i]);
                }
                
                // Calculate geometry
                dataSourceIsValid = true;
                // The flag is set before this call because CreateGeometry does nothing unless it
                // is true.
                CreateGeometry();
            } catch (Exception e) {
                // Any failure while opening, reading or building leaves the flag false, so a later
                // call tries again from the start.
                dataSourceIsValid = false;
                System.out.println("error in ROMSData3D: "); e.printStackTrace(); System.out.println("(can't read data file)");
            }
        }
        return dataSourceIsValid;
    }

    /**
     * Reads record tstep-1 of salt and NO3 into saltArray and no3Array and leaves the grid alone
     * until UpdateGeometry copies them in; tstep is 1-based, so 1 reads the first record. It
     * relies on saltRange from loadData(); a failure is only printed and marks the source invalid.
     */
    public void loadData(int tstep) {
        timeStep = tstep;

        try {
            saltRange[0] = new Range(timeStep-1,timeStep-1);
            saltArray = saltVariable.read().section(Arrays.asList(saltRange));
            no3Array = no3Variable.read().section(Arrays.asList(saltRange));
        } catch(Exception e) {
            dataSourceIsValid = false;
            System.out.println("error in ROMSData3D: "+e); System.out.println("(can't read data file)");
        }
    }

    /**
     * Takes a 0-based index into timePD, unlike loadData(int); values outside 0 to timeStepMax-1
     * are ignored. Only the mapper input changes, so timePD must already be filled by
     * createTimeActor.
     */
    @Override
    public void setTimeStep(int tstep) {
        if((tstep >= 0) && (tstep < timeStepMax)) {
            timeStep = tstep;
            // this may be set by the time animator or the render panel timeStepSlider
            pmapT.SetInputData(timePD[timeStep]);
            renWin.Render();
        }
    }

    // property settings
    public void setContourLevel(double lvl) {
        // Only stored; it takes effect the next time a contour actor is built.
        contourLevel = lvl;
    }

    public void setInteractor(vtkRenderWindowInteractor rwi) {
        // Must be set before the probe is built, because createProbe hands this interactor to the
        // plane widget.
        iren = rwi;
    }

    public void createNormalsOn() {
        // Only stores the flag.
        normalIt = true;
    }

    public void createNormalsOff() {
        normalIt = false;
    }

    @Override
    public void setVerticalExageration(double vE) {
        // Narrows to float and uses the float version.
        setVerticalExageration((float) vE);
    }

    /**
     * Re-places the grid and bathymetry at the new exaggeration, then rebuilds every time-step
     * surface from the file. It needs mainPropAssembly from createPropAssembly, since the old
     * bathymetry actor is swapped there for the new one.
     */
    @Override
    public void setVerticalExageration(float vE) {
        verticalExageration = vE;

        // The grid points and the bathymetry carry the exaggeration, so both are placed again.
        CreateGeometry();
        // createBathymetry makes a new actor, so the old one is removed first; the new one gets
        // the current toggle state so a hidden layer stays hidden.
        mainPropAssembly.RemovePart(bathymetryActor);
        createBathymetry();
        bathymetryActor.SetVisibility(bathymetry ? 1 : 0);
        mainPropAssembly.AddPart(bathymetryActor);
        // Update the actor!
        createTimeActor();
        (timeActor).Modified();
        renWin.Render();
        setInfo();
    }

    public void backfaceCullingOn() {
        // Only stores the flag.
        backfaceCulling = true;
    }

    public void backfaceCullingOff() {
        backfaceCulling = false;
    }

    /**
     * A positive count sets the iterations and turns smoothing on; zero turns it off and keeps the
     * old count; a negative value changes nothing.
     */
    public void setSmoothing(int it) {
        if(it > 0) {
            smoothingIterations = it;
            smoothIt = true;
        }
        else
            if (it == 0) {
                smoothIt = false;
            }
    }

    public void setDecimation(double dc) {
        // Percent to fraction, e.g. 25 becomes 0.25; the double is narrowed to float before the
        // division.
        decimate = (float) dc / 100;
    }

    public void setDecimation(float dc) {
        decimate = dc / 100;
    }

    public void setFeatureAngle(double fa) {
        // Degrees; used by normals filters built after this call.
        featureAngle = (float) fa;
    }

    public void setFeatureAngle(float fa) {
        featureAngle = fa;
    }

    // generate props
    public vtkActor getProbeActor() {
        // Each getter builds its actor on the first call and returns the same actor afterwards.
        if(probeCreated == false)
            createProbe();
        return probeActor;
    }

    public vtkActor getOutlineActor() {
        if(outlineCreated == false)
            createOutline();
        return outlineActor;
    }

    public vtkActor getPlumeActor() {
        // The plume actor is not put in the prop assembly; it exists only through this getter.
        if(plumeCreated == false)
            createActor();
        return plumeActor;
    }

    public vtkActor getTimeActor() {
        if(timeCreated == false)
            createTimeActor();
        return timeActor;
    }

    public vtkActor getBathymetryActor() {
        // If the data are invalid, createBathymetry leaves a new actor without a mapper and the
        // flag stays false, so the next call tries again.
        if(bathymetryCreated == false)
            createBathymetry();
        return bathymetryActor;
    }

    @Override
    protected void createPropAssembly() {
        // The time actor is requested first, which reads all time steps; the probe actor is added
        // too and starts visible.
        mainPropAssembly = new vtkPropAssembly();
        mainPropAssembly.AddPart(getTimeActor());
        mainPropAssembly.AddPart(getOutlineActor());
        mainPropAssembly.AddPart(getProbeActor());
        mainPropAssembly.AddPart(getBathymetryActor());
    }

    /**
     * Fills the shared points, scalars and colorby arrays from the current arrays, one point per
     * (k, j, i) with i changing fastest, matching the dimensions given to plumeGrid. Lon and lat
     * are indexed by (j, i) only, so each level k repeats the same horizontal positions at other
     * heights. Does nothing unless the data are valid.
     */
    private void CreateGeometry() {
    	int count = 0; 
        if(dataSourceIsValid == true) {
            scalars.SetName("saltScalars");
            scalars.SetNumberOfComponents(1);
            colorby.SetName("no3");
            colorby.SetNumberOfComponents(1);
            float lat = 0.0f;
            float lon = 0.0f;
            try {
                Index saI = saltArray.getIndex();
                Index loI = lonArray.getIndex();
                Index laI = latArray.getIndex();
                Index maI = maskArray.getIndex();
                Index daI = depthArray.getIndex();
                Index naI = no3Array.getIndex();

                // Every array gets one tuple per element, so the count used below stays in range;
                // extents 3, 4 and 5 give 60 points.
                scalars.SetNumberOfTuples((int)saltArray.getSize());
                colorby.SetNumberOfTuples((int)saltArray.getSize());
                points.SetNumberOfPoints((int)saltArray.getSize());
                if(useBlanking)
                    blanking.SetNumberOfTuples((int)saltArray.getSize());

                // The x dimension is the innermost loop's extent, so the point order of count
                // agrees with VTK's x-fastest order.
                plumeGrid.SetDimensions(saltArray.getShape()[2],
                                        saltArray.getShape()[1],
                                        saltArray.getShape()[0]);
                
                for (int k = 0; k < saltArray.getShape()[0]; k++) {
                    for (int j = 0; j < saltArray.getShape()[1]; j++) {
                        for (int i = 0; i < saltArray.getShape()[2]; i++) {
                            // The same lon and lat are read again on each level.
                            lon = lonArray.getFloat( loI.set(j,i) );
                            lat = latArray.getFloat( laI.set(j,i) );
                            // Depth in metres becomes km, then is scaled by the vertical
                            // exaggeration and raised by depOffset, as the bathymetry is; -500 m
                            // with exaggeration 5 gives -0.5 * 5 + 10 = 7.5.
                            float dep = depthArray.getFloat( daI.set(k,j,i) ) * 0.001f;
                            dep = (float) (dep * verticalExageration + depOffset);

                            // count is the point index shared by points, scalars, colorby and
                            // blanking.
                            points.InsertPoint(count, LonLatHeightToXYZ(lon, lat, dep));
                            float holder = saltArray.getFloat( saI.set(k,j,i) );                            
                            scalars.SetTuple1(count,
                                              (double)holder);
                            colorby.SetTuple1(count,
                                              (double)no3Array.getFloat( naI.set(k,j,i) ));                            

                            // hide this point where the mask is 0
                            if(useBlanking) {
                                // A mask value of exactly 0 marks the node as hidden; any other
                                // value keeps it.
                                if( maskArray.getDouble( maI.set(j,i) ) == 0.0)
                                    blanking.SetComponent(count, 0, 0.0);
                                else
                                    blanking.SetComponent(count, 0, 1.0);
                            }

                            // These extremes accumulate into fields not declared here and are not
                            // reset between passes.
                            minLat = (lat<minLat)?lat:minLat;
                            maxLat = (lat>maxLat)?lat:maxLat;
                            minLon = (lon<minLon)?lon:minLon;
                            maxLon = (lon>maxLon)?lon:maxLon;
                            minDep = (dep<minDep)?dep:minDep;
                            maxDep = (dep>maxDep)?dep:maxDep;

                      	    count++;
                        }
                    } // for j<saltArraySize1
                } // for k<saltArraySize0
            } catch(Exception e) {
                // Filling stops at the failing point, and the steps below still run with what was
                // filled.
                System.out.println("Error reading netCDF file: "+e); e.printStackTrace();
            }

            plumeGrid.SetPoints(points);
            // Add the salt scalars and the no3 array to the grid
            plumeGrid.GetPointData().SetScalars(scalars);
            plumeGrid.GetPointData().AddArray(colorby);
            // and blanking, if any (1=visible, 0=invisible)
            if(useBlanking) {
                // Every tuple holding 0 blanks the point of the same index in the grid.
                for(int b = 0; b < blanking.GetNumberOfTuples(); b++)
                    if(blanking.GetValue(b) == 0) plumeGrid.BlankPoint(b);
            }

            // Take the data range from the grid scalars
            plumeGrid.GetScalarRange(scalarRange);
            // Used as the contour dialog's limits and in the info text.
            dataMin = scalarRange[0];
            dataMax = scalarRange[1];

            // Fills dataBounds with the grid's extent in scene coordinates.
            plumeGrid.GetBounds(dataBounds);
            geometryExists = true;
        }
    }

    /**
     * Copies the current saltArray and no3Array into the existing scalars and colorby tuples in
     * the same (k, j, i) order as CreateGeometry and leaves the points alone; the arrays must have
     * the shape the grid was built with.
     */
    private void UpdateGeometry() {
        int count = 0;
        try {
            Index saI = saltArray.getIndex();
            Index naI = no3Array.getIndex();
            for (int k = 0; k < saltArray.getShape()[0]; k++) {
                for (int j = 0; j < saltArray.getShape()[1]; j++) {
                    for (int i = 0; i < saltArray.getShape()[2]; i++) {
                        scalars.SetTuple1(count, (double)saltArray.getFloat( saI.set(k,j,i) ));
                        colorby.SetTuple1(count, no3Array.getFloat( naI.set(k,j,i) ));
                    count++;
                    }
                }
            }
        } catch(Exception e) {
            System.out.println("Error reading netCDF file in UpdateGeometry: "+e);
        }
        // Marking both arrays changed makes the next Update of a filter on plumeGrid run again
        // instead of returning its cached surface.
        scalars.Modified(); colorby.Modified();
    }

    /**
     * Builds one fixed isosurface at contourLevel from the data currently in the grid, building
     * the grid first if needed.
     */
    private void createActor() {
        if(geometryExists == false)
            CreateGeometry();
        if(geometryExists == true) {
            contour = new vtkContourFilter();
            contour.SetInputData(plumeGrid);
            // Index 0 is the only contour value, so one surface is made.
            contour.SetValue(0, contourLevel);
            contour.Update();
            System.out.println("# polys: "+contour.GetOutput().GetNumberOfPolys());

            vtkPolyDataNormals normals = new vtkPolyDataNormals();
            normals.SetInputConnection(contour.GetOutputPort());
            normals.SetFeatureAngle(featureAngle);

            vtkPolyDataMapper pmap = new vtkPolyDataMapper();

            pmap.SetInputConnection(normals.GetOutputPort());
            // Scalar colouring is off so the diffuse colour set below is shown instead of salt
            // values.
            pmap.ScalarVisibilityOff();

            // ---------------------------------------------
            // Create an actor for plume iso surface display
            // ---------------------------------------------
            plumeActor = new vtkActor();
            plumeActor.SetMapper(pmap);
            plumeActor.GetProperty().SetDiffuseColor(0.8, 0.2, 0.4);
            plumeActor.GetProperty().SetInterpolationToGouraud();
            plumeActor.GetProperty().SetSpecular(1.0);
            plumeActor.GetProperty().SetSpecularPower(20);
            plumeCreated = true;
            setInfo();
        }
    }

    /**
     * Builds the animated surface: for each time step reads the record, copies it into the grid,
     * re-runs one contour-and-normals pipeline and stores a copy of the result with NO3 colours
     * baked in. timeActor then shows the first copy, and setTimeStep switches among them.
     */
    private void createTimeActor(){
        // ---------------------------------------------
        // Create time-animated actor
        // ---------------------------------------------
        vtkContourFilter contourT = new vtkContourFilter();
        vtkPolyDataNormals normalsT = new vtkPolyDataNormals();
        vtkTriangleFilter triangles = new vtkTriangleFilter();
        vtkStripper streamer = new vtkStripper();
        vtkPolyDataMapper no3map = new vtkPolyDataMapper();

        // One contour surface per time step
        timePD = new vtkPolyData[timeStepMax];

        // The pipeline is wired once to plumeGrid; refilling the grid's arrays and calling
        // normalsT.Update re-runs contour and normals on the new values.
        contourT.SetInputData(plumeGrid);
        contourT.SetValue(0, contourLevel);
        normalsT.SetInputConnection(contourT.GetOutputPort());
        normalsT.SetFeatureAngle(featureAngle);

        // The grid holds the last step read, so the first record is read again for step 0.
        loadData(1);
        // Copies the freshly read record into the grid before contouring.
        UpdateGeometry();
        timePD[0] = new vtkPolyData();
        normalsT.Update();
        // A deep copy is kept because normalsT's output is overwritten by the next Update.
        timePD[0].DeepCopy(normalsT.GetOutput());
        // This mapper is never given to an actor; it only turns the no3 array into colours.
        no3map.SetInputData(timePD[0]);
        no3map.SetScalarRange(12,32);

        // Color by the no3 point array
        no3map.SetScalarModeToUsePointFieldData();
        no3map.SelectColorArray("no3");
        no3map.ColorByArrayComponent("no3", 0);

        // Color with this range
        vtkUnsignedCharArray Colors = no3map.MapScalars(1);
        timePD[0].GetPointData().SetScalars(Colors);
        
        // Step t reads record t, because loadData counts from 1, so timePD[t] is the t-th record
        // counting from 0.
        for(int t=1; t<timeStepMax; t++) {
            System.out.println("loading timestep: "+t);
            // Read in the new data
            loadData(t+1);
            UpdateGeometry();

            timePD[t] = new vtkPolyData();
            normalsT.Update();
            timePD[t].DeepCopy(normalsT.GetOutput());
            // Color with this dataset data range
            no3map.SetInputData(timePD[t]);
            Colors = no3map.MapScalars(1);
            timePD[t].GetPointData().SetScalars(Colors);
        }

        // Show the first time step
        pmapT.SetInputData(timePD[0]);
        pmapT.SetColorModeToDefault();

        // The same timeActor object is reused on every rebuild, so it stays in the prop assembly.
        timeActor.SetMapper(pmapT);
        timeActor.GetProperty().SetInterpolationToGouraud();
        timeActor.GetProperty().SetSpecular(1.0);
        timeActor.GetProperty().SetSpecularPower(20);
        timeActor.VisibilityOn();
        setInfo();
    }

    /**
     * Builds a new bathymetry actor from the bottom depth on the thinned grid: one point per (j,
     * i) at the exaggerated, offset height, with the unscaled depth in km as scalar, then bands
     * the surface by 1 km steps and colours each band with the sea lookup table.
     */
    private void createBathymetry() {
        int count = 0; 
        bathymetryActor = new vtkActor();
        if(dataSourceIsValid == true) {
            int nLat;
            int nLon;
            try {
                Index loI = lonArray.getIndex();
                Index laI = latArray.getIndex();
                Index baI = bathyArray.getIndex();
                nLat = bathyArray.getShape()[0];
                nLon = bathyArray.getShape()[1];
                // One point and one scalar per lat/lon node, in a single layer.
                bathyPoints.SetNumberOfPoints(nLon*nLat);
                bathyGrid.SetDimensions(nLon, nLat, 1);
                vtkFloatArray bathyScalars = new vtkFloatArray();
                bathyScalars.SetNumberOfTuples(nLon*nLat);
                bathyScalars.SetNumberOfComponents(1);
                // The scalar array is attached before it is filled; the grid refers to the same
                // array, so the values written below appear in it.
                bathyGrid.GetPointData().SetScalars(bathyScalars);
                for (int j=0; j < nLat; j++) {
                    for (int i = 0; i < nLon; i++) {
                        float lon = lonArray.getFloat( loI.set(j,i) );
                        float lat = latArray.getFloat( laI.set(j,i) );
                        // negate the depth and convert it to km
                        float dep = -1*bathyArray.getFloat( baI.set(j,i) ) * 0.001f;
                        // Worked example: h of 2000 m gives dep of -2.0 km; with exaggeration 5
                        // and offset 10 the height is -10 + 10 = 0, while the scalar keeps -2.0 so
                        // the bands stay in true km.
                        bathyPoints.InsertPoint(count, LonLatHeightToXYZ(lon, lat,
                                                                         dep*verticalExageration +
                                                                         (float) depOffset));
                        bathyScalars.SetTuple1(count, dep);
                        count++;
                    }
                }
            } catch(Exception e) {
                // On failure the new actor has no mapper and bathymetryCreated stays false.
                System.out.println("Error reading ROMS netCDF file: "+e); return;
            }
            bathyGrid.SetPoints(bathyPoints);

            // Turns the single-layer grid into polygons that the banding filter can cut.
            vtkStructuredGridGeometryFilter plane = new vtkStructuredGridGeometryFilter();
            plane.SetInputData(bathyGrid);
            plane.SetExtent(0,nLon,0,nLat,0,0); // nx1, nx2, ny1, ny2, nz1, nz2    

            landSeaLookupTable lut = new landSeaLookupTable(LOOKUPTABLE_SEA);
            vtkBandedPolyDataContourFilter bcf = new vtkBandedPolyDataContourFilter();
            bcf.SetInputConnection(plane.GetOutputPort()); 
            bcf.SetScalarModeToIndex();
            // Nine values from -8 to 0 km, 1 km apart; in index mode each cell's scalar is its
            // band number, which is why the mapper uses cell data and the range 0 to 8.
            bcf.GenerateValues(9,-8,0);

            vtkPolyDataNormals bnormals = new vtkPolyDataNormals();
            bnormals.SetInputConnection(bcf.GetOutputPort());
            bnormals.SetFeatureAngle(100);

            vtkPolyDataMapper mapper = new vtkPolyDataMapper();
            mapper.SetInputConnection(bnormals.GetOutputPort());
            mapper.SetLookupTable(lut);
            mapper.SetScalarRange(0,8);
            mapper.SetScalarModeToUseCellData();

            bathymetryActor.SetMapper(mapper);
            bathymetryCreated = true;
        }
    }

    /**
     * Samples plumeGrid on a plane taken from a plane widget with resolution 30; the probe filter
     * interpolates the grid's point data onto the plane, coloured over 30 to 36. The widget
     * receives the interactor stored by setInteractor.
     */
    private void createProbe() {
        // Get a set of polys by slicing the input data
        vtkPolyData plane = new vtkPolyData();
        vtkPlaneWidget planeWidget = new vtkPlaneWidget();
        
        planeWidget.SetInputData(plumeGrid);
        planeWidget.SetResolution(30);
        planeWidget.SetRepresentationToOutline();
        // With no arguments the widget is fitted to the bounds of its input, plumeGrid.
        planeWidget.PlaceWidget();
        // Fills plane in place; the probe filter reads this same object.
        planeWidget.GetPolyData(plane);
        
        // Map the data to probe
        vtkProbeFilter qvprobe = new vtkProbeFilter();
        qvprobe.SetInputData(plane);
        qvprobe.SetSourceData(plumeGrid);
        vtkPolyDataMapper pwMapper = new vtkPolyDataMapper();
        pwMapper.SetInputConnection(qvprobe.GetOutputPort());
        pwMapper.SetScalarRange(30,36);
        pwMapper.ScalarVisibilityOn();
        probeActor = new vtkActor();
        probeActor.SetMapper(pwMapper);

        planeWidget.SetInteractor(iren);
        // The probe follows the plane as the widget is moved.
        TPWCallback probeCallback = new TPWCallback();
        probeCallback.setWidget(planeWidget);
        probeCallback.setPlane(plane);
        probeCallback.setActor(probeActor);
        // The VTK Java wrapper calls the named method on the given object, so each
        // InteractionEvent runs update.
        planeWidget.AddObserver("InteractionEvent", probeCallback, "update");
        probeCreated = true;
    }

    /**
     * Keeps the widget, plane and probe actor together so that update can refill the plane the
     * probe filter reads from the widget's current position and make the probe visible.
     */
    private class TPWCallback {        
        private vtkPlaneWidget planeWidget;
        private vtkPolyData plane;
        private vtkActor probeActor;
        
        public TPWCallback() {
        }
    
    public void setWidget(vtkPlaneWidget pw) {
        planeWidget = pw;
    }
    
    public void setPlane(vtkPolyData pl){
         plane = pl;
    }
    
    public void setActor(vtkActor ac) {
        probeActor = ac;
    }
    
    public void update() {
        planeWidget.GetPolyData(plane);
        probeActor.VisibilityOn();
    }
    
    public void disable() {
        // Hides the probe actor.
        probeActor.VisibilityOff();
    }
  }

  /**
   * Draws the outer edges of plumeGrid's points as white lines.
   */
  private void createOutline() {
        vtkStructuredGridOutlineFilter sgof = new vtkStructuredGridOutlineFilter();
        sgof.SetInputData(plumeGrid);
        vtkPolyDataMapper outlineMapper = new vtkPolyDataMapper();
        outlineMapper.SetInputConnection(sgof.GetOutputPort());
        outlineActor = new vtkActor();
        outlineActor.SetMapper(outlineMapper);
        // Set the property.
        outlineActor.GetProperty().SetColor(1, 1, 1);
        outlineCreated = true;
    }

    /**
     * Rebuilds the info text from the current values; the depth lines show minDep and maxDep, the
     * scaled point heights.
     */
    private void setInfo() {
        String newline = "\n";
        info = "ROMSData model data from file: " + fileName 
        + newline + "Contour level: " + contourLevel
        +newline + "Vertical Exageration: " + verticalExageration
        +newline + "Feature Angle: " + featureAngle
        +newline  + "Latitude, min: " + minLat+" max: " + maxLat
        +newline  + "Longitude, min: " + minLon+" max: " + maxLon
        +newline  + "Depth, min: " + minDep+"(km) max: " + maxDep+"(km)"
        +newline  + "Data, min: " + dataMin+" max: " + dataMax
        +newline;
    }

}
