package com.ixvetro.crypto;

/**
 * The SHA1RandomBitsSource is a DigestRandomBitsSource implemented
 * with the SHA-1 algorithm.
 */

public class SHA1RandomBitsSource extends DigestRandomBitsSource
{

	private static final int DEFAULT_SEED_SIZE = 20;

	/**
	 * Creates a SHA1RandomBitsSource seeded from the default entropy source.
	 */

	public SHA1RandomBitsSource ()
	{
		this(true);
	}

	/**
	 * Creates a SHA1RandomBitsSource optionally seeded from the default
	 * entropy source
	 *
	 * @param seed boolean indicating whether the source should be
	 *    seeded from the default entropy source
	 */
	
	public SHA1RandomBitsSource (boolean seed)
	{
		// The digest is set before any seeding. With seed false nothing is seeded here, so seeding
		// is left to the caller.
		initialize(AlgID.sha1);
		if ( seed ) seed();
	}

}
