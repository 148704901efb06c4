package com.ixvetro.crypto;

/**
 *  base class for a PRNG based on a message digest.  Creates its own
 *  message digest instance so that an external digest does not interfere
 *  with the operation of the generator.
 */

  public abstract class DigestRandomBitsSource
    extends RandomBitsSource
{
    /**
     * Internal state. It is zero-filled at block size in initialize and becomes one digest output
     * after each seed.
     */
    private byte[] pool;
    private byte[] current = new byte[0];
    /**
     * Mixed into every output block and never reset by seed, so each block hashes a different
     * input.
     */
    private long count;
    private int index;
    private MessageDigest md;
    private boolean seeded = false;
    private static final int DEFAULT_SEED_SIZE = 20;

    /**
     *  Instantiates a DigestRandomBitsSource.  The sub-class must
     *  call initialize to make it ready for use.
     */
    protected DigestRandomBitsSource()
    {
    }

    /**
     *  Method to be called from constructor of inheriting class to
     *  initialize digest order.
     *  @param algID        AlgorithmIdentifier of one of the digest algorithms.
     */
    protected synchronized void initialize(AlgorithmIdentifier algID)
    {
	try{
	    md = MessageDigest.getInstance(algID);
	}catch(AlgorithmIdentifierException ex){
	    throw new RuntimeException(ex.toString());
	}
	// Creating a new pool discards earlier state, so the generator must be seeded again.
	pool = new byte[md.blockSize()];
	seeded = false;
    }

    /** 
     *  Seeds the PRNG with the given bytes.
     *  @param  seedBytes   byte[] value to use as seed.
     */
    public synchronized void seed(byte[] seedBytes)
    {
	// The new pool is the digest of the old pool followed by the seed, so earlier seeds still
	// count. Unused output is discarded.
	md.init();
	md.update(pool);
	md.update(seedBytes);
	md.computeCurrent();
	pool = md.getDigestBits();
	index   = 0;
	current = new byte[0];
	seeded  = true;
    }
    
    /**
     *  Seeds the PRNG with the given value.
     *  @param  o   Object whose hash code and string form are used as a seed.
     */
    public synchronized void seed(Object o)
    {
	md.init();
	md.update(pool);
	// Both the hash code and the string form are mixed in.
	md.update(o.hashCode());
	md.update(o.toString());
	md.computeCurrent();
	pool = md.getDigestBits();
	index   = 0;
	current = new byte[0];
	seeded  = true;
    }

    /** 
     *  Seed the PRNG with bytes from the default EntropySource.
     */
    public synchronized void seed()
    {
	seed(EntropySource.getDefault());
    }

    /** 
     *  Seed the generator with the specified entropy source.
     *  @param  es          entropy source to seed the PRNG with.
     */
    public synchronized void seed(EntropySource es)
    {
	byte[] tmp = new byte[DEFAULT_SEED_SIZE];
	// Draws 20 bytes from the entropy source.
	es.generateBytes(tmp);
	seed(tmp);
    }

    /**
     *  Generate a byte long pseudo-random number.
     *
     *  @see #randomBytes(byte[])
     *
     *  @return random byte value
     */
    public synchronized byte randomByte()
    {
	// Output is refused until seed has been called.
	if(!seeded)
	    throw new IllegalStateException("PRNG has not been seeded");
	// Each new block is the digest of the pool and the incremented count. Output does not change
	// the pool itself.
	if(index == current.length){
	    md.init();
	    md.update(pool);
	    md.update(count++);
	    md.computeCurrent();
	    current = md.digestBits;
	    index = 0;
	}
	return current[index++];
    }

    /**
     *  Fill an array with pseudo-randomly generated bits.
     *
     *  @param bytes byte-array to take the random data generated.
     *  @return      filled array
     */
    public synchronized byte[] randomBytes(byte[] bytes)
    {
	if(!seeded)
	    throw new IllegalStateException("PRNG has not been seeded");
	// use up leftovers before creating more numbers
	int off = Math.min(current.length - index, bytes.length);
	System.arraycopy(current, index, bytes, 0, off);
	index += off;
	int len = bytes.length;
	while(off < len){
	    md.init();
	    md.update(pool);
	    md.update(count++);
	    md.computeCurrent();
	    current = md.digestBits;
	    // index ends at the number of bytes taken from the last block. For example, with 20-byte
	    // blocks and 30 bytes requested with none left over, the second block gives 10 bytes and
	    // its last 10 remain for later calls.
	    index = Math.min(current.length, bytes.length - off);
	    System.arraycopy(md.digestBits, 0, bytes, off, index);
	    off += current.length;
	}
	return bytes;
    }

    /**
     *  Erase pertinent information in data members.
     */
    public synchronized void clear()
    {
	// Zeroes the pool and clears the seeded flag, so the generator must be seeded again before
	// further output.
	if(pool != null)
	    for(int i = 0; i < pool.length; i++)
		pool[i] = 0;	
	if(md != null)
	    md.init();
	current = null;
	index = 0;
	count = 0;
	seeded = false;
    }
}
