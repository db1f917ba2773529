package gov.priretec.pmel.geoviz;

import java.util.Vector;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

import vtk.vtkActor;
import vtk.vtkCellArray;
import vtk.vtkClipPolyData;
import vtk.vtkDataSetMapper;
import vtk.vtkDecimatePro;
import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkLODProp3D;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataAlgorithm;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkProp3D;
import vtk.vtkPropAssembly;
import vtk.vtkSmoothPolyDataFilter;

/**
 * BathyTopo creates a displayable object out of an ETOPO elevation grid (metres, up positive)
 * read through NetCDF-Java from a local netCDF file or a URL.
 *
 * The grid is the file's first 2-D variable; its two dimensions, latitude then longitude, name
 * its axes. Only the part inside the range is read. As in MBGrid, the surface is clipped at zero
 * into land and sea, can be decimated, smoothed and given normals, and is shown with two levels
 * of detail unless lodOff is called.
 */
public class BathyTopo extends GeoData implements GeoConstants {

	vtkPolyData vol; // the entire surface of the range, before the clip
	private vtkPoints points;
	private vtkCellArray polys;
	private vtkIdList idl;
	private vtkFloatArray scalars;
	private vtkClipPolyData etopo; // and the same surface, clipped at zero elevation

	private boolean dataSourceIsValid = false;
	private boolean rangeSet = false;
	private boolean geometryExists = false;
	private boolean smoothIt = false;
	private boolean normalIt = false;
	private boolean lod = true;

	private String fileName;
	private String gridName;
	private double[] lon1DArray;
	private double[] lat1DArray;
	private float[] bathyArray; // nLat rows of nLon values, in metres

	private int minLongitudeIndex;
	private int minLatitudeIndex;
	private int nLon;
	private int nLat;

	// running min/max of the elevations in km
	private double dataMax = -1.0E30;
	private double dataMin = 1.0E30;
	private int numLandPolys;
	private int numSeaPolys;

	// just here to hold values until actors are created, which is where they are used
	private double decimate = 0.0;
	private int smoothingIterations = 0;
	private float featureAngle = 60.0f;

	public BathyTopo() {
		ToolList = new Vector<String>();
		ToolList.add("Toggle Visibility");
		info = "bathymetry/topography from ETOPO data set";
		idl = new vtkIdList();
		polys = new vtkCellArray();
		scalars = new vtkFloatArray();
		points = new vtkPoints();
		vol = new vtkPolyData();
	}

	public vtkPropAssembly doOperation(String toolName) {
		if (toolName.equals("Toggle Visibility")) {
			ToggleVisibility();
		}
		return null;
	}

	/**
	 * A local netCDF path or a URL (dods:// for OPeNDAP, http:// for a file on a web server).
	 */
	public void setDataSource(String name) {
		fileName = name;
	}

	/**
	 * The whole grid.
	 */
	public void setRange() {
		if (readAxes()) {
			minLatitudeIndex = 0;
			nLat = lat1DArray.length;
			minLongitudeIndex = 0;
			nLon = lon1DArray.length;
			setExtent();
		}
	}

	/**
	 * Reads only the axes and keeps the grid points inside the box. A box west of a 0..360 axis
	 * is moved east by 360 degrees (and one east of the axis west), so -125 finds 235; a box across
	 * the axis's end keeps its part on the axis. Returns the number of points, 0 if none or if the
	 * source can't be read.
	 */
	public int setRange(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
		if (!readAxes()) {
			return 0;
		}
		double axisMin = Math.min(lon1DArray[0], lon1DArray[lon1DArray.length - 1]);
		double axisMax = Math.max(lon1DArray[0], lon1DArray[lon1DArray.length - 1]);
		if (maxLongitude < axisMin) {
			minLongitude += 360.0;
			maxLongitude += 360.0;
		} else if (minLongitude > axisMax) {
			minLongitude -= 360.0;
			maxLongitude -= 360.0;
		}
		int[] latRange = indexRange(lat1DArray, minLatitude, maxLatitude);
		int[] lonRange = indexRange(lon1DArray, minLongitude, maxLongitude);
		minLatitudeIndex = latRange[0];
		nLat = latRange[1];
		minLongitudeIndex = lonRange[0];
		nLon = lonRange[1];
		if (nLat > 0 && nLon > 0) {
			setExtent();
		}
		return nLat * nLon;
	}

	// first index and count of the axis values inside [min, max]; the axis may run either way
	private int[] indexRange(double[] axis, double min, double max) {
		int first = -1;
		int last = -1;
		for (int i = 0; i < axis.length; i++) {
			if (axis[i] >= min && axis[i] <= max) {
				if (first < 0) {
					first = i;
				}
				last = i;
			}
		}
		return first < 0 ? new int[] {0, 0} : new int[] {first, last - first + 1};
	}

	private void setExtent() {
		minLat = Math.min(lat1DArray[minLatitudeIndex], lat1DArray[minLatitudeIndex + nLat - 1]);
		maxLat = Math.max(lat1DArray[minLatitudeIndex], lat1DArray[minLatitudeIndex + nLat - 1]);
		minLon = Math.min(lon1DArray[minLongitudeIndex], lon1DArray[minLongitudeIndex + nLon - 1]);
		maxLon = Math.max(lon1DArray[minLongitudeIndex], lon1DArray[minLongitudeIndex + nLon - 1]);
	}

	private boolean readAxes() {
		try {
			NetcdfFile nc = NetcdfDataset.openFile(fileName, null);
			try {
				Variable grid = null;
				for (Variable v : nc.getVariables()) {
					if (grid == null && v.getRank() == 2) {
						grid = v;
					}
				}
				gridName = grid.getName();
				lat1DArray = (double[]) nc.findVariable(grid.getDimension(0).getName()).read().get1DJavaArray(double.class);
				lon1DArray = (double[]) nc.findVariable(grid.getDimension(1).getName()).read().get1DJavaArray(double.class);
			} finally {
				nc.close();
			}
			rangeSet = true;
			return true;
		} catch (Exception e) {
			System.out.println("error in BathyTopo: " + e);
			System.out.println("(probably can't read " + fileName + ")");
			return false;
		}
	}

	/**
	 * Reads the range's part of the grid (the whole grid if no range was set). Once it has loaded,
	 * later calls return true without reading again.
	 */
	public boolean loadData() {
		if (!dataSourceIsValid) {
			if (!rangeSet) {
				setRange();
			}
			if (nLat > 0 && nLon > 0) {
				try {
					NetcdfFile nc = NetcdfDataset.openFile(fileName, null);
					try {
						bathyArray = (float[]) nc.findVariable(gridName).read(
								new int[] {minLatitudeIndex, minLongitudeIndex},
								new int[] {nLat, nLon}).get1DJavaArray(float.class);
					} finally {
						nc.close();
					}
					dataSourceIsValid = true;
				} catch (Exception e) {
					System.out.println("error in BathyTopo: " + e);
					dataSourceIsValid = false;
				}
			}
		}
		return dataSourceIsValid;
	}

	public void createNormalsOn() {
		normalIt = true;
	}

	public void lodOff() {
		lod = false;
	}

	public void setSmoothing(int iterations) {
		// As in MBGrid: zero turns smoothing off, a negative count changes nothing.
		if (iterations > 0) {
			smoothingIterations = iterations;
			smoothIt = true;
		} else if (iterations == 0) {
			smoothIt = false;
		}
	}

	/**
	 * Set the percent reduction in triangles (0 to 100).  Default is 0.
	 */
	public void setDecimation(float percent) {
		decimate = percent / 100.0;
	}

	public void setFeatureAngle(float angle) {
		featureAngle = angle;
	}

	/**
	 * Set the vertical exaggeration; if the geometry already exists its
	 * points are recomputed.
	 */
	public void setVerticalExageration(float exaggeration) {
		verticalExageration = exaggeration;
		if (geometryExists) {
			SetPointsAndScalars();
			points.Modified();
			vol.GetBounds(dataBounds);
		}
		setInfo();
	}

	public void setVerticalExageration(double exaggeration) {
		setVerticalExageration((float) exaggeration);
	}

	private void CreateGeometry() {
		SetPointsAndScalars();
		for (int j = 0; j < (nLat - 1); j++) {
			for (int i = 0; i < (nLon - 1); i++) {
				// two triangles per grid cell, point id = nLon * row + column
				idl.InsertNextId(nLon * j + i);
				idl.InsertNextId(nLon * j + i + 1);
				idl.InsertNextId(nLon * (j + 1) + i);
				polys.InsertNextCell(idl);
				idl.Reset();
				idl.InsertNextId(nLon * (j + 1) + i);
				idl.InsertNextId(nLon * j + i + 1);
				idl.InsertNextId(nLon * (j + 1) + i + 1);
				polys.InsertNextCell(idl);
				idl.Reset();
			}
		}
		vol.SetPoints(points);
		vol.GetPointData().SetScalars(scalars);
		vol.SetPolys(polys);
		vol.GetBounds(dataBounds);
		// Land (scalars at or above 0) is the clip's output, sea its clipped output.
		etopo = new vtkClipPolyData();
		etopo.SetInputData(vol);
		etopo.SetValue(0.0);
		etopo.InsideOutOff();
		etopo.GenerateClippedOutputOn();
		etopo.Update();
		numLandPolys = (int) etopo.GetOutput().GetNumberOfPolys();
		numSeaPolys = (int) etopo.GetClippedOutput().GetNumberOfPolys();
		geometryExists = true;
	}

	private void SetPointsAndScalars() {
		int count = 0;
		double holder;

		scalars.SetNumberOfComponents(1);
		scalars.SetNumberOfTuples(nLon * nLat);
		points.SetNumberOfPoints(nLon * nLat);
		for (int i = 0; i < nLat; i++) {
			for (int j = 0; j < nLon; j++) {
				// Metres up become km up: 2500 m is 2.5, and with exaggeration 10 the point sits
				// at height 25.
				holder = bathyArray[count] / 1000.0;
				points.SetPoint(count, LonLatHeightToXYZ(lon1DArray[minLongitudeIndex + j], lat1DArray[minLatitudeIndex + i], verticalExageration * holder));
				scalars.SetTuple1(count, holder);
				dataMax = (holder > dataMax) ? holder : dataMax;
				dataMin = (holder < dataMin) ? holder : dataMin;
				count++;
			}
		}
	}

	/**
	 * The globe OceanGIS builds comes here without loadData, so the data is loaded here.
	 */
	protected void createPropAssembly() {
		mainPropAssembly = new vtkPropAssembly();
		if (loadData()) {
			CreateGeometry();
			if (numLandPolys > 0) {
				mainPropAssembly.AddPart(createActor(true));
			}
			if (numSeaPolys > 0) {
				mainPropAssembly.AddPart(createActor(false));
			}
			setInfo();
		}
	}

	private vtkProp3D createActor(boolean land) {
		vtkDecimatePro etopoDecimate = new vtkDecimatePro();
		if (land) {
			etopoDecimate.SetInputConnection(etopo.GetOutputPort());
		} else {
			etopoDecimate.SetInputConnection(etopo.GetClippedOutputPort());
		}
		etopoDecimate.PreserveTopologyOff();
		etopoDecimate.SetTargetReduction(decimate);

		vtkSmoothPolyDataFilter etopoSmoother = new vtkSmoothPolyDataFilter();
		etopoSmoother.SetInputConnection(etopoDecimate.GetOutputPort());
		etopoSmoother.SetNumberOfIterations(smoothingIterations);
		etopoSmoother.FeatureEdgeSmoothingOn();
		etopoSmoother.SetFeatureAngle(featureAngle);

		vtkPolyDataAlgorithm surface = smoothIt ? etopoSmoother : etopoDecimate;
		vtkPolyDataNormals normals = new vtkPolyDataNormals();
		normals.SetInputConnection(surface.GetOutputPort());
		normals.SetFeatureAngle(featureAngle);

		vtkPolyDataMapper mapper = new vtkPolyDataMapper();
		if (normalIt) {
			mapper.SetInputConnection(normals.GetOutputPort());
		} else {
			mapper.SetInputConnection(surface.GetOutputPort());
		}
		// land colours span 0 to the highest point, sea colours the deepest point to 0
		landSeaLookupTable lut = new landSeaLookupTable(land ? LOOKUPTABLE_LAND : LOOKUPTABLE_SEA);
		mapper.SetLookupTable(lut);
		mapper.ScalarVisibilityOn();
		if (land) {
			mapper.SetScalarRange(0.0, dataMax);
		} else {
			mapper.SetScalarRange(dataMin, 0.0);
		}

		if (!lod) {
			vtkActor actor = new vtkActor();
			actor.SetMapper(mapper);
			return actor;
		}
		// the low resolution comes from etopoDecimate, so it resembles the regular one
		vtkDecimatePro deciLowRes = new vtkDecimatePro();
		deciLowRes.SetInputConnection(etopoDecimate.GetOutputPort());
		deciLowRes.PreserveTopologyOff();
		deciLowRes.SetTargetReduction(0.8);
		vtkDataSetMapper mapperLowRes = new vtkDataSetMapper();
		mapperLowRes.SetInputConnection(deciLowRes.GetOutputPort());
		mapperLowRes.ScalarVisibilityOn();
		mapperLowRes.SetLookupTable(lut);
		mapperLowRes.SetScalarRange(mapper.GetScalarRange());

		vtkLODProp3D lodProp = new vtkLODProp3D();
		lodProp.AddLOD(mapper, 15.0);
		lodProp.AddLOD(mapperLowRes, 1.0);
		return lodProp;
	}

	private void setInfo() {
		info =
			"ETOPO bathymetry/topography from:\n"
			+ fileName + "\n"
			+ "Vertical Exag: " + verticalExageration + "\n"
			+ "Decimation: " + 100.0 * decimate + "%\n"
			+ "Number of land polygons: " + numLandPolys + "\n"
			+ "Number of sea polygons: " + numSeaPolys + "\n"
			+ "Smoothing iterations: " + smoothingIterations + "\n"
			+ "Feature Angle: " + featureAngle + "\n"
			+ "Latitude, min: " + minLat + " max: " + maxLat + "\n"
			+ "Longitude, min: " + minLon + " max: " + maxLon + "\n"
			+ "Elevation, min: " + dataMin * 1000.0 + " max: " + dataMax * 1000.0 + " meters\n";
	}
}
