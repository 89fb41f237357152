package com.selretro.sdk.communication.parser;

import com.selretro.sdk.model.Category;
import com.selretro.sdk.model.Coupon;
import com.selretro.sdk.model.CouponInfo;

import java.io.IOException;

public final class CouponParser {

	private final ByteChunkQueue queue = new ByteChunkQueue();
	private final byte[] scratch = new byte[16];

	private final ParserListener listener;

	/**
	 * The number of remaining bytes in the current block.
	 */
	private int remaining;

	private static final void logValue(String msg, long val) {
		logMessage(msg + val);
	}

	private static final void logMessage(String text) {
		System.err.println("SelreTroBase parser: " + text);
	}

	public CouponParser(ParserListener sink) {
		this.listener = sink;
	}

 	/**
	 * Enqueue the input into the bytearray FIFO.
	 */
	public final void feed(byte[] array, int length) {
		queue.write(array, length);
	}

	/**
	 * Signal no more bytes to read.
	 */
	public final void finish() {
		queue.close();
	}

	/**
	 * Take a buffer from the free pool or make a new one
	 */
	public final byte[] takeBuffer() {
		byte[] buffer = queue.takeBuffer();
		// If no buffers, create one
		if (buffer == null) {
			buffer = new byte[4096];
		}
		return buffer;
	}

	/**
	 * The main parser.
	 * This will parse the input in chunks of bytes and handle the data over to the listener
	 */
	public final void parse(int length) throws IOException {
		logValue("Parsing, content length: ", length);

		this.remaining = length;
		// Without a known content length, limit the stream to 50 MB
		if (this.remaining <= 0) {
			this.remaining = 52428800;
		}

		// Main header:

		// Number of categories
		short categoryCount = readUnsignedByte();
		logValue("Category count: ", categoryCount);

		// Size of all categories in bytes
		int categoryXmlSize = readUnsignedMedium();
		logValue("Category block size: ", categoryXmlSize);
		if (categoryXmlSize > remaining) {
			logMessage("Category block size is bigger than remainingBytes");
			throw new IOException("Category block size bigger than remainingBytes");
		}

		// Number of coupons
		int couponCount = readUnsignedShort();
		logValue("Coupon info count: ", couponCount);
		if (couponCount * 22 > remaining) {
			logMessage("Coupon data bigger than remainingBytes");
			throw new IOException("Coupon data bigger remainingBytes");
		}
		// Informational block for coupons:
		CouponInfo[] couponInfos = new CouponInfo[couponCount];
		for (int i = 0; i < couponCount; ++i) {
			// Coupon GUID
			byte[] guid = new byte[16];
			readBytes(guid, 0, 16);

			// Generation
			int generation = readUnsignedShort();

			// Size of coupon in bytes
			int couponSize = (int) readUnsignedInt();

			// Create new coupon info object
			couponInfos[i] = new CouponInfo(guid, couponSize, generation);
			if (couponInfos[i].size > remaining) {
				logMessage("Coupon size " + couponInfos[i].size + " bigger than remainingBytes " + remaining);
				throw new IOException("Coupon size " + couponInfos[i].size
						+ " bigger than remainingBytes " + remaining);
			}
		}
		listener.onCouponInfos(couponInfos);

		// Number of expected images.
		int imageCount = readUnsignedShort();
		logValue("Image count: ", imageCount);
		if (imageCount * 16 > remaining) {
			logMessage("Image data bigger than remainingBytes");
			throw new IOException("Image data bigger than remainingBytes");
		}
		byte[][] imageHashes = new byte[imageCount][];
		for (int i = 0; i < imageCount; ++i) {
			imageHashes[i] = new byte[16];
			readBytes(imageHashes[i], 0, 16);
		}
		listener.onImages(imageHashes);

		// Length of the following URL
		final int imageUrlLength = readUnsignedMedium();
		logValue("Images URL length: ", imageUrlLength);
		if (imageUrlLength > remaining) {
			logMessage("Image URL length bigger than remainingBytes");
			throw new IOException("Image URL length bigger than remainingBytes");
		}

		// Receive the baseUrl for the client request to fetch new images
		String baseUrl = readString(imageUrlLength);
		listener.onBaseUrl(baseUrl);

		// Read the category block, if there are categories
		if (categoryCount > 0) {
			// Set the remaining bytes to the category part in the buffer
			remaining = categoryXmlSize;

			// Parse category data
			Category[] categories = new Category[categoryCount];
			for (int i = 0; i < categoryCount; ++i) {
				Category category = new Category();

				// Parse category name and tag
				int nameLength = readUnsignedByte();
				category.name = readString(nameLength);
				int tagLength = readUnsignedByte();
				category.tag = readString(tagLength);

				category.hotspot_radius = readUnsignedInt();
				category.hotspot_latitude = readInt() / 1000000f;
				category.hotspot_longitude = readInt() / 1000000f;

				categories[i] = category;
			}

			// Give the parsed categories to the listener
			listener.onCategories(categories);

			if (this.remaining != 0) {
				System.err.println("SelreTroAPI: Something is wrong with the categories, extra data: " + remaining);
			}
		}

		// Go over all coupons:
		for (int coupIndex = 0; coupIndex < couponCount; ++coupIndex) {
			// Reset remaining.
			remaining = couponInfos[coupIndex].size;

			if (remaining > 0) {
				Coupon coupon = new Coupon();
				coupon.guid = couponInfos[coupIndex].guid;

				// Parse a coupon element

                // Last modified time
				coupon.modified = readUnsignedInt();
                coupon.field_count++;
                if(remaining <= 0) {
                	// Send the coupon to the listener
                	listener.onCoupon(coupon);
                	continue;
                 }

                // <meta>
				short dcode_count = readUnsignedByte();
                coupon.parameterNames = new char[dcode_count];
                coupon.parameterValues = new String[dcode_count];
                for (int i = 0; i < dcode_count; i++) {
                        // <dcode>
                        coupon.parameterNames[i] = (char)readUnsignedByte();

                        // Code
                        int codeLength = readUnsignedShort();
                        coupon.parameterValues[i] = readString(codeLength);
                }
                coupon.field_count++;
                if(remaining <= 0)	{
                	// Send the coupon to the listener
                	listener.onCoupon(coupon);
                	continue;
                }

                // <validity>
                coupon.start = readUnsignedInt();
                coupon.field_count++;
                if(remaining <= 0) {
                	// Send the coupon to the listener
                	listener.onCoupon(coupon);
                	continue;
                }
                coupon.end = readUnsignedInt();
                coupon.field_count++;
                if(remaining <= 0) {
                	// Send the coupon to the listener
                	listener.onCoupon(coupon);
                	continue;
                }

                // <title>
 				int nameLength = readUnsignedByte();
 				coupon.title = readString(nameLength);
                coupon.field_count++;
                if(remaining <= 0) {
                	// Send the coupon to the listener
                	listener.onCoupon(coupon);
                	continue;
                }

                // <caption>
 				int captionLength = readUnsignedByte();
 				coupon.subtitle = readString(captionLength);
                coupon.field_count++;
                if(remaining <= 0) {
                	// Send the coupon to the listener
                	listener.onCoupon(coupon);
                	continue;
                }

                // <barcode>
                // Length of data
                int barcodeLength = readUnsignedByte();
                coupon.barcode = new byte[barcodeLength];
                coupon.barcodeWidth = readUnsignedByte();
                readBytes(coupon.barcode, 0, coupon.barcode.length);
                coupon.field_count++;
                if(remaining <= 0) {
                	// Send the coupon to the listener
                	listener.onCoupon(coupon);
                	continue;
                }

                // <hotspot_group>
                // Get number of hotspots
                int hotspots = readUnsignedShort();

                // read hotspots
                coupon.locationLatitudes = new float[hotspots];
                coupon.locationLongitudes = new float[hotspots];
                coupon.locationNames = new String[hotspots];
                for(int hotspot = 0; hotspot < hotspots; ++hotspot) {
                	coupon.locationLatitudes[hotspot] = readInt() / 1000000f;
                	coupon.locationLongitudes[hotspot] = readInt() / 1000000f;

    				int locLength = readUnsignedByte();
    				coupon.locationNames[hotspot] = readString(locLength);
                }
                coupon.field_count++;
                if(remaining <= 0) {
                	// Send the coupon to the listener
                	listener.onCoupon(coupon);
                	continue;
                }

                // <tags>
                coupon.tags = new String[readUnsignedByte()];
                for(int i = 0; i < coupon.tags.length; i++) {
                	int tagLength = readUnsignedByte();
                	coupon.tags[i] = readString(tagLength);
                }
                coupon.field_count++;
                if(remaining <= 0) {
                	// Send the coupon to the listener
                	listener.onCoupon(coupon);
                	continue;
                }

                // Parse content element
                long contentLength = readUnsignedInt();
                if (contentLength > remaining) {
                	logMessage("Content length " + contentLength + " bigger than remainingBytes " + remaining);
                	throw new IOException("Content length " + contentLength
                			+ " bigger than remainingBytes " + remaining);
                }
                coupon.content = readString((int) contentLength);
                coupon.field_count++;

                // Send the coupon to the listener
               	listener.onCoupon(coupon);


				if (this.remaining > 0) {
					System.err.println("SelreTroAPI: Extra data at the end of the coupon: " + remaining);
					// Skip the extra bytes
					while (this.remaining > 0) {
						readUnsignedByte();
					}
				}
			}
		}
	}

	/**
	 * Reads the requested bytes into the given byte array.
	 */
	private final void readBytes(byte[] array, int offset, int length)
			throws IOException {
		queue.readInto(array, offset, length);
		this.remaining -= length;
	}

	/**
	 * Reads a string with the given length from the byte array.
	 */
	private final String readString(int length) throws IOException {
		byte[] bytes = new byte[length];
		readBytes(bytes, 0, length);

		return new String(bytes, "UTF-8");
	}

	/**
	 * Read and converts it to a short.
 	 */
	private final short readUnsignedByte() throws IOException {
		short byteVal = (short) (queue.readByte() & 0xff);
		this.remaining--;
		return byteVal;
	}

	/**
	 * Reads the next 2 bytes as an unsigned little-endian value
	 */
	private final int readUnsignedShort() throws IOException {
		readBytes(scratch, 0, 2);
		return scratch[0] & 0xff | (scratch[1] & 0xff) << 8;
	}

 	/**
	 * Converts the next 3 bytes into a medium (24 bits long) value.
	 */
	private final int readUnsignedMedium() throws IOException {
		readBytes(scratch, 0, 3);
		return scratch[0] & 0xFF | (scratch[1] & 0xFF) << 8 | (scratch[2] & 0xFF) << 16;
	}

	/**
	 * Reads the next 4 bytes as an unsigned little-endian int into a long.
	 * This does not depend on the endianess of the system.
	 */
	private final long readUnsignedInt() throws IOException {
		readBytes(scratch, 0, 4);
		return scratch[0] & 0xFFL | (scratch[1] & 0xFFL) << 8 | (scratch[2] & 0xFFL) << 16 | (scratch[3] & 0xFFL) << 24;
	}

	/**
	 *  "Reads" an unsigned int and returns it as an integer (because Java has no 32-bit unsigned ints).
	 */
	private final int readInt() throws IOException {
		// Rely on Cast to drop the higher 32 bits.
		return (int) readUnsignedInt();
	}
}
