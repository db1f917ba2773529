/*
 * Collects a topography data source and four numeric settings, then hands them to a
 * SelectTopoRegion and arms mouse observers on the VTK canvas so the user can drag out a region.
 * The source is a local file from the preferences data directory or an OpenDAP URL, and whichever
 * control acted last sets fileName. Each setting is a slider linked both ways to a formatted text
 * field: typing a committed value moves the slider, and moving the slider rewrites the text. The
 * stored setting changes only when a slider is not being dragged. Select Region pushes the stored
 * values to the selector and disposes the window, while Cancel only hides it.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.guiswing.EtopoFileFilter;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.text.NumberFormatter;

import vtk.vtkCanvas;
import vtk.vtkRenderWindowInteractor;

/** Implement the non-oo special decimation options for dealing with
 fairly large segments of topography from either URL or local storage.
 */
public class SetTopoOptions extends JFrame implements GeoConstants {
/**
 * Supplies the data directory, the starting slider exaggeration and the window's placement; it is
 * set in the constructor before initComponents reads it.
 */
private PreferencesDialogNew prefsDialog;
private vtkCanvas renWin = null;
/**
 * Taken from the canvas; Select Region attaches the press and release observers to it.
 */
private vtkRenderWindowInteractor iren = null;
/**
 * Decimation in whole percent from 0 to 100, written from the slider's value divided by ten.
 */
private float decimate = (float) 0.;
/**
 * Starts from the preferences held by GobListManager, while the exaggeration slider and text start
 * from prefsDialog; until a slider change arrives, this starting value is what Select Region
 * passes on.
 */
private float verticalExageration =
	(float) GobListManager.getInstance().getPrefs().getVerticalExageration();
/**
 * Taken straight from its slider with no scaling, so it spans that slider's default range of 0 to
 * 100.
 */
private int smoothing = 0;
/**
 * 90 degrees matches the feature slider's starting value of 900 and the text "90".
 */
private float featureAngle = (float) 90.;
/**
 * Either a local path built from the data directory or an OpenDAP URL, overwritten by whichever
 * control acted last; it stays null if no local files are found and nothing else is chosen.
 */
private String fileName = null;
private SelectTopoRegion TopoSelector;
/**
 * An empty array rather than null, so the length check and the combo model in initComponents still
 * work when the directory can't be listed.
 */
private String[] etopoFiles = new String[0];
/**
 * Offered in the URL combo box; picking one copies it into fileName and into the text field.
 */
private String[] suggestURL = {
		"dods://ferret.pmel.priretec.gov/cgi-bin/nph-dods/data/PMEL/smith_sandwell_topo_v8_2.nc",
		"dods://ferret.pmel.priretec.gov/cgi-bin/nph-dods/data/alh/etopo05.cdf",
		"dods://ferret.pmel.priretec.gov/cgi-bin/nph-dods/data/alh/etopo20.cdf",
		"dods://ferret.pmel.priretec.gov/cgi-bin/nph-dods/data/alh/etopo60.cdf"};
/**
 * Shared by both formatters, so all four text fields format values as whole numbers.
 */
private NumberFormat numberFormat;
private NumberFormatter formatter;
private NumberFormatter formatter2;

/** Creates new form SetTopoOptions */
public SetTopoOptions(vtkCanvas rw, UpdatePositionLabel pl, PreferencesDialogNew pd) {
	renWin = rw;
	iren = renWin.getIren();
	prefsDialog = pd;
	Rectangle bounds = pd.getBounds();
	// Placed relative to the preferences dialog: x is 100 pixels left of its left edge and y is
	// half its height, so a dialog at x 400 with height 600 puts this window at (300, 300).
	setLocation(bounds.x - 100, bounds.height/2);
	// Created now, but it receives its settings and data source only when Select Region is
	// pressed.
	TopoSelector = new SelectTopoRegion(renWin,pl);
	numberFormat = NumberFormat.getNumberInstance();
	// Show no fractional digits
	numberFormat.setMaximumFractionDigits(0);
	formatter = new NumberFormatter(numberFormat);
	// Values outside 0..100 are not committed by the formatter. This limit is shared by the
	// decimation and smoothing fields.
	formatter.setMinimum(new Float(0.));
	formatter.setMaximum(new Float(100.));
	formatter2 = new NumberFormatter(numberFormat);
	formatter2.setMinimum(new Float(0.));
	// This separate formatter allows the vertical exaggeration field to go up to 1000, the
	// slider's maximum divided by 10, and the feature angle field past 100 to its slider's 120.
	formatter2.setMaximum(new Float(1000.));
	// Runs last because it reads prefsDialog and the formatters built above.
	initComponents();
}

/** This method is called from within the constructor to
 * initialize the form.
 */
private void initComponents() {//GEN-BEGIN:initComponents
	jPanel1 = new javax.swing.JPanel();
	jPanel3 = new javax.swing.JPanel();
	jPanel4 = new javax.swing.JPanel();
	jLabel1 = new javax.swing.JLabel();
	jComboBox1 = new javax.swing.JComboBox();
	jLabel2 = new javax.swing.JLabel();
	openDAPComboBox = new javax.swing.JComboBox();
	// The combo box shows the first suggestion, but fileName changes only when an action fires on
	// it.
	openDAPComboBox.setModel( new javax.swing.DefaultComboBoxModel(suggestURL) );
	openDAPTextField = new javax.swing.JTextField();
	jPanel5 = new javax.swing.JPanel();
	deciLabel = new javax.swing.JLabel();
	deciSlider = new javax.swing.JSlider();
	deciTextField = new javax.swing.JFormattedTextField(formatter);
	smoothLabel = new javax.swing.JLabel();
	smoothSlider = new javax.swing.JSlider();
	smoothTextField = new javax.swing.JFormattedTextField(formatter);
	vExagLabel = new javax.swing.JLabel();
	vExagSlider = new javax.swing.JSlider();
	vExagTextField = new javax.swing.JFormattedTextField(formatter2);
	featureLabel = new javax.swing.JLabel();
	featureSlider = new javax.swing.JSlider();
	featureTextField = new javax.swing.JFormattedTextField(formatter2);
	jPanel2 = new javax.swing.JPanel();
	jButton1 = new javax.swing.JButton();
	jButton2 = new javax.swing.JButton();

	setTitle("Add ETOPO Bathymetry");
	jPanel1.setLayout(new java.awt.BorderLayout());

	jPanel3.setLayout(new java.awt.GridBagLayout());

	jPanel3.setBorder(new javax.swing.border.EtchedBorder());
	jPanel4.setLayout(new java.awt.GridBagLayout());

	jLabel1.setFont(new java.awt.Font("Dialog", 0, 14));
	jLabel1.setText("Select Local Data:");
	java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.insets = new java.awt.Insets(3, 0, 3, 0);
	jPanel4.add(jLabel1, gridBagConstraints1);

	EtopoFileFilter filter = new EtopoFileFilter();
	File dir = new File(prefsDialog.getDataDir());
	// File.list gives null when the directory is missing or can't be read; the result is kept only
	// when it is non-null, so etopoFiles otherwise stays empty.
	if( dir.list(filter) != null ) {
		etopoFiles = dir.list(filter);
	}
	// Preselects the first local file so Select Region has a source even if the combo box is never
	// touched; with no files, fileName stays null.
	if( etopoFiles.length > 0 ) {
		fileName = prefsDialog.getDataDir() + File.separator + etopoFiles[0];
	}
	jComboBox1.setModel( new javax.swing.DefaultComboBoxModel(etopoFiles) );
	jComboBox1.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent evt) {
			jComboBox1ActionPerformed(evt);
		}
	}
	);
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 1;
	jPanel4.add(jComboBox1, gridBagConstraints1);

	jLabel2.setFont(new java.awt.Font("Dialog", 0, 14));
	jLabel2.setText("or enter OpenDAP URL:");
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 2;
	gridBagConstraints1.insets = new java.awt.Insets(3, 0, 3, 0);
	jPanel4.add(jLabel2, gridBagConstraints1);

	openDAPComboBox.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent evt) {
			openDAPComboBoxActionPerformed(evt);
		}
	}
	);
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 3;
	jPanel4.add(openDAPComboBox, gridBagConstraints1);

	openDAPTextField.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent evt) {
			openDAPTextFieldActionPerformed(evt);
		}
	}
	);
	// Typing a URL chooses it as well, without Enter.
	openDAPTextField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
		public void insertUpdate(javax.swing.event.DocumentEvent evt) {
			// A setText from the URL combo can fire a remove and then an insert, so fileName may
			// briefly hold the emptied text before ending on the new URL.
			openDAPTextFieldActionPerformed(null);
		}
		public void removeUpdate(javax.swing.event.DocumentEvent evt) {
			openDAPTextFieldActionPerformed(null);
		}
		// Attribute changes leave the text as it is, so they are ignored.
		public void changedUpdate(javax.swing.event.DocumentEvent evt) {
		}
	}
	);
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 4;
	gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = new java.awt.Insets(4, 0, 8, 0);
	jPanel4.add(openDAPTextField, gridBagConstraints1);

	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = new java.awt.Insets(4, 10, 4, 10);
	jPanel3.add(jPanel4, gridBagConstraints1);

	jPanel5.setLayout(new java.awt.GridBagLayout());

	deciLabel.setFont(new java.awt.Font("Dialog", 0, 12));
	deciLabel.setText("Decimation (%)");
	jPanel5.add(deciLabel, new java.awt.GridBagConstraints());

	// Ten slider steps per percent, so 0 to 1000 maps to the 0 to 100 shown in the text field.
	deciSlider.setMaximum(1000);
	deciSlider.setMinorTickSpacing(10);
	deciSlider.setValue(0);
	deciSlider.addChangeListener(new javax.swing.event.ChangeListener() {
		public void stateChanged(javax.swing.event.ChangeEvent evt) {
			deciSliderStateChanged(evt);
		}
	}
	);
	jPanel5.add(deciSlider, new java.awt.GridBagConstraints());

	deciTextField.setColumns(4);
	deciTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
	deciTextField.setText("0");
	deciTextField.setMinimumSize(new java.awt.Dimension(36, 14));
	deciTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
		public void propertyChange(java.beans.PropertyChangeEvent evt) {
			deciTextFieldPropertyChange(evt);
		}
	}
	);
	jPanel5.add(deciTextField, new java.awt.GridBagConstraints());

	smoothLabel.setFont(new java.awt.Font("Dialog", 0, 12));
	smoothLabel.setText("Smoothing");
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 1;
	jPanel5.add(smoothLabel, gridBagConstraints1);

	// Left at JSlider's default range of 0 to 100, which matches the shared formatter's limits; no
	// scaling is applied.
	smoothSlider.setValue(0);
	smoothSlider.addChangeListener(new javax.swing.event.ChangeListener() {
		public void stateChanged(javax.swing.event.ChangeEvent evt) {
			smoothSliderStateChanged(evt);
		}
	}
	);
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 1;
	jPanel5.add(smoothSlider, gridBagConstraints1);

	smoothTextField.setColumns(4);
	smoothTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
	smoothTextField.setText("0");
	smoothTextField.setMinimumSize(new java.awt.Dimension(36, 14));
	smoothTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
		public void propertyChange(java.beans.PropertyChangeEvent evt) {
			smoothTextFieldPropertyChange(evt);
		}
	}
	);
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 2;
	gridBagConstraints1.gridy = 1;
	jPanel5.add(smoothTextField, gridBagConstraints1);

	vExagLabel.setFont(new java.awt.Font("Dialog", 0, 12));
	vExagLabel.setText("Vertical Exag.");
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 2;
	jPanel5.add(vExagLabel, gridBagConstraints1);

	vExagSlider.setMaximum(10000);
	// The slider holds ten times the exaggeration, rounded, so a preference of 2.7 gives 27; this
	// is set before the listener is added, so no change event reaches verticalExageration here.
	vExagSlider.setValue((int)Math.round(prefsDialog.getVerticalExageration()*10.));
	vExagSlider.addChangeListener(new javax.swing.event.ChangeListener() {
		public void stateChanged(javax.swing.event.ChangeEvent evt) {
			vExagSliderStateChanged(evt);
		}
	}
	);
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 2;
	jPanel5.add(vExagSlider, gridBagConstraints1);

	vExagTextField.setColumns(4);
	vExagTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
	// The text truncates instead of rounding, so the same 2.7 shows "2".
	vExagTextField.setText(String.valueOf((int)prefsDialog.getVerticalExageration()));
	vExagTextField.setMinimumSize(new java.awt.Dimension(36, 14));
	vExagTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
		public void propertyChange(java.beans.PropertyChangeEvent evt) {
			vExagTextFieldPropertyChange(evt);
		}
	}
	);
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 2;
	gridBagConstraints1.gridy = 2;
	jPanel5.add(vExagTextField, gridBagConstraints1);

	featureLabel.setFont(new java.awt.Font("Dialog", 0, 12));
	featureLabel.setText("Feature Angle");
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 3;
	jPanel5.add(featureLabel, gridBagConstraints1);

	// 0 to 1200 maps to 0 to 120 degrees in the text field.
	featureSlider.setMaximum(1200);
	featureSlider.setValue(900);
	featureSlider.addChangeListener(new javax.swing.event.ChangeListener() {
		public void stateChanged(javax.swing.event.ChangeEvent evt) {
			featureSliderStateChanged(evt);
		}
	}
	);
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 1;
	gridBagConstraints1.gridy = 3;
	jPanel5.add(featureSlider, gridBagConstraints1);

	featureTextField.setColumns(4);
	featureTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
	featureTextField.setText("90");
	featureTextField.setMinimumSize(new java.awt.Dimension(36, 14));
	featureTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
		public void propertyChange(java.beans.PropertyChangeEvent evt) {
			featureTextFieldPropertyChange(evt);
		}
	}
	);
	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 2;
	gridBagConstraints1.gridy = 3;
	jPanel5.add(featureTextField, gridBagConstraints1);

	gridBagConstraints1 = new java.awt.GridBagConstraints();
	gridBagConstraints1.gridx = 0;
	gridBagConstraints1.gridy = 1;
	gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
	gridBagConstraints1.insets = new java.awt.Insets(4, 10, 4, 10);
	jPanel3.add(jPanel5, gridBagConstraints1);

	jPanel1.add(jPanel3, java.awt.BorderLayout.CENTER);

	jButton1.setText("Select Region");
	jButton1.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent evt) {
			jButton1ActionPerformed(evt);
		}
	}
	);
	jPanel2.add(jButton1);

	jButton2.setText("Cancel");
	jButton2.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent evt) {
			jButton2ActionPerformed(evt);
		}
	}
	);
	jPanel2.add(jButton2);

	jPanel1.add(jPanel2, java.awt.BorderLayout.SOUTH);

	getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

	pack();
}//GEN-END:initComponents

  private void openDAPTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openDAPTextFieldActionPerformed
	  // This fires when Enter is pressed and as the text is typed.
	  fileName = openDAPTextField.getText();
  }//GEN-LAST:event_openDAPTextFieldActionPerformed

  private void featureTextFieldPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_featureTextFieldPropertyChange
	  // Only a committed value arrives as property "value"; other property changes of the field
	  // are ignored, and a null value leaves the slider where it is.
	  if( "value".equals(evt.getPropertyName()) ) {
		  Number value = (Number) evt.getNewValue();
		  if( value != null ) {
			  // A programmatic setValue is not an adjusting change, so featureSliderStateChanged
			  // stores the value at once: a typed 45 sets the slider to 450 and featureAngle to
			  // 45.0.
			  featureSlider.setValue(value.intValue()*10);
		  }
	  }
  }//GEN-LAST:event_featureTextFieldPropertyChange

  private void featureSliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_featureSliderStateChanged
	  JSlider source = (JSlider) evt.getSource();
	  int feat = source.getValue();
	  // While the knob is being dragged only the text follows; the stored angle updates on
	  // release.
	  if (!source.getValueIsAdjusting()) {
		  // Integer division, so a slider value of 455 stores 45.0.
		  featureAngle = (float) (feat/10);
	  }
	  featureTextField.setText(String.valueOf(feat/10));
  }//GEN-LAST:event_featureSliderStateChanged

  private void vExagTextFieldPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_vExagTextFieldPropertyChange
	  if( "value".equals(evt.getPropertyName()) ) {
		  Number value = (Number) evt.getNewValue();
		  if( value != null ) {
			  // intValue drops any fraction before scaling, so a typed exaggeration moves the
			  // slider in whole steps of ten.
			  vExagSlider.setValue(value.intValue()*10);
		  }
	  }
  }//GEN-LAST:event_vExagTextFieldPropertyChange

  private void vExagSliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_vExagSliderStateChanged
	  JSlider source = (JSlider) evt.getSource();
	  int vExag = source.getValue();
	  if (!source.getValueIsAdjusting()) {
		  // A slider value of 27 stores 2.0 because the tenth is lost, so a fractional
		  // exaggeration from preferences is lost after any slider change.
		  verticalExageration = (float) (vExag/10);
	  }
	  vExagTextField.setText(String.valueOf(vExag/10));
  }//GEN-LAST:event_vExagSliderStateChanged

  private void smoothTextFieldPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_smoothTextFieldPropertyChange
	  if( "value".equals(evt.getPropertyName()) ) {
		  Number value = (Number) evt.getNewValue();
		  if( value != null ) {
			  // No scaling: the smoothing slider and its field use the same units.
			  smoothSlider.setValue(value.intValue());
		  }
	  }
  }//GEN-LAST:event_smoothTextFieldPropertyChange

  private void smoothSliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_smoothSliderStateChanged
	  JSlider source = (JSlider) evt.getSource();
	  int smooth = source.getValue();
	  if (!source.getValueIsAdjusting()) {
		  smoothing = smooth;
	  }
	  smoothTextField.setText(String.valueOf(smooth));
  }//GEN-LAST:event_smoothSliderStateChanged

  private void deciTextFieldPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_deciTextFieldPropertyChange
	  if( "value".equals(evt.getPropertyName()) ) {
		  Number value = (Number) evt.getNewValue();
		  if( value != null ) {
			  // Scaled by ten to the slider's units, so typing 25 sets the slider to 250, which
			  // stores decimate 25.0.
			  deciSlider.setValue(value.intValue()*10);
		  }
	  }
  }//GEN-LAST:event_deciTextFieldPropertyChange

  private void deciSliderStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_deciSliderStateChanged
	  JSlider source = (JSlider) evt.getSource();
	  int deci = source.getValue();
	  if (!source.getValueIsAdjusting()) {
		  // Integer division drops the tenth, so a slider value of 537 stores 53.0. The value is
		  // stored only when the drag ends; the text follows the knob all along.
		  decimate = (float) (deci/10);
	  }
	  deciTextField.setText(String.valueOf(deci/10));
  }//GEN-LAST:event_deciSliderStateChanged

  // Currently using to grab file name
  private void jComboBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
	  JComboBox cb = (JComboBox)evt.getSource();
	  // The combo box lists bare file names, so the data directory is put in front again on each
	  // selection.
	  fileName = prefsDialog.getDataDir()+File.separator+(String)cb.getSelectedItem();

  }//GEN-LAST:event_jComboBox1ActionPerformed

  private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
	  // Only hides the window, keeping it and its settings, while Select Region disposes it.
	  this.setVisible(false);
  }//GEN-LAST:event_jButton2ActionPerformed

  // Automatically update filename as prepared url selected. 
  private void openDAPComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openDAPComboBoxActionPerformed
	  // Setting the text fires the field's document listener, which writes the same URL to
	  // fileName again.
	  fileName = (String)openDAPComboBox.getSelectedItem();
	  openDAPTextField.setText(fileName);
  }//GEN-LAST:event_openDAPComboBoxActionPerformed

  private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
	  // Fill in selector with local parameters
	  TopoSelector.setDecimation(decimate);
	  TopoSelector.setVerticalExageration(verticalExageration);
	  TopoSelector.setSmoothing(smoothing);
	  TopoSelector.setFeatureAngle(featureAngle);
	  // fileName may still be null here if no local file exists and no URL was chosen or typed.
	  TopoSelector.setDataSource(fileName);
	  // Set cursor and wait for click before parsing fileName
	  renWin.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
	  renWin.GetRenderer().Render();
	  // The settings are handed over before the observers are added, so the selector already has
	  // them when the first press arrives. A press calls its startRegion and a release calls its
	  // endRegion. The tags from AddObserver are stored in the selector through setStart and
	  // setEnd.
	  TopoSelector.setStart(iren.AddObserver("LeftButtonPressEvent",TopoSelector,"startRegion"));
	  TopoSelector.setEnd(iren.AddObserver("LeftButtonReleaseEvent",TopoSelector,"endRegion"));
	  // The window goes away at once; region selection continues through the observers on the
	  // canvas.
	  dispose();
  }//GEN-LAST:event_jButton1ActionPerformed
  
  
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JLabel deciLabel;
  /**
   * Each of the four sliders below is paired with the formatted text field after it. Decimation,
   * exaggeration and feature-angle sliders hold ten times the shown value, and smoothing is
   * unscaled.
   */
  private javax.swing.JSlider deciSlider;
  private javax.swing.JFormattedTextField deciTextField;
  private javax.swing.JLabel featureLabel;
  private javax.swing.JSlider featureSlider;
  private javax.swing.JFormattedTextField featureTextField;
  private javax.swing.JButton jButton1;
  private javax.swing.JButton jButton2;
  /**
   * Holds only names from the data directory, not full paths.
   */
  private javax.swing.JComboBox jComboBox1;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JPanel jPanel4;
  private javax.swing.JPanel jPanel5;
  private javax.swing.JComboBox openDAPComboBox;
  /**
   * Its text becomes fileName on every edit as well as on Enter.
   */
  private javax.swing.JTextField openDAPTextField;
  private javax.swing.JLabel smoothLabel;
  private javax.swing.JSlider smoothSlider;
  private javax.swing.JFormattedTextField smoothTextField;
  private javax.swing.JLabel vExagLabel;
  private javax.swing.JSlider vExagSlider;
  private javax.swing.JFormattedTextField vExagTextField;
  // End of variables declaration//GEN-END:variables
  
}
