/*
 * Builds a settings dialog whose controls are filled from stored preferences and whose listeners
 * forward changes to the owning OceanGIS window. The constructor reads every value from the
 * preferences node into fields, builds the city table, then builds the Swing components from those
 * fields. Checkboxes, the city list, the globe combo box and the color chooser update a field and
 * call the parent at once. The spinner only records a pending value, which okButtonActionPerformed
 * applies after a confirmation prompt. doClose with RET_OK writes part of the settings back, while
 * updateAndClose writes all of them plus the parent's window geometry and render size, then
 * disposes the dialog.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Settings dialog for OceanGIS. Most controls push their change to the parent window as soon as
 * they change; only vertical exaggeration waits for OK and a confirmation. All values are loaded
 * from, and saved to, the user Preferences node of OceanGIS's package.
 */
public class PreferencesDialogNew extends JDialog 
                               implements ListSelectionListener,
								          ChangeListener, ActionListener, GeoConstants {

	/**
	 * Target of every live update from the listeners, and the source of the window size and
	 * position that updateAndClose saves.
	 */
	private OceanGIS parent;
	/**
	 * Shared by the loads in the constructor and by both save paths, doClose and updateAndClose,
	 * so the keys they write are the ones read the next time the dialog is built.
	 */
	private Preferences myPreferences = null;
	/**
	 * Maps each city list entry to a lon/lat point. getLonLat returns null when the stored city
	 * name is not one of its keys, since Hashtable.get does so for a missing key.
	 */
	private Hashtable cityLocations;
	private Point2D.Double lonLat;
	/**
	 * Last background color as 0–255 integers; the chooser starts from it, and stateChanged
	 * refreshes it together with red, green and blue.
	 */
	private Color color;
	/**
	 * Pending vertical exaggeration from the spinner. It differs from verticalExageration only
	 * until OK applies it, or until a refused confirmation resets the spinner.
	 */
	private Double veTemp;

	/**
	 * Main window geometry loaded from preferences. Only getBounds reads these; updateAndClose
	 * saves the parent's current geometry instead of them.
	 */
	private int windowX;
	private int windowY;
	private int windowWidth;
	private int windowHeight;
	public static final int DEFAULT_WINDOW_X = 50;
	public static final int DEFAULT_WINDOW_Y = 50;
	public static final int DEFAULT_WINDOW_WIDTH = 868;
	public static final int DEFAULT_WINDOW_HEIGHT = 877;

	/**
	 * Render window size loaded from preferences and handed out by the getters; updateAndClose
	 * saves whatever size its caller passes in.
	 */
	private int renWinWidth;
	private int renWinHeight;
	public static final int DEFAULT_RENWIN_WIDTH = 800;
	public static final int DEFAULT_RENWIN_HEIGHT = 800;

    /**
     * Background components in the 0.0–1.0 range, sent to the parent and stored as doubles rather
     * than as 0–255 integers.
     */
    private double red    = 0.2;
	private double green  = 0.1;
	private double blue   = 0.2;
    /**
     * Committed exaggeration. A stored value outside 0–1000 makes SpinnerNumberModel throw
     * IllegalArgumentException when initComponents builds the spinner.
     */
    private double verticalExageration = 30.0;
    private String city = "Seattle";
    /**
     * Index into the globe combo box, so a stored value other than 0 or 1 makes setSelectedIndex
     * throw IllegalArgumentException in initComponents.
     */
    private int globeType= 0;  //high resolution = 0, 1 = low res
    private String dataDir = ".";
    private int graticules = 1; //1 = show
    /**
     * Bitmask of the OUTLINE_ constants. Each continent checkbox owns one mask, sets it with OR
     * and clears it with AND NOT, and leaves the other bits alone.
     */
    private int outlineFlags = 1;
    private boolean showCities = true;


	/**
	 * Key names inside the preferences node. Renaming one makes previously saved values
	 * unreadable, so the defaults come back.
	 */
	public static final String WINDOW_X_KEY = "WINDOW_X";
	public static final String WINDOW_Y_KEY = "WINDOW_Y";
	public static final String WINDOW_WIDTH_KEY = "WINDOW_WIDTH";
	public static final String WINDOW_HEIGHT_KEY = "WINDOW_HEIGHT";
	public static final String RENWIN_WIDTH_KEY = "RENWIN_WIDTH";
	public static final String RENWIN_HEIGHT_KEY = "RENWIN_HEIGHT";
	public static final String BACKGROUND_RED_KEY = "BACKGROUND_RED";
	public static final String BACKGROUND_GREEN_KEY = "BACKGROUND_GREEN";
	public static final String BACKGROUND_BLUE_KEY = "BACKGROUND_BLUE";
	public static final String VERT_EXAG_KEY = "VERT_EXAG";
	public static final String LOCATION_KEY = "LOCATION";
	public static final String GLOBETYPE_KEY = "GLOBE_TYPE";
	public static final String GRATICULES_KEY = "GRATICULES";
	public static final String DATADIR_KEY = "DATA_DIR";
	public static final String OUTLINE_KEY = "OUTLINE_FLAGS";
	public static final String CITIES_KEY = "SHOW_CITIES";
	
	
    /** Return value if the dialog is canceled */
    public static final int RET_CANCEL = 0;
    /** Return value if the dialog is OK'ed */
    public static final int RET_OK = 1;

	/**
	 * Creates the dialog and loads the stored preferences
	 */
	public PreferencesDialogNew(java.awt.Frame parent, boolean modal) {
        // The parent is an OceanGIS, as every listener calls back into it, or null when the dialog
        // is opened on its own by main.
        super(parent, modal);
        // The cast throws ClassCastException when a Frame that is not an OceanGIS is passed.
        this.parent = (OceanGIS) parent;
        setLocationRelativeTo(parent);
     	// Get the user's preferences node for the OceanGIS package
		myPreferences = Preferences.userNodeForPackage(OceanGIS.class);
		// Retrieve the x,y window position and width, height
		// If the preferences are not yet set, use the defaults
		windowX = myPreferences.getInt(WINDOW_X_KEY, DEFAULT_WINDOW_X);
		windowY = myPreferences.getInt(WINDOW_Y_KEY, DEFAULT_WINDOW_Y);
		windowWidth = myPreferences.getInt(WINDOW_WIDTH_KEY, DEFAULT_WINDOW_WIDTH);
		windowHeight = myPreferences.getInt(WINDOW_HEIGHT_KEY, DEFAULT_WINDOW_HEIGHT);
		renWinWidth = myPreferences.getInt(RENWIN_WIDTH_KEY, DEFAULT_RENWIN_WIDTH);
		renWinHeight = myPreferences.getInt(RENWIN_HEIGHT_KEY, DEFAULT_RENWIN_HEIGHT);
		// The current field values serve as defaults, so a missing key leaves the initializer
		// value in place.
		red = myPreferences.getDouble(BACKGROUND_RED_KEY, red);
		green = myPreferences.getDouble(BACKGROUND_GREEN_KEY, green);
		blue = myPreferences.getDouble(BACKGROUND_BLUE_KEY, blue);
		// Scales the 0.0–1.0 components to 0–255 with truncation; the defaults 0.2, 0.1, 0.2 give
		// Color(51, 25, 51), because (int)(0.1*255) cuts 25.5 down to 25. A stored value above 1.0
		// would give an int over 255, and the Color constructor throws for that.
		color = new Color((int)(red*255), (int)(green*255), (int)(blue*255));
		verticalExageration = myPreferences.getDouble(VERT_EXAG_KEY, verticalExageration);
		// Pending and committed values start equal, so pressing OK without touching the spinner
		// skips the confirmation.
		veTemp = new Double(verticalExageration);
		city = myPreferences.get(LOCATION_KEY,city);
		globeType = myPreferences.getInt(GLOBETYPE_KEY, globeType);
		dataDir = myPreferences.get(DATADIR_KEY,dataDir);
		graticules = myPreferences.getInt(GRATICULES_KEY,graticules);
		outlineFlags = myPreferences.getInt(OUTLINE_KEY,outlineFlags);
		showCities = myPreferences.getBoolean(CITIES_KEY, showCities);
		// Both helpers read the fields loaded above, so they must run after the loads.
		initHashtable();
        initComponents();
	}

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        // Stays RET_CANCEL unless OK closes the dialog; closing the window records RET_CANCEL
        // again.
        return returnStatus;
    }

	/**
	 * Builds every control from the fields loaded by the constructor. Each control's initial state
	 * is set before its listener is added, so building the dialog sends nothing to the parent. The
	 * GridBag rows run: 0 exaggeration, 2 city list, 3 location, 5 globe, 6 graticules, 7 cities,
	 * 8–15 outline boxes, 17 data directory, 19–20 background color. Rows 1, 4, 16 and 18 hold
	 * blank spacer labels.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
        buttonPanel = new JPanel();
        okButton = new JButton();
        jPanel2 = new JPanel();
        jPanel1 = new JPanel();
        vExagLabel = new JLabel();
    	// Range 0 to 1000 in steps of 10. Because the initial value is a double, the model holds
    	// Doubles, and the cast in stateChanged relies on that.
    	SpinnerModel veModel = new SpinnerNumberModel(verticalExageration,
        0,
		1000,
		10);
          vExagSpinner = new JSpinner(veModel);
          // Shows at most one decimal digit, so 30.0 appears as 30 and 12.34 as 12.3.
          vExagSpinner.setEditor(new JSpinner.NumberEditor(vExagSpinner, "#.#"));
          // Registered on the spinner itself, so its events arrive with the JSpinner as source,
          // which stateChanged tests for.
          vExagSpinner.addChangeListener(this);
        spaceLabel1 = new JLabel();
        cityListLabel = new JLabel();
        cityListTextField = new JTextField();
        cityListScrollPane = new JScrollPane();
        cityList = new JList<>();
        spaceLabel2 = new JLabel();
        globeTypeLabel = new JLabel();
        globeTypeComboBox = new JComboBox<>();
        gratLabel = new JLabel();
        gratCheckBox = new JCheckBox();
        shorelineLabel = new JLabel();
        spaceLabel3 = new JLabel();
        dataDirButton = new JButton();
        dataDirTextField = new JTextField();
        spaceLabel4 = new JLabel();
        BackgroundLabel = new JLabel();
        backgroundColorChooser = new JColorChooser();
        jCheckBoxUS = new JCheckBox();
        jCheckBoxNA = new JCheckBox();
        jCheckBoxSA = new JCheckBox();
        jCheckBoxAfrica = new JCheckBox();
        jCheckBoxAsia = new JCheckBox();
        jCheckBoxAus = new JCheckBox();
        jCheckBoxEurope = new JCheckBox();
        jCheckBoxAnt = new JCheckBox();
        citiesLabel = new JLabel();
        jCheckBoxCities = new JCheckBox();
		
		setTitle("Global Settings");
		// Closing from the title bar goes through doClose with RET_CANCEL, which saves nothing;
		// changes already sent live to the parent are not undone.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});
		
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		
        buttonPanel.add(okButton);
		
		getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);
		
        jPanel2.setLayout(new GridBagLayout());
		
        jPanel1.setLayout(new GridBagLayout());
		
        jPanel1.setBorder(new EtchedBorder());
		vExagLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		vExagLabel.setText("Vertical Exaggeration:");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 68;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        jPanel1.add(vExagLabel, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(vExagSpinner, gridBagConstraints);
        
		spaceLabel1.setText(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jPanel1.add(spaceLabel1, gridBagConstraints);
        
		cityListLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		cityListLabel.setText("Default Location:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        jPanel1.add(cityListLabel, gridBagConstraints);
        
		// Read-only; it only mirrors the name selected in the list through valueChanged.
		cityListTextField.setEditable(false);
		cityListTextField.setText(city);
		gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(cityListTextField, gridBagConstraints);
        
    	// Fixed list of seventeen names. A city added here also needs an entry in initHashtable,
    	// or selecting it sends a null point to the parent.
    	cityList.setModel(new AbstractListModel() {
			String[] strings = { "Anchorage", "Honolulu", "Los Angeles", "Miami", "New Orleans", "New York", "Seattle", "Calcutta, India", "Havana, Cuba", "Hong Kong, China", "London, England", "Manila, Philippines", "Moscow, Russia", "Rio de Janeiro, Brazil", "Sydney, Australia", "Tananarive, Madagascar", "Tokyo, Japan" };
			
			public int getSize() {
				return strings.length;
			}
			
			public Object getElementAt(int i) {
				return strings[i];
			}
		});
		cityList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cityList.setPreferredSize(new Dimension(131, 272));
		cityList.setVisibleRowCount(11);
		// Selecting before the listener is attached keeps this initial selection from calling
		// parent.setLonLat. If the stored city is not in the list, the list starts with nothing
		// selected.
		cityList.setSelectedValue(city, true);
		cityList.addListSelectionListener(this);
		cityListScrollPane.setViewportView(cityList);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(cityListScrollPane, gridBagConstraints);
        
		spaceLabel2.setText(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        jPanel1.add(spaceLabel2, gridBagConstraints);
        
		globeTypeLabel.setText("Globe Overlay:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        jPanel1.add(globeTypeLabel, gridBagConstraints);
        
    	globeTypeComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "High resolution (pretty but 'busy')","Low resolution (but less 'busy')" }));
    	globeTypeComboBox.setSelectedIndex(globeType);
        globeTypeComboBox.addActionListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(globeTypeComboBox, gridBagConstraints);
        
    	gratLabel.setText("Show graticules:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 2, 0, 2);
        jPanel1.add(gratLabel, gridBagConstraints);
        
    	gratCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
        // Any value other than GRATICULES_ON starts the box cleared.
        if (graticules==GRATICULES_ON){
        	gratCheckBox.setSelected(true);
        }
        gratCheckBox.addItemListener(new ItemListener(){
       		public void itemStateChanged(ItemEvent evt){
       			gratCheckBoxItemStateChanged(evt);
        	}
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        jPanel1.add(gratCheckBox, gridBagConstraints);
        
		shorelineLabel.setText("Shoreline/borders:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        jPanel1.add(shorelineLabel, gridBagConstraints);
        
		spaceLabel3.setText(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 18;
        jPanel1.add(spaceLabel3, gridBagConstraints);
        
    	dataDirButton.setText("Data Directory:");
    	dataDirButton.setMargin(new Insets(2, 2, 2, 2));
    	dataDirButton.setActionCommand("Set Data Directory");
    	dataDirButton.addActionListener(this);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 17;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        jPanel1.add(dataDirButton, gridBagConstraints);
        
    	dataDirTextField.setText("jTextField1");
    	// The field only displays the path. dataDir changes only through the chooser in
    	// actionPerformed, and typed text is never read back.
    	dataDirTextField.setText(dataDir);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 17;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(dataDirTextField, gridBagConstraints);
        
		spaceLabel4.setText(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        jPanel1.add(spaceLabel4, gridBagConstraints);
        
		BackgroundLabel.setHorizontalAlignment(SwingConstants.LEFT);
		BackgroundLabel.setText("Background Color:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 19;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(BackgroundLabel, gridBagConstraints);
        
		backgroundColorChooser.setPreferredSize(new Dimension(360, 270));
		// An empty panel replaces the default preview, so the chooser shows no preview area.
		backgroundColorChooser.setPreviewPanel(new JPanel());
        AbstractColorChooserPanel cPanels[] = backgroundColorChooser.getChooserPanels();
        AbstractColorChooserPanel[] reorderedCPanels;
            // Keeps only the HSV and RGB panels of the standard chooser (Swatches, HSV, HSL, RGB,
            // CMYK). The array must have at least four entries.
            reorderedCPanels = new AbstractColorChooserPanel[] {cPanels[1],cPanels[3]};
            backgroundColorChooser.setChooserPanels(reorderedCPanels);	
        backgroundColorChooser.setColor(color);
		// Listens on the selection model rather than on the chooser; this is how stateChanged
		// tells color events from spinner events by source type.
		backgroundColorChooser.getSelectionModel().addChangeListener(this);
		gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 2;
        jPanel1.add(backgroundColorChooser, gridBagConstraints);

    	jCheckBoxUS.setText("United States");
        // Each continent box starts checked only when every bit of its mask is set in
        // outlineFlags.
        if ((outlineFlags & OUTLINE_STATES) == OUTLINE_STATES) {
        	jCheckBoxUS.setSelected(true);
        }
        jCheckBoxUS.addItemListener(new ItemListener(){       		
        	public void itemStateChanged(ItemEvent evt){
        		jCheckBoxUSItemStateChanged(evt);
        	}
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jCheckBoxUS, gridBagConstraints);

    	jCheckBoxNA.setText("North America");
        if ((outlineFlags & OUTLINE_NA) == OUTLINE_NA) {
        	jCheckBoxNA.setSelected(true);
        }
        jCheckBoxNA.addItemListener(new ItemListener(){       		
        	public void itemStateChanged(ItemEvent evt){
        		jCheckBoxNAItemStateChanged(evt);
        	}
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jCheckBoxNA, gridBagConstraints);
        
    	jCheckBoxSA.setText("South America");
        if ((outlineFlags & OUTLINE_SA) == OUTLINE_SA) {
        	jCheckBoxSA.setSelected(true);
        }
        jCheckBoxSA.addItemListener(new ItemListener(){      		
        	public void itemStateChanged(ItemEvent evt){
        		jCheckBoxSAItemStateChanged(evt);
        	}
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jCheckBoxSA, gridBagConstraints);        
        
    	jCheckBoxAfrica.setText("Africa");
        if ((outlineFlags & OUTLINE_AFRICA) == OUTLINE_AFRICA) {
        	jCheckBoxAfrica.setSelected(true);
        }
        jCheckBoxAfrica.addItemListener(new ItemListener(){      		
        	public void itemStateChanged(ItemEvent evt){
        		jCheckBoxAfricaItemStateChanged(evt);
        	}
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jCheckBoxAfrica, gridBagConstraints);
        
    	jCheckBoxAsia.setText("Asia");
        if ((outlineFlags & OUTLINE_ASIA) == OUTLINE_ASIA) {
        	jCheckBoxAsia.setSelected(true);
        }
        jCheckBoxAsia.addItemListener(new ItemListener(){      		
        	public void itemStateChanged(ItemEvent evt){
        		jCheckBoxAsiaItemStateChanged(evt);
        	}
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jCheckBoxAsia, gridBagConstraints);        
        
    	jCheckBoxAus.setText("Australia");
        if ((outlineFlags & OUTLINE_AUS) == OUTLINE_AUS) {
        	jCheckBoxAus.setSelected(true);
        }
        jCheckBoxAus.addItemListener(new ItemListener(){      		
        	public void itemStateChanged(ItemEvent evt){
        		jCheckBoxAusItemStateChanged(evt);
        	}
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jCheckBoxAus, gridBagConstraints);        
        
    	jCheckBoxEurope.setText("Europe");
        if ((outlineFlags & OUTLINE_EUROPE) == OUTLINE_EUROPE) {
        	jCheckBoxEurope.setSelected(true);
        }
        jCheckBoxEurope.addItemListener(new ItemListener(){      		
        	public void itemStateChanged(ItemEvent evt){
        		jCheckBoxEuropeItemStateChanged(evt);
        	}
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jCheckBoxEurope, gridBagConstraints);  
        
    	jCheckBoxAnt.setText("Antarctica");
        if ((outlineFlags & OUTLINE_ANT) == OUTLINE_ANT) {
        	jCheckBoxAnt.setSelected(true);
        }
        jCheckBoxAnt.addItemListener(new ItemListener(){      		
        	public void itemStateChanged(ItemEvent evt){
        		jCheckBoxAntItemStateChanged(evt);
        	}
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jCheckBoxAnt, gridBagConstraints);  
        
		citiesLabel.setText("Show Cities:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        jPanel1.add(citiesLabel, gridBagConstraints);
        
        if (showCities){
        	jCheckBoxCities.setSelected(true);
        }
        jCheckBoxCities.addItemListener(new ItemListener(){
        	public void itemStateChanged(ItemEvent evt){
        		jCheckBoxCitiesItemStateChanged(evt);
        	}
        });
         gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add(jCheckBoxCities, gridBagConstraints);
       // Wraps the bordered panel in a second GridBag panel with 10-pixel insets and default
       // constraints, which keeps it centered at its preferred size when the dialog grows.
       gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        jPanel2.add(jPanel1, gridBagConstraints);
        
		getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);
		
		// Sizes the dialog from the preferred sizes of its parts, including the 360 by 270 chooser
		// and the 131 by 272 city list.
		pack();
	}


    /**
     * Toggles the cities overlay on the parent at once. The flag is saved only by updateAndClose,
     * because doClose does not write CITIES_KEY.
     */
    private void jCheckBoxCitiesItemStateChanged(ItemEvent evt) {
    	if(evt.getStateChange() == ItemEvent.SELECTED){
    		showCities = true;
    	}
    	else{
    		showCities = false;
    	}
    	parent.showCities(showCities);
   }

    /**
     * Same pattern as the other continent handlers: flip one mask, then send the whole mask to the
     * parent. For example, clearing Antarctica when both the Europe and Antarctica bits are set
     * leaves only the Europe bits.
     */
    private void jCheckBoxAntItemStateChanged(ItemEvent evt) {
    	if(evt.getStateChange() == ItemEvent.SELECTED){
    		outlineFlags = outlineFlags | OUTLINE_ANT;
    	}
    	else{
    		outlineFlags = outlineFlags & ~OUTLINE_ANT;
    	}
    	parent.setOutlines(outlineFlags, dataDir);
   }

    private void jCheckBoxEuropeItemStateChanged(ItemEvent evt) {
    	if(evt.getStateChange() == ItemEvent.SELECTED){
    		outlineFlags = outlineFlags | OUTLINE_EUROPE;            		
    	}
    	else{
    		outlineFlags = outlineFlags & ~OUTLINE_EUROPE;
    	}
    	parent.setOutlines(outlineFlags, dataDir);
   }

    private void jCheckBoxAusItemStateChanged(ItemEvent evt) {
    	if(evt.getStateChange() == ItemEvent.SELECTED){
    		outlineFlags = outlineFlags | OUTLINE_AUS;            		
    	}
    	else{
    		outlineFlags = outlineFlags & ~OUTLINE_AUS;
    	}
    	parent.setOutlines(outlineFlags, dataDir);
   }

    private void jCheckBoxAsiaItemStateChanged(ItemEvent evt) {
    	if(evt.getStateChange() == ItemEvent.SELECTED){
    		outlineFlags = outlineFlags | OUTLINE_ASIA;            		
    	}
    	else{
    		outlineFlags = outlineFlags & ~OUTLINE_ASIA;
    	}
    	parent.setOutlines(outlineFlags, dataDir);
   }

    private void jCheckBoxAfricaItemStateChanged(ItemEvent evt) {
    	if(evt.getStateChange() == ItemEvent.SELECTED){
    		outlineFlags = outlineFlags | OUTLINE_AFRICA;            		
    	}
    	else{
    		outlineFlags = outlineFlags & ~OUTLINE_AFRICA;
    	}
    	parent.setOutlines(outlineFlags, dataDir);
   }

    private void jCheckBoxSAItemStateChanged(ItemEvent evt) {
    	if(evt.getStateChange() == ItemEvent.SELECTED){
    		outlineFlags = outlineFlags | OUTLINE_SA;            		
    	}
    	else{
    		outlineFlags = outlineFlags & ~OUTLINE_SA;
    	}
    	parent.setOutlines(outlineFlags, dataDir);
   }

    private void jCheckBoxNAItemStateChanged(ItemEvent evt) {
    	if(evt.getStateChange() == ItemEvent.SELECTED){
    		outlineFlags = outlineFlags | OUTLINE_NA;            		
    	}
    	else{
    		outlineFlags = outlineFlags & ~OUTLINE_NA;
    	}
    	parent.setOutlines(outlineFlags, dataDir);
    	
   }

    /**
     * dataDir is sent with every outline change, so a directory picked in the chooser reaches the
     * parent with the next checkbox toggle.
     */
    private void jCheckBoxUSItemStateChanged (ItemEvent evt) {

    	if(evt.getStateChange() == ItemEvent.SELECTED){
    		outlineFlags = outlineFlags | OUTLINE_STATES;            		
    	}
    	else{
    		outlineFlags = outlineFlags & ~OUTLINE_STATES;
    	}
    	parent.setOutlines(outlineFlags, dataDir);
    	
   }

    
    /**
     * DESELECTED turns graticules off and any other state change turns them on. Like the cities
     * flag, the value is saved only by updateAndClose.
     */
    private void gratCheckBoxItemStateChanged (ItemEvent evt) {

    	if(evt.getStateChange() == ItemEvent.DESELECTED){
    		graticules = GRATICULES_OFF;
    		parent.setGraticules(GRATICULES_OFF);
    	}
		else{
			graticules = GRATICULES_ON;
			parent.setGraticules(graticules);
    	}
}

	/**
	 * Compares the pending spinner value with the committed one. If they are equal, the dialog
	 * closes at once. If they differ and the user confirms, the new value is committed, sent to
	 * the parent and saved by doClose. If the user refuses, the spinner is set back, which fires
	 * stateChanged and resets veTemp, and the dialog stays open. Example: committed 30, spinner
	 * 40, Cancel leaves both at 30 and the dialog open.
	 */
	private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
		if (verticalExageration !=veTemp.doubleValue()){
			if (updateConfirmed()) {
				verticalExageration = veTemp;
				parent.setVerticalExageration(verticalExageration);
				doClose(RET_OK);
			}
			else {
				 vExagSpinner.setValue(new Double(verticalExageration));
			}
		}
		else {
			doClose(RET_OK);
		}
	}//GEN-LAST:event_okButtonActionPerformed

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
	    doClose(RET_CANCEL);
	}//GEN-LAST:event_closeDialog

	/** Closes the dialog */
	private void doClose(int retStatus) {
	    // On RET_CANCEL only the status changes, and the dialog's default close operation hides
	    // it. On RET_OK it saves colors, exaggeration, city, globe type, directory and outline
	    // mask, but not graticules or the cities flag. It then hides rather than disposes, so the
	    // same dialog can be shown again with its state intact.
	    returnStatus = retStatus;
	    if (retStatus == RET_OK){
			// record changes in preferences
			myPreferences.putDouble(BACKGROUND_RED_KEY,red);
			myPreferences.putDouble(BACKGROUND_GREEN_KEY,green);
			myPreferences.putDouble(BACKGROUND_BLUE_KEY,blue);
			myPreferences.putDouble(VERT_EXAG_KEY,verticalExageration);
			myPreferences.put(LOCATION_KEY,city);
			myPreferences.putInt(GLOBETYPE_KEY,globeType);
			myPreferences.put(DATADIR_KEY,dataDir);
			myPreferences.putInt(OUTLINE_KEY,outlineFlags);
	        setVisible(false);
	    }
	}
	/**
	 * With custom option strings, showOptionDialog returns the index of the chosen option. Update
	 * is 0, which equals YES_OPTION; Cancel (1) or closing the prompt (CLOSED_OPTION, -1) gives
	 * false. The value shown in the message is the committed exaggeration before the change.
	 */
	private boolean updateConfirmed(){
		boolean b = true;
		String updateOption = "Update";
		String cancelOption = "Cancel";
		Object[] options ={ updateOption, cancelOption };
		
		int choice = JOptionPane.showOptionDialog(this,
			"Changing the global Vertical Exaggeration \n" +
			"from the default value of: " + verticalExageration +
			"\n"+"will cause an update to each object in OceanGIS\n" +
			"(which may take quite some time)\n"+
			"Do you really want to Update?", "Update Confirmation", 
		JOptionPane.YES_NO_OPTION,
		JOptionPane.QUESTION_MESSAGE, null, options, updateOption);
		if (choice == JOptionPane.YES_OPTION) { 
			b = true;
		} else { 
			b = false; 
		}
		return b;
	}

	public void valueChanged(ListSelectionEvent evt){
		// The selected string is used directly as the key into cityLocations, so list entries and
		// table keys must stay identical.
		// A ctrl-click that clears the selection keeps the current city.
		if (cityList.getSelectedValue() == null) return;
		city = (String)cityList.getSelectedValue();
		cityListTextField.setText(city);
		// The parent receives the point stored for the chosen name; for example, Seattle sends
		// (-122.333, 47.6167).
		parent.setLonLat((Point2D.Double)cityLocations.get(city));
	}
	
	/**
	 * Dispatches by event source type: color selection changes go to the parent at once, while
	 * spinner changes only set veTemp.
	 */
	public void stateChanged(ChangeEvent evt){
		if (evt.getSource() instanceof ColorSelectionModel){
			color = backgroundColorChooser.getColor();
			// Converts back to 0.0–1.0. Green 25 becomes 25/255, about 0.098, so a green loaded as
			// 0.1 is saved slightly lower after any color change.
			red = (double)color.getRed()/255;
			green = (double)color.getGreen()/255;
			blue = (double)color.getBlue()/255;
			parent.setBackgroundColor(red, green, blue);
		} else if (evt.getSource() instanceof JSpinner){
			veTemp = (Double)((SpinnerNumberModel)vExagSpinner.getModel()).getValue();
		}
	}
	
	/**
	 * Serves both the globe combo box and the data directory button, told apart by the event
	 * source.
	 */
	public void actionPerformed(ActionEvent evt){
		if (evt.getSource() instanceof JComboBox){
			globeType = globeTypeComboBox.getSelectedIndex();
			// Applies the new resolution to the parent at once; it is saved only when the dialog
			// closes with OK or through updateAndClose.
			parent.setGlobeResolution(globeType);
		} else if (evt.getSource() == dataDirButton){
			//Create a file chooser
			JFileChooser fileChooser = new JFileChooser(dataDir);
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int returnVal = fileChooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				try{
					// On IOException dataDir keeps its old value and the field is rewritten with
					// it; the message goes only to standard output.
					dataDir = fileChooser.getSelectedFile().getCanonicalPath();
				} catch (IOException e) {
					System.out.println("Can't get data directory path: " + e);
				}
				// Cancelling the chooser leaves both dataDir and the field untouched.
				dataDirTextField.setText(dataDir);
			}
		}
	}
	
	/**
	 * Writes every setting, including the graticules and cities flags that doClose skips, plus the
	 * parent's current size and position and the given render size, then disposes the dialog. It
	 * saves the committed exaggeration, not a pending spinner value. It reads the parent's
	 * geometry, so it needs a non-null parent.
	 */
	public void updateAndClose(int renW, int renH) {
		// store all of the user's preferences
		myPreferences.putInt(WINDOW_WIDTH_KEY, parent.getWidth());
		myPreferences.putInt(WINDOW_HEIGHT_KEY, parent.getHeight());
		myPreferences.putInt(WINDOW_X_KEY, parent.getX());
		myPreferences.putInt(WINDOW_Y_KEY, parent.getY());
		myPreferences.putInt(RENWIN_WIDTH_KEY,renW);
		myPreferences.putInt(RENWIN_HEIGHT_KEY,renH);
		myPreferences.putDouble(BACKGROUND_RED_KEY,red);
		myPreferences.putDouble(BACKGROUND_GREEN_KEY,green);
		myPreferences.putDouble(BACKGROUND_BLUE_KEY,blue);
		myPreferences.putDouble(VERT_EXAG_KEY,verticalExageration);
		myPreferences.put(LOCATION_KEY,city);
		myPreferences.putInt(GLOBETYPE_KEY,globeType);
		myPreferences.put(DATADIR_KEY,dataDir);
		myPreferences.putInt(GRATICULES_KEY,graticules);
		myPreferences.putInt(OUTLINE_KEY,outlineFlags);
		myPreferences.putBoolean(CITIES_KEY, showCities);
		this.dispose();
	}		

@Override
public java.awt.Rectangle getBounds(){
		// Returns the main-window geometry loaded from preferences, not this dialog's own position
		// or size; with no stored values that is (50, 50, 868, 877).
		Rectangle rec = new Rectangle(windowX, windowY, windowWidth, windowHeight);
		return rec;
	}
	
public int getRenWinHeight(){return renWinHeight;}
public int getRenWinWidth(){return renWinWidth;}
public double getVerticalExageration(){return verticalExageration;}
/**
 * Builds a new array on each call as {red, green, blue} in 0.0–1.0, so changes a caller makes to
 * it do not reach these fields.
 */
public double[] getBackgroundColor(){
       double[] bg = new double[3];
       bg[0] = red;
       bg[1] = green;
       bg[2] = blue;
   		return bg;
	}
	/**
	 * Returns null if the stored city name is not a key of cityLocations.
	 */
	public Point2D.Double getLonLat(){
		return (Point2D.Double)cityLocations.get(city);
	}
public int getGlobeType(){
	   return globeType;
}
public int getGraticules(){
   return graticules;
}
public int getOutlineFlags(){
	return outlineFlags;
}
public boolean getShowCities(){
	return showCities;
}
public String getDataDir(){
	return dataDir;
}
	/**
	 * Fills the table read by valueChanged and getLonLat; it holds the same seventeen names as the
	 * city list.
	 */
	private void initHashtable(){
		//create city Hashtable
		// The x value is longitude and the y value is latitude, in degrees. Negative values are
		// west and south, for example Rio de Janeiro at (-43.2, -22.95).
		cityLocations = new Hashtable<>();
		cityLocations.put("Anchorage",new Point2D.Double(-149.9,61.2167)); 
		cityLocations.put("Honolulu",new Point2D.Double(-157.833,21.3)); 
		cityLocations.put("Los Angeles",new Point2D.Double(-118.25,34.05)); 
		cityLocations.put("Miami",new Point2D.Double(-80.2,25.7667)); 
		cityLocations.put("New Orleans",new Point2D.Double(-90.0667,29.95)); 
		cityLocations.put("New York",new Point2D.Double(-73.9667,40.7833)); 
		cityLocations.put("Seattle",new Point2D.Double(-122.333,47.6167)); 
		cityLocations.put("Calcutta, India",new Point2D.Double(88.4,22.5667)); 
		cityLocations.put("Havana, Cuba",new Point2D.Double(-82.3833,23.1333)); 
		cityLocations.put("Hong Kong, China",new Point2D.Double(114.183,22.3333)); 
		cityLocations.put("London, England",new Point2D.Double(0.0833,51.5333)); 
		cityLocations.put("Manila, Philippines",new Point2D.Double(120.95,14.5833)); 
		cityLocations.put("Moscow, Russia",new Point2D.Double(37.6,55.75)); 
		cityLocations.put("Rio de Janeiro, Brazil",new Point2D.Double(-43.2,-22.95)); 
		cityLocations.put("Sydney, Australia",new Point2D.Double(151.0,-34.0)); 
		cityLocations.put("Tananarive, Madagascar",new Point2D.Double(47.55,-18.333)); 
		cityLocations.put("Tokyo, Japan",new Point2D.Double(139.75,35.667)); 
	}
	           	
/**
 * Runs the dialog alone, modally, on the event dispatch thread, with no parent.
 */
public static void main(String args[]) {
       EventQueue.invokeLater(new Runnable() {
           public void run() {
               new PreferencesDialogNew(null, true).setVisible(true);
           }
       });
   }
	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel BackgroundLabel;
    private javax.swing.JColorChooser backgroundColorChooser;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JLabel citiesLabel;
    /**
     * Raw JList, so getSelectedValue returns Object; hence the String cast in valueChanged.
     */
    private javax.swing.JList cityList;
    private javax.swing.JLabel cityListLabel;
    private javax.swing.JScrollPane cityListScrollPane;
    private javax.swing.JTextField cityListTextField;
    private javax.swing.JButton dataDirButton;
    private javax.swing.JTextField dataDirTextField;
    private javax.swing.JComboBox  globeTypeComboBox;
    private javax.swing.JLabel globeTypeLabel;
    private javax.swing.JCheckBox gratCheckBox;
    private javax.swing.JLabel gratLabel;
    private javax.swing.JCheckBox jCheckBoxAfrica;
    private javax.swing.JCheckBox jCheckBoxAnt;
    private javax.swing.JCheckBox jCheckBoxAsia;
    private javax.swing.JCheckBox jCheckBoxAus;
    private javax.swing.JCheckBox jCheckBoxCities;
    private javax.swing.JCheckBox jCheckBoxEurope;
    private javax.swing.JCheckBox jCheckBoxNA;
    private javax.swing.JCheckBox jCheckBoxSA;
    private javax.swing.JCheckBox jCheckBoxUS;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel shorelineLabel;
    private javax.swing.JLabel spaceLabel1;
    private javax.swing.JLabel spaceLabel2;
    private javax.swing.JLabel spaceLabel3;
    private javax.swing.JLabel spaceLabel4;
    private javax.swing.JLabel vExagLabel;
    private javax.swing.JSpinner vExagSpinner;
    // End of variables declaration//GEN-END:variables
    
    /** A return status code - kept unless the dialog is closed with OK */
    private int returnStatus = RET_CANCEL;
}
