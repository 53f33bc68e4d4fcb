/*
 * Lists paired Bluetooth devices whose names start with "TBD" and opens main_view for the tapped
 * one, passing that device's index in the full paired list as the "pos" extra. onCreate first
 * picks the application style and titles from R.string.xditta, then applies the theme. It stores a
 * new Blt on the application object, asks it to enable Bluetooth, wires the list and
 * pull-to-refresh, and fills the list. A receiver for adapter state changes disables the list when
 * Bluetooth turns off and refills it when it turns on. The registered flag makes sure the receiver
 * is unregistered at most once, either on leaving for main_view or in onDestroy.
 */
package eu.albetec.viewsensor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Select extends Activity implements MyPullToRefresh.OnRefreshListener{

    /**
     * Last paired-device list read from bt; the values in pairedPos are indexes into this order.
     */
    private List<BluetoothDevice> paired;
    private MyPullToRefresh pull_to_refresh;
    private ListView listView;
    private Blt bt;
    private Button not_found;
    // Index in the paired device list for each row shown in listView
    private List<Integer> pairedPos = new ArrayList<Integer>();
    /**
     * True while mReceiver is registered; checked before each unregisterReceiver, since
     * unregistering a receiver that is not registered throws.
     */
    private boolean registered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Integer.MIN_VALUE is the fallback when the extra is missing; it matches no case,
                // so the broadcast is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Select.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Disabling the list stops taps from opening main_view while
                                // Bluetooth is off.
                                listView.setEnabled(false);
                            }
                        });
                        ToastForApp.toastNow("Turn on bluetooth", Toast.LENGTH_SHORT, Select.this.getApplicationContext());
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Select.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Re-reads the paired devices from bt and rebuilds the rows before
                                // taps are allowed again.
                                addDevicesToList();
                                listView.setEnabled(true);
                            }
                        });
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // R.string.xditta must parse as an integer or valueOf throws; values other than the DITTA_
        // codes set no style here.
        final int xditta = Integer.valueOf(getString(R.string.xditta));
        if(xditta == Constants.DITTA_ALBETEC) {
            ((viewsensor)getApplication()).set_CurrStyle(R.style.Theme_ALBETEC);
        }
        else if(xditta==Constants.DITTA_SICURIT) {
            ((viewsensor) getApplication()).set_CurrStyle(R.style.Theme_SICURIT);
        }
        else if(xditta==Constants.DITTA_ASCANI) {
            ((viewsensor) getApplication()).set_CurrStyle(R.style.Theme_ASCANI);
        }
        else if(xditta==Constants.DITTA_SKYNET) {
            ((viewsensor) getApplication()).set_CurrStyle(R.style.Theme_SKYNET);
        }
        else if(xditta==Constants.DITTA_NEXTTEC) {
            ((viewsensor) getApplication()).set_CurrStyle(R.style.Theme_NEXTTEC);
        }
        else if(xditta==Constants.DITTA_DODIC) {
            ((viewsensor) getApplication()).set_CurrStyle(R.style.Theme_ALBETEC);
        }
        else if(xditta==Constants.DITTA_COMELIT) {
            ((viewsensor) getApplication()).set_CurrStyle(R.style.Theme_COMELIT);
        }
        ((viewsensor) getApplication()).set_AppTitolo(" "+getString(R.string.ditta_name));
        ((viewsensor) getApplication()).set_AppSottoTitolo(" "+getString(R.string.app_name) + " (v2.10)");

        // setTheme has to run before super.onCreate and setContentView, or the style chosen above
        // would not apply to the inflated views.
        setTheme(((viewsensor)getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle(((viewsensor)getApplication()).get_AppTitolo());
        toolbar.setSubtitle(((viewsensor)getApplication()).get_AppSottoTitolo());


        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before enableBluetooth is called, so the STATE_ON broadcast from turning the
        // adapter on reaches mReceiver and refills the list.
        registerReceiver(mReceiver, filter);
        registered = true;
        ((viewsensor)getApplication()).set_Ditta(xditta);
        // Also stored on the application object, not only in this activity's field.
        bt = new Blt(Select.this);
        ((viewsensor)getApplication()).set_blt(bt);

        bt.enableBluetooth();
        pull_to_refresh = (MyPullToRefresh) findViewById(R.id.pull_to_refresh);
        listView = (ListView) findViewById(R.id.list);
        not_found = (Button) findViewById(R.id.not_in_list);
        // The Scan button starts invisible; addDevicesToList enables it but never changes its
        // visibility.
        not_found.setVisibility(View.INVISIBLE);

        pull_to_refresh.setListView(listView);
        pull_to_refresh.setOnRefreshListener(this);

        pull_to_refresh.setSlide(500);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                                                Intent myIntent = new Intent(Select.this, main_view.class);
                                                // The row index is mapped to the full-list index
                                                // through pairedPos; with paired [TBD1, Phone,
                                                // TBD2], rows 0 and 1 map to 0 and 2.
                                                myIntent.putExtra("pos", pairedPos.get(pos));
                                                // Unregisters before leaving, so state changes no
                                                // longer touch this list; clearing the flag stops
                                                // onDestroy from unregistering a second time.
                                                if (registered) {
                                                    Select.this.unregisterReceiver(mReceiver);
                                                    Select.this.registered = false;
                                                }
                                                Select.this.startActivity(myIntent);
                                            }
                                        }

        );

        not_found.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Select.this, Scan.class);
                Select.this.startActivity(myIntent);
            }
        });

        addDevicesToList();
    }

    @Override
    public void onRefresh() {

        // Applies the same filtering as addDevicesToList, but swaps in the adapter on the UI
        // thread. pairedPos is updated at once, while the paired field changes only when the
        // posted Runnable runs.
        List<BluetoothDevice> paired = bt.getPairedDevices();
        List<String> names= new ArrayList<>();
        final ArrayAdapter<String> adapter;
        int pos =0;
        pairedPos.clear();
        for(BluetoothDevice dev: paired){
            // Devices with a null name are skipped but still advance pos, so each pairedPos entry
            // stays the device's index in the full list.
            if(dev.getName() != null && dev.getName().startsWith("TBD")) {
                names.add(dev.getName());
                pairedPos.add(pos);
            }
            pos++;
        }
        String[] stringArray = names.toArray(new String[names.size()]);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, stringArray);

        runOnUiThread(new Runnable() {
            public void run() {
                // Removes the row views on the screen before swapping in the new adapter.
                listView.removeViews(0, listView.getChildCount());
                listView.setAdapter(adapter);
                // The field gets a fresh read from bt rather than the local list filtered above.
                Select.this.paired = bt.getPairedDevices();
            }
        });

        // Ends the pull gesture without waiting for the posted adapter swap.
        pull_to_refresh.refreshComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver may already have been unregistered when a row was tapped.
        if(registered) {
            unregisterReceiver(mReceiver);
            registered = false;
        }
    }

    /**
     * Sets the adapter directly, so it must run on the UI thread; it is called from onCreate and
     * from the STATE_ON Runnable.
     */
    private void addDevicesToList(){
        int pos =0;
        paired = bt.getPairedDevices();
        List<String> names= new ArrayList<>();

        pairedPos.clear();
        for(BluetoothDevice dev: paired){
            if(dev.getName() != null && dev.getName().startsWith("TBD")) {
                names.add(dev.getName());
                pairedPos.add(pos);
            }
            pos++;
        }
        String[] stringArray = names.toArray(new String[names.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, stringArray);
        listView.setAdapter(adapter);
        not_found.setEnabled(true);
    }

}
