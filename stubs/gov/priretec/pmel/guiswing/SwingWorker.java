// Stands in for the maker's gov.priretec.pmel.guiswing.SwingWorker (not served by any registry):
// runs construct() on a thread of its own, then finished() on the event dispatch thread.
package gov.priretec.pmel.guiswing;

import javax.swing.SwingUtilities;

public abstract class SwingWorker {

    private final Thread thread = new Thread(() -> {
        construct();
        SwingUtilities.invokeLater(() -> finished());
    });

    /** The work, run on the worker's thread. */
    public abstract Object construct();

    /** Run on the event dispatch thread once construct() has returned. */
    public abstract void finished();

    public void start() {
        thread.start();
    }

    /** Interrupts the worker's thread (wakes it from a sleep or wait). */
    public void interrupt() {
        thread.interrupt();
    }
}
