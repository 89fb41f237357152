/*
 * Starts the main screen and checks its navigation. Once the SDK singleton reports coupons, the
 * container holds the coupon list titled Featured. The drawer has three entries, and clicking
 * positions 1 and 2 swaps the container to the category and info fragments and retitles the action
 * bar to match.
 */
package com.selretro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.selretro.AppTestBase;
import com.selretro.R;
import com.selretro.client.CategoryFragment;
import com.selretro.sdk.SelreTro;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {
    @Test
    public void startShowsFeaturedAndDrawerSwitchesSections() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> SelreTro.getInstance(null).hasCoupons());
        assertEquals("Featured", a.getSupportActionBar().getTitle().toString());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelreTroCouponListFragment);

        ListView drawer = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("Info", drawer.getAdapter().getItem(2));
        // performItemClick with a null view passes only position and id, and the fragment swap is
        // asynchronous, so it is checked through waitFor before reading the title.
        drawer.performItemClick(null, 1, 1);
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CategoryFragment);
        assertEquals("Categories", a.getSupportActionBar().getTitle().toString());
        drawer.performItemClick(null, 2, 2);
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
        assertEquals("Info", a.getSupportActionBar().getTitle().toString());
    }
}
