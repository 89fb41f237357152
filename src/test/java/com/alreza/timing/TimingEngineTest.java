/*
 * Feeds a TimingEngine events and codewords directly and records only the type of each event its
 * listener receives. The tests pin which dispatched types pass, the timeout after a codeword is
 * missed, the immediate firing of an event less than five milliseconds ahead, and the interruption
 * by a codeword for another id.
 */
package com.alreza.timing;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.alreza.timing.TimingEngineEvent.TimingEngineEventType;
import com.selretro.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TimingEngineTest extends AppTestBase {
    final TimingEngine engine = new TimingEngine();
    final List<TimingEngineEventType> seen = Collections.synchronizedList(new ArrayList<TimingEngineEventType>());

    {
        // An instance initializer, so each test's fresh instance registers its own listener.
        engine.addTimingListener(e -> seen.add(e.type));
    }

    @Test
    public void onlyTimedEventsAndChangesToOrFromSyncPass() {
        for (TimingEngineEventType t : new TimingEngineEventType[] {TimingEngineEventType.TE_EVENT_INTERRUPTED,
                TimingEngineEventType.TE_EVENT_SYNC, TimingEngineEventType.TE_EVENT_SYNC, TimingEngineEventType.TE_EVENT_TIMED,
                TimingEngineEventType.TE_EVENT_MAX_MISSES, TimingEngineEventType.TE_EVENT_SEQUENCE_END}) {
            engine.dispatchEvent(new TimingEngineEvent(t, null, 0));
        }
        // The leading INTERRUPTED, the repeated SYNC and SEQUENCE_END are filtered out.
        assertEquals("[TE_EVENT_SYNC, TE_EVENT_TIMED, TE_EVENT_MAX_MISSES]", seen.toString());
    }

    @Test
    public void aMissedCodewordEndsTheTimingAfterItsValidity() throws Exception {
        engine.prepare("1", new ByteArrayInputStream("<e><event id='late' time='100'/></e>".getBytes()), 0);
        engine.onCodeword(Integer.toString(0x7C00), SystemClock.elapsedRealtime());
        // The event at 100 s lies far past the 10188 ms timeline, so the scheduler emits SYNC and
        // then waits.
        while (!seen.contains(TimingEngineEventType.TE_EVENT_SYNC)) {
            Thread.sleep(10);
        }
        // 999 ms of looper time is not enough; the 1 ms added next makes 1000 and brings
        // MAX_MISSES.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals("[TE_EVENT_SYNC]", seen.toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("[TE_EVENT_SYNC, TE_EVENT_MAX_MISSES]", seen.toString());
        // The codeword heard again after the timeout is new to the engine.
        assertEquals(TimingEngineError.TimingEngineErrorCode.TE_NOT_SYNC_CODEWORD,
                engine.onCodeword("1", SystemClock.elapsedRealtime()).code);
    }

    @Test
    public void anEventDueWithinFiveMillisecondsFiresOnce() throws Exception {
        // 0x7C00 puts the timeline at 10188 ms, three ms before the event; the clock stands still.
        engine.prepare("1", new ByteArrayInputStream("<e><event id='now' time='10.191'/></e>".getBytes()), -1);
        engine.onCodeword(Integer.toString(0x7C00), SystemClock.elapsedRealtime());
        // At a timeline of 10188 the event at 10191 falls inside the 5 ms window, so it fires with
        // no SYNC. The next pass finds nothing, and its SEQUENCE_END is filtered, leaving one
        // TIMED.
        Thread.sleep(300);
        assertEquals("[TE_EVENT_TIMED]", seen.toString());
    }

    @Test
    public void anotherIdCodewordInterruptsAndStops() throws Exception {
        engine.prepare("1", new ByteArrayInputStream("<e><event id='late' time='100'/></e>".getBytes()), -1);
        engine.onCodeword(Integer.toString(0x7C00), SystemClock.elapsedRealtime());
        waitFor(() -> seen.contains(TimingEngineEventType.TE_EVENT_SYNC));
        // A codeword other than the "1" given to prepare is rejected, and the running timing
        // reports INTERRUPTED.
        assertEquals(TimingEngineError.TimingEngineErrorCode.TE_NOT_SYNC_CODEWORD, engine.onCodeword("2", 0).code);
        assertEquals("[TE_EVENT_SYNC, TE_EVENT_INTERRUPTED]", seen.toString());
    }
}
