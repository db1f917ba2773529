/*
 * Turns every scene light of a VTK renderer about the z axis by a fixed angle each time rotate is
 * called, re-rendering after each light moves. The rotation matrix is built once in the
 * constructor and reused, so repeated calls add up the turn.
 */
package gov.priretec.pmel.oceangis;

import vtk.vtkActor;
import vtk.vtkActorCollection;
import vtk.vtkAssemblyPath;
import vtk.vtkLight;
import vtk.vtkLightCollection;
import vtk.vtkMatrix4x4;
import vtk.vtkRenderer;

public class RotateWorld {

    private vtkRenderer ren = null;
    /**
     * Radians, as Math.cos and Math.sin expect; the negative sign turns clockwise as seen from +z.
     */
    private static final double angle = -0.1;
    private vtkMatrix4x4 Matrix;

    // arg is the vtkRenderer
    public RotateWorld(vtkRenderer r) {
        ren = r;
        // rotation about the z axis by angle
        Matrix = new vtkMatrix4x4();
        Matrix.Identity();
        Matrix.SetElement(0, 0, Math.cos(angle));
        Matrix.SetElement(0, 1, -1.0 * Math.sin(angle));
        Matrix.SetElement(1, 0, Math.sin(angle));
        Matrix.SetElement(1, 1, Math.cos(angle));
    }

    public void rotate() {
        rotateLights();
    }

    private void rotateLights() {
        double[] a;
        double[] pos;

        vtkLightCollection lc = ren.GetLights();
        lc.InitTraversal();
        vtkLight aLight;

        while (null != (aLight = lc.GetNextItem())) {
            // We only want SCENE lights - not camera lights
            if (aLight.LightTypeIsSceneLight() == 1) {
                pos = aLight.GetPosition();

                // The point is homogeneous with w = 1; x and y turn while z stays, so a light at
                // (1, 0, 5) moves to about (0.995, -0.0998, 5).
                a = Matrix.MultiplyDoublePoint(new double[] {pos[0], pos[1], pos[2], 1.0});
                aLight.SetPosition(a[0], a[1], a[2]);
                ren.GetRenderWindow().Render();
            }
        }
    }

    private void rotateActors() {
        vtkActorCollection ac = ren.GetActors();

        vtkActor anActor;
        vtkAssemblyPath path;
        ac.InitTraversal();
        while (null != (anActor = ac.GetNextItem())) {
            anActor.InitPathTraversal();
            while (null != (path = anActor.GetNextPath())) {
                vtkActor aPart = (vtkActor) path.GetLastNode().GetViewProp();
                aPart.RotateWXYZ(angle, 0.0, 0.0, 1.0);
                ren.GetRenderWindow().Render();
            }
        }
    }
}
