/*
 * Holds an elliptic curve private scalar d with its curve parameters, and converts it to and from
 * a PKCS#8-style DER structure. That structure is a sequence of version 0, an algorithm identifier
 * carrying the parameters, and an octet string wrapping the DER integer d. Parsing runs input,
 * then initialize, then reset. Encoding runs privateKeyInfo, then getContentsInternal, and the
 * results are cached in pkiBytes and keyContents until reset or erase clears them. Public routes
 * that hand out d or its encoding first pass assertAllowExport, and most methods require the FIPS
 * module to be in its ready state.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.fips.KeyExportException;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Class representing an elliptic curve private key.
 *
 * @see ECCurve
 */
public class ECPrivateKey extends ECKey 
    implements PrivateKey
{
    /**
     * The private scalar; when set through the ECParams constructors it lies in 1..n-1, where n is
     * the curve order.
     */
    private BigInt d;

    /**
     * Per-key export switch; export also needs the module-wide FIPS flag, as checked in
     * assertAllowExport.
     */
    private boolean allowExport = true;

    /**
     * Cached DER of the whole structure, built for the mode recorded in paramsEncoding; zeroed and
     * dropped by eraseCache.
     */
    private byte[] pkiBytes;
    /**
     * Cached ASN1Integer of d that privateKeyInfo reuses; erased together with pkiBytes.
     */
    private ASN1Integer keyContents;
    
    /**
     * The base constructor.
     */
    public ECPrivateKey()
    {
        super();
    }

    /**
     * Constructor using an ASN.1 object identifier.
     */
    ECPrivateKey(BigInt d, ASN1ObjectID paramsOID) 
    {
        super(paramsOID);
        this.d = d;
    }

    /**
     * Constructor using a <code>ECParams</code> object.
     */
    ECPrivateKey(BigInt d, ECParams params) 
    {
        super(params);
        
        BigInt n = params.getOrderInternal();
        // Accepts d only when 1 <= d < n: with n = 11, d = 0 and d = 11 throw, while d = 10 is
        // kept.
        if (d.compareTo(ECC.ONE) >= 0 
                && d.compareTo(n) < 0) {
            this.d = d;
        } else {
            throw new IllegalArgumentException("Invalid private key value");
        }
    }

    public ECPrivateKey(InputStream is) 
        throws IOException
    {
        super(is);
    }

    public ECPrivateKey(BigInteger d, ASN1ObjectID paramsOID) 
    {
        // The BigInteger entry points convert to the internal BigInt and delegate, so the same
        // constructor logic applies.
        this(BigInt.getInstance(d), paramsOID);
    }

    public ECPrivateKey(BigInteger d, ECParams params) 
    {
        this(BigInt.getInstance(d), params);
    }

    private void assertAllowExport() 
    {
        // Both the key's own flag and the FIPS setting must be true; if either is false,
        // KeyExportException is thrown.
        if (!getAllowExport() 
                || !FIPS_140_2.getAllowKeyExport()) {
            throw new KeyExportException("Plaintext key export not allowed");
        }
    }
    
    /**
     * Return a clone of the ECPrivateKey.
     */
    public Object clone()
    {
        FIPS_140_2.assertReadyState();
        
        ECPrivateKey k = new ECPrivateKey();
        // Parameters are deep-copied by writing them out and parsing the bytes back, so the clone
        // shares no ASN.1 objects with this key; cached encodings are not copied and get rebuilt
        // on demand.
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
        if (d != null) {
            // d goes into a fresh BigInt, and allowExport is carried over so the clone keeps the
            // same export permission.
            k.d = BigInt.getInstance(d);
        }
        k.allowExport = allowExport;

        return k;
    }

    /**
     * Erase the key.
     */
    public void erase()
    {
        params = null;
        // d is wiped in place before its reference is dropped; eraseCache then zeroes the cached
        // encodings that also contain it.
        if (d != null) {
            d.erase();
            d = null;
        }
        eraseCache();
    }

    private void eraseCache()
    {
        if (pkiBytes != null) {
            Utils.setArray(pkiBytes, (byte)0);
            pkiBytes = null;
        }
        if (keyContents != null) {
            keyContents.erase();
            keyContents = null;
        }
    }
        
    // interface PrivateKey
    public AlgorithmIdentifier getAlgID()
    {
        FIPS_140_2.assertReadyState();
        
        return new AlgorithmIdentifier(AlgID.ecKey.getOID(), params);
    }

    public boolean getAllowExport()
    {
        return allowExport;
    }
    
    public ASN1Object getContents()
    {
        // Export rights are checked and a fresh ASN1Integer is built, so callers never receive the
        // cached keyContents object.
        assertAllowExport();
        FIPS_140_2.assertReadyState();
        
        return new ASN1Integer(d);
    }
    
    ASN1Object getContentsInternal()
    {
        FIPS_140_2.assertReadyState();
        
        // Built once and reused by privateKeyInfo; there is no export check because it only feeds
        // the internal encoding.
        if (keyContents == null) {
            keyContents = new ASN1Integer(d);
        }
        return keyContents;
    }
    
    public BigInteger getD()
    {
        assertAllowExport();
        // Copies d through its byte form, so the caller gets an independent BigInteger.
        return new BigInteger(getDInternal().toByteArray());
    }

    BigInt getDInternal()
    {
        FIPS_140_2.assertReadyState();

        return d;
    }
    
    /**
     * Return the ECPrivateKey in encoded form.
     * 
     * @return the encoded bytes.
     */
    public byte[] getEncoded()
    {
        assertAllowExport();
        // Returns a copy, so callers cannot alter the cached pkiBytes.
        return (byte [])getEncodedInternal().clone();
    }

    byte[] getEncodedInternal()
    {
        // Uses the stored paramsEncoding, so it reuses the mode the cache was last built with.
        return privateKeyInfo(paramsEncoding);
    }

    public String getFormat() 
    {
        return "PKCS#8";
    }

    public void initialize(
        AlgorithmIdentifier algID, 
        ASN1Object contents) 
        throws AlgorithmIdentifierException, 
               InvalidInputException
    {
        FIPS_140_2.assertReadyState();
        
        if (!AlgID.ecKey.getOID().equals(algID.getOID())) {
            throw new AlgorithmIdentifierException(
                "Wrong algorithm identifier for EC key");
        }
        
        try {
            ASN1Object p = algID.getParameters();
            // A missing or NULL parameters field leaves the current params and paramsOID
            // unchanged.
            if (p != null && !(p instanceof ASN1Null)) {
                if (p instanceof ASN1ObjectID) {
                    paramsOID = (ASN1ObjectID)p;
                    // A named curve keeps its OID, so encoding mode 1 can later write it back.
                    params = ECParams.getECParams(paramsOID);
                } else if (p instanceof ECParams) {
                    params = (ECParams)p;
                    paramsOID = null;
                } else {
                    // Any other parameters must be a sequence, which is re-parsed as ECParams; a
                    // non-sequence raises ClassCastException, reported as
                    // AlgorithmIdentifierException.
                    params = new ECParams(Utils.toStream((ASN1Sequence)p));
                    paramsOID = null;
                }
            }
        } catch (IOException e) {
            throw new AlgorithmIdentifierException(
                "Invalid EC parameters.");
        } catch (ClassCastException e) {
            throw new AlgorithmIdentifierException(
                "Invalid EC parameters.");
        }
        
        try {
            d = ((ASN1Integer)contents).getBigIntValue();
        } catch (ClassCastException e) {
            throw new InvalidInputException(
                "Contents invalid.");
        }
        
        // Clears the cached encodings, so later output reflects the new key.
        reset();
    }

    public void input(InputStream is) 
        throws IOException
    {
        FIPS_140_2.assertReadyState();
        
        try {
            // Expects a sequence of INTEGER version 0, an AlgorithmIdentifier, and an OCTET STRING
            // holding the DER-encoded INTEGER d.
            ASN1Sequence s = new ASN1Sequence(is);
            ASN1Integer version = (ASN1Integer)s.elementAt(0);
            if (!version.equals(0)) {
                throw new VersionException(version.getValue(), 0);
            }
                        
            AlgorithmIdentifier algID = 
                new AlgorithmIdentifier((ASN1Sequence)s.elementAt(1));
            
            ASN1Object contents = ASN1Utils.inputASN1Object(
                ((ASN1OctetString)s.elementAt(2)).getValue());
            
            // Once initialize has read d, the parsed integer is erased.
            initialize(algID, contents);
            ((ASN1Integer)contents).erase();
            
        } catch (AlgorithmIdentifierException ex) {
            throw new InvalidInputException(ex.toString());
        } catch (ClassCastException ex) {
            // Wrong element types surface as ClassCastException and are reported as
            // InvalidInputException.
            throw new InvalidInputException(ex.toString());
        }
    }

    public int length()
    {
        // Length of the encoding under the current mode; no export check is made here.
        return getEncodedInternal().length;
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
        assertAllowExport();
        os.write(privateKeyInfo(paramsEncoding));
    }

    private byte[] privateKeyInfo(int paramsEncoding) 
    {
        FIPS_140_2.assertReadyState();
        
        // Rebuilds when nothing is cached or the requested mode differs from the cached one: after
        // an encoding in mode 1, output(os) asks for mode 0, rebuilds, and records 0.
        if (pkiBytes == null 
                || this.paramsEncoding != paramsEncoding) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(new ASN1Integer(0L));
            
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
            
            // With mode 2, p stays null, so the identifier carries no parameters.
            s.addElement(new AlgorithmIdentifier(AlgID.ecKey.getOID(), p));
            s.addElement(new ASN1OctetString(Utils.toBytes(getContentsInternal())));
            
            // The mode is recorded only after encoding succeeds, so a thrown
            // IllegalArgumentException leaves the old cache and mode intact.
            this.paramsEncoding = paramsEncoding;
            pkiBytes = Utils.toBytes(s);
        }
        
        return pkiBytes;
    }

    void reset() 
    {
        // Only the cached encodings are cleared; d and params stay.
        eraseCache();
    }

    public void setAllowExport(boolean value)
    {
        this.allowExport = value;
    }
    
    public String toString()
    {
        FIPS_140_2.assertReadyState();
        
        // Shows only params and the bit length, never d.
        StringBuffer sb = new StringBuffer();
        sb.append('{');
        sb.append("params=");
        sb.append(String.valueOf(params));
        sb.append(", ");
        sb.append("bitLength=");
        sb.append(getBitLength());
        sb.append('}');

        return sb.toString();
    }
}
