/*
 * Sends engine messages to the Android log under one tag; debug lines appear only when the enabled
 * flag is set.
 */
package com.alreza.timing;

import android.util.Log;

public final class EngineLog
{
  private static boolean enabled = false; 
  
  public static void debug(final String aMessage)
  {
    if(enabled)
    {
      Log.d("EventEngine", aMessage);
    }
  }  
  
  public static void error(final String aError)
  {
    Log.e("EventEngine", aError);
  }
}
