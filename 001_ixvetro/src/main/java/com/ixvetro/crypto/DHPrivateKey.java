/*
 * Represents a Diffie-Hellman private value x with its domain parameters, converting it to and
 * from a PKCS#8-style sequence. That sequence holds a version, an algorithm identifier and an
 * octet string carrying x as an encoded INTEGER. input checks the layout and passes the identifier
 * and decoded contents to initialize, which checks the DH object identifier and stores params and
 * x. output and length share one encoding built by CryptoUtils.privateKeyInfo and cached in pki;
 * initialize, setParams and erase reset that cache so the next output rebuilds it.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * A DHPrivateKey represents a PKCS #8 encapsulated PrivateKey for the
 * Diffie-Hellman key exchange algorithm.  
 */
public class DHPrivateKey extends DHKey implements PrivateKey {
    private static final ASN1ObjectID algOID = AlgID.dh.getOID();
    private BigInteger x;  // private key
    private ASN1Sequence pki; // cached version

    public DHPrivateKey() {
    }

    public DHPrivateKey(BigInteger x, DHParams params) {
        super(params);
        this.x = x;
    }

    public DHPrivateKey(InputStream is) throws IOException {
        super(is);
    }
    
    /**
     * The stream is closed in the finally block even when parsing throws.
     */
    public DHPrivateKey(File f) throws IOException {
        InputStream is = new FileInputStream(f);
        try {
            input(is);
        } finally {
            is.close();
        }
    }

    public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
        throws AlgorithmIdentifierException, InvalidInputException {
        if (!algOID.equals(algID.getOID()))
            throw new AlgorithmIdentifierException("Wrong algorithm identifier" +
                    " for Diffier-Hellman key");
        try {
            // If the identifier has no parameters, the key keeps whatever params it already had.
            // Parameters that arrive as a plain sequence rather than DHParams are written to a
            // stream and re-read through DHParams(InputStream).
            ASN1Object p = algID.getParameters();
            if (p != null) {
                if (p instanceof DHParams)
                    this.params = (DHParams) p;
                else
                    this.params = new DHParams(Utils.toStream((ASN1Sequence)p));
            }
        }
        catch (IOException ex) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        }
        catch (ClassCastException ex) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        }
        try {
            // The contents must be an ASN1Integer; any other type gives InvalidInputException.
            this.x = ((ASN1Integer) contents).getValue();
        }
        catch (ClassCastException ex) {
            throw new InvalidInputException("Contents invalid.");
        }
        pki = null;
    }
    
    public AlgorithmIdentifier getAlgID() {
        return new AlgorithmIdentifier(algOID, params);
    }

    public ASN1Object getContents() {
        return new ASN1Integer(x);
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public void erase() {
        params = null;
        x = null;
        pki = null;
    }

    /**
     * The cached encoding and the parameters are copied by writing them to a stream and parsing
     * the result, and x is rebuilt from its two's-complement bytes. A stream failure during
     * copying becomes StreamableOutputException.
     */
    public Object clone() {
        DHPrivateKey k = new DHPrivateKey();
        try {
            if (pki != null) {
                k.pki = new ASN1Sequence(Utils.toStream(pki));
            }
        }
        catch (IOException ex) {
            throw new StreamableOutputException(
                    "Error writing key contents to stream");
        }
        try {
            if (params != null) {
                k.params = new DHParams(Utils.toStream(params));
            }
        }
        catch (IOException ex) {
            throw new StreamableOutputException(
                    "Error writing key DH parameters to stream");
        }
        if (x != null) {
            k.x = new BigInteger(x.toByteArray());
        }
        return k;
    }

    public void setParams(DHParams params) {
	// p, q and g must all be present, while j and the seed may be absent; accepting new params
	// resets the cached encoding.
	if (params.getP() != null
	    && params.getQ() != null
	    && params.getG() != null) {
            this.params = params;
            pki = null;
        }
        else {
            throw new IllegalArgumentException(
		    "Missing P or Q or G in the params");
        }
    }

    public BigInteger getX() {
        return x;
    }

    public String toString() {
        return "params = {"
	    + params
	    + "}, x = "
	    + x
	    + "}";
    } 

    public void input(InputStream is) throws IOException {
        try {
            ASN1Sequence s = new ASN1Sequence(is);
            // Elements 0 to 2 must be a version INTEGER, an AlgorithmIdentifier SEQUENCE and an
            // OCTET STRING, and a wrong type is reported as InvalidInputException. The version
            // must equal 0, otherwise VersionException reports the value found.
            ASN1Integer version = (ASN1Integer) s.elementAt(0);
            if (!version.equals(0))
                throw new VersionException(version.getValue(), 0);
            AlgorithmIdentifier algID 
                = new AlgorithmIdentifier((ASN1Sequence) s.elementAt(1));
            // The octet string's bytes are themselves an encoded ASN.1 object, decoded here before
            // initialize checks that it is an INTEGER.
            ASN1Object contents = ASN1Utils.inputASN1Object(
                    ((ASN1OctetString) s.elementAt(2)).getValue());
            initialize(algID, contents);
        }
        catch (AlgorithmIdentifierException ex) {
            throw new InvalidInputException(ex.toString());
        }
        catch (ClassCastException ex) {
            throw new InvalidInputException(ex.toString());
        }
    }

    private ASN1Sequence toASN1Sequence() {
        if (pki == null) {
            // Built once on demand and reused until a change to x or params resets pki.
            pki = CryptoUtils.privateKeyInfo(this);
        }
        return pki;
    }

    public void output(OutputStream os) throws IOException {
        toASN1Sequence().output(os);
    }

    public int length() {
        return toASN1Sequence().length();
    }

}
