package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 *
 *  representation of a DSA public key.
 *  @see com.ixvetro.crypto.DSAPrivateKey
 *  @see com.ixvetro.crypto.DSAParams
 */
public class DSAPublicKey
    implements PublicKey, ASN1Object, Externalizable
{
    /**
     * Replaced by the OID read in input or initialize, or by setKeyAlgOID.
     */
    private ASN1ObjectID algOID = DSA.dsaKeyOID;
    private DSAParams params;
    private BigInteger y;
    /**
     * Cached X.509 encoding. input stores the received sequence here directly, so re-encoding
     * reproduces those exact bytes.
     */
    private ASN1Sequence contents;

    /**
     *  Instantiates an empty key.
     */
    public DSAPublicKey()
    {}
    
    /**
     *  Instantiates an initialized key.
     *  @param y     y component of DSA public key.
     *  @param params DSA parameters for the key.
     */
    public DSAPublicKey(BigInteger y,
			DSAParams params)
    {
	this.y      = y;
	this.params = params;
    }

    /**
     *  Instantiates a key by decoding an input stream.
     *  @param  is  input stream containing the BER/DER encoding of the key.
     *  @exception IOException                 unable to parse DER-encoded data.
     */
    public DSAPublicKey(InputStream is) throws IOException
    {
	input(is);
    }

    /**
     *  Instantiates a key by decoding a byte array.
     *  @param  data   byte array containing the BER/DER encoding of the key.
     *  @exception IOException                 unable to parse DER-encoded data.
     */
    public DSAPublicKey(byte[] data) throws IOException
    {
	this(new UnsyncByteArrayInputStream(data));
    }

    /**
     *  Instantiates a key from an ASN.1 type.
     *  @param s    ASN.1 type.
     *  @exception IOException                 unable to parse DER-encoded data.
     */
    public DSAPublicKey(ASN1Sequence s) throws IOException
    {
	input(s);
    }

    // ASN1Key interface
    /**
     *  Initializes the key. (inherited from {@link com.ixvetro.crypto.PublicKey})
     *  @param  algID        key type specifier.
     *  @param  contents     ASN.1 type containing key information.
     *  @exception AlgorithmIdentifierException invalid or missing DSA parameters.
     *  @exception InvalidInputException if unable to parse {@code contents}.
     */
    public void initialize(AlgorithmIdentifier algID,
			   ASN1Object contents)
	throws AlgorithmIdentifierException, InvalidInputException
    {
	algOID = algID.getOID();
	try{
	    // Unlike the private key, there is no fallback. Parameters that are not a sequence or
	    // cannot be parsed raise AlgorithmIdentifierException.
	    params = new DSAParams((ASN1Sequence)algID.getParameters());
	}catch(IOException ex){
	    throw new AlgorithmIdentifierException("Invalid DSA parameters.");
	}catch(ClassCastException ex){
	    throw new AlgorithmIdentifierException("Invalid DSA parameters.");
	}
	if(params == null)
	    throw new AlgorithmIdentifierException("DSA parameters missing.");
	try{
	    // contents must be an ASN1Integer holding y.
	    y = ((ASN1Integer)contents).getValue();
	}catch(ClassCastException ex){
	    throw new InvalidInputException("Contents invalid.");
	}
	// Drops the cached encoding so output is rebuilt from the new fields.
	this.contents = null;
    }
    
    /**
     *  Returns an AlgorithmIdentifier for the key. (inherited from {@link com.ixvetro.crypto.PublicKey})
     *  @return  algID - algorithm ID for this key.
     */
    public AlgorithmIdentifier getAlgID()
    {
	return new AlgorithmIdentifier(algOID, params);
    }

    /**
     *  Returns ASN.1 type containing key information. (inherited from {@link com.ixvetro.crypto.PublicKey})
     *  @return  contents - ASN.1 type.
     */
    public ASN1Object getContents()
    {
	return new ASN1Integer(y);
    }

    /**
     *  Returns the object ID of the key type.
     *  @return  oID - OID for this key type.
     */
    public ASN1ObjectID getKeyAlgOID()
    {
	return algOID;
    }
    
    /**
     *  Sets the OID of the key type.
     *  @param  oid  OID for this key type.
     */
    public void setKeyAlgOID(ASN1ObjectID oid)
    {
	algOID = oid;
	contents = null;
    }
    
    /**
     *  Returns the y component of the DSA key.
     *  @return  y
     */
    public BigInteger getY()
    {
	return y;
    }

    /**
     *  Sets the DSA parameters.
     *  @param  params       DSA parameters for this DSA key.
     */
    public void setParams(DSAParams params)
    {
	this.params = params;
	contents = null;
    }
    /**
     *  Returns the DSA parameters.
     *  @return  params DSA parameters for this DSA key.
     */
    public DSAParams getParams()
    {
	return params;
    }
    // ASN1Input
    /**
     *  Decodes the key contents into data members. [Inherited from {@link com.ixvetro.ASN1.ASN1Input}]
     *  @param  is  stream containing the DER encoding of the value portion of the key.
     *  @exception IOException  unable to parse DER-encoded data.
     */    
    public void input(InputStream is) throws IOException
    {
	// Reads one complete SEQUENCE from the stream before decoding its fields.
	input(new ASN1Sequence(is));
    }

    /**
     *  Decodes the key contents into data members. [Inherited from {@link com.ixvetro.ASN1.ASN1Object}]
     *  @param  s  ASN.1 sequence containing key information
     *  @exception IOException  unable to parse DER-encoded data.
     */
    public void input(ASN1Sequence s) throws IOException
    {
	// The received sequence becomes the cached encoding, and outputASN1 returns it as long as no
	// setter clears it.
	contents = s;
	try{
	    // Element 0 is SEQUENCE { OID, DSA parameters }. Element 1 is a BIT STRING whose bytes
	    // hold a DER INTEGER y.
	    ASN1Sequence alg = (ASN1Sequence)s.elementAt(0);
	    algOID = (ASN1ObjectID)alg.elementAt(0);
	    params = new DSAParams((ASN1Sequence)alg.elementAt(1));
	    ASN1BitString pk = (ASN1BitString)s.elementAt(1);
	    y = ASN1Integer.inputValue(new UnsyncByteArrayInputStream(pk.getValue()));
	}catch(ClassCastException ex){
	    // A wrong element type becomes an ASN1FormatException.
	    throw new ASN1FormatException(ex.toString());
	}
    }

    /** Writes value of key in X.509 format.
     *  @param  os          output stream to receive the DER-encoded value of the key.
     *  @exception IOException                 error writing to the stream.
     */
    public void output(OutputStream os) throws IOException
    {
	outputASN1().output(os);
    }

    // ASN1Object
    /**
     *  ASN.1 representation of the key value.
     *  @return  ASN.1 object.
     */
    public ASN1Sequence outputASN1()
    {
	// Returns the cached or received sequence without rebuilding it.
	if(contents != null)
	    return contents;
	ASN1Sequence s = new ASN1Sequence();
	ASN1Sequence alg = new ASN1Sequence();
	alg.addElement(algOID);
	alg.addElement(params);
	s.addElement(alg);
	// y is DER-encoded as an INTEGER and placed inside a BIT STRING, the form input reads back.
	s.addElement(new ASN1BitString(Utils.toBytes(new ASN1Integer(y))));
	contents = s;
	return s;
    }
    
    /**
     *  Returns length of contents encoded
     *  @return  the length of the value portion of the key.
     */
    public int length()
    {
	return outputASN1().length();
    }

    /**
     *  key type. (Inherited from {@link com.ixvetro.crypto.Key})
     *  @return  type   - "DSA"
     */
    public String getAlgorithm()
    {
	return "DSA";
    }

    /**
     *  key encoded. (Inherited from {@link com.ixvetro.crypto.Key})
     *  @return  value  - DER encoded in X.509 format.
     */
    public byte[] getEncoded()
    {
	return Utils.toBytes(this);
    }

    /**
     *  Returns key size for this key.
     *  @return  bit length of the key.
     */
    public int getBitLength()
    {
	// Returns 0 when p is unknown. Otherwise the size of p, e.g. a 1024-bit p gives 1024.
	if((params == null) || (params.getP() == null))
	    return 0;
	return params.getP().bitLength();
    }

    /**
     *  Returns a text representation of the key.
     *  @return  public value y and DSA parameters.
     */
    public String toString()
    {
	return(new StringBuffer().append("y = ").append(y).append(", params = {").append(params).append("}").toString());
    }

    /**
     *  key format. (Inherited from {@link com.ixvetro.crypto.Key})
     *  @return  format - "X.509"
     */
    public String getFormat()
    {
	return "X.509";
    }
    
    /** 
     *  Erases pertinent information in data members. 
     */
    public void erase()
    {
	params = null;
	y      = null;
	// Also drops the cached encoding, which would otherwise still hold y and the parameters.
	contents = null;
    }

    public void finalize()
    {
	erase();
    }

    /** 
     *  Duplicates key.
     *  @return             copy of this key.
     */
    public Object clone()
    {
	// Each field is copied by encoding and decoding it again, so the copy holds its own ASN.1
	// objects. Failures become unchecked because clone cannot throw IOException.
	DSAPublicKey k = new DSAPublicKey();
	try{
	    if(algOID != null)
		k.algOID = new ASN1ObjectID(Utils.toStream(algOID));
	}catch(IOException ex){
	    throw new StreamableOutputException("Error writing algorithm identifier to stream");
	}
	try{
	    if(contents != null)
		k.contents = new ASN1Sequence(Utils.toStream(contents));
	}catch(IOException ex){
	    throw new StreamableOutputException("Error writing key contents to stream");
	}
	try{
	    if(params != null)
		k.params = new DSAParams(Utils.toStream(params));
	}catch(IOException ex){
	    throw new StreamableOutputException("Error writing key DSA parameters to stream");
	}
	if(y != null)
	    k.y = new BigInteger(y.toByteArray());
	return k;
    }
    
    // Externalizable interface methods
    
    public void writeExternal(ObjectOutput os) throws IOException
    {
	// The whole DER encoding is written as a single byte[] object, which readExternal expects
	// back.
	os.writeObject(Utils.toBytes(this));
    }

    public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException
    {
	byte[] data;
	try{
	    data = (byte[])is.readObject();
	}catch(ClassCastException ex){
	    throw new InvalidInputException(ex);
	}
	input(new UnsyncByteArrayInputStream(data));
    }
}
