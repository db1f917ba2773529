package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoData;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.geotools.data.FeatureResults;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.junit.BeforeClass;
import org.junit.Test;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkProp;
import vtk.vtkProp3DCollection;
import vtk.vtkPropCollection;
import vtk.vtkStructuredGrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Insert > Shapefile, Insert > CTD profiles from Shapefile with its mixed layer depths and surface. */
public class ShapefileTest {

    // Three CTD casts: a mixed layer ending at 10 m, a shallow cast, a cast mixed to its bottom.
    private static final String[] IDS = {"A", "B", "C"};
    private static final double[][] POS = {{-125, 45}, {-124, 46}, {-123, 47}};
    private static final double[][] DEPTHS = {{0, 5, 10, 20}, {0, 2, 4}, {0, 10, 50}};
    private static final double[][] TEMPS = {{10, 11, 11.2, 12}, {12, 11, 5}, {8, 8.2, 8.1}};

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    /**
     * A points file, a line file and a polygon file: each is listed with its cells, its lat/lon
     * range is the box of its coordinates (lines and polygons too), and "Toggle visibility" hides it.
     */
    @Test
    public void shapefileShowsPointsLinesAndPolygons() throws Exception {
        int[] types = {1, 3, 5};
        double[][][][] shapes = {
            {{{-150, 50}}, {{-140, 55}}},
            {{{-125, 45}, {-122, 48}, {-120, 46}}},
            {{{-130, 30}, {-130, 35}, {-125, 35}, {-125, 30}, {-130, 30}}}};
        long[] cells = {2, 2, 1};
        double[][] ranges = {{50, 55, -150, -140}, {45, 48, -125, -120}, {30, 35, -130, -125}};
        for (int f = 0; f < 3; f++) {
            Object[][] rows = new Object[shapes[f].length][];
            Arrays.fill(rows, new Object[] {f});
            File shp = write("shapes" + f, types[f], shapes[f], new String[] {"ID:N:4:0"}, rows);
            GeoData gob = insert("Shapefile", shp);
            assertTrue(gob instanceof ShapefileReader);
            assertEquals(cells[f], (long) Harness.onEdt(() -> cells(gob)));
            assertArrayEquals(ranges[f], gob.getRange(), 1e-9);
        }
        GeoData polygon = Harness.lastGob();
        Harness.tool(polygon, "Toggle visibility");
        Harness.until("the polygon hidden", () -> Harness.onEdt(() -> polygon.getPropAssembly().GetVisibility()) == 0);
    }

    /**
     * The casts are drawn one line each; "Mixed Layer Depth" adds a sphere per cast, which its
     * toggle hides and shows, and its "Surface - Inverse Distance Weighting" a grid over the casts'
     * box that holds each cast's depth at the cast.
     */
    @Test
    public void ctdCastsGiveMixedLayerDepthsAndTheirSurface() throws Exception {
        GeoData hydro = insert("CTD profiles from Shapefile", writeCasts());
        assertTrue(hydro instanceof Hydro);
        assertEquals(3L, (long) Harness.onEdt(() -> cells(hydro)));

        Harness.tool(hydro, "Mixed Layer Depth");
        Harness.until("the mixed layer depths", () -> Harness.lastGob() instanceof MixedLayerDepth);
        GeoData mld = Harness.lastGob();
        assertEquals(3, Harness.onEdt(() -> sphereHeights(mld)).length);
        Harness.tool(mld, "Toggle MLD Spheres Visibility");
        Harness.until("the spheres hidden", () -> Harness.onEdt(() -> mld.getPropAssembly().GetVisibility()) == 0);
        Harness.tool(mld, "Toggle MLD Spheres Visibility");
        Harness.until("the spheres shown", () -> Harness.onEdt(() -> mld.getPropAssembly().GetVisibility()) == 1);

        Harness.tool(mld, "Surface - Inverse Distance Weighting");
        Harness.until("the surface", () -> Harness.lastGob() instanceof InverseDistanceWeighting);
        GeoData idw = Harness.lastGob();
        assertArrayEquals(new double[] {45, 47, -125, -123}, idw.getRange(), 1e-9);
        double[] corners = Harness.onEdt(() -> {
            vtkStructuredGrid grid = (vtkStructuredGrid) ((vtkActor) idw.getPropAssembly().GetParts().GetItemAsObject(0))
                    .GetMapper().GetInputAsDataSet();
            return new double[] {grid.GetNumberOfCells(), grid.GetPointData().GetScalars().GetTuple1(0),
                grid.GetPointData().GetScalars().GetTuple1(grid.GetNumberOfPoints() - 1)};
        });
        assertArrayEquals(new double[] {49 * 49, -0.010, -0.050}, corners, 1e-6);
    }

    /**
     * The mixed layer depth is the first depth whose temperature differs by more than 0.5 from the
     * mean down to the first sample at 5 m or deeper (10 m for A, not 5 m), 0 for a cast no deeper
     * than 5 m (B), the deepest depth when none differs (C); km, negative, times VE.
     */
    @Test
    public void mixedLayerDepthRule() throws Exception {
        File shp = writeCasts();
        double ve = GobListManager.getInstance().getPrefs().getVerticalExageration();
        double[] heights = Harness.onEdt(() -> {
            FeatureResults fr = new ShapefileDataStore(shp.toURI().toURL()).getFeatureSource("casts").getFeatures();
            Vector lo = new Vector();
            for (double[] p : POS) lo.add(new Double[] {p[0], p[1]});
            MixedLayerDepth m = new MixedLayerDepth(fr, lo);
            m.loadData();
            return sphereHeights(m);
        });
        assertArrayEquals(new double[] {-0.010 * ve, 0, -0.050 * ve}, heights, 1e-6);
    }

    private static GeoData insert(String item, File shp) {
        int before = Harness.gobCount();
        Harness.menu("Insert", item);
        Harness.choose(shp);
        Harness.until(shp.getName() + " listed", () -> Harness.gobCount() > before);
        return Harness.lastGob();
    }

    /** Cells of the actors in the object's prop assembly. */
    private static long cells(GeoData gob) {
        long n = 0;
        vtkPropCollection parts = gob.getPropAssembly().GetParts();
        parts.InitTraversal();
        for (vtkProp p = parts.GetNextProp(); p != null; p = parts.GetNextProp()) {
            n += ((vtkActor) p).GetMapper().GetInputAsDataSet().GetNumberOfCells();
        }
        return n;
    }

    /** Heights above the 6371 km sphere of the spheres in the MixedLayerDepth's assembly. */
    private static double[] sphereHeights(GeoData mld) {
        vtkProp3DCollection spheres = ((vtkAssembly) mld.getPropAssembly().GetParts().GetItemAsObject(0)).GetParts();
        double[] h = new double[spheres.GetNumberOfItems()];
        spheres.InitTraversal();
        for (int i = 0; i < h.length; i++) {
            double[] p = spheres.GetNextProp3D().GetPosition();
            h[i] = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]) - 6371;
        }
        return h;
    }

    /** casts.shp: one point a sample; CAST, YEAR, MONTH, DAY, LAT, LON, DEPTH (m), TEMP. */
    private static File writeCasts() throws Exception {
        Vector<double[][]> shapes = new Vector<>();
        Vector<Object[]> rows = new Vector<>();
        for (int c = 0; c < IDS.length; c++) {
            for (int i = 0; i < DEPTHS[c].length; i++) {
                shapes.add(new double[][] {POS[c]});
                rows.add(new Object[] {IDS[c], 2004, 7, 15, POS[c][1], POS[c][0], (int) DEPTHS[c][i], TEMPS[c][i]});
            }
        }
        return write("casts", 1, shapes.toArray(new double[0][][]),
                new String[] {"CAST:C:4:0", "YEAR:N:4:0", "MONTH:N:2:0", "DAY:N:2:0", "LAT:N:7:2", "LON:N:8:2",
                    "DEPTH:N:4:0", "TEMP:N:6:2"}, rows.toArray(new Object[0][]));
    }

    /**
     * Writes NAME.shp/.shx/.dbf in the test folder: one record a coordinate list, a Point (type 1)
     * or one part of a PolyLine (3) or Polygon (5); fields "NAME:TYPE:LENGTH:DECIMALS".
     */
    private static File write(String name, int type, double[][][] shapes, String[] fields, Object[][] rows)
            throws Exception {
        int size = 100;
        for (double[][] s : shapes) size += 8 + (type == 1 ? 20 : 48 + 16 * s.length);
        ByteBuffer shp = header(size, type);
        ByteBuffer shx = header(100 + 8 * shapes.length, type);
        for (int r = 0; r < shapes.length; r++) {
            int content = type == 1 ? 20 : 48 + 16 * shapes[r].length;
            shx.order(ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(content / 2);
            shp.order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt(content / 2);
            shp.order(ByteOrder.LITTLE_ENDIAN).putInt(type);
            if (type != 1) shp.put(new byte[32]).putInt(1).putInt(shapes[r].length).putInt(0);
            for (double[] xy : shapes[r]) shp.putDouble(xy[0]).putDouble(xy[1]);
        }
        int recordLength = 1;
        for (String f : fields) recordLength += Integer.parseInt(f.split(":")[2]);
        ByteBuffer dbf = ByteBuffer.allocate(34 + 32 * fields.length + recordLength * rows.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        dbf.put((byte) 3).put(new byte[3]).putInt(rows.length).putShort((short) (33 + 32 * fields.length))
                .putShort((short) recordLength).put(new byte[20]);
        for (String f : fields) {
            String[] d = f.split(":");
            dbf.put(Arrays.copyOf(d[0].getBytes(), 11)).put((byte) d[1].charAt(0)).put(new byte[4])
                    .put((byte) Integer.parseInt(d[2])).put((byte) Integer.parseInt(d[3])).put(new byte[14]);
        }
        dbf.put((byte) 0x0D);
        for (Object[] row : rows) {
            dbf.put((byte) ' ');
            for (int i = 0; i < fields.length; i++) {
                String[] d = fields[i].split(":");
                dbf.put(String.format("%" + (d[1].equals("C") ? "-" : "") + d[2] + "s", row[i]).getBytes());
            }
        }
        dbf.put((byte) 0x1A);
        File base = new File(Harness.dir(), name);
        Files.write(new File(base + ".shx").toPath(), shx.array());
        Files.write(new File(base + ".dbf").toPath(), dbf.array());
        Files.write(new File(base + ".shp").toPath(), shp.array());
        return new File(base + ".shp");
    }

    /** The 100-byte header of a .shp or .shx (bounding box left 0). */
    private static ByteBuffer header(int size, int type) {
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(9994).position(24);
        b.putInt(size / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type).position(100);
        return b;
    }
}
