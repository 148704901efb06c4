/*
 * Checks the DER encoder and decoder. Each value is written, compared with its expected hex, read
 * back through the generic reader and written again to the same bytes. Further tests cover
 * long-form lengths, indefinite-length and chunked input, and input the reader must refuse.
 */
package com.ixvetro.ASN1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.utils.Utils;

import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;

public class ASN1Test {

    /**
     * Encodes o, checks the hex, decodes it without naming the type and checks that the decoded
     * object encodes to the same bytes; the decoded object is returned so callers can cast it and
     * check its value.
     */
    private static ASN1Object roundTrip(ASN1Object o, String expectedHex) throws Exception {
        byte[] enc = Utils.toBytes(o);
        assertEquals(expectedHex, Utils.toHexString(enc));
        ASN1Object back = ASN1Utils.inputASN1Object(enc);
        assertArrayEquals(enc, Utils.toBytes(back));
        return back;
    }

    @Test
    public void everyTypeEncodesAndDecodesBack() throws Exception {
        // 128 has its top bit set, so a leading zero byte keeps it positive: tag 02, length 2,
        // content 0080; -129 in two's complement is ff7f.
        assertEquals(BigInteger.valueOf(128),
                ((ASN1Integer) roundTrip(new ASN1Integer(128), "02020080")).getValue());
        assertEquals(BigInteger.valueOf(-129),
                ((ASN1Integer) roundTrip(new ASN1Integer(-129), "0202ff7f")).getValue());
        assertTrue(((ASN1Boolean) roundTrip(new ASN1Boolean(true), "0101ff")).getValue());
        roundTrip(new ASN1Null(), "0500");
        assertEquals(new ASN1ObjectID("1.2.840.113549.1.1.1"),
                roundTrip(new ASN1ObjectID("1.2.840.113549.1.1.1"), "06092a864886f70d010101"));
        assertEquals("010203", Utils.toHexString(
                ((ASN1OctetString) roundTrip(new ASN1OctetString(new byte[] {1, 2, 3}), "0403010203")).getValue()));
        // The content starts with the unused-bit count 04, then f0, whose low four bits are
        // padding.
        assertEquals(4, ((ASN1BitString) roundTrip(new ASN1BitString(new byte[] {(byte) 0xf0}, 4), "030204f0")).getUnused());
        assertEquals("Hello", ((ASN1String) roundTrip(new ASN1String("Hello"), "160548656c6c6f")).getValue());
        // Type 12 is UTF8String, tag 0c; é takes the two UTF-8 bytes c3a9.
        assertEquals("é", ((ASN1String) roundTrip(new ASN1String("é", 12), "0c02c3a9")).getValue());
        // The same instant is written as UTCTime (tag 17, 13 characters, two-digit year) or, when
        // asked for or switched later, as GeneralizedTime (tag 18, 15 characters, four-digit
        // year), and each reads back to the same Date.
        assertEquals(new Date(1000000000000L),
                ((ASN1Date) roundTrip(new ASN1Date(new Date(1000000000000L)), "170d3031303930393031343634305a")).getValue());
        assertEquals(new Date(1000000000000L),
                ((ASN1Date) roundTrip(new ASN1Date(new Date(1000000000000L), true), "180f32303031303930393031343634305a")).getValue());
        ASN1Date switched = new ASN1Date(new Date(1000000000000L));
        switched.setUseGeneralizedTime(true);
        roundTrip(switched, "180f32303031303930393031343634305a");
        ASN1Sequence s = new ASN1Sequence();
        s.addElement(new ASN1Integer(5));
        s.addElement(new ASN1String("x"));
        assertEquals(2, ((ASN1Sequence) roundTrip(s, "3006020105160178")).size());
        ASN1Set set = new ASN1Set();
        set.addElement(new ASN1Integer(2));
        set.addElement(new ASN1Integer(1));
        // Elements added as 2 then 1 are written as 1 then 2, so a SET's encoding sorts its
        // elements.
        roundTrip(set, "3106020101020102");
        // Tag 83 is context-specific primitive tag 3; a0 wraps the integer in context-specific
        // constructed tag 0; the implicit tag 82 replaces the OCTET STRING tag 04 and keeps its
        // content.
        roundTrip(new ASN1GenericPrimitive(new byte[] {9, 9}, 3), "83020909");
        roundTrip(new ASN1GenericConstructed(new ASN1Integer(7), 0), "a003020107");
        roundTrip(ASN1Utils.addImplicitTag(new ASN1OctetString(new byte[] {5}), 2), "820105");
    }

    @Test
    public void longLengthsUseTheLongForm() throws Exception {
        byte[] body = new byte[300];
        byte[] enc = Utils.toBytes(new ASN1OctetString(body));
        // Lengths above 127 take the long form: 82 says two length bytes follow, and 012c is 300.
        assertEquals("0482012c", Utils.toHexString(enc, 0, 4));
        assertArrayEquals(body, ((ASN1OctetString) ASN1Utils.inputASN1Object(enc)).getValue());
    }

    @Test
    public void indefiniteLengthInputIsReadAndWrittenDefinite() throws Exception {
        // 80 marks an indefinite length ended by the 0000 pair; reading drops it, and the
        // re-encoding uses definite length 06 for the six content bytes.
        ASN1Object seq = ASN1Utils.inputASN1Object(Utils.fromHexString("30800201010401010000"));
        assertEquals("3006020101040101", Utils.toHexString(Utils.toBytes(seq)));
        ASN1Object tagged = ASN1Utils.inputASN1Object(Utils.fromHexString("a0800201010000"));
        assertEquals("a003020101", Utils.toHexString(Utils.toBytes(tagged)));
    }

    @Test
    public void constructedStringChunksAreJoined() throws Exception {
        // Tag 36 is a constructed IA5String whose chunks "ab" and "c" join to "abc", once with
        // definite length 07 and once indefinite with an end-of-contents pair.
        String[] chunked = {"360716026162160163", "36801602616216016300 00".replace(" ", "")};
        for (int i = 0; i < chunked.length; i++) {
            assertEquals("abc", ((ASN1String) ASN1Utils.inputASN1Object(Utils.fromHexString(chunked[i]))).getValue());
        }
        // A constructed UTCTime, tag 37, is accepted when its text comes as two OCTET STRING
        // chunks.
        assertEquals(new Date(1000000000000L), ((ASN1Date) ASN1Utils.inputASN1Object(
            Utils.fromHexString("3711040630313039303904073031343634305a"))).getValue());
    }

    @Test
    public void malformedInputIsRefused() throws Exception {
        // Each input must raise ASN1FormatException: a NULL with one content byte, a long-form
        // length of ffffffff with one byte behind it, a lone tag byte, a length field of five
        // bytes and a BOOLEAN with no content.
        String[] bad = {"050101", "0284ffffffff00", "00", "0185010203040501", "0100"};
        for (int i = 0; i < bad.length; i++) {
            try {
                ASN1Utils.inputASN1Object(Utils.fromHexString(bad[i]));
                fail(bad[i]);
            } catch (ASN1FormatException expected) {
            }
        }
        try {
            // Reading an INTEGER where a NULL is encoded is refused as well.
            ASN1Integer.inputValue(Utils.toStream(new ASN1Null()));
            fail();
        } catch (ASN1FormatException expected) {
        }
    }
}
