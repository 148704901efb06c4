/*
 * Parses distinguished names from strings, reads their attributes, encodes them and reads them
 * again. The results are compared with names built attribute by attribute, including escaped,
 * quoted, hex-escaped and multi-valued values.
 */
package com.ixvetro.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixvetro.utils.Utils;

import org.junit.Test;

public class X500NameTest {

    @Test
    public void nameIsParsedEncodedAndCompared() throws Exception {
        X500Name name = new X500Name("CN=Ann Example, OU=Lab, O=Security, C=US");
        assertEquals("Ann Example", name.getCommonName());
        assertEquals("Lab", name.getOrgUnitName());
        assertEquals("Security", name.getOrganizationName());
        assertEquals("US", name.getCountryName());
        assertEquals(4, name.size());
        // The string form drops the spaces after commas.
        assertEquals("CN=Ann Example,OU=Lab,O=Security,C=US", name.toString());

        X500Name back = new X500Name(Utils.toStream(name));
        assertEquals(name, back);
        assertEquals(name.hashCode(), back.hashCode());
        assertEquals("Ann Example", back.getCommonName());

        X500Name built = new X500Name();
        built.setCountryName("US");
        built.setOrganizationName("Security");
        built.setOrgUnitName("Lab");
        built.setCommonName("Ann Example");
        // Setting the country first and the common name last encodes the same as the string that
        // lists CN first, so the string's order is the reverse of the encoded order; setAttr on
        // "C=NZ" likewise puts CN in front when printed.
        assertEquals(Utils.toHexString(Utils.toBytes(name)), Utils.toHexString(Utils.toBytes(built)));
        assertFalse(name.equals(new X500Name("CN=Bob Example, OU=Lab, O=Security, C=US")));

        X500Name late = new X500Name("C=NZ");
        late.setAttr("CN", "Late Name");
        assertEquals("CN=Late Name,C=NZ", late.toString());
    }

    @Test
    public void escapedAndQuotedValues() throws Exception {
        // A backslash-escaped comma and a comma inside quotes stay in the value, leaving three
        // attributes.
        X500Name name = new X500Name("CN=Doe\\, John, O=\"Acme, Inc.\", C=US");
        assertEquals("Doe, John", name.getCommonName());
        assertEquals("Acme, Inc.", name.getOrganizationName());
        assertEquals(3, name.size());
        assertEquals("Doe, John", new X500Name(Utils.toStream(name)).getCommonName());
        // Hex escapes give UTF-8 bytes, here c3 a9 for é.
        assertEquals("caf\u00e9", new X500Name("CN=caf\\C3\\A9").getCommonName());
        // An escaped quote is kept, and the plus sign adds O to the same component as CN.
        X500Name plus = new X500Name("CN=a\\\"b+O=c, C=US");
        assertEquals("a\"b", plus.getCommonName());
        assertEquals("c", plus.getOrganizationName());
    }
}
