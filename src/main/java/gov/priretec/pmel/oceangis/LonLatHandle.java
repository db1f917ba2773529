package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;

import vtk.vtkCellArray;
import vtk.vtkPoints;
import vtk.vtkPolyData;

/**
 * A corner tab for TopoBoundsWidget: two 2-degree lines meeting at (0, 6371, 0), the point of
 * lon 90, lat 0, where east is -x and north is +z. "Upper Left" points its arms east and south,
 * any other name west and north, so each tab opens into the box. The widget turns it to its
 * corner with RotateZ(lon - 90) and RotateX(lat).
 */
public class LonLatHandle implements GeoConstants {

  private vtkPolyData output = new vtkPolyData();

  public LonLatHandle(String name) {
    double arm = 2.0 * RADIUS_EARTH * Math.PI / 180.0; // 2 degrees of arc in km
    double dir = name.equals("Upper Left") ? 1.0 : -1.0;
    vtkPoints points = new vtkPoints();
    points.InsertNextPoint(-dir * arm, RADIUS_EARTH, 0.0);
    points.InsertNextPoint(0.0, RADIUS_EARTH, 0.0);
    points.InsertNextPoint(0.0, RADIUS_EARTH, -dir * arm);
    vtkCellArray lines = new vtkCellArray();
    lines.InsertNextCell(3);
    lines.InsertCellPoint(0);
    lines.InsertCellPoint(1);
    lines.InsertCellPoint(2);
    output.SetPoints(points);
    output.SetLines(lines);
  }

  public vtkPolyData GetOutput() {
    return output;
  }
}
