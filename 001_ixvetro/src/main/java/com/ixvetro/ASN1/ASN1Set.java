package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Represents the ASN.1 <code>SET</code> type. The elements are accessed
 * and stored as <code>ASN1Object</code>.
 *
 * <p>
 * <code>SET</code>s are usually assumed to be an unordered collection; however
 * detailed specifications (such as DER) can add ordering constraints to the
 * <code>SET</code>.
 * </p>
 *
 * <p>
 * DER ensures stability of the encoding of a set: each time a set is DER
 * encoded, the result is the same. For example, signatures on DER encoded
 * ASN.1 structures can be computed without ambiguities.
 * </p>
 */
public class ASN1Set implements ASN1TaggedObject, ASN1Constructed {

  /**
   * BER writes elements in insertion order. DER_SET sorts them by tag number, and DER_SET_OF sorts
   * them by their encoded bytes. New sets use DER_SET_OF.
   */
  public static final int BER = 0;
  public static final int DER_SET = 1;
  public static final int DER_SET_OF = 2;

  /**
   * The elements of the <code>SET</code>.
   */
  private Vector elements = new Vector();

  /**
   * Length of the body of the <code>SET</code>.
   */
  private int bodyLength = 0;

  /**
   * The ASN.1 header of this <code>SET</code>.
   */
  private ASN1Header header = null;

  /**
   * The way in which the set is encoded.
   */
  private int encodingType = DER_SET_OF;

  /**
   * The elements, sorted so output can proceed.
   */
  private ASN1Object[] sortedElements = null;

  /**
   * Create an empty <code>SET</code>.
   */
  public ASN1Set() {
    super();
  }

  /**
   * Create a <code>SET</code> with one element.
   */
  public ASN1Set(ASN1Object o) {
    super();
    addElement(o);
  }

  /**
   * Create a <code>SET</code> by specifying the elements it should contain.
   */
  public ASN1Set(Vector el) {
    super();
    // The given Vector itself becomes the element list, and bodyLength is the sum of each
    // element's total encoded length.
    elements = el;
    bodyLength = 0;
    int size = elements.size();
    for (int i = 0; i < size; i++) {
      ASN1Object o = (ASN1Object) elements.elementAt(i);
      bodyLength += o.length();
    }
  }

  /**
   * Create a <code>SET</code> by specifying the elements, with another
   * enumerator.
   */
  public ASN1Set(Enumeration e) {
    super();
    while (e.hasMoreElements()) {
      ASN1Object o = (ASN1Object) e.nextElement();
      addElement(o);
    }
  }

  /**
   * Create an <code>SET</code> by reading its contents from an
   * <code>InputStream</code>.
   */
  public ASN1Set(InputStream is) throws IOException {
    super();
    input(is);
  }

  /**
   * Returns the header of this <code>SET</code>.
   */
  public ASN1Header getHeader() {
    // The header is built on first use from bodyLength and is dropped whenever the element list
    // changes, so length() always matches the current elements.
    if (header == null) {
      // universal tag 17 (SET), constructed encoding
      header = new ASN1Header(17,
                              0,
                              1,
                              bodyLength);
    }
    return header;
  }

  private ASN1Object[] getSortedElements() {
    // The sorted array is reused until addElement, input or setEncodingType clears it.
    if (sortedElements == null) {
      sortedElements = sortElements(elements, encodingType);
    }
    return sortedElements;
  }

  /**
   * This is the live element list. Changes made through it do not reset the cached header or sort
   * order, so add elements with addElement.
   */
  public Vector elements() {
    return elements;
  }

  public int size() {
    return elements.size();
  }

  public ASN1Object elementAt(int n) {
    return (ASN1Object) elements.elementAt(n);
  }

  public ASN1Object firstElement() {
    return (ASN1Object) elements.firstElement();
  }

  public ASN1Object lastElement() {
    return (ASN1Object) elements.lastElement();
  }

  /**
   * Add an <code>ASN1Object</code> as an element in the
   * <code>SET</code>.
   */
  public void addElement(ASN1Object o) {
    elements.addElement(o);
    bodyLength += o.length();
    // Both caches depend on the element list and must be rebuilt on the next use.
    header = null;
    sortedElements = null;
  }

  public void setEncodingType(int encodingType) {
    this.encodingType = encodingType;
    sortedElements = null;
  }

  public int getEncodingType() {
    return encodingType;
  }

  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("SET {");
    int len = elements.size();
    for (int i=0;i<len;i++) {
      s.append(elements.elementAt(i).toString());
      if (i != elements.size() - 1) {
	s.append(", ");
      }
    }
    s.append("}");
    return s.toString();
  }

  /**
   * Read the contents of the <code>SET</code> from a stream.
   *
   * @param is the stream containing the <code>SET</code>.
   */
  public void input(InputStream is) throws IOException {
    ASN1SetInputStream s = new ASN1SetInputStream(is);
    elements = new Vector();
    bodyLength = 0;
    while (s.hasMoreData()) {
      ASN1Object o = ASN1Utils.inputASN1Object(s);
      elements.addElement(o);
      bodyLength += o.length();
    }
    s.terminate();
    header = null;
    sortedElements = null;
  }

  // documentation inherited from ASN1Object.
  public int length() {
    return getHeader().totalLength();
  }

  // documentation inherited from ASN1Object.
  public void output(OutputStream os) throws IOException {
    getHeader().output(os);
    // Only BER writes the stored order. The other types write the sorted array, which for
    // DER_SET_OF holds the cached encodings.
    if(encodingType == BER) {
      int size = elements.size();
      for (int i = 0; i < size; i++) {
        ((ASN1Object) elements.elementAt(i)).output(os);
      }
    } else {
      ASN1Object[] se = getSortedElements();
      int len = se.length;
      for (int i=0;i<len;i++) {
	se[i].output(os);
      }
    }
  }

  /**
   * Create a set ordered according to the DER rules, for the different
   * types of sorting.
   * The order depends on the encoding first. If the encoding type is
   * DER set of, the order is based on the DER encoding of the elements.
   * If the type is DER set, the order is based on the tag of the elements.
   */
  static ASN1Object[] sortElements(Vector elements, int encodingType) {
    ASN1Object[] data = new ASN1Object[elements.size()];
    int size = elements.size();
    for (int i = 0; i < size; i++) {
      if(encodingType == DER_SET_OF) {
	// Each encoding is computed once here and then reused in every comparison during the sort.
	data[i] = new CachedASN1Object((ASN1Object) elements.elementAt(i));
      } else {
	data[i] = (ASN1Object) elements.elementAt(i);
      }
    }
    if(encodingType != BER) {
      qsortElements(data, 0, data.length-1, encodingType);
    }
    return data;
  }

  /**
   * Sorting the data according to their encoding. Essentially a quicksort
   * algorithm.
   */
  private static void qsortElements(ASN1Object[] data, int l, int u, int encodingType) {
    // A range of zero or one element is already sorted.
    if(u-l < 1 || encodingType == BER) {
      return;
    }
    Random rnd = new Random();
    // Masking the sign bit keeps the remainder non-negative, so p falls in l..u; for example, l=2
    // and u=5 gives p in 2..5.
    int p = l + (rnd.nextInt() & 0x7FFFFFFF) % (u - l + 1);
    // With the pivot moved to data[l], the two scans stay within l..u and j ends below u, so both
    // recursive ranges are smaller than the current one.
    ASN1Object d = data[p];
    data[p] = data[l];
    data[l] = d;
    int i = l - 1, j = u + 1;
    for(;;) {
      while(compareElements(data[++i], d, encodingType) < 0);
      while(compareElements(data[--j], d, encodingType) > 0);
      if(i < j) {
	ASN1Object tmp = data[i];
	data[i] = data[j];
	data[j] = tmp;
      } else {
	qsortElements(data, l, j, encodingType);
	qsortElements(data, j + 1, u, encodingType);
	return;
      }
    }
  }
  /**
   * Compare the data to the pivot according to the encoding type.
   */
  private static int compareElements(ASN1Object d1, ASN1Object d2, int encodingType) {
    if(encodingType == DER_SET) {
      ASN1TaggedObject o1 = (ASN1TaggedObject) d1;
      ASN1TaggedObject o2 = (ASN1TaggedObject) d2;
      // Only tag numbers are compared; the tag class is ignored and equal tags compare as 0. Every
      // element must implement ASN1TaggedObject.
      return (o1.getHeader().getTag() - o2.getHeader().getTag());
    } else {
      byte[] e1 =((CachedASN1Object) d1).getEncoded();
      byte[] e2 = ((CachedASN1Object) d2).getEncoded();
      // Bytes are compared unsigned, so 0x80 sorts after 0x7F. When one encoding is a prefix of
      // the other, the shorter one comes first: {0x04,0x01} sorts before {0x04,0x01,0x00}.
      int l = Math.min(e1.length, e2.length);
      int i;
      for(i = 0; i < l; i++)
	if(e1[i] != e2[i])
	  break;
      if(i == l)
	return e1.length - e2.length;
      else
	return (e1[i] & 0xff) - (e2[i] & 0xff);
    }
  }
}
