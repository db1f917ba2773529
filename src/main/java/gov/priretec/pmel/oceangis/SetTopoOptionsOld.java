/*
 * Builds a frame where the user picks a bathymetry source and sets decimation, smoothing, vertical
 * exaggeration and feature angle. The source is either an .etopo file from the preferences data
 * directory or a typed DODS URL, and each numeric option has a slider paired with a formatted text
 * field. Each slider stores its value in a field once a drag settles, and each text field, once
 * committed, moves its slider, so the fields hold the last settled slider values. Pressing Select
 * Region copies those fields into the one SelectTopoRegion built in the constructor, switches the
 * render window to a crosshair, registers that selector for left-button press and release on the
 * interactor, and hides the frame.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.guiswing.EtopoFileFilter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.NumberFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

import vtk.vtkCanvas;
import vtk.vtkRenderWindowInteractor;

/** * This frame collects the bathymetry source and the decimation, smoothing,
 * vertical exageration and feature angle options, hands them to a
 * SelectTopoRegion and then lets the user pick the region with the mouse. */
public class SetTopoOptionsOld extends JFrame implements GeoConstants {
    
    private vtkCanvas renWin = null;    
    /**
     * Taken once in the constructor; the region observers are attached to this interactor when
     * Select Region is pressed.
     */
    private vtkRenderWindowInteractor iren = null;
    
    /**
     * Stored settings, read only when Select Region is pressed. Defaults match the starting slider
     * positions: decimation slider 0 gives 0, and feature slider 600 gives 60.
     */
    private float decimate = 0f;
    private float verticalExageration = 1f;
    private int smoothing = 0;
    private float featureAngle = 60f;
    /**
     * Bare file names without a directory; the data directory is prefixed whenever fileName is
     * built from one.
     */
    private String[] etopoFiles;
    /**
     * Path or URL handed to the selector; stays null when the data directory yields no .etopo
     * files and nothing is typed.
     */
    private String fileName = null;
    
    private PreferencesDialogNew prefsDialog;
    
    /**
     * Created once per frame and reused by every Select Region press, so each press overwrites the
     * settings from the previous one.
     */
    private SelectTopoRegion TopoSelector;
    
    /** Creates new form */
    public SetTopoOptionsOld(vtkCanvas rw, UpdatePositionLabel pl, PreferencesDialogNew pd) {
        renWin = rw;
        iren = renWin.getIren();
        
        // Relocate ourself to be in the middle of the renderer window.
        setLocationRelativeTo(renWin);
        // Must be set before initComponents, which reads the data directory and the vertical
        // exaggeration preference from it.
        prefsDialog = pd;
        TopoSelector = new SelectTopoRegion(renWin, pl);

        initComponents();
    }
     
    private void initComponents() {
        jPanel2 = new JPanel();
        jPanel4 = new JPanel();
        jLabel5 = new JLabel();
        bathyComboBox = new JComboBox<>();

        jLabel6 = new JLabel();
        dodsTextField = new JTextField();
        jPanel1 = new JPanel();
        deciLabel = new JLabel();
        deciSlider = new JSlider();

        // setup etopoFiles array
        etopoFiles = new String[0]; // load with something in case no .etopo files - needed for JComboBox
        // only want etopo files - not searching subdirectories
        FilenameFilter etopoFilter = new EtopoFileFilter(); 
        // File.list returns null when the path is not a readable directory, which leaves the empty
        // array and a null fileName.
        File dataDir = new File(prefsDialog.getDataDir());
        if (dataDir.list(etopoFilter) != null) { 
            etopoFiles = dataDir.list(etopoFilter); 
        }
        // will take very first .etopo file found if any found
        if (etopoFiles.length > 0)
            fileName = prefsDialog.getDataDir() + File.separator + etopoFiles[0];

        NumberFormat fmt = NumberFormat.getNumberInstance();
        // At least one fraction digit, so a committed whole value is shown as 0.0 rather than 0.
        fmt.setMinimumFractionDigits(1); 
            
        // The formatter rejects committed values outside 0..100; this one instance is shared by
        // the decimation and smoothing fields.
        NumberFormatter formatterZeroToHundred = new NumberFormatter(fmt);
        formatterZeroToHundred.setMinimum(new Float(0f));
        formatterZeroToHundred.setMaximum(new Float(100f));

        // Range 0..200, shared by the vertical exaggeration and feature angle fields.
        NumberFormatter formatterZeroToTwoHundred = new NumberFormatter(fmt);
        formatterZeroToTwoHundred.setMinimum(new Float(0f));
        formatterZeroToTwoHundred.setMaximum(new Float(200f));

        deciTextField = new JFormattedTextField(formatterZeroToHundred);
        smoothLabel = new JLabel();
        smoothSlider = new JSlider();
        smoothTextField = new JFormattedTextField(formatterZeroToHundred);
        vExagLabel = new JLabel();
        vExagSlider = new JSlider();
        vExagTextField = new JFormattedTextField(formatterZeroToTwoHundred);
        featureLabel = new JLabel();
        featureSlider = new JSlider();
        featureTextField = new JFormattedTextField(formatterZeroToTwoHundred);
        jPanel3 = new JPanel();
        selectRegionButton = new JButton();

        setTitle("Add ETOPO Bathymetry");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // A no-argument GridLayout places the source panel and the options panel side by side in
        // one row.
        jPanel2.setLayout(new GridLayout());

        jPanel2.setPreferredSize(new Dimension(500, 100));
        // Four rows in one column: label, combo box, label, URL field.
        jPanel4.setLayout(new GridLayout(4, 0));

        jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel5.setText("Select Local Data:");
        jPanel4.add(jLabel5);

        // A DefaultComboBoxModel built from a non-empty array starts with its first entry
        // selected, which matches the default fileName set above; the listener is added
        // afterwards, so only later selections call it.
        bathyComboBox.setModel(new DefaultComboBoxModel<>(etopoFiles));
        bathyComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bathyComboBoxActionPerformed(evt);
            }
        });

        jPanel4.add(bathyComboBox);

        jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel6.setText("or enter DODS URL:");
        jPanel4.add(jLabel6);

        // Showing this URL does not change fileName; only pressing Enter in the field fires its
        // action listener and adopts the text.
        dodsTextField.setText("dods://ferret.pmel.priretec.gov/cgi-bin/nph-dods/data/PMEL/smith_sandwell_topo_v8_2.nc");
        dodsTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dodsTextFieldActionPerformed(evt);
            }
        });

        jPanel4.add(dodsTextField);

        jPanel2.add(jPanel4);

        jPanel1.setLayout(new GridBagLayout());

        deciLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        deciLabel.setText("Decimation (%)");
        // Column 0 holds labels, column 1 sliders and column 2 text fields; rows 0 to 3 are
        // decimation, smoothing, vertical exaggeration and feature angle.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;

        jPanel1.add(deciLabel, gridBagConstraints1);

        // Slider units are tenths, so 0..1000 maps to 0.0..100.0 percent.
        deciSlider.setMaximum(1000);
        deciSlider.setMinorTickSpacing(10);
        deciSlider.setValue(0);
        deciSlider.setMinimumSize(new Dimension(76, 16));
        deciSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                deciSliderStateChanged(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;

        jPanel1.add(deciSlider, gridBagConstraints1);

        deciTextField.setHorizontalAlignment(SwingConstants.CENTER);
        deciTextField.setText("0.0");
        deciTextField.setMinimumSize(new Dimension(36, 14));
        deciTextField.setPreferredSize(new Dimension(10, 25));
        deciTextField.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                deciTextFieldPropertyChange(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;

        jPanel1.add(deciTextField, gridBagConstraints1);

        smoothLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        smoothLabel.setText("Smoothing");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;

        jPanel1.add(smoothLabel, gridBagConstraints1);

        // Smoothing keeps JSlider's default 0..100 range and is stored without scaling.
        smoothSlider.setValue(0);
        smoothSlider.setMinimumSize(new Dimension(76, 16));
        smoothSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                smoothSliderStateChanged(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;

        jPanel1.add(smoothSlider, gridBagConstraints1);

        smoothTextField.setHorizontalAlignment(SwingConstants.CENTER);
        smoothTextField.setText("0");
        smoothTextField.setMinimumSize(new Dimension(36, 14));
        smoothTextField.setPreferredSize(new Dimension(4, 5));
        smoothTextField.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                smoothTextFieldPropertyChange(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 1;

        jPanel1.add(smoothTextField, gridBagConstraints1);

        vExagLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        vExagLabel.setText("Vertical Exag.");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;

        jPanel1.add(vExagLabel, gridBagConstraints1);

        // Field, slider and text all start from the preference; for example, a preference of 2.5
        // gives slider value 25 and text 2.5.
        verticalExageration = (float) prefsDialog.getVerticalExageration();
        // Tenths again: 0..2000 maps to 0.0..200.0, the same range as this field's formatter.
        vExagSlider.setMaximum(2000);
        vExagSlider.setValue((int) Math.round(prefsDialog.getVerticalExageration() * 10));
        vExagSlider.setMinimumSize(new Dimension(76, 16));
        vExagSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                vExagSliderStateChanged(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;

        jPanel1.add(vExagSlider, gridBagConstraints1);

        vExagTextField.setHorizontalAlignment(SwingConstants.CENTER);
        vExagTextField.setText(String.valueOf(prefsDialog.getVerticalExageration()));
        vExagTextField.setMinimumSize(new Dimension(36, 14));
        vExagTextField.setPreferredSize(new Dimension(4, 5));
        vExagTextField.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                vExagTextFieldPropertyChange(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 2;

        jPanel1.add(vExagTextField, gridBagConstraints1);

        featureLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        featureLabel.setText("Feature Angle");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;

        jPanel1.add(featureLabel, gridBagConstraints1);

        // Tenths of a degree: 0..1200 maps to 0.0..120.0, and 600 matches the 60 default of
        // featureAngle.
        featureSlider.setMaximum(1200);
        featureSlider.setValue(600);
        featureSlider.setMinimumSize(new Dimension(76, 16));
        featureSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                featureSliderStateChanged(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;

        jPanel1.add(featureSlider, gridBagConstraints1);

        featureTextField.setHorizontalAlignment(SwingConstants.CENTER);
        featureTextField.setText("60.0");
        featureTextField.setMinimumSize(new Dimension(36, 14));
        featureTextField.setPreferredSize(new Dimension(4, 5));
        featureTextField.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                featureTextFieldPropertyChange(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 3;

        jPanel1.add(featureTextField, gridBagConstraints1);

        jPanel2.add(jPanel1);

        getContentPane().add(jPanel2, BorderLayout.CENTER);

        selectRegionButton.setText("Select Region");
        selectRegionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectRegionButtonActionPerformed(evt);
            }
        });

        jPanel3.add(selectRegionButton);

        getContentPane().add(jPanel3, BorderLayout.SOUTH);

        // Sizes the frame from its panels, including the 500x100 preferred size of the top panel.
        pack();
    }
    
    
    /**
     * The text follows the knob, and the value is stored once the drag ends.
     * Slider value 125 is stored as 12.5. setText on a formatted field does not commit a value, so
     * this does not trigger the text field's value listener and loop back into the slider.
     */
    private void deciSliderStateChanged(ChangeEvent evt) {
        JSlider source = (JSlider) evt.getSource();
        int deci = source.getValue();
        // While the knob is dragged, getValueIsAdjusting is true and only the text changes. A
        // programmatic setValue from the text field arrives with it false, so a typed commit is
        // stored as well.
        if (!source.getValueIsAdjusting()) {
            decimate = deci/10f;
        }
        deciTextField.setText(String.valueOf(deci/10f));
    }
    
    private void deciTextFieldPropertyChange(PropertyChangeEvent evt) {
        // Only committed edits fire a "value" change. intValue drops the fraction before scaling,
        // so committing 12.5 moves the slider to 120, and the slider listener then stores 12.0 and
        // shows 12.0.
        if ("value".equals(evt.getPropertyName())) {
            Number val = (Number) evt.getNewValue();
            if (val != null) {
                deciSlider.setValue(val.intValue()*10);
            }                    
        }
    }
    
    /**
     * Same settle-then-store pattern as decimation, but the slider value is the smoothing value
     * itself.
     */
    private void smoothSliderStateChanged(ChangeEvent evt) {
        JSlider source = (JSlider) evt.getSource();
        int smooth = source.getValue();
        if (!source.getValueIsAdjusting()) {
            smoothing = smooth;
        }
        smoothTextField.setText(String.valueOf(smooth));
    }
    
    private void smoothTextFieldPropertyChange(PropertyChangeEvent evt) {
        if ("value".equals(evt.getPropertyName())) {
            Number val = (Number) evt.getNewValue();
            if (val != null) {
                // No scaling here: a committed 7 sets the slider to 7, which stores smoothing 7.
                smoothSlider.setValue(val.intValue());
            }                    
        }
    }
    
    private void vExagSliderStateChanged(ChangeEvent evt) {
        JSlider source = (JSlider) evt.getSource();
        int vExag = source.getValue();
        if (!source.getValueIsAdjusting()) {
            // For example, releasing the knob at 35 stores a vertical exaggeration of 3.5.
            verticalExageration = vExag/10f;
        }
        vExagTextField.setText(String.valueOf(vExag/10f));
    }
    
    private void vExagTextFieldPropertyChange(PropertyChangeEvent evt) {
        if ("value".equals(evt.getPropertyName())) {
            Number val = (Number) evt.getNewValue();
            if (val != null) {
                // As with decimation, the fraction is dropped, so committing 2.5 sets the slider
                // to 20 and stores 2.0.
                vExagSlider.setValue(val.intValue()*10);
            }                    
        }
    }
    
    private void featureSliderStateChanged(ChangeEvent evt) {
        JSlider source = (JSlider) evt.getSource();
        int feat = source.getValue();
        if (!source.getValueIsAdjusting()) {
            // For example, releasing the knob at 455 stores a feature angle of 45.5 degrees.
            featureAngle = feat/10f;
        }
        featureTextField.setText(String.valueOf(feat/10f));
    }
    
    private void featureTextFieldPropertyChange(PropertyChangeEvent evt) {
        if ("value".equals(evt.getPropertyName())) {
            Number val = (Number) evt.getNewValue();
            if (val != null) {
                // The formatter accepts up to 200, but JSlider clamps setValue to its maximum, so
                // committing 150 leaves the slider at 1200 and stores 120.0.
                featureSlider.setValue(val.intValue()*10);
            }                    
        }
    }
    
    private void dodsTextFieldActionPerformed(ActionEvent evt) {
        // Whichever of this field or the combo box acted last decides the data source passed to
        // the selector.
        fileName = dodsTextField.getText();
    }
    
    private void bathyComboBoxActionPerformed(ActionEvent evt) {
        JComboBox cb = (JComboBox) evt.getSource();
        // Rebuilds the full path from the preferences' current data directory on each selection.
        fileName = prefsDialog.getDataDir() + File.separator + (String)cb.getSelectedItem();
    }
    
    private void selectRegionButtonActionPerformed(ActionEvent evt) {
        // All settings are pushed before the mouse observers are attached, so the selector already
        // holds them when the first click arrives.
        TopoSelector.setDecimation(decimate);
        TopoSelector.setVerticalExageration(verticalExageration);
        TopoSelector.setSmoothing(smoothing);
        TopoSelector.setFeatureAngle(featureAngle);
        TopoSelector.setDataSource(fileName);  // sets the filename
        // Have the selector listen for left mouse clicks.
        renWin.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        
        // Redraws the scene through the canvas's renderer before region picking begins.
        renWin.GetRenderer().Render();
        
        // AddObserver returns a tag for each registration, and both tags are handed to the
        // selector. Each press of the button registers a new pair of observers on the interactor.
        TopoSelector.setStart(iren.AddObserver("LeftButtonPressEvent", TopoSelector, "startRegion"));
        TopoSelector.setEnd(iren.AddObserver("LeftButtonReleaseEvent", TopoSelector, "endRegion"));

        // The frame is hidden rather than disposed, so its widgets and stored settings remain for
        // the next time it is shown.
        hide();
    }
    
    private void exitForm(WindowEvent evt) {
        // Closing the window only hides it, keeping the current settings; nothing is sent to the
        // selector.
        hide();
    }
    
   // Variable declarations - do not modify
    private JComboBox bathyComboBox;
    private JLabel deciLabel;
    private JSlider deciSlider;
    /**
     * Typed text reaches the slider only once the formatter commits it within range; setText calls
     * from the slider listener never commit.
     */
    private JFormattedTextField deciTextField;
    /**
     * A plain JTextField, so the URL is not checked in any way before it becomes fileName.
     */
    private JTextField dodsTextField;

    private JLabel featureLabel;
    private JSlider featureSlider;
    private JFormattedTextField featureTextField;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JButton selectRegionButton;
    private JLabel smoothLabel;
    private JSlider smoothSlider;
    private JFormattedTextField smoothTextField;
    private JLabel vExagLabel;
    private JSlider vExagSlider;
    private JFormattedTextField vExagTextField;
    // End of variables declaration

}
