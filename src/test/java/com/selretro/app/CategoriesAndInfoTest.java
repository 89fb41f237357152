/*
 * Drives the categories and info sections of the main screen against the test server and checks
 * what they show and which activities they start. A shared helper opens the main screen, waits for
 * three categories and an idle SDK, taps a drawer entry, and returns the list inside the newly
 * shown fragment. Tests read rows by building them through the adapter and inspect the intents
 * Robolectric records. The country tests cover the picker dialog, the stored preference, the value
 * the server receives, and the order in which the SDK picks a default country.
 */
package com.selretro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.AppTestBase;
import com.selretro.R;
import com.selretro.client.CategoryFragment;
import com.selretro.sdk.SelreTro;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

public class CategoriesAndInfoTest extends AppTestBase {
    private MainActivity main;

    /**
     * Sets main as a side effect, which the later shadowOf(main) calls rely on, so each test calls
     * this first; position is the drawer index, 1 for categories and 2 for info. Waiting for three
     * categories and an idle SDK keeps the tap from racing the initial sync.
     */
    private ListView section(int position) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> SelreTro.getInstance(null).categories().size() == 3 && !SelreTro.getInstance(null).isLoading());
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, position, position);
        // The container must hold a fragment with a built view that is no longer the featured
        // coupon list; otherwise the swap has not happened yet and the lookup below would search
        // the old screen.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null
                && main.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null
                && !(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelreTroCouponListFragment));
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(android.R.id.list);
    }

    /**
     * Builds a fresh row with no recycled view, so the text reflects the adapter's current data
     * rather than whatever is drawn on screen.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesWithCouponsOpenTheirList() throws Exception {
        ListView list = section(1);
        // Three categories are synced but only two rows are expected, so the section leaves one
        // category out.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Food & Drink", text(list, 0, R.id.titleView));
        // The count view of the first category reads 2, matching the two coupons the opened list
        // waits for below.
        assertEquals("2", text(list, 0, R.id.categoryCount));
        assertEquals("Fashion", text(list, 1, R.id.titleView));
        // The row image arrives asynchronously, so the drawable is polled for instead of asserted
        // at once.
        waitFor(() -> ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.imageview)).getDrawable() != null);

        list.performItemClick(null, 0, 0);
        // getNextStartedActivity removes the intent the tap started; building the activity from it
        // shows the tapped category's title and its coupons.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SelreTroCouponListFragmentActivity food = Robolectric.buildActivity(SelreTroCouponListFragmentActivity.class, intent).setup().get();
        assertEquals("Food & Drink", food.getSupportActionBar().getTitle().toString());
        ListView coupons = ((SelreTroCouponListFragment) food.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        waitFor(() -> coupons.getAdapter().getCount() == 2);
    }

    @Test
    public void infoRowsOpenTheirLinksAndHeadersDoNothing() throws Exception {
        ListView list = section(2);
        // Seven rows: the headers Settings and Information, each followed by its entries, with the
        // country row showing the current code US.
        String[] rows = {"Settings", "Choose what you want to see", "Country: US", "Information", "Advertise with us", "Privacy policy", "Terms of use"};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(list, i, android.R.id.text1));
        }
        // Positions 0 and 3 are the two headers; tapping them must start nothing, so the
        // started-activity queue stays empty.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 3, 3);
        assertNull(shadowOf(main).getNextStartedActivity());
        String[] urls = {"advertise", "privacy", "eula"};
        // Rows 4, 5 and 6 map in order onto the three page paths, each opened as an ACTION_VIEW
        // intent.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, 4 + i, 4 + i);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://www.coupon-service.example/" + urls[i], view.getDataString());
        }
    }

    @Test
    public void aChosenCountryIsStoredShownSentAndReloads() throws Exception {
        ListView list = section(2);
        list.performItemClick(null, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView countries = dialog.getListView();
        int us = -1, germany = -1;
        // One pass records where United States and Germany sit and checks that each name sorts at
        // or after its predecessor ignoring case, so the list is alphabetical.
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            String name = countries.getAdapter().getItem(i).toString();
            us = name.equals("United States") ? i : us;
            germany = name.equals("Germany") ? i : germany;
            if (i > 0) {
                assertTrue(countries.getAdapter().getItem(i - 1).toString().compareToIgnoreCase(name) <= 0);
            }
        }
        // The current country US is the pre-checked row, and the negative button then closes the
        // dialog without changing it.
        assertEquals(us, countries.getCheckedItemPosition());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("US", SelreTro.getInstance(null).getCountryCode());

        list.performItemClick(null, 2, 2);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Counting requests before the choice lets the wait below see a new request sent after the
        // change.
        int before = server.requests.size();
        // A chosen row applies at once: the SDK code, the list's country row and, after a reload,
        // the country the server received.
        shadowOf(dialog).clickOnItem(germany);
        assertEquals("DE", SelreTro.getInstance(null).getCountryCode());
        assertEquals("Country: DE", text(list, 2, android.R.id.text1));
        waitFor(() -> "DE".equals(server.country) && server.requests.size() > before);
        // The choice is persisted under the key country in the SelreTroPrefs preferences.
        assertEquals("DE", app().getSharedPreferences("SelreTroPrefs", Context.MODE_PRIVATE).getString("country", null));
    }

    @Test
    public void defaultCountryComesFromSimThenNetworkThenLocaleThenFallback() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        Locale locale = Locale.getDefault();
        try {
            shadowOf(tm).setSimCountryIso("nl");
            shadowOf(tm).setNetworkCountryIso("be");
            assertEquals("NL", SelreTro.findDefaultCountry(app(), "xx"));
            shadowOf(tm).setSimCountryIso("");
            assertEquals("BE", SelreTro.findDefaultCountry(app(), "xx"));
            shadowOf(tm).setNetworkCountryIso("");
            Locale.setDefault(Locale.GERMANY);
            assertEquals("DE", SelreTro.findDefaultCountry(app(), "xx"));
            // A language-only locale has no country, so the fallback xx comes back as XX.
            Locale.setDefault(new Locale("de"));
            assertEquals("XX", SelreTro.findDefaultCountry(app(), "xx"));
            assertNull(SelreTro.findDefaultCountry(app(), null));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
