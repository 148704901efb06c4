/*
 * Holds shared constants for elliptic curve code: small BigInt values, three large numbers given
 * in decimal, a set of numbers given in hex, and a tree of ASN.1 object identifiers for field
 * types, basis types and named curves. Every identifier is built from a parent identifier plus one
 * number, starting from ASN1Utils.xecdsaID, so each one depends on those declared above it.
 * Interface fields are implicitly public, static and final and are set once when the interface is
 * initialized. Implementing classes can therefore use them unqualified.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.math.BigInt;
import com.ixvetro.utils.Utils;

/**
*  Contains constants relating to the field and elliptic curve cryptography.
*/

public interface ECC {

/**
 * ZERO, ONE and TWO reuse the BigInt constants; the rest are made once with valueOf, so callers
 * can use them without building new objects.
 */
public static final BigInt ZERO = BigInt.ZERO;
public static final BigInt ONE = BigInt.ONE;
public static final BigInt TWO = BigInt.TWO;
public static final BigInt THREE = BigInt.valueOf(3L);
public static final BigInt FOUR = BigInt.valueOf(4L);
public static final BigInt FIVE = BigInt.valueOf(5L);
public static final BigInt EIGHT = BigInt.valueOf(8L);
public static final BigInt TWENTY_SEVEN = BigInt.valueOf(27L);

/**
 * The three p_ values are parsed from base-ten strings once, at interface initialization.
 */
public static final BigInt p_192 = new BigInt("6277101735386680763835789423207666416083908700390324961279");
public static final BigInt p_239 = new BigInt("883423532389192164791648750360308885314476597252960362792450860609699839");
public static final BigInt p_256 = new BigInt("115792089210356248762697446949407573530086143415290314195533631308867097853951");

/**
 * Each b_ value is read from a hex string with sign 1, so a leading 80 byte still yields a
 * positive number rather than a negative one.
 */
public static final BigInt b_163 = new BigInt(1, Utils.fromHexString("080000000000000000000000000000000000000107"));
public static final BigInt b_176 = new BigInt(1, Utils.fromHexString("0100000000000000000000000000000000080000000007"));
public static final BigInt b_191 = new BigInt(1, Utils.fromHexString("800000000000000000000000000000000000000000000201"));
public static final BigInt b_208 = new BigInt(1, Utils.fromHexString("010000000000000000000000000000000800000000000000000007"));
public static final BigInt b_239 = new BigInt(1, Utils.fromHexString("800000000000000000000000000000000000000000000000001000000001"));
public static final BigInt b_272 = new BigInt(1, Utils.fromHexString("010000000000000000000000000000000000000000000000000000010000000000000B"));
public static final BigInt b_304 = new BigInt(1, Utils.fromHexString("010000000000000000000000000000000000000000000000000000000000000000000000000807"));
public static final BigInt b_359 = new BigInt(1, Utils.fromHexString("800000000000000000000000000000000000000000000000000000000000000000000000100000000000000001"));
public static final BigInt b_368 = new BigInt(1, Utils.fromHexString("0100000000000000000000000000000000000000000000000000000000000000000000002000000000000000000007"));
public static final BigInt b_431 = new BigInt(1, Utils.fromHexString("800000000000000000000000000000000000000000000000000000000000000000000000000001000000000000000000000000000001"));

/**
 * FIELD is arc 1 under xecdsaID; PRIME_FIELD and BINARY_FIELD add 1 and 2 beneath it.
 */
public static final ASN1ObjectID FIELD = new ASN1ObjectID(ASN1Utils.xecdsaID, 1);
public static final ASN1ObjectID PRIME_FIELD = new ASN1ObjectID(FIELD, 1);
public static final ASN1ObjectID BINARY_FIELD = new ASN1ObjectID(FIELD, 2);
/**
 * Basis types sit under arc 3 of BINARY_FIELD, so PPB works out to xecdsaID, 1, 2, 3, 3.
 */
public static final ASN1ObjectID BINARY_FIELD_BASIS = new ASN1ObjectID(BINARY_FIELD, 3);
public static final ASN1ObjectID GNB = new ASN1ObjectID(BINARY_FIELD_BASIS, 1);
public static final ASN1ObjectID TPB = new ASN1ObjectID(BINARY_FIELD_BASIS, 2);
public static final ASN1ObjectID PPB = new ASN1ObjectID(BINARY_FIELD_BASIS, 3);
/**
 * Curves sit under arc 3 of xecdsaID, binary curves under a further 0 and prime curves under 1, so
 * prime256v1 works out to xecdsaID, 3, 1, 7.
 */
public static final ASN1ObjectID ELLIPTIC_CURVE = new ASN1ObjectID(ASN1Utils.xecdsaID, 3);
public static final ASN1ObjectID BINARY_CURVE = new ASN1ObjectID(ELLIPTIC_CURVE, 0);
public static final ASN1ObjectID PRIME_CURVE = new ASN1ObjectID(ELLIPTIC_CURVE, 1);
public static final ASN1ObjectID c2pnb163v1 = new ASN1ObjectID(BINARY_CURVE, 1);
public static final ASN1ObjectID c2pnb163v2 = new ASN1ObjectID(BINARY_CURVE, 2);
public static final ASN1ObjectID c2pnb163v3 = new ASN1ObjectID(BINARY_CURVE, 3);
public static final ASN1ObjectID c2pnb176w1 = new ASN1ObjectID(BINARY_CURVE, 4);
public static final ASN1ObjectID c2tnb191v1 = new ASN1ObjectID(BINARY_CURVE, 5);
public static final ASN1ObjectID c2tnb191v2 = new ASN1ObjectID(BINARY_CURVE, 6);
public static final ASN1ObjectID c2tnb191v3 = new ASN1ObjectID(BINARY_CURVE, 7);
/**
 * Binary curve arcs are not consecutive: 7 is followed by 10, and 13 by 16. Each arc is fixed, so
 * a new curve must not reuse or shift an existing number.
 */
public static final ASN1ObjectID c2pnb208w1 = new ASN1ObjectID(BINARY_CURVE, 10);
public static final ASN1ObjectID c2tnb239v1 = new ASN1ObjectID(BINARY_CURVE, 11);
public static final ASN1ObjectID c2tnb239v2 = new ASN1ObjectID(BINARY_CURVE, 12);
public static final ASN1ObjectID c2tnb239v3 = new ASN1ObjectID(BINARY_CURVE, 13);
public static final ASN1ObjectID c2pnb272w1 = new ASN1ObjectID(BINARY_CURVE, 16);
public static final ASN1ObjectID c2pnb304w1 = new ASN1ObjectID(BINARY_CURVE, 17);
public static final ASN1ObjectID c2tnb359v1 = new ASN1ObjectID(BINARY_CURVE, 18);
public static final ASN1ObjectID c2pnb368w1 = new ASN1ObjectID(BINARY_CURVE, 19);
public static final ASN1ObjectID c2tnb431r1 = new ASN1ObjectID(BINARY_CURVE, 20);

/**
 * Prime curve arcs run 1 through 7 under PRIME_CURVE, while c2pnb208w1, for comparison, is
 * xecdsaID, 3, 0, 10.
 */
public static final ASN1ObjectID prime192v1 = new ASN1ObjectID(PRIME_CURVE, 1);
public static final ASN1ObjectID prime192v2 = new ASN1ObjectID(PRIME_CURVE, 2);
public static final ASN1ObjectID prime192v3 = new ASN1ObjectID(PRIME_CURVE, 3);
public static final ASN1ObjectID prime239v1 = new ASN1ObjectID(PRIME_CURVE, 4);
public static final ASN1ObjectID prime239v2 = new ASN1ObjectID(PRIME_CURVE, 5);
public static final ASN1ObjectID prime239v3 = new ASN1ObjectID(PRIME_CURVE, 6);
public static final ASN1ObjectID prime256v1 = new ASN1ObjectID(PRIME_CURVE, 7);

} //end ECC interface
