/*
 * Tests HMAC against RFC 2202 vectors, including a key longer than the digest's block and a key
 * replaced with setKey. It then tests MAC objects built from an HMAC identifier and from a digest
 * identifier. The last test computes a password-based MAC and encodes its algorithm identifier
 * with the parameters. A new PasswordBasedMAC built from that identifier must reproduce the value
 * only for the same password, also after the salt changes.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetro.utils.Utils;

import org.junit.Test;

public class MACTest {

    private static final byte[] JEFE = "Jefe".getBytes();
    private static final byte[] WHAT = "what do ya want for nothing?".getBytes();

    @Test
    public void hmacMatchesRfc2202() throws Exception {
        assertEquals("9294727a3638bb1c13f48ef8158bfc9d", Utils.toHexString(
            new HMAC(AlgID.md5, Utils.fromHexString("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"))
                .computeMAC("Hi There".getBytes())));
        // 80 bytes is more than SHA-1's 64-byte block, so this case covers the path where the key
        // is hashed first.
        byte[] longKey = new byte[80];
        java.util.Arrays.fill(longKey, (byte) 0xaa);
        assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", Utils.toHexString(
            new HMAC(AlgID.sha1, longKey).computeMAC("Test Using Larger Than Block-Size Key - Hash Key First".getBytes())));
        HMAC rekeyed = new HMAC(AlgID.md5, "first".getBytes());
        // The JEFE key replaces "first", so the result must match the vector for JEFE alone.
        rekeyed.setKey(JEFE);
        assertEquals("750c783e6ab0b503eaa86e310a5db738", Utils.toHexString(rekeyed.computeMAC(WHAT)));
    }

    @Test
    public void macInstancesByHmacAndByDigestIdentifier() throws Exception {
        MAC md5 = MAC.getInstance(AlgID.hmacMD5, new SymmetricKey(JEFE));
        // Splitting the input into its first 10 bytes and the rest must give the same MAC as a
        // single call.
        md5.update(WHAT, 0, 10);
        md5.update(WHAT, 10, WHAT.length - 10);
        assertEquals("750c783e6ab0b503eaa86e310a5db738", Utils.toHexString(md5.computeMAC()));
        // verifyMAC, given the whole input and the expected bytes, must return true even though
        // this instance has already produced a MAC.
        assertTrue(md5.verifyMAC(WHAT, Utils.fromHexString("750c783e6ab0b503eaa86e310a5db738")));
        // PKCS#5's key derivation asks for the MAC of a digest identifier
        MAC sha1 = MAC.getInstance(AlgID.sha_1, new SymmetricKey(JEFE));
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", Utils.toHexString(sha1.computeMAC(WHAT)));
    }

    @Test
    public void passwordBasedMacIsCheckedWithItsParameters() throws Exception {
        PasswordBasedMAC mac = new PasswordBasedMAC("secret".getBytes());
        mac.init();
        mac.update("data".getBytes());
        mac.computeCurrent();
        byte[] value = mac.getDigestBits();
        // The identifier is encoded and parsed again, so the checker sees only what the encoding
        // carries, as a receiver would.
        AlgorithmIdentifier params = new AlgorithmIdentifier(Utils.toStream(mac.getAlgID()));

        PasswordBasedMAC check = new PasswordBasedMAC(params, "secret".getBytes());
        check.init();
        check.update("data".getBytes());
        check.computeCurrent();
        assertTrue(check.isEqual(value));

        // Only the case of the password's first letter differs, and that must change the value.
        PasswordBasedMAC wrong = new PasswordBasedMAC(params, "Secret".getBytes());
        wrong.init();
        wrong.update("data".getBytes());
        wrong.computeCurrent();
        assertFalse(wrong.isEqual(value));

        // a new salt reaches the identifier that the checker reads
        mac.setSalt("NaCl".getBytes());
        // init is called again after setSalt, before any new data is added.
        mac.init();
        mac.update("data".getBytes());
        mac.computeCurrent();
        // params from the first run would carry the old salt, so this checker reads the identifier
        // again.
        check = new PasswordBasedMAC(new AlgorithmIdentifier(Utils.toStream(mac.getAlgID())), "secret".getBytes());
        check.init();
        check.update("data".getBytes());
        check.computeCurrent();
        assertTrue(check.isEqual(mac.getDigestBits()));
    }
}
