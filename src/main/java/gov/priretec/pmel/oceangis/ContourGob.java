/*
 * Builds a 3-D isosurface of one ROMS variable at a single contour value, one surface per time
 * step, and exposes it as a VTK actor. loadData must run first: it reads the grid's lon/lat and
 * sets up the index ranges and depth helper that every later step uses. createPropAssembly then
 * builds step 0 on the calling thread and hands the remaining steps to a background SwingWorker.
 * Each step refills one shared structured grid and runs it through the contour, triangle, normals
 * and strip filters, and getSurface keeps a deep copy per step. Time-step events from the reader
 * swap the mapper's input, and an optional second variable colors the surface over a range the
 * user can reset, which rebuilds every step.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.guiswing.SelectDoubleDialog;
import gov.priretec.pmel.guiswing.SwingWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.MAMath;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import vtk.vtkActor;
import vtk.vtkCanvas;
import vtk.vtkContourFilter;
import vtk.vtkFloatArray;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkPropAssembly;
import vtk.vtkStripper;
import vtk.vtkStructuredGrid;
import vtk.vtkTriangleFilter;
import vtk.vtkUnsignedCharArray;

public class ContourGob extends GeoData implements GeoConstants, ActionListener {
    private ROMSDataReader rdr;
    private ContourGUI cgui;
    private Variable var, colorVar, lonVariable, latVariable, maskVariable, depVariable;
    private NetcdfFile nc, ncg;
    /**
     * varRange holds four ranges in (time, depth, eta, xi) order; latlonRange reuses the eta and
     * xi entries, and depthRange reuses depth, eta and xi, so all three arrays line up point for
     * point.
     */
    private ucar.ma2.Range[] varRange, latlonRange, depthRange;
    private Array varArray, colorArray, lonArray, latArray, depthArray;
    private String varName = "";
    private String varLongName = "";
    private String varUnits = "";
    private String colorVarName = "none";
    private vtkStructuredGrid varGrid;
    private vtkFloatArray scalars;
    private vtkFloatArray colorBy;
    private vtkPoints points;
    private vtkContourFilter contourT;
    private vtkStripper strip;
    /**
     * One stored surface per time step, indexed from 0, left null until that step has been built.
     */
    private vtkPolyData[] timePD;
    private vtkPolyDataMapper pmapT;
    private vtkUnsignedCharArray unsignedColors;
    private vtkActor varActor, outlineActor;
    private SwingWorker worker;
    /**
     * Both flags are volatile because they are written on the event thread and on the worker
     * thread.
     */
    private volatile boolean workerCanceled = false;
    private volatile boolean workerRunning = false;
    /**
     * Once true, getSurface stops replacing colorRange with each step's own data range.
     */
    private boolean userSelectedRange = false;
    private double[] colorRange;
    private SelectDoubleDialog sdd;
    private OceanS myOceanS;
    private double contourValue;
    private double verticalExageration = GobListManager.getInstance().getPrefs().getVerticalExageration();
    private vtkCanvas renWin = GobListManager.getInstance().getRenderWindow();

    /**
     * The eta and xi strides of 3 keep every third grid point: an axis of 100 points becomes
     * Range(0, 99, 3), which gives 34 points.
     */
    private int timeStep, timeStepMax, depthStride, etaStride, xiStride, timeStride;
    
    private boolean dataSourceIsValid = false;
    
    public ContourGob(Variable variable, double value, ContourGUI gui, ROMSDataReader reader ) { 
        // Passing no color variable makes initVTK skip the color array, so the mapper keeps its
        // default coloring.
        this(variable, value, null, gui, reader);
    }
    
    //This is the main constructor
    public ContourGob(Variable variable, double value, Variable colorVariable, ContourGUI gui, ROMSDataReader reader) { 
        var = variable;
        contourValue = value;
        colorVar = colorVariable;
        cgui = gui;
        rdr = reader;
        // Registering here routes the reader's time-step events to actionPerformed.
        rdr.addActionListener(this);

        timeStep = 1;
        // timeStepMax must be set before initVTK, which uses it to size timePD.
        timeStepMax= rdr.getNumberOfTimeSteps();
        timeStride = 1;
        depthStride = 1;
        etaStride = 3;
        xiStride = 3;
        
        initVTK();
        
        ToolList = new Vector<String>();
        ToolList.add("Toggle Visibility");
        ToolList.add("Change Colormap Range");
        
        //construct colorRange dialog
        sdd = new SelectDoubleDialog();
        // These defaults hold only until getSurface copies in the range of the color data.
        colorRange = new double[2];
        colorRange[0] = 0.0;
        colorRange[1] = 100.0;         
    }
  
    /**
     * Both tools act at once on the actor or the colors, so there is never a new assembly to
     * return and the result is always null.
     */
    public vtkPropAssembly doOperation(String toolName) {
        if (toolName == "Toggle Visibility") {            
            if (varActor.GetVisibility()==0) {
                varActor.VisibilityOn();
            } else {
                varActor.VisibilityOff();
            }        
        } else if (toolName == "Change Colormap Range") {
            setColormapRange();
        }
        
        return null;
    }

    /**
     * The filter chain is built once here; each time step only refills the points and scalars of
     * the same grid. The mapper never reads the stripper directly, because it gets deep copies
     * instead.
     */
    public void initVTK() {
        //run once after setting the variables
        varGrid = new vtkStructuredGrid();
        scalars = new vtkFloatArray();
        scalars.SetNumberOfComponents(1);
        points = new vtkPoints();
        varGrid.SetPoints(points);
        varGrid.GetPointData().SetScalars(scalars);
        
        if ( colorVar != null ) { 
            colorBy = new vtkFloatArray();
            colorBy.SetNumberOfComponents(1);
            colorBy.SetName("color");

            // The color values are added as a named extra array rather than the active scalars, so
            // the contour runs on scalars and the color data is carried along as point data.
            varGrid.GetPointData().AddArray(colorBy);
            unsignedColors = new vtkUnsignedCharArray();

            colorVarName = colorVar.getName();
        }

        contourT = new vtkContourFilter();
        timePD = new vtkPolyData[timeStepMax];
        strip = new vtkStripper();
        pmapT = new vtkPolyDataMapper();
        
        varActor = new vtkActor();
        outlineActor = new vtkActor();

        //set pipeline
        vtkTriangleFilter triFilt = new vtkTriangleFilter();
        vtkPolyDataNormals normalsT = new vtkPolyDataNormals();
        
        contourT.SetInputData(varGrid);
        // Only one isovalue is used, in slot 0.
        contourT.SetValue(0, contourValue);
        triFilt.SetInputConnection(contourT.GetOutputPort());
        normalsT.SetInputConnection(triFilt.GetOutputPort());
        // Edges between faces that meet at more than 90 degrees are split, so those corners stay
        // sharp when normals are computed.
        normalsT.SetFeatureAngle(90);
        strip.SetInputConnection(normalsT.GetOutputPort());

        if ( colorVar != null ) {
            // The mapper colors by component 0 of the "color" array instead of the active scalars.
            pmapT.SetScalarModeToUsePointFieldData();
            pmapT.SelectColorArray("color");
            pmapT.ColorByArrayComponent("color",0);
            pmapT.SetColorModeToDefault();
        }

        varActor.SetMapper(pmapT);
    }

    /**
     * Expects a rank-4 variable ordered (time, depth, eta, xi), because varRange gets four
     * entries. A missing variable or any read error is caught, printed, and reported as false.
     */
    public boolean loadData() {
        nc = rdr.getNetcdfFile();
        ncg = rdr.getNetcdfGridFile();

        int[] shape = var.getShape();
        int[] origin = new int[var.getRank()];
        lonVariable = ncg.findVariable("lon_rho");
        latVariable = ncg.findVariable("lat_rho");
        depVariable = nc.findVariable("sc_r");
        varRange = new ucar.ma2.Range[var.getRank()];
        latlonRange = new ucar.ma2.Range[2]; 
        depthRange = new ucar.ma2.Range[3];

        try {
            varName = var.getName();
            Iterator attributes = var.getAttributes().iterator();
            while (attributes.hasNext()) {
                Attribute att = (Attribute) attributes.next();
                if ("long_name".equals(att.getName())) {
                    varLongName = att.getStringValue();
                }

                if ("units".equals(att.getName())) {
                    varUnits = att.getStringValue();
                }
            }

            // Reads one time slice; with the default timeStep of 1 this is index 0.
            varRange[0] = new ucar.ma2.Range(timeStep-1, timeStep-1, timeStride);
            varRange[1] = new ucar.ma2.Range(origin[1], shape[1]-1, depthStride);
            varRange[2] = new ucar.ma2.Range(origin[2], shape[2]-1, etaStride);
            varRange[3] = new ucar.ma2.Range(origin[3], shape[3]-1, xiStride);
            latlonRange[0] = varRange[2];
            latlonRange[1] = varRange[3];
            depthRange[0] = varRange[1];
            depthRange[1] = varRange[2];
            depthRange[2] = varRange[3];

            // The whole lon and lat fields are read first and then cut down to the strided eta and
            // xi section.
            lonArray = lonVariable.read().section(Arrays.asList(latlonRange));
            latArray = latVariable.read().section(Arrays.asList(latlonRange));

            //Set bounds for W,E,S,N
            MAMath.MinMax minMax = MAMath.getMinMax(lonArray);
            minLon = minMax.min;
            maxLon = minMax.max;
            minMax = MAMath.getMinMax(latArray);
            minLat = minMax.min;
            maxLat = minMax.max;

            // The depth helper is built from the data and grid files together with the first
            // dimension of zeta.
            myOceanS = new OceanS(nc, ncg, nc.findVariable("zeta").getDimension(0));
            

            dataSourceIsValid = true;
        }
        catch (Exception e) {
            System.out.println("error reading arrays");
            e.printStackTrace();
            dataSourceIsValid = false;
        }
        
        return dataSourceIsValid;
    }

    public void setVerticalExageration(float exaggeration) {
        // Only surfaces built after this call use the new value, because createGeometry reads it
        // for each point.
        verticalExageration = exaggeration;
    }
    
    public void setVerticalExageration(double exaggeration) {
        setVerticalExageration((float)exaggeration);
    }
    
    /**
     * Step 0 is built before the actor is added, so the mapper already has an input and dataBounds
     * are set; the other steps then fill in from the worker.
     */
    protected void createPropAssembly() {        
        mainPropAssembly = new vtkPropAssembly();
        
        createFirstTimePolyData();
        mainPropAssembly.AddPart(varActor);
        createAllOtherTimePolyData();
    }

    /**
     * Fills the shared grid for step ts. Array.section drops the length-1 time dimension, so
     * varArray is (depth, eta, xi). Points are written with i fastest, then j, then k, which
     * matches VTK's structured order for dimensions (xi, eta, depth). For example, 30 levels on a
     * 34 by 34 strided grid give 30*34*34 = 34680 points.
     */
    public void createGeometry(int ts) {
        //Fill the grid points, the contoured scalars and, if set, the colorBy values for one time step
        int count = 0;
        try {
            varRange[0] = new ucar.ma2.Range(ts, ts, timeStride);           
            varArray = var.read().section(Arrays.asList(varRange));
            // The depth coordinates for this step are cut to the same depth, eta and xi ranges, so
            // depthIndex.set(k,j,i) matches the scalar index.
            depthArray = myOceanS.getCoordinateArray(ts).section(Arrays.asList(depthRange));

            Index scalarIndex = varArray.getIndex();
            Index lonIndex = lonArray.getIndex();
            Index latIndex = latArray.getIndex();
            Index depthIndex = depthArray.getIndex();

            scalars.SetNumberOfTuples((int)varArray.getSize());
            points.SetNumberOfPoints((int)varArray.getSize());
            varGrid.SetDimensions(varArray.getShape()[2], varArray.getShape()[1], varArray.getShape()[0]);

            if ( colorVar != null) {
                colorArray = colorVar.read().section(Arrays.asList(varRange));
                colorBy.SetNumberOfTuples((int)colorArray.getSize());
                Index colorIndex = colorArray.getIndex();

                for (int k = 0; k < varArray.getShape()[0]; k++) {
                    for (int j = 0; j < varArray.getShape()[1]; j++) {
                        // If a cancel arrives, the method returns here and leaves the grid partly
                        // refilled.
                        if (workerCanceled) return;
                        for (int i = 0; i < varArray.getShape()[2]; i++) {
                            float lon = lonArray.getFloat(lonIndex.set(j,i));
                            float lat = latArray.getFloat(latIndex.set(j,i));
                            // Depth is scaled by 0.001 and then by the vertical exaggeration:
                            // -2000 becomes -2, and with an exaggeration of 10 it becomes -20.
                            float dep = (depthArray.getFloat(depthIndex.set(k,j,i))*.001f);
                            dep = (float) (dep * verticalExageration);
                            points.InsertPoint(count, LonLatHeightToXYZ(lon, lat, dep));
                            float holder = varArray.getFloat(scalarIndex.set(k,j,i));
                            scalars.SetTuple1(count,holder);
                            colorBy.SetTuple1(count, colorArray.getFloat(colorIndex.set(k,j,i)) );
                            count++;
                        }
                    }
                }
                colorBy.Modified();
            } else {
                for (int k = 0; k < varArray.getShape()[0]; k++) {
                    for (int j = 0; j < varArray.getShape()[1]; j++) {
                        for (int i = 0; i < varArray.getShape()[2]; i++) {
                            float lon = lonArray.getFloat(lonIndex.set(j,i));
                            float lat = latArray.getFloat(latIndex.set(j,i));
                            float dep = (depthArray.getFloat(depthIndex.set(k,j,i))*.001f);
                            dep = (float) (dep * verticalExageration);
                            points.InsertPoint(count, LonLatHeightToXYZ(lon, lat, dep));
                            float holder = varArray.getFloat(scalarIndex.set(k,j,i));
                            scalars.SetTuple1(count,holder);
                            count++;
                        }
                    }
                }
            }

            // Marking the arrays modified makes the next strip.Update re-execute the filters on
            // the new values.
            points.Modified();
            scalars.Modified();
        }
        catch (Exception e) {
            System.out.println("ioexception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Because the grid is shared, calls must not overlap. Step 0 runs on the caller's thread and
     * the rest run on the worker, and setColormapRange waits for the worker before it rebuilds.
     */
    public vtkPolyData getSurface(int ts) {
        createGeometry(ts);
        strip.Update();                  
        timePD[ts] = new vtkPolyData();
        // The copy is needed because the stripper reuses its output object for the next step.
        timePD[ts].DeepCopy(strip.GetOutput());

        if ( colorVar != null ){
            if (!userSelectedRange) {
                // Without a user choice, each step is colored over its own minimum and maximum.
                colorRange = colorBy.GetRange();
            }

            pmapT.SetScalarRange(colorRange);
            // MapScalars turns the color data into RGBA bytes over colorRange with alpha 1.0, and
            // these are stored as the copy's active scalars.
            unsignedColors = pmapT.MapScalars(timePD[ts], 1.0);
            timePD[ts].GetPointData().SetScalars(unsignedColors);
        }

        return timePD[ts];
    }

    public void createFirstTimePolyData() {
        timePD[0] = getSurface(0);
        pmapT.SetInputData(timePD[0]);	
        // The surface bounds are written into the inherited dataBounds array.
        timePD[0].GetBounds(dataBounds);
    }

    public void createAllOtherTimePolyData() {
        worker = new SwingWorker() {
            public Object construct() {
                // Starts at 1 because step 0 is already built, and stops early once workerCanceled
                // is set.
                for (int ts = 1; !workerCanceled && ts < timeStepMax; ts++) {
                    timePD[ts] = getSurface(ts);
                }

                // Cleared inside construct, not in finished, so that setColormapRange's wait ends
                // as soon as the loop exits; setInfo runs even after a cancel.
                workerRunning = false;
                setInfo();
                return null;
            }

            public void finished() {
                // construct() has cleared workerRunning. This runs later on the event thread,
                // perhaps after a newer worker has started, so it leaves that worker's flag alone.
            }
        };

        // Set before the thread starts, so a cancel that comes first still waits for it.
        workerRunning = true;
        worker.start(); 
    }

    public void setContourValue(double value) {
        // Stores the value that setInfo reports.
        contourValue = value;        
    }

    public void setColormapRange() {
        //only for colored plots
        if (colorVar != null) {
            sdd.setModal(true);
            sdd.setLocationRelativeTo(renWin);
            sdd.setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);
            sdd.setTitle("Set New Colormap Range");
            // The dialog's limits come from colorBy, which holds the color data of the most
            // recently built step.
            double[] range = colorBy.GetRange();
            sdd.setRange(range[0], range[1]);
            sdd.setStartValue(colorRange[0]);
            sdd.setEndValue(colorRange[1]);
            
            if ( sdd.showDialog() == SelectDoubleDialog.APPROVE_OPTION ) {
                renWin.Render();
                //Interrupt current worker, let it die, then set up new one to go
                userSelectedRange = true;

                // The rebuild order is: cancel and interrupt the worker, store the new range, wait
                // for workerRunning to clear, reset the cancel flag, then rebuild step 0 and start
                // a new worker.
                workerCanceled = true;
                worker.interrupt();
                colorRange[0] = sdd.getStartValue();
                colorRange[1] = sdd.getEndValue();

                // Spins on the event thread until construct clears the volatile flag.
                while (workerRunning){
                    // wait for worker to die
                }
                workerCanceled = false;
                createFirstTimePolyData();
                createAllOtherTimePolyData();
                
                renWin.Render();
            }                      
        } else {
            javax.swing.JOptionPane.showMessageDialog(renWin, "You must select a variable to color the surface by",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void actionPerformed(ActionEvent event) {
        // The action command carries the time step as a decimal integer; a non-numeric command
        // throws here. Values outside the stored steps, or steps not built yet, are ignored.
        int tstep = new Integer(event.getActionCommand()).intValue();
        if (tstep >= 0 && tstep < timeStepMax && timePD[tstep] != null) {
           timeStep = tstep;
           // Only the mapper's input changes; all surfaces share the same actor and mapper.
           pmapT.SetInputData(timePD[timeStep]);
        }
    }

    /**
     * Fills the inherited info text. With "#.###", 12.34567 prints as 12.346; with "#.####", it
     * prints as 12.3457.
     */
    private void setInfo() {
        DecimalFormat threeDigits = new DecimalFormat("#.###");
        DecimalFormat fourDigits = new DecimalFormat("#.####");
       
        info = "ROMS output, variable name: " + varName + "\n"
                + "Long name: " + varLongName + "\n"
                + "Units: " + varUnits + "\n"
                + "Contour Value: " + threeDigits.format(contourValue) + "\n"
                + "Colored by variable: " + colorVarName + "\n"
                + "Vertical Exaggeration: " + verticalExageration + "\n"
                + "Latitude, min: " + fourDigits.format(minLat) + " max: " + fourDigits.format(maxLat) + "\n"
                + "Longitude, min: " + fourDigits.format(minLon) + " max: " + fourDigits.format(maxLon) + "\n";
    }
    
    /**
     * Stops time-step events, asks the worker to stop without waiting for it, and then tells the
     * GUI.
     */
    public void delete() {
        rdr.removeActionListener(this);
        workerCanceled = true;
        worker.interrupt();
        cgui.contourGobDeleted();
    }
}
