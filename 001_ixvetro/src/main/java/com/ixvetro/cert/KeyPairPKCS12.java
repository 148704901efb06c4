package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Simple-minded class for maintaining private keys and certificate
 * chains using PKCS#12. Provides additional high-level operations
 * beyond those in the PKCS12 base class.
 */

public
class KeyPairPKCS12 extends PKCS12 {
    /**
     * Certificates ordered bottom to top, set by orderCertificateChain. Null means not yet
     * ordered.
     */
    private Vector orderedCertChain = null;

    /**
     * Construct empty structure. setPassword must be called before use.
     */
    public KeyPairPKCS12() {
        super();
    }
    /**
     * Construct keyPair with given keys and certs. No password
     * is set. Can set passwd later with setPassword().
     */
    public KeyPairPKCS12 (PrivateKeyPKCS8 pkcs8, Vector certChain, int mode) {
        this (pkcs8, certChain, mode, null);
    }

    /**
     * Construct keyPair with given keys and certs. No password
     * is set. Can set passwd later with setPassword().
     */
    public KeyPairPKCS12 (PrivateKeyPKCS8 pkcs8, Vector certChain, int mode, String friendlyName) {
        // Stays null when there is no chain; then no bag gets a LocalKeyID.
        byte[] localKeyID = null;

        // Index 0 of certChain is taken as the bottom certificate, the one matching the private
        // key.
        if (certChain != null && certChain.size() > 0) {
            X509 botCert = (X509)certChain.elementAt(0);

            // The SHA-1 fingerprint of the bottom certificate serves as
            // the LocalKeyID attribute of the key and certificate bags.

            MessageDigest sha = null;
            try {
                sha = MessageDigest.getInstance (AlgID.sha_1);
            }catch (AlgorithmIdentifierException ex) {
                throw new RuntimeException ("SHA1 class not found. "+ex.toString());
            }
            localKeyID = sha.computeDigest ((botCert).getEncoded());
        }
        if (pkcs8 != null) {
            // The key goes in its own safe, which is added before the certificate safe.
            PKCS12Safe k = new PKCS12Safe (this, -2);
            PKCS12Bag b = new PKCS12ShroudedKeyBag (k, pkcs8);
            if (localKeyID != null)
                b.setLocalKeyID(localKeyID);
            if (friendlyName != null)
                b.setFriendlyName(friendlyName);
            k.addBag(b);
            addAuthSafe(k);
        }
        if (certChain != null && certChain.size() > 0) {
            PKCS12Safe cc = new PKCS12Safe (this, mode);
            // Certificates above the bottom one are added from the top of the chain downward. The
            // bottom certificate is added last and carries the same LocalKeyID and friendly name
            // as the key bag.
            for (int i = certChain.size() - 1; i > 0; i--) {
                cc.addBag(new PKCS12CertBag (cc, (X509)certChain.elementAt(i)));
            }
            X509 botCert = (X509)certChain.elementAt(0);
            PKCS12Bag b = new PKCS12CertBag (cc, botCert);
            if (localKeyID != null) {
                b.setLocalKeyID(localKeyID);
            }
            if (friendlyName != null)
                b.setFriendlyName(friendlyName);
            cc.addBag(b);
            addAuthSafe(cc);
        }
    }


    /**
     * Construct keyPair with given password, keys and certs.
     */
    public KeyPairPKCS12 (String passwd, PrivateKeyPKCS8 pkcs8, Vector certChain, int mode) {
         this (passwd, pkcs8, certChain, mode, null);
     }
    /**
     * Construct keyPair with given password, keys and certs.
     */
    public KeyPairPKCS12 (String passwd, PrivateKeyPKCS8 pkcs8, Vector certChain, int mode, String friendlyName) {
        this (pkcs8, certChain, mode, friendlyName);
        // The password is set after the safes are built. The MAC is derived from it when the
        // structure is first encoded.
        setPassword (passwd);
    }


    /**
     * Read a KeyPairPKCS12 given a password and a stream
     */
    public KeyPairPKCS12 (String passwd, InputStream is) throws IOException {
        super (passwd, is);
        // The superclass constructor already ran the overridden input. This class's field
        // initializer then set orderedCertChain back to null, so the chain must be ordered again
        // here.
        orderCertificateChain();
    }

    /**
     * Read a KeyPairPKCS12 given a password and an ASN1Sequence
     */
    public KeyPairPKCS12 (String passwd, ASN1Sequence s) throws IOException {
        // Same reason as the stream constructor: the field initializer undid the ordering done
        // during the superclass constructor.
        super (passwd, s);
        orderCertificateChain();
    }

    // Overridden methods

    public void input (ASN1Sequence s) throws IOException {
        super.input (s);
        // Cleared first because orderCertificateChain returns at once when a chain is already set.
        orderedCertChain = null;
        orderCertificateChain();
    }

    public void input (InputStream is) throws IOException {
        super.input(is);
        orderedCertChain = null;
        orderCertificateChain();
    }



    // Extended high-level APIs

    /**
     * Get the local private key bag object.
     * @return Null if no private key is found
     */
    private PKCS12ShroudedKeyBag getShroudedKeyBag() {
        Vector as = getAuthSafes();
        int size = as.size();
        for (int i = 0; i < size; i++) {
            PKCS12Safe s = (PKCS12Safe)as.elementAt(i);
            Vector v = s.getBags();
            int bagCount = v.size();
            for (int bagIndex = 0; bagIndex < bagCount; bagIndex++) {
                PKCS12Bag b = (PKCS12Bag)v.elementAt(bagIndex);
                // Returns the first shrouded key bag in safe order. Any further key bags are
                // ignored.
                if (b instanceof PKCS12ShroudedKeyBag) {
                    return (PKCS12ShroudedKeyBag)b;
                }
            }
        }
        return (null);
    }

    /**
     * Get the local private key as a PrivateKeyPKCS8.
     * @return Null if no private key is found
     */
    public PrivateKeyPKCS8 getPrivateKeyPKCS8() {
        PKCS12ShroudedKeyBag b = getShroudedKeyBag();
        if (b != null) return (b.getPKCS8());
        return (null);
    }

    /**
     * Get the local private key.
     * @return Null if no private key is found
     */
    public PrivateKey getPrivateKey () {
        PKCS12ShroudedKeyBag b = getShroudedKeyBag();
        if (b != null) return (b.getPrivateKey());
        return (null);
    }

    /**
     * Get the local private key.
     * Require input of password that protects that key.
     * @return Null if no private key is found
     */
    public PrivateKey getPrivateKey (String passwd) {
        PrivateKeyPKCS8 pkcs8 = getPrivateKeyPKCS8();
        if (pkcs8 != null) {
            // The password is set on the PKCS8 object before the key is decoded from it.
            pkcs8.setPassword(passwd);
            return (pkcs8.getKey());
        }
        return (null);
    }

    /**
     * Get the certificate chain, ordered from bottom (user cert that
     * issued the private key) to top (potentially self-signed root CA cert).
     */
    public Vector getCertificateChain() {
        if (orderedCertChain == null) {
            try {
                orderCertificateChain();
            } catch (InvalidInputException ex) {
                throw new RuntimeException ("Certificate chain cannot be ordered. "+ex.toString());
            }
        }
        return orderedCertChain;
    }

    /**
     * Get the bottom certificate of the ordered certificate chain.
     * @return Null if the chain is empty
     */
    public X509 getBottomCert() {
        Vector cc = getCertificateChain();
        if (cc.size() == 0) return (null);
        return ((X509)cc.firstElement());
    }

    /**
     * Order the set of elements to form the cert chain. Rules:
     * 1. Cert chain is considered valid only if it can be ordered.
     * 2. Cycles are not allowed.
     * 3. There may be only 1 self-signed cert in any cert chain we consider.
     */
    private void orderCertificateChain()
            throws InvalidInputException {
        if (orderedCertChain != null) return;
        // Self-signed certificates, whose issuer equals their subject, go straight into chain.
        // Every other certificate is indexed by issuer and by subject. A second certificate with
        // the same issuer or the same subject is rejected, since the chain must be linear.
        Hashtable issuers = new Hashtable();
        Hashtable subjects = new Hashtable();
        int certCount = 0;
        Vector chain = new Vector();
        Hashtable check = new Hashtable();

        Vector safes = getAuthSafes();
        int size = safes.size();
        for (int i = 0; i < size; i++) {
            PKCS12Safe safe = (PKCS12Safe)safes.elementAt(i);
            Vector v = safe.getBags();
            int bagCount = v.size();
            for (int bagIndex = 0; bagIndex < bagCount; bagIndex++) {
                PKCS12Bag bag = (PKCS12Bag)v.elementAt(bagIndex);
                if (bag instanceof PKCS12CertBag) {
                    X509 cert = ((PKCS12CertBag)bag).getCert();
                    if (cert.getIssuer().equals(cert.getSubject())) {
                        chain.addElement(cert);
                        check.put(cert, cert);
                    } else {
                        if (issuers.put(cert.getIssuer(), cert) != null) {
                            throw new InvalidInputException ("Multiple certificates with same issuer");
                        }
                        if (subjects.put(cert.getSubject(), cert) != null) {
                            throw new InvalidInputException ("Multiple certificates with same subject");
                        }
                    }
                    certCount++;
                }
            }
        }
        // Without a self-signed certificate, the walk starts from whichever certificate Hashtable
        // enumeration yields first. The two walks below reach the rest in both directions.
        if (chain.size() == 0 && issuers.size() > 0) {
            X509 cert = (X509)issuers.get
                ((X500Name)issuers.keys().nextElement());
            if (cert != null) {
                chain.addElement (cert);
                check.put (cert, cert);
            }
        } else if (chain.size() > 1) {
            throw new InvalidInputException
                ("Certificate chain contains more than 1 self-signed cert");
        }

        if (chain.size() == 1) {
            X509 first = (X509)chain.elementAt(0);
            // prev is the certificate whose subject is first's issuer, one step toward the root.
            // next is the certificate issued by first, one step toward the bottom.
            X509 prev = (X509)subjects.get(first.getIssuer());
            X509 next = (X509)issuers.get(first.getSubject());
            while (prev != null) {
                // check holds every certificate already placed, so meeting one again means the
                // links loop.
                if (check.put (prev, prev) != null) {
                    throw new InvalidInputException ("Certificate chain contains a cycle");
                }
                // Issuers are appended, so the topmost certificate ends up last.
                chain.addElement (prev);
                prev = (X509)subjects.get(prev.getIssuer());
            }
            while (next != null) {
                if (check.put (next, next) != null) {
                    throw new InvalidInputException ("Certificate chain contains a cycle");
                }
                // Lower certificates are inserted at index 0, so the bottom certificate ends up
                // first.
                chain.insertElementAt (next, 0);
                next = (X509)issuers.get(next.getSubject());
            }
            // Every certificate counted above must lie on the single walked path. A leftover one
            // means the set does not form one chain.
            if (chain.size() != certCount) {
                throw new InvalidInputException ("Certificate chain cannot be ordered");
            }
        }
        // With no certificates at all, this is an empty vector.
        orderedCertChain = chain;
    }
}
