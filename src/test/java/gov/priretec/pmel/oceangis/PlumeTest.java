package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.guiswing.SelectDoubleDialog;

import java.io.File;

import org.junit.Test;

import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Insert > Plume model data: a contour surface of C per time step, and a new contour level. */
public class PlumeTest {

    @Test
    public void contourSurfaceFollowsTimeStepAndContourLevel() throws Exception {
        Harness.start();
        // C(time, z, y, x): a blob of up to 400 around x = 2 + time, falling off by 60 a cell
        File file = new File(Harness.dir(), "vent.nc");
        NetcdfFileWriteable w = NetcdfFileWriteable.createNew(file.getPath(), false);
        Dimension[] dims = {w.addDimension("time", 2), w.addDimension("z", 4), w.addDimension("y", 5),
            w.addDimension("x", 6)};
        w.addVariable("C", DataType.FLOAT, dims);
        w.create();
        ArrayFloat.D4 c = new ArrayFloat.D4(2, 4, 5, 6);
        for (int t = 0; t < 2; t++)
            for (int k = 0; k < 4; k++)
                for (int j = 0; j < 5; j++)
                    for (int i = 0; i < 6; i++)
                        c.set(t, k, j, i, (float) (400 - 60 * Math.sqrt((i - 2 - t) * (i - 2 - t)
                            + (j - 2) * (j - 2) + (k - 1.5) * (k - 1.5))));
        w.write("C", c);
        w.close();

        int before = Harness.gobCount();
        Harness.menu("Insert", "Plume model data");
        Harness.choose(file);
        Harness.until("the plume in the object list", () -> Harness.gobCount() > before);
        Plume plume = (Plume) Harness.lastGob();
        vtkPolyDataMapper mapper = Harness.onEdt(() -> (vtkPolyDataMapper) plume.getTimeActor().GetMapper());
        vtkPolyData step0 = Harness.onEdt(() -> mapper.GetInput());
        assertTrue(Harness.onEdt(() -> step0.GetNumberOfCells()) > 0);
        double[] b0 = Harness.onEdt(() -> step0.GetBounds());

        // the Animate control's step 1: the blob has moved east
        Harness.until("the surface of step 1", () -> Harness.onEdt(() -> {
            plume.setTimeStep(1);
            return mapper.GetInput() != step0 && mapper.GetInput().GetNumberOfCells() > 0;
        }));
        vtkPolyData step1 = Harness.onEdt(() -> mapper.GetInput());
        assertNotEquals(b0[0], Harness.onEdt(() -> step1.GetBounds()[0]), 1e-6);

        // Change Contour Level to 300: the step 0 surface is rebuilt at the new level, nearer the core
        Harness.tool(plume, "Change Contour Level");
        SelectDoubleDialog dialog = Harness.window(SelectDoubleDialog.class);
        Harness.onEdt(() -> {
            dialog.setStartValue(300);
            dialog.getRootPane().getDefaultButton().doClick();
        });
        Harness.until("the surface at level 300", () -> plume.getInfo().contains("Contour level: 300.0"));
        vtkPolyData level300 = Harness.onEdt(() -> mapper.GetInput());
        assertTrue(level300 != step0 && Harness.onEdt(() -> level300.GetNumberOfCells()) > 0);
        double[] b = Harness.onEdt(() -> level300.GetBounds());
        assertTrue(b[1] - b[0] < b0[1] - b0[0]);
        // the worker rebuilds step 1 at the new level too
        Harness.until("step 1 at level 300", () -> Harness.onEdt(() -> {
            plume.setTimeStep(1);
            return mapper.GetInput() != step1 && mapper.GetInput() != level300
                && mapper.GetInput().GetNumberOfCells() > 0;
        }));
    }
}
