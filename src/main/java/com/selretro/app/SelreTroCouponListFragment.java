/*
 * Binds the generic coupon list to this app's list and row layouts. It adds an options menu whose
 * items change the sort order, and opens a selected coupon in this app's coupon activity by its
 * guid.
 */
package com.selretro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selretro.R;
import com.selretro.client.CouponFragmentActivity;
import com.selretro.client.CouponListFragment;

public class SelreTroCouponListFragment extends CouponListFragment {

    public static SelreTroCouponListFragment newInstance(String tag) {
        SelreTroCouponListFragment fgt = new SelreTroCouponListFragment();
        Bundle b = new Bundle();
        // The tag is stored even when null, unlike the coupon fragment's optional arguments.
        b.putString(ARG_TAG, tag);
        fgt.setArguments(b);
        return fgt;
    }


    public SelreTroCouponListFragment() {
		// We must set these resources any time using this class.
		setListView(R.layout.couponlist);
		setLayoutResources(R.layout.couponrow, R.id.titleView, R.id.subtitleView,
				R.id.distance, R.id.imageview);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three sort items are handled here and reported as consumed; any other item goes to
        // the superclass, whose answer is returned.
        boolean result = true;
        int id = item.getItemId();
        if(id == R.id.action_sort_date) {
            setSortOrder(SortOrder.DATE);
        } else if(id == R.id.action_sort_title) {
            setSortOrder(SortOrder.TITLE);
        } else if(id == R.id.action_sort_distance) {
            setSortOrder(SortOrder.DISTANCE);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This app's menu is inflated before the superclass adds to the same menu.
        inflater.inflate(R.menu.couponlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void openCoupon(String guid) {
        // Only the guid is passed, so the coupon activity receives no tags from the list.
        Intent couponIntent = new Intent(getActivity(), SelreTroCouponFragmentActivity.class);
        couponIntent.putExtra(CouponFragmentActivity.EXTRA_GUID, guid);
        getActivity().startActivity(couponIntent);
    }
}
