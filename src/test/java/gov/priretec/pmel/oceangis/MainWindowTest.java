/*
 * Exercises the main OceanGIS window, which the harness starts once for the class. Labels are
 * found by text prefix and tool-panel buttons by action command, each through a recursive search
 * of the window. Button presses and label reads run synchronously on the event thread, while menu
 * clicks are posted and followed by a poll with until(). Several tests first place the camera at
 * the same point with setLonLat, so later label reads can be compared with known strings.
 */
package gov.priretec.pmel.oceangis;

import static gov.priretec.pmel.oceangis.Harness.*;
import static org.junit.Assert.*;

import gov.priretec.pmel.guiswing.JSystemPropertiesDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import vtk.vtkAxesActor;
import vtk.vtkLight;
import vtk.vtkPropCollection;
import vtk.vtkRenderer;

/** The main window: its globe, tool panel, position labels, View, File and Help menus. */
public class MainWindowTest {
    /**
     * Shared by all tests and set once, before any of them, by open().
     */
    private static OceanGIS app;

    @BeforeClass
    public static void open() {
        app = start();
    }

    /**
     * The renderer of the globe canvas, whose props, lights and camera the tests inspect.
     */
    private static vtkRenderer ren() {
        return GobListManager.getInstance().getRenderWindow().GetRenderer();
    }

    private static String label(String prefix) {
        return onEdt(() -> label(app, prefix));
    }

    /**
     * Depth-first search that returns the first label whose text starts with the prefix, or null;
     * a label with null text is skipped.
     */
    private static String label(Container c, String prefix) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel && ((JLabel) k).getText() != null && ((JLabel) k).getText().startsWith(prefix)) {
                return ((JLabel) k).getText();
            }
            if (k instanceof Container && label((Container) k, prefix) != null) {
                return label((Container) k, prefix);
            }
        }
        return null;
    }

    /**
     * doClick runs on the event thread and waits, so label reads after it see the result.
     */
    private static void press(String command) {
        onEdt(() -> button(app, command).doClick());
    }

    /**
     * Depth-first search that returns the first button whose action command equals the argument,
     * or null.
     */
    private static AbstractButton button(Container c, String command) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && command.equals(((AbstractButton) k).getActionCommand())) {
                return (AbstractButton) k;
            }
            if (k instanceof Container && button((Container) k, command) != null) {
                return button((Container) k, command);
            }
        }
        return null;
    }

    @Test
    public void startShowsTheGlobeWithItsOverlays() {
        // Counts the parts of the first prop assembly among the renderer's props, or 0 when there
        // is none.
        int parts = onEdt(() -> {
            vtkPropCollection props = ren().GetViewProps();
            for (int i = 0; i < props.GetNumberOfItems(); i++) {
                if (props.GetItemAsObject(i) instanceof vtk.vtkPropAssembly) {
                    return ((vtk.vtkPropAssembly) props.GetItemAsObject(i)).GetParts().GetNumberOfItems();
                }
            }
            return 0;
        });
        assertTrue("the globe has its sphere and overlays", parts >= 2);
        assertNotNull(label("Latitude: "));
        // a topography globe (any type but 0 and 1) carries no overlays, and the globe comes back
        onEdt(() -> app.createGlobe(2));
        // Puts back the globe type from the preferences.
        onEdt(() -> app.createGlobe(GobListManager.getInstance().getPrefs().getGlobeType()));
    }

    @Test
    public void positionLabelsNameEastAndWest() {
        // A negative longitude shows as its absolute value with W, and a positive latitude with N;
        // latitudes are padded to three integer digits and four decimals, so 47.6 shows as
        // 047.6000.
        onEdt(() -> app.setLonLat(new Point2D.Double(-122.333, 47.6)));
        assertEquals("Longitude: 122.3330 W", label("Longitude"));
        assertEquals("Latitude: 047.6000 N", label("Latitude"));
        // The opposite signs: 139.7 becomes E and -35.0 becomes 035.0000 S.
        onEdt(() -> app.setLonLat(new Point2D.Double(139.7, -35.0)));
        assertEquals("Longitude: 139.7000 E", label("Longitude"));
        assertEquals("Latitude: 035.0000 S", label("Latitude"));
    }

    @Test
    public void toolPanelMovesTheCameraAndHomeBringsItBack() {
        onEdt(() -> app.setLonLat(new Point2D.Double(-122.333, 47.6)));
        // The height after setLonLat is the reference that home must restore.
        String height = label("Height");
        press("zoom in");
        assertNotEquals(height, label("Height"));
        press("left");
        assertNotEquals("Longitude: 122.3330 W", label("Longitude"));
        press("up");
        assertNotEquals("Latitude: 047.6000 N", label("Latitude"));
        press("home");
        // home restores both the height and the longitude set above.
        assertEquals(height, label("Height"));
        assertEquals("Longitude: 122.3330 W", label("Longitude"));
    }

    @Test
    public void draggingOrWheelingTheGlobeUpdatesTheLabels() {
        onEdt(() -> app.setLonLat(new Point2D.Double(-122.333, 47.6)));
        String height = label("Height");
        onEdt(() -> {
            Component c = GobListManager.getInstance().getRenderWindow();
            // Presses at the canvas centre, drags 100 pixels right and releases, all dispatched
            // synchronously on the event thread.
            int x = c.getWidth() / 2, y = c.getHeight() / 2, b1 = InputEvent.BUTTON1_DOWN_MASK;
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, b1, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, b1, x + 100, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x + 100, y, 1, false, MouseEvent.BUTTON1));
        });
        assertNotEquals("Longitude: 122.3330 W", label("Longitude"));
        onEdt(() -> {
            Component c = GobListManager.getInstance().getRenderWindow();
            // One unit of wheel rotation, -1, at (10, 10).
            c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
        });
        assertNotEquals(height, label("Height"));
    }

    @Test
    public void viewMenuShowsAxesAndResetsTheCamera() {
        menu("View", "XYZ axes");
        // The menu click is posted, so the axes actor's visibility is polled until it reads 1.
        until("the axes shown", () -> onEdt(() -> {
            vtkPropCollection props = ren().GetViewProps();
            for (int i = 0; i < props.GetNumberOfItems(); i++) {
                if (props.GetItemAsObject(i) instanceof vtkAxesActor) {
                    return ((vtkAxesActor) props.GetItemAsObject(i)).GetVisibility() == 1;
                }
            }
            return false;
        }));
        menu("View", "Stereo Rendering");
        // Clicked twice, so stereo ends as it began.
        menu("View", "Stereo Rendering");
        menu("View", "Reset Clipping Range");
        press("zoom out");
        menu("View", "Reset Camera Viewpoint");
        // After the zoom out, the reset must bring the camera within 1 of 28571 from the origin.
        until("the camera back at 28571 km", () -> onEdt(() -> {
            double[] p = ren().GetActiveCamera().GetPosition();
            return Math.abs(Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]) - 28571.0) < 1.0;
        }));
    }

    @Test
    public void uKeyTurnsTheSceneLight() {
        double[] before = onEdt(() -> sceneLight().GetPosition());
        onEdt(() -> {
            Component canvas = GobListManager.getInstance().getRenderWindow();
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_U, 'u'));
        });
        double[] after = onEdt(() -> sceneLight().GetPosition());
        // Only the y coordinate of the scene light is compared.
        assertNotEquals(before[1], after[1], 1e-6);
    }

    /**
     * The first light in the renderer that reports itself a scene light, or null if none does.
     */
    private static vtkLight sceneLight() {
        vtk.vtkLightCollection lc = ren().GetLights();
        for (int i = 0; i < lc.GetNumberOfItems(); i++) {
            vtkLight l = (vtkLight) lc.GetItemAsObject(i);
            if (l.LightTypeIsSceneLight() == 1) {
                return l;
            }
        }
        return null;
    }

    @Test
    public void saveScreenshotWritesAPngInTheDataDirectory() {
        File shot = new File(GobListManager.getInstance().getPrefs().getDataDir(), "screenshot0.png");
        menu("File", "Save Screenshot ...");
        // File.length() is 0 while the file does not exist, so this waits for the file to appear
        // with content.
        until("the screenshot", () -> shot.length() > 0);
    }

    @Test
    public void helpMenuShowsAboutAndSystemProperties() {
        menu("Help", "About");
        AboutOceanGIS about = window(AboutOceanGIS.class);
        // The About text must start with the HTML heading followed by the version string.
        assertNotNull(label(about.getContentPane(), "<html><h2>OceanGIS</h2>" + OceanGIS.getVersion()));
        onEdt(about::dispose);
        menu("Help", "Sytem Properties");
        // window() waits for the dialog to show, and it is then disposed on the event thread.
        onEdt(window(JSystemPropertiesDialog.class)::dispose);
    }
}
