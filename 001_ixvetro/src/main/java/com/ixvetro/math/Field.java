package com.ixvetro.math;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.ECC;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This abstract class represents and manipulates finite fields.
 * A <i>field</i> is a set <i>K</i> together with two operations called addition and multiplication.
 * Both operations have an inverse.  The inverse of addition is called subtraction, and the 
 * inverse of multiplication is called division. <i>K</i> is an object of this class. Subclasses 
 * of this class implement binary polynomials fields (or characteristic 2 fields) 
 * and prime fields. Classes for the new finite fields can use this class as 
 * an abstraction. 
 * @see FieldElement
 * @see FieldValue
 * 
 */
abstract public class Field implements ASN1Object{

    static {
	FIPS_140_2.powerUpSelfTest();
    }

    /**
     * modulus bounds every element value, because FieldElement rejects values outside 0..modulus -
     * 1.
     */
    protected FieldValue modulus;

    protected Field() {}

    protected Field (InputStream is) 
	throws IOException {
	// initialize is abstract and is called from this constructor, so it runs before subclass field
	// initializers. Any value it stores in a field that has an initializer is overwritten
	// afterwards.
	input(is); //Input builds up the field from the stream
    }

    /**
     * Creates a <i>FieldElement</i> from a BigInt that represents 
     * an element on the finite field.
     * 
     * @param value a BigInt representing an element on this finite field.
     *
     * @return a <i>FieldElement</i> representing the finite field element.
     */
    public abstract FieldElement createFieldElement(BigInt value);

    /**
     * Creates a <i>FieldElement</i> from a byte array that represents 
     * an element on the finite field.
     * 
     * @param value a byte array representing an element on this finite field.
     *
     * @return a <i>FieldElement</i> representing the finite field element.
     */
    public abstract FieldElement createFieldElement(byte[] value);

    /**
     * Returns true if the two fields are the same.
     * 
     * @return a boolean value representing the equality of two finite fields.
     */
    public boolean equals(Object obj) { 
	if (obj != null && obj instanceof Field) {
	     // Equality compares the Utils.toBytes output of both fields. hashCode uses the same
	     // bytes, which keeps the two consistent.
	     return Utils.areEqual(Utils.toBytes(this),
				   Utils.toBytes((Field) obj));
	}
	return false;
    }

    /**
     * Returns the number of bits needed to represent any element on the finite field.
     * 
     * @return the number of bits needed to represent
     * any element on this finite field.
     */
    public abstract int getBitLength();    

    /**
     * Returns the multiplicative identity in the field.
     * 
     * @return the multiplicative identity in the field.
     */
    public FieldElement getElementOne() {
	return createFieldElement(ECC.ONE);
    }

    /**
     * Returns the additive identity in the field.
     * 
     * @return the additive identity in the field.
     */
    public FieldElement getElementZero() {
	return createFieldElement(ECC.ZERO);
    }

    /**
     * Returns the <i>ASN.1 OID</i> of the finite field, as an 
     * <i>ASN1ObjectID</i> object.
     */
    public abstract ASN1ObjectID getFieldType();

    /**
     * Constructs a finite field given the <i>ASN.1 OID</i> describing 
     * the field type, and a BigInt describing the field modulus.
     * The class of the created field is determined by looking up a map.
     *
     *@param fieldType an ASN.1 OID describing the finite field's class.
     *@param modValue a BigInt that represents the field modulus.
     *@return a <i>Field</i> object with the given field type and modulus.
     */
    public static Field getInstance(ASN1ObjectID fieldType, BigInt modValue) 
	throws FieldException {
	OIDManager om = OIDManager.getOIDManager();
	// The concrete class comes from the OIDManager mapping under "field" and must have an
	// accessible no-argument constructor.
	Class target = om.getMapping(fieldType, "field");
	if (target == null) {
	    throw new FieldException("No class found for "+
	       "finite field of type " + fieldType);
	}
	Field field = null;
	try {
	    field = (Field) target.newInstance();
	} catch (IllegalAccessException ex) {
	    throw new FieldException("Unable to instantiate " + 
				 target + ":" + ex.toString());
	} catch (InstantiationException ex) {
	    throw new FieldException("Unable to instantiate " + 
				 target + ":" + ex.toString());				
	} catch (ClassCastException e) {
	    throw new FieldException("Class does not implement Message Digest.");
	}
	// The new instance has no modulus until initialize runs.
	field.initialize(fieldType, modValue);
	return field;
    }

  /**
   * Constructs a finite field given an InputStream that 
   * contains its description (encoded in ASN.1).
   *
   * @param is an InputStream that contains the ASN.1 encoding 
   * of the field.
   * @return a <i>Field</i> object with the given field type and parameters.
   */
  public static Field getInstance(InputStream is) 
	throws IOException {
      ASN1Sequence s = new ASN1Sequence(is);
      // The stream must hold a sequence whose first element is the field type OID and whose second
      // holds the parameters.
      ASN1ObjectID fieldType = (ASN1ObjectID) s.elementAt(0);
      ASN1Object params = s.elementAt(1);
      
      OIDManager om = OIDManager.getOIDManager();
      Class target = om.getMapping(fieldType, "field");
      if (target == null) {
	  throw new IOException("No class found for "+
	       "finite field of type " + fieldType);
      }
      Field field = null;
      try {
	  field = (Field) target.newInstance();
      } catch (IllegalAccessException ex) {
	  throw new IOException("Unable to instantiate " + 
				 target + ":" + ex.toString());
      } catch (InstantiationException ex) {
	  throw new IOException("Unable to instantiate " + 
				 target + ":" + ex.toString());				
      } catch (ClassCastException e) {
	  throw new IOException("Class does not implement Message Digest.");
      }
      // This uses the parameter overload of initialize, not the BigInt one.
      field.initialize(fieldType, params);
      return field;
  }

    /**
     * Returns the modulus of the finite field.
     * 
     * @return the modulus of the set field.
     */
    public FieldValue getModulus() {
	return modulus;
    }


    /**
     * Returns a hash code for this field.
     *
     * @return an integer which is the hash code 
     * value for the field.
     */
    public int hashCode() {
	return new String(Utils.toBytes(this)).hashCode();
    }

    protected abstract void initialize(ASN1ObjectID fieldType, 
				       ASN1Object params) 
	throws IOException;    

    protected abstract void initialize(ASN1ObjectID fieldType, 
				       BigInt modValue);

    public void input(InputStream is) 
	throws IOException {
	// A sequence with a wrong element type or fewer than two elements produces cast or index
	// errors, which are reported as ASN1FormatException.
	try {
     	    ASN1Sequence s = new ASN1Sequence(is);
	    initialize((ASN1ObjectID) s.elementAt(0),
		       s.elementAt(1));
	} catch (ClassCastException ex) {
	    throw new ASN1FormatException
		(ex.toString());
	} catch (IndexOutOfBoundsException ex) {
	    throw new ASN1FormatException
		(ex.toString());
	}
    }

    /**
     * Return true if the field value (i.e. the field modulus) is valid. 
     *
     * @return true if field value is valid; false otherwise.
     */
    abstract public boolean isValidField();
    
    public int length() {
	// Both length and output rebuild the sequence on every call.
	return toASN1Sequence().length();
    }

    /**
     * Returns the field size.
     * 
     * @return a BigInt representing the field size.
     */
    abstract public BigInt size();

    public void output(OutputStream os) throws IOException {
	toASN1Sequence().output(os);
    }

    abstract ASN1Sequence toASN1Sequence();
}
