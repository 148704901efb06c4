package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements the software abstract class for computing message digests of data.
 */
public abstract class MessageDigest implements Cloneable {

	/**
	 * Set by getInstance through setAlgID.
	 */
	protected AlgorithmIdentifier algID;

	/**
	 * Bits that constitute the digest.
	 */
	public byte[] digestBits;

	/**
	 * Flag that records whether digest has been computed yet.
	 */
	public boolean digestValid;

	/**
	 * Constructs the message digest software object.
	*/
	protected MessageDigest() {
	}

	/**
	 * Set the Algorithm ID.
	 */
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		this.algID = algID;
	}

	/**
	 * Returns the Algorithm ID.
	 */
	abstract public AlgorithmIdentifier getAlgID();

	/**
	 * Return the block size in bytes for the digest
	 */
	abstract public int blockSize();

	/**
	 * Return the type of algorithm required from an algorithm identifier.
	 */
	public static MessageDigest getInstance(AlgorithmIdentifier algID)
	throws AlgorithmIdentifierException {
		// The class is looked up by OID under the messageDigest category. It must have a
		// no-argument constructor that newInstance can call.
		OIDManager om = OIDManager.getOIDManager();
		Class target = om.getMapping(algID.getOID(), "messageDigest");
		if (target == null)
			throw new AlgorithmIdentifierException("No class found for " + algID.getOID());
		MessageDigest md;
		try {
			md = (MessageDigest) target.newInstance();
		} catch (IllegalAccessException ex) {
			throw new AlgorithmIdentifierException("Unable to instantiate " +
												   target + ":" + ex.toString());
		} catch (InstantiationException ex) {
			throw new AlgorithmIdentifierException("Unable to instantiate " +
												   target + ":" + ex.toString());
		} catch (ClassCastException ex) {
			throw new AlgorithmIdentifierException("Class does not implement Message Digest.");
		}
		// The given identifier is stored only after construction.
		md.setAlgID(algID);
		return md;
	}

	/**
	 * Initialize the message digest computation.  After this operation, the
	 * digest is based on an empty message.
	 */
	abstract public void init();

	/**
	 * Update the message digest computation with a single byte
	 */
	abstract public void update(byte b);

	/**
	 * Update the message digest computation with a boolean
	 */
	public void update(boolean aValue) {
		// A boolean is hashed as one byte, 1 or 0.
		if (aValue)
			update((byte) 1);
		else
			update((byte) 0);
	}

	/**
	 * Update the message digest computation with a short value
	 */
	public void update(short aValue) {
		update(Utils.shortToBytes(aValue));
	}

	/**
	 * Update the message digest computation with an int
	 */
	public void update(int aValue) {
		update(Utils.wordToBytes(aValue));
	}

	/**
	 * Update the message digest computation with a long value
	 */
	public void update(long aValue) {
		update(Utils.longToBytes(aValue));
	}

	/**
	 * Update the message digest computation with a byte array.
	 * @param input byte[] the bytes to update the computation
	 * @param off offset in input array
	 * @param len length of data to process
	 */
	public void update(byte[] input, int off, int len) {
		// Byte-at-a-time fallback; MD5 overrides this with block copies.
		for (int i = off; i < off + len; i++)
			update(input[i]);
	}

	/**
	 * Update the message digest computation with a byte array.
	 * @param input byte[] the bytes to update the computation
	 */
	public void update(byte[] input) {
		update(input, 0, input.length);
	}

	/**
	 * Update the message digest computation with an array of short ints.
	 * They will be converted to bytes
	 * and then the digest will be computed based on the byte array.
	*/
	public void update(short[] input) {
		// Two bytes per short, so 3 shorts become 6 bytes.
		byte[] b = new byte[input.length << 1];
		Utils.shortsToBytes(input, b);
		update(b);
	}

	/**
	 * Update the message digest computation with an array of ints.
	 * They will be converted to bytes
	 * and then the digest will be computed based on the byte array.
	*/
	public void update(int[] input) {
		// Four bytes per int, so 3 ints become 12 bytes.
		byte[] b = new byte[input.length << 2];
		Utils.wordsToBytes(input, b);
		update(b);
	}

	/**
	 * Update the message digest computation with an array of longs.
	 * They will be converted to bytes
	 * and then the digest will be computed based on the byte array.
	*/
	public void update(long[] input) {
		// Eight bytes per long, so 3 longs become 24 bytes.
		byte[] b = new byte[input.length << 3];
		Utils.longsToBytes(input, b);
		update(b);
	}

	/**
	 * Update the message digest computation with a string,
	 * converted to its Unicode bytes.
	 */
	public void update(String input) {
		update(Utils.unicodeToBytes(input));
	}

	/**
	 * Update the message digest computation with an ASCII string.
	 */
	public void updateASCII(String input) {
		// String.getBytes() uses the platform default charset, so only ASCII text hashes the same
		// on every platform.
		update(input.getBytes());
	}

	/**
	 * Update a message digest object to encompass a stream
	 */
	public void update(InputStream in) throws IOException {
		byte[] buf = new byte[4096];
		int len;
		// Reads in 4096-byte chunks until end of stream; the stream is left open.
		while ((len = in.read(buf)) != -1)
			update(buf, 0, len);
	}

	/**
	 * Calculate the current digest.
	 */
	abstract public void computeCurrent();

	/**
	 * Copies and returns the bytes of the message digest.
	 */
	public byte[] getDigestBits() {
		// Returns a copy, so callers cannot change digestBits through it. The bytes are current
		// only while digestValid is true.
		return (byte[]) digestBits.clone();
	}

	/**
	 * Returns the bytes of the message digest themselves, without a copy.
	 */
	byte[] getDigestBitsInternal() {
		return digestBits;
	}

	/**
	 * Initialize, compute, and return the digest for the given bytes.
	 */
	public byte[] computeDigest(byte[] source) {
		// init discards any earlier input, so the result covers source alone.
		init();
		update(source);
		computeCurrent();
		return getDigestBits();
	}

	/**
	 * Initialize, compute, and return the digest for the given
	 * <code>Streamable</code> object.
	 */
	public byte[] computeDigest(Streamable o) throws IOException {
		return computeDigest(Utils.toBytes(o));
	}

	public static boolean isEqual(byte[] digesta, byte[] digestb) {
		return Utils.areEqual(digesta, digestb);
	}

	public boolean isEqual(byte[] otherDigest) {
		return Utils.areEqual(digestBits, otherDigest);
	}

	/**
	 * Returns a short algorithm name
	 */
	abstract public String algName();

	/**
	 * Get the length, in bytes, of the digest.
	 */
	abstract public int getDigestLength();

	/**
	 * Human-readable version.
	 */
	public String toString() {
		// Hex is shown only when a digest has been computed and no input has been added since.
		return algName() + (digestValid ? " " + Utils.toHexString(digestBits) : "");
	}

	/**
	 * Returns a copy of this digest.
	 */
	abstract public Object clone();

	/** MDState subclasses are used to represent the state of the hash, so that it can be
	 *  transmitted and recreated.
	 */
	public abstract class MDState {

		protected MDState() {}

		/** init the MDState.
		 */
		public abstract void init();

		public abstract Object clone();

		/**
		 * Copies the state information from the current object to the given MDState object
		 * @param s state to which to transfer the data
		 */
		public abstract void copyTo(MDState s);
	}

	/**
	 * Gets the internal state of the hash in a subclass of MDState.
	 */
	abstract protected MDState getState();

	/**
	 * Sets the internal state of the hash.
	 * @param state the state to set
	 */
	abstract protected void setState(MDState state);

}
