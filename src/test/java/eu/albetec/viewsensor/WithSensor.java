package eu.albetec.viewsensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sensorstub.StandInSensor;

/** A test that opens main_view on a stand-in sensor from Select, and leaves it afterwards. */
@RunWith(RobolectricTestRunner.class)
abstract class WithSensor {
    ActivityController<main_view> controller;
    StandInSensor sensor;

    main_view open(int tipo) throws Exception {
        sensor = new StandInSensor(tipo);
        controller = Bench.open(sensor);
        return controller.get();
    }

    /** Opens the sensor, waits for the walk test and stops it. */
    main_view stopped(int tipo) throws Exception {
        main_view view = open(tipo);
        Bench.running(controller);
        Bench.sent(sensor, 25);
        ((Button) view.findViewById(R.id.btnStop)).performClick();
        Bench.sent(sensor, 3);
        Bench.waitFor(() -> !sensor.streaming());
        return view;
    }

    /** The screen that main_view started last. */
    static <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @After
    public void leave() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        if (sensor != null) sensor.close();
    }
}
