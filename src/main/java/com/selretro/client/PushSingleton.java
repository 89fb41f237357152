package com.selretro.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.selretro.sdk.SelreTro;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.net.URI;
import java.util.HashSet;

/**
 * Connects to the Pusher service and subscribes to the channel used to
 * request configuration reloads. Uses a singleton object.
 */
public class PushSingleton {

    /** The appID for the Pusher library. */
    private final String APP_ID = "YOUR_PUSHER_APP_KEY";
    
    /** ID used for the logger. */
    private final String TAG = "PushSingleton";

    /** The channel name for the pusher service. */
    private final String CHANNEL = "SelreTro";
    /**
     * Per-client channel names are this prefix plus the client ID, e.g. "SelreTro-" + "abc"
     * gives "SelreTro-abc".
     */
    private final String CHANNEL_PFX = CHANNEL + "-";

    /** The event reload event constant. */
    private final String RELOAD_EVENT = "reload";
    
    /** To keep track of users of this class. */
    private final HashSet<Object> users = new HashSet<Object>();
	/**
	 * The last per-client channel subscribed. It stops the same channel being subscribed again on
	 * every authentication broadcast.
	 */
	private String userSubscription;
    
	/** The push singleton instance to use. */
	private static PushSingleton instance = null;
	
	/** The event listener to use when getting callbacks from pusher. */
	private final ChannelEventListener eventListener = new ChannelEventListener() {
		@Override
		public void onSubscriptionSucceeded(final String channelName) {
            Log.d(TAG, "Subscribed to: " + channelName);
		}
		
		@Override
		public void onEvent(final String channelName,
				            final String eventName,
				            final String data) {
		    Log.d(TAG, "Received reload event on channel: " + channelName);
            // Any reload event on either channel forces a reload; the event data is ignored.
            SelreTro.getInstance(null).forceLoad();
		}
	};
	
	/** The connection state listener for the Pusher library. */
	private ConnectionEventListener connectionEventListener;
    
    /** Used to keep track of when a pause is pending. */
    private boolean pausing = true;
    
    /** Used to keep track of when we stop deferred reconnects. */
    private boolean paused = true;

	/** The connection object. */
	private final Pusher pusher;
	
    /** The handler to reconnect in the event of a disconnect. */
    private final Handler handler;
    
	/**
	 * Constructor used to initialise the singleton.
	 */
	private PushSingleton() {
		// No connection is made until the first resume.
		// The selretro.server setting points the client at the Pusher stand-in, one port above it.
		String server = System.getProperty("selretro.server");
		URI u = server == null ? null : URI.create(server);
		this.pusher = u == null ? new Pusher(APP_ID)
				: new Pusher(APP_ID, new PusherOptions().setHost(u.getHost()).setWsPort(u.getPort() + 1).setEncrypted(false));
        handler = new Handler();
	}
	
	/**
	 * Get the singleton instance - thread safe.
	 */
	public static synchronized PushSingleton getInstance() {
	    if (instance == null) {
	        instance = new PushSingleton();
	    }
	    return instance;
	}
	
	/**
	 * Register users.
	 * @param user - to register.
 	 */
	public synchronized void registerUser(final Object user) {
		users.add(user);
		resume();
	}
	
	/**
	 * Unregister the user.
	 */
	public synchronized void unregisterUser(final Object user) {
	    users.remove(user);
        if (users.isEmpty()) {
            pause();
        }
	}
	
	/** Called to resume listening. */
	private synchronized void resume() {
	    pausing = false;
	    if (paused) {
	        paused = false;
	        // The first resume builds the listener, connects, subscribes and registers the
	        // receiver. Later resumes only reconnect, so all of that happens once.
	        if (this.connectionEventListener == null) {
        		this.connectionEventListener = new ConnectionEventListener() {
        			@Override
        			public void onConnectionStateChange(final ConnectionStateChange change) {
                        Log.i(TAG, "State changed to " + change.getCurrentState() + " from " + change.getPreviousState());
        				if (change.getCurrentState().equals(ConnectionState.DISCONNECTED) 
        						&& !paused && !pausing) {
                            // Each DISCONNECTED state queues its own reconnect two seconds later,
                            // which a pause done meanwhile cancels.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (paused) {
                                        return;
                                    }
                                    try {
                                        Log.d(TAG, "Trying reconnect");
                                        // A failed reconnect is dropped; a later DISCONNECTED
                                        // state queues another.
                                        pusher.connect();
                                    } catch (Exception e) {
                                        // nothing we can do about it; we're disconnected
                                    }
                                }
                            }, 2000); // reconnect in two seconds
                            Log.d(TAG, "Queued reconnect");
        				}
        			}
        			
        			@Override
        			public void onError(final String message, final String code, final Exception e) {
        			    // The library may pass a null exception.
        			    final String ex = e != null ? e.getMessage() : "";
        			    Log.i(TAG, "Connection error [" + message + "] [" + code + "] " + ex);
        			}
        		};
        		pusher.connect(connectionEventListener);
        		pusher.subscribe(CHANNEL, eventListener, RELOAD_EVENT);
        		// once we have authenticated, we'll have a client ID to use
        		SelreTro.getInstance(null).registerReceiver(new BroadcastReceiver() {
        		    @Override
        		    public void onReceive(Context context, Intent intent) {
        		        String userGUID = SelreTro.getInstance(null).getClientID();
        		        String userChannel = CHANNEL_PFX + userGUID;  // prefix plus client ID
        		        // A new subscription, replacing the old one, is made only when the client ID
        		        // produces a different channel name.
        		        if (userSubscription == null ||
        		            !userSubscription.equals(userChannel)) {
        		            if (userSubscription != null) {
        		                pusher.unsubscribe(userSubscription);
        		            }
        		            userSubscription = userChannel;
        		            pusher.subscribe(userChannel, eventListener, RELOAD_EVENT);
        		        }
        		    }
        		}, SelreTro.COMMUNICATION_AUTH_OK);
    		} else {
    		    // This reuses the listener bound on the first connect.
    		    this.pusher.connect();
    		}
	    }
	}
	
    /** Called to pause listening. */
	private synchronized void pause() {
	    if (!pausing) {
	        pausing = true;
            // A user who registers again within 1000 ms keeps the connection open.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doPause();
                }
            }, 1000); // disconnect in one second
	    }
	}

    /** Called to actually disconnect. */
	private synchronized void doPause() {
	    // A resume during the delay clears pausing, which makes this a no-op.
	    if (pausing) { // will not be if something unpaused in the meantime
	        if (!paused) {
    	        // paused is set before the disconnect so the state listener sees it and skips the
    	        // reconnect.
    	        paused = true;
    	        this.pusher.disconnect();
	        }
	    }
	}
	
}
