/*
 * Wraps an output stream so every byte written is first fed to a MessageDigest and then passed on
 * unchanged; computeCurrent returns the digest of the bytes seen so far.
 */
package com.ixvetro.crypto;

import com.ixvetro.fips.FIPS_140_2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
*   A FilterOutputStream for a MessageDigest.
*/
public class DigestOutputStream extends FilterOutputStream{
    
static{
	// Runs the power-up self test once, when this class is first loaded.
	FIPS_140_2.powerUpSelfTest();
}

    protected MessageDigest messageDigest;

    /**
    Create an OutputStream for the specified OutputStream and MessageDigest.
    */

    public DigestOutputStream(OutputStream os, MessageDigest md){
        super(os);
        messageDigest = md;
    }
    
    public byte[] computeCurrent(){
    	messageDigest.computeCurrent();
    	return messageDigest.getDigestBits();
    }

    /**
    *   @return  The current MessageDigest for this stream.
    */
    public MessageDigest getMessageDigest(){
        return messageDigest;
    }

    public void setMessageDigest(MessageDigest d){
        messageDigest = d;
    }

    public synchronized void write(int b) throws IOException{
        // Only the low 8 bits of b are hashed, the same 8 bits the underlying stream writes.
        messageDigest.update((byte)b);
        out.write(b);
    }
    
    public void write(byte[] bytes, int off, int len) throws IOException {
    	int n1 = off + len;
    	// Goes through write(int) one byte at a time, so each byte is hashed before it is
    	// forwarded.
    	for (int i = off; i < n1; i++) write(bytes[i]);
    }
}
