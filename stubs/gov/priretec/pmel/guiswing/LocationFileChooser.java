// Stands in for the maker's gov.priretec.pmel.guiswing.LocationFileChooser (not served by any
// registry): a JFileChooser whose dialog opens where setLocation put the chooser.
package gov.priretec.pmel.guiswing;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Point;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class LocationFileChooser extends JFileChooser {

    /** Starts in path, or in the folder of path when path names a file. */
    public LocationFileChooser(String path) {
        super(path);
    }

    protected JDialog createDialog(Component parent) throws HeadlessException {
        Point location = getLocation(); // read first: the dialog's layout moves the chooser to 0,0
        JDialog dialog = super.createDialog(parent);
        dialog.setLocation(location);
        return dialog;
    }
}
