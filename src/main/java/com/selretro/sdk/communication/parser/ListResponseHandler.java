package com.selretro.sdk.communication.parser;

import com.selretro.sdk.model.Coupon;

public interface ListResponseHandler extends ParserListener {

	/**
	 * Handle a series of coupons received from the parser's communication thread.
	 *
	 * @param coupons Reference to the internal coupon buffer.
	 * @param start Index of first coupon to handle.
	 * @param count Number of coupons to handle.
	 */
	public void deliverCoupons(
		final Coupon[] coupons,
		final int start,
		final int count
	);
}
