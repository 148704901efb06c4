/*
 * Holds a distinguished name as an ordered list of relative distinguished names, along with one
 * field each for country, state, locality, organization, unit and email, plus the inherited name
 * for the common name. Components can be added one at a time, parsed from DER, or parsed from a
 * comma-separated string. Each added component copies its string values into the matching fields.
 * Field setters instead drop the list, and getComponents rebuilds it from the fields in a fixed
 * order. The DER encoding, the string form and the hash are cached, and every change clears them.
 * Externalization stores the DER bytes.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.utils.ArrayVector;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
*  An X.500 distinguished name.
*/

public class X500Name extends Entity implements ASN1Object, Externalizable {

    /**
     * Ordered components. It is null only after a setter has run, until getComponents rebuilds it.
     */
    private Vector rdnSequence = new Vector();
    private String countryName = null;
    private String stateName = null;
    private String localityName = null;
    private String organizationName = null;
    private String orgUnitName = null;
    /**
     * These fields hold the last value seen for each type. When the list is rebuilt from them,
     * only these types, plus the common name, survive.
     */
    private String email = null;

    private ASN1Sequence contents;
    private String stringContents;

    /**
     * -1 marks the hash as not yet computed. It is cleared together with the other caches.
     */
    private int hash = -1;


    /**
    *  No-arg public constructor for externalizing X500Name objects.
    */
    public X500Name() {}


    /**
    *  Constructs an X500Name whose contents
    *  match those in the <code>String</code>
    *  <code>str</code>.
    */
    public X500Name(String str) {
        input(str);
    }

    /**
    *  Constructs an X500Name whose contents
    *  are input from the <code>InputStream</code>.
    */
    public X500Name(InputStream is) throws IOException {
        this.input(is);
    }


    X500Name(ASN1Sequence s) throws IOException {
        this.input(s);
    }

    
    /**
    *  Add a component to the <code>X500Name</code> after the last
    *  current component.  Components are X.500 Relative
    *  Distinguished Names, each a set of one or more
    *  attribute/value pairs.
    *
    *  @param rdn a component (an X.500 relative distinguished name) to 
    *         add to this X500Name
    */
    public void addComponent(X500RDN rdn) {
        // getComponents rebuilds the list first if a setter cleared it, so the new component goes
        // after the rebuilt ones.
        getComponents().addElement(rdn);
        ASN1ObjectID type;
        ASN1String value;

        Enumeration e = rdn.types();
        while (e.hasMoreElements()) {
            type = (ASN1ObjectID)e.nextElement();
            ASN1Object o = rdn.getValue(type);

            // Values that are not strings stay in the list but update no field.
            if (!(o instanceof ASN1String)) {
                continue;
            }
            value = (ASN1String)o;

            if (type.equals(PKIX.id_at_commonName)) {
                setName(value.getValue());
            } else if (type.equals(PKIX.id_at_countryName)) {
                countryName = value.getValue();
            } else if (type.equals(PKIX.id_at_localityName)) {
                localityName = value.getValue();
            } else if (type.equals(PKIX.id_at_stateOrProvinceName)) {
                stateName = value.getValue();
            } else if (type.equals(PKIX.id_at_organizationName)) {
                organizationName = value.getValue();
            } else if (type.equals(PKIX.id_at_organizationalUnitName)) {
                orgUnitName = value.getValue();
            } else if (type.equals(PKIX.emailAddress)) {
                email = value.getValue();
            }

        }

        // The cached encoding, string and hash no longer match the components.
        stringContents = null;
        contents = null;
        hash = -1;
    }
    

    public void addComponent(ASN1ObjectID type, ASN1String value) {
        addComponent(new X500RDN(type, value));
    }
   

    public void addComponent(ASN1ObjectID type, String value) {
        addComponent(new X500RDN(type, value));
    }
    
    
    public void addComponent(String name, String value) {
        // The short name is turned into a type by X500RDN.getTypeID.
        addComponent(X500RDN.getTypeID(name), value);
    }


    public ASN1Object getAttributeValue(String name) {
        return getAttributeValue(X500RDN.getTypeID(name));
    }

    public ASN1Object getAttributeValue(ASN1ObjectID type) {
        X500RDN rdn = getAttribute(type);
        return (rdn != null) ? rdn.getValue(type) : null;
    }

    public X500RDN getAttribute(String name) {
        ASN1ObjectID type = X500RDN.getTypeID(name);
        // An unknown attribute name gives null instead of a search.
        return (type != null) ? getAttribute(type) : null;
    }

    /**
    *  Return an X500RDN (relative distinguished name) with the given
    *  attribute type for which it contains a value, or null if no
    *  RDN qualifies.
    *  @param   type  Attribute type for which to search.
    *
    */
    public X500RDN getAttribute(ASN1ObjectID type) {
        // The search goes in component order, so with two OU components this returns the first,
        // while getOrgUnitName returns the value added last.
        for (Enumeration e = components(); e.hasMoreElements(); ) {
            X500RDN rdn = (X500RDN)e.nextElement();
            if (rdn != null && rdn.getValue(type) != null) {
                return rdn;
            }
        }
        return null;
    }

    
    /**
    *  Input the <code>X500Name</code>'s contents from the
    *  <code>InputStream</code> specified.
    *
    *  @param is the <code>InputStream</code> from which to
    *         read the <code>X500Name</code>'s contents
    */
    public void input(InputStream is) throws IOException {

        // Clearing first makes input replace the name rather than extend it.
        reset();
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        // Each RDN read is passed through addComponent, so the fields are filled as they would be
        // for added components.
        while (sis.hasMoreData()) {
            addComponent(new X500RDN(sis));
        }
        sis.terminate();
    }
    

    void input(ASN1Sequence s) throws IOException {
        // The sequence is turned into a stream and parsed by the stream overload, so both paths
        // fill the fields the same way.
        input(Utils.toStream(s));
    }

    /**
    *  Input the <code>X500Name</code>'s contents from the <code>String</code>
    *  passed in, e.g. "C=US,O=Example Company,CN=user@example.example".
    *  <ul>
    *  <li>Components are separated by ',' or ';' outside of quotes.
    *  <li>A '\' escapes the character that follows it.
    *  <li>Each component is parsed by <code>X500RDN</code>; the
    *      components are added in reverse order.
    *  <li>A string of only whitespace gives an empty name.
    *  </ul>
    *
    *  @param s <code>String</code> from which to read
    *           <code>X500Name</code> contents
    */
    public void input(String s) throws InvalidFormatException {

        reset();

        // An empty string also leaves this true, which gives an empty name.
        boolean allWhitespace = true;

        int size = s.length();
        for (int j = 0; j < size; j++) {
            if (!X500RDN.isWhitespace(s.charAt(j))) {
                allWhitespace = false;
                break;
            }
        }

        if (allWhitespace) {
            return;
        }

        StringBuffer r = new StringBuffer();
        boolean quoting = false;
        boolean foundRDN = false;
        int i = 0;
        char c;
        ArrayVector comps = new ArrayVector();

        while (i < s.length()) {
            try {
                // Quotes switch the quoting state but stay in the component text, so X500RDN sees
                // them.
                if ((c = s.charAt(i)) == '"') {
                    quoting = !quoting;
                    r.append(c);
                } else if (c == ',' || c == ';') {
                    if (quoting) {
                        r.append(c);
                    } else {
                        // The separator is not copied; it only ends the current component.
                        foundRDN = true;
                    }
                } else if (c == '\\') {
                    // The backslash and the character after it are both kept. A backslash at the
                    // very end makes charAt throw, which becomes InvalidFormatException.
                    r.append(c);
                    i++;
                    r.append(c = s.charAt(i));
                } else {
                    r.append(c);
                }

                i++;
                // A component ends at an unquoted separator or at the end of the string. Quoting
                // is reset, so an unclosed quote never carries into the next component.
                if (foundRDN || i == s.length()) {
                    comps.addElement(new X500RDN(r.toString()));

                    r = new StringBuffer();
                    quoting = false;
                    foundRDN = false;
                }

            } catch (IndexOutOfBoundsException e) {
                throw new InvalidFormatException("Malformed DN string");
            }
        }

        // For example, "CN=a,O=b" gives the parsed list [CN=a, O=b], which is added as O=b and
        // then CN=a.
        X500RDN[] arrayComps = new X500RDN[comps.size()];
        comps.getElements(arrayComps);
        
        // put components in reversed order
        for (int k = arrayComps.length - 1; k >= 0; k--) {
            addComponent(arrayComps[k]);
        }
    }
    
    /**
     * getComponents makes sure there is a list to empty, even after a setter has cleared it.
     */
    private void reset() {
        getComponents().removeAllElements();
        countryName = null;
        stateName = null;
        localityName = null;
        organizationName = null;
        orgUnitName = null;
        email = null;

        stringContents = null;
        contents = null;
        hash = -1;
    }


    /**
    *  Output the <code>X500Name</code>'s contents to the
    *  <code>OutputStream</code> specified.
    *
    *  @param os <code>OutputStream</code> to which to write 
    *            the <code>X500Name</code>'s contents
    */
    public void output(OutputStream os) throws IOException {
        outputASN1().output(os);
    }


    /**
    *  Returns the length of this <code>X500Name</code> if it
    *  were written out using the <code>output(OutputStream)</code> method.
    *
    *  @return length of the <code>X500Name</code> if written out
    */
    public int length() {
        return outputASN1().length();
    }
    

    ASN1Sequence outputASN1() {
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            // size() goes through getComponents, which ensures rdnSequence is non-null before
            // elementAt reads it directly.
            int size = size();
            for (int i = 0; i < size; i++) {
                s.addElement((X500RDN)rdnSequence.elementAt(i));
            }
            contents = s;
        }
        return contents;
    }

    
    /**
    *  Return the contents of the <code>X500Name</code> as a
    *  <code>String</code> for diagnostic purposes.
    *  @return  the contents of this <code>X500Name</code> as human
    *           readable <code>String</code>.
    */
    public String toString() {
        if (stringContents == null) {
            StringBuffer s = new StringBuffer();
            // Going from the last component back to the first inverts the parse order: components
            // O=b then CN=a print as "CN=a,O=b". An empty name gives an empty string.
            for (int i = size()-1; i >= 0; i--) {
                X500RDN rdn = componentAt(i);
                s.append(rdn.toString());
                s.append(',');
            }
            if (s.length() > 0) {
                s.setLength(s.length() - 1);
            }
            stringContents = s.toString();
        }
        return stringContents;
    }


    /**
     * The rebuilt order is C, ST, L, O, OU, CN, email, each added only when it is non-null.
     */
    public Vector getComponents() {
        // rebuilt from the attribute fields after a setter has cleared it
        if (rdnSequence == null) {
            rdnSequence = new Vector();
            if (countryName != null) {
                rdnSequence.addElement(
                    new X500RDN(PKIX.id_at_countryName, countryName));
            }
            if (stateName != null) {
                rdnSequence.addElement(
                    new X500RDN(PKIX.id_at_stateOrProvinceName, stateName));
            }
            if (localityName != null) {
                rdnSequence.addElement(
                    new X500RDN(PKIX.id_at_localityName, localityName));
            }
            if (organizationName != null) {
                rdnSequence.addElement(
                    new X500RDN(PKIX.id_at_organizationName, organizationName));
            }
            if (orgUnitName != null) {
                rdnSequence.addElement(
                    new X500RDN(PKIX.id_at_organizationalUnitName, orgUnitName));
            }
            if (getName() != null) {
                rdnSequence.addElement(
                    new X500RDN(PKIX.id_at_commonName, getName()));
            }
            if (email != null) {
                rdnSequence.addElement(
                    new X500RDN(PKIX.emailAddress, email));
            }
        }
        return rdnSequence;
    }


    public Enumeration components() {
        return getComponents().elements();
    }

    public int size() {
        return getComponents().size();
    }

    public X500RDN componentAt(int i) {
        return (X500RDN)getComponents().elementAt(i);
    }

    private void clearNewAPI() {
        // Nulling the list makes the next getComponents rebuild it from the fields, and the caches
        // are cleared with it.
        rdnSequence = null;
        contents = null;
        stringContents = null;
        hash = -1;
    }

    public String getCountryName() {
        return countryName;
    }
    public void setCountryName(String s) {
        countryName = s;
        clearNewAPI();
    }

    public String getStateName() {
        return stateName;
    }
    public void setStateName(String s) {
        stateName = s;
        clearNewAPI();
    }

    public String getLocalityName() {
        return localityName;
    }
    public void setLocalityName(String s) {
        localityName = s;
        clearNewAPI();
    }

    public String getOrganizationName() {
        return organizationName;
    }
    public void setOrganizationName(String s) {
        organizationName = s;
        clearNewAPI();
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }
    public void setOrgUnitName(String s) {
        orgUnitName = s;
        clearNewAPI();
    }

    public String getCommonName() {
        return getName();
    }
    public void setCommonName(String s) {
        setName(s);
        clearNewAPI();
    }

    
    public String getEmail() {
        return email;
    }
    public void setEmail(String s) {
        email = s;
        clearNewAPI();
    }
    

    /**
     * Names are matched without regard to case. Each one goes to its setter, so the list is
     * rebuilt in the fixed order.
     */
    public void setAttr(String name, String value) {
        if (name.equalsIgnoreCase("C")) {
            setCountryName(value);
        } else if (name.equalsIgnoreCase("ST")) {
            setStateName(value);
        } else if (name.equalsIgnoreCase("L")) {
            setLocalityName(value);
        } else if (name.equalsIgnoreCase("O")) {
            setOrganizationName(value);
        } else if (name.equalsIgnoreCase("OU")) {
            setOrgUnitName(value);
        } else if (name.equalsIgnoreCase("CN")) {
            setCommonName(value);
        } else if (name.equalsIgnoreCase("Email")) {
            setEmail(value);
        } else {
            throw new IllegalArgumentException(
                "Attribute '" + name + "' cannot be set "
              + "using setAttr(String, String)"
              + ", only {C, ST, L, O, OU, CN, EMAIL} are allowed.");
        }
    }

    public void forgetOriginalFormat() {
    }

    
    /**
     * Names are equal only when they are the same class and have the same number of components,
     * pairwise equal in order. The same values in a different order are not equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        
        X500Name x = (X500Name) o;
        if (x.size() != size()) {
            return false;
        }
        
        int size = size();
        for (int i = 0; i < size; i++) {
            if (!componentAt(i).equals(x.componentAt(i))) {
                return false;
            }
        }
        
        return true;
    }

    public int hashCode() {
        // The hash comes from the cached string form and is kept until a change clears it.
        if (hash == -1) {
            hash = toString().hashCode();
        }
        return hash;
    }


    public void writeExternal(ObjectOutput os) throws IOException {
        // Only the DER bytes are written, as one byte-array object.
        os.writeObject(outputASN1().getEncoded());
    }


    public void readExternal(ObjectInput is)
    throws IOException, ClassNotFoundException {
        // The byte array is parsed again through input, which rebuilds the list and fields from
        // the encoding.
        byte[] data = (byte[])is.readObject();
        input(new UnsyncByteArrayInputStream(data));
    }

}
