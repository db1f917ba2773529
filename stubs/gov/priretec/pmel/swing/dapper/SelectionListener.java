// Stands in for gov.priretec.pmel.swing.dapper.SelectionListener of the Dapper wizard library (not
// served by any registry): told when casts are chosen in the DapperWizard.
package gov.priretec.pmel.swing.dapper;

import java.util.EventListener;

public interface SelectionListener extends EventListener {

    void selectionPerformed(SelectionEvent e);
}
