/*
 * Builds a mask of any requested length by hashing the salt followed by a counter and joining the
 * digests. The hash starts as SHA-1; initialize replaces it with the digest named in the
 * identifier's parameters. generateMask, reset and erase all use that one hash object, and erase
 * leaves none, so it must be the last call.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;

import java.util.Vector;

/*
 * MGF1 is a mask generating function.
 * It uses an underlying hash function to generate masks of arbitrary length given a seed.
 */
final class MGF1 extends MaskGenerator {

	private MessageDigest hash;

	MGF1() throws AlgorithmIdentifierException {
		hash = MessageDigest.getInstance(AlgID.sha1);
	}

	/*
	 * Generates a mask using the underlying hash function
	 */
	byte[] generateMask(byte[] salt, int maskLength) throws MaskException{
		int hLen = hash.getDigestLength();
		// The limit is hLen times 2^32 bytes, computed in long arithmetic so that the product does
		// not overflow.
		if (maskLength > hLen * (long) 0x100000000L)
			throw new MaskException("Mask too long");

		int counter = 0;
		byte[] mask = new byte[maskLength];
		int maskPos = 0;

		// Writes whole digests while more than hLen bytes remain. For example, with hLen 20 and
		// maskLength 50, blocks go to 0 and 20, and the tail step copies 10 bytes using counter 2.
		while (maskPos + hLen < maskLength) {

			hash.init();
			hash.update(salt);
			// The counter goes in through the int overload of update, after the salt.
			hash.update(counter++);
			hash.computeCurrent();
			System.arraycopy(hash.getDigestBits(), 0, mask, maskPos, hLen);
			maskPos += hLen;
		}

		hash.init();
		hash.update(salt);
		hash.update(counter);
		hash.computeCurrent();
		// The last digest may be cut short to fit the mask exactly.
		System.arraycopy(hash.getDigestBits(), 0, mask, maskPos, maskLength-maskPos);

		return mask;
	}

	/*
	 * Initializes the generator's hash from the algorithm identifier
	 */
	void initialize(AlgorithmIdentifier algID) throws AlgorithmIdentifierException{
		if (!algID.getOID().equals(AlgID.mgf1WithSHA1.getOID()))
			throw new AlgorithmIdentifierException("Unknown AlgorithmIdentifier for MGF1");

		AlgorithmIdentifier hashID = null;

		// Parameters arrive either as an AlgorithmIdentifier or as a two-element sequence of an
		// OID and its parameters.
		if (algID.getParameters() instanceof AlgorithmIdentifier) {

			hashID = (AlgorithmIdentifier)algID.getParameters();

		} else if (algID.getParameters() instanceof ASN1Sequence) {

			ASN1Sequence seq = (ASN1Sequence)algID.getParameters();
			Vector vec = seq.elements();
			if (vec.size() != 2)
				throw new AlgorithmIdentifierException("Incorrectly formatted AlgorithmIdentifer: did not have an AlgorithmIdentifier for its params");
			if (!(vec.elementAt(0) instanceof ASN1ObjectID) || !(vec.elementAt(1) instanceof ASN1Object))
				throw new AlgorithmIdentifierException("Incorrectly formatted AlgorithmIdentifer: did not have an AlgorithmIdentifier for its params");
			hashID = new AlgorithmIdentifier(
					(ASN1ObjectID) vec.elementAt(0),
					(ASN1Object) vec.elementAt(1));
		}

		hash = MessageDigest.getInstance(hashID);

	}

	AlgorithmIdentifier getAlgID() {
		// The parameters report whichever hash is currently in use, not always SHA-1.
		return new AlgorithmIdentifier(AlgID.mgf1WithSHA1.getOID(), hash.getAlgID());
	}

	void erase() {
		hash.init();
		hash = null;
	}

	// resets the hash to generate a new mask
	void reset() {
		hash.init();
	}

}
