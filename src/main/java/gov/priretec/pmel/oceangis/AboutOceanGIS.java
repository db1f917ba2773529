/*
 * Shows a non-modal About dialog with the program name as an HTML heading above the given version
 * text, closed by its OK button.
 */
package gov.priretec.pmel.oceangis;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Help > About box: the program's name and version.
 */
public class AboutOceanGIS extends JDialog {
    public AboutOceanGIS(Frame owner, String version) {
        super(owner, "About OceanGIS");
        // The html prefix makes Swing render the label as HTML, so any markup in version is
        // rendered too.
        JLabel label = new JLabel("<html><h2>OceanGIS</h2>" + version + "</html>", JLabel.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));
        getContentPane().add(label, BorderLayout.CENTER);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Dispose frees the dialog's window rather than only hiding it.
                dispose();
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Packing comes before centring, so setLocationRelativeTo works with the final size.
        pack();
        setLocationRelativeTo(owner);
    }
}
