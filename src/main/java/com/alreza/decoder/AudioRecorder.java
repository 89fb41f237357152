package com.alreza.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

/**
 * Handles the management of audio recording, used internally by the SDK.
 *
 */
public final class AudioRecorder implements Runnable
{
    /* A lock flag to ensure synchronous start/stop of audio recording AT the same time */
    private final Object recordingLock;
    /* Another lock flag to ensure abort records while in pause state */
    private final Object pauseLock;

    /**
     * Size in bytes; it stays at AudioRecord.ERROR_BAD_VALUE if no minimum size could be found.
     */
    private int bufferSize = -1;

    /**
     * Shorts per read: 1024 samples at 8000 Hz is 128 ms of audio.
     */
    private int sampleSize = 1024;
    private volatile boolean recording;
    private volatile boolean paused;
    private int audioFormat;
    private int sampleRate;
    private int channelConfig;
    private AudioRecord audioRecord = null;
    private AudioListener listener;

    private final int retryDelayMs = 5000;

    /**
     * Constructor for the recorder
     * @param listener AudioListener implementing class
     */
    public AudioRecorder(final AudioListener listener)
    {
        this.recordingLock = new Object();
        this.pauseLock = new Object();

        this.listener = listener;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.sampleRate = 8000;
        this.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

        // Calculate the minimum buffer size.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufferSize != AudioRecord.ERROR_BAD_VALUE)
        {
            // Sanity check for adequate buffer size
            if (bufferSize < sampleSize * 2 /* bytes needed for one sample */)
            {
                Log.d("Decoder", "AR: Min buffer " + bufferSize + " bytes, adjusting for sample " + sampleSize + " shorts");
                // Raises the buffer to hold one full read: 1024 shorts is 2048 bytes, which the
                // doubling below turns into 4096 bytes.
                bufferSize = sampleSize * 2;
            }
            // Audio buffer size doubled
            bufferSize *= 2;
            Log.d("Decoder", "AR: buffer=" + bufferSize + " bytes, sample=" + sampleSize + " shorts");
            /*
             * Initialize Audio Recorder.
             */
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
            // Check we have a good initialisation
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            {
                Log.e("Decoder", "AudioRecorder: Failed to initialise the record instance");
            }
        }
        else
        {
            Log.e("Decoder", "AudioRecorder: Failed to obtain minimum audio recorder buffer size, cannot record audio");
        }
    }

    private boolean isRecordingRequested()
    {
        synchronized (recordingLock)
        {
            return recording;
        }
    }

    private boolean isPaused()
    {
        synchronized (pauseLock)
        {
            return paused;
        }
    }

    /**
     * Starts or stops recording.
     * @param inRecording true to start, false to stop recording
     */
    public final void setRecording(final boolean inRecording)
    {
        synchronized (recordingLock)
        {
            if (!isRecordingRequested() || bufferSize != AudioRecord.ERROR_BAD_VALUE)
            {
                recording = inRecording;

                if (inRecording)
                {
                    // Wakes run(), which blocks on this lock until recording is true.
                    recordingLock.notify();
                }
                else
                {
                    // run() releases the record once its current read ends.
                    Log.d("Decoder", "AR: Recorder stopped");

                    // Resume in case it is paused so while loop ends like normal
                    synchronized (pauseLock) {pauseLock.notify();}
                }
            }
        }
    }

    /**
     * Simple test routine to see if the AudioRecorder is ready to go
     * @return true if the recorder is initialised OK
     */
    public final boolean isRecorderReady()
    {
        return (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED);
    }

    /**
     * Main recording loop.
     *
     */
    @Override
    public final void run()
    {
        synchronized (recordingLock)
        {
            // The thread waits here until setRecording(true); an interrupt ends it with
            // IllegalStateException.
            while (!recording)
            {
                try
                {
                    recordingLock.wait();
                }
                catch (InterruptedException ex)
                {
                    throw new IllegalStateException("Wait() interrupted!", ex);
                }
            }
        }

        // The priority is raised only after recording has been requested.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        final short buffer[] = new short[sampleSize];
        while (isRecordingRequested())
        {
            // A pause or a failed initialisation releases the record and sets it to null, so a new
            // one is made whenever the loop comes back here.
            if (audioRecord == null)
            {
                // Initialize Audio Recorder.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
            }

            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            {
                audioRecord.startRecording();

                /* Read one full buffer first and time it. */
                final short backloadBuffer[] = new short[bufferSize];

                long time = SystemClock.elapsedRealtime();
                int samples = audioRecord.read(backloadBuffer, 0, bufferSize);
                long lastReadEndMs = SystemClock.elapsedRealtime();
                // time is now the length of the first read and lastReadEndMs its end time; together
                // they give the first buffer's timestamp.
                time = lastReadEndMs - time;
                Log.d("Decoder", "AR: First read " + samples + " took " + time + "ms => base time = " + 1000L * lastReadEndMs / sampleRate);
                Log.d("Decoder", "AR: started");

                while (isRecordingRequested() && !isPaused() && audioRecord != null)
                {
                    int readSamples = audioRecord.read(buffer, 0, sampleSize);
                    long now = SystemClock.elapsedRealtime();

                    if (readSamples == AudioRecord.ERROR_INVALID_OPERATION)
                    {
                        throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                    }
                    else if (readSamples == AudioRecord.ERROR_BAD_VALUE)
                    {
                        throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
                    }
                    else if (readSamples == AudioRecord.ERROR_INVALID_OPERATION)
                    {
                        throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                    }

                    //check for muted mic
                    boolean zeros = true;
                    // Only the samples actually read are checked, so a read that returns 0 samples
                    // counts as silence.
                    for (int i = 0; i < readSamples; i++)
                    {
                        if (buffer[i] != 0)
                        {
                            zeros = false;
                            break;
                        }
                    }

                    // An all-zero read is taken as a muted microphone: the listener is told, the
                    // record is released and the read loop ends. Within this class paused is
                    // cleared only when run() ends, so the thread then waits until
                    // setRecording(false).
                    if (zeros)
                    {
                        listener.micLost();
                        synchronized (pauseLock)
                        {
                            paused = true;

                            if (audioRecord != null)
                            {
                                audioRecord.release();

                                audioRecord = null;
                            }

                            Log.d("Decoder", "AR: Recorder paused");
                        }
                    }
                    else
                    {
                        // Stamp is the previous read's end time minus the first read's length,
                        // e.g. a 256 ms first read ending at 10000 gives 9744. The listener runs
                        // on this thread, so a slow listener delays the next read.
                        final AudioBuffer audioBuffer = new AudioBuffer(buffer, readSamples, lastReadEndMs - time);
                        listener.audioObjectReceived(audioBuffer);

                        lastReadEndMs = now;
                    }
                } /* End of while */

                // Wait if we have been paused.
                synchronized (pauseLock)
                {
                    // setRecording(false) clears recording before notifying pauseLock, so this
                    // wait ends and the outer loop exits.
                    while (recording && paused)
                    {
                        try
                        {
                            Log.d("Decoder", "AR: Paused...");
                            pauseLock.wait();
                        }
                        catch (InterruptedException ex)
                        {
                            throw new IllegalStateException("Wait() interrupted!", ex);
                        }
                    }
                }
            }
            else
            {
                // While recording stays requested, a record that fails to initialise is retried
                // every 5 seconds.
                Log.d("Decoder", "AR: Recorder failed to initialise, retrying in " + retryDelayMs + "ms");
                audioRecord.release();
                audioRecord = null;
                try
                {
                    Thread.sleep(retryDelayMs);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (audioRecord != null)
        {
            audioRecord.release();

            audioRecord = null;
        }

        // Clears both flags so a later run() again waits for setRecording(true).
        recording = false;
        paused = false;

        Log.d("Decoder", "AR: Terminated");
    }
}
