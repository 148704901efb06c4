package com.ixvetro.crypto;

/*
 * MaskGenerator is the base class for mask generators, which can be used to generate
 * masks of a requested length from any size input.
 */

abstract class MaskGenerator {


	/**
	 * Always builds MGF1. initialize then rejects any other identifier with
	 * AlgorithmIdentifierException.
	 */
	static MaskGenerator getInstance(AlgorithmIdentifier algID) throws AlgorithmIdentifierException{

		MaskGenerator mg = new MGF1();
		mg.initialize(algID);
		return mg;

	}

	/*
	 * Generates a mask of the given size from the salt
	 */
	abstract byte[] generateMask(byte[] salt, int maskSize) throws MaskException;

	/*
	 * Initializes the generator from an algorithm identifier
	 */
	abstract void initialize(AlgorithmIdentifier algID) throws AlgorithmIdentifierException;

	abstract AlgorithmIdentifier getAlgID();

	abstract void erase();

	abstract void reset();

}
