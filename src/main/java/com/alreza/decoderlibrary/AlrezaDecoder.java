package com.alreza.decoderlibrary;

import android.os.SystemClock;
import android.util.Log;

import com.alreza.timing.TimingEngine;
import com.alreza.timing.TimingEngineError;
import com.alreza.timing.TimingEngineError.TimingEngineErrorCode;
import com.alreza.timing.TimingEngineError.TimingEngineErrorListener;
import com.alreza.timing.TimingEngineEvent;
import com.alreza.timing.TimingEngineEvent.TimingEngineEventListener;
import com.alreza.decoder.AudioBuffer;
import com.alreza.decoder.AudioListener;
import com.alreza.decoder.AudioRecorder;
import com.alreza.decoder.CD;
import com.alreza.decoder.CEDL;
import com.alreza.decoder.PD;

import java.io.InputStream;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
* This enum represents the API class for the Alreza decoder library. It is used through its shared instance.
*/
public enum AlrezaDecoder implements TimingEngineEventListener, TimingEngineErrorListener, CEDL, AudioListener, Runnable
{
  /**
  * This is the shared Alreza Decoder object.
  */
  sharedAlrezaDecoder;

  /**
  * The value passed to the Error Callback Handler, holding an error code, a description and a timestamp.
  */
  public static class AlrezaDecoderError
  {
    /**
    * An enum of the various error possibilities and codes, these are produced when there is an error from the Alreza Decoder Library.
    */
    public enum AlrezaDecoderErrorCode
    {
      /** This error code is produced when the microphone is taken for a different use, for example the microphone being taken from a app for a phone call. */
      ID_ERROR_MIC_LOST,
      ID_ERROR_EVENT_ENGINE,
    }
    /**
    * The error that was produced, this maps onto the various error states.
    */
    public AlrezaDecoderErrorCode errorCode;
    /**
    * The error as a short string that describes the error that has been produced.
    */
    public String errorDescription;
    /**
    * The date stamp of the error that was produced.
    */
    public Date errorTimestamp;
    /**
    * The error object constructor.
    * @param errorCode The AlrezaDecoderErrorCode value for this error
	* @param errorDescription A description of the error, this is a short string stating what the error is.
    */
    public AlrezaDecoderError(AlrezaDecoderErrorCode errorCode, String errorDescription)
    {
      // The timestamp records when the error object was created, not when the underlying fault
      // happened.
      this.errorCode = errorCode;
      this.errorDescription = errorDescription;
      this.errorTimestamp = new Date();
    }

    /**
    * Function to return a short string describing the error code passed.
    * @param errorCode The AlrezaDecoderErrorCode to translate.
	* @return Returns a short string describing what the errorCode error represents, or null if there is none.
    */
    public static String errorDescriptionForCode(AlrezaDecoderErrorCode errorCode)
    {
      // errorCode must not be null, since a switch on a null enum throws NullPointerException.
      // ID_ERROR_EVENT_ENGINE has no entry here and yields null.
      String returnCode = null;

      switch (errorCode)
      {
        case ID_ERROR_MIC_LOST:
        {
          returnCode = "The mic has been lost to a call or another app";
          break;
        }

      }

      return returnCode;
    }
  };

  /**
  * The value passed to the Event Callback Handler, holding the event type, value and timestamp.
  */
  public static class AlrezaDecoderEvent
  {
    /**
    * An enum of the various simple event types to return to the calling code.
    */
    public enum AlrezaDecoderEventType
    {
      /**
      * A generic event type, used for decoded codewords and timed event engine events.
      */
      ID_EVENT,
      /**
      * An event engine event that has reported a sync event.
      */
      ID_EVENT_EE_SYNC,
      /**
      * An event engine event that has reported a sequence end event.
      */
      ID_EVENT_EE_END,
      /**
      * An event engine event that has reported a timeout event.
      */
      ID_EVENT_EE_TIMEOUT,
      /**
      * An event engine event that has reported an interruption event.
      */
      ID_EVENT_EE_INTERRUPTED,
    }
    /**
    * The type of event.
    */
    public AlrezaDecoderEventType eventType;
    /**
    * The value of the event.
    */
    public String eventValue;
    /**
    * The wall-clock time of the detected event in milliseconds.
    */
    public long eventTimestamp;
    /**
    * The event object constructor.
    * @param eventType An enum of the type of decoder event detected
	* @param eventValue The event value as a string.
	* @param eventTimestamp The timestamp of the event.
    */
    public AlrezaDecoderEvent(AlrezaDecoderEventType eventType, String eventValue, long eventTimestamp)
    {
      this.eventType = eventType;
      this.eventValue = eventValue;
      this.eventTimestamp = eventTimestamp;

    }
  };

  /**
   * Set from sS in pDR and reset to ID_CONFIDENCE_UNKNOWN on every start and stop.
   */
  public enum AlrezaDecoderConfidence
    {
      ID_CONFIDENCE_UNKNOWN,
      ID_CONFIDENCE_LOW,
      ID_CONFIDENCE_MEDIUM,
      ID_CONFIDENCE_HIGH,
    }

  /**
  * This is the interface that the Error Callback Handler requires, you will need to conform to this to pass in the Error Callback Handler.
  */
  public interface AlrezaDecoderErrorListener
  {
    /**
	* Function that is called when an error is produced.
	* @param error The error that was produced, with its code, description and the time it was reported.
    */
	void onAlrezaDecoderError(AlrezaDecoderError error);
  };

  /**
  * This is the interface for the Event Callback Handler, you will need to conform to this in order to pass the Event Callback Handler in.
  */
  public interface AlrezaDecoderEventListener
  {
    /**
    * Function that is called when an event is detected.
    * @param event An instance of the AlrezaDecoderEvent that contains the various event parameters that the decoder library generates.
    */
	void onAlrezaDecoderEvent(AlrezaDecoderEvent event);
    /**
    * Function that is called when the confidence level of the received signal changes.
    * @param confidence An enum of the AlrezaDecoderConfidence. This can take one of four values: ID_CONFIDENCE_UNKNOWN, ID_CONFIDENCE_LOW ID_CONFIDENCE_MEDIUM or ID_CONFIDENCE_HIGH
    */
	void onAlrezaDecoderConfidenceChange(AlrezaDecoderConfidence confidence);
  }
  
  /**
   * ID_DECODING and ID_STOPPED serve both as the state from alrezaDecoderGetState and as the
   * result of starting while running or stopping while stopped.
   */
  public enum AlrezaDecoderReturnValue
  {
    ID_OK,
    ID_DECODER_FAILED,
    ID_NO_MIC,
    ID_NO_THREADS,
    ID_DECODING,
    ID_STOPPED,
    ID_EVENT_XML_READ_FAIL,
    ID_EVENT_XML_PARSE_FAIL
  }
  
  private CopyOnWriteArrayList<AlrezaDecoderEventListener> eventListeners = null;
  private CopyOnWriteArrayList<AlrezaDecoderErrorListener> errorListeners = null;
  
  private long lastSyncTime = -1;
  private AudioRecorder micRecorder = null;
  
  /**
   * Holds the most recent non-sync codeword and its elapsedRealtime-based time, as used by
   * alrezaDecoderPrepareWithEventFile.
   */
  private final class Codeword
  {
    public String codeword;
	public long timestamp;
  }

  private long dateFromTimestamp(long timestamp)
  {
    // Shifts a SystemClock.elapsedRealtime() based time onto the wall clock by the same offset.
    // For example, with a wall clock of 1,000,000 ms, elapsedRealtime of 50,000 and a timestamp of
    // 48,500, the result is 1,000,000 - 1,500 = 998,500.
    return (new Date()).getTime() - (SystemClock.elapsedRealtime() - timestamp);
  }

  private TimingEngine timingEngine;

  private Thread decodingThread = null;
  private boolean isDecoding = false;
  
  private volatile Object aQMutex   = new Object();  
  private volatile Vector<AudioBuffer> audioQueue = new Vector<AudioBuffer>();

  private Codeword lastCodeword = null;

  private AlrezaDecoderConfidence currentConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_UNKNOWN;

  private boolean isDecoding()
  {
    synchronized (mutex)
    {
      return isDecoding;
    }
  };


  private void setDecoding(boolean newDecoding)
  {
    synchronized (mutex)
    {
      isDecoding = newDecoding;
    }
  };

  private volatile Object mutex = new Object();


  /**
   * Runs once for the single enum constant, so this instance receives all timing engine errors and
   * events.
   */
  AlrezaDecoder()
  {
    timingEngine = new TimingEngine();

    timingEngine.addStatusListener(this);
    timingEngine.addTimingListener(this);
  }

  private void sendError(AlrezaDecoderError error)
  {
    // The list stays null until the first registration. Listeners are called synchronously on the
    // calling thread, in registration order.
    if (errorListeners != null)
    {
      for (AlrezaDecoderErrorListener errorListener : errorListeners) { errorListener.onAlrezaDecoderError(error); }
    }
  }

  private void sendEvent(AlrezaDecoderEvent event)
  {
    if (eventListeners != null)
    {
      for (AlrezaDecoderEventListener eventListener : eventListeners) { eventListener.onAlrezaDecoderEvent(event); }
    }
  }

  

  @Override
  public final void onTimingEngineError(TimingEngineError error)
  {
    // Error events need to be forwarded by AlrezaDecoderErrorListener
    if (errorListeners != null)
	{
      AlrezaDecoderError.AlrezaDecoderErrorCode intErrorCode = AlrezaDecoderError.AlrezaDecoderErrorCode.ID_ERROR_EVENT_ENGINE;
	  // The code and message are joined with no separator. Every timing engine error is reported
	  // as ID_ERROR_EVENT_ENGINE.
	  String intErrorDescription = error.code + error.message;

      sendError(new AlrezaDecoderError(intErrorCode, intErrorDescription));
	}
  }

  @Override
  public final void onTimingEngineEvent(TimingEngineEvent event)
  {
    // Generic events need to be forwarded by
    // AlrezaDecoderEventListener, after internal remapping.
    if (eventListeners != null)
    {
    AlrezaDecoderEvent.AlrezaDecoderEventType intEventType;

    switch (event.type)
      {
        case TE_EVENT_SYNC:
        {
          intEventType = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT_EE_SYNC;
          break;
        }
        case TE_EVENT_MAX_MISSES:
        {
          intEventType = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT_EE_TIMEOUT;
          break;
        }

        case TE_EVENT_INTERRUPTED:
        {
          intEventType = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT_EE_INTERRUPTED;
          break;
        }
        case TE_EVENT_SEQUENCE_END:
        {
          intEventType = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT_EE_END;
          break;
        }
        default:
        {
          // Any other timing engine event type is reported as the generic ID_EVENT. Its timestamp
          // is converted to wall-clock time like decoded codewords.
          intEventType = AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT;
          break;
        }
      }

      sendEvent(new AlrezaDecoderEvent(intEventType, event.eventId, dateFromTimestamp(event.timeMs)));
    }
  }

  public final AlrezaDecoderReturnValue alrezaDecoderStart()
  {
    AlrezaDecoderReturnValue returnCode = AlrezaDecoderReturnValue.ID_OK;

    boolean oldDecoding = isDecoding();

    if (!oldDecoding)
    {
      if (CD.dV())
      {

        micRecorder = new AudioRecorder(this);
        if (micRecorder.isRecorderReady() == true)
        {

          decodingThread = new Thread(this);
          if (decodingThread != null)
          {
			// Confidence is reset and the flag is set before the thread starts, because run()
			// loops only while isDecoding() is true and would exit at once if the flag were still
			// false.
			currentConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_UNKNOWN;
            setDecoding(true);
  
            decodingThread.start();
          }          
          else
          {
            returnCode = AlrezaDecoderReturnValue.ID_NO_THREADS;
          }
        }
        else
        {
          returnCode = AlrezaDecoderReturnValue.ID_NO_MIC;
        }
      }
      else
      {
        returnCode = AlrezaDecoderReturnValue.ID_DECODER_FAILED;
      }
    }
    else
    {
      returnCode = AlrezaDecoderReturnValue.ID_DECODING;
    }
    
    return returnCode;
    
  };

  public final AlrezaDecoderReturnValue alrezaDecoderStop()
  {
    AlrezaDecoderReturnValue returnCode = AlrezaDecoderReturnValue.ID_OK;

    boolean oldDecoding = isDecoding();

    if (oldDecoding)
    {
      //Reset the event engine
      timingEngine.release();
     
      // The thread reference is dropped without waiting for it. The thread finishes by itself on
      // its next wake-up.
      setDecoding(false);
      
      decodingThread = null;

    }
    else
    {
      returnCode = AlrezaDecoderReturnValue.ID_STOPPED;
    }

    // Confidence is reset even when the decoder was already stopped.
    currentConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_UNKNOWN;

    return returnCode;
  };

  public final void alrezaDecoderRegisterEventCallbackHandler(AlrezaDecoderEventListener aCallbackHandler)
  {
    // The list is copied on each change, so the decoding thread may go on calling it meanwhile.
    // Duplicates are allowed, so a handler registered twice is called twice, and remove drops one
    // occurrence.
    if (eventListeners == null) { eventListeners = new CopyOnWriteArrayList<AlrezaDecoderEventListener>(); }

    eventListeners.add(aCallbackHandler);
  }

  public final void alrezaDecoderUnregisterEventCallbackHandler(AlrezaDecoderEventListener aCallbackHandler)
  {
    if (eventListeners != null) { eventListeners.remove(aCallbackHandler); }
  }



  public final void alrezaDecoderRegisterErrorCallbackHandler(AlrezaDecoderErrorListener aCallbackHandler)
  {
    if (errorListeners == null) { errorListeners = new CopyOnWriteArrayList<AlrezaDecoderErrorListener>(); }

    errorListeners.add(aCallbackHandler);
  }

  public final void alrezaDecoderUnregisterErrorCallbackHandler(AlrezaDecoderErrorListener aCallbackHandler)
  {
    if (errorListeners != null) { errorListeners.remove(aCallbackHandler); }
  }

  public final AlrezaDecoderReturnValue alrezaDecoderPrepareWithEventFile(InputStream eventFile, int eventFileSize)
  {

    AlrezaDecoderReturnValue returnCode = AlrezaDecoderReturnValue.ID_OK;

    if (CD.eEE() == true)
    {
      // Event files can only be loaded once a codeword has been stored by pDR. Until then this
      // returns ID_OK without loading anything.
      if (lastCodeword != null)
      {
        TimingEngineError eventError = timingEngine.prepare(lastCodeword.codeword, eventFile, -1);
        // Error codes other than the two read and parse failures also leave the result at ID_OK.
        if (eventError.code != TimingEngineErrorCode.TE_OK)
        {
          switch (eventError.code)
          {
            case TE_ERROR_ASSET_READ_FAIL:
            {
              returnCode = AlrezaDecoderReturnValue.ID_EVENT_XML_READ_FAIL;
              break;
            }
            case TE_ERROR_ASSET_PARSE_FAIL:
            {
              returnCode = AlrezaDecoderReturnValue.ID_EVENT_XML_PARSE_FAIL;
              break;
            }
          }
        }
      }
    }
    else
    {
      returnCode = AlrezaDecoderReturnValue.ID_DECODER_FAILED;

      Log.e("AlrezaDecoder", "Event engine disabled in this AlrezaDecoder");
    }

    return returnCode;

  }

  public final AlrezaDecoderReturnValue alrezaDecoderGetState()
  {
    return isDecoding() ? AlrezaDecoderReturnValue.ID_DECODING : AlrezaDecoderReturnValue.ID_STOPPED;
  }
  
  public final AlrezaDecoderConfidence alrezaDecoderGetConfidence()
  {
    return currentConfidence;
  }

  public final void alrezaDecoderStopEventEngine()
  {
    // Stops only the timing engine. Decoding and codeword events continue.
    timingEngine.stop();
  }

  /*
   * Start of Implementation for AudioListener & CEDL
   */
  @Override
  public final void micLost()
  {
    // Clearing the flag lets the decoding thread wind down. The error description comes from
    // errorDescriptionForCode.
    setDecoding(false);
    sendError(new AlrezaDecoderError(AlrezaDecoderError.AlrezaDecoderErrorCode.ID_ERROR_MIC_LOST, AlrezaDecoderError.errorDescriptionForCode(AlrezaDecoderError.AlrezaDecoderErrorCode.ID_ERROR_MIC_LOST)));    
  }

  @Override
  public final void audioObjectReceived(AudioBuffer audioBuffer)
  {
    //Add audio to queue, notify decoding thread
    synchronized(aQMutex)
    {
      // Called from the recorder's thread. notify wakes the decoding thread waiting on aQMutex in
      // run().
      audioQueue.add(audioBuffer);
      aQMutex.notify();
    }
  }    

  @Override
  public final void pDR(PD aResult)
  {
    //Update the event engine context, then send the codeword on for processing
    if (aResult.ms != null && aResult.ms.length() > 0)
    {
      // Codewords arriving within 1000 ms of the last accepted one are dropped, and only accepted
      // ones move lastSyncTime, so the gap is measured from the last accepted codeword. For
      // example, with one accepted at 5000, a codeword at 5800 is ignored and one at 6001 is
      // processed; -1 marks that nothing has been accepted yet.
      if (lastSyncTime < 0 || aResult.tS - lastSyncTime > 1000)
      {
        lastSyncTime = aResult.tS;

        timingEngine.configure(aResult.cP, aResult.cO);

        TimingEngineError engineError = timingEngine.onCodeword(aResult.ms, aResult.tS);
        // Only a TE_NOT_SYNC_CODEWORD result is stored as lastCodeword and forwarded as an
        // ID_EVENT; any other result is not forwarded from here.
        if (engineError.code == TimingEngineErrorCode.TE_NOT_SYNC_CODEWORD)
        {
          /* If the last codeword is null set it to a new object */
          if (lastCodeword == null)
          {
            lastCodeword = this.new Codeword();
          }

          /* Store the last codeword */
          lastCodeword.codeword = aResult.ms;
          lastCodeword.timestamp = aResult.tS;

          /* Pass on event to calling code */
          sendEvent(new AlrezaDecoderEvent(AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT, aResult.ms, dateFromTimestamp(aResult.tS)));
        }
      }
    }
	
    // Confidence is only updated when cSS is positive and sS is set. A value of sS outside Red,
    // Amber and Green maps to ID_CONFIDENCE_UNKNOWN, and listeners are told only when the level
    // actually changes.
    if (aResult.cSS > 0 && aResult.sS != null) {    
	  AlrezaDecoderConfidence newConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_UNKNOWN;
	
	    switch (aResult.sS)
	    {
	      case Red:
	      {
	        newConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_LOW;
	        break;
	      }
	      case Amber:
	      {
	        newConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_MEDIUM;
	        break;
	      }
	      case Green:
	      {
	        newConfidence = AlrezaDecoderConfidence.ID_CONFIDENCE_HIGH;
	        break;
	      }
		  default:
	    		break;
	    }
	  if (newConfidence != currentConfidence) {
        if (eventListeners != null)
        {
          for (AlrezaDecoderEventListener eventListener : eventListeners) { eventListener.onAlrezaDecoderConfidenceChange(newConfidence); }
        }
      }
      currentConfidence = newConfidence;  	  
    }  	
	
  }

  /*
   * End of Implementation for AudioListener & CEDL
   */
  /*
   * Start of Implementation for Runnable
   */
  @Override
  public final void run()
  {
    // Runs at the urgent audio priority (-19), where a more negative value means a higher
    // priority. The session is created before the decoder and released after it, in reverse order.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

    // Each decoding thread keeps its own recorder and handles, and a thread that a stop and a new
    // start have replaced ends without touching those of the new one.
    final AudioRecorder micRecorder;
    synchronized (mutex)
    {
      if (!isDecoding || decodingThread != Thread.currentThread()) return;
      micRecorder = this.micRecorder;
    }

	// Create the decoding session and the decoder
    final long sessionHandle = CD.pC();
    final long decoderHandle = CD.i(sessionHandle);

    new Thread(micRecorder).start();
    micRecorder.setRecording(true);

	while (isDecoding() == true && decodingThread == Thread.currentThread())
    {
      Vector<AudioBuffer> buffers = null;
      
      synchronized(aQMutex)
      {
        try
        {
          // The loop only rechecks isDecoding() after a wake-up, so after stop or micLost the
          // thread exits once the next buffer arrives, also when a new start has come since.
          // Only then are its recording stopped and its handles released.
          aQMutex.wait();
        }
        catch(InterruptedException e)
        {
          //Do nothing
        }
        // The queue is copied and cleared under the lock so decoding runs outside it and
        // audioObjectReceived is never blocked by a decode. Buffers are then handed to CD.prD in
        // arrival order.
        buffers = new Vector<AudioBuffer>(audioQueue);
        audioQueue.clear();
      }
      
      //Process all the entries if any
      while (buffers.size() > 0)
      {
        AudioBuffer recorderEntry = buffers.firstElement();
        CD.prD(decoderHandle, recorderEntry.samples, recorderEntry.sampleCount, recorderEntry.timestamp, this);
        buffers.remove(recorderEntry);
      }
    }

    micRecorder.setRecording(false);

    CD.c(decoderHandle);
    CD.pD(sessionHandle);

  }

  /*
   * End Implementation for Runnable
   */
}
