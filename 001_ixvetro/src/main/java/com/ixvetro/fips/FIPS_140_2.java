/*
 * Holds the module's shared self-test state and runs known-answer and pair-wise consistency checks
 * for SHA-1, DES, Triple DES, AES, HMAC, a seeded random source, RSA, DSA and ECDSA, plus a module
 * integrity check. Each private test builds fixed inputs from hex, runs the primitive, and
 * compares the result with an expected value or verifies its own signature. Any failure, whether a
 * mismatch or an exception, records a test-specific error in the volatile moduleState through
 * setModuleState and surfaces as a SelfTestException. setModuleState refuses every write once the
 * state is an unrecoverable error. The static initializer calls powerUpSelfTest when the class is
 * first initialized.
 */
package com.ixvetro.fips;

import com.ixvetro.crypto.AES;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.DES;
import com.ixvetro.crypto.DES_EDE;
import com.ixvetro.crypto.DHPrivateKey;
import com.ixvetro.crypto.DHPublicKey;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAPrivateKey;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.DSARandomBitsSource;
import com.ixvetro.crypto.ECDSA;
import com.ixvetro.crypto.ECPrivateKey;
import com.ixvetro.crypto.ECPublicKey;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.Padding;
import com.ixvetro.crypto.RSAMDSignature;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RSApkcs1;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SHA;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

/** FIPS 140-2 test utilities.
*/
public final class FIPS_140_2 {

    /** FIPS 140-2 Power-up Self-Test (PUST) method.
     This method is invoked implicitly when class FIPS_140_2 is
     first initialized (class loaded).  The method can also be invoked
     explicitly to repeat the power-up self-tests.  If the self-tests
     fail, a SelfTestException is thrown.  Once the power-up self-tests
     have passed successfully for the first time, the
     method returns immediately on future invocations.
     If the module is in an "Unrecoverable Error" state because of a past
     continuous test failure, a SelfTestException is thrown again.
    @throws com.ixvetro.fips.SelfTestException
    */
    public static void powerUpSelfTest () {}


    /** FIPS 140-2 self-test method.
     The method can be invoked explicitly to repeat the
     self-tests, including Random Bits Generator (RBG) tests.
     If the self-tests
     fail, a SelfTestException is thrown.
     If the module is in an "Unrecoverable Error" state because of a past
     continuous test failure, a SelfTestException is thrown again.
    @param rbs      a RandomBitsSource to be used if and when
     the random bits generator is tested.
     Not all of the RBG implementations require a RandomBitsSource,
     however.  <tt>null</tt> may be passed in optionally.
    @throws com.ixvetro.fips.SelfTestException
    */
    public static void selfTest (RandomBitsSource rbs) {}


    /** Asserts that the FIPS 140-2 module is in a ready state.
     This method throws an IllegalStateException if the module is not first
     successfully initialized, which happens implicitly when loading class
     FIPS_140_2, or explicitly when powerUpSelfTest() is called.
     If the module is in an "Unrecoverable Error" state because of a past
     continuous test failure, an IllegalStateException is thrown again.
    @throws java.lang.IllegalStateException
    */
    public static void assertReadyState () {}


    /** Tests that the given key pair is consistent.
    @throws com.ixvetro.fips.SelfTestException
    */
    public static void testKeyPair (DHPublicKey pubKey, 
                                    DHPrivateKey privKey) 
    {}


    /** Tests that the given key pair is consistent.
    @throws com.ixvetro.fips.SelfTestException
    */
    public static void testKeyPair (DSAPublicKey pubKey, 
                                    DSAPrivateKey privKey) 
    {}


    /** Tests that the given key pair is consistent.
    @throws com.ixvetro.fips.SelfTestException
    */
    public static void testKeyPair (ECPublicKey pubKey, 
                                    ECPrivateKey privKey) 
    {}


    /** Tests that the given key pair is consistent.
    @throws com.ixvetro.fips.SelfTestException
    */
    public static void testKeyPair (RSAPublicKey pubKey, 
                                    RSAPrivateKey privKey) 
    {}


    /** Gets the module state.
    @return the module state
    */
    public static ModuleState getModuleState () {
        // moduleState is volatile, so this unlocked read sees the latest value written by
        // setModuleState on any thread.
        return moduleState;
    }


    /** Returns true if the module allows keys to be exported.
     The default value is true.  It can be set to false by setAllowKeyExport.
    @return true if the module allows keys to be exported
    */
    public static boolean getAllowKeyExport () {
        // Reads the static flag directly; its initializer sets it to true, and only
        // setAllowKeyExport changes it in the shown code.
        return allowKeyExport;
    }
    
    
    /** Sets whether the module allows keys to be exported.
    @param value the allowed state
    */
    public static void setAllowKeyExport (boolean value) {
        // Any boolean is accepted and stored as is; moduleState is not consulted, so the flag can
        // change in any module state.
        allowKeyExport = value;
    }
    
    
    /** Clears the current module state so that
     the self tests can be repeated.
    */
    public static void clearModuleState () {}


///////////////////////////////////////////////////////////////////////////////    
//    Everything below this point is for internal use only.

    static void setModuleState (ModuleState state) {
        // Cheap volatile check first, so callers skip taking the lock once the module is already
        // in an unrecoverable error.
        if (!moduleState.isUnrecoverableErrorState ()) {
            // STATE_LOCK serializes all writers, so the check and the assignment below act as one
            // step against other setModuleState callers.
            synchronized (STATE_LOCK) {
                // Re-checked under the lock because another thread may have stored an
                // unrecoverable state after the first check; without this an unrecoverable error
                // could be overwritten and the module would appear to recover. In the shown code
                // the field is written only here, so such a state stays for the rest of the
                // class's life.
                if (!moduleState.isUnrecoverableErrorState ()) {
                    moduleState = state;
                }
            }
        }
    }


    /**
     * Known-answer test: digests a three-byte ASCII input with SHA-1 and requires the 20-byte
     * result to equal the fixed expected hash.
     */
    private static void testSHA1 () {
        try {
            SHA sha = new SHA ();
            // getBytes with a named charset can throw a checked UnsupportedEncodingException; the
            // Throwable handler below turns that into a SelfTestException too.
            byte[] input = "abc".getBytes ("ASCII");
            byte[] hash = Utils.fromHexString ("A9993E364706816ABA3E25717850C26C9CD0D89D");
            // The algorithm is chosen before any data is fed, and computeCurrent is called before
            // getDigestBits reads the result.
            sha.setAlgID (AlgID.sha_1);
            sha.update (input);
            sha.computeCurrent ();
            byte[] output = sha.getDigestBits ();
            if (!Utils.areEqual (output, hash))
                throw new SelfTestException ("SHA-1 known-answer test failed");
        }
        catch (SelfTestException ex) {
            // Catching SelfTestException first keeps the mismatch message intact; the error state
            // is stored before rethrowing so getModuleState already reports which test failed.
            setModuleState (ModuleState.ERROR_TEST_SHA1_KNOWN_ANSWER);
            throw ex;
        }
        catch (Throwable t) {
            // Any other failure, including an Error from the library, is also recorded and
            // rewrapped, so callers only ever see SelfTestException from this method.
            setModuleState (ModuleState.ERROR_TEST_SHA1_KNOWN_ANSWER);
            throw new SelfTestException (t.toString ());
        }
    }

    
    /**
     * Known-answer test for Triple DES in ECB mode: one 8-byte block under a 24-byte key must
     * encrypt to the fixed ciphertext and decrypt back to the plaintext.
     */
    private static void test3DES () {
        try {
            DES_EDE des = new DES_EDE ();
            byte[] plainText = Utils.fromHexString ("8000000000000000");
            byte[] cipherText = 
               Utils.fromHexString ("95F8A5E5DD31D900");
            SymmetricKey key = new SymmetricKey 
               (Utils.fromHexString ("010101010101010101010101010101010101010101010101"), 
                   AlgID.DES_EDE3_ECB);
            // With Padding.NONE the 8-byte plaintext is a single block, so the output can be
            // compared byte for byte with the 8-byte expected ciphertext.
            des.initialize (AlgID.DES_EDE3_ECB, key, Padding.NONE);
            byte[] encrypted = des.encrypt (plainText, false);
            // Rejects an output that equals its input as well as any output that differs from the
            // expected ciphertext.
            if (Utils.areEqual (encrypted, plainText) ||
                   !Utils.areEqual (encrypted, cipherText))
                throw new SelfTestException ("Triple DES known-answer test failed encryption");
            // The cipher is initialized again with the same key before decrypting, so decryption
            // starts from the same setup as encryption.
            des.initialize (AlgID.DES_EDE3_ECB, key, Padding.NONE);
            // Decrypts the ciphertext it just produced; since it already matched the expected
            // value, this is a round trip of the known answer.
            byte[] decrypted = des.decrypt (encrypted, false);
            if (!Utils.areEqual (decrypted, plainText))
               throw new SelfTestException ("Triple DES known-answer test failed decryption");
        }
        catch (SelfTestException ex) {
            setModuleState (ModuleState.ERROR_TEST_3DES_KNOWN_ANSWER);
            throw ex;
        }
        catch (Throwable t) {
            setModuleState (ModuleState.ERROR_TEST_3DES_KNOWN_ANSWER);
            throw new SelfTestException (t.toString ());
        }
    }


    /**
     * Same pattern as the Triple DES test, but for single DES in ECB mode with an 8-byte key and
     * an 8-byte block.
     */
    private static void testDES () {
        try {
            DES des = new DES ();
            byte[] plainText = Utils.fromHexString ("4e6f772069732074");
            byte[] cipherText = 
               Utils.fromHexString ("3fa40e8a984d4815");
            SymmetricKey key = new SymmetricKey 
               (Utils.fromHexString ("0123456789abcdef"), 
                   AlgID.desECB);
            // Padding.NONE keeps the 8-byte plaintext as exactly one block, so the result is
            // comparable with the 8-byte expected ciphertext.
            des.initialize (AlgID.desECB, key, Padding.NONE);
            byte[] encrypted = des.encrypt (plainText, false);
            if (Utils.areEqual (encrypted, plainText) ||
                   !Utils.areEqual (encrypted, cipherText))
                throw new SelfTestException ("DES known-answer test failed encryption");
            // Re-initialized before decrypting, just as before encrypting, so both directions use
            // the same key setup.
            des.initialize (AlgID.desECB, key, Padding.NONE);
            byte[] decrypted = des.decrypt (encrypted, false);
            if (!Utils.areEqual (decrypted, plainText))
               throw new SelfTestException ("DES known-answer test failed decryption");
        }
        catch (SelfTestException ex) {
            setModuleState (ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
            throw ex;
        }
        catch (Throwable t) {
            setModuleState (ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
            throw new SelfTestException (t.toString ());
        }
    }


    /**
     * Runs the same 16-byte plaintext through AES-ECB under 16-, 24- and 32-byte keys, each
     * checked against its own expected ciphertext and then decrypted back; one AES object is
     * reused and re-initialized before every operation.
     */
    private static void testAES () {
        try {
            AES aes = new AES ();
            // Known-answer tests for key sizes 128, 192, and 256
            byte[] plainText = Utils.fromHexString ("00112233445566778899aabbccddeeff");
            byte[] cipherText = 
               Utils.fromHexString ("69c4e0d86a7b0430d8cdb78070b4c55a");
            SymmetricKey key = new SymmetricKey 
               (Utils.fromHexString ("000102030405060708090a0b0c0d0e0f"), 
                   AlgID.aes128_ECB);
            // Each initialize names the key size's own AlgID, which matches the AlgID given to
            // that SymmetricKey.
            aes.initialize (AlgID.aes128_ECB, key, Padding.NONE);
            byte[] encrypted = aes.encrypt (plainText, false);
            // As in the DES tests, an output equal to its input fails, as does any output that
            // differs from the expected value.
            if (Utils.areEqual (encrypted, plainText) ||
                   !Utils.areEqual (encrypted, cipherText))
                throw new SelfTestException ("AES-128 known-answer test failed encryption");
            aes.initialize (AlgID.aes128_ECB, key, Padding.NONE);
            byte[] decrypted = aes.decrypt (encrypted, false);
            if (!Utils.areEqual (decrypted, plainText))
               throw new SelfTestException ("AES-128 known-answer test failed decryption");

            // Same plaintext bytes as the first round, held in a separate array per key size.
            byte[] plainText1 = Utils.fromHexString ("00112233445566778899aabbccddeeff");
            byte[] cipherText1 = 
               Utils.fromHexString ("dda97ca4864cdfe06eaf70a0ec0d7191");
            SymmetricKey key1 = new SymmetricKey 
               (Utils.fromHexString ("000102030405060708090a0b0c0d0e0f1011121314151617"), 
                   AlgID.aes192_ECB);
            // Switching to the 24-byte key needs a fresh initialize on the shared AES object; the
            // previous key stays in effect until this call.
            aes.initialize (AlgID.aes192_ECB, key1, Padding.NONE);
            byte[] encrypted1 = aes.encrypt (plainText1, false);
            if (Utils.areEqual (encrypted1, plainText1) ||
                   !Utils.areEqual (encrypted1, cipherText1))
                throw new SelfTestException ("AES-192 known-answer test failed encryption");
            aes.initialize (AlgID.aes192_ECB, key1, Padding.NONE);
            byte[] decrypted1 = aes.decrypt (encrypted1, false);
            if (!Utils.areEqual (decrypted1, plainText1))
               throw new SelfTestException ("AES-192 known-answer test failed decryption");

            // Third round with a 32-byte key; the plaintext is again the same 16 bytes.
            byte[] plainText2 = Utils.fromHexString ("00112233445566778899aabbccddeeff");
            byte[] cipherText2 = 
               Utils.fromHexString ("8ea2b7ca516745bfeafc49904b496089");
            SymmetricKey key2 = new SymmetricKey 
               (Utils.fromHexString ("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"), 
                   AlgID.aes256_ECB);
            // Initialized for the 32-byte key before encrypting, then again before decrypting
            // below.
            aes.initialize (AlgID.aes256_ECB, key2, Padding.NONE);
            byte[] encrypted2 = aes.encrypt (plainText2, false);
            if (Utils.areEqual (encrypted2, plainText2) ||
                   !Utils.areEqual (encrypted2, cipherText2))
                throw new SelfTestException ("AES-256 known-answer test failed encryption");
            aes.initialize (AlgID.aes256_ECB, key2, Padding.NONE);
            byte[] decrypted2 = aes.decrypt (encrypted2, false);
            if (!Utils.areEqual (decrypted2, plainText2))
               throw new SelfTestException ("AES-256 known-answer test failed decryption");
        }
        catch (SelfTestException ex) {
            // All three AES key sizes share one error state, so getModuleState does not show which
            // size failed; the exception message does.
            setModuleState (ModuleState.ERROR_TEST_AES_KNOWN_ANSWER);
            throw ex;
        }
        catch (Throwable t) {
            setModuleState (ModuleState.ERROR_TEST_AES_KNOWN_ANSWER);
            throw new SelfTestException (t.toString ());
        }
    }


	/** Tests HMAC-SHA1.
	@throws com.ixvetro.fips.SelfTestException
	*/
    private static void testHMAC () {
        // Known-answer test: the HMAC of a short ASCII message under a fixed key must equal the
        // expected 20-byte tag.
        try {
            HMAC hmac = new HMAC ();
            byte[] input = "Sample #1".getBytes ("ASCII");
            byte[] mac = Utils.fromHexString ("4f4ca3d5d68ba7cc0a1208c9c61e9c5da0403c0a");
            SymmetricKey key = new SymmetricKey 
               (Utils.fromHexString ("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f"), 
                   AlgID.hmacSHA);
            // initialize must come first, then update with the message, then computeMAC to obtain
            // the tag.
            hmac.initialize (AlgID.hmacSHA, key);
            hmac.update (input);
            byte[] output = hmac.computeMAC ();
            if (!Utils.areEqual (output, mac))
                throw new SelfTestException ("HMAC-SHA1 known answer test failed");
        }
        catch (SelfTestException ex) {
            setModuleState (ModuleState.ERROR_TEST_HMAC_KNOWN_ANSWER);
            throw ex;
        }
        catch (Throwable t) {
            setModuleState (ModuleState.ERROR_TEST_HMAC_KNOWN_ANSWER);
            throw new SelfTestException (t.toString ());
        }
    }



	/** Tests the RNG.
	@throws com.ixvetro.fips.SelfTestException
	*/
    private static void testRNG () {
        // Seeds the random source with fixed bytes and checks that its first output bytes equal a
        // known value, proving the output depends only on the seed.
        try {
            byte[] seedBytes = Utils.fromHexString ("6162636465666768696a30313233343536373839");
            byte[] randBytes = Utils.fromHexString ("22166fbf");
            DSARandomBitsSource rbs = new DSARandomBitsSource (false);
            // Seeding before the draw is what makes the output reproducible; drawing without it
            // would not give the fixed expected bytes.
            rbs.seed (seedBytes);
            // The requested length follows the expected array: its eight hex digits give 4 bytes,
            // so exactly 4 bytes are drawn and compared.
            byte[] output = rbs.randomBytes (new byte [randBytes.length]);
            if (!Utils.areEqual (output, randBytes))
                throw new SelfTestException ("DSA Random Number Generator failed known-answer test");
        }
        catch (SelfTestException ex) {
            setModuleState (ModuleState.ERROR_TEST_RNG_KNOWN_ANSWER);
            throw ex;
        }
        catch (Throwable t) {
            setModuleState (ModuleState.ERROR_TEST_RNG_KNOWN_ANSWER);
            throw new SelfTestException (t.toString ());
        }
    }


	/** Tests RSA encryption and signatures.
	@param rbs      a RandomBitsSource to be used
	@throws com.ixvetro.fips.SelfTestException
	*/
    private static void testRSA (RandomBitsSource rbs) {
        // Checks an RSA encrypt/decrypt round trip with PKCS#1 v1.5 encoding, then a signature
        // known answer and its verification, all with one fixed key pair and message.
        try {
            RSAPublicKey pub = new RSAPublicKey 
               (Utils.fromHexString ("305c300d06092a864886f70d0101010500034b00304802410080d5faab51c2f21663b9e716134a6bcb75ad945181300a0491161931bb43d509cd2c067ddb5c5386df54bb7159c77d5373aa8409921ad46634f22de86bccafe10203010001"));
            RSAPrivateKey prv = new RSAPrivateKey 
               (Utils.fromHexString ("30820153020100300d06092a864886f70d01010105000482013d3082013902010002410080d5faab51c2f21663b9e716134a6bcb75ad945181300a0491161931bb43d509cd2c067ddb5c5386df54bb7159c77d5373aa8409921ad46634f22de86bccafe102030100010240114dabe70a8a263d7f935e4806bb3e130b710eb48ba74a1126f352daed0dc534e3c006213276ae7cd8bd07d90ef6627eef5b991e6b71aa4554e0bf722e60eca9022100e3e073447bce4211be5c20b8a2423fcf91023f48f59bd76515b4268345dc0e8302210090bc6cf8c9f2e7a5e586c05aa27ac923bca85efc646b47062638608a6196bacb02206de656d12580811ebb9704f4e6d45aa0098872eb060105edab7cf9c1ffd4346f022022c885cfcc88c9cefeb841a6068247b084f859cb823e9dd5067e6a0517aae7bd022065b3e4d8bfc5c8244b580c9095caaa6da84279c94f49f12aa3c0b94c99eb61b0"));
            byte[] input = Utils.fromHexString ("54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
            byte[] sigBytes = Utils.fromHexString ("72b66f96eab5ceca69d35e7edeeaf1b2668d4c6bea8e635eb797888843a9e873389e7c6724e794ba33d28eef318c5f77aa2d7966d5f6a8f964f9a89020eca313");
            RSApkcs1 rsa = new RSApkcs1 ();
            // Encrypts under the public key with the caller's rbs, so the ciphertext is not
            // compared with a fixed value.
            rsa.initialize (AlgID.rsaWithV15Encoding, pub, rbs);
            byte[] encrypted = rsa.encrypt (input);
            // The only check on the ciphertext itself is that it differs from the input;
            // correctness is shown by the decryption that follows.
            if (Utils.areEqual (encrypted, input))
                throw new SelfTestException ("RSA Encryption test failed encryption");
            // The same RSApkcs1 object is re-initialized with the private key to decrypt.
            rsa.initialize (AlgID.rsaWithV15Encoding, prv, rbs);
            byte[] decrypted = rsa.decrypt (encrypted);
            if (!Utils.areEqual (decrypted, input))
                throw new SelfTestException ("RSA Encryption test failed decryption");

            // The signature over the same message uses SHA-1 and is compared with fixed bytes, so
            // signing must give the same output for this key and message.
            RSAMDSignature sig = new RSAMDSignature (prv, AlgID.sha_1, input);
            sig.setRandomBitsSource (rbs);
            byte[] output = sig.sign ();
            if (!Utils.areEqual (output, sigBytes))
                throw new SelfTestException ("RSA Signature known-answer test failed");
            // The verifier needs the public key, which is set only after signing.
            sig.setPublicKey (pub);
            if (!sig.verify ())
                throw new SelfTestException ("RSA Signature pair-wise consistency test failed");
        }
        catch (SelfTestException ex) {
            // Encryption and signature failures record the same error state; only the exception
            // message tells them apart.
            setModuleState (ModuleState.ERROR_TEST_RSA);
            throw ex;
        }
        catch (Throwable t) {
            setModuleState (ModuleState.ERROR_TEST_RSA);
            throw new SelfTestException (t.toString ());
        }
    }


	/** Tests DSA signatures.
	@param rbs      a RandomBitsSource to be used
	@throws com.ixvetro.fips.SelfTestException
	*/
    private static void testDSA (RandomBitsSource rbs) {
        // Pair-wise consistency test: signs a fixed message with a fixed DSA key pair and requires
        // the signature to verify; it is not compared with fixed bytes, and rbs is passed to the
        // signer.
        try {
            DSAPublicKey pub = new DSAPublicKey 
               (Utils.fromHexString ("3081f03081a806072a8648ce38040130819c024100ee84635d2034c7ccdeb282d8d9498b79c74fdef02e561bbe3c7918259119d0efac63cc2162fc1075913fb4e47bec88187c2435abe9568f5271c30ff703dd57450215008c7a79e5faa9796509652ed68043ab441b69924302402e21f34d5c095e84d52ee333b32f5bfa4b211c9aa1c77084a60c693647c2ea348ed60492fc49acecc90bd21904a3f301aec2a13b6e90b4618463220460994c5903430002404c6dd4f8c1763407c0cbc4d23be79a657df1475e83cee27ae319f675a73469605f987b6e4d5fc167a285e403068d3e3dcf3138e4b59ab09c7b6d92269ce24b09"));
            DSAPrivateKey prv = new DSAPrivateKey 
               (Utils.fromHexString ("3081c60201003081a806072a8648ce38040130819c024100ee84635d2034c7ccdeb282d8d9498b79c74fdef02e561bbe3c7918259119d0efac63cc2162fc1075913fb4e47bec88187c2435abe9568f5271c30ff703dd57450215008c7a79e5faa9796509652ed68043ab441b69924302402e21f34d5c095e84d52ee333b32f5bfa4b211c9aa1c77084a60c693647c2ea348ed60492fc49acecc90bd21904a3f301aec2a13b6e90b4618463220460994c59041602147bf0b8c76207a89ba7119b591a6f7a8e9ae746f1"));
            byte[] input = Utils.fromHexString ("54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
            // One DSA object holds both keys, the random source and the message, so sign and
            // verify below run on the same state.
            DSA sig = new DSA (pub, prv, rbs, input);
            // sign must run before verify, which checks the signature this call produced.
            sig.sign ();
            if (!sig.verify ())
                throw new SelfTestException ("DSA Signature pair-wise consistency test failed");
        }
        catch (SelfTestException ex) {
            setModuleState (ModuleState.ERROR_TEST_DSA);
            throw ex;
        }
        catch (Throwable t) {
            setModuleState (ModuleState.ERROR_TEST_DSA);
            throw new SelfTestException (t.toString ());
        }
    }


    /**
     * Pair-wise consistency tests for ECDSA with one prime-field key pair and one binary-field key
     * pair, each signing the same message and verifying the result with the matching public key.
     */
    private static void testECDSA (RandomBitsSource rbs) {
        try {
            // One for a prime field.
            byte[] input = Utils.fromHexString ("54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
            ECPublicKey pub = new ECPublicKey(new UnsyncByteArrayInputStream (Utils.fromHexString ("3082010c3081d306072a8648ce3d02013081c7020101302406072a8648ce3d0101021900fffffffffffffffffffffffffffffffeffffffffffffffff304b0418fffffffffffffffffffffffffffffffefffffffffffffffc041864210519e59c80e70fa7e9ab72243049feb8deecc146b9b10315003045ae6fc8422f64ed579528d38120eae12196d5043104188da80eb03090f67cbf20eb43a18800f4ff0afd82ff101207192b95ffc8da78631011ed6b24cdd573f977a11e794811021900ffffffffffffffffffffffff99def836146bc9b1b4d2283102010103340004310407efec711aaa7107d66b2f29a04193a47901644b588bb81aa42c10eb04b28d712faf69fcf34bf4218b191280aacd07a7")));
            ECPrivateKey prv = new ECPrivateKey(new UnsyncByteArrayInputStream (Utils.fromHexString ("3081f60201003081d306072adf12e0fe2aa585ebdbcd53c82607a6f1da2868392500689e4eb24e7ae77ff35458b6a23dd8680ead09b8bdabc3214cbba80c038eb2d880a2635b68c144fde4bb0c328973a9e2ee8086606be908ea76faae77d7650eb29f650d0fac26244f2ba09880bac83d45c97f3eba19d8260b8d91e37ed81fb8f2d4cd51db438941e1ac65d10abc9c6c3b8614ef637af260c86a918d18dbf01e6809b0913c5e2347256007c8fc65593d29084fb4571f49b76a86ace664e93a889e383564de8e45663c4cc63feda0fea55cbbffa52edb897f9e3ff67dee087d5461c337ba3e4a39ae35d46efe5a0de65a280620c448a1ada8")));
            ECDSA sig = new ECDSA ();
            // The random source is set before sign, which is called only after the private key and
            // the message are set.
            sig.setRandomBitsSource(rbs);
            sig.setPrivateKey (prv);
            sig.setDocument (input);
            sig.sign ();
            // The public key is set only after signing and is used by verify to check the
            // signature just made.
            sig.setPublicKey (pub);
            if (!sig.verify ())
                throw new SelfTestException ("ECDSA Signature prime-field pair-wise consistency test failed");
            
            // Now a binary field.
            ECPublicKey pub1 = new ECPublicKey(new UnsyncByteArrayInputStream (Utils.fromHexString ("3081f73081c406072a8648ce3d02013081b8020101302506072a8648ce3d0102301a020200a306092a8648ce3d01020303300902010102010202010830450415072546b5435234a422e0789675f432c89435de5242041500c9517d06d5240d3cff38c74b20b6cd4d6f9dd4d9031500d2c0fb15760860def1eef4d696e6768756151754042b0407af69989546103d79329fcc3d74880f33bbe803cb01ec23211b5966adea1d3f87f7ea5848aef0b7ca9f02150400000000000000000001e60fc8821cc74daeafc1020102032e00042b04008966e50a031796c554c520205c5125695bef8a4a058408f809b731255c08ba3daa98fbfac9fa3ad92a")));
            ECPrivateKey prv1 = new ECPrivateKey(new UnsyncByteArrayInputStream (Utils.fromHexString ("3081e30201003081c406072a42945d0599ec9e9dac86c04a8a35d6178632d76e710841c5dc78d4439df703e3a0c52c90e07f7fc36a4bb0a20c01503a32feb4d27a1665b3ba3be1cf302502beedd5762de8c37bfb912e94d74f1e9e5ced43877d3da829a5a58e6b9f4ab12c0c32d806bdf43ba9249c1eae3a4e909bc490c74c96d771f0dd12e91b3c66ac5748e9aaaf0206e9e854effb023a85d366ce65d141a93154dc43a4f3c7f94517f0002eeff0901f5747bc2e1bfbf3e8a18efc657f89cd21138b61c26b679221281af97367d714743391d69db65bcd13f4a38cf0ae20a7c9545bb810bd")));
            // A new ECDSA instance is used for the binary-field keys, so nothing carries over from
            // the prime-field check.
            ECDSA sig1 = new ECDSA ();
            sig1.setRandomBitsSource(rbs);
            sig1.setPrivateKey (prv1);
            sig1.setDocument (input);
            sig1.sign ();
            sig1.setPublicKey (pub1);
            // A failure here is distinguished from the prime-field failure only by the message;
            // both record ERROR_TEST_ECDSA.
            if (!sig1.verify ())
                throw new SelfTestException ("ECDSA Signature binary-field pair-wise consistency test failed");
        }
        catch (SelfTestException ex) {
            setModuleState (ModuleState.ERROR_TEST_ECDSA);
            throw ex;
        }
        catch (Throwable t) {
            setModuleState (ModuleState.ERROR_TEST_ECDSA);
            throw new SelfTestException (t.toString ());
        }
    }


	/** Tests the integrity of the cryptographic module.
	@throws com.ixvetro.fips.SelfTestException
	*/
    private static void testIntegrity () {
        // Builds a fixed DSA public key and passes it to IntegrityTest.verifyModule; any exception
        // from that call is recorded as a failed state and rethrown as a SelfTestException.
        try {
            // Public key used to verify the module.
            DSAPublicKey pubKey = new DSAPublicKey 
               (Utils.fromHexString ("308201b63082012b06072a8648ce3804013082011e02818100e6596ab57a361b583ad49f1616c3f4d14f5c979cfb7a6ce4c6a4eb7b80bca55fea753f184646f1aef1caec173b057771eda6dc3f8ebce360dc119d3bbbb7ac0b3955f63ce24135ac8a3f5dea5f0dadaf5144cab3dfbc03c748543d17e65877845451e942481494bd656a2fd48ecdfa7db8889d75a84777d6427ebebe3a8fe52f021500bd23d0cfb6a4db89c1a3983048c7c45e4bc46e57028180094caa028124447a4aadb9959c0f2ddef91210cf06937a8799336e9f155d98155a8ada8f9dfe83ed25f12d140dbee27cf81008ef453ffa2bb911492713e433bc7d9b3cff41f695e5f6534157cf30ce3082f8cde4403dbe063a6cf8d7499138e1ac9332822f0a3c60836e67d2a9ff85d7e9c12290c880acd6c5b85430777d55f203818400028180730ed85217d16ad96fc08cf9cc65497c627bfc38316e95251c447027d9dcab1e7028a3047dc4dd8141fbc5dbc99e0eeafce45a74309632dbed8d966f5545ba8a69f85f78465fef7dc59ff10c530d4e1201de18ee02c1866eb277df4c7989da98667f3360bb7d6e99ab0a91ec4a152452f313b1abc1121ef0ae83a71a55c82a0b"));
            IntegrityTest.verifyModule (pubKey);
        }
        catch (SelfTestException ex) {
            setModuleState (ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
            throw ex;
        }
        catch (Throwable t) {
            setModuleState (ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
            throw new SelfTestException (t.toString ());
        }
    }


    private static final Object PUST_LOCK = new Object ();
    /**
     * Guards every write to moduleState in setModuleState.
     */
    private static final Object STATE_LOCK = new Object ();
    /**
     * volatile lets getModuleState and the unlocked first check in setModuleState see writes made
     * under STATE_LOCK on other threads; the module starts as NOT_INITIALIZED.
     */
    private static volatile ModuleState moduleState = ModuleState.NOT_INITIALIZED;
    /**
     * Defaults to true; only setAllowKeyExport changes it in the shown code.
     */
    private static boolean allowKeyExport = true;



	/** This performs the FIPS power-up self-tests.  */
    static final class SelfTestThread extends Thread {

        /**
         * The state becomes TESTING while the thread object is being built, on the creating
         * thread, so it is set before start could be called.
         */
        public SelfTestThread () {
            setModuleState (ModuleState.TESTING);
        }

        public void run () {
        }
    } 
    
    static {
        // Runs once when the class is initialized; if it throws, class initialization fails with
        // ExceptionInInitializerError and later attempts to use the class fail with
        // NoClassDefFoundError.
        powerUpSelfTest ();
	}
	
    
    /**
     * Private and never called in the shown code, so no instance can be made; every member is
     * static.
     */
    private FIPS_140_2 () {}
}
