/*
 * Shows three section titles in a single-choice list inside a drawer and passes each chosen index
 * to the hosting activity. The index lives in mCurrentSelectedPosition, is saved in
 * onSaveInstanceState and restored in onCreate. selectItem is the one path that marks the row,
 * closes the drawer, tells the activity and refreshes the options menu. The activity must call
 * setUp after attaching the fragment before isDrawerOpen can report true or a selection can close
 * the drawer.
 */
package com.selretro.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selretro.R;

/**
 * The navigation drawer: lists the app's sections and reports the chosen one to the activity
 * through {@link NavigationDrawerCallbacks}. The first section is chosen at start.
 */
public class NavigationDrawerFragment extends Fragment {

    /** Key under which the chosen section survives a recreation. */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /** Implemented by the activity that hosts the drawer. */
    public interface NavigationDrawerCallbacks {
        /**
         * position is an index into the list built in onCreateView: 0 featured, 1 categories, 2
         * info.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationDrawerCallbacks, or this cast throws
        // ClassCastException at attach time.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // This runs before onCreateView, so the list is still null here and only the callback and
        // the menu refresh take effect. The activity hears the selection on every creation,
        // including when a rotation restores the index.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(0xFFF5F5F5);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, new String[] {
                        getString(R.string.title_featured_section),
                        getString(R.string.title_categories_section),
                        getString(R.string.title_info_section) }));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Marks the row chosen in onCreate, since selectItem could not reach the list then.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    /**
     * Binds the drawer to the layout that holds it.
     * @param fragmentId id of this fragment in the activity's layout
     * @param drawerLayout the layout that opens and closes the drawer
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // Refreshing the menu on both open and close lets the activity change its menu with the
        // drawer's state.
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied a layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Each null check lets this run at any stage of the lifecycle; a step whose view or host does
     * not exist yet is skipped.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }
}
