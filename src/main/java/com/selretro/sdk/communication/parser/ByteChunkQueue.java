package com.selretro.sdk.communication.parser;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

final class ByteChunkQueue {
	// List with the parts
	private final Vector chunks = new Vector(10);
	private final Vector chunkSizes = new Vector(10);

	// Pool of parts to reuse
	private final Stack freePool = new Stack();

	private boolean closed = false;

	// The current offset in the array.
	private int readOffset = 0;

	/**
	 * Closes the queue to mark it that no new bytes will come.
	 */
	final synchronized void close() {
		closed = true;
		notifyAll();
	}

	/**
	 * Reads the requested number of bytes from the parts vector.
	 *
	 * @throws IOException
	 */
	final synchronized void readInto(byte[] array, int offset, int length) throws IOException {
		while (length > 0) {
			// Wait for data
			try {
				if (chunks.isEmpty() && !closed) {
					wait();
				}
			} catch (InterruptedException e) {
				throw new IOException(e.getMessage());
			}

			// Stream closed?
			if (chunks.isEmpty() && closed) {
				throw new IOException("Stream closed");
			}

			// Get chunk and it's size
			byte[] chunk = (byte[])chunks.elementAt(0);
			int chunkSize = ((Integer) chunkSizes.elementAt(0)).intValue();

			// Copy from chunk to output array
			int copyFromIndex = readOffset;
			int copySize = Math.min(length, chunkSize - readOffset);
			System.arraycopy(chunk, copyFromIndex, array, offset, copySize);

			// Adjust offsets
			length -= copySize;
			offset += copySize;
			this.readOffset += copySize;

			// At the end of the chunk?
			if (this.readOffset >= chunkSize) {
				// Add the chunk to the free pool
				recycle(chunk);
			}
		}
	}

	/**
	 * Puts a chunk in the free buffer pool and removes it from the chunks list.
	 */
	private final synchronized void recycle(byte[] chunk) {
		freePool.push(chunk);
		chunks.removeElementAt(0);
		chunkSizes.removeElementAt(0);
		readOffset = 0;
	}

	/**
	 * Reads one byte in the next coupon part in the list.
	 */
	final synchronized byte readByte() throws IOException {
		// Wait for data
		try {
			if (chunks.isEmpty() && !closed) {
				wait();
			}
		} catch (InterruptedException e) {
			throw new IOException(e.getMessage());
		}

		// Stream closed?
		if (chunks.isEmpty() && closed) {
			throw new IOException("Stream closed");
		}

		// Get chunk
		byte[] chunk = (byte[])chunks.elementAt(0);

		// Read a byte
		byte result = chunk[readOffset];
		++readOffset;

		// At the end of the chunk?
		int chunkSize = ((Integer) chunkSizes.elementAt(0)).intValue();
		if (readOffset >= chunkSize) {
			// Add the chunk to the free pool
			recycle(chunk);
		}

		return result;
	}

	/**
	 * Adds the buffer part (limited to the given length) to the chunks Vector.
	 *
	 * If the size is smaller than 1 the chunk is put back in the buffer pool.
	 */
	final synchronized void write(byte[] chunk, int size) {
		if (size < 1) {
			// Buffer was not used, so put it back in the freePool.
			freePool.push(chunk);
		} else {
			// Add to the chunks vector and notify the (maybe) waiting
			// read thread.
			chunks.addElement(chunk);
			chunkSizes.addElement(Integer.valueOf(size));
			notifyAll();
		}
	}

	/**
	 * Returns a buffer from the free pool, or null if the pool is empty.
	 */
	final synchronized byte[] takeBuffer() {
		// Reuse a buffer if possible
		byte[] buffer = null;
		if (!freePool.empty()) {
			buffer = (byte[])freePool.pop();
		}
		return buffer;
	}

}
