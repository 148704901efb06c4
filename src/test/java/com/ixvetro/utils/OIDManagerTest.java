/*
 * Checks the shared OIDManager and child managers loaded from mapping text. An algorithm OID plus
 * a role key yields a Class through getMapping or a class name through getProperty, with null for
 * an unknown OID. A manager built over a parent answers from the parent for anything its own text
 * leaves out.
 */
package com.ixvetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.MD4;
import com.ixvetro.crypto.PBEAlgorithmIdentifier;
import com.ixvetro.crypto.PKCS12PBE;
import com.ixvetro.crypto.SHA;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class OIDManagerTest {

    @Test
    public void namesAndAlgorithmsResolve() {
        // A lower-case short name and an upper-case one both resolve, and the reverse lookup by
        // OID returns the display name.
        OIDManager om = OIDManager.getOIDManager();
        assertEquals(PKIX.id_at_commonName, om.getAttributeType("cn"));
        assertEquals(new ASN1ObjectID("2.5.4.10"), om.getAttributeType("O"));
        assertEquals("Email", om.getAttributeName(new ASN1ObjectID("1.2.840.113549.1.9.1")));
        assertEquals(SHA.class, om.getMapping(AlgID.sha_256.getOID(), "messageDigest"));
        assertEquals(MD4.class, om.getMapping(AlgID.md4.getOID(), "messageDigest"));
        // getProperty returns the stored class name as text rather than a loaded Class.
        assertEquals("com.ixvetro.crypto.DSAPublicKey", om.getProperty(AlgID.dsa.getOID(), "publicKey"));
        assertEquals(PKCS12PBE.class, om.getMapping(PBEAlgorithmIdentifier.pbeWithSHAAnd40BitRC4, "pbe"));
        assertNull(om.getMapping(new ASN1ObjectID("1.2.3.99"), "messageDigest"));
    }

    @Test
    public void mappingTextIsLoaded() throws Exception {
        String text = "# digests\n&1.2.3.4\nmessageDigest=com.ixvetro.crypto.MD5\n"
            + "other=com.ixvetro.crypto.SHA\n&1.2.3.5\n! second\nmessageDigest=com.ixvetro.crypto.MD2\n";
        OIDManager om = new OIDManager(OIDManager.getOIDManager());
        om.load(new ByteArrayInputStream(text.getBytes()));
        assertEquals("com.ixvetro.crypto.MD5", om.getMapping(new ASN1ObjectID("1.2.3.4"), "messageDigest").getName());
        assertEquals("com.ixvetro.crypto.SHA", om.getProperty(new ASN1ObjectID("1.2.3.4"), "other"));
        assertEquals("com.ixvetro.crypto.MD2", om.getProperty(new ASN1ObjectID("1.2.3.5"), "messageDigest"));
        om.setProperty(new ASN1ObjectID("1.2.3.5"), "other", "com.ixvetro.crypto.MD4");
        assertEquals("com.ixvetro.crypto.MD4", om.getProperties(new ASN1ObjectID("1.2.3.5")).getProperty("other"));
        // what the text does not name comes from the parent
        assertEquals(SHA.class, om.getMapping(AlgID.sha_1.getOID(), "messageDigest"));
    }

    @Test
    public void badMappingTextIsRefused() throws Exception {
        OIDManager om = new OIDManager();
        try {
            // A non-numeric arc in the section OID makes load throw IOException.
            om.load(new ByteArrayInputStream("&1.x.3\na=com.ixvetro.crypto.MD5\n".getBytes()));
            fail();
        } catch (IOException expected) {
        }
        try {
            // A well-formed section whose value names a class that cannot be found fails during
            // load itself, not at the first lookup.
            om.load(new ByteArrayInputStream("&1.2.3\na=no.such.Class\n".getBytes()));
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
