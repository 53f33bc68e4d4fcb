/*
 * Checks how each setup screen decodes a sensor block into its controls and encodes it back, with
 * no live link. Screens are built by offline with a model, a version and the raw bytes. toSend
 * presses Back on a changed screen, which opens a confirm dialog, and then reads the private
 * sdatiConf buffer the screen would send. The expected arrays show which bits and scales each
 * screen writes.
 */
package eu.albetec.viewsensor;

import static eu.albetec.viewsensor.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The setup screens' own rules, on a block that the sensor sent (without a link). */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {

    /** Back: what the screen would send, read while it asks. */
    private static int[] toSend(Activity screen) throws Exception {
        // A changed screen must ask before closing; if it finished instead, sdatiConf would not be
        // what is under test.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        Field field = screen.getClass().getDeclaredField("sdatiConf");
        field.setAccessible(true);
        // Reflection reaches the private buffer, and each char is masked to its low byte so the
        // result compares as unsigned bytes.
        char[] c = (char[]) field.get(screen);
        int[] bytes = new int[c.length];
        for (int i = 0; i < c.length; i++) bytes[i] = c[i] & 0xFF;
        return bytes;
    }

    @Test
    public void viperPacksByteZeroAndTheShadowNibbles() throws Exception {
        setup_viper screen = offline(setup_viper.class, 3, 16, 0x7B, 0, 5, 0x32, 255, 0);
        assertEquals(R.id.rBMask3, checked(screen, R.id.tbMask));
        assertEquals(R.id.rAnd2, checked(screen, R.id.rgAnd));
        assertEquals(R.id.rLed2, checked(screen, R.id.rgLed));
        assertEquals(R.id.rRt2, checked(screen, R.id.rgQuiete));
        assertEquals(R.id.rTam2, checked(screen, R.id.rgOutTam));
        assertEquals(R.id.rBombreUp3, checked(screen, R.id.ombreUp));
        assertEquals(R.id.rBombreDn2, checked(screen, R.id.ombreDn));
        // A trim byte of 255 shows as progress 100.
        assertEquals(100, ((SeekBar) screen.findViewById(R.id.trimDn)).getProgress());
        assertEquals("Quiet time 50 Sec.", text(screen, R.id.valquiete));

        // Nothing changed: Back just closes.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        screen = offline(setup_viper.class, 3, 16, 0x7B, 0, 5, 0x32, 255, 0);
        ((RadioGroup) screen.findViewById(R.id.tbMask)).check(R.id.rBMask1);
        ((SeekBar) screen.findViewById(R.id.trimDn)).setProgress(50);
        // Switching the mask choice clears bit 0x20, turning 0x7B into 0x5B, and progress 50 goes
        // out as byte 128.
        assertArrayEquals(new int[]{0x5B, 0, 5, 0x32, 128, 0}, toSend(screen));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Answering no discards the changes, shows a toast and still closes the screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Setup not sent", toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void viperSendsNoTamperBitWithoutTheFixedTamperAndRelabelsOldMask() throws Exception {
        // Firmware 1.05 of this model: no fixed tamper, old anti-mask.
        setup_viper screen = offline(setup_viper.class, 1, 5, 0x41, 0, 0, 0x11, 0, 0);
        assertEquals(View.GONE, screen.findViewById(R.id.rgOutTam).getVisibility());
        assertEquals("Always on", ((RadioButton) screen.findViewById(R.id.rBMask1)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rBMask3).getVisibility());
        // Bit 0x40 is dropped from byte 0 (0x41 becomes 0x01), since this version has no fixed
        // tamper.
        assertArrayEquals(new int[]{0x01, 0, 0, 0x11, 0, 0}, toSend(screen));
    }

    @Test
    public void moskitoPacksSidesShadowsAndQuietTime() throws Exception {
        setup_moskito screen = offline(setup_moskito.class, 15, 20, 0x1D, 0x0F, 47, 255, 128, 0, 0x39, 0);
        assertEquals(R.id.rBMask3, checked(screen, R.id.tbMask));
        assertEquals(R.id.rLed2, checked(screen, R.id.rgLed));
        assertEquals(R.id.rRt2, checked(screen, R.id.rgQuiete));
        assertEquals(R.id.rBSxDisab, checked(screen, R.id.rdSx));
        assertEquals(R.id.rBCxElus, checked(screen, R.id.rdCx));
        assertEquals(R.id.rBDxDisab, checked(screen, R.id.rdDx));
        assertEquals(R.id.rBombreSx3, checked(screen, R.id.ombreSx));
        assertEquals(R.id.rBombreCx2, checked(screen, R.id.ombreCx));
        assertEquals(R.id.rBombreDx1, checked(screen, R.id.ombreDx));
        // Quiet-time byte 47 shows as slider position 4.
        assertEquals(4, ((SeekBar) screen.findViewById(R.id.valQuiete)).getProgress());

        // The quiet time goes back in seconds, rounded down to tens.
        assertArrayEquals(new int[]{0x1D, 0x0D, 40, 255, 128, 0, 0x39, 0}, toSend(screen));
    }

    @Test
    public void kapturePacksItsOwnBitsAndScalesTheTrims() throws Exception {
        setup_kapture screen = offline(setup_kapture.class, 19, 20, 0x57, 0, 3, 0x24, 200, 1);
        assertEquals(R.id.rBMask3, checked(screen, R.id.tbMask));
        assertEquals(R.id.rLed2, checked(screen, R.id.rgLed));
        assertEquals(R.id.rRt2, checked(screen, R.id.rgQuiete));
        assertEquals(R.id.rTam2, checked(screen, R.id.rgOutTam));
        // Byte 2 holds tens of seconds: 3 shows as 30 seconds.
        assertEquals("Quiet time 30 Sec.", text(screen, R.id.valquiete));
        // Trim byte 200 shows as progress 78, and that goes back out as 199, so the scaling loses
        // one step.
        assertEquals(78, ((SeekBar) screen.findViewById(R.id.trimDn)).getProgress());

        ((RadioGroup) screen.findViewById(R.id.rgLed)).check(R.id.rLed1);
        // Choosing the first LED option clears bit 0x02 (0x57 becomes 0x55), and the last byte
        // goes out as 0.
        assertArrayEquals(new int[]{0x55, 0, 3, 0x24, 199, 0}, toSend(screen));
    }
}
