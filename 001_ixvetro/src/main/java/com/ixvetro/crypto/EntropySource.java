package com.ixvetro.crypto;

/** 
 *  A requester of random bytes.
 *  An abstract class to be inherited by sources of random bits. Each EntropySource
 *  object should instantiate its own data members, allocating memory at initialization,
 *  freeing it upon usage completion, etc.
 *
 *  @see RandomBitsSource
 */
public abstract class EntropySource
{
    protected EntropySource()
    {}

    /**
     *  Generate a single pseudo-random byte.  Can be used within the
     *  generateBytes method, and to generate random bits.
     *  @return a random byte value.
     */
    public abstract byte generateByte();
	
    /**
     *  Fills the given byte array with pseudo-random bytes, one
     *  generateByte call per byte.
     *  @param bytes byte-array to be filled with the random bits generated.
     *  @return a pseudo-random array of bytes.
     */
    public synchronized byte[] generateBytes(byte[] bytes)
    {
	// Fills the array with one generateByte call per byte, in order.
	for(int i = 0; i < bytes.length; i++)
	    bytes[i] = generateByte();
	return bytes;
    }

    /**
     *  Clears (zeroizes) all sensitive information held in the EntropySource,
     *  so that it remains available for garbage collection. After calling its
     *  clear method, an EntropySource object can no longer be used as a source
     *  of entropy.
     */
    public abstract void clear();
    
    //
    //  default EntropySource
    //
	
    private static EntropySource defaultEntropySource;
    /**
     * Lock that guards creation and replacement of the shared default.
     */
    private static final Object obj = new Object();
    
    /**
     *  The EntropySource instance used by default; an SREntropySource
     *  is created if none has been set.
     *  @return default EntropySource.
     */
    public static EntropySource getDefault()
    {
	// The default is created lazily on first use.
	synchronized(obj){
	    if(defaultEntropySource == null)
		defaultEntropySource = new SREntropySource();
	}
	return defaultEntropySource;
    }

    /**
     *  Defines the EntropySource instance which will be used by default.
     *  @param es a EntropySource instance which will henceforth be used by default.
     */
    public static void setDefault(EntropySource es)
    {
	synchronized(obj){
	    // Passing null makes the next getDefault call create a new SREntropySource.
	    defaultEntropySource = es;
	}
    }
}
