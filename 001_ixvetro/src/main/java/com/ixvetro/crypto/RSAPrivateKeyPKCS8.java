/*
 * Wraps an RSA private key with a PrivateKeyPKCS8 helper that holds the password. The helper
 * parses incoming streams, and the decoded key bytes it yields go through the parent's input() to
 * fill the RSA fields. Writing and length come from the helper, not from the parent's
 * PrivateKeyInfo.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
This class handles an RSA private key in PKCS#8 form.
@see com.ixvetro.crypto.RSAPrivateKey
@see com.ixvetro.crypto.RSAPublicKey
*/



public class RSAPrivateKeyPKCS8 extends RSAPrivateKey implements Streamable  {

    private PrivateKeyPKCS8 pkcs8;


    public RSAPrivateKeyPKCS8() {
	pkcs8 = new PrivateKeyPKCS8();
	pkcs8.setMode(0);
    }


    public RSAPrivateKeyPKCS8(byte[] password,
			      File f) throws FileNotFoundException, IOException {
	// The bytes are turned into a String with the platform default charset.
	this(new String(password), f);
    }
 
    public RSAPrivateKeyPKCS8(String password, 
			      File f) throws FileNotFoundException, IOException {
	pkcs8 = new PrivateKeyPKCS8(password, f);
	// The helper decodes the file first, then the parent parses the plain key encoding it yields.
	super.input(new UnsyncByteArrayInputStream(pkcs8.getKey().getEncoded()));
    }


    public RSAPrivateKeyPKCS8(RSAPrivateKey key, RandomBitsSource rbs) throws IOException {
	pkcs8 = new PrivateKeyPKCS8(key, 0, rbs);
	// Fields come from the given key's encoding, while the helper keeps its own reference for
	// output.
	super.input(new UnsyncByteArrayInputStream(key.getEncoded()));
    }


/**
 *@param p byte[] that encodes a password
 */
 
    public void setPassword(byte[] p) {
	setPassword(new String(p));
    }
    
/**
 *@param p password
 */

    public void setPassword(String p) {
	pkcs8.setPassword(p);
    }


    public RSAPrivateKey getKey() {
	// Returns this object itself, so changes through the result affect this wrapper.
	return this;
    }
    
/**
 *@param is input stream formatted as a PKCS#8 structure
 */

    public void input(InputStream is) throws IOException{
	// The helper must parse first, because the parent only understands the decoded key bytes.
	pkcs8.input(is);
	super.input(new UnsyncByteArrayInputStream(pkcs8.getKey().getEncoded()));
    }


    public void output(OutputStream os) throws IOException {
	pkcs8.output(os);
    }


    public int length() {
	return pkcs8.length();
    }


}
