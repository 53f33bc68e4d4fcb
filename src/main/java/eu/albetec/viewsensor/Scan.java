/*
 * Runs a Bluetooth scan through Blt, lists each device it reports, and asks Blt to pair the one
 * tapped. The found list and the adapter's rows grow together in the same order, so a tapped row's
 * position indexes its device in found. A pairing success toasts the device name and closes the
 * screen; errors are toasted and the screen stays open.
 */
package eu.albetec.viewsensor;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks for Bluetooth devices that are not paired yet, lists them, and pairs the one tapped.
 */
public class Scan extends Activity implements Blt.DiscoveryCallback {

    private final List<BluetoothDevice> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Blt blt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(((viewsensor) getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan);
        ListView list = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<>(this, R.layout.list_item);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                blt.pair(found.get(pos));
            }
        });

        blt = new Blt(this);
        blt.setDiscoveryCallback(this);
        blt.scanDevices();
    }

    @Override
    public void onDevice(BluetoothDevice device) {
        // A device may be reported more than once during one scan.
        if (found.contains(device)) return;
        // contains relies on BluetoothDevice equality, which compares addresses, so a repeat
        // report of the same address adds no second row.
        found.add(device);
        // A device may report no name; its address then fills the row.
        adapter.add(device.getName() != null ? device.getName() : device.getAddress());
    }

    @Override
    public void onPair(BluetoothDevice device) {
        ToastForApp.toastNow("Paired with " + device.getName(), Toast.LENGTH_LONG, getApplicationContext());
        finish();
    }

    @Override
    public void onUnpair(BluetoothDevice device) {
    }

    @Override
    public void onError(String message) {
        ToastForApp.toastNow(message, Toast.LENGTH_LONG, getApplicationContext());
    }

    @Override
    public void onFinish() {
    }
}
