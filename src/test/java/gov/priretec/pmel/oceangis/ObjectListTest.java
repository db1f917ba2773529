/*
 * Loads a two-point track through Insert > Sea Lion Path, then works through the new object's icon
 * popup: View Object, Show Info, Toggle Visibility and Delete, each posted by tool() and confirmed
 * with until(). It also checks the icon image written for the object and the globe toggle state
 * after the load and after the delete.
 */
package gov.priretec.pmel.oceangis;

import static gov.priretec.pmel.oceangis.Harness.*;
import static org.junit.Assert.*;

import gov.priretec.pmel.geoviz.GeoData;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The object list: each loaded object's icon and its View Object, Show Info, Ocean Tools and Delete items. */
public class ObjectListTest {

    @Test
    public void iconMenuViewsInformsRunsToolsAndDeletes() throws Exception {
        start();
        File track = new File(dir(), "listed.txt");
        try (FileWriter w = new FileWriter(track)) {
            w.write("10.0 20.0 0\n12.0 22.0 100\n");
        }
        int before = gobCount();
        menu("Insert", "Sea Lion Path");
        choose(track);
        until("the object listed", () -> gobCount() == before + 1);
        GeoData gob = lastGob();
        // The icon image is read from the working directory and named by the object's number.
        assertTrue(new File("img" + gob.getGobNum() + ".png").length() > 0);
        // The first showing toggle button is taken as the globe switch.
        JToggleButton globe = onEdt(() -> find(JToggleButton.class));
        assertFalse("the globe is hidden for the icon snapshot", globe.isSelected());

        // The focal point is zeroed so the move made by View Object can be seen.
        onEdt(() -> GobListManager.getInstance().getRenderWindow().GetRenderer().GetActiveCamera().SetFocalPoint(0, 0, 0));
        tool(gob, "View Object");
        until("the camera on the object", () -> onEdt(() -> GobListManager.getInstance().getRenderWindow()
                .GetRenderer().GetActiveCamera().GetFocalPoint()[0] != 0));

        tool(gob, "Show Info");
        until("the info message", () -> find(JOptionPane.class) != null);
        onEdt(() -> {
            JOptionPane pane = find(JOptionPane.class);
            assertEquals(gob.getInfo(), pane.getMessage());
            SwingUtilities.getWindowAncestor(pane).dispose();
        });

        tool(gob, "Toggle Visibility");
        until("the object hidden", () -> onEdt(() -> gob.getPropAssembly().GetVisibility() == 0));

        tool(gob, "Delete");
        until("the object gone", () -> gobCount() == before);
        // The globe is checked only when this object was the last one listed.
        if (before == 0) {
            assertTrue("the globe is back once the last object goes", onEdt(globe::isSelected));
        }
    }
}
