/*
 * Represents an RC2-CBC algorithm identifier whose parameters carry an effective key length and an
 * IV, and converts between those two values and their ASN.1 form. Building from values encodes
 * them once through makeParameters and hands the result to AlgorithmIdentifier. Building from an
 * OID and parameters, or from a stream via input, goes the other way through decodeParameters,
 * which fills the iv and effectiveKeyLength fields. Lengths below 256 are written as a version
 * byte from EKL_TO_VERSION_MAP, lengths from 256 to 1024 are written as themselves, and 0 or 32
 * leave out the version and write only the IV or a null.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;

public class RC2AlgorithmIdentifier extends AlgorithmIdentifier
{
    /**
     * Indexed by effective key length 0 to 255, and each entry is the version number written in
     * its place; makeParameters reads it forward by index, and decodeParameters searches it for a
     * value to recover the index.
     */
    private static final byte[] EKL_TO_VERSION_MAP =
    {
  (byte) 189, (byte)  86, (byte) 234, (byte) 242,
  (byte) 162, (byte) 241, (byte) 172, (byte)  42,
  (byte) 176, (byte) 147, (byte) 209, (byte) 156,
  (byte)  27, (byte)  51, (byte) 253, (byte) 208,
  (byte)  48, (byte)   4, (byte) 182, (byte) 220,
  (byte) 125, (byte) 223, (byte)  50, (byte)  75,
  (byte) 247, (byte) 203, (byte)  69, (byte) 155,
  (byte)  49, (byte) 187, (byte)  33, (byte)  90,
  (byte)  65, (byte) 159, (byte) 225, (byte) 217,
  (byte)  74, (byte)  77, (byte) 158, (byte) 218,
  (byte) 160, (byte) 104, (byte)  44, (byte) 195,
  (byte)  39, (byte)  95, (byte) 128, (byte)  54,
  (byte)  62, (byte) 238, (byte) 251, (byte) 149,
  (byte)  26, (byte) 254, (byte) 206, (byte) 168,
  (byte)  52, (byte) 169, (byte)  19, (byte) 240,
  (byte) 166, (byte)  63, (byte) 216, (byte)  12,
  (byte) 120, (byte)  36, (byte) 175, (byte)  35,
  (byte)  82, (byte) 193, (byte) 103, (byte)  23,
  (byte) 245, (byte) 102, (byte) 144, (byte) 231,
  (byte) 232, (byte)   7, (byte) 184, (byte)  96,
  (byte)  72, (byte) 230, (byte)  30, (byte)  83,
  (byte) 243, (byte) 146, (byte) 164, (byte) 114,
  (byte) 140, (byte)   8, (byte)  21, (byte) 110,
  (byte) 134, (byte)   0, (byte) 132, (byte) 250,
  (byte) 244, (byte) 127, (byte) 138, (byte)  66,
  (byte)  25, (byte) 246, (byte) 219, (byte) 205,
  (byte)  20, (byte) 141, (byte)  80, (byte)  18,
  (byte) 186, (byte)  60, (byte)   6, (byte)  78,
  (byte) 236, (byte) 179, (byte)  53, (byte)  17,
  (byte) 161, (byte) 136, (byte) 142, (byte)  43,
  (byte) 148, (byte) 153, (byte) 183, (byte) 113,
  (byte) 116, (byte) 211, (byte) 228, (byte) 191,
  (byte)  58, (byte) 222, (byte) 150, (byte)  14,
  (byte) 188, (byte)  10, (byte) 237, (byte) 119,
  (byte) 252, (byte)  55, (byte) 107, (byte)   3,
  (byte) 121, (byte) 137, (byte)  98, (byte) 198,
  (byte) 215, (byte) 192, (byte) 210, (byte) 124,
  (byte) 106, (byte) 139, (byte)  34, (byte) 163,
  (byte)  91, (byte)   5, (byte)  93, (byte)   2,
  (byte) 117, (byte) 213, (byte)  97, (byte) 227,
  (byte)  24, (byte) 143, (byte)  85, (byte)  81,
  (byte) 173, (byte)  31, (byte)  11, (byte)  94,
  (byte) 133, (byte) 229, (byte) 194, (byte)  87,
  (byte)  99, (byte) 202, (byte)  61, (byte) 108,
  (byte) 180, (byte) 197, (byte) 204, (byte) 112,
  (byte) 178, (byte) 145, (byte)  89, (byte)  13,
  (byte)  71, (byte)  32, (byte) 200, (byte)  79,
  (byte)  88, (byte) 224, (byte)   1, (byte) 226,
  (byte)  22, (byte)  56, (byte) 196, (byte) 111,
  (byte)  59, (byte)  15, (byte) 101, (byte)  70,
  (byte) 190, (byte) 126, (byte)  45, (byte) 123,
  (byte) 130, (byte) 249, (byte)  64, (byte) 181,
  (byte)  29, (byte) 115, (byte) 248, (byte) 235,
  (byte)  38, (byte) 199, (byte) 135, (byte) 151,
  (byte)  37, (byte)  84, (byte) 177, (byte)  40,
  (byte)  170, (byte) 152, (byte) 157, (byte) 165,
  (byte) 100, (byte) 109, (byte) 122, (byte) 212,
  (byte)  16, (byte) 129, (byte)  68, (byte) 239,
  (byte)  73, (byte) 214, (byte) 174, (byte)  46,
  (byte) 221, (byte) 118, (byte)  92, (byte)  47,
  (byte) 167, (byte)  28, (byte) 201, (byte)   9,
  (byte) 105, (byte) 154, (byte) 131, (byte) 207,
  (byte)  41, (byte)  57, (byte) 185, (byte) 233,
  (byte)  76, (byte) 255, (byte)  67, (byte) 171
    };

    /**
     * Every instance passes this OID to the superclass, whatever OID a caller supplies.
     */
    private static final ASN1ObjectID defaultOID =
        AlgID.RC2_CBC.getOID();

    /**
     * Null when the parameters carry no IV; getIV returns this same array, not a copy.
     */
    private byte[] iv;
    /**
     * Holds 0 when the parameters are a bare null or octet string, as well as when 0 was given.
     */
    private int effectiveKeyLength;

    public RC2AlgorithmIdentifier(int effectiveKeyLength)
    {
        // Delegates with no IV, so the parameters become a null for 0 or 32 and otherwise a
        // sequence ending in a null.
        this(null, effectiveKeyLength);
    }

    public RC2AlgorithmIdentifier(ASN1ObjectID oid, ASN1Object params)
        throws AlgorithmIdentifierException
    {
        // The superclass is built with the fixed OID before the supplied one is checked, and the
        // check then rejects any other OID.
        super(defaultOID, params);
        if (!oid.equals(defaultOID))
            throw new AlgorithmIdentifierException
                ("Unacceptable OID for RC2ALgorithmIdentifier: " +
                 oid.toString());
        // Fills iv and effectiveKeyLength from the stored parameters; a malformed sequence ends
        // construction with an AlgorithmIdentifierException.
        decodeParameters();
    }

    public RC2AlgorithmIdentifier(InputStream is) throws IOException
    {
        // Reads the encoding and decodes its parameters, so decoding failures reach the caller as
        // IOException.
        input(is);
    }

    public RC2AlgorithmIdentifier(byte[] iv, int effectiveKeyLength)
    {
        // Parameters are encoded once here, while the fields below keep the raw values that the
        // getters return; lengths outside 0 to 1024 make makeParameters throw
        // IllegalArgumentException.
        super(defaultOID, makeParameters(iv, effectiveKeyLength));
        this.iv = iv;
        this.effectiveKeyLength = effectiveKeyLength;
    }

    public Object clone()
    {
        // Copies the IV so the clone does not share the array, then rebuilds through the value
        // constructor, which encodes the parameters again.
        byte[] newIV = null;
        if (iv != null)
            newIV = (byte[]) iv.clone();
        return new RC2AlgorithmIdentifier(newIV, effectiveKeyLength);
    }

    private void decodeParameters() throws AlgorithmIdentifierException
    {
        ASN1Object params = getParameters();
        // Absent parameters and an ASN.1 null both mean no IV and no stated length.
        if (params == null || params instanceof ASN1Null)
        {
            effectiveKeyLength = 0;
            iv = null;
        }
        else if (params instanceof ASN1OctetString)
        {
            effectiveKeyLength = 0;
            iv = ((ASN1OctetString) params).getValue();
        }
        else if (params instanceof ASN1Sequence)
            try
            {
                final ASN1Sequence sequence = (ASN1Sequence) params;
                int rc2ParameterVersion =
                    ((ASN1Integer) sequence.elementAt(0)).intValue();
                // Maps a negative integer into 0 to 255 by its low byte, so -1 becomes 255, which
                // then goes through the table search.
                if (rc2ParameterVersion < 0) rc2ParameterVersion &= 0xFF;
                // A value such as 300 is taken as the effective key length itself; 256 matches
                // this branch first, so it never reaches the table search.
                if (rc2ParameterVersion >= 256 && rc2ParameterVersion <= 1024)
                    effectiveKeyLength = rc2ParameterVersion;
                else if (rc2ParameterVersion >= 0 && rc2ParameterVersion <= 256)
                {
                    int i;
                    // Linear scan for the first entry whose unsigned value equals the version, and
                    // the matching index becomes the effective key length.
                    for (i = 0; i < 256 &&
                         ((int) EKL_TO_VERSION_MAP[i] & 0xFF) !=
                         rc2ParameterVersion; i++);
                    // No entry matched in any of the 256 slots.
                    if (i >= 256)
                        throw new AlgorithmIdentifierException
                            ("Unknown RC2 parameter version: " +
                             rc2ParameterVersion);
                    effectiveKeyLength = i;
                }
                else throw new AlgorithmIdentifierException
                    ("Unknown RC2 parameter version: " + rc2ParameterVersion);
                // For the second element, an octet string gives the IV, a null or missing element
                // gives none, and any other type leaves iv as it was.
                if (sequence.elementAt(1) instanceof ASN1OctetString)
                    iv = ((ASN1OctetString) sequence.elementAt(1)).getValue();
                else if (sequence.elementAt(1) instanceof ASN1Null ||
                         sequence.elementAt(1) == null)
                    iv = null;
            }
            catch (ClassCastException ex)
            {
                // A first element that is not an ASN1Integer ends up here and is rethrown as the
                // checked exception.
                throw new AlgorithmIdentifierException(ex.toString());
            }
            catch (ArrayIndexOutOfBoundsException ex)
            {
                // An index error from elementAt is reported the same way.
                throw new AlgorithmIdentifierException(ex.toString());
            }
    }

    public int getEffectiveKeyLength()
    {
        return effectiveKeyLength;
    }

    public byte[] getIV()
    {
        return iv;
    }

    public void input(InputStream is) throws IOException
    {
        // The superclass reads the OID and parameters first, because decoding needs the parameters
        // in place.
        super.input(is);
        try
        {
            decodeParameters();
        }
        catch (AlgorithmIdentifierException ex)
        {
            // Converts to IOException so this method keeps the stream-reading signature.
            throw new IOException(ex.toString());
        }
    }

    private static ASN1Object makeParameters(byte[] iv, int effectiveKeyLength)
    {
        // Both 0 and 32 leave out the version, and decodeParameters reads either form back as 0,
        // so a length of 32 comes back as 0.
        if (effectiveKeyLength == 32 || effectiveKeyLength == 0)
            if (iv == null)
                return new ASN1Null();
            else
                return new ASN1OctetString(iv);
        else
        {
            ASN1Sequence params = new ASN1Sequence();
            // Below 256 the version is the table entry at that index, taken unsigned; from 256 to
            // 1024 the length itself is written, so 512 gives the integer 512.
            if (effectiveKeyLength >= 0 && effectiveKeyLength < 256)
                params.addElement
                    (new ASN1Integer
                     ((int) EKL_TO_VERSION_MAP[effectiveKeyLength] & 0xFF));
            else if (effectiveKeyLength >= 256 && effectiveKeyLength <= 1024)
                params.addElement(new ASN1Integer(effectiveKeyLength));
            else
                throw new IllegalArgumentException
                    ("Invalid RC2 effective key length: " + effectiveKeyLength);
            // The sequence always has two elements: the version, then either the IV or a null.
            if (iv == null)
                params.addElement(new ASN1Null());
            else
                params.addElement(new ASN1OctetString(iv));
            return params;
        }
    }
}
