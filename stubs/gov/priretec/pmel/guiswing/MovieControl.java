// Stands in for the maker's gov.priretec.pmel.guiswing.MovieControl (not served by any registry):
// a dialog that plays, stops and steps an object's time steps 0..n-1.
package gov.priretec.pmel.guiswing;

import gov.priretec.pmel.geoviz.GeoData;
import java.awt.BorderLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;

public class MovieControl extends JDialog {

    private GeoData control;
    private int length = 1;
    private int step = 0;
    private String name = "";
    private final JLabel stepLabel = new JLabel(" ", JLabel.CENTER);
    private final JSlider frameSlider = new JSlider(0, 0, 0);
    private final JButton playButton = new JButton("Play");
    private final Timer timer = new Timer(200, e -> {
        if (!isShowing()) stop(); // closed or disposed: the movie ends
        else showStep((step + 1) % length);
    });

    public MovieControl() {
        setTitle("Movie Control");
        JButton rewindButton = new JButton("|<");
        rewindButton.addActionListener(e -> showStep(0));
        JButton backButton = new JButton("<");
        backButton.addActionListener(e -> showStep((step + length - 1) % length));
        playButton.addActionListener(e -> {
            if (timer.isRunning()) stop();
            else {
                timer.start();
                playButton.setText("Stop");
            }
        });
        JButton forwardButton = new JButton(">");
        forwardButton.addActionListener(e -> showStep((step + 1) % length));
        // The slider shows the step in play; a step picked on it is shown once the drag ends.
        frameSlider.addChangeListener(e -> {
            if (!frameSlider.getValueIsAdjusting() && frameSlider.getValue() != step) showStep(frameSlider.getValue());
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(rewindButton);
        buttonPanel.add(backButton);
        buttonPanel.add(playButton);
        buttonPanel.add(forwardButton);
        getContentPane().add(stepLabel, BorderLayout.NORTH);
        getContentPane().add(frameSlider, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
    }

    /** The object whose setTimeStep the movie calls. */
    public void setControl(GeoData control) {
        this.control = control;
    }

    /** The number of time steps and the name shown above them. */
    public void setLengthAndLabel(int length, String label) {
        this.length = Math.max(length, 1);
        name = label;
        step = Math.min(step, this.length - 1);
        frameSlider.setMaximum(this.length - 1);
        showLabel();
    }

    private void showStep(int i) {
        step = i;
        if (control != null) control.setTimeStep(i);
        frameSlider.setValue(i);
        showLabel();
    }

    private void showLabel() {
        stepLabel.setText(name + ": step " + (step + 1) + " of " + length);
    }

    private void stop() {
        timer.stop();
        playButton.setText("Play");
    }
}
