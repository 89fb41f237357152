package com.selretro.client;

import android.os.Handler;
import android.util.Log;

import com.selretro.sdk.SelreTro;
import com.selretro.sdk.communication.ApiRequests;
import com.alreza.decoderlibrary.AlrezaDecoder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

/**
 * Singleton that runs the Alreza decoder while it has registered users.
 */
public class AlrezaSingleton {

    /** ID used for the logger. */
    private final String TAG = "AlrezaSingleton";
    
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls build only one
     * instance.
     */
    private static AlrezaSingleton instance = null;
    
    /** The URL for the Alreza trigger event service */
	private final String TRIGGER_URL = "https://api1.sdk-service.example/link/alreza/%s/%s";
    
	/** To keep track of users of this class. */
	private final HashSet<Object> users = new HashSet<Object>();
	
	/** Used to make sure we don't start again when we've only just stopped. */
	private boolean pausing = true;
    
    /** Used to keep track of when we are paused. */
    private boolean paused = true;
	
	/** Whether the Alreza decoder is available or not. */
	private boolean available = true; // until we find otherwise
    
    /** The handler to delay our pauses a little. */
    private final Handler handler;
    
	/** The Alreza decoder. */
	private final AlrezaDecoder alrezaDecoder;
	
	/**
	 * Constructor used to initialise the singleton.
	 */
	private AlrezaSingleton() {
        // Set up for pausing
        handler = new Handler();
		// Initialise the Alreza API
		this.alrezaDecoder = AlrezaDecoder.sharedAlrezaDecoder;
		
		// Register the error callback
		this.alrezaDecoder
		    .alrezaDecoderRegisterErrorCallbackHandler(new AlrezaDecoder.AlrezaDecoderErrorListener() {
			@Override
			public void onAlrezaDecoderError(final AlrezaDecoder.AlrezaDecoderError alrezaDecoderError)
		    {
				// Errors are only logged; they do not change paused or available.
				Log.e(TAG, "Alreza decoder error: " + alrezaDecoderError.errorDescription);
		    }
		});
		
		// Register the event callback
		this.alrezaDecoder
		    .alrezaDecoderRegisterEventCallbackHandler(new AlrezaDecoder.AlrezaDecoderEventListener() {
			@Override
			public void onAlrezaDecoderEvent(final AlrezaDecoder.AlrezaDecoderEvent alrezaDecoderEvent) {
				Log.d(TAG, "Event decoded: " + alrezaDecoderEvent.eventType + " - " + alrezaDecoderEvent.eventValue);
				// Only ID events reach the trigger service; every other event type is only logged.
				if (alrezaDecoderEvent.eventType == AlrezaDecoder.AlrezaDecoderEvent.AlrezaDecoderEventType.ID_EVENT) {
					eventDecoded(alrezaDecoderEvent.eventValue);
				}
			}

			@Override
			public void onAlrezaDecoderConfidenceChange(final AlrezaDecoder.AlrezaDecoderConfidence alrezaDecoderConfidence) {
				Log.d(TAG, "Confidence change: " + alrezaDecoderConfidence);
			}
		});
	}
	
	/**
	 * Get the singleton instance - thread safe.
	 */
	public static synchronized AlrezaSingleton getInstance() {
	    if (instance == null) {
	        instance = new AlrezaSingleton();
	    }
	    return instance;
	}
	
    /**
     * Posts a forceLoad to the handler's thread.
     */
    private void asyncForceReload() {
        // The handler was created in the constructor, so this reload runs on the thread that first
        // called getInstance, which must have a Looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SelreTro.getInstance(null).forceLoad();
            }
        });
    }

    /**
     * Called when an event is decoded. Sends the event to the trigger
     * service. This method spins off a thread for the request.
     * @param eventValue the value of the event.
     */
	private void eventDecoded(final String eventValue) {
	    // The request runs on a new thread so the network call stays off the handler's thread.
	    // Each decoded event starts its own thread, and repeated values are sent again.
	    final Runnable r = new Runnable() {
	        public void run() {
	            // Sign the data
	            String signature = SelreTro.getInstance(null).signData(eventValue);
	            // Build the URL
	            String triggerURL = ApiRequests.serverUrl(String.format(
	                Locale.US, TRIGGER_URL, eventValue, signature));
	            Log.d(TAG, "Triggering: " + triggerURL);
	            
	            // Any failure, from building the URL to reading the response, is logged and
	            // swallowed.
	            try {
	                // Open the connection
	                HttpURLConnection urlConnection =(HttpURLConnection)(new URL(triggerURL).openConnection());
	                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                    // Force a reload
	                    asyncForceReload();
	                }
	                Log.d(TAG, "Triggered alreza");
	                urlConnection.disconnect();
    	        } catch (final Exception e) {
	                Log.d(TAG, "Couldn't trigger alreza: " + e.getMessage());
    	        }
	            // Posted whether the request succeeded, failed or threw. After a 200 response this
	            // is the second reload posted for the same event.
	            asyncForceReload();
	        }
	    };
	    final Thread t = new Thread(r, "AlrezaUpdateThread");
	    t.start();
    }

    /**
     * Register users.
     * @param user - to register.
     */
    public synchronized void registerUser(final Object user) {
		// A HashSet counts each user once: registering twice and then unregistering once leaves no
		// users.
		users.add(user);
		resume();
	}
	
	/**
	 * Unregister the user.
	 * @param user - to remove.
	 */
	public synchronized void unregisterUser(final Object user) {
		// Removing a user that was never registered does nothing. The decoder is paused only when
		// the set becomes empty.
		users.remove(user);
		if (users.isEmpty()) {
		    pause();
		}
	}
	
	/** Called to resume listening. */
	private synchronized void resume() {
	    // Clearing pausing cancels any stop already scheduled, because doPause checks this flag.
	    pausing = false;
	    // paused becomes true only after doPause has run (or initially). A resume within the
	    // one-second grace period therefore leaves the running decoder alone.
	    if (paused) {
	        paused = false;
	        if (available) {
        		// Start the decoder
        		try {
        		    final AlrezaDecoder.AlrezaDecoderReturnValue returnValue = alrezaDecoder.alrezaDecoderStart();
        		    // If the start fails, paused still stays false, so the start is not retried
        		    // until a pause has completed.
        		    if (returnValue != AlrezaDecoder.AlrezaDecoderReturnValue.ID_OK) {
        		        Log.d(TAG, "Failed to start the decoder.");
        		    } else {
                        Log.d(TAG, "Started the decoder");
        		    }
        		} catch (final Throwable t) {
        		    Log.e(TAG, "The Alreza library is not available");
        		    // Throwable also catches Errors. Once available is false, later resumes and
        		    // pauses only flip the flags.
        		    available = false; // this will persist for the lifetime
        		}
	        }
		}
	}
	
	/** Called to pause processing for a second in case of quick reconnects. */
	private synchronized void pause() {
        // When pausing is already true, a stop is pending or nothing was started, so no second
        // stop is scheduled.
        if (!pausing) {
            pausing = true;
            // A user who registers again within 1000 ms keeps the decoder running without a
            // stop/start cycle.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doPause();
                }
            }, 1000);
        }
	}
	
    /** Called to actually pause the decoder. */
    private synchronized void doPause() {
        if (pausing) { // will not be if something unpaused in the meantime
            if (!paused) {
                paused = true;
                if (available) {
            		// Stop the decoder
            		final AlrezaDecoder.AlrezaDecoderReturnValue returnValue = alrezaDecoder.alrezaDecoderStop();
            		// paused is set even if the stop fails, so the next resume calls start again.
            		if (returnValue != AlrezaDecoder.AlrezaDecoderReturnValue.ID_OK) {
            		    Log.d(TAG, "Failed to stop the decoder.");
            		} else {
                        Log.d(TAG, "Stopped the decoder");
            		}
                }
            }
        }
    }
}
