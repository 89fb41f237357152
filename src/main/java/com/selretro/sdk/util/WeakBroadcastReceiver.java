/*
 * Forwards broadcasts to a receiver that is held only through a weak reference, so registering
 * this wrapper does not keep the target reachable. Once the target has been collected, the next
 * broadcast unregisters the wrapper from the stored LocalBroadcastManager instead of forwarding
 * it.
 */
package com.selretro.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.ref.WeakReference;

public class WeakBroadcastReceiver extends BroadcastReceiver {

  private final WeakReference<BroadcastReceiver> receiver;
  private final LocalBroadcastManager broadcastManager;

  public WeakBroadcastReceiver(BroadcastReceiver receiver, LocalBroadcastManager broadcastManager) {
    this.receiver = new WeakReference<BroadcastReceiver>(receiver);
    this.broadcastManager = broadcastManager;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    BroadcastReceiver broadcastReceiver = receiver.get();
    if (broadcastReceiver != null) {
      broadcastReceiver.onReceive(context, intent);
    } else {
      Log.d("WeakBroadcastReceiver", "Removed receiver");
      // An IllegalArgumentException here means the manager had no registration for this wrapper;
      // it is logged and not rethrown.
      try {
        broadcastManager.unregisterReceiver(this);
      } catch (IllegalArgumentException error) {
        Log.e("WeakBroadcastReceiver", "Received an intent even though the broadcastManager claims this receiver is not registered.", error);
      }
    }
  }
}
