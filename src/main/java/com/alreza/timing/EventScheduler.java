package com.alreza.timing;

import android.os.SystemClock;
import android.util.Xml;

import com.alreza.timing.TimingEngineError.TimingEngineErrorCode;
import com.alreza.timing.TimingEngineEvent.TimingEngineEventType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xml.sax.SAXException;

/**
 * Runs timed events against a timeline from sync codewords. After a load, events are sorted by
 * timeMs. syncPoints is guarded by its own monitor, and only its newest entry sets the current
 * time.
 */
final class EventScheduler implements Runnable
{
  private ArrayList events = new ArrayList(20); // Events to be timed  
  private ArrayList syncPoints = new ArrayList(20); // Sync points to use for determining current time  
  private SyncPoint pendingSync = null; // Sync point waiting for events at start of life cycle  

  private TimingEngine engine; // Dispatches emitted events
  
  private long minLateness; // Diagnostic data for accuracy of timing
  private long maxLateness;
  private long totalLateness;
  private int lateCount;
  
  /**
   * Inclusive range; other codewords are not sync codewords.
   */
  private final long SYNC_CODEWORD_MIN = 0x7C00; // Range of codewords to indicate sync with broadcast
  private final long SYNC_CODEWORD_MAX = 0x7FFF;  
  
  private final long UNSET_VALUE = -1; // Centralise all -1 vars

  private final long MARGIN_MS = 500; // Tolerance for events that have just passed
  private final long FIRE_NOW_MS = 5; // Time in ms to treat as start at codeword, allow for processing latency  
  
  private Thread thread = null;
  private boolean stopped = false;
  
  /**
   * Both defaults are replaced by the setters below. TimingEngine.configure doubles the period it
   * passes in.
   */
  private long codewordPeriod = 7 * 24 * 60; // Periodicity of the codeword broadcast
  private long codewordOffset = 108; // Offset between codeword broadcast and broadcast start
  
  
  /****************************************************************************
   * 
   * CONSTRUCTOR 
   * 
   ****************************************************************************/
  
  public EventScheduler(final TimingEngine aEngine)
  {
    engine = aEngine;
  }
  
  
  /****************************************************************************
   * 
   * PRIVATE METHODS 
   * 
   ****************************************************************************/
  
  private void emitEvent(final TimingEngineEventType aType, final String aId, final long aTime)
  {
    engine.dispatchEvent(new TimingEngineEvent(aType, aId, aTime));
  }  
  
  /**
   * Newest sync time plus elapsed time since it was taken: sync 5000 at elapsed 100000, read at
   * 100250, gives 5250. Returns -1 with no sync points.
   */
  private long currentSyncTime()
  {
    long result = UNSET_VALUE;
    synchronized(syncPoints)
    {
      if(syncPoints.size() > 0)
      {
        final SyncPoint point = (SyncPoint) syncPoints.get(syncPoints.size() -1);
        result = point.syncTime + (SystemClock.elapsedRealtime() - point.elapsedRealtime); 
        EngineLog.debug("Current sync time is " + result);
      }      
    }
    return result;
  }

  
  /****************************************************************************
   * 
   * PUBLIC INTERFACE
   * 
   ****************************************************************************/
  
  /**
   * Load a set of timed events from the specified XML source
   * @param aStream input XML stream 
   * @return result of loading the events
   */
  public TimingEngineError loadEvents(final InputStream aStream)
  {
    // Old state is dropped before loading, but pendingSync is kept so a codeword heard before the
    // events can still start timing.
    stop();
    synchronized(events)
    {
      events.clear();
    }
    synchronized(syncPoints)
    {
      syncPoints.clear();
    }
    
    // Get the XML
    String xml = null;
    try {
      final byte[] buffer = new byte[1024];
      int count;
      // Decoded once at the end, so a character split across two reads stays whole.
      final ByteArrayOutputStream builder = new ByteArrayOutputStream();
      do {
        count = aStream.read(buffer);
        if(count >= 0) {
          builder.write(buffer, 0, count);
        }
      } while(count >= 0);
      // An empty stream, or an exception while reading, leaves xml null, which is reported as
      // TE_ERROR_ASSET_READ_FAIL.
      if(builder.size() > 0) {
        xml = builder.toString();
      }
    } catch(Exception aException) {
      aException.printStackTrace();
    }
    
    TimingEngineError result;
    
    // Parse the xml
    if(xml != null)
    {
      String error = null;
      try 
      {
        synchronized(events)
        {
          Xml.parse(xml, new EventXmlHandler(events));
        }
      } 
      catch (SAXException e) {
        e.printStackTrace();
        error = "Error when parsing event XML";
      }
      
      // A parse error and an empty list both give TE_ERROR_ASSET_PARSE_FAIL, and events added
      // before the error are dropped.
      if(error != null || events.size() == 0)
      {
        clearEvents();
        if((error == null || error.length() == 0) && events.size() == 0)
        {
          error = "No events in XML";
        }
        result = new TimingEngineError(TimingEngineErrorCode.TE_ERROR_ASSET_PARSE_FAIL, error);
        EngineLog.error(result.message);
      }
      else
      {
        // run() relies on this ascending order to pick the next event.
        synchronized(events)
        {
          Collections.sort(events);
        }
        result = new TimingEngineError(TimingEngineErrorCode.TE_OK, null);

        // With the default period of 10080 this is 6040 ms; an older pending sync stays unused.
        final long threshold = 1000 + (codewordPeriod / 2);
        // Start timing from a pending sync point if it is recent enough
        if(thread == null && pendingSync != null && pendingSync.elapsedRealtime > SystemClock.elapsedRealtime() - threshold ) 
        {
          synchronized (syncPoints) {
            syncPoints.add(pendingSync);
          }
          pendingSync = null;
          stopped = false;
          thread = new Thread(this);
          thread.start();
        }
      }
    }
    else
    {
      result = new TimingEngineError(TimingEngineErrorCode.TE_ERROR_ASSET_READ_FAIL, 
                                                "Failed to read event file " + aStream.toString());
      EngineLog.error(result.message);
    }
    
    // Lateness statistics restart on every load, whatever the outcome.
    minLateness = maxLateness = totalLateness = lateCount = 0;
    return result;
  }
  


  /**
   * On receipt of a codeword, sync timing
   * @param aCodeword received codeword
   * @param aElapsedRealtime elapsedRealtime at which the codeword was received
   * @return result of the sync
   */
  public TimingEngineError syncToCodeword(final String aCodeword, final long aElapsedRealtime)
  {
    // A non-numeric codeword throws NumberFormatException to the caller.
    long coded = Long.parseLong(aCodeword);
    long time = UNSET_VALUE;
    TimingEngineError result;
    
    // Convert a sync codeword to a time on the timeline
    if(coded != 0 && coded >= SYNC_CODEWORD_MIN && coded <= SYNC_CODEWORD_MAX)
    {
      // Timeline time is (coded - MIN + 1) * period + offset. With defaults, 0x7C00 gives 10080 +
      // 108 = 10188, and each step up adds one period.
      coded -= SYNC_CODEWORD_MIN; // Codeword space should have 0 time at bottom of the range  
      coded += 1;
      coded *= codewordPeriod;
      coded += codewordOffset; // Add in the offset from the codeword to the timeline
      time = coded;
    }

    if(time == UNSET_VALUE)
    {
      result = new TimingEngineError(TimingEngineErrorCode.TE_NOT_SYNC_CODEWORD, null);
      EngineLog.debug(aCodeword + " not a sync codeword, ignoring");
    }
    else
    {
      // Without loaded events the sync is parked in pendingSync, replacing any earlier one, until
      // loadEvents starts timing from it.
      if(!events.isEmpty())
      {
        EngineLog.debug("Syncing with codeword " + aCodeword + " sync time is " + time);
        
        final SyncPoint sync = new SyncPoint(aElapsedRealtime, time);
        synchronized (syncPoints) 
        {
          syncPoints.add(sync);
        }
  
        if(thread == null)
        {
          stopped = false;
          thread = new Thread(this);
          thread.start();
        }
        else
        {
          // We have a timing thread running, so redo events so things are played from the new sync point.
          thread.interrupt();
        }
      }
      else
      {
        pendingSync = new SyncPoint(aElapsedRealtime, time);
      }
      
      result = new TimingEngineError(TimingEngineErrorCode.TE_OK, null);
    }
    return result;
  }
  
  /**
   * Stop all events if engine is running
   */
  public void stop()
  {
    // The flag is set before the interrupt so the woken thread leaves its loop instead of
    // rescheduling.
    stopped = true;
    if(thread != null)
    {
      thread.interrupt();
    }
  }
  
  
  public void setCodewordOffset(final long aOffset)
  {
    codewordOffset = aOffset;
  }
  
  /**
   * Neither stops the thread nor clears pendingSync.
   */
  public void clearEvents()
  {
    synchronized(events)
    {
      events.clear();
    }
    synchronized (syncPoints) {
      syncPoints.clear();
    }
  }

  
  public void setCodewordPeriod(final long aPeriod)
  {
    codewordPeriod = aPeriod;
  }
  
  
  /****************************************************************************
   * 
   * TIMING THREAD MAIN METHOD
   * 
   ****************************************************************************/
  
  @Override
  public final void run()
  {
    TimedEvent event;
    long time;
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    while(!stopped)
    {
      time = currentSyncTime();
      
      // Find the next event to fire
      event = null;
      synchronized(events)
      {
        for(Iterator iter = events.iterator(); iter.hasNext(); )
        {
          TimedEvent candidate = (TimedEvent)iter.next();
          // Qualifies if later than the fire-now window, or unfired and at most MARGIN_MS in the
          // past. At time 10000, an unfired event at 9600 fires and one at 9400 is skipped; one
          // fired at once, less than FIRE_NOW_MS ahead, is not picked again.
          if((!candidate.fired && candidate.timeMs > (time-MARGIN_MS)) || candidate.timeMs > time + FIRE_NOW_MS)
          {
            EngineLog.debug("Next event is " + candidate.id + "  at " + candidate.timeMs);
            event = candidate;
            break;
          }
        }
      }

      // No remaining event ends the sequence and the thread.
      if(event == null)
      {
        EngineLog.debug("No more events, stopping timing thread");
        emitEvent(TimingEngineEventType.TE_EVENT_SEQUENCE_END, null, SystemClock.elapsedRealtime());
        stopped = true;
      }
      else
      {
        // Get current time again
        time = currentSyncTime();
        // Events due within FIRE_NOW_MS fire at once rather than waiting a few ms.
        if(event.timeMs < time + FIRE_NOW_MS)
        {
          // It should have fired already, fire it now
          time = SystemClock.elapsedRealtime();
          EngineLog.debug("Firing event " + event.id + "  immediately, at " + time);
          emitEvent(TimingEngineEventType.TE_EVENT_TIMED, event.id, time);
          event.fired = true;
        }
        else
        {
          // Wait until the event time
          emitEvent(TimingEngineEventType.TE_EVENT_SYNC, null, SystemClock.elapsedRealtime());
          
          // Wait length in ms: event time minus current timeline time.
          time = event.timeMs - time;
          EngineLog.debug("Timing thread waiting for event at " + time);

          // stop() or a new sync interrupts this wait; continue then re-reads stopped and the
          // newest sync point.
          synchronized (thread)
          {
            try {
              thread.wait(time);
            } catch (InterruptedException exception) {
              EngineLog.debug("Timing thread interrupted, " + (stopped ? "stopping" : "re-scheduling"));
              continue;
            }          
          }

          // Fire the event
          time = currentSyncTime() - event.timeMs;
          
          // Positive lateness means the event fired after its timeline time.
          EngineLog.debug("Firing event " + event.id + " ***** " + time + " ms late *****");
          
          // The first lateness after a load sets both.
          minLateness = lateCount == 0 || time < minLateness ? time : minLateness;
          maxLateness = lateCount == 0 || time > maxLateness ? time : maxLateness;
          totalLateness += time;
          lateCount += 1;
          EngineLog.debug("ERROR STATS: min=" + minLateness + " max=" + maxLateness + " avg=" + (totalLateness/lateCount));

          emitEvent(TimingEngineEventType.TE_EVENT_TIMED, event.id, SystemClock.elapsedRealtime());
          event.fired = true;
        }          
      }
    }    
    // Cleared on exit so the next sync or load starts a fresh thread.
    thread = null;
  }
}
