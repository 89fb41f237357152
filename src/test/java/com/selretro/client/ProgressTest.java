/*
 * Checks the loading spinner bookkeeping of several screens by reading their private loaders set
 * through reflection. Broadcasts of the SDK's communication started and finished actions add and
 * remove an entry; a screen created mid-load picks up the running load, a coupon screen counts its
 * page load until onPageFinished, and a screen paused across the finish clears its set once
 * resumed.
 */
package com.selretro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.selretro.AppTestBase;
import com.selretro.R;
import com.selretro.app.MainActivity;
import com.selretro.app.SelreTroCouponFragmentActivity;
import com.selretro.app.SelreTroCouponListFragmentActivity;
import com.selretro.sdk.SelreTro;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Set;

public class ProgressTest extends AppTestBase {
    /** The senders a screen's spinner is shown for. */
    private static Set<?> loaders(Object screen) throws Exception {
        // Screens whose superclass lies in the client package keep the field there; for other
        // screens it is declared on the screen class itself.
        Field f = screen.getClass().getSuperclass().getName().startsWith("com.selretro.client")
                ? screen.getClass().getSuperclass().getDeclaredField("loaders") : screen.getClass().getDeclaredField("loaders");
        f.setAccessible(true);
        return (Set<?>) f.get(screen);
    }

    private static void broadcast(String action) {
        SelreTro.getInstance(null).getBroadcastManager().sendBroadcast(new Intent(action));
    }

    @Test
    public void screensSpinWhileTheSdkOrAPageLoads() throws Exception {
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        waitFor(() -> SelreTro.getInstance(null).hasCoupons() && !SelreTro.getInstance(null).isLoading());
        // Each broadcast is followed by an always-true waitFor before the set is read, so no check
        // runs directly after sendBroadcast.
        waitFor(() -> true);
        assertTrue(loaders(main).isEmpty());
        broadcast(SelreTro.COMMUNICATION_STARTED);
        waitFor(() -> true);
        // One started broadcast gives one entry in the main screen's set.
        assertEquals(1, loaders(main).size());

        // A screen that opens mid-load is told at once.
        SelreTroCouponListFragmentActivity list = Robolectric.buildActivity(SelreTroCouponListFragmentActivity.class,
                new Intent().putExtra("tag", "food").putExtra("title", "Food")).setup().get();
        assertEquals(1, loaders(list).size());
        broadcast(SelreTro.COMMUNICATION_FINISHED);
        waitFor(() -> true);
        assertTrue(loaders(main).isEmpty() && loaders(list).isEmpty());

        // A coupon screen spins from the fragment's start until its page has loaded.
        SelreTroCouponFragmentActivity coupon = Robolectric.buildActivity(SelreTroCouponFragmentActivity.class,
                new Intent().putExtra("guid", "0f8fad5b-d9cb-469f-a165-70867728950e")).setup().get();
        // The coupon fragment's own page load is the one entry here, cleared by calling
        // onPageFinished directly.
        assertEquals(1, loaders(coupon).size());
        WebView web = (WebView) coupon.findViewById(R.id.webView);
        waitFor(() -> Shadows.shadowOf(web).getLastLoadDataWithBaseURL() != null);
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertTrue(loaders(coupon).isEmpty());

        // An empty item list and an empty blacklist are enough to start the blacklist screen for
        // this spinner check.
        BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class, new Intent()
                .putExtra("items", new java.util.ArrayList<BlacklistProcessor.Item>())
                .putExtra("blacklist", new java.util.HashSet<String>())).setup().get();
        broadcast(SelreTro.COMMUNICATION_STARTED);
        waitFor(() -> true);
        assertEquals(1, loaders(blacklist).size());

        // A screen that was paused while the load ended stops spinning when it comes back.
        mainScreen.pause();
        broadcast(SelreTro.COMMUNICATION_FINISHED);
        waitFor(() -> true);
        mainScreen.resume();
        assertTrue(loaders(main).isEmpty());
    }
}
