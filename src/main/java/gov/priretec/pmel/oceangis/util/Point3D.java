package gov.priretec.pmel.oceangis.util;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * Point3D is a simple class used to hold
 * data points for the UnitSource objects.  It
 * has no significant functions.
 */

public class Point3D implements Serializable
{
  /**
   * Fields are public and mutable, with no range checks.
   */
  public double x;
  public double y;
  public double z;

  public Point3D()
  {
    x = 0.0;
    y = 0.0;
    z = 0.0;
  }

  public Point3D(double xs, double ys, double zs)
  {
    x = xs;
    y = ys;
    z = zs;
  }

  /**
   * Copies x and y from the 2D point; z is always 0.0.
   */
  public Point3D(Point2D.Double pt)
  {
    this.x = pt.x;
    this.y = pt.y;
    z = 0.0;
  }

  public Point3D(Point2D.Double pt, double zs)
  {
    this.x = pt.x;
    this.y = pt.y;
    this.z = zs;
  }
}
