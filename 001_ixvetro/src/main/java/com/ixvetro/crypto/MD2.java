package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

/**
 * A class that computes the MD2 message digest of an input bit stream.
 * <p>
 * MD2 is defined by RFC 1319.
 */

public final class MD2 extends MessageDigest 
{
	/**
	 * Constructs an MD2 object.
	 */
	
	public MD2() {
		// The digest is 16 bytes; digestValid stays false until computeCurrent fills digestBits.
		digestBits = new byte[16];
		digestValid = false;
	}

	/**
	 * Returns the name of this algorithm, "MD2".
	 */
	
	public String algName() {
		return "MD2";
	}

	/**
	 * Returns 16, which is the block size of MD2.
	 */
	
	public int blockSize() {
		return 16;
	}

	/**
	 * Returns a deep copy of this object.
	 */
	
	public Object clone() {
		FIPS_140_2.assertReadyState();
		MD2 md2 = new MD2();
		// The running state is cloned, not shared, so updating the copy leaves this object's
		// buffer, checksum and count untouched.
		md2.state = (MD2State)state.clone();
		System.arraycopy(digestBits, 0, md2.digestBits, 0, digestBits.length);
		md2.digestValid = digestValid;
		return md2;
	}

	/**
	 * Computes the digest of the current (running) state.
	 */
	
	public void computeCurrent() {
		//  make a copy of the MD2State object so that we can continue adding 
		//  bytes later.
		FIPS_140_2.assertReadyState();
		// Padding and the checksum block go through update, which changes state; the clone is put
		// back afterwards so more bytes can be added after a digest is read.
		MD2State old = (MD2State)state.clone();
		//  add padding to the current state
		int padLen = 16 - state.count;
		for (int i=0; i<padLen; i++)
			update((byte)padLen);
		//  add the check sum
		byte[] cs = new byte[16];
		System.arraycopy(state.checksum, 0, cs, 0, 16);
		update(cs);
		//  copy the state to the digest
		System.arraycopy(state.state, 0, digestBits, 0, 16);
		state = old;
		digestValid = true;
	}

	/**
	 * Returns the algorithm identifier for MD2, {@link AlgID#md2}.
	 */
	
	public AlgorithmIdentifier getAlgID() {
		return AlgID.md2;
	}

	/**
	 * Returns 16, which is the length in bytes of the MD2 digest.
	 */
	
	public int getDigestLength() {
		return 16;
	}

	protected MDState getState() {
		return state;
	}

	/**
	 * Resets the state of the algorithm after completing a digest.
	 */
	
	public void init() {
		FIPS_140_2.assertReadyState();
		// Guards the case where init runs before the field initializer has created state.
		if (state != null)
			state.init();
		digestValid = false;
	}

	protected void setState(MDState state) {
		// copyTo throws IllegalArgumentException unless the argument is an MD2State; any earlier
		// digestBits no longer match, so digestValid is cleared.
		state.copyTo(this.state);
		digestValid = false;
	}

	/**
	 * Process the 48 byte X block.
	 * <p>
	 * The X block is really three blocks of 16 byte each:  state (which is
	 * 16 bytes), the next buffer block (16 bytes), and the XOR of the current 
	 * state and buffer (16 bytes).  This routine makes a copy of the state and 
	 * buffer blocks, and computes the XOR into this state copy.  When done, it 
	 * copies the first 16 bytes of this state copy back into the state.
	 * <p>
	 * The substitution table is kept in a statically allocated array.
	 */
	private void transform() {
		byte[] X = new byte[48];
		System.arraycopy(state.state, 0, X, 0, 16);
		System.arraycopy(state.buffer, 0, X, 16, 16);
		for (int i=0; i<16; i++)
			X[i+32] = (byte)(state.state[i] ^ state.buffer[i]);
		// t chains across all 18 passes; after each pass it is offset by the pass number and kept
		// within 0..255 so it can index S.
		int t = 0;
		for (int i=0; i<18; i++) {
			for (int j=0; j<48; j++) {
				X[j] ^= S[t];
				t = X[j] & 0xff;
			}
			t = (t + i) & 0xff;
		}
		//  discard all but the first 16 bytes of the state copy.
		System.arraycopy(X, 0, state.state, 0, 16);
		// The checksum update starts from the last checksum byte and chains each new checksum byte
		// into the next lookup.
		t = state.checksum[15] & 0xff;
		for (int i=0; i<16; i++) {
			state.checksum[i] = (byte)(state.checksum[i] ^ S[state.buffer[i] & 0xff ^ t]);
			t = state.checksum[i] & 0xff;
		}
	}

	/**
	 * Updates the running digest by 1 byte.
	 */
	
	public void update(byte b) {
		FIPS_140_2.assertReadyState();
		//  add the byte to the buffer
		int index = state.count;
		// count stays in 0..15; it wraps to 0 exactly when the 16th byte is stored, and only then
		// is a block processed.
		state.count = (state.count + 1) & 0x0f;
		state.buffer[index] = b;
		//  if the buffer is full, compute the digest
		if (state.count == 0)
			transform();
		digestValid = false;
	}

	private MD2State state = new MD2State();

	/**
	 * This is the initial state of the MD2 algorithm.
	 */
	private final static byte[] INIT_BUF = new byte[16];

	/**
	 * Inside the MD2 algorithm, we need to keep track of the state, and the
	 * next 16 byte buffer block of data to be processed.  This inner class
	 * manages this state.
	 */

	final class MD2State extends MDState
	{
		//  the 16 byte MD2 state
		byte[] state = new byte[16];
		//  the 16 byte check sum
		byte[] checksum = new byte[16];
		//  a 16 byte buffer for data processing
		byte[] buffer = new byte[16];
		//  the count of bytes in buffer
		int count;

		/**
		 * Constructs a MD2 state.
		 */
		
		MD2State() {
			super();
		}

		/**
		 * Returns a copy of this MD2 state.
		 */
		
		public Object clone() {
			FIPS_140_2.assertReadyState();
			MD2State n = new MD2State();
			copyTo(n);
			return n;
		}

		/**
		 * Copies this state to another MD2 state.
		 * 
		 * @param s the state to copy to
		 */
		
		public void copyTo(MDState s) {
			FIPS_140_2.assertReadyState();
			if (getClass() != s.getClass())
				throw new IllegalArgumentException("MD2State required");
			MD2State n = (MD2State)s;
			n.count = count;
			System.arraycopy(state, 0, n.state, 0, 16);
			System.arraycopy(checksum, 0, n.checksum, 0, 16);
			System.arraycopy(buffer, 0, n.buffer, 0, 16);
		}

		/**
		 * Initializes the state to all zeros.
		 */
		
		public void init() {
			FIPS_140_2.assertReadyState();
			// INIT_BUF is never written, so copying it zeroes all three arrays.
			System.arraycopy(INIT_BUF, 0, state, 0, state.length);
			System.arraycopy(INIT_BUF, 0, checksum, 0, checksum.length);
			System.arraycopy(INIT_BUF, 0, buffer, 0, buffer.length);
			count = 0;
		}
	}

	/**
	 * The substitution table used in MD2.
	 */
	private final static int[] S = {
		41,46,67,201,162,216,124,1,61,54,84,161,236,240,6,19,98,167,5,243,
		192,199,115,140,152,147,43,217,188,76,130,202,30,155,87,60,253,212,
		224,22,103,66,111,24,138,23,229,18,190,78,196,214,218,158,222,73,160,
		251,245,142,187,47,238,122,169,104,121,145,21,178,7,63,148,194,16,137,
		11,34,95,33,128,127,93,154,90,144,50,39,53,62,204,231,191,247,151,3,
		255,25,48,179,72,165,181,209,215,94,146,42,172,86,170,198,79,184,56,
		210,150,164,125,182,118,252,107,226,156,116,4,241,69,157,112,89,100,
		113,135,32,134,91,207,101,230,45,168,2,27,96,37,173,174,176,185,246,
		28,70,97,105,52,64,126,15,85,71,163,35,221,81,175,58,195,92,249,206,
		186,197,234,38,44,83,13,110,133,40,132,9,211,223,205,244,65,129,77,82,
		106,220,55,200,108,193,171,250,36,225,123,8,12,189,177,74,120,136,149,
		139,227,99,232,109,233,203,213,254,59,0,29,57,242,239,183,14,102,88,
		208,228,166,119,114,248,235,117,75,10,49,68,80,180,143,237,31,26,219,
		153,141,51,159,17,131,20
	};

}
