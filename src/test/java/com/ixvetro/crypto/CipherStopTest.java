/*
 * Runs AES and PBES2 encryption in separate child JVMs and checks that each child prints its first
 * line, never reports a finished cipher, exits with status 1 and writes the expiry message to its
 * error stream. The test starts this same class as the child's main class on the parent's class
 * path, passes the job name as the only argument, and collects both output streams with read. A
 * second test checks, in-process, the key length that a PBES2 identifier reports for Blowfish when
 * none is given.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * No evaluation certificate ships, so a cipher ends the JVM. The cipher runs in a child JVM.
 */
public class CipherStopTest {

    /** The child: AES through Cipher.getInstance, or with "pbes2" a PBES2 encryption. */
    public static void main(String[] args) throws Exception {
        // Printed before any crypto call, so the parent can tell that the child started and was
        // stopped at the cipher, not earlier.
        System.out.println("before the cipher");
        if (args[0].equals("pbes2")) {
            PBE pbe = PBE.getInstance(new PBEAlgorithmIdentifier(new byte[8], 2048, AlgID.aes128_CBC));
            System.out.println("cipher made: " + pbe.encrypt("password", new byte[16]).length);
        } else {
            Cipher c = Cipher.getInstance(AlgID.aes128_ECB, new SymmetricKey(new byte[16]), Padding.PKCS5);
            System.out.println("cipher made: " + c.encrypt(new byte[16]).length);
        }
    }

    @Test
    public void cipherJobsStopAtTheEvaluationCheck() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] jobs = {"aes", "pbes2"};
        for (int i = 0; i < jobs.length; i++) {
            // The child uses the parent's own java binary and class path, so it loads the same
            // classes under test.
            ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                CipherStopTest.class.getName(), jobs[i]);
            Process p = pb.start();
            String out = read(p.getInputStream());
            String err = read(p.getErrorStream());
            // A child that finished main normally would exit with 0 and print "cipher made", which
            // would fail this assertion and the next.
            assertEquals(1, p.waitFor());
            assertTrue(out.contains("before the cipher"));
            assertFalse(out.contains("cipher made"));
            // The error text is passed as the assertion message, so a failure shows what the child
            // actually wrote.
            assertTrue(err, err.contains("This evaluation has expired!"));
        }
    }

    @Test
    public void pbes2BlowfishWithoutKeyLengthTakesSixteenBytes() throws Exception {
        assertEquals(16, new PBEAlgorithmIdentifier(new byte[8], 1000, AlgID.blowfishCBC).getKeyLength());
    }

    /** All that a child JVM writes to one of its streams. */
    public static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        // Reads in 1024-byte chunks until read returns -1 at end of stream; toString decodes the
        // bytes with the platform's default charset.
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        return buf.toString();
    }
}
