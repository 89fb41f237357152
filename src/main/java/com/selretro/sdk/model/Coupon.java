/*
 * Serializable coupon record whose fields arrive in numbered groups. field_count says how many
 * groups an instance carries, and update merges such a partial instance into a fuller one.
 */
package com.selretro.sdk.model;

import java.io.Serializable;

public class Coupon implements Serializable {
	public byte[] guid = null;
	/**
	 * Paired by index with parameterValues; replaceCouponParameters turns each name into a key of
	 * the form %c.
	 */
	public char[] parameterNames = null;
	public long end;

	public int field_count;
	public long start;
	public long modified;
	public String[] parameterValues;
	public String title;
	public String subtitle;
	public byte[] barcode;
	public int barcodeWidth;
	public String[] locationNames;
	public float[] locationLatitudes;
	public float[] locationLongitudes;
	public String[] tags;
	public String content;

	/**
	 * Update the current coupon instance (this) with data from a new coupon
	 * object
	 * 
	 * @param update
	 *            An incomplete coupon object
	 */
	public final void update(Coupon update) {
		// field_count never decreases, so a partial update keeps the groups it does not carry.
		if (update.field_count > this.field_count) this.field_count = update.field_count;

		// The guid is copied whatever the count. Each level adds one group: an update with
		// field_count 5 copies modified, the parameters, start, end and title, and leaves subtitle
		// onward unchanged. Arrays are assigned by reference, so both coupons share them.
		this.guid = update.guid;
		if (update.field_count >= 1) this.modified = update.modified;
		if (update.field_count >= 2) this.parameterNames = update.parameterNames;
		if (update.field_count >= 2) this.parameterValues = update.parameterValues;
		if (update.field_count >= 3) this.start = update.start;
		if (update.field_count >= 4) this.end = update.end;
		if (update.field_count >= 5) this.title = update.title;
		if (update.field_count >= 6) this.subtitle = update.subtitle;
		if (update.field_count >= 7) this.barcodeWidth = update.barcodeWidth;
		if (update.field_count >= 7) this.barcode = update.barcode;
		if (update.field_count >= 8) this.locationNames = update.locationNames;
		if (update.field_count >= 8) this.locationLatitudes = update.locationLatitudes;
		if (update.field_count >= 8) this.locationLongitudes = update.locationLongitudes;
		if (update.field_count >= 9) this.tags = update.tags;
		if (update.field_count >= 10) this.content = update.content;
	}
}
