package com.alreza.decoder;

/**
 * Interface through which client classes can receive new AudioBuffers
 *
 */
public interface AudioListener
{
    /**
     * Method definition for entry point receiving AudioBuffers
     * @param audioBuffer buffer from recording
     */
    void audioObjectReceived(AudioBuffer audioBuffer);

    /**
     * Method definition for entry piont reporting loss of audio recording
     */
    void micLost();
}
