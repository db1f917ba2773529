/*
 * Writes a two-line unit-source file, loads it through Insert > Unit Sources and checks that it
 * yields two patch cells and two outline cells. It then clicks the projected centre of the second
 * patch and reads the text of the InfoDialog that opens. Next it drives the object's tools: the
 * two visibility toggles, then the vertical offset and exaggeration picked in a
 * SelectDoubleDialog, and finally Clear Info Dialogs. Each VTK or Swing value is read through
 * Harness.onEdt, and each effect of a tool is polled with Harness.until.
 */
package gov.priretec.pmel.oceangis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.priretec.pmel.guiswing.InfoDialog;
import gov.priretec.pmel.guiswing.SelectDoubleDialog;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JTextArea;

import org.junit.Test;

/** Insert > Unit Sources: the fault patches and outlines, a click on a patch, and the tools. */
public class UnitSourceReaderTest {

    @Test
    public void patchesShowInfoOnClickAndFollowTheTools() throws Exception {
        Harness.start();
        File file = new File(Harness.dir(), "info_sz.dat");
        try (FileWriter w = new FileWriter(file)) {
            w.write("acsz_a1 file acsza1.nc lon 195.0 lat 50.0 strike 270.0 dip 15.0 depth 5.0\n"
                  + "acsz_b2 file acszb2.nc lon 205.0 lat 52.0 strike 250.0 dip 30.0 depth 20.0\n");
        }
        Harness.menu("Insert", "Unit Sources");
        Harness.choose(file);
        Harness.until("the unit sources listed", () -> Harness.lastGob() instanceof UnitSourceReader);
        UnitSourceReader gob = (UnitSourceReader) Harness.lastGob();
        assertEquals(2, (long) Harness.onEdt(() -> gob.polys.GetNumberOfCells()));
        assertEquals(2, (long) Harness.onEdt(() -> gob.lines.GetNumberOfCells()));

        // a left press on the middle of the second patch opens its details
        vtk.vtkCanvas canvas = GobListManager.getInstance().getRenderWindow();
        Harness.onEdt(() -> {
            double[] c = new double[3];
            // Sums points 4 to 7, the second patch's four corners, each divided by 4, so c ends as
            // their centroid.
            for (int i = 4; i < 8; i++)
                for (int k = 0; k < 3; k++) c[k] += gob.points.GetPoint(i)[k] / 4;
            canvas.GetRenderer().SetWorldPoint(c[0], c[1], c[2], 1);
            canvas.GetRenderer().WorldToDisplay();
            double[] d = canvas.GetRenderer().GetDisplayPoint();
            // VTK display y counts up from the bottom and AWT y counts down from the top, so y is
            // flipped: with a height of 400 and a display y of 100, y = 299.
            int x = (int) Math.round(d[0]), y = canvas.getHeight() - 1 - (int) Math.round(d[1]);
            // A press and then a release of button 1 at the same pixel, with a click count of 1.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        });
        InfoDialog info = Harness.window(InfoDialog.class);
        // The text is found as the view of the JScrollPane that is the content pane's first
        // component.
        String text = Harness.onEdt(() -> ((JTextArea) ((javax.swing.JScrollPane) info.getContentPane()
                .getComponent(0)).getViewport().getView()).getText());
        // the depth read from the file, not the lower edge of the dipping patch
        assertTrue(text, text.contains("Source Name: acsz_b2") && text.contains("Strike: 250 deg")
                && text.contains("Depth: -20 km"));

        Harness.tool(gob, "Toggle source visibility");
        Harness.until("patches hidden", () -> Harness.onEdt(() -> gob.pActor.GetVisibility()) == 0);
        Harness.tool(gob, "Toggle outline visibility");
        Harness.until("outlines hidden", () -> Harness.onEdt(() -> gob.oActor.GetVisibility()) == 0);

        // heights are (depth + offset) * exaggeration, in km (points are floats)
        double ve = GobListManager.getInstance().getPrefs().getVerticalExageration();
        double h0 = Harness.onEdt(() -> gob.XYZToLonLatHeight(gob.points.GetPoint(0))[2]);
        Harness.tool(gob, "Set Vertical Offset");
        pick(10);
        // Because heights are (depth + offset) * ve, an offset of 10 adds 10 * ve to h0; the 1e-2
        // tolerance allows for points stored as floats.
        Harness.until("offset applied", () -> Math.abs(height(gob) - (h0 + 10 * ve)) < 1e-2);
        Harness.tool(gob, "Set Vertical Exaggeration");
        pick(2);
        // The offset stays and ve is replaced by 2. With h0 = -5 and ve = 1, the height is 5 after
        // the offset, then (-5 + 10) * 2 = 10.
        Harness.until("exaggeration applied", () -> Math.abs(height(gob) - (h0 / ve + 10) * 2) < 1e-2);
        // asking for the tools again leaves the point-to-height conversion as it was
        double h = height(gob);
        Harness.onEdt(() -> gob.queryTools());
        // The tolerance is 1e-9 because calling queryTools again must not change the height at
        // all.
        assertEquals(h, height(gob), 1e-9);

        Harness.tool(gob, "Clear Info Dialogs");
        // Polls until the dialog opened by the click is no longer showing.
        Harness.until("info dialog closed", () -> !Harness.onEdt(() -> info.isShowing()));
    }

    /**
     * Sets the start value and presses the dialog's default button, which stands in for a user
     * typing the value and confirming.
     */
    private static void pick(double value) {
        SelectDoubleDialog dialog = Harness.window(SelectDoubleDialog.class);
        Harness.onEdt(() -> {
            dialog.setStartValue(value);
            dialog.getRootPane().getDefaultButton().doClick();
        });
    }

    /**
     * Gives the height of point 0 in km, as the third element of XYZToLonLatHeight.
     */
    private static double height(UnitSourceReader gob) {
        return Harness.onEdt(() -> gob.XYZToLonLatHeight(gob.points.GetPoint(0))[2]);
    }
}
