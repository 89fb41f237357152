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
	 * Handle an incoming coupon icon, consisting of an identifier, an arbitrary size and a series of
	 * MD5 checksums.
	 */
	void onCouponIcon(long id, int size, byte[][] hashes, InputStream stream);

	/**
	 * Handle an icon for a category with an arbitrary name
	 */
	void onCategoryIcon(long id, int size, String name, InputStream stream);

	/**
	 * Handle an incoming coupon image, consisting of an identifier, an arbitrary size and a series of
	 * MD5 checksums.
	 */
	void onCouponImage(long id, int size, byte[] hash, byte[][] hashes, InputStream stream);
}
