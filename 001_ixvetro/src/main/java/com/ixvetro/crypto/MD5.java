package com.ixvetro.crypto;

/**
 * Message digest computation using the MD5 scheme.
 */

public final class MD5 extends MessageDigest {

	/**
	 * Internal digest state.
	 */
	private MD5State state = new MD5State();
	/**
	 * Scratch copy used by computeCurrent. It saves the running state before padding, then the two
	 * are swapped so input can keep being added after a digest is taken.
	 */
	private MD5State old = new MD5State();

	/**
	 * Creates a new MD5 message-digest object.
	 */
	public MD5() {
		// Sixteen bytes hold the four 32-bit digest words.
		digestBits = new byte[16];
		digestValid = false;
	}

	public AlgorithmIdentifier getAlgID() {
		return AlgID.md5;
	}

	public int blockSize() {
		// Matches the 64-byte state.buf: each transform consumes exactly one such block.
		return 64;
	}

	/**
	 * Initialize the MD5 object.
	 */
	public void init() {
		if (state != null)
			state.init();
		digestValid = false;
	}

	/**
	 * Update the internal state with a single byte.
	 *
	 * @param b byte
	 */
	public void update(byte b) {
		/**
		 * Load instance vars into local vars for speed.
		 */
		byte[] buf = state.buf;
		int[] M = state.M;

		/**
		 * Hash the block and reset the buffer if necessary.
		 */
		if (state.count == 64) {
			/**
			 * Convert bytes into words array in little-Endian order.
			 * Decompose the buffer to 16 longwords.
			 */
			bytesToWords(buf, M);
			// A full buffer is hashed only when the next byte arrives, so count may rest at 64.
			// computeCurrent relies on this: its last length byte fills the block without hashing
			// it, and it transforms that block itself.
			transform();
			/**
			 * Reset count to 0 for the next block.
			 */
			state.count = 0;
		}
		buf[state.count++] = b;
		// length counts bits, so each byte adds 8.
		state.length += 8;
		digestValid = false;
	}

	/**
	 * Update the internal state with an array of bytes.
	 *
	 * @param input byte[] input array
	 * @param off int array offset
	 * @param len int length
	 */
	public void update(byte[] input, int off, int len) {
		digestValid = false;
		byte[] b = state.buf;
		int[] M = state.M;
		int block;

		/**
		 * Since len is going to eventually be decremented to 0,
		 * update msg length field by the original
		 * length (that is, multiplied by 8).
		 */
		state.length += (long) len << 3;

		// Example: with count 60 and len 10, 4 bytes complete the block, it is hashed, and the
		// other 6 start the next block with count 6.
		while (len > 0) {
			/**
			 * If we've got at least a block full, hash the block
			 * and continue. Otherwise, just buffer the bytes.
			 */
			block = 64 - state.count;
			// block is the free room in the buffer. If a single-byte update left count at 64,
			// block is 0, and the else branch copies nothing and hashes the waiting block.
			if (len < block) {
				System.arraycopy(input, off, b, state.count, len);
				state.count += len;
				len = 0;
			} else {
				System.arraycopy(input, off, b, state.count, block);
				len -= block;
				off += block;
				/**
				 * Convert bytes into words array in little-Endian order.
				 * Decompose the buffer to 16 longwords.
				 */
				bytesToWords(b, M);
				transform();
				/**
				 * Reset count to 0 for the next block.
				 */
				state.count = 0;
			}
		}
	}

	/**
	 * Recompute the final digest.
	 */
	public void computeCurrent() {
		/**
		 * Save the current state so hashing can continue afterwards.
		 */
		state.copyTo(old);
		// The bit length must come from old, because pad and the length bytes themselves keep
		// adding to state.length. Example: a 3-byte message writes 24, then seven zero bytes, low
		// byte first.
		byte[] b = state.buf;
		int[] M = state.M;

		// Append padding bytes
		pad();
		// update with the length of the message
		update((byte)old.length);
		update((byte)(old.length >> 8));
		update((byte)(old.length >> 16));
		update((byte)(old.length >> 24));
		update((byte)(old.length >> 32));
		update((byte)(old.length >> 40));
		update((byte)(old.length >> 48));
		update((byte)(old.length >> 56));

		// Compute the message digest
		bytesToWords(b, M);
		// After pad the buffer holds 56 bytes, so the eight length bytes bring count to exactly
		// 64. update(byte) leaves that block unhashed, hence this explicit transform.
		transform();

		// Copy digest state registers to an externally-visible array of bytes,
		// stored in little-endian order
		wordsToBytes(state.D, digestBits);

		// Swap back: state becomes the pre-padding copy so more input can follow, and the padded
		// state becomes scratch.
		digestValid = true;
		MD5State t = state;
		state = old;
		old = t;
	}

	/**
	 * Return the human-readable name of this algorithm.
	 */
	public String algName() {
		return "MD5";
	}

	/**
	 * Return length of the computed digest, in bytes.
	 */
	public int getDigestLength() {
		return 16;
	}

	/**
	 * The copy gets its own state and digest bytes; old is scratch and is not carried over.
	 */
	public Object clone() {
		MD5 md5 = new MD5();
		state.copyTo(md5.state);
		System.arraycopy(digestBits, 0, md5.digestBits, 0, digestBits.length);
		md5.digestValid = digestValid;
		return md5;
	}

	/**
	 * Combines four bytes into a word in little-endian order.
	 */
	private int bytesToWord(byte b1, byte b2, byte b3, byte b4) {
		return (b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24);
	}

	/**
	 * Convert bytes to words, in a little-endian manner.
	 * If b.length < 4*w.length, this function may fail
	 * with an exception.
	 *
	 * @param b byte[] Source bytes
	 * @param w array of int to receive the converted words
	 */
	private void bytesToWords(byte[] b, int[] w) {
		// Reads 4 * w.length bytes. Example: bytes 01 02 03 04 give the word 0x04030201.
		int len = w.length;
		int j = 0;
		for (int i = 0; i < len; i++) {
			// Byte order swapping
			w[i] = (b[j++] & 0xff) | ((b[j++] & 0xff) << 8) |
			((b[j++] & 0xff) << 16) | ((b[j++] & 0xff) << 24);
		}
	}

	/**
	 * Convert words to bytes.
	 */
	private void wordsToBytes(int[] w, byte[] b) {
		// Writes 4 * w.length bytes, so the 4 digest words fill the 16 bytes of digestBits.
		int len = w.length;
		int j = 0;
		for (int i = 0; i < len; i++) {
			b[j++] = (byte) w[i];
			b[j++] = (byte) (w[i] >> 8);
			b[j++] = (byte) (w[i] >> 16);
			b[j++] = (byte) (w[i] >> 24);
		}
	}

	// Rotates x left by s bits.
	private static int rotl(int x, int s) {
		// Example: rotl(0x80000001, 1) == 0x00000003. The unsigned >>> keeps copies of the sign
		// bit from entering on the right.
		return (x << s) | (x >>> (32 - s));
	}


	/**
	 * FF, GG, HH, and II transformations for rounds 1, 2, 3, and 4.
	 * Each computes b + ((a + f(b,c,d) + M[k] + Ti) <<< s) with the
	 * round's own function f.
	 *
	 * @param a int register contents
	 * @param b int register contents
	 * @param c int register contents
	 * @param d int register contents
	 * @param M message block words
	 * @param k index in M
	 * @param s shift left
	 * @param Ti round constant
	 * @return int computed value
	 */
	private static int FF(int a, int b, int c, int d,
			int[] M, int k, int s, int Ti) {
		int t = a + ((b & c) | ((~b) & d)) + M[k] + Ti;
		return b + rotl(t, s);
	}

	private static int GG(int a, int b, int c, int d,
			int[] M, int k, int s, int Ti) {
		int t = a + ((b & d) | (c & (~d))) + M[k] + Ti;
		return b + rotl(t, s);
	}

	private static int HH(int a, int b, int c, int d,
			int[] M, int k, int s, int Ti) {
		int t = a + (b ^ c ^ d) + M[k] + Ti;
		return b + rotl(t, s);
	}

	private static int II(int a, int b, int c, int d,
			int[] M, int k, int s, int Ti) {
		int t = a + (c ^ (b | (~d))) + M[k] + Ti;
		return b + rotl(t, s);
	}

	/**
	 * Append padding: a single "1" bit, then 0's until 8 bytes remain
	 * in the block for the 64-bit message size.
	 */
	private void pad() {
		// 0x80 is the single 1 bit followed by seven 0 bits.
		update((byte) -128);

		// Past 56 bytes there is no room left for the length, so zeros run through this block and
		// 56 bytes into the next. Example: count 60 adds 4 + 56 = 60 zeros. At exactly 56 no zeros
		// are added.
		if (state.count > (64 - 8)) {
			// need to calculate 2 blocks for digest
			update(new byte[64 - state.count + 56]);
		}
		// pad out to a 56 size block
		else if (state.count < (64 - 8)) {
			update(new byte[64 - 8 - state.count]);
		}
	}

	/**
	 * Mixes the 16 words in M into D. Every index, shift and constant below is fixed by MD5;
	 * changing any one changes every digest.
	 */
	private void transform() {
		int A = state.D[0];
		int B = state.D[1];
		int C = state.D[2];
		int D = state.D[3];
		int[] M = state.M;

		// Round 1
		A = FF(A, B, C, D, M, 0, 7, 0xd76aa478);
		D = FF(D, A, B, C, M, 1, 12, 0xe8c7b756);
		C = FF(C, D, A, B, M, 2, 17, 0x242070db);
		B = FF(B, C, D, A, M, 3, 22, 0xc1bdceee);
		A = FF(A, B, C, D, M, 4, 7, 0xf57c0faf);
		D = FF(D, A, B, C, M, 5, 12, 0x4787c62a);
		C = FF(C, D, A, B, M, 6, 17, 0xa8304613);
		B = FF(B, C, D, A, M, 7, 22, 0xfd469501);
		A = FF(A, B, C, D, M, 8, 7, 0x698098d8);
		D = FF(D, A, B, C, M, 9, 12, 0x8b44f7af);
		C = FF(C, D, A, B, M, 10, 17, 0xffff5bb1);
		B = FF(B, C, D, A, M, 11, 22, 0x895cd7be);
		A = FF(A, B, C, D, M, 12, 7, 0x6b901122);
		D = FF(D, A, B, C, M, 13, 12, 0xfd987193);
		C = FF(C, D, A, B, M, 14, 17, 0xa679438e);
		B = FF(B, C, D, A, M, 15, 22, 0x49b40821);

		// Round 2
		A = GG(A, B, C, D, M, 1, 5, 0xf61e2562);
		D = GG(D, A, B, C, M, 6, 9, 0xc040b340);
		C = GG(C, D, A, B, M, 11, 14, 0x265e5a51);
		B = GG(B, C, D, A, M, 0, 20, 0xe9b6c7aa);
		A = GG(A, B, C, D, M, 5, 5, 0xd62f105d);
		D = GG(D, A, B, C, M, 10, 9, 0x02441453);
		C = GG(C, D, A, B, M, 15, 14, 0xd8a1e681);
		B = GG(B, C, D, A, M, 4, 20, 0xe7d3fbc8);
		A = GG(A, B, C, D, M, 9, 5, 0x21e1cde6);
		D = GG(D, A, B, C, M, 14, 9, 0xc33707d6);
		C = GG(C, D, A, B, M, 3, 14, 0xf4d50d87);
		B = GG(B, C, D, A, M, 8, 20, 0x455a14ed);
		A = GG(A, B, C, D, M, 13, 5, 0xa9e3e905);
		D = GG(D, A, B, C, M, 2, 9, 0xfcefa3f8);
		C = GG(C, D, A, B, M, 7, 14, 0x676f02d9);
		B = GG(B, C, D, A, M, 12, 20, 0x8d2a4c8a);

		// Round 3
		A = HH(A, B, C, D, M, 5, 4, 0xfffa3942);
		D = HH(D, A, B, C, M, 8, 11, 0x8771f681);
		C = HH(C, D, A, B, M, 11, 16, 0x6d9d6122);
		B = HH(B, C, D, A, M, 14, 23, 0xfde5380c);
		A = HH(A, B, C, D, M, 1, 4, 0xa4beea44);
		D = HH(D, A, B, C, M, 4, 11, 0x4bdecfa9);
		C = HH(C, D, A, B, M, 7, 16, 0xf6bb4b60);
		B = HH(B, C, D, A, M, 10, 23, 0xbebfbc70);
		A = HH(A, B, C, D, M, 13, 4, 0x289b7ec6);
		D = HH(D, A, B, C, M, 0, 11, 0xeaa127fa);
		C = HH(C, D, A, B, M, 3, 16, 0xd4ef3085);
		B = HH(B, C, D, A, M, 6, 23, 0x04881d05);
		A = HH(A, B, C, D, M, 9, 4, 0xd9d4d039);
		D = HH(D, A, B, C, M, 12, 11, 0xe6db99e5);
		C = HH(C, D, A, B, M, 15, 16, 0x1fa27cf8);
		B = HH(B, C, D, A, M, 2, 23, 0xc4ac5665);

		// Round 4
		A = II(A, B, C, D, M, 0, 6, 0xf4292244);
		D = II(D, A, B, C, M, 7, 10, 0x432aff97);
		C = II(C, D, A, B, M, 14, 15, 0xab9423a7);
		B = II(B, C, D, A, M, 5, 21, 0xfc93a039);
		A = II(A, B, C, D, M, 12, 6, 0x655b59c3);
		D = II(D, A, B, C, M, 3, 10, 0x8f0ccc92);
		C = II(C, D, A, B, M, 10, 15, 0xffeff47d);
		B = II(B, C, D, A, M, 1, 21, 0x85845dd1);
		A = II(A, B, C, D, M, 8, 6, 0x6fa87e4f);
		D = II(D, A, B, C, M, 15, 10, 0xfe2ce6e0);
		C = II(C, D, A, B, M, 6, 15, 0xa3014314);
		B = II(B, C, D, A, M, 13, 21, 0x4e0811a1);
		A = II(A, B, C, D, M, 4, 6, 0xf7537e82);
		D = II(D, A, B, C, M, 11, 10, 0xbd3af235);
		C = II(C, D, A, B, M, 2, 15, 0x2ad7d2bb);
		B = II(B, C, D, A, M, 9, 21, 0xeb86d391);

		// The block's result is added to the incoming digest words, wrapping modulo 2^32.
		state.D[0] += A;
		state.D[1] += B;
		state.D[2] += C;
		state.D[3] += D;
	}

	/**
	 * Returns the live state object, not a copy, so changes made through it change this digest.
	 */
	protected MDState getState() {
		return state;
	}

	/**
	 * The given state is copied into this object's own state rather than kept, and any earlier
	 * digest is marked stale.
	 */
	protected void setState(MDState state) {
		state.copyTo(this.state);
		digestValid = false;
	}

	/**
	 * count stays in 0..64 and length is in bits.
	 */
	final class MD5State extends MDState {

		// Input buffer
		byte[] buf;
		// Message blocks arranged as an array of 16 32-bit words
		int[] M;
		// Digest, arranged as 4 32-bit words
		int[] D;

		// Message size
		long length;

		// Number of bytes in the buffer
		int count;

		MD5State() {
			buf = new byte[64];
			// Work in progress message block state
			M = new int[16];
			D = new int[4];
			init();
		}

		public void init() {
			// Initial digest register values
			D[0] = 0x67452301;
			D[1] = 0xefcdab89;
			D[2] = 0x98badcfe;
			D[3] = 0x10325476;
			count = 0;
			length = 0;
		}

		public Object clone() {
			MD5State n = new MD5State();
			copyTo(n);
			return n;
		}

		/**
		 * M is not copied because it is rebuilt from buf before every transform. Both objects must
		 * be exactly MD5State.
		 */
		public void copyTo(MDState s) {
			if (getClass() != s.getClass())
				throw new IllegalArgumentException("MD5State required");

			MD5State n = (MD5State)s;
			n.length = length;
			n.count = count;
			System.arraycopy(buf, 0, n.buf, 0, 64);
			System.arraycopy(D, 0, n.D, 0, 4);
		}
	}

}
