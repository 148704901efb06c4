/*
 * Builds, signs, parses and verifies a certificate signing request. getCertReqInfo builds the
 * signed part (version 0, subject, public key info, attributes under context tag 0) once and
 * caches it. sign encodes that part, stores the signature and the algorithm, and drops only the
 * outer encoding. toASN1Sequence then wraps the info, algorithm and bit-string signature, signing
 * first if no signature exists. Each setter calls resetAll, so a change discards the cached info
 * and signature and the next output signs again, which requires a private key. input parses a
 * request and then checks its signature against the public key it contains.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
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
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CertificateRequest implements ASN1Object {

    private X500Name subject;
    private PublicKey pubKey;
    private AttributeSet attributes;
    private ASN1Sequence certReqInfo;

    private PrivateKey privKey;
    private AlgorithmIdentifier sigAlgID;
    private byte[] sigBytes;
    /**
     * When true and there are no attributes, the attributes element is left out entirely rather
     * than written as an empty [0].
     */
    private boolean useWrongFormat;
    
    public CertificateRequest() {
    }

    public CertificateRequest(X500Name subject, KeyPair kp) {
	this(subject, kp, false);
    }

    public CertificateRequest(X500Name subject, KeyPair kp, 
			      boolean useWrongFormat) {
	this.subject = subject;
	this.pubKey = kp.getPublic();
	this.privKey = kp.getPrivate();
	this.useWrongFormat = useWrongFormat;
    }
    
    public CertificateRequest(InputStream is) throws IOException {
	input(is);
    }

    public CertificateRequest(byte[] data) throws IOException {
	this(new UnsyncByteArrayInputStream(data));
    }

    public void sign() throws SignatureException {
	sign(RandomBitsSource.getDefault());
    }

    public void sign(RandomBitsSource rbs) throws SignatureException {
	ASN1Sequence certReqInfo = getCertReqInfo();

	try {
	    Signature sig = Signature.getInstance(privKey);
	    // An algorithm set by the caller is applied to the signer; otherwise the signer's own
	    // choice is recorded, so the encoding names the algorithm actually used.
	    if(sigAlgID != null) {
		sig.setAlgID(sigAlgID);
	    }
	    else {
		sigAlgID = sig.getAlgID();
	    }
	    sig.setRandomBitsSource(rbs);
	    sig.setDocument(Utils.toBytes(certReqInfo));
	    sigBytes = sig.sign();
	} catch (AlgorithmIdentifierException ex) {
	    throw new SignatureException(ex.toString());
	}
	// Only the outer encoding is dropped; the info and the new signature are kept for output.
	reset();
    }

    /**
     * Signs lazily. A parsed request already holds its signature bytes, so it is not signed again.
     */
    public byte[] getSigBytes() throws SignatureException {
	if(sigBytes == null) 
	    sign();
	
	return sigBytes;
    }
    
    /**
     * Stays cached until resetAll, so later field changes take effect only through the setters.
     */
    private ASN1Sequence getCertReqInfo() {
	if(certReqInfo == null) {
	    certReqInfo = new ASN1Sequence();
	    certReqInfo.addElement(new ASN1Integer(0L));
	    certReqInfo.addElement(subject);
	    certReqInfo.addElement(CryptoUtils.subjectPublicKeyInfo(pubKey));
	    if(attributes != null) {
		// Places the attribute set's elements inside constructed context tag 0 instead of a SET.
		certReqInfo.addElement(new ASN1GenericConstructed(attributes.toASN1Set().elements(), 0));
	    }
	    else if(!useWrongFormat) {
		certReqInfo.addElement(new ASN1GenericConstructed(new Vector(), 0));
	    }
	}

	return certReqInfo;
    }
    
    public void input(InputStream is) throws IOException {
	// Clears cached encodings so that output after parsing uses the parsed content.
	resetAll();

	ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
	
	// Keeps the signed part as one sequence so it can be re-encoded for verification and parsed
	// again below.
	certReqInfo = new ASN1Sequence(sis);
	sigAlgID = new AlgorithmIdentifier(sis);
	sigBytes = ASN1BitString.inputValue(sis);
	
	sis.terminate();
	
	sis = new ASN1SequenceInputStream(Utils.toStream(certReqInfo));
	int version = ASN1Integer.inputValue(sis).intValue();
	if(version != 0)
	    throw new ASN1FormatException("Expected version 0, got " +
					  version);
	subject = new X500Name(sis);
	pubKey = CryptoUtils.inputSPKI(sis);
	// Attributes are optional; when present, their [0] tag is replaced with SET (17) so
	// AttributeSet can read them.
	if(sis.hasMoreData()) {
	    if(sis.getCurrentTag() != 0) 
		throw new ASN1FormatException("Expected tag 0, got " +
					      sis.getCurrentTag());
	    sis.setCurrentTag(17);
	    attributes = new AttributeSet(sis);
	}
	
	sis.terminate();

	// Verification comes last, so a request with a bad signature or an unusable algorithm makes
	// parsing, and the stream constructor, throw IOException.
	try {
	    if (!verifySignature())
		throw new IOException("Invalid signature");
	} catch (AuthenticationException ex) {
	    throw new IOException(ex.toString());
	}
    }
    
    /**
     * Checks the signature against the public key carried in the request itself, over the
     * re-encoded signed part.
     */
    public boolean verifySignature() throws AuthenticationException {
	try {
	    Signature sig = Signature.getInstance(sigAlgID);
	    sig.setPublicKey(pubKey);
	    sig.setDocument(Utils.toBytes(certReqInfo));
	    sig.setSigBytes(sigBytes);
	    return sig.verify();
	} catch(AlgorithmIdentifierException ex) {
	    throw new AuthenticationException(ex.toString());
	} catch(InvalidKeyException ex) {
	    throw new AuthenticationException(ex.toString());
	}
    }

    public void output(OutputStream os) throws IOException {
	try {
	    toASN1Sequence().output(os);
	} catch (SignatureException ex) {
	    throw new OutputGenerationException(ex.toString());
	}
    }

    /**
     * Returns 0 when signing fails, while output raises OutputGenerationException for the same
     * failure.
     */
    public int length() {
	try {
	    return toASN1Sequence().length();
	} catch (SignatureException ex) {
	    return 0;
	}
    }

    private ASN1Sequence contents = null;
    ASN1Sequence toASN1Sequence() throws SignatureException {
	if(contents == null) {
	    // signs the request now if it has not been signed yet
	    getSigBytes();
	    
	    ASN1Sequence seq = new ASN1Sequence();
	    seq.addElement(certReqInfo);
	    seq.addElement(sigAlgID);
	    seq.addElement(new ASN1BitString(sigBytes));

	    contents = seq;
	}
	return contents;
    }
    
    /**
     * Drops only the outer encoding.
     */
    private void reset() {
	contents = null;
    }

    /**
     * Also drops the signed part and the signature, so the next encoding rebuilds and re-signs.
     */
    private void resetAll() {
	reset();
	certReqInfo = null;
	sigBytes = null;
    }

    public void setSubject(X500Name subject) {
	this.subject = subject;
	resetAll();
    }
    
    public X500Name getSubject() {
	return subject;
    }
    
    public void setPublicKey(PublicKey pk) {
	pubKey = pk;
	resetAll();
    }

    public PublicKey getPublicKey() {
	return pubKey;
    }

    public void setPrivateKey(PrivateKey privKey) {
	setPrivateKey(privKey, null);
    }
    
    /**
     * A null algorithm lets sign take the signer's default.
     */
    public void setPrivateKey(PrivateKey privKey, 
			      AlgorithmIdentifier sigAlgID) {
	this.privKey = privKey;
	setSigAlgID(sigAlgID);
    }

    public void setSigAlgID(AlgorithmIdentifier sigAlgID) {
	this.sigAlgID = sigAlgID;
	resetAll();
    }

    public Attribute addAttribute(ASN1ObjectID type, ASN1Object value) {
	return addAttribute(new Attribute(type, value));
    }

    /**
     * Any change to attributes invalidates the cached info and signature.
     */
    public Attribute addAttribute(Attribute attr) {
	resetAll();

	if(attributes == null) 
	    attributes = new AttributeSet();
	
	return attributes.addAttribute(attr);
    }

    public Attribute getAttribute(ASN1ObjectID type) {
	return (attributes != null) ? attributes.getAttribute(type) : null;
    }

    public AttributeSet getAttributes() {
	return attributes;
    }

    /**
     * Reads the current extensions, adds the new one, and writes the whole set back as the
     * extensionRequest attribute; returns the extension of the same type that was there before, or
     * null.
     */
    public X509Extension addExtension(X509Extension ext) {
	X509ExtensionSet extSet = getExtensions();
	if(extSet == null) {
	    extSet = new X509ExtensionSet();
	}
	X509Extension old = extSet.getExtension(ext.getType());
	extSet.addExtension(ext);
	setExtensions(extSet);

	return old;
    }
    
    /**
     * Stores the set as the extensionRequest attribute and returns a set parsed from the first
     * value of whatever attribute addAttribute returns, or null.
     */
    public X509ExtensionSet setExtensions(X509ExtensionSet extSet) {
	Attribute attribute = addAttribute(PKIX.extensionRequest,
				       extSet);
	if(attribute != null) {
	    try {
		return new X509ExtensionSet
		    (Utils.toStream((ASN1Object)attribute.getValues().
				    elementAt(0)));

	    } catch(IOException ex) {
		// IO errors while reparsing are rethrown unchecked.
		throw new RuntimeException(ex.toString());
	    }
	}
	else {
	    return null;
	}
    }

    /**
     * Returns a newly parsed copy, so changing it has no effect on the request until it is passed
     * to setExtensions.
     */
    public X509ExtensionSet getExtensions() {
	Attribute attribute = getAttribute(PKIX.extensionRequest);
	if(attribute != null) {
	    try {
		return new X509ExtensionSet
		    (Utils.toStream((ASN1Object)attribute.getValues().
				    elementAt(0)));

	    } catch(IOException ex) {
		throw new RuntimeException(ex.toString());
	    }
	}
	else {
	    return null;
	}
    }

    public void setUseWrongFormat(boolean useWrongFormat) {
	this.useWrongFormat = useWrongFormat;
	resetAll();
    }

    public boolean getUseWrongFormat() {
	return useWrongFormat;
    }
    
    public String toString() {
	return "subject = " + subject + ", pubKey = " + pubKey;
    }
}
