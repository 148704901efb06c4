/*
 * Tests the message digests against fixed vectors. Each case is looked up by identifier through
 * MessageDigest.getInstance and, where a direct instance is given, computed again through that
 * class. Further tests hash a million-byte input both as one stream and one byte at a time, clone
 * a digest midway, pass bytes through DigestOutputStream, round-trip a DigestInfo through its
 * encoding, and run MD4's own main with System.out captured. The private helper digest encodes its
 * input as ASCII and returns the digest in hex.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DigestTest {

    private static String digest(MessageDigest md, String s) throws Exception {
        return Utils.toHexString(md.computeDigest(s.getBytes("ASCII")));
    }

    @Test
    public void publishedVectorsByIdentifierAndByClass() throws Exception {
        String two = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq";
        // Each row holds the identifier, a directly built digest (or null when only the identifier
        // route is tested), the input text and the expected hex digest.
        Object[][] cases = {
            {AlgID.md2, new MD2(), "abc", "da853b0d3f88d99b30283a69e6ded6bb"},
            {AlgID.md4, new MD4(), "abc", "a448017aaf21d8525fc10ae87aa6729d"},
            {AlgID.md5, new MD5(), "abc", "900150983cd24fb0d6963f7d28e17f72"},
            {AlgID.sha1, new SHA(), two, "84983e441c3bd26ebaae4aa1f95129e5e54670f1"},
            {AlgID.sha_256, null, "", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"},
            {AlgID.sha_256, null, two, "248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1"},
            {AlgID.sha_384, null, "abc", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded163"
                + "1a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"},
            {AlgID.sha_512, null, "abc", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"},
        };
        for (int i = 0; i < cases.length; i++) {
            AlgorithmIdentifier id = (AlgorithmIdentifier) cases[i][0];
            // The identifier's text is the assertion message, so a failing row names its
            // algorithm.
            assertEquals(id.toString(), cases[i][3], digest(MessageDigest.getInstance(id), (String) cases[i][2]));
            if (cases[i][1] != null)
                assertEquals(cases[i][3], digest((MessageDigest) cases[i][1], (String) cases[i][2]));
        }
    }

    @Test
    public void digestsSpanManyBlocksAndContinueAfterADigest() throws Exception {
        byte[] million = new byte[1000000];
        java.util.Arrays.fill(million, (byte) 'a');
        MessageDigest sha1 = MessageDigest.getInstance(AlgID.sha_1);
        // The whole input arrives through one InputStream, so the digest must carry its state
        // across many blocks before computeCurrent is called.
        sha1.update(new ByteArrayInputStream(million));
        sha1.computeCurrent();
        assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", Utils.toHexString(sha1.getDigestBits()));
        MessageDigest sha512 = MessageDigest.getInstance(AlgID.sha_512);
        // One update(byte) call per byte, a million calls in all, exercises single-byte input
        // instead of the stream path used for SHA-1.
        for (int i = 0; i < million.length; i++) sha512.update(million[i]);
        sha512.computeCurrent();
        assertEquals("e718483d0ce769644e2e42c7bc15b4638e1f98b13b2044285632a803afa973eb"
            + "de0ff244877ea60a4cb0432ce577c31beb009c5c2c49aa2e4eadb217ad8cc09b",
            Utils.toHexString(sha512.getDigestBits()));

        MessageDigest sha256 = MessageDigest.getInstance(AlgID.sha_256);
        sha256.update("ab".getBytes());
        sha256.computeCurrent();
        // The clone is taken after the digest of "ab" has been computed, so both the copy and the
        // original must still hold the running state of "ab"; each then adds 'c'.
        MessageDigest copy = (MessageDigest) sha256.clone();
        sha256.update((byte) 'c');
        sha256.computeCurrent();
        // The expected value is the SHA-256 of "abc", which shows that computeCurrent left the
        // running state open for more input.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Utils.toHexString(sha256.getDigestBits()));
        copy.update((byte) 'c');
        copy.computeCurrent();
        // If the clone shared state with sha256, it would now hold "abcc"; matching the digest of
        // "abc" requires an independent copy.
        assertTrue(copy.isEqual(sha256.getDigestBits()));
    }

    @Test
    public void digestOutputStreamDigestsWhatItPassesOn() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        DigestOutputStream out = new DigestOutputStream(sink, MessageDigest.getInstance(AlgID.md5));
        out.write("ab".getBytes());
        out.write('c');
        // computeCurrent on the stream returns the digest of everything written, here "abc" in two
        // writes, and the sink receives the same bytes unchanged.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.toHexString(out.computeCurrent()));
        assertEquals("abc", sink.toString());
    }

    @Test
    public void digestInfoEncodesAndDecodes() throws Exception {
        byte[] hash = Utils.fromHexString("a9993e364706816aba3e25717850c26c9cd0d89d");
        DigestInfo info = new DigestInfo(AlgID.sha_1, hash);
        // Utils.toBytes gives the encoding compared in hex below. Reading it back through the
        // stream constructor must give an object equal to the original, both as an object and by
        // identifier and hash.
        byte[] enc = Utils.toBytes(info);
        assertEquals("3021300906052b0e03021a05000414a9993e364706816aba3e25717850c26c9cd0d89d",
                Utils.toHexString(enc));
        DigestInfo back = new DigestInfo(new ByteArrayInputStream(enc));
        assertTrue(back.equals(info));
        assertTrue(back.equals(AlgID.sha_1, hash));
    }

    @Test
    public void md4MainComputesTheDigestsItExpects() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is redirected with autoflush on, so every line that MD4.main prints reaches
        // buf. The finally block restores it even if main throws, so later tests print normally.
        System.setOut(new PrintStream(buf, true));
        try {
            MD4.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Splitting on an optional carriage return accepts either line separator.
        String[] lines = buf.toString().split("\r?\n");
        int checked = 0;
        for (int i = 1; i + 1 < lines.length; i += 2) {
            String expected = lines[i].substring(lines[i].lastIndexOf("= ") + 2);
            assertEquals(lines[i], "=> " + expected, lines[i + 1]);
            checked++;
        }
        // Exactly seven pairs must be found, so a missing or extra pair of output lines fails the
        // test.
        assertEquals(7, checked);
    }
}
