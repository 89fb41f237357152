package com.selretro.sdk.communication.parser;

import com.selretro.sdk.model.Category;
import com.selretro.sdk.model.Coupon;
import com.selretro.sdk.model.CouponInfo;

import java.io.IOException;
import java.io.InputStream;

public final class ContentParser implements ParserListener {

	// Coupon buffer:
	private final Coupon[] buffer;
	private int count;

	private final ListResponseHandler sink;

	// Flush idle and timeout:
	private final int idleTimeoutMs, maxAgeMs;
	private long firstCouponTime, lastCouponTime;

	// The pending task for the buffer flush loop.
	private Runnable pendingTask = null;

	private boolean feedDone, aborted;

	public ContentParser(ListResponseHandler sink) {
		this(sink, 100, 1000, 30);
	}

	public ContentParser(ListResponseHandler sink,
						 final int idleTimeoutMs,
						 final int maxAgeMs,
						 final int bufferSize) {
		this.sink = sink;
		this.idleTimeoutMs = idleTimeoutMs;
		this.maxAgeMs = maxAgeMs;

		buffer = new Coupon[bufferSize];
		count = 0;
	}

	/**
	 * Feeds the parser with raw input from the provided stream.
	 */
	public final void feed(final InputStream input,
						   final int contentLength) throws IOException {
		final CouponParser parser = new CouponParser(this);

		Thread feeder = new Thread(new Runnable() {
			public void run() {
				try {
					pumpInput(parser, input);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					System.err.println("SelreTroBase: Feeder stopped reading");
					parser.finish();
				}
			}

		}, "SelreTro Communication");

		Thread flusher = new Thread(new Runnable() {
			public void run() {
				flushLoop();
			}
		}, "SelreTro Coupon Buffer");

		// Start the threads
		aborted = false;
		feedDone = false;
		feeder.start();
		flusher.start();

		// Parse bytes
		try {
			parser.parse(contentLength);
		} catch (IOException e) {
			// Stops the feeder and the flusher, as the joins below are skipped.
			aborted = true;
			throw e;
		} finally {
			feedDone = true;

			synchronized (buffer) {
				// Signal flusher
				buffer.notifyAll();
			}
		}

		// Join on threads
		try {
			feeder.join();
			flusher.join();
		} catch (InterruptedException e) {
			System.err.println("SelreTro API: Comm join interrupted: " + e.getMessage());
		}

	}

	/**
	 * Reads the data from the stream and hands it to the parser.
	 */
	private final void pumpInput(CouponParser parser, InputStream stream) throws IOException {
		while(!aborted) {
			// Take a buffer from the parser
			byte[] buffer = parser.takeBuffer();

			// Read from the stream
			int read = stream.read(buffer);
			if (read <= 0) {
				break;
			}

			// Feed the buffer to the parser
			parser.feed(buffer, read);
		}
	}

	/**
	 * Waits for coupons in the buffer and for tasks
	 */
	private final void flushLoop() {
		// Buffer used to move coupons to the handler.
		final Coupon[] toFlushBuffer = new Coupon[buffer.length];

		// Runs while coupons pending or more coming in.
		// OR we have a pending task
		while (pendingTask != null || count > 0 || !feedDone) {

			// Run a pending task if any
			// Otherwise wait until the buffer is full/old enough
			Runnable task = null;
			synchronized (buffer) {

				try {
					if (pendingTask == null) {
						// Wait for idle time-out or notification
						buffer.wait(idleTimeoutMs);
					}
				} catch (InterruptedException e) {
				}

				// Take the pending task
				if (pendingTask != null) {
					task = pendingTask;
					pendingTask = null;

					// Wake a thread waiting for the free task slot
					buffer.notify();
				}
			}

			// Execute task if any
			if (task != null) {
				if (!aborted) {
					task.run();
				}
			} else {

				// Get coupons to flush (if any)
				int toFlush;
				synchronized (buffer) {
					// Do we have enough coupons?
					if (count < 1) {
						// Buffer is empty, wait again
						continue;
					}

					long now = System.currentTimeMillis();
					if (count >= buffer.length || now > firstCouponTime + maxAgeMs
							|| now > lastCouponTime + idleTimeoutMs) {
						// Send n coupons to the handler.
						toFlush = count;
						for (int i = 0; i < toFlush; i++) {
							toFlushBuffer[i] = buffer[i];
						}
						count = 0;
					} else {
						// Don't send anything.
						toFlush = 0;
					}

					// Let's notify all, so other threads know we're free
					buffer.notifyAll();
				}

				// Send the coupons to the handler.
				if (toFlush > 0 && !aborted) {
					// Done without the lock, as deliverCoupons can be slow to
					// finish.
					sink.deliverCoupons(toFlushBuffer, 0, toFlush);
				}
			}
		}

	}

	/**
	 * Hands the given runnable to the flush buffer thread
	 */
	private final void enqueueTask(Runnable runnable) {
		synchronized (buffer) {
			// Give the task when possible.
			while (!aborted && pendingTask != null) {
				try {
					buffer.wait();
				} catch (InterruptedException e) {
				}
			}
			if (!aborted) {
				// Give up its runnable
				pendingTask = runnable;

				// Notify the buffer
				buffer.notifyAll();
			}
		}
	}

	/**
	 * Accumulates incoming coupon objects.
	 *
	 * The method blocks until the flush buffer has again empty place for the incoming coupons.
	 */
	@Override
	public final void onCoupon(Coupon coupon) {
		// Listens to incoming coupon objects and stores until a max number is
		// reached -or- a max age or max idle time.
		synchronized (buffer) {
			lastCouponTime = System.currentTimeMillis();
			if (count == 0) {
				// No coupons yet, so this is the timer for max age.
				firstCouponTime = lastCouponTime;
			}

			// Wait until there is room.
			while (count >= buffer.length) {
				try {
					buffer.wait();
				} catch (InterruptedException e) {
				}
			}

			// Add coupon.
			buffer[count++] = coupon;

			// Notify waiting threads
			buffer.notifyAll();
		}

	}

	/**
	 * Passes the categories to the result handler through the buffer thread
	 */
	@Override
	public final void onCategories(final Category[] categories) {
		enqueueTask(new Runnable() {
			public void run() {
				sink.onCategories(categories);
			}

		});
	}

	@Override
	public final void onCouponInfos(final CouponInfo[] couponInfos) {
		enqueueTask(new Runnable() {
			public void run() {
				sink.onCouponInfos(couponInfos);
			}

		});
	}

	@Override
	public final void onImages(final byte[][] hashes) {
		enqueueTask(new Runnable() {
			public void run() {
				sink.onImages(hashes);
			}

		});
	}

	@Override
	public final void onBaseUrl(final String baseUrl) {
		enqueueTask(new Runnable() {
			public void run() {
				sink.onBaseUrl(baseUrl);
			}

		});
	}
}
