package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements X.509v2 Certification Revocation List. Supports both signing
 * and verifying. CRLs are either created in memory with explicitly set
 * values, or else read from an existing one. In any case, an Issuer must
 * be set, and a Public or Private Key. If CRLs are to be verified, then
 * Public Key must be set; if they are to be signed (and output), then a 
 * Private Key must be set. In the former case, an <code>X509</code>
 * Issuer (certificate) may be set instead of Public Key.
 * <p>
 * Every time input data is accepted, a parse operation is performed.
 * Certain fields are decoded and stored in memory. When method invocation
 * changes these fields, their new values are saved immediately, and ASN.1
 * encoded version updated later on demand. The actual CRL encoding procedure
 * commences only upon an <code>output</code> operation, when the CRL fields 
 * are encoded as ASN.1, followed by a signature generation.<br>
 *
 * Although there are methods for every type of field, only the fields which are 
 * explicitly set are output (if none is set, default value is omitted). When
 * a previously stored CRL is input, the fields are initialized with their values.<br>
 *
 * There are methods for obtaining a single <code>RevokedCertificate</code>
 * entry from the <code>RevokedCertificates</code> list. A more compact way of
 * obtaining the revocation date is via the <code>revocationDate</code> method,
 * which returns NULL if the entry in question is missing.
 *
 * @see X509
 * @see CRLReason
 */

public class CRL implements ASN1Object {

  /**
   * Cached encoding of the to-be-signed part; reset() clears it together with sigBytes, so every
   * setter that changes an encoded field forces a new encoding and a new signature.
   */
  private ASN1Sequence tbsCertList = null;
  private AlgorithmIdentifier sigAlgID = null; // from <code>signature</code> field
  private byte[] sigBytes = null;

  private X500Name issuer;
  private Date thisUpdate = new Date();
  private Date nextUpdate = null;
  /**
   * Keyed by serial number, while serialNo keeps the order of output with each serial once; both
   * are null together or set together.
   */
  private Hashtable revokedCertificates = null;
  private Vector serialNo = null;
  private X509ExtensionSet extensions = null;

  private PrivateKey privKey; // Always private, never exposed
  private PublicKey pubKey;
  private X509 issuerCert;

/* ---------------- Constructors ----------------*/

/**
 * Allows empty revocation list.
 */
public CRL() {}

/**
 * Constructs a CRL from a stream of ASN.1 encoded CRL octets.
 * No CRL Signer specified, so CRL may be used only for reading.
 * @param is an InputStream holding CRL octets
 * @exception IOException if bad data encountered in stream
 */
public CRL(InputStream is) throws IOException {
  this();
  input(is);
}

/**
 * Constructs a CRL from a file holding ASN.1 encoded CRL octets.
 * No CRL Signer specified, so CRL may be used only for reading.
 * @param f a File holding CRL octets
 * @exception IOException if bad data encountered in file
 */
public CRL(File f) throws IOException {
  this();
  FileInputStream fis = new FileInputStream(f);
  try {
    input(fis);
  }
  finally {
    fis.close();
  }
}

/**
 * Constructs a CRL from a resolvable URL holding ASN.1 encoded CRL octets.
 * No CRL Signer specified, so CRL may be used only for reading.
 * @param url an URL pointing to CRL octets
 * @exception IOException if bad data encountered in stream
 */       
public CRL(URL url) throws IOException {
  this();
  InputStream uis = url.openStream();
  try {
    input(uis);
  }
  finally {
    uis.close();
  }
}

/**
 * Constructs a CRL from a ASN.1 encoded CRL structure.
 * No CRL Signer specified, so CRL may be used only for reading.
 * @param s an Sequence containing CRL fields
 * @exception IOException if bad data encountered in Sequence
 */      
public CRL(ASN1Sequence s) throws IOException {
  input(s);
}

/**
 * Used in input only. Considers issuer certificate as the public key holder.
 */
public CRL(X509 issuer) {
  // The issuer is preset here, so a later input() rejects a CRL naming a different issuer.
  setIssuer(issuer.getSubject());
  setPublicKey(issuer.getPublicKey());
}

/**
 * Construts a CRL from a previously saved ASN.1 representation of the CRL.
 * The issuer certificate supplies the Public Key, so that the CRL can be verified.
 * @param issuer <code>X509</code> certificate of CRL Issuer
 * @param is InputStream holding CRL to be built
 * @exception IOException if technical error encountered
 */
public CRL(X509 issuer, InputStream is) throws IOException {
  this(issuer);
  input(is);
}

/**
 * Construts a CRL from a file holding ASN.1 CRL octets.
 * The issuer certificate supplies the Public Key, so that the CRL can be verified.
 * @param issuer <code>X509</code> certificate of CRL Issuer
 * @param f a File containing CRL octets
 * @exception FileNotFoundException if f not found
 * @exception IOException if technical error encountered
 */
public CRL(X509 issuer, File f) throws FileNotFoundException, IOException {
  this(issuer);
  FileInputStream fis = new FileInputStream(f);
  try {
    input(fis);
  }
  finally {
    fis.close();
  }
}

/**
 * Construts a CRL from a remote URL holding ASN.1 CRL octets.
 * The issuer certificate supplies the Public Key, so that the CRL can be verified.
 * @param issuer <code>X509</code> certificate of CRL Issuer
 * @param url an URL pointing to CRL octets
 * @exception IOException if technical error encountered
 */
public CRL(X509 issuer, URL url) throws IOException {
  this(issuer);
  InputStream uis = url.openStream();
  try {
    input(uis);
  }
  finally {
    uis.close();
  }
}

/**
 * Constructs a CRL from a ASN.1 encoded CRL structure.
 * The issuer certificate supplies the Public Key, so that the CRL can be verified.
 * @param issuer <code>X509</code> certificate of CRL Issuer
 * @param s an Sequence containing CRL fields
 * @exception IOException if bad data encountered in Sequence
 */
public CRL(X509 issuer, ASN1Sequence s) throws IOException {
  this(issuer);
  input(s);
}

/**
 * Constructs a CRL instance to be signed.
 * @param issuer <code>X500Name</code> of CRL Issuer
 * @param privKey a PrivateKey (to sign CRL with)
 * @param thisUpdate the Date of this revocations
 * @param nextUpdate the Date of next revocations
 * @param revokedCertificates a Vector of RevokedCertificate entries
 */
public CRL(X500Name issuer, PrivateKey privKey, Date thisUpdate, Date nextUpdate, 
	 Vector revokedCertificates) {

  this(issuer,privKey);
  setDates(thisUpdate,nextUpdate);
  setRevokedCertificates(revokedCertificates);
}

/**
 * Constructs a CRL instance to be signed.
 * @param issuer <code>X500Name</code> of CRL Issuer
 * @param privKey a PrivateKey (to sign CRL with)
 * @param days an int indicating days from now for nextUpdate; 0 if
 *   nextUpdate undefined
 */
public CRL(X500Name issuer, PrivateKey privKey, int days) {
  this(issuer,privKey);
  // With days of 0 or less, thisUpdate stays at construction time and nextUpdate stays null.
  if(days>0)
    setDates(days);
}

/**
 * Used in output only. That is, when the CRL is signed and output.
 * @param issuer <code>X500Name</code> of CRL Issuer
 * @param privKey a PrivateKey (to sign CRL with)
 */
public CRL(X500Name issuer, PrivateKey privKey) {
  setIssuer(issuer);
  setPrivateKey(privKey);
}

/* ---------------- Methods 1 ----------------*/

public void setIssuer(X500Name issuer) {
  this.issuer=issuer;
  reset();
}

public void setIssuerCertificate(X509 issuerCert) {
  this.issuerCert=issuerCert;
  // An issuer that is already set is kept, even if it differs from the certificate subject.
  if(issuer==null)
    issuer=issuerCert.getSubject();
  setPublicKey(issuerCert.getPublicKey());
}

public X500Name getIssuer() { return issuer; }

public void setPublicKey(PublicKey key) {
  // No reset here, since the public key is not part of the encoding.
  this.pubKey=key;
}

public void setPrivateKey(PrivateKey key) {
  setPrivateKey(key,null);
}

public void setPrivateKey(PrivateKey key, AlgorithmIdentifier sigAlgID) {
  this.privKey=key;
  // A null sigAlgID is derived from the private key when the TBS part is first encoded.
  setSigAlgID(sigAlgID);
}

public void setSigAlgID(AlgorithmIdentifier sigAlgID) {
  this.sigAlgID=sigAlgID;
  reset();
}

public Date getDate() { return thisUpdate; }

public Date getNextDate() { return nextUpdate; }

/**
 * Entries come back in serialNo order; null when none were ever set.
 */
public Vector getRevokedCertificates() {
  Vector v=null;
  if(revokedCertificates!=null) {
    v=new Vector();

    for(Enumeration e=serialNo.elements();e.hasMoreElements();)
      v.addElement(revokedCertificates.get(e.nextElement()));
  }

  return v;
}

public Enumeration revokedSerialNos() {
  return serialNo!=null? serialNo.elements(): new Vector().elements();
}

public void setRevokedCertificates(Vector rcs) {
  // A null or empty vector changes nothing: earlier entries stay and the cached encoding is kept.
  if(rcs!=null && rcs.size()>0) {
    revokedCertificates=new Hashtable();
    serialNo=new Vector();

    for(Enumeration e=rcs.elements();e.hasMoreElements();) {
      RevokedCertificate rc=(RevokedCertificate) e.nextElement();
      // A repeated serial replaces the earlier entry and moves to the end; adding serials 5, 7, 5
      // yields order 7, 5, holding the second entry for 5.
      if(revokedCertificates.put(rc.getSerialNo(),rc)!=null) // remove current
	serialNo.removeElement(rc.getSerialNo());

      serialNo.addElement(rc.getSerialNo()); // add it at the end but only once
    }

    reset();
  }
}

/**
 * Replaces previously set Date of This Update. Example: assume there
 * already is a CRL, which, according to NextDate is due to be updated.
 * All we need to do is call this method before <code>output</code>
 * operation.
 */
public void setDate(Date thisUpdate) {
  this.thisUpdate=thisUpdate;
  reset();
}

public void setDates(Date thisUpdate, Date nextUpdate) {
  this.thisUpdate=thisUpdate;
  this.nextUpdate=nextUpdate;
  reset();
}

/**
 * Constructs dates valid from now and for derired number of days.
 */
public void setDates(int days) {
  setDates(new Date(),Utils.daysFromNow(days));
}

public void addCertificate(BigInteger sn) {
  addCertificate(sn,new Date());
}

public void addCertificate(BigInteger sn, Date d) {
  addCertificate(new RevokedCertificate(sn,d));
}

public void addCertificate(RevokedCertificate rc) {
  if(revokedCertificates==null) {
    revokedCertificates=new Hashtable();
    serialNo=new Vector();
  }

  // Same duplicate rule as setRevokedCertificates: last entry wins and goes to the end.
  if(revokedCertificates.put(rc.getSerialNo(),rc)!=null) // remove current
    serialNo.removeElement(rc.getSerialNo());

  serialNo.addElement(rc.getSerialNo()); // add it at the end but only once

  reset();
}

public void setAttributes(X509Attributes attr) {
  // The new set starts with the attribute extensions; extensions set before are appended after
  // them.
  X509ExtensionSet oldExts=extensions;
  X509ExtensionSet newExts=X509Attributes.toExtensionSet(attr);

  if(oldExts!=null) {
    Vector v=oldExts.getExtensions();

    int size=v.size();
    for(int i=0;i<size;++i)
      newExts.addExtension((X509Extension) v.elementAt(i));
  }

  setExtensions(newExts);
}

public Vector getExtensions() {
  return extensions!=null? extensions.getExtensions(): null;
}

public X509ExtensionSet getExtensionSet() { return extensions; }

public X509Extension getExtension(ASN1ObjectID type) {
  return extensions!=null? extensions.getExtension(type): null;
}

public void setExtensions(Vector exts) {
  setExtensions(new X509ExtensionSet(exts));
}

public void setExtensions(X509ExtensionSet exts) {
  extensions=exts;
  reset();
}

public void addExtension(X509Extension ext) {
  if(extensions==null)
    extensions=new X509ExtensionSet();

  extensions.addExtension(ext);
  reset();
}

/**
 *
 * @param sn the CRL Entry serial number
 * @return the RevokedCertificates Entry matching SerialNo or null
 */
public RevokedCertificate getRevokedCertificate(BigInteger sn) {
  return revokedCertificates!=null? (RevokedCertificate) revokedCertificates.get(sn): null;
}

/**
 *
 * @param sn the CRL Entry serial number
 *
 * @return Date if sn found as RevokedCert, else null
 */
public Date revocationDate(BigInteger sn) {
  RevokedCertificate rc=getRevokedCertificate(sn);
  return rc!=null? rc.getRevocationDate(): null;
}

public boolean isRevoked(BigInteger sn) {
  return getRevokedCertificate(sn)!=null;
}

/**
 * Indicates that CRL has an unrecognized extension,
 * whether it is a simple extension of an entry extension.
 * @return true if unrecognized extension present, else false.
 */
public boolean hasUnrecognizedCriticalExtension() {
  // CRL-level extensions are checked first, then each entry's own extensions.
  if(extensions!=null && extensions.hasUnrecognizedCriticalExtension())
    return true;
    
  if(revokedCertificates!=null) {
    for(Enumeration e=revokedSerialNos();e.hasMoreElements();) {
      RevokedCertificate rc=getRevokedCertificate((BigInteger) e.nextElement());
      // An entry without extensions has a null extension set.
      if(rc!=null && rc.getExtensionSet()!=null && rc.getExtensionSet().hasUnrecognizedCriticalExtension())
	return true;
    }
  }

  return false;
}

/**
 * Performs all the verification steps:<br>
 * 0. check for unrecognized critical extensions;<br>
 * 1. check validity date;<br>
 * 2. check whether signature matches.
 *
 * @return boolean signifying validity of CRL
 * @exception AuthenticationException when technical error occurs during signature verification
 */
public boolean verify() throws AuthenticationException {
  // Short-circuit order: the signature is only checked once the extension and date checks pass.
  if(
    hasUnrecognizedCriticalExtension() || // 0 -- prerequisit rule
    !verifyDate() || // 1 -- not valid date
    !verifySignature() // 2 -- sig mismatch
  )
    return false;

  return true;
}

/**
 * @return true if currency dates are in order, else false.
 */
public boolean verifyDate() {
  Date now=new Date();

  // The comparison is strict, so a CRL is valid from the very instant of thisUpdate; a null
  // nextUpdate means no expiry.
  if(now.before(thisUpdate))
    return false;

  if(nextUpdate!=null && now.after(nextUpdate))
    return false;

  return true;
}

/**
 * @return true if CRL signature matches, else false.
 */
public boolean verifySignature() throws AuthenticationException {
  try {
    // After input, the TBS bytes and signature are those read, so the signature is checked against
    // the received encoding, not a re-encoding; this needs pubKey set.
    return CryptoUtils.verifySignedASN1(toASN1Sequence(),pubKey);
  }
  catch(SignatureException ex) {
    throw new AuthenticationException(ex.toString());
  }
}

/**
 * Signs CRL using the default random bit source. Invoked on demand when
 * the signature is needed and the CRL was changed since last signing.
 *
 * @exception SignatureException when technical error occurs during signature generation
 */
public void sign() throws SignatureException {
  sign(RandomBitsSource.getDefault());
}

/**
 * Signs CRL.
 *
 * @param rbs a RandomBitsSource for (maybe deterministic) signature generation
 *
 * @exception SignatureException when technical error occurs during signature generation
 */
public void sign(RandomBitsSource rbs) throws SignatureException {
  // Must run first: getTBSCertList fills sigAlgID from the private key when it is unset, and
  // Signature.getInstance needs it.
  ASN1Sequence tbs=getTBSCertList();

  try {
    Signature sig=Signature.getInstance(sigAlgID);
    sig.setPrivateKey(privKey);							
    sig.setRandomBitsSource(rbs);
    sig.setDocument(Utils.toBytes(tbs));
    sigBytes=sig.sign();
  }
  catch(AlgorithmIdentifierException ex) {
    throw new SignatureException(ex.toString());
  }
  catch(InvalidKeyException ex) {
    throw new SignatureException(ex.toString());
  }
  finally {
    // Drops only the outer sequence, even on failure, so the next encoding picks up the new
    // signature while the TBS cache is kept.
    resetContents();
  }
}

public byte[] getSigBytes() throws SignatureException {
  // Signs lazily with the default random source when no signature exists yet.
  if(sigBytes==null) sign();
  return sigBytes;
}

/**
  *
  * Ver.2*- Sequence  (
  *    optional: Integer = 1,
  *    AlgorithmIdentifier [See Signature Object Identifier],
  *    Name,
  *    Time,
  *    optional: Time = NULL,
  *    optional: SequenceOf (
  *      userCertificate: Integer
  *      revocationDate : Time,
  *      optional: crlEntryExtensions: crlEntryExtensions 
  *    ) = NULL
  *    optional: 0 : Sequence of crlExtensions
  * )
  * crlExtensions Extension ::=  SEQUENCE { 
  *   extnId        OBJECT IDENTIFIER, 
  *   critical      BOOLEAN DEFAULT FALSE, 
  *   extnValue     OCTET STRING 
  * }
  *
**/
private ASN1Sequence getTBSCertList() {
  // Built only when the cache is empty; input() fills it with the bytes as read, so an unmodified
  // input CRL re-outputs unchanged.
  if(tbsCertList==null) {
    ASN1Sequence s=new ASN1Sequence();

    // version is written only when CRL or entry extensions are present
    outb: {
      if(extensions!=null && extensions.size()>0)
        s.addElement(new ASN1Integer(1l)); // version
      else if(revokedCertificates!=null && revokedCertificates.size()>0)  {
	for(Enumeration e=serialNo.elements();e.hasMoreElements();) {
	  RevokedCertificate r=(RevokedCertificate) revokedCertificates.get(e.nextElement());
	  if(r.getExtensions()!=null && r.getExtensions().size()>0) {
            s.addElement(new ASN1Integer(1l)); // version
	    // Leaves the block after the first entry carrying extensions, so the version is written
	    // once.
	    break outb;
	  }
	}
      }
    }

    // The derived ID is stored, so sign() and the outer sequence use the same algorithm as the TBS
    // part.
    if(sigAlgID==null) {
      try {
        sigAlgID=Signature.getInstance(privKey).getAlgID();
      }
      catch(SignatureException ex) {
        throw new IllegalStateException(ex.toString());
      }
      catch(NullPointerException ex) {
        // A null private key shows up here as a NullPointerException and is reported as a missing
        // signing key.
        throw new IllegalStateException("Issuer signing key must be set befor output");
      }
    }

    s.addElement(sigAlgID);
    s.addElement(issuer); // issuer

    Calendar t=Calendar.getInstance();
    t.setTime(thisUpdate);
    // The flag is true from year 2050 on; dates through 2049 use the shorter UTCTime form, as
    // X.509 requires, e.g. 2049 stays UTCTime and 2050 becomes GeneralizedTime.
    s.addElement(new ASN1Date(thisUpdate,t.get(Calendar.YEAR)>2049)); // this update

    if(nextUpdate!=null) {
      Calendar n=Calendar.getInstance();
      n.setTime(nextUpdate);
      s.addElement(new ASN1Date(nextUpdate,n.get(Calendar.YEAR)>2049)); // next update
    }

    if(revokedCertificates!=null && revokedCertificates.size()>0) {
      ASN1Sequence rcl=new ASN1Sequence();
      for(Enumeration e=serialNo.elements();e.hasMoreElements();)
	rcl.addElement((RevokedCertificate) revokedCertificates.get(e.nextElement()));

      s.addElement(rcl); // revoked certificates
    }

    if(extensions!=null && extensions.size()>0)
      s.addElement(new ASN1GenericConstructed(extensions,0)); // extensions

    tbsCertList=s;
  }

  return tbsCertList;
}

public ASN1Sequence outputASN1() throws IOException {
  try {
    return toASN1Sequence();
  }
  catch(SignatureException ex) {
    throw new OutputGenerationException(ex.toString());
  }
}

/**
 * Cached signed outer sequence; cleared by reset() and by each signing.
 */
private ASN1Sequence contents=null;

private ASN1Sequence toASN1Sequence() throws SignatureException {
  if(contents==null) {
    ASN1Sequence seq=new ASN1Sequence();
    // Must come before the next line: building the TBS part may fill sigAlgID.
    seq.addElement(getTBSCertList()); // tbsCertList
    // The algorithm ID appears both inside and outside the TBS part; input() rejects a CRL where
    // they differ.
    seq.addElement(sigAlgID);
    seq.addElement(new ASN1BitString(getSigBytes())); // signature

    contents=seq;
  }

  return contents;
}

public void output(OutputStream os) throws IOException {
  try {
    toASN1Sequence().output(os);
  }
  catch(SignatureException ex) {
    throw new OutputGenerationException(ex.toString());
  }
}

public void input(InputStream is) throws IOException {
  // Clears caches first, then the stored TBS bytes and signature are replaced by the ones read;
  // keys and a preset issuer are kept.
  reset();

  ASN1SequenceInputStream sis=new ASN1SequenceInputStream(is);
  tbsCertList=new ASN1Sequence(sis);
  sigAlgID=new AlgorithmIdentifier(sis);
  sigBytes=ASN1BitString.inputValue(sis);
  sis.terminate();

  ASN1SequenceInputStream tbs=
    new ASN1SequenceInputStream(Utils.toStream(tbsCertList));

  // The optional version INTEGER is read and discarded; on a rebuilt encoding the version is
  // recomputed from the extensions.
  if(tbs.getCurrentTag() == 2) // asume version
    ASN1Integer.inputValue(tbs);

  // cross check signature algs
  AlgorithmIdentifier tbsSigAlgID=new AlgorithmIdentifier(tbs);
  if(!tbsSigAlgID.equals(sigAlgID))
    throw new IOException("Inconsistent signature algorithm IDs");

  X500Name issuer2=new X500Name(tbs);
      
  // With no preset issuer the CRL's own issuer is taken; otherwise both must be equal.
  if(issuer==null) {
    issuer=issuer2;
  }
  else {
    if(!issuer.equals(issuer2))
      throw new IOException("Expected issuer {"+issuer+"}, got issuer {"+issuer2+"}");
  }

  thisUpdate=ASN1Date.inputValue(tbs); // this update

  // UTCTime (23) or GeneralizedTime (24)
  if(tbs.getCurrentTag()==23 || tbs.getCurrentTag()==24) {
    nextUpdate=ASN1Date.inputValue(tbs); // next update
  }
  else {
    nextUpdate=null;
  }

  // Tag 16 is the SEQUENCE of revoked entries; when absent both maps are cleared.
  if(tbs.getCurrentTag() == 16) { // SEQUENCE
    ASN1SequenceInputStream crl=new ASN1SequenceInputStream(tbs);
    revokedCertificates=new Hashtable();
    serialNo=new Vector();

    while(crl.hasMoreData()) {
      RevokedCertificate rc=new RevokedCertificate(crl);

      // Duplicate serials in the input collapse to the last entry, which moves to the end of the
      // order.
      if(revokedCertificates.put(rc.getSerialNo(),rc)!=null) // remove current
        serialNo.removeElement(rc.getSerialNo());

      serialNo.addElement(rc.getSerialNo()); // add it at the end but only once
    }

    crl.terminate();
  } else {
    revokedCertificates=null;
    serialNo=null;
  }

  // Context tag [0] marks the CRL extensions; when absent, old extensions are dropped.
  if(tbs.getCurrentTag() == 0) {
    ASN1ConstructedInputStream ext=
      new ASN1ConstructedInputStream(tbs);

    extensions=new X509ExtensionSet(ext);
    ext.terminate();
  } else {
    extensions=null;
  }

  tbs.terminate();
}

private void input(ASN1Sequence s) throws IOException {
  input(Utils.toStream(s));
}

/**
 * Clears every cached encoding and the signature; called by each setter of an encoded field.
 */
private void reset() {
  resetContents();
  tbsCertList=null;
  sigBytes=null;
}

private void resetContents() {
  contents=null;
}

/**
 * May trigger signing when no signature exists; a SignatureException becomes an unchecked
 * StreamableOutputException.
 */
public int length() {
  try {
    return toASN1Sequence().length();
  }
  catch(SignatureException ex) {
    throw new StreamableOutputException(ex.toString());
  }
}

/**
 * Compares the encodings of both CRLs.
 * @see Object
 */
public boolean equals(Object o) {
  // Equality is by full encoding, signature included.
  return o!=null && o instanceof CRL? 
    equals((CRL) o): false;
}

private boolean equals(CRL c) {
  return Utils.areEqual(Utils.toBytes(this),Utils.toBytes(c));
}

public String toString() {
  String s="issuer = "+issuer+", thisUpdate = "+thisUpdate;
  if(nextUpdate!=null)
    s+=", nextUpdate = "+nextUpdate;

  s+=", revokedCertificates = {";
  
  if(serialNo!=null) {
   for(Enumeration e=serialNo.elements();e.hasMoreElements();) {
    RevokedCertificate r=(RevokedCertificate) revokedCertificates.get(e.nextElement());
    s+="("+r+")";
    if(e.hasMoreElements())
      s+=", ";
   }
  }
  
  s+="}";

  if(extensions!=null && extensions.size()>0)
    s+=", extensions = "+extensions;

  return s;
}

/**
 * Same as length(): may sign first, and signing failures are rethrown unchecked.
 */
public byte[] getEncoded() {
  try {
    return Utils.toBytes(toASN1Sequence());
  }
  catch(SignatureException ex) {
    throw new StreamableOutputException(ex.toString());
  }
}

}
