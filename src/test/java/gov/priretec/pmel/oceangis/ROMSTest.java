/*
 * Builds small ROMS-like history and grid netCDF files with write, opens them through the ROMS
 * dialog, and checks the outline, the contour surfaces, their colouring, stepping through time and
 * the computed depths. open drives both Browse buttons and waits for one ContourGUI row per 4-D
 * variable; all finds components by type and button text in layout order; shown and radius read a
 * ContourGob's surface and the distance of its first point from the origin. The expected radii
 * follow from the S and CS arrays with hc 10, h 100 and zeta equal to the time index, which
 * oceanSDepths checks directly.
 */
package gov.priretec.pmel.oceangis;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Test;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkPolyData;
import vtk.vtkPropCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Insert > ROMS model data on a 2-step, 3-level, 7x7 ROMS-like file: temp = 10 + 5k + 2t,
 * salt = 30 + xi, h = 100, hc = 10, zeta = t.
 */
public class ROMSTest {

    /**
     * Index 0 is the deepest level: for example z0 = 10 * (-5/6) + 90 * (-0.7) = -71.333 m at
     * level 0.
     */
    static final double[] S = {-5 / 6.0, -0.5, -1 / 6.0}, CS = {-0.7, -0.4, -0.1};

    @Test
    public void contourSurfaceColouredAndSteppedThroughTime() throws Exception {
        File data = new File(Harness.dir(), "roms_his.nc"), grid = new File(Harness.dir(), "roms_grd.nc");
        // The s-coordinate variable is written as sc_r here, while oceanSDepths writes it as
        // s_rho.
        write(data, grid, "sc_r", 2);
        int before = Harness.gobCount();
        ROMSDataReader rdr = open(data, grid);

        // The red outline: every edge is a chain of 2-point lines.
        vtkPolyData edge = Harness.onEdt(() -> {
            vtkPropCollection props = GobListManager.getInstance().getRenderWindow().GetRenderer().GetViewProps();
            // The outline is taken to be the last view prop in the renderer.
            vtkAssembly outline = (vtkAssembly) props.GetItemAsObject(props.GetNumberOfItems() - 1);
            return (vtkPolyData) ((vtkActor) outline.GetParts().GetItemAsObject(0)).GetMapper().GetInputAsDataSet();
        });
        assertEquals(2, edge.GetLines().GetMaxCellSize());
        // 2 * 7 = 14 two-point lines.
        assertEquals(2 * 7, edge.GetNumberOfLines());

        // The first row is temp, since write declares temp before salt.
        ContourGUI temp = Harness.onEdt(() -> all(rdr, ContourGUI.class, null).get(0));
        JFormattedTextField value = Harness.onEdt(() -> all(temp, JFormattedTextField.class, null).get(0));
        SwingUtilities.invokeLater(all(temp, JCheckBox.class, null).get(0)::doClick);
        Harness.until("the contour range", () -> Harness.onEdt(() -> value.getText().equals("17.5")));
        SwingUtilities.invokeLater(() -> {
            // The typed 16 only takes effect after postActionEvent commits it; the colour is then
            // switched to salt before Render is pressed.
            value.setText("16");
            value.postActionEvent();
            all(temp, JComboBox.class, null).get(0).setSelectedItem("salt");
            all(temp, AbstractButton.class, "Render").get(0).doClick();
        });
        Harness.until("a ContourGob", () -> Harness.gobCount() == before + 1);
        ContourGob gob = (ContourGob) Harness.lastGob();
        // A non-null info string is what this test waits on as the sign that all steps are built.
        Harness.until("every time step built", () -> gob.getInfo() != null);

        // 16 lies 1/5 up from level 1 (15, -41 m) to level 2 (20, -10.667 m) at t=0.
        double ve = GobListManager.getInstance().getPrefs().getVerticalExageration();
        vtkPolyData shown = Harness.onEdt(() -> shown(gob));
        assertTrue(shown.GetNumberOfCells() > 0);
        // Level 1 lies at 10 * (-0.5) + 90 * (-0.4) = -41 m and level 2 at -10.667 m; a fifth of
        // the way up gives -41 + 0.2 * 30.333 = -34.933 m, that is 0.034933 km below 6371.
        assertEquals(6371 - 0.034933 * ve, radius(shown), 0.001);
        double[] colours = shown.GetPointData().GetArray("color").GetRange();
        // salt = 30 + xi with xi from 0 to 6 gives colours from 30 to 36.
        assertEquals(30, colours[0], 1e-6);
        assertEquals(36, colours[1], 1e-6);
        // One scalar tuple must exist for each point of the surface.
        assertEquals(shown.GetNumberOfPoints(), shown.GetPointData().GetScalars().GetNumberOfTuples());

        // t=1: between level 0 (12, -71.047 m) and level 1 (17, -40.41 m), 4/5 up.
        Harness.onEdt(() -> all(rdr, JSlider.class, null).get(0).setValue(1));
        vtkPolyData step1 = Harness.onEdt(() -> shown(gob));
        assertTrue(step1.GetNumberOfCells() > 0);
        // With zeta = 1, level 0 sits at -71.333 + 1 * (1 - 0.71333) = -71.047 m and level 1 at
        // -40.41 m; 16 is 4/5 of the way from 12 to 17, so -71.047 + 0.8 * 30.637 = -46.537 m.
        assertEquals(6371 - 0.046537 * ve, radius(step1), 0.001);

        SwingUtilities.invokeLater(all(temp, AbstractButton.class, "Delete").get(0)::doClick);
        Harness.until("the ContourGob deleted", () -> Harness.gobCount() == before);

        // a step the worker has not built yet keeps the surface shown
        ContourGob early = Harness.onEdt(() -> {
            // A second gob is built directly and asked for step 1 through action command "1"
            // before the worker could have built it.
            ContourGob g = new ContourGob(rdr.getNetcdfFile().findVariable("temp"), 16, temp, rdr);
            g.loadData();
            g.getPropAssembly();
            g.actionPerformed(new ActionEvent(rdr, 0, "1"));
            return g;
        });
        // The mapper input must still be there after asking for the unbuilt step.
        assertNotNull(Harness.onEdt(() -> shown(early)));
        Harness.onEdt(early::delete);
        Harness.onEdt(rdr::dispose);
    }

    @Test
    public void anotherFileReplacesTheRows() throws Exception {
        // a single time step: the contour range sample (step 1) can't be read and falls back to 0..10
        File data = new File(Harness.dir(), "one_his.nc"), grid = new File(Harness.dir(), "one_grd.nc");
        // A single time step, as the comment above describes.
        write(data, grid, "sc_r", 1);
        ROMSDataReader rdr = open(data, grid);
        vtkPropCollection props = GobListManager.getInstance().getRenderWindow().GetRenderer().GetViewProps();
        // The prop count before reloading is kept, so a second outline added without removing the
        // first would be caught below.
        int shown = Harness.onEdt(() -> props.GetNumberOfItems());
        List<AbstractButton> browse = all(rdr, AbstractButton.class, "Browse");

        // a grid file is no data file, even after a good one
        SwingUtilities.invokeLater(browse.get(0)::doClick);
        Harness.choose(grid);
        Harness.until("the error", () -> Harness.find(JOptionPane.class) != null);
        // The error is closed by disposing the window that holds the option pane.
        Harness.onEdt(() -> SwingUtilities.getWindowAncestor(Harness.find(JOptionPane.class)).dispose());

        // the data file again: its rows and outline replace the old ones
        SwingUtilities.invokeLater(browse.get(0)::doClick);
        Harness.choose(data);
        assertEquals(2, (int) Harness.onEdt(() -> all(rdr, ContourGUI.class, null).size()));
        // An unchanged count shows that the old outline was removed when the new one was added.
        assertEquals(shown, (int) Harness.onEdt(() -> props.GetNumberOfItems()));

        ContourGUI temp = Harness.onEdt(() -> all(rdr, ContourGUI.class, null).get(0));
        JFormattedTextField value = Harness.onEdt(() -> all(temp, JFormattedTextField.class, null).get(0));
        SwingUtilities.invokeLater(all(temp, JCheckBox.class, null).get(0)::doClick);
        Harness.until("the middle of 0..10", () -> Harness.onEdt(() -> value.getText().equals("5")));
        Harness.onEdt(rdr::dispose);
    }

    /** Insert > ROMS model data, with the data and the grid file chosen. */
    static ROMSDataReader open(File data, File grid) {
        Harness.start();
        Harness.menu("Insert", "ROMS model data");
        ROMSDataReader rdr = Harness.window(ROMSDataReader.class);
        List<AbstractButton> browse = all(rdr, AbstractButton.class, "Browse");
        SwingUtilities.invokeLater(browse.get(0)::doClick);
        Harness.choose(data);
        SwingUtilities.invokeLater(browse.get(1)::doClick);
        Harness.choose(grid);
        // Two rows are expected because temp and salt are the only 4-D variables written.
        Harness.until("a row per 4-D variable", () -> Harness.onEdt(() -> all(rdr, ContourGUI.class, null).size() == 2));
        return rdr;
    }

    @Test
    public void oceanSDepths() throws Exception {
        File data = new File(Harness.dir(), "s_his.nc"), grid = new File(Harness.dir(), "s_grd.nc");
        write(data, grid, "s_rho", 2);
        NetcdfFile nc = NetcdfFile.open(data.getPath()), ncg = NetcdfFile.open(grid.getPath());
        // Time index 1 is read, where zeta is 1 everywhere.
        Array z = new OceanS(nc, ncg, nc.findDimension("time")).getCoordinateArray(1);
        assertEquals(3, z.getShape()[0]);
        Index i = z.getIndex();
        // z0 = 10*(-5/6) + 90*(-0.7) = -71.3333; z = z0 + 1*(1 + z0/100) = -71.04667
        assertEquals(-71.04667, z.getDouble(i.set(0, 4, 2)), 1e-4);
        // z0 = 10*(-1/6) + 90*(-0.1) = -10.6667; z = -10.6667 + 0.893333 = -9.77333
        assertEquals(-9.77333, z.getDouble(i.set(2, 6, 6)), 1e-4);
        nc.close();
        ncg.close();
    }

    static vtkPolyData shown(ContourGob gob) {
        return (vtkPolyData) ((vtkActor) gob.getPropAssembly().GetParts().GetItemAsObject(0)).GetMapper().GetInputAsDataSet();
    }

    static double radius(vtkPolyData pd) {
        // h and zeta are uniform across the grid, so a contour surface lies at one depth and the
        // first point is enough.
        double[] p = pd.GetPoint(0);
        return Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
    }

    interface F { double at(int[] c); }

    static void put(NetcdfFileWriteable f, String name, int[] shape, F fn) throws Exception {
        Array a = Array.factory(DataType.DOUBLE, shape);
        Index ix = a.getIndex();
        // n runs over the flat array; setCurrentCounter turns it into one index per dimension,
        // passed to fn with the first dimension in c[0]. A shape of int[0] has size 1, so scalars
        // get one value.
        for (int n = 0; n < a.getSize(); n++) {
            ix.setCurrentCounter(n);
            a.setDouble(ix, fn.at(ix.getCurrentCounter()));
        }
        f.write(name, a);
    }

    static void write(File data, File grid, String sName, int times) throws Exception {
        NetcdfFileWriteable d = NetcdfFileWriteable.createNew(data.getPath(), false);
        d.addGlobalAttribute("version", 3);
        d.addGlobalAttribute("type", "ROMS/TOMS history file");
        d.addDimension("time", times);
        d.addDimension("s_rho", 3);
        d.addDimension("eta_rho", 7);
        d.addDimension("xi_rho", 7);
        for (String v : new String[] {"temp", "salt"}) {
            d.addVariable(v, DataType.DOUBLE, "time s_rho eta_rho xi_rho");
            d.addVariableAttribute(v, "long_name", v + " long name");
            d.addVariableAttribute(v, "units", v + " units");
        }
        d.addVariable("zeta", DataType.DOUBLE, "time eta_rho xi_rho");
        d.addVariable(sName, DataType.DOUBLE, "s_rho");
        d.addVariable("Cs_r", DataType.DOUBLE, "s_rho");
        d.addVariable("hc", DataType.DOUBLE, new Dimension[0]);
        d.create();
        int[] four = {times, 3, 7, 7};
        // c[0] is time and c[1] is the s level, so temp at t = 0 is 10, 15 and 20 from the deepest
        // level up.
        put(d, "temp", four, c -> 10 + 5 * c[1] + 2 * c[0]);
        put(d, "salt", four, c -> 30 + c[3]);
        put(d, "zeta", new int[] {times, 7, 7}, c -> c[0]);
        put(d, sName, new int[] {3}, c -> S[c[0]]);
        put(d, "Cs_r", new int[] {3}, c -> CS[c[0]]);
        put(d, "hc", new int[0], c -> 10);
        d.close();

        NetcdfFileWriteable g = NetcdfFileWriteable.createNew(grid.getPath(), false);
        g.addGlobalAttribute("gridid", "test grid");
        g.addDimension("eta_rho", 7);
        g.addDimension("xi_rho", 7);
        for (String v : new String[] {"lon_rho", "lat_rho", "h", "mask_rho"}) {
            g.addVariable(v, DataType.DOUBLE, "eta_rho xi_rho");
        }
        g.addVariable("depthmax", DataType.DOUBLE, new Dimension[0]);
        g.create();
        int[] two = {7, 7};
        // Longitudes and latitudes step by 0.1 degree from -125 and 45 across the 7 x 7 grid.
        put(g, "lon_rho", two, c -> -125 + 0.1 * c[1]);
        put(g, "lat_rho", two, c -> 45 + 0.1 * c[0]);
        put(g, "h", two, c -> 100);
        put(g, "mask_rho", two, c -> 1);
        put(g, "depthmax", new int[0], c -> 100);
        g.close();
    }

    /** The components of that type in c, in layout order (with that text, if given). */
    static <T extends Component> List<T> all(Container c, Class<T> type, String text) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            // When text is given, each match of type is cast to AbstractButton, so a non-button
            // type with a text throws ClassCastException.
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                out.add(type.cast(k));
            }
            if (k instanceof Container) {
                // Matching components are searched too, so nested matches are listed after their
                // container.
                out.addAll(all((Container) k, type, text));
            }
        }
        return out;
    }
}
