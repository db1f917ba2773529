// Stands in for the maker's gov.priretec.pmel.guiswing.InfoDialog (not served by any registry):
// a dialog that shows a block of text.
package gov.priretec.pmel.guiswing;

import java.awt.Frame;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InfoDialog extends JDialog {

    private final JTextArea textArea = new JTextArea();

    public InfoDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        textArea.setEditable(false);
        getContentPane().add(new JScrollPane(textArea));
    }

    public void setText(String text) {
        textArea.setText(text);
        textArea.setCaretPosition(0);
        pack();
    }
}
