package com.alreza.decoder;

import android.util.Log;

/**
 * Contains the native interface to the SDK.
 *
 */
public class CD
{

    /**
     * Loads the native libraries.
     * <p>
     * On failure to load, it will catch the exception and log it, allowing control to continue.
     */
    static
    {
        // A load failure is only logged, so the class still initialises; any later call to one of
        // the native methods then throws UnsatisfiedLinkError.
        try
        {
            Log.d("Decoder", "Trying to load libCoreDecoder.so");
            System.loadLibrary("CoreDecoder");
        }
        catch (UnsatisfiedLinkError err)
        {
            err.printStackTrace();
            Log.e("Decoder", "Couldn't load libCoreDecoder.so");
        }
    }


    public static native void c(long instance);
    public static native boolean dV();
    public static native boolean eEE();
    public static native long i(long instance);
    public static native long pC();
    public static native void pD(long context);
    public static native String prD(long instance, short audio[], int samplesIn, long timeStamp, CEDL callbackInstance);

}
