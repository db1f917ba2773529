/*
 * Reads ROMS ocean history output (temperature, salinity) with a grid file (longitude, latitude,
 * mask, bathymetry) and turns each time step into VTK temperature isosurfaces coloured by
 * salinity, kept for animated playback. loadData must run first: it opens the files, trims a
 * horizontal window and sizes the shared grids. createPropAssembly then builds step 0 at once and
 * starts a background worker that builds the later steps, switching history files every six steps.
 * One pipeline produces every step, so each result is deep-copied into wavePD, and setTimeStep
 * swaps which copy the mapper draws.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.guiswing.MovieControl;
import gov.priretec.pmel.guiswing.SwingWorker;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Vector;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.MAMath;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import vtk.vtkActor;
import vtk.vtkCellArray;
import vtk.vtkContourFilter;
import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkLookupTable;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkPolyDataWriter;
import vtk.vtkProbeFilter;
import vtk.vtkPropAssembly;
import vtk.vtkStripper;
import vtk.vtkStructuredGrid;

public class ROMSkurapov extends GeoData implements GeoConstants {

    private vtkActor topoActor;
    private vtkActor waveActor;
    private vtkPolyDataMapper waveMapper;
    /**
     * One deep-copied polydata per time step, indexed by step; slot 0 is filled by
     * createFirstTimeActor and the rest by the background worker, so an entry stays null until its
     * step is built.
     */
    private vtkPolyData[] wavePD;
    private vtkCellArray polys;
    private vtkIdList idl;
    private vtkLookupTable lut;
    private MovieControl movieControl;
    private boolean dataSourceIsValid = false;
    private String subDir = "tsunami";
    private String[] gzFiles;
    private int nLon, nLat;
    private double dataMin, dataMax;
    private String dataDir = "/home/sampleuser/SeaFest2005/data";
    private String fileName = "/home/sampleuser/SeaFest2005/data/ocean_his_0020.nc";
    private String fileNameGrid = "/home/sampleuser/SeaFest2005/data/grd_OR_PBC.nc";
    private String outFile;
    private NetcdfFile nc, ncg;
    private Variable tempVariable, saltVariable, lonVariable,
            latVariable, maskVariable, depVariable, bathymetryVariable;
    private Array tempArray, saltArray, lonArray,
            latArray, maskArray, bathyArray, no3Array;
    private float[][][] saltJArray, no3JArray;
    private Array depthArray;
    private vtkStructuredGrid tempGrid;
    private vtkPoints points;
    private vtkFloatArray scalars;
    private vtkStructuredGrid saltGrid;
    private vtkPoints saltPoints;
    private vtkFloatArray saltScalars;
    private vtkContourFilter contour;
    private vtkPolyDataNormals normals;
    private vtkStripper stripper;
    private vtkPolyDataMapper mapper;
    private vtkActor surface;
    private vtkPolyDataWriter writer;
    private vtkProbeFilter probe;
    private int nX, nY, nZ;
    /**
     * Four-dimensional read window over time, level, row and column for temp and salt;
     * createSurface rewrites the time entry on every call.
     */
    private int[] shape;
    private int[] origin;
    private int[] llshape;
    private int[] llorigin;
    private int[] depshape;
    private int[] deporigin;
    private int tstep;
    private int fileNum;
    private OceanS myOceanS;

    /**
     * Builds the VTK pipeline once; loadData only resizes its arrays and createSurface only
     * refills them. timeStepMax is set before wavePD and the movie control are sized from it.
     */
    public ROMSkurapov() {
        minLon = 139.4;
        minLat = 41.9955;
        ToolList = new Vector<String>();
        ToolList.add("Animate");
        timeStep = 1;
        timeStepMax = 3;
        fileNum = 20;
        fileName = dataDir + File.separator + "ocean_his_0020.nc";

        // Temperature grid and salinity grid share the same points
        tempGrid = new vtkStructuredGrid();
        scalars = new vtkFloatArray();
        points = new vtkPoints();
        tempGrid.SetPoints(points);
        tempGrid.GetPointData().SetScalars(scalars);

        saltGrid = new vtkStructuredGrid();
        saltScalars = new vtkFloatArray();
        // Sharing one vtkPoints means the positions written once per step serve both grids, so the
        // probe samples salinity at exactly the temperature grid's points.
        saltGrid.SetPoints(points);
        saltGrid.GetPointData().SetScalars(saltScalars);

        contour = new vtkContourFilter();
        normals = new vtkPolyDataNormals();
        stripper = new vtkStripper();
        mapper = new vtkPolyDataMapper();
        surface = new vtkActor();
        writer = new vtkPolyDataWriter();
        probe = new vtkProbeFilter();

        // Temperature isosurfaces, colored by probing the salinity grid
        contour.SetInputData(tempGrid);
        // Five contour values spread evenly over 10 to 15, a step of (15 - 10) / 4 = 1.25, giving
        // 10, 11.25, 12.5, 13.75 and 15.
        contour.GenerateValues(5, 10.0, 15.0);
        normals.SetInputConnection(contour.GetOutputPort());
        normals.SetFeatureAngle(120);
        stripper.SetInputConnection(normals.GetOutputPort());
        // The probe takes the isosurfaces with normals as its geometry and interpolates saltGrid
        // onto their points, so its output carries salinity as scalars; that is why the mapper's
        // scalar range is a salinity range.
        probe.SetInputConnection(normals.GetOutputPort());
        probe.SetSourceData(saltGrid);

        wavePD = new vtkPolyData[timeStepMax];

        lut = new vtkLookupTable();
        lut.SetNumberOfColors(128);
        lut.SetHueRange(0.667, 0.0);

        movieControl = new MovieControl();
        movieControl.setControl(this);
        movieControl.setLocationRelativeTo(renWin);
        movieControl.setLengthAndLabel(timeStepMax, "Wave Height");
    }

    @Override
    public vtkPropAssembly doOperation(String toolName) {
        if (toolName == "Animate") {
            movieControl.setVisible(true);
        }
        return null;
    }

    @Override
    public boolean loadData() {

        try {
            nc = new NetcdfFile(fileName);
            ncg = new NetcdfFile(fileNameGrid);
            tempVariable = nc.findVariable("temp");
            saltVariable = nc.findVariable("salt");

            // Take the shape from temperature and trim the horizontal edges

            origin = new int[tempVariable.getRank()];
            shape = tempVariable.getShape();

            origin[2] += 50;
            shape[2] -= 100;

            // Rows lose 50 at each end, columns 59 at the start and 1 at the end, so the grid
            // needs more than 100 rows and 60 columns or a shape entry drops to zero or below.
            origin[3] += 59;
            shape[3] -= 60;

            // These are the loop extents used in createSurface, the size of the read window. With
            // 300 rows, the read covers rows 50 to 249 and nY is 200. With 200 columns, the read
            // covers columns 59 to 198 and nX is 140.
            nZ = shape[1];
            nY = shape[2];
            nX = shape[3];

            lonVariable = ncg.findVariable("lon_rho");
            latVariable = ncg.findVariable("lat_rho");
            maskVariable = ncg.findVariable("mask_rho");
            depVariable = nc.findVariable("sc_r");
            bathymetryVariable = ncg.findVariable("h");  // bathymetry

            // size the grids
            tempGrid.SetDimensions(nX, nY, nZ);
            // Every grid array holds nX * nY * nZ entries, matching the points createSurface
            // writes per step; with nX 140 and nY 200 that is 28000 per level.
            scalars.SetNumberOfTuples(nX * nY * nZ);
            scalars.SetNumberOfComponents(1);
            points.SetNumberOfPoints(nX * nY * nZ);

            saltGrid.SetDimensions(nX, nY, nZ);
            saltScalars.SetNumberOfTuples(nX * nY * nZ);
            saltScalars.SetNumberOfComponents(1);

            // Set up the longitude and latitude origin/shape arrays
            llorigin = new int[lonVariable.getRank()];
            llshape = lonVariable.getShape();

            llorigin[0] = origin[2];
            llshape[0] = shape[2];
            llorigin[1] = origin[3];
            llshape[1] = shape[3];

            lonArray = lonVariable.read(llorigin, llshape);
            latArray = latVariable.read(llorigin, llshape);

            maxLon = MAMath.getMaximum(lonArray);
            minLon = MAMath.getMinimum(lonArray);
            maxLat = MAMath.getMaximumSkipMissingData(latArray, 0.0);  // 0.0 treated as missing
            minLat = MAMath.getMinimum(latArray);

            maskArray = maskVariable.read(llorigin, llshape);
            bathyArray = bathymetryVariable.read(llorigin, llshape);

            // OceanS supplies the depths for createSurface; the worker builds a new one for each
            // history file it opens, so depths follow the file that temp and salt are read from.
            myOceanS = new OceanS(nc, ncg, nc.findVariable("zeta").getDimension(0));

            dataSourceIsValid = true;
        } catch (Exception e) {
            System.out.println("error in DataConvert: ");
            e.printStackTrace();
            dataSourceIsValid = false;
        }
        return dataSourceIsValid;
    }

    @Override
    protected void createPropAssembly() {
        // Create a new prop assembly for this GeoData object
        mainPropAssembly = new vtkPropAssembly();
        mainPropAssembly.AddPart(createFirstTimeActor());
        createAlOtherTimeActors();
    }

    @Override
    public void setVerticalExageration(double vE) {
        verticalExageration = (float) vE;
    }

    @Override
    public void setVerticalExageration(float vE) {
        verticalExageration = vE;
    }

    @Override
    public void setTimeStep(int tstep) {
        // Out-of-range steps are ignored. waveMapper exists only after createFirstTimeActor, and
        // wavePD entries from 1 on are filled by the background worker; steps not filled yet are
        // ignored too.
        if (tstep >= 0 && tstep < timeStepMax && wavePD[tstep] != null) {
            timeStep = tstep;
            waveMapper.SetInputData(wavePD[timeStep]);
            renWin.Render();
        }
    }

    public vtkActor createTopo() {
        return topoActor;
    }

    /**
     * Reads record t of the currently open history file, writes positions, temperature and
     * salinity into the shared grids, runs the probe and returns its output. That object is the
     * probe's own output, refilled on the next call, so callers deep-copy it; on a read error an
     * empty polydata is returned instead.
     */
    public vtkPolyData createSurface(int t) {
        int count = 0;
        vtkPolyData pd;
        origin[0] = t;
        shape[0] = 1;
        //get the depth for this time step
        deporigin = new int[3];
        depshape = new int[3];

        deporigin[0] = origin[1];
        deporigin[1] = origin[2];
        deporigin[2] = origin[3];
        depshape[0] = shape[1];
        depshape[1] = shape[2];
        depshape[2] = shape[3];
        try {
            tempArray = tempVariable.read(origin, shape);
            saltArray = saltVariable.read(origin, shape);

            // Depths come from the s-coordinate transform for this time step
            depthArray = myOceanS.getCoordinateArray(t).section(deporigin, depshape);

            Index taI = tempArray.getIndex();
            Index saI = saltArray.getIndex();
            Index loI = lonArray.getIndex();
            Index laI = latArray.getIndex();
            Index daI = depthArray.getIndex();

            // k outer and i inner give the x-fastest order a VTK structured grid expects, so count
            // = i + nX * (j + nY * k); with nX 140 and nY 200, point k 1, j 0, i 0 is count 28000.
            for (int k = 0; k < nZ; k++) {
                for (int j = 0; j < nY; j++) {
                    for (int i = 0; i < nX; i++) {
                        float lon = lonArray.getFloat(loI.set(j, i));
                        float lat = latArray.getFloat(laI.set(j, i));
                        // Depth is scaled by 0.001 and then by the vertical exaggeration, so -500
                        // with an exaggeration of 10 becomes -5.
                        float dep = depthArray.getFloat(daI.set(k, j, i)) * 0.001f;
                        dep = dep * verticalExageration;
                        System.out.println("lon=" + lon + " lat=" + lat + " dep=" + dep);
                        points.InsertPoint(count, LonLatHeightToXYZ(lon, lat, dep));
                        float holder = tempArray.getFloat(taI.set(0, k, j, i));
                        scalars.SetTuple1(count, holder);
                        holder = saltArray.getFloat(saI.set(0, k, j, i));
                        saltScalars.SetTuple1(count, (double) holder);
                        count++;
                    }
                }
            }
            // Marking the arrays modified makes the following probe Update re-run the contour and
            // probe on the new values.
            points.Modified();
            scalars.Modified();
            saltScalars.Modified();

            double ra[] = saltScalars.GetRange();
            System.out.println("salt range: " + ra[0] + " " + ra[1]);
            ra = scalars.GetRange();
            System.out.println("temp range: " + ra[0] + " " + ra[1]);

            pd = probe.GetPolyDataOutput();
            probe.Update();
        } catch (Exception e) {
            System.out.println("error reading: ");
            e.printStackTrace();
            pd = new vtkPolyData();
        }
        return pd;
    }

    /**
     * Builds step 0 synchronously and the single actor used for every step; later steps only swap
     * the mapper input. The deep copy keeps step 0 intact when createSurface refills the pipeline.
     */
    public vtkActor createFirstTimeActor() {
        // Must start at timeStep 0
        wavePD[0] = new vtkPolyData();
        wavePD[0].DeepCopy(createSurface(0));

        waveMapper = new vtkPolyDataMapper();
        waveMapper.SetInputData(wavePD[0]);
        waveMapper.SetLookupTable(lut);
        waveMapper.SetScalarRange(31.5, 33.5);  // salinity range

        waveActor = new vtkActor();
        waveActor.SetMapper(waveMapper);
        waveActor.GetProperty().SetOpacity(0.4);
        setInfo();
        return waveActor;
    }

    /**
     * Fills wavePD from step 1 upward on a background thread. t6 is the record within the current
     * file: it counts up with t and resets when t is a multiple of 6, so steps 1 to 5 read records
     * 1 to 5 of file 20, step 6 reads record 0 of file 21 and step 12 record 0 of file 22. With
     * timeStepMax 3 only steps 1 and 2 are built, both from the first file.
     */
    public void createAlOtherTimeActors() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                int t6 = 0;
                for (int t = 1; t < timeStepMax; t++) {
                    System.out.println("t: " + t);
                    System.out.println("t6: " + t6);
                    t6++;
                    // Every 6 steps move on to the next history file
                    if ((t % 6) == 0) {
                        t6 = 0;
                        fileNum++;
                        fileName = dataDir + File.separator + "ocean_his_00" + fileNum + ".nc";
                        System.out.println("fileName: " + fileName);
                        try {
                            nc = new NetcdfFile(fileName);
                            tempVariable = nc.findVariable("temp");
                            saltVariable = nc.findVariable("salt");
                            depVariable = nc.findVariable("sc_r");
                            myOceanS = new OceanS(nc, ncg, nc.findVariable("zeta").getDimension(0));
                        } catch (Exception ex) {
                            System.out.println("error opening netcdf file: " + fileName);
                        }
                    }
                    wavePD[t] = new vtkPolyData();
                    wavePD[t].DeepCopy(createSurface(t6));
                }
                setInfo();
                return null;
            }

            @Override
            public void finished() {
            }
        };
        worker.start();
    }

    /**
     * The #.#### pattern keeps at most four decimals and drops trailing zeros, so 41.99553 prints
     * as 41.9955 and 139.4 stays 139.4.
     */
    private void setInfo() {
        DecimalFormat dfxxxx = new DecimalFormat("#.####");
        info = "ROMS model output from files in:\n" + dataDir + "\n" +
                "Vertical Exaggeration: " + verticalExageration + "\n" +
                "Latitude, min: " + dfxxxx.format(minLat) + " max: " + dfxxxx.format(maxLat) + "\n" +
                "Longitude, min: " + dfxxxx.format(minLon) + " max: " + dfxxxx.format(maxLon) + "\n";
    }
}
