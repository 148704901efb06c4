package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A KeyPair is the result of key pair generation.
 * It holds a public key and a private key and can be
 * serialized as an ASN.1 sequence of both.
 */
public class KeyPair extends Object implements Externalizable {
    private PublicKey publicKey;
    private PrivateKey privateKey;

    static {
        // Runs the power-up self test once, when the class loads.
        FIPS_140_2.powerUpSelfTest();
    }
    
    /**
     * The null constructor lets the user create a KeyPair 
     * from an external serialization.
     *
     */
    public KeyPair() {
    }

    /**
     * Create a KeyPair out of the two components.
     *
     * @param pub the PublicKey of the KeyPair
     * @param priv the PrivateKey of the KeyPair
     */
    public KeyPair(PublicKey pub, PrivateKey priv) {
        FIPS_140_2.assertReadyState();
        publicKey = pub;
        privateKey = priv;
    }

    /**
     * Get the private key portion of this KeyPair.
     */
    public PrivateKey getPrivate() {
        FIPS_140_2.assertReadyState();
        return privateKey;
    }

    /**
     * Get the public key portion of this KeyPair.
     */
    public PublicKey getPublic() {
        FIPS_140_2.assertReadyState();
        return publicKey;
    }

    /**
     * Read the KeyPair from its serialized form.
     * Note that the serialized data is not encrypted in any way.
     */
    public void readExternal(ObjectInput is) throws IOException,
            ClassNotFoundException {
        FIPS_140_2.assertReadyState();
        byte[] data;

        try {
            // The stream must hold a single byte array. Any other object type is reported as
            // invalid input.
            data = (byte []) is.readObject();
        } catch (ClassCastException ex) {
            throw new InvalidInputException(ex);
        }
        ASN1SequenceInputStream seqIS 
                = new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(data));

        // The read order must match writeExternal(): public key first, then private key.
        publicKey = CryptoUtils.inputSPKI(seqIS);
        privateKey = CryptoUtils.inputPrivateKey(seqIS);

        seqIS.terminate();
    }

    /**
     * Set the private key component of a KeyPair.
     */
    public void setPrivate(PrivateKey priv) {
        FIPS_140_2.assertReadyState();
        privateKey = priv;
    }

    /**
     * Set the public key component of a KeyPair.
     */
    public void setPublic(PublicKey pub) {
        FIPS_140_2.assertReadyState();
        publicKey = pub;
    }

    /**
     * Write the object data for the KeyPair.
     * Note that the serialized data is not encrypted in any way.
     */
    public void writeExternal(ObjectOutput os) throws IOException {
        FIPS_140_2.assertReadyState();
        ASN1Sequence seq = new ASN1Sequence();
        // The public key is written first, because readExternal() reads the public key before the
        // private key.
        seq.addElement(publicKey);
        seq.addElement(privateKey);
        // The sequence is written as one byte array, which is what readExternal() expects to read
        // back.
        os.writeObject(Utils.toBytes(seq));
    }
};
