/*
 * Configures the generic coupon fragment with this app's layout, menu, location and share
 * resources. It also registers itself as the fragment's opener, so a link to another coupon or tag
 * opens a new coupon activity.
 */
package com.selretro.app;

import android.content.Intent;
import android.os.Bundle;

import com.selretro.R;
import com.selretro.client.CouponFragment;
import com.selretro.client.CouponFragmentActivity;

public class SelreTroCouponFragment extends CouponFragment implements CouponFragment.Opener {

    /**
     * The guid and tags are stored only when present, so an absent argument is an absent key in
     * the bundle.
     */
    public static SelreTroCouponFragment newInstance(String guid, String... tags) {
        SelreTroCouponFragment fgt = new SelreTroCouponFragment();
        Bundle b = new Bundle();
        if(guid != null) {
            b.putString(ARG_GUID, guid);
        }
        if(tags != null && tags.length > 0) {
            b.putStringArray(ARG_TAGS, tags);
        }
        fgt.setArguments(b);
        return fgt;
    }

	public SelreTroCouponFragment() {
		setResources(R.layout.fragment_coupon, R.id.webView);
		setMenuResource(R.menu.coupon);
		setLocationResource(R.id.action_location, R.id.action_showmap);
        setShare(R.id.action_share, R.string.share_message);
		setDeferReload(true);
        setOpener(this);
	}

    @Override
    public boolean openGUID(String guid) {
        Intent i = new Intent(getActivity(), SelreTroCouponFragmentActivity.class);
        i.putExtra(CouponFragmentActivity.EXTRA_GUID, guid);
        startActivity(i);
        return true;
    }

    @Override
    public boolean openTag(String tag) {
        // A single tag is wrapped in a one-element array, the form the tags extra uses.
        Intent i = new Intent(getActivity(), SelreTroCouponFragmentActivity.class);
        i.putExtra(CouponFragmentActivity.EXTRA_TAGS, new String[] {tag});
        startActivity(i);
        return true;
    }
}
