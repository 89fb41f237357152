package com.selretro.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selretro.sdk.SelreTro;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Uses weakreferences to keep view reference up to date if the view should die.
 */
public class ProgressUpdater {
    
    /**
     * A list of registered monitors; uses weakreferences so that
     * monitors can still be collected.
     */
    private static final HashSet<WeakReference<ProgressMonitor>> selreTroMonitors =
            new HashSet<WeakReference<ProgressMonitor>>();

    /** Whether the SDK is still loading. */
    private static boolean loading = false;
    
    /** Broadcast receiver to listen for the starting of communication. */
    private static BroadcastReceiver startedCommunicating;
    
    /** Broadcast receiver to listen for the stopping of communication. */
    private static BroadcastReceiver stoppedCommunicating;
    
    /** No instances. */
    private ProgressUpdater() {}
    
    /**
     * Sends the started loading information to the monitor.
     * @param progressMonitor the progress monitor.
     * @param sender the source of the event.
     */
    public static void startedLoading(final Object progressMonitor, final Object sender) {
        if (progressMonitor instanceof ProgressMonitor) { // will fail if null
            ((ProgressMonitor)progressMonitor).startedLoading(sender);
        }
    }
    
    /**
     * Sends the stopped loading information to the monitor.
     * @param progressMonitor the progress monitor.
     * @param sender the source of the event.
     */
    public static void stoppedLoading(final Object progressMonitor, final Object sender) {
        // Anything that is not a ProgressMonitor, including null, is silently ignored.
        if (progressMonitor instanceof ProgressMonitor) {
            ((ProgressMonitor)progressMonitor).stoppedLoading(sender);
        }
    }
    
    /**
     * Registers a communication monitor to monitor SelreTro' communication.
     * @param monitor the monitor to register.
     */
    public static void registerCommunicationMonitor(final ProgressMonitor monitor) {
        boolean send = false;
        // The lock only guards state. The initial startedLoading below is called after the lock is
        // released.
        synchronized(selreTroMonitors) {
            // Only register the view as a monitor if it hasn't already been registered.
            if (!hasMonitor(monitor)) {
                // WeakReference does not override equals, so the set cannot de-duplicate itself;
                // hasMonitor does it by identity.
                selreTroMonitors.add(new WeakReference<ProgressMonitor>(monitor));
                send = true;
            }
            // create a broadcast receiver to listen to the broadcaster
            if (startedCommunicating == null) {
                // The receivers are static and created once per process. Nothing here unregisters
                // them, so they outlive every monitor.
                startedCommunicating = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        notifyLoaders(true);
                    }
                };
                // Both receivers are created together, so checking startedCommunicating alone is
                // enough.
                stoppedCommunicating = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        notifyLoaders(false);
                    }
                };
                // register it to the broadcaster with appropriate intent
                SelreTro.getInstance(null).registerReceiver(
                        startedCommunicating, SelreTro.COMMUNICATION_STARTED);
                SelreTro.getInstance(null).registerReceiver(
                        stoppedCommunicating, SelreTro.COMMUNICATION_FINISHED);
                // set initial state
                loading = SelreTro.getInstance(null).isLoading();
            }
        }
        // A monitor that registers is told the state at once: started while a load is running,
        // else stopped, which clears a start it saw before it paused.
        if (send && loading) {
            monitor.startedLoading(SelreTro.getInstance(null));
        } else if (send) {
            monitor.stoppedLoading(SelreTro.getInstance(null));
        }
    }
    
    /**
     * Unregisters a monitor. Usually used to keep things tidy in views.
     * @param monitor the monitor to unregister.
     */
    public static void unregisterCommunicationMonitor(final ProgressMonitor monitor) {
        synchronized(selreTroMonitors) {
            Iterator<WeakReference<ProgressMonitor>> i = selreTroMonitors.iterator();
            while (i.hasNext()) {
                final WeakReference<ProgressMonitor> p = i.next();
                // This compares by identity. Passing null also removes references whose monitors
                // have been collected.
                if (p.get() == monitor) {
                    i.remove();
                }
            }
        }
    }
    
    /**
     * Called when we need to update everybody.
     * @param loading whether we are loading.
     */
    public static void notifyLoaders(boolean loading) {
        synchronized(selreTroMonitors) {
            // The state is stored even when no monitors exist, so later registrants learn whether
            // a load is running.
            ProgressUpdater.loading = loading;
            SelreTro selreTro = SelreTro.getInstance(null);
            // Loop through the monitors and notify each one.
            Iterator<WeakReference<ProgressMonitor>> i = selreTroMonitors.iterator();
            while (i.hasNext()) {
                final WeakReference<ProgressMonitor> p = i.next();
                final ProgressMonitor monitor = p.get();
                if (monitor == null) {
                    // Collected monitors are pruned only here and in
                    // unregisterCommunicationMonitor.
                    i.remove(); // clean up
                } else if (loading) {
                    // Callbacks run while the set lock is held. A monitor must not register or
                    // unregister from inside one, because that changes the set during this
                    // iteration.
                    monitor.startedLoading(selreTro);
                } else {
                    monitor.stoppedLoading(selreTro);
                }
            }
        }
    }
    
    /**
     * Checks whether a given monitor is already registered.
     * @param monitor a monitor to check for.
     * @return true if the monitor has registered before.
     */
    private static boolean hasMonitor(final ProgressMonitor monitor) {
        // Callers must hold the selreTroMonitors lock. A null monitor matches any cleared
        // reference.
        for (final WeakReference<ProgressMonitor> ref : selreTroMonitors) {
            if (ref.get() == monitor) {
                return true;
            }
        }
        return false;
    }
    
}
