/*
 * Lets the user pick a track file, parses it into track and the lon/lat/depth extremes, and draws
 * it as one orange polyline. loadData fills track and sets dataFile. createPropAssembly then
 * builds the path and reads the assembly's bounds, and setInfo reports the file.
 * setVerticalExageration rebuilds the same points and lines from the stored track. The polydata,
 * mapper and actor are wired once, so later rebuilds only refill points and lines and mark them
 * modified. Both createPath and setInfo need a loaded track and dataFile, so loadData must succeed
 * first.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import vtk.vtkActor;
import vtk.vtkCellArray;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;

/**
 * The track of a tagged sea lion: a text file of positions, one a line as longitude, latitude and
 * depth in metres (positive down), drawn as a line at its depths times the vertical exaggeration.
 */
public class SeaLionPath extends GeoData implements GeoConstants {

    /**
     * Holds raw metres, not scaled heights, so any vertical exaggeration can be applied again from
     * it.
     */
    private Vector track = new Vector(); // double[] {lon, lat, depth}
    private double minDepth = 1.0E30;
    private double maxDepth = -1.0E30;

    private vtkPoints points = new vtkPoints();
    private vtkCellArray lines = new vtkCellArray();
    private vtkPolyData pathPolyData = new vtkPolyData();
    private vtkPolyDataMapper pathMapper = new vtkPolyDataMapper();
    private vtkActor pathActor = new vtkActor();

    public SeaLionPath() {
        super();
        ToolList = new Vector();
        ToolList.add("Toggle Visibility");

        // The polydata keeps these same points and lines objects for its whole life, and
        // createPath refills them in place.
        pathPolyData.SetPoints(points);
        pathPolyData.SetLines(lines);
        pathMapper.SetInputData(pathPolyData);
        pathActor.SetMapper(pathMapper);
        pathActor.GetProperty().SetColor(1., 0.5, 0.);
        pathActor.GetProperty().SetLineWidth(3.f);
    }

    public vtkPropAssembly doOperation(String toolName) {
        if (toolName == "Toggle Visibility") {
            ToggleVisibility();
            renWin.Render();
        }
        return null;
    }

    /**
     * Returns false when the dialog is cancelled or the file cannot be parsed; in the second case
     * an error dialog is shown too.
     */
    public boolean loadData() {
        JFileChooser fileChooser = new JFileChooser(dataDir);
        int result = fileChooser.showOpenDialog(renWin);
        if (result == JFileChooser.APPROVE_OPTION) {
            dataFile = fileChooser.getSelectedFile();
            try {
                readTrack();
                return true;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(renWin, "error reading sea lion track file", "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    protected void createPropAssembly() {
        mainPropAssembly = new vtkPropAssembly();
        createPath();
        mainPropAssembly.AddPart(pathActor);
        // The bounds are read after createPath, so they cover the points just inserted.
        dataBounds = mainPropAssembly.GetBounds();
        setInfo();
    }

    public void setVerticalExageration(float vE) {
        verticalExageration = vE;
        createPath();
        setInfo();
    }

    public void setVerticalExageration(double vE) {
        // Narrows to float and defers to the float overload, so both paths rebuild the line and
        // the info text.
        setVerticalExageration((float) vE);
    }

    /**
     * Three numbers a position: lon, lat, depth. A word, or a position cut short, makes the file
     * unreadable.
     */
    private void readTrack() throws IOException {
        StreamTokenizer st = new StreamTokenizer(new BufferedReader(new FileReader(dataFile.getCanonicalPath())));
        // The loop's own nextToken reads the longitude; the inner loop reads the next two tokens.
        // An end of file inside a position leaves ttype as TT_EOF, which fails the number check.
        while (st.nextToken() != StreamTokenizer.TT_EOF) {
            double[] pos = new double[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) st.nextToken();
                if (st.ttype != StreamTokenizer.TT_NUMBER)
                    throw new IOException("not a number at line " + st.lineno());
                pos[i] = st.nval;
            }
            track.add(pos);
            minLon = (pos[0] < minLon) ? pos[0] : minLon;
            maxLon = (pos[0] > maxLon) ? pos[0] : maxLon;
            minLat = (pos[1] < minLat) ? pos[1] : minLat;
            maxLat = (pos[1] > maxLat) ? pos[1] : maxLat;
            minDepth = (pos[2] < minDepth) ? pos[2] : minDepth;
            maxDepth = (pos[2] > maxDepth) ? pos[2] : maxDepth;
        }
        // A single position would make a line cell with only one point.
        if (track.size() < 2)
            throw new IOException("fewer than two positions");
    }

    /** One polyline through every position, in file order (km, negative down, times VE). */
    private void createPath() {
        // Reset empties both arrays, so repeated calls replace the path rather than append to it.
        points.Reset();
        lines.Reset();
        lines.InsertNextCell(track.size());
        for (int i = 0; i < track.size(); i++) {
            double[] pos = (double[]) track.get(i);
            // Depth 250 m with exaggeration 10 gives a height of -250 / 1000 * 10 = -2.5.
            // InsertNextPoint returns the new point's id, which becomes the next entry of the one
            // cell.
            lines.InsertCellPoint(points.InsertNextPoint(LonLatHeightToXYZ(pos[0], pos[1], -pos[2] / 1000. * verticalExageration)));
        }
        // Without these Modified calls, the mapper could keep drawing the geometry from before the
        // in-place refill.
        points.Modified();
        lines.Modified();
        pathPolyData.Modified();
    }

    private void setInfo() {
        info = "Sea Lion Path from file: \n"
            + dataFile.getAbsolutePath()
            + "\nNumber of positions: " + track.size()
            + "\nVertical Exageration: " + verticalExageration + "\n"
            + "Latitude, min: " + minLat + " max: " + maxLat + "\n"
            + "Longitude, min: " + minLon + " max: " + maxLon + "\n"
            + "Depth (m), min: " + minDepth + " max: " + maxDepth + "\n";
    }
}
