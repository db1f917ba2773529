package gov.priretec.pmel.oceangis;

import com.vividsolutions.jts.geom.Point;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.guiswing.SimpleFileFilter;

import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureResults;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.Feature;

import vtk.vtkActor;
import vtk.vtkCellArray;
import vtk.vtkFloatArray;
import vtk.vtkLookupTable;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;

/**
 * CTD casts read from a shapefile of samples: point geometry, cast id in attribute 1, temperature
 * in attribute 8 and DEPTH in metres, the rows of a cast consecutive. Each cast is drawn as a line
 * down its samples, coloured by temperature.
 */
public class Hydro extends GeoData implements GeoConstants {

    private FeatureResults fsShape = null;
    // One {lon, lat} as Double[] per cast, in file order, as MixedLayerDepth draws its depths.
    protected Vector locations = new Vector();
    // One Vector per cast of its samples, double[] {lon, lat, depth (m), temperature}.
    private Vector casts = new Vector();
    private int numSamples = 0;
    protected double tempMin = 1.0E30;
    protected double tempMax = -1.0E30;

    private vtkPoints points = new vtkPoints();
    private vtkCellArray lines = new vtkCellArray();
    private vtkFloatArray scalars = new vtkFloatArray();
    private vtkPolyData profiles = new vtkPolyData();
    private vtkPolyDataMapper profileMapper = new vtkPolyDataMapper();
    private vtkActor profileActor = new vtkActor();

    public Hydro() {
        ToolList = new Vector();
        ToolList.add("Mixed Layer Depth");

        profiles.SetPoints(points);
        profiles.SetLines(lines);
        profiles.GetPointData().SetScalars(scalars);
        profileMapper.SetInputData(profiles);
        // Hue runs from blue for the coldest sample to red for the warmest.
        vtkLookupTable lut = new vtkLookupTable();
        lut.SetHueRange(0.667, 0.0);
        profileMapper.SetLookupTable(lut);
        profileActor.SetMapper(profileMapper);
        profileActor.GetProperty().SetLineWidth(3.0f);
    }

    public vtkPropAssembly doOperation(String toolName) {
        if (toolName == "Mixed Layer Depth") {
            GobListManager.getInstance().add(new MixedLayerDepth(fsShape, locations));
        }
        return null;
    }

    /**
     * Returns false when the chooser is cancelled or the file cannot be read, after a dialog.
     */
    public boolean loadData() {
        JFileChooser fileChooser = new JFileChooser(dataDir);
        SimpleFileFilter fileFilter = new SimpleFileFilter("shp", "CTD shapefile");
        fileChooser.setFileFilter(fileFilter);
        int result = fileChooser.showOpenDialog(renWin);
        if (result == JFileChooser.APPROVE_OPTION) {
            dataFile = fileChooser.getSelectedFile();
            try {
                ShapefileDataStore store = new ShapefileDataStore(dataFile.toURL());
                fsShape = store.getFeatureSource(store.getTypeNames()[0]).getFeatures();
                FeatureReader reader = fsShape.reader();
                String prevCast = null;
                while (reader.hasNext()) {
                    Feature feature = reader.next();
                    Point p = (Point) feature.getAttribute(0);
                    // a new cast id starts a new cast, located at its first sample
                    if (!feature.getAttribute(1).equals(prevCast)) {
                        prevCast = (String) feature.getAttribute(1);
                        addCast(p.getX(), p.getY());
                    }
                    addSample(p.getX(), p.getY(), ((Number) feature.getAttribute("DEPTH")).doubleValue(),
                            ((Number) feature.getAttribute(8)).doubleValue());
                }
                reader.close();
                return true;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(renWin, "error reading CTD shapefile", "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /** Starts a cast at its first sample's lon/lat. */
    protected void addCast(double lon, double lat) {
        locations.add(new Double[] {new Double(lon), new Double(lat)});
        casts.add(new Vector());
    }

    /** Adds a sample (depth in m) to the last cast and widens the temperature and lon/lat ranges. */
    protected void addSample(double lon, double lat, double depth, double temp) {
        ((Vector) casts.lastElement()).add(new double[] {lon, lat, depth, temp});
        numSamples++;
        tempMin = (temp < tempMin) ? temp : tempMin;
        tempMax = (temp > tempMax) ? temp : tempMax;
        minLat = (lat < minLat) ? lat : minLat;
        maxLat = (lat > maxLat) ? lat : maxLat;
        minLon = (lon < minLon) ? lon : minLon;
        maxLon = (lon > maxLon) ? lon : maxLon;
    }

    protected void createPropAssembly() {
        mainPropAssembly = new vtkPropAssembly();
        createProfiles();
        mainPropAssembly.AddPart(profileActor);
        dataBounds = mainPropAssembly.GetBounds();
        setInfo();
    }

    public void setVerticalExageration(float vE) {
        verticalExageration = vE;
        // The profiles are rebuilt only once createPropAssembly has built them.
        if (mainPropAssembly != null) {
            createProfiles();
            setInfo();
        }
    }

    public void setVerticalExageration(double vE) {
        setVerticalExageration((float) vE);
    }

    /** One polyline per cast down its samples (km, negative, times VE). */
    private void createProfiles() {
        points.Reset();
        lines.Reset();
        scalars.Reset();
        for (int c = 0; c < casts.size(); c++) {
            Vector cast = (Vector) casts.get(c);
            lines.InsertNextCell(cast.size());
            for (int i = 0; i < cast.size(); i++) {
                double[] s = (double[]) cast.get(i);
                lines.InsertCellPoint(points.InsertNextPoint(LonLatHeightToXYZ(s[0], s[1], -s[2] / 1000. * verticalExageration)));
                scalars.InsertNextValue((float) s[3]);
            }
        }
        points.Modified();
        lines.Modified();
        profiles.Modified();
        profileMapper.SetScalarRange(tempMin, tempMax);
    }

    protected void setInfo() {
        info = "CTD casts from shapefile:\n"
            + dataFile.getAbsolutePath()
            + "\nNumber of casts: " + casts.size()
            + "\nNumber of samples: " + numSamples
            + "\nTemperature, min: " + tempMin + " max: " + tempMax
            + "\nVertical Exageration: " + verticalExageration + "\n"
            + "Latitude, min: " + minLat + " max: " + maxLat + "\n"
            + "Longitude, min: " + minLon + " max: " + maxLon + "\n";
    }
}
