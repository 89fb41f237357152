/*
 * Checks StreamArrayUtil's hex conversion, its two full-read helpers and its find method, and pins
 * the byte layout written by ApiRequests.writeRecords.
 */
package com.selretro.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selretro.sdk.communication.ApiRequests;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamArrayUtilTest {
    @Test
    public void hexRoundTripsInEitherCaseAndRefusesOddLengths() {
        // The output is always lower case, and each byte becomes two digits, so 0 becomes "00".
        assertEquals("00ff1fa5", StreamArrayUtil.arrayToHex(new byte[] {0, (byte) 0xFF, 0x1F, (byte) 0xA5}));
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x0B}, StreamArrayUtil.hexToArray("A50b"));
        // Offset 1 and length 2 convert only 0x1F and 0xA5.
        assertEquals("1fa5", StreamArrayUtil.arrayToHex(new byte[] {0, 0x1F, (byte) 0xA5}, 1, 2));
        assertNull(StreamArrayUtil.hexToArray("abc"));
    }

    @Test
    public void readFullyFailsOnAShortStreamWhereReadFullReturnsTheCount() {
        byte[] b = new byte[4];
        // readFullInputStream returns the 3 bytes it got before the end of the stream. readFully
        // reports false when fewer than 4 bytes arrive, and true when the stream holds more than
        // the buffer.
        assertEquals(3, StreamArrayUtil.readFullInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}), b));
        assertFalse(StreamArrayUtil.readFully(new ByteArrayInputStream(new byte[] {1, 2, 3}), b));
        assertTrue(StreamArrayUtil.readFully(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5}), b));
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException();
            }
        };
        // An IOException is not thrown on to the caller: the count form returns -1 and readFully
        // returns false.
        assertEquals(-1, StreamArrayUtil.readFullInputStream(broken, b));
        assertFalse(StreamArrayUtil.readFully(broken, b));
        // A separate array {1} is found at index 0, so entries are compared by content. The null
        // entry in the string search causes no error.
        assertEquals(0, StreamArrayUtil.find(new byte[] {1}, new byte[][] {{1}, {2}}));
        assertEquals(-1, StreamArrayUtil.find("x", new String[] {null, "y"}));
    }

    @Test
    public void recordsAreCountsThenKeysWithLengthsThenData() throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ApiRequests.writeRecords(o, new byte[][] {{9, 9}}, new long[] {258}, new byte[][] {{7}, {8}});
        // Two 4-byte little-endian counts come first (1 and 2), then the key bytes 9,9, then 258
        // as 02 01 00 00, then the data bytes 7 and 8 with no prefix.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 2, 0, 0, 0, 9, 9, 2, 1, 0, 0, 7, 8}, o.toByteArray());
        o.reset();
        ApiRequests.writeRecords(o, new byte[0][], new long[0], new byte[0][]);
        // With empty input only the two zero counts remain, which makes 8 zero bytes.
        assertArrayEquals(new byte[8], o.toByteArray());
    }
}
