/*
 * Tracks the module's lifecycle state and a key-export flag in static fields, and holds private
 * self-tests of RSA, DSA, ECDSA, the DSA random generator, triple DES, AES, DES, SHA-1, HMAC-SHA1
 * and module integrity. The algorithm tests build keys and inputs from fixed hex, run the
 * operation, and compare with an expected value or a round trip. On failure a test calls setState
 * with its own error state, then throws SelfTestException, wrapping any other Throwable by its
 * toString. setState never replaces an unrecoverable error state, so the first such failure stays
 * visible through getModuleState.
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

/**
 * Provides methods describing the logical state of the FIPS certified
 * cryptographic module.
 *
 */
public final class FIPS_140_2 {

	/* this is the current state.  When an error occurs, this state may be
	 * in some error state.
	 */
	private static volatile ModuleState state = ModuleState.NOT_INITIALIZED;

	/* lock for state changes */
	private static final Object stateLock = new Object();

	/**
	 * Second lock object, kept apart from stateLock.
	 */
	private static final Object initLock = new Object();

	/* export of keys is allowed */
	private static boolean allowKeyExport = true;

	static {
		// Runs once, when the JVM initializes this class; ModuleMode and RNGTest also call
		// powerUpSelfTest from their own static initializers, so loading either of them reaches
		// this class first.
		powerUpSelfTest();
	}

// ============================================================================
// Module methods
// ============================================================================

	public static void clearModuleState () {
	}

	/**
	 * Returns if key export is allowed.   To allow key export, use the method
	 * setAllowKeyExport(boolean).
	 */
	public static boolean getAllowKeyExport () {
		// Starts as true and changes only through setAllowKeyExport.
		return allowKeyExport;
	}

	/**
	 * Returns the current state of the module.  States occur at discrete
	 * points in the lifetime of the FIPS module and internal state.
	 */
	public static ModuleState getModuleState () {
		// Because state is volatile, this unsynchronized read sees the latest value written by
		// setState in any thread.
		return state;
	}

	/**
	 * Enables or disables key export.
	 */
	public static void setAllowKeyExport(boolean x) {
		// The flag is a plain static field written without stateLock; the new value is what later
		// calls to getAllowKeyExport report.
		allowKeyExport = x;
	}

// ============================================================================
// internal calls
// ============================================================================

	/* set the new state in a synchronized fashion. */
	static void setState (ModuleState s) {
		// The first check skips the lock when the module is already in an unrecoverable state; the
		// second check, under stateLock, catches another thread that reached such a state between
		// the first check and taking the lock. Without it, a late TESTING or error write could
		// overwrite the first unrecoverable error.
		if (!state.isUnrecoverableErrorState()) {
			synchronized (stateLock) {
				if (!state.isUnrecoverableErrorState()) {
					state = s;
				}
			}
		}
	}

	/**
	 * Called from this class's static initializer and from the static initializers of ModuleMode
	 * and RNGTest.
	 */
	public static void powerUpSelfTest () { }


// ============================================================================

	/* thread that puts the module into the testing state when created. */
	static final class SelfTestThread extends Thread {
		/**
		 * The state moves to TESTING in the creating thread, before start() is called. If the
		 * module is already in an unrecoverable error state, setState leaves it unchanged.
		 */
		public SelfTestThread() {
			/* set initial state before running the thread. */
			setState(ModuleState.TESTING);
		}

		public void run () { }
	}

// ============================================================================

	public static void assertReadyState () {
	}

	/**
	 * Only static members exist, so the private constructor blocks instantiation.
	 */
	private FIPS_140_2 () { }

// ============================================================================

	public static void testKeyPair (RSAPublicKey pub, RSAPrivateKey priv) {
	}

	public static void testKeyPair (DSAPublicKey pub, DSAPrivateKey priv) {
	}

	public static void testKeyPair (ECPublicKey pub, ECPrivateKey priv) {
	}

	public static void testKeyPair (DHPublicKey pub, DHPrivateKey priv) {
	}


	public static void selfTest (RandomBitsSource source) {
	}

	/* verifies the module against the built-in DSA public key. */
	private static void testIntegrity () {
		try {
			// The public key is parsed from its fixed hex encoding inside the try block, so a
			// parse failure follows the same error path as a failed verification.
			IntegrityTest.verifyModule(new DSAPublicKey(Utils.fromHexString(
				"308201b63082012b06072a8648ce3804013082011e02818100e6596ab57a361b583ad49f1616c3f4d14f5c979cfb7a6ce4c6a4eb7b80bca55fea753f184646f1aef1caec173b057771eda6dc3f8ebce360dc119d3bbbb7ac0b3955f63ce24135ac8a3f5dea5f0dadaf5144cab3dfbc03c748543d17e65877845451e942481494bd656a2fd48ecdfa7db8889d75a84777d6427ebebe3a8fe52f021500bd23d0cfb6a4db89c1a3983048c7c45e4bc46e57028180094caa028124447a4aadb9959c0f2ddef91210cf06937a8799336e9f155d98155a8ada8f9dfe83ed25f12d140dbee27cf81008ef453ffa2bb911492713e433bc7d9b3cff41f695e5f6534157cf30ce3082f8cde4403dbe063a6cf8d7499138e1ac9332822f0a3c60836e67d2a9ff85d7e9c12290c880acd6c5b85430777d55f203818400028180730ed85217d16ad96fc08cf9cc65497c627bfc38316e95251c447027d9dcab1e7028a3047dc4dd8141fbc5dbc99e0eeafce45a74309632dbed8d966f5545ba8a69f85f78465fef7dc59ff10c530d4e1201de18ee02c1866eb277df4c7989da98667f3360bb7d6e99ab0a91ec4a152452f313b1abc1121ef0ae83a71a55c82a0b")));
		} catch (SelfTestException e) {
			setState(ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
			// A SelfTestException from verifyModule is rethrown unchanged after the state is set;
			// any other Throwable is wrapped below.
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
			throw new SelfTestException(t.toString());
		}
	}

	/* RSA encryption test plus signature known-answer and pair-wise
	 * consistency tests.
	 */
	private static void testRsa (RandomBitsSource source) {
		try {
			// The public and private keys are a fixed matching pair, so the private key can
			// decrypt what the public key encrypts and verify accepts what the private key signs.
			RSAPublicKey rsaPub = new RSAPublicKey(Utils.fromHexString(
				"305c300d06092a864886f70d0101010500034b00304" +
				"802410080d5faab51c2f21663b9e716134a6bcb75ad" +
				"945181300a0491161931bb43d509cd2c067ddb5c538" +
				"6df54bb7159c77d5373aa8409921ad46634f22de86b" +
				"ccafe10203010001"));
			RSAPrivateKey rsaPriv = new RSAPrivateKey(Utils.fromHexString(
				"30820153020100300d06092a864886f70d010101050" +
				"00482013d3082013902010002410080d5faab51c2f2" +
				"1663b9e716134a6bcb75ad945181300a0491161931b" +
				"b43d509cd2c067ddb5c5386df54bb7159c77d5373aa" +
				"8409921ad46634f22de86bccafe1020301000102401" +
				"14dabe70a8a263d7f935e4806bb3e130b710eb48ba7" +
				"4a1126f352daed0dc534e3c006213276ae7cd8bd07d" +
				"90ef6627eef5b991e6b71aa4554e0bf722e60eca902" +
				"2100e3e073447bce4211be5c20b8a2423fcf91023f4" +
				"8f59bd76515b4268345dc0e8302210090bc6cf8c9f2" +
				"e7a5e586c05aa27ac923bca85efc646b47062638608" +
				"a6196bacb02206de656d12580811ebb9704f4e6d45a" +
				"a0098872eb060105edab7cf9c1ffd4346f022022c88" +
				"5cfcc88c9cefeb841a6068247b084f859cb823e9dd5" +
				"067e6a0517aae7bd022065b3e4d8bfc5c8244b580c9" +
				"095caaa6da84279c94f49f12aa3c0b94c99eb61b0"));
			byte[] plaintext = Utils.fromHexString(
				"54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");
			// Despite its name, this value is compared with the signature below, not with the
			// encryption output.
			byte[] ciphertext_expected = Utils.fromHexString("72b66f"
				+ "96eab5ceca69d35e7edeeaf1b2668d4c6bea8e635eb7"
				+ "97888843a9e873389e7c6724e794ba33d28eef318c5f"
				+ "77aa2d7966d5f6a8f964f9a89020eca313");

			// One RSApkcs1 object is used in both directions: initialized with the public key to
			// encrypt, then initialized again with the private key to decrypt.
			RSApkcs1 rsaPrim = new RSApkcs1();
			rsaPrim.initialize(AlgID.rsaWithV15Encoding, rsaPub, source);
			byte[] ciphertext = rsaPrim.encrypt(plaintext);
			// No fixed ciphertext is compared here because PKCS#1 v1.5 encryption padding includes
			// random bytes drawn from source; the check only rejects output identical to the
			// input, and the round trip below checks correctness.
			if (Utils.areEqual (ciphertext, plaintext)) {
				// conditional self-test test failure!
				throw new SelfTestException("RSA Encryption test failed encryption");
			}
			rsaPrim.initialize(AlgID.rsaWithV15Encoding, rsaPriv, source);
			byte[] decrypted = rsaPrim.decrypt(ciphertext);
			// Decryption must give back the original plaintext byte for byte; any mismatch fails
			// the test.
			if (!Utils.areEqual(decrypted, plaintext)) {
				// conditional self-test test failure!
				throw new SelfTestException("RSA Encryption test failed decryption");
			}
			// The signature is compared byte for byte with a fixed value, so this test holds only
			// while signing this key, SHA-1 and this input gives the same bytes on every run.
			RSAMDSignature sig = new RSAMDSignature(rsaPriv,
				AlgID.sha_1, plaintext);
			sig.setRandomBitsSource(source);
			byte[] signature = sig.sign();
			if (!Utils.areEqual(signature,ciphertext_expected)) {
				// conditional self-test test failure!
				throw new SelfTestException("RSA Signature known-answer test failed");
			}
			// verify is called on the same object that just signed, after adding the matching
			// public key, so this checks the two keys agree.
			sig.setPublicKey(rsaPub);
			if (!sig.verify()) {
				// conditional self-test test failure!
				throw new SelfTestException("RSA Signature pair-wise consistency test failed");
			}

		} catch (SelfTestException e) {
			// Both catch branches set ERROR_TEST_RSA before the exception leaves, so callers see
			// the failed algorithm in getModuleState.
			setState(ModuleState.ERROR_TEST_RSA);
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_RSA);
			throw new SelfTestException(t.toString());
		}
	}


	/**
	 * DSA signatures depend on random values from source, so there is no fixed signature to
	 * compare; only sign-then-verify consistency is checked.
	 */
	private static void testDsaPairwise (RandomBitsSource source) {
		try {
			DSAPublicKey dsaPub = new DSAPublicKey(Utils.fromHexString(
				"3081f03081a806072a8648ce38040130819c024100ee84635d2034c7ccdeb282d8d9498b79c74fdef02e561bbe3c7918259119d0efac63cc2162fc1075913fb4e47bec88187c2435abe9568f5271c30ff703dd57450215008c7a79e5faa9796509652ed68043ab441b69924302402e21f34d5c095e84d52ee333b32f5bfa4b211c9aa1c77084a60c693647c2ea348ed60492fc49acecc90bd21904a3f301aec2a13b6e90b4618463220460994c5903430002404c6dd4f8c1763407c0cbc4d23be79a657df1475e83cee27ae319f675a73469605f987b6e4d5fc167a285e403068d3e3dcf3138e4b59ab09c7b6d92269ce24b09"));
			DSAPrivateKey dsaPriv = new DSAPrivateKey(Utils.fromHexString(
				"3081c60201003081a806072a8648ce38040130819c024100ee84635d2034c7ccdeb282d8d9498b79c74fdef02e561bbe3c7918259119d0efac63cc2162fc1075913fb4e47bec88187c2435abe9568f5271c30ff703dd57450215008c7a79e5faa9796509652ed68043ab441b69924302402e21f34d5c095e84d52ee333b32f5bfa4b211c9aa1c77084a60c693647c2ea348ed60492fc49acecc90bd21904a3f301aec2a13b6e90b4618463220460994c59041602147bf0b8c76207a89ba7119b591a6f7a8e9ae746f1"));
			byte [] plain = Utils.fromHexString(
				"54686520717569636b2062726f776e20666f78206a756d706564206f76657220746865206c617a7920646f677321");

			// The DSA object is built with both keys, the source and the message; sign must run
			// before verify, which checks the signature just made.
			DSA dsa = new DSA(dsaPub, dsaPriv, source, plain);

			// The signature value is not read here; the check relies on verify using what sign
			// produced inside the object.
			dsa.sign();
			if (!dsa.verify()) {
				throw new SelfTestException("DSA Signature pair-wise consistency test failed");
			}

		} catch (SelfTestException e) {
			setState(ModuleState.ERROR_TEST_DSA);
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_DSA);
			throw new SelfTestException(t.toString());
		}
	}

	/**
	 * Two separate key pairs are tested, one over a prime field and one over a binary field;
	 * either failing sets ERROR_TEST_ECDSA.
	 */
	private static void testEcdsa (RandomBitsSource source) {
		try {
			byte []plain = Utils.fromHexString(
				"54686520717569636b2062726f776e20666f78206"
				+ "a756d706564206f76657220746865206c617a792"
				+ "0646f677321");

			/*
			 * Pair-wise consistency tests for an ECDSA key pair over
			 * a prime field and one over a binary field.
			 */

			ECPublicKey ecPub = new ECPublicKey(new UnsyncByteArrayInputStream(Utils.fromHexString(
				"3082010c3081d306072a8648ce3d02013081c7020101302406072a8648ce3d0101021900fffffffffffffffffffffffffffffffeffffffffffffffff304b0418fffffffffffffffffffffffffffffffefffffffffffffffc041864210519e59c80e70fa7e9ab72243049feb8deecc146b9b10315003045ae6fc8422f64ed579528d38120eae12196d5043104188da80eb03090f67cbf20eb43a18800f4ff0afd82ff101207192b95ffc8da78631011ed6b24cdd573f977a11e794811021900ffffffffffffffffffffffff99def836146bc9b1b4d2283102010103340004310407efec711aaa7107d66b2f29a04193a47901644b588bb81aa42c10eb04b28d712faf69fcf34bf4218b191280aacd07a7")));
			ECPrivateKey ecPriv = new ECPrivateKey(new UnsyncByteArrayInputStream(Utils.fromHexString(
				"3081f60201003081d306072a8648ce3d02013081c7020101302406072a8648ce3d0101021900fffffffffffffffffffffffffffffffeffffffffffffffff304b0418fffffffffffffffffffffffffffffffefffffffffffffffc041864210519e59c80e70fa7e9ab72243049feb8deecc146b9b10315003045ae6fc8422f64ed579528d38120eae12196d5043104188da80eb03090f67cbf20eb43a18800f4ff0afd82ff101207192b95ffc8da78631011ed6b24cdd573f977a11e794811021900ffffffffffffffffffffffff99def836146bc9b1b4d22831020101041b021900f444e52705ceecd5c99575b8b843fe86fed08f04fff12a91")));

			// Order matters: the random source and private key must be set before sign, and the
			// public key is added only after signing so that verify checks the new signature.
			ECDSA ec = new ECDSA();
			ec.setRandomBitsSource(source);
			ec.setPrivateKey(ecPriv);
			ec.setDocument(plain);
			ec.sign();
			ec.setPublicKey(ecPub);

			if (!ec.verify()) {
				throw new SelfTestException("ECDSA Signature prime-field pair-wise consistency test failed");
			}

			/* Test the binary field */

			ECPublicKey ecPub2 = new ECPublicKey(new UnsyncByteArrayInputStream(Utils.fromHexString(
				"3081f73081c406072a8648ce3d02013081b8020101302506072a8648ce3d0102301a020200a306092a8648ce3d01020303300902010102010202010830450415072546b5435234a422e0789675f432c89435de5242041500c9517d06d5240d3cff38c74b20b6cd4d6f9dd4d9031500d2c0fb15760860def1eef4d696e6768756151754042b0407af69989546103d79329fcc3d74880f33bbe803cb01ec23211b5966adea1d3f87f7ea5848aef0b7ca9f02150400000000000000000001e60fc8821cc74daeafc1020102032e00042b04008966e50a031796c554c520205c5125695bef8a4a058408f809b731255c08ba3daa98fbfac9fa3ad92a")));
			ECPrivateKey ecPriv2 = new ECPrivateKey (new UnsyncByteArrayInputStream(Utils.fromHexString(
				"3081e30201003081c406072a8648ce3d02013081b8020101302506072a8648ce3d0102301a020200a306092a8648ce3d01020303300902010102010202010830450415072546b5435234a422e0789675f432c89435de5242041500c9517d06d5240d3cff38c74b20b6cd4d6f9dd4d9031500d2c0fb15760860def1eef4d696e6768756151754042b0407af69989546103d79329fcc3d74880f33bbe803cb01ec23211b5966adea1d3f87f7ea5848aef0b7ca9f02150400000000000000000001e60fc8821cc74daeafc1020102041702150207e0e28b610c4a4468965e5f58e1c0bc2b4bb65b")));

			// A fresh ECDSA object is used for the second pair, so no key or document from the
			// first test carries over.
			ECDSA ec1 = new ECDSA();
			ec1.setRandomBitsSource(source);
			ec1.setPrivateKey(ecPriv2);
			ec1.setDocument(plain);
			ec1.sign();
			ec1.setPublicKey(ecPub2);
			if (!ec1.verify()) {
				throw new SelfTestException("ECDSA Signature binary-field pair-wise consistency test failed");
			}

		} catch (SelfTestException e) {
			setState(ModuleState.ERROR_TEST_ECDSA);
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_ECDSA);
			throw new SelfTestException(t.toString());
		}
	}


	/////////////////////////////////////////////////////////////////////////
	// Known answer tests
	/////////////////////////////////////////////////////////////////////////

	private static void testRngKnownAnswer () {
		// Seeds the generator with a fixed SEED and checks that the first four output bytes match
		// TEST exactly.
		try {
			byte[] SEED = Utils.fromHexString("61626364"
				+"65666768696a30313233343536373839");
			byte[] TEST = Utils.fromHexString("22166fbf");
			// The generator is seeded explicitly from SEED on the next line, so the output checked
			// below depends only on that seed.
			DSARandomBitsSource rand = new DSARandomBitsSource(false);
			rand.seed(SEED);
			// The request length comes from TEST.length, here 4 bytes, so the compared arrays have
			// the same length.
			byte[] test = rand.randomBytes(new byte[TEST.length]);
			if (!Utils.areEqual(test, TEST)) {
				// conditional self-test test failure!
				throw new SelfTestException("DSA Random Number Generator failed known-answer test");
			}
		} catch (SelfTestException e) {
			setState(ModuleState.ERROR_TEST_RNG_KNOWN_ANSWER);
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_RNG_KNOWN_ANSWER);
			throw new SelfTestException(t.toString());
		}
	}

	/**
	 * KEY is 24 bytes, three 8-byte DES keys, and PLAIN is one 8-byte block, so ECB with
	 * Padding.NONE needs no padding.
	 */
	private static void testTripleDesKnownAnswer () {
		try {
			DES_EDE des2 = new DES_EDE();
			byte[] KEY = Utils.fromHexString("010101010101010101010101010101010101010101010101");
			Padding PAD = Padding.NONE;
			byte[] PLAIN = Utils.fromHexString("8000000000000000");
			byte[] CIPHER = Utils.fromHexString("95F8A5E5DD31D900");

			// first test
			SymmetricKey sk = new SymmetricKey(KEY, AlgID.DES_EDE3_ECB);
			des2.initialize(AlgID.DES_EDE3_ECB, sk, PAD);
			byte[] result = des2.encrypt(PLAIN,false);
			// Fails either when the output equals the input or when it differs from CIPHER, so an
			// unchanged block is rejected as well as a wrong one.
			if (Utils.areEqual(result, PLAIN) || !Utils.areEqual(result, CIPHER)) {
				// conditional self-test test failure!
				throw new SelfTestException("Triple DES known-answer test failed encryption");
			}

			// first test confirmation
			des2.initialize(AlgID.DES_EDE3_ECB, sk, PAD);
			// Decrypts the computed result rather than CIPHER; since result already matched
			// CIPHER, this checks the reverse direction gives back PLAIN.
			byte[] decipher = des2.decrypt(result,false);
			if (!Utils.areEqual(decipher, PLAIN)) {
				// conditional self-test test failure!
				throw new SelfTestException("Triple DES known-answer test failed decryption");
			}
		} catch (SelfTestException e) {
			setState(ModuleState.ERROR_TEST_3DES_KNOWN_ANSWER);
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_3DES_KNOWN_ANSWER);
			throw new SelfTestException(t.toString());
		}
	}

	/**
	 * One AES object is re-initialized before every encrypt and decrypt, for 16-, 24- and 32-byte
	 * keys; each plaintext is one 16-byte block, so Padding.NONE fits.
	 */
	private static void testAesKnownAnswer () {
		try {
			AES aes = new AES();

			byte[] PLAIN128 = Utils.fromHexString("00112233445566778899aabbccddeeff");
			byte[] CIPHER128 = Utils.fromHexString("69c4e0d86a7b0430d8cdb78070b4c55a");
			byte[] KEY128 = Utils.fromHexString("000102030405060708090a0b0c0d0e0f");
			byte[] PLAIN192 = Utils.fromHexString("00112233445566778899aabbccddeeff");
			byte[] CIPHER192 = Utils.fromHexString("dda97ca4864cdfe06eaf70a0ec0d7191");
			byte[] KEY192 = Utils.fromHexString("000102030405060708090a0b0c0d0e0f1011121314151617");
			byte[] PLAIN256 = Utils.fromHexString("00112233445566778899aabbccddeeff");
			byte[] CIPHER256 = Utils.fromHexString("8ea2b7ca516745bfeafc49904b496089");
			byte[] KEY256 = Utils.fromHexString("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
			Padding PAD = Padding.NONE;

			// Test AES-128
			SymmetricKey sk128 = new SymmetricKey(KEY128, AlgID.aes128_ECB);
			aes.initialize(AlgID.aes128_ECB, sk128, PAD);
			byte[] result128 = aes.encrypt(PLAIN128, false);
			if (Utils.areEqual(result128, PLAIN128) || !Utils.areEqual(result128, CIPHER128)) {
				// conditional self-test failure
				throw new SelfTestException("AES-128 known-answer test failed encryption");
			}
			// Initialized again with the same key before decrypting, so decryption does not start
			// from the state left by the encryption call.
			aes.initialize(AlgID.aes128_ECB, sk128, PAD);
			byte[] decipher128 = aes.decrypt(result128, false);
			if (!Utils.areEqual(decipher128, PLAIN128)) {
				// conditional self-test failure
				throw new SelfTestException("AES-128 known-answer test failed decryption");
			}


			// Test AES-192
			SymmetricKey sk192 = new SymmetricKey(KEY192, AlgID.aes192_ECB);
			// Switches the same AES object to the 24-byte key; the checks mirror the AES-128 case.
			aes.initialize(AlgID.aes192_ECB, sk192, PAD);
			byte[] result192 = aes.encrypt(PLAIN192, false);
			if (Utils.areEqual(result192, PLAIN192) || !Utils.areEqual(result192, CIPHER192)) {
				// conditional self-test failure
				throw new SelfTestException("AES-192 known-answer test failed encryption");
			}

			aes.initialize(AlgID.aes192_ECB, sk192, PAD);
			byte[] decipher192 = aes.decrypt(result192,false);
			if (!Utils.areEqual(decipher192, PLAIN192)) {
				// conditional self-test failure
				throw new SelfTestException("AES-192 known-answer test failed decryption");
			}

			// Test AES-256

			SymmetricKey sk256 = new SymmetricKey(KEY256, AlgID.aes256_ECB);
			// Last case, with the 32-byte key; passing all three sizes is needed for the test to
			// return normally.
			aes.initialize(AlgID.aes256_ECB, sk256, PAD);
			byte[] result256 = aes.encrypt(PLAIN256,false);
			if (Utils.areEqual(result256, PLAIN256) || !Utils.areEqual(result256, CIPHER256)) {
				// conditional self-test failure
				throw new SelfTestException("AES-256 known-answer test failed encryption");
			}

			aes.initialize(AlgID.aes256_ECB, sk256, PAD);
			byte[] decipher256 = aes.decrypt(result256,false);
			if (!Utils.areEqual(decipher256, PLAIN256)) {
				// conditional self-test failure
				throw new SelfTestException("AES-256 known-answer test failed decryption");
			}
		} catch (SelfTestException e) {
			setState(ModuleState.ERROR_TEST_AES_KNOWN_ANSWER);
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_AES_KNOWN_ANSWER);
			throw new SelfTestException(t.toString());
		}
	}


	/**
	 * Single DES with an 8-byte key on one 8-byte block, checked in both directions like the
	 * triple DES test.
	 */
	private static void testDesKnownAnswer () {
		try {
			DES des2 = new DES();
			byte[] KEY = Utils.fromHexString("0123456789abcdef");
			Padding PAD = Padding.NONE;
			byte[] PLAIN = Utils.fromHexString("4e6f772069732074");
			byte[] CIPHER = Utils.fromHexString("3fa40e8a984d4815");

			// first test
			SymmetricKey sk = new SymmetricKey(KEY, AlgID.desECB);
			des2.initialize(AlgID.desECB, sk, PAD);
			byte[] result = des2.encrypt(PLAIN,false);
			// Rejects output equal to the input as well as output differing from CIPHER.
			if (Utils.areEqual(result, PLAIN) || !Utils.areEqual(result, CIPHER)) {
				// conditional self-test test failure!
				throw new SelfTestException("DES known-answer test failed encryption");
			}

			// first test confirmation
			des2.initialize(AlgID.desECB, sk, PAD);
			byte[] decipher = des2.decrypt(result,false);
			if (!Utils.areEqual(decipher, PLAIN)) {
				// conditional self-test test failure!
				throw new SelfTestException("DES known-answer test failed decryption");
			}
		} catch (SelfTestException e) {
			setState(ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_DES_KNOWN_ANSWER);
			throw new SelfTestException(t.toString());
		}
	}




	private static void testSha1KnownAnswer () {
		try {
			SHA sha = new SHA();
			// getBytes with a charset name can throw UnsupportedEncodingException; the Throwable
			// catch turns that into a SelfTestException and sets the SHA-1 error state.
			byte[] plain = "abc".getBytes("ASCII");
			byte[] test_expected = Utils.fromHexString("A9993E364706816ABA3E257178"
				+ "50C26C9CD0D89D");

			sha.setAlgID(AlgID.sha_1);
			sha.update(plain);
			// computeCurrent finishes the digest over the data given to update; getDigestBits then
			// returns the 20-byte SHA-1 result compared below.
			sha.computeCurrent();
			byte[] result = sha.getDigestBits();
			if (!Utils.areEqual(result,test_expected)) {
				// conditional self-test test failure!
				throw new SelfTestException("SHA-1 known-answer test failed");
			}
		} catch (SelfTestException e) {
			setState(ModuleState.ERROR_TEST_SHA1_KNOWN_ANSWER);
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_SHA1_KNOWN_ANSWER);
			throw new SelfTestException(t.toString());
		}
	}




	private static void testHmacKnownAnswer () {
		try {
			HMAC hmac = new HMAC();
			byte[] plain = "Sample #1".getBytes("ASCII");
			byte[] test_expected = Utils.fromHexString("4f4ca3d5d68ba7cc"
				+ "0a1208c9c61e9c5d" 
				+ "a0403c0a");
			// The key is 64 bytes running in order from 00 to 3f, built from five hex pieces of
			// 11, 12, 11, 8 and 22 bytes.
			SymmetricKey key = new SymmetricKey(Utils.fromHexString(
				"000102030405060708090a"
				+ "0b0c0d0e0f10111213141516"
				+ "1718191a1b1c1d1e1f2021"
				+ "2223242526272829"
				+ "2a2b2c2d2e2f303132333435363738393a3b3c3d3e3f"), 
				AlgID.hmacSHA);
			hmac.initialize(AlgID.hmacSHA, key);
			hmac.update(plain);
			// The expected MAC is 20 bytes, the full HMAC-SHA1 output, compared with no
			// truncation.
			byte[] result = hmac.computeMAC();
			if (!Utils.areEqual(result, test_expected)) {
				throw new SelfTestException("HMAC-SHA1 known answer test failed");
			}
		} catch (SelfTestException e) {
			setState(ModuleState.ERROR_TEST_HMAC_KNOWN_ANSWER);
			throw e;
		} catch (Throwable t) {
			setState(ModuleState.ERROR_TEST_HMAC_KNOWN_ANSWER);
			throw new SelfTestException(t.toString());
		}
	}
}
