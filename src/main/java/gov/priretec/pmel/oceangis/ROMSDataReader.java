/*
 * Lets the user pick a ROMS netCDF output file and a matching grid file, checks each one by its
 * global attributes, and builds the variable rows and the boundary outline once both checks pass.
 * The two open methods each reset their own validity flag, and whichever one finishes second with
 * both flags true calls Create4DVarGUI, so the files may be chosen in either order. Create4DVarGUI
 * adds one ContourGUI row per rank-4 variable and then calls addOutline, which draws the grid's
 * four edges as red walls in the shared VTK window. Playback comes from a Swing timer whose
 * callback is this class's actionPerformed. The timer, frame slider, step buttons and rewind all
 * lead to setTimeStep, which passes the step number to the registered ActionListeners and then
 * re-renders.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.guiswing.LocationFileChooser;
import gov.priretec.pmel.guiswing.SimpleFileFilter;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkCanvas;
import vtk.vtkCellArray;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkSphericalTransform;

/**
 * Implementing ActionListener lets the Swing timer created in the constructor call actionPerformed
 * on this frame; RADIUS_EARTH and D2R, used unqualified in LonLatHeightToXYZ, come from
 * GeoConstants.
 */
public class ROMSDataReader extends JFrame
                            implements ActionListener, GeoConstants {

    /**
     * The preferences dialog and the render window come from the GobListManager singleton. Field
     * initializers run before the constructor body, so both are set by the time the constructor
     * reads them.
     */
    private PreferencesDialogNew prefsDialog = GobListManager.getInstance().getPrefs();
    private vtkCanvas renWin = GobListManager.getInstance().getRenderWindow();
    private vtkActor outlineActor;

    /**
     * Turns (radius, polar angle, azimuth) into Cartesian coordinates for LonLatHeightToXYZ; this
     * one instance is reused for every outline point.
     */
    private vtkSphericalTransform toRectangular = new vtkSphericalTransform();
    /**
     * Read once when the frame is built; later changes arrive only through setVerticalExageration.
     */
    private float verticalExageration =
            (float) GobListManager.getInstance().getPrefs().getVerticalExageration();

    /**
     * Initial text of both path fields, taken from the preferences before initComponents runs.
     */
    private String dataDir;
    private File dataFile;
    private File gridFile;

    /**
     * Both flags must be true before Create4DVarGUI runs. Each open method clears its own flag
     * first, so a failed reselection blocks the rebuild.
     */
    boolean isDataFileValid = false;
    boolean isGridFileValid = false;

    /**
     * nc is the data file and ncg is the grid file; each is replaced when a new file is chosen and
     * handed out by the getters further down.
     */
    private NetcdfFile nc;
    private NetcdfFile ncg;
    private JFileChooser fileChooser;
    private WindowListener l;
    private ImageIcon runIcon;
    private ImageIcon stopIcon;

    /**
     * The timer delay is SLIDER_MAX - value + SLIDER_MIN, so moving the speed slider right plays
     * faster. For example, 1800 gives 202 ms, 2000 gives 2 ms and 2 gives 2000 ms.
     */
    static int SLIDER_MAX = 2000;
    static int SLIDER_MIN = 2;
    /**
     * Starts true, so timer ticks are ignored until the run button is pressed.
     */
    boolean isStopped = true;
    Timer timer = null;
    /**
     * paramIndex is the current time step in 0..paramLen-1. paramLen is the length of the data
     * file's time dimension and stays 0 until a data file passes validation.
     */
    private int paramIndex = 0;
    private int paramLen = 0;
    private int frameSliderIndex = 0;

    /**
     * Holds the ActionListeners that setTimeStep notifies, stored in the class/listener pairs that
     * fireActionPerformed walks.
     */
    protected EventListenerList listenerList =
            new EventListenerList ();

    /**
     * Groups the four edge actors so they can be removed from the renderer as one prop before the
     * outline is rebuilt or the window closes.
     */
    private vtkAssembly outlineAssembly;

    // Variables declaration - do not modify                     
    private javax.swing.JSlider frameSlider;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanelAnimButtons;
    private javax.swing.JPanel jPanelAnimate;
    private javax.swing.JPanel jPanelFiles;
    private javax.swing.JPanel jPanelMain;
    private javax.swing.JPanel jPanelVarList;
    private javax.swing.JPanel jPanelVars;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    private javax.swing.JButton rewindButton;
    private javax.swing.JButton runStopButton;
    private javax.swing.JSlider speedSlider;
    private javax.swing.JButton stepBackButton;
    private javax.swing.JButton stepForwardButton;
    // End of variables declaration                   
    
    /** Creates new form ROMSDataReader */
    public ROMSDataReader() {

        // Must be read before initComponents, which copies dataDir into both path fields.
        dataDir = prefsDialog.getDataDir();

        // The frame is set to DO_NOTHING_ON_CLOSE, so this adapter is the only close path, and
        // closeWin asks for confirmation first.
        l = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWin();
            }
        };
        addWindowListener(l);

        Rectangle bounds = prefsDialog.getBounds();
        // Opens the frame offset from the preferences dialog so it does not cover it.
        setLocation(bounds.x + 250, bounds.y + 150);

        initComponents();

        // These resource paths have no leading slash, so they resolve against this class's
        // package.
        runIcon = new ImageIcon(getClass().getResource("icons/Play24.gif"));
        stopIcon = new ImageIcon(getClass().getResource("icons/Stop24.gif"));
        runStopButton.setIcon(runIcon);
        // The 1000 ms delay only lasts until the slider is set below. The timer must exist before
        // then, because the slider's change handler calls timer.setDelay.
        timer = new Timer(1000, this);

        speedSlider.setMinimum(SLIDER_MIN);
        speedSlider.setMaximum(SLIDER_MAX);
        // A JSlider starts at 50, so this change fires speedSliderStateChanged and sets the timer
        // delay to 202 ms.
        speedSlider.setValue(1800);
        speedSlider.setToolTipText("adjust animation speed");
        // The slider starts at 50, so this change fires frameSliderStateChanged. paramIndex is
        // already 0, so setTimeStep is not called.
        frameSlider.setValue(0);

    }

    /** Builds and lays out the form's components. */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelMain = new javax.swing.JPanel();
        jPanelFiles = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jTextField2 = new javax.swing.JTextField();
        jButton2 = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jPanelVars = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jPanelVarList = new javax.swing.JPanel();
        jPanelAnimate = new javax.swing.JPanel();
        jPanelAnimButtons = new javax.swing.JPanel();
        rewindButton = new javax.swing.JButton();
        stepBackButton = new javax.swing.JButton();
        runStopButton = new javax.swing.JButton();
        stepForwardButton = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        frameSlider = new javax.swing.JSlider();
        jLabel5 = new javax.swing.JLabel();
        speedSlider = new javax.swing.JSlider();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Leaves closing to the WindowAdapter built in the constructor so closeWin can ask first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("ROMS Data Reader");
        setResizable(false);
        jPanelMain.setLayout(new java.awt.GridBagLayout());

        jPanelMain.setBorder(new javax.swing.border.EtchedBorder());
        jPanelFiles.setLayout(new java.awt.GridBagLayout());

        jPanelFiles.setBorder(new javax.swing.border.EtchedBorder());
        jLabel1.setFont(new java.awt.Font("Dialog", 0, 14));
        jLabel1.setText("Set ROMS Data file:");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        // The large right inset widens the first column of the file panel.
        gridBagConstraints1.insets = new java.awt.Insets(2, 4, 0, 300);
        jPanelFiles.add(jLabel1, gridBagConstraints1);

        jTextField1.setText(dataDir);
        jTextField1.setPreferredSize(new java.awt.Dimension(600, 19));
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 4, 0, 0);
        jPanelFiles.add(jTextField1, gridBagConstraints1);

        jButton1.setText("Browse");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 4);
        jPanelFiles.add(jButton1, gridBagConstraints1);

        jLabel2.setFont(new java.awt.Font("Dialog", 0, 14));
        jLabel2.setText("Set ROMS Grid file:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 4, 0, 0);
        jPanelFiles.add(jLabel2, gridBagConstraints1);

        // The grid path field also starts with the data directory from preferences.
        jTextField2.setText(dataDir);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(0, 4, 4, 0);
        jPanelFiles.add(jTextField2, gridBagConstraints1);

        jButton2.setText("Browse");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 4, 4);
        jPanelFiles.add(jButton2, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
        jPanelMain.add(jPanelFiles, gridBagConstraints1);

        jLabel3.setFont(new java.awt.Font("Dialog", 0, 14));
        jLabel3.setText("4-D Variables in Output File:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(4, 3, 0, 0);
        jPanelMain.add(jLabel3, gridBagConstraints1);

        jPanelVars.setLayout(new java.awt.GridBagLayout());

        jPanelVars.setMinimumSize(new java.awt.Dimension(188, 150));
        jPanelVars.setPreferredSize(new java.awt.Dimension(692, 550));
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane1.setMinimumSize(new java.awt.Dimension(692, 100));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(692, 550));
        // One column with any number of rows; Create4DVarGUI adds one ContourGUI per rank-4
        // variable here.
        jPanelVarList.setLayout(new java.awt.GridLayout(0, 1));

        jScrollPane1.setViewportView(jPanelVarList);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        jPanelVars.add(jScrollPane1, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        jPanelMain.add(jPanelVars, gridBagConstraints1);

        jPanelAnimate.setBorder(new javax.swing.border.EtchedBorder());
        rewindButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/Rewind24.gif")));
        rewindButton.setMinimumSize(new java.awt.Dimension(34, 34));
        rewindButton.setPreferredSize(new java.awt.Dimension(34, 34));
        rewindButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rewindButtonActionPerformed(evt);
            }
        });

        jPanelAnimButtons.add(rewindButton);

        stepBackButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/StepBack24.gif")));
        stepBackButton.setMinimumSize(new java.awt.Dimension(34, 34));
        stepBackButton.setPreferredSize(new java.awt.Dimension(34, 34));
        stepBackButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stepBackButtonActionPerformed(evt);
            }
        });

        jPanelAnimButtons.add(stepBackButton);

        runStopButton.setMaximumSize(new java.awt.Dimension(58, 34));
        runStopButton.setMinimumSize(new java.awt.Dimension(34, 34));
        runStopButton.setPreferredSize(new java.awt.Dimension(34, 34));
        runStopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runStopButtonActionPerformed(evt);
            }
        });

        jPanelAnimButtons.add(runStopButton);

        stepForwardButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/StepForward24.gif")));
        stepForwardButton.setMinimumSize(new java.awt.Dimension(34, 34));
        stepForwardButton.setPreferredSize(new java.awt.Dimension(34, 34));
        stepForwardButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stepForwardButtonActionPerformed(evt);
            }
        });

        jPanelAnimButtons.add(stepForwardButton);

        jPanelAnimate.add(jPanelAnimButtons);

        jLabel4.setText("Frame:");
        jPanelAnimate.add(jLabel4);

        // Drags and programmatic setValue calls both reach frameSliderStateChanged, which skips
        // them when the index is unchanged.
        frameSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                frameSliderStateChanged(evt);
            }
        });

        jPanelAnimate.add(frameSlider);

        jLabel5.setText("Speed:");
        jPanelAnimate.add(jLabel5);

        speedSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                speedSliderStateChanged(evt);
            }
        });

        jPanelAnimate.add(speedSlider);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanelMain.add(jPanelAnimate, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.insets = new java.awt.Insets(3, 3, 3, 3);
        getContentPane().add(jPanelMain, gridBagConstraints1);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // The grid chooser starts at the path in the data file field, not the grid field.
        fileChooser = new LocationFileChooser(jTextField1.getText());
        SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] {"nc","cdf"}, "ROMS (netCDF) grid file");
        fileChooser.setFileFilter(fileFilter);
        fileChooser.setLocation(100,500);
        int result = fileChooser.showOpenDialog(this);
        if( result == JFileChooser.APPROVE_OPTION ) {
            gridFile = fileChooser.getSelectedFile();

            try {
                // If the canonical path can't be read, the error is only printed and
                // OpenGridFileAndInquire still runs; there the same call fails again and is
                // reported in a dialog.
                jTextField2.setText(gridFile.getCanonicalPath());
            } catch (IOException e) {
                System.out.println("can't read data file");
                e.printStackTrace();
            }

            OpenGridFileAndInquire();
        }
    }//GEN-LAST:event_jButton2ActionPerformed

    private void speedSliderStateChanged(ChangeEvent evt) {//GEN-FIRST:event_speedSliderStateChanged
        // Skips intermediate values while the knob is dragged, so the delay changes once, on
        // release.
        if(speedSlider.getModel().getValueIsAdjusting())return;
        timer.setDelay(SLIDER_MAX-speedSlider.getValue()+SLIDER_MIN);
    }//GEN-LAST:event_speedSliderStateChanged

    private void frameSliderStateChanged(ChangeEvent evt) {//GEN-FIRST:event_frameSliderStateChanged
        if(frameSlider.getModel().getValueIsAdjusting())return;
        frameSliderIndex = frameSlider.getValue();
        // The step, rewind and timer handlers set paramIndex before moving the slider. The
        // resulting change event then finds the two equal and does not call setTimeStep a second
        // time.
        if(paramIndex != frameSliderIndex) {
            paramIndex = frameSliderIndex;
            setTimeStep(paramIndex);
        }
    }//GEN-LAST:event_frameSliderStateChanged

    private void stepForwardButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_stepForwardButtonActionPerformed
        paramIndex++;
        // Wraps to the first step. For example, with paramLen 12, step 11 becomes 12 and then 0.
        if(paramIndex >= paramLen)paramIndex = 0;
        setTimeStep(paramIndex);
        frameSlider.setValue(paramIndex);
    }//GEN-LAST:event_stepForwardButtonActionPerformed

    private void runStopButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_runStopButtonActionPerformed
        // Reads the current speed slider value when starting so playback uses the latest speed.
        // Stopping sets isStopped as well, so a tick already queued is dropped in actionPerformed.
        if(isStopped) {
            isStopped = false;
            runStopButton.setIcon(stopIcon);
            timer.setDelay(SLIDER_MAX-speedSlider.getValue()+SLIDER_MIN);
            timer.start();
        } else {
            isStopped = true;
            runStopButton.setIcon(runIcon);
            timer.stop();
        }
    }//GEN-LAST:event_runStopButtonActionPerformed

    private void stepBackButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_stepBackButtonActionPerformed
        paramIndex--;
        // Wraps to the last step. For example, with paramLen 12, step 0 becomes -1 and then 11.
        if(paramIndex < 0)paramIndex = paramLen-1;
        setTimeStep(paramIndex);
        frameSlider.setValue(paramIndex);
    }//GEN-LAST:event_stepBackButtonActionPerformed

    private void rewindButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_rewindButtonActionPerformed
        paramIndex = 0;
        setTimeStep(paramIndex);
        frameSlider.setValue(paramIndex);
    }//GEN-LAST:event_rewindButtonActionPerformed

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        fileChooser = new LocationFileChooser(jTextField1.getText());
        SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] {"nc","cdf"}, "ROMS (netCDF) data file");
        fileChooser.setFileFilter(fileFilter);
        fileChooser.setLocation(100,500);
        int result = fileChooser.showOpenDialog(this);
        if( result == JFileChooser.APPROVE_OPTION ) {
            // The selected file is kept in dataFile because OpenDataFileAndInquire reads its path
            // from that field, not from the text field.
            dataFile = fileChooser.getSelectedFile();

            try {
                jTextField1.setText(dataFile.getCanonicalPath());
            } catch (IOException e) {
                System.out.println("can't read data file");
                e.printStackTrace();
            }

            OpenDataFileAndInquire();
        }
    }//GEN-LAST:event_jButton1ActionPerformed


    //____open ROMS data file and read its time axis
    public void OpenDataFileAndInquire() {

        // read from Netcdf data file and check that it is a ROMS output file
        isDataFileValid = false;
        try {
            // Opens the file by its canonical path. An IOException here or while reading
            // attributes is caught below, which also clears the validity flag.
            nc = new NetcdfFile(dataFile.getCanonicalPath());
            Iterator attributeIterator = nc.getGlobalAttributes().iterator();
            while(attributeIterator.hasNext()) {
                Attribute att = (Attribute) attributeIterator.next();
                String attString = att.getStringValue();
                // Any global attribute whose string value starts with "ROMS" marks the file valid.
                // The null check skips attributes that have no string value.
                if(attString != null && attString.startsWith("ROMS")) {
                    isDataFileValid = true;
                }
            }

            if(!isDataFileValid) {
                JOptionPane.showMessageDialog(jPanelVarList,
                        "Selected data file not a ROMS ourput file", "Error", JOptionPane.ERROR_MESSAGE);
                // Returning here skips the combined check at the end, so no rows or outline are
                // built from a rejected file.
                return;
            }
            else {
                // obtain array length along time axis
                paramLen = nc.findDimension("time").getLength();
                frameSlider.setMinimum(0);
                frameSlider.setMaximum(paramLen-1);
                frameSlider.setValue(paramIndex);
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                    "Error reading data file", "Error", JOptionPane.ERROR_MESSAGE);
            System.out.println("Error reading data file: ");
            ex.printStackTrace();
            isDataFileValid = false;
        }
        // The data file and grid file may be chosen in either order; whichever opens second
        // triggers the build.
        if(isDataFileValid && isGridFileValid) {
            Create4DVarGUI();
        }
    }

    //____open ROMS grid file
    public void OpenGridFileAndInquire() {

        // read from Netcdf grid file and check that it is a ROMS grid file
        isGridFileValid = false;
        try {
            ncg = new NetcdfFile(gridFile.getCanonicalPath());
            Iterator attributeIterator = ncg.getGlobalAttributes().iterator();
            while(attributeIterator.hasNext()) {
                Attribute att = (Attribute) attributeIterator.next();
                // A grid file passes on any of three tests: an attribute name starting with
                // "gridid", or a string value starting with "Gridpak" or "ROMS". isString is
                // checked before reading the string value.
                if(att.getName().startsWith("gridid")) {
                    isGridFileValid = true;
                }
                if(att.isString() && att.getStringValue().startsWith("Gridpak")) {
                    isGridFileValid = true;
                }
                if(att.isString() && att.getStringValue().startsWith("ROMS")) {
                    isGridFileValid = true;
                }
            }

            if(!isGridFileValid) {
                JOptionPane.showMessageDialog(jPanelVarList,
                        "Selected grid file not a ROMS grid file", "Error", JOptionPane.ERROR_MESSAGE);
                // Leaves without building, as with a rejected data file.
                return;
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                    "Error reading grid file", "Error", JOptionPane.ERROR_MESSAGE);
            System.out.println("Error reading grid file: ");
            ex.printStackTrace();
            isGridFileValid = false;
        }
        if(isDataFileValid && isGridFileValid) {
            Create4DVarGUI();
        }
    }

    /**
     * Reads its variables from nc and the outline geometry from ncg, so both must have been opened
     * and validated first. It is called from the two open methods once both flags are set.
     */
    public void Create4DVarGUI() {

        // A newly chosen file replaces the rows and the outline of the previous pair.
        jPanelVarList.removeAll();
        // Takes the previous outline out of the renderer before addOutline builds a new one, so
        // walls from an earlier grid do not remain on screen.
        renWin.GetRenderer().RemoveViewProp(outlineAssembly);
        Vector varVector = new Vector();

        List variableList = nc.getVariables();
        Variable testVar;
        Iterator variableIterator = variableList.iterator();
        while(variableIterator.hasNext()) {
            testVar = (Variable) variableIterator.next();
            // Only rank-4 variables get a row.
            if(testVar.getRank() == 4) {
                varVector.add(testVar);
            }
        }

        ContourGUI scgui;
        Iterator varIterator = varVector.iterator();
        while(varIterator.hasNext()) {
            testVar = (Variable) varIterator.next();
            // Each row receives its own variable, the full list of rank-4 variables and this
            // reader, whose getters expose the open files and step count.
            scgui = new ContourGUI(testVar, varVector, this);
            jPanelVarList.add(scgui);
        }
        // Gives each row 184 pixels of height, so 5 variables make a list 920 pixels tall.
        // revalidate is needed because children were added after layout.
        jPanelVarList.setPreferredSize(new Dimension(672,varVector.size()*184));
        jPanelVarList.revalidate();

        jScrollPane1.getVerticalScrollBar().setUnitIncrement(10);
        addOutline();
    }

    /**
     * The outline depth is scaled by verticalExageration when it is built, so a new factor needs
     * the walls removed and rebuilt. No render is requested here.
     */
    public void setVerticalExageration(double ve) {
        verticalExageration = (float) ve;
        renWin.GetRenderer().RemoveViewProp(outlineAssembly);
        addOutline();
    }    

    /**
     * Traces the grid's boundary as four walls that reach from the sea surface down to the scaled
     * maximum depth. Any exception, such as a missing variable, is printed. Because the assembly
     * is added to the renderer only at the end, a failed build never reaches the screen.
     */
    public void addOutline() {

        int stride = 10;

        try {
            outlineAssembly = new vtkAssembly();

            // read maximum grid depth
            double[] maxDepth = (double[])
            ncg.findVariable("depthmax").read().copyTo1DJavaArray();

            // Multiplying by -0.001 turns the positive depth into a negative height below the
            // surface; 4500 becomes -4.5.
            maxDepth[0] = -0.001*maxDepth[0];

            Variable lonVar = ncg.findVariable("lon_rho");
            Variable latVar = ncg.findVariable("lat_rho");

            // lon_rho is indexed [row, column]; shape[0] is the row count and shape[1] the column
            // count, and both are used as inclusive range ends below.
            int[] shape = lonVar.getShape();

            int[] origin = new int[2];

            Range[] varRange = new Range[2];

            // south edge boundary
            varRange[0] = new Range(0,0);
            varRange[1] = new Range(0,shape[1]-1);
            // Range bounds are inclusive, so Range(0,0) selects only the first row. reduce drops
            // that length-1 dimension and leaves a 1-D array along the edge.
            Array lonArray = lonVar.read().section(Arrays.asList(varRange)).reduce();
            Array latArray = latVar.read().section(Arrays.asList(varRange)).reduce();

            outlineAssembly.AddPart(getOutlineActor(lonArray,latArray,maxDepth[0]));

            // east edge boundary
            varRange[0] = new Range(0,shape[0]-1);
            varRange[1] = new Range(shape[1]-1,shape[1]-1);
            lonArray = lonVar.read().section(Arrays.asList(varRange)).reduce();
            latArray = latVar.read().section(Arrays.asList(varRange)).reduce();

            outlineAssembly.AddPart(getOutlineActor(lonArray,latArray,maxDepth[0]));

            // north edge boundary
            varRange[0] = new Range(shape[0]-1,shape[0]-1);
            varRange[1] = new Range(0,shape[1]-1);
            lonArray = lonVar.read().section(Arrays.asList(varRange)).reduce();
            latArray = latVar.read().section(Arrays.asList(varRange)).reduce();

            outlineAssembly.AddPart(getOutlineActor(lonArray,latArray,maxDepth[0]));

            // west edge boundary
            varRange[0] = new Range(0,shape[0]-1);
            varRange[1] = new Range(0,0);
            lonArray = lonVar.read().section(Arrays.asList(varRange)).reduce();
            latArray = latVar.read().section(Arrays.asList(varRange)).reduce();

            outlineAssembly.AddPart(getOutlineActor(lonArray,latArray,maxDepth[0]));

            // Added only after all four parts are built, so a failure partway leaves nothing new
            // in the renderer.
            renWin.GetRenderer().AddViewProp(outlineAssembly);

        } catch (Exception e) {
            System.out.println("error reading lat/lons: "+e);
            e.printStackTrace();
        }
    }

    /**
     * Builds one closed wall outline from a 1-D edge. It adds n points at the scaled depth in
     * order, then the same n positions at the surface in reverse, and links consecutive points.
     * For n = 3 the segments are 0-1, 1-2, 2-3 (vertical at the far end), 3-4, 4-5, then 5-0 to
     * close the loop along the near end.
     */
    public vtkActor getOutlineActor(Array lonA, Array latA, double mDepth) {

        Index latI = latA.getIndex();
        Index lonI = lonA.getIndex();

        vtkIdList idl = new vtkIdList();
        vtkCellArray lines = new vtkCellArray();
        vtkPoints points = new vtkPoints();
        vtkPolyData pd = new vtkPolyData();
        vtkPolyDataMapper mp = new vtkPolyDataMapper();
        vtkActor oActor = new vtkActor();

        int pointCount = 0;

        for(int i=0;i<lonA.getSize();i++) {
            double lon = lonA.getDouble(lonI.set(i));
            double lat = latA.getDouble(latI.set(i));
            // The depth is scaled by the current verticalExageration, so setVerticalExageration
            // has to rebuild the actors.
            points.InsertPoint(pointCount,LonLatHeightToXYZ(lon,lat,mDepth*verticalExageration));
            pointCount++;
        }

        for(int i = (int) lonA.getSize()-1; i>=0; i--) {
            double lon = lonA.getDouble(lonI.set(i));
            double lat = latA.getDouble(latI.set(i));
            points.InsertPoint(pointCount,LonLatHeightToXYZ(lon,lat,0));
            pointCount++;
        }

        for(int i=0;i<pointCount-1;i++) {
            idl.InsertNextId(i);
            idl.InsertNextId(i+1);
            lines.InsertNextCell(idl);
            // The id list is reused for each segment, so it must be cleared after every cell;
            // otherwise ids would build up across segments.
            idl.Reset();
        }
        //close the contour
        idl.InsertNextId(pointCount-1);
        idl.InsertNextId(0);
        lines.InsertNextCell(idl);
        idl.Reset();

        pd.SetPoints(points);
        pd.SetLines(lines);

        mp.SetInputData(pd);

        oActor.SetMapper(mp);
        oActor.GetProperty().SetColor(1.0,0.0,0.0);
        oActor.GetProperty().SetLineWidth(3.0f);
        return oActor;
    }

    public NetcdfFile getNetcdfFile() {
        return nc;
    }

    public NetcdfFile getNetcdfGridFile() {
        return ncg;
    }

    /**
     * Stays 0 until a valid data file has been opened.
     */
    public int getNumberOfTimeSteps() {
        return paramLen;
    }

    /**
     * Called by the timer on the event thread. It advances one step with the same wrap as step
     * forward and keeps the slider in sync.
     */
    public void actionPerformed(ActionEvent event) {
        // Drops a tick that may still arrive after the stop button was pressed.
        if(isStopped)return;
        paramIndex++;
        if(paramIndex >= paramLen)paramIndex = 0;
        setTimeStep(paramIndex);
        frameSlider.setValue(paramIndex);
    }

    public void addActionListener(ActionListener l) {
        listenerList.add (ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove (ActionListener.class, l);
    }

    protected void fireActionPerformed(int ts) {
        Object[] listeners = listenerList.getListenerList ();
        ActionEvent e = null;
        // EventListenerList stores class/listener pairs, so the loop goes backward in steps of two
        // and calls the most recently added listener first.
        for ( int i = listeners.length-2; i>=0; i-=2 ) {
            if ( listeners[i]==ActionListener.class ) {
                // A single event is built only once a listener is found, and all listeners share
                // it. Its action command is the step as decimal text, so step 7 sends "7".
                if ( e == null ) {
                    String actionCommand = ""+ts;
                    e = new ActionEvent(this,
                            ActionEvent.ACTION_PERFORMED,
                            actionCommand);
                } 
                ((ActionListener)listeners[i+1]).actionPerformed(e);
            }
        }
    }

    /**
     * Listeners are notified before the render, so whatever they change appears in the frame drawn
     * for this step.
     */
    public void setTimeStep(int ts) {
        fireActionPerformed(ts);
        renWin.Render();
    }

    public double[] LonLatHeightToXYZ(double lon, double lat, double height) {
        // The radius is RADIUS_EARTH plus the height, and the polar angle is the colatitude. For
        // example, latitude 30 becomes 60 degrees from the pole axis before conversion with D2R,
        // and the azimuth is the longitude.
        return toRectangular.TransformPoint(RADIUS_EARTH+height,(90.0-lat)*D2R,lon*D2R);
    }

    // clean up stuff before we actually close window frame
    private void closeWin() {
        // The dialog offers yes, no and cancel. OK_OPTION and YES_OPTION share a value, so only
        // "yes" closes the window and the other answers leave it open.
        int result = JOptionPane.showConfirmDialog(this, "Close ROMS Data Reader?");
        if(result == JOptionPane.OK_OPTION) {
            timer.stop();
            // The outline exists only after a grid has been drawn, hence the null check before
            // removing it from the shared renderer.
            if(outlineAssembly != null)renWin.GetRenderer().RemoveViewProp(outlineAssembly);
            dispose();
            return;
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Creates and shows the frame on the event dispatch thread, where Swing components are
        // meant to be built.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ROMSDataReader().setVisible(true);
            }
        });
    }
    
}
