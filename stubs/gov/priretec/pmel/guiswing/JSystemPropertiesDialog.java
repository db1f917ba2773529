// Stands in for the maker's gov.priretec.pmel.guiswing.JSystemPropertiesDialog (not served by any
// registry): a dialog listing the Java system properties.
package gov.priretec.pmel.guiswing;

import java.awt.Frame;
import java.util.Properties;
import java.util.TreeSet;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class JSystemPropertiesDialog extends JDialog {

    public JSystemPropertiesDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        Properties props = System.getProperties();
        TreeSet<String> names = new TreeSet<>(props.stringPropertyNames());
        Object[][] rows = new Object[names.size()][];
        int i = 0;
        for (String name : names) {
            rows[i++] = new Object[] {name, props.getProperty(name)};
        }
        JTable table = new JTable(rows, new Object[] {"Property", "Value"});
        table.setDefaultEditor(Object.class, null);
        getContentPane().add(new JScrollPane(table));
        pack();
        setLocationRelativeTo(owner);
    }
}
