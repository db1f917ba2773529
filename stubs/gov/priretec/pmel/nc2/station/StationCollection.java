// Stands in for gov.priretec.pmel.nc2.station.StationCollection of the Dapper client library (not
// served by any registry): the Dapper server is replaced by a local folder of EPIC CTD netCDF casts,
// one file a cast.
package gov.priretec.pmel.nc2.station;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import ucar.nc2.util.CancelTask;

public class StationCollection {

    private File dir;

    public StationCollection(File dir) {
        this.dir = dir;
    }

    /** One domain per .nc or .cdf file of the folder, sorted by name; none if it is no folder. */
    public GeoDomain[] getDomains() {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".nc") || name.endsWith(".cdf"));
        if (files == null)
            return new GeoDomain[0];
        Arrays.sort(files);
        GeoDomain[] domains = new GeoDomain[files.length];
        for (int i = 0; i < files.length; i++)
            domains[i] = new GeoDomain(files[i]);
        return domains;
    }

    /** The casts of the given domains, in their order; stops early when the task is cancelled. */
    public Iterator getStationIterator(GeoDomain[] domains, CancelTask task) {
        Vector stations = new Vector();
        for (int i = 0; i < domains.length && (task == null || !task.isCancel()); i++)
            stations.add(new StationDataset(domains[i].getFile()));
        return stations.iterator();
    }
}
