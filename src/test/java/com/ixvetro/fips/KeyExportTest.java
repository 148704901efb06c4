/*
 * Checks two module-level behaviours. The integrity table written by IntegrityTest.writeProperties
 * must be the same byte for byte under a CRLF line separator. Private key export can be blocked
 * for all keys through FIPS_140_2, or for one key through setAllowExport. The first test runs main
 * in a child JVM started with line.separator set to CRLF and compares its hex output.
 */
package com.ixvetro.fips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.CipherStopTest;
import com.ixvetro.crypto.ECPrivateKey;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class KeyExportTest {

    /** The child: the integrity digest table in hex, under the line separator its JVM was given. */
    public static void main(String[] args) throws Exception {
        // The keys are put in out of order, so the expected output also shows that they come out
        // sorted.
        Properties tab = new Properties();
        tab.put("b.class", "01");
        tab.put("a.class", "02");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IntegrityTest.writeProperties(tab, out, null);
        // Printing hex lets the parent compare the raw bytes, line endings included, as plain
        // text.
        System.out.print(Utils.toHexString(out.toByteArray()));
    }

    @Test
    public void integrityTableBytesDoNotDependOnThePlatform() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Dline.separator=\r\n", "-cp",
            System.getProperty("java.class.path"), KeyExportTest.class.getName()).start();
        String out = CipherStopTest.read(p.getInputStream());
        assertEquals(0, p.waitFor());
        // The expected output has the keys in sorted order, LF endings despite the CRLF setting,
        // and no other lines.
        assertEquals(Utils.toHexString("a.class=02\nb.class=01\n".getBytes()), out);
    }

    @Test
    public void privateKeyExportFollowsTheModuleSetting() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(AlgID.ecKey);
        gen.initialize(192, RandomBitsSource.getDefault());
        KeyPair pair = gen.generateKeyPair();
        ECPrivateKey key = (ECPrivateKey) pair.getPrivate();
        // The switch is static module state, so the finally below turns export back on for later
        // tests even if an assertion fails.
        FIPS_140_2.setAllowKeyExport(false);
        try {
            try {
                key.getEncoded();
                fail();
            } catch (KeyExportException expected) {
            }
            try {
                Utils.toBytes(key);
                fail();
            } catch (KeyExportException expected) {
            }
            // Public keys still encode while private export is off.
            assertTrue(pair.getPublic().getEncoded().length > 0);
        } finally {
            FIPS_140_2.setAllowKeyExport(true);
        }
        assertTrue(key.getEncoded().length > 0);
        // With the module allowing export again, this per-key setting alone blocks reading d.
        key.setAllowExport(false);
        try {
            key.getD();
            fail();
        } catch (KeyExportException expected) {
        }
    }
}
