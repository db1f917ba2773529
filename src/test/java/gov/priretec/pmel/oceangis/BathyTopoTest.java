/*
 * Drives Insert > Bathymetry end to end. It writes small NetCDF grids and then picks a file or
 * types a URL in the SetTopoOptions frame. It presses Select Region and sends a mouse press, drag
 * and release to the canvas, then checks the BathyTopo added to the object list. The URL case
 * serves the same file from a local HTTP server that honours byte ranges. regionToGridBox calls
 * setRange directly to check point counts and the wrap of negative longitudes.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.BathyTopo;
import gov.priretec.pmel.geoviz.DepthWidget;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

import vtk.vtkCanvas;
import vtk.vtkLODProp3D;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;
import vtk.vtkPropCollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Insert > Bathymetry: ETOPO topography over a box dragged on the globe, from a file in the data directory or a URL. */
public class BathyTopoTest {

    /**
     * Runs once before every test in the class, and the tests open these two files by name.
     */
    @BeforeClass
    public static void grids() throws Exception {
        Harness.start();
        // the data directory is the working directory: a 2-degree globe, land and sea in 4-degree stripes of longitude
        writeGrid(new File("etopo_test.cdf"), -90, 91, 0, 180, 2.0);
        // 501 x 501 points about (30, 10): one more than the 250000 allowed
        writeGrid(new File("etopo_big.cdf"), 9, 501, 29, 501, 0.004);
    }

    @Test
    public void regionFromLocalFile() throws Exception {
        int before = Harness.gobCount();
        SetTopoOptions options = open("etopo_test.cdf");
        // The info check below expects slider value 200 to read back as 20.0%.
        List<JSlider> sliders = all(options, JSlider.class); // decimation, smoothing, vertical exaggeration, feature angle
        Harness.onEdt(() -> {
            sliders.get(0).setValue(200);
            sliders.get(1).setValue(5);
        });
        selectRegion(options);
        Harness.until("the topography in the object list", () -> Harness.gobCount() > before);

        BathyTopo topo = (BathyTopo) Harness.lastGob();
        assertTrue(topo.getInfo(), topo.getInfo().contains("etopo_test.cdf") && topo.getInfo().contains("Decimation: 20.0%")
            && topo.getInfo().contains("Smoothing iterations: 5"));
        double[] range = topo.getRange(); // the dragged box, about lon 30 lat 10
        // getRange is ordered like setRange's arguments: min lat, max lat, min lon, max lon.
        assertTrue(range[0] < 10 && 10 < range[1] && range[2] < 30 && 30 < range[3]);
        List<Long> cells = Harness.onEdt(() -> cellsPerPart(topo.getPropAssembly()));
        // Land and sea each become one part because the grid mixes 800 and -3000 values.
        assertTrue(cells.toString(), cells.size() == 2 && cells.get(0) > 0 && cells.get(1) > 0); // land and sea

        // Each toggle is awaited by polling, and the second leaves the topography shown again.
        Harness.tool(topo, "Toggle Visibility");
        Harness.until("the topography hidden", () -> Harness.onEdt(() -> topo.getPropAssembly().GetVisibility()) == 0);
        Harness.tool(topo, "Toggle Visibility");
        Harness.until("the topography shown", () -> Harness.onEdt(() -> topo.getPropAssembly().GetVisibility()) == 1);

        // a depth probe over it gives both corners, and once disposed leaves the mouse to the globe
        Harness.onEdt(() -> {
            vtkCanvas canvas = GobListManager.getInstance().getRenderWindow();
            DepthWidget probe = new DepthWidget(canvas, topo);
            assertNotNull(probe.getLowerRightLonLat());
            // The release is sent after dispose so that any observer still attached would react;
            // the style's VTK id must come out unchanged.
            long style = canvas.getIren().GetInteractorStyle().GetVTKId();
            probe.dispose();
            canvas.getIren().InvokeEvent("LeftButtonReleaseEvent");
            assertEquals(style, canvas.getIren().GetInteractorStyle().GetVTKId());
        });
    }

    @Test
    public void regionFromUrl() throws Exception {
        // a web server on this machine stands in for OPeNDAP; NetCDF-Java reads the file with range requests
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Paths resolve against the working directory, where the grids were written.
            File f = new File("." + ex.getRequestURI().getPath());
            if (!f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] all = Files.readAllBytes(f.toPath());
            int from = 0;
            int to = all.length - 1;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Handles one closed range "bytes=from-to", with the end clamped to the file. For
                // "bytes=0-8191" on a 5000-byte file, the reply is 206 with bytes 0-4999/5000.
                String[] r = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(r[0]);
                to = Math.min(to, Integer.parseInt(r[1]));
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            }
            ex.getResponseHeaders().add("Accept-Ranges", "bytes");
            // A HEAD reply carries the length in a header and sends no body (-1).
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().add("Content-Length", "" + all.length);
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
                ex.getResponseBody().write(all, from, to - from + 1);
            }
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/etopo_test.cdf";
            // open still selects the local file in the combo box, so the info check shows that the
            // typed URL took precedence, both with and without an action event.
            for (boolean enter : new boolean[] {true, false}) { // typed, with or without Enter
                int before = Harness.gobCount();
                SetTopoOptions options = open("etopo_test.cdf");
                Harness.onEdt(() -> {
                    // The exact-class match leaves out subclasses of JTextField among the frame's
                    // components.
                    JTextField typed = all(options, JTextField.class).stream().filter(t -> t.getClass() == JTextField.class).findFirst().get();
                    typed.setText(url);
                    if (enter) typed.postActionEvent();
                });
                selectRegion(options);
                Harness.until("the topography from the URL", () -> Harness.gobCount() > before);
                BathyTopo topo = (BathyTopo) Harness.lastGob();
                assertTrue(topo.getInfo(), topo.getInfo().contains(url));
                assertTrue(Harness.onEdt(() -> cellsPerPart(topo.getPropAssembly())).stream().allMatch(n -> n > 0));
            }
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server bound.
            server.stop(0);
        }
    }

    @Test
    public void regionToGridBox() throws Exception {
        // points of the axes inside the box, ends included; a box west of a 0..360 axis is found 360 degrees east
        BathyTopo topo = Harness.onEdt(() -> new BathyTopo());
        topo.setDataSource("etopo_test.cdf");
        // Latitudes 0..10 in 2-degree steps give 0, 2, 4, 6, 8, 10, which is 6 points; longitudes
        // 10..20 also give 6, so 36.
        assertEquals(6 * 6, topo.setRange(0, 10, 10, 20));
        // Longitudes -20..-10 are found at 340..350, again 6 points.
        assertEquals(6 * 6, topo.setRange(0, 10, -20, -10));
        assertEquals(340.0, topo.getRange()[2], 0.0);
        // The axis ends at latitude 90, so a box at 91..95 holds no points.
        assertEquals(0, topo.setRange(91, 95, 10, 20));

        // more than 250000 points in the dragged box: refused with a message, nothing is read or added
        int before = Harness.gobCount();
        // 501 x 501 = 251001 points exceeds the limit, so an error is shown before loadData is
        // called.
        selectRegion(open("etopo_big.cdf"));
        // The error is posted with invokeLater, so the dialog is waited for rather than assumed
        // present.
        JDialog error = Harness.window(JDialog.class);
        assertEquals("Error", error.getTitle());
        Harness.onEdt(() -> error.dispose());
        assertEquals(before, Harness.gobCount());
    }

    /**
     * Writes a NetCDF grid with lat and lon coordinate variables and ROSE[lat][lon]. The variables
     * are declared, create ends define mode, and only then are values written.
     */
    private static void writeGrid(File f, double lat0, int nLat, double lon0, int nLon, double step) throws Exception {
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(f.getPath(), false);
        Dimension lat = nc.addDimension("lat", nLat);
        Dimension lon = nc.addDimension("lon", nLon);
        nc.addVariable("lat", DataType.DOUBLE, new Dimension[] {lat});
        nc.addVariable("lon", DataType.DOUBLE, new Dimension[] {lon});
        nc.addVariable("ROSE", DataType.FLOAT, new Dimension[] {lat, lon});
        nc.create();
        double[] lats = new double[nLat];
        double[] lons = new double[nLon];
        float[] rose = new float[nLat * nLon];
        for (int i = 0; i < nLat; i++) {
            lats[i] = lat0 + step * i;
        }
        for (int j = 0; j < nLon; j++) {
            lons[j] = lon0 + step * j;
        }
        for (int k = 0; k < rose.length; k++) {
            // k % nLon is the longitude index: indices 0 and 1 of every 4 are land (800), 2 and 3
            // are sea (-3000).
            rose[k] = (k % nLon) % 4 < 2 ? 800f : -3000f;
        }
        nc.write("lat", Array.factory(double.class, new int[] {nLat}, lats));
        nc.write("lon", Array.factory(double.class, new int[] {nLon}, lons));
        nc.write("ROSE", Array.factory(float.class, new int[] {nLat, nLon}, rose));
        nc.close();
    }

    /** Insert > Bathymetry, with the local file chosen in the options frame. */
    private static SetTopoOptions open(String name) {
        Harness.menu("Insert", "Bathymetry");
        SetTopoOptions options = Harness.window(SetTopoOptions.class);
        // The first combo box in component order is taken to be the data source list.
        Harness.onEdt(() -> all(options, JComboBox.class).get(0).setSelectedItem(name));
        return options;
    }

    /** "Select Region", then a left press and a release 100 pixels apart on the globe seen from above (30, 10). */
    private static void selectRegion(SetTopoOptions options) {
        // Clicking this button is what adds the press and release observers that read the drag.
        Harness.onEdt(() -> all(options, JButton.class).stream().filter(b -> b.getText().equals("Select Region")).findFirst().get().doClick());
        vtkCanvas canvas = GobListManager.getInstance().getRenderWindow();
        Harness.onEdt(() -> {
            // The view is centred on (30, 10), so press and release 50 px either side of the
            // centre give a box around that point.
            Harness.start().setLonLat(new Point2D.Double(30, 10));
            int x = canvas.getWidth() / 2;
            int y = canvas.getHeight() / 2;
            // The camera is recorded before the press so the drag can be checked to leave it
            // unmoved.
            double[] camera = canvas.GetRenderer().GetActiveCamera().GetPosition();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, x - 50, y - 50, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, x, y, 0, false, MouseEvent.NOBUTTON));
            // the globe stays still while the box is dragged
            assertArrayEquals(camera, canvas.GetRenderer().GetActiveCamera().GetPosition(), 0.0);
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                0, x + 50, y + 50, 1, false, MouseEvent.BUTTON1));
        });
    }

    private static List<Long> cellsPerPart(vtkPropAssembly assembly) {
        List<Long> cells = new ArrayList<>();
        vtkPropCollection parts = assembly.GetParts();
        // InitTraversal resets the collection's cursor; without it GetNextProp could start partway
        // through.
        parts.InitTraversal();
        for (int i = 0; i < parts.GetNumberOfItems(); i++) {
            // Update runs the mapper's pipeline so that its input holds the cells before they are
            // counted.
            vtkPolyDataMapper full = (vtkPolyDataMapper) ((vtkLODProp3D) parts.GetNextProp()).GetLODMapper(1000);
            full.Update();
            cells.add(full.GetInput().GetNumberOfCells());
        }
        return cells;
    }

    /**
     * Collects depth-first in component order, so callers can rely on indices such as get(0).
     */
    private static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof Container) {
                found.addAll(all((Container) k, type));
            }
        }
        return found;
    }
}
