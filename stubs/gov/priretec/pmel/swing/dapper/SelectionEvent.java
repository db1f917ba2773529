// Stands in for gov.priretec.pmel.swing.dapper.SelectionEvent of the Dapper wizard library (not
// served by any registry): the collection and the casts chosen in the DapperWizard.
package gov.priretec.pmel.swing.dapper;

import gov.priretec.pmel.nc2.station.GeoDomain;
import gov.priretec.pmel.nc2.station.StationCollection;

import java.util.EventObject;

public class SelectionEvent extends EventObject {

    private StationCollection collection;
    private GeoDomain[] references;

    public SelectionEvent(Object source, StationCollection collection, GeoDomain[] references) {
        super(source);
        this.collection = collection;
        this.references = references;
    }

    public StationCollection getCollection() {
        return collection;
    }

    public GeoDomain[] getReferences() {
        return references;
    }
}
