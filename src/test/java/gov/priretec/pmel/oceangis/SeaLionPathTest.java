/*
 * Writes a three-point track of longitude, latitude and depth, inserts it, and checks that it
 * becomes one line cell of three points. The last point is converted back to longitude and height;
 * setting a doubled vertical exaggeration must move it twice as deep before the old value is
 * restored.
 */
package gov.priretec.pmel.oceangis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import vtk.vtkActor;
import vtk.vtkDataSet;

/** Insert > Sea Lion Path: a track file drawn as a line at its depths, following the vertical exaggeration. */
public class SeaLionPathTest {

    @Test
    public void trackShowsAsAPathAtItsDepthsAndFollowsVerticalExaggeration() throws Exception {
        Harness.start();
        File track = new File(Harness.dir(), "sealion.txt");
        try (FileWriter w = new FileWriter(track)) {
            // The third point at 100 m should come back as -0.1 km times the exaggeration.
            w.write("-122.5 47.6 0\n-122.4 47.7 50\n-122.3 47.8 100\n");
        }
        double ve = GobListManager.getInstance().getPrefs().getVerticalExageration();

        Harness.menu("Insert", "Sea Lion Path");
        Harness.choose(track);
        Harness.until("SeaLionPath listed", () -> Harness.lastGob() instanceof SeaLionPath);
        SeaLionPath path = (SeaLionPath) Harness.lastGob();

        Harness.onEdt(() -> {
            vtkActor line = (vtkActor) path.getPropAssembly().GetParts().GetItemAsObject(0);
            vtkDataSet data = line.GetMapper().GetInputAsDataSet();
            assertEquals(1, data.GetNumberOfCells());
            assertEquals(3, data.GetNumberOfPoints());
            double[] last = path.XYZToLonLatHeight(data.GetPoint(2));
            // Longitude comes back in 0..360, so -122.3 becomes 237.7.
            assertEquals(360 - 122.3, last[0], 1e-5);
            assertEquals(-0.1 * ve, last[2], 1e-3);

            // The exaggeration is changed on the manager directly and the point is read again from
            // the mapper's current input.
            GobListManager.getInstance().setVerticalExageration(2 * ve);
            assertEquals(-0.2 * ve, path.XYZToLonLatHeight(line.GetMapper().GetInputAsDataSet().GetPoint(2))[2], 1e-3);
            GobListManager.getInstance().setVerticalExageration(ve);
        });
    }
}
