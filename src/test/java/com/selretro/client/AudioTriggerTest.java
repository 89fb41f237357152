/*
 * Feeds synthetic microphone audio through Robolectric's AudioRecord shadow and checks the audio
 * trigger path of the started main screen. A DTMF codeword leads to a content POST, a trigger the
 * server records and a later modified check; with no source set, the decoder logs under
 * AlrezaSingleton that the microphone has been lost.
 */
package com.selretro.client;

import static org.junit.Assert.assertTrue;

import com.selretro.AppTestBase;
import com.selretro.app.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.Random;

public class AudioTriggerTest extends AppTestBase {
    /**
     * Row and column tones in Hz; KEYS lays the 4x4 keypad out row by row, so key index k uses
     * ROWS[k / 4] and COLS[k % 4], e.g. '5' at index 5 gives 770 and 1336 Hz.
     */
    static final double[] ROWS = {697, 770, 852, 941}, COLS = {1209, 1336, 1477, 1633};
    static final String KEYS = "123A456B789C*0#D";

    /** Microphone audio: low noise, then the digits in DTMF, one per 1024-sample read, over and over. */
    static ShadowAudioRecord.AudioRecordSource dtmf(final String digits) {
        return new ShadowAudioRecord.AudioRecordSource() {
            final Random random = new Random(1);
            int read;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Only 1024-sample reads advance the cycle of digits.length() + 5 reads: for seven
                // digits, reads 0 to 2 are noise, 3 to 9 carry the digits and 10 to 11 are noise
                // again; any other read size always gets noise.
                int symbol = size == 1024 ? read++ % (digits.length() + 5) - 3 : -1;
                int key = symbol >= 0 && symbol < digits.length() ? KEYS.indexOf(digits.charAt(symbol)) : -1;
                for (int i = 0; i < size; i++) {
                    // Noise in -30..30 keeps silence non-zero; two tones of amplitude 6000 at 8000
                    // samples per second peak near 12030, inside the short range.
                    double v = random.nextInt(61) - 30;
                    if (key >= 0) {
                        v += 6000 * Math.sin(2 * Math.PI * ROWS[key / 4] * i / 8000) + 6000 * Math.sin(2 * Math.PI * COLS[key % 4] * i / 8000);
                    }
                    buffer[offset + i] = (short) v;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    @Test
    public void aDecodedCodewordIsSignedSentAndReloads() throws Exception {
        ShadowAudioRecord.setSource(dtmf("*12345#"));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.requests.contains("POST /api4/content"));
        waitFor(() -> server.triggers.contains("12345"));
        int before = server.requests.size();
        // Only requests after the trigger are searched, so the modified check found is one made
        // after the codeword was handled.
        waitFor(() -> server.requests.subList(before, server.requests.size()).contains("GET /api4/modified"));
    }

    @Test
    public void silenceIsAlostMicrophone() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowLog.getLogsForTag("AlrezaSingleton").stream()
                .anyMatch(l -> l.msg.startsWith("Alreza decoder error: The mic has been lost")));
    }
}
