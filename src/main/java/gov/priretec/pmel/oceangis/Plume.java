/*
 * Loads a four-dimensional netCDF variable "C" shaped (time, z, y, x) onto a regular lon/lat/depth
 * structured grid and renders one contour surface per time step. loadData() opens the file and
 * sizes the grid, CreateGeometry() places the points, and then, for each step, loadData(t) and
 * UpdateScalars() fill the shared scalar array so the contour→normals→stripper pipeline can be
 * snapshotted into timePD[t]. Step 0 is built on the calling thread and the remaining steps on a
 * background worker, so anything that rebuilds the pipeline must call stopWorker() first.
 * setTimeStep() then only swaps which snapshot the mapper shows. A plane-widget probe samples the
 * same grid.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.guiswing.MovieControl;
import gov.priretec.pmel.guiswing.SelectDoubleDialog;
import gov.priretec.pmel.guiswing.SimpleFileFilter;
import gov.priretec.pmel.guiswing.SwingWorker;

import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import vtk.vtkActor;
import vtk.vtkCanvas;
import vtk.vtkContourFilter;
import vtk.vtkFloatArray;
import vtk.vtkPNGWriter;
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
import vtk.vtkWindowToImageFilter;

public class Plume extends GeoData implements GeoConstants {

    private vtkRenderWindowInteractor iren; 
    private vtkActor probeActor = null;
    private vtkActor plumeActor = null;
    private SelectDoubleDialog sdd;
    private vtkContourFilter contour = null;
    private vtkStructuredGrid plumeGrid;
    private vtkPoints points;
    private vtkFloatArray scalars;
    private int nX;
    private int nY;
    private int nZ;

    private vtkPolyDataNormals timeNormals;
    /**
     * Holds one deep-copied surface per time step; it is allocated in loadData(), so nothing that
     * indexes it may run before a file has loaded.
     */
    private vtkPolyData timePD[];
    private vtkActor timePDActor;
    private vtkPolyDataMapper timePDmapper;
    private vtkStripper stripper;

    private MovieControl movieControl;

    private boolean dataSourceIsValid = false;
    private boolean geometryExists = false;
    private boolean probeCreated = false;
    private boolean plumeCreated = false;
    private boolean smoothIt = false;
    private boolean normalIt = false;
    private boolean backfaceCulling = false;
    private boolean timeCreated = false;

    private String fileName;

    private boolean probe = false;
    private boolean plume = true;

    private NetcdfFile nc;
    private Variable plumeVariable;
    private Vector plumeRange;
    private Array plumeArray; 
                     
    /**
     * These start as inverted sentinels and are replaced with the range of the most recently
     * loaded step each time UpdateScalars() runs.
     */
    private double dataMax = -1.0e30;
    private double dataMin = 1.0e30;
    private double contourLevel = 230.0;
    private double[] scalarRange = new double[2];

    private int numPolys;
    private double decimate = 0.0;
    private int smoothingIterations = 0;
    private float featureAngle = 120.0f;

    private int endRenderObserver;
    /**
     * These are volatile because the worker thread and the calling thread both read and write
     * them.
     */
    private volatile boolean workerCanceled = false;
    private volatile boolean workerRunning = false;

    public Plume() {
        ToolList = new Vector<String>();
        ToolList.add("Toggle Plume Visibility");
        ToolList.add("Change Contour Level");
        ToolList.add("Animate");
        info = "plume data from plume model output";
        // These are placeholders until loadData() replaces timeStepMax with the file's
        // time-dimension length.
        timeStep = 1;
        timeStepMax = 5;
        initVTKPipeline();
        sdd = new SelectDoubleDialog();
        sdd.setModal(true);
        sdd.setLocationRelativeTo(renWin);
        sdd.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        sdd.setTitle("Set Plume Aluminum Concentration");
        sdd.setTwoHandles(false);
        sdd.setFormat("######0.0##");
        movieControl = new MovieControl();
        movieControl.setControl(this);
        movieControl.setLocationRelativeTo(renWin);
    }

    public vtkPropAssembly doOperation(String toolName) {
        // Visibility only toggles the surface actor, so the snapshots in timePD are kept and
        // showing the surface again costs no recomputation.
        if ( toolName == "Toggle Plume Visibility" ) {        
            if ( plume ) {
                timePDActor.VisibilityOff();
                plume = false;
            }
            else {
                timePDActor.VisibilityOn();
                plume = true;
            }
        }
        else if ( toolName == "Change Contour Level" ) {
            // The dialog is bounded by the range of the last loaded step, not of the whole file.
            sdd.setRange(dataMin, dataMax);
            sdd.setStartValue(contourLevel);
            if ( sdd.showDialog() == SelectDoubleDialog.APPROVE_OPTION ) {
                renWin.Render();
                // The worker must be stopped before the level changes, because the rebuild reuses
                // the same scalars and stripper that the worker is filling.
                stopWorker();
                contourLevel = sdd.getStartValue();
                contour.SetValue(0, contourLevel);
                createFirstTimeActor();
                createAllOtherTimeActors();
                timePDActor.Modified();
                setInfo();
            }
        }
        else if ( toolName == "Animate" ) {
            movieControl.setVisible(true);
        }
        // Every tool acts on existing actors in place, so no new assembly is ever returned.
        return null;
    }

    
    public void setDataSource(String fn) {
        fileName = fn;
    }

    public boolean loadData() {
        // Once a file has loaded, later calls skip the chooser and simply report success.
        if (!dataSourceIsValid) {
            JFileChooser fileChooser = new JFileChooser(dataDir);
            SimpleFileFilter fileFilter = new SimpleFileFilter(
                new String[] {"nc", "cdf"}, "Hydrothermal Vent (netCDF) file");
            fileChooser.setFileFilter(fileFilter);
            int result = fileChooser.showOpenDialog(renWin);
            if (result == JFileChooser.APPROVE_OPTION) {
                dataFile = fileChooser.getSelectedFile();
                fType = fileFilter.getExtension(dataFile);
                renWin.Render();
                try{
                    fileName = dataFile.getCanonicalPath();
                    nc = new NetcdfFile(fileName);
                    // The variable name is fixed, and its shape is read as (time, z, y, x) in the
                    // lines that follow.
                    plumeVariable = nc.findVariable("C");
                    int[] shape = plumeVariable.getShape();
                    timeStepMax = shape[0];
                    timePD = new vtkPolyData[timeStepMax];
                    movieControl.setLengthAndLabel(timeStepMax, "Aluminum Conc");
                    nZ = shape[1];
                    nY = shape[2];
                    nX = shape[3];
                    plumeGrid.SetDimensions(nX, nY, nZ);
                    // The scalar array and the point list are both sized to one entry per grid
                    // node; for example, 30×40×50 gives 60000 of each.
                    scalars.SetNumberOfTuples(nX * nY * nZ);
                    scalars.SetNumberOfComponents(1);
                    points.SetNumberOfPoints(nX * nY * nZ);
                    plumeGrid.SetPoints(points);
                    plumeGrid.GetPointData().SetScalars(scalars);
                    dataSourceIsValid = true;
                    // Points can only be placed after the dimensions and dataSourceIsValid are
                    // set, because CreateGeometry() checks that flag.
                    CreateGeometry();
                } catch(Exception e) {
                    JOptionPane.showMessageDialog(renWin, "Error reading plume file: "+e, "Error", JOptionPane.ERROR_MESSAGE);
                    System.out.println("error in Plume: "+ e);
                    System.out.println("(can't read data file)");
                    dataSourceIsValid = false;
                    return dataSourceIsValid;
                }
            }
            else {
                dataSourceIsValid = false;
            }
        }
        return dataSourceIsValid;
    }

    /**
     * Reads a single time slice: origin becomes {t,0,0,0} and shape becomes {1,nZ,nY,nX}. reduce()
     * then drops the length-1 time axis, leaving a (z, y, x) array for UpdateScalars().
     */
    public void loadData(int tstep) {
        timeStep = tstep;
        try{
            int[] shape = plumeVariable.getShape();
            int[] origin = new int[plumeVariable.getRank()];
            origin[0] = timeStep;
            shape[0] = 1;
            // If the read fails, plumeArray keeps the previous step's values, and UpdateScalars()
            // will reuse them.
            plumeArray = plumeVariable.read(origin, shape).reduce();
        } catch(Exception e) {
            JOptionPane.showMessageDialog(renWin, "Error reading plume file: "+e, "Error", JOptionPane.ERROR_MESSAGE);
            dataSourceIsValid = false;
            System.out.println("error in Plume.loadData(tstep): "+ e);
        }
    }

    public void setTimeStep(int tstep) {
        // Out-of-range steps and steps the worker has not yet produced are ignored, so the current
        // frame stays on screen.
        if ( tstep >= 0 && tstep < timeStepMax ) {
            timeStep = tstep;
            if ( timePD[timeStep] != null ) {
               timePDmapper.SetInputData(timePD[timeStep]);
               renWin.Render();
            }
        }
    }

    public void setContourLevel(double lvl) {
        contourLevel = lvl;
    }

    public void setInteractor(vtkRenderWindowInteractor rwi) {
        iren = rwi;
    }

    public void setRenderWindow(vtkCanvas rw) {
        renWin = rw;
        iren = renWin.getIren();
    }

    public void createNormalsOn() {
        normalIt = true;
    }

    public void createNormalsOff() {
        normalIt = false;
    }

    public void backfaceCullingOn() {
        backfaceCulling = true;
    }

    public void backfaceCullingOff() {
        backfaceCulling = false;
    }

    /**
     * Negative counts change nothing, and zero turns smoothing off while keeping the stored
     * iteration count.
     */
    public void setSmoothing(int it) {
        if ( it > 0 ) {
        smoothingIterations = it;
            smoothIt = true;
        }
        else if ( it == 0 ) {
            smoothIt = false;
        }
    }

    public void setDecimation(double dc) {
        // The value is a percentage turned into a fraction; for example, 25 becomes 0.25.
        decimate = (float) dc / 100.0f;
    }

    public void setDecimation(float dc) {
        decimate = dc / 100.0f;
    }

    public void setFeatureAngle(double fa) {
        featureAngle = (float) fa;
        // The new angle reaches the normals filter at once but only affects surfaces built
        // afterwards; existing timePD snapshots keep their old normals.
        timeNormals.SetFeatureAngle(featureAngle);
    }

    public void setFeatureAngle(float fa) {
        featureAngle = fa;
        timeNormals.SetFeatureAngle(featureAngle);
    }
    
    public void setVerticalExageration(float vE) {
        // Changing the exaggeration moves every point, so all snapshots are rebuilt from the new
        // geometry after the worker stops.
        stopWorker();
        verticalExageration = vE;
        CreateGeometry();
        createFirstTimeActor();
        createAllOtherTimeActors();
        timePDActor.Modified();
        setInfo();
    }

    public void setVerticalExageration(double vE) {
       setVerticalExageration((float)vE);
    }

    public vtkActor getProbeActor() {
        if (!probeCreated)
            createProbe();
        return probeActor;
    }

    public vtkActor getTimeActor() {
        // The first call builds step 0 synchronously and returns while the other steps are still
        // being built in the background.
        if (!timeCreated) {
            createFirstTimeActor();
            createAllOtherTimeActors();
        }
        return timePDActor;
    }
   
    private void CreateGeometry() {
        int count = 0;
        if (dataSourceIsValid) {
            // The grid spans fixed extents of 0.33605° in longitude, 0.2522° in latitude and 0.55
            // in depth, divided by the node counts. For example, nX=100 gives deltaX=0.0033605 and
            // minLon≈229.92739.
            float deltaX = 0.33605f / (float) nX;
            float deltaY = 0.2522f / (float) nY;
            float deltaZ = 0.55f / (float) nZ;
            minLon = 229.8333+(28.0f * deltaX);
            minLat = 45.83113;
            float lat = 0.0f;
            float lon = 0.0f;
            // The loops run with i innermost, so point ids follow the structured-grid order where
            // x varies fastest, then y, then z.
            for (int k = 0; k < nZ; k++) {
            for (int j = 0; j < nY; j++) {
            for (int i = 0; i < nX; i++) {
                lon = (float) minLon + (deltaX * i);
                lat = (float) minLat + (deltaY * j);
                // Depth runs from -1.55 at k=0 upward in deltaZ steps; nZ=11 gives deltaZ=0.05, so
                // the top layer sits at -1.05 before exaggeration is applied.
                float dep = -1.55f + (deltaZ * k);
                points.InsertPoint(count, 
                    LonLatHeightToXYZ(lon, lat, verticalExageration*dep));
                count++;
            }}}
            points.Modified();
            // After the loops, lon and lat hold the last node's values, minLon+deltaX·(nX-1) and
            // minLat+deltaY·(nY-1).
            maxLon = lon;
            maxLat = lat;
            plumeGrid.GetBounds(dataBounds);
            geometryExists = true;
        }
    }

    private void UpdateScalars() {
        int count = 0;
        try{
            Index paI = plumeArray.getIndex();
            int[] shape = plumeArray.getShape();
            // The indexing expects a three-dimensional array, so every grid dimension must be
            // larger than 1 for reduce() to keep all three axes.
            for (int k = 0; k < shape[0]; k++) {
            for (int j = 0; j < shape[1]; j++) {
            for (int i = 0; i < shape[2]; i++) {
               scalars.SetTuple1(count,
                   plumeArray.getFloat(paI.set(nZ-k-1, j, i)));
               count++;
            }}}
        } catch(Exception e) {
            JOptionPane.showMessageDialog(renWin, "Error reading plume file (UpdateScalars): "+e, "Error", JOptionPane.ERROR_MESSAGE);
            System.out.println("Error reading netCDF file in Plume.UpdateScalars: " +e);
        }
        // Marking the array modified is what makes the next stripper.Update() rerun the contour on
        // the new values.
        scalars.Modified();
        double[] range = scalars.GetRange();
        // Data Ranges.
        dataMin = range[0];
        dataMax = range[1];
    }
       
    protected void createPropAssembly() {
        // timePD exists only after loadData(), so the data source must be loaded before the
        // assembly is built.
        mainPropAssembly = new vtkPropAssembly();
        mainPropAssembly.AddPart(getTimeActor());
        mainPropAssembly.AddPart(getProbeActor());
    }

    private void initVTKPipeline() {

        plumeGrid = new vtkStructuredGrid();
        scalars = new vtkFloatArray();
        points = new vtkPoints();
        stripper = new vtkStripper();
        timePDmapper = new vtkPolyDataMapper();
        timePDActor = new vtkActor();

        vtkContourFilter contourT = new vtkContourFilter();
        contour = contourT;
        timeNormals = new vtkPolyDataNormals();
        contourT.SetInputData(plumeGrid);
        contourT.SetValue(0, contourLevel);
        timeNormals.SetInputConnection(contourT.GetOutputPort());
        timeNormals.SetFeatureAngle(featureAngle);
        stripper.SetInputConnection(timeNormals.GetOutputPort());
        timePDmapper.SetInputConnection(stripper.GetOutputPort());
        // With scalar colouring off, the surface uses the diffuse colour set below instead of a
        // colour map.
        timePDmapper.ScalarVisibilityOff();
        timePDActor.SetMapper(timePDmapper);
        timePDActor.GetProperty().SetDiffuseColor(0.8,0.2,0.4);
        timePDActor.GetProperty().SetInterpolationToGouraud();
        timePDActor.GetProperty().SetSpecular(1.0);
        timePDActor.GetProperty().SetSpecularPower(20.0);
        timePDActor.VisibilityOn();
    }

    private void createFirstTimeActor() {
        // The pipeline output is overwritten by every Update, so the surface is deep-copied. The
        // mapper is then pointed at the copy rather than at the stripper, which the worker will go
        // on reusing.
        loadData(0);
        UpdateScalars();
        timePD[0] = new vtkPolyData();
        stripper.Update();
        timePD[0].DeepCopy(stripper.GetOutput());
        timePDmapper.SetInputData(timePD[0]);
        timeCreated = true;
        setInfo();
    }

    /**
     * Steps 1 onward run on a SwingWorker thread so the caller returns after step 0. Every step
     * reuses the same plumeArray, scalars and stripper. Each DeepCopy must finish before the next
     * loadData overwrites them, so a new level or exaggeration first stops the running worker.
     */
    private void createAllOtherTimeActors() {
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                // Cancellation is checked only between steps, so stopWorker() waits for at most
                // one step to finish.
                for (int t = 1; !workerCanceled && t < timeStepMax; t++) {
                    loadData(t);
                    UpdateScalars();
                    timePD[t] = new vtkPolyData();
                    stripper.Update();
                    timePD[t].DeepCopy(stripper.GetOutput());
                }
                workerRunning = false;
                setInfo();
                return null;
            }
            public void finished() {}
        };
        workerRunning = true;
        worker.start();
    }

    /** Asks the running worker to stop and waits until it has left its loop. */
    private void stopWorker() {
        workerCanceled = true;
        // The loop spins until the worker clears workerRunning, and the cancel flag is then reset
        // so the next worker can run.
        while (workerRunning) {
            // wait for the worker to finish its current step
        }
        workerCanceled = false;
    }

    private void createProbe() {
        vtkPolyData plane = new vtkPolyData();
        vtkPlaneWidget planeWidget = new vtkPlaneWidget();
        // The widget is placed over the grid's bounds. The probe filter then samples whatever
        // scalars the grid currently holds, which are those of the last step UpdateScalars()
        // loaded.
        planeWidget.SetInputData(plumeGrid);
        planeWidget.SetResolution(60);
        planeWidget.SetRepresentationToOutline();
        planeWidget.PlaceWidget();
        planeWidget.GetPolyData(plane);
        vtkProbeFilter qvprobe = new vtkProbeFilter();
        qvprobe.SetInputData(plane);
        qvprobe.SetSourceData(plumeGrid);
        vtkPolyDataMapper pwMapper = new vtkPolyDataMapper();
        pwMapper.SetInputConnection(qvprobe.GetOutputPort());
        // Probe colours map a fixed range of 0 to 400, independent of dataMin and dataMax.
        pwMapper.SetScalarRange(0.0, 400.0);
        pwMapper.ScalarVisibilityOn();
        probeActor = new vtkActor();
        probeActor.SetMapper(pwMapper);
        // The probe stays hidden until the user first drags the widget.
        probeActor.VisibilityOff();
        planeWidget.SetInteractor(iren);
        TPWCallback probeCallback = new TPWCallback();
        probeCallback.setWidget(planeWidget);
        probeCallback.setPlane(plane);
        probeCallback.setActor(probeActor);
        // VTK calls the callback method by name, so update() must keep that name and signature.
        planeWidget.AddObserver("InteractionEvent", probeCallback, "update");
        probeCreated = true;
    }

    /**
     * Holds the widget, the plane and the actor so that each interaction can refill the plane the
     * probe filter reads.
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
        public void setPlane(vtkPolyData pl) {
            plane = pl;
        }
        public void setActor(vtkActor ac) {
            probeActor = ac;
        }
        public void update() {
            // The plane is refilled in place, so the probe filter picks up the new geometry
            // without being reconnected.
            planeWidget.GetPolyData(plane);
            probeActor.VisibilityOn();
        }
    }

    private void saveFrame(int tstep) {
        // The render window is locked while it is captured so that a render cannot run during the
        // capture; the image goes to the working directory, for example image3.png for step 3.
        renWin.lock();
        vtkWindowToImageFilter w2i = new vtkWindowToImageFilter();
        w2i.SetInput(renWin.GetRenderWindow());
        w2i.Update();
        vtkPNGWriter pngWriter = new vtkPNGWriter();
        pngWriter.SetInputConnection(w2i.GetOutputPort());
        pngWriter.SetFileName("image"+tstep+".png");
        pngWriter.Write();
        renWin.unlock();
    }

    private void setInfo() {
        // The text is rebuilt from the current fields, so its data range reflects the last step
        // loaded; the worker calls this again when it ends.
        info = "Plume model data from file: "+ fileName + "\n"
             + "Variable name: Aluminum concentration\n"
             + "Variable units: mg/m3\n"
             + "Contour level: "+ contourLevel +"\n"
             + "Vertical Exageration: " + verticalExageration + "\n"
             + "Feature Angle: " + featureAngle + "\n" 
             + "Latitude, min: " + minLat + " max: " + maxLat + "\n"
             + "Longitude, min: " + minLon + " max: " + maxLon + "\n"
             + "Data, min: " + dataMin + " max: " + dataMax + "\n";
    }

    public void delete() {
        // Only the two dialogs are released here; the VTK objects are not touched.
        movieControl.dispose();
        sdd.dispose();
    }
}
