/*
 * Unit-tests setup_t, which decodes a setup block into getters and setters and encodes it back
 * with SaveNew. loaded sets NumHead before loadNew because the head count changes how bytes are
 * read, pads the block to len_setup with zeros, and decodes it. SaveNew returns whether the
 * encoded block differs from what was loaded.
 */
package eu.albetec.viewsensor;

import static org.junit.Assert.*;

import org.junit.Test;

public class SetupTTest {

    private static setup_t loaded(int heads, int... bytes) {
        setup_t t = new setup_t();
        t.NumHead = heads;
        char[] block = new char[setup_t.len_setup];
        for (int i = 0; i < bytes.length; i++) block[i] = (char) bytes[i];
        t.loadNew(block);
        return t;
    }

    @Test
    public void aBlockDecodesAndEncodesBackUnchangedWithTheThreeHeadOffsets() {
        // Twelve bytes; in the three-head layout, bytes 3 to 5 and byte 9 are read with an offset,
        // so 2, 3, 4 become shadows 1, 2, 3 and 3 becomes filter 2.
        int[] block = {0x2D, 0, 12, 2, 3, 4, 90, 80, 70, 3, 0, 0};
        setup_t t = loaded(3, block);
        assertTrue(t.getMask());
        assertFalse(t.getMaskTemp());
        assertTrue(t.getLed());
        assertTrue(t.getRptQuiete());
        assertFalse(t.getTilt());
        assertTrue(t.getTamFisso());
        assertEquals(2, t.getLenQuiete());
        assertEquals(1, t.getOmbre1());
        assertEquals(2, t.getOmbre2());
        assertEquals(3, t.getOmbre3());
        assertEquals(70, t.getTrim3());
        assertEquals(2, t.getFilter());
        // Nothing changed, so SaveNew reports no change and the bytes come back as they went in.
        assertFalse(t.SaveNew());
        for (int i = 0; i < block.length; i++) assertEquals(block[i], t.sdatiConf[i]);

        // Two heads: the third shadow and the filter have no offset.
        setup_t two = loaded(2, block);
        assertEquals(0, two.getOmbre3());
        assertEquals(3, two.getFilter());
        two.setOmbre3(2);
        assertTrue(two.SaveNew());
        // With two heads, shadow 2 is written to byte 5 with no offset.
        assertEquals(2, two.sdatiConf[5]);
    }

    @Test
    public void outOfRangeValuesClampOrReset() {
        // Byte 2 of 30 reads as 3 and goes back as 18; shadow 9 becomes 0 and goes back as 1; trim
        // 150 clamps to 100; filter 7 becomes 0 and goes back as 1.
        setup_t t = loaded(3, 0, 0, 30, 9, 1, 1, 150, 0, 0, 7, 0, 0);
        assertEquals(3, t.getLenQuiete());
        assertEquals(0, t.getOmbre1());
        assertEquals(100, t.getTrim1());
        assertEquals(0, t.getFilter());
        assertTrue(t.SaveNew());
        assertEquals(18, t.sdatiConf[2]);
        assertEquals(1, t.sdatiConf[3]);
        assertEquals(100, t.sdatiConf[6]);
        assertEquals(1, t.sdatiConf[9]);
    }

    @Test
    public void undecodedBytesAreSentAsZeroAndCountAsAChange() {
        // Byte 1 is not decoded, so its 5 is sent as 0, and that difference alone makes SaveNew
        // report a change.
        setup_t t = loaded(2, 0, 5, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        assertTrue(t.SaveNew());
        assertEquals(0, t.sdatiConf[1]);
    }

    @Test
    public void antiMaskChoicesMapToTheMaskBits() {
        // Choice 0 sets the mask without the temporary mask, choice 1 sets both, and choice 2
        // clears the mask.
        setup_t t = new setup_t();
        t.setAntiMask(0);
        assertTrue(t.getMask() && !t.getMaskTemp());
        assertEquals(0, t.getAntiMask());
        t.setAntiMask(1);
        assertTrue(t.getMask() && t.getMaskTemp());
        assertEquals(1, t.getAntiMask());
        t.setAntiMask(2);
        assertFalse(t.getMask());
        assertEquals(2, t.getAntiMask());
    }
}
