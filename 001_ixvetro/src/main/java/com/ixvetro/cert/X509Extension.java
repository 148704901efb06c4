package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
  An X.509 extension.
  
  Also represents an unrecognized extension.

  @see X509ExtensionSet
  */
public class X509Extension implements ASN1Object {

    /**
      id_netscape_ce is the object ID of the Netscape certificate extention. */

    public static final ASN1ObjectID id_netscape_ce = PKIX.id_netscape_ce;

    /**
      id_netscape_ce_type is the object ID of the Netscape certificate type extension. */

    public static final ASN1ObjectID id_netscape_ce_type = PKIX.id_netscape_ce_type;

    /**
      id_set_ce is the object ID of the SET certificate extension. */

    public static final ASN1ObjectID id_set_ce = PKIX.id_set_ce;

    /**
      id_set_ce_type is the object ID of the SET certificate type extension. */

    public static final ASN1ObjectID id_set_ce_type = PKIX.id_set_ce_type;

    /**
     * Cleared whenever the raw value is replaced, so a decoded view of an earlier value is never
     * treated as current.
     */
    protected boolean isDecoded=false;

    private ASN1ObjectID type;
    private boolean critical;
    private byte[] value;

    /**
      Create an empty extension for reading.
      */

    public X509Extension() {}

    /** 
      The type and criticality fields are set. The value field may be set later.

      @param type specifies the extension's type
      @param critical specifies whether a CA/implementation should understand the extension
      */

    protected X509Extension(ASN1ObjectID type) {
        this(type, false);
    }

    protected X509Extension(ASN1ObjectID type, boolean critical) {
        this.type = type;
        this.critical = critical;
    }

    /**
      Create an extension whose value is specified by an array of octets.
      
      @param type ASN.1 encoded object identifier
      @param value extension value as ASN.1 encoded octets
     */

    public X509Extension(ASN1ObjectID type, byte[] value) {
        this(type, false, value);
    }

    /**
      Create an extension whose value is specified by an ASN.1 object.
      
      @param type ASN.1 encoded object identifier
      @param value extension value as an ASN.1 encodable
     */

    public X509Extension(ASN1ObjectID type, ASN1Object value) {
        this(type, false, Utils.toBytes(value));
    }

    /**
      Create an extension whose value is specified by an array of octets.
      
      @param type ASN.1 object identifier
      @param value extension value as ASN.1 encoded octets
      @param critical whether the extension must be recognized by agent
     */

    public X509Extension(ASN1ObjectID type, boolean critical, byte[] value) {
        this.type = type;
        this.critical = critical;
        this.value = value;
    }

    /**
      Create an extension whose value is specified by an ASN.1 object.
      
      @param type ASN.1 object identifier
      @param value extension value as an ASN.1 encodable
      @param critical whether the extension is critical
     */

    public X509Extension(ASN1ObjectID type, boolean critical, ASN1Object value) {
        this(type, critical, Utils.toBytes(value));
    }

    /**
      Create an extension from ASN.1 encoded bytes .
      
      @param is input stream that contains ASN.1 encoding of extension.
     */

    public X509Extension(InputStream is) throws IOException {
        input(is);
    }

    /**
      Create an extension from an ASN.1 sequence containing either a type/value
      pair or a type/critical/value triple.

      @param s sequence contain type and value
      */

    public X509Extension(ASN1Sequence s) throws IOException {
        input(s);
    }

    /**
      Create an extension object from ASN.1 encoding. The exact object type
      returned depends on the type of the extension. X509Extension is returned if
      the type of the input extension is not recognized.

      @param is a stream that contains ASN.1 encoded extension
      @return an extension object decoded from the input stream
      @throws IOException if decoding error occurs
      @see X509ExtensionSet
      */

    public static X509Extension inputInstance(InputStream is) 
            throws IOException {
        //decode the three extension components
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        // Fields are read in encoding order: OID, the optional BOOLEAN, then the OCTET STRING.
        // This matches what outputASN1 writes.
        ASN1ObjectID type = new ASN1ObjectID(sis);
        boolean critical;
        // tag 1 is BOOLEAN: the optional criticality flag
        if (sis.getCurrentTag() == 1)
            critical = ASN1Boolean.inputValue(sis);
        else
            critical = false;
        // Holds the contents of the OCTET STRING, which is the extension's own encoding without
        // the wrapper.
        byte[] value = ASN1OctetString.inputValue(sis);
        sis.terminate();

        //look up type/extension value in OID manager
        String className = OIDManager.getOIDManager().getProperty(type, "extension");
        // No class is registered for this OID under "extension", so a plain X509Extension keeps
        // the raw bytes and the extension still encodes back out unchanged.
        if (className == null) {
            return new X509Extension(type, critical, value);
        }

        //instantiate the found extension class
        X509Extension ext = null;
        try {
	    // The registered class needs an accessible no-arg constructor and must be an
	    // X509Extension. Any reflection failure or wrong type becomes an IOException. The type is
	    // not passed in, so the instance carries whatever type its constructor sets. Criticality
	    // and value go through the setters afterwards.
	    ext = (X509Extension)Class.forName(className).newInstance();
            ext.setCritical(critical);
            ext.setValue(value);
        } catch (IllegalAccessException ex) {
            throw new IOException(ex.toString());
        } catch (InstantiationException ex) {
            throw new IOException(ex.toString());
        } catch (ClassNotFoundException ex) {
            throw new IOException(ex.toString());
        } catch (ClassCastException ex) {
            throw new IOException(ex.toString());
        }

        return ext;
    }

    /**
      Determine if the extension type is recognized.
      
      @return true if the extension is recognized, otherwise false.
     */

    public boolean isRecognized() {
	// True only if some class is registered for the OID. The class of this instance is not
	// checked.
	String className = (String)
            OIDManager.getOIDManager().getProperty(getType(), "extension");
        return className != null;
    }

    public ASN1ObjectID getID() {
        return getType();
    }

    /** 
      Retrieve the extension type.
      
      @return extension type
      */

    public ASN1ObjectID getType() {
        return type;
    }

    /** 
      Retrieve the criticality flag.
      
      @return criticality of extension.
      */

    public boolean getCritical() {
        return critical;
    }

    /**
     * Drops the cached encoding so the next output or length call reflects the new flag.
     */
    protected void setCritical(boolean critical)  {
        this.critical = critical;
        reset();
    }

    /**
      Retrieve the extension value as an octet string.
      
      @return extension value
     */

    public byte[] getValue() {
        return value;
    }

    /**
     * The cached encoding and the decoded state both become stale when the bytes change, so both
     * are cleared.
     */
    protected void setValue(byte[] value) {
        this.value = value;
        reset();
        isDecoded = false;
    }

    /**
      Get the ASN.1 encodable from the extension value..
      
      @return the ASN.1 value of the extension
      */
    
    public ASN1Object getASN1Value() throws IOException {
        // Parses the value bytes again on every call. Throws IOException if they are not a valid
        // ASN.1 encoding.
        return ASN1Utils.inputASN1Object(new UnsyncByteArrayInputStream(value));
    }

    /**
      Write the encoded extension.

      @param os output stream.
      */

    public void output(OutputStream os) throws IOException {
        outputASN1().output(os);
    }

    /**
     * Built lazily on first output or length. Every change to type, critical or value must call
     * reset, or stale bytes are written.
     */
    private ASN1Sequence contents = null;

    private ASN1Sequence outputASN1() {
        if (contents != null)
            return contents;

        ASN1Sequence s = new ASN1Sequence();
        s.addElement(type);
        // Criticality is DEFAULT FALSE in the X.509 Extension syntax, so it is written only when
        // true. Decoding treats an absent flag as false.
        if (critical)
            s.addElement(new ASN1Boolean(critical));
        s.addElement(new ASN1OctetString(value));
        contents = s;
        return contents;
    }

    private void reset() {
        contents = null;
    }

    /** 
      Read an object's octets.
      
      @param is octet input.
      */

    public void input(InputStream is) throws IOException {
        // The cache is cleared first so the next output is rebuilt from the fields read here.
        reset();
        isDecoded = false;

        //decode the three extension components
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        type = new ASN1ObjectID(sis);
        // tag 1 is BOOLEAN: the optional criticality flag
        if (sis.getCurrentTag() == 1)
            critical = ASN1Boolean.inputValue(sis);
        else
            critical = false;
        value = ASN1OctetString.inputValue(sis);
        sis.terminate();
    }

    /** 
      Read an object's octets from a sequence (allows for
      flexible subclassing).
      
      @param s sequence to read from
      */

    public void input(ASN1Sequence s) throws IOException {
        // Re-encodes the sequence and parses it again. Because input(InputStream) is virtual, a
        // subclass that overrides it serves both entry points.
        input(Utils.toStream(s));
    }

    /**
      Retrieve the number of extension bytes required.
      
      @return number of extension bytes required
     */

    public int length() {
        // Length of the whole SEQUENCE encoding, including OID and flag.
        return outputASN1().length();
    }

    public String toString() {
        return ("oid = " + type + ", critical = " + critical + ", value = " + 
                Utils.toHexString(value));
    }
}
