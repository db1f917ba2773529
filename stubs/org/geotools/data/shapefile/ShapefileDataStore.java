// Stands in for GeoTools' ShapefileDataStore (org.geotools, not served by any registry): one
// shapefile (.shp with its .dbf beside it), named by the URL of its .shp.
package org.geotools.data.shapefile;

import java.net.URL;

import org.geotools.data.FeatureSource;

public class ShapefileDataStore {

    private final URL url;

    public ShapefileDataStore(URL url) {
        this.url = url;
    }

    /** The one type of a shapefile, named after the file: "casts" for casts.shp. */
    public String[] getTypeNames() {
        String path = url.getPath();
        return new String[] {path.substring(path.lastIndexOf('/') + 1, path.length() - 4)};
    }

    public FeatureSource getFeatureSource(String typeName) {
        return new FeatureSource(url, typeName);
    }
}
