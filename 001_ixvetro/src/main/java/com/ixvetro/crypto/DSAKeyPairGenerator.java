package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.math.Prime;

import java.math.BigInteger;

public class DSAKeyPairGenerator extends KeyPairGenerator {

  private DSAParams params;
  private AlgorithmIdentifier keyAlgID = AlgID.dsa;

  protected final static DSAParams params512 = new DSAParams (
    new BigInteger (
      "12492156315694258518438122119006323799237110162140490763848993256055871214032560900677394116414321425392480831123940478668629071213037930849067708987561797"),
    new BigInteger ("801990017674004996592495372795475144432167785027"),
    new BigInteger (
      "2416161294771127319901315666703790942713833681450164303616597296690475377189730893345413708325615307310225313979735602963720957950755258782529372026391641"));

  protected final static DSAParams params768 = new DSAParams (
    new BigInteger (
      "847198100946155561710307399779508173184457128156664161164146219421882327915073475669013220667420258484908654810304407590381994918086595198517076267445552648272351841808065130519547223061029101550004978958642084687668586641485517199"),
    new BigInteger ("822710224377225222128937326700907925490005902807"),
    new BigInteger (
      "774809834959489591459661268156343047964339133423157824672710776212233910908008334483365011387676918733816159938484546866731411707418746020651507449962477749235816006996558751009410902691182747947857176879528177046533903302222963959"));

  protected final static DSAParams params1024 = new DSAParams (
    new BigInteger (
      "161756768501353294066626183132608614763109713347781303307809494201788145786086766632565723776515877527063255282137713643496150680763718237323344135572062802611728216674705098439563128548289535101877916048620151565468004419332049256669008213336599980552248203559391936808645815662034554991029528611306511263023"),
    new BigInteger ("1079797971804353485335126622997120532804240961111"),
    new BigInteger (
      "6530309311322880764774476607659473863630893214684539533075034340133395178524950590072708632400423957022360602591219745803762207151326446958725779643269855471917579006976398481954391601082152120248406291574749383155233113276975161340818874285909301731513558916061705580890998449766759627672339082497014715890"));

  // cached ASN1Null class, looked up by name
	static Class asn1NullClass;
  /**
   * Set the algorithm.  Currently, AlgID.dsa and AlgID.dsaOld are
   * supported.
   * All DSA keys will be encoded in the format specified by algID.
   * @exception AlgorithmIdentifierException Thrown if the algorithm is
   * unknown.
   */
  public void setAlgID (AlgorithmIdentifier keyAlgID)
    throws AlgorithmIdentifierException
  {
    if (!keyAlgID.equals (AlgID.dsa) && !keyAlgID.equals (AlgID.dsaOld)) {
      throw new AlgorithmIdentifierException (
        "Unknown DSA key algorithm identifier");
    }
    this.keyAlgID = keyAlgID;
    ASN1Object params = keyAlgID.getParameters ();
    if (params != null && params.getClass()!=( asn1NullClass==null?( asn1NullClass=classForName("com.ixvetro.ASN1.ASN1Null")): asn1NullClass)) {
      this.params = (DSAParams) params;
    }
  }

  /**
   * Initialize with parameters of the specified strength.
   * @param strength The desired strength of the keys.
   */
  public void initialize (int strength, RandomBitsSource rbs) {
    initialize (getParameters (strength, rbs), rbs);
  }

  /**
   * Initialize with the specified generator parameters.
   * @param params The user-supplied parameters (p, q, and g).
   * Usually either gotten from getParameters(int, RandomBitsSource) or
   * generated using generateParameters(int, RandomBitsSource).
   */
  public void initialize (DSAParams params, RandomBitsSource rbs) {
    this.params = params;
    setRandomBitsSource (rbs);
  }

  /**
   * Returns a newly generated public-private key pair.
   */
  public KeyPair generateKeyPair () {
    BigInteger p = params.getP ();
    BigInteger q = params.getQ ();
    BigInteger g = params.getG ();
    BigInteger one = BigInteger.valueOf (1);
    // generate x.   that is, 1 < x < q, so simply generate
    // random integers of the appropriate size, checking for
    // out-of-range, won't be too inefficient.
    BigInteger x;
    int xLen = q.bitLength ();
    if (rbs == null) {
      rbs = RandomBitsSource.getDefault ();
    }
    for (;;) {
      x = rbs.randomBigInteger (xLen);
      if (x.compareTo (one) > 0 && x.compareTo (q) < 0) {
        break;
      }
    }
    BigInteger y = g.modPow (x, p);
    DSAPublicKey pk = new DSAPublicKey (y, params);
    DSAPrivateKey sk = new DSAPrivateKey (x, params);
    pk.setKeyAlgOID (keyAlgID.getOID ());
    sk.setKeyAlgOID (keyAlgID.getOID ());
    return new KeyPair (pk, sk);
  }

  public String getAlgorithm () {
    return "DSA";
  }

  /**
   * Construct precomputed DSA parameters of the requested strength.
   * Parameters are available for strengths of 512, 768 and 1024.  Other
   * strengths require generating new parameters.
   * @see #generateParameters(int, RandomBitsSource)
   */
  public static DSAParams getParameters (int strength, RandomBitsSource rbs) {
    if (strength == 512) {
      return params512;
    }
    if (strength == 768) {
      return params768;
    }
    if (strength == 1024) {
      return params1024;
    }
    return generateParameters (strength, rbs);
  }

  /**
   * Generate DSA parameters of the specified strength using a random seed.
   * Warning: This routine may be very slow to complete!
   * @see #getParameters(int, RandomBitsSource)
   */
  public static DSAParams generateParameters (int strength, RandomBitsSource rbs)
  {
    return generateParameters (strength, null, rbs);
  }

  /**
   * Generate DSA parameters of the specified strength using the given seed.
   * If the seed is not 20 bytes long, or does not yield a prime q, random
   * seeds are used instead.
   * @see #getParameters(int, RandomBitsSource)
   */
  public static DSAParams generateParameters (int strength, byte[] seedIn,
    RandomBitsSource rbs)
  {
    byte[] seed;
    byte[] seed2;
    boolean rnd = false;

    seed = new byte[20];
    seed2 = new byte[20];

    if (seedIn != null && seedIn.length == 20) {
      System.arraycopy (seedIn, 0, seed, 0, 20);
    }
    else {
      rnd = true;
    }

    if (rbs == null) {
      rbs = RandomBitsSource.getDefault ();
    }
    int n = (strength - 1) / 160;
    int b = (strength - 1) % 160;
    BigInteger p = null;
    BigInteger q = null;
    BigInteger g = null;

    BigInteger one = BigInteger.valueOf (1);
    BigInteger bit = one.shiftLeft (strength - 1);
    BigInteger mask = bit.subtract (one);

    byte[] md = new byte[20];
    byte[] W = new byte[(n + 1) * 20];

    // get SHA-1 class.
    MessageDigest sha = null;
    try {
      sha = MessageDigest.getInstance (AlgID.sha_1);
    }
    catch (AlgorithmIdentifierException ex) {
      throw new RuntimeException (
        "SHA1 class not found. " + ex.toString ());
    }
    int i;
    int k;
    int counter = 0;

    // for each prime q, try up to 4096 candidates for p; if none is
    // found, start over with a new seed.
    do {
      if (rnd) {
        rbs.randomBytes (seed);
      }
      else {
        rnd = true;
      }

      // generate q

      System.arraycopy (seed, 0, seed2, 0, 20);

      sha.init ();
      sha.update (seed2);
      sha.computeCurrent ();
      System.arraycopy (sha.digestBits, 0, md, 0, 20);
      for (i = 19; i >= 0; i--) {
        if ((seed2[i] = (byte) ((seed2[i] & 0xff) + 1)) != 0) {
          break;
        }
      }

      sha.init ();
      sha.update (seed2);
      sha.computeCurrent ();
      for (i = 0; i < 20; i++) {
        md[i] ^= sha.digestBits[i];
      }
      md[0] |= 0x80;
      md[19] |= 0x1;

      q = new BigInteger (1, md);
      if (!Prime.isProbablePrime (q, 100, rbs)) {
        continue;
      }

      for (counter = 0; counter < 4096; counter++) {
        for (k = W.length - 20; k >= 0; k -= 20) {
          for (i = 19; i >= 0; i--) {
            if ((seed2[i] = (byte) ((seed2[i] & 0xff) + 1)) != 0) {
              break;
            }
          }
          sha.init ();
          sha.update (seed2);
          sha.computeCurrent ();
          System.arraycopy (sha.digestBits, 0, W, k, 20);
        }

        BigInteger X = new BigInteger (1, W).and (mask).add (bit);
        p = X.subtract (X.mod (q.shiftLeft (1))).add (one);
        if (p.compareTo (bit) < 0) {
          p = null;
          continue;
        }
        if (!Prime.isProbablePrime (p, 100, rbs)) {
          p = null;
          continue;
        }
        break;
      }
      if (p == null) {
        continue;
      }
      else {
        break;
      }
    }
    while (true);

    // generate g.

    BigInteger p1 = p.subtract (one);
    // e=(p-1)/q
    BigInteger e = p1.divide (q);

    BigInteger h = BigInteger.valueOf (2);
    int len = p.bitLength ();
    do {
      g = h.modPow (e, p);
      if (g.compareTo (one) != 0) {
        break;
      }
      h = h.add (one);
    }
    while (true);

    return new DSAParams (p, q, g, seed, counter);
  }

  // looks up a class by name
	static Class classForName(String className)
	{
		try 
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
