/*
 * Drives the shared decoder from outside. Decode results go in through pDR, event files through
 * alrezaDecoderPrepareWithEventFile, and recording through start and stop. Listeners added before
 * each test record every event and error as text. The tests check what reaches those listeners,
 * the reported state and confidence, that a quick restart leaves one decoding thread, and that a
 * codeword within a second of the last accepted one is dropped.
 */
package com.alreza.decoderlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.alreza.decoder.Colour;
import com.alreza.decoder.PD;
import com.alreza.decoderlibrary.AlrezaDecoder.AlrezaDecoderConfidence;
import com.alreza.decoderlibrary.AlrezaDecoder.AlrezaDecoderError;
import com.alreza.decoderlibrary.AlrezaDecoder.AlrezaDecoderEvent;
import com.alreza.decoderlibrary.AlrezaDecoder.AlrezaDecoderReturnValue;
import com.selretro.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlrezaDecoderTest extends AppTestBase {
    /**
     * One instance serves every test, so AppTestBase clears its listeners and last codeword around
     * each one.
     */
    final AlrezaDecoder decoder = AlrezaDecoder.sharedAlrezaDecoder;
    /**
     * Synchronized because these lists may be filled from threads other than the test's while the
     * test reads them.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<AlrezaDecoderError> errors = Collections.synchronizedList(new ArrayList<AlrezaDecoderError>());

    @Before
    public void listen() {
        decoder.alrezaDecoderRegisterEventCallbackHandler(new AlrezaDecoder.AlrezaDecoderEventListener() {
            public void onAlrezaDecoderEvent(AlrezaDecoderEvent event) {
                // Stored as type:value, so each assertion compares one string per event, for
                // example ID_EVENT:12345.
                events.add(event.eventType + ":" + event.eventValue);
            }

            public void onAlrezaDecoderConfidenceChange(AlrezaDecoderConfidence confidence) {
                events.add(confidence.toString());
            }
        });
        decoder.alrezaDecoderRegisterErrorCallbackHandler(new AlrezaDecoder.AlrezaDecoderErrorListener() {
            public void onAlrezaDecoderError(AlrezaDecoderError error) {
                errors.add(error);
            }
        });
    }

    /**
     * Builds a decode result with the given codeword, time and colour; every other field is fixed.
     */
    static PD result(String codeword, long time, Colour colour) {
        PD pd = new PD();
        pd.ms = codeword;
        pd.tS = time;
        pd.cSS = 50;
        pd.sS = colour;
        pd.cP = 0;
        pd.cO = 0;
        return pd;
    }

    static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void codewordsEventFilesAndTimedEventsReachTheListeners() throws Exception {
        // A codeword gives ID_EVENT:12345, and a null codeword gives only the confidence change,
        // here to medium.
        decoder.pDR(result("12345", SystemClock.elapsedRealtime(), Colour.Amber));
        decoder.pDR(result(null, SystemClock.elapsedRealtime(), Colour.Amber));
        assertEquals("[ID_EVENT:12345, ID_CONFIDENCE_MEDIUM]", events.toString());
        assertEquals(AlrezaDecoderConfidence.ID_CONFIDENCE_MEDIUM, decoder.alrezaDecoderGetConfidence());

        // A bad event file is refused and the engine's error reaches the error listener.
        assertEquals(AlrezaDecoderReturnValue.ID_EVENT_XML_PARSE_FAIL,
                decoder.alrezaDecoderPrepareWithEventFile(xml("<events><event id='x'"), 20));
        assertEquals(AlrezaDecoderError.AlrezaDecoderErrorCode.ID_ERROR_EVENT_ENGINE, errors.get(0).errorCode);

        // Moves the clock 1100 ms so that 12346 comes more than a second after 12345 and is not
        // dropped. The idle before 0x7C00 does the same.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        decoder.pDR(result("12346", SystemClock.elapsedRealtime(), Colour.Green));
        assertEquals(AlrezaDecoderReturnValue.ID_OK, decoder.alrezaDecoderPrepareWithEventFile(
                xml("<events><event id='first' time='0.2'/><event id='second' time='0.4'/></events>"), 80));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        events.clear();
        decoder.pDR(result(Integer.toString(0x7C00), SystemClock.elapsedRealtime(), Colour.Green));
        waitFor(() -> events.contains("ID_EVENT_EE_END:null"));
        // Robolectric's clock moves in steps, so an event may be seen twice in a row.
        assertEquals("[ID_EVENT_EE_SYNC:null, ID_EVENT:first, ID_EVENT:second, ID_EVENT_EE_END:null]",
                new LinkedHashSet<>(events).toString());
    }

    @Test
    public void startStopAndALostMicrophone() throws Exception {
        // Silence comes slowly, so the microphone is not yet lost when start is called again.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, so the reading thread can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        assertEquals(AlrezaDecoderReturnValue.ID_STOPPED, decoder.alrezaDecoderGetState());
        assertEquals(AlrezaDecoderReturnValue.ID_OK, decoder.alrezaDecoderStart());
        // A second start while running reports ID_DECODING and does not start again.
        assertEquals(AlrezaDecoderReturnValue.ID_DECODING, decoder.alrezaDecoderStart());
        // Robolectric's microphone gives only zeros: the recorder takes that as a lost microphone.
        waitFor(() -> !errors.isEmpty());
        assertEquals(AlrezaDecoderError.AlrezaDecoderErrorCode.ID_ERROR_MIC_LOST, errors.get(0).errorCode);
        assertEquals(AlrezaDecoderReturnValue.ID_STOPPED, decoder.alrezaDecoderGetState());
        assertEquals(AlrezaDecoderReturnValue.ID_STOPPED, decoder.alrezaDecoderStop());
        assertEquals(AlrezaDecoderConfidence.ID_CONFIDENCE_UNKNOWN, decoder.alrezaDecoderGetConfidence());
    }

    @Test
    public void aQuickRestartLeavesOneDecodingThread() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // A nonzero level keeps the recorder from reporting a lost microphone, so errors
                // must stay empty.
                Arrays.fill(buffer, offset, offset + size, (short) 20);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        assertEquals(AlrezaDecoderReturnValue.ID_OK, decoder.alrezaDecoderStart());
        Thread.sleep(300);
        decoder.alrezaDecoderStop();
        assertEquals(AlrezaDecoderReturnValue.ID_OK, decoder.alrezaDecoderStart());
        Thread.sleep(500);
        // Counts the live threads with AlrezaDecoder.run on their stack. A thread left over from
        // the first start would make this 2.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().equals(AlrezaDecoder.class.getName()) && e.getMethodName().equals("run"))).count());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void codewordsWithinASecondOfTheLastAreDropped() {
        long now = SystemClock.elapsedRealtime();
        // 222 comes exactly 1000 ms after 111 and is dropped. 333 is 1001 ms after 111 but only 1
        // ms after 222, and it passes, so the gap is measured from the last accepted codeword.
        decoder.pDR(result("111", now, null));
        decoder.pDR(result("222", now + 1000, null));
        decoder.pDR(result("333", now + 1001, null));
        assertEquals("[ID_EVENT:111, ID_EVENT:333]", events.toString());
    }
}
