/*
 * Feeds GPS fixes into the running app through Robolectric's shadow LocationManager. It checks
 * that the SDK keeps the last fix, that the coupon list shows distances, that listeners are
 * removed while the screen is paused and added again on resume, and that a tracker stopped right
 * after start leaves no listener. Separate tests check the SDK's distance helpers and
 * DistanceUtil's two formulas.
 */
package com.selretro.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.AppTestBase;
import com.selretro.R;
import com.selretro.app.MainActivity;
import com.selretro.app.SelreTroCouponListFragment;
import com.selretro.sdk.SelreTro;
import com.selretro.sdk.model.Coupon;
import com.selretro.sdk.util.DistanceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

public class LocationTest extends AppTestBase {
    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current time.
     */
    static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void updatesReachTheSdkAndTheListUntilAllScreensPause() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        SelreTro s = SelreTro.getInstance(null);
        waitFor(() -> s.couponIconForGUID("7c9e6679-7425-40de-944b-e07fc1f90ae7") != null);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(at(52.37, 4.89));
        waitFor(() -> s.getLastLocation() != null);
        ListView list = ((SelreTroCouponListFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // Pizzeria Roma (52.36, 4.88) is 1.3 km away.
        waitFor(() -> list.getAdapter().getCount() == 2);
        String distances = "";
        for (int i = 0; i < 2; i++) {
            // The distance text of both rows is joined, so the check does not depend on the order
            // of the rows.
            distances += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.distance)).getText() + " ";
        }
        assertTrue(distances, distances.contains("1.3km"));

        screen.pause();
        waitFor(() -> shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // This fix arrives while the screen is paused, so the last location must stay at 52.37.
        shadowOf(lm).simulateLocation(at(50, 4));
        waitFor(() -> true);
        assertEquals(52.37, s.getLastLocation().getLatitude(), 1e-6);
        screen.resume();
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).simulateLocation(at(50, 4));
        waitFor(() -> s.getLastLocation().getLatitude() == 50);

        // Stopped while still connecting: no updates follow.
        Field tracker = SelreTro.class.getDeclaredField("location");
        tracker.setAccessible(true);
        LocationTracker t = (LocationTracker) tracker.get(s);
        // start followed at once by stop, while the tracker is still connecting, must end with no
        // listener registered.
        t.stop();
        t.start(screen.get());
        t.stop();
        waitFor(() -> true);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void distancesNeedALocationAndHotspots() throws Exception {
        SelreTro s = SelreTro.getInstance(app());
        Coupon c = new Coupon();
        c.locationLatitudes = new float[] {52.36f, 52.3731f};
        c.locationLongitudes = new float[] {4.88f, 4.8922f};
        c.locationNames = new String[] {"Roma", "Central"};
        // Without any location, the distance is NaN and there is no nearest hotspot.
        assertTrue(Float.isNaN(s.distanceToCoupon(c)));
        assertNull(s.nearestLocationToCoupon(c));

        Field last = LocationTracker.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        Field tracker = SelreTro.class.getDeclaredField("location");
        tracker.setAccessible(true);
        // The private lastLocation field is set directly, so the result does not depend on live
        // updates.
        last.set(tracker.get(s), at(52.3731, 4.8922));
        Location nearest = s.nearestLocationToCoupon(c);
        // The nearest hotspot is returned as a Location whose extras carry its name under "name".
        assertEquals("Central", nearest.getExtras().getString("name"));
        assertEquals(0f, s.distanceToCoupon(c), 0.001f);
        // With a location known, a coupon that has no hotspots gives +Infinity rather than the NaN
        // returned when no location is known.
        assertEquals(Float.POSITIVE_INFINITY, s.distanceToCoupon(new Coupon()), 0f);
        c.locationLatitudes = new float[0];
        assertNull(s.nearestLocationToCoupon(c));
    }

    @Test
    public void fastAndAccurateDistancesAgreeFarApart() {
        // Both figures fit a sphere of radius 6371 km: one degree is 2π × 6,371,000 / 360 ≈
        // 111,195 m, and half the equator is π × 6,371,000 ≈ 20,015,087 m.
        assertEquals(111195, DistanceUtil.distanceInMetersAccurate(0, 0, 1, 0), 1);
        assertEquals(111195, DistanceUtil.distanceInMetersFast(0, 0, 1, 0), 1);
        assertEquals(0, DistanceUtil.distanceInMetersAccurate(52.37f, 4.89f, 52.37f, 4.89f), 0);
        assertEquals(20015087, DistanceUtil.distanceInMetersAccurate(0, 0, 0, 180), 1);
    }
}
