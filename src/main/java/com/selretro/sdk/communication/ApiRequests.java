/*
 * Builds the request URLs and header name/value pairs for the coupon API, and serializes a
 * cache-state record table into a little-endian binary layout. URLs pass through serverUrl so one
 * system property can point every endpoint at another host. Each header helper returns a
 * two-element array, name first and value second.
 */
package com.selretro.sdk.communication;

import java.io.IOException;
import java.io.OutputStream;

public final class ApiRequests {
	/**
	 * With the system property selretro.server set (for example http://127.0.0.1:18080), a server
	 * URL points at that address instead of its own host; without it the URL stays as written.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("selretro.server");
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}
	public static final String getModifiedUrl() {
		return serverUrl("https://api1.coupon-service.example/api4/modified");
	}
	public static final String getBlacklistUrl() {
		return serverUrl("https://api1.coupon-service.example/api4/blacklist");
	}
	public static final String getContentUrl() {
		return serverUrl("https://api1.coupon-service.example/api4/content");
	}
	public static final String getRedeemUrl() {
		return serverUrl("https://api1.coupon-service.example/api4/redeem?b=");
	}
	/**
	 * Turns a locale tag written with underscores into hyphen form, so "nl_NL" is sent as "nl-NL".
	 */
	public static final String[] getAcceptLanguageHeader(String l) {
		return new String[] {"Accept-Language", l.replace('_', '-')};
	}
	public static final String[] getCouponViewWidthHeader(int w) {
		return new String[] {"X-Coupon-View-Width", Integer.toString(w)};
	}
	public static final String[] getIconHeightHeader(int h) {
		return new String[] {"X-Icon-Height", Integer.toString(h)};
	}
	public static final String[] getSendCategoriesHeader(boolean sc) {
		return new String[] {"X-Send-Categories", sc?"1":"0"};
	}
	public static final String[] getCountryCodeHeader(String ucase2Code) {
		return new String[] {"X-CountryCode", ucase2Code};
	}
	/**
	 * Writes the key count and data count as 32-bit little-endian integers, then each key's bytes
	 * followed by its length, then every data blob in order. The lengths array must have at least
	 * as many entries as keys. With no keys and no data, the output is exactly eight zero bytes.
	 */
	public static final void writeRecords(OutputStream o, byte[][] keys, long[] lengths, byte[][] data) throws IOException {
		writeInt32LE(o, keys.length);
		writeInt32LE(o, data.length);
		for (int i = 0; i < keys.length; i++) {
			o.write(keys[i]);
			writeInt32LE(o, lengths[i]);
		}
		for (int i = 0; i < data.length; i++) {
			o.write(data[i]);
		}
	}
	/**
	 * Emits the low 32 bits of r, least significant byte first: 300 becomes 0x2C, 0x01, 0x00,
	 * 0x00.
	 */
	private static final void writeInt32LE(OutputStream o, long r) throws IOException {
		o.write(((int)r)  & 0xff);
		o.write(((int)r >> 8)  & 0xff);
		o.write(((int)r >> 16)  & 0xff);
		o.write(((int)r >> 24)  & 0xff);
	}
}
