/*
 * Abstract base for a renderable geographic data layer. Subclasses load data, build a VTK prop
 * assembly and answer named operations. This class holds the shared state: the assembly, time
 * step, bounds, lat/lon range, and the vertical exaggeration and data directory read from
 * GobListManager preferences. getPropAssembly builds the assembly on first request through
 * createPropAssembly, and the visibility methods then act on that assembly. Coordinate helpers
 * convert between longitude/latitude/height and Earth-centred XYZ through two
 * vtkSphericalTransform objects, and also to transverse Mercator or to a flat kilometre grid.
 */
package gov.priretec.pmel.geoviz;

import gov.priretec.pmel.Math.SpecialMathFunction;
import gov.priretec.pmel.oceangis.GobListManager;

import java.io.File;
import java.util.Vector;

import vtk.vtkCanvas;
import vtk.vtkPropAssembly;
import vtk.vtkSphericalTransform;

public abstract class GeoData implements GeoConstants {

	protected vtkPropAssembly mainPropAssembly = null;
	protected int gobNum;
	protected Vector ToolList = null;
	protected vtkCanvas renWin =
		GobListManager.getInstance().getRenderWindow();
	protected boolean dataLoaded = false;
	protected boolean visible = true;
	protected float verticalExageration = (float) GobListManager.getInstance().getPrefs().getVerticalExageration();
	protected vtkSphericalTransform toSpherical = new vtkSphericalTransform();
	protected vtkSphericalTransform toRectangular = new vtkSphericalTransform();
	protected File dataFile = null;
	protected String fType = null;
	protected String info = null;
	protected String dataDir = GobListManager.getInstance().getPrefs().getDataDir();
	protected int timeStep;
	protected int timeStepMax;
	protected double dataBounds[] = new double[6];
	/**
	 * The range starts inverted, with min 400 above max -400, so getRange reports these sentinels
	 * until a subclass records real values.
	 */
	protected double minLat = 400.0;
	protected double maxLat = -400.0;
	protected double minLon = 400.0;
	protected double maxLon = -400.0;

	public GeoData() {
		// toSpherical maps rectangular to spherical (r, colatitude, longitude) for XYZToLonLatHeight.
		toSpherical.Inverse();
	}
	
	public abstract vtkPropAssembly doOperation(String op);

	public abstract boolean loadData();
	
	protected abstract void createPropAssembly();

	public abstract void setVerticalExageration(float ve);

	public abstract void setVerticalExageration(double ve);
	
	public Vector queryTools() {
		return ToolList;
	}

	public String getInfo() {
		return info;
	}

	public void setGobNum(int n) {
		gobNum = n;
	}

	public int getGobNum() {
		return gobNum;
	}

	public void delete() {
	}

	public void setRenderWindow(vtkCanvas rw) {
		renWin = rw;
	}

	/**
	 * The assembly is built lazily: createPropAssembly must assign mainPropAssembly, otherwise
	 * null is returned and each later call tries again.
	 */
	public vtkPropAssembly getPropAssembly() {
		if (mainPropAssembly == null)
			createPropAssembly();
		return mainPropAssembly;
	}

	public double[] getBounds() {
		return dataBounds;
	}

	public double[] getRange() {
		double[] range = new double[4];
		range[0] = minLat;
		range[1] = maxLat;
		range[2] = minLon;
		range[3] = maxLon;

		return range;
	}

	/**
	 * Like VisibilityOn and VisibilityOff, this dereferences the assembly directly, so
	 * getPropAssembly must have run first.
	 */
	public void ToggleVisibility() {
		if (visible) {
			mainPropAssembly.VisibilityOff();
			visible = false;
		} else {
			mainPropAssembly.VisibilityOn();
			visible = true;
		}
	}

	public void VisibilityOn() {
		mainPropAssembly.VisibilityOn();
		visible = true;
	}

	public void VisibilityOff() {
		mainPropAssembly.VisibilityOff();
		visible = false;
	}

	public void setTimeStep(int tstep) {
		// Out-of-range steps are ignored: with timeStepMax 5, setTimeStep(6) or setTimeStep(-1)
		// leaves timeStep unchanged.
		if (tstep >= 0 && tstep <= timeStepMax)
			timeStep = tstep;
	}

	public double[] LonLatHeightToXYZ(double lon, double lat, double height) {
		// radius, colatitude and longitude in radians
		return toRectangular.TransformPoint(RADIUS_EARTH + height, (90.0 - lat) * D2R, lon * D2R);
	}

	public double[] LonLatHeightToXYZ(double[] pos) {
		return LonLatHeightToXYZ(pos[0], pos[1], pos[2]);
	}

	public double[] XYZToLonLatHeight(double x, double y, double z) {
		double result[] = toSpherical.TransformPoint(x, y, z);

		// Longitude is saved before slot 2, which holds it in radians, is overwritten with height.
		// Slot 1 turns colatitude into latitude, so a colatitude of 0 becomes latitude 90.
		double holder = result[2] * R2D;
		result[1] = 90.0 - result[1] * R2D;
		result[2] = result[0] - RADIUS_EARTH; //height
		result[0] = holder; //lon
		
		return result;
	}

	public double[] XYZToLonLatHeight(double[] pos) {
		return XYZToLonLatHeight(pos[0], pos[1], pos[2]);
	}

	public double[] LonLatHeightToTransverseMercator(double lon_o,
			double lat_o,
			double scale,
			double lon,
			double lat,
			double height) {
		double result[] = new double[3];
		scale = RADIUS_EARTH * scale;

		lon_o = Math.toRadians(lon_o);
		lat_o = Math.toRadians(lat_o);
		lon = Math.toRadians(lon);
		lat = Math.toRadians(lat);

		double dlon = lon - lon_o;
		double B = Math.cos(lat) * Math.sin(dlon);

		// When |B| is near 1, for example at latitude 0 and 90 degrees from the central longitude,
		// atanh diverges, so the point is returned as the origin instead.
		if (Math.abs(Math.abs(B) - 1.0) < TOLERENCE) {
			result[0] = 0.0;
			result[1] = 0.0;
			result[2] = 0.0;
		} else {
			result[0] = scale * SpecialMathFunction.atanh(B);
			result[1] = scale * (Math.atan2(Math.tan(lat),Math.cos(dlon)) - lat_o);
			result[2] = height;
		}

		return result;
	}

	public double[] LonLatHeightToKm(double lon, double lat, double height) {
		double result[] = new double[3];

		// Both axes use a flat scale of about 111 km per degree, with no cos(latitude) shrink for
		// longitude, so 2 degrees of latitude give 222.
		result[0] = lon * 111.0;
		result[1] = lat * 111.0;
		result[2] = height;

		return result;

	}
}
