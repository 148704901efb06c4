package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Reading/writing ASN.1 SEQUENCE objects.  
 * SEQUENCE is a structured data type,
 * in the sense that its body may be thought of as consisting
 * of elements that are themselves wrapped into ASN.1 tagged 
 * objects.  This class provides an abstraction for SEQUENCE
 * objects.
 * <p>
 * Sequence objects are represented internally
 * as Vector-s of ASN1Object objects (cf. class ASN1Object).
 *
 * The reason why an ASN1Sequence is a wrapper
 * for a vector, instead of being a vector itself
 * is to let ASN1Sequence cache some informaton, such
 * as its ASN.1 header.
 *
 * A sequence object knows the total number of elements it holds.
 * This can be retrieved using {@link #size}.
 *
 * Elements can be added to the sequence (using
 * {@link #addElement}), and the value held
 * at a particular position can be obtained using {@link #elementAt}.
 * <p>
 * Note how the elements of the sequence do not have to have the same
 * ASN.1 tag.
 */
public class ASN1Sequence implements ASN1TaggedObject, ASN1Constructed {
  /**
   * Holds ASN1Object elements in encoding order.
   */
  private Vector elements;
  /**
   * Null until needed; reset whenever bodyLength changes.
   */
  private ASN1Header header = null;
  /**
   * Sum of the full encoded lengths (header plus body) of all elements.
   */
  private int bodyLength;

  /**
   * Make an empty sequence.
   */
  public ASN1Sequence() { elements = new Vector(); }

  /**
   * Make a sequence with just one element.
   */
  public ASN1Sequence(ASN1Object o) { 
    elements = new Vector();
    addElement(o);
  }

  /**
   * Construct a ASN1Sequnce object from a Vector.
   * The Vector must consist of ASN1Object objects.
   * This vector may NOT be modified.
   */
  public ASN1Sequence(Vector el) {
    // The vector is kept by reference and bodyLength is computed only here, so later changes to
    // the vector are not reflected in the header.
    elements = el;
    bodyLength = 0;
    for(int i=0, len=elements.size(); i<len; i++)
      bodyLength += ((ASN1Object)(elements.elementAt(i))).length();
  }

  /**
   * Read sequence from an input stream.
   */
  public ASN1Sequence(InputStream is) throws IOException {input(is);}

  public ASN1Header getHeader() {
    // Built on demand, always in the definite constructed form.
    if (header == null) header = makeHeader(bodyLength);
    return header;
  }

  /**
   * Return a Vector consisting of the elements of this sequence.
   * The returned vector is the internal representation of
   * the sequence.  It should NOT be changed by the caller.
   */
  public Vector elements() {return elements;}

  /**
   * Return the number of elements of this sequence.
   */
  public int size() {return elements.size();}

  /**
   * Return a particular element.
   * The index of this element is given by the argument
   * of the method.  If the sequence has n elements, 
   * the elements are indexed from 0 to n-1.
   */
  public ASN1Object elementAt(int n) {
    return (ASN1Object)elements.elementAt(n);
  }
  
  /**
   * Return the first element of the sequence.  
   * Shorthand for {@link #elementAt elementAt}(0).
   * @see #elementAt
   */
  public ASN1Object firstElement() {
    return (ASN1Object)elements.firstElement();
  }

  /**
   * Return the last element of the sequence.  
   * Shorthand for {@link #elementAt elementAt}(&lt;final index&gt;).
   * @see #elementAt
   */
  public ASN1Object lastElement() {
    return (ASN1Object)elements.lastElement();
  }
  
  /**
   * Add an element as the last element of the sequence.
   * The number of elements is incremented by one.
   */
  public void addElement(ASN1Object o) {
    elements.addElement(o);
    // Each element's length is taken when it is added; later changes inside the element are not
    // reflected.
    bodyLength += o.length(); 
    // Dropping the cached header forces it to be rebuilt with the new length.
    header = null;
  }

  /** 
   * Construct header for sequence with specified length.
   */
  static public ASN1Header makeHeader(int len) {
    return new ASN1Header(TAG_SEQUENCE, TAG_CLASS_UNIVERSAL,
      METHOD_CONSTRUCTED, len);
  }

  public String toString() {
    final StringBuffer s = new StringBuffer();
    s.append("SEQUENCE {");
    for(int i=0, len=elements.size(); i<len; i++) {
      s.append(elements.elementAt(i).toString());
      if (i != elements.size()-1) s.append(", ");
    }
    s.append("}");
    return s.toString();
  }

  /**
   * input the elements of a sequence.
   */
  public void input(InputStream is) throws IOException {
    // read the elements of the sequence and add them to the vector.
    ASN1SequenceInputStream s = new ASN1SequenceInputStream(is);
    elements = new Vector();
    bodyLength = 0;
    while (s.hasMoreData()) {
      // An element may be of any type; inputASN1Object decides how to read it.
      final ASN1Object o = ASN1Utils.inputASN1Object(s);
      elements.addElement(o);
      bodyLength += o.length();
    }
    // Called only after every element has been read.
    s.terminate();
    // The rebuilt header is always definite, so an indefinite sequence read here is written back
    // in definite form.
    header = null;
  }
    
  /**
   * Header plus body, i.e. what this sequence adds to an enclosing body length.
   */
  public int length() {return getHeader().totalLength();}

  public void output(OutputStream os) throws IOException {
    // Uses getHeader so that a stale cached header is never written.
    getHeader().output(os);
    for(int i=0, size=elements.size(); i<size; i++) 
      ((ASN1Object)elements.elementAt(i)).output(os);
  }

  public byte[] getEncoded() {
    return Utils.toBytes(this);
  }

}
