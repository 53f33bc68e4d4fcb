package eu.albetec.viewsensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

import sensorstub.StandInSensor;

/**
 * Starts the app in its host here, Robolectric: a stand-in sensor named "TBD..." (model code from
 * -Dsensor.tipo, default 1) and one other device are paired, the launcher activity Select is
 * launched, and what its screen shows is printed. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The model code sets both the sensor's name and the StandInSensor; -Dsensor.tipo=N
        // overrides the default of 1.
        int tipo = Integer.getInteger("sensor.tipo", 1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice sensor = adapter.getRemoteDevice("00:80:25:00:00:01");
        shadowOf(sensor).setName("TBD-" + tipo);
        BluetoothDevice phone = adapter.getRemoteDevice("00:80:25:00:00:02");
        shadowOf(phone).setName("Phone");
        // Insertion order is kept, so the printed paired line reads Phone first, then the sensor.
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(phone);
        paired.add(sensor);
        // Both devices are paired before Select is launched, and the rows printed below are what
        // Select shows for this set.
        shadowOf(adapter).setBondedDevices(paired);
        StandInSensor standIn = new StandInSensor(tipo).attach(sensor);

        // setup() takes Select through create, start, resume and visible, so the toolbar and list
        // are ready to read.
        Select select = Robolectric.buildActivity(Select.class).setup().get();

        Toolbar toolbar = select.findViewById(R.id.my_toolbar);
        ListView list = select.findViewById(R.id.list);
        StringBuilder out = new StringBuilder("\n== Select ==\n");
        out.append("title:    ").append(toolbar.getTitle()).append('\n');
        out.append("subtitle: ").append(toolbar.getSubtitle()).append('\n');
        out.append("Bluetooth on: ").append(adapter.isEnabled()).append('\n');
        out.append("paired:");
        for (BluetoothDevice d : paired) out.append(' ').append(d.getName());
        out.append("\nrows:\n");
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append("  ").append(list.getAdapter().getItem(i)).append('\n');
        System.out.println(out);
        // Released only after the screen has been read.
        standIn.close();
    }
}
