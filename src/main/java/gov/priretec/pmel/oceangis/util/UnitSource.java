package gov.priretec.pmel.oceangis.util;

import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * UnitSource creates all of the important
 * fault parameters for the hypothetical
 * tsunami scenarios
 */
public class UnitSource extends Polygon implements Serializable
{
  private static final boolean IS360 = true;
  private static final double D2R = Math.PI / 180.0;  // Convert Degree to Radians
  private static final double KM2D = 111.195;         // Kilometers per degree
  private String sourceName;     // name
  private String fileName;       // filename
  private double longitude;      // longitude, degrees
  private double latitude;       // latitude, degrees
  private double distanceFromSource; // surface distance to source

  private double strike;         // deg
  private double dip;            // deg
  private double depth;          // km

  private double slip;           // meters
  private static final double u = 4e11;  // Shear Modulus dyne/cm^2
  private double Mo;              // Seismic Moment
  private Double Mw = null;           // Moment Magnitude
  private double fraction;

  private boolean active = false;
  private double length = 10000000.0; // length in cm  100km
  private double width = 5000000.0; // width in cm    50km

  private Point3D[] rect; // 3D box outline of the unit source

  private DecimalFormat dfx = new DecimalFormat("#.#");
  private DecimalFormat dfxxx = new DecimalFormat("#.###");

  public UnitSource()
  {
    this("testname",
         "testFile",
         0.0,                // longitude (deg)
         0.0,                // latitude (deg)
         0.0,                // strike (deg)
         0.0,                // dip (deg)
         0.0);               // depth (km)
  }

  public UnitSource(String sn,
                    String fn,
                    double lon,
                    double lat,
                    double st,
                    double di,
                    double de)
  {
    sourceName = sn;
    fileName = fn;
    longitude = lon;
    latitude = lat;
    strike = st;
    dip = di;   // dip measured from horizontal
    // Depth is stored as a negative value, so 20 and -20 both become -20 km.
    if (de < 0.0)
      depth = de;
    else
      depth = -de;
    slip = 1.0;
    // Sets Mw before anything else reads it; setSlip and setFraction dereference Mw.
    setMagnitude(7.5);
    // Runs after the depth sign fix, because the outline reads depth.
    createBoxOutline();
  }

  public String getName()
  { return sourceName; }

  public void setName(String sn)
  { sourceName = sn; }

  public void setActive(boolean b)
  { active = b; }
  public boolean isActive()
  { return active; }

  public Point3D[] getRect()
  { return rect; }

  public String getFileName()
  { return fileName; }
  public void setFileName(String fn)
  { fileName = fn; }

  public double getLongitude()
  { return longitude; }
  public void setLongitude(double lon)
  { longitude = lon;}

  public double getLatitude()
  { return latitude; }
  public void setLatitude(double lat)
  { latitude = lat; }

  public double getSlip()
  { return slip; }
  public void setSlip(double sl)
  {
    slip = sl;
    if (slip < 0.01)
      slip = 0.01;
    // slip/0.01 turns meters into centimeters, so the moment is in dyne-cm, matching length and
    // width in cm.
    Mo = (slip / 0.01) * (u * length * width);
    // Fraction is this moment divided by the full moment for Mw.
    fraction = Mo/Math.pow(10.0, 1.5 * (Mw.doubleValue() + 10.7));
  }

  public double getStrike()
  { return strike; }

  public double getDip()
  { return dip; }

  public double getDepth()
  { return depth; }

  public double getMagnitude()
  { return Mw.doubleValue(); }

  public void setMagnitude(double mag)
  {
    Mw = new Double(mag);
    // For Mw 7.5 this gives 10^27.3, about 2.0e27 dyne-cm. With the default area of 5e13 cm^2 and
    // u of 4e11, slip is about 1.0 m.
    Mo = Math.pow(10.0, 1.5 * (Mw.doubleValue() + 10.7));
    slip = Mo / (u * length * width) * 0.01;  // slip in meters
    // The 0.01 m floor changes only slip; Mo keeps the unclamped value.
    if (slip < 0.01)
      slip = 0.01;
  }

  public double getSeismicMoment()
  { return Mo; }

  public void setFraction(double frac) throws Exception
  {
    // The check stops a null Mw from being unboxed in the formula below.
    if (Mw == null)
      throw new Exception("Must set moment Magnitude (setMagnitude(double m)) " +
                             "before calling UnitSource.setFraction()");
    Mo = frac * Math.pow(10.0, 1.5 * (Mw.doubleValue() + 10.7));
    slip = Mo / (u * length * width) * 0.01;  // slip in meters
    if (slip < 0.01)
      slip = 0.01;
    fraction = frac;
  }

  public double getFraction()
  { return fraction; }

  public double getLength()
  { return length; }
  /**
   * Slip, Mo and the outline are not recomputed here; call setMagnitude and createBoxOutline to
   * update them.
   */
  public void setLength(double l)
  { length = l; }

  public double getWidth()
  { return width; }
  public void setWidth(double w)
  { width = w; }
  public double getArea()
  { return length * width; }

  public double getDistanceFromSource()
  { return distanceFromSource; }
  public void setDistanceFromSource(double di)
  { distanceFromSource = di; }

  /**
   * Create an outline of the unit source to be
   * drawn on the map. The rectangle will take
   * into account the location, strike, dip,
   * and size of the fault plane.  It will be a
   * 3 dimensional shape so that you can see
   * the displacements from the side.
   */
  public void createBoxOutline()
  {
    rect = new Point3D[4];
    // Converts cm to km, so 5e6 cm gives 50 km; dip 90 gives a width of 0.
    double projWidth = Math.cos((dip) * D2R) * width * 1e-5;   // kilometers projected horizontally
    double halfLength = length / 2.0 * 1e-5;        // kilometers along strike
    // Turns the strike bearing into a math angle; strike 0 gives 270 deg, so +halfLength maps to
    // (0, -halfLength) km.
    double angle = ((270.0 - strike)) * D2R;        // angle along strike
    // The width in km down the dip; 50 km at dip 30 puts these corners 25 km deeper.
    double dipDepth = depth - width * 1e-5 * Math.sin(dip * D2R); // kilometers below water

    //
    // Corner 1
    //    top center for half length
    //
    Point2D.Double Pt = rotatePoint(halfLength, 0.0, angle);
    // A degree of longitude shrinks with cos(latitude), to 55.6 km at 60 deg. Near the poles the
    // divisor goes to zero.
    Pt.x = longitude + (Pt.x / (Math.cos(latitude*D2R)*KM2D));
    Pt.y = latitude + (Pt.y / KM2D);
    rect[0] = new Point3D(Pt, dipDepth);
    //
    // Corner 2
    //    top center for width
    //
    Pt = rotatePoint(halfLength, -projWidth, angle);
    Pt.x = longitude + (Pt.x / (Math.cos(latitude*D2R)*KM2D));
    Pt.y = latitude + (Pt.y / KM2D);
    rect[1] = new Point3D(Pt, depth);
    //
    // Corner 3
    //    bottom center for width
    //
    Pt = rotatePoint(-halfLength, -projWidth, angle);
    Pt.x = longitude + (Pt.x / (Math.cos(latitude*D2R)*KM2D));
    Pt.y = latitude + (Pt.y / KM2D);
    rect[2] = new Point3D(Pt, depth);
    //
    // Corner 4
    //    bottom center for half length
    //
    Pt = rotatePoint(-halfLength, 0.0, angle);
    Pt.x = longitude + (Pt.x / (Math.cos(latitude*D2R)*KM2D));
    Pt.y = latitude + (Pt.y / KM2D);
    rect[3] = new Point3D(Pt, dipDepth);
  }

  /**
   * Rotate a point (x, y) about the origin
   * an angle (angle) counterclockwise
   */
  private Point2D.Double rotatePoint(double x, double y, double angle)
  {
    Point2D.Double Pt = new Point2D.Double();
    Pt.x = (x * Math.cos(angle)) - (y * Math.sin(angle));
    Pt.y = (x * Math.sin(angle)) + (y * Math.cos(angle));
    return Pt;
  }

  public String Print()
  {
     return "Source Name: " + getName() +
          "\nFile Name: " + getFileName() +
          "\nLatitude: " + dfxxx.format(getLatitude()) + " deg" +
          "\nLongitude: " + dfxxx.format(getLongitude()) + " deg" +
          "\nStrike: " + dfx.format(getStrike()) + " deg" +
          "\nDip: " + dfx.format(getDip()) + " deg" +
          "\nDepth: " + dfx.format(getDepth()) + " km" +
          "\nSlip: " + dfx.format(getSlip()) + " m" +
          "\nMw: " + dfx.format(getMagnitude());
  }
}
