// Stands in for GeoTools' Feature (org.geotools, not served by any registry): one shapefile record,
// attribute 0 its JTS geometry, then its .dbf fields in order.
package org.geotools.feature;

public class Feature {

    private final String id;
    private final String[] names;
    private final Object[] values;

    public Feature(String id, String[] names, Object[] values) {
        this.id = id;
        this.names = names;
        this.values = values;
    }

    public String getID() {
        return id;
    }

    public int getNumberOfAttributes() {
        return values.length;
    }

    public Object getAttribute(int i) {
        return values[i];
    }

    /** null when there is no attribute of that name. */
    public Object getAttribute(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return values[i];
        }
        return null;
    }
}
