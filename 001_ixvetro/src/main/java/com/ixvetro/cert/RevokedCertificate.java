package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
*  Represents an X.509 revoked certificate.
*/
public class RevokedCertificate implements ASN1Object {

    /**
     * The fields are encoded in this order: serial number, revocation date, then the optional
     * extensions. input() reads them back in the same order.
     */
    private BigInteger serialNo;
    private java.util.Date revocationDate;
    private X509ExtensionSet extensions = null;
    
    
    /**
    *  Constructs a RevokedCertificate with the given serial number and
    *  revocation date.
    *
    *  @param sn     Serial number of certificate to be revoked
    *  @param rd     Revocation date
    */
    public RevokedCertificate(
    BigInteger sn, java.util.Date rd) {
        serialNo = sn;
        revocationDate = rd;
    }
    
    
    /**
    *  Constructs a RevokedCertificate with the given serial number,
    *  revocation date, and extensions.
    *
    *  @param sn     Serial number of certificate to be revoked
    *  @param rd     Revocation date
    *  @param exts   Extensions for this revocation
    */
    public RevokedCertificate(
    BigInteger sn, java.util.Date rd, X509ExtensionSet exts) {
        this(sn, rd);
        // An empty set counts as no extensions. getExtensionSet() then returns null, and the
        // encoding leaves the field out.
        if (exts != null && exts.size() > 0) {
            extensions = exts;
        }
    }
    

    /**
    *  Constructs a RevokedCertificate with the given serial number,
    *  revocation date, and extensions.
    *
    *  @param sn     serial number of certificate to be revoked
    *  @param rd     revocation date
    *  @param exts   Vector of X509Extensions applying to this revocation
    */
    public RevokedCertificate(
    BigInteger sn, java.util.Date rd, Vector exts) {
        this(sn, rd);
        if (exts != null && exts.size() > 0) {
            extensions = new X509ExtensionSet(exts);
        }
    }
    

	/**
	 * Constructs a <code>RevokedCertificate</code> by reading its contents
	 * from an <code>InputStream</code>
	 */
	public RevokedCertificate(InputStream is) throws IOException{
		// Same as calling input() on an existing object: any cached encoding is dropped before
		// reading.
		input(is);
	}


    /**
    *  Returns the X.509 serial number of the revoked certificate.
    *  @return serial number of the revoked certificate
    */
    public BigInteger getSerialNo() {
        return serialNo;
    }
    

    /**
    *  Returns the revocation date of the revoked certificate.
    *  @return revocation date of the revoked certificate
    */
    public Date getRevocationDate() {
        return revocationDate;
    }

    
    /**
    *  Add an extension to the revocation.
    *  @param ext extension to add to the revocation
    */
    public void addExtension(X509Extension ext) {
        if (extensions == null) {
            // Created on the first extension added, so a revocation with no extensions keeps a
            // null set.
            extensions = new X509ExtensionSet();
        }
        extensions.addExtension(ext);
        reset();
    }
    
    
    /**
    *  Returns the <code>X509ExtensionSet</code> of this 
    *  <code>RevokedCertificate</code>.  
    *  If this <code>RevokedCertificate</code> has no
    *  X509 extensions, null is returned.
    *  @return Extensions of this revoked certificate
    */
    public X509ExtensionSet getExtensionSet() {
        return extensions;
    }


    /**
    *  Returns a <code>Vector</code> of the <code>X509Extension</code>s of this 
    *  <code>RevokedCertificate</code>.  
    *  If this <code>RevokedCertificate</code> has no
    *  X509 extensions, null is returned.
    *  @return Extensions of this revoked certificate
    */
    public Vector getExtensions() {
        return (extensions != null) ? extensions.getExtensions() : null;
    }
    
    
    /**
    *  Return <code>Enumeration</code> of the <code>ASN1ObjectID</code>s 
    *  of the extension types that appear in this certificate.  
    *  If no extensions are present the return value is null.
    *  @return <code>Enumeration</code> of <code>ASN1ObjectID</code>s that 
    *          identify the extension types that appear in this 
    *          <code>Certificate</code>
    *  @see ASN1ObjectID
    *  @see Certificate#getExtension(ASN1ObjectID)
    */
    public Enumeration extensionTypes() {
        return (extensions != null) ? extensions.types() : null;
    }

    
    /**
    *  Get the <code>X509Extension</code> corresponding to the 
    *  <code>ASN1ObjectID</code> specified.
    *  @param type Type of the desired <code>Extension</code>
    *  @return X509Extension of the specified type, null if none
    *  @see ASN1ObjectID
    *  @see Certificate#extensionTypes()
    */
    public X509Extension getExtension(ASN1ObjectID type) {
        return (extensions != null) ? extensions.getExtension(type) : null;
    }
    

    /**
    *  Return the <code>RevokedCertificate</code> as a
    *  <code>String</code> for diagnostic purposes.
    *  @return <code>RevokedCertificate</code> as human readable
    *          <code>String</code>.
    */
    public String toString() {
        String s = "serialNo = " + serialNo
            + ", revocationDate = " + revocationDate;
        if (extensions != null && extensions.size() > 0) {
            s = s + ", extensions = " + extensions;
        }
        return s;
    }


	/**
	 * Extensions are optional, so they are read only if the sequence still has data after the
	 * date. Otherwise they are set to null.
	 */
	public void input(InputStream is) throws IOException{
		// Drops the cached encoding so that output() and length() reflect what is read here.
		reset();
		ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
		
		serialNo = new ASN1Integer(sis).getValue();
		revocationDate = new ASN1Date(sis).getValue();
		if (sis.hasMoreData()) {
			extensions = new X509ExtensionSet(sis);
		} else {
			extensions = null;
		}
		sis.terminate();
	}

	/**
	 * Cached encoding, built on first use by output() or length(). Only input() and addExtension() clear it.
	 */
	private ASN1Sequence seq = null;

	private void reset() {
		seq = null;
	}

	private ASN1Sequence toASN1Sequence() {
		if (seq == null) {
			ASN1Sequence s = new ASN1Sequence();
			s.addElement(new ASN1Integer(getSerialNo()));
			s.addElement(new ASN1Date(getRevocationDate()));
			// Leaves the extensions out when absent or empty, which matches input() treating them
			// as optional.
			if (extensions != null && extensions.size() > 0) {
				s.addElement(extensions);
			}
			seq = s;
		}
		return seq;
	}

	public void output(OutputStream os) throws IOException {
		toASN1Sequence().output(os);
	}

	/**
	 * Uses the same cached sequence as output(), so the length always matches the bytes written.
	 */
	public int length() {
		return toASN1Sequence().length();
	}
}
