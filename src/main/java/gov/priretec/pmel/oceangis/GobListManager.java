package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkImageResize;
import vtk.vtkPNGWriter;
import vtk.vtkProp;
import vtk.vtkPropAssembly;
import vtk.vtkWindowToImageFilter;

public class GobListManager extends MouseAdapter implements GeoConstants, ActionListener{

  // single instance of object
  private static GobListManager instance = new GobListManager();

  /**
   * GobVector, IconVector, MenuVector and ToolMenuVector are parallel lists: index n in each
   * belongs to the object numbered n. Entries are nulled, never removed, so numbers stay valid
   * after deletions.
   */
  private Vector GobVector; // Main object list
  private Vector IconVector, MenuVector, ToolMenuVector; // Vectors to hold
  // icon and menu lists
  private int GobCount=-1; // Current object number
  private int numValidGobs=0;

  private vtkCanvas renWin=null;
  private vtkCamera camera = null;
  private JPanel gobIconPanel; // Container for Icons to be added

  private JToggleButton globeButton;
  private UpdatePositionLabel myPosLabel;
  private PreferencesDialogNew prefsDialog;
  private double dataBounds[]= new double[6];
  private double latLonRange[];

  /**
   * Popups are made heavyweight so right-click menus show above the VTK canvas, which is a
   * heavyweight AWT component and would otherwise cover lightweight menus.
   */
  private GobListManager() {
    // Constructor - this is a singleton object
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    GobVector = new Vector();
    IconVector = new Vector();
    MenuVector = new Vector();
    ToolMenuVector = new Vector();
  }

  public static GobListManager getInstance() {
    return instance;
  }
  
  public void setRenderWindow( vtkCanvas rw ) {
    renWin = rw;
    camera = renWin.GetRenderer().GetActiveCamera();
  }

  public vtkCanvas getRenderWindow() {
    return renWin;
  }

  public JPanel getPanel() {
    // A new panel is made on each call, and later icons go only into the latest one.
    gobIconPanel = new JPanel();
    gobIconPanel.setLayout( new BoxLayout( gobIconPanel, BoxLayout.Y_AXIS ) );

    return gobIconPanel;
  }

  public void setPosLabel( UpdatePositionLabel pl ) {
    myPosLabel = pl;
  }
  
  public void setGlobeButton( JToggleButton gb ) {
    globeButton = gb;
  }

  public void setPrefs( PreferencesDialogNew pd ) {
    prefsDialog = pd;
  }

  public PreferencesDialogNew getPrefs() {
    return prefsDialog;
  }

  public void add( GeoData gob ) {
    // Load the geodata object and add it into the renderer
    if( gob.loadData() ) {

      renWin.Render();
      renWin.setCursor(new Cursor(Cursor.WAIT_CURSOR));

      // Set the render window up
      gob.setRenderWindow(renWin);

      // Get the PropAssembly from the GeoData object
      vtkPropAssembly gobPA = gob.getPropAssembly();

      // An empty assembly returns before any counter or list changes, so no slot, icon or menu is
      // made for it.
      if( gobPA.GetNumberOfPaths() == 0) { // No data
        renWin.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        return;
      }

      // get the ProAssembly and add into the renderer
      renWin.GetRenderer().AddViewProp(gob.getPropAssembly());

      // Get the bounds of the current object
      dataBounds = gob.getBounds();
      latLonRange = gob.getRange();

      // update camera and position
      updateCamera();

      // Now know it's really a good data set
      numValidGobs++;

      // Update Object #
      GobCount++;
      // GobCount must be incremented before the icon and menu steps, because they use it and the
      // end of GobVector to find this object.
      gob.setGobNum(GobCount);
      
      GobVector.add(gob);

      // Add icon and menu
      createIconFromScreen();
      addIconToPanel();
      addMenuToIcon();

      renWin.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    else {
      // Data failed to load for some reason so call the garbage collector
      System.gc();
    }
  }

  public void add( vtkProp toolProp ) {
    renWin.GetRenderer().AddViewProp( toolProp );
  }
  
  public Object get( int gobNum ) {
    Object o=null;
    // Numbers past the last slot give null, and so do slots of deleted objects.
    if( GobCount >= gobNum ) {
      o = GobVector.get( gobNum );
    }
    return o;
  }

  public void remove( vtkProp toolProp ) {
    renWin.GetRenderer().RemoveViewProp( toolProp );
  }

  public void remove( int gobNum ) {

    if( (GobCount >= gobNum) && (GobCount >= 0)) {
      // Get the geodata object
      GeoData gob = (GeoData)GobVector.get( gobNum );

      // Remove from viewer
      renWin.GetRenderer().RemoveViewProp(gob.getPropAssembly());

      renWin.Render();
      
      // Delete the geodata 
      gob.delete();

      // null geodata object
      GobVector.set( gobNum, null );
      numValidGobs--;
      // When the last live object goes, the globe button is clicked so the globe view is turned
      // back on.
      if (numValidGobs == 0 && !globeButton.isSelected())
        globeButton.doClick();

      renWin.resetCamera();
      
      // Delete proper icon and menu
      removeMenuFromIcon( gobNum );
      removeIconFromPanel( gobNum );

      renWin.Render();
    }

  }

  private void showInfo( int index ) {
    GeoData gob = (GeoData)GobVector.get( index );
    JOptionPane.showMessageDialog( renWin, gob.getInfo() );
  }
  
  public void setVerticalExageration(double vE){
    Iterator i = GobVector.iterator();
    while(i.hasNext()){
      GeoData gob = (GeoData)i.next();
      if (gob != null)
        gob.setVerticalExageration(vE);
    }
  }

  private void createIconFromScreen() {

    // The globe view is turned off before the snapshot so that the icon shows only the data.
    if (globeButton.isSelected())
      globeButton.doClick();

    // Make sure that globe clipping planes are reset.
    renWin.resetCameraClippingRange();

    // Lock the scene and create an image from it.
    renWin.lock();

    vtkWindowToImageFilter w2i = new vtkWindowToImageFilter();
    w2i.SetInput(renWin.GetRenderWindow());
    w2i.Update();
    
    int dims[] = w2i.GetOutput().GetDimensions();
    // VTK 9.1's vtkImageResample gives an empty image here; vtkImageResize scales the same way.
    vtkImageResize imgResample = new vtkImageResize();
    imgResample.SetInputConnection(w2i.GetOutputPort());
    imgResample.SetResizeMethodToMagnificationFactors();
    // Both axes use the width factor so the aspect ratio is kept. For example, a 640x480 window
    // scales by 0.1 to a 64x48 icon.
    imgResample.SetMagnificationFactors(64.0/dims[0], 64.0/dims[0], 1.0);

    vtkPNGWriter pngWriter = new vtkPNGWriter();
    pngWriter.SetInputConnection(imgResample.GetOutputPort());
    // The file name depends on GobCount, and addIconToPanel reads back the same name.
    pngWriter.SetFileName("img"+GobCount+".png");
    pngWriter.Write();

    // We're done with it so unlock it.
    renWin.unlock();

  }

  private void addIconToPanel() {

    JButton GobButton = new JButton();
    GobButton.setAlignmentX( Component.CENTER_ALIGNMENT );
    GobButton.setIcon( new ImageIcon("img"+GobCount+".png") );
    GobButton.setMargin( new Insets( 0, 0, 0, 0 ) );
    GobButton.setSize( new Dimension( 68, 68 ) );
    gobIconPanel.add( GobButton );
    gobIconPanel.revalidate();
    IconVector.add( GobButton );
    GobButton.addMouseListener( this );
    
  }

  private void removeIconFromPanel( int index ) {
    gobIconPanel.remove( (JButton)IconVector.get( index ) );
    IconVector.set( index, null );    
    System.gc();
    gobIconPanel.validate();
    gobIconPanel.repaint();
  }

  private void addMenuToIcon() {

    // Create Gob popup menu
    JPopupMenu GobMenu = new JPopupMenu();
    JMenuItem viewItem = new JMenuItem();
    JMenuItem infoItem = new JMenuItem();
    JMenu ToolList = new JMenu();
    JMenuItem delItem = new JMenuItem();

    viewItem.setText( "View Object" );
    viewItem.setActionCommand( "view" );
    viewItem.addActionListener( this );
    GobMenu.add( viewItem );

    infoItem.setText( "Show Info" );
    infoItem.setActionCommand( "info" );
    infoItem.addActionListener( this );
    GobMenu.add( infoItem );

    // This takes the newest object, so it must run after GobVector.add.
    GeoData gob = (GeoData)GobVector.get( GobVector.size()-1 );
    Vector TL = gob.queryTools();
    if( TL.size() > 0 ) {
      ToolList.setText( "Ocean Tools" );
      for( int i=0; i<TL.size(); i++ ) {
	JMenuItem Tool = new JMenuItem();
	Tool.setText( (String)TL.get( i ) );
	Tool.setActionCommand( (String)TL.get( i ) );
	Tool.addActionListener( this );
	ToolList.add( Tool );
      }
      GobMenu.add( ToolList );
    }

    delItem.setText( "Delete" );
    delItem.setActionCommand( "delete" );
    delItem.addActionListener( this );
    GobMenu.add( delItem );

    // Put the menu in its place
    MenuVector.add( GobMenu );
    // The submenu is stored even when it has no tools, so that indices stay aligned.
    ToolMenuVector.add( ToolList );

  }

  private void removeMenuFromIcon( int index ) {
    ToolMenuVector.set( index, null );
    MenuVector.set( index, null );
  }

  public void mouseReleased( MouseEvent e ) {
    if( e.isPopupTrigger() )
      showGobPopupMenu( e );
  }

  public void mousePressed( MouseEvent e ) {
    if( e.isPopupTrigger() )
      showGobPopupMenu( e );
    else {
      Object o = e.getSource();
      // The icon's position in IconVector is the object's number.
      int i = IconVector.indexOf( o );
      GeoData gob = (GeoData)GobVector.get( i );

      dataBounds = gob.getBounds();
      latLonRange = gob.getRange();
      
      updateCamera();

    }
  }

  private void showGobPopupMenu( MouseEvent e ) {
    // Used to display right-click popup menu
	Object o = e.getSource();
	int i = IconVector.indexOf( o );
	JPopupMenu GobMenu = (JPopupMenu) MenuVector.get(i);
	GobMenu.show( e.getComponent(), e.getX(), e.getY() );
  }
	
  public void actionPerformed(ActionEvent e) {
    // Handle menu activity
    String cmd = e.getActionCommand();
    
    if( cmd.equals( "delete" ) ) {
      remove( getGobNumFromMenuItem( (JMenuItem)e.getSource() ) );
    } else if( cmd.equals( "info" ) ) {
      showInfo( getGobNumFromMenuItem( (JMenuItem)e.getSource() ) );
    } else if( cmd.equals( "view" ) ) {
      // Set camera to view this data set!
      // obtain the "current" object's bounds
      GeoData gob = (GeoData)GobVector.get( getGobNumFromMenuItem( (JMenuItem)e.getSource() ) );
      dataBounds = gob.getBounds();
      latLonRange = gob.getRange();
      
      updateCamera();
                   
    } else {

      // Tool selected: find the appropriate object

      int GobNum=-1;
      JMenuItem toolItem = (JMenuItem)e.getSource();

      // Tool items sit inside a submenu, and getGobNumFromMenuItem cannot find them there. So the
      // owner is found by matching the item against each stored tool menu.
      for( int i=0; i<ToolMenuVector.size(); i++ ) {
	JMenu toolMenu = (JMenu)ToolMenuVector.get( i );
	if( toolMenu != null ) {
	  for( int j=0; j<toolMenu.getItemCount(); j++ )
	    if( toolMenu.getItem( j ) == toolItem )
	      GobNum = i;
	}
      }

      GeoData gob = (GeoData)GobVector.get( GobNum );
      renWin.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      gob.doOperation( cmd );
      renWin.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

  }

  private int getGobNumFromMenuItem( JMenuItem menuItem ) {
    // Retrieve object number from menu object
    int GobNum=-1;

    // Only direct items of a popup (view, info, delete) are matched. Returns -1 if the item is in
    // no menu.
    for( int i=0; i<MenuVector.size(); i++ ) {
      JPopupMenu GobMenu = (JPopupMenu) MenuVector.get( i );
      if( GobMenu != null )
	if( GobMenu.getComponentIndex( menuItem.getComponent() ) != -1 )
	  GobNum = i;
    }

    return GobNum;
  }

  public void updateCamera(double[] bnds, double[] rnge) {
    // Set camera to view this data set!

    dataBounds = bnds;
    latLonRange = rnge;
    
    updateCamera();
  
  }

  /**
   * This needs setRenderWindow to have been called and latLonRange to have been set by add or by
   * updateCamera(bnds, rnge).
   */
  public void updateCamera() {
    // Set camera for last data set changed...
  

    renWin.lock();
    
    // Change the position and rotate (earth radius of 6371 km, about 111 km per degree)
    camera.SetPosition(RADIUS_EARTH+(float)(latLonRange[3]-latLonRange[2])*111*1.0F+100.0, 0.0, 0.0);
    // The focal point is set to the origin before the rotations so that Azimuth and Elevation turn
    // the camera around the globe's center.
    camera.SetFocalPoint( 0.0, 0.0, 0.0 );
    camera.SetViewUp( 0.0, 0.0, 1.0 );
    // For example, if entries 2 and 3 are -130 and -120, the mean is -125 for azimuth. The
    // 10-degree span puts the camera at 6371+1110+100 = 7581 from the center.
    camera.Azimuth( (latLonRange[3]+latLonRange[2])/2.0 );
    camera.Elevation( (latLonRange[1]+latLonRange[0])/2.0 );
    
    // Re-center the focal point on the data bounds
    camera.SetFocalPoint( (dataBounds[0]+dataBounds[1])/2.0, 
			  (dataBounds[2]+dataBounds[3])/2.0, 
			  (dataBounds[4]+dataBounds[5])/2.0 );

    renWin.unlock();

    // The clipping range is reset after the move so that the data is not clipped at the new
    // distance.
    renWin.resetCameraClippingRange();

    // Make properties call for camera change
    renWin.Render();
    
    renWin.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    myPosLabel.updatePos();
  }


}
