/*
 * Static helpers that wrap radian angles into a fixed range and give the wrapped difference theta1
 * minus theta2.
 */
package com.melritix.commons.geom;

public final class GeomUtils {

  private GeomUtils() {
  }

  public static double normalizeAngle1(final double theta) {
    return Math.IEEEremainder(theta, 2 * Math.PI);
  }

  public static double normalizeAngle2(double theta) {
    theta = normalizeAngle1(theta);
    // Negative remainders gain 2π, so 3π/2 first wraps to -π/2 and then returns to 3π/2.
    return theta < 0 ? theta + 2 * Math.PI : theta;
  }

  public static double getAngularDifference1(final double theta1, final double theta2) {
    return normalizeAngle1(theta1 - theta2);
  }

  public static double getAngularDifference2(final double theta1, final double theta2) {
    return normalizeAngle2(theta1 - theta2);
  }

}
