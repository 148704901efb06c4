package com.ixvetro.crypto;

import com.ixvetro.math.BigInt;

import java.math.BigInteger;

/**
    Abstract class to generate random bits or numbers. 
 */
abstract public class RandomBitsSource {
    final private static Object LOCK = new Object();
    private static RandomBitsSource defaultSource = null;

    /**
        Default constructor.
     */
    protected RandomBitsSource() {
    }

    /**
	Seed a random bit source.  
	@param seed Seed value.
     */
    abstract public void seed(byte[] seed);

    /**
        Seeds a random bit source from the default entropy source.
     */
    public void seed() {
	seed(EntropySource.getDefault());
    }

    /**
        Sets the default random bit source.
     */
    public static void setDefault(RandomBitsSource source) {
	synchronized(LOCK) {
	    defaultSource = source;
	}
    }

    /**
	Returns the default random bit source.
	@return The default random bit source.
     */
    public static RandomBitsSource getDefault() {
	synchronized(LOCK) {
	    if (defaultSource == null) {
		defaultSource = new SRRandomBitsSource();
	    }
	}
	return defaultSource;
    }

    /**
	Returns an array of random bits.
	@param rb Byte array to randomize.
     */
    public byte[] randomBytes(byte[] rb) {
	for (int i = 0; i < rb.length; i++) {
	    rb[i] = randomByte();
	}

	return rb;
    }

    /**
        Returns a random BigInteger having bitLength number of bits.
     */
    public BigInteger randomBigInteger(int bitLength) {
	if (bitLength < 0) {
            throw new IllegalArgumentException(
                "Invalid length " + bitLength);
	}
	byte[] rbs = new byte[bitLength % 8 == 0 ?
	    bitLength / 8 : (bitLength / 8) + 1];
	randomBytes(rbs);
	if (bitLength % 8 != 0) {
	    rbs[0] = (byte)(rbs[0] & ((1 << (bitLength % 8)) - 1));
	}
	return new BigInteger(1, rbs);
    }

    /**
        Returns a random BigInt having bitLength number of bits.
     */
    public BigInt randomBigInt(int bitLength) {
	return BigInt.getInstance(randomBigInteger(bitLength));
    }

    /**
        Seeds a random bit source.
	@param es An entropy source.
     */
    abstract public void seed(EntropySource es);

    /**
        Returns a random byte.
     */
    abstract public byte randomByte();

    abstract public void clear();
}
