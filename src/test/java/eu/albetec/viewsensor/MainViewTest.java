package eu.albetec.viewsensor;

import static eu.albetec.viewsensor.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import sensorstub.StandInSensor;

public class MainViewTest extends WithSensor {

    @Test
    public void connectsAgainAfterAFailedAttemptAndNamesTheSensor() throws Exception {
        sensor = new StandInSensor(1);
        sensor.attach(pair("00:80:25:00:00:01", "TBD-1"));
        // Out of range before the tap, so the first attempt fails and the screen shows it is still
        // looking while naming the sensor.
        sensor.reachable(false);
        controller = tapFirstRow();
        main_view view = controller.get();
        waitFor(() -> text(view, R.id.txt_r3).equals("Looking for the sensor…"));
        assertEquals("TBD-1", text(view, R.id.txt_r1));
        assertTrue(shown(view, R.id.dialog_progress));

        sensor.reachable(true);
        // Moves the main looper clock 3 s ahead so retries posted with a delay up to that run now,
        // without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> text(view, R.id.txt_r2).equals("Connected"));
        running(controller);

        assertEquals(" VIPER R  Ver. 1.20", title(view));
        assertTrue(shown(view, R.id.dialog_view));
        assertFalse(shown(view, R.id.dialog_progress));
        assertEquals("3.6V ", text(view, R.id.batteria));
        assertEquals("21.5° ", text(view, R.id.temperatura));
        assertFalse(shown(view, R.id.sideSelect));
    }

    @Test
    public void walkTestDrawsOldFormatBarsStopsAndRunsAgain() throws Exception {
        main_view view = open(1);
        // Set before the run starts so the first frames carry the LED, integral and alarm flags
        // for the first head.
        sensor.led[0] = sensor.integ[0] = sensor.alarm = true;
        running(controller);
        CanvasView head1 = view.findViewById(R.id.signature_canvas1), head2 = view.findViewById(R.id.signature_canvas2);
        assertEquals("PIR\u2191 78%", head1.tit);
        assertEquals("PIR\u2193 50%", head2.tit);
        assertEquals(1000, head1.ValInteg);
        assertEquals(1500, head1.MaxInteg);
        assertEquals(2000, head2.ValInteg);
        Barra bar1 = drawn(head1)[1], bar2 = drawn(head2)[1];
        assertEquals(40f * head1.getHeight() / 255, bar1.valore, 0.01);
        // Red because the first head has both LED and integral set; the second has neither set
        // here and is green.
        assertEquals(0xffff0000, bar1.color);
        assertEquals(80f * head2.getHeight() / 255, bar2.valore, 0.01);
        assertEquals(0xff00ff00, bar2.color);
        assertTrue(drawn(head1)[0].LAll && drawn(head2)[0].LAll);
        // sent needs these bytes contiguous in what the app wrote since the last clear, so their
        // order from link to run start is checked too.
        sent(sensor, 10, 3, 28, 32, 25);

        Button run = view.findViewById(R.id.btnStop);
        // Stopping relabels the button, shows Setup and Info, and must write 3 and end the stream.
        run.performClick();
        assertEquals("Run", run.getText().toString());
        assertEquals(" Walk test stopped", subtitle(view));
        assertTrue(shown(view, R.id.btnSetup));
        assertTrue(shown(view, R.id.btnInfo));
        sent(sensor, 3);
        waitFor(() -> !sensor.streaming());

        run.performClick();
        assertEquals("Stop", run.getText().toString());
        sent(sensor, 28, 32, 25);
        running(controller);
        waitFor(sensor::streaming);

        view.myToolbar.getMenu().performIdentifierAction(R.id.m_exit, 0);
        assertTrue(view.isFinishing());
        // Destroy after the exit menu must write 3 and leave the link closed.
        controller.pause().stop().destroy();
        sent(sensor, 3);
        assertFalse(socket().isConnected());
    }

    /**
     * Asks the paired device for an RFCOMM socket on the well-known serial port UUID; the tests
     * read isConnected on it to see whether the app still holds the link.
     */
    private static BluetoothSocket socket() throws Exception {
        return adapter().getRemoteDevice("00:80:25:00:00:01")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    @Test
    public void newFormatThreeHeadsDrawEveryHead() throws Exception {
        main_view view = open(35);
        sensor.led[2] = true;
        // The second head's attenuator flag must reach the stored Sensore as attenua2.
        sensor.attenuator[1] = true;
        running(controller);
        assertEquals(" COMELIT 3T F  Ver. 1.20", title(view));
        assertFalse(shown(view, R.id.batteria));
        assertEquals("21.5° ", text(view, R.id.temperatura));
        assertTrue(((viewsensor) view.getApplication()).get_sensore().attenua2);
        CanvasView[] heads = {view.findViewById(R.id.signature_canvas1), view.findViewById(R.id.signature_canvas2),
                view.findViewById(R.id.signature_canvas3)};
        assertTrue(shown(view, R.id.signature_canvas3));
        assertEquals("PIR↑ 70%", heads[0].tit);
        assertEquals("MW  50%", heads[2].tit);
        assertEquals(3000, heads[2].ValInteg);
        // Each of the three charts scales its own head's level by its own height.
        for (int h = 0; h < 3; h++) assertEquals(sensor.level[h] * heads[h].getHeight() / 255f, drawn(heads[h])[1].valore, 0.01);
        assertEquals(0xff00ff00, drawn(heads[0])[1].color);
        // Only the third head's LED flag is set here, so it is amber and its alarm flag stays
        // clear.
        assertEquals(0xffffb300, drawn(heads[2])[1].color);
        assertFalse(drawn(heads[2])[0].LAll);
    }

    @Test
    public void newFormatTwoHeadsLeaveTheThirdChartOut() throws Exception {
        main_view view = open(30);
        sensor.level[0] = 201;
        sensor.led[0] = sensor.integ[0] = true;
        running(controller);
        assertEquals(" KAPTURE R  Ver. 1.20", title(view));
        assertEquals("3.6V ", text(view, R.id.batteria));
        assertEquals(View.GONE, view.findViewById(R.id.signature_canvas3).getVisibility());
        CanvasView head1 = view.findViewById(R.id.signature_canvas1), head2 = view.findViewById(R.id.signature_canvas2);
        assertEquals("PIR 70%", head1.tit);
        assertEquals("MW  60%", head2.tit);
        // Seven bits of half the value: 201 comes back as 200.
        assertEquals(200f * head1.getHeight() / 255, drawn(head1)[1].valore, 0.01);
        // Red for LED with integral on the first head; the second, with neither set here, is
        // green.
        assertEquals(0xffff0000, drawn(head1)[1].color);
        assertEquals(0xff00ff00, drawn(head2)[1].color);
    }

    @Test
    public void aCoverOpenedDuringTheRunBlinksItsWarningUntilClosed() throws Exception {
        main_view view = open(1);
        running(controller);
        sensor.cover = true;
        // Opening the cover mid-run hides both charts behind the warning; the two waits below
        // prove the warning text turns red and then black, so it blinks, and the stream must have
        // stopped.
        waitFor(() -> subtitle(view).equals(" Cover open"));
        assertTrue(shown(view, R.id.LCoverOpen));
        assertFalse(shown(view, R.id.signature_canvas1));
        assertFalse(shown(view, R.id.signature_canvas2));
        TextView warning = view.findViewById(R.id.TCoverOpen);
        waitFor(() -> warning.getCurrentTextColor() == 0xFFFF0000);
        waitFor(() -> warning.getCurrentTextColor() == 0xFF000000);
        assertFalse(sensor.streaming());

        sensor.cover = false;
        // Closing it must restart the run without a tap, with charts back and the stream flowing.
        running(controller);
        assertFalse(shown(view, R.id.LCoverOpen));
        assertTrue(shown(view, R.id.signature_canvas1));
        waitFor(sensor::streaming);
    }

    @Test
    public void theSideSelectorCyclesAndPicksTheSideThatIsRead() throws Exception {
        main_view view = open(15);
        running(controller);
        assertEquals(" IR180EAM  Ver. 1.20", title(view));
        // Model 15's start carries 38 before the last three bytes, where model 1's does not.
        sent(sensor, 10, 3, 38, 28, 32, 25);
        CanvasView head1 = view.findViewById(R.id.signature_canvas1);
        assertEquals("PIR↑ 58%", head1.tit);
        Button run = view.findViewById(R.id.btnStop);
        run.performClick();
        assertFalse(shown(view, R.id.btnInfo));
        // The hidden Info button still answers a click, with a toast instead of the counters.
        view.findViewById(R.id.btnInfo).performClick();
        assertEquals("Not supported by this sensor", toast());

        TextView side = view.findViewById(R.id.sideSelect);
        side.performClick();
        assertEquals(R.drawable.sidedx, shadowOf(side.getBackground()).getCreatedFromResId());
        // Each tap moves the side: the first shows sidedx, the second sidesx.
        side.performClick();
        assertEquals(R.drawable.sidesx, shadowOf(side.getBackground()).getCreatedFromResId());
        run.performClick();
        // The stop's 3 is still in the buffer since the last sent call; the new side makes the
        // start write 37 where it wrote 38, and the first head then reads 78%.
        sent(sensor, 3, 37, 28, 32, 25);
        running(controller);
        assertEquals("PIR↑ 78%", head1.tit);
    }

    /** Opens the sensor again (in range again) and waits for the link. */
    private main_view connected() throws Exception {
        // The last screen is destroyed first so only one main_view holds the sensor.
        if (controller != null) controller.pause().stop().destroy();
        sensor.reachable(true);
        controller = tapFirstRow();
        waitFor(() -> text(controller.get(), R.id.txt_r2).equals("Connected"));
        return controller.get();
    }

    @Test
    public void cancelBackAndBluetoothOffEachLeaveTheSensor() throws Exception {
        sensor = new StandInSensor(1);
        sensor.attach(pair("00:80:25:00:00:01", "TBD-1"));
        main_view view = connected();
        ((Button) view.findViewById(R.id.btn_cancel)).performClick();
        assertTrue(view.isFinishing());
        assertFalse(socket().isConnected());

        view = connected();
        view.onBackPressed();
        assertTrue(view.isFinishing());
        assertFalse(socket().isConnected());

        view = connected();
        // Bluetooth turning off finishes the screen and sends the user back to Select.
        adapterState(BluetoothAdapter.STATE_OFF);
        assertTrue(view.isFinishing());
        assertEquals(Select.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDroppedLinkShowsProgressAndConnectsAgain() throws Exception {
        main_view view = open(1);
        running(controller);
        sent(sensor, 25);
        // Out of range before the drop, so reconnect attempts fail until it is back.
        sensor.reachable(false);
        sensor.drop();
        waitFor(() -> shown(view, R.id.dialog_progress));
        // A new level set while the link is down shows that the bars after reconnecting come from
        // the new link: 100 × height / 255.
        sensor.level[0] = 100;
        sensor.reachable(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> text(view, R.id.txt_r2).equals("Connected"));
        assertTrue(socket().isConnected());

        waitFor(() -> shown(view, R.id.dialog_view));
        assertFalse(shown(view, R.id.dialog_progress));
        sent(sensor, 28, 32, 25);
        CanvasView head1 = view.findViewById(R.id.signature_canvas1);
        assertEquals(100f * head1.getHeight() / 255, drawn(head1)[1].valore, 0.01);
    }

    /** As on Android, a device makes no RFCOMM socket while Bluetooth is off. */
    @Implements(BluetoothDevice.class)
    public static class DeviceOfAnAdapter extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!adapter().isEnabled()) throw new IOException("Bluetooth is off");
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Test
    @Config(shadows = DeviceOfAnAdapter.class)
    public void bluetoothOffAsTheSensorOpensShowsTheErrorAndBackLeaves() throws Exception {
        pair("00:80:25:00:00:01", "TBD-1");
        Intent tap = tap();
        // Bluetooth goes off after Select has listed the device, so only main_view's connect meets
        // the disabled adapter.
        shadowOf(adapter()).setEnabled(false);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on the connect threads are collected instead of ending the run; the old
        // handler is restored in finally, after connectsEnd has joined those threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            controller = Robolectric.buildActivity(main_view.class, tap).setup();
            connectsEnd();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        main_view view = controller.get();
        assertEquals(" Error: Bluetooth is off", subtitle(view));
        // The failure must reach the subtitle as an error and crash no thread.
        assertEquals(Collections.emptyList(), crashes);
        view.onBackPressed();
        assertTrue(view.isFinishing());
    }

    @Test
    public void leavingWhileTheSensorIsOutOfRangeEndsTheAttempts() throws Exception {
        sensor = new StandInSensor(1);
        sensor.attach(pair("00:80:25:00:00:01", "TBD-1"));
        sensor.reachable(false);
        controller = tapFirstRow();
        // All attempts made while out of range end before leaving.
        connectsEnd();
        idle();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        sensor.reachable(true);
        // Back in range with 3 s of delayed work run, no attempt may reconnect a screen that was
        // left.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        connectsEnd();
        assertFalse(socket().isConnected());
    }

    @Test
    public void aLinkDroppedAfterTheScreenCameBackConnectsAgain() throws Exception {
        stopped(1);
        // Setup, Info or the home screen covers it, then the user comes back.
        controller.pause().stop().restart().resume();
        sensor.drop();
        sent(sensor, 28, 32, 25);
        running(controller);
    }

    @Test
    public void aLinkLostWhileTheCoverIsOpenIsNotAskedUntilItIsBack() throws Exception {
        main_view view = open(1);
        running(controller);
        sensor.cover = true;
        waitFor(() -> subtitle(view).equals(" Cover open"));
        sensor.reachable(false);
        sensor.drop();
        waitFor(() -> shown(view, R.id.dialog_progress));
        synchronized (sensor.received) {
            sensor.received.setLength(0);
        }
        long later = System.currentTimeMillis() + 3000;
        // Three seconds of real time pass with the looper running; nothing may be written to the
        // sensor in that time.
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals("", sensor.received.toString());

        sensor.cover = false;
        sensor.reachable(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        running(controller);
    }

    /** Threads of timers that are alive and were not among these. */
    private static long timers(Set<Thread> before) {
        // java.util.Timer threads are named Timer- followed by a number, so this counts timers
        // started after the snapshot.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).count();
    }

    @Test
    public void leavingBeforeTheSensorAnswersEndsTheScreensTimers() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        main_view view = open(1);
        // Two timers run while the screen waits for the sensor; cancel and destroy must end both.
        waitFor(() -> timers(before) == 2);
        click(view, R.id.btn_cancel);
        controller.pause().stop().destroy();
        waitFor(() -> timers(before) == 0);
    }

    @Test
    public void aLinkDroppedAsTheSensorIsIdentifiedLeavesOnePoll() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        main_view view = open(1);
        // Read by reflection to time the drop to just after the sensor has answered.
        Field found = main_view.class.getDeclaredField("BltTrovato");
        found.setAccessible(true);
        // The sensor has answered; the next tick reads its identity.
        waitFor(() -> {
            try {
                return found.getBoolean(view);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        sensor.drop();
        running(controller);
        assertEquals(" VIPER R  Ver. 1.20", title(view));
        // After reconnecting and identifying the sensor, exactly one timer thread is left, not one
        // per attempt.
        waitFor(() -> timers(before) == 1);
    }

    @Test
    public void aLostLinkIsReportedOnceByTheReadThatFindsIt() throws Exception {
        sensor = new StandInSensor(1);
        BluetoothDevice device = pair("00:80:25:00:00:01", "TBD-1");
        sensor.attach(device);
        Blt blt = new Blt(Robolectric.buildActivity(Activity.class).get());
        CountDownLatch up = new CountDownLatch(1);
        AtomicInteger lost = new AtomicInteger();
        blt.setCommunicationCallback(new Blt.CommunicationCallback() {
            public void onConnect(BluetoothDevice d) { up.countDown(); }
            // Counts reports; a second one fails the test from whatever thread makes it.
            public void onDisconnect(BluetoothDevice d, String message) {
                if (lost.incrementAndGet() > 1) throw new AssertionError("the lost link is reported again");
            }
            public void onConnectError(BluetoothDevice d, String message) {}
            public void onError(String message) {}
            public void onByte() {}
        });
        blt.connectToDevice(device);
        // Waits at most 5 s for onConnect so the drop below hits an open link.
        assertTrue(up.await(5, TimeUnit.SECONDS));
        sensor.drop();
        // The read that meets the dropped link returns -1 and reports the loss exactly once.
        assertEquals(-1, blt.ReadByte(500));
        assertEquals(1, lost.get());
    }
}
