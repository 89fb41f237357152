/*
 * Starts the SDK singleton against the test server and records every notification it broadcasts,
 * with the "com.selretro.api.notification." prefix stripped. One test checks a first sync that
 * fills coupons, categories, images and on-disk cache files, and checks that a fresh instance
 * reads them back. Another edits the server's sample.properties and checks that forceLoad picks up
 * a changed title and drops a removed coupon. A third checks that a refused key and a stopped
 * server are reported as failures.
 */
package com.selretro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selretro.AppTestBase;
import com.selretro.R;
import com.selretro.sdk.model.Coupon;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentSyncTest extends AppTestBase {
    static final String COFFEE = "0f8fad5b-d9cb-469f-a165-70867728950e", PIZZA = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    /**
     * This list is synchronized because the receiver adds to it while the waitFor conditions read
     * it.
     */
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

    private SelreTro start(String key) {
        SelreTro s = SelreTro.getInstance(app());
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().replace("com.selretro.api.notification.", ""));
            }
        };
        // There are six actions, and one receiver handles all of them, so actions keeps the order
        // in which they arrive.
        for (String a : new String[] {SelreTro.COUPON_LIST_UPDATED, SelreTro.CATEGORY_LIST_UPDATED,
                SelreTro.COUPON_UPDATED, SelreTro.COMMUNICATION_NETWORK_ERROR, SelreTro.COMMUNICATION_AUTH_FAILED,
                SelreTro.COMMUNICATION_AUTH_OK}) {
            s.registerReceiver(r, a);
        }
        // This is set before startWithKey so that categories are part of the first sync; the first
        // test waits for three of them.
        s.setFetchCategories(true);
        s.startWithKey(key);
        return s;
    }

    @Test
    public void syncStoresCouponsCategoriesAndImagesAndReloadsThemAtTheNextStart() throws Exception {
        SelreTro s = start(app().getString(R.string.app_key));
        waitFor(() -> s.categories().size() == 3 && s.couponIconForGUID(COFFEE) != null && s.iconForCategory(s.categories().get(0)) != null
                && actions.contains("CouponListUpdated") && actions.contains("CategoryListUpdated") && actions.contains("AuthenticationOK")
                && actions.contains("CouponUpdated"));
        Coupon c = s.couponForGUID(COFFEE);
        assertEquals("Free coffee", c.title);
        assertEquals(2, c.locationNames.length);
        assertEquals(52.3731f, c.locationLatitudes[0], 1e-4);
        assertTrue(s.contentForGUID(COFFEE).contains("Show code COFFEE-1"));
        assertEquals(2, s.guidsForTag("featured").size());
        // baseURLForGUID gives a URI string for the directory that holds cache.bin, the coupon's
        // HTML file and its images.
        File dir = new File(new java.net.URI(s.baseURLForGUID(COFFEE)));
        assertTrue(new File(dir, "cache.bin").isFile());
        assertTrue(new File(dir, COFFEE + ".html").isFile());
        // The greedy leading .* picks the last img src of 32 hex characters. If there is no match,
        // the whole HTML is left unchanged, and the file check below fails.
        String image = s.contentForGUID(COFFEE).replaceAll("(?s).*<img src=\"([0-9a-f]{32})\".*", "$1");
        assertTrue(new File(dir, image).isFile());
        assertTrue(server.requests.contains("GET /images"));

        // Next start: a new SDK instance finds everything in its cache before any download.
        s.stop();
        // Clearing the private static instance field after stop makes the next getInstance build a
        // new SDK. startWithKey is never called on it, so its data can only come from the cache.
        Field f = SelreTro.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SelreTro again = SelreTro.getInstance(app());
        assertEquals("Free coffee", again.couponForGUID(COFFEE).title);
        assertEquals(3, again.categories().size());
    }

    @Test
    public void forceLoadFetchesChangedDataAndRemovedCouponsGo() throws Exception {
        SelreTro s = start(app().getString(R.string.app_key));
        waitFor(() -> s.hasCoupons() && !s.isLoading() && s.couponIconForGUID(COFFEE) != null);
        File props = new File(data, "sample.properties");
        // The title of coupon 2 changes, and the count drops from 3 to 2, so the third coupon (the
        // SHOES GUID) is no longer served.
        String text = new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8)
                .replace("coupon.2.title=Pizza for two", "coupon.2.title=Pizza for three")
                .replace("coupon.count=3", "coupon.count=2");
        Files.write(props.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // This moves the file's modification time 5 seconds ahead, so it differs from the time
        // seen at the first sync.
        props.setLastModified(System.currentTimeMillis() + 5000);
        // Only notifications caused by forceLoad should be checked.
        actions.clear();
        s.forceLoad();
        waitFor(() -> "Pizza for three".equals(s.couponForGUID(PIZZA).title));
        waitFor(() -> actions.contains("CouponUpdated"));
        assertNull(s.couponForGUID("9b2d1e0a-5c3f-4a8e-9d7b-1f2e3d4c5b6a"));
    }

    @Test
    public void wrongKeyIsRefusedAndAStoppedServerIsANetworkFailure() throws Exception {
        // The key has two words, as startWithKey requires, but its first word is wrong. It must be
        // refused with AuthenticationFailed and NetworkFailed, and no coupons.
        SelreTro s = start("wrong-salt selretro-demo-app");
        waitFor(() -> actions.contains("AuthenticationFailed") && actions.contains("NetworkFailed"));
        assertTrue(!actions.contains("AuthenticationOK") && !s.hasCoupons());

        server.stop();
        actions.clear();
        // With the server gone, the reload must fail only as a network failure and never as an
        // authentication failure.
        s.forceLoad();
        waitFor(() -> actions.contains("NetworkFailed"));
        assertTrue(!actions.contains("AuthenticationFailed"));
    }
}
