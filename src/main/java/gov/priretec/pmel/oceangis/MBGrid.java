/*
 * Reads a fixed 388 by 517 grid of depth values from an xyz file that the user picks in a file
 * dialog. It turns the grid into a triangle mesh on the globe and splits that mesh at zero into a
 * part above zero and a part below zero. From either part it builds a VTK actor, or a
 * level-of-detail prop, through a decimate, smooth and normals pipeline. loadData must succeed
 * before any geometry can exist, because the mesh is built lazily on the first actor request.
 * Decimation, smoothing, feature angle, texture and file-output settings are read only at that
 * point, so they must be set first. Vertical exaggeration can still be changed afterwards, since
 * it rewrites the shared points in place.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.guiswing.SimpleFileFilter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StreamTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import vtk.vtkActor;
import vtk.vtkCellArray;
import vtk.vtkClipPolyData;
import vtk.vtkDataSetMapper;
import vtk.vtkDecimatePro;
import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkImageReader2;
import vtk.vtkLODProp3D;
import vtk.vtkLookupTable;
import vtk.vtkPNGReader;
import vtk.vtkPNMReader;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkPolyDataWriter;
import vtk.vtkPropAssembly;
import vtk.vtkSmoothPolyDataFilter;
import vtk.vtkTIFFReader;
import vtk.vtkTexture;

/**
 * MBGrid creates a displayable object out of bathymetry from a multi-beam grid
 * (mblist) file.
 *
 * The data can be decimated to reduce polygons and smoothed to reduce variation
 * between polygons, and Level-Of-Detail objects can be created. An actor, LOD or
 * not, is created when it is first requested.
 */


public class MBGrid extends GeoData implements GeoConstants {

    /**
     * Built on first request by createActor; the land actor also carries the texture when one is
     * set.
     */
    private vtkActor landActor;
    private vtkActor seaActor;
    /**
     * Level-of-detail props that pair the full-resolution mapper with an extra 80% decimated one;
     * built only when a LOD getter has set its requested flag.
     */
    private vtkLODProp3D lodLand;
    private vtkLODProp3D lodSea;

    /**
     * points, polys and scalars are filled once and attached here, and etopo reads from this
     * object, so recomputing points later updates every actor built on it.
     */
    private vtkPolyData vol; // the entire bathymetric dataset 
    private vtkPoints points;
    private vtkCellArray polys;
    private vtkIdList idl;
    /**
     * One scalar per grid point, holding the depth divided by -1000; it drives both the zero clip
     * and the colouring.
     */
    private vtkFloatArray scalars;
    private vtkClipPolyData etopo; // and the same dataset, clipped at zero depth and ready to be mapped

    private vtkTexture tex;

    /**
     * Once true, loadData returns at once without showing the dialog again, and CreateGeometry is
     * allowed to run.
     */
    private boolean dataSourceIsValid = false;
    private boolean rangeSet = false;
    /**
     * When set, CreateGeometry adds triangles that join the last longitude column back to the
     * first.
     */
    private boolean fullSphere = false;

    private boolean geometryExists = false; // used to see if PolyData exists 
    private boolean landCreated = false;
    private boolean seaCreated = false;
    private boolean lodLandRequested = false;
    private boolean lodLandCreated = false;
    private boolean lodSeaRequested = false;
    private boolean lodSeaCreated = false;
    private boolean textureSet = false;

    private boolean smoothIt = false;
    private boolean normalIt = false;
    private boolean backfaceCulling = false;
    private boolean createVTKDataFile = false;

    private String fileName;
    private boolean land = true;
    private boolean sea = true;

    // Arrays holding the data read from the file.  Their sizes
    // depend explicitly on this particular dataset.
    private double[] lon1DArray = new double[517];
    /**
     * Sizes match the nLat = 388 and nLon = 517 that loadData assigns; indexed [latitude
     * row][longitude column].
     */
    private double[] lat1DArray = new double[388];
    private float[][] bathy2DArray = new float[388][517];

    /**
     * loadData sets both minimum indices to 0, so SetPointsAndScalars reads the arrays from their
     * start.
     */
    private int minLongitudeIndex;
    private int maxLongitudeIndex;
    private int minLatitudeIndex;
    private int maxLatitudeIndex;

    private int nLon;
    private int nLat;

    // running min/max of the scaled depth values
    private double dataMax = -1.0E30;
    private double dataMin = 1.0E30;
    /**
     * Only element 1 is read, as the upper colour limit for land; the constructor sets it to 5.0.
     */
    private double[] scalarRange = new double[2];
    private int numPolys;

    // just here to hold values until actors are created, which is where they are used
    private double decimate = 0.0;
    private float verticalExageration = 10.0f;
    private int smoothingIterations = 0;
    private float featureAngle = 120.0f;

    public MBGrid() {
        scalarRange[0] = -2.0;
        scalarRange[1] = 5.0;
        ToolList = new Vector<String>();
        ToolList.add("Toggle Visibility");
        info = "bathymetry/topography from Multi-Beam data set";
        idl = new vtkIdList();
        polys = new vtkCellArray();
        scalars = new vtkFloatArray();
        points = new vtkPoints();
        vol = new vtkPolyData();
        etopo = new vtkClipPolyData();
    }

    /**
     * Flips the visibility of the sea LOD prop and records the new state in sea; lodSea must
     * already have been built by getSeaLODProp3D. Returns null rather than a new assembly.
     */
    @Override
    public vtkPropAssembly doOperation(String toolName) {
        if (toolName == "Toggle Visibility") {
            if (sea) {
                lodSea.VisibilityOff();
                sea = false;
            } else {
                lodSea.VisibilityOn();
                sea = true;
            }
        }
        return null;
    }

    public void setDataSource(String name) {
        fileName = name;
    }

    @Override
    public boolean loadData() {
        // Skips the dialog when data is already loaded, so repeated calls return true at once.
        if (!dataSourceIsValid) {
            JFileChooser fileChooser = new JFileChooser(dataDir);
            // create file filter objects here for each data type you're interested in, 
            SimpleFileFilter fileFilter = new SimpleFileFilter("xyz", "MultiBeam Grid (mblist) file");
            fileChooser.setFileFilter(fileFilter);
            int result = fileChooser.showOpenDialog(renWin);
            if (result == JFileChooser.APPROVE_OPTION) {
                dataFile = fileChooser.getSelectedFile();

                fType = fileFilter.getExtension(dataFile);
                if (fType.equals(new String("xyz"))) {
                    // A depth that cannot be read as a number is stored as 2000.

                    try {
                        // The chosen file's canonical path replaces any name given to
                        // setDataSource, and setInfo later reports it.
                        fileName = dataFile.getCanonicalPath();
                        nLon = 517;
                        nLat = 388;
                        minLongitudeIndex = 0;
                        minLatitudeIndex = 0;

                        BufferedReader br;
                        StreamTokenizer input;

                        br = new BufferedReader(new FileReader(fileName));
                        input = new StreamTokenizer(br);

                        // Rows are read in latitude order, and each row holds nLon entries of
                        // three tokens. The first two tokens of each entry are read and discarded,
                        // and only the third is kept as the depth.
                        for (int ii = 0; ii < nLat; ii++) {
                            for (int jj = 0; jj < nLon; jj++) {
                                // skip lon and lat, then read the depth
                                input.nextToken();
                                input.nextToken();
                                int type = input.nextToken();
                                if (type == StreamTokenizer.TT_NUMBER) {
                                    bathy2DArray[ii][jj] = (float) input.nval;
                                } else {
                                    // For example, a token such as a word instead of a number
                                    // stores 2000, which SetPointsAndScalars later scales to a
                                    // height of -2.0.
                                    bathy2DArray[ii][jj] = 2000.0f;
                                }
                            }
                        }
                        br.close();

                        for (int ii = 0; ii < nLon; ii++) {
                            // Coordinates are generated, not read. For example, column 516 gives
                            // 229.8333 + 0.00065 * 516 = 230.16870, and row 387 gives 46.08333 -
                            // 0.25155 = 45.83178.
                            lon1DArray[ii] = 229.8333 + (0.00065 * ii);
                        }
                        for (int ii = 0; ii < nLat; ii++) {
                            lat1DArray[ii] = 46.08333 - (0.00065 * ii);
                        }

                        // geographic extent of the grid
                        minLat = lat1DArray[nLat - 1];
                        maxLat = lat1DArray[0];
                        minLon = lon1DArray[0];
                        maxLon = lon1DArray[nLon - 1];

                        dataSourceIsValid = true;

                    } catch (Exception e) {
                        System.out.println("error in BathyTopo: " + e);
                        System.out.println("(probably can't read data file");
                        dataSourceIsValid = false;
                    }
                } else {
                    System.out.println("extension isn't xyz");
                    dataSourceIsValid = false;
                }
            } else {
                dataSourceIsValid = false;
            }
        }

        return dataSourceIsValid;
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
     * Negative counts change nothing; zero turns smoothing off but keeps the last iteration count,
     * which the smoother still receives.
     */
    public void setSmoothing(int iterations) {
        if (iterations > 0) {
            smoothingIterations = iterations;
            smoothIt = true;
        } else if (iterations == 0) {
            smoothIt = false;
        }
    }

    /**
     * Set the percent reduction in triangles.  Default is 0.
     *
     */
    public void setDecimation(double percent) {
        // Converts a percentage to a vtkDecimatePro target fraction; 25 becomes 0.25, meaning a
        // quarter of the triangles are removed.
        decimate = (float) percent / 100.0f;
    }

    public void setDecimation(float percent) {
        decimate = percent / 100.0f;
    }

    public void setFeatureAngle(double angle) {
        featureAngle = (float) angle;
    }

    public void setFeatureAngle(float angle) {
        featureAngle = angle;
    }

    /**
     * Set the vertical exaggeration; if the geometry already exists its
     * points are recomputed.
     */
    @Override
    public void setVerticalExageration(float exaggeration) {
        verticalExageration = exaggeration;
        // Before the mesh exists, only the stored value changes and CreateGeometry uses it later.
        // Afterwards the points are rewritten in place, and Modified makes the VTK pipeline run
        // again from them.
        if (geometryExists) {
            SetPointsAndScalars();
            points.Modified();
            vol.GetBounds(dataBounds);
        }
        setInfo();
    }

    @Override
    public void setVerticalExageration(double exaggeration) {
        setVerticalExageration((float) exaggeration);
    }

    public vtkActor getSeaActor() {
        // Also set as a side effect of getSeaLODProp3D, so after a LOD request this returns the
        // actor built during that request.
        if (!seaCreated) {
            createActor("sea");
        }
        return seaActor;
    }

    public vtkLODProp3D getSeaLODProp3D() {
        if (!lodSeaCreated) {
            // The flag must be set before createActor runs, because createActor checks it to
            // decide whether to build the LOD prop.
            lodSeaRequested = true;
            createActor("sea");
        }
        return lodSea;
    }

    public void createVTKDataFile() {
        createVTKDataFile = true;
    }

    /**
     * Does nothing if loadData has not succeeded, and geometryExists then stays false.
     */
    private void CreateGeometry() {
        if (dataSourceIsValid) {
            SetPointsAndScalars();
            // Each grid cell (j, i) is split into two triangles over point indices nLon * j + i.
            // For j = 0 and i = 0 with nLon = 517, the triangles are (0, 1, 517) and (517, 1,
            // 518).
            for (int j = 0; j < (nLat - 1); j++) {
                for (int i = 0; i < (nLon - 1); i++) {
                    idl.InsertNextId(nLon * j + i);
                    idl.InsertNextId(nLon * j + i + 1);
                    idl.InsertNextId(nLon * (j + 1) + i);
                    polys.InsertNextCell(idl);
                    // The id list is shared, so it is cleared after each cell is inserted;
                    // otherwise the next triangle would inherit the previous ids.
                    idl.Reset();
                    idl.InsertNextId(nLon * (j + 1) + i);
                    idl.InsertNextId(nLon * j + i + 1);
                    idl.InsertNextId(nLon * (j + 1) + i + 1);
                    polys.InsertNextCell(idl);
                    idl.Reset();
                }
                // close the grid in longitude by joining the last column to the first
                if (fullSphere) {
                    idl.InsertNextId(nLon * j + (nLon - 1));
                    // The expression reduces to nLon * j, the first point of the same row. For j =
                    // 0 the two triangles are (516, 0, 1033) and (1033, 0, 517).
                    idl.InsertNextId(nLon * j + (nLon - 1 + 1) - nLon);
                    idl.InsertNextId(nLon * (j + 1) + (nLon - 1));
                    polys.InsertNextCell(idl);
                    idl.Reset();
                    idl.InsertNextId(nLon * (j + 1) + (nLon - 1));
                    idl.InsertNextId(nLon * j + (nLon - 1 + 1) - nLon);
                    idl.InsertNextId(nLon * (j + 1) + (nLon - 1 + 1) - nLon);
                    polys.InsertNextCell(idl);
                    idl.Reset();
                }
            }

            vol.SetPoints(points);
            vol.GetPointData().SetScalars(scalars);
            vol.SetPolys(polys);
            vol.GetBounds(dataBounds);
            // With InsideOutOff, the main output keeps the parts whose scalar is above 0, which
            // createActor treats as land. GenerateClippedOutputOn keeps the parts below 0 as a
            // second output, which createActor treats as sea.
            etopo = new vtkClipPolyData();
            etopo.SetInputData(vol);
            etopo.SetValue(0.0);
            etopo.InsideOutOff();
            etopo.GenerateClippedOutputOn();

            geometryExists = true;
        }
    }

    /**
     * The point index is row * nLon + column, which is the same numbering CreateGeometry uses for
     * its triangles.
     */
    private void SetPointsAndScalars() {
        int count = 0;
        float holder;

        scalars.SetNumberOfTuples(nLon * nLat);
        scalars.SetNumberOfComponents(1);
        points.SetNumberOfPoints(nLon * nLat);
        // note that i denotes points of latitude -- it's the outer loop
        for (int i = 0; i < nLat; i++) {
            for (int j = 0; j < nLon; j++) {
                // Dividing by -1000 flips the sign and changes the units; a depth of 2500 becomes
                // -2.5, which is placed at height -25 when the exaggeration is 10.
                holder = bathy2DArray[i][j] / (-1000.0f);
                points.InsertPoint(count, LonLatHeightToXYZ(lon1DArray[minLongitudeIndex + j], lat1DArray[minLatitudeIndex + i], verticalExageration * holder)); 
                scalars.SetTuple1(count, holder);
                dataMax = (holder > dataMax) ? holder : dataMax;
                dataMin = (holder < dataMin) ? holder : dataMin;
                count++;
            }
        }
    }

    private void SetTextureCoords() {
        // Texture t runs from 0 on the first row to 1 on the last; for 388 rows each step is
        // 1/387.
        double deltaR = 1.0 / (double) (nLat - 1);
        double r = 0.0;
        double s = 0.0;

        int count = 0;
        vtkFloatArray tCoords = new vtkFloatArray();
        tCoords.SetNumberOfComponents(2);
        tCoords.SetNumberOfTuples(nLon * nLat);

        // r steps from 0 to 1 across the latitude rows; s follows longitude,
        // wrapped into [0, 1]
        for (int i = 0; i < nLat; i++) {
            for (int j = 0; j < nLon; j++) {
                // For example, longitude 229.8333 gives 409.8333 / 360 = 1.1384, which wraps to
                // 0.1384.
                s = (lon1DArray[j] + 180.0) / 360.0;
                if (s > 1.0) {
                    s = s - 1.0;
                }
                tCoords.SetTuple2(count, s, r);
                count++;
            }
            r = r + deltaR;
        }
        // Attaches to vol, so if it is called before CreateGeometry the coordinates refer to a
        // mesh with no points yet; createActor therefore sets them again after building the
        // geometry.
        vol.GetPointData().SetTCoords(tCoords);
    }

    public void setTexture(String textureFileName, String fileType) {
        textureSet = true;
        vtkImageReader2 reader;
        // Any other type string turns textureSet back off and leaves the earlier texture, if any,
        // in tex.
        if ("png".equals(fileType)) {
            reader = new vtkPNGReader();
        } else if ("pnm".equals(fileType)) {
            reader = new vtkPNMReader();
        } else if ("tif".equals(fileType)) {
            reader = new vtkTIFFReader();
        } else {
            textureSet = false;
            return;
        }
        reader.SetFileName(textureFileName);
        tex = new vtkTexture();
        tex.SetInputConnection(reader.GetOutputPort());
        // Interpolation and repeat are turned off, so the image is drawn once across the 0 to 1
        // texture range without blending between texels.
        tex.InterpolateOff();
        tex.RepeatOff();
        SetTextureCoords();
    }

    @Override
    protected void createPropAssembly() {
        createPropAssembly(true);
    }

    /**
     * Only the sea part is added to the assembly; the land part is never requested here.
     */
    private void createPropAssembly(boolean useLod) {

        mainPropAssembly = new vtkPropAssembly();
        if (useLod) {
            mainPropAssembly.AddPart(getSeaLODProp3D());
        } else {
            mainPropAssembly.AddPart(getSeaActor());
        }
    }

    private void createActor(String region) {
        // need something to operate on!
        if (!geometryExists) {
            CreateGeometry();
        }

        // Runs after CreateGeometry, so the coordinates match the points now in vol.
        if (textureSet) {
            SetTextureCoords();
        }

        if (geometryExists) {
            // A single-hue ramp whose brightness rises while its saturation falls across the 256
            // colours.
            vtkLookupTable lut = new vtkLookupTable();
            lut.SetNumberOfColors(256);
            lut.SetHueRange(0.62, 0.62);
            lut.SetValueRange(0.26, 1.0);
            lut.SetSaturationRange(1.0, 0.3);

            // count the polygons on the requested side of the zero-depth clip;
            // no actor is built if there are none
            if (region.equals(new String("land"))) {
                etopo.Update();
                numPolys = (int) etopo.GetOutput().GetNumberOfPolys();
            } else {
                etopo.Update();
                numPolys = (int) etopo.GetClippedOutput().GetNumberOfPolys();
            }

            // With no polygons on the requested side of the clip, nothing is built, and the actor
            // fields and created flags stay as they were.
            if (numPolys > 0) {
                vtkDecimatePro etopoDecimate = new vtkDecimatePro();
                if (region.equals(new String("land"))) {
                    etopoDecimate.SetInputConnection(etopo.GetOutputPort());
                } else {
                    etopoDecimate.SetInputConnection(etopo.GetClippedOutputPort());
                }
                etopoDecimate.PreserveTopologyOff();
                // Removes the fraction set by setDecimation, 0 by default; PreserveTopologyOff
                // lets vtkDecimatePro split the mesh to reach that target.
                etopoDecimate.SetTargetReduction(decimate);

                vtkSmoothPolyDataFilter etopoSmoother = new vtkSmoothPolyDataFilter();
                etopoSmoother.SetInputConnection(etopoDecimate.GetOutputPort());
                etopoSmoother.SetNumberOfIterations(smoothingIterations);
                etopoSmoother.FeatureEdgeSmoothingOn();
                etopoSmoother.SetFeatureAngle(featureAngle);

                // If we want to smooth, normals will be created on the smoothed output, not on
                // the output from the decimate algorithm. We set featureAngle here to the same
                // value as is used in the smoother
                vtkPolyDataNormals normals = new vtkPolyDataNormals();
                // When smoothing is off, the smoother is built but left out of the chain, and
                // normals come straight from the decimated mesh.
                if (smoothIt) {
                    normals.SetInputConnection(etopoSmoother.GetOutputPort());
                } else {
                    normals.SetInputConnection(etopoDecimate.GetOutputPort());
                }
                normals.SetFeatureAngle(featureAngle);

                vtkPolyDataMapper mapper = new vtkPolyDataMapper();

                if (normalIt) {
                    mapper.SetInputConnection(normals.GetOutputPort());
                } else {
                    mapper.SetInputConnection(normals.GetOutputPort());
                }
                // a texture is only applied to land, so scalar coloring is turned off there
                if (region.equals(new String("land")) && textureSet) {
                    mapper.ScalarVisibilityOff();
                } else {
                    mapper.ScalarVisibilityOn();
                }
                mapper.SetLookupTable(lut);
                // Land is coloured from 0 up to the upper limit in scalarRange, while sea spans
                // the minimum and maximum scaled depths seen while loading.
                if (region.equals(new String("land"))) {
                    mapper.SetScalarRange(0.0, scalarRange[1]);
                } else {
                    mapper.SetScalarRange(dataMin, dataMax);
                }

                // Writes the mesh that feeds the mapper to land.vtk or sea.vtk in the working
                // directory as binary VTK, forcing the pipeline to run at this point.
                if (createVTKDataFile) {
                    vtkPolyDataWriter pdw = new vtkPolyDataWriter();
                    pdw.SetInputConnection(mapper.GetInputConnection(0, 0));
                    if (region == "land") {
                        pdw.SetFileName("land.vtk");
                    } else {
                        pdw.SetFileName("sea.vtk");
                    }
                    pdw.SetFileTypeToBinary();
                    pdw.Write();
                }

                if (region.equals(new String("land"))) {
                    landActor = new vtkActor();
                    landActor.SetMapper(mapper);
                    if (textureSet) {
                        landActor.SetTexture(tex);
                    }
                    landCreated = true;
                } else {
                    seaActor = new vtkActor();
                    seaActor.SetMapper(mapper);
                    seaCreated = true;
                }

                // The check covers both request flags, so a LOD request made for either region
                // causes a LOD prop to be built here for the region now being processed.
                if (lodLandRequested || lodSeaRequested) {
                    // specify that etopoDecimate (and not etopoSmoother) is
                    // input to the low res deci, just so the low res resembles
                    // the regular res as closely as possible.
                    vtkDecimatePro deciLowRes = new vtkDecimatePro();
                    deciLowRes.SetInputConnection(etopoDecimate.GetOutputPort());
                    deciLowRes.PreserveTopologyOff();
                    deciLowRes.SetTargetReduction(0.8);
                    // now, rather than a vtkPolyDataMapper, use a vtkDataSetMapper;
                    // setting the scalar range here will scale the data range to the
                    // lookup table range. 
                    vtkDataSetMapper mapperLowRes = new vtkDataSetMapper();
                    mapperLowRes.SetInputConnection(deciLowRes.GetOutputPort());
                    mapperLowRes.ScalarVisibilityOn();
                    mapperLowRes.SetLookupTable(lut);
                    if (region.equals(new String("land"))) {
                        mapperLowRes.SetScalarRange(0.0, scalarRange[1]);

                        lodLand = new vtkLODProp3D();
                        // The second argument is the estimated render time; vtkLODProp3D picks the
                        // level that fits the time allowed, so the 80% reduced mapper is used
                        // while interacting.
                        lodLand.AddLOD(mapper, 15.0);
                        lodLand.AddLOD(mapperLowRes, 1.0);

                        lodLandCreated = true;

                    } else {
                        mapperLowRes.SetScalarRange(dataMin, dataMax);
                        lodSea = new vtkLODProp3D();
                        lodSea.AddLOD(mapper, 15.0);
                        lodSea.AddLOD(mapperLowRes, 1.0);
                        lodSeaCreated = true;
                    }
                }
            }
            setInfo();
        }
    }

    /**
     * Rebuilds the description shown for the dataset and prints decimation as a percentage again;
     * it is called after actors are built and whenever the exaggeration changes.
     */
    private void setInfo() {
        info =
                "Multi-beam bathymetry from file:\n"
                + fileName + "\n"
                + "Vertical Exag: " + verticalExageration + "\n"
                + "Decimation: " + 100.0 * decimate + "%\n"
                + "Number of polygons: " + numPolys + "\n"
                + "Smoothing iterations: " + smoothingIterations + "\n"
                + "Feature Angle: " + featureAngle + "\n"
                + "Latitude, min: " + minLat + " max: " + maxLat + "\n"
                + "Longitude, min: " + minLon + " max: " + maxLon + "\n"
                + "Depth, min: " + dataMin + " max: " + dataMax + "\n";
    }
}
