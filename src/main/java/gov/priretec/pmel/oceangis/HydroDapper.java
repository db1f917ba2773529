package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.nc2.station.GeoDomain;
import gov.priretec.pmel.nc2.station.StationCollection;
import gov.priretec.pmel.nc2.station.StationDataset;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import ucar.ma2.ArrayFloat;

import vtk.vtkActor;
import vtk.vtkCellArray;
import vtk.vtkFloatArray;
import vtk.vtkLookupTable;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;

/**
 * CTD casts chosen in the Dapper wizard. Each cast's T_20 temperature profile is drawn as a line at
 * the cast's lon/lat, down its depths, coloured by temperature.
 */
public class HydroDapper extends GeoData {

    private StationCollection coll = null;
    private GeoDomain[] refs = null;
    // One entry per cast read, in iterator order: {lon, lat} as Double[], depths (m) and temperatures.
    private Vector locations = new Vector();
    private Vector depthProfiles = new Vector();
    private Vector tempProfiles = new Vector();
    private double tempMin = 1.0E30;
    private double tempMax = -1.0E30;

    private vtkPoints points = new vtkPoints();
    private vtkCellArray lines = new vtkCellArray();
    private vtkFloatArray scalars = new vtkFloatArray();
    private vtkPolyData profiles = new vtkPolyData();
    private vtkPolyDataMapper profileMapper = new vtkPolyDataMapper();
    private vtkActor profileActor = new vtkActor();

    public HydroDapper() {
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

    public void addCasts(StationCollection col, GeoDomain[] gd) {
        coll = col;
        refs = gd;
    }

    public vtkPropAssembly doOperation(String toolName) {
        if (toolName == "Mixed Layer Depth") {
            GobListManager.getInstance().add(new MixedLayerDepth(coll, refs, locations));
        }
        return null;
    }

    /**
     * Reads every cast; a cast that cannot be read is skipped, as MixedLayerDepth skips it, so that
     * locations stay in step with its depths. False when no cast could be read.
     */
    public boolean loadData() {
        Iterator stIter = coll.getStationIterator(refs, null);
        while (stIter.hasNext()) {
            try {
                StationDataset sd = (StationDataset) stIter.next();
                double lon = sd.findVariable("lon").read().getDouble(0);
                double lat = sd.findVariable("lat").read().getDouble(0);
                ArrayFloat.D4 temps = (ArrayFloat.D4) sd.findVariable("T_20").read();
                ArrayFloat.D1 deps = (ArrayFloat.D1) sd.findVariable("depth").read();
                float[] t = new float[deps.getShape()[0]];
                for (int i = 0; i < t.length; i++) {
                    t[i] = temps.get(0, i, 0, 0);
                    tempMin = Math.min(tempMin, t[i]);
                    tempMax = Math.max(tempMax, t[i]);
                }
                locations.add(new Double[] {new Double(lon), new Double(lat)});
                depthProfiles.add(deps);
                tempProfiles.add(t);
                minLat = (lat < minLat) ? lat : minLat;
                maxLat = (lat > maxLat) ? lat : maxLat;
                minLon = (lon < minLon) ? lon : minLon;
                maxLon = (lon > maxLon) ? lon : maxLon;
            } catch (IOException e) {
                System.out.println("error reading Epic database StationCollection");
                System.out.println("in HydroDapper.java");
            }
        }
        return locations.size() > 0;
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

    /** One polyline per cast, from its first to its last depth (km, negative, times VE). */
    private void createProfiles() {
        points.Reset();
        lines.Reset();
        scalars.Reset();
        for (int c = 0; c < locations.size(); c++) {
            Double[] lonLat = (Double[]) locations.get(c);
            ArrayFloat.D1 deps = (ArrayFloat.D1) depthProfiles.get(c);
            float[] t = (float[]) tempProfiles.get(c);
            lines.InsertNextCell(t.length);
            for (int i = 0; i < t.length; i++) {
                lines.InsertCellPoint(points.InsertNextPoint(LonLatHeightToXYZ(lonLat[0].doubleValue(),
                        lonLat[1].doubleValue(), -deps.get(i) / 1000. * verticalExageration)));
                scalars.InsertNextValue(t[i]);
            }
        }
        points.Modified();
        lines.Modified();
        profiles.Modified();
        profileMapper.SetScalarRange(tempMin, tempMax);
    }

    private void setInfo() {
        info = "CTD casts from Epic database"
            + "\nNumber of casts: " + locations.size()
            + "\nTemperature, min: " + tempMin + " max: " + tempMax
            + "\nVertical Exageration: " + verticalExageration + "\n"
            + "Latitude, min: " + minLat + " max: " + maxLat + "\n"
            + "Longitude, min: " + minLon + " max: " + maxLon + "\n";
    }
}
