// Stands in for the maker's gov.priretec.pmel.guiswing.JButtonRepeat (not served by any registry):
// a JButton that repeats its ActionEvent while it is held down.
package gov.priretec.pmel.guiswing;

import java.awt.event.ActionEvent;
import javax.swing.JButton;
import javax.swing.Timer;

public class JButtonRepeat extends JButton {

    private final Timer timer = new Timer(100, e -> {
        if (getModel().isArmed()) {
            fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
        }
    });

    /** After a 400 ms hold, the action repeats every 100 ms until the button is released. */
    public JButtonRepeat() {
        timer.setInitialDelay(400);
        addChangeListener(e -> {
            if (!getModel().isPressed()) timer.stop();
            else if (!timer.isRunning()) timer.start();
        });
    }
}
