/*
 * Pairs a result code with an optional message; status listeners receive failed results through
 * the nested listener interface.
 */
package com.alreza.timing;

public final class TimingEngineError 
{
  public static enum TimingEngineErrorCode { TE_OK, TE_NOT_SYNC_CODEWORD, 
      TE_ERROR_ASSET_READ_FAIL, TE_ERROR_ASSET_PARSE_FAIL };
     
  public interface TimingEngineErrorListener {
      public void onTimingEngineError(TimingEngineError aError);
  }
  
  public TimingEngineErrorCode code;
  public String message;
  

  public TimingEngineError(final TimingEngineErrorCode aCode, final String aMessage)
  {
    code = aCode;
    message = aMessage;
  }
  

}
