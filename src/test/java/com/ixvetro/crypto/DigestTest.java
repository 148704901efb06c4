package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;

import com.ixvetro.utils.Utils;

import org.junit.Test;

public class DigestTest {

    @Test
    public void sha1OfAbcThroughGetInstance() throws Exception {
        MessageDigest md = MessageDigest.getInstance(AlgID.sha_1);
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                Utils.toHexString(md.computeDigest("abc".getBytes("ASCII"))));
    }
}
