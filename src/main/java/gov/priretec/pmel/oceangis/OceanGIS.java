/*
 * Main window of a 3D viewer that shows ocean and terrain data around a globe. It builds a Swing
 * tool panel, a status bar and menus around a VTK canvas, and sets up the renderer, lights, axes,
 * globe and camera. Toolbar buttons and menu items send their action commands to actionPerformed.
 * There they either move the shared camera or create a data object and add it to the
 * GobListManager singleton, whose panel fills the west side. The preferences dialog is created
 * first and feeds the globe type, background, camera location, sizes and bounds. closeApp writes
 * the canvas size back to it before exiting.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.BathyTopo;
import gov.priretec.pmel.geoviz.DEMData;
import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.geoviz.PugetBathy;
import gov.priretec.pmel.geoviz.WireEarth;
import gov.priretec.pmel.guiswing.GobIconFilter;
import gov.priretec.pmel.guiswing.JButtonRepeat;
import gov.priretec.pmel.guiswing.JSystemPropertiesDialog;
import gov.priretec.pmel.guiswing.SwingWorker;
import gov.priretec.pmel.nc2.station.GeoDomain;
import gov.priretec.pmel.nc2.station.StationCollection;
import gov.priretec.pmel.swing.dapper.DapperWizard;
import gov.priretec.pmel.swing.dapper.SelectionEvent;
import gov.priretec.pmel.swing.dapper.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import ndEdit.Constants;

import org.jvnet.substance.SubstanceLookAndFeel;

import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkInteractorStyleTrackballCamera;
import vtk.vtkLight;
import vtk.vtkNativeLibrary;
import vtk.vtkPNGWriter;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkWindowToImageFilter;

/** An application for viewing and manipulating oceanographic data sets in 3D.
 */
public class OceanGIS extends JFrame implements GeoConstants, ActionListener, ItemListener, SelectionListener {
    /** Standard constructor. 
     */
    public OceanGIS() {
    	// The preferences dialog must exist before anything else, because initComponents hands it
    	// to GobListManager and initVTK reads its values. initComponents must run before initVTK,
    	// since initVTK reads the status labels and the globe button that initComponents creates.
    	setTitle("OceanGIS "+version);
    	prefsDialog = new PreferencesDialogNew(this, false);
    	GobListManager.getInstance().setPrefs(prefsDialog);
        initComponents();
        initVTK();
        setLAF();
        // Closing the window goes through closeApp, which cleans up, saves preferences and calls
        // System.exit. Because of that, the default close operation never gets to act.
        WindowListener l = new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeApp();
            }
        };
        addWindowListener(l);
        // The support folder sits inside the preferences data directory; a data directory D gives
        // D/NdEdit_Support.
        Constants.SUPPORT_DIR = prefsDialog.getDataDir()+File.separator+"NdEdit_Support";
        // The Dapper wizard is built by the worker, and finished then registers this frame as its
        // selection listener, so registration waits for the wizard to exist. Until construct has
        // assigned it, dapperWiz is null and the "CTD Dapper" command does nothing.
        SwingWorker dapperWorker = new SwingWorker() {
        	public Object construct() {
        		dapperWiz = new DapperWizard(false);
                dapperWiz.setLocationRelativeTo(renWin);
                return null;
        	}
        	public void finished() {
        		setDapperWizEvents();
        	}
        };
        dapperWorker.start();

   }
    
    /**
     * If Substance cannot be installed, the error is only printed and the application carries on
     * with the current look and feel.
     */
    public void setLAF() {
        try {
            UIManager.setLookAndFeel(new SubstanceLookAndFeel());
        } catch ( Exception e ) {
        	System.out.println("error: "+e);
        }
    }
    
    /**
     * Routes the wizard's selections to selectionPerformed. It needs dapperWiz set, which is why
     * the constructor calls it from the worker's finished step.
     */
    public void setDapperWizEvents() {
        dapperWiz.addSelectionListener(this);
    }
    
	/** This method is called from within the constructor to initialize the form.
	  */
	 private void initComponents() {
		  // Builds every Swing component first and wires and places them afterwards, so each
		  // listener and layout call below works on an object that already exists.
		  westPanel = new JPanel();
		  toolPanel = new JPanel();
		  showGlobeButton = new JToggleButton();
		  zoomInButton = new JButtonRepeat();
		  zoomOutButton = new JButtonRepeat();
		  homeButton = new JButtonRepeat();
		  leftButton = new JButtonRepeat();
		  rightButton = new JButtonRepeat();
		  upButton = new JButtonRepeat();
		  downButton = new JButtonRepeat();
		  jLabel1 = new JLabel();
		  jLabel2 = new JLabel();
		  jLabel3 = new JLabel();
		  jLabel4 = new JLabel();
		  bottomPanel = new JPanel();
		  latLabel = new JLabel();
		  lonLabel = new JLabel();
		  heightLabel = new JLabel();
		  menuBar = new JMenuBar();
		  // Popups are made heavyweight so that menus drawn over the VTK canvas, which is a native
		  // AWT component, show on top of it rather than behind it.
		  JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		  fileMenu = new JMenu();
		  openMenuItem = new JMenuItem();
		  saveAsMenuItem = new JMenuItem();
		  exitMenuItem = new JMenuItem();
		  editMenu = new JMenu();
		  prefsMenuItem = new JMenuItem();
		  viewMenu = new JMenu();
		  resetCameraMenuItem = new JMenuItem();
		  resetClippingMenuItem = new JMenuItem();
		  axesCheckBoxMenuItem = new JCheckBoxMenuItem();
		  stereoCheckBoxMenuItem = new JCheckBoxMenuItem();
		  insertMenu = new JMenu();
		  bathyMenuItem = new JMenuItem();
                  ctdDapperMenuItem = new JMenuItem();
		  ctdMenuItem = new JMenuItem();
		  plumeMenuItem = new JMenuItem();
		  multiBeamMenuItem = new JMenuItem();
		  romsMenuItem = new JMenuItem();
		  seaLionMenuItem = new JMenuItem();
		  aonaeMenuItem = new JMenuItem();
		  pugetMenuItem = new JMenuItem();
		  demMenuItem = new JMenuItem();
		  shapefileMenuItem = new JMenuItem();
		  unitSourceMenuItem = new JMenuItem();
		  helpMenu = new JMenu();
		  systemPropsMenuItem = new JMenuItem();
		  aboutMenuItem = new JMenuItem();

		  setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		  westPanel.setLayout(new BorderLayout());

		  westPanel.setBorder(BorderFactory.createEtchedBorder());
		  // The globe toggle is shared with GobListManager, and this frame also listens to it in
		  // itemStateChanged.
		  GobListManager.getInstance().setGlobeButton(showGlobeButton);
		  westPanel.add(GobListManager.getInstance().getPanel(), BorderLayout.CENTER);

		  toolPanel.setLayout(new GridBagLayout());

		  toolPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		  // The toggle starts selected, matching the globe that initVTK makes visible; the
		  // selected icon is shown while the globe is on.
		  showGlobeButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/globegone.png")));
		  showGlobeButton.setSelected(true);
		  showGlobeButton.setBorder(null);
		  showGlobeButton.setMargin(new Insets(0, 0, 0, 0));
		  showGlobeButton.setSelectedIcon(new ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/globe.png")));
		  showGlobeButton.addItemListener(this);

		  // In the tool panel grid, column 2 holds the globe toggle (row 1) and zoom in and out
		  // (rows 3 and 4). Up, down, left and right surround home at (2,7) in a cross: up (2,6),
		  // left (1,7), right (3,7), down (2,8).
		  GridBagConstraints gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 2;
		  gridBagConstraints.gridy = 1;
		  toolPanel.add(showGlobeButton, gridBagConstraints);

		  zoomInButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/zoomin.png")));
		  zoomInButton.setBorder(null);
		  zoomInButton.setMargin(new Insets(0, 0, 0, 0));
		  zoomInButton.addActionListener(this);
		  zoomInButton.setActionCommand("zoom in");

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 2;
		  gridBagConstraints.gridy = 3;
		  toolPanel.add(zoomInButton, gridBagConstraints);

		  zoomOutButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/zoomout.png")));
		  zoomOutButton.setBorder(null);
		  zoomOutButton.setMargin(new Insets(0, 0, 0, 0));
		  zoomOutButton.addActionListener(this);
		  zoomOutButton.setActionCommand("zoom out");

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 2;
		  gridBagConstraints.gridy = 4;
		  toolPanel.add(zoomOutButton, gridBagConstraints);

		  homeButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/home.png")));
		  homeButton.setBorder(null);
		  homeButton.setMargin(new Insets(0, 0, 0, 0));
		  homeButton.addActionListener(this);
		  homeButton.setActionCommand("home");

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 2;
		  gridBagConstraints.gridy = 7;
		  toolPanel.add(homeButton, gridBagConstraints);

		  leftButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/left.png")));
		  leftButton.setBorder(null);
		  leftButton.setMargin(new Insets(0, 0, 0, 0));
		  leftButton.addActionListener(this);
		  leftButton.setActionCommand("left");

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 1;
		  gridBagConstraints.gridy = 7;
		  gridBagConstraints.anchor = GridBagConstraints.EAST;
		  toolPanel.add(leftButton, gridBagConstraints);

		  rightButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/right.png")));
		  rightButton.setBorder(null);
		  rightButton.setMargin(new Insets(0, 0, 0, 0));
		  rightButton.addActionListener(this);
		  rightButton.setActionCommand("right");

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 3;
		  gridBagConstraints.gridy = 7;
		  toolPanel.add(rightButton, gridBagConstraints);

		  upButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/up.png")));
		  upButton.setBorder(null);
		  upButton.setMargin(new Insets(0, 0, 0, 0));
		  upButton.addActionListener(this);
		  upButton.setActionCommand("up");

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 2;
		  gridBagConstraints.gridy = 6;
		  toolPanel.add(upButton, gridBagConstraints);

		  downButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/pmel/oceangis/icons/down.png")));
		  downButton.setBorder(null);
		  downButton.setMargin(new Insets(0, 0, 0, 0));
		  downButton.addActionListener(this);
		  downButton.setActionCommand("down");

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 2;
		  gridBagConstraints.gridy = 8;
		  toolPanel.add(downButton, gridBagConstraints);

		  // These four empty labels are padding spacers at grid rows 0, 2, 5 and 9 and at columns
		  // 0 and 4, keeping the buttons apart from the panel edges.
		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 0;
		  gridBagConstraints.gridy = 2;
		  gridBagConstraints.ipadx = 10;
		  gridBagConstraints.ipady = 10;
		  toolPanel.add(jLabel1, gridBagConstraints);

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 4;
		  gridBagConstraints.gridy = 5;
		  gridBagConstraints.ipadx = 10;
		  gridBagConstraints.ipady = 10;
		  toolPanel.add(jLabel2, gridBagConstraints);

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 2;
		  gridBagConstraints.gridy = 9;
		  gridBagConstraints.ipady = 5;
		  toolPanel.add(jLabel3, gridBagConstraints);

		  gridBagConstraints = new GridBagConstraints();
		  gridBagConstraints.gridx = 2;
		  gridBagConstraints.gridy = 0;
		  gridBagConstraints.ipady = 7;
		  toolPanel.add(jLabel4, gridBagConstraints);

		  westPanel.add(toolPanel, BorderLayout.NORTH);

		  getContentPane().add(westPanel, BorderLayout.WEST);

		  // These three status labels are handed to UpdatePositionLabel in initPosLabel in the
		  // order latitude, longitude, height.
		  latLabel.setText("jLabel1");
		  bottomPanel.add(latLabel);

		  lonLabel.setText("jLabel2");
		  bottomPanel.add(lonLabel);

		  heightLabel.setText("jLabel3");
		  bottomPanel.add(heightLabel);

		  getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		  fileMenu.setText("File");
		  openMenuItem.setText("Open");
		  fileMenu.add(openMenuItem);

		  // Screenshot, reset, axes and stereo items use their own anonymous listeners and call
		  // private handlers. Most other items send a string command to this frame's
		  // actionPerformed.
		  saveAsMenuItem.setText("Save Screenshot ...");
		  saveAsMenuItem.addActionListener(new java.awt.event.ActionListener() {
			   public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveAsMenuItemActionPerformed(evt);
			}
		  });

		  fileMenu.add(saveAsMenuItem);

		  exitMenuItem.setText("Exit");
		  exitMenuItem.addActionListener(this);
		  exitMenuItem.setActionCommand("exit");
		  fileMenu.add(exitMenuItem);

		  menuBar.add(fileMenu);

		  editMenu.setText("Edit");
		  prefsMenuItem.setText("Global Settings");
		  prefsMenuItem.addActionListener(this);
		  prefsMenuItem.setActionCommand("edit prefs");
		  editMenu.add(prefsMenuItem);

		  menuBar.add(editMenu);

		  viewMenu.setText("View");
		  resetCameraMenuItem.setText("Reset Camera Viewpoint");
		  resetCameraMenuItem.addActionListener(new java.awt.event.ActionListener() {
			   public void actionPerformed(java.awt.event.ActionEvent evt) {
				resetCameraMenuItemActionPerformed(evt);
			}
		  });

		  viewMenu.add(resetCameraMenuItem);

		  resetClippingMenuItem.setText("Reset Clipping Range");
		  resetClippingMenuItem.addActionListener(new java.awt.event.ActionListener() {
			   public void actionPerformed(java.awt.event.ActionEvent evt) {
				resetClippingMenuItemActionPerformed(evt);
			}
		  });

		  viewMenu.add(resetClippingMenuItem);

		  axesCheckBoxMenuItem.setText("XYZ axes");
		  axesCheckBoxMenuItem.addItemListener(new java.awt.event.ItemListener() {
			   public void itemStateChanged(java.awt.event.ItemEvent evt) {
				axesCheckBoxMenuItemItemStateChanged(evt);
			}
		  });

		  viewMenu.add(axesCheckBoxMenuItem);

		  stereoCheckBoxMenuItem.setText("Stereo Rendering");
		  stereoCheckBoxMenuItem.addItemListener(new java.awt.event.ItemListener() {
			   public void itemStateChanged(java.awt.event.ItemEvent evt) {
				stereoCheckBoxMenuItemItemStateChanged(evt);
			}
		  });

		  viewMenu.add(stereoCheckBoxMenuItem);

		  menuBar.add(viewMenu);

		  insertMenu.setText("Insert");
		  bathyMenuItem.setText("Bathymetry");
		  bathyMenuItem.addActionListener(this);
		  bathyMenuItem.setActionCommand("bathy");
		  insertMenu.add(bathyMenuItem);

                ctdDapperMenuItem.setText("CTD profiles from Epic database");
                ctdDapperMenuItem.addActionListener(this);
                ctdDapperMenuItem.setActionCommand("CTD Dapper");
                insertMenu.add(ctdDapperMenuItem);
                
		  ctdMenuItem.setText("CTD profiles from Shapefile");
		  ctdMenuItem.addActionListener(this);
		  ctdMenuItem.setActionCommand("CTD data");
		  insertMenu.add(ctdMenuItem);

		  plumeMenuItem.setText("Plume model data");
		  plumeMenuItem.addActionListener(this);
		  plumeMenuItem.setActionCommand("Plume model data");
		  insertMenu.add(plumeMenuItem);

		  multiBeamMenuItem.setText("Multi-Beam data");
		  multiBeamMenuItem.addActionListener(this);
		  multiBeamMenuItem.setActionCommand("Multi-Beam data");
		  insertMenu.add(multiBeamMenuItem);

		  romsMenuItem.setText("ROMS model data");
		  romsMenuItem.addActionListener(this);
		  romsMenuItem.setActionCommand("ROMS model data");
		  insertMenu.add(romsMenuItem);

		  // The sea lion, tsunami and ASCII DEM items set no action command. actionPerformed tells
		  // them apart by comparing the event source with these fields.
		  seaLionMenuItem.setText("Sea Lion Path");
		  seaLionMenuItem.addActionListener(this);
		  insertMenu.add(seaLionMenuItem);

		  aonaeMenuItem.setText("Tsunami model data");
		  aonaeMenuItem.addActionListener(this);
		  insertMenu.add(aonaeMenuItem);

		  pugetMenuItem.setText("Ascii Grid File DEM");
		  pugetMenuItem.addActionListener(this);
		  insertMenu.add(pugetMenuItem);

		  // With no action command set, Swing uses the item's text as its command. That is why
		  // actionPerformed matches "Digital Elevation Map (DEM)" here, and "Shapefile" for the
		  // item below.
		  demMenuItem.setText("Digital Elevation Map (DEM)");
		  demMenuItem.addActionListener(this);
		  insertMenu.add(demMenuItem);

		  shapefileMenuItem.setText("Shapefile");
		  shapefileMenuItem.setToolTipText("Geographic Shapefile, no m/z or projections yet");
		  shapefileMenuItem.addActionListener(this);
		  insertMenu.add(shapefileMenuItem);

		  unitSourceMenuItem.setText("Unit Sources");
		  unitSourceMenuItem.setToolTipText("Tsunami Unit Sources from info_sz.dat file");
		  unitSourceMenuItem.setActionCommand("unitSource");
		  unitSourceMenuItem.addActionListener(this);
		  insertMenu.add(unitSourceMenuItem);

		  menuBar.add(insertMenu);

		  helpMenu.setText("Help");
		  systemPropsMenuItem.setText("Sytem Properties");
		  systemPropsMenuItem.addActionListener(this);
		  systemPropsMenuItem.setActionCommand("System Properties");
		  helpMenu.add(systemPropsMenuItem);

		  aboutMenuItem.setText("About");
		  aboutMenuItem.addActionListener(this);
		  aboutMenuItem.setActionCommand("About");
		  helpMenu.add(aboutMenuItem);

		  menuBar.add(helpMenu);

		  setJMenuBar(menuBar);

		  pack();
	 }


	/**
	 * Shows or hides the axes actor to follow the check box; both start off, because initVTK hides
	 * the axes.
	 */
	private void axesCheckBoxMenuItemItemStateChanged(java.awt.event.ItemEvent evt) {
	    if ( evt.getStateChange() == ItemEvent.SELECTED ) {
	        axes.setAxesVisibility(true);
	    } else {
	        axes.setAxesVisibility(false);
	    }
	}

	/**
	 * Switches stereo output on the render window as the check box changes. It works only because
	 * initVTK made the window stereo capable with the CrystalEyes stereo type.
	 */
	private void stereoCheckBoxMenuItemItemStateChanged(java.awt.event.ItemEvent evt) {
	    if ( evt.getStateChange() == ItemEvent.SELECTED ) {
	        renWin.GetRenderWindow().StereoRenderOn();
	    } else {
	        renWin.GetRenderWindow().StereoRenderOff();
	    }
	}

	private void resetClippingMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
	    // Every change to VTK state from Swing code is wrapped in lock/unlock on the canvas. This
	    // keeps it from interleaving with the canvas's own rendering.
	    renWin.lock();
	    ren.ResetCameraClippingRange();
	    renWin.unlock();
	}

	/**
	 * defaultLonLat holds the last location given to setLonLat, so this rebuilds that view from
	 * scratch, including the camera distance and up vector.
	 */
	private void resetCameraMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
	    setLonLat(defaultLonLat);
	}

	private void saveAsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The whole capture runs under the canvas lock: the window is copied to an image, and that
        // image is piped into a PNG writer.
        renWin.lock();
        vtkWindowToImageFilter w2i = new vtkWindowToImageFilter();
        w2i.SetInput(renWin.GetRenderWindow());
        w2i.Update();
        vtkPNGWriter pngWriter = new vtkPNGWriter();
        pngWriter.SetInputConnection(w2i.GetOutputPort());
        // Files go into the preferences data directory as screenshot0.png, screenshot1.png and so
        // on. The counter starts at 0 in each run, so an earlier file with the same name is
        // written over.
        pngWriter.SetFileName(prefsDialog.getDataDir()+File.separator+"screenshot"+screenShotNum+".png");
        // The counter moves on before the write, so a failed write still uses up that number.
        screenShotNum++;
        pngWriter.Write();
        renWin.unlock();
	}

	private void initVTK() {
	    // The order matters here: the canvas and renderer come first, then the camera, then the
	    // position label that reads the camera, and last setLonLat, which needs both the camera
	    // and the label.
	    renWin = new vtkCanvas();
	    renWin.GetRenderWindow().SetStereoTypeToCrystalEyes();
	    // Need to turn this on to make stereo possible.
	    renWin.GetRenderWindow().StereoCapableWindowOn();
	    // The canvas is sized from the stored preferences, so the view keeps the width and height
	    // saved at the last exit.
	    renWin.setSize(prefsDialog.getRenWinWidth(), prefsDialog.getRenWinHeight());
	    getContentPane().add(renWin, BorderLayout.CENTER);
	    GobListManager.getInstance().setRenderWindow(renWin);
	    ren = renWin.GetRenderer();
	    ren.SetBackground(prefsDialog.getBackgroundColor());
	    // The canvas's own interactor gets the trackball style, so mouse drags orbit the camera
	    // around its focal point.
	    iren = renWin.getIren();
	    style3D = new vtkInteractorStyleTrackballCamera();
	    iren.SetInteractorStyle(style3D);
	    // RotateWorld.rotate is called on the renderer whenever the interactor fires a UserEvent.
	    iren.AddObserver("UserEvent", new RotateWorld(ren), "rotate");
	    // Set up lighting for the renderer
	    renWin.LightFollowCameraOn();
	    // The headlight moves with the camera at half intensity. It is positional with a 30 degree
	    // cone.
	    vtkLight light2 = new vtkLight();
	    light2.SetLightTypeToHeadlight();
	    light2.PositionalOn();
	    light2.SetIntensity(0.5);
	    light2.SetConeAngle(30.0);
	    // An attenuation of (1, 0, 0) leaves only the constant term, so the headlight does not dim
	    // with distance.
	    light2.SetAttenuationValues(1.0, 0.0, 0.0);
	    light2.SwitchOn();
	    ren.AddLight(light2);

	    // With positional lighting off, this scene light is directional. It shines from the -X
	    // side toward the origin at intensity 1.3.
	    vtkLight light = new vtkLight();
	    light.SetLightTypeToSceneLight();
	    light.SetIntensity(1.3);
	    light.PositionalOff();
	    light.SetPosition(-1, 0, 0);
	    light.SetFocalPoint(0, 0, 0);
	    light.SwitchOn();
	    ren.AddLight(light);

	    // add the axes
	    axes = new AxesActor(ren);
	    axes.setAxesVisibility(false);
	    // Add the initial globe
	    createGlobe(prefsDialog.getGlobeType());
	    minLat = 67.45;
	    maxLat = 27.45;
	    minLon = -142.3;
	    maxLon = -102.3;
	    // Set up our camera
	    camera = ren.GetActiveCamera();
	    // Turn on UpdatePositionLabel
	    initPosLabel();
	    // Save default camera position
	    setLonLat(prefsDialog.getLonLat());
	    // Stereo output is switched on here even though the stereo check box starts unchecked. The
	    // check box acts only when its state changes.
	    renWin.GetRenderWindow().StereoRenderOn();
	    pack();
	    // pack sizes the frame to its contents, and then the stored bounds from preferences
	    // override that position and size.
	    setBounds(prefsDialog.getBounds());
	}
	
	public void showVideoCapabilities() {
		Runnable showme = new Runnable() {
			public void run() {
				// The canvas is locked only while the capability report is read and is unlocked
				// before the dialog opens. The modal dialog therefore never holds the lock.
				renWin.lock();
				String vidString = renWin.GetRenderWindow().ReportCapabilities();
				System.out.println("info: "+vidString);
				renWin.unlock();
				JOptionPane.showMessageDialog(null, vidString, "Video Capabilities", JOptionPane.INFORMATION_MESSAGE);
			}
		};
		SwingUtilities.invokeLater(showme);
	}
	
	/**
	 * gt picks the globe: 0 or 1 makes a WireEarth of that type, and any other value makes a
	 * BathyTopo topography globe scaled by the stored vertical exaggeration.
	 */
	public void createGlobe(int gt) {
	    renWin.lock();
	    // The previous globe's prop is taken out of the renderer before the new one is added, so a
	    // second call replaces the globe instead of stacking two.
	    if ( earth != null ) {
	        renWin.GetRenderer().RemoveViewProp(earth.getPropAssembly());
	    }
	    // Globe types 0 and 1 are wire-frame earths, anything else is topography
	    if ( gt == 0 || gt == 1 ) {
            earth = new WireEarth(gt);
        } else {
            earth = new BathyTopo();
            ((BathyTopo)earth).setDataSource("/usr/local/share/data/etopo60.cdf");
            ((BathyTopo)earth).setRange();
            ((BathyTopo)earth).createNormalsOn();
            ((BathyTopo)earth).lodOff();
            earth.setVerticalExageration(prefsDialog.getVerticalExageration());
        }
	    renWin.GetRenderer().AddViewProp(earth.getPropAssembly());
	    // Graticules, outlines and cities are applied again from the preferences because a new
	    // globe has just been built; each of these setters returns at once for a BathyTopo.
	    setGraticules(prefsDialog.getGraticules());
	    setOutlines(prefsDialog.getOutlineFlags(), prefsDialog.getDataDir());
	    showCities(prefsDialog.getShowCities());
	    renWin.Render();
	    renWin.unlock();
	}
	
	/**
	 * Only a WireEarth, one created with type 0 or 1, has a texture, graticules, outlines and
	 * cities; a topography globe is left as it is by these setters.
	 */
	public void setGlobeResolution(int gt) {
	    // The texture choice gt is handed straight to the WireEarth, and the scene is then
	    // rendered under the canvas lock.
	    if ( !(earth instanceof WireEarth) ) return;
	    renWin.lock();
	    ((WireEarth)earth).setTextureFile(gt);
	    renWin.Render();
	    renWin.unlock();
	}
	
	public void insertSeaLionPath() {
        // The new path takes its place among the other data objects in GobListManager, and its
        // panel lists it there.
        SeaLionPath pa = new SeaLionPath();
        GobListManager.getInstance().add(pa);
	}
	
	private void initPosLabel() {
	    // The label list order (latitude, longitude, height) is the order in which
	    // UpdatePositionLabel receives them.
	    posLabelVector = new Vector();
	    posLabelVector.add(latLabel);
	    posLabelVector.add(lonLabel);
	    posLabelVector.add(heightLabel);
	    myPosLabel = new UpdatePositionLabel(posLabelVector, camera);
	    GobListManager.getInstance().setPosLabel(myPosLabel);
	    // The label refreshes after each mouse button release and after each end of interaction,
	    // so it keeps up with camera changes made with the mouse.
	    iren.AddObserver("LeftButtonReleaseEvent", myPosLabel, "updatePos");
	    iren.AddObserver("MiddleButtonReleaseEvent", myPosLabel, "updatePos");
	    iren.AddObserver("RightButtonReleaseEvent", myPosLabel, "updatePos");
	    // VTK 9's trackball style takes the button releases above; it ends each drag or wheel step
	    style3D.AddObserver("EndInteractionEvent", myPosLabel, "updatePos");
	    // A first refresh fills the labels before any mouse event has happened.
	    myPosLabel.updatePos();
	}
	
	public void setLonLat(Point2D.Double loc) {
	    // Storing loc here is what lets Reset Camera Viewpoint return to it later.
	    defaultLonLat = loc;
	    renWin.lock();
	    // The camera is first placed on the +X axis 28571 units from the origin, looking at the
	    // origin with +Z up. It is then rotated by loc.x degrees of azimuth and loc.y degrees of
	    // elevation. For example, (-122, 47) swings it 122 degrees west around Z, then 47 degrees
	    // up.
	    camera.SetPosition(28571.0, 0.0, 0.0);
	    camera.SetFocalPoint(0, 0, 0);
	    camera.SetViewUp(0, 0, 1.0f);
	    camera.Azimuth(loc.getX());
	    camera.Elevation(loc.getY());
	    ren.ResetCameraClippingRange();
	    // The position is copied into the existing array, so initialPosition keeps its identity and
	    // always holds the most recent setLonLat result.
	    System.arraycopy(camera.GetPosition(), 0, initialPosition, 0, 3);
	    // The status labels show the new camera position.
	    myPosLabel.updatePos();
	    renWin.unlock();
	    // Rendering happens after unlock, because Render takes care of the canvas's own locking.
	    renWin.Render();
	}
	
	/**
	 * r, g and b are passed to VTK unchanged, and the new background is redrawn at once.
	 */
	public void setBackgroundColor(double r, double g, double b) {
	    ren.SetBackground(r, g, b);
	    renWin.Render();
	}
	
	/**
	 * grat is compared with GRATICULES_ON; any other value turns the graticules off.
	 */
	public void setGraticules(int grat) {
	    if ( !(earth instanceof WireEarth) ) return;
	    if ( grat == GRATICULES_ON ) {
	        ((WireEarth)earth).graticulesOn();
	    } else {
	        ((WireEarth)earth).graticulesOff();
	    }
	    renWin.Render();
	}
	
	public void setOutlines(int flags, String dataDir) {
	    if ( !(earth instanceof WireEarth) ) return;
	    ((WireEarth)earth).outlinesOn(flags, dataDir);
	    renWin.Render();
	}
	
    public void setVerticalExageration(double ve) {
        // The value is stored even for a wire globe. It then goes to GobListManager, and to the
        // ROMS reader if one was opened, so all of them use the same exaggeration.
        verticalExageration = ve;
        if ( earth instanceof BathyTopo ) {
            earth.setVerticalExageration(ve);
            renWin.Render();
        }
        GobListManager.getInstance().setVerticalExageration(ve);
        if ( rdr != null ) {
            rdr.setVerticalExageration(ve);
        }     
    }
    
    /**
     * On turns the globe's city markers on and false turns them off; the view is redrawn
     * afterwards.
     */
    public void showCities(boolean On) {
        if ( !(earth instanceof WireEarth) ) return;
        if ( On ) {
            ((WireEarth)earth).citiesOn();
        } else {
            ((WireEarth)earth).citiesOff();
        }
        renWin.Render();
    }
    
    public static String getVersion() {
    	return version;
    }
    
    /** Handle closing the app. Called from <code>windowClosing()</code>.
     *  @return An <code>int</code>
     */
	public int closeApp()
	{
		// The working directory is scanned with GobIconFilter, and each matching file is deleted
		// before exit. The names come back relative, so new File resolves them against that same
		// directory.
		GobIconFilter filter = new GobIconFilter();
		File dir = new File("./");

		String[] list = dir.list(filter);
		for (int i=0; i<list.length; i++)
		{
			File file = new File(list[i]);
			file.delete();
		}

		// The current canvas width and height are stored in the preferences, which is how the next
		// start restores the view size.
		prefsDialog.updateAndClose(renWin.getWidth(), renWin.getHeight());

		System.exit(0);
		return 0;
	}

    /**
     * The wait cursor stays on while HydroDapper loads the casts for the chosen stations and
     * domains. The wizard is then hidden, and the result is added as a new data object.
     */
    public void selectionPerformed(SelectionEvent e) {
        renWin.Render();
        renWin.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        StationCollection coll = e.getCollection();
        GeoDomain[] refs = e.getReferences();
        coll.getStationIterator(refs, null);
        
        HydroDapper hd = new HydroDapper();
        hd.addCasts(coll, refs);
        dapperWiz.setVisible(false);
        
        GobListManager.getInstance().add(hd);
        renWin.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    
    public void itemStateChanged(ItemEvent evt) {
        // Only the globe toggle is registered with this listener. Selecting it shows the globe and
        // deselecting it hides it, each followed by a render.
        if ( evt.getSource().equals(showGlobeButton) ) {
            if ( evt.getStateChange() == ItemEvent.SELECTED ) {
                earth.VisibilityOn();
                renWin.Render();
            } else {
                earth.VisibilityOff();
                renWin.Render();
            }
        }
    }
    
    /**
     * Camera commands from the tool buttons each change the shared camera, reset the clipping
     * range, render, refresh the status labels and return. Every other command creates or opens
     * something.
     */
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
         // Every command, including the ones that only open dialogs, starts with a render.
         renWin.Render();
        if ( cmd.equals("home") ) {
            // Home puts the camera back at the position stored by the last setLonLat. It also
            // resets the focal point and up vector, undoing any orbiting done since.
            camera.SetPosition(initialPosition);
            camera.SetFocalPoint(0, 0, 0);
            camera.SetViewUp(0, 0, 1);
            renWin.resetCameraClippingRange();
            renWin.Render();
            myPosLabel.updatePos();
            return;
        } else if ( cmd.equals("zoom in") ) {
            // Dolly divides the distance to the focal point by its factor. From 28571 units,
            // zooming in once gives about 25974 and zooming out gives about 31746.
            camera.Dolly(1.1);
            renWin.resetCameraClippingRange();
            renWin.Render();
            myPosLabel.updatePos();
            return;
        } else if ( cmd.equals("zoom out") ) {
            camera.Dolly(0.9);
            renWin.resetCameraClippingRange();
            renWin.Render();
            myPosLabel.updatePos();
            return;
        } else if ( cmd.equals("left") ) {
            // Each left, right, up or down step turns the camera a quarter degree. Holding a
            // repeat button applies the step many times.
            camera.Azimuth(-0.25);
            renWin.resetCameraClippingRange();
            renWin.Render();
            myPosLabel.updatePos();
            return;
        } else if ( cmd.equals("right") ) {
            camera.Azimuth(0.25);
            renWin.resetCameraClippingRange();
            renWin.Render();
            myPosLabel.updatePos();
            return;
        } else if ( cmd.equals("up") ) {
            camera.Elevation(0.25);
            renWin.resetCameraClippingRange();
            renWin.Render();
            myPosLabel.updatePos();
            return;
        } else if ( cmd.equals("down") ) {
            camera.Elevation(-0.25);
            renWin.resetCameraClippingRange();
            renWin.Render();
            myPosLabel.updatePos();
            return;
        }
        // Before the topography options open, the globe is forced visible if it was hidden.
        if ( cmd.equals("bathy") ) {
            if ( !showGlobeButton.isSelected() ) {
                // doClick toggles the button through Swing, so itemStateChanged runs and turns the
                // globe on, exactly as a user click would.
                showGlobeButton.doClick();
                renWin.resetCameraClippingRange();
            }
            (new SetTopoOptions(renWin, myPosLabel, prefsDialog)).show();
        } else if ( cmd.equals("newbathy") ) {
            (new SelectTopography(renWin, camera.GetPosition(), prefsDialog)).setVisible(true);
        } else if ( cmd.equals("Digital Elevation Map (DEM)") ) {
        	GobListManager.getInstance().add(new DEMData());
        } else if ( cmd.equals("Shapefile") ) {
        	GobListManager.getInstance().add(new ShapefileReader());
        } else if ( cmd.equals("unitSource")) {
        	GobListManager.getInstance().add(new UnitSourceReader());
        } else if ( cmd.equals("CTD data") ) {
        	GobListManager.getInstance().add(new Hydro());
        } else if ( cmd.equals("CTD Dapper") ) {
        	if ( dapperWiz != null ) {
        		dapperWiz.setVisible(true);
        	}
        } else if ( cmd.equals("Plume model data") ) {
        	GobListManager.getInstance().add(new Plume());
        } else if ( cmd.equals("Multi-Beam data") ) {
        	GobListManager.getInstance().add(new MBGrid());
        } else if ( cmd.equals("ROMS model data") ) {
            // rdr keeps only the most recently opened ROMS reader; that one receives later
            // vertical exaggeration changes.
            rdr = new ROMSDataReader();
            rdr.setVisible(true);
        } else if ( cmd.equals("edit prefs") ) {
            prefsDialog.show();
        } else if ( (JMenuItem)evt.getSource() == seaLionMenuItem) {
            insertSeaLionPath();
        } else if ( (JMenuItem)evt.getSource() == aonaeMenuItem) {
            GobListManager.getInstance().add(new AonaeTsunami());
        } else if ( (JMenuItem)evt.getSource() == pugetMenuItem) {
            GobListManager.getInstance().add(new PugetBathy());
        } else if ( cmd.equals("System Properties") ) {
        	JSystemPropertiesDialog sysProps = new JSystemPropertiesDialog(this, "System Properties", false);
        	sysProps.show();
        } else if ( cmd.equals("About") ) {
        	// The About dialog is modal, so the main window waits until it is closed.
        	AboutOceanGIS ao = new AboutOceanGIS(this, version);
        	ao.setModal(true);
        	ao.show();
        } else if ( cmd.equals("exit") ) {
            closeApp();
        }
    }
    
    /** The main method for the class.
	 * @param args Optional arguments to be passed in.
	 */
	public static void main(String[] args) {
		// VTK 9's classes no longer load their native libraries. The JDK's AWT bridge goes first,
		// then Debian's libvtk9-java JNI folder for this machine, before the first vtk object.
		System.load(System.getProperty("java.home")+File.separator+"lib"+File.separator+System.mapLibraryName("jawt"));
		// Java reports amd64 where the system folder uses x86_64. On such a machine the default
		// directory becomes /usr/lib/x86_64-linux-gnu/java/vtk-Linux-x86_64.
		String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
		// A vtk.lib.dir set on the command line wins over the default built here.
		if ( System.getProperty("vtk.lib.dir") == null ) {
			System.setProperty("vtk.lib.dir", "/usr/lib/"+arch+"-linux-gnu/java/vtk-Linux-"+arch);
		}
		// The native libraries must be loaded before the first VTK object. For that reason the
		// frame, which builds the canvas, is created only after this call.
		vtkNativeLibrary.LoadAllNativeLibraries();
		// The frame is created and shown on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new OceanGIS().setVisible(true);
			}
		});

	}
    
    /**
     * Shown in the window title and passed to the About dialog.
     */
    private static String version = "Version 0.4";
    /**
     * The single canvas through which all rendering and VTK locking goes. Its renderer and
     * interactor are cached in ren and iren.
     */
    private vtkCanvas renWin;
    private vtkRenderer ren;
    private vtkCamera camera;
    private vtkRenderWindowInteractor iren;
    private vtkInteractorStyleTrackballCamera style3D;
    /**
     * Numbers the next screenshot file; it grows by one per capture within a run.
     */
    private int screenShotNum = 0;
    private UpdatePositionLabel myPosLabel;
    private Vector posLabelVector;
    /**
     * The current globe, either a WireEarth or a BathyTopo. createGlobe replaces it, and the globe
     * setters check its type before acting.
     */
    private GeoData earth;
    private AxesActor axes;
    private SetTopoOptions TopoGUI;
    private ROMSDataReader rdr;
    /**
     * Stays null until the background worker has built the wizard.
     */
    private DapperWizard dapperWiz = null;
    private PreferencesDialogNew prefsDialog;
    /**
     * The last value given to setVerticalExageration; it starts at 1.0, which means no
     * exaggeration.
     */
    private double verticalExageration = 1.0;
    private double[] dataBounds = new double[6];
    /**
     * Start outside any real latitude or longitude range; initVTK assigns them.
     */
    private double minLat = 400;
    private double maxLat = -400;
    private double minLon = 400;
    private double maxLon = -400;
    /**
     * The location last passed to setLonLat, used by Reset Camera Viewpoint.
     */
    private Point2D.Double defaultLonLat;
    /**
     * The camera position computed by the last setLonLat, which the home button restores.
     */
    private double[] initialPosition = new double[3];
    private double[] threeDPosition = new double[3];
    private double[] threeDFocalPoint = new double[3];
    private double[] threeDViewUp = new double[3];

    private JMenuItem aboutMenuItem;
    private JMenuItem aonaeMenuItem;
    private JCheckBoxMenuItem axesCheckBoxMenuItem;
    private JMenuItem bathyMenuItem;
    private JPanel bottomPanel;
    private JMenuItem ctdDapperMenuItem;
    private JMenuItem ctdMenuItem;
    private JMenuItem demMenuItem;
    private JButton downButton;
    private JMenu editMenu;
    private JMenuItem exitMenuItem;
    private JMenu fileMenu;
    private JLabel heightLabel;
    private JMenu helpMenu;
    private JButton homeButton;
    private JMenu insertMenu;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel latLabel;
    private JButton leftButton;
    private JLabel lonLabel;
    private JMenuBar menuBar;
    private JMenuItem multiBeamMenuItem;
    private JMenuItem openMenuItem;
    private JMenuItem plumeMenuItem;
    private JMenuItem prefsMenuItem;
    private JMenuItem pugetMenuItem;
    private JMenuItem resetCameraMenuItem;
    private JMenuItem resetClippingMenuItem;
    private JButton rightButton;
    private JMenuItem romsMenuItem;
    private JMenuItem saveAsMenuItem;
    private JMenuItem seaLionMenuItem;
    private JMenuItem shapefileMenuItem;
    private JToggleButton showGlobeButton;
    private JCheckBoxMenuItem stereoCheckBoxMenuItem;
    private JMenuItem systemPropsMenuItem;
    private JPanel toolPanel;
    private JMenuItem unitSourceMenuItem;
    private JButton upButton;
    private JMenu viewMenu;
    private JPanel westPanel;
    private JButton zoomInButton;
    private JButton zoomOutButton;
}
