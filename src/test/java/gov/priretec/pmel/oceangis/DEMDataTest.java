/*
 * Writes a small USGS-style ASCII DEM of 100 columns by 20 rows into the harness directory, opens
 * it through Insert > Digital Elevation Map (DEM), and checks the VTK data set behind the
 * resulting DEMData object. The file is one header record followed by one profile record per
 * column, each padded to a 1024-character block. The last checks project a known grid point from
 * UTM to latitude and longitude and expect a mesh point within 5e-3 of where the object places
 * that elevation.
 */
package gov.priretec.pmel.oceangis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.priretec.pmel.geoviz.DEMData;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.projection.UtmProjection;

import vtk.vtkActor;
import vtk.vtkDataSet;

/** Insert > Digital Elevation Map (DEM): a USGS ASCII DEM (UTM zone 10, Seattle) read by VTK, on the globe at its elevations. */
public class DEMDataTest {

    /**
     * Fortran-style doubles: 24 characters wide with 15 fraction digits and a D exponent in place
     * of E.
     */
    private static String d(double v) { return String.format("%24.15E", v).replace('E', 'D'); }
    private static String i6(int v) { return String.format("%6d", v); }
    /**
     * Pads the record with spaces to the next multiple of 1024 characters; a record already at a
     * multiple is returned unchanged.
     */
    private static String block(StringBuilder b) { while (b.length() % 1024 != 0) b.append(' '); return b.toString(); }

    @Test
    public void elevationsAreShownWarped() throws Exception {
        Harness.start();
        // Record A then one record B per column (profile); UTM metres, 30 m cells, elevation = 100 + column + row
        int cols = 100, rows = 20;
        double x0 = 550000, y0 = 5270000, res = 30;
        StringBuilder a = new StringBuilder(String.format("%-144s", "test dem"));
        a.append(i6(1)).append(i6(1)).append(i6(1)).append(i6(10));
        for (int i = 0; i < 15; i++) a.append(d(0));
        a.append(i6(2)).append(i6(2)).append(i6(4));
        // Far corner: x1 = 550000 + 99 * 30 = 552970 and y1 = 5270000 + 19 * 30 = 5270570.
        double x1 = x0 + (cols - 1) * res, y1 = y0 + (rows - 1) * res;
        for (double v : new double[] {x0, y0, x0, y1, x1, y1, x1, y0}) a.append(d(v));
        // Minimum elevation 100 and maximum 100 + 99 + 19 = 218, reached in the last column at the
        // last row.
        a.append(d(100)).append(d(100 + cols + rows - 2)).append(d(0)).append(i6(0));
        a.append(String.format("%12.6E%12.6E%12.6E", res, res, 1.0)).append(i6(1)).append(i6(cols));
        File dem = new File(Harness.dir(), "test.dem");
        try (FileWriter w = new FileWriter(dem)) {
            w.write(block(a));
            for (int c = 0; c < cols; c++) {
                StringBuilder b = new StringBuilder(i6(1) + i6(c + 1) + i6(rows) + i6(1));
                // Each profile starts at its column's x and the bottom y, with its own minimum 100
                // + c and maximum 100 + c + 19.
                b.append(d(x0 + c * res)).append(d(y0)).append(d(0)).append(d(100 + c)).append(d(100 + c + rows - 1));
                for (int r = 0; r < rows; r++) b.append(i6(100 + c + r));
                w.write(block(b));
            }
        }

        Harness.menu("Insert", "Digital Elevation Map (DEM)");
        Harness.choose(dem);
        Harness.until("the DEM listed", () -> Harness.lastGob() instanceof DEMData);
        DEMData gob = (DEMData) Harness.lastGob();
        double ve = GobListManager.getInstance().getPrefs().getVerticalExageration();
        // Column 5, row 3 lies at (550150, 5270090) m; the projection works in kilometres, hence
        // the division by 1000.
        LatLonPointImpl ll = new UtmProjection(10, true).projToLatLon((x0 + 5 * res) / 1000, (y0 + 3 * res) / 1000);
        Harness.onEdt(() -> {
            vtkActor actor = (vtkActor) gob.getPropAssembly().GetParts().GetItemAsObject(0);
            vtkDataSet data = actor.GetMapper().GetInputAsDataSet();
            // A 100 x 20 grid of points gives 99 * 19 = 1881 cells.
            assertEquals((cols - 1) * (rows - 1), data.GetNumberOfCells());
            assertEquals(100 + cols + rows - 2, data.GetScalarRange()[1], 1e-9);
            // the point of column 5, row 3 stands on the globe at its elevation of 108 m
            double[] at = gob.LonLatHeightToXYZ(ll.getLongitude(), ll.getLatitude(), 0.108 * ve);
            // The expected height is 108 m written as 0.108 km times the vertical exaggeration;
            // FindPoint returns the closest mesh point, so the tolerance allows only a small
            // placement error.
            double[] p = data.GetPoint(data.FindPoint(at));
            for (int k = 0; k < 3; k++) assertEquals(at[k], p[k], 5e-3);
            // The first two entries of the object's range must fall inside 47.5 to 47.7, a band
            // around the latitudes the grid projects to.
            assertTrue(gob.getRange()[0] > 47.5 && gob.getRange()[1] < 47.7);
        });
    }
}
