package com.alreza.decoder;

/**
 * A generic audio buffer wrapper.
 * <p>
 * Includes the audio samples, their count and timestamp.
 *
 */
public final class AudioBuffer
{
    public int sampleCount;
    public short samples[];
    public long timestamp;

    /**
     * Creates a buffer holding a copy of the samples
     * @param inSamples incoming samples
     * @param inCount number of samples
     * @param inStamp timestamp
     */
    public AudioBuffer(short[] inSamples, int inCount, long inStamp )
    {
        this.sampleCount = inCount;
        // The recorder refills one array on every read, so each buffer keeps its own copy; only
        // sampleCount entries are meaningful.
        this.samples = inSamples.clone();
        this.timestamp = inStamp;
    }
}
