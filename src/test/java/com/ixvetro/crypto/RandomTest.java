/*
 * Tests the random bit sources. The DSA-based source must give a known answer for a fixed seed and
 * must refuse to run unseeded or with a short seed. The SHA-1-based source must also give a known
 * answer. Entropy sources and the default source must give differing outputs. Each generator here
 * is created with false and seeded explicitly, either with bytes or from an EntropySource.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.utils.Utils;

import java.util.Arrays;

import org.junit.Test;

public class RandomTest {

    private static final byte[] FIPS_SEED = Utils.fromHexString("6162636465666768696a30313233343536373839");

    @Test
    public void dsaSourceGivesTheKnownAnswer() {
        DSARandomBitsSource rbs = new DSARandomBitsSource(false);
        rbs.seed(FIPS_SEED);
        assertEquals("22166fbf", Utils.toHexString(rbs.randomBytes(new byte[4])));

        // a long request runs several rounds and starts with the same bytes
        DSARandomBitsSource again = new DSARandomBitsSource(false);
        again.seed(FIPS_SEED);
        byte[] many = again.randomBytes(new byte[100]);
        assertEquals("22166fbf", Utils.toHexString(many, 0, 4));
        // Bytes 80 to 99 must not all be zero, which shows that the end of the 100-byte request
        // was filled.
        assertFalse(Arrays.equals(new byte[20], Arrays.copyOfRange(many, 80, 100)));
    }

    @Test
    public void dsaSourceRefusesUseWithoutAProperSeed() {
        try {
            // No seed has been given, so asking for even one byte throws IllegalStateException.
            new DSARandomBitsSource(false).randomByte();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // A 19-byte seed is refused with IllegalArgumentException; FIPS_SEED above is 20
            // bytes.
            new DSARandomBitsSource(false).seed(new byte[19]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sha1SourceGivesTheKnownAnswer() {
        // pool = SHA-1(64 zero bytes, 010203); block i = SHA-1(pool, i as 8 bytes)
        SHA1RandomBitsSource rbs = new SHA1RandomBitsSource(false);
        rbs.seed(new byte[] {1, 2, 3});
        // 45 bytes are two full 20-byte SHA-1 blocks plus the first 5 bytes of a third, and the
        // split of the expected string follows those blocks.
        assertEquals("cf53f36f1482530de960e32662b448b9f5b76176" + "7870270e28be3b38c7116dd210803d29e0774ff7"
            + "9dacb5f282", Utils.toHexString(rbs.randomBytes(new byte[45])));
    }

    @Test
    public void entropySourcesSeedTheSources() {
        assertTrue(EntropySource.getDefault() instanceof SREntropySource);
        EntropySource[] sources = {new SREntropySource(), new SpinnerEntropySource(2)};
        for (int i = 0; i < sources.length; i++) {
            DSARandomBitsSource a = new DSARandomBitsSource(false);
            DSARandomBitsSource b = new DSARandomBitsSource(false);
            a.seed(sources[i]);
            // The same entropy source seeds both generators in turn; differing output shows that
            // it gave different seed bytes each time.
            b.seed(sources[i]);
            assertFalse(Arrays.equals(a.randomBytes(new byte[8]), b.randomBytes(new byte[8])));
        }
        RandomBitsSource rbs = RandomBitsSource.getDefault();
        // Two consecutive 16-byte requests from the default source must differ.
        assertFalse(Arrays.equals(rbs.randomBytes(new byte[16]), rbs.randomBytes(new byte[16])));
    }
}
