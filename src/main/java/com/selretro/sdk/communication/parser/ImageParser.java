/*
 * Decodes an image response from one stream in order: a header of three counts, then a metadata
 * table for each item kind, then the raw image bytes laid end to end in the same order. parse
 * reports each count to the handler as soon as it is read and checks the counts and summed lengths
 * against a positive content length. It then hands each item to the handler through one reused
 * LimitedInputStream capped at that item's byte length, and skips whatever the handler leaves
 * unread. All numbers are little-endian, and a short read ends in EOFException.
 */
package com.selretro.sdk.communication.parser;

import com.selretro.sdk.util.StreamArrayUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ImageParser {

	private static final void logValue(String msg, long val) {
		logMessage(msg + val);
	}

	private static final void logMessage(String text) {
		System.err.println("SelreTroBase imageParser: " + text);
	}

	/**
	 * A contentLength of zero or less skips both size checks, so the metadata and image sections
	 * are then read with no bound.
	 */
	public static final void parse(InputStream input, ContentResponseHandler sink, int contentLength)
			throws IOException {
		// Scratch buffer for reading numbers
		byte[] buffer = new byte[16];

		logValue("Parsing, content length: ", contentLength);

		// Header:

		// Number of images.
		int couponIconCount = readUnsignedShort(buffer, input);
		logValue("Coupon icon count: ", couponIconCount);
		sink.onCouponIconCount(couponIconCount);

		int categoryIconCount = readUnsignedShort(buffer, input);
		logValue("Category icon count: ", categoryIconCount);
		sink.onCategoryIconCount(categoryIconCount);

		int couponImageCount = readUnsignedShort(buffer, input);
		logValue("Coupon images count: ", couponImageCount);
		sink.onCouponImageCount(couponImageCount);

		// Check if counts are reasonable
		if (contentLength > 0) {
			// Calculate minimum required metadata size
			int expectedSize = 0;
			// These are the bytes each entry takes with one GUID or an empty name; for example, 2
			// coupon icons, 1 category icon and 1 coupon image need 52 + 9 + 42 = 103 bytes before
			// any image data.
			expectedSize += couponIconCount * 26;  // 4+4+2+16
			expectedSize += categoryIconCount * 9;  // 4+4+1
			expectedSize += couponImageCount * 42;  // 4+4+16+2+16

			logValue("Minimum required metadata size: ", expectedSize);

			// Check if metadata is bigger than content_length
			if (expectedSize > contentLength) {
				logValue("Metadata size greater than contentLength: ", contentLength);
				throw new IOException("Metadata size bigger than content length");
			}
		}

		// Allocate counts arrays
		long[] couponIconLengths = new long[couponIconCount];
		int[] couponIconSizes = new int[couponIconCount];
		byte[][][] couponIconGuids = new byte[couponIconCount][][];

		long[] categoryLengths = new long[categoryIconCount];
		int[] categorySizes = new int[categoryIconCount];
		String[] categoryNames = new String[categoryIconCount];

		long[] couponImageLengths = new long[couponImageCount];
		int[] couponImageSizes = new int[couponImageCount];
		byte[][] couponImageHashes = new byte[couponImageCount][];
		byte[][][] couponImageGuids = new byte[couponImageCount][][];

		// Total image size in bytes
		int length = 0;

		// Coupon icon metadata
		length += readCouponIcons(couponIconLengths, couponIconSizes, couponIconGuids, buffer, input);

		// Category icon metadata and names
		length += readCategoryIcons(categoryLengths, categorySizes, categoryNames, buffer, input);

		// Coupon image metadata and hashes
		length += readCouponImages(couponImageLengths, couponImageSizes, couponImageHashes, couponImageGuids,
				buffer, input);

		logValue("Total image size: ", length);

		// Bigger than content_length?
		if (contentLength > 0 && length > contentLength) {
			logValue("Image size greater than contentLength: ", contentLength);
			throw new IOException("Image size bigger than content length");
		}

		// Limit each handler to the bytes of its own image
		LimitedInputStream limited = new LimitedInputStream(input);

		// Handle coupon icons:
		for (int i = 0; i < couponIconCount; ++i) {
			// The single wrapper is re-armed for each item, so the handler reaches end of stream
			// after exactly this item's length.
			limited.setRemaining(couponIconLengths[i]);

			sink.onCouponIcon(couponIconLengths[i], couponIconSizes[i], couponIconGuids[i], limited);
			// Draining the rest puts the source at the start of the next item; the three loops
			// follow the order of the metadata tables, which is also the order of the image bytes.
			if (limited.remaining > 0) {
				limited.skip(limited.remaining);
			}
		}

		// Handle category icons:
		for (int i = 0; i < categoryIconCount; ++i) {
			limited.setRemaining(categoryLengths[i]);

			sink.onCategoryIcon(categoryLengths[i], categorySizes[i], categoryNames[i], limited);
			if (limited.remaining > 0) {
				limited.skip(limited.remaining);
			}
		}

		// Handle coupon images:
		for (int i = 0; i < couponImageCount; ++i) {
			limited.setRemaining(couponImageLengths[i]);

			sink.onCouponImage(couponImageLengths[i], couponImageSizes[i], couponImageHashes[i],
					couponImageGuids[i], limited);
			if (limited.remaining > 0) {
				limited.skip(limited.remaining);
			}
		}
	}

	/**
	 * Reads the icon data and returns the total byte length of the icons.
	 */
	private static final int readCategoryIcons(long[] lengths, int[] categorySizes,
			String[] categoryNames, byte[] buffer, InputStream input) throws IOException {
		int length = 0;
		for (int i = 0; i < lengths.length; ++i) {
			lengths[i] = readUnsignedInt(buffer, input);
			categorySizes[i] = (int) readUnsignedInt(buffer, input);
			// Each name has a one-byte length prefix, so a name holds at most 255 bytes of UTF-8.
			categoryNames[i] = readString(readLength(input), input);
			length += lengths[i];
		}
		return length;
	}

	/**
	 * Reads the icon data (sizes + coupon GUIDs) from the stream and returns their total byte length.
	 */
	private static final int readCouponIcons(long[] lengths, int[] couponIconSizes, byte[][][] guids,
			byte[] buffer, InputStream input) throws IOException {
		int length = 0;
		for (int i = 0; i < lengths.length; ++i) {
			lengths[i] = readUnsignedInt(buffer, input);
			couponIconSizes[i] = (int) readUnsignedInt(buffer, input);

			// A GUID count of zero leaves an empty array for that icon, and the loop below reads
			// nothing.
			int guidCount = readUnsignedShort(buffer, input);
			guids[i] = new byte[guidCount][];
			for (int j = 0; j < guidCount; ++j) {
				guids[i][j] = new byte[16];
				readFully(guids[i][j], input, 0, guids[i][j].length);
			}
			length += lengths[i];
		}
		return length;
	}

	/**
	 * Reads the image data (size + md5 + coupon GUIDs) from the stream.
	 */
	private static final int readCouponImages(long[] lengths, int[] couponImageSizes,
			byte[][] couponImageHashes, byte[][][] guids, byte[] buffer, InputStream input)
			throws IOException {
		int length = 0;
		for (int i = 0; i < lengths.length; ++i) {
			lengths[i] = readUnsignedInt(buffer, input);
			couponImageSizes[i] = (int) readUnsignedInt(buffer, input);
			couponImageHashes[i] = new byte[16];
			// The 16-byte hash goes into a fresh array per image, because the scratch buffer is
			// reused for every number read.
			readFully(couponImageHashes[i], input, 0, couponImageHashes[i].length);

			int guidCount = readUnsignedShort(buffer, input);
			guids[i] = new byte[guidCount][];
			for (int j = 0; j < guidCount; ++j) {
				guids[i][j] = new byte[16];
				readFully(guids[i][j], input, 0, guids[i][j].length);
			}
			length += lengths[i];
		}
		return length;
	}

	private static final short readLength(InputStream input) throws IOException {
		// read gives 0 to 255, or -1 at end of stream, so the cast to short keeps the value
		// unsigned.
		int value = input.read();

		if (value < 0) {
			throw new EOFException();
		}

		return (short) value;
	}

	private static final void readFully(byte[] buffer, InputStream input, int offset, int length)
			throws IOException {
		// A false result from the utility becomes EOFException, so every caller fails the same way
		// on a truncated stream.
		if (!StreamArrayUtil.readFully(input, buffer, offset, length)) {
			throw new EOFException();
		}
	}

	private static final String readString(int length, InputStream stream) throws IOException {
		byte[] bytes = new byte[length];
		readFully(bytes, stream, 0, length);
		return new String(bytes,"UTF-8");
	}

	/**
	 * Only the first two bytes of the shared scratch buffer are used, and they are overwritten on
	 * each call.
	 */
	private static final int readUnsignedShort(byte[] buffer, InputStream in) throws IOException {
		readFully(buffer, in, 0, 2);
		// Example: bytes 0x34, 0x12 give 0x1234 (4660); the masks stop a byte such as 0x80 from
		// sign-extending.
		return buffer[0] & 0xff | (buffer[1] & 0xff) << 8;
	}

	private static final long readUnsignedInt(byte[] buffer, InputStream in) throws IOException {
		readFully(buffer, in, 0, 4);
		// Masking with 0xFFL widens each byte as a long, so a top byte of 0xFF yields 4278190080
		// rather than a negative int.
		return buffer[0] & 0xFFL | (buffer[1] & 0xFFL) << 8 | (buffer[2] & 0xFFL) << 16 | (buffer[3] & 0xFFL) << 24;
	}

	/**
	 * InputStream wrapper to handle limited streams.
	 */
	private static class LimitedInputStream extends InputStream {
		private final InputStream source;
		/**
		 * This holds the bytes still allowed from the source for the current item; reads return -1
		 * once it reaches zero, even if the source has more.
		 */
		private long remaining;

		public LimitedInputStream(InputStream inputStream) {
			this.source = inputStream;
		}

		/**
		 * Resets the number of remaining bytes to read.
		 */
		private void setRemaining(long remaining) {
			this.remaining = remaining;
		}

		@Override
		public final int available() throws IOException {
			// This reports the item's outstanding bytes, not what the source could deliver.
			return (int) remaining;
		}

		@Override
		public final int read() throws IOException {

			int result = -1;
			if (remaining > 0) {
				result = source.read();
				if (result != -1) {
					// The count drops only when a real byte arrives, so an early end of the source
					// leaves remaining above zero.
					--remaining;
				}
			}
			return result;
		}

		@Override
		public final int read(byte[] buffer, int offset, int length) throws IOException {
			int result = -1;
			if (remaining > 0) {
				// Example: with remaining at 10, a request for 4096 reads at most 10 bytes, so the
				// next item's bytes are never consumed.
				length = (int) Math.min(length, remaining);
				result = source.read(buffer, offset, length);
				if (result > 0) {
					remaining -= result;
				}
			}
			return result;
		}

		@Override
		public final int read(byte[] buffer) throws IOException {
			// Routing through the capped three-argument read keeps whole-array reads within the
			// item.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public final long skip(long n) throws IOException {
			// super.skip reads through read(), which already lowers remaining.
			return super.skip(Math.min(n, remaining));
		}
	}

}
