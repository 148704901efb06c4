package com.ixvetro.math;

import java.math.BigInteger;
import java.util.Random;

/**
 * A wrapper to <code>java.math.BigInteger</code>.
 * This class exposes a subset of the methods of
 * <code>java.math.BigInteger</code> that are needed by this package.
 */
public class BigInt extends Number implements Comparable
{
  //--- Static data members                                                   .
  /**
   * A <code>BigInt</code> whose value is zero.
   */
  public static final BigInt ZERO = BigInt.valueOf(0);

  /**
   * A <code>BigInt</code> whose value is 1.
   */
  public static final BigInt ONE  = BigInt.valueOf(1);

  /**
   * A <code>BigInt</code> whose value is 2.
   */
  public static final BigInt TWO  = BigInt.valueOf(2);

  //--- Member data                                                           .
  /**
   * The <code>BigInteger</code> that holds the value.
   */
  private BigInteger value;

  //--- Constructors                                                          .
  /**
   * Private constructor. Only used by the factory methods.
   */
  private BigInt()
  {
  }

  /**
   * Constructs a randomly generated positive <code>BigInt</code> that is
   * probably prime, with the specified bitlength.
   *
   * @param   bitLength bitLength of the result.
   * @param   certainty a measure of the uncertainty that the caller is
   *          willing to tolerate.
   *          The probability that the new <code>BigInt</code> represents a
   *          prime number will exceed (1 - 1/2<sup>certainty</sup>).
   * @param   rnd the source of randomness to use to generate the prime.
   */
  public BigInt(int bitLength, int certainty, Random rnd) {value = new BigInteger(bitLength, certainty, rnd);}

  /**
   * Constructs a randomly generated <code>BigInt</code>, uniformly
   * distributed over the range 0 to (2<sup>numBits</sup> - 1),
   * inclusive.
   *
   * @param   numBits maximum number of bits to be in the result.
   * @param   rnd the source of randomness to use to compute the bits.
   */
  public BigInt(int numBits, Random rnd) {value = new BigInteger(numBits, rnd);}

  /**
   * Computes the <code>BigInt</code> from the signum and magnitude.
   *
   * @param   signum one of 1, 0, or -1.
   * @param   magnitude the magnitude of the value.
   */
  public BigInt(int signum, byte[] magnitude) {value = new BigInteger(signum, magnitude);}

  /**
   * Computes the <code>BigInt</code> from its <code>String</code>
   * representation.
   *
   * @param   val a <code>String</code> representation of this <code>BigInt
   *          </code>.
   */
  public BigInt(String val) {value = new BigInteger(val);}

  /**
   * Computes the <code>BigInt</code> from its <code>String</code>
   * representation in a specified radix. 
   *
   * @param   val the <code>String</code> representation of this
   *          <code>BigInt</code>.
   * @param   radix the radix to be used.
   */
  public BigInt(String val, int radix) {value = new BigInteger(val, radix);}

  /**
   * Private constructor that simply assigns the instance's
   * <code>BigInteger</code> datum.  Is used by some factory methods.
   *
   * @param value the <code>BigInteger</code> value to be assigned as
   *        the instance datum.
   */
  private BigInt(BigInteger value)
  {
    // BigInteger is immutable, so the reference is kept as given. Wrappers built from one another
    // share it, and none of them can change another's value.
    this.value = value; 
  }

  /**
   * Computes the <code>BigInt</code> from its two's-complement binary
   * representation, given in big-endian order--the most significant
   * byte is the 0th element of the array.
   *
   * @param   val big-endian representation of this <code>BigInt</code>.
   */
  public BigInt(byte[] val) {value = new BigInteger(val);}

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>abs(<i>this</i>)</code>.
   *
   * @return  absolute value of <i>this</i>.
   */
  public BigInt abs ()
  {
    // Every operation returns a new wrapper and leaves this one unchanged. abs of -5 and of 5 are
    // both 5.
    return new BigInt(value.abs());
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(<i>this</i> + <i>val</i>)</code>.
   *
   * @param   val <i>val</i>.
   * @return  <code>(<i>this</i> + <i>val</i>)</code>.
   */
  public BigInt add (BigInt val)
  {
    // A null argument fails with NullPointerException at getValue, as it does in every binary
    // operation here.
    return new BigInt(value.add(val.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is the bitwise
   * <i>and</i> of this <code>BigInt</code> and <i>y</i>.
   *
   * @param   y value be <i>and</i>ed with this <code>BigInt</code>.
   * @return  <code>this & y</code>.
   */
  public BigInt and (BigInt y)
  {
    // Bitwise operations act on the infinite two's-complement form, so negative values work: -1
    // and 6 gives 6.
    return new BigInt(value.and(y.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(<i>this</i> & ~<i>val</i>)
   *
   * @param   val <i>val</i>.
   * @return  <code>(<i>this</i> & ~<i>val</i>)</code>.
   */
  public BigInt andNot (BigInt val)
  {
    // 12 andNot 5 is 8: binary 1100 with the bits of 0101 removed.
    return new BigInt(value.andNot(val.getValue()));
  }

  /**
   * Returns the number of bits in the two's complement representation
   * of this <code>BigInt</code> that differ from its sign bit.
   * This method is useful when implementing bit-vector style sets atop
   * <code>BigInt</code>s.
   *
   * @return    number of bits in the two's complement representation
   *            that differ from its sign bit.
   */
  public int bitCount () {return value.bitCount();}

  /**
   * Returns the number of bits in the minimal two's-complement
   * representation of this <code>BigInt</code>, excluding a sign
   * bit.
   *
   * @return    number of bits in the minimal two's-complement
   *            representation of this <code>BigInt</code>, excluding a sign
   *            bit.
   */
  public int bitLength() {return value.bitLength();}

  /**
   * Returns a <code>BigInt</code> whose value is this
   * <code>BigInt</code> with the designated bit cleared.
   * (Computes <code>(this & ~(1<<<i>n</i>))</code>.)
   *
   * @param   n index of bit to clear.
   * @return  (this & ~(1<<<i>n</i>)).
   */
  public BigInt clearBit(int n)
  {
    // A negative bit index throws ArithmeticException. clearBit(0) on 7 gives 6.
    return new BigInt(value.clearBit(n));
  }

  /**
   * Compares this <code>BigInt</code> with the specified
   * <code>BigInt</code>.  Returns
   * <table align=center cellpadding=3>
   * <tr align=center><th>Value</th>
   *              <th>Relationship</th></tr>
   * <tr align=center><td>-1</td>
   *              <td><i>this</i> &lt <i>val</i></td></tr>
   * <tr align=center><td>&nbsp;0</td>
   *              <td><i>this</i> == <i>val</i></td></tr>
   * <tr align=center><td>&nbsp;1</td>
   *              <td><i>this</i> &gt <i>val</i></td></tr>
   * </table>
   *
   * @param   val <i>val</i>.
   * @return  -1, 0, or 1 as this <code>BigInt</code> is numerically less
   *          than, equal to, or greater than <i>val</i>.
   */
  public int compareTo (BigInt val)
  {
    // Ordering agrees with equals and hashCode, since all three go through the wrapped value.
    return value.compareTo (val.getValue());
  }

 /**
   * Compares this <code>BigInt</code> with the specified
   * <code>Object</code>.  Returns as above if the object is an
   * <code>BigInt</code>.  Otherwise throws a ClassCastException.
   *
   * @param   obj <i>Object</i>.
   * @return  -1, 0, or 1 as this <code>BigInt</code> is numerically less
   *          than, equal to, or greater than <i>obj</i>.
   * @throws  ClassCastException if the Object isn't a <code>BigInt</code>.
   */
  public int compareTo (Object obj)
  {
    // A null argument also ends here with ClassCastException, because instanceof is false for
    // null.
    if (! (obj instanceof BigInt))
      throw new ClassCastException ("The Object is not a BigInt");
    return compareTo ((BigInt)obj);
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(<i>this</i> / <i>val</i>)</code>.
   *
   * @param   val <i>val</i>.
   * @return  <code>(<i>this</i> / <i>val</i>)</code>.
   */
  public BigInt divide (BigInt val)
  {
    // The quotient truncates toward zero, so -7 / 2 is -3. A zero divisor throws
    // ArithmeticException.
    return new BigInt(value.divide (val.getValue()));
  }

  /**
   * Returns an array of two <code>BigInt</code>s containing
   * (<i>this</i> / <i>val</i>) followed by (<i>this</i> % <i>val</i>).
   *
   * @param   val <i>val</i>.
   * @return  an array with (<i>this</i> / <i>val</i>) and
   *          (<i>this</i> % <i>val</i>) in members 0 and 1, respectively.
   */
  public BigInt[] divideAndRemainder (BigInt val)
  {
    // res[0] is the quotient and res[1] the remainder, each rewrapped. For -7 and 2 the result is
    // {-3, -1}.
    BigInteger [] res = value.divideAndRemainder (val.getValue());
    BigInt [] r = new BigInt[2];
    r[0] = new BigInt(res[0]);
    r[1] = new BigInt(res[1]);
    return r;
  }

  /**
   * Return          this
   * <code>BigInt</code> as a double.
   *
   * @return          this <code>BigInt</code> as a double.
   */
  public double doubleValue() {return value.doubleValue();}

  /**
   * Compares this <code>BigInt</code> with the specified <i>obj </i>for
   * equality.
   *
   * @return          true iff <i>obj</i> is a <code>BigInt</code> with
   *                  the same value.
   */
  public boolean equals(Object obj)
  {
    // Null, or any other type, compares unequal, even a BigInteger holding the same number.
    if(!(obj instanceof BigInt)) {return false;}
    return value.equals (((BigInt)obj).getValue());
  }

  /**
   * Overwrites the digits of a <code>BigInteger</code> with zeros
   * for security. Since <code>BigInteger</code> can't be erased,
   * this method does nothing.
   */
  public void erase() {return;}

  /**
   * Returns a <code>BigInt</code> whose value is this
   * <code>BigInt</code> with a designated bit flipped.
   * (Computes <code>(this ^ (1<<<i>n</i>))</code>.)
   *
   * @param   n index of bit to flip.
   * @return  <code>this ^ (1<<<i>n</i>)</code>.
   */
  public BigInt flipBit(int n)
  {
    // flipBit(1) on 5 gives 7. A negative index throws ArithmeticException.
    return new BigInt(value.flipBit(n));
  }

  /**
   * Return this <code>BigInt</code> as a float.
   *
   * @return          this <code>BigInt</code> as a float.
   */
  public float floatValue ()
  {
    // Values too large for a float become positive or negative infinity instead of throwing.
    return value.floatValue();
  }

  /**
   * Returns the greatest common divisor of this
   * <code>BigInt</code> and <i>y</i>.
   *
   * @param   y value whose greatest common divisor will be computed.
   * @return  greatest common divisor.
   */
  public BigInt gcd(BigInt y)
  {
    // The result is never negative: gcd(-12, 18) is 6, and gcd(0, 0) is 0.
    return new BigInt(value.gcd(y.getValue()));
  }

  /**
   * Returns the wrapper class to the given BigInt.
   *
   * @param   bigInt the BigInt object to be wrapped.
   * @return          the wrapper object.
   */
  public static BigInt getInstance (BigInt bigInt)
  {
    // The new wrapper shares the argument's immutable BigInteger instead of copying its digits. A
    // null argument throws NullPointerException.
    return new BigInt(bigInt.getValue());
  }

  /**
   * Returns the wrapper class to the given BigInteger.
   *
   * @param   bigInt the BigInteger object to be wrapped.
   * @return          the wrapper object.
   */
  public static BigInt getInstance (BigInteger bigInt)
  {
    // The argument is stored as given. With null, every later operation fails with
    // NullPointerException.
    return new BigInt(bigInt);
  }

  /**
   * Returns the index of the rightmost (lowest-order) one bit
   * in this <code>BigInt</code> (the number of zero bits to the right
   * of the rightmost one bit).
   *
   * @return  index of the rightmost one bit in this <code>BigInt</code>.
   */
  public int getLowestSetBit () {return value.getLowestSetBit(); }

  /**
   * Returns the actual <code>BigInteger</code> stored by this object.
   * @return the <code>BigInteger</code> instance datum.
   */
  private BigInteger getValue() {return value;}

  /**
   * Returns a hashcode for this <code>BigInt</code>.
   *
   * @return  a hash code value for this <code>BigInt</code>.
   */
  public int hashCode() {return value.hashCode();}

  /**
   * Returns the <code>BigInt</code> converted to an <code>int</code>.
   * If <code>BigInt</code> is too big to fit in an
   * <code>int</code>, only the low order 32 bits are returned.
   * Note that this conversion can lose information about the
   * overall value of the <code>BigInt</code> value returned.
   *
   * @return  the <code>BigInt</code> converted to an <code>int</code>.
   */
  public int intValue () {return value.intValue();}

  /**
   * Returns <code>true</code> if and only if this <code>BigInt</code> is
   * probably prime.
   *
   * @param   certainty a measure of the uncertainty that the caller is
   *          willing to tolerate: if the call returns
   *          <code>true</code> the probability that this
   *           <code>BigInt</code> is prime exceeds
   *           (1 - 1/2<sup>certainty</sup>).
   * @return  <code>true</code> if and only if this <code>BigInt</code> is
   *          probably prime.
   */
  public boolean isProbablePrime(int certainty)
  {
    // A certainty of zero or less returns true without testing. Each extra unit halves the allowed
    // chance that a composite passes.
    return value.isProbablePrime(certainty);
  }

  /**
   * Returns the <code>BigInt</code> converted to a <code>long</code>.
   * If <code>BigInt</code> is too big to fit in a
   * <code>long</code>, only the low order 64 bits are returned.
   * Note that this conversion can lose information about the
   * overall value of the <code>BigInt</code> value returned.
   *
   * @return  the <code>BigInt</code> converted to an <code>long</code>.
   */
  public long longValue () {return value.longValue();}

  /**
   * Returns a <code>BigInt</code> whose value is the maximum
   * of this <code>BigInt</code> and <i>val</i>.
   *
   * @param   val value to be compared with this <code>BigInt</code>.
   * @return  maximum of this <i>this</i> and <i>val</i>.
   */
  public BigInt max(BigInt val)
  {
    // A new wrapper is returned even when this value is the larger one.
    return new BigInt(value.max(val.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is the minimum
   * of this <code>BigInt</code> and <i>val</i>.
   *
   * @param   val value to be compared with this <code>BigInt</code>.
   * @return  minimum of <i>this</i> and <i>val</i>.
   */
  public BigInt min(BigInt val)
  {
    return new BigInt(value.min(val.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(this mod <i>m</i>)</code>.
   *
   * @param   m the modulus.
   * @return  <code>(this mod <i>m</i>)</code>.
   */
  public BigInt mod(BigInt m)
  {
    // The modulus must be positive, or ArithmeticException is thrown. The result always lies in
    // 0..m-1 whatever the sign: -7 mod 3 is 2, where remainder gives -1.
    return new BigInt(value.mod(m.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(this^-1 mod <i>y</i>)</code>.
   *
   * @param   y the modulus.
   * @return  <code>this^-1 mod <i>y</i></code>.
   */
  public BigInt modInverse(BigInt y)
  {
    // This throws ArithmeticException when y is not positive or shares a factor with this value. 3
    // inverse mod 7 is 5, since 3 * 5 = 15 = 2 * 7 + 1.
    return new BigInt(value.modInverse(y.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(this<sup>exponent</sup> mod <i>m</i>)</code>.  (Unlike
   * <code>pow</code>, this method permits negative exponents.)
   *
   * @param   exponent the exponent.
   * @param   m the modulus.
   * @return  <code>this<sup>exponent</sup> mod <i>m</i></code>.
   */
  public BigInt modPow(BigInt exponent, BigInt m)
  {
    // m must be positive. A negative exponent first inverts this value mod m and throws
    // ArithmeticException if no inverse exists. For example, 2^10 mod 1000 is 24, and 3^-1 mod 7
    // is 5.
    return new BigInt(value.modPow(exponent.getValue(), m.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(<i>this</i> * <i>y</i>)</code>.
   *
   * @param   y value to be multiplied by this <code>BigInt</code>.
   * @return  <code>this * <i>y</i></code>.
   */
  public BigInt multiply(BigInt y)
  {
    return new BigInt(value.multiply(y.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(-<i>this</i>)</code>.
   *
   * @return  <code>-<i>this</i></code>.
   */
  public BigInt negate (){return new BigInt (value.negate());}

  /**
   * Returns a <code>BigInt</code> whose value is <code>(~<i>this</i>) </code>.
   * (This method returns a negative <code>BigInt</code> value if and only
   * if this <code>BigInt</code> is non-negative.)
   *
   * @return  <code>~this</code>.
   */
  public BigInt not()
  {
    // ~x equals -x - 1, so ~5 is -6 and ~-1 is 0.
    return new BigInt(value.not());
  }

  /**
   * Returns a <code>BigInt</code> whose value is the bitwise <i>or</i> of
   * this <code>BigInt</code> and <i>y</i>.
   *
   * @param   y value to be <i>or</i>ed with this <code>BigInt</code>.
   * @return  <code>this | <i>y</i></code>.
   */
  public BigInt or(BigInt y)
  {
    // 5 or -8 is -3, since the sign bits of -8 are carried into the result.
    return new BigInt(value.or(y.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(<i>this</i><sup>exponent</sup>)</code>.  Note that
   * <i>exponent</i> is an integer rather than a <code>BigInt</code>.
   *
   * @param   exponent exponent to which this <code>BigInt</code> is
   *          to be raised.
   * @return  <code><i>this</i><sup>exponent</sup></code>.
   */
  public BigInt pow(int exponent)
  {
    // A negative exponent throws ArithmeticException. pow(0) is 1, even when this value is zero.
    return new BigInt(value.pow(exponent));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(<i>this</i> mod <i>val</i>)</code>.  This method, which
   * is sometimes called the <i>remainder</i> method, differs from
   * <code>mod</code> in that it is defined in terms of
   * <code>divide</code>.  A <i>representative</i> of the remainder
   * class is chosen according to the same rule as for integers:
   * <i>i.e.</i>, the remainder has the same sign as the dividend,
   * <em>not</em> the divisor.
   *
   * @param   val value by which this <code>BigInt</code> is to be
   *          divided.
   * @return  <code><i>this</i> mod <i>val</i></code>.
   */
  public BigInt remainder(BigInt val)
  {
    // The result takes the dividend's sign: -7 remainder 3 is -1, and 7 remainder -3 is 1. A zero
    // divisor throws ArithmeticException.
    return new BigInt(value.remainder(val.getValue()));
  }

  /**
   * Returns a <code>BigInt</code> whose value is this
   * <code>BigInt</code> with the designated bit set.
   * (Computes <code>(this | (1<<<i>n</i>))</code>.)
   *
   * @param   n index of bit to set.
   * @return  a <code>BigInt</code> whose value is this
   *          <code>BigInt</code> with the designated bit set.
   */
  public BigInt setBit(int n)
  {
    // setBit(3) on 1 gives 9. A negative index throws ArithmeticException.
    return new BigInt(value.setBit(n));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(this &lt;&lt; n)</code>.  Note that internally, the implementation
   * uses an <code>int</code> value to hold the shift count.
   *
   * @param   n shift distance, in bits.
   * @return  <code>this &lt;&lt; n</code>.
   */
  public BigInt shiftLeft(int n)
  {
    // A negative n shifts right instead. For example, 3 << 4 is 48.
    return new BigInt(value.shiftLeft(n));
  }

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(this &gt;&gt; n)</code>.  Sign extension is performed. 
   * Note that internally, the implementation
   * uses an <code>int</code> value to hold the shift count.
   *
   * @param   n shift distance, in bits.
   * @return  <code>this &gt;&gt; n</code>.
   */
  public BigInt shiftRight(int n)
  {
    // This rounds toward negative infinity, so -5 >> 1 is -3 while -5 / 2 is -2. A negative n
    // shifts left instead.
    return new BigInt(value.shiftRight(n));
  }

  /**
   * Returns the signum function of this <code>BigInt</code>.
   *
   * @return  -1, 0 or 1 as the value of this <code>BigInt</code>
   *          is negative, zero or positive.
   */
  public int signum() {return value.signum ();}

  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(<i>this</i> - <i>val</i>)</code>.
   *
   * @param   val value to be subtracted from this <code>BigInt</code>.
   * @return  <code>this - <i>val</i></code>.
   */
  public BigInt subtract(BigInt val)
  {
    return new BigInt(value.subtract(val.getValue()));
  }

  /**
   * Returns <code>true</code> if and only if the
   * designated bit is set.
   * (Computes <code>((this & (1<<<i>n</i>)) != 0)</code>.)
   *
   * @param   n index of bit to test.
   * @return  <code>true</code> if and only if the
   *          designated bit is set.
   */
  public boolean testBit(int n) {return value.testBit(n);}

  /**
   * Returns the minimal two's-complement representation of this
   * <code>BigInt</code>, including a sign bit.
   *
   * @return the minimal two's-complement representation of this
   *         <code>BigInt</code>, including a sign bit.
   */
  public byte[] toByteArray() {return value.toByteArray();}

  /**
   * Converts this <code>BigInt</code> to a <code>String</code>
   *
   * @return  a <code>String</code> representation of this <code>BigInt</code>.
   */
  public String toString ()
  {
    // The result is decimal with a leading minus for negatives, and the String constructor reads
    // it back.
    return value.toString ();
  }

  /**
   * Converts this <code>BigInt</code> to a <code>String</code>
   * in a given radix.
   *
   * @param   radix the radix to be used.
   * @return  a <code>String</code> representation of this <code>BigInt</code>.
   */
  public String toString (int radix)
  {
    // A radix outside Character.MIN_RADIX..MAX_RADIX falls back to 10. For example, 255 in radix
    // 16 is "ff".
    return value.toString (radix);
  }

  /**
   * Returns a <code>BigInt</code> whose value is equal to
   * <code>val</code>.
   *
   * @param   val value of the <code>BigInt</code> to return.
   * @return  a <code>BigInt</code> with value <code>val</code>.
   */
  public static BigInt valueOf (long val)
  {
    // This calls only BigInteger, so ZERO, ONE and TWO can be built by it during static
    // initialization before any other static field is set.
    return new BigInt(BigInteger.valueOf(val));
  }
  /**
   * Returns a <code>BigInt</code> whose value is
   * <code>(<i>this</i> ^ <i>y</i>)</code>. (This method returns a
   * negative <code>BigInt</code> if and only if exactly one of y or
   * this is negative.)
   *
   * @param   y value to be <i>xor</i>ed with this
   *          <code>BigInt</code>.
   * @return  <code>this ^ y</code>.
   */

  public BigInt xor (BigInt y)
  {
    // 5 xor -1 is -6: exactly one operand is negative, so the result is negative.
    return new BigInt(value.xor(y.getValue()));
  }
}
