/*
 * Holds one relative distinguished name as a Hashtable of attribute type/value pairs keyed by OID,
 * and converts it to and from a DER SET and a textual form. Binary input reads pairs from an
 * ASN1SetInputStream, and output builds an ASN1Set from the table, caching it in contents until a
 * mutator clears it. Text input splits the string on unquoted, unescaped '+' signs, then
 * parseAttribute resolves each type and decodes quotes, backslash escapes or a '#' hex-encoded
 * value. toString and toASCII write the pairs back with escapeValue. equals compares pairs
 * position by position in each table's enumeration order.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* Represents a RelativeDistinguishedName, defined in X.509.  Many
* Attributes may be stored to define a single RDN, although typically only
* one Attribute will be present.
*/
public class X500RDN implements ASN1Object {
    /**
     * Keyed by the attribute's ASN1ObjectID, so adding a second attribute of the same type
     * replaces the first rather than adding to it.
     */
    private Hashtable attrSet;
    /**
     * Lazily built encoding from toASN1Set; every method that changes attrSet resets it to null so
     * the next output or length rebuilds it.
     */
    private ASN1Set contents;

    public X500RDN() {
        attrSet = new Hashtable();
        contents = null;
    }

    /**
    * Create an X500RDN with a single Attribute of the supplied type
    * and value.
    */
    public X500RDN(ASN1ObjectID type, ASN1Object value) {
        this();
        attrSet.put(type, new AttributeTypeAndValue(type, value));
    }

    /**
    * Build an RDN containing one attribute, with a String value.
    */
    public X500RDN(ASN1ObjectID type, String value) {
        this();
        // Goes through the string overload so the ASN.1 string tag is chosen from the characters
        // of the value.
        addAttribute(type, value);
    }

    public X500RDN(InputStream is) throws IOException {
        this();
        input(is);
    }

    /**
    * Parses an RDN string.
    *
    * Attribute type/value pairs are separated by '+' signs that are neither
    *  quoted nor escaped with a backslash.
    * The type is an attribute name, a numeric OID or an OID with an "OID."
    *  prefix.
    * A value may be quoted, may contain backslash escapes, or may be given
    *  as '#' followed by the hex encoding of a BER-encoded value.
    * Whitespace around the type and the value is removed.
    */
    X500RDN(String s) {
        this();
        input(s);
    }

    public void addAttribute(ASN1ObjectID type, ASN1Object value) {
        contents = null;
        attrSet.put(type, new AttributeTypeAndValue(type, value));
    }

    public void addAttribute(ASN1ObjectID type, String value) {
        // Choose encoding for this based on checking the String:
        // PrintableString (19) if possible, IA5String (22) for other ASCII,
        // UTF8String (12) for anything beyond ASCII

        char[] c = value.toCharArray();
        // Worked cases: "Ab-1" stays 19; "a@b" becomes 22 because '@' is not printable; "café"
        // becomes 12 and the loop stops at 'é'. A non-ASCII character found after the tag has
        // dropped to 22 still raises it to 12.
        int stringType = 19;

        for (int i = 0, len = c.length; i < len; i++) {
            if ( c[i] > 127 ) {
                stringType = 12;
                break;
            } else if ( stringType != 22 && isASN1Printable(c[i]) == false )
                stringType = 22;
        }

        addAttribute(type, new ASN1String(value, stringType));
    }

    private void addAttribute(AttributeTypeAndValue tv) {
        contents = null;
        attrSet.put(tv.getType(), tv);
    }

    public Enumeration types() {
        // Keys come in Hashtable order, which is not insertion order.
        return attrSet.keys();
    }

    public ASN1Object getValue(ASN1ObjectID type) {
        AttributeTypeAndValue tv = (AttributeTypeAndValue)attrSet.get(type);

        // Returns null when no attribute of that type is present.
        return (tv != null ? tv.getValue() : null);
    }

    public int hashCode() {
        // The hash covers only the attribute types, so values that equals treats as matching
        // cannot change it.
        int h = 0;
        Enumeration keys = attrSet.keys();
        while (keys.hasMoreElements()) h += keys.nextElement().hashCode();
        return h;
    }

    static private String fixWhitespace( String s ) {
        // Trims, then collapses each inner whitespace run to one space; "  a \t b " trims to "a \t
        // b", the space after 'a' is kept as ' ', the tab and the next space are skipped, giving
        // "a b".
        String t = s.trim();
        if ( t.length() == 0 ) return t;
        StringBuffer buf = new StringBuffer();
        buf.append(t.charAt(0));
        for ( int i = 1, len = t.length(); i < len; i++ ) {
            char c = t.charAt(i);
            if ( Character.isWhitespace(c) ) {
                if (  Character.isWhitespace( t.charAt(i-1) ) )
                /* continue */ ;
                else buf.append( ' ' );
            } else buf.append( c );
        }
        return buf.toString();
    }

    // NOTE: this whitespace matching is very iffy
    public boolean equals(Object o) {
        if (this == o) return true;
        else if (o == null || getClass() != o.getClass()) return false;
        X500RDN x = (X500RDN) o;

        // Differing counts fail fast; after that each position in the two enumerations must hold
        // matching pairs, or false is returned.
        if (attrSet.size() != x.attrSet.size()) return false;

        Enumeration elems = attrSet.elements();
        Enumeration others = x.attrSet.elements();
        while (elems.hasMoreElements() && others.hasMoreElements()) {
            AttributeTypeAndValue tv1 = (AttributeTypeAndValue)elems.nextElement();
            AttributeTypeAndValue tv2 = (AttributeTypeAndValue)others.nextElement();
            if (tv1.getType().equals(tv2.getType()) == false) return false;

            // Values of different runtime classes never match, even if their encodings would.
            if (tv1.getValue().getClass() != tv2.getValue().getClass()) return false;

            /**
            * Check for String IFF both are printable. Printables need to
            * ignore interior whitespace; other ASN.1 strings don't.
            */
            if (tv1.getValue() instanceof ASN1String) {
                ASN1String str1 = (ASN1String)tv1.getValue();
                ASN1String str2 = (ASN1String)tv2.getValue();
                // Only when both strings carry the PrintableString tag (19) are they compared
                // case-insensitively after fixWhitespace, so "Foo  Bar" equals "foo bar"; any
                // other tag pairing needs exact text.
                if (str1.getTag() == 19 &&
                        str2.getTag() == 19) {
                    if ( fixWhitespace(str1.getValue()).equalsIgnoreCase(
                                fixWhitespace(str2.getValue())) == false )
                        return false;
                } else
                    if (str1.getValue().equals(str2.getValue()) == false) return false;
            } else if (Utils.areEqual(Utils.toBytes(tv1.getValue()),
                        Utils.toBytes(tv2.getValue())) == false) return false;

        }
        return true;
    }

    public String toString() {
        return toString(false);
    }

    private String toString(boolean escapeUnicode) {
        StringBuffer sb = new StringBuffer();
        Enumeration elems = attrSet.elements();
        while (elems.hasMoreElements()) {
            AttributeTypeAndValue tv = (AttributeTypeAndValue)elems.nextElement();

            // Uses the name registered with OIDManager when there is one, otherwise the OID's
            // compact form.
            String name = getTypeName(tv.getType());
            sb.append(name != null ? name : tv.getType().toStringCompact());
            sb.append('=');

            ASN1Object value = tv.getValue();
            if (value instanceof ASN1String) {
                sb.append(escapeValue(((ASN1String)value).getValue(),
                            escapeUnicode));
            } else {
                // Non-string values are written as '#' plus the hex of their encoding, the form
                // parseAttribute decodes back into an object.
                sb.append('#');
                sb.append(Utils.toHexString(Utils.toBytes(value)));
            }

            sb.append('+');
        }
        // Each pair is followed by '+', so the last one is removed here; an empty RDN yields "".
        if (sb.length() > 0) sb.setLength(sb.length() - 1);

        return sb.toString();
    }

    public String toASCII() {
        // Same output as toString except that non-ASCII characters become \XX escapes of their
        // UTF-8 bytes.
        return toString(true);
    }

    static String escapeValue(String s, boolean escapeUnicode) {
        StringBuffer out = new StringBuffer(s.length());

        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            // Unicode stuff ONLY happens if we're in escapeUnicode mode:
            // a run of non-ASCII characters becomes a sequence of \XX
            // escapes of its UTF-8 bytes.

            if (escapeUnicode && c >= 0x80) {
                // Gathers the whole run of characters at or above 0x80 and encodes it in one
                // piece, so a character made of two chars is converted as a unit; "é" becomes two
                // escapes, one per UTF-8 byte.
                StringBuffer run = new StringBuffer();
                while (true) {
                    run.append(c);
                    // Stops on the last non-ASCII character, leaving i there so the outer loop's
                    // increment moves past the run.
                    if (i + 1 == s.length() || s.charAt(i + 1) < 0x80) break;
                    i++;
                    c = s.charAt(i);
                }
                String hex = Utils.toHexString(Utils.toUTF8(run.toString()));
                for (int j = 0, size = hex.length(); j < size; j += 2) {
                    out.append('\\');
                    out.append(hex.charAt(j));
                    out.append(hex.charAt(j + 1));
                }
            }
            // Control characters and leading/trailing spaces are written
            // as hex escapes.
            else if (c < ' ' || c == 127 ||
                    (i == 0 && c == ' ') ||
                    (i == s.length() - 1 && c == ' ')) {
                // Tab (9) gives "9", padded to "\09"; a leading or trailing space gives "\20"; DEL
                // gives "\7f".
                String hex = Integer.toString(c, 16);
                out.append('\\');
                if (c < 16) out.append('0');
                out.append(hex);
            } else {
                // Special characters and a leading '#' are prefixed with a backslash so the parser
                // neither splits on them nor takes the value as hex.
                if (c == ',' || c == '+' || c == '"' ||
                        c == '\\' || c == '<' || c == '>' || c == ';' ||
                        (i == 0 && c == '#'))
                    out.append('\\');
                out.append(c);
            }
        }

        return out.toString();
    }

    // Removes backslash escapes: each escaped character is kept as is.
    static String unescapeValue(String s) {
        StringBuffer out = new StringBuffer(s.length());

        for (int i = 0, len = s.length(); i < len; i++) {
            // A backslash as the final character has nothing to escape and is kept as is.
            if (s.charAt(i) == '\\' && i < s.length() - 1) {
                i++;
                out.append(s.charAt(i));
            } else out.append(s.charAt(i));
        }

        return out.toString();
    }

    static ASN1ObjectID getTypeID(String name) {
        // May return null for an unknown name; parseAttribute turns that into an
        // InvalidFormatException.
        return OIDManager.getOIDManager().getAttributeType(name);
    }

    static private String getTypeName(ASN1ObjectID oid) {
        return OIDManager.getOIDManager().getAttributeName(oid);
    }

    static private boolean isAlpha(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    static private boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    static private boolean isHexChar(char c) {
        return isDigit(c) || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    static private boolean isSpecial(char c) {
        return (c == ',' || c == '+' || c == '"' || c == '<' ||
                c == '>' || c == ';'  || c =='\\');
    }

    static boolean isWhitespace(char c) {
        // Only space, tab, CR and LF count here, a narrower set than the Character.isWhitespace
        // used by fixWhitespace.
        return (c == 0x20 || c == 0x09 || c == 0x0D || c == 0x0A);
    }

    /** returns true iff the character is valid in an ASN.1 PrintableString. **/
    static boolean isASN1Printable(char c) {
        return isAlpha(c) || isDigit(c) || c == ' ' || c == '\'' || c == '(' ||
            c == ')' || c == '+' || c == ',' || c == '-' || c == '.' ||
            c == '/' || c == ':' || c == '=' || c == '?';
    }

    public void input(InputStream is) throws IOException {
        // Both fields are replaced, so earlier attributes are discarded; within the stream a
        // repeated type keeps its last value.
        contents = null;
        attrSet = new Hashtable();

        ASN1SetInputStream setIS = new ASN1SetInputStream(is);

        while (setIS.hasMoreData()) {
            AttributeTypeAndValue tv = new AttributeTypeAndValue(setIS);
            if (tv != null) attrSet.put(tv.getType(), tv);
        }
        // Called after the loop so the set stream can finish its end-of-set handling.
        setIS.terminate();
    }

    public void output(OutputStream os) throws IOException {
        toASN1Set().output(os);
    }

    public int length() {
        // Builds and caches the set, so length followed by output encodes from the same object.
        return toASN1Set().length();
    }

    private ASN1Set toASN1Set() {
        if (contents == null) {
            ASN1Set s = new ASN1Set();
            Enumeration elems = attrSet.elements();
            while (elems.hasMoreElements()) {
                // Elements are added in attrSet's enumeration order.
                s.addElement((AttributeTypeAndValue)elems.nextElement());
            }
            contents = s;
        }
        return contents;
    }

    private void input(String s) {
        contents = null;
        attrSet = new Hashtable();

        StringBuffer current = new StringBuffer();
        // quoting flips on each unescaped '"'; escaped is true only right after an unpaired
        // backslash, so "\\\\" leaves it false.
        boolean quoting = false, foundAttr = false, escaped = false;
        for (int i = 0; i < s.length();) {

            char c = s.charAt(i);
            // The separating '+' is not appended; "CN=a+OU=b" yields parseAttribute("CN=a") then
            // parseAttribute("OU=b").
            if (c == '+' && quoting == false && i > 0 && s.charAt(i - 1) != '\\') {
                foundAttr = true;
            } else if (c == '"' && escaped == false) {
                quoting = !quoting;
                // Quote characters stay in the text so parseAttribute can detect and strip them.
                current.append(c);
            } else {
                current.append(c);
            }
            escaped = (c == '\\' && escaped == false);
            i++;

            // The end of the string flushes the final attribute, and quoting is reset for the next
            // one.
            if (foundAttr || i == s.length()) {
                parseAttribute(current.toString());
                current = new StringBuffer();
                quoting = false;
                foundAttr = false;
            }
        }
    }

    private void parseAttribute(String s) {
        int i = 0;

        // LHS
        i = s.indexOf("=");
        // Splits on the first '=', so later '=' signs stay in the value.
        if (i == -1) throw new InvalidFormatException("'=' missing in attribute");

        // Trim leading whitespace
        int typeStart;
        for (typeStart = 0; typeStart < i && isWhitespace(s.charAt(typeStart)); typeStart++)
        /* continue */ ;
        // An empty or all-whitespace type is rejected before any OID lookup.
        if (typeStart == i) throw new InvalidFormatException("Attribute type missing");

        // Trim trailing whitespace
        int typeEnd;
        for (typeEnd = i - 1; typeEnd >= 0 & isWhitespace(s.charAt(typeEnd)); typeEnd--)
        /* continue */ ;
        String typeStr = s.substring(typeStart, typeEnd + 1);

        ASN1ObjectID type;
        // A leading digit means a dotted numeric OID; otherwise an "OID." prefix in any case is
        // stripped, and anything else is looked up by name.
        if (isDigit(typeStr.charAt(0))) {
            // numeric OID
            type = new ASN1ObjectID(typeStr);
        } else {
            // "oid." prefix
            if (typeStr.toUpperCase().startsWith("OID.")) {
                type = new ASN1ObjectID(typeStr.substring(4));
            }

            // "identifier string"
            else {
                type = getTypeID(typeStr);
            }
        }

        if (type == null) throw new InvalidFormatException("Malformed attribute type");

        // RHS
        int valueEnd = 0;
        for (i = i + 1; i < s.length() && isWhitespace(s.charAt(i)); i++)
        /* remove leading whitespace */ ;
        // This loop stops at the '=' at the latest, so it cannot pass the separator when the value
        // is all whitespace.
        for (valueEnd = s.length() - 1; isWhitespace(s.charAt(valueEnd)); valueEnd--)
        /* remove trailing whitespace */ ;
        String value;
        if (valueEnd >= i) {
            value = s.substring(i, valueEnd + 1);
        } else {
            value = "";
        }

        // '#' followed by at least one character is hex of an encoded object, which is added as is
        // and skips the string handling below; a lone "#" stays literal text.
        if (value.startsWith("#") && value.length() > 1) try {
                addAttribute(type, ASN1Utils.inputASN1Object(
                                Utils.fromHexString(value.substring(1))));
                return;
            } catch (IOException ex) {
                throw new InvalidFormatException("Malformed attribute value string");
            } catch (NumberFormatException ex) {
                throw new InvalidFormatException("Malformed attribute value string");
            }

        if (value.startsWith("\"")) {
            // A lone '"' or a missing closing quote is rejected; otherwise both quotes are
            // removed, and escapes inside are still decoded below.
            if (value.length() == 1 || value.endsWith("\"") == false) {
                throw new InvalidFormatException("Missing final '\"'");
            }
            value = value.substring(1, value.length() - 1);
        }

        // Compress value by parsing any escapes it includes

        StringBuffer out = new StringBuffer(value.length());

        // Runs of \XX escapes (XX = hex value) are decoded as UTF-8 bytes;
        // otherwise a backslash may only escape a special character,
        // a backslash or a quote.

        i = 0;
        for (int len = value.length(); i < len; i++) {
            char c = value.charAt(i);

            if (c == '\\') try {
                    // A backslash followed by a hex digit starts a run of \XX bytes decoded
                    // together as UTF-8, so "\C3\A9" gives 'é'.
                    if (isHexChar(value.charAt(i + 1))) {
                        UnsyncByteArrayOutputStream bytes = new UnsyncByteArrayOutputStream();
                        do {
                            // Reads the two characters after the backslash; if the second is not
                            // hex, parseInt throws and the value is rejected.
                            bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                            i = i + 2;
                            // i now sits on the second hex digit; the run continues only while the
                            // next characters are a backslash and a hex digit.
                            if (i < value.length() - 1 && value.charAt(i + 1) == '\\'
                                    && isHexChar(value.charAt(i + 2)))
                                i++;
                            else break;
                        } while (true);
                        out.append(Utils.fromUTF8(bytes.toByteArray()));
                    } else {
                        i++;
                        c = value.charAt(i);
                        // Any other escaped character must be special, a backslash or a quote, or
                        // the value is rejected.
                        if (isSpecial(c) || c == '\\' || c == '"')
                            out.append(c);
                        else throw new IllegalArgumentException("Malformed attribute value string");
                    }
                } catch (IndexOutOfBoundsException ex) {
                    // Raised when a backslash ends the value or a \X escape lacks its second
                    // digit.
                    throw new IllegalArgumentException("Malformed attribute value string");
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Malformed attribute value string");
                } catch (IOException ex) {
                    throw new RuntimeException(ex.toString());
                }

            else out.append(c);
        }
        // The decoded text goes through addAttribute(type, String), which chooses its ASN.1 string
        // tag.
        addAttribute(type, out.toString());
    }
}
