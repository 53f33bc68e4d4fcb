/*
 * Drives the Select screen and the Scan screen under Robolectric with shadowed Bluetooth. Devices
 * are paired through the static helpers before or after the screen starts, and the tests read back
 * the visible rows, the started intents and the toasts. drag feeds a list a full touch gesture, so
 * the same pull-to-refresh path as a finger is exercised, and adapterState pushes adapter on/off
 * changes into the running screen.
 */
package eu.albetec.viewsensor;

import static eu.albetec.viewsensor.Bench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    private Select start() {
        return Robolectric.buildActivity(Select.class).setup().get();
    }

    /**
     * Sends down, two moves and up, 50 ms apart, at x 100 with one down time, so the list sees a
     * single continuous vertical gesture from "from" to "to".
     */
    private static void drag(ListView list, float from, float to) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, to, 0));
    }

    @Test
    public void listsTheThemedScreenWithBluetoothOnAndOnlyTbdDevices() {
        // The adapter starts off so the test can see that opening the screen turns it on.
        shadowOf(adapter()).setEnabled(false);
        pair("00:11:22:33:44:01", "TBD sensor 1");
        pair("00:11:22:33:44:02", "Phone");
        pair("00:11:22:33:44:03", "TBD sensor 2");

        Select select = start();

        assertEquals(R.style.Theme_COMELIT, ((viewsensor) select.getApplication()).get_CurrStyle());
        assertEquals(6, ((viewsensor) select.getApplication()).get_Ditta());
        Toolbar toolbar = select.findViewById(R.id.my_toolbar);
        assertEquals(" Motion Sensors", toolbar.getTitle().toString());
        assertEquals(" Sensor Viewer (v2.10)", toolbar.getSubtitle().toString());
        assertTrue(adapter().isEnabled());
        // "Phone" does not appear, so only devices named with TBD are listed, in pairing order.
        assertEquals(Arrays.asList("TBD sensor 1", "TBD sensor 2"), rows(select.findViewById(R.id.list)));
    }

    @Test
    public void aRowOpensTheSensorAtItsPairedIndexPastSkippedDevices() {
        pair("00:11:22:33:44:01", "TBD sensor 1");
        pair("00:11:22:33:44:02", "Phone");
        pair("00:11:22:33:44:03", "TBD sensor 2");
        Select select = start();
        ListView list = select.findViewById(R.id.list);

        // Row 1 is "TBD sensor 2", which sits at paired index 2 because "Phone" at index 1 is
        // skipped; the "pos" extra must carry 2, not the row number.
        list.performItemClick(list.getChildAt(1), 1, 1);

        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(main_view.class.getName(), next.getComponent().getClassName());
        assertEquals("TBD sensor 2", ((BluetoothDevice) ((viewsensor) select.getApplication()).get_blt()
                .getPairedDevices().get(next.getIntExtra("pos", -1))).getName());
    }

    @Test
    public void aPullPastTheSlideRebuildsTheListOnce() {
        pair("00:11:22:33:44:01", "TBD sensor 1");
        Select select = start();
        ListView list = select.findViewById(R.id.list);
        // Paired after the screen started, so sensor 5 appears only after a refresh.
        pair("00:11:22:33:44:05", "TBD sensor 5");

        // A 390-pixel pull does not get past the slide, so the list still holds one row.
        drag(list, 10, 400);
        assertEquals(1, list.getAdapter().getCount());

        drag(list, 10, 700);
        idle();
        assertEquals(Arrays.asList("TBD sensor 1", "TBD sensor 5"), rows(list));

        // Pairs suffixes 10 to 23, fourteen devices, which makes sixteen rows; that is enough to
        // overflow the screen, so fewer children than rows are laid out.
        for (int i = 10; i < 24; i++) pair("00:11:22:33:44:" + i, "TBD sensor " + i);
        drag(list, 10, 700);
        idle();
        assertTrue(list.getChildCount() < list.getCount());
        pair("00:11:22:33:44:30", "TBD sensor 30");
        drag(list, 10, 700);
        idle();
        // Sixteen rows plus sensor 30 make seventeen; the newest pairing is the last row, at index
        // 16.
        assertEquals(17, list.getCount());
        assertEquals("TBD sensor 30", list.getAdapter().getItem(16));
    }

    @Test
    public void aPullStartsOnlyAtTheTopAndOnlyOnceUntilRefreshCompletes() {
        Select select = start();
        MyPullToRefresh pull = select.findViewById(R.id.pull_to_refresh);
        ListView list = select.findViewById(R.id.list);
        final int[] calls = {0};
        // Replaces the screen's own listener so only the pull detection is counted.
        pull.setOnRefreshListener(() -> calls[0]++);

        drag(list, 10, 700);
        drag(list, 10, 700);
        // The second pull is ignored because the first refresh has not been completed.
        assertEquals(1, calls[0]);

        pull.refreshComplete();
        drag(list, 10, 700);
        assertEquals(2, calls[0]);

        pull.refreshComplete();
        String[] many = new String[60];
        Arrays.fill(many, "TBD");
        // Sixty rows let the list scroll away from the top, and row 30 becomes the first visible
        // one.
        list.setAdapter(new android.widget.ArrayAdapter<>(select, R.layout.list_item, many));
        list.setSelection(30);
        idle();
        assertEquals(30, list.getFirstVisiblePosition());
        drag(list, 10, 700);
        // With the list not at its top, a pull does not start a refresh, so the count stays 2.
        assertEquals(2, calls[0]);
    }

    @Test
    public void bluetoothOffDisablesTheListAndOnRebuildsIt() {
        pair("00:11:22:33:44:01", "TBD sensor 1");
        Select select = start();
        ListView list = select.findViewById(R.id.list);

        // Turning Bluetooth off disables the list and shows a toast.
        adapterState(BluetoothAdapter.STATE_OFF);
        assertFalse(list.isEnabled());
        assertEquals("Turn on bluetooth", toast());

        // A device paired while the adapter is off shows up once it turns on, because the list is
        // rebuilt.
        pair("00:11:22:33:44:06", "TBD sensor 6");
        adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(list.isEnabled());
        assertEquals(Arrays.asList("TBD sensor 1", "TBD sensor 6"), rows(list));
    }

    @Test
    public void notInListScansAndPairsTheTappedDevice() {
        Select select = start();
        ((Button) select.findViewById(R.id.not_in_list)).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(Scan.class.getName(), next.getComponent().getClassName());
        Scan scan = Robolectric.buildActivity(Scan.class, next).setup().get();
        // Opening Scan starts discovery on the adapter.
        assertTrue(adapter().isDiscovering());

        BluetoothDevice found = device("00:11:22:33:44:07", "TBD sensor 7");
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The same device found twice still gives one row.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        ListView list = scan.findViewById(R.id.list);
        assertEquals(Arrays.asList("TBD sensor 7"), rows(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the row and then a bond change from bonding to bonded ends the scan with a toast
        // naming the device.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        assertEquals("Paired with TBD sensor 7", toast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanShowsTheErrorWhenBluetoothGoesOff() {
        // Scan is built without the Select intent, and the adapter turning off only shows an
        // error; the screen stays open.
        Scan scan = Robolectric.buildActivity(Scan.class).setup().get();
        adapterState(BluetoothAdapter.STATE_OFF);
        assertEquals("Bluetooth turned off", toast());
        assertFalse(scan.isFinishing());
    }
}
