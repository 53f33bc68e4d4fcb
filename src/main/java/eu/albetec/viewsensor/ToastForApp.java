/*
 * Shows a long toast through a plain TextView. A level of 0 gives white text on black, and any
 * other level gives black on white.
 */
package eu.albetec.viewsensor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;
import android.widget.Toast;

public class ToastForApp {

    public static void toastNow(String message, int levelToastHelp, Context context) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        TextView v = new TextView(context);

        if (levelToastHelp == 0) {
            v.setBackgroundColor(Color.BLACK);
            v.setTextColor(Color.WHITE);
        } else {
            v.setBackgroundColor(Color.WHITE);
            v.setTextColor(Color.BLACK);
        }

        v.setTextSize(16);
        v.setTypeface(Typeface.create("normal", Typeface.NORMAL));
        v.setPadding(15, 15, 15, 15);
        v.setText(message);

        // setView replaces the default toast layout, so the colours and padding set above are what
        // the user sees.
        toast.setView(v);
        toast.show();
    }

}
