/*
 * Drives the Global Settings dialog inside the running application and checks its effect on the
 * globe's prop assembly and on the stored user preferences. The dialog's private components are
 * reached by reflection through field, linesOfFivePoints searches the globe's nested parts for the
 * outline written into the working directory, and setVerticalExageration answers the confirmation
 * that follows OK. The second test opens both dialogs without the main window and looks for the
 * one not owned by it.
 */
package gov.priretec.pmel.oceangis;

import static gov.priretec.pmel.oceangis.Harness.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.Test;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkCollection;
import vtk.vtkPolyData;
import vtk.vtkPropAssembly;

/** Edit > Global Settings: an outline region, the graticules and the vertical exaggeration. */
public class PreferencesTest {

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException; setAccessible is what allows private members to
        // be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) f.get(o);
    }

    /** Lines of the first actor, at any depth below the parts, that holds exactly five points. */
    private static long linesOfFivePoints(vtkCollection parts) {
        for (int i = 0; i < parts.GetNumberOfItems(); i++) {
            Object p = parts.GetItemAsObject(i);
            // An assembly is returned from only when something below it matches; otherwise the
            // loop goes on to later parts, and a matching assembly is searched twice.
            if (p instanceof vtkAssembly && linesOfFivePoints(((vtkAssembly) p).GetParts()) > 0) {
                return linesOfFivePoints(((vtkAssembly) p).GetParts());
            }
            if (p instanceof vtkActor) {
                // Every actor's mapper input is assumed to be vtkPolyData; any other data set type
                // throws ClassCastException.
                vtkPolyData pd = (vtkPolyData) ((vtkActor) p).GetMapper().GetInputAsDataSet();
                // Five points matches the Africa file written by the test, three in seg_a plus two
                // in seg_b, so that actor's two lines are what gets counted.
                if (pd.GetNumberOfPoints() == 5) {
                    return pd.GetNumberOfLines();
                }
            }
        }
        return 0;
    }

    private static void setVerticalExageration(PreferencesDialogNew d, double ve) throws Exception {
        JSpinner spinner = field(d, "vExagSpinner");
        JButton ok = field(d, "okButton");
        // The OK click is queued rather than run through onEdt, since it raises a confirmation
        // that waits for an answer and would block the test thread.
        onEdt(() -> spinner.setValue(ve));
        javax.swing.SwingUtilities.invokeLater(ok::doClick);
        until("the update confirmation", () -> find(JOptionPane.class) != null);
        // Setting the option pane's value to "Update" selects that option as if its button were
        // pressed.
        onEdt(() -> find(JOptionPane.class).setValue("Update"));
        // The comparison uses ==, so this waits until the stored exaggeration equals the requested
        // value exactly.
        until("the new exaggeration", () -> GobListManager.getInstance().getPrefs().getVerticalExageration() == ve);
    }

    @Test
    public void settingsChangeTheGlobeAndAreSaved() throws Exception {
        OceanGIS app = start();
        File africa = new File("State_Country_Boundaries/Africa");
        africa.mkdirs();
        // Each segment is a header line ending in its point count followed by that many coordinate
        // lines: 3 for seg_a and 2 for seg_b, five points in all.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(new File(africa, "t.gz"))))) {
            w.write("1 seg_a 3\n10.0 0.0\n20.0 5.0\n30.0 0.0\n2 seg_b 2\n0.0 10.0\n5.0 10.0\n");
        }
        menu("Edit", "Global Settings");
        PreferencesDialogNew d = window(PreferencesDialogNew.class);
        // The globe's part count before any change is the baseline for the graticule checks below.
        vtkPropAssembly globe = ((gov.priretec.pmel.geoviz.GeoData) field(app, "earth")).getPropAssembly();
        int parts = onEdt(() -> globe.GetParts().GetNumberOfItems());
        double ve = d.getVerticalExageration();

        // Africa's outline file is read from the data directory: two segments
        JCheckBox africaBox = field(d, "jCheckBoxAfrica");
        onEdt(() -> africaBox.doClick());
        assertEquals(2, (long) onEdt(() -> linesOfFivePoints(globe.GetParts())));
        // graticules off drops one part of the globe
        JCheckBox grat = field(d, "gratCheckBox");
        onEdt(() -> grat.doClick());
        assertEquals(parts - 1, (int) onEdt(() -> globe.GetParts().GetNumberOfItems()));
        // a ctrl-click that clears the city list keeps the city
        JList cities = field(d, "cityList");
        java.awt.geom.Point2D.Double home = d.getLonLat();
        onEdt(() -> cities.clearSelection());
        assertEquals(home, d.getLonLat());
        setVerticalExageration(d, ve + 10);

        Preferences saved = Preferences.userNodeForPackage(OceanGIS.class);
        // Only the bit with value 8 is tested, so other outline flags in the stored integer do not
        // affect the check.
        assertEquals(8, saved.getInt(PreferencesDialogNew.OUTLINE_KEY, 0) & 8);
        // A delta of 0.0 demands the exact saved double.
        assertEquals(ve + 10, saved.getDouble(PreferencesDialogNew.VERT_EXAG_KEY, 0), 0.0);

        // back as it was, for the other tests of this run
        menu("Edit", "Global Settings");
        // The returned dialog is not used; the steps below keep the d and grat found at the first
        // opening.
        window(PreferencesDialogNew.class);
        onEdt(() -> grat.doClick());
        assertEquals(parts, (int) onEdt(() -> globe.GetParts().GetNumberOfItems()));
        setVerticalExageration(d, ve);
    }

    @Test
    public void dialogsOpenWithoutTheMainWindow() {
        OceanGIS app = start();
        onEdt(() -> new PreferencesDialog().dispose());
        // main is called from the test thread and shows a dialog of its own, separate from the one
        // owned by app.
        PreferencesDialogNew.main(new String[0]);
        until("the dialog of its own", () -> onEdt(() -> alone(app)) != null);
        onEdt(() -> alone(app).dispose());
    }

    private static Window alone(OceanGIS app) {
        for (Window w : Window.getWindows()) {
            // The owner check tells the dialog started by main apart from any dialog the
            // application opened itself.
            if (w instanceof PreferencesDialogNew && w.isShowing() && w.getOwner() != app) {
                return w;
            }
        }
        return null;
    }
}
