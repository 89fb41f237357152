/*
 * Hosts one coupon fragment, chosen by the intent's GUID or tags, and shows an indeterminate
 * action-bar spinner while any sender reports loading. onCreate checks the extras and adds the
 * subclass-built fragment once. onResume and onPause pair the registrations with the singletons
 * and the progress updater. startedLoading and stoppedLoading share the loaders set to decide when
 * the spinner shows.
 */
package com.selretro.client;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import java.util.HashSet;

/** Displays a coupon in a fragment */
public abstract class CouponFragmentActivity extends ActionBarActivity implements ProgressMonitor {

    /** Extra that will provide the related coupon */
    @SuppressWarnings("unused")
    public static final String EXTRA_GUID = "guid";

    /** Extra that will provide the related coupon */
    @SuppressWarnings("unused")
    public static final String EXTRA_TAGS = "tags";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.coupon_fragment_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        String guid = getIntent().getStringExtra(EXTRA_GUID);
        String[] tags = getIntent().getStringArrayExtra(EXTRA_TAGS);
        // An empty tags array counts as missing, so either a GUID or at least one tag is required.
        if ((guid == null) && ((tags == null) || (tags.length < 1))) {
            throw new RuntimeException("No guid nor tags specified in the intent extra for CouponFragmentActivity");
        }

        // When the activity is recreated, the fragment manager restores the existing fragment, so
        // adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            CouponFragment f = createFragment(guid, tags);
            // Finishes this activity once the coupon is removed.
            f.setFinishOnRemove(true);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, f)
                .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PushSingleton.getInstance().registerUser(this);
        ProgressUpdater.registerCommunicationMonitor(this);
        AlrezaSingleton.getInstance().registerUser(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PushSingleton.getInstance().unregisterUser(this);
        ProgressUpdater.unregisterCommunicationMonitor(this);
        AlrezaSingleton.getInstance().unregisterUser(this);
    }

    /**
     * The list of objects that are retrieving data
     */
    private final HashSet<Object> loaders = new HashSet<Object>();

    /**
     * The spinner turns on only for the first sender. The same sender added twice stays one entry,
     * so a single stoppedLoading clears it. E.g. A starts (spinner on), B starts, A stops (still
     * on), B stops (off).
     */
    public void startedLoading(Object sender) {
        synchronized (loaders) {
            if (loaders.isEmpty()) {
                setSupportProgressBarIndeterminateVisibility(true);
            }
            loaders.add(sender);
        }
    }

    public void stoppedLoading(Object sender) {
        synchronized (loaders) {
            loaders.remove(sender);
            if (loaders.isEmpty()) {
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }
    protected abstract CouponFragment createFragment(String guid, String[] tags);
}
