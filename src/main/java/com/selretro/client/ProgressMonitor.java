package com.selretro.client;

/**
 * An interface for classes that want to be a progress monitor for the SelreTro library.
 */
public interface ProgressMonitor {
    
    /**
     * Called when loading starts.
     * @param sender the source of the event.
     */
    public void startedLoading(final Object sender);
    
    /**
     * Called when we have stopped loading.
     * @param sender the source of the event.
     */
    public void stoppedLoading(final Object sender);
    
}
