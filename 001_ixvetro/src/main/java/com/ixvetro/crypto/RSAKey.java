package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public abstract class RSAKey 
implements Key, ASN1Object {

    BigInteger modulus;
    BigInteger exponent;

    /**
     * For subclassing only.
     */
    protected RSAKey() {
	// Do nothing
    }

    /**
     * Constructs from an octet string containing a serialization
     * of the components to prepare it for use.
     */
    protected RSAKey(byte[] key)
    throws IOException {
	setBytes(key);
    }

    /**
     * Constructs from an input stream containing the components to
     * prepare it for use.
     *
     * @throws IOException If the stream contains the wrong number
     * 		of components or they do not contain valid values.
     */
    protected RSAKey(InputStream is)
    throws IOException {
	input(is);
    }

    protected RSAKey(ASN1Sequence s)
    throws IOException {
	this (Utils.toBytes(s));
    }

    /**
     * Constructs directly from its modulus and exponent.
     */
    protected RSAKey (BigInteger mod, BigInteger exp) {
	setModulusExponent(mod, exp);
    }

    /**
     * Returns the ASCII name of the algorithm.
     *
     * @return "RSA".
     */
    public String getAlgorithm() {
	return("RSA");
    }

    
    /**
     * Sets the key from a byte string serialization of the components
     * necessary for an RSA key.
     */
    public void setBytes(byte key[])
    throws IOException {
	if (key.length != 0) {
	    input(new UnsyncByteArrayInputStream(key));
	}
    }

    /**
     * Returns the length of the modulus.
     */
    public int modulusLength() {
	return Utils.length(modulus);
    }

    /**
     * Obtains the modulus.
     */
    public BigInteger getModulus() {
	return modulus;
    }

    /**
     * Obtains the exponent.
     */
    public BigInteger getExponent() {
	return(exponent);
    }

    /**
     * Sets the modulus and exponent parts.
     */
    public void setModulusExponent(BigInteger n, BigInteger e) {
	modulus = n;
	exponent = e;
    }

    public byte[] getEncoded() {
	return(Utils.toBytes(this));
    }

    /**
     * Returns the number of bits used to represent the key.
     */
    public int getBitLength() {
        if (modulus == null) return 0;
	return(modulus.bitLength());
    }

    /**
     * Returns whether a key is public or not.
     */
    public abstract boolean isPublic();

    /**
     * Returns a clone of the key.
     */
    public abstract Object clone();

    /**
     * Sets all the values in the key explicitly to <code>null</code>
     * to erase it.
     */
    public void erase() {
        // Help the garbage collector.
        exponent = null;
        modulus = null;
    }

    /**
     * Returns the encoding format of the key.
     */
    public abstract String getFormat();

    /**
     * Returns the length of the encoding.
     */
    public abstract int length();

    /**
     * Sets the components of the key from an input stream.
     *
     * @throws IOException If the components are not syntactically correct
     *		or not representing a valid key.
     */
    public abstract void input(InputStream is)
    throws IOException;

    /* ASN1Object interface */
    /**
     * Writes the encoding of the object to the output stream.
     *
     * @throws IOException If the encoding cannot be written.
     */
    public abstract void output(OutputStream os)
    throws IOException;
}
