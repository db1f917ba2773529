package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoData;

import java.util.Vector;

import vtk.vtkActor;
import vtk.vtkDataSetMapper;
import vtk.vtkFloatArray;
import vtk.vtkPoints;
import vtk.vtkPropAssembly;
import vtk.vtkStructuredGrid;

/**
 * The mixed layer depths of CTD casts interpolated over the casts' lon/lat box by inverse distance
 * weighting (weights 1/d^2, d in degrees), drawn as a surface at the depth times the vertical
 * exaggeration and coloured by depth.
 */
public class InverseDistanceWeighting extends GeoData {

    private double[] mld;     // km, negative, one per cast
    private Vector locations; // {lon, lat} as Double[], one per cast
    private int nLon = 50;
    private int nLat = 50;

    private vtkPoints points = new vtkPoints();
    private vtkFloatArray scalars = new vtkFloatArray();
    private vtkStructuredGrid grid = new vtkStructuredGrid();
    private vtkDataSetMapper surfaceMapper = new vtkDataSetMapper();
    private vtkActor surfaceActor = new vtkActor();

    public InverseDistanceWeighting(double[] m, Vector lo) {
        mld = m;
        locations = lo;

        ToolList = new Vector();
        ToolList.add("Toggle Visibility");

        grid.SetDimensions(nLon, nLat, 1);
        grid.SetPoints(points);
        grid.GetPointData().SetScalars(scalars);
        surfaceMapper.SetInputData(grid);
        surfaceActor.SetMapper(surfaceMapper);
    }

    public vtkPropAssembly doOperation(String toolName) {
        if (toolName == "Toggle Visibility") {
            ToggleVisibility();
            renWin.Render();
        }
        return null;
    }

    public boolean loadData() {
        // The surface covers the box of the casts.
        for (int i = 0; i < locations.size(); i++) {
            Double[] lonLat = (Double[]) locations.get(i);
            minLat = (lonLat[1].doubleValue() < minLat) ? lonLat[1].doubleValue() : minLat;
            maxLat = (lonLat[1].doubleValue() > maxLat) ? lonLat[1].doubleValue() : maxLat;
            minLon = (lonLat[0].doubleValue() < minLon) ? lonLat[0].doubleValue() : minLon;
            maxLon = (lonLat[0].doubleValue() > maxLon) ? lonLat[0].doubleValue() : maxLon;
        }
        return true;
    }

    protected void createPropAssembly() {
        mainPropAssembly = new vtkPropAssembly();
        createSurface();
        mainPropAssembly.AddPart(surfaceActor);
        dataBounds = mainPropAssembly.GetBounds();
        setInfo();
    }

    public void setVerticalExageration(float vE) {
        verticalExageration = vE;
        // The surface is rebuilt only once createPropAssembly has built it.
        if (mainPropAssembly != null) {
            createSurface();
            setInfo();
        }
    }

    public void setVerticalExageration(double vE) {
        setVerticalExageration((float) vE);
    }

    /** nLon x nLat grid points over the box, longitude varying fastest. */
    private void createSurface() {
        points.Reset();
        scalars.Reset();
        for (int j = 0; j < nLat; j++) {
            double lat = minLat + (maxLat - minLat) * j / (nLat - 1);
            for (int i = 0; i < nLon; i++) {
                double lon = minLon + (maxLon - minLon) * i / (nLon - 1);
                double depth = interpolate(lon, lat);
                points.InsertNextPoint(LonLatHeightToXYZ(lon, lat, depth * verticalExageration));
                scalars.InsertNextValue((float) depth);
            }
        }
        points.Modified();
        grid.Modified();
        surfaceMapper.SetScalarRange(scalars.GetRange());
    }

    /** sum(mld / d^2) / sum(1 / d^2) over the casts; a cast's own depth at the cast. */
    private double interpolate(double lon, double lat) {
        double sum = 0;
        double weights = 0;
        for (int c = 0; c < mld.length; c++) {
            Double[] lonLat = (Double[]) locations.get(c);
            double d2 = Math.pow(lon - lonLat[0].doubleValue(), 2) + Math.pow(lat - lonLat[1].doubleValue(), 2);
            if (d2 == 0) return mld[c];
            sum += mld[c] / d2;
            weights += 1 / d2;
        }
        return sum / weights;
    }

    private void setInfo() {
        info = "Mixed Layer Depth surface, inverse distance weighting"
            + "\nNumber of casts: " + locations.size()
            + "\nGrid: " + nLon + " x " + nLat
            + "\nVertical Exageration: " + verticalExageration + "\n"
            + "Latitude, min: " + minLat + " max: " + maxLat + "\n"
            + "Longitude, min: " + minLon + " max: " + maxLon + "\n";
    }
}
