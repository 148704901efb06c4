package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 *  representation of a DSA private key.
 *  @see com.ixvetro.crypto.DSAPublicKey
 *  @see com.ixvetro.crypto.DSAParams
 */
public class DSAPrivateKey
    implements PrivateKey, ASN1Object, Externalizable
{

    /**
     * Replaced by the OID from the decoded algorithm identifier in initialize, or by setKeyAlgOID.
     */
    private ASN1ObjectID algOID = DSA.dsaKeyOID;
    private DSAParams params;
    private BigInteger x;
    /**
     * Holds the cached PKCS#8 encoding built by outputASN1. Every method that changes algOID,
     * params or x must set this to null, or output keeps emitting the old bytes.
     */
    private ASN1Sequence contents;

    /**
     *  Instantiates an empty key.
     */
    public DSAPrivateKey()
    {}
    
    /**
     *  Instantiates an initialized key.
     */
    public DSAPrivateKey(BigInteger x,
			 DSAParams params)
    {
	// No encoding is cached yet, so the first outputASN1 call builds it from these two values.
	this.x      = x;
	this.params = params;
    }

    /**
     *  Instantiates a key by decoding an input stream.
     *  @param  is  input stream containing the BER/DER encoding of the key.
     *  @exception IOException  unable to parse DER-encoded data.
     */
    public DSAPrivateKey(InputStream is) throws IOException
    {
	input(is);
    }

    /**
     *  Instantiates a key by decoding a file.
     *  @param  f   file containing the BER/DER encoding of the key.
     *  @exception IOException   unable to parse DER-encoded data.
     */
    public DSAPrivateKey(File f) throws IOException
    {
	InputStream is = new FileInputStream(f);
	try{
	    input(is);
	}finally{
	    is.close();
	}
    }

    /**
     *  Instantiates a key by decoding a byte array.
     *  @param  data   byte array containing the BER/DER encoding of the key.
     *  @exception IOException   unable to parse DER-encoded data.
     */
    public DSAPrivateKey(byte[] data) throws IOException
    {
	this(new UnsyncByteArrayInputStream(data));
    }

    /**
     *  Instantiates a key from an ASN.1 type.
     *  @param s    ASN.1 type.
     *  @exception IOException   unable to parse DER-encoded data.
     */
    public DSAPrivateKey(ASN1Sequence s) throws IOException
    {
	input(s);
    }
    
    // ASN1Key interface
    /**
     *  Initializes the key. (Inherited from {@link com.ixvetro.crypto.PrivateKey})
     *  @param  algID        key type specifier.
     *  @param  contents     ASN.1 type containing key information.
     *  @exception AlgorithmIdentifierException DSA parameters missing or CDSA contents invalid.
     *  @exception InvalidInputException if unable to parse {@code contents}.
     *  @exception ClassCastException    if {@code contents} is not of the required subtype.
     */
    public void initialize(AlgorithmIdentifier algID,
			   ASN1Object contents)
	throws AlgorithmIdentifierException,
	    InvalidInputException
    {
	// The parameters may already be a DSAParams or still a raw ASN.1 sequence. If they are absent
	// or of another type, params is left null so the combined layout below can supply them.
	algOID = algID.getOID();
	try{
	    ASN1Object p = algID.getParameters();
	    if(p instanceof DSAParams)
		params = (DSAParams)p;
	    else
		params = new DSAParams((ASN1Sequence)algID.getParameters());
	}catch(IOException ex){
	    params = null; // missing parameters
	}catch(ClassCastException ex){
	    params = null; // missing parameters
	}
	// if CDSA-style combined parameters + public + private key
	if((!algOID.equals(AlgID.dsaOld.getOID())) &&
	   ((!algOID.equals(AlgID.dsaWithSHA1.getOID())) ||
	    (((ASN1Sequence)contents).size() != 5)) &&
	  params == null)
	    throw new AlgorithmIdentifierException("DSA parameters missing.");
	// With parameters present, contents must be the bare INTEGER x. With them absent, the check
	// above has already thrown unless the OID is dsaOld, or is dsaWithSHA1 with a five-element
	// contents sequence.
	if(params != null){
	    try{
		x = ((ASN1Integer)contents).getValue();
	    }catch(ClassCastException ex){
		throw new InvalidInputException("Contents invalid.");
	    }
	}else{
	    ASN1Sequence s = (ASN1Sequence)contents;
	    try{
		// CDSA hack
		params = new DSAParams(((ASN1Integer)s.elementAt(0)).getValue(),
				       ((ASN1Integer)s.elementAt(1)).getValue(),
				       ((ASN1Integer)s.elementAt(2)).getValue());
		// Elements 0 to 2 go to the DSAParams constructor in order. With five elements, element 3
		// is the public value and element 4 is x; otherwise element 3 is x.
		x = ((ASN1Integer)s.elementAt(s.size() == 5 ? 4 : 3)).getValue();
	    }catch(ArrayIndexOutOfBoundsException ex){
		throw new AlgorithmIdentifierException("CDSA contents invalid.");
	    }catch(ClassCastException ex){
		throw new AlgorithmIdentifierException("CDSA contents invalid.");
	    }
	}
	// Drops the cached encoding so the next output is rebuilt from the fields just decoded.
	this.contents = null;
    }
    /**
     *  Returns an AlgorithmIdentifier for the key. (Inherited from {@link com.ixvetro.crypto.PrivateKey})
     *  @return  algorithm ID for this key.
     */
    public AlgorithmIdentifier getAlgID()
    {
	return new AlgorithmIdentifier(algOID, params);
    }
    /**
     *  Returns ASN.1 type containing key information. (Inherited from {@link com.ixvetro.crypto.PrivateKey})
     *  @return  ASN.1 type.
     */
    public ASN1Object getContents()
    {
	// A new INTEGER holding only x, the inner value that outputASN1 wraps in an OCTET STRING.
	return new ASN1Integer(x);
    }
    /**
     *  Returns the x component of the DSA key.
     *  @return  x.
     */
    public BigInteger getX()
    {
	return x;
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
     *  @return  params      DSA parameters for this DSA key.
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
	// Reads a PKCS#8 structure: version, algorithm identifier, key contents, then at most one
	// optional trailing element.
	ASN1SequenceInputStream s = new ASN1SequenceInputStream(is);
	ASN1Integer version = new ASN1Integer(s);
	// Only version 0 is accepted.
	if(!(version.equals(0)))
	    throw new VersionException(version.getValue(), 0);
	AlgorithmIdentifier algID = new AlgorithmIdentifier(s);
	// next field is ASN.1 contents wrapped in an octet string
	ASN1Object contents = null;
	// The contents are normally an OCTET STRING whose bytes are themselves a DER object, so those
	// bytes are parsed a second time. A bare SEQUENCE is also accepted as is.
	ASN1Object contObj = ASN1Utils.inputASN1Object(s);
	if(contObj instanceof ASN1OctetString)
	    contents = ASN1Utils.inputASN1Object(new UnsyncByteArrayInputStream(((ASN1OctetString)contObj).getValue()));
	else if(contObj instanceof ASN1Sequence)
	    contents = contObj;
	else
	    throw new IOException("Invalid private key contents");
	// there may be more data ... skip it
	if(s.hasMoreData())
	    new ASN1GenericConstructed(s);
	// The skipped trailing element is not kept, so re-encoding this key leaves it out.
	s.terminate();
	try{
	    // AlgorithmIdentifierException is rethrown as IOException to match this method's
	    // signature.
	    initialize(algID, contents);
	}catch(AlgorithmIdentifierException ex){
	    throw new IOException(ex.toString());
	}
    }

    /**
     *  Decodes the key contents into data members. [Inherited from {@link com.ixvetro.ASN1.ASN1Object}]
     *  @param  s  ASN.1 sequence containing key information
     *  @exception IOException    unable to parse DER-encoded data.
     */
    public void input(ASN1Sequence s) throws IOException
    {
	// Re-encodes the sequence to a stream and parses it with the stream decoder.
	input(Utils.toStream(s));
    }

    /**
     *  key format. (Inherited from {@link com.ixvetro.crypto.Key})
     *  @return  "PKCS#8"
     */
    public String getFormat()
    {
	return "PKCS#8";
    }

    /**
     *  key type. (Inherited from {@link com.ixvetro.crypto.Key})
     *  @return  "DSA"
     */
    public String getAlgorithm()
    {
	return "DSA";
    }

    /**
     *  key encoded. (Inherited from {@link com.ixvetro.crypto.Key})
     *  @return  value DER encoded in PKCS#8 format.
     */
    public byte[] getEncoded()
    {
	// Produces the same bytes as outputASN1, so a cached encoding is reused.
	return Utils.toBytes(this);
    }

    /**
     *  Return key size for this key.
     *  @return  bit length of the key.
     */
    public int getBitLength()
    {
	// Returns 0 while no parameters or no p are set. Otherwise the size of p, e.g. a 1024-bit p
	// gives 1024.
	if((params == null) || (params.getP() == null))
	    return 0;
	return params.getP().bitLength();
    }

    /**
     *  Returns a text representation of the key.
     *  @return  private value x and DSA parameters.
     */
    public String toString()
    {
	// The result includes x itself, so the string carries the private value.
	return(new StringBuffer().append("x = ").append(x).append(", params = {").append(params).append("}").toString());
    }
    
    /**
     *  Returns the object ID of the key type.
     *  @return  OID for this key type.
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
	// Invalidates the cached encoding, because the OID is written into it.
	algOID = oid;
	contents = null;
    }

    /** 
     *  Erases pertinent information in data members. 
     */
    
    public void erase()
    {
	// Also drops the cached encoding, since it holds x inside its octet string.
	params = null;
	x      = null;
	contents = null;
    }

    /**
     * Runs erase when the object is collected.
     */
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
	// objects.
	DSAPrivateKey k = new DSAPrivateKey();
	try{
	    if(algOID != null)
		k.algOID = new ASN1ObjectID(Utils.toStream(algOID));
	}catch(IOException ex){
	    // clone cannot throw checked exceptions, so an IOException becomes the unchecked
	    // StreamableOutputException.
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
	// toByteArray and the byte-array constructor round-trip the value exactly, including its sign.
	if(x != null)
	    k.x = new BigInteger(x.toByteArray());
	return k;
    }
    
    // Streamable

    /** Writes value of key in PKCS#8 format.
     *  @param  os          output stream to receive the DER-encoded value of the key.
     *  @exception IOException     error writing to the stream.
     */
    public void output(OutputStream os) throws IOException
    {
	// Writes the cached encoding if there is one.
	outputASN1().output(os);
    }

    // ASN1Object
    /**
     *  ASN.1 representation of the key value.
     *  @return  ASN.1 object.
     */
    public ASN1Sequence outputASN1()
    {
	// A cached sequence is returned unchanged. This is only correct because every setter clears
	// it.
	if(contents != null)
	    return contents;
	// create the internal sequence representing the key
	ASN1Sequence s = new ASN1Sequence();
	// version
	s.addElement(new ASN1Integer(0L));
	// algorithm identifier (as sequence)
	ASN1Sequence pka = new ASN1Sequence();
	// The algorithm identifier is built by hand as SEQUENCE { OID, parameters }.
	pka.addElement(algOID);
	pka.addElement(params);
	s.addElement(pka);
	// contents are DER encoding of ANS.1 contents wrapped in an octet string
	s.addElement(new ASN1OctetString(Utils.toBytes(new ASN1Integer(x))));
	// Cached until a setter, initialize or erase clears it.
	contents = s;
	return s;
    }

    /**
     *  Returns length of contents encoded.
     *  @return  length of the value portion of the key.
     */
    public int length()
    {
	// Builds and caches the encoding if none exists yet.
	return outputASN1().length();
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
	    // Anything other than a byte[] is reported as InvalidInputException.
	    data = (byte[])is.readObject();
	}catch(ClassCastException ex){
	    throw new InvalidInputException(ex);
	}
	input(new UnsyncByteArrayInputStream(data));
    }
}
