package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.Utils;

/**
 * A DES Key
 */

final class DESKey extends SymmetricKey {

    
    public DESKey(byte [] keyMaterial, AlgorithmIdentifier algID) {
        super(keyMaterial, algID);
        ASN1ObjectID oid = algID.getOID();
        if (oid.equals(AlgID.DES_EDE3_CBC.getOID()) 
            || (oid.equals(AlgID.DES_EDE3_ECB.getOID()))
            ) {
            numSubKeys = keyMaterial.length/8;
        } else 
            numSubKeys = 1;
    }

    /**
     * Returns true if the key bytes are weak.
     * A weak key is a key in which the columns
     * in the KS matrix consists of only one value.
     */
    public boolean isWeak() {
        int len = weakKeys.length;
        for (int i=0; i<len; i++) 
            for (int j=0; j<numSubKeys; j++)
                if (Utils.areEqual(weakKeys[i], 0, 
                            keyBytes, j*8, 8)) 
                    return true;
        return false;
    }

    /**
     * Returns true if the key bytes are semi-weak keys.
     * In semi-weak keys, there are only two distinct
     * possible values in a given column of the KS
     * array.
     */
    public boolean isSemiWeak() {
        int len = semiWeakKeys.length;
        for (int i=0; i<len; i++) 
            for (int j=0; j<numSubKeys; j++)
                if (Utils.areEqual(semiWeakKeys[i], 0, 
                            keyBytes, j*8, 8)) 
                    return true;
        return false;
    }

    /**
     * Returns true if the key bytes is possibly
     * weak.
     */

    public boolean isPossiblyWeak() {
        int len = possiblyWeakKeys.length;
        for (int i=0; i<len; i++) 
            for (int j=0; j<numSubKeys; j++)
                if (Utils.areEqual(possiblyWeakKeys[i], 0, 
                            keyBytes, j*8, 8)) 
                    return true;
        return false;
    }


    /**
     * Check if all bytes have correct parity.
     * @param parity Checks for odd (1) or 
     *   even (0) parity.
     */

    public boolean checkParity(int parity) {
        if ((parity != 1) && (parity != 0))
            throw new IllegalArgumentException("Invalid parity argument");
        int len = keyBytes.length;
        for (int i=0; i<len; i++) {
            int v = keyBytes[i];
            v = (v >> 7) ^ (v >> 6) ^ (v >> 5) ^ 
               (v >> 4) ^ (v >> 3) ^ (v >> 2) ^ (v >> 1) ^ v;
            if ((v & 0x01) != parity) 
                return false;
        }
        return true;
    }


    /**
     * Sets parity for all the bytes of the key.
     * Does not check whether the result is a
     * weak key or not.
     * @param parity Sets odd (1) or
     *   even (0) parity.
     */

    public void setParity(int parity) {
        if ((parity != 1) && (parity != 0))
            throw new IllegalArgumentException("Invalid parity argument");
        int len = keyBytes.length;
        for (int i=0; i<len; i++) {
            int v = keyBytes[i];
            int res = (v >> 7) ^ (v >> 6) ^ (v >> 5) ^ 
               (v >> 4) ^ (v >> 3) ^ (v >> 2) ^ (v >> 1);
            if (parity == 1)  {
                keyBytes[i] = (byte) ((v | 0x01) ^ (res & 0x1));
            } else {
                keyBytes[i] = (byte) ((v & 0xFE) ^ (res & 0x1));
            }
        }
    }

    private int numSubKeys;
 
    private static final byte weakKeys[][] = {
        Utils.fromHexString("0101010101010101"), 
        Utils.fromHexString("1f1f1f1f0e0e0e0e"),
        Utils.fromHexString("e0e0e0e0f1f1f1f1"), 
        Utils.fromHexString("fefefefefefefefe")};


    private static final byte semiWeakKeys[][] = {
        Utils.fromHexString("01fe01fe01fe01fe"), 
        Utils.fromHexString("fe01fe01fe01fe01"),
        Utils.fromHexString("1fe01fe00ef10ef1"), 
        Utils.fromHexString("e01fe01ff10ef10e"),
        Utils.fromHexString("01e001e001f101f1"), 
        Utils.fromHexString("e001e001f101f101"),
        Utils.fromHexString("1ffe1ffe0efe0efe"), 
        Utils.fromHexString("fe1ffe1ffe0efe0e"),
        Utils.fromHexString("011f011f010e010e"), 
        Utils.fromHexString("1f011f010e010e01"),
        Utils.fromHexString("e0fee0fef1fef1fe"), 
        Utils.fromHexString("fee0fee0fef1fef1"),
        };

    private static final byte possiblyWeakKeys[][] = {
        Utils.fromHexString("1f1f01010e0e0101"), // Pair 1                                
        Utils.fromHexString("e00101e0f10101f1"), 
        Utils.fromHexString("011f1f01010e0e01"), // Pair 2
        Utils.fromHexString("fe1f01e0fe0e01f1"), 
        Utils.fromHexString("1f01011f0e01010e"), // Pair 3
        Utils.fromHexString("fe011fe0fe010ef1"), 
        Utils.fromHexString("01011f1f01010e0e"), // Pair 4
        Utils.fromHexString("e01f1fe0f10e0ef1"), 
        Utils.fromHexString("e0e00101f1f10101"), // Pair 5
        Utils.fromHexString("fe0101fefe0101fe"), 
        Utils.fromHexString("fefe0101fefe0101"), // Pair 6
        Utils.fromHexString("e01f01fef10e01fe"), 
        Utils.fromHexString("fee01f01fef10e01"), // Pair 7
        Utils.fromHexString("e0011ffef1010efe"), 
        Utils.fromHexString("e0fe1f01f1fe0e01"), // Pair 8
        Utils.fromHexString("fe1f1ffefe0e0efe"), 
        Utils.fromHexString("fee0011ffef1010e"), // Pair 9
        Utils.fromHexString("1ffe01e00efe01f1"), 
        Utils.fromHexString("e0fe011ff1fe010e"), // Pair 10
        Utils.fromHexString("01fe1fe001fe0ef1"), 
        Utils.fromHexString("e0e01f1ff1f10e0e"), // Pair 11
        Utils.fromHexString("1fe001fe0ef101fe"), 
        Utils.fromHexString("fefe1f1ffefe0e0e"), // Pair 12
        Utils.fromHexString("01e01ffe01f10efe"), 
        Utils.fromHexString("fe1fe001fe0ef101"), // Pair 13
        Utils.fromHexString("0101e0e00101f1f1"), 
        Utils.fromHexString("e01ffe01f10efe01"), // Pair 14
        Utils.fromHexString("1f1fe0e00e0ef1f1"), 
        Utils.fromHexString("fe01e01ffe01f10e"), // Pair 15
        Utils.fromHexString("1f01fee00e01fef1"), 
        Utils.fromHexString("e001fe1ff101fe0e"), // Pair 16
        Utils.fromHexString("011ffee0010efef1"), 
        Utils.fromHexString("01e0e00101f1f101"), // Pair 17
        Utils.fromHexString("1f01e0fe0e01f1fe"), 
        Utils.fromHexString("1ffee0010efef101"), // Pair 18
        Utils.fromHexString("011fe0fe010ef1fe"),
        Utils.fromHexString("1fe0fe010ef1fe01"),
        Utils.fromHexString("0101fefe0101fefe"), // Pair 19
        Utils.fromHexString("01fefe0101fefe01"),
        Utils.fromHexString("1f1ffefe0e0efefe"), // Pair 20
        Utils.fromHexString("1fe0e01f0ef1f10e"),
        Utils.fromHexString("fefee0e0fefef1f1"), // Pair 21
        Utils.fromHexString("01fee01f01fef10e"),
        Utils.fromHexString("e0fefee0f1fefef1"), // Pair 22
        Utils.fromHexString("01e0fe1f01f1fe0e"),
        Utils.fromHexString("fee0e0fefef1f1fe"), // Pair 23
        Utils.fromHexString("1ffefe1f0efefe0e"),
        Utils.fromHexString("e0e0fefef1f1fefe"), // Pair 24  
    };

}
