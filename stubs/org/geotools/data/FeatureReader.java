// Stands in for GeoTools' FeatureReader (org.geotools, not served by any registry): walks the
// features FeatureResults.reader() has read.
package org.geotools.data;

import java.util.Iterator;

import org.geotools.feature.Feature;

public class FeatureReader {

    private Iterator<Feature> features;

    FeatureReader(Iterator<Feature> features) {
        this.features = features;
    }

    public boolean hasNext() {
        return features.hasNext();
    }

    public Feature next() {
        return features.next();
    }

    public void close() {
        features = null;
    }
}
