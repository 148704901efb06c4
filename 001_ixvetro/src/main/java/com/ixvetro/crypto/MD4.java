/*
 * Computes the 16-byte MD4 digest by buffering input into 64-byte blocks in an MD4State and
 * folding each full block into four 32-bit chaining words with three rounds of 16 steps. Both
 * update forms share the buffer. The single-byte form processes a full buffer only when the next
 * byte arrives, while the array form processes each block as soon as it fills. computeCurrent pads
 * and finishes the message, then swaps the unfinished copy back in, so hashing can continue after
 * a digest is read; main prints each expected digest beside the computed one.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.Utils;

/**
 * Implementation of the MD4 message digest algorithm [RFC 1320]. 
 */
public final class MD4 extends MessageDigest {
    /**
     * Working state that receives input.
     */
    private MD4State state;
    /**
     * Spare state used by computeCurrent to hold the unfinished data while state is padded; it is
     * swapped with state each time.
     */
    private MD4State old;

    /**
     * create an MD4 digester
     */
    public MD4 () {
	super();
	this.state = new MD4State();
	this.old = new MD4State();
	this.digestBits = new byte[16];
	this.digestValid = false;
    }

    /**
     * Get the algorithm identifier
     */ 
    public AlgorithmIdentifier getAlgID () {
	return new AlgorithmIdentifier( new ASN1ObjectID( new int[] 
	    {1, 2, 840, 113549, 2, 4 } ));
    }

    /**
     * Block size is 512 bits
     */
    public int blockSize() {
	return 64;
    }

    /**
     * clear state so we can start all over
     */
    public void init () {
	if (state != null) state.init();
	digestValid = false;
    }

    /**
     * Hash a single octet of the message
     */
    public void update (byte b) {
	byte[] buf = state.buf;
	int[] M = state.M;

	// A full buffer is hashed lazily here, so after exactly 64 bytes count can sit at 64 until
	// more input or padding arrives.
	if (state.count == 64) {
	    bytesToWords (buf, M);
	    transform ();
	    state.count = 0;
	}
	buf[state.count++] = b;
	state.length += 8;
	digestValid = false;
    }

    /**
     * Hash an array of octets of the message
     */
    public void update (byte[] input, int off, int len) {
		digestValid = false;

		byte[] b = state.buf;
		int[] M = state.M;

		// The length is counted in bits as a long, so len is widened before the shift to keep
		// large inputs from overflowing int.
		state.length += ((long) len << 3);		// bits = 8*len
		while (len > 0) {
			// This is the number of bytes still free in the buffer. With count at 64 it is 0,
			// which copies nothing and hashes the waiting block.
			int block = 64 - state.count;
			if (len < block) {
				System.arraycopy(input, off, b, state.count, len);
				state.count += len;
				len = 0;
			} else {
				System.arraycopy(input, off, b, state.count, block);
				len -= block;
				off += block;
				bytesToWords(b, M);
				transform();
				state.count = 0;
			}
		}

    }

    /**
     * generate digest
     */
    public void computeCurrent() {
	// The state before padding is saved, because pad and the length bytes below change
	// state.length and the buffer.
	state.copyTo(old);
	byte[] b = state.buf;
	int[] M = state.M;

	pad();				// pad message
	// The original bit length is taken from old and appended as eight bytes, least significant
	// first.
	update((byte)(old.length));		// append length
	update((byte)(old.length >> 8));
	update((byte)(old.length >> 16));
	update((byte)(old.length >> 24));
	update((byte)(old.length >> 32));
	update((byte)(old.length >> 40));
	update((byte)(old.length >> 48));
	update((byte)(old.length >> 56));
	// After the padding and length the buffer holds exactly 64 bytes with count 64, which the
	// single-byte update leaves unhashed, so it is hashed here.
	bytesToWords(b, M);		// last update
	transform();

	wordsToBytes(state.D, digestBits);
	digestValid = true;
	// Swapping puts the saved pre-padding state back in use, so later updates continue the same
	// message.
	MD4State t = state; state = old; old = t;
    }


    /**
     * Return the name of this algorithm
     */
    public String algName() {
		return "MD4";
    }

    public int getDigestLength() {
        return 16;
    }

    public Object clone() {
		MD4 md4 = new MD4();
		// Only state is copied, and the copy's spare state stays fresh because computeCurrent
		// overwrites it anyway.
		state.copyTo(md4.state);
		System.arraycopy(digestBits, 0, md4.digestBits, 0, digestBits.length);
		md4.digestValid = digestValid;
		return md4;
    }

    /*****************************************************************/
    /* Private methods and constants				     */
    /*****************************************************************/

    final class MD4State extends MessageDigest.MDState {
		byte[] buf;
		/**
		 * M holds the 16 little-endian words of the block being transformed and is refilled from
		 * buf before each transform.
		 */
		int[] M;
		/**
		 * D holds the four chaining words that become the digest.
		 */
		int[] D;
		long length;	// message length in bits
		int count;		// number of bytes in buf

		MD4State() {
			super();
			this.buf = new byte[64];
			this.M = new int[16];
			this.D = new int[4];
			init ();
		}

		public void init() {
			D[0] = 0x67452301;
			D[1] = 0xefcdab89;
			D[2] = 0x98badcfe;
			D[3] = 0x10325476;
			// buf does not need to be zeroed out
			count = 0;
			length = 0;
		}

		public Object clone() {
			MD4State n = new MD4State();
			copyTo(n);
			return n;
		}

		public void copyTo(MDState s) {
			// Only another MD4State can receive the copy, and M is not copied because it is
			// rebuilt from buf before use.
			if (getClass() != s.getClass()) {
				throw new IllegalArgumentException("MD4State required");
			}
			MD4State n = (MD4State)s;
			n.length = length;
			n.count = count;
			System.arraycopy(buf, 0, n.buf, 0, 64);
			System.arraycopy(D, 0, n.D, 0, 4);
		}

    }

    /*
     * byte[4] --> int
     */
    private int bytesToWord (byte b1, byte b2, byte b3, byte b4) {
	// Each byte is masked to 0..255 before shifting so that sign extension cannot spill into
	// higher bits, and the first byte is the least significant.
	return (int)( (0x000000ff & (int)b1)      | 
		      (0x000000ff & (int)b2) << 8 |
		      (0x000000ff & (int)b3) << 16|
		      (0x000000ff & (int)b4) << 24);
    }
	
    private void bytesToWords (byte[] b, int[] w) {
		int len = w.length;
		for (int i = 0, j = 0; i < len; i++) {
			w[i] = (0x000000ff & (int)b[j++]) | 
				(0x000000ff & (int)b[j++]) << 8 |
				(0x000000ff & (int)b[j++]) << 16 |
				(0x000000ff & (int)b[j++]) << 24;
		}
    }

    /*
     * int --> byte[4]
     */

    private void wordsToBytes (int[] w, byte[] b) {
		int len = w.length;
		for (int i = 0, j = 0; i < len; i++) {
			b[j++] = (byte)(w[i]);
			b[j++] = (byte)(w[i] >> 8);
			b[j++] = (byte)(w[i] >> 16);
			b[j++] = (byte)(w[i] >> 24);
		}
    }

    /*
     * collection of little functions
     */
    private static int rotl (int x, int s) {
	// The unsigned shift brings the high bits around to the bottom; the shifts used here run from
	// 3 to 19, so 32-s stays in range.
	return (x << s) | (x >>> (32-s));
    }

    private static int FF (int a, int b, int c, int d, int[] M, int k, int s) {
	// FF picks each bit from c or d according to b. GG takes the bitwise majority of b, c and d
	// and adds 0x5a827999. HH takes their XOR and adds 0x6ed9eba1.
	return rotl(a + ((b&c)|(~b&d)) + M[k], s);
    }
    private static int GG (int a, int b, int c, int d, int[] M, int k, int s) {
	return rotl(a + ((b&c)|(b&d)|(c&d)) + M[k] + 0x5a827999, s);
    }
    private static int HH (int a, int b, int c, int d, int[] M, int k, int s) {
	return rotl(a + (b^c^d) + M[k] + 0x6ed9eba1, s);
    }
	
    /*
     * pad input so it is a multiple of 512 bits
     */
    private void pad() {
		// Appends 0x80, then zeros until count is 56, which leaves room for the eight length
		// bytes. For example, count 60 after the 0x80 takes 60 zeros, 120 bytes in all, which
		// hashes one block and leaves 56. Count 64 takes 56 zeros after the waiting block is
		// hashed.
		update((byte)0x80);
		if(state.count > 56)
	    update(new byte[64+56-state.count]);
		else if(state.count < 56)
	    update(new byte[56-state.count]);
    }

    /*
     * MD4 looks at the 512 bit block and performs a series of
     * transformations.
     */
    private void transform(){
 	// Each step updates one of A, B, C and D in turn from the other three, one word of M and a
 	// rotation.
 	int A = state.D[0], B = state.D[1], C = state.D[2], D = state.D[3];
	int[] M = state.M;

	// round 1
	A = FF(A, B, C, D, M, 0, 3);
	D = FF(D, A, B, C, M, 1, 7);
	C = FF(C, D, A, B, M, 2, 11);
	B = FF(B, C, D, A, M, 3, 19);
	A = FF(A, B, C, D, M, 4, 3);
	D = FF(D, A, B, C, M, 5, 7);
	C = FF(C, D, A, B, M, 6, 11);
	B = FF(B, C, D, A, M, 7, 19);
	A = FF(A, B, C, D, M, 8, 3);
	D = FF(D, A, B, C, M, 9, 7);
	C = FF(C, D, A, B, M, 10,11);
	B = FF(B, C, D, A, M, 11,19);
	A = FF(A, B, C, D, M, 12, 3);
	D = FF(D, A, B, C, M, 13, 7);
	C = FF(C, D, A, B, M, 14,11);
	B = FF(B, C, D, A, M, 15,19);
	
	// round 2
	A = GG(A, B, C, D, M, 0, 3);
	D = GG(D, A, B, C, M, 4, 5);
	C = GG(C, D, A, B, M, 8, 9);
	B = GG(B, C, D, A, M, 12, 13);
	A = GG(A, B, C, D, M, 1, 3);
	D = GG(D, A, B, C, M, 5, 5);
	C = GG(C, D, A, B, M, 9, 9);
	B = GG(B, C, D, A, M, 13,13);
	A = GG(A, B, C, D, M, 2, 3);
	D = GG(D, A, B, C, M, 6, 5);
	C = GG(C, D, A, B, M, 10,9);
	B = GG(B, C, D, A, M, 14,13);
	A = GG(A, B, C, D, M, 3, 3);
	D = GG(D, A, B, C, M, 7, 5);
	C = GG(C, D, A, B, M, 11,9);
	B = GG(B, C, D, A, M, 15,13);
	
	// round 3
	A = HH(A, B, C, D, M, 0, 3);
	D = HH(D, A, B, C, M, 8, 9);
	C = HH(C, D, A, B, M, 4, 11);
	B = HH(B, C, D, A, M, 12, 15);
	A = HH(A, B, C, D, M, 2, 3);
	D = HH(D, A, B, C, M, 10,9);
	C = HH(C, D, A, B, M, 6, 11);
	B = HH(B, C, D, A, M, 14,15);
	A = HH(A, B, C, D, M, 1, 3);
	D = HH(D, A, B, C, M, 9, 9);
	C = HH(C, D, A, B, M, 5, 11);
	B = HH(B, C, D, A, M, 13,15);
	A = HH(A, B, C, D, M, 3, 3);
	D = HH(D, A, B, C, M, 11,9);
	C = HH(C, D, A, B, M, 7, 11);
	B = HH(B, C, D, A, M, 15,15);

	// Adding the round results to the previous chaining words gives the chaining value for the
	// next block.
	state.D[0] += A;
	state.D[1] += B;
	state.D[2] += C;
	state.D[3] += D;
    }


	protected MDState getState() {
	    // The live state is returned rather than a copy, so a caller that keeps it must clone it,
	    // because later updates change it.
	    return state;
	}

	protected void setState(MDState state) {
	    // The given state is copied into the existing object, so the caller's state stays
	    // independent of later hashing.
	    state.copyTo(this.state);
	    digestValid = false;
	}

    /*******************************************************************/
    /* Test suite							       */
    /*******************************************************************/

    /**
     * test suite
     */
    public static void main (String args[]) {
	try {
	    System.out.println("MD4 Test Suite");
	    MD4 md = new MD4();

	    System.out.println("MD4[] = 31d6cfe0d16ae931b73c59d7e0c089c0");
	    // Each test vector starts from init so that earlier input does not carry over.
	    md.init();
	    System.out.println("=> " + 
			       Utils.toHexString(md.computeDigest(new byte[0])));
	    
	    System.out.println("MD4[a] = bde52cb31de33e46245e05fbdbd6fb24");
	    md.init();
	    System.out.println("=> " + 
		       Utils.toHexString(md.computeDigest("a".getBytes())));

	    System.out.println("MD4[abc] = a448017aaf21d8525fc10ae87aa6729d");
	    md.init();
	    System.out.println("=> " + 
		       Utils.toHexString(md.computeDigest("abc".getBytes())));
	    
	    System.out.println
		("MD4[message digest] = d9130a8164549fe818874806e1c7014b");
	    md.init();
	    System.out.println("=> " + 
		       Utils.toHexString(md.computeDigest("message digest".getBytes())));
	    
	    System.out.println ("MD4[abcdefghijklmnopqrstuvwxyz] = d79e1c308aa5bbcdeea8ed63df412da9");
	    md.init();
	    System.out.println("=> " + 
		       Utils.toHexString(md.computeDigest("abcdefghijklmnopqrstuvwxyz".getBytes())));
	    
	    System.out.println ("MD4[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789]" +
				" = 043f8582f241db351ce627e153e7f0e4");
	    md.init();
	    System.out.println("=> " + 
		       Utils.toHexString(md.computeDigest("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".getBytes())));
	    
	    System.out.println ("MD4[12345678901234567890123456789012345678901234567890123456789012345678901234567890]" +
				" = e33b4ddc9c38f2199c3e7b164fcc0536");
	    md.init();
	    System.out.println("=> " + 
		       Utils.toHexString(md.computeDigest("12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes())));
	} catch (Exception ex) {
	    ex.printStackTrace ();
	}
    }
}
