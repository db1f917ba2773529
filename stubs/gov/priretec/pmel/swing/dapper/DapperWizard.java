// Stands in for gov.priretec.pmel.swing.dapper.DapperWizard of the Dapper wizard library (not served
// by any registry): instead of querying a Dapper server, the window lists the EPIC CTD netCDF casts
// of a local folder (one file a cast) and hands the chosen ones to its SelectionListeners.
package gov.priretec.pmel.swing.dapper;

import gov.priretec.pmel.nc2.station.GeoDomain;
import gov.priretec.pmel.nc2.station.StationCollection;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DapperWizard extends JDialog {

    private JTextField folderField = new JTextField(System.getProperty("user.dir"), 30);
    private JList castList = new JList();
    private StationCollection collection;
    private Vector listeners = new Vector();

    public DapperWizard(boolean modal) {
        super((Frame) null, "Epic CTD casts", modal);
        JButton browseButton = new JButton("Browse...");
        JButton selectButton = new JButton("Load Selected Casts");
        JPanel folderPanel = new JPanel();
        folderPanel.add(new JLabel("Folder:"));
        folderPanel.add(folderField);
        folderPanel.add(browseButton);
        getContentPane().add(folderPanel, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(castList), BorderLayout.CENTER);
        getContentPane().add(selectButton, BorderLayout.SOUTH);

        folderField.addActionListener(e -> listCasts());
        browseButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(folderField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                folderField.setText(chooser.getSelectedFile().getPath());
                listCasts();
            }
        });
        selectButton.addActionListener(e -> {
            List chosen = castList.getSelectedValuesList();
            if (chosen.isEmpty())
                return;
            SelectionEvent event = new SelectionEvent(this, collection,
                    (GeoDomain[]) chosen.toArray(new GeoDomain[0]));
            for (int i = 0; i < listeners.size(); i++)
                ((SelectionListener) listeners.get(i)).selectionPerformed(event);
        });
        listCasts();
        pack();
    }

    public void addSelectionListener(SelectionListener l) {
        listeners.add(l);
    }

    private void listCasts() {
        collection = new StationCollection(new File(folderField.getText()));
        castList.setListData(collection.getDomains());
    }
}
