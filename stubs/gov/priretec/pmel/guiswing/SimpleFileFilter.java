// Stands in for the maker's gov.priretec.pmel.guiswing.SimpleFileFilter (not served by any
// registry): a JFileChooser filter by file name extension.
package gov.priretec.pmel.guiswing;

import java.io.File;
import javax.swing.filechooser.FileFilter;

public class SimpleFileFilter extends FileFilter {

    private final String[] extensions;
    private final String description;

    public SimpleFileFilter(String extension, String description) {
        this(new String[] {extension}, description);
    }

    /** An extension may be compound, like "asc.gz". */
    public SimpleFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    /** Accepts directories, so the user can browse, and files ending in one of the extensions. */
    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith("." + ext.toLowerCase())) return true;
        }
        return false;
    }

    public String getDescription() {
        return description;
    }

    /** The lower-case text after the last dot of the name, "" when it has none. */
    public String getExtension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
