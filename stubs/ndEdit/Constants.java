// Stands in for ndEdit.Constants of the ndEdit library (not served by any registry): the support
// folder setting OceanGIS fills in at start.
package ndEdit;

public class Constants {

    /** Folder that holds ndEdit's support files. */
    public static String SUPPORT_DIR;
}
