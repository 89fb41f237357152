/*
 * Holds one scheduled event's id, its time in milliseconds and whether it has fired; instances
 * sort by time.
 */
package com.alreza.timing;

final class TimedEvent implements Comparable
{
  String id;
  long timeMs;
  boolean fired;

 
  public TimedEvent()
  {
    id = null;
    timeMs = 0;
    fired = false;
  }

  @Override
  public final int compareTo(final Object aOther)
  {
    TimedEvent other = (TimedEvent)aOther;
    return (int)(timeMs - other.timeMs);
  }
}
