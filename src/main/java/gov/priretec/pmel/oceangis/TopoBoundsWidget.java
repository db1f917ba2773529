/*
 * Lets the user drag two handles across a globe in a VTK canvas to set the corners of a
 * longitude/latitude box, and tells Swing ChangeListeners about each change. The constructor turns
 * a rectangular world point into a lon/lat centre and makes a 5-degree box around it. initVTK then
 * builds one actor per corner and hooks mouse observers onto the interactor. A left press picks a
 * handle and sets State. Each mouse move goes through MoveHandle, which projects the drag onto the
 * sphere and accepts it only while the corner stays on its own side of the other one. Release
 * restores the trackball style, and dispose removes the actors and observers.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;

import java.awt.geom.Point2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import vtk.vtk3DWidget;
import vtk.vtkActor;
import vtk.vtkAssemblyPath;
import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkInteractorStyleImage;
import vtk.vtkInteractorStyleTrackballCamera;
import vtk.vtkMath;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropPicker;
import vtk.vtkProperty;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkSphericalTransform;
import vtk.vtkTransform;

public class TopoBoundsWidget 
extends vtk3DWidget
implements GeoConstants {
    
  private vtkCanvas renWin = null;
  private vtkRenderWindowInteractor iren = null;
  private vtkRenderer ren = null;

  /* Styles * * * */
  private vtkInteractorStyleTrackballCamera style3D = null;
  private vtkInteractorStyleImage style2D = null;
  
  /* Coordinate transforms and picker */
  private vtkSphericalTransform toSpherical;
  private vtkSphericalTransform toRectangular;
  private vtkPropPicker Picker;
  private vtkMath math;

  /* Manipulate the handle */
  private int State;
  /**
   * Holds the tags returned by AddObserver in initVTK so that dispose can remove exactly those
   * three observers.
   */
  private int[] observerTags = new int[3];
  /**
   * START means no handle is being dragged, and OnMouseMove returns at once in that state; the
   * other two values pick which corner MoveHandle moves.
   */
  private static final int START = 0;
  private static final int POSITIONINGUL = 1;
  private static final int POSITIONINGLR = 2;

  private vtkProperty SelectedHandleProperty;
  private vtkProperty HandleProperty;

  /* Upper Left handle */
  private LonLatHandle upperLeftHandleSource;
  private vtkPolyDataMapper upperLeftHandleMapper;
  private vtkActor upperLeftHandleActor;
  /**
   * Scratch vector for the moved but not yet normalised position in MoveHandle.
   */
  private double[] upperLeftHandleDirection = {1.0, 0.0, 0.0};
  /**
   * Overwritten in initVTK with the corner's rectangular point at the earth radius; MoveHandle
   * adds each drag step to this value.
   */
  private double[] upperLeftHandlePosition = {0.0, -RADIUS_EARTH, 0.0};
  private double[] upperLeftLastPickPosition;
  private vtkTransform upperLeftJoint;
  private vtkTransform upperLeftTransform1;
  private vtkTransform upperLeftTransform2;
  /**
   * Az is longitude minus 90 degrees and El is latitude, both in degrees, as fed to the joint
   * rotations; Theta is longitude and Phi is colatitude, both in radians, as fed to
   * vtkSphericalTransform.
   */
  private double upperLeftAz;
  private double upperLeftEl;
  private double upperLeftTheta;
  private double upperLeftPhi;

  /* Lower Right handle */
  private LonLatHandle lowerRightHandleSource;
  private vtkPolyDataMapper lowerRightHandleMapper;
  private vtkActor lowerRightHandleActor;
  private double[] lowerRightHandleDirection = {1.0, 0.0, 0.0};
  private double[] lowerRightHandlePosition = {0.0, -RADIUS_EARTH, 0.0};
  private double[] lowerRightLastPickPosition;
  private vtkTransform lowerRightJoint;
  private vtkTransform lowerRightTransform1;
  private vtkTransform lowerRightTransform2;
  private double lowerRightAz;
  private double lowerRightEl;
  private double lowerRightTheta;
  private double lowerRightPhi;

  /**
   * Index 0 is the upper-left corner and index 1 the lower-right, with x as longitude and y as
   * latitude in degrees; the getters return these same objects, so callers see later moves.
   */
  private Point2D.Double[] lonLat = new Point2D.Double[2];

  /**
   * Limits each handle checks against the other: minEl and maxAz bound the upper-left handle,
   * maxEl and minAz bound the lower-right. After a drag they sit 2 degrees inside the moved
   * corner.
   */
  private double maxLat;
  private double minLat;
  private double maxLon;
  private double minLon;
  private double maxEl;
  private double minEl;
  private double maxAz;
  private double minAz;

  //Registered change listeners
  private EventListenerList listenerList = new EventListenerList();

  //Only one <code>ChangeEvent</code> is needed per model instance
  //since the event's only (read-only) state is the source property. 
  //The source of events generated here is always "this".
  private transient ChangeEvent changeEvent = null;

  public TopoBoundsWidget(vtkCanvas rw, double[] pos) {
    this.renWin = rw;
    this.iren = renWin.getIren();
    this.ren = renWin.GetRenderer();

    this.style3D = new vtkInteractorStyleTrackballCamera();
    this.style2D = new vtkInteractorStyleImage();
    
    math = new vtkMath();

    this.toSpherical = new vtkSphericalTransform();
    // After Inverse, this maps rectangular points to (r, phi, theta), while toRectangular goes the
    // other way.
    toSpherical.Inverse();

    this.toRectangular = new vtkSphericalTransform();

    Point2D.Double loc = new Point2D.Double();
    double[] ve = toSpherical.TransformPoint(pos);
    // theta becomes longitude and the colatitude phi becomes latitude: phi of 60 degrees gives
    // latitude 30.
    loc.setLocation(ve[2] * R2D,
                    90.0 - ve[1] * R2D);	
    // Wraps longitude into [-180, 180]; for example 270 becomes -90.
    if ( loc.x < -180.0 ) loc.x += 360.0;
    if ( loc.x > 180.0 ) loc.x -= 360.0;

    this.lonLat[0] = new Point2D.Double();
    // A centre at (10, 20) gives an upper-left corner of (7.5, 22.5) and a lower-right corner of
    // (12.5, 17.5).
    this.lonLat[0].setLocation(loc.getX()-2.5, loc.getY()+2.5); // upper left
    this.lonLat[1] = new Point2D.Double();
    this.lonLat[1].setLocation(loc.getX()+2.5, loc.getY()-2.5); // lower right

    // Needs lonLat to be filled first, since initVTK reads both corners.
    initVTK();
  }

  public void initVTK() {
    /* Properties */
    HandleProperty = new vtkProperty();
    // Yellow is the idle look and red marks the handle being dragged; HighlightHandle swaps
    // between them.
    HandleProperty.SetLineWidth(10);
    HandleProperty.SetColor(1.0, 1.0, 0.0);
    SelectedHandleProperty = new vtkProperty();
    SelectedHandleProperty.SetLineWidth(2.5f);
    SelectedHandleProperty.SetColor(1.0, 0.0, 0.0);
    
    /* Upper Left Handle */
    /* Source */
    upperLeftHandleSource = new LonLatHandle("Upper Left");
    /* Transforms */
    upperLeftTransform1 = new vtkTransform();
    upperLeftJoint = new vtkTransform();
    
    // The actor's user transform is Transform1 followed by the joint; only the joint is rotated
    // here and in MoveHandle, so it alone places the handle.
    upperLeftTransform2 = new vtkTransform();
    upperLeftTransform2.SetInput(upperLeftTransform1);
    upperLeftTransform2.Concatenate(upperLeftJoint);
    /* Mapper */
    upperLeftHandleMapper = new vtkPolyDataMapper();
    upperLeftHandleMapper.SetInputData(upperLeftHandleSource.GetOutput());
    /* Actor */
    upperLeftHandleActor = new vtkActor();
    upperLeftHandleActor.SetMapper(upperLeftHandleMapper);
    upperLeftHandleActor.SetUserTransform(upperLeftTransform2);

    
    // For the corner (7.5, 22.5) this gives Az -82.5 and El 22.5.
    upperLeftAz = lonLat[0].getX()-90.0;
    upperLeftEl = lonLat[0].getY();

    upperLeftTheta = lonLat[0].getX()*D2R;
    upperLeftPhi =
      (90.0-lonLat[0].getY())*D2R;

    // The rectangular start point that MoveHandle adds drag steps to.
    upperLeftHandlePosition = toRectangular.TransformPoint(RADIUS_EARTH, upperLeftPhi,
                                              upperLeftTheta);
          
    // MoveHandle resets the joint and repeats this same Z-then-X order, so the two places must
    // stay in step.
    upperLeftJoint.RotateZ(upperLeftAz);         
    upperLeftJoint.RotateX(upperLeftEl);         
    
    upperLeftHandleActor.SetProperty(HandleProperty);
    ren.AddActor(upperLeftHandleActor);

    /* Lower Right Handle */
    /* Source */
    lowerRightHandleSource = new LonLatHandle("Lower Right");
    /* Transforms */
    lowerRightTransform1 = new vtkTransform();
    lowerRightJoint = new vtkTransform();
    
    lowerRightTransform2 = new vtkTransform();
    lowerRightTransform2.SetInput(lowerRightTransform1);
    lowerRightTransform2.Concatenate(lowerRightJoint);
    /* Mapper */
    lowerRightHandleMapper = new vtkPolyDataMapper();
    lowerRightHandleMapper.SetInputData(lowerRightHandleSource.GetOutput());
    /* Actor */
    lowerRightHandleActor = new vtkActor();
    lowerRightHandleActor.SetMapper(lowerRightHandleMapper);
    lowerRightHandleActor.SetUserTransform(lowerRightTransform2);

    
    lowerRightAz = lonLat[1].getX()-90.0;
    lowerRightEl = lonLat[1].getY();

    lowerRightTheta = lonLat[1].getX()*D2R;
    lowerRightPhi =
      (90.0-lonLat[1].getY())*D2R;

    lowerRightHandlePosition = toRectangular.TransformPoint(RADIUS_EARTH, lowerRightPhi,
                                              lowerRightTheta);
          
    lowerRightJoint.RotateZ(lowerRightAz);         
    lowerRightJoint.RotateX(lowerRightEl);         
    
    lowerRightHandleActor.SetProperty(HandleProperty);
    ren.AddActor(lowerRightHandleActor);

    // Each bound comes from the opposite corner: the lower-right values limit the upper-left
    // handle and the reverse. At first they have no 2-degree margin.
    minLat = lonLat[1].getY();
    maxLon = lonLat[1].getX();
    maxAz = maxLon - 90.0;
    minEl = minLat;
    maxLat = lonLat[0].getY();
    minLon = lonLat[0].getX();
    minAz = minLon - 90.0;
    maxEl = maxLat;

    /* Picker */
    Picker = new vtkPropPicker();
    // Only these two actors can be picked, so a click elsewhere gives a null path and starts no
    // drag.
    Picker.AddPickList(upperLeftHandleActor);
    Picker.AddPickList(lowerRightHandleActor);
    Picker.PickFromListOn();

    // The VTK Java wrapper calls these methods by their string names, so renaming the handlers
    // breaks the hookup.
    observerTags[0] = iren.AddObserver("LeftButtonPressEvent", this, "OnLeftButtonDown");
    observerTags[1] = iren.AddObserver("LeftButtonReleaseEvent", this, "OnLeftButtonUp");
    observerTags[2] = iren.AddObserver("MouseMoveEvent", this, "OnMouseMove");

  }

  /**
   * Picks at the mouse position. On a hit it stores which handle was hit and replaces the
   * trackball camera style while dragging; a miss returns before the start event fires.
   */
  public void OnLeftButtonDown() {
    int X = iren.GetEventPosition()[0];
    int Y = iren.GetEventPosition()[1];

    Picker.Pick(X, Y, 0.0, renWin.GetRenderer());
    vtkAssemblyPath path = Picker.GetPath();

    if(path == null) { return; }
    
    if ( path.GetFirstNode().GetViewProp() == upperLeftHandleActor ) {
      State = POSITIONINGUL;
      iren.SetInteractorStyle(style2D);
      HighlightHandle(true);
    } else if ( path.GetFirstNode().GetViewProp() == lowerRightHandleActor ) {
      State = POSITIONINGLR;
      iren.SetInteractorStyle(style2D);
      HighlightHandle(true);
    }

    InvokeEvent("StartInteractionEvent");
    iren.Render();
  }

  public void OnLeftButtonUp() {
    // Runs on every release, even when no handle was picked, and returns both handles to the idle
    // look.
    iren.SetInteractorStyle(style3D);
    State = START;
    HighlightHandle(false);
    InvokeEvent("EndInteractionEvent");
    iren.Render();
  }

  public void OnMouseMove() {
    // Moves are ignored unless OnLeftButtonDown hit a handle.
    if ( State == START ) return;

    double X = iren.GetEventPosition()[0];
    double Y = iren.GetEventPosition()[1];
    double lastX = iren.GetLastEventPosition()[0];
    double lastY = iren.GetLastEventPosition()[1];

    //Precompute the world coords of the last mouse pick
    double[] focalPoint = new double[4];
    double[] pickPoint = new double[4];
    double[] prevPickPoint = new double[4];

    //Compute the two points defining the motion vector
    vtkCamera camera = renWin.GetRenderer().GetActiveCamera();
    focalPoint = camera.GetFocalPoint();
    // Uses the focal point's display depth so that both mouse positions are unprojected onto one
    // view-parallel plane through the focal point; their world difference is the drag step.
    focalPoint = ComputeWorldToDisplay(focalPoint[0], focalPoint[1], 
                                       focalPoint[2]);

    double z = focalPoint[2];
    pickPoint = ComputeDisplayToWorld(X,Y,z);
    prevPickPoint = ComputeDisplayToWorld(lastX, lastY, z);
    MoveHandle(prevPickPoint, pickPoint);

    InvokeEvent("InteractionEvent");
    iren.Render();
  }

  /** 
   * Moves the selected handle over the earth's surface by the
   * motion from p1 to p2.
   */
  public void MoveHandle(double[] p1, double[] p2) {
    double[] v = new double[3]; //vector of motion

    v[0] = p2[0] - p1[0];
    v[1] = p2[1] - p1[1];
    v[2] = p2[2] - p1[2];

    if ( State == POSITIONINGUL ) {
      for ( int i=0; i<3; i++ ) {
        upperLeftHandleDirection[i] = upperLeftHandlePosition[i] + v[i];
      }
      // Scale the moved position back onto the earth radius
      double sf = RADIUS_EARTH / math.Norm(upperLeftHandleDirection);
      upperLeftHandlePosition[0] = sf * upperLeftHandleDirection[0];
      upperLeftHandlePosition[1] = sf * upperLeftHandleDirection[1];
      upperLeftHandlePosition[2] = sf * upperLeftHandleDirection[2];
      
      // Turns the new point into El = latitude and Az = longitude - 90. The wrap keeps Az in
      // [-270, 90], so an Az of 100 becomes -260 (longitude -170).
      v = toSpherical.TransformPoint(upperLeftHandlePosition);
      upperLeftEl = 90.0 - v[1] * R2D;
      upperLeftAz = v[2] * R2D - 90.0;
      if ( upperLeftAz < -270 ) upperLeftAz += 360;
      if ( upperLeftAz > 90 ) upperLeftAz -= 360;

      // Accepts the move only if the corner stays north of minEl and its Az stays below maxAz. The
      // position above is kept either way, so the next step starts from it.
      if ( upperLeftEl > minEl && upperLeftAz < maxAz ) {
        upperLeftJoint.Identity();
        upperLeftJoint.RotateZ(upperLeftAz);         
        upperLeftJoint.RotateX(upperLeftEl);      
        lonLat[0].setLocation(upperLeftAz + 90.0, upperLeftEl);
        // For a corner at (7.5, 22.5) this gives maxLat 20.5, minLon 9.5 and minAz -80.5, so the
        // lower-right handle must keep latitude below 20.5 and longitude above 9.5.
        maxLat = lonLat[0].getY()-2.0; // for bounds, radius in degrees (vs. km)
        minLon = lonLat[0].getX()+2.0; // for bounds, radius in degrees (vs. km)
        maxEl = maxLat;
        minAz = minLon - 90.0;
      }
    } else {
      for ( int i=0; i<3; i++ ) {
        lowerRightHandleDirection[i] = lowerRightHandlePosition[i] + v[i];
      }
      // Scale the moved position back onto the earth radius
      double sf = RADIUS_EARTH / math.Norm(lowerRightHandleDirection);
      lowerRightHandlePosition[0] = sf * lowerRightHandleDirection[0];
      lowerRightHandlePosition[1] = sf * lowerRightHandleDirection[1];
      lowerRightHandlePosition[2] = sf * lowerRightHandleDirection[2];

      v = toSpherical.TransformPoint(lowerRightHandlePosition);
      lowerRightEl = 90.0 - v[1] * R2D;
      lowerRightAz = v[2] * R2D - 90.0;
      if ( lowerRightAz < -270 ) lowerRightAz += 360;
      if ( lowerRightAz > 90 ) lowerRightAz -= 360;

      // The mirror test: the corner must stay south of maxEl with its Az above minAz.
      if ( lowerRightEl < maxEl && lowerRightAz > minAz ) {
        lowerRightJoint.Identity();
        lowerRightJoint.RotateZ(lowerRightAz);         
        lowerRightJoint.RotateX(lowerRightEl);         
        lonLat[1].setLocation(lowerRightAz + 90.0, lowerRightEl);
        minLat = lonLat[1].getY()+2.0; // for bounds, radius in degrees (vs. km)
        maxLon = lonLat[1].getX()-2.0; // for bounds, radius in degrees (vs. km)
        maxAz = maxLon - 90.0;
        minEl = minLat;
      }
    }
    // Fires on every move, including ones the bounds test rejected.
    fireStateChanged();
  }

  /**
   * When highlighting, State must already be set: any state other than POSITIONINGUL highlights
   * the lower-right handle. Unhighlighting resets both handles.
   */
  public void HighlightHandle(boolean highlight) {
    if ( highlight ) {
      if ( State == POSITIONINGUL ) {
        upperLeftLastPickPosition = Picker.GetPickPosition();
        upperLeftHandleActor.SetProperty(SelectedHandleProperty);
      } else {
        lowerRightLastPickPosition = Picker.GetPickPosition();
        lowerRightHandleActor.SetProperty(SelectedHandleProperty);
      }
    } else {
      upperLeftHandleActor.SetProperty(HandleProperty);
      lowerRightHandleActor.SetProperty(HandleProperty);
    }
  }

  /** 
   * Convert display (or screen) coordinates to
   * world point coordinates.
   * Parms: double x, y, z display coordinates.
   * Returns: double x, y, z, w world point coordinates.
   */
  public double[] ComputeDisplayToWorld(double x, double y, double z) {
    ren.SetDisplayPoint(x, y, z);
    ren.DisplayToWorld();
    double[] worldPt = ren.GetWorldPoint();
    // Divides by the homogeneous w when it is non-zero, so the result has w = 1.
    if (worldPt[3] != 0.0) {
      worldPt[0] /= worldPt[3];
      worldPt[1] /= worldPt[3];
      worldPt[2] /= worldPt[3];
      worldPt[3] = 1.0;
    }

    return worldPt;
  }

  /** 
   * Convert world point coordinates to display
   * (or screen) coordinates.
   * Parms: double x, y, z world point coordinates.
   * Returns: double x, y, z display coordinates.
   */
  public double[] ComputeWorldToDisplay(double x, double y, double z) {
    // w = 1 marks a point rather than a direction.
    ren.SetWorldPoint(x, y, z, 1.0);
    ren.WorldToDisplay();
    return ren.GetDisplayPoint();
  }

  /**
   * Adds the specified ChangeListener to the model.
   *
   * @param l the ChangeListener to add
   * @see #removeChangeListener
   * @see javax.swing.event.ChangeListener
   */
  public void addChangeListener(ChangeListener l) {
    listenerList.add(ChangeListener.class, l);
  }

  /**
   * Removes the specified ChangeListener from the model.
   *
   * @param l the ChangeListener to remove
   * @see #addChangeListener
   * @see javax.swing.event.ChangeListener
   */
  public void removeChangeListener(ChangeListener l) {
    listenerList.remove(ChangeListener.class, l);
  }

  /*
   * Run each ChangeListener's stateChanged() method.
   *
   * @see #addChangeListener
   * @see javax.swing.event.ChangeListener
   * @see javax.swing.event.ChangeEvent
   */
  public void fireStateChanged() {
    // The array alternates listener class and listener, so the loop walks it backwards in pairs,
    // notifying the most recently added listener first. It creates the single shared event only
    // when some listener exists.
    Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i-=2) {
      if (listeners[i] == ChangeListener.class) {
        if (changeEvent == null) {
          changeEvent = new ChangeEvent(this);
        }
        ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
      }
    }
  }

  /**
   * Returns the live object that MoveHandle updates.
   */
  public Point2D.Double getUpperLeftLonLat() {
    return lonLat[0];
  }
  public Point2D.Double getLowerRightLonLat() {
    return lonLat[1];
  }

  /**
   * Removes both actors and the three observers stored in observerTags.
   */
  public void dispose() {
    renWin.GetRenderer().RemoveActor(upperLeftHandleActor);
    renWin.GetRenderer().RemoveActor(lowerRightHandleActor);
    for (int tag : observerTags) {
      iren.RemoveObserver(tag);
    }
  }

}
