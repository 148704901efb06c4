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
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class representing a X.509 certificate.
 * The process of creating a X509 certificate is usually:
 * <ul>
 * <li>creating a new X509 object.
 * <li>calling X509.setSubject(X500Name s) or X509.setHolder(X500Name s).
 * <li>calling X509.setIssuer(X500Name s) or X509.setIssuerCertificate(X509 cert),
 *      both methods set the certificate issuer name.
 * <li>calling X509.setPublicKey(PublicKey k) with the certificate public key.
 * <li>calling X509.setSerialNo(BigInteger sn).
 * <li>calling X509.setValidity(int days) or calling
 *      X509.setNotBeforeDate(Date notBefore) and X509.setNotAfterDate(Date notAfter).
 * <li>calling X509.setIssuerPrivateKey() and optionally X509.setSigAlgID(),
 *      then calling X509.sign().
 * </ul>
 *
 * @see X500Name
 * @see Entity
 */
public class X509 extends Certificate implements ASN1Object, Externalizable {
  /**
   * Cached to-be-signed structure. Null means getTBSCert rebuilds it from the fields. After input
   * it holds the parsed structure.
   */
  private ASN1Sequence tbsCert;

  private AlgorithmIdentifier sigAlgID;
  private byte[] sigBytes;

  // elements of tbsCert, also can be externally set

  private BigInteger serialNo;
  private X500Name issuer;

  private Date notBeforeDate;
  private Date notAfterDate;

  /**
   * Null or empty means a v1 encoding with no extensions block.
   */
  private X509ExtensionSet extensions = null;

  // info on who signed/verified the certificate

  private PrivateKey issuerPrivateKey;
  /**
   * The issuer CRL and issuer certificate are used only for verification and are never encoded.
   */
  private CRL issuerCRL;
  private X509 issuerCertificate;

  /**
   * Every accessor calls decode before reading fields. Here decode only sets this flag.
   */
  protected boolean isDecoded = false;

  /**
   * Default X509 constructor
   *
   */
  public X509() {
  }

  /**
   * X509 constructor, creates a certificate from the DER encoding
   * read from a stream.
   *
   * @param is the input stream
   * @exception IOException thrown if <code>input</code> throws
   */
  public X509(InputStream is) throws IOException {
    input(is);
  }

  /**
   * X509 constructor, creates a certificate from the DER encoding
   * read from a file.
   *
   * @param file the file
   * @exception IOException thrown if <code>input</code> throws
   */
  public X509(File file) throws IOException {
    InputStream is = new FileInputStream(file);
    try {
      input(is);
    } finally {
      is.close();
    }
  }

  /**
   * X509 constructor, creates a certificate from the DER encoding
   * read from a URL pointing to a certificate file.
   *
   * @param url the URL
   * @exception IOException thrown if <code>input</code> throws
   */
  public X509(URL url) throws IOException {
    InputStream is = url.openStream();
    try {
      input(is);
    } finally {
      is.close();
    }
  }

  /**
   * X509 constructor, creates a certificate from the DER encoding
   * loaded in a byte array.
   *
   * @param data the byte array
   * @exception IOException thrown if <code>input</code> throws
   */
  public X509(byte[] data) throws IOException {
    // The array is read as one DER certificate.
    this(new UnsyncByteArrayInputStream(data));
  }

  /**
   * Creates a X509 certificate from a CertificateRequest.
   *
   * @see CertificateRequest
   */
  public X509(CertificateRequest cr,
              X509 issuerCertificate, PrivateKey issuerPrivateKey,
              BigInteger serial, int days) throws SignatureException {
    this();
    this.holder = cr.getSubject();
    this.key = cr.getPublicKey();
    // the following will set the issuer.
    setIssuerCertificate(issuerCertificate);
    // Assigned directly, so the issuer always equals the issuer certificate's holder and
    // setIssuer's CRL check is bypassed. The issuer certificate must be non-null.
    this.issuer = (X500Name)issuerCertificate.getHolder();
    this.issuerPrivateKey = issuerPrivateKey;
    this.serialNo = serial;
    // No signature algorithm is set here, so sign derives it from the issuer private key.
    setValidity(days);
    sign();
  }

  /**
   * Creates a X509 certificate from a SPKAC.
   *
   * @see SPKAC
   */
  public X509(X500Name subject, SPKAC spkac,
              X509 issuerCertificate, PrivateKey issuerPrivateKey,
              BigInteger serial, int days) throws SignatureException {
    this();
    this.holder = subject;
    this.key = spkac.getPublicKey();
    // the following will set the issuer.
    setIssuerCertificate(issuerCertificate);
    this.issuer = (X500Name)issuerCertificate.getHolder();
    this.issuerPrivateKey = issuerPrivateKey;
    this.serialNo = serial;
    setValidity(days);
    sign();
  }

  /**
   * Creates and signs a X509 certificate, specifying the subject (holder),
   * the subject Public key, the issuer, the issuer private key,
   * the certificate serial number, and
   * the duration (in days) from now of the certificate validity period.
   */
  public X509(X500Name subject, PublicKey subjectKey,
              X500Name issuer, PrivateKey issuerPrivateKey,
              BigInteger serial, int days) throws SignatureException {
    this();
    this.holder = subject;
    this.key = subjectKey;
    this.issuer = issuer;
    this.issuerPrivateKey = issuerPrivateKey;
    this.serialNo = serial;
    setValidity(days);
    sign();
  }

  /**
   * Creates and signs a X509 certificate, specifying the subject (holder),
   * the subject Public key, the issuer, the issuer private key,
   * the certificate serial number, and
   * the certificate validity period.
   */
  public X509(X500Name subject, PublicKey subjectKey,
              X500Name issuer, PrivateKey issuerPrivateKey,
              BigInteger serial, Date notBefore, Date notAfter) throws SignatureException {
    this();
    this.holder = subject;
    this.key = subjectKey;
    this.issuer = issuer;
    this.issuerPrivateKey = issuerPrivateKey;
    this.serialNo = serial;
    this.notBeforeDate = notBefore;
    this.notAfterDate = notAfter;
    sign();
  }

  /**
   * Empty decode method, only marks the certificate as decoded.
   */
  protected void decode() {
    isDecoded = true;
  }

  /**
   * Sign this certificate with the issuer private key, using
   * the sigature algorithm ID, using default random bits source.
   * The sigature algorithm ID and the issuer private key previously
   * set through setSigAlgID and setIssuerPrivateKey methods.
   */
  public void sign() throws SignatureException {
    sign(RandomBitsSource.getDefault());
  }

  /**
   * Sign this certificate with the issuer private key, using
   * the sigature algorithm ID, using specified random bits source.
   * The sigature algorithm ID and the issuer private key previously
   * set through setSigAlgID and setIssuerPrivateKey methods.
   */
  public void sign(RandomBitsSource rbs) throws SignatureException {
    if (!isDecoded) decode();
    if (issuerPrivateKey == null)
      throw new SignatureException("Cannot sign certificate, no issuer private key set");
    // This must run before the null check below, because building the to-be-signed structure is
    // what derives sigAlgID from the private key when none was set.
    ASN1Sequence tbs = getTBSCert();
    try{
      Signature sig = Signature.getInstance(issuerPrivateKey);
      if (sigAlgID == null)
        throw new SignatureException("Cannot sign certificate, no signature algorithm set");
      sig.setAlgID(sigAlgID);
      sig.setRandomBitsSource(rbs);
      sig.setDocument(Utils.toBytes(tbs));
      sigBytes = sig.sign();
    }
    catch(AlgorithmIdentifierException ex) {
      throw new SignatureException(ex.toString());
    }
    // Only the outer encoding is dropped. tbsCert is kept because it is exactly what was just
    // signed.
    reset();
  }

  /**
   * Get signature bytes, signing the certificate first if it has no signature yet.
   *
   * @return signature bytes.
   */
  public byte[] getSigBytes() throws SignatureException {
    if (!isDecoded) decode();
    if (sigBytes == null) sign();
    return sigBytes;
  }

  /**
   * input a certificate DER encodings from a stream
   *
   * @param is the stream of bytes representing a DER encoding
   *  of the certificate
   * @exception IOException thrown when there is a problem with the
   *  encoding
   */
  public void initialize(InputStream is) throws IOException {
    input(is);
  }

  /**
   * save a DER encoding of this object to an output stream
   *
   * @param os the stream where to write the DER encoding
   * @exception IOException thrown when there is a problem with the
   *  writting operation
   */
  public void save(OutputStream os) throws IOException {
    output(os);
  }

  /**
   * input a certificate DER encodings from a stream
   *
   * @param is the stream of bytes representing a DER encoding
   *  of the certificate
   * @exception IOException thrown when there is a problem with the
   *  encoding
   */
  public void input(InputStream is) throws IOException {
    
    ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
    tbsCert = new ASN1Sequence(sis);
    sigAlgID = new AlgorithmIdentifier(sis);
    sigBytes = ASN1BitString.inputValue(sis);
    // The outer sequence holds exactly tbs, signature algorithm and signature bits, in that order.
    sis.terminate();

    ASN1SequenceInputStream tbs = new ASN1SequenceInputStream(Utils.toStream(tbsCert));

    // An explicit [0] version is optional. Its value is read and dropped, and absence means v1.
    if (tbs.getCurrentTag() == 0) {
      ASN1ConstructedInputStream ver = new ASN1ConstructedInputStream(tbs);
      ASN1Integer.inputValue(ver);  // version, ignored
      ver.terminate();
    }

    serialNo = ASN1Integer.inputValue(tbs);
    AlgorithmIdentifier tbsSigAlgID = new AlgorithmIdentifier(tbs);
    // The algorithm inside the to-be-signed part must equal the outer one. Any mismatch rejects
    // the encoding.
    if (!tbsSigAlgID.equals(sigAlgID))
      throw new IOException("Inconsistent signature algorithm IDs");

    X500Name tbsIssuer = new X500Name(tbs);
    // An issuer set before input must equal the parsed one, otherwise the parsed issuer is
    // adopted. Calling input again on an object holding a different issuer fails here.
    if (issuer == null) this.issuer = tbsIssuer;
    else if (!issuer.equals(tbsIssuer))
      throw new IOException("Expected issuer {" + this.issuer +
          "}, got issuer {" + tbsIssuer + "}");

    ASN1SequenceInputStream validity = new ASN1SequenceInputStream(tbs);
    notBeforeDate = ASN1Date.inputValue(validity);
    notAfterDate = ASN1Date.inputValue(validity);
    validity.terminate();

    holder = new X500Name(tbs);

    key = CryptoUtils.inputSPKI(tbs);

    // ignore any issuerUniqueID and subjectUniqueID,
    // read as BIT STRING (tag 3)
    if (tbs.getCurrentTag() == 1) {
      tbs.setCurrentTag(3);
      ASN1BitString.inputValue(tbs);
    }
    if (tbs.getCurrentTag() == 2) {
      tbs.setCurrentTag(3);
      ASN1BitString.inputValue(tbs);
    }

    // The [3] wrapper holds the extensions. Without it, extensions is reset to null so nothing
    // from a previous state survives.
    if (tbs.getCurrentTag() == 3) {
      ASN1ConstructedInputStream ext = new ASN1ConstructedInputStream(tbs);
      extensions = new X509ExtensionSet(ext);
      ext.terminate();
    }
    else
      extensions = null;

    tbs.terminate();

    // tbsCert stays as parsed, so re-encoding and signature verification use the structure that
    // was read, not one rebuilt from the decoded fields. Only a stale outer encoding is discarded.
    reset();
  }

  /**
   * input a X509 certificate from an ASN1Sequence object (the parsed
   * DER encoding).
   *
   * @param s the ASN1Sequence object
   * @exception IOException thrown when there is a problem with the
   *  encoding
   */
  public void input(ASN1Sequence s) throws IOException {
    input(Utils.toStream(s));
  }

  /**
   * private method that returns the ASN1Sequence representing
   * the tbsCertificate (holder, issuer, public key, ...)
   * so as to build the complete certificate (tbs, signAlgID, signature).
   */
  private ASN1Sequence getTBSCert() throws SignatureException {

    if (!isDecoded) decode();

    if (tbsCert == null) {
      ASN1Sequence s = new ASN1Sequence();
      // The explicit version tag carrying 2 (v3) is written only under the same condition as the
      // extensions block below. An empty or null extension set yields a v1 encoding with no
      // version field. Keep both conditions identical.
      if (extensions != null && extensions.size() > 0)
        s.addElement(new ASN1GenericConstructed(
          new ASN1Integer(2L), 0)); // version v3
      s.addElement(new ASN1Integer(serialNo));

      // The derived ID is stored in the field, so the outer AlgorithmIdentifier written by
      // toASN1Sequence is the same object as this inner one. sign and getSigAlgOID rely on this
      // side effect.
      if (sigAlgID == null && issuerPrivateKey != null)
        sigAlgID = Signature.getInstance(issuerPrivateKey).getAlgID();

      if (sigAlgID == null)
        throw new SignatureException("Cannot build to-be-signed certificate, no signature algorithm set");
      s.addElement(sigAlgID);

      s.addElement(issuer);

      ASN1Sequence validity = new ASN1Sequence();

      // Both dates must be set before the certificate is built, since Calendar.setTime rejects
      // null. The year is taken in the default time zone.
      Calendar bef = Calendar.getInstance();
      bef.setTime(notBeforeDate);
      Calendar aft = Calendar.getInstance();
      aft.setTime(notAfterDate);

      // The flag is set only for years after 2049, the boundary where X.509 validity moves from
      // UTCTime to GeneralizedTime. For example, 2049 gives false and 2050 gives true.
      validity.addElement(new ASN1Date(notBeforeDate, bef.get(Calendar.YEAR) > 2049));
      validity.addElement(new ASN1Date(notAfterDate, aft.get(Calendar.YEAR) > 2049));
      s.addElement(validity);

      s.addElement((X500Name)holder);

      s.addElement(CryptoUtils.subjectPublicKeyInfo(key));

      if (extensions != null && extensions.size() > 0)
        s.addElement(new ASN1GenericConstructed(extensions, 3));

      tbsCert = s;
    }
    return tbsCert;
  }

  /**
   * Cached complete certificate: tbs, algorithm, signature. reset clears only this. resetAll also
   * clears tbsCert and sigBytes, so the next encoding rebuilds and re-signs, which needs an issuer
   * private key.
   */
  private ASN1Sequence contents = null;

  /**
   * private method that returns the ASN1Sequence representing the X.509 certificate
   * (tbsCertificate, signature algorithm, signature).
   *
   * @return the ASN1Sequence that represents the certificate
   *
   * @exception SignatureException if thrown by the signature process
   */
  private ASN1Sequence toASN1Sequence() throws SignatureException {
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(getTBSCert());
      seq.addElement(sigAlgID);
      // getSigBytes signs on demand when no signature is held, so encoding a modified certificate
      // can fail with SignatureException if no private key is set.
      seq.addElement(new ASN1BitString(getSigBytes()));
      contents = seq;
    }
    return contents;
  }

  /**
   * private method used to reset the contents of the certificate.
   */
  private void reset() {
    contents = null;
  }

  /**
   * private method used to reset the contents of the certificate,
   * and get rid of the to-be-signed structure and signature.
   */
  private void resetAll() {
    reset();
    tbsCert = null;
    sigBytes = null;
  }

  /**
   * The class implements the ASN1Object method.
   * Output the X509 certificate to a stream.
   */
  public void output(OutputStream os) throws IOException {
    try {
      toASN1Sequence().output(os);
    }
    catch (SignatureException ex) {
      throw new OutputGenerationException(ex.toString());
    }
  }

  /**
   * The class implements the ASN1Object method.
   * Return the length of the X509 certificate DER encoding.
   */
  public int length() {
    try { return toASN1Sequence().length(); }
    catch (SignatureException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }

  /**
   * Returns the certificate encoding.
   * @return the der encoding of the X509 certificate as a byte array.
   */
  public byte[] getEncoded() {
    try { return Utils.toBytes(toASN1Sequence()); }
    catch (SignatureException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }

  /**
   * Verify the traditional information contained in the certificate.
   * <ul>
   * <li>no unrecognized critical extension.
   * <li>the current time must be between notBeforeDate and notAfterDate.
   * <li>certificate signer. If issuer Certificate is set, whether the issuer
   *     may sign certificates, the signature of the certificate and whether
   *     the issuer name in the certificate matches the subject name of the
   *     issuer certificate.
   * <li>certificate revocation. If issuer CRL is set, whether the
   *     issuer CRL contains the certificate serial number.
   * </ul>
   *
   * @return true if valid (ie no unrecognized critical extensions,
   *  proper date, certificate signed by issuer, not revoked).
   */
  public boolean verify() throws AuthenticationException {
    if (!isDecoded) decode();
    // The checks stop at the first failure. Issuer checks run only when an issuer certificate is
    // set, and the revocation check only when a CRL is set.
    if (hasUnrecognizedCriticalExtension()) return false;
    if (!verifyCertDate()) return false;
    if (issuerCertificate != null) {
      if (!verifyCertSigner()) return false;
      // The issuer name in this certificate must equal the issuer certificate's subject.
      if (!this.issuer.equals(issuerCertificate.getSubject())) return false;
      if (!verifyCertSignature()) return false;
    }
    if (issuerCRL != null) {
      if (!verifyCertCRL()) return false;
    }
    return true;
  }

  /**
   * Verify the issuer is authorized to sign this certicate, using the
   * basic constraints and key usage extensions of the issuer certificate.
   */
  private boolean verifyCertSigner() {
    if (!isDecoded) decode();

    BasicConstraintsExtension bc =
      (BasicConstraintsExtension)issuerCertificate.getExtension(
         PKIX.id_ce_basicConstraints);
    // A basicConstraints extension with the CA flag clear always rejects the issuer.
    if (bc != null && !bc.getCA())
      return false;
    // a version 3 issuer certificate must assert the CA flag
    X509ExtensionSet issuerExts = issuerCertificate.getExtensionSet();
    if (bc == null && issuerExts != null && issuerExts.size() > 0)
      return false;

    // An absent keyUsage extension places no restriction on the issuer.
    KeyUsageExtension ku =
      (KeyUsageExtension)issuerCertificate.getExtension(
         PKIX.id_ce_keyUsage);
    // usage flag 5 is keyCertSign
    if (ku != null && !ku.hasUsageFlag(5))
      return false;

    return true;
  }


  /**
   * Verify the certificate date, ie whether the notBeforeDate, notAfterDate
   * are within the current period of time, now.
   *
   * @return true if the date is valid.
   */
  public boolean verifyCertDate() {
    if (!isDecoded) decode();
    Date now = new Date();
    // Both bounds are inclusive: a current time equal to notBefore or notAfter counts as valid.
    // Both dates must be non-null.
    return !(now.before(notBeforeDate) || now.after(notAfterDate));
  }

  /**
   * Verify the signature on the certificate.
   * It is a standalone operation, and does not check the actual
   * relationship between the certificate and its issuer
   * certificate.
   *
   * @return true if the signature is valid
   */
  public boolean verifyCertSignature() throws AuthenticationException {
    if (!isDecoded) decode();
    if (issuerCertificate == null)
      throw new IllegalStateException("Issuer certificate not set");
    try {
      // The stored algorithm, including any parameters in sigAlgID, is passed to the verifier.
      getSigAlgOID();
      Signature sigObj = Signature.getInstance(sigAlgID);
      sigObj.setPublicKey(issuerCertificate.getPublicKey());
      // For a parsed certificate this is the original tbs structure, so the signature is checked
      // over the bytes that were signed.
      sigObj.setDocument(Utils.toBytes(getTBSCert()));
      sigObj.setSigBytes(getSigBytes());

      return sigObj.verify();
    }
    catch (AuthenticationException ex) { return false; }
    catch (AlgorithmIdentifierException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (InvalidKeyException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (StreamableOutputException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (SignatureException ex) {
      throw new AuthenticationException(ex.toString());
    }
  }

  /**
   * Verify the CRL on the certificate.
   * It is a standalone operation, and does not check the actual
   * relationship between the certificate and its issuer.
   *
   * @return true if the certificate is not revoked
   */
  public boolean verifyCertCRL() {
    if (!isDecoded) decode();
    if (issuerCRL == null)
      throw new IllegalStateException("Issuer CRL not set");
    // A serial number listed in the CRL gives false.
    return !issuerCRL.isRevoked(serialNo);
  }

  /**
   * Return the certificate subject.
   *
   * @return certificate subject
   * @see X500Name
   */
  public Entity getHolder() {
    if (!isDecoded) decode();
    return holder;
  }

  /**
   * Set the certificate subject.
   *
   * @param h certificate subject
   * @see X500Name
   */
  public void setHolder(X500Name h) {
    holder = h;
    resetAll();
  }

  /**
   * Return the certificate subject public key - use getPublicKey() method.
   * @return the certificate subject public key.
   */
  public PublicKey getKey() {
    return getPublicKey();
  }

  /**
   * Set the certificate subject public key - use setPublicKey() method.
   * @param key the certificate subject public key.
   */
  public void setKey(PublicKey key) {
    setPublicKey(key);
  }

  /**
   * Return the certificate subject public key.
   * @return the certificate subject public key.
   */
  public PublicKey getPublicKey() {
    if (!isDecoded) decode();
    return key;
  }

  /**
   * Set the certificate subject public key.
   * @param key the certificate subject public key.
   */
  public void setPublicKey(PublicKey key) {
    this.key = key;
    resetAll();
  }

  /**
   * Return the certificate not before date.
   *
   * @return certificate not before date
   */
  public Date getNotBeforeDate() {
    if (!isDecoded) decode();
    return notBeforeDate;
  }

  /**
   * Set the certificate not before date.
   *
   * @param notBefore the certificate not before date
   */
  public void setNotBeforeDate(Date notBefore) {
    this.notBeforeDate = notBefore;
    resetAll();
  }

  /**
   * Return the certificate not after date.
   *
   * @return certificate not after date
   */
  public Date getNotAfterDate() {
    if (!isDecoded) decode();
    return notAfterDate;
  }

  /**
   * Set the certificate not after date.
   *
   * @param notAfter the certificate not after date
   */
  public void setNotAfterDate(Date notAfter) {
    this.notAfterDate = notAfter;
    resetAll();
  }

  /**
   * Convenience method to set the validity of the certificate.
   * The valid period starts now and ends in 'days' days.
   *
   * @param days the number of days b4 the cert is invalid
   */
  public void setValidity(int days) {
    this.notBeforeDate = new Date();
    // The period is measured from now. For example, days = 365 ends 365 days after the current
    // time.
    this.notAfterDate = Utils.daysFrom(this.notBeforeDate, days);
    resetAll();
  }

  /**
   * Return the certificate subject.
   *
   * @return certificate subject
   * @see X500Name
   */
  public X500Name getSubject() {
    if (!isDecoded) decode();
    return (X500Name)holder;
  }

  /**
   * Convenience method to set the certificate subject name.
   *
   * @param subject the entity owner of this X509 certificate
   */
  public void setSubject(X500Name subject) {
    this.holder = subject;
    resetAll();
  }

  /**
   * Return the certificate issuer.
   *
   * @return certificate issuer
   * @see X500Name
   */
  public X500Name getIssuer() {
    if (!isDecoded) decode();
    return issuer;
  }

  /**
   * Set the certificate issuer. If an issuer CRL has been set,
   * a check is made that the proposed issuer matches the CRL issuer.
   *
   * @param issuer the issuer of this X509 certificate
   * @exception IllegalStateException raised if attempt to set an issuer name
   *  that does not match the CRL issuer name.
   */
  public void setIssuer(X500Name issuer)  {
    // The issuer must be non-null whenever a CRL has been set.
    if (issuerCRL != null && !issuer.equals(issuerCRL.getIssuer()))
        throw new IllegalStateException("Certificate issuer does not match CRL issuer");
    this.issuer = issuer;
    resetAll();
  }

  /**
   * Set the issuer certificate. Setting the issuer
   * certificate sets the issuer name if it has not been set, but does not
   * override a previously set issuer name.
   *
   * @param issuerCert the certificate of the issuer
   * @exception IllegalStateException raised if attempt to set an issuer name
   *  that does not match the CRL issuer name.
   */
  public void setIssuerCertificate(X509 issuerCert)  {
    this.issuerCertificate = issuerCert;
    // An existing issuer name is kept even if it differs from the issuer certificate's subject.
    // verify later rejects such a mismatch.
    if (issuer == null) setIssuer(issuerCert.getSubject());
  }

  /**
   * Set the issuer private key and clear the signature algorithm ID,
   * which is then derived from the private key when the certificate is built.
   *
   * @param privateKey the PrivateKey
   * @see PrivateKey
   */
  public void setIssuerPrivateKey(PrivateKey privateKey) {
    setIssuerPrivateKey(privateKey, null);
  }

  /**
   * Set the issuer private key and the signature algorithm ID.
   * If the signature algorithm ID is null, it is derived from the private
   * key when the certificate is built.
   *
   * @param privateKey the PrivateKey
   * @param sigAlgID the signature algorithm ID, or null
   * @see PrivateKey
   */
  public void setIssuerPrivateKey(PrivateKey privateKey,
      AlgorithmIdentifier sigAlgID) {
    this.issuerPrivateKey = privateKey;
    // setSigAlgID clears the cached tbs and signature, so a new key forces a fresh signature.
    setSigAlgID(sigAlgID);
  }

  /**
   * Set signature algorithm ID.
   * If null is set and an issuer private key is present, the signature
   * algorithm ID is derived from the private key when the certificate is built.
   */
  public void setSigAlgID(AlgorithmIdentifier sigAlgID) {
    this.sigAlgID = sigAlgID;
    resetAll();
  }

  /**
   * Set the issuer CRL that is used to check whether a certificate
   * has been revoked.
   *
   * @param crl the CRL of certificates issued by the certificate
   * issuer, used to check whether this certificate has been revoked.
   * @exception IllegalStateException raised if attempt to set CRL issuer name
   *  that does not match certificate issuer name.
   */
  public void setIssuerCRL(CRL crl) {
    if (!isDecoded) decode();
    // The CRL is stored after the check, and caches are not cleared because the CRL is not part
    // of the encoding. A CRL may be set before any issuer, and the match is then checked by
    // setIssuer.
    if (issuer != null && !issuer.equals(crl.getIssuer()))
        throw new IllegalStateException("CRL issuer does not match certificate issuer");
    this.issuerCRL = crl;
  }

  /**
   * Return the certificate serial number.
   *
   * @return certificate serial number
   */
  public BigInteger getSerialNo() {
    if (!isDecoded) decode();
    return serialNo;
  }

  /**
   * Set the certificate serial number.
   *
   * @param sn the certificate serial number
   */
  public void setSerialNo(BigInteger sn) {
    this.serialNo = sn;
    resetAll();
  }

  // extensions

  /**
   * Determines whether there is an unrecognized critical extension.
   *
   * @return true if a critical unknow extension is found, otherwise false.
   */
  public boolean hasUnrecognizedCriticalExtension() {
    if (!isDecoded) decode();
    if (extensions != null)
      if (extensions.hasUnrecognizedCriticalExtension())
        return true;
    return false;
  }

  /**
   * Return the certificate extensions.
   *
   * @return a vector of X509Extension objects
   * @see X509Extension
   */
  public Vector getExtensions() {
    if (!isDecoded) decode();
    return extensions != null ? extensions.getExtensions() : null;
  }

  /**
   * Return the set of certificate extensions, or null.
   *
   * @return X509ExtensionSet or null
   * @see X509ExtensionSet
   */
  public X509ExtensionSet getExtensionSet() {
    if (!isDecoded) decode();
    return extensions;
  }

  /**
   * Return the certificate extension of the specified type, or null.
   *
   * @return X509Extension or null
   * @see X509Extension
   */
  public X509Extension getExtension(ASN1ObjectID oid) {
    if (!isDecoded) decode();
    return extensions != null ? extensions.getExtension(oid) : null;
  }

  /**
   * Set all the certificate extensions.
   *
   * @param v a vector of X509Extension objects
   * @see X509Extension
   */
  public void setExtensions(Vector v) {
    setExtensions(new X509ExtensionSet(v));
  }

  /**
   * Set all the certificate extensions.
   *
   * @param exts a set of X509Extension objects
   * @see X509Extension
   */
  public void setExtensions(X509ExtensionSet exts) {
    this.extensions = exts;
    resetAll();
  }

  /**
   * Add an extension to the current extensions.
   *
   * @param ext an X509Extension object
   * @see X509Extension
   */
  public void addExtension(X509Extension ext) {
    if (!isDecoded) decode();
    // Created lazily, so adding to a certificate with no extensions turns it into v3 on the next
    // build.
    if (extensions == null) extensions = new X509ExtensionSet();
    extensions.addExtension(ext);
    resetAll();
  }

  /**
   * Return the certificate attributes.
   *
   * @return a X509Attributes object, or a null
   * @see X509Attributes
   */
  public X509Attributes getAttributes() {
    if (!isDecoded) decode();
    return X509Attributes.fromExtensionSet(extensions, 0);
  }

  /**
   * Set all the certificate attributes.
   *
   * @param attr a X509Attributes object
   * @see X509Attributes
   */
  public void setAttributes(X509Attributes attr) {
    if (!isDecoded) decode();
    X509ExtensionSet oldExts = extensions;
    // Attribute extensions come first, and the previous extensions are appended after them in
    // their existing order.
    extensions = X509Attributes.toExtensionSet(attr);
    if (oldExts != null) {
      // add the old extensions to the new set
      Enumeration e = oldExts.getExtensions().elements();
      while (e.hasMoreElements()) {
        extensions.addExtension((X509Extension)e.nextElement());
      }
    }
    resetAll();
  }

  // utility methods

  private transient MessageDigest md5 = null;

  /**
   * compute the MD5 digest for the certificate
   *
   * @return a byte array containing the 16 byte fingerprint of
   *  the certificate
   */
  public byte[] getFingerprint() {
    if (!isDecoded) decode();
    try {
      if (md5 == null) md5 = MessageDigest.getInstance(AlgID.md5);
      // The fingerprint covers the whole encoding including signature and is 16 bytes. The digest
      // object is created once and kept in a transient field, so it is not serialized.
      return md5.computeDigest(Utils.toBytes(toASN1Sequence()));
    }
    catch(AlgorithmIdentifierException algEx) {
      throw new IllegalStateException("MD5 class not found. " + algEx.toString());
    }
    catch(SignatureException ex) {
      throw new IllegalStateException(ex.toString());
    }
  }

  /**
   * Return the certID value.
   *
   * @return the digest of the issuer name and the serial number
   */
  public static byte[] getCertID(X500Name issuer, BigInteger serial,
      MessageDigest md) {
    // init discards whatever state the caller's digest held.
    md.init();
    // The digest covers the issuer's string form followed by the decimal serial, not their DER
    // encoding. For example, serial 255 contributes the ASCII text "255".
    md.updateASCII(issuer.toString());
    md.updateASCII(serial.toString());
    md.computeCurrent();
    return md.getDigestBits();
  }

  /**
   * Return the certID value.
   *
   * @return the digest of this certificate's issuer name and serial number
   */
  public byte[] getCertID(MessageDigest md) {
    if (!isDecoded) decode();
    return getCertID(issuer, serialNo, md);
  }

  /**
   * Return the signature algorithm OID.
   *
   * @return the signature algorithm object identifier
   */
  public ASN1ObjectID getSigAlgOID() {
    // Called only for its side effect of deriving sigAlgID from the issuer private key. Without
    // either, this throws IllegalStateException.
    try { getTBSCert(); }
    catch (SignatureException ex) {
      throw new IllegalStateException(ex.toString());
    }
    
    if (sigAlgID != null)
      return sigAlgID.getOID();
    else
      throw new IllegalStateException("Signature algorithm not defined");
  }

  /**
   * Return the signature algorithm ID as a string.
   *
   * @return a variable length string depending on the algorithm ID
   */
  public String getSigAlgString() {
    return getSigAlgOID().toStringCompact();
  }

  /**
   * Verify a signature using the public key in the certificate.
   *
   * @param docBytes the bytes for which a digest will be performed
   * @param sigBytes the encrypted digest, ie signature
   * @return true if verified, false if not verified
   * @exception AuthenticationException thrown when there is an exception
   *  during the verification process
   */
  public boolean verifySignature(byte[] docBytes, byte[] sigBytes)
    throws AuthenticationException {
    if (!isDecoded) decode();
    return CryptoUtils.verifySignature(key, docBytes, sigBytes);
  }

  /**
   * Verify a signature using the public key in the certificate
   * and the given signature algorithm.
   *
   * @param docBytes the bytes for which a digest will be performed
   * @param sigBytes the encrypted digest, ie signature
   * @param sigAlgID the signature algorithm ID, including any parameters
   * @return true if verified, false if not verified
   * @exception AuthenticationException thrown when there is an exception
   *  with sigAlgID, the key, or during the verification process
   */
  public boolean verifySignature(byte[] docBytes, byte[] sigBytes,
        AlgorithmIdentifier sigAlgID) throws AuthenticationException {
    if (!isDecoded) decode();
    try {
      Signature sig = Signature.getInstance(sigAlgID);
      sig.setPublicKey(this.key);
      sig.setDocument(docBytes);
      sig.setSigBytes(sigBytes);
      return sig.verify();
    }
    catch(AlgorithmIdentifierException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch(InvalidKeyException ex) {
      throw new AuthenticationException(ex.toString());
    }
  }

  /**
   * The object equality method.
   *
   * @param obj the other object
   * @return true if the encodings of the x509 certs are equal
   */
  public boolean equals(Object obj) {
    if (!isDecoded) decode();
    if (obj != null && obj instanceof X509)
      return equals((X509)obj);
    else
      return false;
  }

  /**
   * The object equality method.
   *
   * @param other the other X509 certificate
   * @return true if the DER encoding of the x509 certs are equal
   */
  private boolean equals(X509 other) {
    if (!isDecoded) decode();
    // Equality compares complete DER encodings including the signature, so both certificates must
    // be encodable, which may trigger signing.
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes(other));
  }

  /**
   * The object hascode method.
   *
   * @return the hashcode of the DER encoding of the certificate string
   */
  public int hashCode() {
    if (!isDecoded) decode();
    // Built from the same encoding as equals, so equal certificates give equal hashes. The
    // byte-to-String conversion uses the platform default charset.
    return new String(Utils.toBytes(this)).hashCode();
  }

  /**
   * The object toString method. Note that the output string may
   * be large.
   *
   * @return the string representing the certificate
   */
  public String toString() {
    if (!isDecoded) decode();
    String s = "";
    // Computing the fingerprint and algorithm name may sign or throw, as for getEncoded.
    s += "{ fingerprint = " + Utils.toHexString(getFingerprint());
    s += ", notBefore = " + notBeforeDate;
    s += ", notAfter = " + notAfterDate;
    s += ", holder = " + holder;
    s += ", issuer = " + issuer;
    s += ", serialNo = " + serialNo;
    s += ", sigAlgOID = " + getSigAlgString();
    s += ", key = " + key;
    if (extensions != null && extensions.size() > 0) {
      s += ", extensions = {";
      boolean mid = false;
      Enumeration e = extensions.getExtensions().elements();
      while (e.hasMoreElements()) {
        if (mid) s += ", ";
        s += (X509Extension)e.nextElement();
        mid = true;
      }
      s += " }";
    }
    s += " }";
    return s;
  }

  /**
   * Methods implementing Externalizable interface.
   */
  public void writeExternal(ObjectOutput os) throws IOException {
    // The whole DER encoding is written as one byte array, which readExternal expects.
    os.writeObject(Utils.toBytes(this));
  }
  public void readExternal(ObjectInput is)
      throws IOException, ClassNotFoundException {
    byte[] data;
    try {
      // Only a byte array is accepted. Any other object type becomes InvalidInputException.
      data = (byte[])is.readObject();
    }
    catch (ClassCastException ex) {
      throw new InvalidInputException(ex);
    }
    // The fresh object has no issuer yet, so input adopts the parsed issuer.
    this.input(new UnsyncByteArrayInputStream(data));
  }
}
