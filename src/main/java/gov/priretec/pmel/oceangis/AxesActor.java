package gov.priretec.pmel.oceangis;

import vtk.vtkAxesActor;
import vtk.vtkRenderer;

/**
 * X, Y and Z axes through the centre of the globe, drawn in the renderer they are made for.
 */
public class AxesActor {
    private vtkAxesActor axes = new vtkAxesActor();

    public AxesActor(vtkRenderer ren) {
        // Longer than the 6371 km earth radius, so the tips stand out of the globe.
        axes.SetTotalLength(8000.0, 8000.0, 8000.0);
        ren.AddViewProp(axes);
    }

    public void setAxesVisibility(boolean on) {
        axes.SetVisibility(on ? 1 : 0);
    }
}
