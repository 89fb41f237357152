/*
 * Tests the blacklist editor reached from the info section. Tapping its row downloads a
 * presentation of categories, which either starts the editor with the items and current blacklist
 * or shows an error dialog. The editor lists top categories with checkboxes, opens children in a
 * dialog, keeps edits across recreation and asks to save on back; saving sends the blacklist and
 * drops matching coupons. The main screen's controller and activity are kept in fields that the
 * opening helpers set, so each test calls one of those helpers first.
 */
package com.selretro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.AppTestBase;
import com.selretro.R;
import com.selretro.app.MainActivity;
import com.selretro.sdk.SelreTro;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BlacklistTest extends AppTestBase {
    static final String COFFEE = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    /** Info, then the blacklist row; returns the intent the download ends in. */
    private Intent openFromInfo() throws Exception {
        tapBlacklistRow();
        Intent[] next = new Intent[1];
        // A one-slot array lets the lambda keep the peeked intent, which peek leaves queued; the
        // wait also ends when the failure dialog shows, and then null is returned.
        waitFor(() -> (next[0] = shadowOf(main).peekNextStartedActivity()) != null || downloadFailedShown());
        return next[0];
    }

    private void tapBlacklistRow() throws Exception {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        waitFor(() -> SelreTro.getInstance(null).hasCoupons() && !SelreTro.getInstance(null).isLoading());
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer position 2 is the info section, and its row 1, under the Settings header, is the
        // blacklist entry.
        drawer.performItemClick(null, 2, 2);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null
                && main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(android.R.id.list) != null);
        ListView info = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(android.R.id.list);
        // More than three rows means the info adapter has its full content before the tap.
        waitFor(() -> info.getAdapter() != null && info.getAdapter().getCount() > 3);
        info.performItemClick(null, 1, 1);
    }

    private static boolean downloadFailedShown() {
        // Compares the latest dialog's message with the download error text; String.valueOf turns
        // a null message into text instead of throwing.
        return ShadowAlertDialog.getLatestAlertDialog() != null && app().getString(R.string.blacklist_download_error)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** Dialog buttons answer through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a dialog row once the rows are drawn, which sets their ticks. */
    private static void tap(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list);
        }
        list.performItemClick(null, position, position);
    }

    /**
     * Wraps a freshly built row so tests read its title and checkbox; the nested View hides
     * android.view.View inside this class, hence the full name on its field.
     */
    private static View row(ListView list, int i) {
        return new View(list.getAdapter().getView(i, null, list));
    }

    static final class View {
        final android.view.View v;

        View(android.view.View v) {
            this.v = v;
        }

        String title() {
            return ((TextView) v.findViewById(android.R.id.title)).getText().toString();
        }

        boolean ticked() {
            return ((CheckBox) v.findViewById(R.id.checkbox)).isChecked();
        }
    }

    @Test
    public void editedBlacklistIsSavedAndLeavesItsCouponsOut() throws Exception {
        Intent intent = openFromInfo();
        assertEquals(BlacklistActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BlacklistActivity> c = Robolectric.buildActivity(BlacklistActivity.class, intent).setup();
        ListView list = (ListView) c.get().findViewById(android.R.id.list);
        // Three top rows come from the downloaded presentation, and row 1 starts ticked from the
        // current blacklist.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Food & Drink", row(list, 0).title());
        assertTrue(row(list, 1).ticked());
        list.performItemClick(null, 1, 1);
        assertFalse(row(list, 1).ticked());
        // A rotation keeps the edit.
        c.recreate();
        // Recreation replaces the activity and its views, so the list is looked up again.
        list = (ListView) c.get().findViewById(android.R.id.list);
        assertFalse(row(list, 1).ticked());

        // A parent opens its children: Cancel drops a change, OK keeps it.
        list.performItemClick(null, 0, 0);
        AlertDialog children = ShadowAlertDialog.getLatestAlertDialog();
        // Row 0 has two children: the Cancel round drops the tap on child 1, the OK round keeps
        // the tap on child 0.
        assertEquals(2, children.getListView().getAdapter().getCount());
        tap(children, 1);
        click(children, AlertDialog.BUTTON_NEGATIVE);
        list.performItemClick(null, 0, 0);
        children = ShadowAlertDialog.getLatestAlertDialog();
        tap(children, 0);
        click(children, AlertDialog.BUTTON_POSITIVE);

        // Back with unsaved edits asks whether to save, and the positive button reads the yes
        // text.
        c.get().onBackPressed();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.yes), save.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(save, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> c.get().isFinishing());
        // After saving, the COFFEE coupon must be gone, the featured tag must hold one GUID and
        // the blacklist two entries.
        waitFor(() -> SelreTro.getInstance(null).couponForGUID(COFFEE) == null);
        assertEquals(1, SelreTro.getInstance(null).guidsForTag("featured").size());
        assertEquals(2, SelreTro.getInstance(null).getBlacklist().size());
    }

    @Test
    public void backWithoutSavingAndAFailedSave() throws Exception {
        Intent intent = openFromInfo();
        BlacklistActivity screen = Robolectric.buildActivity(BlacklistActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        list.performItemClick(null, 2, 2);
        // Stopping the server makes the save fail, so the screen stays open under the save error
        // dialog; a second back answered with the negative button leaves without saving.
        server.stop();
        screen.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(app().getString(R.string.blacklist_save_error)));
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDownloadEndingAfterItsScreenIsGoneShowsNothing() throws Exception {
        // AsyncTasks are captured instead of run, so the download is held until the main screen is
        // destroyed; they then run, the main looper drains, and no activity may start.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        tapBlacklistRow();
        mainScreen.pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : tasks) {
            task.run();
        }
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadShowsItsDialog() throws Exception {
        // Deleting the presentation file makes the download fail, so no intent comes back and the
        // error dialog is shown.
        new File(data, "presentation-en-us.txt").delete();
        assertNull(openFromInfo());
        assertTrue(downloadFailedShown());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void presentationLinesAndFallbacks() throws Exception {
        // The file mixes a top item, indented children, dash separator lines, a lone word without
        // a title and another top item; only food with its two children and fashion survive in the
        // parsed tree.
        Files.write(new File(data, "presentation-en-us.txt").toPath(), ("food Food & Drink\n coffee Coffee\n\tpizza Pizza\n-\n"
                + "lonely\n - \nfashion Fashion wear\n").getBytes(StandardCharsets.UTF_8));
        SelreTro.getInstance(app()).setCountryCode("NL");
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("de", "DE"));
            // The {lang} and {country} slots are filled in order: locale language with stored
            // country, fallback language with stored country, then both with the fallback country,
            // giving de/nl, en/nl, de/us, en/us here.
            List<BlacklistProcessor.Item> items = BlacklistProcessor.downloadPresentation(
                    server.url() + "/clients/app/{lang}/blacklist-{country}.txt", "en", "us");
            // Each item prints as id[title](children), with null where an item has no children.
            assertEquals("[food[Food & Drink]([coffee[Coffee](null), pizza[Pizza](null)]), fashion[Fashion wear](null)]", items.toString());
        } finally {
            Locale.setDefault(locale);
        }
        int first = server.requests.indexOf("GET /clients/app/de/blacklist-nl.txt");
        assertEquals(List.of("GET /clients/app/de/blacklist-nl.txt", "GET /clients/app/en/blacklist-nl.txt",
                "GET /clients/app/de/blacklist-us.txt", "GET /clients/app/en/blacklist-us.txt"), server.requests.subList(first, first + 4));
    }
}
