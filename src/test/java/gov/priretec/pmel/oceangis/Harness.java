/*
 * Starts the OceanGIS application once per JVM and lets tests control it from the test thread the
 * way a user does. start() must run before menu() or tool(), which read the stored window. menu()
 * and tool() post their clicks with invokeLater so a modal dialog cannot block the caller, and the
 * caller then polls with until(), which retries a condition every 100 ms for up to 60 s and then
 * flushes the event queue. onEdt() runs code synchronously on the event thread and returns its
 * value, and the lookup helpers walk the showing windows and GobListManager's slots 0 to 999.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/** Starts OceanGIS once per test JVM through its main(), and drives it the way a user does. */
public final class Harness {
    /**
     * Set once by start() and read by menu() and tool() on the event thread.
     */
    private static OceanGIS app;
    private static File dir;

    private Harness() {
    }

    public static synchronized OceanGIS start() {
        if (app == null) {
            OceanGIS.main(new String[0]);
            // main() may show its window later, so the harness polls for the window before storing
            // it.
            until("the OceanGIS window", () -> showing(OceanGIS.class) != null);
            app = showing(OceanGIS.class);
        }
        return app;
    }

    /**
     * One temporary directory is shared by all tests in the JVM; a failure to create it is
     * rethrown unchecked.
     */
    public static synchronized File dir() {
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("oceangis").toFile();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return dir;
    }

    /** Clicks Menu > Item later on the event thread, so that a modal dialog it opens does not block the test. */
    public static void menu(String menu, String item) {
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < app.getJMenuBar().getMenuCount(); i++) {
                JMenu m = app.getJMenuBar().getMenu(i);
                if (m.getText().equals(menu)) {
                    for (int j = 0; j < m.getItemCount(); j++) {
                        // getItem gives null for entries that are not menu items, such as
                        // separators, so those are skipped.
                        if (m.getItem(j) != null && m.getItem(j).getText().equals(item)) {
                            m.getItem(j).doClick();
                            return;
                        }
                    }
                }
            }
            // This runs on the event thread, so an unknown item raises its exception there rather
            // than in the caller.
            throw new IllegalArgumentException("no menu item " + menu + " > " + item);
        });
    }

    /** Waits for a showing file chooser, selects the file and approves it. */
    public static void choose(File f) {
        until("a file chooser", () -> find(JFileChooser.class) != null);
        onEdt(() -> {
            JFileChooser fc = find(JFileChooser.class);
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
    }

    public static <T extends Window> T window(Class<T> type) {
        // Both the poll and the final lookup read the window list on the event thread.
        until("a " + type.getSimpleName() + " window", () -> onEdt(() -> showing(type)) != null);
        return onEdt(() -> showing(type));
    }

    public static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // invokeAndWait queues behind every earlier event, so events posted before the condition
        // held have finished when until returns.
        onEdt(() -> { });
    }

    /**
     * Returns the object in the highest non-empty slot from 0 to 999, or null when all are empty.
     */
    public static GeoData lastGob() {
        GeoData last = null;
        for (int i = 0; i < 1000; i++) {
            Object o = GobListManager.getInstance().get(i);
            if (o != null) {
                last = (GeoData) o;
            }
        }
        return last;
    }

    public static int gobCount() {
        int n = 0;
        for (int i = 0; i < 1000; i++) {
            if (GobListManager.getInstance().get(i) != null) {
                n++;
            }
        }
        return n;
    }

    /** Opens the object's icon popup, as a right press does, and clicks the item later on the event thread. */
    public static void tool(GeoData gob, String item) {
        SwingUtilities.invokeLater(() -> {
            // Counts the non-empty slots up to the object's own number, minus one, to get its
            // position among the icons; for example, live slots 0, 2 and 5 with number 5 give
            // index 2, the third icon.
            int live = -1;
            for (int i = 0; i <= gob.getGobNum(); i++) {
                if (GobListManager.getInstance().get(i) != null) {
                    live++;
                }
            }
            JButton icon = icons(app).get(live);
            // A button-3 press with the popup-trigger flag set, so the icon's listener opens its
            // popup before the lookup below.
            icon.dispatchEvent(new MouseEvent(icon, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            JPopupMenu popup = find(JPopupMenu.class);
            JMenuItem mi = item(popup, item);
            // The popup is hidden before the click so it does not stay open after the item runs.
            popup.setVisible(false);
            mi.doClick();
        });
    }

    public static void onEdt(Runnable r) {
        onEdt(() -> {
            r.run();
            return null;
        });
    }

    public static <T> T onEdt(Callable<T> c) {
        // invokeAndWait cannot be called from the event thread itself, so on that thread the code
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return c.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        Object[] out = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    out[0] = c.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            // invokeAndWait hands back failures wrapped, and they are rethrown unchecked so
            // callers need no throws clause.
            throw new RuntimeException(e);
        }
        @SuppressWarnings("unchecked")
        T t = (T) out[0];
        return t;
    }

    /** The object icons in the window, in their order: buttons that GobListManager listens to. */
    private static java.util.List<JButton> icons(Container c) {
        java.util.List<JButton> found = new java.util.ArrayList<>();
        for (Component k : c.getComponents()) {
            // Only buttons with the GobListManager singleton among their mouse listeners count;
            // other containers are searched depth first in component order.
            if (k instanceof JButton && java.util.Arrays.asList(k.getMouseListeners()).contains(GobListManager.getInstance())) {
                found.add((JButton) k);
            } else if (k instanceof Container) {
                found.addAll(icons((Container) k));
            }
        }
        return found;
    }

    /**
     * Depth-first search through submenus that returns the first item whose text matches, or null.
     */
    private static JMenuItem item(MenuElement menu, String text) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenuItem && ((JMenuItem) e).getText().equals(text)) {
                return (JMenuItem) e;
            }
            JMenuItem found = item(e, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the first showing window of the type in Window.getWindows() order, or null.
     */
    private static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    /** A showing component of that type in any window. */
    public static <T extends Component> T find(Class<T> type) {
        // Hidden windows are skipped, and the first match found depth first wins.
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                T t = find(w, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static <T extends Component> T find(Component c, Class<T> type) {
        if (type.isInstance(c) && c.isShowing()) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
