/*
 * Runs block-oriented coding over whole arrays: encode and decode copy the requested range, check
 * that it holds a whole number of blockSize() blocks, and pass each block in turn to the
 * subclass's encodeOp or decodeOp, writing each result back at the same offset.
 */
package com.ixvetro.crypto;

public abstract class Coder
{

  protected Coder()
  {
  }

  public abstract int blockSize();
  public abstract int getBlockSize();


  public byte[] encode(byte[] bytes, int offset, int length)
    throws CoderException
  {
    byte[] src = new byte[length];
    int block = blockSize();
    byte[] srcBlock = new byte[block];
    byte[] dstBlock = new byte[block];
    System.arraycopy(bytes, offset, src, 0, length);
                                                                                
    // With an 8-byte block, a 16-byte range makes two encodeOp calls, while 20 bytes throws before
    // any block is coded; an empty range returns an empty array without calling encodeOp.
    if ((src.length % block) != 0)
      throw new CoderException("Data size is not a multiple of block size");
                                                                                
    byte[] dst = new byte[src.length];
    for(int i = 0, len = src.length; i < len; i+=block)
    {
      System.arraycopy(src, i, srcBlock, 0, block);
      // Only the first block bytes of each result are copied, so encodeOp must return at least one
      // full block.
      dstBlock = encodeOp(srcBlock);
      System.arraycopy(dstBlock, 0, dst, i, block);
    }
    return dst;
  }
                                                                                
  public byte[] encode(byte[] bytes)
    throws CoderException
  {
    return encode(bytes, 0, bytes.length);
  }

  public abstract byte[] encodeOp(byte[] input)
    throws CoderException;

                                                                                
  public byte[] decode(byte[] bytes, int offset, int length)
    throws CoderException
  {
    byte[] src = new byte[length];
    int block = blockSize();
    byte[] srcBlock = new byte[block];
    byte[] dstBlock = new byte[block];
    System.arraycopy(bytes, offset, src, 0, length);
    
    // Same length rule as encode; decode differs only in calling decodeOp.
    if ((src.length % block) != 0)
      throw new CoderException("Data size is not a multiple of block size");
                                                                                
    byte[] dst = new byte[src.length];
    for(int i = 0, len = src.length; i < len; i+=block)
    {
      System.arraycopy(src, i, srcBlock, 0, block);
      dstBlock = decodeOp(srcBlock);
      System.arraycopy(dstBlock, 0, dst, i, block);
    }
    return dst;
  }
                                                                                
  public byte[] decode(byte[] bytes)
    throws CoderException
  {
    return decode(bytes, 0, bytes.length);
  }

  public abstract byte[] decodeOp(byte[] input)
    throws CoderException;

  /**
   * Does nothing here; subclasses may override it as a setup hook.
   */
  public void initialize()
  {
  }

  public abstract String algName();
}
