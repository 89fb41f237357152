package com.alreza.timing;

/**
 * Pairs a local monotonic clock reading with the timeline time decoded from a codeword.
 */
final class SyncPoint
{
  long elapsedRealtime; // Android elapsedRealtime at sync point
  long syncTime; // Current time at each sync point (received from codeword)
  
  public SyncPoint(final long aElapsedRealtime, final long aSyncTime)
  {
    elapsedRealtime = aElapsedRealtime;
    syncTime = aSyncTime;
  }
}
