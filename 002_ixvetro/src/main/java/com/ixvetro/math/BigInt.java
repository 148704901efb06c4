package com.ixvetro.math;

import java.math.BigInteger;
import java.util.Random;

/**
 * An arbitrary-precision integer that wraps a {@link BigInteger} and
 * delegates every operation to it.
 **/
public class BigInt extends Number implements Comparable {
  /**
   * Never reassigned after construction, and every operation returns a new BigInt, so an instance
   * keeps its value for life.
   */
  private BigInteger value;

  /**
   * Number is Serializable; changing this number makes instances written earlier unreadable.
   */
  private static final long serialVersionUID = -7239593922590440234L;

  private BigInt() {
  }

  public boolean testBit(int n) {
    // Negative values act as if sign-extended forever, so -1 has every bit set; a negative n
    // throws ArithmeticException.
    return value.testBit(n);
  }

  public boolean equals(Object x) {
    // False for null and for a plain BigInteger of the same value, since only another BigInt can
    // match.
    if (!(x instanceof BigInt))
      return false;
    BigInt xInt = (BigInt) x;
    return value.equals(xInt.getValue());
  }

  public BigInt or(BigInt val) {
    // Like every method taking a BigInt, a null argument throws NullPointerException.
    return new BigInt(value.or(val.getValue()));
  }

  public BigInt subtract(BigInt val) {
    return new BigInt(value.subtract(val.getValue()));
  }

  /**
   * Returns a BigInt whose value is the absolute value of this
   * BigInt.
   *
   * @return <code>abs(this)</code>
   */
  public BigInt abs() {
    return new BigInt(value.abs());
  }

  /* Arithmetic Operations */

  /**
   * Returns a BigInt whose value is <code>(this + that)</code>.
   *
   * @param  that BigInt to be added to this BigInt.
   * @return <code>this + that</code>
   */
  public BigInt add(BigInt that) {
    return new BigInt(value.add(that.getValue()));
  }

  public BigInt negate() {
    return new BigInt(value.negate());
  }

  /**
   * Returns a BigInt whose value is <code>(this mod val</code>).  This method
   * differs from {@link #remainder}
   * in that it
   * always returns a <i>non-negative</i> BigInt.
   *
   * @param  val the modulus.
   * @return <code>this mod val</code>
   * @exception ArithmeticException <code>val</code> &le; 0
   * @see    #remainder
   */
  public BigInt mod(BigInt val) {
    // The result is always in [0, val); for example -7 mod 3 is 2, where remainder gives -1.
    return new BigInt(value.mod(val.getValue()));
  }

  /**
   * The returned array has the result of the
   * divide, or the quotient, at index 0, and the result of the remainder,
   * at index 1.
   *
   * @param  that value by which this BigInt is to be divided.
   * @return an array of BigInts, with the quotient at index 0
   *         and the remainder at index 1.
   * @exception ArithmeticException if <code>that</code> is zero.
   * @see #divide
   * @see #remainder
   */
  public BigInt[] divideAndRemainder(BigInt that) {
    // The quotient truncates toward zero: -7 by 2 gives [-3, -1], so quotient times divisor plus
    // remainder is again -7.
    BigInteger[] bArray = value.divideAndRemainder(that.getValue());
    BigInt[] bInts = new BigInt[2];
    bInts[0] = new BigInt(bArray[0]);
    bInts[1] = new BigInt(bArray[1]);
    return bInts;
  }

  /**
   * Returns a BigInt whose value is <code>(this * that)</code>.
   *
   * @param  that BigInt to be multiplied by this BigInt.
   * @return <code>this * that</code>
   */
  public BigInt multiply(BigInt that) {
    return new BigInt(value.multiply(that.getValue()));
  }

  public BigInt xor(BigInt val) {
    return new BigInt(value.xor(val.getValue()));
  }

  /**
   * Returns a BigInt that is equivalent to this BigInt with the designated bit
   * cleared.
   *
   * @param  index the position of the bit to be cleared.
   * @return a BigInt equivalent to this BigInt with the designated bit
   * cleared.
   * @exception ArithmeticException index is negative.
   * @see BigInt#setBit
   */
  public BigInt clearBit(int index) {
    return new BigInt(value.clearBit(index));
  }

  public int signum() {
    return value.signum();
  }

  /**
   * Returns a BigInt equivalent to this BigInt with the designated bit flipped.
   *
   * @param  index the position of the bit to be flipped.
   * @return a BigInt equivalent to this BigInt with the designated bit flipped.
   * @exception ArithmeticException index is negative.
   * @see BigInt#clearBit
   * @see BigInt#setBit
   */
  public BigInt flipBit(int index) {
    return new BigInt(value.flipBit(index));
  }

  /**
   * Returns the big-endian two's-complement representation of this BigInt,
   * as produced by {@link BigInteger#toByteArray()}.
   *
   * @return the two's-complement bytes of this BigInt.
   */
  public byte[] toByteArray() {
    // Minimal length with a sign bit, so 128 needs two bytes, 0x00 0x80.
    return value.toByteArray();
  }

  /**
   * Delegates just as equals does, so equal BigInts always hash alike.
   */
  public int hashCode() {
    return value.hashCode();
  }

  /**
   * Returns a BigInt equivalent to this BigInt with the designated bit set.
   *
   * @param  index the position of the bit to be set.
   * @return a BigInt equivalent to this BigInt with the designated bit set.
   * @exception ArithmeticException index is negative.
   * @see BigInt#clearBit
   */
  public BigInt setBit(int index) {
    return new BigInt(value.setBit(index));
  }

  /**
   * Returns the maximum of this BigInteger and <code>val</code>.
   *
   * @param  val value with which the maximum is to be computed.
   * @return the BigInteger whose value is the greater of this BigInteger and
   *         <code>val</code>.  If they are equal, either may be returned.
   */
  public BigInt max(BigInt val) {
    return new BigInt(value.max(val.getValue()));
  }

  /**
   * Returns the remainder of this BigInteger divided by <code>val</code>.  Like
   * div, the remainder takes its sign from the dividend (this), not the
   * divisor (val).
   *
   * @param  val value by which this BigInteger is to be divided.
   * @return <code>this % val</code>.
   * @exception ArithmeticException <code>val</code> is zero.
   */
  public BigInt remainder(BigInt val) {
    // The sign follows the dividend: -7 remainder 3 is -1, and 7 remainder -3 is 1.
    return new BigInt(value.remainder(val.getValue()));
  }

  public BigInt modInverse(BigInt m) {
    // Throws ArithmeticException when m is not positive or no inverse exists; 3 inverse mod 7 is
    // 5.
    return new BigInt(value.modInverse(m.getValue()));
  }

  public BigInt modPow(BigInt exponent, BigInt m) {
    // A negative exponent needs an inverse of this mod m; for example 3^4 mod 5 is 81 mod 5, which
    // is 1.
    return new BigInt(value.modPow(exponent.getValue(), m.getValue()));
    }

  /**
   * Returns the number of bits of the two's-complement representation (which
   * includes the sign bit) of this BigInteger that differ from its sign bit.
   *
   * @return number of bits of the two's-complement representation (including
   *         the sign bit) of this BigInteger that differ from the sign bit.
   */
  public int bitCount() {
    // For negative values the bits differing from the sign are counted, so -1 gives 0.
    return value.bitCount();
  }

  /**
   * Returns the minimum of this BigInteger and <code>val</code>.
   *
   * @param  val value with which the minimum is to be computed.
   * @return the BigInteger whose value is the lesser of this BigInteger and
   *            <code>val</code>.  If they are equal, either may be returned.
   */
  public BigInt min(BigInt val) {
    return new BigInt(value.min(val.getValue()));
  }

  public String toString() {
    return value.toString();
  }

  /**
   * The constant zero.
   */
  public static final BigInt ZERO = valueOf(0);

  /**
   * Returns the value of this BigInteger as an int.
   *
   * @return the value of this BigInteger as an int.
   */
  public int intValue() {
    // Keeps only the low 32 bits, so 2^32 + 1 becomes 1.
    return value.intValue();
  }

  /**
   * Returns a String representation of this BigInteger in the given radix.
   *
   * If the radix is outside the range from {@link Character#MIN_RADIX} to
   * {@link Character#MAX_RADIX} inclusive, it will default to 10 (as is the
   * case for <code>Integer.toString</code>).  The digit-to-character mapping
   * provided by <code>Character.forDigit</code> is used, and a minus sign is
   * prepended if appropriate.  (This representation is compatible with the
   * {@link #BigInt(String,int) (String, int)} constructor.)
   *
   * @param  radix   radix of the String representation.
   * @return String representation of this BigInteger in the given radix.
   * @see    Integer#toString
   * @see    BigInteger#BigInteger(String, int)
   * @see    Character#forDigit
   * @see    Character#MIN_RADIX
   * @see    Character#MAX_RADIX
   */
  public String toString(int radix) {
    return value.toString(radix);
  }

  /**
   * Has no effect; the wrapped value is left unchanged.
   */
  public void erase() {
  }

  public BigInt shiftRight(int val) {
    // Rounds toward negative infinity: -5 shifted right by 1 is -3. A negative count shifts left.
    return new BigInt(value.shiftRight(val));
    }

  /**
   * Like BigInteger(int, byte[]): builds the value from a sign and
   * a big-endian magnitude.
   */
  public BigInt(int signum, byte[] bytes) {
    // signum must be -1, 0 or 1, and 0 only with an all-zero magnitude. The bytes are unsigned, so
    // (1, {0x80}) is 128.
    value = new BigInteger(signum, bytes);
  }

  /**
   * Like BigInteger(byte[]): builds the value from a big-endian
   * two's-complement byte array.
   **/
  public BigInt(byte[] bytes) {
    // The top bit is the sign, so {0x80} is -128; an empty array throws NumberFormatException.
    value = new BigInteger(bytes);
  }

  /**
   * Constructor for generating BigInts with a selection
   * algorithm to ensure primality.
   * @param numberOfBits The number of bits to be set for the
   * generated BigInt.
   * @param certainty the probability that the generated BigInt
   * represents a prime exceeds 1 - (1/2)<sup>certainty</sup>.  Thus the
   * higher certainty is, the higher the probability that the BigInt
   * is a prime.
   * @param Random The Random object controlling the 
   * generation of hte BigInt.  If one wishes to generate
   * cryptographically strong primes for use in cryptographic
   * applications, using a <code>SecureRandom</code> is recommended.
   **/
  public BigInt(int numberOfBits, int certainty, Random Random) {
    // The result has bit length exactly numberOfBits; fewer than 2 bits throws
    // ArithmeticException.
    value = new BigInteger(numberOfBits, certainty, Random);
  }

  /**
   * Returns the value of this BigInt as a long.  If the value does not
   * fit in a long, only the low-order 64 bits are returned.
   *
   * @return the value of this BigInteger as a long integer.
   */
  public long longValue() {
    // Keeps only the low 64 bits, so 2^64 + 5 becomes 5.
    return value.longValue();
  }

  /**
   * Compares this BigInt with <code>val</code>.  Returns an int as follows:
   * <pre>
   *      if (this &lt; val)
   *          return -1;
   *      if (this == val)
   *          return 0;
   *      if (this &gt; val)
   *          return 1;
   * </pre>
   *
   * @param  val value to which this BigInt is to be compared.
   * @return -1, 0 or 1 as this BigInt is numerically less than, equal
   *         to, or greater than <code>val</code>.
   */
  public int compareTo(BigInt val) {
    return (value.compareTo(val.getValue()));
  }

  /**
   * Returns a BigInt whose value is equal to the given long.
   *
   * @param  val value of the BigInt to return.
   * @return a BigInt with the given value.
   **/
  public static BigInt valueOf(long val) {
    return new BigInt(BigInteger.valueOf(val));
  }

  /**
   * This is sort of a private constructor in disguise.
   *
   * @param val the BigInteger to be used
   * @return a BigInt whose underlying value is <i>val</i>
   */
  public static BigInt getInstance(BigInteger val) {
    // Shares the given BigInteger rather than copying it, which is fine because it cannot change.
    return new BigInt(val);
  }

  /**
   * This is a copy constructor.  It copies the value from the
   * BigInt copied to the new BigInt that is returned.
   * @return a BigInt with the same value as the BigInt copied.
   */
  public static BigInt getInstance(BigInt val) {
    // The result wraps the same immutable BigInteger, so it equals val and behaves the same.
    return new BigInt(val.getValue());
  }

  public double doubleValue() {
    // Values beyond the double range give an infinity.
    return value.doubleValue();
  }

  /**
   * The java.lang.Number abstract class is derived from to provide
   * a common place for extracting A FLOAT VALUE FROM A NON-FLOAT
   * number object.  This method allows a float value to be extracted
   * from the BigInt.
   * @return the value of the BigInt as a float, using
   * noraml rounding rules for floating point values for non-float
   * values.
   * @see {@link #doubleValue()}
   */
  public float floatValue() {
    return value.floatValue();
  }

  /**
   * Returns a BigInt whose value is <code>(this&divide;val)</code>.
   *
   * @param  val value by which this BigInt is to be divided.
   * @return <code>this/val</code>
   * @exception ArithmeticException val==0
   */
  public BigInt divide(BigInt val) {
    // Truncates toward zero: -7 divide 2 is -3, not -4.
    return new BigInt(value.divide(val.getValue()));
  }

  /* Bitwise Operations */

  /**
   * Returns a BigInt whose value is <code>(~this)</code>.  (This method
   * returns a negative value if and only if this BigInt is non-negative.)
   *
   * @return <code>~this</code>
   */
  public BigInt not() {
    // Equals -this - 1, so not of 5 is -6.
    return new BigInt(value.not());
  }

  public BigInt and(BigInt val) {
    return new BigInt(value.and(val.getValue()));
  }

  public BigInt shiftLeft(int val) {
    // A negative count shifts right instead.
    return new BigInt(value.shiftLeft(val));
    }

  public int bitLength() {
    // Excludes the sign bit: 255 gives 8 and 256 gives 9.
    return value.bitLength();
  }

  public BigInt gcd(BigInt val) {
    // Always non-negative, and gcd of 0 and 0 is 0.
    return new BigInt(value.gcd(val.getValue()));
  }

  public int getLowestSetBit() {
    // Returns -1 for zero; 12 gives 2.
    return value.getLowestSetBit();
  }

  public BigInt pow(int val) {
    // A negative exponent throws ArithmeticException.
    return new BigInt(value.pow(val));
  }

  public BigInt andNot(BigInt val) {
    // Computes this and (not val), clearing in this the bits set in val.
    return new BigInt(value.andNot(val.getValue()));
  }

  public BigInt(String text) {
    value = new BigInteger(text);
  }

  public BigInt(String text, int radix) {
    // A radix outside Character.MIN_RADIX to MAX_RADIX, or a bad digit, throws
    // NumberFormatException.
    value = new BigInteger(text, radix);
  }

  public BigInt(int numberOfBits, Random random) {
    // Uniform over 0 to 2^numberOfBits - 1; a negative count throws IllegalArgumentException.
    value = new BigInteger(numberOfBits, random);
  }

  /**
   * Returns true if this BigInt is probably prime, false if it is
   * definitely composite.
   *
   * @param certainty a measure of the uncertainty that the caller is
   *        willing to tolerate.  If this method returns <code>true</code>,
   *        the probability that this BigInt is prime exceeds
   *        <code>(1 - 1/2<sup>certainty</sup>)</code>.  The
   *        execution time of this method is proportional to the value
   *        of this parameter.
   * @return <code>true</code> if this BigInt is probably prime,
   *         <code>false</code> if it's definitely composite.
   */
  public boolean isProbablePrime(int certainty) {
    return value.isProbablePrime(certainty);
  }

  /**
   * Takes the caller's BigInteger as is, without a copy; that is sound because BigInteger is
   * immutable. Inside this body the parameter name hides the type name BigInteger.
   */
  private BigInt(BigInteger BigInteger) {
      value = BigInteger;
    }

  private BigInteger getValue() {
    return value;
  }

  /**
   * Compares this BigInteger with the specified BigInteger.  This
   * method is provided in preference to individual methods for each
   * of the six boolean comparison operators (<), ==,
   * >, >=, !=, <=.  The suggested
   * idiom for performing these comparisons is: <code>(x.compareTo(y)</code>
   * &lt;<i>op</i>&gt; <code>0)</code>, where
   * &lt;<i>op</i>&gt; is one of the six comparison operators.
   *
   * @param  val BigInteger to which this BigInteger is to be compared.
   * @return -1, 0 or 1 as this BigInteger is numerically less than, equal
   *         to, or greater than <code>val</code>.
   * @exception ClassCastException <code>val</code> is not a BigInt.
   */
  public int compareTo(Object val) {
    // A null argument also fails the instanceof test, so null gets a ClassCastException here
    // rather than a NullPointerException.
    if (!(val instanceof BigInt)) {
      throw new ClassCastException ("The Object is not a BigInt");
    }
    return compareTo((BigInt) val);
  }

  /**
   * The constant one.
   */
  public static final BigInt ONE = valueOf(1);

  /** The constant two. */
  public final static BigInt TWO = valueOf(2);

}
