package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.BathyTopo;
import gov.priretec.pmel.geoviz.GeoConstants;

import java.awt.Cursor;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import vtk.vtkCanvas;
import vtk.vtkCellPicker;
import vtk.vtkInteractorStyle;
import vtk.vtkRenderWindowInteractor;

/**
 * Picks a lon/lat box on the globe for SetTopoOptions, whose "Select Region" button hands over the
 * options and adds startRegion and endRegion as observers of the left button's press and release.
 * The globe points under the press and the release are opposite corners of the box; a BathyTopo
 * over it is added to the object list.
 */
public class SelectTopoRegion implements GeoConstants {

  private vtkCanvas renWin;
  private vtkRenderWindowInteractor iren;
  private UpdatePositionLabel posLabel;
  private vtkCellPicker picker = new vtkCellPicker();

  private float decimate = 0.0f;
  private float verticalExageration = 1.0f;
  private int smoothing = 0;
  private float featureAngle = 60.0f;
  private String fileName = null;

  private int startObserver; // tags of the press and release observers
  private int endObserver;
  private double[] startLonLat = null;

  public SelectTopoRegion(vtkCanvas rw, UpdatePositionLabel pl) {
    renWin = rw;
    iren = renWin.getIren();
    posLabel = pl;
  }

  public void setDecimation(float percent) {
    decimate = percent;
  }

  public void setVerticalExageration(float ve) {
    verticalExageration = ve;
  }

  public void setSmoothing(int iterations) {
    smoothing = iterations;
  }

  public void setFeatureAngle(float angle) {
    featureAngle = angle;
  }

  public void setDataSource(String name) {
    fileName = name;
  }

  public void setStart(int tag) {
    startObserver = tag;
  }

  public void setEnd(int tag) {
    endObserver = tag;
  }

  /**
   * Invoked by VTK on the left press. A press off the globe is left to the camera.
   */
  public void startRegion() {
    startLonLat = pickLonLat();
    if (startLonLat != null) {
      // The camera style has begun to turn the globe: end that, so the box is dragged on a still
      // globe.
      ((vtkInteractorStyle) iren.GetInteractorStyle()).OnLeftButtonUp();
      posLabel.updatePos(picker.GetPickPosition());
    }
  }

  /**
   * Invoked by VTK on the left release. Until a press and a release both fall on the globe the
   * observers stay.
   */
  public void endRegion() {
    double[] endLonLat = pickLonLat();
    if (startLonLat == null || endLonLat == null) {
      return;
    }
    iren.RemoveObserver(startObserver);
    iren.RemoveObserver(endObserver);
    renWin.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    BathyTopo basemap = new BathyTopo();
    basemap.setDataSource(fileName);
    int numDataPoints = basemap.setRange(Math.min(startLonLat[1], endLonLat[1]),
        Math.max(startLonLat[1], endLonLat[1]),
        Math.min(startLonLat[0], endLonLat[0]),
        Math.max(startLonLat[0], endLonLat[0]));
    basemap.createNormalsOn();
    basemap.setDecimation(decimate);
    basemap.setVerticalExageration(verticalExageration);
    basemap.setSmoothing(smoothing);
    basemap.setFeatureAngle(featureAngle);

    // As in SelectTopography: more than 250000 points is refused before any data is read.
    if (numDataPoints > MAXDATAPOINTS) {
      showError("Error: exceeded maximum data points\nPlease select a smaller region\nor a lower-resolution data set");
    } else if (!basemap.loadData()) {
      showError("Error: Etopo bathymetry file not found");
    } else {
      GobListManager.getInstance().add(basemap);
    }
    renWin.Render();
  }

  // {lon, lat} of the globe point under the event position, null if nothing is there
  private double[] pickLonLat() {
    int[] pos = iren.GetEventPosition();
    if (picker.Pick(pos[0], pos[1], 0.0, renWin.GetRenderer()) == 0) {
      return null;
    }
    double[] p = picker.GetPickPosition();
    double r = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
    return new double[] {Math.toDegrees(Math.atan2(p[1], p[0])), Math.toDegrees(Math.asin(p[2] / r))};
  }

  private void showError(final String err) { // shown on the event dispatch thread
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
      }
    });
  }
}
