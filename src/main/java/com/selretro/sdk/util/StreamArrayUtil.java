/*
 * Converts byte arrays to and from lowercase hex text, reads streams into arrays or into other
 * streams, and finds matching entries in arrays. HEX_VALUES is indexed by character code and
 * filled once in the static block. Its size reaches 'f' (code 102), so any hex digit, upper or
 * lower case, indexes it directly.
 */
package com.selretro.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class StreamArrayUtil 
{
  /**
   * Characters with a code below 103 that are not hex digits map to 0.
   */
  public static final byte[] HEX_VALUES = new byte[103];
  private final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
  
  static 
  {
    for(int i = 0; i < 10; i += 1)
    {
      HEX_VALUES['0' + i] = (byte)i;
    }
    HEX_VALUES['a'] = 10; 
    HEX_VALUES['b'] = 11; 
    HEX_VALUES['c'] = 12; 
    HEX_VALUES['d'] = 13; 
    HEX_VALUES['e'] = 14; 
    HEX_VALUES['f'] = 15;
    
    HEX_VALUES['A'] = 10; 
    HEX_VALUES['B'] = 11; 
    HEX_VALUES['C'] = 12; 
    HEX_VALUES['D'] = 13; 
    HEX_VALUES['E'] = 14; 
    HEX_VALUES['F'] = 15;
  }
  
  private StreamArrayUtil()
  {
    
  }

  public static final String arrayToHex(final byte[] buffer)
  {
    return StreamArrayUtil.arrayToHex(buffer, 0, buffer.length);
  }
  
  public static final String arrayToHex(final byte[] buffer, final int aOffset, final int aLength)
  {
    final char[] result = new char[aLength * 2];
    for(int i = 0; i < aLength; i += 1)
    {
      // Masking after the shift drops the sign bits a negative byte carries, so a byte of 0xAB
      // gives 'a' then 'b'.
      result[i * 2] = HEX_DIGITS[(buffer[i + aOffset] >> 4) & 0xF];
      result[(i * 2) + 1] = HEX_DIGITS[buffer[i + aOffset] & 0x0F];
    }
    return new String(result);
  }
  
  public static final byte[] hexToArray(final String aHex)
  {
    // Odd length gives null; an empty string gives an empty array.
    if((aHex.length() & 0x1) != 0)
    {
      return null;
    }
    final byte[] result = new byte[aHex.length() >> 1];
    for(int i = 0; i < result.length; i += 1)
    {
      // High nibble first: "3F" gives (3 << 4) | 15 = 63.
      result[i] = (byte)(HEX_VALUES[aHex.charAt(i * 2)] << 4);
      result[i] |= HEX_VALUES[aHex.charAt((i * 2) + 1)];
    }
    return result;
  }
  
  public static final int readFullInputStream(final InputStream aStream, final byte[] aBuffer)
  {
    return StreamArrayUtil.readFullInputStream(aStream, aBuffer, 0, aBuffer.length);
  }
  
 /**
  * Returns the number of bytes read, which is below aCount only when the stream ended first, or -1
  * on IOException; bytes read before an error remain in aBuffer.
  */
 public static final int readFullInputStream(final InputStream aStream, final byte[] aBuffer, 
                                               final int aStart, final int aCount)
  {
    int offset = 0;
    while(offset < aCount)
    {
      try 
      {
        final int count = aStream.read(aBuffer, aStart + offset, aCount - offset);
        if(count < 0)
        {
          // End of stream: return what has been read so far
          break;
        }
        offset += count;
      } 
      catch (IOException aException) 
      {
        offset = -1;
        break;
      }
    }
    return offset;
  }
 
 public static final boolean readFully(final InputStream aStream, final byte[] aBuffer)
 {
   return StreamArrayUtil.readFully(aStream, aBuffer, 0, aBuffer.length);
 }
 
  /**
   * Unlike readFullInputStream, an early end of stream counts as failure, so the result is true
   * only when all aCount bytes arrived.
   */
  public static final boolean readFully(final InputStream aStream, final byte[] aBuffer, 
                                        final int aStart, final int aCount)
  {
    int offset = 0;
    while(offset < aCount)
    {
      try 
      {
        final int count = aStream.read(aBuffer, aStart + offset, aCount - offset);
        if(count < 0)
        {
          offset = -1;
          break;
        }
        offset += count;
      } 
      catch (IOException aException) 
      {
        offset = -1;
        break;
      }
    }
    return offset >= 0;
  }
  
  /**
   * Copies until a read returns no bytes; neither stream is flushed or closed here.
   */
  public static final void copy(final InputStream aInputStream, final OutputStream aOutputStream) 
  throws IOException
  {
    final byte [] buffer = new byte[4096]; 
    int count;
    do
    {
      count = aInputStream.read(buffer);
      if(count > 0)
      {
        aOutputStream.write(buffer, 0, count);
      }
    } while(count > 0);
  }
  
  /**
   * Searches from the end, so with duplicates the highest matching index is returned;
   * Arrays.equals compares length and content.
   */
  public static final int find(final byte[] aBuffer, final byte[][] aBufferList)
  {
    for(int i = aBufferList.length - 1; i >= 0; i -= 1)
    {
      if(Arrays.equals(aBuffer, aBufferList[i]))
      {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Searches from the start, so the lowest matching index wins; a null aString throws
   * NullPointerException.
   */
  public static final int find(final String aString, final String[] aList)
  {
    for(int i = 0; i < aList.length; i += 1)
    {
      if(aString.equals(aList[i]))
      {
        return i;
      }
    }
    return -1;
  }
}
