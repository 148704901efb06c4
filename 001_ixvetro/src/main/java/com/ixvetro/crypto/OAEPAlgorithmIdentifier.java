/*
 * Encodes and decodes an algorithm identifier under the pkcsID arc whose parameters are a sequence
 * of up to three tagged entries: tag 0 for the hash, tag 1 for mask generation and tag 2 for the P
 * source. An entry is left out when it equals its default. The three-argument constructor goes
 * from components to encoded parameters through makeParameters. The parameter and stream
 * constructors go the other way, through decodeParameters, which fills the three fields. clone
 * copies the fields and re-encodes them.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A class representing an OAEP algorithm identifier.
 */
public class OAEPAlgorithmIdentifier extends AlgorithmIdentifier {

    static final ASN1ObjectID OAEP_OID = new ASN1ObjectID( ASN1Utils.pkcsID, 1, 7 );
    static final ASN1ObjectID P_SPECIFIED_OID = new ASN1ObjectID( ASN1Utils.pkcsID, 1, 9 );
    /**
     * Default P source: a P-specified identifier with a zero-length octet string. makeParameters
     * compares against it with equals to decide whether to omit the tag 2 entry.
     */
    static final AlgorithmIdentifier pSpecifiedEmptyIdentifier = 
	new AlgorithmIdentifier( P_SPECIFIED_OID, new ASN1OctetString( new byte[0] ) );

    private AlgorithmIdentifier hashFunc;
    private AlgorithmIdentifier maskGenFunc;
    private AlgorithmIdentifier pSourceFunc;

    /**
     * Constructor to create an OAEP algorithm identifier with the default parameters.
     */
    public OAEPAlgorithmIdentifier() {
	// All three arguments equal their defaults, so makeParameters produces an empty sequence.
	this( AlgID.sha1, AlgID.mgf1WithSHA1, pSpecifiedEmptyIdentifier );
    }

    /**
     * Returns an OAEP Algorithm identifier, given parameters.
     * 
     * @param params the parameter object.
     */
    public OAEPAlgorithmIdentifier(ASN1Object params) throws AlgorithmIdentifierException {
	super( OAEP_OID, params );
	// decodeParameters casts getParameters() to ASN1Sequence, so params must be a sequence.
	decodeParameters();
    }

    public OAEPAlgorithmIdentifier( AlgorithmIdentifier hashFunc, AlgorithmIdentifier maskGenFunc, 
				    AlgorithmIdentifier pSourceFunc ) {
	super( OAEP_OID, makeParameters( hashFunc, maskGenFunc, pSourceFunc ) );
	this.hashFunc = hashFunc;
	this.maskGenFunc = maskGenFunc;
	this.pSourceFunc = pSourceFunc;
    }

    /**
     *  Used for constructing an OAEP algorithm identifier
     *  from an existing DER-encoded encoded algorithm identifier.
     */
    public OAEPAlgorithmIdentifier( InputStream in ) throws IOException {
	// The superclass no-argument constructor runs first; this overridden input then reads the
	// identifier and decodes its parameters.
	input( in );
    }

    /**
     * Each non-null component is cloned, and the new instance encodes its parameters again from
     * those copies.
     */
    public Object clone() {
	AlgorithmIdentifier newHashFunc = null;
	AlgorithmIdentifier newMaskGenFunc = null;
	AlgorithmIdentifier newPSourceFunc = null;
	if( hashFunc != null )
	    newHashFunc = (AlgorithmIdentifier) hashFunc.clone();
	if( maskGenFunc != null )
	    newMaskGenFunc = (AlgorithmIdentifier) maskGenFunc.clone();
	if( pSourceFunc != null )
	    newPSourceFunc = (AlgorithmIdentifier) pSourceFunc.clone();
	return new OAEPAlgorithmIdentifier( newHashFunc, newMaskGenFunc, newPSourceFunc );
    }


    /**
     * Walks the entries in tag order, with foundElements as a cursor; any tag not yet reached
     * takes its default. Example: a single [1] entry fails the tag 0 test, so the hash becomes
     * sha1. Tag 1 then matches, foundElements reaches 1, which equals totalElements, so the P
     * source defaults and the method returns. Entries out of order, such as [1] then [0], reach
     * the tag 2 test holding [0] and throw.
     */
    private void decodeParameters() throws AlgorithmIdentifierException {
	ASN1Sequence paramsSeq = (ASN1Sequence) getParameters();
	Vector parameterObjects = paramsSeq.elements();

	if (parameterObjects.size() > 3) {
	    throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
	}
	ASN1GenericConstructed temp;
	Vector constructedElements;
	int foundElements = 0;
	int totalElements = parameterObjects.size();
	// An empty sequence means every component is at its default.
	if( totalElements == 0 ) {
	    hashFunc = AlgID.sha1;
	    maskGenFunc = AlgID.mgf1WithSHA1;
	    pSourceFunc = pSpecifiedEmptyIdentifier;
	    return;
	}
	// Every entry is cast to ASN1GenericConstructed, so an untagged entry causes a
	// ClassCastException rather than AlgorithmIdentifierException.
	temp = (ASN1GenericConstructed) parameterObjects.elementAt( foundElements );
	/*
	  Each optional field is a tagged element ([0] hash, [1] mask generation,
	  [2] P source) holding exactly one value, which may be either a SEQUENCE
	  of OID and parameters or an already decoded AlgorithmIdentifier.
	  Missing fields take their default values.
	*/
	if( temp.getTag() == 0 ) {
	    foundElements++;
	    constructedElements = temp.elements();
	    if( constructedElements.size() != 1 ) {
		throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
	    }
	    if( constructedElements.elementAt( 0 ) instanceof ASN1Sequence ) {
		ASN1Sequence sequence = (ASN1Sequence) constructedElements.elementAt( 0 );
		hashFunc = new AlgorithmIdentifier( (ASN1ObjectID) sequence.elementAt( 0 ), 
						    (ASN1Object) sequence.elementAt( 1 ) );
	    } else if( constructedElements.elementAt( 0 ) instanceof AlgorithmIdentifier ) {
		// Accepts an AlgorithmIdentifier stored directly in the tagged element, which is the form
		// makeParameters builds.
		hashFunc = (AlgorithmIdentifier) constructedElements.elementAt( 0 );
	    } else {
		throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
	    }
	    // Once every entry is consumed, the remaining components take their defaults.
	    if( foundElements == totalElements ) {
		maskGenFunc = AlgID.mgf1WithSHA1;
		pSourceFunc = pSpecifiedEmptyIdentifier;
		return;
	    }
	    temp = (ASN1GenericConstructed) parameterObjects.elementAt( foundElements );
	} else {
	    hashFunc = AlgID.sha1;
	}

	if( temp.getTag() == 1 ) {
	    foundElements++;
	    constructedElements = temp.elements();
	    if( constructedElements.size() != 1 ) {
		throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
	    }
	    if( constructedElements.elementAt( 0 ) instanceof ASN1Sequence ) {
		ASN1Sequence sequence = (ASN1Sequence) constructedElements.elementAt( 0 );
		maskGenFunc = new AlgorithmIdentifier( (ASN1ObjectID) sequence.elementAt( 0 ), 
						       (ASN1Object) sequence.elementAt( 1 ) );
	    } else if( constructedElements.elementAt( 0 ) instanceof AlgorithmIdentifier ) {
		maskGenFunc = (AlgorithmIdentifier) constructedElements.elementAt( 0 );
	    } else {
		throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
	    }
	    if( foundElements == totalElements ) {
		pSourceFunc = pSpecifiedEmptyIdentifier;
		return;
	    }
	    temp = (ASN1GenericConstructed) parameterObjects.elementAt( foundElements );
	} else {
	    maskGenFunc = AlgID.mgf1WithSHA1;
	}

	// This point is reached only while entries remain, so anything other than tag 2 is an unknown
	// or misordered entry.
	if( temp.getTag() == 2 ) {
	    foundElements++;
	    constructedElements = temp.elements();
	    if( constructedElements.size() != 1 ) {
		throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
	    }
	    if( constructedElements.elementAt( 0 ) instanceof ASN1Sequence ) {
		ASN1Sequence sequence = (ASN1Sequence) constructedElements.elementAt( 0 );
		pSourceFunc = new AlgorithmIdentifier( (ASN1ObjectID) sequence.elementAt( 0 ), 
						       (ASN1Object) sequence.elementAt( 1 ) );
	    } else if( constructedElements.elementAt( 0 ) instanceof AlgorithmIdentifier ) {
		pSourceFunc = (AlgorithmIdentifier) constructedElements.elementAt( 0 );
	    } else {
		throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
	    }
	    
	} else {
	    throw new AlgorithmIdentifierException( "Parameters not formatted correctly" );
	}
    }

    public AlgorithmIdentifier getHashFunc() {
	// Returns a clone, so callers cannot alter the stored hash identifier; getPSourceFunc returns
	// the stored instance itself.
	return (AlgorithmIdentifier) hashFunc.clone();
    }

    public AlgorithmIdentifier getMaskGenFunc() {
	return (AlgorithmIdentifier) maskGenFunc.clone();
    }

    public AlgorithmIdentifier getPSourceFunc() {
	return pSourceFunc;
    }

    public void input( InputStream in ) throws IOException {
	super.input( in );
	try {
	    decodeParameters();
	} catch( AlgorithmIdentifierException aie ) {
	    // Decoding failures are rethrown as IOException to match input's declared exception.
	    throw new IOException( "Problem decoding the parameters: " + aie.toString() );
	}
    }

    /**
     * Each component that differs from its default is wrapped in a constructed element carrying
     * its tag. For example, a non-default hash with the default mask and P source yields a
     * sequence with one [0] entry.
     */
    private static ASN1Object makeParameters( AlgorithmIdentifier hashFunc, 
					      AlgorithmIdentifier maskGenFunc, 
					      AlgorithmIdentifier pSourceFunc ) {
	ASN1Sequence paramSeq = new ASN1Sequence();
	if( ! hashFunc.equals( AlgID.sha1 ) )
	    paramSeq.addElement( new ASN1GenericConstructed( hashFunc, 0 ) );
	if( ! maskGenFunc.equals( AlgID.mgf1WithSHA1 ) )
	    paramSeq.addElement( new ASN1GenericConstructed( maskGenFunc, 1 ) );
	if( ! pSourceFunc.equals( pSpecifiedEmptyIdentifier ) )
	    paramSeq.addElement( new ASN1GenericConstructed( pSourceFunc, 2 ) );
	return paramSeq;
    }
}
