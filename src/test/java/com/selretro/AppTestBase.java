/*
 * Gives each test a fresh copy of stubs/server/data served by a StubServer whose URL is put in the
 * selretro.server property. It returns the app's singletons and the shared decoder to a blank
 * state before and after each test. The reset waits for any decoding thread to end before clearing
 * the decoder's fields. waitFor lets tests poll while the Robolectric clock keeps pace with real
 * time.
 */
package com.selretro;

import android.support.v4.content.LocalBroadcastManager;

import com.alreza.decoderlibrary.AlrezaDecoder;
import com.selretro.client.AlrezaSingleton;
import com.selretro.client.ProgressUpdater;
import com.selretro.client.PushSingleton;
import com.selretro.sdk.SelreTro;
import com.selretro.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in servers on a copy of the sample data, points the app at them, and clears
 * the app's singletons between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected StubServer server;
    protected File data;

    @Before
    public void startServers() throws Exception {
        data = tmp.newFolder("data");
        // Copying keeps a test that changes data away from the originals. If the directory is
        // missing, listFiles returns null and this loop throws NullPointerException.
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        server = new StubServer(data, 0);
        server.start();
        System.setProperty("selretro.server", server.url());
        // Also clears state left by an earlier test in the same JVM.
        resetSingletons();
    }

    @After
    public void stopServers() throws Exception {
        // The field is read directly, so getInstance and stop run only when a test created the
        // SDK.
        Field f = SelreTro.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) {
            SelreTro.getInstance(null).stop();
        }
        resetSingletons();
        System.clearProperty("selretro.server");
        server.stop();
    }

    private static void resetSingletons() throws Exception {
        set(SelreTro.class, "instance", null);
        set(PushSingleton.class, "instance", null);
        set(AlrezaSingleton.class, "instance", null);
        set(ProgressUpdater.class, "startedCommunicating", null);
        set(ProgressUpdater.class, "loading", false);
        set(LocalBroadcastManager.class, "mInstance", null);
        // A stopped decoding thread ends only once it wakes: wake it and let it end.
        AlrezaDecoder.sharedAlrezaDecoder.alrezaDecoderStop();
        // The mutex is private, so it is read by reflection; notifying under its monitor wakes a
        // thread waiting on it.
        Field mutex = AlrezaDecoder.class.getDeclaredField("aQMutex");
        mutex.setAccessible(true);
        Object lock = mutex.get(AlrezaDecoder.sharedAlrezaDecoder);
        synchronized (lock) {
            lock.notifyAll();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(AlrezaDecoder.class.getName()) && e.getMethodName().equals("run")) {
                    // Waits up to 2000 ms per thread; join returns after that even if the thread
                    // still runs.
                    t.join(2000);
                    break;
                }
            }
        }
        for (String name : new String[] {"eventListeners", "errorListeners", "lastCodeword"}) {
            Field f = AlrezaDecoder.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(AlrezaDecoder.sharedAlrezaDecoder, null);
        }
        // Field.set unboxes -1L into the field.
        Field f = AlrezaDecoder.class.getDeclaredField("lastSyncTime");
        f.setAccessible(true);
        f.set(AlrezaDecoder.sharedAlrezaDecoder, -1L);
        // Drops a source a test set, so the next test starts with the default.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Works only on static fields, since the target object passed is null.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 s; the SDK's clock moves on
     * with the real one.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper by the real time since the previous pass, so the first
        // pass idles 0 ms. It polls every 50 ms and throws AssertionError once 20000 ms have
        // passed.
        long last = System.currentTimeMillis(), end = last + 20000;
        while (true) {
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(50);
        }
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
