/*
 * Tests Sensore.Componi, which fills a sensor's name and capability fields from tipo, ver_h, ver_l
 * and a style number. compose sets those three inputs and then calls Componi. The cases cover
 * names per style, per-model firmware thresholds, defaults for an unknown model, and the head
 * titles, format and scales of each family.
 */
package eu.albetec.viewsensor;

import static org.junit.Assert.*;

import org.junit.Test;

public class SensoreTest {

    private static Sensore compose(int tipo, int verH, int verL, int style) {
        Sensore s = new Sensore();
        s.tipo = tipo;
        s.ver_h = verH;
        s.ver_l = verL;
        s.Componi(style);
        return s;
    }

    @Test
    public void namesFollowTheCompanyStyle() {
        // The name is the model, two spaces, "Ver.", the major number and a two-digit minor: 1 and
        // 5 give "1.05".
        assertEquals("VIPER K  Ver. 1.16", compose(3, 1, 16, 0).Nome);
        assertEquals("BLUE STAR  Ver. 1.16", compose(3, 1, 16, 3).Nome);
        assertEquals("IR180EAM  Ver. 1.05", compose(15, 1, 5, 6).Nome);
        assertEquals("MOSKITO+ K  Ver. 1.05", compose(15, 1, 5, 0).Nome);
        assertEquals(" Iblok 90 F  Ver. 2.00", compose(6, 2, 0, 5).Nome);
        // Style 2 names every model alike.
        assertEquals("WPM/WRM300EXT  Ver. 1.00", compose(17, 1, 0, 2).Nome);
        // An unknown model keeps "-" and two heads.
        Sensore unknown = compose(99, 1, 0, 6);
        assertEquals("-  Ver. 1.00", unknown.Nome);
        assertEquals(2, unknown.NumHead);
    }

    @Test
    public void versionThresholdsAreEachModelsOwn() {
        // Model 3 gains the fixed tamper at minor 16, model 7 at 13 and model 15 at 5, while
        // models 19 and 32 already have it at the versions tested.
        assertFalse(compose(3, 1, 15, 0).ConTampFisso);
        assertTrue(compose(3, 1, 16, 0).ConTampFisso);
        assertFalse(compose(7, 1, 12, 0).ConTampFisso);
        assertTrue(compose(7, 1, 13, 0).ConTampFisso);
        assertFalse(compose(15, 1, 4, 0).ConTampFisso);
        assertTrue(compose(15, 1, 5, 0).ConTampFisso);
        assertTrue(compose(19, 1, 4, 0).ConTampFisso);
        assertTrue(compose(32, 0, 1, 0).ConTampFisso);
        // For model 1, NoMask0 holds at 1.05 and is gone at 1.06.
        assertTrue(compose(1, 1, 5, 0).NoMask0);
        assertFalse(compose(1, 1, 6, 0).NoMask0);

        // Composing again starts from the defaults.
        Sensore s = compose(3, 1, 16, 0);
        // Lowering the minor and composing again clears the flag, so nothing carries over from an
        // earlier call.
        s.ver_l = 15;
        s.Componi(0);
        assertFalse(s.ConTampFisso);
    }

    @Test
    public void theFamilyGivesHeadsFormatAndScales() {
        Sensore three = compose(35, 1, 0, 6);
        assertEquals(3, three.NumHead);
        assertEquals(5, three.TipoForm);
        assertTrue(three.NewFormat);
        assertEquals(Sensore.TitoloPIRUP, three.titHead1);
        assertEquals(Sensore.TitoloPIRDN, three.titHead2);
        assertEquals(Sensore.TitoloMW, three.titHead3);
        assertFalse(three.ConBatteria);

        Sensore dual = compose(5, 1, 0, 6);
        assertEquals(Sensore.TitoloPIR, dual.titHead1);
        assertEquals(Sensore.TitoloMW, dual.titHead2);
        assertEquals(8000, dual.MaxIntegrale);
        assertTrue(dual.ConAttraversa);
        assertFalse(dual.NewFormat);

        Sensore side = compose(13, 1, 0, 6);
        assertEquals(5, side.TipoSens);
        assertEquals(3, side.TipoForm);
        assertFalse(side.ConContatori);
        // A delta of 0 requires the exact double constants.
        assertEquals(2.93, side.ADCConv, 0);
        assertEquals(16.85, side.ADCBattery, 0);
        assertEquals(15000, side.MaxIntegrale);

        Sensore viper = compose(1, 1, 0, 6);
        assertEquals(3.22, viper.ADCConv, 0);
        assertEquals(13.28, viper.ADCBattery, 0);
        assertTrue(viper.ConContatori);
        assertEquals(1, viper.TipoForm);
        assertEquals(4, compose(18, 1, 0, 6).TipoForm);
        assertEquals(2, compose(27, 1, 0, 6).TipoForm);
        // Type 21 is composed without anti-mask.
        assertFalse(compose(21, 1, 0, 6).ConAntiMask);
    }
}
