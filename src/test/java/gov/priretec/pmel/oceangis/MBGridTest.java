package gov.priretec.pmel.oceangis;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Test;

import vtk.vtkLODProp3D;
import vtk.vtkPolyDataMapper;

import static org.junit.Assert.assertTrue;

/** Insert > Multi-Beam data: the sea part of a 388 x 517 grid, and its visibility tool. */
public class MBGridTest {

    @Test
    public void seaSurfaceIsShownAndToggled() throws Exception {
        Harness.start();
        // lon lat depth (m, positive down), north to south; a corner of land above sea level
        File file = new File(Harness.dir(), "grid.xyz");
        try (PrintWriter out = new PrintWriter(file)) {
            for (int row = 0; row < 388; row++)
                for (int col = 0; col < 517; col++)
                    out.println((229.8333 + 0.00065 * col) + " " + (46.08333 - 0.00065 * row) + " "
                        + (row < 100 && col < 100 ? -50 : 1500 + row));
        }

        int before = Harness.gobCount();
        Harness.menu("Insert", "Multi-Beam data");
        Harness.choose(file);
        Harness.until("the grid in the object list", () -> Harness.gobCount() > before);
        MBGrid grid = (MBGrid) Harness.lastGob();
        vtkLODProp3D sea = Harness.onEdt(() -> grid.getSeaLODProp3D());
        long cells = Harness.onEdt(() -> {
            vtkPolyDataMapper full = (vtkPolyDataMapper) sea.GetLODMapper(1000);
            full.Update();
            return full.GetInput().GetNumberOfCells();
        });
        // the land corner is clipped away from the 2 * 387 * 516 triangles
        assertTrue(cells > 0 && cells < 2 * 387 * 516);

        Harness.tool(grid, "Toggle Visibility");
        Harness.until("the sea hidden", () -> Harness.onEdt(() -> sea.GetVisibility()) == 0);
        Harness.tool(grid, "Toggle Visibility");
        Harness.until("the sea shown", () -> Harness.onEdt(() -> sea.GetVisibility()) == 1);
    }
}
