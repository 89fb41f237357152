package com.alreza.timing;

import android.os.Handler;
import android.os.SystemClock;

import com.alreza.timing.TimingEngineError.TimingEngineErrorCode;
import com.alreza.timing.TimingEngineError.TimingEngineErrorListener;
import com.alreza.timing.TimingEngineEvent.TimingEngineEventListener;
import com.alreza.timing.TimingEngineEvent.TimingEngineEventType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks the current codeword and arms a timer that fires unless a matching codeword is heard
 * again in time. It also filters events before passing them to listeners.
 */
public final class TimingEngine
{
  private ArrayList statusListeners;
  private ArrayList timingListeners;
  private TimingEngineEventType lastEventType = TimingEngineEventType.TE_EVENT_SEQUENCE_END;

  private String codeword;
  private Handler timeoutHandler;  
   
  private long timeoutMs;
  
  EventScheduler scheduler; // Event XML loading and dispatching
    
  
  /****************************************************************************
   * 
   * CONSTRUCTOR 
   * 
   ****************************************************************************/
  
  public TimingEngine()
  {
    statusListeners = null;
    timingListeners = null;
    codeword = null;
    timeoutHandler = new MissedCodewordHandler(this);
    scheduler = new EventScheduler(this);
    timeoutMs = -1;
  }
  
  
  /****************************************************************************
   * 
   * PRIVATE INTERFACE
   * 
   ****************************************************************************/
  
  private void cancelTimeout()
  {
    // Message 0 is the only one used for the missed-codeword timer.
    timeoutHandler.removeMessages(0);
    scheduler.stop();
  }
  
  private void resetTimeout()
  {
    timeoutHandler.removeMessages(0);
    // A timeoutMs of 0 or less leaves no timer armed.
    if(timeoutMs > 0)
    {
      EngineLog.debug("Resetting missed codewords timer to " + timeoutMs);
      timeoutHandler.sendEmptyMessageDelayed(0, timeoutMs);
    }
  }


  
  
  /****************************************************************************
   * 
   * PUBLIC INTERFACE
   * 
   ****************************************************************************/
  
  public TimingEngineError onCodeword(final String aCodeword, final long aElapsedRealtime)
  {
    TimingEngineError result;
    // Hearing the current codeword again only pushes the timer back; there is no resync.
    if(codeword != null && codeword.equals(aCodeword))
    {
      result = new TimingEngineError(TimingEngineErrorCode.TE_OK, null);
      resetTimeout();
    }
    else
    {
      result = scheduler.syncToCodeword(aCodeword, aElapsedRealtime);
      // A non-sync codeword ends the session: listeners get TE_EVENT_INTERRUPTED if a codeword was
      // set, then everything stops.
      if(result.code != TimingEngineErrorCode.TE_OK)
      {
        if(codeword != null)
        {
          dispatchEvent(new TimingEngineEvent(TimingEngineEventType.TE_EVENT_INTERRUPTED, 
                                              null, SystemClock.elapsedRealtime()));
          scheduler.clearEvents();
        }
        stop();
      }
      else if(codeword != null)
      {
        resetTimeout();
      }
    }
    return result;
  }
  
  /**
   * Prepare the timing engine with events
   * @param aCodeword Codeword on which this engine is based, can be null
   * @param aEventStream The InputStream of timed events
   * @param aValidity Validity of the timed events before another codeword is required, 
   *                  -1 means never
   * @return Returns a TimingEngineError result
   */
  public TimingEngineError prepare(final String aCodeword, final InputStream aEventStream, 
                                   final long aValidity)
  {
    EngineLog.debug("Preparing event engine with codeword " + aCodeword);
    TimingEngineError result;
    // The same codeword again keeps the loaded events and leaves the stream unread.
    if(codeword != null && codeword.equals(aCodeword))
    {
      result = new TimingEngineError(TimingEngineErrorCode.TE_OK, null);
    }
    else
    {
      codeword = aCodeword;
      // aValidity is in seconds plus one: 10 gives 11000 ms, and -1 gives 0, which disables the
      // timer.
      timeoutMs = (1 + aValidity) * 1000;
      result = scheduler.loadEvents(aEventStream);
      // A failed load is also reported to the status listeners.
      if(statusListeners != null && result.code != TimingEngineErrorCode.TE_OK)
      {
        for(Iterator iter = statusListeners.iterator(); iter.hasNext(); )
        {
          ((TimingEngineErrorListener)iter.next()).onTimingEngineError(result);
        }
      }
    }
    return result;
  }

  /**
   * Stop timing engine for a single application
   */
  public void stop()
  {
    cancelTimeout();
    codeword = null; // Force a codeword match on the next call to prepare to add events to the empty engine
  }

  /**
   * Configure engine with period of codeword broadcast and offset between codeword
   * being sent and the timeline starting
   * @param aCodewordPeriod codeword period, doubled before use
   * @param aCodewordOffset codeword offset
   */
  public void configure(final long aCodewordPeriod, final long aCodewordOffset)
  {
    scheduler.setCodewordPeriod(aCodewordPeriod * 2);
    scheduler.setCodewordOffset(aCodewordOffset);
  }
  
  /**
   * Add a listener of timing events.
   * @param aListener listener to add
   */
  public void addTimingListener(TimingEngineEventListener aListener)
  {
    if(timingListeners == null)
    {
      timingListeners = new ArrayList(5);
    }
    timingListeners.add(aListener);
  }
  
  public void dispatchEvent(final TimingEngineEvent aEvent)
  {
    // A sequence end also clears the timer and stops the engine.
    if(aEvent.type == TimingEngineEventType.TE_EVENT_SEQUENCE_END)
    {
      cancelTimeout();
    }
    // TE_EVENT_TIMED always passes. Other types pass only if they differ from the last passed type
    // and one of the two is TE_EVENT_SYNC, so an INTERRUPTED followed by SEQUENCE_END drops the
    // second.
    if(timingListeners != null && (aEvent.type == TimingEngineEventType.TE_EVENT_TIMED || 
       (lastEventType != aEvent.type && 
             (lastEventType == TimingEngineEventType.TE_EVENT_SYNC || aEvent.type == TimingEngineEventType.TE_EVENT_SYNC))))
    {
      if(aEvent.type != TimingEngineEventType.TE_EVENT_TIMED)
      {
        // TIMED never updates lastEventType, so in SYNC, TIMED, SYNC only the first SYNC reaches
        // listeners.
        lastEventType = aEvent.type; 
      }
      for(Iterator iter = timingListeners.iterator(); iter.hasNext(); )
      {
        ((TimingEngineEventListener)iter.next()).onTimingEngineEvent(aEvent);
      }
    }
  }
  
  /**
   * Add a listener of status change events.
   * @param aListener listener to add
   */
  public void addStatusListener(TimingEngineErrorListener aListener)
  {
    if(statusListeners == null)
    {
      statusListeners = new ArrayList(5);
    }
    statusListeners.add(aListener);
  }
  
  /**
   * Unlike stop(), this also empties the event list.
   */
  public void release()
  {
    cancelTimeout();
    scheduler.clearEvents();
    codeword = null;
  }



}
