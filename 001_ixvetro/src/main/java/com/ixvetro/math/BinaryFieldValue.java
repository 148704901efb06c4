package com.ixvetro.math;

import com.ixvetro.crypto.ECC;
import com.ixvetro.utils.Utils;

public class BinaryFieldValue extends FieldValue {

    public static final BinaryFieldValue BINARY_ZERO_VALUE = new BinaryFieldValue(ECC.ZERO);
    /**
     * LB[j] masks the low j bits and SB[j] is bit j alone, e.g. LB[3] = 7 and SB[3] = 8. Both
     * cover j only up to 7.
     */
    private static final int[]
            LB = {0, 1, 3, 7, 15, 31, 63, 127},
            SB = {1, 2, 4, 8, 16, 32, 64, 128},
              sqBox = new int[256];

    static {
        // sqBox[i] is the polynomial square of the byte i
        for (int i = 255; i >= 0; --i) {
            // Carry-less product of i with itself, where cross terms cancel in pairs: i = 3 (x +
            // 1) gives 3 ^ 6 = 5 (x^2 + 1).
            int k = 0;
            for (int j = 7; j >= 0; --j)
                if ((i & SB[j]) != 0) k ^= i << j;
            sqBox[i] = k;
        }
    }

    /* An address p[0] is considered higher than p[1] and so on. */
    byte[] p;   
    int deg;    // degree of p

    public BinaryFieldValue(BigInt n) {
        this(Utils.toByteArray(n));
    }

    public BinaryFieldValue(String bs) {
        BigInt b = ECC.ZERO;
        char[] c = bs.toCharArray();
        int len = c.length;
        // The first character is the highest power. Only '1' counts; any other character reads as
        // a zero coefficient.
        for (int i = len - 1; i >= 0; --i)
            if (Character.digit(c[len-1-i], 2) == 1)
                b = b.add(ECC.ONE.shiftLeft(i));
        p = Utils.toByteArray(b);
        deg = degree(p);
    }

    public BinaryFieldValue(byte[] bs) {
        this(bs, false);
    }

    private BinaryFieldValue(byte[] bs, boolean trusted) {
        // Untrusted arrays with a nonzero byte are always copied, so later changes to the caller's
        // array do not alter this value. Trusted arrays are copied only to drop leading zeros.
        p = stripLeadingZeroBytes(bs, trusted);
        deg = degree(p);
    }

    public BinaryFieldValue(int[] exps) {
        BigInt b = ECC.ZERO;
        // Exponents are summed as integers, so a repeated exponent carries instead of cancelling:
        // {1, 1} gives x^2, not 0.
        for (int i = exps.length - 1; i >= 0; --i)
            b = b.add(ECC.ONE.shiftLeft(exps[i]));
        p = Utils.toByteArray(b);
        deg = degree(p);
    }

    /**
     * Adds this field value to the specified field value in this instance's field
     * and returns the result in a new instance of field values.
     */
    public FieldValue add(FieldValue f) {
        return new BinaryFieldValue(Utils.xor(p, ((BinaryFieldValue) f).p), true);
    }

    /* Returns the degree of the polynomial in bs, or -1 if it is zero. */
    private static int degree(byte[] bs) {
        int l = bs.length;
        int i = 0;
        while ((i < l) && (bs[i] == 0)) ++i;
        if (i < l)
            for (int j = 7; j >= 0; --j)
                if ((bs[i] & SB[j]) != 0) return ((l - i - 1) << 3) + j;
        return -1;
    }

    /**
     * Returns the greatest common divisor of this field value and the specified
     * field value.
     */
    public FieldValue gcd(FieldValue f) {
        byte[] f1 = ((BinaryFieldValue)f).p;
        // Both operands are padded to the same length l, and mod returns arrays as long as its
        // divisor, so every copy below moves exactly l bytes.
        int l = Math.max(p.length, f1.length);
        byte[] g = new byte[l];
        System.arraycopy(p, 0, g, l - p.length, p.length); 
        byte[] h = new byte[l];
        System.arraycopy(f1, 0, h, l - f1.length, f1.length);
        while (degree(h) >= 0) {
            byte[] u = mod(g, h);
            System.arraycopy(h, 0, g, 0, l);
            System.arraycopy(u, 0, h, 0, l);
        }
        return new BinaryFieldValue(g, true);
    }

    /**
     * Gets the degree of this polynomial: the <code>n</code>th power of the
     * most significant term.
     */
    public int getDegree() {
        return deg;
    }

    /**
     * Tells whether this field value is irreducible.
     */
    public boolean isIrreducible() {
        BinaryFieldValue x = new BinaryFieldValue(new int[] {1}) ;
        BinaryFieldValue u = new BinaryFieldValue(new int[] {1});
        // Checks that gcd(f, x^(2^i) - x) is 1 for i up to deg/2, with u holding x^(2^i) mod f.
        // Degrees 0 and 1 skip the loop and return true.
        for (int i = deg / 2; i > 0; --i) {
            u = (BinaryFieldValue) u.square().mod(this);
            if (!gcd((BinaryFieldValue) u.add(x)).isOne()) return false;
        }
        return true;
    }

    public FieldValue mod(Field f) {
        int n = ((BinaryField)f).getM();
        if (deg < n) return new BinaryFieldValue(p);
        byte[] g = (byte[])p.clone();
        // Byte l holds x^n; bytes before it hold only higher terms. Each is folded down by x^n =
        // x^k + 1 and then cleared, top byte first, so folded bits still above x^n are reached
        // later.
        int l = p.length - 1 - (n >> 3);
        int k = ((BinaryField)f).getK();
        // Folding a byte needs the middle terms 8 or more bits below x^n; nearer ones take the
        // general reduction.
        if (n - Math.max(k, Math.max(((BinaryField)f).getK_1(), Math.max(((BinaryField)f).getK_2(),
            ((BinaryField)f).getK_3()))) < 8) return mod(f.getModulus());
        if (k > 0) {
            int q = (n - k) >> 3;
            int r = (n - k) & 7;
            int b = n >> 3;
            int c = n & 7;
            for (int i = 0; i < l; i++) {
                byte b1 = g[i];
                if (b1 != 0) {  // don't bother to do all that xoring if 0 anyway
                    // these two are trinomial
                    g[q + 1] ^= b1 << (8 - r);
                    g[q] ^= (b1 & 0xff) >>> r;
                    // these two are f(x), only the lowest two bytes need to be changed
                    g[b + 1] ^= b1 << (8 - c);
                    g[b] ^= (b1 & 0xff) >>> c;
                    // clear the significant bits
                    g[i] = 0;
                }
                ++q;
                ++b;
            }
            // reduce the bits above x^m in the last high byte
            byte g1 = (byte) ((g[l] & 0xff) >>> (n & 7));
            if (g1 != 0) {
                q = k >> 3;
                r = k & 7;
                // Folds g1 times x^n back in via x^k and 1, then masks off the bits of g[l] at and
                // above x^n; n = 163 keeps the low 3 bits.
                g[p.length - 1 - q] ^= (g1 << r);
                g[p.length - 2 - q] ^= (((g1 & 0xff) >>> (8 - r)));
                g[p.length - 1] ^= g1;
                g[l] &= LB[n & 7];
            }
        } else {
            // ppb
            int k_1 = ((BinaryField)f).getK_1();
            int k_2 = ((BinaryField)f).getK_2();
            int k_3 = ((BinaryField)f).getK_3();
            int b = n >> 3;
            int c = n & 7;
            int q_1 = (n - k_1) >> 3;
            int r_1 = (n - k_1) & 7;
            int q_2 = (n - k_2) >> 3;
            int r_2 = (n - k_2) & 7;
            int q_3 = (n - k_3) >> 3;
            int r_3 = (n - k_3) & 7;
            for (int i = 0; i < l; i++) {
                byte g1 = g[i];
                if (g1 != 0) {
                    // these three are for k's
                    g[q_3 + 1] ^= g1 << (8 - r_3);
                    g[q_3] ^= (g1 & 0xff) >>> r_3;
                    g[q_2 + 1] ^= g1 << (8 - r_2);
                    g[q_2] ^= (g1 & 0xff) >>> r_2;
                    g[q_1 + 1] ^= g1 << (8 - r_1);
                    g[q_1] ^= (g1 & 0xff) >>> r_1;
                    // these two are for the f(x), only the lowest two bytes need to be changed
                    g[b + 1] ^= g1 << (8 - c);
                    g[b] ^= (g1 & 0xff) >>> c;
                    // clear the significant bits
                    g[i] = 0;
                }
                ++q_3;
                ++q_2;
                ++q_1;
                ++b;
            }
            // reduce the bits above x^m in the last high byte
            byte g1 = (byte) ((g[l] & 0xff) >>> (n & 7));
            if (g1 != 0) {
                q_3 = k_3 >> 3;
                r_3 = k_3 & 7;
                g[p.length - 1 - q_3] ^= (g1 << r_3);
                g[p.length - 2 - q_3] ^= (((g1 & 0xff) >>> (8 - r_3)));
                q_2 = k_2 >> 3;
                r_2 = k_2 & 7;
                g[p.length - 1 - q_2] ^= (g1 << r_2);
                g[p.length - 2 - q_2] ^= (((g1 & 0xff) >>> (8 - r_2)));
                q_1 = k_1 >> 3;
                r_1 = k_1 & 7;
                g[p.length - 1 - q_1] ^= (g1 << r_1);
                g[p.length - 2 - q_1] ^= (((g1 & 0xff) >>> (8 - r_1)));
                g[p.length - 1] ^= g1;
                g[l] &= LB[n & 7];
            }
        }
        return new BinaryFieldValue(g, true);
    }

    public FieldValue mod(FieldValue f) {
        return new BinaryFieldValue(mod(p, ((BinaryFieldValue) f).p), true);
    }

    private static byte[] mod(byte[] b, byte[] f) {
          // Reduces b modulo f using a table of f shifted by 0 to 7 bits.
          int m = degree(f);
          int n = degree(b);
          int q = m >> 3;
          int r = m & 7;
          if (n < m) return (byte[])b.clone();
          // calculate u  arrays
          byte[][] u = new byte[8][];
          byte[] h = (byte[])f.clone();
          // clear the leading term
          h[h.length - q - 1] &= LB[r];
          // u[r] is f without its leading term, shifted left by r bits. Subtracting x^i times f is
          // then one XOR of u[i & 7] at byte offset i >> 3, plus clearing bit i + m.
          u[0] = new byte[degree(h) / 8 + 1];
          System.arraycopy(h, h.length - u[0].length, u[0], 0, u[0].length);
          u[1] = shiftLeft(u[0], 1);
          u[2] = shiftLeft(u[0], 2);
          u[3] = shiftLeft(u[0], 3);
          u[4] = shiftLeft(u[0], 4);
          u[5] = shiftLeft(u[0], 5);
          u[6] = shiftLeft(u[0], 6);
          u[7] = shiftLeft(u[0], 7);
          byte[] c = (byte[])b.clone();
          for (int i = n - m; i >= 0; i--) {
              if (testBit(c, i + m)) {
                  q = i >> 3;
                  r = i & 7;
                  int j = c.length - u[r].length - q;
                  for (int k = 0; k < u[r].length; k++)
                      c[j++] ^= u[r][k];
                  c[c.length - 1 - ((i + m) >> 3)] ^= SB[(i + m) & 7];
              }
          }
          // copy the remainder into an array as long as f
          h = new byte[f.length];
          System.arraycopy(c, c.length - h.length, h, 0, h.length);
          return h;
    }

    /**
     * Extended Euclid over GF(2)[x]. Keeps b * this = u and c * this = v modulo m, cancelling the
     * leading term of u until u is 1. Throws when u reaches 0, meaning the gcd is not 1.
     */
    public FieldValue modInverse(FieldValue m) {
        int l_m = ((BinaryFieldValue) m).p.length;
        int l = Math.max(p.length, l_m);
        byte[] u = new byte[l];
        System.arraycopy(p, 0, u, l - p.length, p.length);
        byte[] v = new byte[l];
        System.arraycopy(((BinaryFieldValue) m).p, 0, v, l - l_m, l_m);
        byte[] b = new byte[l];
        b[l-1] = 1;
        byte[] c = new byte[l];
        byte[] t = new byte[l];
        int j = deg;
        if (j == -1)
            throw new ArithmeticException(
            "These two numbers are not relative prime.");
        while (j != 0) {
            int k = j - degree(v);
            if (k < 0) {
                System.arraycopy(u, 0, t, 0, l); // t <- u
                System.arraycopy(v, 0, u, 0, l); // u <- v
                System.arraycopy(t, 0, v, 0, l); // v <- t
                System.arraycopy(b, 0, t, 0, l); // t <- b
                System.arraycopy(c, 0, b, 0, l); // b <- c
                System.arraycopy(t, 0, c, 0, l); // c <- t
                k = -k;
            }
            // u ^= v << k, b ^= c << k
            int a = k >> 3;
            int r = k & 7;
            // With r = 0, sr is 8 and the unsigned shift yields 0, so whole-byte shifts need no
            // special case.
            int sr = 8 - r;
            int h = l - a - 1;
            u[h] ^= (byte) (v[l-1] << r);
            b[h] ^= (byte) (c[l-1] << r);
            for (int i = h - 1; i >= 0; --i) {
                u[i] ^= (byte) ((v[a+i] << r) | ((v[a+1+i] & 0xff) >>> sr));
                b[i] ^= (byte) ((c[a+i] << r) | ((c[a+1+i] & 0xff) >>> sr));
            }
            j = degree(u);
            if (j == -1)
                throw new ArithmeticException(
                "These two numbers are not relative prime.");
        }
        return new BinaryFieldValue(b, true);
    }

    public FieldValue multiply(FieldValue f) {
        if ((p.length == 0) || (((BinaryFieldValue) f).p.length == 0))
            return BINARY_ZERO_VALUE;
        // Table of f multiplied by every polynomial of degree below 4.
        byte[][] B1 = new byte[16][];
        int i;
        B1[0] = new byte[1];
        B1[1] = (byte[]) ((BinaryFieldValue) f).p.clone();
        B1[2] = shiftLeft(B1[1], 1);
        B1[3] = Utils.xor(B1[2], B1[1]);
        B1[4] = shiftLeft(B1[1], 2);
        B1[5] = Utils.xor(B1[4], B1[1]);
        B1[6] = Utils.xor(B1[4], B1[2]);
        B1[7] = Utils.xor(B1[4], B1[3]);
        B1[8] = shiftLeft(B1[1], 3);
        for (i = 9; i < 16; i++)
            B1[i] =  Utils.xor(B1[8], B1[i - 8]);
        byte[] m = new byte[p.length + B1[1].length];
        // number of 16-bit words to process
        int t = 1 + (Math.max(deg, 
            ((BinaryFieldValue) f).deg) >> 4);
        // Comb multiplication: for nibble k of every 16-bit word of this, XOR f times that nibble
        // at the word's offset. m is then shifted by 4 before the next lower nibble. Words beyond
        // deg read as 0 and add only B1[0].
        for (int k = 3; k >= 0; k--) {
            int j = 0;
            int r = k << 2;
            while (j < t) {
                int u = ((testBit(r++)) ? 1 : 0) + ((testBit(r++)) ? 2 : 0) +
                ((testBit(r++)) ? 4 : 0) + ((testBit(r++)) ? 8 : 0);
                byte[] T = B1[u];
                // align T with the j-th 16-bit word from the low end
                int s = m.length - (j << 1) - T.length;
                for (i = s + T.length - 1; i >= s; i--)
                    m[i] ^= (byte)T[i - s];
                j++;
                // Moves from the end of this nibble to the same nibble of the next word: 4 + 12 =
                // 16 bits.
                r += 12;  
            }
            if (k != 0)
                m = shiftLeft(m, 4);
        }
        return new BinaryFieldValue(m, true);
    }

    public FieldValue negate() {
        return new BinaryFieldValue(p);
    }

    // n *must* be less than 8.
    private static byte[] shiftLeft(byte[] p, int n) {
        // n must also be at least 1, since d = 8 would index past LB, and p must be non-empty. The
        // result grows one byte only when bits are shifted out, e.g. {0x80} shifted by 1 gives
        // {0x01, 0x00}.
        int l = p.length;
        int d = 8 - n;
        int a = ((p[0] & ~LB[d]) == 0) ? 0 : 1;
        byte[] b = new byte[l + a];
        if (a == 1) b[0] = (byte) ((p[0] & 0xff) >>> d);
        for (int i = l-2; i >= 0; i--)
            b[i + a] = (byte) ((p[i] << n) | ((p[i+1] & 0xff) >>> d));
        b[l-1+a] = (byte) (p[l-1] << n);
        return b;
    }

    public FieldValue square() {
        // Each byte is squared into two bytes by table lookup.
        int l = p.length << 1;
        byte[] c = new byte[l];
        // Byte j of p becomes bytes 2j and 2j+1 of c, so p = {0x03} gives {0x00, 0x05}.
        for (int i = l - 1; i > 0 ; i--) {
            int t = sqBox[p[i>>1] & 0xff];
            c[i--] = (byte) t;
            c[i] = (byte) (t >> 8);
        }
        return new BinaryFieldValue(c, true);
    }

    // Removes leading zero bytes; an array that is all zeroes, or trusted and
    // without leading zeroes, is returned as it is.
    private static byte[] stripLeadingZeroBytes(byte[] bs, boolean trusted) {
        int i = 0;
        int l = bs.length;
        while ((i < l) && (bs[i] == 0)) ++i;
        if ((i < l) && (trusted && (i > 0) || !trusted)) 
          {
            byte b[] = new byte[l-i];
            System.arraycopy(bs, i, b, 0, b.length);
            return b;
          }
        else
            return bs;
    }

    /**
     * In characteristic 2, subtraction equals addition.
     */
    public FieldValue subtract(FieldValue f) {
        return add(f);
    }

    public boolean testBit(int n) {
        // n <= deg indicates degree indexed.
        if ((n > deg) || (n < 0)) return false;
        return (p[p.length - 1 - (n >> 3)] & SB[n & 7]) != 0;
    }

    private static boolean testBit(byte[] b, int n) {
        // n <= deg indicates degree indexed.
        if ((n > degree(b)) || (n < 0)) return false;
        return (b[b.length - 1 - (n >> 3)] & SB[n & 7]) != 0;
    }

    public BigInt toBigInt() {
        return new BigInt(1, p);
    }
}
