// Stands in for the maker's gov.priretec.pmel.guiswing.GobIconFilter (not served by any
// registry): picks the object icons img<N>.png that GobListManager writes.
package gov.priretec.pmel.guiswing;

import java.io.File;
import java.io.FilenameFilter;

public class GobIconFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        return name.matches("img\\d+\\.png");
    }
}
