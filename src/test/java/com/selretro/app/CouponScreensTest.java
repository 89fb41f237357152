/*
 * Exercises the coupon list and single-coupon screens against the synced sample data. Helpers
 * start the main screen and wait for a coupon's icon and an idle SDK, send a GPS fix once
 * something has registered for location updates, and join the list's row titles. The tests cover
 * list sorting and opening, the coupon page, its menu, share text and map intent, link handling
 * inside the page, and the screen closing when a trigger pops it or its coupon leaves the server's
 * data.
 */
package com.selretro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.AppTestBase;
import com.selretro.R;
import com.selretro.sdk.SelreTro;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CouponScreensTest extends AppTestBase {
    /**
     * COFFEE is the coupon titled Free coffee, since the title-sorted first row opens it; SHOES is
     * only ever opened by GUID.
     */
    static final String COFFEE = "0f8fad5b-d9cb-469f-a165-70867728950e", SHOES = "9b2d1e0a-5c3f-4a8e-9d7b-1f2e3d4c5b6a";

    private MainActivity main;

    private void startAndSync() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-null icon for COFFEE together with an idle SDK marks the initial sync as done for
        // these tests.
        waitFor(() -> SelreTro.getInstance(null).couponIconForGUID(COFFEE) != null && !SelreTro.getInstance(null).isLoading());
    }

    private void locate(double lat, double lng) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation only reaches registered listeners, so the fix is sent after the
        // LocationManager has one, and the second wait confirms the SDK stored it as its last
        // location.
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).simulateLocation(l);
        waitFor(() -> SelreTro.getInstance(null).getLastLocation() != null);
    }

    /**
     * Joins each row's title with a trailing semicolon, so two rows give "Free coffee;Pizza for
     * two;".
     */
    private static String titles(ListView list) {
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleView)).getText() + ";";
        }
        return s;
    }

    @Test
    public void featuredRowsSortAndOpenTheirCoupon() throws Exception {
        startAndSync();
        ListView list = ((SelreTroCouponListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pizza for two", ((TextView) row.findViewById(R.id.titleView)).getText().toString());
        assertEquals("20% off", ((TextView) row.findViewById(R.id.subtitleView)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.imageview)).getDrawable());

        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sort_title));
        assertEquals("Free coffee;Pizza for two;", titles(list));
        // Distance sorting needs a location, so the fix is set first; Pizza for two then comes
        // first and its distance text ends in km.
        locate(52.36, 4.88);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sort_distance));
        assertEquals("Pizza for two;Free coffee;", titles(list));
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.distance)).getText().toString().endsWith("km"));
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sort_date));
        assertEquals("Pizza for two;Free coffee;", titles(list));
        // Sorting by title again puts Free coffee at row 0, so the click below opens COFFEE.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sort_title));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SelreTroCouponFragmentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(COFFEE, opened.getStringExtra("guid"));
    }

    @Test
    public void couponScreenShowsItsPageMenuAndLinks() throws Exception {
        startAndSync();
        locate(52.3731, 4.8922);
        SelreTroCouponFragmentActivity screen = Robolectric.buildActivity(SelreTroCouponFragmentActivity.class,
                new Intent(app(), SelreTroCouponFragmentActivity.class).putExtra("guid", COFFEE)).setup().get();
        SelreTroCouponFragment fragment = (SelreTroCouponFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView web = (WebView) fragment.getView().findViewById(R.id.webView);
        ShadowWebView shadowWeb = shadowOf(web);
        // The page is loaded asynchronously with loadDataWithBaseURL, using the SDK's base URL for
        // this GUID so relative references in the page resolve against it.
        waitFor(() -> shadowWeb.getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowWeb.getLastLoadDataWithBaseURL().data.contains("Show code COFFEE-1 at the counter"));
        assertEquals(SelreTro.getInstance(null).baseURLForGUID(COFFEE), shadowWeb.getLastLoadDataWithBaseURL().baseUrl);

        MenuBuilder menu = new MenuBuilder(screen);
        // The options menu is built by hand on a MenuBuilder. The fix was set at the coupon's own
        // coordinates, 52.3731, 4.8922, so the location item reads 0.0km, with a dot or comma
        // depending on locale.
        fragment.onCreateOptionsMenu(menu, screen.getMenuInflater());
        assertTrue(menu.findItem(R.id.action_location).isVisible());
        assertTrue(menu.findItem(R.id.action_location).getTitle().toString().matches("0[.,]0km"));
        ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
        // The share provider's intent is not public, so it is read by reflection from the
        // ActivityChooserModel kept for the history file share_history.xml.
        Method model = Class.forName("android.support.v7.widget.ActivityChooserModel").getDeclaredMethod("get", Context.class, String.class);
        model.setAccessible(true);
        Object chooser = model.invoke(null, screen, "share_history.xml");
        Method intent = chooser.getClass().getDeclaredMethod("getIntent");
        intent.setAccessible(true);
        assertEquals("Free coffee at Cafe Central!", ((Intent) intent.invoke(chooser)).getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share);
        // Show map starts a geo intent with coordinates to five decimals and the place name as the
        // label, its space encoded as a plus.
        fragment.onOptionsItemSelected(menu.findItem(R.id.action_showmap));
        assertEquals("geo:52.37310,4.89220?q=52.37310,4.89220(Cafe+Central)", shadowOf(screen).getNextStartedActivity().getData().toString());

        // Links: another coupon, a tag, a website, then a trigger that reloads and pops.
        android.webkit.WebViewClient client = shadowWeb.getWebViewClient();
        // Each link returns true, so the page never navigates itself: loadguid opens another
        // coupon screen, loadtag opens a list with a one-element tags array, and any other URL
        // goes to an outside viewer.
        assertTrue(client.shouldOverrideUrlLoading(web, "action:loadguid/" + SHOES));
        assertEquals(SHOES, shadowOf(screen).getNextStartedActivity().getStringExtra("guid"));
        assertTrue(client.shouldOverrideUrlLoading(web, "action:loadtag/pizza"));
        assertEquals("pizza", shadowOf(screen).getNextStartedActivity().getStringArrayExtra("tags")[0]);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.cafe-central.example/"));
        assertEquals("https://www.cafe-central.example/", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(screen).setIsTaskRoot(false);
        int before = server.requests.size();
        // The trigger carries pop and reload before the URL to call; the screen must finish and
        // the server must record the claim trigger.
        assertTrue(client.shouldOverrideUrlLoading(web, "action:trigger;pop;reload," + server.url() + "/trigger/claim"));
        waitFor(() -> screen.isFinishing() && server.triggers.contains("claim"));
        // Only requests sent after the trigger are searched, so the modified check found there is
        // one the reload caused.
        waitFor(() -> server.requests.subList(before, server.requests.size()).contains("GET /api4/modified"));
    }

    @Test
    public void aFailedTriggerWithNetfailKeepsTheScreen() throws Exception {
        startAndSync();
        SelreTroCouponFragmentActivity screen = Robolectric.buildActivity(SelreTroCouponFragmentActivity.class,
                new Intent(app(), SelreTroCouponFragmentActivity.class).putExtra("guid", COFFEE)).setup().get();
        SelreTroCouponFragment fragment = (SelreTroCouponFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView web = (WebView) fragment.getView().findViewById(R.id.webView);
        shadowOf(screen).setIsTaskRoot(false);
        server.stop();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action:trigger;pop;netfail," + server.url() + "/trigger/claim");
        // The sleep and a trivially satisfied waitFor come before the check, giving a late finish
        // the chance to happen first.
        Thread.sleep(1500);
        waitFor(() -> true);
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void aCouponRemovedAtTheServerClosesItsScreen() throws Exception {
        startAndSync();
        SelreTroCouponFragmentActivity screen = Robolectric.buildActivity(SelreTroCouponFragmentActivity.class,
                new Intent(app(), SelreTroCouponFragmentActivity.class).putExtra("guid", SHOES)).setup().get();
        // The sample data's coupon count drops from 3 to 2 and its timestamp moves five seconds
        // ahead so the forced load sees a change; the coupon removed must be SHOES, since its open
        // screen has to finish.
        File props = new File(data, "sample.properties");
        String text = new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8).replace("coupon.count=3", "coupon.count=2");
        Files.write(props.toPath(), text.getBytes(StandardCharsets.UTF_8));
        props.setLastModified(System.currentTimeMillis() + 5000);
        SelreTro.getInstance(null).forceLoad();
        waitFor(screen::isFinishing);
    }
}
