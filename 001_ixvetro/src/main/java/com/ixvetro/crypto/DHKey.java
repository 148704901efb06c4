package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * Abstract implementation for a Diffie-Hellman key.
 * <p>
 * ASN.1 definitions:
 * <PRE>
 *  DomainParameters ::= SEQUENCE {
 *   p INTEGER, -- odd prime, p=jq +1
 *   g INTEGER, -- generator, g
 *   q INTEGER, -- factor of p-1
 *   j INTEGER OPTIONAL, -- subgroup factor
 *   validationParms ValidationParms OPTIONAL
 * }
 *
 * ValidationParms ::= SEQUENCE {
 *   seed BIT STRING,
 *   pgenCounter INTEGER
 * }

 * DHPublicKey ::= INTEGER -- public value
 * DHPrivateKey ::= INTEGER -- private value, x
 * </PRE>
 */

public abstract class DHKey implements Key, ASN1Object, Externalizable {
    
    /*
     * For <code>Externalizable implementation</code>.
     * Default constructor.
     */
    protected DHKey() {
    }

    /**
     * Creates a Diffie-Hellman key with given parameters.
     */
    protected DHKey(DHParams params) {
        this.params = params;
    }

    /**
     * Creates a Diffie-Hellman key by reading in the encoding from
     * a stream.
     * @throws IOException Unrecognized format or corrupt data.
     * @see #DHKey(DHParams)
     */
    protected DHKey(InputStream is) throws IOException {
        input(is);
    }

    /**
     * Returns "Diffie-Hellman".
     */
    public String getAlgorithm() {
        return "Diffie-Hellman";
    }
    
    /**
     * Returns the key in DER encoding. See validity of the format
     * string based on what this method returns. The format is
     * specific to the implementation.
     */
    public byte [] getEncoded() {
        return Utils.toBytes(this);
    }

    /**
     * Returns the length of the modulus in bits.
     */
    public int getBitLength() {
        if (params == null || params.getP() == null)
            return 0;
        return params.getP().bitLength();
    }
    
    /**
     * Returns a copy of this key.
     */
    public abstract Object clone();

    /**
     * Accesses Diffie-Hellman parameters.
     *
     * @return Object of type DHParams which provides access to the values p, q, 
     *         and g, used by the algorithm.
     */
    public DHParams getParams() {
        return params;
    }

    /**
     * Sets the Diffie-Hellman parameters.
     */
    public abstract void setParams(DHParams params);

    /**
     * Writes the encoded key as a byte array object.
     */
    public void writeExternal(ObjectOutput os) throws IOException {
        os.writeObject(getEncoded());
    }
    
    /**
     * Reads the key from an encoded byte array object.
     */
    public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
        byte [] data;
        try {
            data = (byte []) is.readObject();
        } catch (ClassCastException ex) {
            throw new InvalidInputException(ex);
        }
        this.input(new UnsyncByteArrayInputStream(data));
    }

    /**
     * Removes the key material from memory.
     */
    public abstract void erase();

    /**
     * @see #output(OutputStream)
     */
    public abstract String getFormat();

    /**
     * Returns the length in bytes of this key, not including the ASN.1
     * header and trailer the length fields.
     */
    public abstract int length();

    /**
     * Reads the encoded key from a stream.
     */
    public abstract void input(InputStream in) throws IOException;

    /**
     * Writes the encoded key to a stream.
     */
    public abstract void output(OutputStream os) throws IOException;

    //
    // Data
    //
    protected DHParams params;
}
