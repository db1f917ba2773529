// Stands in for the maker's gov.priretec.pmel.guiswing.EtopoFileFilter (not served by any
// registry): picks the ETOPO netCDF elevation grids (etopo*.cdf, etopo*.nc) out of a folder.
package gov.priretec.pmel.guiswing;

import java.io.File;
import java.io.FilenameFilter;

public class EtopoFileFilter implements FilenameFilter {

    /** Files only, no subfolders. */
    public boolean accept(File dir, String name) {
        String n = name.toLowerCase();
        return n.startsWith("etopo") && (n.endsWith(".cdf") || n.endsWith(".nc"))
                && new File(dir, name).isFile();
    }
}
