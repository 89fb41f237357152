/*
 * Hosts a navigation drawer and swaps one of three content fragments into the container by drawer
 * position, creating each on first use and reusing it afterwards. onCreate configures and starts
 * the SDK from string resources before wiring up the drawer. While resumed, it registers itself
 * with several singletons and as the communication monitor. As that monitor, it shows the
 * indeterminate progress spinner as long as at least one sender has reported loading and not yet
 * stopped.
 */
package com.selretro.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.Window;

import com.selretro.R;
import com.selretro.client.CategoryFragment;
import com.selretro.client.AlrezaSingleton;
import com.selretro.client.ProgressMonitor;
import com.selretro.client.ProgressUpdater;
import com.selretro.client.PushSingleton;
import com.selretro.sdk.SelreTro;

import java.util.HashSet;

public class MainActivity extends ActionBarActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, ProgressMonitor {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

    /**
     * Senders currently loading. Being a set, it ignores repeated starts, so a single stop clears
     * a sender however many starts it reported. Every access is synchronized on the set itself.
     */
    private final HashSet<Object> loaders = new HashSet<>();

    private Fragment couponList, categoryList, info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		mTitle = "";
		setContentView(R.layout.activity_main);
		// Boolean.valueOf yields true only for "true" in any case. This setting is applied before
		// startWithKey starts the SDK.
		SelreTro.getInstance(this).setFetchCategories(Boolean.valueOf(getString(R.string.fetch_categories)));
		SelreTro.getInstance(this).startWithKey(getString(R.string.app_key));
        SelreTro.getInstance(this).startLocationUpdates(this);
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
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

    @Override
	public void onNavigationDrawerItemSelected(int position) {
        Fragment f;
		// Sections are cached in fields, so returning to a section shows the same fragment
		// instance. mTitle changes only for the three known positions.
		switch(position) {
        case 0:
			if(couponList == null) {
                couponList = SelreTroCouponListFragment.newInstance(SelreTro.FEATURED_TAG);
            }
            mTitle = getString(R.string.title_featured_section);
            f = couponList;
            break;

        case 1:
            if(categoryList == null) {
                categoryList = CategoryFragment.newInstance();
            }
			mTitle = getString(R.string.title_categories_section);
            f = categoryList;
            break;
			
		case 2:
            if(info == null) {
                info = InfoFragment.newInstance();
            }
			mTitle = getString(R.string.title_info_section);
            f = info;
            break;
        default:
            f = null;
			break;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, f)
				.commit();
	}

	/**
	 * Called from onCreateOptionsMenu while the drawer is closed, so the bar shows the title of
	 * the last selected section.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void startedLoading(Object sender) {
        synchronized(loaders) {
            // The spinner is switched on only when the set goes from empty to non-empty, and off
            // only when the last sender leaves.
            if(loaders.isEmpty()) {
                setSupportProgressBarIndeterminateVisibility(true);
            }
            loaders.add(sender);
        }
    }

    @Override
    public void stoppedLoading(Object sender) {
        synchronized(loaders) {
            loaders.remove(sender);
            if(loaders.isEmpty()) {
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }
}
