/*
 * Builds little-endian binary responses by hand with Bytes and feeds them to CouponParser,
 * ContentParser and ImageParser, collecting the results in Sink. The tests check that a coupon is
 * read up to its declared size, that a coupon cut short keeps the fields read so far, and that
 * blocks claiming more bytes than remain raise IOException. They also check that a failed
 * ContentParser run leaves no state behind and stops reading its input, and that each image gets
 * its own byte range. Coupon.update and CouponStorage.replaceCouponParameters are tested directly
 * on Coupon objects.
 */
package com.selretro.sdk.communication.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selretro.sdk.model.Category;
import com.selretro.sdk.model.Coupon;
import com.selretro.sdk.model.CouponInfo;
import com.selretro.sdk.storage.CouponStorage;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ParserTest {
    /** Little-endian wire bytes. */
    static final class Bytes extends ByteArrayOutputStream {
        /**
         * Writes the count low-order bytes of v, least significant first. For example, n(3, 500)
         * writes F4 01 00, because 500 is 0x1F4.
         */
        Bytes n(int count, long v) {
            for (int i = 0; i < count; i++) {
                write((int) (v >> (8 * i)) & 0xFF);
            }
            return this;
        }

        /**
         * Uses a one-byte length prefix, so only strings of up to 255 UTF-8 bytes fit.
         */
        Bytes s8(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            n(1, b.length);
            write(b, 0, b.length);
            return this;
        }

        Bytes raw(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    static final byte[] GUID = new byte[16];

    /** A coupon body with every field; title "T" ends at byte 20 of it. */
    static byte[] coupon() {
        // Bytes 0 to 17 come before the title. s8("T") then takes bytes 18 and 19, so a declared
        // size of 20 ends exactly after the title.
        Bytes b = new Bytes().n(4, 77).n(1, 1).n(1, 'k').n(2, 2).raw("AB".getBytes()).n(4, 1).n(4, 2).s8("T").s8("Sub");
        // The 4-byte value 52000000 is read as latitude 52.0, that is, 52000000 / 1,000,000.
        b.n(1, 1).n(1, 4).n(1, 0xF0).n(2, 1).n(4, 52000000).n(4, 4000000).s8("Spot").n(1, 1).s8("featured");
        // The parser keeps "%k" in the HTML unreplaced, as the first test asserts.
        byte[] html = "<p>%k</p>".getBytes();
        return b.n(4, html.length).raw(html).toByteArray();
    }

    /** A content response with no categories, one coupon whose body is the given bytes. */
    static byte[] content(byte[] body, int size) {
        // The size is passed apart from the body so that it can disagree with the real length, as
        // the truncation and overflow tests need.
        return new Bytes().n(1, 0).n(3, 0).n(2, 1).raw(GUID).n(2, 3).n(4, size).n(2, 0).n(3, 4).raw("http".getBytes()).raw(body).toByteArray();
    }

    /**
     * Collects coupons from both delivery paths into one list, keeps the base URL, and ignores
     * categories, coupon infos and image hashes.
     */
    static final class Sink implements ListResponseHandler {
        final List<Coupon> coupons = new ArrayList<>();
        String baseUrl;

        public void deliverCoupons(Coupon[] c, int start, int count) {
            for (int i = start; i < start + count; i++) {
                coupons.add(c[i]);
            }
        }

        public void onCoupon(Coupon coupon) {
            coupons.add(coupon);
        }

        public void onBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public void onCategories(Category[] categories) {
        }

        public void onCouponInfos(CouponInfo[] couponInfos) {
        }

        public void onImages(byte[][] byteHashes) {
        }
    }

    /**
     * Feeds a copy of the whole buffer, then calls finish, then parse with the full length.
     */
    static Sink parse(byte[] data) throws IOException {
        Sink sink = new Sink();
        CouponParser p = new CouponParser(sink);
        p.feed(data.clone(), data.length);
        p.finish();
        p.parse(data.length);
        return sink;
    }

    @Test
    public void aCouponReadsWithItsSizeNotItsGeneration() throws IOException {
        byte[] body = coupon();
        Sink s = parse(content(body, body.length));
        assertEquals(1, s.coupons.size());
        Coupon c = s.coupons.get(0);
        assertEquals(10, c.field_count);
        assertEquals("Sub", c.subtitle);
        assertEquals("Spot", c.locationNames[0]);
        assertEquals(52f, c.locationLatitudes[0], 1e-6);
        assertArrayEquals(new String[] {"featured"}, c.tags);
        assertEquals("<p>%k</p>", c.content);
        assertEquals("http", s.baseUrl);
    }

    @Test
    public void aCouponCutAfterAFieldKeepsTheFieldsRead() throws IOException {
        // Cut at byte 20, the coupon keeps the five fields up to and including the title;
        // subtitle, the sixth, stays null.
        Coupon c = parse(content(coupon(), 20)).coupons.get(0);
        assertEquals(5, c.field_count);
        assertEquals("T", c.title);
        assertNull(c.subtitle);
    }

    @Test
    public void anEmptyLastFieldEndsTheStream() throws IOException {
        byte[] full = coupon();
        // The last 13 bytes are the 4-byte HTML length and the 9 bytes of "<p>%k</p>". Replacing
        // them with a zero length must give empty content, not an error.
        byte[] body = new Bytes().raw(Arrays.copyOf(full, full.length - 13)).n(4, 0).toByteArray();
        assertEquals("", parse(content(body, body.length)).coupons.get(0).content);
    }

    @Test
    public void blocksLargerThanTheRemainingBytesThrow() {
        // Each stream declares more bytes than it holds: a category block of 500, nine coupon
        // infos with no bytes, a coupon of 400 with an empty body, and an image URL of 300.
        byte[][] bad = {
            new Bytes().n(1, 1).n(3, 500).n(2, 0).toByteArray(),                      // category block
            new Bytes().n(1, 0).n(3, 0).n(2, 9).toByteArray(),                        // coupon infos
            content(new byte[0], 400),                                                 // one coupon
            new Bytes().n(1, 0).n(3, 0).n(2, 0).n(2, 0).n(3, 300).toByteArray(),     // image URL
        };
        for (byte[] b : bad) {
            try {
                parse(b);
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void aFailedParseLeavesNothingForTheNextOne() throws IOException {
        byte[] bad = new Bytes().n(1, 1).n(3, 500).n(2, 0).raw(new byte[20]).toByteArray();
        try {
            new ContentParser(new Sink()).feed(new ByteArrayInputStream(bad), bad.length);
            fail();
        } catch (IOException expected) {
        }
        // A fresh parser after a failed one must parse the good stream normally, so nothing from
        // the failed run carries over.
        byte[] good = content(coupon(), coupon().length);
        Sink sink = new Sink();
        new ContentParser(sink).feed(new ByteArrayInputStream(good), good.length);
        assertEquals("T", sink.coupons.get(0).title);
    }

    @Test
    public void aFailedParseStopsReadingItsInput() throws Exception {
        byte[] bad = new Bytes().n(1, 1).n(3, 500).n(2, 0).toByteArray();
        AtomicInteger reads = new AtomicInteger();
        // After its first read, which delivers the bad header, this stream never ends and reports
        // len bytes on every read.
        InputStream endless = new InputStream() {
            public int read() {
                return 0;
            }

            public int read(byte[] b, int off, int len) {
                if (reads.getAndIncrement() == 0) {
                    System.arraycopy(bad, 0, b, off, bad.length);
                    return bad.length;
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                }
                return len;
            }
        };
        try {
            new ContentParser(new Sink()).feed(endless, 100);
            fail();
        } catch (IOException expected) {
        }
        // The read count must not grow between 100 ms and 300 ms after the exception, so nothing
        // keeps draining the stream after the failure.
        Thread.sleep(100);
        int after = reads.get();
        Thread.sleep(200);
        assertEquals(after, reads.get());
    }

    @Test
    public void eachImageGetsItsOwnBytesWhateverTheHandlerSkips() throws IOException {
        // The coupon icon declares 4 bytes ("ABCD") and the category icon 2 bytes ("EF"). The
        // coupon handler reads only 1 of its 4 bytes, yet the category stream must still start at
        // E.
        byte[] b = new Bytes().n(2, 1).n(2, 1).n(2, 0).n(4, 4).n(4, 0).n(2, 0).n(4, 2).n(4, 0).s8("t").raw("ABCDEF".getBytes()).toByteArray();
        String[] category = new String[1];
        ImageParser.parse(new ByteArrayInputStream(b), (ContentResponseHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ContentResponseHandler.class}, (o, m, a) -> {
                    if (m.getName().equals("onCouponIcon")) {
                        ((InputStream) a[3]).skip(1);
                    } else if (m.getName().equals("onCategoryIcon")) {
                        category[0] = new String(((InputStream) a[3]).readAllBytes());
                    }
                    return null;
                }), 0);
        assertEquals("EF", category[0]);
    }

    @Test
    public void imagesLargerThanTheContentThrow() {
        byte[] b = new Bytes().n(2, 1).n(2, 0).n(2, 0).n(4, 5000).n(4, 1).n(2, 0).toByteArray();
        try {
            ImageParser.parse(new ByteArrayInputStream(b), (ContentResponseHandler) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {ContentResponseHandler.class}, (o, m, a) -> null), b.length + 30);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void updateTakesOnlyTheFieldsTheUpdateCarries() {
        Coupon old = new Coupon();
        old.field_count = 10;
        old.title = "Old";
        old.content = "html";
        Coupon update = new Coupon();
        update.field_count = 1;
        update.modified = 5;
        update.title = "ignored";
        // With field_count 1, the update carries only its first field, modified. title is ignored,
        // and old keeps its own field_count of 10.
        old.update(update);
        assertEquals(5, old.modified);
        assertEquals("Old", old.title);
        assertEquals("html", old.content);
        assertEquals(10, old.field_count);
    }

    @Test
    public void parametersAreReplacedLiterally() {
        Coupon c = new Coupon();
        c.parameterNames = new char[] {'k', 'w'};
        // "$" and "\" are special in a regex replacement string, so their literal appearance in
        // the output shows plain substitution. %z has no value and is left in place.
        c.parameterValues = new String[] {"$1\\x", "W"};
        assertEquals("a $1\\x b W %z", CouponStorage.replaceCouponParameters("a %k b %w %z", c));
        c.parameterNames = new char[0];
        assertEquals("%k", CouponStorage.replaceCouponParameters("%k", c));
    }
}
