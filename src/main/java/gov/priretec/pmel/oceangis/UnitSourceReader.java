/*
 * Loads unit-source records from a data file the user picks and draws each one as a red outline
 * and a yellow filled quadrilateral in the VTK scene. readSources fills the boxes list.
 * createPointsAndGeometry rebuilds one shared vtkPoints set and the line and polygon cell arrays
 * from that list, and the vertical offset and exaggeration dialogs rerun that rebuild. The polygon
 * actor is the only pick target, so a clicked cell id indexes straight into boxes and opens an
 * info dialog for that source. boxes must be filled before geometry is built or a click is
 * handled, since both read it.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.guiswing.InfoDialog;
import gov.priretec.pmel.guiswing.SelectDoubleDialog;
import gov.priretec.pmel.guiswing.SimpleFileFilter;
import gov.priretec.pmel.oceangis.util.Point3D;
import gov.priretec.pmel.oceangis.util.UnitSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkCellArray;
import vtk.vtkCellPicker;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkSphereSource;

public class UnitSourceReader extends GeoData implements GeoConstants {

    private boolean dataSourceIsValid;
    private vtkAssembly boxAssembly;
    /**
     * Parsed UnitSource records in file order; position i matches polygon cell i, which
     * OnLeftButtonDown relies on.
     */
    private Vector boxes;
    private double verticalOffset = 0.;
    private SelectDoubleDialog sdd;
    
    /**
     * Index of the last point inserted; starting at -1 gives the first point index 0.
     */
    private int pointCount = -1;
    DecimalFormat dfx = new DecimalFormat("#.#");

    vtkSphereSource spheres = new vtkSphereSource();
    vtkPolyDataMapper sphereMapper = new vtkPolyDataMapper();
    vtkAssembly sphereAssembly = new vtkAssembly();

    /**
     * Scratch id list reused for every source's cell and cleared after each use.
     */
    vtkIdList idl = new vtkIdList();
    vtkCellArray lines = new vtkCellArray();
    vtkCellArray polys = new vtkCellArray();
    /**
     * One point set shared by the outline and polygon data, so both use the same point indices.
     */
    vtkPoints points = new vtkPoints();
    vtkPolyData outlinePolyData = new vtkPolyData();
    vtkPolyData polyPolyData = new vtkPolyData();
    vtkPolyDataMapper outlineMapper = new vtkPolyDataMapper();
    vtkPolyDataMapper polyMapper = new vtkPolyDataMapper();
    vtkActor oActor = new vtkActor();
    vtkActor pActor = new vtkActor();

    vtkCellPicker picker = new vtkCellPicker();
    vtkRenderWindowInteractor iren;

    /**
     * Open info dialogs, kept so Clear Info Dialogs and delete can close them.
     */
    private Vector dialogs = new Vector();
    private SelectDoubleDialog sddex;

    public UnitSourceReader() {
        super();
        ToolList = new Vector();
        ToolList.add("Toggle source visibility");
        ToolList.add("Toggle outline visibility");
        ToolList.add("Set Vertical Offset");
        ToolList.add("Set Vertical Exaggeration");
        ToolList.add("Clear Info Dialogs");
        sdd = new SelectDoubleDialog();
        sdd.setSize(200, 150);
        sdd.setModal(true);
        sdd.setLocationRelativeTo(renWin);
        sdd.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        sdd.setTitle("Vertical Offset (km)");
        sdd.setTwoHandles(false);
        sdd.setAlwaysOnTop(true);
        sdd.setFormat("0.0");
        sdd.setRange(-50.0, 100.0);
        sdd.setStartValue(verticalOffset);

        sddex = new SelectDoubleDialog();
        sddex.setSize(200, 150);
        sddex.setModal(true);
        sddex.setLocationRelativeTo(renWin);
        sddex.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        sddex.setTitle("Vertical Exaggeration");
        sddex.setTwoHandles(false);
        sddex.setAlwaysOnTop(true);
        sddex.setFormat("0.0");
        sddex.setRange(0.0, 200.0);
        sddex.setStartValue(verticalExageration);


        // Sphere source and mapper are used only by addSphere.
        spheres.SetRadius(5.);
        sphereMapper.SetInputConnection(spheres.GetOutputPort());
        sphereMapper.ScalarVisibilityOff();

        outlinePolyData.SetPoints(points);
        outlinePolyData.SetLines(lines);
        polyPolyData.SetPoints(points);
        polyPolyData.SetPolys(polys);
        outlineMapper.SetInputData(outlinePolyData);
        // Polygon offset keeps the red outline visible over the yellow polygons that share its
        // edges.
        outlineMapper.SetResolveCoincidentTopologyToPolygonOffset();
        polyMapper.SetInputData(polyPolyData);
        oActor.SetMapper(outlineMapper);
        oActor.GetProperty().SetColor(1., 0., 0.);
        oActor.GetProperty().SetLineWidth(3.f);
        pActor.SetMapper(polyMapper);
        pActor.GetProperty().SetColor(1.,1.,0.);

        // Limiting picks to pActor means a picked cell id counts polygon cells only, one per
        // source.
        picker.AddPickList(pActor);
        picker.PickFromListOn();
	picker.SetTolerance(0.0001);

        iren = renWin.getIren();
        iren.AddObserver("LeftButtonPressEvent", this, "OnLeftButtonDown");
    }

    /**
     * A negative cell id means nothing was hit; ids past the end of boxes are ignored.
     */
    public void OnLeftButtonDown() {
        final int X = iren.GetEventPosition()[0];
        final int Y = iren.GetEventPosition()[1];
        picker.Pick(X, Y, 0., renWin.GetRenderer());
        final int id = (int) picker.GetCellId();
        if ( id < 0 || id >= boxes.size()) return;
        final UnitSource aSource = (UnitSource) boxes.get(id);

        // The dialog is built and shown through invokeLater, so the Swing work runs on the event
        // thread rather than inside the VTK callback.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final InfoDialog dialog = new InfoDialog(null, "Source Info", false );
                dialog.setText( aSource.Print());
                dialog.setLocationRelativeTo(renWin);
                dialog.setAlwaysOnTop( true );
                dialog.setVisible(true);
                dialogs.add(dialog);
            }
        });
    }

    /**
     * Toggles flip visibility between 1 and 0; the dialog tools rebuild all geometry only when the
     * dialog is approved, and every path returns null.
     */
    public vtkPropAssembly doOperation(String toolName) {
        if (toolName == "Toggle source visibility") {
            if (pActor.GetVisibility() == 1) pActor.SetVisibility(0);
            else  pActor.SetVisibility(1);            
        }
        if (toolName == "Toggle outline visibility") {
            if (oActor.GetVisibility() == 1) oActor.SetVisibility(0);
            else  oActor.SetVisibility(1);            
        } else if (toolName == "Set Vertical Offset") {
            if ( sdd.showDialog() == sdd.APPROVE_OPTION ) {
                verticalOffset = sdd.getStartValue();
                createPointsAndGeometry();
            }
            renWin.Render();
        } else if ( toolName == "Set Vertical Exaggeration") {
                 if ( sddex.showDialog() == sddex.APPROVE_OPTION ) {
                verticalExageration = (float) sddex.getStartValue();
                System.out.println("vo: " + verticalOffset);
                createPointsAndGeometry();
            }
            renWin.Render();
        } else if (toolName == "Clear Info Dialogs") {
            Iterator iter = dialogs.iterator();
            while ( iter.hasNext() ) {
                InfoDialog dialog = (InfoDialog) iter.next();
                dialog.setVisible(false);
                dialog.dispose();
                // Removing through the iterator empties the list without a concurrent modification
                // error.
                iter.remove();
            }
        }
        return null;
    }

    /**
     * Cancelling the chooser leaves dataFile as it was and returns the previous validity; a read
     * error shows a message and returns false.
     */
    public boolean loadData() {
        JFileChooser fileChooser = new JFileChooser(dataDir);
        SimpleFileFilter fileFilter = new SimpleFileFilter( "dat", "info_sz.dat file");
        fileChooser.setFileFilter( fileFilter );
        int result = fileChooser.showOpenDialog( renWin );
        if ( result == JFileChooser.APPROVE_OPTION ) {
            dataFile = fileChooser.getSelectedFile();
            try {
                readSources();
                dataSourceIsValid = true;
                return dataSourceIsValid;
            } catch (Exception e) {
                JOptionPane.showMessageDialog(renWin, "error reading info_sz.dat file", "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
                dataSourceIsValid = false;
                return dataSourceIsValid;
            }
        }
        else return dataSourceIsValid;
    }


    /**
     * Geometry is built before the bounds are read, so dataBounds covers the current points; the
     * lat/lon limits are fixed rather than taken from the data.
     */
    protected void createPropAssembly() {
        mainPropAssembly = new vtkPropAssembly();
        createPointsAndGeometry();
        mainPropAssembly.AddPart(oActor);
        mainPropAssembly.AddPart(pActor);
        dataBounds = mainPropAssembly.GetBounds();
        minLat = -60.;
        maxLat = 60.;
        minLon = 120.;
        maxLon = 280.;
    }

    /**
     * Changing exaggeration rebuilds all points at the new scale.
     */
    public void setVerticalExageration(float vE) {
        verticalExageration = vE;
        createPointsAndGeometry();
    }

    public void setVerticalExageration(double vE) {
        setVerticalExageration( (float)vE);
    }
    public void readSources() throws IOException {
        double lon = 0.0;
        double lat = 0.0;
        double strike = 0.0;
        double dip = 0.0;
        double depth = 0.0;
        boxes = new Vector();
        UnitSource aSource = null;
        BufferedReader reader = new BufferedReader(new FileReader(dataFile.getCanonicalPath()));
        StreamTokenizer st = new StreamTokenizer(reader);
        // '_' is ordinary by default, so making it a word char keeps names with underscores as
        // single words.
        st.wordChars('_', '_');
        int type;
        // each record: source name, then label/value pairs for the remaining fields
        while ((type = st.nextToken()) != StreamTokenizer.TT_EOF) {
            // Each field after the name follows one label token, so each pair of nextToken calls
            // skips the label and lands on the value; fn comes from sval and must tokenize as a
            // word, while the five numbers come from nval.
            String sn = st.sval;
            st.nextToken();
            st.nextToken();
            String fn = st.sval;
            st.nextToken();
            st.nextToken();
            lon = st.nval;
            st.nextToken();
            st.nextToken();
            lat = st.nval;
            st.nextToken();
            st.nextToken();
            strike = st.nval;
            st.nextToken();
            st.nextToken();
            dip = st.nval;
            st.nextToken();
            st.nextToken();
            depth = st.nval;
            aSource = new UnitSource(sn, fn, lon, lat, strike, dip, depth);
            boxes.add(aSource);
        }
        reader.close();
    }

    /**
     * Clears points and cells and rebuilds them from boxes with the current offset and
     * exaggeration; Modified tells both data sets to redraw from the new arrays, and setInfo
     * refreshes the text, which reads dataFile.
     */
    public void createPointsAndGeometry() {
        pointCount = -1;
        points.Reset();
        lines.Reset();
        polys.Reset();
        for (int i = 0; i < boxes.size(); i++) {
            UnitSource aSource = (UnitSource) boxes.get(i);
            createOutline(aSource);
        }
        outlinePolyData.Modified();
        polyPolyData.Modified();
        setInfo();
    }
    
    /**
     * Expects rect to hold four corners: after adding them, pointCount is the last corner's index,
     * so pointCount-3 through pointCount are this source's corners. For the first source, points 0
     * to 3 give ids 0,1,2,3,0, closing the loop, and the same list becomes one line cell and one
     * polygon cell.
     */
    public void createOutline(UnitSource aSource) {
        Point3D[] rect = aSource.getRect();
        for (int j = 0; j < rect.length; j++) {
            pointCount++;
            // Height is (z + verticalOffset) * verticalExageration; for z = -10, offset 5 and
            // exaggeration 2 it is -10.
            points.InsertNextPoint(LonLatHeightToXYZ(rect[j].x, rect[j].y,
                    (rect[j].z + verticalOffset)*verticalExageration));
        }
        idl.InsertNextId(pointCount - 3);
        idl.InsertNextId(pointCount - 2);
        idl.InsertNextId(pointCount - 1);
        idl.InsertNextId(pointCount);
        idl.InsertNextId(pointCount - 3);
        lines.InsertNextCell(idl);
        polys.InsertNextCell(idl);
        // Emptying the list keeps the next source from appending to this cell's ids.
        idl.Reset();
    }

    /**
     * Takes latitude first but passes longitude first to LonLatHeightToXYZ; depth is passed as the
     * height unchanged.
     */
    private void addSphere(double latitude, double longitude, double depth,
            vtkAssembly Assembly, double sphereColor[]) {
        vtkActor sphere = new vtkActor();
        sphere.SetMapper(sphereMapper);
        sphere.GetProperty().SetDiffuseColor(sphereColor);
        sphere.SetPosition(LonLatHeightToXYZ(longitude, latitude, depth));
        Assembly.AddPart(sphere);
    }

    /**
     * Closes and disposes every tracked info dialog, as the Clear Info Dialogs tool does.
     */
    public void delete() {
        Iterator iter = dialogs.iterator();
        while ( iter.hasNext() ) {
            InfoDialog dialog = (InfoDialog) iter.next();
            dialog.setVisible(false);
            dialog.dispose();
            iter.remove();
        }
    }

    private void setInfo() {
        // The "#.#" format shows at most one decimal, so 2.0 prints as 2 and 1.5 as 1.5.
        info = "Unit Sources from fie: \n"
                + dataFile.getAbsolutePath()
                + "\nNumber of sources: " + boxes.size()
                + "\nVertical Exageration: " + dfx.format(verticalExageration)
                + "\nVertical Offset: " + dfx.format(verticalOffset);
    }

}
