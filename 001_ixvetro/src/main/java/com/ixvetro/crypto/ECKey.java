/*
 * Base for elliptic-curve keys. It holds the domain parameters either as an object identifier
 * resolved through ECParams or as an explicit ECParams object. Subclasses supply encoding, parsing
 * and the reset hook. Both setParams overloads call reset after replacing the parameters. Java
 * serialization goes through the encoded bytes: writeExternal writes the getEncoded output, and
 * readExternal feeds those bytes back into input.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

public abstract class ECKey implements Key, ASN1Object {

    static {
	// Runs once when the class is first loaded, before any key object can be built.
	FIPS_140_2.powerUpSelfTest();
    }

    /**
     * Holds one of the three constants below and starts as USE_PARAMS.
     */
    protected int paramsEncoding = 0;
    public static final int USE_PARAMS = 0;
    public static final int USE_PARAMS_OID = 1;
    public static final int USE_NULL = 2;

    protected ECParams params;
    /**
     * Non-null only when the parameters came from an identifier. Setting an explicit object clears
     * it, so the two fields cannot name different curves.
     */
    protected ASN1ObjectID paramsOID;

    protected ECKey() { }
    protected ECKey(ASN1ObjectID paramsOID) {
        this.paramsOID = paramsOID;
	params = ECParams.getECParams(paramsOID);
    }
    protected ECKey(ECParams params) { this.params = params; }
    protected ECKey(InputStream is) throws IOException { input(is); }

    public abstract Object clone();
    public abstract void erase();
    public String getAlgorithm() {
        return "ECC";
    }
    public abstract boolean getAllowExport();
    public int getBitLength() {
	FIPS_140_2.assertReadyState();
	// Returns 0 when no parameters are set instead of throwing.
	if (params == null) return 0;
        return params.getField().getBitLength();
    }
    public abstract byte[] getEncoded();
    public abstract String getFormat();
    public ECParams getParams() {
	FIPS_140_2.assertReadyState();
	return params;
    }
    public ASN1ObjectID getParamsOID() {
	FIPS_140_2.assertReadyState();
	return paramsOID;
    }

    public abstract void input(InputStream is) throws IOException;
    public abstract int length();
    public abstract void output(OutputStream os) throws IOException;
    public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
	FIPS_140_2.assertReadyState();
        byte[] data;
	try {
	    // A stream element that is not a byte array is reported as InvalidInputException.
	    data = (byte[])is.readObject();
	} catch (ClassCastException ex) {
	    throw new InvalidInputException(ex);
	}
        input(new UnsyncByteArrayInputStream(data));
    }

    abstract void reset();

    public void setParams(ASN1ObjectID paramsOID) {
	FIPS_140_2.assertReadyState();
        this.paramsOID = paramsOID;
        this.params = ECParams.getECParams(paramsOID);
	reset();
    }
    public void setParams(ECParams params) {
	FIPS_140_2.assertReadyState();
        this.paramsOID = null;
        this.params = params;
	reset();
    }

    public void writeExternal(ObjectOutput os) throws IOException {
        os.writeObject(getEncoded());
    }
}
