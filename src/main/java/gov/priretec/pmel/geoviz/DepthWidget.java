/*
 * Places a draggable cylinder handle on the globe over a BathyTopo region and samples that
 * region's volume along a line through the handle. The constructor centres the handle in the
 * region's lat/lon box and fixes the drag limits. initVTK then builds the handle's transform
 * chain, the probe line and the mouse observers on the canvas's interactor. A left press on the
 * handle starts a drag, each mouse move goes to MoveHandle, and a release ends the drag.
 * MoveHandle keeps the handle on the sphere and inside the limits, updates its lon/lat, moves the
 * probe line and probes again. Change listeners are notified after every drag step, and dispose
 * removes the actors and observers.
 */
package gov.priretec.pmel.geoviz;

import gov.priretec.pmel.oceangis.LonLatHandle;

import java.awt.geom.Point2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import vtk.vtk3DWidget;
import vtk.vtkActor;
import vtk.vtkAssemblyPath;
import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkCylinderSource;
import vtk.vtkInteractorStyleImage;
import vtk.vtkInteractorStyleTrackballCamera;
import vtk.vtkLineSource;
import vtk.vtkMath;
import vtk.vtkPoints;
import vtk.vtkPolyDataMapper;
import vtk.vtkProbeFilter;
import vtk.vtkPropPicker;
import vtk.vtkProperty;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkSphericalTransform;
import vtk.vtkTransform;
import vtk.vtkTransformPolyDataFilter;

public class DepthWidget extends vtk3DWidget implements GeoConstants {

    private vtkCanvas renWin = null;
    private vtkRenderWindowInteractor iren = null;
    private vtkRenderer ren = null;
    private vtkInteractorStyleTrackballCamera style3D = null;
    private vtkInteractorStyleImage style2D = null;

    /**
     * Inverted in the constructor, so it maps Cartesian points to (radius, polar angle, azimuth)
     * in radians.
     */
    private vtkSphericalTransform toSpherical;
    /**
     * Maps (radius, polar angle from +z, azimuth) in radians to Cartesian points.
     */
    private vtkSphericalTransform toRectangular;

    private BathyTopo bathyTopo;

    private vtkPropPicker Picker;
    private vtkMath math;

    /**
     * START means no drag is in progress, and OnMouseMove does nothing in that state.
     */
    private int State;
    /**
     * Tags of the three interactor observers added in initVTK, kept so dispose can remove them.
     */
    private int[] observerTags = new int[3];

    private static final int START = 0;
    private static final int POSITIONINGUL = 1;
    private static final int POSITIONINGLR = 2;
    
    private vtkProperty SelectedHandleProperty;
    private vtkProperty HandleProperty;
    private vtkCylinderSource HandleSource;

    private LonLatHandle upperLeftHandleSource;
    private LonLatHandle lowerRightHandleSource;

    private vtkPolyDataMapper upperLeftHandleMapper;
    private vtkPolyDataMapper lowerRightHandleMapper;

    private vtkActor upperLeftHandleActor;
    private vtkActor lowerRightHandleActor;

    private vtkProbeFilter probe;
    private vtkLineSource focus;

    private vtkPoints pt;

    private double[] upperLeftHandleDirection = {1.0, 0.0, 0.0};
    /**
     * Handle centre on the sphere; initVTK replaces it, and each drag step then moves it.
     */
    private double[] upperLeftHandlePosition = {0.0, -RADIUS_EARTH, 0.0};
    private double[] upperLeftLastPickPosition;
    private vtkTransform upperLeftJoint;
    private vtkTransform upperLeftTransform1;
    private vtkTransform upperLeftTransform2;
    /**
     * Az is longitude - 90 and El is latitude, both in degrees, as fed to the joint rotations;
     * Theta and Phi give the same position in radians for the spherical transform.
     */
    private double upperLeftAz;
    private double upperLeftEl;
    private double upperLeftTheta;
    private double upperLeftPhi;

    private vtkTransformPolyDataFilter transPDFilter;
    private vtkTransformPolyDataFilter transPDFilter2;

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

    //those two lonlat points are the config for the cylinder
    //they're in the order: upperLeft, lowerRight
    private Point2D.Double lonLat[] = new Point2D.Double[2];

    private double maxLat;
    private double minLat;
    private double maxLon;
    private double minLon;
    /**
     * Drag limits: El spans the region's latitudes, and Az spans its longitudes shifted by -90 to
     * match upperLeftAz.
     */
    private double maxEl;
    private double minEl;
    private double maxAz;
    private double minAz;

    private EventListenerList listenerList =  new EventListenerList();

    /**
     * Created on the first notification and then reused for every listener.
     */
    private transient ChangeEvent changeEvent = null;

    public DepthWidget(vtkCanvas canvas, BathyTopo bathy) {
	renWin = canvas;
	iren = renWin.getIren();
	ren = renWin.GetRenderer();
	style3D = new vtkInteractorStyleTrackballCamera();
	style2D = new vtkInteractorStyleImage();
	bathyTopo = bathy;
	math = new vtkMath();
	toSpherical = new vtkSphericalTransform();
	toSpherical.Inverse();
	toRectangular = new vtkSphericalTransform();

	lonLat[0] = new Point2D.Double();
	// The handle starts at the centre of the region's box; for example, lon -130..-120 and lat
	// 40..50 give (-125, 45).
	lonLat[0].setLocation((bathy.maxLon + bathy.minLon) / 2.0,
		     (bathy.maxLat + bathy.minLat) / 2.0);
	// The widget has one handle, so both corners are its position.
	lonLat[1] = lonLat[0];

	maxEl = bathy.maxLat;
	minEl = bathy.minLat;
	// Shifted by -90 because positions are compared as azimuths, which are longitude - 90.
	minAz = bathy.minLon - 90;
	maxAz = bathy.maxLon - 90;

	  initVTK();
    }

    public void initVTK() {

	// The handle
	HandleProperty = new vtkProperty();
	HandleProperty.SetColor(1.0, 1.0, 0.0);
	SelectedHandleProperty = new vtkProperty();
	SelectedHandleProperty.SetColor(1.0, 0.0, 0.0);

	HandleSource = new vtkCylinderSource();
	HandleSource.SetResolution(6);
	// The radius scales with the region's latitude span: a span of 2.56 degrees gives 2.56 * 111 /
	// 256 = 1.11.
	HandleSource.SetRadius((bathyTopo.maxLat - bathyTopo.minLat) * 111 / 256.0);
	// The cylinder is centred on its own origin, so after the radial placement below it reaches
	// 300 above and 300 below the surface.
	HandleSource.SetHeight(600.0);
	HandleSource.SetCenter(0.0, 0.0, 0.0);
	HandleSource.SetCenter(0.0, 0.0, 0.0);

	upperLeftJoint = new vtkTransform();
	upperLeftAz = lonLat[0].getX() - 90.0;
	upperLeftEl = lonLat[0].getY();
	upperLeftTheta = lonLat[0].getX() * D2R;
	// Polar angle measured from the north pole: latitude 45 gives 45 degrees, and latitude -30
	// gives 120.
	upperLeftPhi = (90.0 - lonLat[0].getY()) * D2R;
	upperLeftHandlePosition =
	    toRectangular.TransformPoint(RADIUS_EARTH, upperLeftPhi, upperLeftTheta);
	// The joint rotations, together with the translation along y by RADIUS_EARTH, stand the y-axis
	// cylinder radially at the handle's lon/lat. For example, lon 90, lat 0 gives Az 0, El 0 and
	// centre (0, RADIUS_EARTH, 0), while lon 0, lat 0 gives Az -90 and centre (RADIUS_EARTH, 0,
	// 0).
	upperLeftJoint.RotateZ(upperLeftAz);
	upperLeftJoint.RotateX(upperLeftEl);
	upperLeftTransform1 = new vtkTransform();
	upperLeftTransform1.Translate(0.0, RADIUS_EARTH, 0.0);
	upperLeftTransform2 = new vtkTransform();
	// Transform2 takes the joint as its input and follows later changes to it, so MoveHandle only
	// has to reset and rotate the joint.
	upperLeftTransform2.SetInput(upperLeftJoint);
	upperLeftTransform2.Concatenate(upperLeftTransform1);

	transPDFilter = new vtkTransformPolyDataFilter();
	transPDFilter.SetInputConnection(HandleSource.GetOutputPort());
	transPDFilter.SetTransform(upperLeftTransform2);

	upperLeftHandleMapper = new vtkPolyDataMapper();
	upperLeftHandleMapper.SetInputConnection(transPDFilter.GetOutputPort());
	upperLeftHandleActor = new vtkActor();
	upperLeftHandleActor.SetMapper(upperLeftHandleMapper);
	upperLeftHandleActor.SetProperty(HandleProperty);
	ren.AddActor(upperLeftHandleActor);

	// Runs the filter now so the transformed cylinder's points exist for the probe line's
	// endpoints.
	transPDFilter.Update();

	//vtkProbeFilter
	focus = new vtkLineSource();
	focus.SetResolution(30);
	// The probe line runs between the first two points of the transformed cylinder; resolution 30
	// gives 31 sample points.
	focus.SetPoint1(transPDFilter.GetOutput().GetPoint(0));
	focus.SetPoint2(transPDFilter.GetOutput().GetPoint(1));
	probe = new vtkProbeFilter();
	probe.SetInputConnection(focus.GetOutputPort());
	// The probe samples bathyTopo.vol at each point of the line.
	probe.SetSourceData(bathyTopo.vol);

	Picker = new vtkPropPicker();
	Picker.AddPickList(upperLeftHandleActor);
	// Picks consider only the handle actor.
	Picker.PickFromListOn();

	// Each observer calls the named public method on this object, and the returned tags are kept
	// for dispose.
	observerTags[0] = iren.AddObserver("LeftButtonPressEvent", this, "OnLeftButtonDown");
	observerTags[1] = iren.AddObserver("LeftButtonReleaseEvent", this, "OnLeftButtonUp");
	observerTags[2] = iren.AddObserver("MouseMoveEvent", this, "OnMouseMove");
    }

    public void OnLeftButtonDown(){
	int X = iren.GetEventPosition()[0];
	int Y = iren.GetEventPosition()[1];
	// Picks at the press position; on a miss the method returns with no event and no state change.
	Picker.Pick(X,Y,0.0,renWin.GetRenderer());
	vtkAssemblyPath path = Picker.GetPath();
	if( path == null){
	    return;
	}
	if (path.GetFirstNode().GetViewProp() == upperLeftHandleActor){
	    State = POSITIONINGUL;
	    // The image style replaces the trackball style during the drag, so mouse motion moves the
	    // handle instead of rotating the camera.
	    iren.SetInteractorStyle(style2D);
	    HighlightHandle(true);
	}
	InvokeEvent("StartInteractionEvent");
	iren.Render();
    }

    public void OnLeftButtonUp() {
	// Runs on every release, even without a drag, restoring the trackball style and the START
	// state.
	iren.SetInteractorStyle(style3D);
	State = START;
	HighlightHandle(false);
	InvokeEvent("EndInteractionEvent");
	iren.Render();
    }

    public void OnMouseMove() {
	if( State == START ){
	    return;
	}
	double X = iren.GetEventPosition()[0];
	double Y = iren.GetEventPosition()[1];
	double lastX = iren.GetLastEventPosition()[0];
	double lastY = iren.GetLastEventPosition()[1];

	double focalPoint[] = new double[4];
	double pickPoint[] = new double[4];
	double prevPickPoint[] = new double[4];

	vtkCamera camera = renWin.GetRenderer().GetActiveCamera();
	// Both mouse positions are placed at the focal point's display depth, so the two world points
	// share a depth and their difference is the drag in world space.
	focalPoint = camera.GetFocalPoint();
	focalPoint = ComputeWorldToDisplay(focalPoint[0], focalPoint[1],
					   focalPoint[2]);
	double z = focalPoint[2];

	pickPoint = ComputeDisplayToWorld(X, Y, z);
	prevPickPoint = ComputeDisplayToWorld(lastX, lastY, z);
	MoveHandle(prevPickPoint, pickPoint);
	InvokeEvent("InteractionEvent");
	iren.Render();

    }

    /**
     * Moves the handle by the world-space motion between two picks while keeping it on the sphere.
     */
    public void MoveHandle(double[] prevPickPoint, double[] pickPoint) {
	double v[] = new double[3];

	double sf;

	v[0] = pickPoint[0] - prevPickPoint[0];
	v[1] = pickPoint[1] - prevPickPoint[1];
	v[2] = pickPoint[2] - prevPickPoint[2];

	if( State == POSITIONINGUL ){
	    for (int i=0; i<3; i++){
		upperLeftHandleDirection[i] = upperLeftHandlePosition[i] + v[i];
	    }
	    // Rescaling to length RADIUS_EARTH keeps the handle on the surface however the pick moved;
	    // a point at distance 2 * RADIUS_EARTH is halved.
	    sf = RADIUS_EARTH/math.Norm(upperLeftHandleDirection);
	    upperLeftHandlePosition[0] = sf * upperLeftHandleDirection[0];
	    upperLeftHandlePosition[1] = sf * upperLeftHandleDirection[1];
	    upperLeftHandlePosition[2] = sf * upperLeftHandleDirection[2];

	    // v becomes (radius, polar angle, azimuth) in radians.
	    v = toSpherical.TransformPoint(upperLeftHandlePosition);

	    // Polar angle back to latitude, so pi/4 gives 45; azimuth minus 90 gives the Az that the
	    // joint uses.
	    upperLeftEl = 90.0 - v[1] * R2D;
	    upperLeftAz = v[2] * R2D - 90;
	    // The bounds are strict, so a position exactly on the box edge is rejected.
	    // upperLeftHandlePosition keeps the new value either way, and later steps add to it.
	    if (upperLeftEl > minEl && upperLeftEl < maxEl
		&& upperLeftAz < maxAz && upperLeftAz > minAz) {
		// The joint is reset first because rotations accumulate; since transform2 follows the
		// joint, the filter output moves with it.
		upperLeftJoint.Identity();
		upperLeftJoint.RotateZ(upperLeftAz);
		upperLeftJoint.RotateX(upperLeftEl);
		// Stores the new lon/lat in the shared point that both getters return.
		lonLat[0].setLocation(upperLeftAz + 90, upperLeftEl);
		transPDFilter.Update();
		focus.SetPoint1(transPDFilter.GetOutput().GetPoint(0));
		focus.SetPoint2(transPDFilter.GetOutput().GetPoint(1));
		focus.Modified();
		probe.Update();

		double[] po = probe.GetOutput().GetPoint(0);
		System.out.println("pos: " + po[0] + " " + po[1] + " " + po[2]);
		po = transPDFilter.GetOutput().GetPoint(0);
		System.out.println("pos: " + po[0] + " " + po[1] + " " + po[2]);
		// Scalar at sample index 10 of the 31 along the probe line.
		double ra = probe.GetOutput().GetPointData().GetScalars().GetTuple1(10);
		System.out.println("ra0: " + ra);
	    }
	}
	// Listeners are told after every drag step, including steps the bounds reject.
	fireStateChanged();
    }

  
    /**
     * Converts through the spherical transform: lon 0, lat 0, height 0 gives (RADIUS_EARTH, 0, 0).
     */
    public double[] LonLatHeightToXYZ(double lon, double lat, double height) {
	return toRectangular.TransformPoint(RADIUS_EARTH + height,
					      (90.0 - lat) * D2R,
					      lon * D2R);
    }

    /**
     * Highlighting applies only while positioning and also records the pick position;
     * unhighlighting always restores the normal property.
     */
    public void HighlightHandle(boolean highlight) {
	if (highlight){
	    if (State == POSITIONINGUL) {
		upperLeftLastPickPosition = Picker.GetPickPosition();
		upperLeftHandleActor.SetProperty(SelectedHandleProperty);
	    }
	} else {
	    upperLeftHandleActor.SetProperty(HandleProperty);
	}
    }

 /**
  * Converts a display point at depth z to world coordinates, dividing by the homogeneous w when it
  * is non-zero so the result is Cartesian with w = 1.
  */
 public double[] ComputeDisplayToWorld(double x, double y, double z) {
        ren.SetDisplayPoint(x,y,z);
        ren.DisplayToWorld();
	double[] worldPt = ren.GetWorldPoint();
        if (worldPt[3] != 0.0){
            worldPt[0] /= worldPt[3];
            worldPt[1] /= worldPt[3];
            worldPt[2] /= worldPt[3];
            worldPt[3] = 1.0;
        }
        return worldPt;
    }

    /**
     * Returns display x, y and depth for a world point; OnMouseMove reuses that depth.
     */
    public double[] ComputeWorldToDisplay(double x, double y, double z) {
        ren.SetWorldPoint(x, y, z, 1.0);
        ren.WorldToDisplay();
	return ren.GetDisplayPoint();
    }

    public void addChangeListener(ChangeListener l) {
	listenerList.add(ChangeListener.class, l);
    }
  
    public void removeChangeListener(ChangeListener l) {
	listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Walks the listener array backwards in (class, listener) pairs and calls only
     * ChangeListeners, so the last one added is called first.
     */
    public void fireStateChanged() {
	Object[] listeners = listenerList.getListenerList();
	for (int i = listeners.length-2; i>=0; i-=2) {
	    if (listeners[i]==ChangeListener.class) {
		if (changeEvent == null) {
		    changeEvent = new ChangeEvent(this);
		}
		((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
	    }
	}
    }
    
    public Point2D.Double getUpperLeftLonLat() {
	return lonLat[0];
    }

    /**
     * Returns the same object as getUpperLeftLonLat, because the constructor aliases the two
     * entries; both reflect each accepted drag.
     */
    public Point2D.Double getLowerRightLonLat() {
	return lonLat[1];
    }

    /**
     * Removes the handle actors and the three interactor observers.
     */
    public void dispose() {
	renWin.GetRenderer().RemoveActor(upperLeftHandleActor);
	renWin.GetRenderer().RemoveActor(lowerRightHandleActor);
	for (int tag : observerTags) {
	    iren.RemoveObserver(tag);
	}
    }

}
