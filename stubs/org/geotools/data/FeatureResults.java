// Stands in for GeoTools' FeatureResults (org.geotools, not served by any registry): the features
// of one shapefile, read afresh from its .shp and .dbf on each reader() call. Reads Point,
// MultiPoint, PolyLine and Polygon records, with z (types 11, 18, 13, 15) or without (z NaN).
package org.geotools.data;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.geotools.feature.Feature;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class FeatureResults {

    private static final GeometryFactory FACTORY = new GeometryFactory();
    private final URL url;
    private final String typeName;

    FeatureResults(URL url, String typeName) {
        this.url = url;
        this.typeName = typeName;
    }

    /**
     * One feature per .shp record: attribute 0 its geometry, then the fields of the matching .dbf
     * row (C a String, N/F an Integer without decimals, else a Double; blank or *** null).
     */
    public FeatureReader reader() throws IOException {
        byte[] shp = read(".shp");
        byte[] dbf = read(".dbf");
        ByteBuffer big = ByteBuffer.wrap(shp);
        ByteBuffer little = ByteBuffer.wrap(shp).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer dbfHead = ByteBuffer.wrap(dbf).order(ByteOrder.LITTLE_ENDIAN);
        String[] names = schema(dbf);
        List<Feature> features = new ArrayList<Feature>();
        // records follow the 100-byte .shp header and the .dbf header; a .shp record header holds its
        // number and its content length in 16-bit words, big-endian
        int row = dbfHead.getShort(8) & 0xffff;
        for (int pos = 100, n = 1; pos < shp.length; pos += 8 + 2 * big.getInt(pos + 4), n++) {
            Object[] values = new Object[names.length];
            values[0] = geometry(little, pos + 8);
            int col = row + 1; // after the deletion flag
            for (int f = 1; f < names.length; f++) {
                int length = dbf[32 * f + 16] & 0xff;
                String text = new String(dbf, col, length, ISO_8859_1).trim();
                char type = (char) dbf[32 * f + 11];
                if (type != 'N' && type != 'F') values[f] = text;
                else if (text.isEmpty() || text.charAt(0) == '*') values[f] = null;
                else if (dbf[32 * f + 17] == 0) values[f] = Integer.valueOf(text);
                else values[f] = Double.valueOf(text);
                col += length;
            }
            row += dbfHead.getShort(10) & 0xffff;
            features.add(new Feature(typeName + "." + n, names, values));
        }
        return new FeatureReader(features.iterator());
    }

    String[] schema() throws IOException {
        return schema(read(".dbf"));
    }

    /** "the_geom", then the names of the .dbf field descriptors (32 bytes each, ended by 0x0D). */
    private static String[] schema(byte[] dbf) {
        List<String> names = new ArrayList<String>();
        names.add("the_geom");
        for (int desc = 32; dbf[desc] != 0x0D; desc += 32) {
            String name = new String(dbf, desc, 11, ISO_8859_1);
            names.add(name.indexOf(0) < 0 ? name.trim() : name.substring(0, name.indexOf(0)));
        }
        return names.toArray(new String[0]);
    }

    /**
     * The record content at p (little-endian): its type, then a Point's x, y (z), or a bounding
     * box, part count (not for MultiPoint), point count, part starts, x/y pairs, z range and z
     * values. A polygon's clockwise rings are shells; each counter-clockwise ring is a hole of the
     * shell before it.
     */
    private static Geometry geometry(ByteBuffer b, int p) throws IOException {
        int type = b.getInt(p);
        boolean hasZ = type > 10;
        if (type == 0) return null;
        if (type == 1 || type == 11) {
            return FACTORY.createPoint(new Coordinate(b.getDouble(p + 4), b.getDouble(p + 12),
                    hasZ ? b.getDouble(p + 20) : Double.NaN));
        }
        boolean multiPoint = type == 8 || type == 18;
        boolean line = type == 3 || type == 13;
        if (!multiPoint && !line && type != 5 && type != 15) {
            throw new IOException("shapefile: shape type " + type + " is not read");
        }
        int parts = multiPoint ? 0 : b.getInt(p + 36);
        int count = b.getInt(multiPoint ? p + 36 : p + 40);
        int xy = multiPoint ? p + 40 : p + 44 + 4 * parts;
        Coordinate[] c = new Coordinate[count];
        for (int i = 0; i < count; i++) {
            c[i] = new Coordinate(b.getDouble(xy + 16 * i), b.getDouble(xy + 16 * i + 8),
                    hasZ ? b.getDouble(xy + 16 * count + 16 + 8 * i) : Double.NaN);
        }
        if (multiPoint) return FACTORY.createMultiPoint(c);

        List<LineString> lines = new ArrayList<LineString>();
        List<LinearRing> shells = new ArrayList<LinearRing>();
        List<List<LinearRing>> holes = new ArrayList<List<LinearRing>>();
        for (int k = 0; k < parts; k++) {
            int end = (k + 1 < parts) ? b.getInt(p + 48 + 4 * k) : count;
            Coordinate[] part = Arrays.copyOfRange(c, b.getInt(p + 44 + 4 * k), end);
            if (line) {
                lines.add(FACTORY.createLineString(part));
            } else if (shells.isEmpty() || !CGAlgorithms.isCCW(part)) {
                shells.add(FACTORY.createLinearRing(part));
                holes.add(new ArrayList<LinearRing>());
            } else {
                holes.get(holes.size() - 1).add(FACTORY.createLinearRing(part));
            }
        }
        if (line) return FACTORY.createMultiLineString(lines.toArray(new LineString[0]));
        Polygon[] polygons = new Polygon[shells.size()];
        for (int k = 0; k < polygons.length; k++) {
            polygons[k] = FACTORY.createPolygon(shells.get(k), holes.get(k).toArray(new LinearRing[0]));
        }
        return FACTORY.createMultiPolygon(polygons);
    }

    private byte[] read(String extension) throws IOException {
        String shp = url.toString();
        try (InputStream in = new URL(shp.substring(0, shp.length() - 4) + extension).openStream()) {
            return in.readAllBytes();
        }
    }
}
