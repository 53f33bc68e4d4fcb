package eu.albetec.viewsensor;

import static eu.albetec.viewsensor.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sensorstub.StandInSensor;

public class InfoTechTest extends WithSensor {

    /**
     * Checks the confirmation text before clicking, then idles the main looper so the click's work
     * runs before the caller checks bytes or text.
     */
    private static void answer(int button) {
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Clear every counter of the sensor?", shadowOf(ask).getMessage().toString());
        ask.getButton(button).performClick();
        idle();
    }

    @Test
    public void oldFormatCountersShowAndResetAfterAsking() throws Exception {
        main_view view = stopped(5);
        // Put in place before Info is tapped; they come back as the High alarms PIR pair, 100 and
        // 60, while the microwave high-alarm value and the LED row stay hidden.
        sensor.counters.put(7, new long[]{100, 60});
        click(view, R.id.btnInfo);
        info_contatori info = started(info_contatori.class);
        sent(sensor, 0x1F);
        assertTrue(shown(info, R.id.tvAllL));
        assertEquals("6,000", text(info, R.id.tvAllT));
        assertEquals("200", text(info, R.id.tvAllP));
        assertEquals("40", text(info, R.id.tvTamT));
        assertEquals("100", text(info, R.id.tvAllHupT));
        assertEquals("60", text(info, R.id.tvAllHupP));
        assertEquals("High alarms PIR", text(info, R.id.TxtAllHup));
        assertEquals("High alarms MW", text(info, R.id.TxtAllHdn));
        assertFalse(shown(info, R.id.tvAllHdn));
        assertFalse(shown(info, R.id.tvLedL));

        click(info, R.id.btnAzze);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Yes writes 0x21 and then the opening byte 0x1F again, and the reread counters show 0.
        sent(sensor, 0x21, 0x1F);
        assertEquals("0", text(info, R.id.tvAllT));
        assertEquals("0", text(info, R.id.tvAllHupP));
    }

    @Test
    public void newFormatCountersPutTheSecondCountFirstAndNoKeepsThem() throws Exception {
        main_view view = stopped(30);
        // For model 30 other fields fill: the microwave high-alarm total reads 8, and the PIR
        // high-alarm rows are hidden.
        sensor.counters.put(10, new long[]{5, 5});
        sensor.counters.put(11, new long[]{7, 8});
        click(view, R.id.btnInfo);
        info_contatori info = started(info_contatori.class);
        assertEquals("12", text(info, R.id.tvAllT));
        assertEquals("70,000", text(info, R.id.tvAllP));
        assertEquals("1", text(info, R.id.tvTamT));
        assertEquals("3", text(info, R.id.tvTamP));
        assertEquals("8", text(info, R.id.tvAllHmwT));
        assertFalse(shown(info, R.id.tvAllHPir1));
        assertFalse(shown(info, R.id.tvAllHup));
        sent(sensor, 0x1F);

        click(info, R.id.btnAzze);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // No only rereads with 0x1F, and the total keeps 12.
        sent(sensor, 0x1F);
        assertEquals("12", text(info, R.id.tvAllT));
        assertFalse(sensor.received.toString().contains("\u0021"));
    }

    @Test
    public void theCountersOpenEmptyWhenTheSensorIsGoneBeforeItAnswers() throws Exception {
        main_view view = stopped(5);
        click(view, R.id.btnInfo);
        // The sensor leaves range between the tap and the screen's start, so the read gets no
        // answer; the screen must still open and stay, with its counter rows hidden.
        sensor.reachable(false);
        info_contatori info = started(info_contatori.class);
        assertFalse(info.isFinishing());
        assertFalse(shown(info, R.id.tvAllL));
        assertFalse(shown(info, R.id.tvTamL));
    }

    @Test
    public void theTechButtonOfCompanyZeroOpensTheTechValues() throws Exception {
        sensor = new StandInSensor(1);
        sensor.attach(pair("00:80:25:00:00:01", "TBD-1"));
        android.content.Intent intent = tap();
        ((viewsensor) RuntimeEnvironment.getApplication()).set_Ditta(0);
        controller = Robolectric.buildActivity(main_view.class, intent).setup();
        main_view view = running(controller);
        sent(sensor, 27);
        // The tech button stays hidden during the walk test and appears only after Stop writes 3
        // and the stream ends.
        assertFalse(shown(view, R.id.btnTech));
        click(view, R.id.btnStop);
        sent(sensor, 3);
        waitFor(() -> !sensor.streaming());
        assertTrue(shown(view, R.id.btnTech));

        sensor.tech = null;
        click(view, R.id.btnTech);
        assertEquals("Sensore non supportato", toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        sensor.tech = new int[61];
        sensor.tech[0] = 5;
        sensor.tech[3] = 40;
        sensor.tech[5] = 0x01;
        // Bytes 5 and 6 form one value, high byte first: 0x01 × 256 + 0x2C = 300, shown in strig1.
        sensor.tech[6] = 0x2C;
        sensor.tech[18] = 100;
        click(view, R.id.btnTech);
        sent(sensor, 34);
        TechTest tech = started(TechTest.class);
        assertEquals(" VIPER R  Ver. 1.20", title(tech));
        assertEquals("5", text(tech, R.id.impuls1));
        assertEquals("40%", text(tech, R.id.comp1));
        assertEquals("300", text(tech, R.id.strig1));
        assertEquals("100", text(tech, R.id.ctrig1));
        assertEquals("322", text(tech, R.id.vtrig1));
        assertEquals("PIR", text(tech, R.id.rangeMw06));
        assertFalse(shown(tech, R.id.tit3));
        assertFalse(shown(tech, R.id.cinteg3));
    }
}
