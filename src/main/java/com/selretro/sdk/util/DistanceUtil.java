/*
 * Computes the great-circle distance in metres between two latitude and longitude points given in
 * degrees, on a sphere of radius R. The fast method uses the spherical law of cosines through one
 * arccos. The accurate method uses the haversine formula, which stays well conditioned for nearby
 * points, where the cosine form's argument sits close to 1.
 */
package com.selretro.sdk.util;

public final class DistanceUtil
{

  public static final double degToRad = Math.PI / 180;

  /**
   * Mean Earth radius in metres, so results come out in metres.
   */
  public static final float R = 6371000;

  public static final double distanceInMetersFast(final float latA,
                                                  final float longA,
                                                  final float latB,
                                                  final float longB)
  {
    final double phi1 = latA * degToRad;
    final double phi2 = latB * degToRad;

    final double lambda1 = longA * degToRad;
    final double lambda2 = longB * degToRad;
    return R * TrigMath.arccos(Math.sin(phi1) * Math.sin(phi2) + Math.cos(phi1) * Math.cos(phi2) * Math.cos(lambda2 - lambda1));
  }

  public static final double distanceInMetersAccurate(final float latA,
                                                      final float longA,
                                                      final float latB,
                                                      final float longB)
  {
      final double phi1 = latA * degToRad;
      final double phi2 = latB * degToRad;
      final double deltalambda = (longB - longA) * degToRad;
      final double deltaphi = (latB - latA) * degToRad;

      // a is the squared half-chord: for points 1 degree of latitude apart on one meridian, a =
      // sin²(0.5°) ≈ 7.6e-5, c ≈ 0.01745 rad, and the result is about 111195 m.
      final double a = Math.sin(deltaphi / 2) * Math.sin(deltaphi / 2) + Math.sin(deltalambda / 2) * Math.sin(deltalambda / 2) * Math.cos(phi1) * Math.cos(phi2);
      final double c = 2 * TrigMath.atan2(Math.sqrt(a), Math.sqrt(1 - a));
      return R * c;
  }
}
