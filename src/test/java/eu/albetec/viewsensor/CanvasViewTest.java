/*
 * Tests CanvasView's bar history and integral line on a view laid out 1080 by 510, reading its
 * private barra and rLineaInt fields by reflection. Each test feeds values through AddBarr or
 * SetValInteg and checks the stored pixel heights, colours and line position.
 */
package eu.albetec.viewsensor;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CanvasViewTest {
    private CanvasView canvas;

    @Before
    public void size() {
        canvas = new CanvasView(RuntimeEnvironment.getApplication(), null);
        // 510 pixels tall: two pixels a sensor step.
        canvas.layout(0, 0, 1080, 510);
    }

    private Barra[] bars() throws Exception {
        Field field = CanvasView.class.getDeclaredField("barra");
        field.setAccessible(true);
        return (Barra[]) field.get(canvas);
    }

    private static Barra bar(float value, boolean led, boolean integ) {
        Barra b = new Barra();
        b.valore = value;
        b.Led = led;
        b.integ = integ;
        return b;
    }

    @Test
    public void addBarrScalesShiftsAndColoursTheBars() throws Exception {
        // The newest bar lands at index 0 and older ones move up: 0 becomes 1, 50 becomes 100 and
        // 100 becomes 200 pixels; red is Led with integ, amber Led alone, green no Led.
        canvas.AddBarr(bar(100, true, true));
        canvas.AddBarr(bar(50, true, false));
        canvas.AddBarr(bar(0, false, true));

        Barra[] bars = bars();
        assertEquals(1, bars[0].valore, 0);
        assertEquals(0xff00ff00, bars[0].color);
        assertEquals(100, bars[1].valore, 0);
        assertEquals(0xffffb300, bars[1].color);
        assertEquals(200, bars[2].valore, 0);
        assertEquals(0xffff0000, bars[2].color);

        // History moves on to the last bar that fits ((1080 - 50) / 21 = 49), and no further.
        for (int i = 0; i < 46; i++) canvas.AddBarr(bar(10, false, false));
        assertEquals(200, bars[48].valore, 0);
        canvas.AddBarr(bar(10, false, false));
        assertEquals(200, bars[49].valore, 0);
        // Slot 50 lies past the last bar that fits, so the 200 stops at 49 and slot 50 keeps 1.
        assertEquals(1, bars[50].valore, 0);
    }

    @Test
    public void aChartWiderThanItsBarsDrawsAndShiftsTheBarsItHas() throws Exception {
        // (3000 - 50) / 21 = 140 bars would fit; the chart keeps 130.
        canvas.layout(0, 0, 3000, 510);
        for (int i = 1; i <= 140; i++) canvas.AddBarr(bar(i, false, false));
        // Drawing runs across a width that fits more bars than the chart keeps; after 140 values
        // the newest, 140, is 280 pixels at index 0 and slot 129 holds 11 as 22.
        canvas.draw(new Canvas(Bitmap.createBitmap(3000, 510, Bitmap.Config.ARGB_8888)));
        assertEquals(140 * 2, bars()[0].valore, 0);
        assertEquals(11 * 2, bars()[129].valore, 0);
    }

    @Test
    public void setValIntegDrawsTheLineAtTheScaledIntegralUpToTheClamp() throws Exception {
        Field field = CanvasView.class.getDeclaredField("rLineaInt");
        field.setAccessible(true);
        RectF line = (RectF) field.get(canvas);

        canvas.MaxInteg = 5000;
        canvas.ValInteg = 2500;
        canvas.SetValInteg();
        // 2500 of 5000 is half of 255 steps, truncated to 127, so the top sits 254 pixels up, at
        // 256, and the line is 3 pixels thick.
        assertEquals(510 - 127 * 2, line.top, 0);
        assertEquals(line.top + 3, line.bottom, 0);

        canvas.ValInteg = 6000;
        canvas.SetValInteg();
        // 6000 is above MaxInteg, so the line stops at 250 steps, 500 pixels up, at 10.
        assertEquals(510 - 250 * 2, line.top, 0);
    }
}
