/*
 * Implements point arithmetic for a curve y² = x³ + ax + b over a prime field, for points held in
 * affine coordinates. The public methods unpack coordinates into BigInt arrays, run static helpers
 * on them and wrap the result in a new point. In those arrays an empty array is the point at
 * infinity, two entries are affine (x, y), and three are Jacobian (X, Y, Z) meaning (X/Z², Y/Z³).
 * Scalar multiplication works in Jacobian form and converts back with toAffine once at the end.
 * Tables for one fixed curve and base point are built at class load and used only when the
 * receiver equals that point.
 */
package com.ixvetro.math;

import com.ixvetro.crypto.ECC;
import com.ixvetro.utils.Utils;

/**
 * An elliptic curve point over a prime field represented by 
 * affine coordinates.
 * @see ECPoint
 */
public class PrimeECPoint extends ECPoint{

    private static final EllipticCurve P_192_CURVE;
    /**
     * Fixed-base comb tables: P192[0][k] is the sum of 2^(d·j)·G over the set bits j of k,
     * P192[1][k] is 2^e times that entry, and index 0 is the empty array, so adding it changes
     * nothing.
     */
    private static final BigInt[][][] P192;
    /**
     * Odd multiples G, 3G, 5G, …, 15G in affine form, laid out as preComputeINME returns them.
     */
    private static final BigInt[][] M192;
    static {
        // With a = p − 3, a + 3 equals p, so the private doubling takes its cheaper a ≡ −3 branch
        // for this curve.
        BigInt a = ECC.p_192.subtract(ECC.THREE);
        BigInt b = new BigInt(1,Utils.fromHexString(
            "64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1"));
        BigInt x_192 = new BigInt(1,Utils.fromHexString(
            "188da80eb03090f67cbf20eb43a18800f4ff0afd82ff1012"));
        BigInt y_192 = new BigInt(1,Utils.fromHexString(
            "07192b95ffc8da78631011ed6b24cdd573f977a11e794811"));
        // A static initializer cannot throw the checked ECException, so it is rethrown unchecked
        // and class loading fails with ExceptionInInitializerError.
        try {
            P_192_CURVE = EllipticCurve.getInstance(new PrimeField(ECC.p_192), a, b, null);
        } catch (ECException ex) {
            throw new RuntimeException(ex.toString());
        }
        P192 = preComputeFBC(ECC.p_192, a, x_192, y_192, 5);
        M192 = preComputeINME(ECC.p_192, a, x_192, y_192, 4);
    }
    
    PrimeECPoint(EllipticCurve curve, FieldElement x, FieldElement y) {
        super(curve, x, y);
    }

    PrimeECPoint(EllipticCurve curve, byte[] z) {
        super(curve, z);
    }


    /**
     * Adds to this point another point on the same curve.
     * @param P the point to add to this one.
     * @return a new point which is the sum of this point 
     *   and the one given.
     * @exception ECException if the point arguments are
     *   not on the same curve. 
     */
    public ECPoint add(ECPoint P) throws ECException {
        if ( ! curve.equals(P.getCurve()) ) {
            throw new ECException("The points are on different curves."); 
        }
        // The argument itself is returned, not a new point.
        if (isPointZero()) {
            return P;  
        } else if (P.isPointZero()) {
            return new PrimeECPoint(curve, x, y);
        } 
        BigInt[] T = addAffine(field.size(), 
                               curve.getA().toBigInt(), 
                               new BigInt[] {x.toBigInt(), y.toBigInt()}, 
                               new BigInt[] {P.x.toBigInt(), P.y.toBigInt()}, 
                               null);
        // An empty result means P is the negation of this point.
        if (T.length == 0) {
            return curve.getPointZero();
        } else {
            return new PrimeECPoint(curve, 
                    field.createFieldElement(T[0]), 
                    field.createFieldElement(T[1]));
        }
    }

    /**
     * Adds two affine points (empty means infinity) and returns affine or empty. Z may be the same
     * array as X, since X is read only by the first two subtractions, but not Y, whose entries are
     * read again later. Equal points go through the tangent branch, so the doubling() method can
     * pass T, T.
     */
    private static BigInt[] addAffine(BigInt p, BigInt a, BigInt[] X, BigInt[] Y, BigInt[] Z) {
        int len = (X.length == 0 && Y.length == 0) ? 0 : 2;
        if (Z == null || Z.length != len) {
            Z = new BigInt[len];
        }
        if (X.length == 0) {
            Z = (BigInt[])Y.clone(); 
        } else if (Y.length == 0) {
            Z = (BigInt[])X.clone(); 
        } else {
            // x1 − x2 stays unreduced so that Z[0] + 2·x2 below gives exactly x1 + x2 in both the
            // chord and the tangent case.
            Z[0] = X[0].subtract(Y[0]);
            Z[1] = X[1].subtract(Y[1]);
            if (Z[0].signum() != 0) {
                Z[1] = Z[1].multiply(Z[0].modInverse(p)).mod(p);
            } else if (Z[1].signum() == 0 && Y[1].signum() != 0) {
                Z[1] = Y[0].multiply(Y[0]).mod(p);
                Z[1] = Z[1].shiftLeft(1).add(Z[1]).add(a).multiply(
                                Y[1].shiftLeft(1).modInverse(p)).mod(p);
            } else {
                // Either P + (−P), or doubling a point with y = 0; both give infinity.
                Z = new BigInt[0];
            }
            if (Z.length > 0) {
                // x3 = λ² − (x1 − x2) − 2·x2 = λ² − x1 − x2.
                Z[0] = Z[1].multiply(Z[1]).subtract(Z[0].add(Y[0].shiftLeft(1))).mod(p);
                Z[1] = Y[0].subtract(Z[0]).multiply(Z[1]).subtract(Y[1]).mod(p);
            }
        }
        return Z;
    }

    /**
     * Adds an affine point Y to a Jacobian point X, returning Jacobian or empty. Z may be X
     * because X is copied into Z before anything is overwritten.
     */
    private static BigInt[] addPA(BigInt p, BigInt a, BigInt[] X, BigInt[] Y, BigInt[] Z) {
        int len = (X.length == 0 && Y.length == 0) ? 0 : 3;
        if (Z == null || Z.length != len) {
            Z = new BigInt[len];
        }
        if (Y.length == 0) {
            Z = (BigInt[])X.clone(); 
        } else if (X.length == 0) {
            Z[0] = Y[0];
            Z[1] = Y[1];
            Z[2] = ECC.ONE; 
        } else {
            Z[0] = X[0];
            Z[1] = X[1];
            Z[2] = X[2];
            BigInt t1 = Y[0];
            BigInt t2 = Y[1];
            // t3 = Z1², t1 = x2·Z1², t3 = Z1³, t2 = Y1 − y2·Z1³; t2 is left unreduced, hence the
            // extra mod in the zero test below.
            BigInt t3 = Z[2].multiply(Z[2]).mod(p);
            t1 = t1.multiply(t3).mod(p);
            t3 = Z[2].multiply(t3).mod(p);
            t2 = Z[1].subtract(t2.multiply(t3).mod(p));
            t1 = Z[0].subtract(t1).mod(p);
            // Equal x: the same point is doubled from its affine form, the opposite point gives
            // infinity.
            if (t1.signum() == 0) {
                if (t2.mod(p).signum() == 0) {
                    Z = doubling(p, a, Y, Z, 1);
                } else {
                    Z = new BigInt[0];
                }
            } else {
                // Since t1 = X1 − x2·Z1² and t2 = Y1 − y2·Z1³, these give X1 + x2·Z1² and Y1 +
                // y2·Z1³.
                Z[0] = Z[0].shiftLeft(1).subtract(t1);
                Z[1] = Z[1].shiftLeft(1).subtract(t2);
                Z[2] = Z[2].multiply(t1).mod(p);
                t3 = t1.multiply(t1).mod(p);
                t1 = t1.multiply(t3).mod(p);
                t3 = Z[0].multiply(t3).mod(p);
                Z[0] = t2.multiply(t2).subtract(t3).mod(p);
                t3 = t3.subtract(Z[0].shiftLeft(1));
                Z[1] = t2.multiply(t3).subtract(Z[1].multiply(t1)).mod(p);
                // Halves modulo the odd p: an odd value plus p is even, so the shift is exact.
                // With p = 7 and value 3, (3 + 7) / 2 = 5, and 2·5 = 10 ≡ 3.
                Z[1] = (Z[1].testBit(0) ? Z[1].add(p) : Z[1]).shiftRight(1);
            }
        }
        return Z;
    }


    int compressY() {
	return y.toBigInt().testBit(0) ? 1 : 0;
    }


    /**
     * Of the two square roots, the one whose low bit equals n is kept, otherwise its negation;
     * this pairs with compressY.
     */
    FieldElement decompressY(FieldElement x, int n) {
	FieldElement c = ECUtils.sqrt(x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()));
	int m = c.toBigInt().testBit(0) ? 1 : 0;
	if (m == n) {
	    return c;
	} else {
	    return c.negate();
	}
    }
    

    /** 
     * Returns a point that is equal to two times this one (repeated addition of this point).
     * @return a point that is equal to two times this one.
     */
    public ECPoint doubling() {
        // A zero y has a vertical tangent, so the double is infinity.
        if (isPointZero() || y.isElementZero()) {
            return curve.getPointZero();  
        } else {
            BigInt[] T = new BigInt[] {x.toBigInt(), y.toBigInt()};
            T = addAffine(field.size(), 
                               curve.getA().toBigInt(), 
                               T, T, null);
            return new PrimeECPoint(curve, 
                    field.createFieldElement(T[0]), 
                    field.createFieldElement(T[1]));
        }
    }

    /**
     * Doubles X n times in Jacobian form; an affine input is lifted with Z = 1. Z may be X, since
     * X is copied into Z first.
     */
    private static BigInt[] doubling(BigInt p, BigInt a, BigInt[] X, BigInt[] Z, int n) {
        if (X.length == 0 || X[1].signum() == 0) {
            Z = new BigInt[0];
            return Z;
        }
        if (Z == null || Z.length != 3) {
            Z = new BigInt[3];
        }
        Z[0] = X[0];
        Z[1] = X[1];
        Z[2] = (X.length == 3) ? X[2] : ECC.ONE;
        // When a ≡ −3, 3X² + aZ⁴ equals 3(X − Z²)(X + Z²), which avoids the fourth power.
        boolean bn = a.add(ECC.THREE).compareTo(p) == 0;
        while (n-- > 0) {
            // A zero Y means the current point has order two, so the next double is infinity.
            if (Z[1].signum() == 0) {
                Z = new BigInt[0];
                return Z;
            }
            BigInt t1;
            if (bn) {
                t1 = Z[2].multiply(Z[2]).mod(p);
                BigInt t2 = Z[0].subtract(t1);
                t1 = Z[0].add(t1);
                t2 = t1.multiply(t2).mod(p);
                t1 = t2.shiftLeft(1).add(t2);
            } else {
                BigInt t2 = Z[2].modPow(ECC.FOUR,p).multiply(a).mod(p);
                t1 = Z[0].multiply(Z[0]).mod(p);
                t1 = t1.shiftLeft(1).add(t1).add(t2);
            }
            // Z3 = 2·Y·Z must be computed before Z[1] is overwritten with Y² on the next line.
            Z[2] = Z[1].multiply(Z[2].shiftLeft(1)).mod(p);
            Z[1] = Z[1].multiply(Z[1]).mod(p);
            // S = 4XY², X3 = M² − 2S, then Y3 = M(S − X3) − 8Y⁴, with Z[1] still holding Y².
            BigInt t2 = Z[0].shiftLeft(2).multiply(Z[1]).mod(p);
            Z[0] = t1.multiply(t1).subtract(t2.shiftLeft(1)).mod(p);
            t2 = t1.multiply(t2.subtract(Z[0])).mod(p);
            Z[1] = t2.subtract(Z[1].multiply(Z[1]).shiftLeft(3)).mod(p);
        }
        return Z;
    }
    

    /**  
     * Returns a point that is equal to the product of this point and 
       an integer.
     * @param  n the integer to multiply this point by.
     * @return a point that is the sum of this point with itself
       <code>n</code> times.
     */
    public ECPoint multiply(BigInt n) {
	if (isPointZero() || n.signum() == 0) {
	    return curve.getPointZero();
	} else if (n.signum() < 0) {
	    return multiply(n.negate()).negate();
        }
        BigInt p    = field.size();
        BigInt a    = curve.getA().toBigInt();
        BigInt[] T  = new BigInt[0]; 
        // The comb tables apply only when this point equals the stored base point P192[0][1].
        if (curve.equals(P_192_CURVE) &&
            x.toBigInt().compareTo(P192[0][1][0]) == 0 && 
            y.toBigInt().compareTo(P192[0][1][1]) == 0) {
            // Column i reads one bit from each of five d = 39 bit blocks for the first table and
            // the bits e = 20 higher for the second; only bits 0 to 194 of n are read. Example:
            // bit 45 = 6 + 39 sets k = 2 at i = 6, adding 2^39·G, which the six later doublings
            // raise to 2^45·G.
            for (int i = 19; i >= 0; i--) {
                T = doubling(p, a, T, T, 1);
                int k = (n.testBit(+i) ? 1 : 0)
                      + (n.testBit(+i+39) ? 2 : 0)
                      + (n.testBit(+i+78) ? 4 : 0)
                      + (n.testBit(+i+117) ? 8 : 0)
                      + (n.testBit(+i+156) ? 16 : 0);
                T = addPA(p, a, T, P192[0][k], T);
                // At i = 19 the offset i + 20 = 39 is offset 0 of the next block, already read by
                // the first table at i = 0.
                if (i != 19) {
                    k = (n.testBit(+i+20) ? 1 : 0)
                      + (n.testBit(+i+59) ? 2 : 0)
                      + (n.testBit(+i+98) ? 4 : 0)
                      + (n.testBit(+i+137) ? 8 : 0)
                      + (n.testBit(+i+176) ? 16 : 0);
                    T = addPA(p, a, T, P192[1][k], T);
                }
            }
        } else {
            // P[i] becomes (2i + 1)·P for i = 0..3, so a digit j maps to index (j − 1)/2; this
            // lookup assumes odd digits with |j| ≤ 7.
            int[] naf = ECUtils.computeWindowNAF(4, n);
            BigInt[][] P = new BigInt[4][2];
            P[0][0] = x.toBigInt();
            P[0][1] = y.toBigInt();
            T = addAffine(p, a, P[0], P[0], T);
            P[1] = addAffine(p, a, T, P[0], P[1]);
            P[2] = addAffine(p, a, T, P[1], P[2]);
            P[3] = addAffine(p, a, T, P[2], P[3]);
            // T held 2P as the step for the table; the loop starts from infinity.
            T = new BigInt[0];
            for (int i = naf.length - 1; i >= 0; i--) {
                T = doubling(p, a, T, T, 1);
                int j = naf[i];
                if (j > 0) {
                    T = addPA(p, a, T, P[(j - 1) / 2], T);
                } else if (j < 0) {
                    // addPA only adds, so T − kP is formed as −(−T + kP).
                    T = negate(p, addPA(p, a, negate(p, T, T), P[(-j - 1) / 2], T), T);
                }
            }
        }
        if (T.length == 0) {
            return curve.getPointZero();
        } else {
            T = toAffine(p, T, null);
            return new PrimeECPoint(curve, 
                field.createFieldElement(T[0]), 
                field.createFieldElement(T[1]));
        }
        
    }
    

    /**
     * Returns a point that is equal to the product of this point and 
     *   a given factor M added to the product of a given point Q and a 
     *   given factor N.
     * @param m a factor to multiply this point by.  m must be
     *   non-negative.
     * @param Q is a point on the same curve.
     * @param n a factor to multiply Q by.  n must be
     *   non-negative.
     * @return a point equal to mP + nQ.
     */
    public ECPoint multiplyAndAdd(BigInt m, ECPoint Q, BigInt n) throws ECException {
        if (! curve.equals(Q.getCurve())) {
            throw new ECException("The points are on different curves");
        }
        BigInt p = field.size();
        BigInt a = curve.getA().toBigInt();
        // S[0] and S[1] hold the odd-multiple tables for this point and for Q.
        BigInt[][][] S = new BigInt[2][8][2];
        S[1] = preComputeINME(p, a, 
                            Q.x.toBigInt(),
                            Q.y.toBigInt(), 4);
        if (curve.equals(P_192_CURVE) &&
            x.toBigInt().compareTo(M192[0][0]) == 0 && 
            y.toBigInt().compareTo(M192[0][1]) == 0) {
            // Only the eight row references are copied, so S[0] shares its rows with M192; the
            // loop only reads them.
            System.arraycopy(M192, 0, S[0], 0, 8);
        } else {
            S[0] = preComputeINME(p, a, 
                                x.toBigInt(),
                                y.toBigInt(), 4);
        }
        int[][] naf = new int[2][];
        naf[0] = ECUtils.computeWindowNAF(5, m);
        naf[1] = ECUtils.computeWindowNAF(5, n);
        BigInt[] T = new BigInt[0];
        // Both scalars share one doubling per digit position; positions beyond a shorter NAF count
        // as zero digits.
        for (int i = Math.max(naf[0].length, naf[1].length) - 1; i >= 0; i--) {
            T = doubling(p, a, T, T, 1);
            for (int k = 1; k >= 0; k--) {
                if (i < naf[k].length) {
                    int j = naf[k][i];
                    if (j > 0) {
                        T = addPA(p, a, T, S[k][(j - 1) / 2], T);
                    } else if (j < 0) {
                        T = negate(p, addPA(p, a, negate(p, T, T), S[k][(-j - 1) / 2], T), T);
                    }
                }
            }
        }
        if (T.length == 0) {
            return curve.getPointZero();
        } else {
            T = toAffine(p, T, null);
            return new PrimeECPoint(curve, 
                field.createFieldElement(T[0]), 
                field.createFieldElement(T[1]));
        }
    }
    

    /**
     * Returns a point that is the negation of this point.
     * @return a point that is the negation of this point.
     */
    public ECPoint negate() {
	if (isPointZero()) {
	    return curve.getPointZero();
	} else {
	    return new PrimeECPoint(curve, x, y.negate());
	}
    }

    /**
     * Returns a new array with y replaced by p − y; the incoming Z array is not written.
     */
    private static BigInt[] negate(BigInt p, BigInt[] X, BigInt[] Z) {
        if (X.length == 0) {
            Z = new BigInt[0];
        } else {
            Z = X.clone();
            Z[1] = Z[1].negate().add(p);
        }
        return Z;
    }

    /**
     * Builds comb tables for w blocks of d = ceil((bitLength − 1)/w) bits each, with e = ceil(d/2)
     * as the offset for the second table. With w = 5 and a 192-bit p this gives d = 39 and e = 20,
     * the strides hard-coded in multiply.
     */
    private static BigInt[][][] preComputeFBC(BigInt p, BigInt a, BigInt x, BigInt y, int w) {
        int L = 1 << w;
        int d = ((p.bitLength() - 1 + w - 1) / w);
        int e = (d + 1) / 2;
        
        BigInt[][][] P = new BigInt[2][L][];
        P[0][0] = new BigInt[0];
        P[1][0] = new BigInt[0];
        P[0][1] = new BigInt[]{x, y};
        BigInt[] T = new BigInt[3];
        for (int i = 0; i < w; i++) {
            int k = 1 << i;
            if (i > 0) {
                // P[0][2^i] = 2^d·P[0][2^(i−1)], so P[0][2^i] = 2^(i·d)·G, and P[1][2^i] is that
                // times 2^e.
                P[0][k] = toAffine(p, doubling(p, a, P[0][k / 2], T, d), null);
            }
            P[1][k] = toAffine(p, doubling(p, a, P[0][k], T, e), null);
        }
        
        BigInt[] T1 = new BigInt[3];
        // Each remaining index is the sum of its power-of-two entries from the highest bit down;
        // for example i = 5 is P[0][4] + P[0][1]. toAffine with null allocates, so stored entries
        // never share the scratch arrays T and T1.
        for (int i = 3; i < L; i++) {
            if (P[0][i] == null) {
                boolean ft = true;
                for (int j = w - 1; j >= 0; j--) {
                    int k = 1 << j;
                    if ((i & k) != 0) {
                        if (ft) {
                            T[0] = P[0][k][0];
                            T[1] = P[0][k][1];
                            T[2] = BigInt.ONE;
                            T1[0] = P[1][k][0];
                            T1[1] = P[1][k][1];
                            T1[2] = BigInt.ONE;
                            ft = false;
                        } else {
                            T = addPA(p, a, T, P[0][k], T);
                            T1 = addPA(p, a, T1, P[1][k], T1);
                        }
                    }
                }
                P[0][i] = toAffine(p, T, null);
                P[1][i] = toAffine(p, T1, null);
            }
        }
        return P;
    }

    private static BigInt[][] preComputeINME(BigInt p, BigInt a, BigInt x, BigInt y, int w) {
        // Shift binds looser than subtraction, so L = 1 << (w − 1), which is 8 for w = 4.
        int L = 1 << w - 1;
        BigInt[][] P = new BigInt[L][2];
        P[0][0] = x;
        P[0][1] = y;
        // P[L − 1] briefly holds 2P as the step, then P[i] = 2P + P[i − 1] gives (2i + 1)·P, and
        // the last pass overwrites it with 15P.
        P[L - 1] = addAffine(p, a, P[0], P[0], P[L - 1]);
        for (int i = 1; i < L; i++) {
            P[i] = addAffine(p, a, P[L - 1], P[i - 1], P[i]);
        }
        return P;
    }

    // Converts projective coordinates P to affine coordinates A; A may be P.
    private static BigInt[] toAffine(BigInt p, BigInt[] P, BigInt[] A) {
        if (P.length == 0) {
            A = new BigInt[0];
        } else {
            if (A == null || A.length != 2) {
                A = new BigInt[2];
            }
            // A[0] keeps Z⁻² until y has used it, so x has to be computed last.
            A[1] = P[2].modInverse(p);
            A[0] = A[1].modPow(ECC.TWO,p);
            A[1] = P[1].multiply(A[0]).mod(p).multiply(A[1]).mod(p);
            A[0] = P[0].multiply(A[0]).mod(p);
        }
        return A;
    }
}
