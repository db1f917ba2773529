// Stands in for the maker's gov.priretec.pmel.guiswing.OpenDAPFileDialog (not served by any
// registry): a modal dialog to pick one of the suggested OPeNDAP URLs or type another.
package gov.priretec.pmel.guiswing;

import java.awt.BorderLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpenDAPFileDialog extends JDialog {

    private final JComboBox<String> urlComboBox;

    public OpenDAPFileDialog(String[] urls, JFrame owner) {
        super(owner, "OpenDAP URL", true);
        urlComboBox = new JComboBox<>(urls);
        urlComboBox.setEditable(true);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> setVisible(false));
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        getContentPane().add(new JLabel("Choose or enter an OpenDAP URL:"), BorderLayout.NORTH);
        getContentPane().add(urlComboBox, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(owner);
    }

    /** The URL shown in the box: a suggested one or the one typed. */
    public String getOpenDAPURL() {
        Object url = urlComboBox.getEditor().getItem();
        return url == null ? null : url.toString().trim();
    }
}
