package eu.albetec.viewsensor;

import static eu.albetec.viewsensor.Bench.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TechRulesTest {

    @Test
    public void threeHeadsShowTheThirdColumnAndEveryBytePair() {
        int[] block = new int[61];
        for (int i = 0; i < block.length; i++) block[i] = i;
        TechTest tech = offline(TechTest.class, 35, 20, block);

        assertTrue(shown(tech, R.id.tit3));
        assertEquals("PIR\u2191", text(tech, R.id.tit1));
        assertEquals("MW ", text(tech, R.id.rangeMw06));
        assertEquals("PIR", text(tech, R.id.rangePir612));
        assertEquals("2", text(tech, R.id.impuls3));
        assertEquals("4%", text(tech, R.id.comp2));
        assertEquals("100%", text(tech, R.id.comp3));
        assertEquals(String.format("%,d", (9 << 8) + 10), text(tech, R.id.strig3));
        assertEquals(String.format("%,d", (21 << 8) + 22), text(tech, R.id.ctrig3));
        assertEquals(String.format("%.0f", ((21 << 8) + 22) * 3.22), text(tech, R.id.vtrig3));
        assertEquals(String.format("%,d", (27 << 8) + 28), text(tech, R.id.cinteg3));
        assertEquals(String.format("%,d", (29 << 8) + 30), text(tech, R.id.trig06_0_1));
        assertEquals(String.format("%,d", (43 << 8) + 44), text(tech, R.id.integ612_12_1));
        assertEquals(String.format("%,d", (59 << 8) + 60), text(tech, R.id.integ612_12_2));
    }
}
