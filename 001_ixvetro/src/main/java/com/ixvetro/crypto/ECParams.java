package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.math.BinaryField;
import com.ixvetro.math.ECException;
import com.ixvetro.math.ECPoint;
import com.ixvetro.math.EllipticCurve;
import com.ixvetro.math.Field;
import com.ixvetro.math.Prime;
import com.ixvetro.math.PrimeField;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Hashtable;

/**
 * The ECParams class provides a container class for elliptic curve parameters
 * providing by the domain parameters -- the field parameters F (including a
 * and b), G, n, and h.
 *
 * Notice that this class intentionally lacks a <code>values()</code> method,
 * as this provides insufficient information for validation of the parameters.
 */
public class ECParams implements ASN1Object {
    
  // domain parameters
  private ECPoint             G;
  /**
   * Order of G. isValidECParams requires it to be a probable prime of at least 160 bits.
   */
  private BigInt n;
  /**
   * Cofactor. It stays null when none was supplied or decoded. Encoding then omits it, and
   * validation skips the cofactor checks.
   */
  private BigInt h;

  // encodings of same
  private ASN1Sequence contents;

  // OID table
  private static Hashtable oidMap = new Hashtable();

  static
  {
      // Runs the module self test once when the class is loaded, before any instance exists. Every
      // public entry point still checks the ready state, so a failed self test blocks use of the
      // class rather than just this block.
      FIPS_140_2.powerUpSelfTest();
  }
  
    /**
     * Create the ECParams object using the specified parameters.
     *
     * @param G the base point of the underlying field
     * @param n the order of the base point G
     * @param h the cofactor of the base point G
     * @see #ECParams(EllipticCurve curve, BigInt x, BigInt y, BigInt n, BigInt h)
     */
   ECParams(ECPoint G, BigInt n, BigInt h)
   {
	// Each constructor in the chain ends here, so the ready-state check covers all of them.
	FIPS_140_2.assertReadyState();

       this.G = G;
       this.n = n;
       // A null cofactor leaves h unset. This lets callers and decoded input omit the optional
       // cofactor.
       if (h != null) {
           this.h = h;
       }
    }

  /**
     * ECParams.Constructor 
     *
     * @param G base point
     * @param n order of the base point G
     * @param h cofactor
     */
    public ECParams(ECPoint G, BigInteger n, BigInteger h)
   {
      // Only h is null-guarded before conversion, because the cofactor is the one optional
      // parameter.
      this(
    		  G, 
    		  BigInt.getInstance(n),
    		  h != null ? BigInt.getInstance(h) : null);
    }

    ECParams(EllipticCurve curve, BigInt x, BigInt y, BigInt n, BigInt h)
   {
      this(curve.createECPoint(x, y), n, h);
    }
    
    /**
     * ECParams.Constructor 
     *
     * @param curve the EllipticCurve object containing the field parameters
     * @param x x-coordinate of the base point
     * @param y y-coordinate of the base point
     * @param n order of the base point G
     * @param h cofactor
     */
    public ECParams(EllipticCurve curve, BigInteger x, BigInteger y, BigInteger n, BigInteger h)
   {
      // Delegates to the public BigInteger constructor above, so h may be null on this path too.
      this(
    		  curve.createECPoint(BigInt.getInstance(x), BigInt.getInstance(y)),
    		  n,
    		  h);
    }

    ECParams(
    		  EllipticCurve curve, 
    		  byte[] z, 
    		  BigInt n, 
    		  BigInt h)
   throws ECException
   {
      this(curve.createECPoint(z), n, h);
    }
    
    /**
     * ECParams.Constructor 
     *
     * @param curve the EllipticCurve object containing the field parameters
     * @param z encoding of the base point 
     * @param n order of the base point G
     * @param h cofactor
     */
    public ECParams(
    		EllipticCurve curve, 
    		byte[] z, 
    		BigInteger n, 
    		BigInteger h)
   throws ECException
   {
      // Unlike the BigInteger constructor for a point, this path converts h without a null guard.
      this(
    		  curve.createECPoint(z), 
    		  BigInt.getInstance(n), 
    		  BigInt.getInstance(h));
    }

    ECParams(
    		EllipticCurve curve, 
    		byte[] x, 
    		byte[] y,
    		BigInt n, 
    		BigInt h)
   {
      this(curve.createECPoint(x, y), n, h);
    }

    /**
     * ECParams.Constructor 
     *
     * @param curve the EllipticCurve object containing the field parameters
     * @param x x-coordinate of the base point
     * @param y y-coordinate of the base point
     * @param n order of the base point G
     * @param h cofactor
     */
    public ECParams(
    		EllipticCurve curve, 
    		byte[] x, 
    		byte[] y,
    		BigInteger n, 
    		BigInteger h)
   {
      this(
    		  curve.createECPoint(x, y),
          BigInt.getInstance(n), 
          BigInt.getInstance(h));
    }
    
    /**
     * ECParams.Constructor 
     *
     * @param field the field
     * @param a algebraic coefficient &quot;a&quot;
     * @param b algebraic coefficient &quot;b&quot;
     * @param v seed value possibly used in the generation of the parameters
     * @param x x-coordinate of the base point
     * @param y y-coordinate of the base point
     * @param n order of the base point G
     * @param h cofactor
     */
    ECParams(
    		Field field, 
    		BigInt a, 
    		BigInt b, 
    		byte[] v, 
            BigInt x, 
            BigInt y,
            BigInt n, 
            BigInt h)
   throws ECException
   {
      // The curve is built first so that the point coordinates can be interpreted in its field.
      this(EllipticCurve.getInstance(field, a, b, v), x, y, n, h);
    }

    /**
     * ECParams.Constructor 
     *
     * @param field the field
     * @param a algebraic coefficient &quot;a&quot;
     * @param b algebraic coefficient &quot;b&quot;
     * @param v seed value possibly used in the generation of the parameters
     * @param x x-coordinate of the base point
     * @param y y-coordinate of the base point
     * @param n order of the base point G
     * @param h cofactor
     */
    public ECParams(
    		Field field, 
    		BigInteger a, 
    		BigInteger b, 
            byte[] v, 
            BigInteger x, 
            BigInteger y,
            BigInteger n, 
            BigInteger h)
   throws ECException
   {
      this(
    		  EllipticCurve.getInstance(field, BigInt.getInstance(a), BigInt.getInstance(b), v), 
          BigInt.getInstance(x), 
          BigInt.getInstance(y), 
          BigInt.getInstance(n), 
          BigInt.getInstance(h));
    }
    
    /**
     * ECParams.Constructor 
     *
     * @param field the field
     * @param a algebraic coefficient &quot;a&quot;
     * @param b algebraic coefficient &quot;b&quot;
     * @param v seed value possibly used in the generation of the parameters
     * @param z encoding of the base point 
     * @param n order of the base point G
     * @param h cofactor
     */
    ECParams(
    		Field field, 
    		byte[] a, 
    		byte[] b, 
            byte[] v, 
            byte[] z, 
            BigInt n, 
            BigInt h)
   throws ECException
   {
      this(
    		  EllipticCurve.getInstance(field, a, b, v), 
        z, 
        n, 
        h);
    }

    /**
     * ECParams.Constructor 
     *
     * @param field the field
     * @param a algebraic coefficient &quot;a&quot;
     * @param b algebraic coefficient &quot;b&quot;
     * @param v seed value possibly used in the generation of the parameters
     * @param z encoding of the base point 
     * @param n order of the base point G
     * @param h cofactor
     */
    public ECParams(
    		Field field, 
    		byte[] a, 
    		byte[] b, 
            byte[] v, 
            byte[] z, 
            BigInteger n, 
            BigInteger h)
   throws ECException
   {
      this(
    		  EllipticCurve.getInstance(field, a, b, v), 
          z, 
          BigInt.getInstance(n), 
          BigInt.getInstance(h));
    }
    
    /**
     * ECParams.Constructor 
     *
     * @param field the field
     * @param a algebraic coefficient &quot;a&quot;
     * @param b algebraic coefficient &quot;b&quot;
     * @param v seed value possibly used in the generation of the parameters
     * @param x x-coordinate of the base point
     * @param y y-coordinate of the base point
     * @param n order of the base point G
     * @param h cofactor
     */
    ECParams(
    		Field field, 
    		byte[] a, 
    		byte[] b, 
            byte[] v, 
            byte[] x, 
            byte[] y,
            BigInt n, 
            BigInt h)
   throws ECException
   {
      this(
    		  EllipticCurve.getInstance(field, a, b, v), 
          x, 
          y, 
          n, 
          h);
    }

    /**
     * ECParams.Constructor 
     *
     * @param field the field
     * @param a algebraic coefficient &quot;a&quot;
     * @param b algebraic coefficient &quot;b&quot;
     * @param v seed value possibly used in the generation of the parameters
     * @param x x-coordinate of the base point
     * @param y y-coordinate of the base point
     * @param n order of the base point G
     * @param h cofactor
     */
    public ECParams(
    		Field field, 
    		byte[] a, 
    		byte[] b, 
            byte[] v, 
            byte[] x, 
            byte[] y,
            BigInteger n, 
            BigInteger h)
   throws ECException
   {
      this(
    		  EllipticCurve.getInstance(field, a, b, v),
          x, 
          y, 
          BigInt.getInstance(n), 
          BigInt.getInstance(h));
    }

    /**
     * Instantiate an ECParams object with ASN.1 encoded
     * contents from the input stream.
     *
     * @param    inputStream ASN.1 encoded EC domain parameters inputstream
     */
    public ECParams(InputStream inputStream)
    throws IOException 
    {
       // All state comes from the stream. If the encoding lacks a cofactor, h stays null.
       input(inputStream);
    }
    
    /**
     * Add an Object Identifier to the internal table.
     * 
     * @param paramsOID the object identifier supported through the currently
     * configured asymmetric algorithm.
     * @param params the corresponding EC parameters to be associated with the OID.
     */
    public static void addECParams(ASN1ObjectID paramsOID, ECParams params)
   {
      // Entries added here are consulted before the built-in table in getECParams. Registering a
      // built-in OID therefore replaces its default parameters.
      FIPS_140_2.assertReadyState();

      oidMap.put(paramsOID, params);
    }

    /**
     * Return the base point <code>G</code>.
     *
     * @return the base point <code>ECPoint</code>
     */
    public ECPoint getBasePoint()
   {
      FIPS_140_2.assertReadyState();

      return G;
    }

    /**
     * Return the integer <code>h</code> which is the cofactor of the base
     * point.
     *
     * @return the cofactor of the base point
     */
    public BigInteger getCofactor()
   {
      // Returns a new BigInteger built from the internal value's bytes. It needs a cofactor to be
      // present, because a null h reaches toByteArray here.
      return new BigInteger(getCofactorInternal().toByteArray());
    }

    /**
     * ECParams.getCofactorInternal.
     *
     * @return BigInt
     */
    BigInt getCofactorInternal()
   {
        FIPS_140_2.assertReadyState();

        return h;
    }

    /**
     * Return the underlying elliptic curve of <code>G</code>.
     *
     * @return the underlying <code>EllipticCurve</code>
     */
    public EllipticCurve getCurve()
   {
      FIPS_140_2.assertReadyState();

      // The curve is taken from the base point, so G must be set before any accessor that reaches
      // the curve or field is used.
      return G.getCurve();
    }

   /**
    * Return a set of standard elliptic curve parameters with the given OID.
    *
    * @param paramsOID the OID for the standard elliptic curve parameters.
    */
   private static ECParams getDefaultECParams(ASN1ObjectID paramsOID)
   {
      ECParams    params      = null;

      try
      {
         // Every branch passes the same arguments in order: field, a, b, seed, base point, order,
         // cofactor. Curves without a published seed pass null, so no seed element is encoded for
         // them and the seed checks in isValidECParams are skipped.
         if (paramsOID.equals(ECC.prime192v1))
         {
            params = 
               new ECParams(
			    new PrimeField(ECC.p_192),
			    Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC"),
			    Utils.fromHexString("64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1"),
			    Utils.fromHexString("3045AE6FC8422F64ED579528D38120EAE12196D5"),
			    Utils.fromHexString("188da80eb03090f67cbf20eb43a18800f4ff0afd82ff1012"),
			    Utils.fromHexString("07192b95ffc8da78631011ed6b24cdd573f977a11e794811"),
			    new BigInt(1, Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831")),
			    new BigInt(1, Utils.fromHexString("01")));
         }
         else if (paramsOID.equals(ECC.prime192v2))
         {
            params = 
               new ECParams(
			    new PrimeField(ECC.p_192),
			    Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC"),
			    Utils.fromHexString("CC22D6DFB95C6B25E49C0D6364A4E5980C393AA21668D953"),
			    Utils.fromHexString("31A92EE2029FD10D901B113E990710F0D21AC6B6"),
			    Utils.fromHexString("eea2bae7e1497842f2de7769cfe9c989c072ad696f48034a"),
			    Utils.fromHexString("6574d11d69b6ec7a672bb82a083df2f2b0847de970b2de15"),
			    new BigInt(1, Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFE5FB1A724DC80418648D8DD31")),
			    new BigInt(1, Utils.fromHexString("01")));
         }
         else if (paramsOID.equals(ECC.prime192v3))
         {
            params = 
               new ECParams(
			    new PrimeField(ECC.p_192),
			    Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC"),
			    Utils.fromHexString("22123DC2395A05CAA7423DAECCC94760A7D462256BD56916"),
			    Utils.fromHexString("C469684435DEB378C4B65CA9591E2A5763059A2E"),
			    Utils.fromHexString("7d29778100c65a1da1783716588dce2b8b4aee8e228f1896"),
			    Utils.fromHexString("38a90f22637337334b49dcb66a6dc8f9978aca7648a943b0"),
			    new BigInt(1, Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFF7A62D031C83F4294F640EC13")),
			    new BigInt(1, Utils.fromHexString("01")));
         }
         else if (paramsOID.equals(ECC.prime239v1))
         {
            params = 
               new ECParams(
			    new PrimeField(ECC.p_239),
			    Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC"),
			    Utils.fromHexString("6B016C3BDCF18941D0D654921475CA71A9DB2FB27D1D37796185C2942C0A"),
			    Utils.fromHexString("E43BB460F0B80CC0C0B075798E948060F8321B7D"),
			    Utils.fromHexString("0ffa963cdca8816ccc33b8642bedf905c3d358573d3f27fbbd3b3cb9aaaf"),
			    Utils.fromHexString("7debe8e4e90a5dae6e4054ca530ba04654b36818ce226b39fccb7b02f1ae"),
			    new BigInt(1, Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFF9E5E9A9F5D9071FBD1522688909D0B")),
			    new BigInt(1, Utils.fromHexString("01")));
         }
         else if (paramsOID.equals(ECC.prime239v2))
         {
            params = 
               new ECParams(
			    new PrimeField(ECC.p_239),
			    Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC"),
			    Utils.fromHexString("617FAB6832576CBBFED50D99F0249C3FEE58B94BA0038C7AE84C8C832F2C"),
			    Utils.fromHexString("E8B4011604095303CA3B8099982BE09FCB9AE616"),
			    Utils.fromHexString("38af09d98727705120c921bb5e9e26296a3cdcf2f35757a0eafd87b830e7"),
			    Utils.fromHexString("5b0125e4dbea0ec7206da0fc01d9b081329fb555de6ef460237dff8be4ba"),
			    new BigInt(1, Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF800000CFA7E8594377D414C03821BC582063")),
			    new BigInt(1, Utils.fromHexString("01")));
         }
         else if (paramsOID.equals(ECC.prime239v3))
         {
            params = 
               new ECParams(
			    new PrimeField(ECC.p_239),
			    Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC"),
			    Utils.fromHexString("255705FA2A306654B1F4CB03D6A750A30C250102D4988717D9BA15AB6D3E"),
			    Utils.fromHexString("7D7374168FFE3471B60A857686A19475D3BFA2FF"),
			    Utils.fromHexString("6768ae8e18bb92cfcf005c949aa2c6d94853d0e660bbf854b1c9505fe95a"),
			    Utils.fromHexString("1607e6898f390c06bc1d552bad226f3b6fcfe48b6e818499af18e3ed6cf3"),
			    new BigInt(1, Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFF975DEB41B3A6057C3C432146526551")),
			    new BigInt(1, Utils.fromHexString("01")));
         }
         else if (paramsOID.equals(ECC.prime256v1))
         {
            params = 
               new ECParams(
			    new PrimeField(ECC.p_256),
			    Utils.fromHexString("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC"),
			    Utils.fromHexString("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B"),
			    Utils.fromHexString("C49D360886E704936A6678E1139D26B7819F7E90"),
			    Utils.fromHexString("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296"),
			    Utils.fromHexString("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5"),
			    new BigInt(1, Utils.fromHexString("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551")),
			    new BigInt(1, Utils.fromHexString("01")));
         }
         else if (paramsOID.equals(ECC.c2pnb163v1))
         {
            // Binary-field curves from here on have cofactors above 1, so the cofactor checks in
            // isValidECParams are meaningful for them.
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_163),
			    Utils.fromHexString("072546B5435234A422E0789675F432C89435DE5242"),
			    Utils.fromHexString("00C9517D06D5240D3CFF38C74B20B6CD4D6F9DD4D9"),
			    Utils.fromHexString("D2C0FB15760860DEF1EEF4D696E6768756151754"),
			    Utils.fromHexString("07af69989546103d79329fcc3d74880f33bbe803cb"),
			    Utils.fromHexString("01ec23211b5966adea1d3f87f7ea5848aef0b7ca9f"),
			    new BigInt(1, Utils.fromHexString("0400000000000000000001E60FC8821CC74DAEAFC1")),
			    new BigInt(1, Utils.fromHexString("02")));
         }
         else if (paramsOID.equals(ECC.c2pnb163v2))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_163),
			    Utils.fromHexString("0108B39E77C4B108BED981ED0E890E117C511CF072"),
			    Utils.fromHexString("0667ACEB38AF4E488C407433FFAE4F1C811638DF20"),
			    Utils.fromHexString("53814C050D44D696E67687561517580CA4E29FFD"),
			    Utils.fromHexString("0024266e4eb5106d0a964d92c4860e2671db9b6cc5"),
			    Utils.fromHexString("079f684ddf6684c5cd258b3890021b2386dfd19fc5"),
			    new BigInt(1, Utils.fromHexString("03FFFFFFFFFFFFFFFFFFFDF64DE1151ADBB78F10A7")),
			    new BigInt(1, Utils.fromHexString("02")));
         }
         else if (paramsOID.equals(ECC.c2pnb163v3))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_163),
			    Utils.fromHexString("07A526C63D3E25A256A007699F5447E32AE456B50E"),
			    Utils.fromHexString("03F7061798EB99E238FD6F1BF95B48FEEB4854252B"),
			    Utils.fromHexString("50CBF1D95CA94D696E676875615175F16A36A3B8"),
			    Utils.fromHexString("02f9f87b7c574d0bdecf8a22e6524775f98cdebdcb"),
			    Utils.fromHexString("05b935590c155e17ea48eb3ff3718b893df59a05d0"),
			    new BigInt(1, Utils.fromHexString("03FFFFFFFFFFFFFFFFFFFE1AEE140F110AFF961309")),
			    new BigInt(1, Utils.fromHexString("02")));
         }
         else if (paramsOID.equals(ECC.c2pnb176w1))
         {
            // No seed for this curve. The null is passed through to EllipticCurve.getInstance.
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_176),
			    Utils.fromHexString("E4E6DB2995065C407D9D39B8D0967B96704BA8E9C90B"),
			    Utils.fromHexString("5DDA470ABE6414DE8EC133AE28E9BBD7FCEC0AE0FFF2"),
			    null,
			    Utils.fromHexString("008d16c2866798b600f9f08bb4a8e860f3298ce04a5798"),
			    Utils.fromHexString("006fa4539c2dadddd6bab5167d61b436e1d92bb16a562c"),
			    new BigInt(1, Utils.fromHexString("010092537397ECA4F6145799D62B0A19CE06FE26AD")),
			    new BigInt(1, Utils.fromHexString("FF6E")));
         }
         else if (paramsOID.equals(ECC.c2tnb191v1))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_191),
			    Utils.fromHexString("2866537B676752636A68F56554E12640276B649EF7526267"),
			    Utils.fromHexString("2E45EF571F00786F67B0081B9495A3D95462F5DE0AA185EC"),
			    Utils.fromHexString("4E13CA542744D696E67687561517552F279A8C84"),
			    Utils.fromHexString("36b3daf8a23206f9c4f299d7b21a9c369137f2c84ae1aa0d"),
			    Utils.fromHexString("765be73433b3f95e332932e70ea245ca2418ea0ef98018fb"),
			    new BigInt(1, Utils.fromHexString("40000000000000000000000004A20E90C39067C893BBB9A5")),
			    new BigInt(1, Utils.fromHexString("02")));
         }
         else if (paramsOID.equals(ECC.c2tnb191v2))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_191),
			    Utils.fromHexString("401028774D7777C7B7666D1366EA432071274F89FF01E718"),
			    Utils.fromHexString("0620048D28BCBD03B6249C99182B7C8CD19700C362C46A01"),
			    Utils.fromHexString("0871EF2FEF24D696E6768756151758BEE0D95C15"),
			    Utils.fromHexString("3809b2b7cc1b28cc5a87926aad83fd28789e81e2c9e3bf10"),
			    Utils.fromHexString("17434386626d14f3dbf01760d9213a3e1cf37aec437d668a"),
			    new BigInt(1, Utils.fromHexString("20000000000000000000000050508CB89F652824E06B8173")),
			    new BigInt(1, Utils.fromHexString("04")));
         }
         else if (paramsOID.equals(ECC.c2tnb191v3))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_191),
			    Utils.fromHexString("6C01074756099122221056911C77D77E77A777E7E7E77FCB"),
			    Utils.fromHexString("71FE1AF926CF847989EFEF8DB459F66394D90F32AD3F15E8"),
			    Utils.fromHexString("E053512DC684D696E676875615175067AE786D1F"),
			    Utils.fromHexString("375d4ce24fde434489de8746e71786015009e66e38a926dd"),
			    Utils.fromHexString("545a39176196575d985999366e6ad34ce0a77cd7127b06be"),
			    new BigInt(1, Utils.fromHexString("155555555555555555555555610C0B196812BFB6288A3EA3")),
			    new BigInt(1, Utils.fromHexString("06")));
         }
         else if (paramsOID.equals(ECC.c2pnb208w1))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_208),
			    Utils.fromHexString("0000000000000000000000000000000000000000000000000000"),
			    Utils.fromHexString("C8619ED45A62E6212E1160349E2BFA844439FAFC2A3FD1638F9E"),
			    null,
			    Utils.fromHexString("0089fdfbe4abe193df9559ecf07ac0ce78554e2784eb8c1ed1a57a"),
			    Utils.fromHexString("000f55b51a06e78e9ac38a035ff520d8b01781beb1a6bb08617de3"),
			    new BigInt(1, Utils.fromHexString("0101BAF95C9723C57B6C21DA2EFF2D5ED588BDD5717E212F9D")),
			    new BigInt(1, Utils.fromHexString("FE48")));
         }
         else if (paramsOID.equals(ECC.c2tnb239v1))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_239),
			    Utils.fromHexString("32010857077C5431123A46B808906756F543423E8D27877578125778AC76"),
			    Utils.fromHexString("790408F2EEDAF392B012EDEFB3392F30F4327C0CA3F31FC383C422AA8C16"),
			    Utils.fromHexString("D34B9A4D696E676875615175CA71B920BFEFB05D"),
			    Utils.fromHexString("57927098fa932e7c0a96d3fd5b706ef7e5f5c156e16b7e7c86038552e91d"),
			    Utils.fromHexString("61d8ee5077c33fecf6f1a16b268de469c3c7744ea9a971649fc7a9616305"),
			    new BigInt(1, Utils.fromHexString("2000000000000000000000000000000F4D42FFE1492A4993F1CAD666E447")),
			    new BigInt(1, Utils.fromHexString("04")));
         }
         else if (paramsOID.equals(ECC.c2tnb239v2))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_239),
			    Utils.fromHexString("4230017757A767FAE42398569B746325D45313AF0766266479B75654E65F"),
			    Utils.fromHexString("5037EA654196CFF0CD82B2C14A2FCF2E3FF8775285B545722F03EACDB74B"),
			    Utils.fromHexString("2AA6982FDFA4D696E676875615175D266727277D"),
			    Utils.fromHexString("28f9d04e900069c8dc47a08534fe76d2b900b7d7ef31f5709f200c4ca205"),
			    Utils.fromHexString("5667334c45aff3b5a03bad9dd75e2c71a99362567d5453f7fa6e227ec833"),
			    new BigInt(1, Utils.fromHexString("1555555555555555555555555555553C6F2885259C31E3FCDF154624522D")),
			    new BigInt(1, Utils.fromHexString("06")));
         }
         else if (paramsOID.equals(ECC.c2tnb239v3))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_239),
			    Utils.fromHexString("01238774666A67766D6676F778E676B66999176666E687666D8766C66A9F"),
			    Utils.fromHexString("6A941977BA9F6A435199ACFC51067ED587F519C5ECB541B8E44111DE1D40"),
			    Utils.fromHexString("9E076F4D696E676875615175E11E9FDD77F92041"),
			    Utils.fromHexString("70f6e9d04d289c4e89913ce3530bfde903977d42b146d539bf1bde4e9c92"),
			    Utils.fromHexString("2e5a0eaf6e5e1305b9004dce5c0ed7fe59a35608f33837c816d80b79f461"),
			    new BigInt(1, Utils.fromHexString("0CCCCCCCCCCCCCCCCCCCCCCCCCCCCCAC4912D2D9DF903EF9888B8A0E4CFF")),
			    new BigInt(1, Utils.fromHexString("0A")));
         }
         else if (paramsOID.equals(ECC.c2pnb272w1))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_272),
			    Utils.fromHexString("91A091F03B5FBA4AB2CCF49C4EDD220FB028712D42BE752B2C40094DBACDB586FB20"),
			    Utils.fromHexString("7167EFC92BB2E3CE7C8AAAFF34E12A9C557003D7C73A6FAF003F99F6CC8482E540F7"),
			    null,
			    Utils.fromHexString("6108babb2ceebcf787058a056cbe0cfe622d7723a289e08a07ae13ef0d10d171dd8d"),
			    Utils.fromHexString("10c7695716851eef6ba7f6872e6142fbd241b830ff5efcaceccab05e02005dde9d23"),
			    new BigInt(1, Utils.fromHexString("0100FAF51354E0E39E4892DF6E319C72C8161603FA45AA7B998A167B8F1E629521")),
			    new BigInt(1, Utils.fromHexString("FF06")));
         }
         else if (paramsOID.equals(ECC.c2pnb304w1))
         {
            // This branch and the ones below give the base point as a single encoding instead of
            // separate x and y values, so the byte[] z constructor is used.
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_304),
			    Utils.fromHexString("FD0D693149A118F651E6DCE6802085377E5F882D1B510B44160074C1288078365A0396C8E681"),
			    Utils.fromHexString("BDDB97E555A50A908E43B01C798EA5DAA6788F1EA2794EFCF57166B8C14039601E55827340BE"),
			    null,
			    Utils.fromHexString("04197b07845e9be2d96adb0f5f3c7f2cffbd7a3eb8b6fec35c7fd67f26ddf6285a644f740a2614e19fbeb76e0da171517ecf401b50289bf014103288527a9b416a105e80260b549fdc1b92c03b"),
			    new BigInt(1, Utils.fromHexString("0101D556572AABAC800101D556572AABAC8001022D5C91DD173F8FB561DA6899164443051D")),
			    new BigInt(1, Utils.fromHexString("FE2E")));
         }
         else if (paramsOID.equals(ECC.c2tnb359v1))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_359),
			    Utils.fromHexString("5667676A654B20754F356EA92017D946567C46675556F19556A04616B567D223A5E05656FB549016A96656A557"),
			    Utils.fromHexString("2472E2D0197C49363F1FE7F5B6DB075D52B6947D135D8CA445805D39BC345626089687742B6329E70680231988"),
			    Utils.fromHexString("2B354920B724D696E67687561517585BA1332DC6"),
			    Utils.fromHexString("043c258ef3047767e7ede0f1fdaa79daee3841366a132e163aced4ed2401df9c6bdcde98e8e707c07a2239b1b09753d7e08529547048121e9c95f3791dd804963948f34fae7bf44ea82365dc7868fe57e4ae2de211305a407104bd"),
			    new BigInt(1, Utils.fromHexString("01AF286BCA1AF286BCA1AF286BCA1AF286BCA1AF286BC9FB8F6B85C556892C20A7EB964FE7719E74F490758D3B")),
			    new BigInt(1, Utils.fromHexString("4C")));
         }
         else if (paramsOID.equals(ECC.c2pnb368w1))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_368),
			    Utils.fromHexString("E0D2EE25095206F5E2A4F9ED229F1F256E79A0E2B455970D8D0D865BD94778C576D62F0AB7519CCD2A1A906AE30D"),
			    Utils.fromHexString("FC1217D4320A90452C760A58EDCD30C8DD069B3C34453837A34ED50CB54917E1C2112D84D164F444F8F74786046A"),
			    null,
			    Utils.fromHexString("041085e2755381dccce3c1557afa10c2f0c0c2825646c5b34a394cbcfa8bc16b22e7e789e927be216f02e1fb136a5f7b3eb1bddcba62d5d8b2059b525797fc73822c59059c623a45ff3843cee8f87cd1855adaa81e2a0750b80fda2310"),
			    new BigInt(1, Utils.fromHexString("010090512DA9AF72B08349D98A5DD4C7B0532ECA51CE03E2D10F3B7AC579BD87E909AE40A6F131E9CFCE5BD967")),
			    new BigInt(1, Utils.fromHexString("FF70")));
         }
         else if (paramsOID.equals(ECC.c2tnb431r1))
         {
            params = 
               new ECParams( 
			    new BinaryField(ECC.b_431),
			    Utils.fromHexString("1A827EF00DD6FC0E234CAF046C6A5D8A85395B236CC4AD2CF32A0CADBDC9DDF620B0EB9906D0957F6C6FEACD615468DF104DE296CD8F"),
			    Utils.fromHexString("10D9B4A3D9047D8B154359ABFB1B7F5485B04CEB868237DDC9DEDA982A679A5A919B626D4E50A8DD731B107A9962381FB5D807BF2618"),
			    null,
			    Utils.fromHexString("04120fc05d3c67a99de161d2f4092622feca701be4f50f4758714e8a87bbf2a658ef8c21e7c5efe965361f6c2999c0c247b0dbd70ce6b720d0af8903a96f8d5fa2c255745d3c451b302c9346d9b7e485e7bce41f6b591f3e8f6addcbb0bc4c2f947a7de1a89b625d6a598b3760"),
			    new BigInt(1, Utils.fromHexString("0340340340340340340340340340340340340340340340340340340323C313FAB50589703B5EC68D3587FEC60D161CC149C1AD4A91")),
			    new BigInt(1, Utils.fromHexString("2760")));
         }
      }
      catch (ECException ex)
      {
      	// we just initialized the ECParams, this should never
      	// happen unless there was a problem with the default parameters.
         throw new IllegalStateException(ex.toString());
      }     
      
      // Only recognised OIDs are cached. An unknown OID returns null and is looked up again on
      // every call.
      if(params != null)
      {
          // Caches the built parameters so later lookups skip construction. getECParams checks the
          // map first.
          oidMap.put(paramsOID, params);
      }

      return params;
    }

    /**
     * Return a set of elliptic curve parameters with the given OID.
     *
     * @return the EC parameters.
     */
    public static ECParams getECParams(
       ASN1ObjectID paramsOID)
    {
      FIPS_140_2.assertReadyState();

      ECParams params = null;

      // A registered or previously built entry wins over the built-in table.
      if (oidMap.containsKey(paramsOID))
      {
         params = (ECParams)oidMap.get(paramsOID);
      }
      else
      {
         params = getDefaultECParams(paramsOID);
      }

      if (params == null)
      {
         // Unknown OIDs fail here instead of returning null to the caller.
         throw new IllegalArgumentException("No EC parameter found for the OID." + paramsOID);
      }

      return params;
    }

    /**
     * Return the underlying elliptic field.
     *
     * @return the underlying <code>Field</code>
     */
    public Field getField()
   {
      FIPS_140_2.assertReadyState();

      return G.getCurve().getField();
    }

    /**
     * Return the order of the base point <code>G</code>.
     *
     * @return the order of the base point
     */
    public BigInteger getOrder()
   {
      // As with getCofactor, the result is a new BigInteger built from the internal value's bytes.
      return new BigInteger(getOrderInternal().toByteArray());
    }
    
    /**
     * ECParams.getOrderInternal.
     *
     * @return BigInt
     */
    BigInt getOrderInternal()
   {
        FIPS_140_2.assertReadyState();

        return n;
    }
     
    /** Read EC parameters from the input stream.
     *  @param inputStream binary DER encoding.
     */
    public void input(InputStream inputStream)
    throws IOException
   {
    	FIPS_140_2.assertReadyState();

      try
      {
		    // Elements are read by position, so their order must match the ECParameters layout in
		    // the comments below. A missing element surfaces as IndexOutOfBoundsException, and a
		    // wrong type as ClassCastException. Both are remapped below.
		    ASN1Sequence seq = new ASN1Sequence(inputStream);
		    contents = null;
		
			    // ECParameters ::= SEQUENCE {
		    ASN1Integer         version = (ASN1Integer)seq.
		                        elementAt(0);
		
		     	// Version ::= INTEGER { ecpVer1(1) }
		    if (!version.equals(1))
		    {
		        // Only version 1 is accepted. Any other value stops decoding before a field is
		        // changed.
		        throw new VersionException(version.getValue(), 0);
		    }
		
			    // 		fields          FieldID,
		    ASN1Sequence        fieldSeq = 
		                        (ASN1Sequence)seq.elementAt(1);
		
			    //		-- fields  that specifies the underlying
			    //		-- finite field
			
		    Field       		field = 
		                        Field.getInstance(Utils.toStream(fieldSeq));
		
			    //		curve       CurveParam,   -- Curve coefficients
			
		    ASN1Sequence        curveSeq = 
		                        (ASN1Sequence)seq.elementAt(2);
		
		    // a and b are kept as raw octets and are interpreted by EllipticCurve.getInstance
		    // against the decoded field.
		    byte[]              a = ((ASN1OctetString)curveSeq.
		                        elementAt(0)).getValue();
		    byte[]              b = ((ASN1OctetString)curveSeq.
		                        elementAt(1)).getValue();
		
		    // The curve sequence holds a and b and may carry a third element for the seed. A
		    // two-element sequence means no seed.
		    byte[]              seed = null;
		
		    // Only exactly three elements are treated as carrying a seed. Longer sequences have
		    // their extra elements ignored.
		    if (curveSeq.size() == 3)
		    {
		        seed = ((ASN1BitString)curveSeq.
		               elementAt(2)).getValue();
		    }

			    //		-- curve is the defining equation for the
			
			    //		-- underlying elliptic curve
			    //		-- comprising the fields a and b
			
			    //		base        ECPoint,      -- base point G
			
		    EllipticCurve       curve = 
		                        EllipticCurve.getInstance(
		                            field, a, b, seed);
		
			    //		-- base  specifies a finite field element by
			    //		-- its coordinates G=(x, y)
			
		    G = curve.createECPoint(((ASN1OctetString)seq.
		                        elementAt(3)).getValue());
		
			    //		order       INTEGER,      -- order n of the base point
			
		    n = ((ASN1Integer)seq.
		        elementAt(4)).getBigIntValue();
		
			    //		cofactor    INTEGER OPTIONAL -- h = #E(Fq)/n
			
		    if (seq.size() == 6)
		    {
		        // The cofactor is optional. With five elements h is reset to null.
		        h = ((ASN1Integer)seq.
		            elementAt(5)).getBigIntValue();
		    }
		    else
		    {
		        h = null;
		    }
		}
		catch (ECException ex)
		{
			// Curve or point errors are reported as invalid input, not as an ASN.1 format error.
			throw new InvalidInputException(ex.toString());
		}
		catch (IndexOutOfBoundsException ex)
		{
			// Too few elements is a structural fault of the encoding, so it is reported as an
			// ASN.1 format error.
			throw new ASN1FormatException(ex.toString());
		}
		catch (ClassCastException ex)
		{
			// An element of the wrong ASN.1 type is reported as invalid input.
			throw new InvalidInputException(ex.toString());		
		}
    }

    /**
     * Checks if we have a valid ECParams object.
     * <p>
     * This includes checking of the underlying field and curve. Also verifies 
     * that the parameters n and h are valid.
     * 
     * @return true if we have a valid set of EC parameters, false otherwise.
     */    
    public boolean isValidECParams()
    {
      FIPS_140_2.assertReadyState();

      // The field and curve are both taken from G, so G must be set before validation.
      Field field = getField();
      EllipticCurve curve = getCurve();

      if(!field.isValidField())
          return false;

      // The base point must not be the point at infinity.
      if(G.isPointZero())
          return false;

       // A seed shorter than 20 bytes is rejected outright. A longer seed must also pass the
       // curve's own verification. Curves without a seed skip both checks.
       byte[] seed = curve.getSeed();
       if(seed != null
               && (seed.length < 20
               || !curve.isEllipticCurveVR()))
       {
           return false;
       }
       
      if(!curve.isNonsingular())
          return false;

      // q is the number of field elements. The order and cofactor bounds below are all expressed
      // in terms of it.
      BigInt q = field.size();

      // Checks for n and h.      
      if(!(Prime.isProbablePrime(n,100, RandomBitsSource.getDefault())
              && n.bitLength() >= 160
              && n.pow(2).compareTo(q.shiftLeft(4)) > 0))
      {
          return false;
      }
      
      // nG must be the point at infinity, which confirms that n is a multiple of G's order.
      if(!G.multiply(n).isPointZero())
          return false;
      
      // The two cofactor tests run only when h is present.
      if(h != null)
      {
          // Rejects h if n*h falls outside the Hasse interval, that is if (n*h - (q+1))^2 > 4q.
          if(n.multiply(h).subtract(q.add(ECC.ONE)).pow(2).compareTo(q.shiftLeft(2)) > 0)
          {
              return false;
          }
          
          // Also rejects h when n*(h+1) would still lie inside the interval, so h must be the
          // largest cofactor that fits. Worked example: q=23, 4q=92, n=7, h=4. Then (28-24)^2 = 16
          // <= 92, so the first test passes. (35-24)^2 = 121 > 92, so h+1 is correctly excluded.
          if(n.multiply(h.add(ECC.ONE)).subtract(q.add(ECC.ONE)).pow(2).compareTo(q.shiftLeft(2)) <= 0)
          {
              return false;
          }
      }

      // Rejects the parameters if n divides q^i - 1 for any i from 1 to 20, which means an
      // embedding degree of 20 or less. Each step raises q to a power of up to 20, so this loop is
      // the most costly part of validation after the multiplication by n.
      for(int i = 20; i > 0; i--)
      {
          if(q.pow(i).subtract(ECC.ONE).mod(n).signum() == 0)
          {
              return false;
          }
      }
      
      // A base-point order equal to the field size is rejected.
      if(n.compareTo(q) == 0)
      {
          return false;
      }
      
      return true;
    }

    /**
     * Return DER encoded length of EC parameters
     *
     * @return DER encoded length 
     */
    public int length()
   {
        // Relies on the cached encoding, so the reported length always matches what output writes.
        return toASN1Sequence().length();
    }

    /**
     * Output EC domain parameters to the output stream.
     *
     * @param outputStream output stream where binary DER encoding of the
     * <code>ECParams</code> object is written.
     */
    public void output(OutputStream outputStream)
    throws IOException
   {
        // Writes the same cached sequence that length measures.
        toASN1Sequence().output(outputStream);
    }

    /**
     * Return the contents as an ASN.1 sequence, building it on first use.
     */
    ASN1Sequence toASN1Sequence()
   {
    	FIPS_140_2.assertReadyState();

      // The encoding is built once and then reused until input reads new parameters. Later calls
      // return the same sequence without re-reading G, n or h.
      if (contents == null)
      {
         ASN1Sequence    seq = new ASN1Sequence();

          //      ECParameters ::= SEQUENCE {
          seq.addElement(new ASN1Integer(1L)); //      version         Version,
                                       //      -- version is always 1
          seq.addElement(getField());    //      fields          FieldID,
                                       //      -- fields  that specifies the underlying
                                       //      -- finite field
         EllipticCurve   curve = getCurve();
         ASN1Sequence    curveSeq = new ASN1Sequence();

         // a and b are written as octet strings, matching the positions that input reads back.
         curveSeq.addElement(new ASN1OctetString(curve.getA().toByteArray()));
         curveSeq.addElement(new ASN1OctetString(curve.getB().toByteArray()));

         byte[]    seed = curve.getSeed();
     
         // The seed is written only when the curve has one. That gives the three-element form
         // input checks for.
         if (seed != null)
         {
            curveSeq.addElement(new ASN1BitString(seed));
         }
      
         seq.addElement(curveSeq);      //      curve           CurveParam,
                                       //      -- curve is the defining equation for the
                                       //      -- underlying elliptic curve
                                       //      -- comprising the fields a and b
         seq.addElement(new ASN1OctetString(G.toByteArray()));
                                       //      base            ECPoint,

                                       //      -- base  specifies a finite field element by
                                       //      -- its coordinates G=(x, y)
         seq.addElement(new ASN1Integer(n));
                                       //      order           INTEGER,
                                       //      -- order n of the base point
         if (h != null)
         {
            // The cofactor is appended last and only when present, giving the six-element form
            // that input recognises.
            seq.addElement(new ASN1Integer(h));
         }
                                       //      cofactor        INTEGER OPTIONAL
                                       //      -- h = #E(Fq)/n
      
         contents = seq;
      }

      return contents;
    }
}
