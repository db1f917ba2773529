// Stands in for the maker's gov.priretec.pmel.guiswing.SelectDoubleDialog (not served by any
// registry): a modal dialog to pick one value, or a start and an end value, within a range.
package gov.priretec.pmel.guiswing;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.text.DecimalFormat;
import java.text.ParseException;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class SelectDoubleDialog extends JDialog {

    public static final int APPROVE_OPTION = 0;
    private static final int CANCEL_OPTION = 1;
    private static final int STEPS = 1000; // slider positions across the range

    private double min = 0, max = 1, start = 0, end = 1;
    private DecimalFormat format = new DecimalFormat("0.0##");
    private int result = CANCEL_OPTION;
    private final JLabel rangeLabel = new JLabel();
    private final JSlider startSlider = new JSlider(0, STEPS, 0), endSlider = new JSlider(0, STEPS, STEPS);
    private final JTextField startField = new JTextField(8), endField = new JTextField(8);
    private final JPanel endPanel = new JPanel(new GridLayout(0, 1));

    public SelectDoubleDialog() {
        super((Frame) null, true);
        startSlider.addChangeListener(e -> {
            start = toValue(startSlider);
            startField.setText(format.format(start));
        });
        endSlider.addChangeListener(e -> {
            end = toValue(endSlider);
            endField.setText(format.format(end));
        });
        JPanel startPanel = new JPanel(new GridLayout(0, 1));
        startPanel.add(startField);
        startPanel.add(startSlider);
        endPanel.add(endField);
        endPanel.add(endSlider);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> approve());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> setVisible(false));
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        Box panel = Box.createVerticalBox(); // skips the end values while they are hidden
        rangeLabel.setAlignmentX(CENTER_ALIGNMENT);
        panel.add(rangeLabel);
        panel.add(startPanel);
        panel.add(endPanel);
        panel.add(buttonPanel);
        getContentPane().add(panel);
        getRootPane().setDefaultButton(okButton);
        setRange(min, max);
        pack();
    }

    /** Shows the dialog and blocks until it closes: APPROVE_OPTION when closed with OK. */
    public int showDialog() {
        result = CANCEL_OPTION;
        setVisible(true);
        return result;
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
        rangeLabel.setText("Range: " + format.format(min) + " to " + format.format(max));
        setStartValue(start);
        setEndValue(end);
    }

    public void setStartValue(double value) {
        startSlider.setValue(toSlider(value));
        start = value;
        startField.setText(format.format(value));
    }

    public double getStartValue() {
        return start;
    }

    public void setEndValue(double value) {
        endSlider.setValue(toSlider(value));
        end = value;
        endField.setText(format.format(value));
    }

    public double getEndValue() {
        return end;
    }

    /** With one handle only the start value is shown. */
    public void setTwoHandles(boolean twoHandles) {
        endPanel.setVisible(twoHandles);
    }

    /** A java.text.DecimalFormat pattern for the values shown and typed. */
    public void setFormat(String pattern) {
        format = new DecimalFormat(pattern);
        setRange(min, max);
    }

    /** Takes the typed values; a field that cannot be read keeps the dialog open. */
    private void approve() {
        try {
            double s = read(startField, start), e = read(endField, end);
            start = s;
            end = e;
        } catch (ParseException ex) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        result = APPROVE_OPTION;
        setVisible(false);
    }

    /** The field's value; value itself while the field still shows it unchanged. */
    private double read(JTextField field, double value) throws ParseException {
        String text = field.getText().trim();
        return text.equals(format.format(value)) ? value : format.parse(text).doubleValue();
    }

    private int toSlider(double value) {
        return (int) Math.round(STEPS * (value - min) / (max - min));
    }

    private double toValue(JSlider slider) {
        return min + (max - min) * slider.getValue() / STEPS;
    }
}
