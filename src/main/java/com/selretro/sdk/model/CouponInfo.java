/*
 * Immutable coupon summary; CouponStorage reads only its guid.
 */
package com.selretro.sdk.model;

public class CouponInfo {
	public final int crc;
	public final byte[] guid;
	public final int size;

	public CouponInfo(byte[] guid, int size, int crc) {
		this.guid = guid;
		this.size = size;
		this.crc = crc;
	}
}
