/*
 * Holds DSA domain parameters p, q and g, plus the seed and counter when generation supplied them,
 * and converts them to and from an ASN.1 SEQUENCE of three INTEGERs. Reading through input stores
 * the parsed sequence as contents. outputASN1 returns that cached sequence if present, otherwise
 * builds one and caches it. length and output both go through outputASN1.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class DSAParams implements ASN1Object {

  private BigInteger p;
  private BigInteger q;
  private BigInteger g;
  private byte[] seed;
  private int counter;

  private ASN1Sequence contents;

  public DSAParams () {
  }

  public DSAParams (BigInteger p, BigInteger q, BigInteger g) {
    this.p = p;
    this.q = q;
    this.g = g;
  }

  public DSAParams (BigInteger p, BigInteger q, BigInteger g, byte[] seed,
    int counter)
  {
    this.p = p;
    this.q = q;
    this.g = g;
    this.seed = seed;
    this.counter = counter;
  }

  public DSAParams (InputStream is)
    throws IOException
  {
    input (is);
  }

  public DSAParams (ASN1Sequence s)
    throws IOException
  {
    input (s);
  }

  public BigInteger getP () {
    return p;
  }
  public BigInteger getQ () {
    return q;
  }
  public BigInteger getG () {
    return g;
  }

  /**
   * Get the seed used for the last generation of these parameters
   * (in bytes).  Will be null if these are precomputed parameters.
   * @see #getCounter
   */
  public byte[] getSeed () {
    return seed;
  }

  /**
   * Get the counter used for the last generation of these parameters.
   * Will be 0 if these are precomputed parameters.
   * @see #getSeed
   */
  public int getCounter () {
    return counter;
  }

  public void input (InputStream is)
    throws IOException
  {
    this.input (new ASN1Sequence (is));
  }

  public void input (ASN1Sequence s)
    throws IOException
  {
    // The parsed sequence is kept as-is, so output later re-emits exactly what was read, including
    // any elements after the third, which parsing ignores.
    contents = s;
    seed = null;
    try {
      p = ((ASN1Integer) s.elementAt (0)).getValue ();
      q = ((ASN1Integer) s.elementAt (1)).getValue ();
      g = ((ASN1Integer) s.elementAt (2)).getValue ();
    }
    catch (ClassCastException ex) {
      // A non-INTEGER element and a sequence with fewer than three elements both surface as
      // ASN1FormatException.
      throw new ASN1FormatException (ex.toString ());
    }
    catch (IndexOutOfBoundsException ex) {
      throw new ASN1FormatException (ex.toString ());
    }
  }

  public void output (OutputStream os)
    throws IOException
  {
    this.outputASN1 ().output (os);
  }

  public ASN1Sequence outputASN1 () {
    if (contents != null) {
      return contents;
    }
    ASN1Sequence s = new ASN1Sequence ();
    s.addElement (new ASN1Integer (p));
    s.addElement (new ASN1Integer (q));
    s.addElement (new ASN1Integer (g));
    // Once cached, the sequence is reused by every later output and length call; only input
    // replaces p, q, g, and it also replaces contents.
    contents = s;
    return s;
  }

  public int length () {
    return outputASN1 ().length ();
  }

  public String toString () {
    String s = "p = " + p + ", q = " + q + ", g = " + g;
    // Seed is null for parameters built with the three-argument constructor or read by input, so
    // seed and counter are omitted then.
    if (seed != null) {
      s += ",\nseed = " + Utils.toHexString (seed)
        + ", counter = " + counter;
    }
    return s;
  }

}
