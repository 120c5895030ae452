/*
 * Immutable 2D vector stored as Cartesian x and y, with length and angle derived on demand.
 * Instances come from the static factories. Operations return a new vector or reuse an existing
 * one, such as this or ZERO. getR, getR2 and getTheta compute their value on first use and keep it
 * in volatile fields.
 */
package com.melritix.commons.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import net.jcip.annotations.Immutable;

@Immutable
public final class Vector2D {

  public static final Vector2D ZERO = new Vector2D(0.0, 0.0);
  public static final Vector2D NAN = new Vector2D(Double.NaN, Double.NaN);

  private final double x;
  private final double y;
  /**
   * Concurrent first calls may each compute the value, but they store the same result because x
   * and y are final.
   */
  private volatile Double theta;
  private volatile Double r;
  private volatile Double r2;

  private Vector2D(final double x, final double y) {
    this.x = x;
    this.y = y;
  }

  public static Vector2D fromCartesian(final double x, final double y) {
    return new Vector2D(x, y);
  }

  public static Vector2D fromPoint(final Point2D point) {
    return fromCartesian(point.getX(), point.getY());
  }

  public static Vector2D fromPolar(final double r, final double theta) {
    final double x = r * Math.cos(theta);
    final double y = r * Math.sin(theta);
    return new Vector2D(x, y);
  }

  public static Vector2D unitVectorFor(final double theta) {
    return fromPolar(1.0, theta);
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public Vector2D setX(final double x) {
    return this.x == x ? this : new Vector2D(x, y);
  }

  public Vector2D setY(final double y) {
    return this.y == y ? this : new Vector2D(x, y);
  }

  public double getR() {
    if (r == null) {
      // Built on getR2, so the squared length is cached as a side effect.
      r = Math.sqrt(getR2());
    }
    return r.doubleValue();
  }

  public double getR2() {
    if (r2 == null) {
      r2 = x * x + y * y;
    }
    return r2.doubleValue();
  }

  public double getTheta() {
    if (theta == null) {
      theta = Math.atan2(y, x);
    }
    return theta.doubleValue();
  }

  public Vector2D setR(final double r) {
    return fromPolar(r, getTheta());
  }

  public Vector2D setTheta(final double theta) {
    return fromPolar(getR(), theta);
  }

  public boolean isZero() {
    return x == 0.0 && y == 0.0;
  }

  public boolean isNaN() {
    return Double.isNaN(x) || Double.isNaN(y);
  }

  public Vector2D add(final Vector2D vector) {
    if (vector == null) {
      throw new IllegalArgumentException("vector is null");
    }
    // When either operand is zero, the other operand itself is returned.
    if (isZero()) {
      return vector;
    } else if (vector.isZero()) {
      return this;
    } else {
      return new Vector2D(vector.x + x, vector.y + y);
    }
  }

  public Vector2D subtract(final Vector2D vector) {
    if (vector == null) {
      throw new IllegalArgumentException("vector is null");
    }
    if (vector.isZero()) {
      return this;
    } else {
      return new Vector2D(x - vector.x, y - vector.y);
    }
  }

  public Vector2D scale(final double factor) {
    // A zero vector returns itself for any factor, and a zero factor returns the shared ZERO.
    if (isZero()) {
      return this;
    } else if (factor == 0) {
      return ZERO;
    } else {
      return new Vector2D(factor * x, factor * y);
    }
  }

  public Vector2D rotate(final double theta) {
    // Rotation goes through polar form, so (1,0) rotated by π/2 gives an x that is only near 0
    // because of rounding.
    return theta == 0.0 ? this : fromPolar(getR(), getTheta() + theta);
  }

  public Vector2D transform(final AffineTransform transform) {
    final Point2D point = toPoint();
    // The point from toPoint is new, so transforming it in place leaves this vector unchanged.
    transform.transform(point, point);
    return fromPoint(point);
  }

  public Vector2D toUnit() {
    // Only an exact squared length of 1.0 skips the rebuild, and the zero vector has angle 0, so
    // it becomes (1,0).
    return getR2() == 1.0 ? this : fromPolar(1.0, getTheta());
  }

  public Point2D toPoint() {
    return new Point2D.Double(x, y);
  }

  public double dot(final Vector2D vector) {
    if (vector == null) {
      throw new IllegalArgumentException("vector is null");
    }
    return x * vector.x + y * vector.y;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Vector2D)) {
      return false;
    }
    final Vector2D v = (Vector2D) o;
    // Components are compared with ==, so 0.0 equals -0.0, and a NaN component matches only
    // through the same-reference check above.
    return x == v.x && y == v.y;
  }

  @Override
  public int hashCode() {
    final long longValue = Double.doubleToLongBits(x) ^ Double.doubleToLongBits(y);
    return (int) (longValue & 0xFFFFL) ^ (int) longValue >> 32;
  }

  @Override
  public String toString() {
    return String.format("Vector[x=%s, y=%s]", x, y);
  }

}
