package com.ixvetro.crypto;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PasswordProtectedObject implements Serializable {

    /*
     * Class PasswordProtectedObject.
     * The objects given to an instance of this class should be serializable
     * or should be composed only of transient components.
     * This class can be extended to customize the construction of the
     * object to encrypt and the reconstruction of the plaintext object
     * written to the stream.
     *
     * The object to be encrypted is written to a stream 
     * using java.io.ObjectOutputStream. The stream is then encrypted, and the
     * sequence of bytes is stored in <tt>encryptedData</tt>. Decryption 
     * reconstructs the object as it was before encryption.
     *
     * This is currently implemented using PKCS #5.
     */

    protected PKCS5 pkcs5;
    protected byte[] encryptedData;
    protected transient Serializable obj;

    public PasswordProtectedObject() {
	// Do nothing
    }

    public PasswordProtectedObject(PKCS5 p) {
	pkcs5 = p;
    }

    public PasswordProtectedObject(int mode, RandomBitsSource rbs) {
	this(new PKCS5(mode, rbs));
    }

    public PasswordProtectedObject(int mode) {
	this(mode, RandomBitsSource.getDefault());
    }

    public PasswordProtectedObject(Serializable o, PKCS5 p) {
	this(p);
	obj = o;
    }

    public PasswordProtectedObject(
	    Serializable o, int mode, RandomBitsSource rbs) {
	this(mode, rbs);
    	obj = o;
    }

    public PasswordProtectedObject(Serializable o, int mode) {
	this(o, mode, RandomBitsSource.getDefault());
    }

    public PasswordProtectedObject(Serializable o, RandomBitsSource rbs) {
	this(o, 3, rbs);
    }

    /**
     * Initializes with the object to be encrypted, using encryption
     * mode 3 and the default random bits source.
     */
    public PasswordProtectedObject (Serializable o) {
	this(o, 3, RandomBitsSource.getDefault());
    }

 
    public void setPKCS5(PKCS5 p) {
	pkcs5 = p;
    }

    public PKCS5 getPKCS5() {
	return pkcs5;
    }

    public void setPassword(String pass) {
	pkcs5.setPassword(pass);
    }

    public void setObject(Serializable o) {
	obj = o;
    }

    /**
     * Encrypts the stored object.  Sets the byte buffer for
     * encrypted data and clears the stored object reference.
     */
    public void encrypt()
    throws IOException {
	// Serialize the object in byte array buffer.
	UnsyncByteArrayOutputStream os = new UnsyncByteArrayOutputStream();
	ObjectOutputStream os2 = new ObjectOutputStream(os);
	os2.writeObject(obj);
	os2.close();
	try{
	    encryptedData = pkcs5.encrypt(os.toByteArray());
	} catch (CipherException e) {
	    throw(new IOException(e.toString()));
	}
	obj = null;
    }

    /**
     * Decrypt the internal buffer and reconstruct the object.
     * Returns the object.
     */
    public Object decrypt()
    throws CipherException, IOException, ClassNotFoundException {
	byte[] data = pkcs5.decrypt(encryptedData);
	ObjectInputStream is =
	    new ObjectInputStream(new UnsyncByteArrayInputStream(data));
	return(is.readObject());
    }
}
