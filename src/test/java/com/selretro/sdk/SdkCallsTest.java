/*
 * Exercises the SDK's public calls once started() has set red-on-white barcode colours, called
 * startWithKey and waited until coupons are present and loading has ended. Several tests read the
 * private fields "communication" and Communicator's "paused" through reflection to watch
 * suspension. The tests cover redeem results, barcode scaling, signatures that the server's /link
 * route checks, user registration suspending and resuming communication, key validation, and
 * CouponHelper. For CouponHelper they check its choice of coupon by tag or GUID, its WebViewClient
 * link routing and callbacks, and reloads deferred while the SDK is loading.
 */
package com.selretro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selretro.AppTestBase;
import com.selretro.R;
import com.selretro.sdk.SelreTro.RedeemResult;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SdkCallsTest extends AppTestBase {
    static final String COFFEE = "0f8fad5b-d9cb-469f-a165-70867728950e", PIZZA = "7c9e6679-7425-40de-944b-e07fc1f90ae7",
            SHOES = "9b2d1e0a-5c3f-4a8e-9d7b-1f2e3d4c5b6a";

    private SelreTro started() throws Exception {
        SelreTro s = SelreTro.getInstance(app());
        // The first colour is the foreground (red) and the second the background (white); the
        // pixel checks in the barcode test rely on this order.
        s.setBarcodeColors(0xFFFF0000, 0xFFFFFFFF);
        s.startWithKey(app().getString(R.string.app_key));
        waitFor(() -> s.hasCoupons() && !s.isLoading());
        return s;
    }

    @Test
    public void redeemMapsTheServersAnswers() throws Exception {
        SelreTro s = started();
        // Redeeming the same GUID twice gives OK and then ALREADY_REDEEMED, so the server keeps
        // state between calls.
        assertEquals(RedeemResult.OK, s.redeemCoupon(COFFEE));
        assertEquals(RedeemResult.ALREADY_REDEEMED, s.redeemCoupon(COFFEE));
        assertEquals(RedeemResult.MAX_REDEMPTIONS, s.redeemCoupon(PIZZA));
        assertEquals(RedeemResult.GENERIC_FAILURE, s.redeemCoupon(SHOES));
        // A GUID the SDK does not know gives GENERIC_FAILURE.
        assertEquals(RedeemResult.GENERIC_FAILURE, s.redeemCoupon("unknown"));
        File props = new File(data, "sample.properties");
        // The server's data is edited without a reload; PIZZA, which gave MAX_REDEMPTIONS above,
        // now gives GENERIC_FAILURE.
        Files.write(props.toPath(), new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8)
                .replace("k:PIZZA-2", "k:OTHER").getBytes(StandardCharsets.UTF_8));
        assertEquals(RedeemResult.GENERIC_FAILURE, s.redeemCoupon(PIZZA));
        server.stop();
        // Once the server is stopped, the call maps to NETWORK_ERROR rather than to a failure
        // answer.
        assertEquals(RedeemResult.NETWORK_ERROR, s.redeemCoupon(PIZZA));
    }

    @Test
    public void barcodesScaleInTheirColours() throws Exception {
        SelreTro s = started();
        // 8 bytes, 4 bits unused: a 60 x 1 code, stored ten times larger.
        Bitmap stored = s.barcodeForGUID(COFFEE, 100, 5);
        assertEquals(600, stored.getWidth());
        assertEquals(10, stored.getHeight());
        // A 1200 × 50 request gives 1200 × 20. The width doubles from 600, and the height is
        // doubled too, from 10 to 20, rather than stretched to 50. The 100 × 5 request above,
        // which is smaller than the stored size, still returned 600 × 10.
        Bitmap larger = s.barcodeForGUID(COFFEE, 1200, 50);
        assertEquals(1200, larger.getWidth());
        assertEquals(20, larger.getHeight());
        assertNull(s.barcodeForGUID("unknown", 10, 10));
        // With 10-pixel modules, x = 5 falls in module 0 and x = 45 in module 4. These must show
        // the background and foreground colours passed to setBarcodeColors.
        assertEquals(0xFFFFFFFF, stored.getPixel(5, 5));
        assertEquals(0xFFFF0000, stored.getPixel(45, 5));
    }

    @Test
    public void signaturesAndClientIdMatchTheTriggerService() throws Exception {
        SelreTro s = started();
        // The server accepts the signature for data 777 and refuses it for 778, so it is tied to
        // the exact data that was signed.
        String signature = s.signData("777");
        assertTrue(signature.startsWith(s.getClientID() + "-"));
        assertEquals(200, get(server.url() + "/link/alreza/777/" + signature));
        assertEquals(403, get(server.url() + "/link/alreza/778/" + signature));
    }

    /**
     * Only the status code is read; HttpURLConnection returns codes such as 403 from
     * getResponseCode without throwing.
     */
    private static int get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return c.getResponseCode();
    }

    @Test
    public void theLastUserLeavingSuspendsAndANewOneResumes() throws Exception {
        SelreTro s = started();
        Field paused = com.selretro.sdk.communication.Communicator.class.getDeclaredField("paused");
        paused.setAccessible(true);
        Field communicator = SelreTro.class.getDeclaredField("communication");
        communicator.setAccessible(true);
        Object c = communicator.get(s);
        Object user = new Object();
        s.registerUser(user);
        // When the last registered user leaves, suspension is not immediate: paused is still false
        // after one passing waitFor. It turns true only later.
        s.unregisterUser(user);
        waitFor(() -> true);
        assertFalse((Boolean) paused.get(c));
        waitFor(() -> {
            try {
                return (Boolean) paused.get(c);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Registering a user again clears paused before the call returns.
        s.registerUser(user);
        assertFalse((Boolean) paused.get(c));
        s.stop();
        int before = server.requests.size();
        // After stop, forceLoad must send no request within 500 ms, and the coupons already loaded
        // must remain.
        s.forceLoad();
        Thread.sleep(500);
        assertEquals(before, server.requests.size());
        assertTrue(s.hasCoupons());
    }

    @Test
    public void stopEndsTheRunnerWhileSuspended() throws Exception {
        SelreTro s = started();
        Object user = new Object();
        s.registerUser(user);
        s.unregisterUser(user);
        Field paused = com.selretro.sdk.communication.Communicator.class.getDeclaredField("paused");
        paused.setAccessible(true);
        Field communicator = SelreTro.class.getDeclaredField("communication");
        communicator.setAccessible(true);
        Object c = communicator.get(s);
        waitFor(() -> {
            try {
                return (Boolean) paused.get(c);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // forceLoad is issued while communication is paused, so stop must still end the thread
        // named "Communication runner", which may be waiting.
        s.forceLoad();
        Thread.sleep(300);
        s.stop();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Communication runner")));
    }

    @Test
    public void aKeyMustHaveTwoWords() {
        SelreTro s = SelreTro.getInstance(app());
        // Both a one-word key and a three-word key must throw "Invalid key". stop is called after
        // each one, so the next attempt starts from a stopped SDK. A key that is accepted is named
        // in the AssertionError.
        for (String key : new String[] {"one", "one two three"}) {
            try {
                s.startWithKey(key);
            } catch (RuntimeException expected) {
                assertEquals("Invalid key", expected.getMessage());
                s.stop();
                continue;
            }
            throw new AssertionError(key);
        }
    }

    @Test
    public void helpersFindCouponsByTagOrGuid() throws Exception {
        SelreTro s = started();
        WebView web = new WebView(app());
        // The first tag, "nothing", matches no coupon, and the helper settles on PIZZA.
        CouponHelper byTag = CouponHelper.couponHelperWithTags(app(), "nothing", "pizza", "food");
        byTag.setWebView(web);
        byTag.start();
        assertEquals(PIZZA, byTag.getGUID());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Code: PIZZA-2"));

        // With randomGUID every coupon of the tag is picked at some point.
        Set<String> picked = new HashSet<>();
        // Forty random picks from "featured", which holds two coupons, must together cover both
        // GUIDs.
        for (int i = 0; i < 40; i++) {
            CouponHelper random = CouponHelper.couponHelperWithTags(app(), "featured");
            random.setRandomGUID(true);
            random.start();
            picked.add(random.getGUID());
        }
        assertEquals(2, picked.size());

        CouponHelper byGuid = CouponHelper.couponHelperWithGUID(app(), SHOES);
        byGuid.start();
        assertEquals("Shoe sale", byGuid.getCoupon().title);
    }

    @Test
    public void aHelperMovesToAHigherTagOnceItHasCoupons() throws Exception {
        SelreTro s = started();
        // At first only "fashion" yields a coupon (SHOES). Once "night" is added to the pizza
        // coupon's tags and the data is reloaded, the helper must switch to PIZZA, because "night"
        // comes first in its list.
        CouponHelper helper = CouponHelper.couponHelperWithTags(app(), "night", "fashion");
        helper.start();
        assertEquals(SHOES, helper.getGUID());
        File props = new File(data, "sample.properties");
        Files.write(props.toPath(), new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8)
                .replace("tags=featured,food,pizza", "tags=featured,food,pizza,night").getBytes(StandardCharsets.UTF_8));
        props.setLastModified(System.currentTimeMillis() + 5000);
        s.forceLoad();
        waitFor(() -> PIZZA.equals(helper.getGUID()));
    }

    @Test
    public void helperLinksGoToPrefixesHandlersAndCallbacks() throws Exception {
        started();
        WebView web = new WebView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        CouponHelper helper = CouponHelper.couponHelperWithGUID(app(), COFFEE);
        helper.setWebView(web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        helper.getInternalPrefixes().add("https://inside.example/");
        // A URL under an internal prefix is not overridden, so it loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://inside.example/page"));

        List<String> handled = new ArrayList<>();
        // handled.add always returns true, so the handler's result is url.contains("cancel").
        // shouldOverrideUrlLoading passes this result through, and both URLs reach the handler.
        helper.setUrlClickHandler((view, h, url) -> handled.add(url) && url.contains("cancel"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://outside.example/cancel"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://outside.example/load"));
        assertEquals(2, handled.size());

        List<String> calls = new ArrayList<>();
        helper.setWebsiteLoaded(() -> calls.add("loaded"));
        helper.setWebsiteLoadFailed(() -> calls.add("failed"));
        // The HTTPS page in capitals counts as a site load. The file: page triggers no callback.
        // The http page that got an error reports failed only, and its later onPageFinished adds
        // no loaded, which leaves exactly two entries.
        client.onPageStarted(web, "HTTPS://site.example/", null);
        client.onPageFinished(web, "HTTPS://site.example/");
        client.onPageStarted(web, "file:///coupon", null);
        client.onPageFinished(web, "file:///coupon");
        client.onPageStarted(web, "http://site.example/", null);
        client.onReceivedError(web, -2, "offline", "http://site.example/");
        client.onPageFinished(web, "http://site.example/");
        assertEquals("[loaded, failed]", calls.toString());
    }

    @Test
    public void deferredReloadWaitsForTheSdkToFinish() throws Exception {
        SelreTro s = started();
        WebView web = new WebView(app());
        CouponHelper helper = CouponHelper.couponHelperWithTags(app(), "featured");
        helper.setDeferReload(true);
        helper.setWebView(web);
        helper.start();
        String shown = shadowOf(web).getLastLoadDataWithBaseURL().data;
        Field loading = SelreTro.class.getDeclaredField("loading");
        loading.setAccessible(true);
        // Setting the private loading flag makes the SDK look busy, so loadGUID must leave the
        // very same HTML object in the WebView.
        loading.set(s, true);
        helper.loadGUID(SHOES);
        assertSame(shown, shadowOf(web).getLastLoadDataWithBaseURL().data);
        loading.set(s, false);
        // Once loading is cleared, the COMMUNICATION_FINISHED broadcast on the SDK's own manager
        // is what lets the deferred SHOES page load.
        s.getBroadcastManager().sendBroadcast(new android.content.Intent(SelreTro.COMMUNICATION_FINISHED));
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Shoe sale"));
        assertEquals(Uri.fromFile(new File(new java.net.URI(s.baseURLForGUID(SHOES)))).getScheme(), "file");
    }
}
