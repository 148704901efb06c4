package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
   Class for representing constructed types not defined elsewhere.
*/
public class ASN1GenericConstructed implements ASN1TaggedObject, ASN1Constructed { 

  private Vector elements = new Vector();

  /**
   * Sum of the elements' encoded lengths, used for the header's body length.
   */
  private int bodyLength = 0;

  /**
   * Built lazily. null means getHeader must rebuild it from the tag, class and bodyLength.
   */
  private ASN1Header header = null;

  private int tag, tagClass;

  private int encodingType = 0;

  /**
   * Cached sorted order. It is cleared whenever the elements change through addElement or input.
   */
  private ASN1Object[] sortedElements = null;

  /**
     Creates an object with no elements.
   */
  public ASN1GenericConstructed(int tag) {
    this(tag,128);
  }

  /**
     Creates an object with no elements.
   */
  public ASN1GenericConstructed(int tag, int tagClass) {
    this.tag = tag;
    this.tagClass = tagClass;
  }

  /**
     Creates an object consisting of the argument and has the
     specified tag.
   */
  public ASN1GenericConstructed(ASN1Object o, int tag) {
    this(o,tag,128);
  }

  /**
     Creates an object consisting of the argument and has the
     specified tag.
   */
  public ASN1GenericConstructed(ASN1Object o, int tag, int tagClass) {
    this(tag,tagClass);
    addElement(o);
  }

  /**
     Creates an object with the given elements and the
     given tag and tag class.  The elements are shared with
     the given Vector.
  */
  public ASN1GenericConstructed(Vector el, int tag) {
    this(el,tag,128);
  }

  /**
     Creates an object with the given elements and the
     given tag and tag class.  The elements are shared with
     the given Vector.
  */
  public ASN1GenericConstructed(Vector el, int tag, int tagClass) {
    this(tag,tagClass);
    // The Vector is shared, not copied. Changing it directly later does not update bodyLength or
    // the header.
    elements = el;
    bodyLength = 0;
    int size = elements.size();
    for (int i=0;i<size;i++) {
      bodyLength += ((ASN1Object)elements.elementAt(i)).length();
    }
  }

  /**
     Creates an ASN1GenericConstructed object by reading in bytes
     from the given InputStream.
  */
  public ASN1GenericConstructed(InputStream in) throws IOException {
    input(in);
  }

  /**
     Creates an ASN1GenericConstructed object by reading in bytes
     from the given byte array.
  */
  public ASN1GenericConstructed(byte[] encoded) throws IOException {
    input(new UnsyncByteArrayInputStream(encoded));
  }

  public ASN1Header getHeader() {
    if (header == null) {
      // Encoding method 1 marks the header as constructed.
      header = new ASN1Header(tag,tagClass,1,bodyLength);
    }
    return header;
  }

  private ASN1Object[] getSortedElements() {
	if (sortedElements==null) {
		// Sorting follows encodingType through ASN1Set.sortElements.
		sortedElements = ASN1Set.sortElements(elements,encodingType);
	}
	return sortedElements;
  }

  public int getTag() { return tag; }

  public int getTagClass() { return tagClass; }

  public Vector elements() { return elements; }

  public int size() { return elements.size(); }

  public ASN1Object elementAt(int n) {
    return (ASN1Object)elements.elementAt(n);
  }

  public ASN1Object firstElement() {
    return (ASN1Object)elements.firstElement();
  }

  public ASN1Object lastElement() {
    return (ASN1Object)elements.lastElement();
  }

  /**
     Adds another element to the collection.
  */
  public void addElement(ASN1Object o) {
    elements.addElement(o);
    // Keep the body length current, and drop the cached header and sorted order so both are
    // rebuilt.
    bodyLength += o.length();
    header = null;
    sortedElements = null;
  }


  public void setEncodingType(int encodingType) {
	// The cached sorted order is cleared here, so it is rebuilt under the new type.
	this.encodingType = encodingType;
	sortedElements = null;
  }
	
  public int getEncodingType() { return encodingType; }

  /**
     Returns an ASN1Sequence object consisting of the same elements.
     Changes to this object or the ASN1Sequence object will be
     reflected in both.
  */
  public ASN1Sequence toSequence() {
    return new ASN1Sequence(elements);
  }

  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("GENERIC CONSTRUCTED [");
    // Class values are the top two bits of the ID octet.
    switch (tagClass) {
    case 0  : s.append("UNIVERSAL"); break;
    case 128  : s.append("CONTEXT SPECIFIC"); break;
    case 64   : s.append("APPLICATION"); break;
    case 192   : s.append("PRIVATE"); break;
    default     : s.append(tagClass); break;
    }
    s.append(' ');
    s.append(tag);
    s.append("] ");
    s.append(Utils.toString(elements));
    return s.toString();
  }

  /**
     Parses data from a given InputStream in BER form.
  */
  public void input(InputStream in) throws IOException {
    ASN1Header h = new ASN1Header(in);
    if (h.getEncodingMethod() == 0)
      throw new ASN1FormatException("Constructed encoding expected.");
    ASN1ConstructedInputStream s = new ASN1ConstructedInputStream(in,h);
    tag = h.getTag();
    tagClass = h.getTagClass();
    elements = new Vector();
    bodyLength = 0;
    // Works for both definite and indefinite lengths. The loop stops at the end of the body or at
    // the end-of-contents marker.
    while (s.hasMoreData()) {
      ASN1Object o = ASN1Utils.inputASN1Object(s);
      elements.addElement(o);
      bodyLength += o.length();
    }
    s.terminate();
    header = null;
    sortedElements = null;
  }

  public int length() { return getHeader().totalLength(); }

  /**
     Outputs this ASN.1 object in BER form.
  */
  public void output(OutputStream out) throws IOException {
    getHeader().output(out);
	// encoding type 0 keeps the elements in insertion order
	if (encodingType == 0) {
    		int size = elements.size();
	    	for (int i=0;i<size;i++) {
    			((ASN1Object)elements.elementAt(i)).output(out);
		}
		return;
	}
	ASN1Object[] se = getSortedElements();
	for (int i =0;i< se.length;i++) {
		se[i].output(out);
	}
  }

  /**
     Outputs a constructed value with the given elements and the given
     tag.
  */
  public static void outputValue(OutputStream out, Vector elements, int tag) throws IOException {
    outputValue(out,elements,tag,128);
  }

  /**
     Outputs a constructed value with the given elements, the given
     tag, and the given tag class.
  */
  public static void outputValue(OutputStream out, Vector elements, int tag, int tagClass) throws IOException {
    int len = 0;
    int size = elements.size();
    for (int i=0;i<size;i++) {
      len += ((ASN1Object)elements.elementAt(i)).length();
    }
    // The ID octet combines the constructed bit (32), the class and the tag. Elements are written
    // in Vector order, never sorted.
    out.write(32 + tagClass + tag);
    ASN1Utils.outputLengthBytes(out,len);
    int size1 = elements.size();
    for (int i=0;i<size1;i++) {
      ((ASN1Object)elements.elementAt(i)).output(out);
    }
  }
}
