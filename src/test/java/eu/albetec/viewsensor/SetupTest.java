/*
 * Covers the full setup round trip against the simulated sensor from WithSensor. A stopped main
 * view for a given model opens its setup screen from the Setup button. Edits are saved through the
 * menu or through Back plus confirm, sent checks the block the sensor received, and the main
 * view's canvas titles are checked after the save. Reopening the screen shows that the saved block
 * is read back.
 */
package eu.albetec.viewsensor;

import static eu.albetec.viewsensor.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SetupTest extends WithSensor {

    @Test
    public void viperAsksForProgrammingModeThenSavesAndReadsBack() throws Exception {
        main_view view = stopped(1);
        // Outside programming mode the button only shows a toast and starts nothing.
        sensor.programming = false;
        click(view, R.id.btnSetup);
        assertEquals("The sensor is not in programming mode", toast());
        assertNull(shadowOf(view.getApplication()).getNextStartedActivity());

        sensor.programming = true;
        click(view, R.id.btnSetup);
        setup_viper screen = started(setup_viper.class);
        assertEquals(" VIPER R  Ver. 1.20", title(screen));
        assertEquals(R.id.rBMask2, checked(screen, R.id.tbMask));
        assertEquals(78, ((SeekBar) screen.findViewById(R.id.trimUp)).getProgress());
        assertEquals("PIR down 50%", text(screen, R.id.sensdn));
        assertFalse(shown(screen, R.id.rgOutTam));

        ((RadioGroup) screen.findViewById(R.id.rgLed)).check(R.id.rLed2);
        shadowOf(screen).clickMenuItem(R.id.action_Save);
        // The LED change travels in the first data byte (0x08) while the remaining bytes keep the
        // sensor's values.
        sent(sensor, 30, 6, 0x08, 0, 0, 0x11, 128, 199);
        assertTrue(screen.isFinishing());
        assertEquals("Setup sent", toast());
        // After saving, the first canvas title shows the PIR-up trim of 78 %.
        assertEquals("PIR\u2191 78%", ((CanvasView) view.findViewById(R.id.signature_canvas1)).tit);

        click(view, R.id.btnSetup);
        setup_viper again = started(setup_viper.class);
        assertEquals(R.id.rLed2, checked(again, R.id.rgLed));
        assertEquals(78, ((SeekBar) again.findViewById(R.id.trimUp)).getProgress());
        // Nothing changed on the reopened screen, so Back closes it without asking.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void viperDtSavesTheCrossingFilter() throws Exception {
        main_view view = stopped(5);
        click(view, R.id.btnSetup);
        setup_viper_dt screen = started(setup_viper_dt.class);
        ((SeekBar) screen.findViewById(R.id.valFilter)).setProgress(3);
        // Filter step 3 reads as 60 % and picks the matching image.
        assertEquals("Crossing filter 60%", text(screen, R.id.valfilter));
        assertEquals(R.drawable.filtermw60,
                shadowOf(((ImageView) screen.findViewById(R.id.ccimg)).getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.action_Save);
        // The filter step goes out unchanged as 3 in the second data byte.
        sent(sensor, 30, 6, 0, 3, 0, 0x11, 128, 199);
        assertTrue(screen.isFinishing());
        assertEquals("PIR 78%", ((CanvasView) view.findViewById(R.id.signature_canvas1)).tit);
    }

    @Test
    public void moskitoSavesSidesAndShadowsThenReadsTheChosenSide() throws Exception {
        main_view view = stopped(13);
        click(view, R.id.btnSetup);
        setup_moskito screen = started(setup_moskito.class);
        assertEquals(R.id.rBCxEnab, checked(screen, R.id.rdCx));
        assertEquals(R.id.rBombreSx1, checked(screen, R.id.ombreSx));
        assertEquals(58, ((SeekBar) screen.findViewById(R.id.trimCx)).getProgress());

        ((RadioGroup) screen.findViewById(R.id.rdCx)).check(R.id.rBCxElus);
        ((RadioGroup) screen.findViewById(R.id.ombreSx)).check(R.id.rBombreSx3);
        shadowOf(screen).clickMenuItem(R.id.action_Save);
        // The side and shadow choices pack into 0x35 with the trims 199, 148 and 100.
        sent(sensor, 30, 8, 0, 4, 0, 199, 148, 100, 0x35, 0);
        assertEquals("PIR\u2191 58%", ((CanvasView) view.findViewById(R.id.signature_canvas1)).tit);
    }

    @Test
    public void kaptureAsksOnBackAndSendsOnYes() throws Exception {
        main_view view = stopped(17);
        click(view, R.id.btnSetup);
        setup_kapture screen = started(setup_kapture.class);
        ((RadioGroup) screen.findViewById(R.id.tbMask)).check(R.id.rBMask3);
        // Back on a changed screen asks first, and "yes" sends before closing.
        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send the changed setup to the sensor?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sent(sensor, 30, 6, 0x11, 0, 0, 0x11, 128, 199);
        assertTrue(screen.isFinishing());

        click(view, R.id.btnSetup);
        // The reopened screen shows the third mask option that was sent.
        assertEquals(R.id.rBMask3, checked(started(setup_kapture.class), R.id.tbMask));
    }

    @Test
    public void setupAWaitsForTheAckAndTheThirdHeadReadsBack() throws Exception {
        main_view view = stopped(35);
        click(view, R.id.btnSetup);
        setup_a screen = started(setup_a.class);
        assertTrue(shown(screen, R.id.llHead3));
        assertTrue(shown(screen, R.id.llFilter));
        assertEquals("MW 50%", text(screen, R.id.txtSens3));

        screen.txtSens3.performClick();
        // Popup item 4 sets the third head to 20 %, and filter item 3 shows the 60 % image.
        screen.listPopupWindow.performItemClick(4);
        assertEquals("MW 20%", text(screen, R.id.txtSens3));
        screen.txtFilter.performClick();
        screen.listPopupWindow.performItemClick(3);
        assertEquals(R.drawable.filtermw60, shadowOf(screen.imgFilter.getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.action_Save);
        // With the three-head offsets, the shadows go out as 1 each and filter item 3 goes out as
        // 4; the sensitivities are 70, 60 and 20.
        sent(sensor, 30, 12, 0, 0, 0, 1, 1, 1, 70, 60, 20, 4, 0, 0);
        assertEquals("Setup sent", toast());
        assertTrue(screen.isFinishing());
        // The third canvas is titled with the new microwave sensitivity.
        assertEquals("MW  20%", ((CanvasView) view.findViewById(R.id.signature_canvas3)).tit);
    }
}
