package com.alreza.timing;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.alreza.timing.TimingEngineEvent.TimingEngineEventType;

/**
 * Runs when the validity timer from TimingEngine.resetTimeout expires: it stops timing and emits
 * TE_EVENT_MAX_MISSES. The no-argument Handler binds to the looper of the constructing thread.
 */
final class MissedCodewordHandler
extends Handler
{
  private TimingEngine engine;
  
  MissedCodewordHandler(final TimingEngine anEngine)
  {
    super();
    engine = anEngine;
  }
  
  @Override
  public final void handleMessage(Message aMessage) 
  {
    // Clears the codeword too, so hearing or preparing it again loads and syncs anew.
    engine.stop();
    engine.dispatchEvent(new TimingEngineEvent(TimingEngineEventType.TE_EVENT_MAX_MISSES, 
                                               null, SystemClock.elapsedRealtime()));
  }
};
