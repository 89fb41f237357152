/*
 * Supplies this app's coupon list fragment to the generic list activity for the given tag.
 */
package com.selretro.app;

import com.selretro.client.CouponListFragment;
import com.selretro.client.CouponListFragmentActivity;

public class SelreTroCouponListFragmentActivity extends CouponListFragmentActivity {

    @Override
    protected CouponListFragment createFragment(String tag) {
        return SelreTroCouponListFragment.newInstance(tag);
    }
}
