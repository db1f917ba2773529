package gov.priretec.pmel.oceangis;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import vtk.vtkActor;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Insert > Tsunami model data: topography, compass and a wave surface per time step. */
public class AonaeTsunamiTest {

    /** A 3 x 3 grid file: sizes, x and y offsets (m) each after a three-word header, then the blocks. */
    private static void grid(File f, double... blocks) throws Exception {
        try (PrintWriter out = new PrintWriter(new GZIPOutputStream(new FileOutputStream(f)))) {
            out.println("3 3\nx offsets m\n0 1110 2220\ny offsets m\n0 1110 2220");
            for (double v : blocks)
                out.println(v);
        }
    }

    /** A run of 240 steps with its texture and compass, in the data directory (by default the working directory). */
    private static File run() throws Exception {
        File dir = new File("tsunami");
        dir.mkdirs();
        for (int step = 0; step < 240; step++) { // 00h04m00s.gz to 00h11m58s.gz, 2 s apart
            double[] heightsAndScalars = new double[18];
            for (int p = 0; p < 18; p++)
                heightsAndScalars[p] = p < 9 ? 100000 * step + 500 * p : step % 10;
            grid(new File(dir, String.format("00h%02dm%02ds.gz", 4 + step / 30, 2 * (step % 30))),
                heightsAndScalars);
        }
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "tiff", new File(dir, "topoTex.tiff"));
        Files.write(new File(dir, "compass.vtk").toPath(), ("# vtk DataFile Version 3.0\ncompass\nASCII\n"
            + "DATASET POLYDATA\nPOINTS 3 float\n0 0 0 1 0 0 0 1 0\nPOLYGONS 1 4\n3 0 1 2\n").getBytes());
        grid(new File(dir, "topo.dat.gz"), -3000, -2000, 1000, -3000, -2000, 1000, -3000, -2000, 1000);
        return dir;
    }

    /** Waits until the object's step loader has ended, so that no loader reads the run's files while a case writes them. */
    private static void loaderEnded(AonaeTsunami tsunami) throws Exception {
        Field running = AonaeTsunami.class.getDeclaredField("workerRunning");
        running.setAccessible(true);
        Harness.until("the step loader to end", () -> {
            try {
                return !running.getBoolean(tsunami);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void waveSurfaceChangesWithTimeStep() throws Exception {
        Harness.start();
        File dir = run();

        // without the topography file: an error, and nothing is listed
        new File(dir, "topo.dat.gz").delete();
        int before = Harness.gobCount();
        Harness.menu("Insert", "Tsunami model data");
        Harness.until("the error", () -> Harness.find(JOptionPane.class) != null);
        Harness.onEdt(() -> SwingUtilities.getWindowAncestor(Harness.find(JOptionPane.class)).dispose());
        assertEquals(before, (int) Harness.onEdt(Harness::gobCount));

        grid(new File(dir, "topo.dat.gz"), -3000, -2000, 1000, -3000, -2000, 1000, -3000, -2000, 1000);
        Harness.menu("Insert", "Tsunami model data");
        Harness.until("the tsunami in the object list", () -> Harness.gobCount() > before);
        AonaeTsunami tsunami = (AonaeTsunami) Harness.lastGob();
        vtkPolyDataMapper[] mappers = Harness.onEdt(() -> {
            vtkPropAssembly parts = tsunami.getPropAssembly();
            vtkPolyDataMapper[] m = new vtkPolyDataMapper[3]; // topography, compass, wave
            for (int i = 0; i < 3; i++) {
                m[i] = (vtkPolyDataMapper) ((vtkActor) parts.GetParts().GetItemAsObject(i)).GetMapper();
                m[i].Update();
            }
            return m;
        });
        for (vtkPolyDataMapper m : mappers)
            assertTrue(Harness.onEdt(() -> m.GetInput().GetNumberOfCells()) > 0);
        vtkPolyData step0 = Harness.onEdt(() -> mappers[2].GetInput());
        double[] p0 = Harness.onEdt(() -> step0.GetPoint(0));

        // the Animate control's step 1: its own surface, 100 m higher
        Harness.until("the surface of step 1", () -> Harness.onEdt(() -> {
            tsunami.setTimeStep(1);
            vtkPolyData pd = mappers[2].GetInput();
            return pd != null && pd != step0 && pd.GetNumberOfCells() > 0;
        }));
        vtkPolyData step1 = Harness.onEdt(() -> mappers[2].GetInput());
        assertNotEquals(p0[0], Harness.onEdt(() -> step1.GetPoint(0)[0]), 1e-9);

        // once the last step is loaded, every file read is closed
        Harness.until("the last step", () -> Harness.onEdt(() -> {
            tsunami.setTimeStep(239);
            return mappers[2].GetInput() != step1;
        }));
        String path = dir.getCanonicalPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    assertFalse(fd.toString(), Files.readSymbolicLink(fd).toString().startsWith(path));
                } catch (java.nio.file.NoSuchFileException gone) {
                    // the directory stream's own descriptor
                }
            }
        }

        // a step the loader has not reached yet keeps the surface shown
        AonaeTsunami early = Harness.onEdt(() -> new AonaeTsunami());
        Harness.onEdt(() -> {
            early.loadData();
            vtkPolyDataMapper wave = (vtkPolyDataMapper) ((vtkActor) early.getPropAssembly().GetParts().GetItemAsObject(2)).GetMapper();
            early.setTimeStep(239);
            assertNotNull(wave.GetInput());
            early.delete();
        });
        loaderEnded(early);
    }

    @Test
    public void topographyFollowsTheVerticalExaggerationSetLater() throws Exception {
        Harness.start();
        run();
        int before = Harness.gobCount();
        Harness.menu("Insert", "Tsunami model data");
        Harness.until("the tsunami in the object list", () -> Harness.gobCount() > before);
        AonaeTsunami tsunami = (AonaeTsunami) Harness.lastGob();
        double ve = GobListManager.getInstance().getPrefs().getVerticalExageration();
        Harness.onEdt(() -> {
            GobListManager.getInstance().setVerticalExageration(10 * ve);
            vtkPolyDataMapper topo = (vtkPolyDataMapper) ((vtkActor) tsunami.getPropAssembly().GetParts().GetItemAsObject(0)).GetMapper();
            topo.Update();
            // the first topography point, 3000 m deep, lies at exaggeration times metres / 1000000
            assertEquals(-3000 * 10 * ve / 1000000, tsunami.XYZToLonLatHeight(topo.GetInput().GetPoint(0))[2], 1e-3);
            GobListManager.getInstance().setVerticalExageration(ve);
        });
        loaderEnded(tsunami);
    }
}
