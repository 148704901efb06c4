package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

import java.math.BigInteger;

/**
 * Prime generation and probabilistic primality testing (Miller-Rabin), with
 * the random numbers drawn from a <code>RandomBitsSource</code>.
 */
public final class Prime
{
  private static final BigInteger TWO = BigInteger.valueOf(2);

  /**
   * The odd primes below 256, tried as divisors before the Miller-Rabin rounds.
   */
  private static final int[] SMALL_PRIMES = {
    3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97,
    101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191,
    193, 197, 199, 211, 223, 227, 229, 233, 239, 241, 251 };

  private Prime()
  {
  }

  /**
   * Returns a random prime of exactly <code>bits</code> bits (at least 2).
   *
   * @param bits bit length of the prime
   * @param rbs the source of the random candidates
   */
  public static BigInteger generatePrime(int bits, RandomBitsSource rbs)
  {
    if (bits < 2)
      throw new IllegalArgumentException("A prime needs at least 2 bits");
    while (true) {
      // The top bit fixes the length; the low bit makes the candidate odd (2 and 3 aside).
      BigInteger c = rbs.randomBigInteger(bits).setBit(bits - 1);
      if (bits > 2) c = c.setBit(0);
      if (isProbablePrime(c, 100, rbs))
        return c;
    }
  }

  /**
   * Returns true if <code>n</code> is probably prime: the probability that a composite
   * passes is below 1/2<sup>certainty</sup>, as each Miller-Rabin round with a random base
   * lets at most a quarter of composites through.
   *
   * @param n the number to test
   * @param certainty the exponent that bounds the error: a composite passes with a
   * probability below 2<sup>-certainty</sup>
   * @param rbs the source of the random bases
   */
  public static boolean isProbablePrime(BigInteger n, int certainty, RandomBitsSource rbs)
  {
    if (n.compareTo(TWO) < 0)
      return false;
    if (!n.testBit(0))
      return n.equals(TWO);
    for (int i = 0; i < SMALL_PRIMES.length; i++) {
      BigInteger p = BigInteger.valueOf(SMALL_PRIMES[i]);
      if (n.equals(p))
        return true;
      if (n.mod(p).signum() == 0)
        return false;
    }

    // n - 1 = d * 2^s with d odd
    BigInteger nMinusOne = n.subtract(BigInteger.ONE);
    int s = nMinusOne.getLowestSetBit();
    BigInteger d = nMinusOne.shiftRight(s);
    for (int round = 0; round < (certainty + 1) / 2; round++) {
      // a base in [2, n-2]
      BigInteger a;
      do {
        a = rbs.randomBigInteger(n.bitLength());
      } while (a.compareTo(TWO) < 0 || a.compareTo(nMinusOne) >= 0);
      BigInteger x = a.modPow(d, n);
      if (x.equals(BigInteger.ONE) || x.equals(nMinusOne))
        continue;
      boolean witness = true;
      for (int r = 1; r < s && witness; r++) {
        x = x.modPow(TWO, n);
        if (x.equals(nMinusOne))
          witness = false;
      }
      if (witness)
        return false;
    }
    return true;
  }

  /**
   * Same as {@link #isProbablePrime(BigInteger, int, RandomBitsSource)} for a
   * <code>BigInt</code>.
   */
  public static boolean isProbablePrime(BigInt n, int certainty, RandomBitsSource rbs)
  {
    return isProbablePrime(new BigInteger(n.toByteArray()), certainty, rbs);
  }
}
