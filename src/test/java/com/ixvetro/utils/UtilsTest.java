/*
 * Pins down the Utils encoders and date helpers, HttpUtils header parsing and ObjectPool with
 * round trips and fixed expected strings; the tests share no state.
 */
package com.ixvetro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void encodingsRoundTrip() throws Exception {
        byte[] data = {0, 1, (byte) 0xfe, (byte) 0xff, 0x7f};
        assertEquals("0001feff7f", Utils.toHexString(data));
        assertArrayEquals(data, Utils.fromHexString("0001FEFF7F"));

        // Five bytes fill one group of three and a partial group of two, giving eight characters
        // with a single = pad.
        assertEquals("Zm9vYmE=", Utils.toBase64("fooba".getBytes(), false));
        byte[] big = new byte[100];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        assertArrayEquals(big, Utils.fromBase64(Utils.toBase64(big)));
        // two full lines of 64 characters, each ended by one separator
        assertEquals(130, Utils.toBase64(new byte[96], "|").length());

        String text = "a\u00e9\u20ac\ud83d\ude00";
        // The four characters take 1, 2, 3 and 4 bytes, 20 hex digits in all, so the surrogate
        // pair must become one four-byte sequence, not two three-byte ones.
        assertEquals("61c3a9e282acf09f9880", Utils.toHexString(Utils.toUTF8(text)));
        assertEquals(text, Utils.fromUTF8(Utils.toUTF8(text)));

        assertEquals("a b&c=d/+~", Utils.fromURLEncoded(Utils.toURLEncoded("a b&c=d/+~")));
        assertEquals("a b c/", Utils.fromURLEncoded("a+b%20c%2F"));
    }

    @Test
    public void datesRoundTripToTheSecond() {
        Date d = new Date(1000000000000L);
        assertEquals("010909014640Z", Utils.formatDate(d));
        assertEquals("20010909014640Z", Utils.formatDate(d, true));
        assertEquals(d, Utils.parseDate("010909014640Z"));
        assertEquals(d, Utils.parseDate("20010909014640Z", true));
        // The +0200 offset is subtracted, so a local time two hours later names the same instant.
        assertEquals(d, Utils.parseDate("010909034640+0200"));
        // Omitted seconds count as zero, landing 40 seconds before d.
        assertEquals(new Date(1000000000000L - 40000), Utils.parseDate("0109090146Z"));
    }

    @Test
    public void httpHeadersAreParsed() throws Exception {
        String block = "content-type: text/plain\r\nX-Note: one\r\n two\r\nAccept: a\r\n"
            + "Accept: b\r\nHost: x\r\nHost: y\r\n\r\nbody";
        InputStream in = new ByteArrayInputStream(block.getBytes());
        Hashtable headers = new Hashtable();
        Vector keys = new Vector();
        // Names come back capitalized, a continuation line keeps its CRLF, repeated Accept values
        // join with a comma, repeated Host keeps the last, and keys holds each name once in
        // first-seen order.
        HttpUtils.parseHeaderStream(in, headers, keys);
        assertEquals("text/plain", headers.get("Content-Type"));
        assertEquals("one\r\n two", headers.get("X-Note"));
        assertEquals("a, b", headers.get("Accept"));
        assertEquals("y", headers.get("Host"));
        assertEquals("[Content-Type, X-Note, Accept, Host]", keys.toString());
        // Parsing stops right after the blank line, leaving the body unread.
        assertEquals('b', in.read());
        // Input ending without a CRLF still yields its last header, replacing the earlier Host.
        HttpUtils.parseHeaderStream(new ByteArrayInputStream("Host: z".getBytes()), headers, keys);
        assertEquals("z", headers.get("Host"));
    }

    @Test
    public void objectPoolCountsWhatItHolds() {
        ObjectPool pool = new ObjectPool(1, Object.class);
        pool.getObject();
        pool.getObject();
        pool.getObject();
        // Three takes with no release leave four objects held, one of them free.
        assertEquals(4, pool.size());
        assertEquals(1, pool.available());

        // empty lists are all equal, yet each is its own pooled object
        ObjectPool lists = new ObjectPool(2, ArrayList.class);
        Object a = lists.getObject();
        lists.getObject();
        assertEquals(0, lists.available());
        lists.releaseObject(a);
        assertSame(a, lists.getObject());
    }
}
