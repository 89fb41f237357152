package com.alreza.timing;

public final class TimingEngineEvent
{
  /**
   * Only TE_EVENT_TIMED carries an event id; the other types are emitted with a null id.
   */
  public static enum TimingEngineEventType { TE_EVENT_TIMED, TE_EVENT_SEQUENCE_END,
      TE_EVENT_MAX_MISSES, TE_EVENT_SYNC, TE_EVENT_INTERRUPTED };
  
  public interface TimingEngineEventListener {
      public void onTimingEngineEvent(TimingEngineEvent aEvent);
  }
  
  public TimingEngineEventType type;
  public String eventId;
  /**
   * A local elapsedRealtime reading in ms, not a timeline time.
   */
  public long timeMs;
  
  /**
   * Data struct for events emitted by the timing engine when timed events fires etc.
   * @param aType type of event (sync, timed, end etc)
   * @param aId the id of the event fired, null for other event types
   * @param aTime the time in milliseconds at which the event was handled
   */
  public TimingEngineEvent(final TimingEngineEventType aType, final String aId, final long aTime)
  {
    type = aType;
    eventId = aId;
    timeMs = aTime;
  }
}
