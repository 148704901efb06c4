package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

/**

 * A PKCS 7 signed data.  (See <b>PKCS #7: Cryptographic Message Syntax
 * Standard</b>.)
 *
 */

public class PKCS7 implements ASN1Object {

    private Vector certificates;
    private Vector crls;
    private X500Name issuer;
    private BigInteger serialNo;
    private RSAPublicKey pubKey;
    private Signature sig;
    private byte[] aaBytes;
    private byte[] hashBytes;
    private byte[] docHash;
    private byte[] sigBytes;
    private AlgorithmIdentifier mdAlg;
    private ASN1Sequence contents;
    protected static final int[] pkcs7 = {1, 2, 840, 113549, 1, 7};

    /**
     * An empty signedData.
     * 
     */
    public PKCS7() {
    }

    /**
     * Create a signedData with certificates and certificate revocation lists.
     * No signer information is included.
     * 
     * @param certificates A collection of <code>X509</code> certificates.
     * @param crls A collection of <code>CRL</code> certificate revocation
     * lists.
     */
    public PKCS7(Vector certificates, Vector crls) {
	this.certificates = certificates;
	this.crls = crls;
    }

    /**
     * Create a signedData with a single certificate.
     * 
     * @param cert The certificate.
     */
    public PKCS7(X509 cert) {
	certificates = new Vector();
	certificates.addElement(cert);
    }

    /**
     * Create a signedData with certificate revocation lists.
     * 
     * @param crl The certificate revocation list.
     */
    public PKCS7(CRL crl) {
	crls = new Vector();
	crls.addElement(crl);
    }

    /**
     * Create and sign a signedData with default message digest algorithm
     * which is host to the signature algorithm for the signing key.
     * 
     * @param signer The identity of the signer.
     * @param k The private key that is associated with the signer.  This key
     * must be an RSA key.
     * @param doc The document to be signed.
     * @exception SignatureException If an unrecoverable error occurs during
     * the signing operation.
     */
    public PKCS7(X509 signer, RSAPrivateKey k, byte[] doc) 
	throws SignatureException {
	this();
	sign(signer, k, doc);
    }

    /**
     * Load this signedData from an input stream.
     * 
     * @param in The input stream.
     * @exception IOException If an I/O error occurs.
     */
    public PKCS7(InputStream in) throws IOException {
	input(in);
    }

    /**
     * Load this signedData from an ASN1 sequence.
     * 
     * @param s The ASN1 sequence.
     * @exception IOException If an I/O error occurs.
     */
    public PKCS7(ASN1Sequence s) throws IOException {
	input(s);
    }

    /**
     * Get the collection of <code>X509</code> certificates contained in this
     * signedData.
     * 
     * @return The collection of certificates.
     */
    public Vector getCertificates() {
	return certificates;
    }

    /**
     * Get the collection of <code>CRL</code> certificate revocation lists
     * contained in this signedData.
     * 
     * @return The collection of certificate revocation lists.
     */
    public Vector getCRLs() {
	return crls;
    }

    /**
     * Add a certificate to this signedData.
     * 
     * @param cert The certificate.
     */
    public void addCertificate(X509 cert) {
	if (certificates == null) 
	    certificates = new Vector();
	certificates.addElement(cert);
	contents = null;
    }

    /**
     * Add a certificate revocation list to this signedData.
     * 
     * @param crl The certificate revocation list.
     */
    public void addCRL(CRL crl) {
	if (crls == null) 
	    crls = new Vector();
	crls.addElement(crl);
	contents = null;
    }

    /**
     * Get the issuer's distinguished name.  This field is available only
     * after the signedData has been loaded, or after the <code>sign</code>
     * method has been called.
     * 
     * @return The issuer's name, or <code>null</code> if not available.
     */
    public X500Name getIssuer() {
	return issuer;
    }

    /**
     * Get the subject's serial number.  This field is available only
     * after the signedData has been loaded, or after the <code>sign</code>
     * method has been called.
     * 
     * @return The subject's serial number, or <code>null</code> if not
     * available.
     */
    public BigInteger getSerialNo() {
	return serialNo;
    }

    /**
     * Set the public key which can be used to verify a signature.
     * 
     * @param pk The public key.  This key must be an RSA key.
     */
    public void setPublicKey(RSAPublicKey pk) {
	this.pubKey = pk;
	if (aaBytes != null) {
	    try {
		sig = Signature.getInstance(getSigAlgID(mdAlg));
		sig.setPublicKey(pubKey);
	    } catch (AlgorithmIdentifierException ex) {
		throw new IllegalStateException(ex.toString());
	    } catch (InvalidKeyException ex) {
		throw new IllegalStateException(ex.toString());
	    }
	    sig.setDocument(aaBytes);
	    sig.setSigBytes(sigBytes);
	}
    }

    /**
     * Set the identity of the signer, when calling <code>verify</code>.
     * 
     * @param signer The identity of the signer.
     */
    public void setSigner(X509 signer) {
	if (issuer == null)
	    issuer = signer.getIssuer();
	else if (!issuer.equals(signer.getIssuer()))
	    throw new RuntimeException("The issuer is " + issuer + ", which is not " + signer.getIssuer());
	if (serialNo == null)
	    serialNo = signer.getSerialNo();
	else if (!serialNo.equals(signer.getSerialNo()))
	    throw new RuntimeException("The serial number is " + serialNo + ", which is not " + signer.getSerialNo());
	setPublicKey((RSAPublicKey)signer.getPublicKey());
    }

    /**
     * Set the document whose signature is to be verified.
     * 
     * @param doc The data that has been signed.
     */
    public void setDocument(byte[] doc) {
	if (pubKey == null)
	    throw new IllegalStateException("The public key is not set");
	if (aaBytes == null) {
	    try {
		sig = Signature.getInstance(getSigAlgID(mdAlg));
		sig.setPublicKey(pubKey);
	    } catch (AlgorithmIdentifierException ex) {
		throw new IllegalStateException(ex.toString());
	    } catch (InvalidKeyException ex) {
		throw new IllegalStateException(ex.toString());
	    }
	    sig.setDocument(doc);
	    sig.setSigBytes(sigBytes);
	} else {
	    try {
		MessageDigest hash = MessageDigest.getInstance(mdAlg);
		hash.update(doc);
		hash.computeCurrent();
		docHash = hash.digestBits;
	    } catch (AlgorithmIdentifierException aie) {
		throw new IllegalStateException(aie.toString());
	    }
	}
    }

    /**
     * Sign a document, using signature algorithms that are hosts for the
     * signature algorithm of the signing key.
     * 
     * @param signer The identity of the signer.
     * @param privKey The private key of the signer.  This key must be an RSA
     * key.
     * @param doc The document to be signed.
     * @exception SignatureException If an unrecoverable error occurs during
     * the signing operation.
     */
    public void sign(X509 signer, RSAPrivateKey privKey, byte[] doc) 
	throws SignatureException {
	contents = null;
	issuer = signer.getIssuer();
	serialNo = signer.getSerialNo();
	if (!signer.getPublicKey().getAlgorithm().equals("RSA"))
	    throw new SignatureException("Only RSA signatures are supported");
	pubKey = (RSAPublicKey)signer.getPublicKey();
	sig = Signature.getInstance(privKey);
	mdAlg = getDigestAlgID(sig.getAlgID());
	sig.setDocument(doc);
	sig.sign();
	sigBytes = sig.getSigBytes();
    }

    /**
     * Sign a document.
     * 
     * @param signer The identity of the signer.
     * @param privKey The private key of the signer.  This key must be an RSA
     * key.
     * @param sigAlg Identifier of the signature algorithm to be used for
     * signing.
     * @param doc The document to be signed.
     * @exception SignatureException If an unrecoverable error occurs during
     * the signing operation.
     */
    public void sign(X509 signer, RSAPrivateKey privKey, 
	AlgorithmIdentifier sigAlg, byte[] doc)
	throws SignatureException {
	contents = null;
	issuer = signer.getIssuer();
	serialNo = signer.getSerialNo();
	if (!signer.getPublicKey().getAlgorithm().equals("RSA"))
	    throw new SignatureException("Only RSA signatures are supported");
	pubKey = (RSAPublicKey)signer.getPublicKey();
	mdAlg = getDigestAlgID(sigAlg);
	try {
	    sig = Signature.getInstance(sigAlg);
	} catch (AlgorithmIdentifierException ex) {
	    throw new SignatureException(ex.toString());
	}
	try {
	    sig.setPrivateKey(privKey);
	} catch (InvalidKeyException ex) {
	    throw new SignatureException(ex.toString());
	}
	sig.setDocument(doc);
	sig.sign();
	sigBytes = sig.getSigBytes();
    }

    /**
     * Verify the document's signature.
     * 
     * @return <code>true</code> if the signature is authentic,
     * <code>false</code> if it is not.
     * @exception AuthenticationException If an unrecoverable error occurs
     * while verifying the signature.
     */
    public boolean verify() throws AuthenticationException {
	if (aaBytes == null) 
	    return sig.verify();
	return (sig.verify() && MessageDigest.isEqual(docHash, hashBytes));
    }

    /**
     * Output an encoded representation of this signedData to an output stream.
     * 
     * @param out The output stream.
     * @exception IOException If an I/O error occurs.
     */
    public void output(OutputStream out) throws IOException {
	outputASN1().output(out);
    }

    private ASN1Sequence outputASN1() {
	if (contents != null) 
	    return contents;
	ASN1Sequence s = new ASN1Sequence();
	s.addElement(new ASN1ObjectID(pkcs7, 2));
	ASN1Sequence sd = new ASN1Sequence();
	sd.addElement(new ASN1Integer(1L));
	sd.addElement(new ASN1Set());
	ASN1Sequence ci = new ASN1Sequence();
	ci.addElement(new ASN1ObjectID(pkcs7, 1));
	sd.addElement(ci);
	if (certificates != null) 
	    sd.addElement(new ASN1GenericConstructed(certificates, 0));
	if (crls != null)
	    sd.addElement(new ASN1GenericConstructed(crls, 1));
	if (sig == null) 
	    sd.addElement(new ASN1Set());
	else {
	    ASN1Sequence si = new ASN1Sequence();
	    si.addElement(new ASN1Integer(1L));
	    ASN1Sequence iasn = new ASN1Sequence();
	    iasn.addElement(issuer);
	    iasn.addElement(new ASN1Integer(serialNo));
	    si.addElement(iasn);
	    si.addElement(mdAlg);
	    si.addElement(AlgID.rsaEncryption);
	    si.addElement(new ASN1OctetString(sigBytes));
	    sd.addElement(new ASN1Set(si));
	}
	s.addElement(new ASN1GenericConstructed(sd, 0));
	contents = s;
	return s;
    }

    private static AlgorithmIdentifier getDigestAlgID(
	AlgorithmIdentifier sigAlgID) {
	if (sigAlgID.getOID().equals(AlgID.md2WithRSAEncryption.getOID()))
	    return AlgID.md2;
	if (sigAlgID.getOID().equals(AlgID.md5WithRSAEncryption.getOID()))
	    return AlgID.md5;
	if (sigAlgID.getOID().equals(AlgID.sha_1WithRSAEncryption.getOID()))
	    return AlgID.sha_1;
	throw new IllegalStateException("Unsupported signature algorithm identifier");
    }

    private static AlgorithmIdentifier getSigAlgID(AlgorithmIdentifier 
	mdAlgID) {
	if (mdAlgID.getOID().equals(AlgID.md2.getOID()))
	    return AlgID.md2WithRSAEncryption;
	if (mdAlgID.getOID().equals(AlgID.md5.getOID()))
	    return AlgID.md5WithRSAEncryption;
	if (mdAlgID.getOID().equals(AlgID.sha_1.getOID()) ||
	    mdAlgID.getOID().equals(AlgID.sha.getOID()))
	    return AlgID.sha_1WithRSAEncryption;
	throw new IllegalStateException("Unsupported message digest algorithm identifier");
    }

    /**
     * Load this signedData from an input stream.
     * 
     * @param in The input stream.
     * @exception IOException If an I/O error occurs.
     */
    public void input(InputStream in) throws IOException {
	input(new ASN1Sequence(in));
    }

    /**
     * Load this signedData from an ASN1 sequence.
     * 
     * @param s The ASN1 sequence.
     * @exception IOException If an I/O error occurs.
     */
    public void input(ASN1Sequence s) throws IOException {
	try {
	    contents = s;
	    ASN1ObjectID contentType = (ASN1ObjectID)s.elementAt(0);
	    if (!contentType.equals(pkcs7, 2))
		throw new IOException("contentType has to be signedData");
	    if (s.elements().size() < 2)
		throw new IOException("No content");
	    ASN1Sequence sd =
		(ASN1Sequence)((ASN1GenericConstructed)s.elementAt(1)).elementAt(0);
	    certificates = null;
	    crls = null;
	    int i = 3;
	    while (!(sd.elementAt(i) instanceof ASN1Set)) {
		ASN1GenericConstructed set = 
		    (ASN1GenericConstructed)sd.elementAt(i);
		switch (set.getTag()) {
		case 0:
		    certificates = new Vector();
		    int size = set.size();
		    for (int c = 0; c < size; c++) 
			certificates.addElement
			  (new X509(Utils.toStream(set.elementAt(c))));
		    break;
		case 1:
		    crls = new Vector();
		    size = set.size();
		    for (int c = 0; c < size; c++) 
			crls.addElement
			  (new CRL(Utils.toStream(set.elementAt(c))));
		    break;
		default:
		    break;
		}
		i++;
	    }
	    ASN1Set signerInfos = (ASN1Set)sd.elementAt(i);
	    if (signerInfos.elements().size() > 0) {
		i = 0;
		ASN1Sequence si = (ASN1Sequence)signerInfos.elementAt(0);
		i++;
		ASN1Sequence iasn = (ASN1Sequence)si.elementAt(i++);
		issuer = new X500Name((ASN1Sequence)iasn.elementAt(0));
		serialNo = ((ASN1Integer)iasn.elementAt(1)).getValue();
		mdAlg = new AlgorithmIdentifier
		  (Utils.toStream((ASN1Sequence)si.elementAt(i++)));
		// optional authenticated attributes carrying the message digest
		if (si.elementAt(i) instanceof ASN1GenericConstructed) {
		    ASN1Set authAttrs = new ASN1Set(
		      ((ASN1GenericConstructed)si.elementAt(i++)).elements());
		    aaBytes = Utils.toBytes(authAttrs);
		    hashBytes = null;
		    Vector attrs = authAttrs.elements();
		    int size = attrs.size();
		    for (int j = 0; j < size; j++) {
			ASN1Sequence attribute = 
			    (ASN1Sequence)attrs.elementAt(j);
			ASN1ObjectID attrType = 
			    (ASN1ObjectID)attribute.elementAt(0);
			if (attrType.equals(ASN1Utils.pkcsID, 9, 4)) {
			    hashBytes = ((ASN1OctetString)
				((ASN1Set)attribute.elementAt(1)).elementAt(0)).getValue();
			}
		    }
		    if (hashBytes == null)
			throw new IOException("No message digest found in authenticatedAttributes");
		}
		ASN1ObjectID encryptionAlgID =
		    (ASN1ObjectID)((ASN1Sequence)si.elementAt(i++)).elementAt(0);
		if (!encryptionAlgID.equals(AlgID.rsaEncryption.getOID()))
		    throw new IOException
		      ("Unsupported encryption algorithm " + encryptionAlgID);
		sigBytes = ((ASN1OctetString)si.elementAt(i++)).getValue();
	    }
	} catch (ClassCastException ex) {
	    throw new ASN1FormatException(ex.toString());
	} catch (IndexOutOfBoundsException ex) {
	    throw new ASN1FormatException(ex.toString());
	}
    }

    public int length() {
	return outputASN1().length();
    }

    public byte[] getEncoded() {
	return outputASN1().getEncoded();
    }

}
