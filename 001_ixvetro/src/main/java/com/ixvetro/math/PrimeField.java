package com.ixvetro.math;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.ECC;

import java.io.IOException;
import java.io.InputStream;

/**
 * A prime field class.  Objects of this class represent a finite field in which
 * p is prime.
 */

public class PrimeField extends Field {

  /**
   * Stays null after the no-argument constructor until initialize sets it.
   */
  private BigInt p;
  private ASN1Sequence contents;

    /**
     * Leaves p and the modulus unset, so initialize must run before use.
     */
    PrimeField() {
    }

    /**
     * Contructs a prime field defined by a given value p.
     * p must be prime.
     */
    public PrimeField(BigInt p) {
        // p is not checked for primality here; isValidField tests it.
        this.p = p;
	modulus = new PrimeFieldValue(p);
    }

    
    /**
     * Contructs a prime field given a stream 
     * that contains an ASN1 encoded prime field.
     */
    public PrimeField(InputStream is) throws IOException {
	super(is);
    }


    /**
     * Returns a FieldElement object that corresponds to a BigInt.
     * @param  param a number.
     *
     * @return a FieldElement that corresponds to the BigInt 
     *   argument.
     */
    public FieldElement createFieldElement(BigInt param) {
	return new FieldElement(this, new PrimeFieldValue(param));
    }


    /**
     * Returns a FieldElement object that corresponds to a byte array.
     * @param  param the unsigned big-endian bytes of a number.
     *
     * @return a FieldElement that corresponds to the byte array
     *   argument.
     */
    public FieldElement createFieldElement(byte[] param) {
	return new FieldElement(this, new PrimeFieldValue(param));
    }


    /**
     * Returns an integer that is the minimum number of bits 
     * needed to represent values in this field. 
     * @return an integer that is the minimum number of bits 
     *   needed to represent values in this field.
     */
    public int getBitLength() {
	return p.bitLength();
    }
    
  
    /**
     * Returns the ASN1Objectid that corresponds to the
     * field type.
     */
    public ASN1ObjectID getFieldType() {
	return ECC.PRIME_FIELD;
    }
    

    /**
     * Returns the BigInt that corresponds to the modulus p.
     * @return the BigInt modulus for this field.  
     */
    public BigInt getP() {
	return p;
    }
    

    protected void initialize(ASN1ObjectID fieldType, ASN1Object parameters) throws IOException {
	// Rejects any field type other than the prime-field OID.
	if (! fieldType.equals(ECC.PRIME_FIELD)) {
	    throw new IllegalArgumentException( new StringBuffer("Wrong prime field type OID").append(fieldType).toString());
	}
	// Parameters that are not an integer raise ClassCastException, which is reported as a format
	// error.
	try {
	    p = ((ASN1Integer)parameters).getBigIntValue();
	    modulus = new PrimeFieldValue(p);
	}catch (ClassCastException ex) {
	    throw new ASN1FormatException(ex.toString());
	}catch (IndexOutOfBoundsException ex) {
	    throw new ASN1FormatException(ex.toString());
	}
    }
    

    protected void initialize(ASN1ObjectID fieldType, BigInt modValue) {
	if (! fieldType.equals(ECC.PRIME_FIELD)) {
	    throw new IllegalArgumentException( new StringBuffer("Wrong prime field type OID").append(fieldType).toString());
	}
        
        this.p = modValue;
	this.modulus = new PrimeFieldValue(modValue);
    }


    /**
     *Returns true if the modulus of this field is irreducible.
     */ 
    public boolean isValidField() {
       // The test is probabilistic and goes through the modulus value's isIrreducible.
       return modulus.isIrreducible();
    }
    

    /**
     * Returns a BigInt that is the number of elements in this field.
     *
     * @return a BigInt that is the number of elements in 
     *   this field. 
     */
    public BigInt size() {
	return p;
    }


    ASN1Sequence toASN1Sequence() {
	// Built on the first call and cached, so every caller gets the same sequence object.
	if (contents == null) {
	    ASN1Sequence s = new ASN1Sequence();
	    s.addElement(ECC.PRIME_FIELD);
	    s.addElement(new ASN1Integer(p));
	    contents = s;
	}
	return contents;
    }
    
    
}
