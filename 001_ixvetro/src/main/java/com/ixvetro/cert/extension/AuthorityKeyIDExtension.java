package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The AuthorityKeyIDExtension.
 * <p/>
 * The AuthorityKeyIDExtension identifies the public key to be used to
 * verify the signature on this certificate or CRL. It enables
 * distinct keys used by the same CA to be distinguished.  This
 * extension is used where an issuer has multiple signing keys either
 * due to multiple concurrent key pairs or due to changeover.
 * The value can be based on both the Subject Key ID value (i.e., the
 * keyIdentifier field) and the authorization Issuer and Serial Number
 * (i.e., the fields of authorityCertIssuer and authorityCertSerialNumber).
 *
 * <p/>
 * The ASN.1 syntax for this extension is:
 * <pre>
 * AuthorityKeyIdentifier ::= SEQUENCE {
 * keyIdentifier [0] KeyIdentifier OPTIONAL,
 * authorityCertIssuer [1] GeneralNames OPTIONAL,
 * authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL }
 *
 * KeyIdentifier ::= OCTET STRING
 * </pre>
 *
 * @see X509Extension
 **/
public class AuthorityKeyIDExtension extends X509Extension {
  private static final ASN1ObjectID TYPE = PKIX.id_ce_authorityKeyIdentifier;
  /**
   * Each part stays null when it is absent, and its getter then returns null.
   */
  private byte[] keyID = null;
  private Vector issuer = null;
  private BigInteger serialNo = null;

  /*
   * Constructs a new, uninitialized AuthorityKeyIDExtension.
   */
  public AuthorityKeyIDExtension() {
    super(TYPE);
  }

  /**
   * Constructs a non-critical AuthorityKeyIDExtension with keyID.
   * @param keyID byte array containing authority key ID.
   **/
  public AuthorityKeyIDExtension(byte[] keyID) {
    this(keyID, false);
  }

  /**
   * Constructs a critical/non-critical AuthorityKeyIDExtension with keyID. 
   * @param keyID byte array containing authority key ID.
   * @param critical sets critical status.
   **/
  public AuthorityKeyIDExtension(byte[] keyID, boolean critical) {
    super(TYPE, critical);
    this.keyID = keyID;
    setValue(toByteArray());
  }

  /**
   * Constructs a non-critical AuthorityKeyIDExtension with
   * generalname and serial no.
   * @param issuer the <code>GeneralName</code> of the issuer.
   * @param serialNo the serial no.
   **/
  public AuthorityKeyIDExtension(GeneralName issuer, BigInteger serialNo) {
    this(issuer, serialNo, false);
  }

  /**
   * Constructs a AuthorityKeyIDExtension with
   * generalname, serial no, and critical status.
   * @param issuer the <code>GeneralName</code> of the issuer.
   * @param serialNo the serial no.
   * @param critical sets critical status.
   **/
  public AuthorityKeyIDExtension(GeneralName issuer, BigInteger serialNo, boolean critical) {
    super(TYPE, critical);
    // A single issuer name is wrapped in a one-element Vector, so one or many names encode and
    // decode the same way.
    this.issuer = new Vector();
    this.issuer.addElement(issuer);
    this.serialNo = serialNo;
    setValue(toByteArray());
  }

  /**
   * Constructs a non-critical AuthorityKeyIDExtension with
   * generalnames and serial no.
   * @param issuer Vector of <code>GeneralName</code> of the issuer.
   * @param serialNo the serial no.
   **/
  public AuthorityKeyIDExtension(Vector issuer, BigInteger serialNo) {
    this(issuer, serialNo, false);
  }

  /**
   * Constructs a AuthorityKeyIDExtension with
   * generalnames, serial no, and critical status.
   * @param issuer Vector of <code>GeneralName</code> of the issuer.
   * @param serialNo the serial no.
   * @param critical sets critical status.
   **/
  public AuthorityKeyIDExtension(Vector issuer, BigInteger serialNo, boolean critical) {
    super(TYPE, critical);
    // The caller's Vector is kept, not copied. Later changes to it show in authorityCertIssuer but
    // not in the already encoded value.
    this.issuer = issuer;
    this.serialNo = serialNo;
    setValue(toByteArray());
  }

  /**
   * Constructs a AuthorityKeyIDExtension from the InputStream.
   * @param is the <code>InputStream</code> with the ASN.1 DER encoding
   * of the extension.
   * @exception IOException if decode error occurs.
   **/
  public AuthorityKeyIDExtension(InputStream is) 

    throws IOException {
    super(is);
  }

  /**
   * Return the authority key ID.
   * @return the authority key ID. Return <Code>null</Code> if no
   * key is available.
   **/
  public byte[] getAuthorityKeyID() {
    if (!isDecoded) {
      decodeValue();
    }
    return keyID;
  }

  /**
   * Returns the <code>GeneralName</code> elements of the authority
   * certificate issuer.
   * @return an Enumeration of <code>GeneralName</code> elements,
   * or <code>null</code> if no issuer is present.
   **/
  public Enumeration authorityCertIssuer() {
    if (!isDecoded) {
      decodeValue();
    }
    return issuer != null ? issuer.elements() : null;
  }

  /**
   * Returns the serial number of the authority certificate.
   * @return the serial number of the authority certificate
   **/
  public BigInteger getAuthorityCertSerialNo() {
    if (!isDecoded) {
      decodeValue();
    }
    return serialNo;
  }

  // hook not to be used by extender
  private byte[] toByteArray() {
    ASN1Sequence seq = new ASN1Sequence();
    if (keyID != null) {
      // The key ID is written under context tag [0] in place of the OCTET STRING tag, as the
      // implicit tagging above requires.
      seq.addElement(new ASN1GenericPrimitive(keyID, 0));
    }
    // Issuer and serial number are written only as a pair. If either is null, neither appears and
    // only keyID, if set, is encoded.
    if (issuer != null && serialNo != null) {
      seq.addElement(new ASN1GenericConstructed(issuer, 1));
      seq.addElement(
	  new ASN1GenericPrimitive(new ASN1Integer(serialNo), 2));
    }

    byte[] b = Utils.toBytes(seq);
    isDecoded = true;
    return b;
  }

  // hook not to be used by extender
  private void decodeValue() {
    try {
      UnsyncByteArrayInputStream is =
	  new UnsyncByteArrayInputStream(getValue());
      ASN1SequenceInputStream sis =
	  new ASN1SequenceInputStream(is);
      // Only a leading [0] marks a key ID; any other first tag means keyID is absent.
      if (sis.getCurrentTag() == 0) {
	// implicit [0] tag carries an OCTET STRING
	sis.setCurrentTag(4);
	keyID = ASN1OctetString.inputValue(sis);
      }
      else {
	keyID = null;
      }
      // A key ID alone may end the sequence. Otherwise [1] issuer names and then [2] serial number
      // must both follow, in that order, mirroring toByteArray.
      if (keyID != null && !sis.hasMoreData()) {
	issuer = null;
	serialNo = null;
      }
      else {
	if (sis.getCurrentTag() != 1) {
	  throw new ASN1FormatException("Malformed extension contents");
	}
	// implicit [1] tag carries a SEQUENCE of GeneralName
	sis.setCurrentTag(16);
	ASN1SequenceInputStream names = new ASN1SequenceInputStream(sis);
	issuer = new Vector();
	while (names.hasMoreData()) {
	  issuer.addElement(new GeneralName(names));
	}
	// This closes the nested name sequence so the outer stream moves on to the [2] element.
	names.terminate();
	if (sis.getCurrentTag() != 2) {
	  throw new ASN1FormatException("Malformed extension contents");
	}
	// The [2] element carries an INTEGER and is retagged before reading, as with [0] and [1]
	// above.
	sis.setCurrentTag(2);
	serialNo = ASN1Integer.inputValue(sis);
      }

      // This ends the outer sequence once every expected element has been read.
      sis.terminate();
    }
    catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }
    // This is set only after a full parse, so a failed decode is retried on the next access.
    isDecoded = true;
  }
    
    
  /**
   * Return the string description of this AuthorityKeyIDExtension.
   *
   * @return string description of this AuthorityKeyIDExtension.
   **/
  public String toString() {
    if (!isDecoded) {
      decodeValue();
    }
    StringBuffer s = new StringBuffer( "authorityKeyIDExtension {"
	+ "oid = " + TYPE.toStringCompact()
	+ ", critical = " + getCritical()
	+ ", value = [" );
    boolean began = false;
    if (getAuthorityKeyID() != null) {
      s.append( "keyID = " + Utils.toHexString( getAuthorityKeyID() ) );
      began = true;
    }
    // The serial number is printed before the issuer names, the reverse of their order in the
    // encoding.
    if (getAuthorityCertSerialNo() != null) {
      if (began) {
	s.append( ", " );
      }
      s.append( "serialNo = " + getAuthorityCertSerialNo() );
      began = true;
    }
    if (issuer != null) {
      if (began) {
	s.append( ", " );
      }
      s.append( "issuer = {" );
      boolean mid = false;
      int size = issuer.size();
      for (int i = 0; i < size; i++) {
	if (mid) { s.append( ", " ); }
	s.append(((GeneralName)issuer.elementAt(i)).toString());
	mid = true;
      }
      s.append( "}" );
    }

    s.append("]}");
    return s.toString();
  }
}
