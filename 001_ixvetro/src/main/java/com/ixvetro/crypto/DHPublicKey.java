/*
 * Represents a Diffie-Hellman public value y with its domain parameters, converting it to and from
 * an X.509-style sequence of an algorithm identifier and a bit string carrying y as an encoded
 * INTEGER. input parses that layout and passes it to initialize, which checks the DH object
 * identifier and stores params and y. output and length share the encoding from
 * CryptoUtils.subjectPublicKeyInfo cached in spki, which initialize, setParams and erase reset.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * A DHPublicKey represents an X.509 encapsulated PublicKey for the
 * Diffie-Hellman key exchange algorithm.  
 */
public class DHPublicKey extends DHKey implements PublicKey {
    private static final ASN1ObjectID algOID = AlgID.dh.getOID();
    private BigInteger y;  // public key
    private ASN1Sequence spki; // cached version

    public DHPublicKey() {
    }

    public DHPublicKey(BigInteger y, DHParams params) {
        super(params);
        this.y = y;
    }

    public DHPublicKey(InputStream is) throws IOException {
        super(is);
    }

    public void initialize(AlgorithmIdentifier algID, ASN1Object contents)
        throws AlgorithmIdentifierException, InvalidInputException {
        if (!algOID.equals(algID.getOID()))
            throw new AlgorithmIdentifierException("Wrong algorithm identifier" +
		    " for Diffier-Hellman key.");
        try {
            // Absent parameters leave the current params unchanged, and a plain sequence is
            // re-read through DHParams(InputStream). A parameter object of any other type becomes
            // AlgorithmIdentifierException.
            ASN1Object p = algID.getParameters();
            if (p != null) {
                if (p instanceof DHParams)
                    this.params = (DHParams) p;
                else
                    this.params = new DHParams (Utils.toStream((ASN1Sequence)p));
            }
        }
        catch (IOException ex) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        }
        catch (ClassCastException ex) {
            throw new AlgorithmIdentifierException("Invalid DH parameters.");
        }
        try {
            // Only an ASN1Integer is accepted as contents; other types give InvalidInputException.
            this.y = ((ASN1Integer) contents).getValue();
        }
        catch (ClassCastException ex) {
            throw new InvalidInputException("Contents invalid.");
        }
        spki = null;
    }
    
    public AlgorithmIdentifier getAlgID() {
        return new AlgorithmIdentifier(algOID, params);
    }

    public ASN1Object getContents() {
        return new ASN1Integer(y);
    }

    public String getFormat() {
        return "X.509";
    }

    public void erase() {
        params = null;
        y = null;
        spki = null;
    }

    /**
     * The cached encoding and the parameters are copied by a write-and-parse round trip, and y is
     * rebuilt from its bytes. A stream failure during copying becomes StreamableOutputException.
     */
    public Object clone() {
        DHPublicKey k = new DHPublicKey();
        try {
            if (spki != null) {
                k.spki = new ASN1Sequence(Utils.toStream(spki));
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
        if (y != null) {
            k.y = new BigInteger(y.toByteArray());
        }
        return k;
    }

    public void setParams(DHParams params) {
	// p, q and g must all be non-null, while j and the seed are optional. Accepting new params
	// resets spki so the next output uses them.
	if (params.getP() != null
	    && params.getQ() != null
	    && params.getG() != null) {
            this.params = params;
            spki = null;
        }
        else {
            throw new IllegalArgumentException("Missing P or Q or G in the params");
        }
    }

    public BigInteger getY() {
        return y;
    }

    public String toString() {
        return "{params = "
	    + params
	    + ", y = "
	    + y
	    + "}";
    } 

    public void input(InputStream is) throws IOException {
        // There is no version element. Element 0 must be the AlgorithmIdentifier SEQUENCE and
        // element 1 a BIT STRING whose bytes are decoded as an ASN.1 object. A wrong element type
        // is reported as InvalidInputException.
        ASN1Sequence s = new ASN1Sequence(is);
        try {
            AlgorithmIdentifier algID 
                = new AlgorithmIdentifier((ASN1Sequence) s.elementAt(0));
            ASN1Object contents = ASN1Utils.inputASN1Object(
                    ((ASN1BitString) s.elementAt(1)).getValue());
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
        // Built on first use and reused until initialize, setParams or erase resets it.
        if (spki == null) {
            spki = CryptoUtils.subjectPublicKeyInfo(this);
        }
        return spki;
    }

    public void output(OutputStream os) throws IOException {
        toASN1Sequence().output(os);
    }

    public int length() {
        return toASN1Sequence().length();
    }

}
