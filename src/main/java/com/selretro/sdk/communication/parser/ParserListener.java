package com.selretro.sdk.communication.parser;

import com.selretro.sdk.model.Category;
import com.selretro.sdk.model.Coupon;
import com.selretro.sdk.model.CouponInfo;

/**
 * Callback interface for the coupon parser.
 * The parser will call the call backs every time a element has been parsed
 */
public interface ParserListener {

	/**
	 * Handle an incoming coupon.
	 */
	void onCoupon(Coupon coupon);

	/**
	 * Handle the absolute base url for fetching images.
	 */
	void onBaseUrl(String baseUrl);

	/**
	 * Handle the parsed categories.
	 */
	void onCategories(Category[] categories);

	/**
	 * Handle the coupon infos.
	 */
	void onCouponInfos(CouponInfo[] couponInfos);

	/**
	 * Handle the image md5's to download
	 */
	void onImages(byte[][] byteHashes);
}
