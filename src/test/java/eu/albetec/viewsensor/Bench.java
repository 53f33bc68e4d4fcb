package eu.albetec.viewsensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import sensorstub.StandInSensor;

/** Paired devices, broadcasts and waiting, as the tests share them. */
class Bench {
    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    static BluetoothDevice device(String mac, String name) {
        BluetoothDevice d = adapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        return d;
    }

    static BluetoothDevice pair(String mac, String name) {
        BluetoothDevice d = device(mac, name);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // Adds to the devices already paired rather than replacing them; a null set is treated as
        // empty.
        if (adapter().getBondedDevices() != null) bonded.addAll(adapter().getBondedDevices());
        bonded.add(d);
        shadowOf(adapter()).setBondedDevices(bonded);
        return d;
    }

    /** Pairs the stand-in as "TBD-tipo", then taps its row in Select, as a user does. */
    static ActivityController<main_view> open(StandInSensor sensor) throws IOException {
        // The device is paired inside this call, before tapFirstRow starts Select, so Select can
        // list it.
        sensor.attach(pair("00:80:25:00:00:01", "TBD-" + sensor.tipo));
        return tapFirstRow();
    }

    static ActivityController<main_view> tapFirstRow() {
        // main_view is started with the intent that Select sent, and setup() runs it to resumed.
        return Robolectric.buildActivity(main_view.class, tap()).setup();
    }

    /** Starts Select and taps its first row: the intent that opens main_view. */
    static Intent tap() {
        Select select = Robolectric.buildActivity(Select.class).setup().get();
        ListView list = select.findViewById(R.id.list);
        // Taps position 0, so the device meant must be in Select's first row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Null when the tap started no activity.
        return shadowOf(select).getNextStartedActivity();
    }

    /** A screen opened on a block that the sensor sent, without a link. */
    static <T extends Activity> T offline(Class<T> type, int tipo, int verL, int... block) {
        viewsensor app = (viewsensor) RuntimeEnvironment.getApplication();
        Sensore sensore = new Sensore();
        sensore.tipo = tipo;
        sensore.ver_h = 1;
        sensore.ver_l = verL;
        sensore.Componi(6);
        app.set_sensore(sensore);
        // Blt needs an Activity; this one is only built, never started.
        Blt blt = new Blt(Robolectric.buildActivity(Activity.class).get());
        // Each int becomes one char of RxBuf, starting at index 0; the block has to fit RxBuf.
        for (int i = 0; i < block.length; i++) blt.RxBuf[i] = (char) block[i];
        app.set_blt(blt);
        // Screens such as Scan read the theme from the app in onCreate, so it is set before the
        // screen is built.
        app.set_CurrStyle(R.style.Theme_COMELIT);
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Waits until the sensor is identified and the walk test runs. */
    static main_view running(ActivityController<main_view> controller) {
        // The subtitle is compared with its leading space, as the toolbar shows it.
        waitFor(() -> subtitle(controller.get()).equals(" Walk test running"));
        return controller.get();
    }

    static String title(Activity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle());
    }

    static String subtitle(Activity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.my_toolbar)).getSubtitle());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static int checked(Activity activity, int group) {
        return ((RadioGroup) activity.findViewById(group)).getCheckedRadioButtonId();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the app has written these bytes to the sensor, in a row, then forgets what it wrote. */
    static void sent(StandInSensor sensor, int... bytes) {
        StringBuilder expected = new StringBuilder();
        for (int b : bytes) expected.append((char) b);
        waitFor(() -> {
            // received is filled on another thread, so both the check and the clear lock on it.
            synchronized (sensor.received) {
                // contains, not equals: other bytes may come before or after the run, but the run
                // itself must be unbroken.
                return sensor.received.toString().contains(expected.toString());
            }
        });
        synchronized (sensor.received) {
            // Cleared so that the next sent call matches only bytes written after this one.
            sensor.received.setLength(0);
        }
    }

    /**
     * The bars of a chart, once it has three: [1] is then drawn whole (bars are added on the
     * receive thread, field by field), and [0] holds the alarm (LAll) for the box.
     */
    static Barra[] drawn(CanvasView canvas) {
        try {
            // barra is private and read by name, so renaming the field breaks this only at run
            // time.
            Field field = CanvasView.class.getDeclaredField("barra");
            field.setAccessible(true);
            Barra[] bars = (Barra[]) field.get(canvas);
            // Waits on slot 2 because each new bar enters at slot 0 and older bars move up one
            // slot, as CanvasViewTest checks.
            waitFor(() -> bars[2].valore > 1);
            return bars;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the connection attempts that Blt has started to end. */
    static void connectsEnd() throws InterruptedException {
        // Matched by class name. Only threads alive now are joined, and join has no time limit, so
        // a thread that never ends hangs the test.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("Blt$ConnectThread")) t.join();
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the caller checks the outcome.
        idle();
    }

    static void adapterState(int state) {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in real time too, until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier condition) {
        // The limit is 20 s of wall time. Each round idles the main looper, then sleeps 20 ms so
        // that other threads can move on.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition that first holds on the last round still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    /** Text of the latest toast, which ToastForApp shows in its own TextView. */
    static String toast() {
        Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Null when no toast has been shown.
        return t == null ? null : ((TextView) t.getView()).getText().toString();
    }
}
