// Stands in for gov.priretec.pmel.nc2.station.StationDataset of the Dapper client library (not served
// by any registry): one CTD cast, read whole from its local EPIC netCDF file when first asked.
package gov.priretec.pmel.nc2.station;

import java.io.File;
import java.io.IOException;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class StationDataset {

    private File file;
    private NetcdfFile ncfile = null;

    public StationDataset(File file) {
        this.file = file;
    }

    /** The file is read into memory, so no file stays open; null if the cast has no such variable. */
    public Variable findVariable(String name) throws IOException {
        if (ncfile == null)
            ncfile = NetcdfFile.openInMemory(file.getPath());
        return ncfile.findVariable(name);
    }
}
