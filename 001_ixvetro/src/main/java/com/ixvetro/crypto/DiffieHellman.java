package com.ixvetro.crypto;

import com.ixvetro.math.Prime;
import com.ixvetro.utils.OIDManager;

import java.math.BigInteger;

/**
 *  Diffie-Hellman key exchange facility.
 *  A user calls initialize with the parameters of the Diffie-Hellman key
 *  exchange session, which are the prime modulus p and the generator g.
 *  The user may pick the parameters or use values received from another
 *  party, or have them generated from a length.  The myValue method
 *  returns gx mod p, x is generated.
 *  The getKey method is used to generate the shared key.
 *  This class is designed as follows:
 *   main methods (overridable):
 *     getInstance    - returns an instance of a class extending this class.
 *     initialize     - seeds (p,g) for a new session; generates x <--- R(p).
 *     myValue        - returns the public value (gx).
 *     getKey         - generates the shared key (gxy).
 *   supporting methods (overridable):
 *     generatePandG  - generates p = 2q+1 where q and p are prime, and g.
 *     generateValues - generates a random x value and gx.
 *     toString       - returns class state in a human-readable format.
 *   members:
 *     p   - multiplicative group Z*p _integers mod p, excluding 0_
 *     g   - generator of multiplicative group Z*p
 *     x   - values chosen by party
 *     gx  - public value
 * 
 *  A user does <br>
 *  (a) D = DiffieHellman.getInstance(p, g, rbs); <br>
 *      gx = D.myValue(); // Generate your value to pass to other user. <br>
 *      ...pass value and gy (other user's) from other user and receive them from user. <br>
 *      // Generate the shared key based on gy. <br>
 *      key = D.getKey(gy);
 *
 */
public class DiffieHellman
{
    /**
     * All four values are set by initialize. getKey and myValue need it to have run first.
     */
    protected BigInteger p, g, x, gx;
    private static final BigInteger ONE = BigInteger.valueOf(1);
    
    /**
     *  Instantiates a Diffie-Hellman object.
     *  The values are generated when the parameters are
     *  received by initialize.
     */
    public DiffieHellman()
    {
    }

    /**
     *  Instantiates a Diffie-Hellman object.
     *  Params are generated based on the length parameter.
     *  @param  rbs         random bits source used to generate parameters
     *  @param  len         The size of q in bits.
     */
    public DiffieHellman(RandomBitsSource rbs, int len)
	throws IllegalArgumentException
    {
	this();
	// Generates p and g, then the exponent x and the public value gx.
	initialize(rbs, len);
    }

    /**
     *  Instantiates a Diffie-Hellman object.
     *  @param p                prime
     *  @param g                generator
     *  @param rbs              random bits source used to generate exponent.
     */
    public DiffieHellman(BigInteger p, BigInteger g, RandomBitsSource rbs)
    {
	this();
	initialize(p, g, rbs);
    }

    /** 
     *  Instantiates a DiffieHellman instance of the concrete class 
     *  specified in the OID manager.
     *  @return             concrete DiffieHellman instance.
     *  @exception AlgorithmIdentifierException no concrete class specified for 
     *                               com.ixvetro.crypto.DiffieHellman.
     */
    public static DiffieHellman getInstance()
	throws AlgorithmIdentifierException
    {
	// The concrete class name is the "cipher" property of the dhKeyAgreement OID. It is created
	// through its no-argument constructor and returned uninitialized.
	OIDManager om = OIDManager.getOIDManager();
	String target = om.getProperty(AlgID.dhKeyAgreement.getOID(), "cipher");
	if (target == null){
	    throw new AlgorithmIdentifierException("DiffieHellman algID not found");
	} 
	DiffieHellman di;
	try {
	    Class dhClass = Class.forName(target);
	    di = (DiffieHellman)dhClass.newInstance();
	    return di;
	}catch (IllegalAccessException ex){
	    throw new AlgorithmIdentifierException("Unable to instantiate "+target+":"+ex.toString());
	}catch (InstantiationException ex){
	    throw new AlgorithmIdentifierException("Unable to instantiate "+target+":"+ex.toString());
	}catch (ClassNotFoundException ex){
	    throw new AlgorithmIdentifierException("Class "+target+" not found.");
	}catch (ClassCastException ex){
	    // Raised when the named class is not a DiffieHellman.
	    throw new AlgorithmIdentifierException("Class does not implement Cipher.");
	}
    }
    
    /** 
     *  Instantiates a DiffieHellman instance of the concrete class 
     *  specified in the OID manager.  Parameters are generated
     *  based on the length parameter.
     *  @param  rbs         random bits source used to generate exponent.
     *  @param  len         The size of q in bits.
     *  @return             concrete DiffieHellman instance.
     *  @exception AlgorithmIdentifierException no concrete class specified for 
     *                               com.ixvetro.crypto.DiffieHellman.
    */
    public static DiffieHellman getInstance(RandomBitsSource rbs, int len)
	throws IllegalArgumentException, AlgorithmIdentifierException
    {
	// Initialization runs on the configured class, so its overrides of generatePandG and
	// generateValues apply.
	DiffieHellman di = getInstance();
	di.initialize(rbs, len);
	return di;
    }
    
    /** 
     *  Instantiates a DiffieHellman instance of the concrete class 
     *  specified in the OID manager.
     *  @param p            prime
     *  @param g            generator
     *  @return             concrete DiffieHellman instance.
     *  @param  rbs         random bits source used to generate exponent.
     *  @exception AlgorithmIdentifierException no concrete class specified for 
     *                               com.ixvetro.crypto.DiffieHellman.
     */
    
    public static DiffieHellman getInstance(BigInteger p, BigInteger g, RandomBitsSource rbs)
	throws AlgorithmIdentifierException
    {
	DiffieHellman di = getInstance();
	di.initialize(p, g, rbs);
	return di;
    }
    
    /**
     *  Initialize with the length parameter.
     *  A prime q of the given length is generated, and p = 2q+1.
     *  @param  rbs              random bits source used to generate exponent.
     *  @param  len              length parameter.
     */
    
    public void initialize(RandomBitsSource rbs, int len) 
    {
	generatePandG(rbs, len);
	generateValues(rbs);
    }
    
    /** 
     *  Initialize with prime and generator.
     *  @param p                prime
     *  @param g                generator
     *  @param  rbs              random bits source used to generate exponent.
     */
    public void initialize(BigInteger p, BigInteger g, RandomBitsSource rbs)
    {
	// p and g are used exactly as given, without any checks.
	this.p = p;
	this.g = g;
	generateValues(rbs); 
    }
    
    protected void generatePandG(RandomBitsSource rbs, int len)
    { 
	BigInteger q;
	do{
	    // q is a len-bit prime, and p = 2q+1 is retried until it is also prime. For example, q =
	    // 11 gives p = 23.
	    q = Prime.generatePrime(len, rbs);
	    p = (q.shiftLeft(1)).add(ONE);
	}while(!(p.isProbablePrime(100)));
	// 4 is 2 squared, so it lies in the subgroup of order q. With p = 23, 4^11 mod 23 = 1, so 4
	// has order 11.
	g = BigInteger.valueOf(4);	
    }
    
    protected void generateValues(RandomBitsSource rbs)
    { 
	do{
	    // x gets the bit length of p and is redrawn until 1 < x < p.
	    x = rbs.randomBigInteger(p.bitLength());
	}while((x.compareTo(ONE) <= 0) || (x.compareTo(p)) >= 0);
	gx = g.modPow(x,p);
	// Retries until gx is not 1. Each retry draws a new x.
	if(gx.equals(ONE)) // some random fixed point found (p = 3, g = 2, x = 2)
	    generateValues(rbs);
    }
    
    /**
     *  Returns the prime.
     *  @return  prime
     */
    public BigInteger getPrime()
    {
	return p;
    }
    
    /**
     *  Returns generator. 
     *  @return  generator
     */
    public BigInteger getGen()
    { 
	return g;
    }
    
    /**
     *  Public value. 
     *  @return  gx mod p (the Diffie-Hellman value).
     */
    public BigInteger myValue()
    { 
	return gx;
    }
    
    /**
     *  Computes shared key. 
     *  @param  gy       the other party's public value.
     *  @return  key      shared key (g^xy mod p)
     */
    public BigInteger getKey(BigInteger gy)
    { 
	// Computes gy^x mod p. gy must lie in 1 < gy < p-1, and in the subgroup of g when that
	// subgroup has order (p-1)/2.
	BigInteger pm1 = p.subtract(ONE);
	if (gy == null || gy.compareTo(ONE) <= 0 || gy.compareTo(pm1) >= 0)
	    throw new IllegalArgumentException("Invalid public value");
	BigInteger q = pm1.shiftRight(1);
	if (g.modPow(q, p).equals(ONE) && !gy.modPow(q, p).equals(ONE))
	    throw new IllegalArgumentException("Invalid public value");
	return gy.modPow(x,p);
    }
    
    /**
     *  Returns state. 
     *  @return  The state of the object in a human-readable format.
     */
    public String toString()
    {
	return(new StringBuffer().append("p = ").append(p).append(", g = ").append(g).append(", gx = ").append(gx).toString());
    }
}
