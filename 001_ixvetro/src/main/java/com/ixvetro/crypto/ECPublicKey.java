/*
 * Holds an elliptic curve public point Q with its curve parameters, and converts it to and from an
 * X.509 SubjectPublicKeyInfo-style DER structure. That structure is a sequence of an algorithm
 * identifier carrying the parameters and a bit string wrapping a DER octet string of the point's
 * bytes. Parsing runs input, then initialize, which decodes the point on the curve from params and
 * then calls reset. Encoding runs subjectPublicKeyInfo, then getContents, and the result is cached
 * in spkiBytes keyed on paramsEncoding. Export is never restricted, and most methods require the
 * FIPS module's ready state.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.ECPoint;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class representing an elliptic curve public key.
 * 
 * @see ECCurve
 */
public class ECPublicKey extends ECKey 
    implements PublicKey
{    
    /**
     * The public point; when built through the ECParams constructor, its curve must match params.
     */
    private ECPoint Q;

    /**
     * Cached DER from subjectPublicKeyInfo for the mode in paramsEncoding; cleared by reset.
     */
    private byte[] spkiBytes;
    
    /**
     * The basic constructor.
     */
    public ECPublicKey()
    {
        super();
    }

    /**
     * Constructor using an ECPoint and an ASN.1 object identifier.
     */
    public ECPublicKey(ECPoint Q, ASN1ObjectID paramsOID)
    {
        super(paramsOID);
        this.Q = Q;
    }

    /**
     * Constructor using an ECPoint and a <code>ECParams</code> object.
     *
     * @exception IllegalArgumentException if the <code>ECPoint</code>
     * and the <code>ECParams</code> object are on different curves.
     */
    public ECPublicKey(ECPoint Q, ECParams params)
    {
        super(params);

        // Rejects a point whose curve differs from the one in params.
        if (!Q.getCurve().equals(params.getCurve())) {
            throw new IllegalArgumentException("Q and params on different curves");
        }
        
        this.Q = Q;
    }

    public ECPublicKey(InputStream is) 
        throws IOException
    {
        super(is);
    }
    
    /**
     * Return a clone of the ECPublicKey.
     */
    public Object clone()
    {
        FIPS_140_2.assertReadyState();
        
        // Parameters are copied through their streamed form, and Q is rebuilt from its byte
        // encoding on the curve from params, so the clone owns separate objects.
        ECPublicKey k = new ECPublicKey();
        try {
            if (paramsOID != null) {
                k.paramsOID = new ASN1ObjectID(
                        Utils.toStream(paramsOID));
            }
            if (params != null) {
                k.params = new ECParams(
                        Utils.toStream(params));
            }
        } catch (IOException e) {
            throw new StreamableOutputException(
                    "Error writing key EC parameters to stream");
        }
        if (Q != null) {
            k.Q = params.getCurve().createECPoint(Q.toByteArray());
        }
        
        return k;
    }

    /**
     * Erase the key.
     */
    public void erase()
    {
        params = null;
        // Only references and the cached encoding are dropped; the point data is not overwritten.
        Q = null;

        reset();
    }

    // interface PublicKey
    public AlgorithmIdentifier getAlgID()
    {
        FIPS_140_2.assertReadyState();
        return new AlgorithmIdentifier(AlgID.ecKey.getOID(), params);
    }

    public boolean getAllowExport()
    {
        // Public keys are always exportable, so no export check guards the encoding methods here.
        return true;
    }

    public ASN1Object getContents()
    {
        FIPS_140_2.assertReadyState();
        
        // The point bytes become an OCTET STRING, which subjectPublicKeyInfo then DER-encodes
        // inside the bit string.
        return new ASN1OctetString(Q.toByteArray());
    }
    
    /**
     * Return the ECPublicKey in encoded form.
     * 
     * @return the encoded bytes.
     */
    public byte[] getEncoded()
    {
        // Uses the stored mode, so once the encoding is built the array comes from the cache.
        return subjectPublicKeyInfo(paramsEncoding);
    }
    
    public String getFormat() 
    {
        return "X.509";
    }

    public ECPoint getQ()
    {
        FIPS_140_2.assertReadyState();
        
        return Q;
    }

    public void initialize(AlgorithmIdentifier algID, ASN1Object contents) 
        throws AlgorithmIdentifierException, 
               InvalidInputException
    {
    	FIPS_140_2.assertReadyState();
        
    	if (!AlgID.ecKey.getOID().equals(algID.getOID())) {
    		throw new AlgorithmIdentifierException(
    			"Wrong algorithm identifier for EC key.");
        }
        
        try {
            ASN1Object p = algID.getParameters();
            // A missing or NULL parameters field keeps the current params, which the point
            // decoding below still needs.
            if (p != null && !(p instanceof ASN1Null)) {
                if (p instanceof ASN1ObjectID) {
                    paramsOID = (ASN1ObjectID)p;
                    params = ECParams.getECParams(paramsOID);
                } else if (p instanceof ECParams) {
                    params = (ECParams)p;
                    paramsOID = null;
                } else {
                    // Other sequences are re-parsed as explicit ECParams; anything else fails the
                    // cast and becomes AlgorithmIdentifierException.
                    params = new ECParams(Utils.toStream((ASN1Sequence)p));
                    paramsOID = null;
                }
            }
        } catch (IOException e) {
            throw new AlgorithmIdentifierException("Invalid EC parameters.");
        } catch (ClassCastException e) {
            throw new AlgorithmIdentifierException("Invalid EC parameters.");
        }
        
        try {
            // The octet string holds the point bytes, decoded on the curve taken from params.
            Q = params.getCurve().createECPoint(
                    ((ASN1OctetString)contents).getValue());
        } catch (ClassCastException e) {
            throw new InvalidInputException("Contents invalid.");
        }
        
        reset();
    }

    public void input(InputStream is) 
        throws IOException
    {
        FIPS_140_2.assertReadyState();
        
        // Expects a sequence of an AlgorithmIdentifier and a BIT STRING whose value is itself a
        // DER octet string of the point; there is no version field.
        ASN1Sequence s = new ASN1Sequence(is);
        try {
            AlgorithmIdentifier algID = 
                new AlgorithmIdentifier((ASN1Sequence)s.elementAt(0));
            
            ASN1Object contents = ASN1Utils.inputASN1Object(
                ((ASN1BitString)s.elementAt(1)).getValue());
            
            initialize(algID, contents);
            
        } catch (AlgorithmIdentifierException ex) {
            throw new InvalidInputException(ex.toString());
        } catch (ClassCastException ex) {
            throw new InvalidInputException(ex.toString());
        }
    }

    public int length()
    {
        // Computed from the full encoding under the current mode.
        return getEncoded().length;
    }

    public void output(OutputStream os)
        throws IOException
    {
        // Mode 0 writes the curve parameters explicitly.
        output(os, 0);
    }

    public void output(OutputStream os, int paramsEncoding)
        throws IOException 
    {
        os.write(subjectPublicKeyInfo(paramsEncoding));
    }

    void reset() 
    {
        // Only the cached encoding is dropped; it is rebuilt on next use.
        spkiBytes = null;
    }

    private byte[] subjectPublicKeyInfo(int paramsEncoding) 
    {
        FIPS_140_2.assertReadyState();
        
        // Rebuilds when nothing is cached or the requested mode differs from the cached one, then
        // records the new mode.
        if (spkiBytes == null 
                || this.paramsEncoding != paramsEncoding) {
            ASN1Sequence s = new ASN1Sequence();
            
            // 0: explicit parameters, 1: parameters OID, 2: no parameters
            ASN1Object p = null;
            if (paramsEncoding == 0) {
                p = params.toASN1Sequence();
            } else if (paramsEncoding == 1) {
                if (paramsOID == null) {
                    throw new IllegalArgumentException(
                            "No parameter OID set for the ECParams.");
                } else {
                    p = paramsOID;
                }
            } else if (paramsEncoding != 2) {
                throw new IllegalArgumentException(
                        "Unknown parameters encoding: " + paramsEncoding);
            }
            
            s.addElement(new AlgorithmIdentifier(AlgID.ecKey.getOID(), p));
            s.addElement(new ASN1BitString(Utils.toBytes(getContents())));

            // Set only after encoding succeeds, so an unknown mode leaves the cache and mode as
            // they were.
            this.paramsEncoding = paramsEncoding;
            spkiBytes = Utils.toBytes(s);
        }
        
        return spkiBytes;
    }
    
    public String toString()
    {
        FIPS_140_2.assertReadyState();
        
        return "params = {" + params + "}, Q = " + Q;
    }
}
