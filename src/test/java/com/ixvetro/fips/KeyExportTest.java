package com.ixvetro.fips;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.ECPrivateKey;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.KeyPairGenerator;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import org.junit.Test;

public class KeyExportTest {

    @Test
    public void privateKeyExportFollowsTheModuleSetting() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(AlgID.ecKey);
        gen.initialize(192, RandomBitsSource.getDefault());
        KeyPair pair = gen.generateKeyPair();
        ECPrivateKey key = (ECPrivateKey) pair.getPrivate();
        FIPS_140_2.setAllowKeyExport(false);
        try {
            try {
                key.getEncoded();
                fail();
            } catch (KeyExportException expected) {
            }
            try {
                Utils.toBytes(key);
                fail();
            } catch (KeyExportException expected) {
            }
            assertTrue(pair.getPublic().getEncoded().length > 0);
        } finally {
            FIPS_140_2.setAllowKeyExport(true);
        }
        assertTrue(key.getEncoded().length > 0);
        key.setAllowExport(false);
        try {
            key.getD();
            fail();
        } catch (KeyExportException expected) {
        }
    }
}
