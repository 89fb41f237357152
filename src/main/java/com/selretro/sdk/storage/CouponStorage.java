/*
 * Holds the SDK's coupon and category data: a map of coupons keyed by lowercase dashed GUID
 * string, a category list, and files in a private app directory (coupon HTML, barcode PNGs, coupon
 * icons, category icons and hash-named images). As a parser handler it receives response data
 * through the on* callbacks and deliverCoupons, merges it into this state, persists the map and
 * list to cache.bin with Java serialization, and announces changes through the SDK's broadcast
 * manager. writeCacheState reports what is cached, and onCouponInfos and onImages then drop
 * coupons and image files missing from the received lists.
 */
package com.selretro.sdk.storage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selretro.sdk.SelreTro;
import com.selretro.sdk.communication.ApiRequests;
import com.selretro.sdk.communication.parser.ListResponseHandler;
import com.selretro.sdk.communication.parser.ContentResponseHandler;
import com.selretro.sdk.model.Category;
import com.selretro.sdk.model.Coupon;
import com.selretro.sdk.model.CouponInfo;
import com.selretro.sdk.util.StreamArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CouponStorage implements ListResponseHandler,
		ContentResponseHandler {
	/**
	 * Matches the hash-named files onCouponImage writes: 32 characters with no dash or dot, which
	 * leaves out GUID-named files (they contain dashes) and any file with an extension.
	 */
	private static final FilenameFilter imageFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.length() == 32 && filename.indexOf('-') < 0
					&& filename.indexOf('.') < 0;
		}
	};
	/**
	 * Matches names of the form cat-NNN.png from the cat-%03d.png pattern; the length of 11 allows
	 * only three-digit indexes.
	 */
	private static final FilenameFilter categoryIconFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.length() == 11 && filename.charAt(3) == '-'
					&& filename.startsWith("cat-") && filename.endsWith(".png");
		}
	};

	/**
	 * Set by onBaseUrl; null before that and after clearImageUrl.
	 */
	private String imageUrl;
	/**
	 * Keyed by toGuidString of each coupon's guid; also the lock for scans and merges.
	 */
	private final HashMap<String, Coupon> coupons = new HashMap<String, Coupon>();
	private final ArrayList<Category> categories = new ArrayList<Category>();
	/**
	 * Private directory apvdata, holding cache.bin and every file this class writes.
	 */
	private final File cacheDir;
	/**
	 * ARGB colours for createBarcode: opaque black on opaque white until setBarcodeColors.
	 */
	private int barcodeForeground = 0xFF000000;
	private int barcodeBackground = 0xFFFFFFFF;
	private final SelreTro selreTro;

	public CouponStorage(Context context, SelreTro selreTro) {
		this.cacheDir = context.getDir("apvdata", Context.MODE_PRIVATE);
		this.selreTro = selreTro;

		File cacheFile = new File(this.cacheDir, "cache.bin");
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					cacheFile));
			// Reads the coupon map, then the category list, the order saveCache writes them in.
			Object couponCache = in.readObject();
			if (couponCache instanceof Map<?, ?>) {
				coupons.putAll((Map<? extends String, ? extends Coupon>) couponCache);
			}

			Object categoryCache = in.readObject();
			if (categoryCache instanceof List<?>) {
				categories.addAll((List<? extends Category>) categoryCache);
			}
			in.close();
		} catch (Exception ex) {
			// Any failure, including a missing file, deletes cache.bin; whatever was read before
			// the failure stays loaded.
			cacheFile.delete();
		}
	}

	/**
	 * Reads the <guid>-icon.png that onCouponIcon writes; decodeFile returns null for a missing or
	 * undecodable file.
	 */
	public Bitmap loadCouponIcon(String guidString) {
		String filename = String.format(Locale.US, "%s%s", guidString,
				"-icon.png");
		File couponImage = new File(cacheDir, filename);

		return BitmapFactory.decodeFile(couponImage.getAbsolutePath());
	}

	/**
	 * Scans every coupon under the map lock and returns the GUID strings whose tags contain tag by
	 * equals.
	 */
	public Collection<String> findGuidsByTag(String tag) {
		ArrayList<String> result = new ArrayList<String>();
		synchronized (coupons) {
			for (Coupon coupon : coupons.values()) {
				if (Arrays.asList(coupon.tags).contains(tag)) {
					result.add(toGuidString(coupon.guid));
				}
			}
		}
		return result;
	}

	/**
	 * Returns a copy, so the substitution below leaves the stored title and subtitle unchanged.
	 */
	public Coupon getCoupon(String guid) {
		Coupon coupon = coupons.get(guid);
		if (coupon == null)
			return null;

		Coupon couponCopy = new Coupon();
		// The fresh copy starts at field_count 0, so update raises it to the stored count and
		// copies every group the stored coupon holds.
		couponCopy.update(coupon);

		couponCopy.title = replaceCouponParameters(couponCopy.title,
				couponCopy);
		couponCopy.subtitle = replaceCouponParameters(couponCopy.subtitle,
				couponCopy);

		return couponCopy;
	}

	/**
	 * Substitutes parameters in the stored coupon's content; an unknown guid gives null.
	 */
	public String getCouponContent(String guid) {
		Coupon coupon = coupons.get(guid);
		return coupon == null ? null : replaceCouponParameters(coupon.content,
				coupon);
	}

	/**
	 * Returns the live list, which onCategories clears and refills; icon file positions refer to
	 * it.
	 */
	public List<Category> getCategories() {
		return categories;
	}

	public Bitmap loadCategoryIcon(Category category) {
		// indexOf uses equals, which Category does not override, so only an instance from this
		// list is found; its position picks the cat-NNN.png file.
		int index = categories.indexOf(category);
		if (index < 0)
			return null;
		File categoryImage = new File(cacheDir, String.format(Locale.US,
				"cat-%03d.png", index));

		return BitmapFactory.decodeFile(categoryImage.getAbsolutePath());
	}

	public boolean hasCoupons() {
		return !coupons.isEmpty();
	}

	/**
	 * Writes the map, then the list, each under its own lock, in the order the constructor reads;
	 * on any failure the partial file is deleted, so the next construction starts empty.
	 */
	private void saveCache() {
		File cacheFile = new File(this.cacheDir, "cache.bin");
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(cacheFile));
			synchronized (coupons) {
				out.writeObject(coupons);
			}
			synchronized (categories) {
				out.writeObject(categories);
			}
			out.close();
		} catch (Exception ex) {
			cacheFile.delete();
		}
	}

	/**
	 * Returns the cache directory as a file URI string, under which the <guid>.html and <guid>.png
	 * files lie; the result is the same for every guidString.
	 */
	public String getCacheDirUri(String guidString) {
		return cacheDir.toURI().toASCIIString();
	}

	private void broadcastCategoriesUpdated() {
		selreTro.getBroadcastManager().sendBroadcast(
				new Intent(SelreTro.CATEGORY_LIST_UPDATED));
	}

	private void broadcastCouponsUpdated() {
		selreTro.getBroadcastManager().sendBroadcast(
				new Intent(SelreTro.COUPON_LIST_UPDATED));
	}

	private void broadcastCouponUpdated(String guidString) {
		Intent intent = new Intent(SelreTro.COUPON_UPDATED);
		intent.putExtra(SelreTro.COUPON_UPDATED_GUID, guidString);
		selreTro.getBroadcastManager().sendBroadcast(intent);
	}

	/**
	 * Writes each coupon's guid and modified time, plus the ids of hash-named image files, through
	 * ApiRequests.writeRecords.
	 */
	public void writeCacheState(OutputStream out) throws IOException {
		byte[][] dbGuids;
		long[] dbModified;
		synchronized (coupons) {
			// Parallel arrays filled under the lock, so dbGuids[i] and dbModified[i] describe one
			// coupon.
			dbGuids = new byte[coupons.size()][];
			dbModified = new long[dbGuids.length];

			int index = 0;
			for (Coupon coupon : coupons.values()) {
				dbGuids[index] = coupon.guid;
				dbModified[index] = coupon.modified;
				index++;
			}
		}
		String[] imageFiles = cacheDir.list(imageFileFilter);
		byte[][] images = new byte[imageFiles.length][];
		for (int i = 0; i < images.length; i++) {
			// Turns each file name back into the bytes onCouponImage formatted it from.
			images[i] = StreamArrayUtil.hexToArray(imageFiles[i]);
		}

		ApiRequests.writeRecords(out, dbGuids, dbModified, images);
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void clearImageUrl() {
		this.imageUrl = null;
	}

	@Override
	public void onCouponInfos(final CouponInfo[] couponInfos) {
		Log.d("SelreTroStorage", "Parsed coupon info: " + couponInfos.length);
		HashSet<String> couponSet = new HashSet<String>(couponInfos.length);
		for (CouponInfo info : couponInfos) {
			couponSet.add(toGuidString(info.guid));
		}
		boolean removed;
		synchronized (coupons) {
			// retainAll returns true only when something was removed, so saving and the list
			// broadcast happen only on a change.
			removed = coupons.keySet().retainAll(couponSet);
		}
		if (removed) {
			Log.d("SelreTroStorage", "Coupons removed");
			saveCache();
			broadcastCouponsUpdated();
		}
	}

	@Override
	public void onImages(byte[][] imageIds) {
		Log.d("SelreTroStorage", "Parsed image ids: " + imageIds.length);
		HashSet<String> imageSet = new HashSet<String>(imageIds.length);
		for (byte[] hash : imageIds) {
			imageSet.add(StreamArrayUtil.arrayToHex(hash));
		}
		// Deletes each hash-named file whose name is not in the received id list; HTML, barcode,
		// icon and category files do not match the filter and stay.
		File[] cachedFiles = cacheDir.listFiles(imageFileFilter);
		for (File file : cachedFiles) {
			if (!imageSet.contains(file.getName())) {
				file.delete();
			}
		}
	}

	@Override
	public void onBaseUrl(String url) {
		Log.d("SelreTroStorage", "Parsed image url: " + url);
		this.imageUrl = url;
	}

	@Override
	public void onCategories(Category[] parsedCategories) {
		Log.d("SelreTroStorage",
				"Parsed categories: " + parsedCategories.length);
		synchronized (categories) {
			categories.clear();
			categories.addAll(Arrays.asList(parsedCategories));
		}
		broadcastCategoriesUpdated();
	}

	@Override
	public void onCoupon(Coupon coupon) {
	}

	@Override
	public void deliverCoupons(Coupon[] parsedCoupons, int offset, int count) {
		HashSet<String> updatedCoupons = new HashSet<String>();
		boolean newCoupons = false;

		Log.d("SelreTroStorage", "Parsed coupons: " + count);
		for (int index = offset; index < offset + count; index++) {
			Coupon coupon = parsedCoupons[index];
			String guid = toGuidString(coupon.guid);
			synchronized (coupons) {
				Coupon existing = coupons.get(guid);
				// A new GUID stores the parsed object itself; a known one merges into the stored
				// coupon, which is then used below so the files reflect the merged data.
				if (existing == null) {
					coupons.put(guid, coupon);
					newCoupons = true;
				} else {
					existing.update(coupon);
					// An update with field_count 0 carries only the guid and gets no per-coupon
					// broadcast.
					if (coupon.field_count >= 1) {
						updatedCoupons.add(guid);
					}
					coupon = existing;
				}
			}

			// Writes the content as UTF-8 to <guid>.html; a write error is logged and the loop
			// goes on to the barcode.
			try {
				File couponFile = new File(cacheDir, String.format(Locale.US,
						"%s%s", guid, ".html"));
				FileOutputStream out = new FileOutputStream(couponFile);
				out.write(coupon.content.getBytes("UTF-8"));
				out.close();
			} catch (IOException ex) {
				Log.e("SelreTroStorage", "Couldn't save coupon: " + guid, ex);
			}

			// Renders with the current colours into <guid>.png, the file loadBarcodeBytes reads; a
			// failed compress deletes the file.
			try {
				Bitmap barcode = createBarcode(coupon);
				File barcodeFile = new File(cacheDir, String.format(Locale.US,
						"%s%s", guid, ".png"));
				FileOutputStream out = new FileOutputStream(barcodeFile);
				boolean saved = barcode.compress(Bitmap.CompressFormat.PNG, 100,
						out);
				out.close();
				if (!saved) {
					barcodeFile.delete();
					Log.e("SelreTroStorage", "Couldn't compress the barcode");
				}
			} catch (IOException ex) {
				Log.e("SelreTroStorage", "Couldn't save barcode: " + guid, ex);
			}
		}
		// Saves once after the whole batch, not per coupon.
		saveCache();
		// The list broadcast comes first, then one COUPON_UPDATED per merged coupon; newly added
		// coupons get only the list broadcast.
		if (newCoupons || !updatedCoupons.isEmpty()) {
			broadcastCouponsUpdated();
			for (String guid : updatedCoupons) {
				broadcastCouponUpdated(guid);
			}
		}
	}

	@Override
	public void onCouponIconCount(int count) {
	}

	@Override
	public void onCategoryIconCount(int count) {
	}

	@Override
	public void onCouponImageCount(int count) {
	}

	@Override
	public void onCouponIcon(long length, int contentType,
			byte[][] guids, InputStream inputStream) {
		Log.d("SelreTroStorage", "Coupon icon");
		byte[] imageData;
		try {
			// One icon is read fully into memory, then written to <guid>-icon.png for every guid
			// sharing it.
			imageData = readBytes(inputStream, length);
		} catch (IOException ex) {
			imageData = null;
		}
		// A bad length, an early end of stream or a read error writes no files and sends no
		// broadcast.
		if (imageData == null) {
			Log.e("SelreTroStorage", "Couldn't read icon");
			return;
		}
		for (byte[] guid : guids) {
			String filename = String.format(Locale.US, "%s%s",
					toGuidString(guid), "-icon.png");
			File couponImage = new File(cacheDir, filename);
			try {
				Log.d("SelreTroStorage",
						"Writing icon: " + couponImage.getAbsolutePath());
				FileOutputStream out = new FileOutputStream(couponImage);
				out.write(imageData);
				out.close();
			} catch (IOException ex) {
				Log.e("SelreTroStorage",
						"Error writing icon: " + couponImage.getAbsolutePath(),
						ex);
			}
		}
		broadcastCouponsUpdated();
	}

	@Override
	public void onCategoryIcon(long length, int contentType,
			String tag, InputStream data) {
		Log.d("SelreTroStorage", "Category icon");
		// The icon's file name uses the category's position in the list, so it matches
		// loadCategoryIcon only while the list keeps its order; an unknown tag writes nothing and
		// sends no broadcast.
		int index = -1;
		synchronized (categories) {
			int position = 0;
			for (Category category : categories) {
				if (category.tag.equals(tag)) {
					index = position;
					break;
				}
				++position;
			}
		}
		if (index < 0) {
			return;
		}
		Log.d("SelreTroStorage", "Category image");
		File categoryImage = new File(cacheDir, String.format(Locale.US,
				"cat-%03d.png", index));
		try {
			Log.d("SelreTroStorage",
					"Writing image: " + categoryImage.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(categoryImage);
			StreamArrayUtil.copy(data, out);
			out.close();
		} catch (IOException ex) {
			Log.e("SelreTroStorage",
					"Error writing image: " + categoryImage.getAbsolutePath(),
					ex);
		}
		broadcastCategoriesUpdated();
	}

	@Override
	public void onCouponImage(long length, int contentType,
			byte[] hash, byte[][] guids, InputStream data) {
		Log.d("SelreTroStorage", "Coupon image");
		// The name has no extension, so imageFileFilter lists the file and onImages may delete it.
		String filename = StreamArrayUtil.arrayToHex(hash);
		File couponImage = new File(cacheDir, filename);
		try {
			Log.d("SelreTroStorage",
					"Writing image: " + couponImage.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(couponImage);
			StreamArrayUtil.copy(data, out);
			out.close();
		} catch (IOException ex) {
			Log.e("SelreTroStorage",
					"Error writing image: " + couponImage.getAbsolutePath(), ex);
		}
		// Each coupon using the image is announced, even when the write failed.
		for (byte[] guid : guids) {
			broadcastCouponUpdated(toGuidString(guid));
		}
	}

	/**
	 * Reads exactly length bytes in chunks of up to 8192; a negative length, one above
	 * Integer.MAX_VALUE or an early end of stream gives null. Example: length 20000 takes reads of
	 * 8192, 8192 and 3616 when each read fills its request.
	 */
	private static byte[] readBytes(InputStream in, long length)
			throws IOException {
		if (length < 0 || length > Integer.MAX_VALUE) {
			return null;
		}
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(
				(int) Math.min(length, chunk.length));
		long remaining = length;
		while (remaining > 0) {
			int read = in.read(chunk, 0, (int) Math.min(remaining, chunk.length));
			if (read < 0) {
				return null;
			}
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}

	/**
	 * Splits a 16-byte guid into groups of 4, 2, 2, 2 and 6 bytes joined by dashes, 36 characters
	 * in lowercase; null or any other length gives null.
	 */
	private static String toGuidString(final byte[] guid) {
		return guid == null || guid.length != 16 ? null : new StringBuilder(36)
				.append(StreamArrayUtil.arrayToHex(guid, 0, 4)).append('-')
				.append(StreamArrayUtil.arrayToHex(guid, 4, 2)).append('-')
				.append(StreamArrayUtil.arrayToHex(guid, 6, 2)).append('-')
				.append(StreamArrayUtil.arrayToHex(guid, 8, 2)).append('-')
				.append(StreamArrayUtil.arrayToHex(guid, 10, 6)).toString()
				.toLowerCase(Locale.US);
	}

	/**
	 * Reads the <guid>.png written by deliverCoupons; a missing file or read error gives null.
	 */
	public byte[] loadBarcodeBytes(String guidString) {
		ByteArrayOutputStream barcodeData = new ByteArrayOutputStream(5000);
		File barcodeFile = new File(cacheDir, String.format(Locale.US, "%s%s",
				guidString, ".png"));
		try {
			FileInputStream inputStream = new FileInputStream(barcodeFile);
			StreamArrayUtil.copy(inputStream, barcodeData);
			inputStream.close();
			barcodeData.close();
		} catch (IOException ex) {
			return null;
		}
		return barcodeData.toByteArray();

	}

	/**
	 * Affects only barcodes rendered afterwards, including those deliverCoupons saves; PNG files
	 * already written keep their colours.
	 */
	public void setBarcodeColors(final int foreground, final int background) {
		barcodeForeground = foreground;
		barcodeBackground = background;
	}

	public Bitmap createBarcode(Coupon coupon) {
		return renderBarcode(coupon, barcodeForeground, barcodeBackground);
	}

	/**
	 * Unpacks the barcode bits row by row, least significant bit of each byte first, one pixel per
	 * bit, then enlarges tenfold.
	 */
	public Bitmap renderBarcode(Coupon coupon, int foreground, int background) {
		if (coupon == null)
			return null;
		int scale = 10;
		int width, height;
		// A barcodeWidth below 8 means one row and counts unused bits at the end: 3 bytes with
		// barcodeWidth 4 give width 24 - 4 = 20, height 1.
		if (coupon.barcodeWidth < 8) {
			width = coupon.barcode.length * 8 - coupon.barcodeWidth;
			height = 1;
		} else {
			width = coupon.barcodeWidth;
			// Otherwise barcodeWidth is the row width: 4 bytes with width 16 give height 32 / 16 =
			// 2, and bits past the last full row are dropped by the integer division.
			height = coupon.barcode.length * 8 / width;
		}
		int[] colors = new int[width * height];
		Arrays.fill(colors, background);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Example: with width 16, pixel (3, 1) is bit 19, which is bit 3 of byte 2.
				int bitIndex = y * width + x;
				int byteIndex = bitIndex / 8;
				int bit = bitIndex - byteIndex * 8;
				if (((coupon.barcode[byteIndex] & (1 << bit)) > 0)) {
					colors[y * width + x] = foreground;
				}
			}
		}
		Bitmap barcodeImage = Bitmap.createBitmap(colors, width, height,
				Bitmap.Config.ARGB_8888);
		// Scaling without filtering keeps bar edges sharp: 20 x 1 becomes 200 x 10.
		barcodeImage = Bitmap.createScaledBitmap(barcodeImage, width * scale,
				height * scale, false);
		return barcodeImage;
	}

	/**
	 * Maps a percent sign plus each one-character name to the value at the same index, so
	 * parameterValues must be at least as long as parameterNames; names {'n'} with values {"Ann"}
	 * turn "Hi %n" into "Hi Ann".
	 */
	public static String replaceCouponParameters(String text,
			final Coupon coupon) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; i < coupon.parameterNames.length; i++) {
			parameters.put(String.format(Locale.US, "%%%c", coupon.parameterNames[i]),
					coupon.parameterValues[i]);
		}
		return replaceParameters(text, parameters);
	}

	public static String replaceParameters(String text,
			final Map<String, String> parameters) {
		// An empty alternation would match the empty string everywhere
		if (parameters.isEmpty()) {
			return text;
		}
		StringBuilder pattern = new StringBuilder();
		pattern.append("(");
		ArrayList<String> keys = new ArrayList<String>(parameters.keySet());
		// Longer keys first, so they match before keys that are their prefixes
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// Descending by length: with keys %a and %ab, the text %ab takes the %ab value
				// rather than the %a value followed by b.
				return rhs.length() - lhs.length();
			}
		});
		boolean first = true;
		for (String key : keys) {
			if (first) {
				first = false;
			} else {
				pattern.append("|");
			}
			pattern.append(Pattern.quote(key));
		}
		pattern.append(")");
		// One alternation of quoted keys scans the text once, so inserted values are never
		// searched for keys again.
		Matcher matcher = Pattern.compile(pattern.toString()).matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result,
					Matcher.quoteReplacement(parameters.get(matcher.group(1))));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
