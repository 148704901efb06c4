package com.ixvetro.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects written bytes into blocks and writes each coded block once it is full. Nothing is
 * padded.
 */
public class CoderOutputStream extends FilterOutputStream{
   // Fields
      public static final int DECODE_MODE = 0;
      public static final int ENCODE_MODE = 1;

      protected int mode = ENCODE_MODE;
      protected Coder coder;
      protected int count;
      protected byte[] buf;

    // Constructors
      public CoderOutputStream(OutputStream os, Coder c)
         {
            super(os);
            coder = c;
         // initialize with an empty buf
            buf = new byte[coder.blockSize()];
            // count is the number of bytes buffered toward the current block.
            count = 0;
         }

    // Methods
      public Coder getCoder()
         {
            return coder;
         }

      public int getMode()
         {
	    return mode;
         }

      public void setMode(int m)
         {
 	    mode = m;
         }

      public synchronized void write(int b)
           throws IOException
         {
         
            buf[count++] = (byte) b;
            try {
               if (count == coder.blockSize()) {
                 // count is reset before coding, so if encodeOp or decodeOp throws, the buffered
                 // block is lost rather than retried.
                 count = 0;
                 // buffer holds a full block: code it and write the result
                 if (mode == ENCODE_MODE)
                    out.write(coder.encodeOp(buf));
                 else
                    out.write(coder.decodeOp(buf));
               }
            }
            catch (IOException ex)
            {
              throw ex;
            }
            catch (CoderException ex) {
               throw new IOException(ex.toString());
            }
         }

      // Routes every byte through write(int) so that it gets buffered and coded
      public void write(byte[] b, int off, int len) throws IOException {

 	int size = off+len;
 	for (int i=off ; i<size ; i++) {
 	    write(b[i]);
 	}
   }

      public synchronized void flush()
            throws IOException
         {
  
            // A partial block makes flush fail. Since FilterOutputStream.close() flushes, close
            // fails the same way and the trailing bytes are never written.
            if (count != 0)
               throw new IOException("Data length not multiple of block size");
            
            // input must be a multiple of the block size
            out.flush();
         }
}
