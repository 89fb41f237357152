/*
 * Wraps Math.acos and Math.atan2 for the package's distance calculations.
 */
package com.selretro.sdk.util;

final class TrigMath
{
  static final double arccos(final double aX)
  {
    return Math.acos(aX);
  }

  static final double atan2(final double aY, double aX){
    return Math.atan2(aY, aX);
  }
}
