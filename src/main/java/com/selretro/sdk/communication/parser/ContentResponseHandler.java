package com.selretro.sdk.communication.parser;

import java.io.InputStream;

public interface ContentResponseHandler {

	/**
	 * Announces the expected number of coupon icons.
	 */
	void onCouponIconCount(int count);

	/**
	 * Announces the expected number of category icons.
	 */
	void onCategoryIconCount(int count);

	/**
	 * Announces the expected number of coupon images.
	 */
	void onCouponImageCount(int count);

	/**
	 * Handle an incoming coupon icon, consisting of its byte length, an arbitrary size and the GUIDs
	 * of the coupons that show it.
	 */
	void onCouponIcon(long length, int size, byte[][] guids, InputStream stream);

	/**
	 * Handle an icon for a category with an arbitrary name
	 */
	void onCategoryIcon(long length, int size, String name, InputStream stream);

	/**
	 * Handle an incoming coupon image, consisting of its byte length, an arbitrary size, its MD5
	 * checksum and the GUIDs of the coupons that show it.
	 */
	void onCouponImage(long length, int size, byte[] hash, byte[][] guids, InputStream stream);
}
