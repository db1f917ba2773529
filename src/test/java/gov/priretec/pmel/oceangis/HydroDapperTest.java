/*
 * Builds small netCDF cast files, loads them into OceanGIS through the Dapper wizard or directly
 * through a StationCollection, and checks the HydroDapper profiles and the sphere positions
 * produced by the Mixed Layer Depth tool. Each cast file holds temperature T_20 over time, depth,
 * latitude and longitude, with every dimension of length one except depth. The first test clicks
 * through the wizard and waits at each step because its clicks are posted to the event thread; the
 * second skips the wizard and adds an unreadable file to the directory. Heights are compared as
 * depth in kilometres times the preferred vertical exaggeration.
 */
package gov.priretec.pmel.oceangis;

import static org.junit.Assert.assertEquals;

import gov.priretec.pmel.nc2.station.StationCollection;
import gov.priretec.pmel.swing.dapper.DapperWizard;
import gov.priretec.pmel.swing.dapper.SelectionEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkDataSet;

/** Insert > CTD profiles from Epic database: casts chosen in the wizard, their profiles and mixed layer depths. */
public class HydroDapperTest {

    /**
     * Sample depths in metres, shared by the casts that start at the surface.
     */
    static final float[] DEPTHS = {0f, 5f, 10f, 20f, 30f};

    static void writeCast(File f, float lon, float lat, float[] depths, float[] temps) throws Exception {
        // Variables must be declared before create(), values can only be written after it, and
        // close() finishes the file.
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(f.getPath(), false);
        Dimension time = nc.addDimension("time", 1);
        Dimension depth = nc.addDimension("depth", depths.length);
        Dimension latD = nc.addDimension("lat", 1);
        Dimension lonD = nc.addDimension("lon", 1);
        nc.addVariable("T_20", DataType.FLOAT, new Dimension[] {time, depth, latD, lonD});
        nc.addVariable("depth", DataType.FLOAT, new Dimension[] {depth});
        nc.addVariable("lat", DataType.FLOAT, new Dimension[] {latD});
        nc.addVariable("lon", DataType.FLOAT, new Dimension[] {lonD});
        nc.create();
        // temps fills the time, depth, lat, lon shape in order, so its length must equal
        // depths.length.
        nc.write("T_20", Array.factory(DataType.FLOAT, new int[] {1, depths.length, 1, 1}, temps));
        nc.write("depth", Array.factory(depths));
        nc.write("lat", Array.factory(new float[] {lat}));
        nc.write("lon", Array.factory(new float[] {lon}));
        nc.close();
    }

    /**
     * Depth-first search for the first component of the type; a non-null text is compared with the
     * button text, so text may only be given for button types.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((JButton) k).getText())))
                return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Runs Ocean Tools > Mixed Layer Depth on the casts and gives each sphere's longitude, latitude and height. */
    static double[][] mixedLayerDepths(HydroDapper hd) {
        // tool() posts its click, so the tool's object is awaited before use.
        Harness.tool(hd, "Mixed Layer Depth");
        Harness.until("MixedLayerDepth listed", () -> Harness.lastGob() instanceof MixedLayerDepth);
        MixedLayerDepth mld = (MixedLayerDepth) Harness.lastGob();
        return Harness.onEdt(() -> {
            vtkAssembly spheres = (vtkAssembly) mld.getPropAssembly().GetParts().GetItemAsObject(0);
            // One entry per sphere actor in the tool's first part, in assembly order.
            double[][] at = new double[spheres.GetParts().GetNumberOfItems()][];
            for (int i = 0; i < at.length; i++)
                at[i] = mld.XYZToLonLatHeight(((vtkActor) spheres.GetParts().GetItemAsObject(i)).GetPosition());
            return at;
        });
    }

    @Test
    public void castsChosenInTheWizardShowAsProfilesAndTheirMixedLayerDepths() throws Exception {
        Harness.start();
        File dir = new File(Harness.dir(), "casts");
        dir.mkdir();
        // Mixed layer depth: first depth more than 0.5 from the mean down to 5 m, 20 m and 30 m;
        // 30 m for the third cast, whose first sample is already below 5 m.
        writeCast(new File(dir, "cast1.nc"), -125.0f, 45.0f, DEPTHS, new float[] {10f, 10f, 10f, 8f, 6f});
        // Cast 1 has a mean of 10, and its first departure is 8 at 20 m; cast 2 has a mean of 12,
        // 11.8 and 11.6 stay within 0.5, so its first departure is 11 at 30 m.
        writeCast(new File(dir, "cast2.nc"), -124.5f, 45.5f, DEPTHS, new float[] {12f, 12f, 11.8f, 11.6f, 11f});
        writeCast(new File(dir, "cast3.nc"), -124.0f, 46.0f, new float[] {6f, 10f, 20f, 30f, 40f},
            new float[] {10f, 10f, 10f, 8f, 6f});
        double ve = GobListManager.getInstance().getPrefs().getVerticalExageration();

        // The wizard is built on a worker at start; the menu item does nothing until then.
        Harness.until("wizard built", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof DapperWizard));
        Harness.menu("Insert", "CTD profiles from Epic database");
        DapperWizard wiz = Harness.window(DapperWizard.class);
        // Browse opens a modal chooser, so it is clicked later and the chooser is handled by
        // choose().
        SwingUtilities.invokeLater(() -> find(wiz, JButton.class, "Browse...").doClick());
        // The directory itself is selected, and the wizard then lists the casts found in it.
        Harness.choose(dir);
        JList list = find(wiz, JList.class, null);
        Harness.until("three casts listed", () -> Harness.onEdt(() -> list.getModel().getSize()) == 3);
        // Selects all three rows before loading.
        Harness.onEdt(() -> list.setSelectionInterval(0, 2));
        SwingUtilities.invokeLater(() -> find(wiz, JButton.class, "Load Selected Casts").doClick());
        Harness.until("HydroDapper listed", () -> Harness.lastGob() instanceof HydroDapper);
        HydroDapper hd = (HydroDapper) Harness.lastGob();

        // Three profiles of five samples; the second's deepest sample at 30 m, times VE, below the surface.
        Harness.onEdt(() -> {
            vtkActor profile = (vtkActor) hd.getPropAssembly().GetParts().GetItemAsObject(0);
            vtkDataSet data = profile.GetMapper().GetInputAsDataSet();
            // One cell per cast with five points each: 3 * 5 = 15.
            assertEquals(3, data.GetNumberOfCells());
            assertEquals(15, data.GetNumberOfPoints());
            // With points stored cast by cast, indices 5 to 9 belong to the second cast, and 9 is
            // its 30 m sample.
            assertEquals(-0.03 * ve, hd.XYZToLonLatHeight(data.GetPoint(9))[2], 1e-3);
        });

        double[][] spheres = mixedLayerDepths(hd);
        assertEquals(3, spheres.length);
        // The longitude of -125 comes back on the 0 to 360 scale as 235.
        assertEquals(360 - 125.0, spheres[0][0], 1e-5);
        // The heights match the depths traced above: 20 m for cast 1 and 30 m for the other two.
        assertEquals(-0.02 * ve, spheres[0][2], 1e-3);
        assertEquals(-0.03 * ve, spheres[1][2], 1e-3);
        assertEquals(-0.03 * ve, spheres[2][2], 1e-3);
    }

    @Test
    public void aCastThatCannotBeReadIsLeftOutAndEachDepthStaysWithItsOwnCast() throws Exception {
        OceanGIS app = Harness.start();
        File dir = new File(Harness.dir(), "castsWithABadOne");
        dir.mkdir();
        writeCast(new File(dir, "cast_a.nc"), -125.0f, 45.0f, DEPTHS, new float[] {10f, 10f, 10f, 8f, 6f});
        // A hundred lines of plain text named like a cast, which cannot be read as netCDF.
        Files.write(new File(dir, "cast_b2.nc").toPath(), String.join("", java.util.Collections.nCopies(100, "not netCDF\n")).getBytes());
        writeCast(new File(dir, "cast_c.nc"), -124.0f, 46.0f, DEPTHS, new float[] {12f, 12f, 11.8f, 11.6f, 11f});
        double ve = GobListManager.getInstance().getPrefs().getVerticalExageration();

        StationCollection coll = new StationCollection(dir);
        // Delivers the selection straight to the application on the event thread, as the wizard
        // would, without opening it.
        Harness.onEdt(() -> app.selectionPerformed(new SelectionEvent(this, coll, coll.getDomains())));
        // Read right after the synchronous call, so the object must be listed by then.
        HydroDapper hd = (HydroDapper) Harness.lastGob();
        double[][] spheres = mixedLayerDepths(hd);
        // Only the two readable casts yield spheres.
        assertEquals(2, spheres.length);
        // The second sphere belongs to cast_c: longitude -124 appears as 236, and its
        // temperatures, like cast 2 above, give 30 m.
        assertEquals(360 - 124.0, spheres[1][0], 1e-5);
        assertEquals(-0.03 * ve, spheres[1][2], 1e-3);
    }
}
