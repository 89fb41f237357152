/*
 * Hosts a coupon list fragment for the intent's tag, titles the action bar from a second extra,
 * and shows an indeterminate spinner while any sender is loading. onCreate checks both extras
 * before touching the action bar and adds the subclass-built fragment only on a fresh start.
 * startedLoading and stoppedLoading share the loaders set, and onResume and onPause pair the
 * registrations.
 */
package com.selretro.client;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import java.util.HashSet;

/** Displays a list of coupons */
public abstract class CouponListFragmentActivity extends ActionBarActivity implements ProgressMonitor {
    /** Extra that will provide the tag of the listed coupons */
    public static final String EXTRA_TAG = "tag";

    /** Extra that will provide the title of the list */
    public static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.coupon_list_fragment_activity);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String tag = getIntent().getStringExtra(EXTRA_TAG);

        // Both extras are required; an empty string still passes this check.
        if ((tag == null) || (title == null)) {
            throw new RuntimeException("No tag or title specified in the intent extra far CouponListFragmentActivity");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        // Skipped when restoring state, because the fragment manager re-adds the saved fragment
        // itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, createFragment(tag))
                .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up button acts like the back button instead of opening a parent activity.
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
     * The spinner is shown only when the first sender arrives. A sender is counted once however
     * often it starts, so one stop removes it.
     */
    public void startedLoading(Object sender) {
        synchronized (loaders) {
            if (loaders.isEmpty()) {
                setSupportProgressBarIndeterminateVisibility(true);
            }
            loaders.add(sender);
        }
    }

    /**
     * Removing a sender that is not in the set changes nothing; whenever the set is empty
     * afterwards, the spinner is hidden.
     */
    public void stoppedLoading(Object sender) {
        synchronized (loaders) {
            loaders.remove(sender);
            if (loaders.isEmpty()) {
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    /** Creates the fragment for this activity */
    protected abstract CouponListFragment createFragment(String tag);
}
