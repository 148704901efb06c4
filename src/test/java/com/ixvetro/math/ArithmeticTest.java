/*
 * Tests field and elliptic-curve arithmetic and prime generation. A prime field mod 23 is checked
 * value by value. A binary field is checked through algebraic identities on the base point of
 * c2pnb163v1, and through small fields built from the exponents of their reduction polynomials.
 * Points on a prime and a binary named curve are checked through doubling, scalar multiplication
 * and the group order. Primes from Prime.generatePrime are checked for size and primality.
 */
package com.ixvetro.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.crypto.ECC;
import com.ixvetro.crypto.ECParams;
import com.ixvetro.crypto.RandomBitsSource;

import java.math.BigInteger;

import org.junit.Test;

public class ArithmeticTest {

    @Test
    public void primeFieldValues() {
        PrimeField f = new PrimeField(BigInt.valueOf(23));
        FieldElement a = f.createFieldElement(BigInt.valueOf(20));
        FieldElement b = f.createFieldElement(BigInt.valueOf(7));
        // The expected values, all mod 23: 20 + 7 = 27 ≡ 4, 20 − 7 = 13, and 20·7 = 140 = 6·23 + 2
        // ≡ 2. The inverse of 7 is 10, since 70 = 3·23 + 1, and 20 / 7 = 20·10 = 200 = 8·23 + 16 ≡
        // 16.
        assertEquals(BigInt.valueOf(4), a.add(b).toBigInt());
        assertEquals(BigInt.valueOf(13), a.subtract(b).toBigInt());
        assertEquals(BigInt.valueOf(2), a.multiply(b).toBigInt());
        assertEquals(BigInt.valueOf(10), b.inverse().toBigInt());
        assertEquals(BigInt.valueOf(16), a.divide(b).toBigInt());
        // By Fermat's little theorem, any nonzero b mod the prime 23 has b^22 = 1.
        assertTrue(b.pow(22).isElementOne());
    }

    @Test
    public void binaryFieldValues() {
        ECParams params = ECParams.getECParams(ECC.c2pnb163v1);
        FieldElement x = params.getBasePoint().getX();
        FieldElement y = params.getBasePoint().getY();
        // In characteristic 2 every element is its own negative, so x + x is zero, and (x + y)^2 =
        // x^2 + y^2 because the cross term 2xy vanishes.
        assertTrue(x.add(x).isElementZero());
        assertEquals(x.multiply(y), y.multiply(x));
        assertTrue(x.multiply(x.inverse()).isElementOne());
        assertEquals(x.multiply(x), x.square());
        assertEquals(x.add(y).square(), x.square().add(y.square()));

        // middle terms close to x^m
        BinaryField aes = new BinaryField(8, 4, 3, 1);
        // Read as x^8 + x^4 + x^3 + x + 1, this is the AES field, where 0x57 · 0x83 = 0xc1.
        assertEquals(BigInt.valueOf(0xc1), aes.createFieldElement(BigInt.valueOf(0x57))
            .multiply(aes.createFieldElement(BigInt.valueOf(0x83))).toBigInt());
        BinaryField small = new BinaryField(7, 1);
        // With x^7 = x + 1, squaring 0x7f gives x^12 + x^10 + x^8 + x^6 + x^4 + x^2 + 1, which
        // reduces to x^5 + x^3 + x + 1, that is 0x2b.
        assertEquals(BigInt.valueOf(0x2b), small.createFieldElement(BigInt.valueOf(0x7f)).square().toBigInt());
    }

    @Test
    public void binaryPointFromExponentsIsTheBasePoint() {
        ECParams params = ECParams.getECParams(ECC.c2pnb163v1);
        ECPoint g = params.getBasePoint();
        // createBinaryECPoint takes each coordinate as the list of its set bit positions, which
        // the exponents helper builds.
        ECPoint fromExponents = ((BinaryEllipticCurve) params.getCurve())
            .createBinaryECPoint(exponents(g.getX().toBigInt()), exponents(g.getY().toBigInt()));
        assertEquals(g, fromExponents);
        // Multiplying both points by 3 checks that the rebuilt point behaves the same in
        // arithmetic, not only in equals.
        assertEquals(g.multiply(3), fromExponents.multiply(3));
    }

    /**
     * Returns the positions of the set bits from highest to lowest; for 11 (binary 1011), bitCount
     * is 3 and the result is {3, 1, 0}.
     */
    private static int[] exponents(BigInt v) {
        int[] e = new int[v.bitCount()];
        for (int i = v.bitLength() - 1, j = 0; i >= 0; i--) {
            if (v.testBit(i)) e[j++] = i;
        }
        return e;
    }

    @Test
    public void pointArithmeticOnNamedCurves() throws Exception {
        ASN1ObjectID[] curves = {ECC.prime192v1, ECC.c2pnb163v1};
        for (int i = 0; i < curves.length; i++) {
            ECParams params = ECParams.getECParams(curves[i]);
            ECPoint g = params.getBasePoint();
            BigInt n = BigInt.getInstance(params.getOrder());
            assertEquals(g.doubling(), g.add(g));
            assertEquals(g.add(g).add(g), g.multiply(3));
            // n is the order of the base point, so n·g is the point at infinity, and (n − 1)·g is
            // −g.
            assertTrue(g.multiply(n).isPointZero());
            assertFalse(g.multiply(n).equals(g));
            assertEquals(g.negate(), g.multiply(n.subtract(BigInt.ONE)));
            ECPoint q = g.multiply(BigInt.valueOf(123456789));
            // An arbitrary scalar multiple must still satisfy the curve equation.
            assertTrue(params.getCurve().isPointOnCurve(q.getX(), q.getY()));
            assertTrue(params.isValidECParams());
        }
    }

    @Test
    public void primesAreGeneratedAndTested() {
        RandomBitsSource rbs = RandomBitsSource.getDefault();
        BigInteger p = Prime.generatePrime(128, rbs);
        assertEquals(128, p.bitLength());
        assertTrue(p.isProbablePrime(100));
        // The product of two primes is composite, so the library's test must reject it.
        assertFalse(Prime.isProbablePrime(p.multiply(Prime.generatePrime(64, rbs)), 50, rbs));
        // 7919 is prime and must be accepted.
        assertTrue(Prime.isProbablePrime(BigInt.valueOf(7919), 50, rbs));
    }
}
