// Stands in for gov.priretec.pmel.nc2.station.GeoDomain of the Dapper client library (not served by
// any registry): here a domain is one CTD cast, an EPIC netCDF file of a local folder.
package gov.priretec.pmel.nc2.station;

import java.io.File;

public class GeoDomain {

    private File file;

    public GeoDomain(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /** The cast's file name, as the wizard lists it. */
    public String toString() {
        return file.getName();
    }
}
