/*
 * Supplies this app's coupon fragment to the generic coupon activity, passing the guid and tags
 * straight to newInstance.
 */
package com.selretro.app;

import com.selretro.client.CouponFragment;
import com.selretro.client.CouponFragmentActivity;

public class SelreTroCouponFragmentActivity extends CouponFragmentActivity {

    @Override
    protected CouponFragment createFragment(String guid, String[] tags) {
        return SelreTroCouponFragment.newInstance(guid, tags);
    }


}
