/*
 * Writes a gzipped ASCII grid and a metadata file describing a Lambert Conformal Conic projection,
 * inserts the grid once for the whole class, and checks the two surfaces the reader builds.
 * surface reads the mapper of a level-of-detail prop after updating it; the second test projects
 * the marked cell's centre to latitude and longitude with the same projection parameters and
 * expects a land point exactly there, raised by the marked height.
 */
package gov.priretec.pmel.oceangis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.priretec.pmel.geoviz.PugetBathy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.projection.LambertConformal;
import vtk.vtkLODProp3D;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;

/**
 * Insert > Ascii Grid File DEM. The reader shows a fixed window (columns 500-1999, rows 4500-5499),
 * so the grid has 2000 columns and 5500 rows: 9 ft (land) west of column 1000, -9 ft (sea) east of it,
 * and one marked cell.
 */
public class PugetBathyTest {

    /**
     * The mark at row 4601, column 601 lies inside the shown window of rows 4500-5499 and columns
     * 500-1999.
     */
    static final int ROWS = 5500, COLS = 2000, MARK_ROW = 4601, MARK_COL = 601, MARK = 5000;
    static final double XLL = 1240000, YLL = 200000, CELL = 30; // feet, Washington State Plane North
    static PugetBathy gob;

    @BeforeClass
    public static void insertGrid() throws Exception {
        Harness.start();
        File dir = new File(Harness.dir(), "puget");
        dir.mkdir();
        try (FileWriter w = new FileWriter(new File(dir, "metadata.sgml"))) {
            w.write("<mapproj>\n<mapprojn>Lambert Conformal Conic</mapprojn>\n<lambertc>\n"
                  + "<stdparll>47.5</stdparll>\n<stdparll>48.733333</stdparll>\n<longcm>-120.833333</longcm>\n"
                  + "<latprjo>47.0</latprjo>\n<feast>1640416.666667</feast>\n<fnorth>0.0</fnorth>\n</lambertc>\n</mapproj>\n");
        }
        File grid = new File(dir, "grid.asc.gz");
        StringBuilder row = new StringBuilder();
        for (int c = 0; c < COLS; c++) row.append(c < 1000 ? " 9" : " -9");
        String plain = row.append('\n').toString();
        // Every value west of column 1000 takes two characters, so column 601 starts at character
        // 1202; replacing those two characters with " 5000" keeps 2000 values in the row.
        String marked = plain.substring(0, 2 * MARK_COL) + " " + MARK + plain.substring(2 * MARK_COL + 2);
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(grid)))) {
            w.write("ncols " + COLS + "\nnrows " + ROWS + "\nxllcorner " + XLL + "\nyllcorner " + YLL
                  + "\ncellsize " + CELL + "\nNODATA_value -9999\n");
            // Rows are written from the top, so row 4601 is the 4602nd line of values.
            for (int r = 0; r < ROWS; r++) w.write(r == MARK_ROW ? marked : plain);
        }
        Harness.menu("Insert", "Ascii Grid File DEM");
        Harness.choose(grid);
        Harness.until("the grid listed", () -> Harness.lastGob() instanceof PugetBathy);
        gob = (PugetBathy) Harness.lastGob();
    }

    private static vtkPolyData surface(int part) {
        vtkLODProp3D lod = (vtkLODProp3D) gob.getPropAssembly().GetParts().GetItemAsObject(part);
        // Update runs the mapper's pipeline so that GetInput returns data that has been computed.
        vtkPolyDataMapper high = (vtkPolyDataMapper) lod.GetLODMapper(1000);
        high.Update();
        return high.GetInput();
    }

    @Test
    public void landAndSeaSurfacesAreShown() {
        Harness.onEdt(() -> {
            assertTrue(surface(0).GetNumberOfPolys() > 0);
            assertTrue(surface(1).GetNumberOfPolys() > 0);
            double[] range = gob.getRange(); // Puget Sound
            // The range is read as minimum latitude, maximum latitude, minimum longitude, maximum
            // longitude.
            assertTrue(range[0] > 47 && range[1] < 48.5 && range[2] > -123 && range[3] < -121.5);
        });
    }

    @Test
    public void aGridValueLandsInItsOwnCell() {
        LambertConformal proj = new LambertConformal(47.0, -120.833333, 47.5, 48.733333);
        double ft = .0003048; // km
        // The cell centre is x = 1240000 + 601.5 * 30 - 1640416.666667 = -382371.67 ft and y =
        // 200000 + (5500 - 4601 - 0.5) * 30 = 226955 ft, both converted to km for the projection.
        LatLonPointImpl ll = proj.projToLatLon((XLL + (MARK_COL + .5) * CELL - 1640416.666667) * ft,
                (YLL + (ROWS - MARK_ROW - .5) * CELL) * ft);
        double ve = GobListManager.getInstance().getPrefs().getVerticalExageration();
        Harness.onEdt(() -> {
            vtkPolyData land = surface(0);
            // The expected point sits 5000 ft = 1.524 km above the surface, scaled by the current
            // vertical exaggeration.
            double[] at = gob.LonLatHeightToXYZ(ll.getLongitude(), ll.getLatitude(), MARK * ft * ve);
            int id = (int) land.FindPoint(at);
            double[] p = land.GetPoint(id);
            assertEquals(0, Math.sqrt(Math.pow(p[0] - at[0], 2) + Math.pow(p[1] - at[1], 2) + Math.pow(p[2] - at[2], 2)), 1e-3);
            // The scalar keeps the unscaled height of 1.524 km, unlike the point's position.
            assertEquals(MARK * ft, land.GetPointData().GetScalars().GetTuple1(id), 1e-6);
        });
    }
}
