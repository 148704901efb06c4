package com.ixvetro.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole blocks from the wrapped stream and hands out the coded result byte by byte.
 */
public class CoderInputStream extends FilterInputStream {

    // Fields
      public static final int DECODE_MODE = 0;
      public static final int ENCODE_MODE = 1;
      /**
       * The mode is read whenever a new block is fetched, so changing it mid-stream affects only
       * later blocks.
       */
      protected int mode = DECODE_MODE;
      protected Coder coder;
      protected byte[] buf;

      // remembers next location to read from in buf
      protected int count;

    // Constructors
      public CoderInputStream(InputStream is, Coder c)
         {
           super(is);
           coder = c;
           // initialize with an empty buf
           buf = new byte[coder.blockSize()];
           // make count equal to buf length, so that the first
           // read fetches a new block.
           count = coder.blockSize();
         }

    // Methods
      public Coder getCoder()
         { return coder; }
      public int getMode()
         { return mode; }
      public void setMode(int m)
         { mode = m; }

      public synchronized int read() throws IOException {
         // return NOT BYTE but INT 0-255 or -1 if no more...
   
         // If there is still data available in the older buf, 
         // already crypted, return it.
         if (count < coder.blockSize()) 
            return ((int) (buf[count++] & 0xff));

            // read next block of raw data
            byte[] b = new byte[coder.blockSize()];
            int c, len = coder.blockSize();
            
            for (int i=0;i<len;i++) {
               // If the stream ends partway through a block, the bytes already read are dropped
               // and -1 is returned. Only complete blocks are ever delivered.
               if ((c = in.read()) == -1) 
                  return -1;
               b[i] = (byte) c;
            }

            try {
               if (mode == ENCODE_MODE) buf = coder.encodeOp(b);
               else buf = coder.decodeOp(b);

               // reset count
               count = 0;
            }
            catch (CoderException ex) {
               throw new IOException(ex.toString());
            }

       return (int) (buf[count++] & 0xff);
   
      }

      public int read(byte[] b, int off, int len) throws IOException {
 	int i;

 	for (i = 0 ; i < len ; i++) {
 	    int c = read();
 	    if (c == -1) {
 		break;
 	    }
 	    b[off + i] = (byte)c;
 	}
 	// Returns -1 whenever no byte was stored, which includes a request with len 0.
 	return (i != 0)? i : -1;      
      }
      public synchronized int available() throws IOException{
         int bs = coder.blockSize();
         // Counts only whole blocks left upstream plus the unread coded bytes. For example, with
         // bs 8, in.available() 20 and count 5, the result is 16 + 3 = 19.
         return (((in.available()/bs)*bs) + (bs-count));
      }
}
