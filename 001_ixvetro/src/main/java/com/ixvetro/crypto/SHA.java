package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.math.BigInteger;

/**
 * Message digest computation using the Secure Hash Algorithms of FIPS 180-2.
 * A new object computes SHA-1; setAlgID chooses SHA-1, SHA-256, SHA-384 or
 * SHA-512 by the identifier.
 */

public final class SHA extends MessageDigest {

	private static final int SHA_1 = 0, SHA_256 = 1, SHA_384 = 2, SHA_512 = 3;

	private static final String[] NAMES = {"SHA-1", "SHA-256", "SHA-384", "SHA-512"};
	private static final int[] DIGEST_LENGTHS = {20, 32, 48, 64};

	private static final long[] SHA1_H = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476, 0xc3d2e1f0};
	private static final int[] SHA1_K = {0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6};

	/**
	 * SHA-512 round constants: the first 64 bits of the fractional parts of the cube roots of
	 * the first 80 primes. SHA-256 takes the top 32 bits of the first 64.
	 */
	private static final long[] K = new long[80];
	/**
	 * Initial values: the first 64 bits of the fractional parts of the square roots of the first
	 * 8 primes (SHA-512; SHA-256 takes the top 32 bits) and of the next 8 primes (SHA-384).
	 */
	private static final long[] H512 = new long[8];
	private static final long[] H384 = new long[8];

	static {
		int[] primes = new int[80];
		for (int n = 2, i = 0; i < 80; n++) {
			boolean prime = true;
			for (int j = 0; j < i && primes[j] * primes[j] <= n; j++)
				if (n % primes[j] == 0) prime = false;
			if (prime) primes[i++] = n;
		}
		for (int i = 0; i < 80; i++)
			K[i] = rootFraction(primes[i], 3);
		for (int i = 0; i < 8; i++) {
			H512[i] = rootFraction(primes[i], 2);
			H384[i] = rootFraction(primes[i + 8], 2);
		}
	}

	/**
	 * Returns the first 64 bits of the fractional part of the k-th root of p, that is
	 * floor(root(p * 2^(64k))) mod 2^64, by Newton's method on integers from above.
	 */
	private static long rootFraction(int p, int k) {
		BigInteger a = BigInteger.valueOf(p).shiftLeft(64 * k);
		BigInteger bk = BigInteger.valueOf(k);
		// Starts just above the root, from the integer part rounded up.
		BigInteger x = BigInteger.valueOf((long) Math.pow(p, 1.0 / k) + 1).shiftLeft(64);
		while (true) {
			BigInteger y = x.multiply(BigInteger.valueOf(k - 1))
				.add(a.divide(x.pow(k - 1))).divide(bk);
			if (y.compareTo(x) >= 0)
				return x.longValue();
			x = y;
		}
	}

	private int variant;

	/**
	 * Internal digest state.
	 */
	private SHAState state;
	/**
	 * Scratch copy used by computeCurrent, which pads a copy so that input can keep being added
	 * after a digest is taken.
	 */
	private SHAState old;

	/**
	 * Creates a new SHA-1 message-digest object.
	 */
	public SHA() {
		setVariant(SHA_1);
	}

	private void setVariant(int variant) {
		this.variant = variant;
		state = new SHAState();
		old = new SHAState();
		digestBits = new byte[DIGEST_LENGTHS[variant]];
		digestValid = false;
	}

	/**
	 * Chooses the algorithm: AlgID.sha_1, sha1 and sha give SHA-1; sha_256, sha_384 and sha_512
	 * give the others. The digest starts again from an empty message.
	 */
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		ASN1ObjectID oid = algID.getOID();
		if (oid.equals(AlgID.sha_1.getOID()) || oid.equals(AlgID.sha.getOID()))
			setVariant(SHA_1);
		else if (oid.equals(AlgID.sha_256.getOID()))
			setVariant(SHA_256);
		else if (oid.equals(AlgID.sha_384.getOID()))
			setVariant(SHA_384);
		else if (oid.equals(AlgID.sha_512.getOID()))
			setVariant(SHA_512);
		else
			throw new AlgorithmIdentifierException
				("Unrecognized algorithm identifier for SHA: " + algID.toString());
		this.algID = algID;
	}

	public AlgorithmIdentifier getAlgID() {
		switch (variant) {
		case SHA_256: return AlgID.sha_256;
		case SHA_384: return AlgID.sha_384;
		case SHA_512: return AlgID.sha_512;
		default: return AlgID.sha_1;
		}
	}

	public int blockSize() {
		return variant < SHA_384 ? 64 : 128;
	}

	public void init() {
		state.init();
		digestValid = false;
	}

	public void update(byte b) {
		state.buf[state.count++] = b;
		state.length++;
		if (state.count == state.buf.length) {
			transform(state);
			state.count = 0;
		}
		digestValid = false;
	}

	public void update(byte[] input, int off, int len) {
		while (len > 0) {
			int n = Math.min(len, state.buf.length - state.count);
			System.arraycopy(input, off, state.buf, state.count, n);
			state.count += n;
			state.length += n;
			off += n;
			len -= n;
			if (state.count == state.buf.length) {
				transform(state);
				state.count = 0;
			}
		}
		digestValid = false;
	}

	/**
	 * Pads a copy of the state with a 1 bit, zeros and the message length in bits, which takes
	 * the last 8 bytes of a block (16 for SHA-384 and SHA-512), and writes its words out big-endian.
	 */
	public void computeCurrent() {
		state.copyTo(old);
		SHAState s = old;
		int lengthSize = s.buf.length / 8;
		long bits = s.length << 3;
		s.buf[s.count++] = (byte)0x80;
		if (s.count > s.buf.length - lengthSize) {
			while (s.count < s.buf.length) s.buf[s.count++] = 0;
			transform(s);
			s.count = 0;
		}
		while (s.count < s.buf.length) s.buf[s.count++] = 0;
		for (int i = 0; i < 8; i++)
			s.buf[s.buf.length - 1 - i] = (byte)(bits >>> (8 * i));
		transform(s);

		if (variant < SHA_384) {
			for (int i = 0; i < digestBits.length; i++)
				digestBits[i] = (byte)(s.H[i / 4] >>> (24 - 8 * (i % 4)));
		} else {
			for (int i = 0; i < digestBits.length; i++)
				digestBits[i] = (byte)(s.H[i / 8] >>> (56 - 8 * (i % 8)));
		}
		digestValid = true;
	}

	public String algName() {
		return NAMES[variant];
	}

	public int getDigestLength() {
		return DIGEST_LENGTHS[variant];
	}

	public Object clone() {
		SHA sha = new SHA();
		sha.setVariant(variant);
		sha.algID = algID;
		state.copyTo(sha.state);
		System.arraycopy(digestBits, 0, sha.digestBits, 0, digestBits.length);
		sha.digestValid = digestValid;
		return sha;
	}

	/**
	 * Hashes the full block in s.buf into s.H.
	 */
	private void transform(SHAState s) {
		if (variant == SHA_1)
			transform1(s.buf, s.H);
		else if (variant == SHA_256)
			transform256(s.buf, s.H);
		else
			transform512(s.buf, s.H);
	}

	private static int wordAt(byte[] b, int i) {
		return ((b[i] & 0xff) << 24) | ((b[i+1] & 0xff) << 16) | ((b[i+2] & 0xff) << 8) | (b[i+3] & 0xff);
	}

	private static void transform1(byte[] buf, long[] H) {
		int[] W = new int[80];
		for (int t = 0; t < 16; t++)
			W[t] = wordAt(buf, 4 * t);
		for (int t = 16; t < 80; t++)
			W[t] = Integer.rotateLeft(W[t-3] ^ W[t-8] ^ W[t-14] ^ W[t-16], 1);
		int a = (int)H[0], b = (int)H[1], c = (int)H[2], d = (int)H[3], e = (int)H[4];
		for (int t = 0; t < 80; t++) {
			int f;
			if (t < 20) f = (b & c) | (~b & d);
			else if (t < 40 || t >= 60) f = b ^ c ^ d;
			else f = (b & c) | (b & d) | (c & d);
			int tmp = Integer.rotateLeft(a, 5) + f + e + SHA1_K[t / 20] + W[t];
			e = d;
			d = c;
			c = Integer.rotateLeft(b, 30);
			b = a;
			a = tmp;
		}
		H[0] = (int)H[0] + a;
		H[1] = (int)H[1] + b;
		H[2] = (int)H[2] + c;
		H[3] = (int)H[3] + d;
		H[4] = (int)H[4] + e;
	}

	private static void transform256(byte[] buf, long[] H) {
		int[] W = new int[64];
		for (int t = 0; t < 16; t++)
			W[t] = wordAt(buf, 4 * t);
		for (int t = 16; t < 64; t++) {
			int s0 = Integer.rotateRight(W[t-15], 7) ^ Integer.rotateRight(W[t-15], 18) ^ (W[t-15] >>> 3);
			int s1 = Integer.rotateRight(W[t-2], 17) ^ Integer.rotateRight(W[t-2], 19) ^ (W[t-2] >>> 10);
			W[t] = s1 + W[t-7] + s0 + W[t-16];
		}
		int[] v = new int[8];
		for (int i = 0; i < 8; i++) v[i] = (int)H[i];
		for (int t = 0; t < 64; t++) {
			int a = v[0], e = v[4];
			int S1 = Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25);
			int ch = (e & v[5]) ^ (~e & v[6]);
			int t1 = v[7] + S1 + ch + (int)(K[t] >>> 32) + W[t];
			int S0 = Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22);
			int maj = (a & v[1]) ^ (a & v[2]) ^ (v[1] & v[2]);
			System.arraycopy(v, 0, v, 1, 7);
			v[4] += t1;
			v[0] = t1 + S0 + maj;
		}
		for (int i = 0; i < 8; i++) H[i] = (int)H[i] + v[i];
	}

	private static void transform512(byte[] buf, long[] H) {
		long[] W = new long[80];
		for (int t = 0; t < 16; t++)
			W[t] = ((long)wordAt(buf, 8 * t) << 32) | (wordAt(buf, 8 * t + 4) & 0xffffffffL);
		for (int t = 16; t < 80; t++) {
			long s0 = Long.rotateRight(W[t-15], 1) ^ Long.rotateRight(W[t-15], 8) ^ (W[t-15] >>> 7);
			long s1 = Long.rotateRight(W[t-2], 19) ^ Long.rotateRight(W[t-2], 61) ^ (W[t-2] >>> 6);
			W[t] = s1 + W[t-7] + s0 + W[t-16];
		}
		long[] v = (long[])H.clone();
		for (int t = 0; t < 80; t++) {
			long a = v[0], e = v[4];
			long S1 = Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41);
			long ch = (e & v[5]) ^ (~e & v[6]);
			long t1 = v[7] + S1 + ch + K[t] + W[t];
			long S0 = Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39);
			long maj = (a & v[1]) ^ (a & v[2]) ^ (v[1] & v[2]);
			System.arraycopy(v, 0, v, 1, 7);
			v[4] += t1;
			v[0] = t1 + S0 + maj;
		}
		for (int i = 0; i < 8; i++) H[i] += v[i];
	}

	/**
	 * Returns the live state object, not a copy.
	 */
	protected MDState getState() {
		return state;
	}

	/**
	 * The given state is copied into this object's own state.
	 */
	protected void setState(MDState state) {
		state.copyTo(this.state);
		digestValid = false;
	}

	/**
	 * count is the number of bytes waiting in buf (always less than a block between calls), and
	 * length is the number of bytes hashed so far.
	 */
	final class SHAState extends MDState {

		byte[] buf = new byte[blockSize()];
		long[] H = new long[8];
		long length;
		int count;

		SHAState() {
			init();
		}

		public void init() {
			if (variant == SHA_1)
				System.arraycopy(SHA1_H, 0, H, 0, 5);
			else if (variant == SHA_256)
				for (int i = 0; i < 8; i++) H[i] = (int)(H512[i] >>> 32);
			else
				System.arraycopy(variant == SHA_384 ? H384 : H512, 0, H, 0, 8);
			count = 0;
			length = 0;
		}

		public Object clone() {
			SHAState n = new SHAState();
			copyTo(n);
			return n;
		}

		public void copyTo(MDState s) {
			if (getClass() != s.getClass())
				throw new IllegalArgumentException("SHAState required");

			SHAState n = (SHAState)s;
			n.length = length;
			n.count = count;
			n.buf = (byte[])buf.clone();
			System.arraycopy(H, 0, n.H, 0, 8);
		}
	}

}
