/*
 * Runs a Swing frame in which the user picks a lon/lat region with a TopoBoundsWidget drawn on a
 * VTK canvas and picks a data source, then builds a BathyTopo surface for that region. The source
 * is either a local ETOPO file from the preferences' data directory or an OpenDAP URL. The widget
 * reports each move through stateChanged, which stores the two corner points and shows them in
 * read-only fields. The combo box either sets fileName or opens the URL dialog kept in fd.
 * Pressing the button passes the source, the corners and fixed options to BathyTopo, refuses
 * regions with more than MAXDATAPOINTS points, and hands a loaded surface to GobListManager before
 * disposing the widget and the frame.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.BathyTopo;
import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.guiswing.EtopoFileFilter;
import gov.priretec.pmel.guiswing.OpenDAPFileDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import vtk.vtkCanvas;

/**
 * Add bathymetry/topography depending on the selected region.
 */
public class SelectTopography extends JFrame implements ChangeListener, GeoConstants {

  // Member variables.
  private vtkCanvas renWin;                 // The VTK canvas we're working on.
  /**
   * Created after initComponents and disposed both by the button handler and by the window-closing
   * listener, so the yellow tabs do not outlive this frame.
   */
  private TopoBoundsWidget topoBoundsWidget;// Box that lets user select topo range.
  /**
   * Set only by stateChanged; its y is the maximum latitude and its x the minimum longitude of the
   * region.
   */
  private Point2D.Double upperLeftLonLat;   // Upper-left corner, as lon/lat.
  /**
   * Its y is the minimum latitude and its x the maximum longitude; with upperLeftLonLat it gives
   * the four values passed to BathyTopo.setRange.
   */
  private Point2D.Double lowerRightLonLat;  // Lower-right corner, as lon/lat.
  /**
   * Also serves as the combo box model; if the data directory can't be listed it keeps only the
   * URL entry, and fileName then stays null until a source is chosen.
   */
  private String[] etopoFiles = {"Enter OpenDAP URL"}; // ETOPO files, then the URL entry.
  /**
   * No code here changes decimate, verticalExageration, smoothing or featureAngle, so each
   * BathyTopo built by this frame gets these starting values.
   */
  private float decimate = (float) 0.0;     // Decimation
  private float verticalExageration = 1;    // Amount to exaggerate the z axis
  private int smoothing = 0;                // Number of smoothing iterations
  private float featureAngle = 60;          // Smoothing feature angle
  private String fileName = null;           // Name of file to use as the data source
 
  /**
   * Holds the id that AddObserver returns, so the same observer can be removed once loading is
   * over.
   */
  private int endRenderObserver;            // Tag for removing event listener.
  private int numDataPoints;                // Number of data points in the selected range.
  /**
   * Non-null means the URL entry is the current data source; picking a local file sets it back to
   * null.
   */
  private OpenDAPFileDialog fd = null;      // The OpenDAP browsing dialog
  private PreferencesDialogNew prefsDialog; // Where we get our preferences.
    
  /** Creates new form SelectTopography */
  public SelectTopography(vtkCanvas canvas, double[] pos, PreferencesDialogNew prefs) {
    renWin = canvas;
    // Position the dialog box relative to the canvas.
    Rectangle bounds = renWin.getBounds(); // Canvas size.
    // getLocationOnScreen requires the canvas to be showing, so this frame can only be built while
    // the canvas is on screen.
    Point loc = renWin.getLocationOnScreen();
    // Offset from the canvas's screen position: a canvas at screen (400,100) of size 800x600 puts
    // the dialog at (250,400).
    this.setLocation(loc.x - 150, loc.y + bounds.height / 2);
    
    prefsDialog = prefs;
    // Get a list of available ETOPO files in the user's data directory.
    EtopoFileFilter filter = new EtopoFileFilter();
    // The filter yields bare file names, which is why both here and in the combo handler
    // getDataDir() and File.separator are put in front of them.
    File dir = new File(prefsDialog.getDataDir());
    // list returns null when the directory doesn't exist or can't be read; the one-entry default
    // array is then kept.
    if (dir.list(filter) != null) {
      // One slot more than the file count: three ETOPO files give four entries, the files at
      // indexes 0 to 2 and the URL entry at 3.
      etopoFiles = new String[dir.list(filter).length + 1];
      for (int i = 0; i < dir.list(filter).length; i++) {
        etopoFiles[i] = dir.list(filter)[i];
      }
      etopoFiles[etopoFiles.length - 1] = "Enter OpenDAP URL"; // Add the option of entering an OpenDAP URL.
    }    
    // The last entry is the URL option, not a file.
    if (etopoFiles.length > 1) fileName = prefsDialog.getDataDir() + File.separator + etopoFiles[0];
    
    // Must run before the widget's first change event below, because stateChanged writes into text
    // fields created here; the combo box model also needs the finished etopoFiles.
    initComponents();
    
    topoBoundsWidget = new TopoBoundsWidget(renWin, pos);
    topoBoundsWidget.addChangeListener(this);
    // Fired once at once so the corner points and fields hold the widget's starting region;
    // without it a button press before any move would find null corners.
    topoBoundsWidget.fireStateChanged();
    
    // Closing the window bypasses the button handler, so the widget is disposed here and the
    // canvas rendered again.
    WindowListener windowListener = new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        topoBoundsWidget.dispose();
        renWin.Render();
      }
    };
    addWindowListener(windowListener);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
    jPanel3 = new JPanel();
    jPanel1 = new JPanel();
    directionsLabel1 = new JLabel();
    maxLatTextField = new JFormattedTextField();
    minLonTextField = new JFormattedTextField();
    maxLonTextField = new JFormattedTextField();
    minLatTextField = new JFormattedTextField();
    jPanel4 = new JPanel();
    directionsLabel2 = new JLabel();
    bathyComboBox = new JComboBox();
    jPanel5 = new JPanel();
    jLabel3 = new JLabel();
    jPanel2 = new JPanel();
    selectButton = new JButton();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setTitle("Add Bathymetry/Topography");
    // jPanel3 fills the center with three stacked panels (region, data source, options), and
    // jPanel2 holds the button at the south edge.
    jPanel3.setLayout(new GridBagLayout());

    jPanel3.setBorder(new EtchedBorder());
    jPanel1.setLayout(new GridBagLayout());

    jPanel1.setBorder(new EtchedBorder());
    directionsLabel1.setText("#1: Set region using yellow tabs");
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridwidth = 2;
    gridBagConstraints1.insets = new Insets(4, 0, 3, 0);
    jPanel1.add(directionsLabel1, gridBagConstraints1);

    // The four fields form a compass: max latitude on row 1 across both columns, min and max
    // longitude side by side on row 2, min latitude on row 3; they are read-only and only
    // stateChanged fills them.
    maxLatTextField.setColumns(9);
    maxLatTextField.setEditable(false);
    maxLatTextField.setHorizontalAlignment(JTextField.CENTER);
    maxLatTextField.setText("0.0");
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.gridwidth = 2;
    jPanel1.add(maxLatTextField, gridBagConstraints1);

    minLonTextField.setColumns(9);
    minLonTextField.setEditable(false);
    minLonTextField.setHorizontalAlignment(JTextField.CENTER);
    minLonTextField.setText("0.0");
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.insets = new Insets(0, 4, 0, 0);
    jPanel1.add(minLonTextField, gridBagConstraints1);

    maxLonTextField.setColumns(9);
    maxLonTextField.setEditable(false);
    maxLonTextField.setHorizontalAlignment(JTextField.CENTER);
    maxLonTextField.setText("0.0");
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.insets = new Insets(0, 0, 0, 4);
    jPanel1.add(maxLonTextField, gridBagConstraints1);

    minLatTextField.setColumns(9);
    minLatTextField.setEditable(false);
    minLatTextField.setHorizontalAlignment(JTextField.CENTER);
    minLatTextField.setText("0.0");
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.gridwidth = 2;
    gridBagConstraints1.insets = new Insets(0, 0, 4, 0);
    jPanel1.add(minLatTextField, gridBagConstraints1);

    jPanel3.add(jPanel1, new GridBagConstraints());

    jPanel4.setLayout(new GridBagLayout());

    jPanel4.setBorder(new EtchedBorder());
    directionsLabel2.setHorizontalAlignment(SwingConstants.LEFT);
    directionsLabel2.setText("#2: Set Data Source");
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.insets = new Insets(0, 0, 0, 82);
    jPanel4.add(directionsLabel2, gridBagConstraints1);

    // The listener is added after the model is set, so filling the model runs no handler and the
    // constructor's default fileName stands until the user picks an entry.
    bathyComboBox.setModel(new DefaultComboBoxModel(etopoFiles));
    bathyComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        bathyComboBoxActionPerformed(evt);
      }
    });

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets(3, 0, 3, 0);
    jPanel4.add(bathyComboBox, gridBagConstraints1);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    jPanel3.add(jPanel4, gridBagConstraints1);

    jPanel5.setLayout(new FlowLayout(FlowLayout.LEFT));

    jPanel5.setBorder(new EtchedBorder());
    jLabel3.setText("#3 Set Options");
    jPanel5.add(jLabel3);

    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    jPanel3.add(jPanel5, gridBagConstraints1);

    getContentPane().add(jPanel3, BorderLayout.CENTER);

    selectButton.setText("Get Selected Region");
    selectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        selectButtonActionPerformed(evt);
      }
    });

    jPanel2.add(selectButton);

    getContentPane().add(jPanel2, BorderLayout.SOUTH);

    pack();
  }

  /**
   * Either opens the OpenDAP dialog, whose URL is read only when the button is pressed, or points
   * fileName at the chosen local file.
   */
  private void bathyComboBoxActionPerformed(ActionEvent evt) {
    JComboBox combo = (JComboBox) evt.getSource();
    String selected = (String) combo.getSelectedItem();
    // The URL entry is recognized by its leading word, not by its position in the list.
    if (selected.startsWith("Enter")) { // User wants to enter an OpenDAP URL.
      // Show the OpenDAP dialog with some suggested URLs.
      String[] suggestedURLs = {
        "dods://ferret.pmel.priretec.gov/cgi-bin/nph-dods/data/PMEL/smith_sandwell_topo_v8_2.nc",
        "dods://ferret.pmel.priretec.gov/cgi-bin/nph-dods/data/alh/etopo05.cdf",
        "dods://ferret.pmel.priretec.gov/cgi-bin/nph-dods/data/alh/etopo20.cdf",
        "dods://ferret.pmel.priretec.gov/cgi-bin/nph-dods/data/alh/etopo60.cdf",
        };
      fd = new OpenDAPFileDialog(suggestedURLs, this);
      fd.setVisible(true);
    } else {
      fileName = prefsDialog.getDataDir() + File.separator + selected;
      fd = null; // a local file chosen after the URL dialog replaces its URL
    }
  }

  /**
   * Builds and loads the surface, then closes the selection on every path: the observer is removed
   * and the widget and frame are disposed whether loading worked or not.
   */
  private void selectButtonActionPerformed(ActionEvent evt) {
    BathyTopo basemap = new BathyTopo();
    // fd is set while the URL entry is the combo box's choice.
    if (fd != null) {
      fileName = fd.getOpenDAPURL();
    }
    basemap.setDataSource(fileName);
    
    // Passes latitudes first (lower-right y, then upper-left y) and longitudes second (upper-left
    // x, then lower-right x); the returned point count is checked before any data is loaded.
    numDataPoints = basemap.setRange(lowerRightLonLat.getY(), upperLeftLonLat.getY(), 
        upperLeftLonLat.getX(), lowerRightLonLat.getX());
    basemap.createNormalsOn();
    basemap.setDecimation(decimate);
	basemap.setVerticalExageration(verticalExageration);
	basemap.setSmoothing(smoothing);
	basemap.setFeatureAngle(featureAngle);
    
    /* Restore the default cursor when the render ends. */
    endRenderObserver = renWin.GetRenderer().AddObserver("EndEvent", this, "changeCursor");
    
    // MAXDATAPOINTS comes from GeoConstants; a count equal to it is still loaded, and only larger
    // counts are refused.
    if (numDataPoints > MAXDATAPOINTS) {
	  showError("Error: exceeded maximum data points\nPlease select a smaller region\nor a lower-resolution data set");
      // Rendering fires the renderer's EndEvent while the observer is still attached, so
      // changeCursor restores the cursor.
      renWin.Render();
    } else {
      boolean loadedOK = basemap.loadData();

      // A successful load is handed to GobListManager; on failure the user is told and the canvas
      // rendered so the cursor is restored.
      if (!loadedOK) {
        showError("Error: Etopo bathymetry file not found");
        renWin.Render();
      } else GobListManager.getInstance().add(basemap);
    }
    // Removed before disposing, so the renderer keeps no observer that calls into this discarded
    // frame.
    renWin.GetRenderer().RemoveObserver(endRenderObserver);
    topoBoundsWidget.dispose();
    // Discard the dialog box now that we are done with it.
    dispose();
  }

  /**
   * Called by name from the renderer's EndEvent observer, so its name and public access must match
   * the string given to AddObserver.
   */
  public void changeCursor() {
    renWin.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
     
  }
 
  /**
   * Carries one message to the event dispatch thread.
   */
  private class ErrorMessageBox implements Runnable {

    private String err;

    ErrorMessageBox(String e) {
      err = e;
    }

    public void run() {
      // A null parent keeps the message independent of this frame, which is disposed right after
      // the message is queued.
      JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * invokeLater returns at once, so callers go on to render and dispose before the message
   * appears.
   */
  public void showError(String err) { // Shown on the event dispatch thread
    ErrorMessageBox myUpdate = new ErrorMessageBox(err);
    SwingUtilities.invokeLater(myUpdate);
  }

  /* This is TopoBoundsWidget moving. */
  public void stateChanged(ChangeEvent evt) {
    // Update the fields.
    TopoBoundsWidget source = (TopoBoundsWidget) evt.getSource();
    // Upper-left (-170, 60) shows 60 as max latitude and -170 as min longitude; lower-right (-120,
    // 20) shows 20 as min latitude and -120 as max longitude, giving setRange(20, 60, -170, -120)
    // later.
    upperLeftLonLat = source.getUpperLeftLonLat();
    maxLatTextField.setValue(new Double(upperLeftLonLat.getY()));
    minLonTextField.setValue(new Double(upperLeftLonLat.getX()));
    lowerRightLonLat = source.getLowerRightLonLat();
    minLatTextField.setValue(new Double(lowerRightLonLat.getY()));
    maxLonTextField.setValue(new Double(lowerRightLonLat.getX()));
  }
  // GUI declarations
  private JComboBox bathyComboBox;
  private JLabel directionsLabel1;
  private JLabel directionsLabel2;
  private JLabel jLabel3;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JPanel jPanel3;
  private JPanel jPanel4;
  private JPanel jPanel5;
  private JFormattedTextField maxLatTextField;
  private JFormattedTextField maxLonTextField;
  private JFormattedTextField minLatTextField;
  private JFormattedTextField minLonTextField;
  private JButton selectButton;
}
