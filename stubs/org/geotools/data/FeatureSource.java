// Stands in for GeoTools' FeatureSource (org.geotools, not served by any registry): the features
// of one shapefile.
package org.geotools.data;

import java.io.IOException;
import java.net.URL;

public class FeatureSource {

    private final URL url;
    private final String typeName;

    public FeatureSource(URL url, String typeName) {
        this.url = url;
        this.typeName = typeName;
    }

    public FeatureResults getFeatures() {
        return new FeatureResults(url, typeName);
    }

    /** The attribute names: "the_geom", then the .dbf field names. */
    public String[] getSchema() throws IOException {
        return getFeatures().schema();
    }
}
