/*
 * Shows and edits a six-byte sensor setup record read from the receive buffer of the Bluetooth
 * link held by the application object. LoadParam decodes that buffer into radio groups and seek
 * bars and keeps a snapshot in ldatiConf. SaveParam rebuilds the record from the widgets twice:
 * into cdatiConf, for comparison with the snapshot, and into sdatiConf, for sending. The record is
 * sent only when some byte differs from the snapshot, either directly from the Save menu item or
 * after a yes/no dialog when leaving by back or the toolbar arrow. Inviadati sends a command, the
 * length and the bytes, then asks the main view to read the parameters again.
 */
package eu.albetec.viewsensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class setup_kapture extends AppCompatActivity {

    private Sensore sensore;
    private Blt blt;
    private main_view _view;
    /**
     * Length of the setup record; it bounds the snapshot copy, the comparison loop and the send
     * loop, and is itself sent as the length byte.
     */
    private static final byte len_setup = 6;
    /**
     * Snapshot of the loaded record; bytes 4 and 5 are overwritten with percents so they match the
     * form of cdatiConf.
     */
    private final char[] ldatiConf = new char[len_setup];
    /**
     * Bytes actually sent, with both trims rescaled back to 0 to 255.
     */
    private final char[] sdatiConf = new char[len_setup];
    /**
     * Record rebuilt from the widgets in the same form as ldatiConf, used only to detect a change.
     */
    private final char[] cdatiConf = new char[len_setup];

    private SeekBar sbQuiete, sbTrimUp, sbTrimDn;
    private RadioGroup tbMask, rgLed, rgQuiete, rgOutTam, rgOmbreUp, rgOmbreDn;
    private TextView tQuiete, tSensUp, tSensDn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it.
        setTheme( ((viewsensor)this.getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_kapture);

        sensore = ((viewsensor) this.getApplication()).get_sensore();
        blt  = ((viewsensor)this.getApplication()).get_blt();
        _view = ((viewsensor)this.getApplication()).get_view();

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        tQuiete = (TextView) findViewById(R.id.valquiete);
        tSensUp = (TextView) findViewById(R.id.sensup);
        tSensDn = (TextView) findViewById(R.id.sensdn);

        tbMask = (RadioGroup) findViewById(R.id.tbMask);
        rgLed = (RadioGroup) findViewById(R.id.rgLed);
        rgQuiete = (RadioGroup) findViewById(R.id.rgQuiete);
        rgOutTam = (RadioGroup) findViewById(R.id.rgOutTam);
        sbQuiete = (SeekBar) findViewById(R.id.valQuiete);
        sbTrimUp = (SeekBar) findViewById(R.id.trimUp);
        rgOmbreUp = (RadioGroup) findViewById(R.id.ombreUp);
        sbTrimDn = (SeekBar) findViewById(R.id.trimDn);
        rgOmbreDn =(RadioGroup) findViewById(R.id.ombreDn);

        // The toolbar arrow takes the same path as the back key: ask before sending, or just close
        // if nothing changed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setup_kapture.this.SaveParam(false);
            }
        });
        sbQuiete.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SetValoreQuiete(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        sbTrimUp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SetValoreTrimUp(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        sbTrimDn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SetValoreTrimDn(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Rows this sensor lacks are hidden; SaveParam checks the tamper group's visibility, so a
        // hidden group never sets bit 6.
        if(!sensore.ConTampFisso) rgOutTam.setVisibility(View.GONE);
        if(!sensore.ConQuiete) findViewById(R.id.LLQuiete).setVisibility(View.GONE);

        toolbar.setTitle(" " + sensore.Nome);
        toolbar.setSubtitle(" " + getString(R.string.setup));

        // Listeners are attached before loading, so each setProgress that changes a value also
        // refreshes its label.
        LoadParam();
    }

    /**
     * Each seek-bar step is ten seconds: progress 3 shows 30 Sec.
     */
    private void SetValoreQuiete(int Pos) {

        String msg = String.format(Locale.getDefault(),
                "%s %d Sec.",
                getString(R.string.quiet_time),
                Pos * 10);
        tQuiete.setText(msg);
    }

    private void SetValoreTrimUp(int Pos) {

        String msg = String.format(Locale.getDefault(), "%s %d%%", getString(R.string.head_piro), Pos);
        tSensUp.setText(msg);
    }

    private void SetValoreTrimDn(int Pos) {

        String msg = String.format(Locale.getDefault(), "%s %d%%", getString(R.string.head_mw), Pos);
        tSensDn.setText(msg);
    }
    @Override
    public void onBackPressed() {
        SaveParam(false);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_Save) {
            SaveParam(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void LoadParam() {
        int x;

        sbQuiete.setProgress(1);
        sbTrimDn.setProgress(1);
        sbTrimUp.setProgress(1);

        // Copies the raw record first; bytes 2, 4 and 5 are then replaced below where the widgets
        // hold a different form.
        System.arraycopy(blt.RxBuf, 0, ldatiConf, 0, len_setup);

        // Bit 0 with bit 4 selects Mask3, bit 0 alone Mask1, and bit 0 clear selects Mask2
        // whatever bit 4 holds.
        if(IsBitSet(blt.RxBuf[0], 0)) {
            if(IsBitSet(blt.RxBuf[0], 4))
                tbMask.check(R.id.rBMask3);
            else
                tbMask.check(R.id.rBMask1);
        } else
            tbMask.check(R.id.rBMask2);

        if(IsBitSet(blt.RxBuf[0], 1))
            rgLed.check(R.id.rLed2);
        else
            rgLed.check(R.id.rLed1);

        if(IsBitSet(blt.RxBuf[0], 2))
            rgQuiete.check(R.id.rRt2);
        else
            rgQuiete.check(R.id.rRt1);

        if(IsBitSet(blt.RxBuf[0], 6))
            rgOutTam.check(R.id.rTam2);
        else
            rgOutTam.check(R.id.rTam1);

        // The quiet byte is used as seek-bar steps, so raw 3 means 30 seconds.
        x = blt.RxBuf[2];

        if(sensore.ConQuiete) {
            sbQuiete.setProgress(x);
            ldatiConf[2] = (char) x;
        }

        // Byte 3 holds the up choice in the high nibble and the down choice in the low one: 0x23
        // checks up 2 and down 3. A nibble outside 1 to 4 leaves its group as it was.
        x = (blt.RxBuf[3] & 0xf0) >> 4;
        switch (x) {
            case 1 :rgOmbreUp.check(R.id.rBombreUp1);
                    break;
            case 2 :rgOmbreUp.check(R.id.rBombreUp2);
                    break;
            case 3 :rgOmbreUp.check(R.id.rBombreUp3);
                    break;
            case 4 :rgOmbreUp.check(R.id.rBombreUp4);
                    break;
        }

        x = blt.RxBuf[3] & 0xf;
        switch (x) {
            case 1 :rgOmbreDn.check(R.id.rBombreDn1);
                    break;
            case 2 :rgOmbreDn.check(R.id.rBombreDn2);
                    break;
            case 3 :rgOmbreDn.check(R.id.rBombreDn3);
                    break;
            case 4 :rgOmbreDn.check(R.id.rBombreDn4);
                    break;
        }

        // Integer division rounds down: raw 199 gives 19900 / 255 = 78 percent.
        x = (blt.RxBuf[4] * 100) / 255;
        sbTrimDn.setProgress(x);
        ldatiConf[4] = (char) x;

        x = (blt.RxBuf[5] * 100) / 255;
        sbTrimUp.setProgress(x);
        ldatiConf[5] = (char) x;

        // setProgress notifies the listener only when the value changes, so the labels are written
        // here as well.
        SetValoreQuiete(sbQuiete.getProgress());
        SetValoreTrimUp(sbTrimUp.getProgress());
        SetValoreTrimDn(sbTrimDn.getProgress());
    }

    /**
     * Save is true from the Save menu item and false from back or the toolbar arrow; only the
     * false case asks the user first.
     */
    private void SaveParam(boolean Save) {
        int i = 0;
        byte bt = 0;

        RadioButton rb;
        rb = (RadioButton) findViewById(tbMask.getCheckedRadioButtonId());
        // Inverse of the decoding in LoadParam: Mask3 sets bits 0 and 4, Mask1 only bit 0, and any
        // other choice leaves both clear.
        if(rb == findViewById(R.id.rBMask3)) {
            bt = BitSet(bt, 0);
            bt = BitSet(bt, 4);
        } else if(rb == findViewById(R.id.rBMask1))
            bt = BitSet(bt, 0);

        rb = (RadioButton) findViewById(rgLed.getCheckedRadioButtonId());
        if(rb == findViewById(R.id.rLed2))
            // LED ON
            bt = BitSet(bt, 1);

        rb = (RadioButton) findViewById(rgQuiete.getCheckedRadioButtonId());
        if(rb == findViewById(R.id.rRt2))
            // Impulso inattività
            bt = BitSet(bt, 2);

        if(rgOutTam.getVisibility() == View.VISIBLE) {
            rb = (RadioButton) findViewById(rgOutTam.getCheckedRadioButtonId());
            if(rb == findViewById(R.id.rTam2))
                // Tamper
                bt = BitSet(bt, 6);
        }

        // Byte 1 is always built as 0.
        cdatiConf[0] = sdatiConf[0] = (char) bt;
        cdatiConf[1] = sdatiConf[1] = 0;

        // Without a quiet-time row, byte 2 is sent as 0.
        if(sensore.ConQuiete)
            bt = (byte) sbQuiete.getProgress();
        else
            bt = 0;
        cdatiConf[2] = sdatiConf[2] = (char) bt;

        // the first choice of each group is the default
        rb = (RadioButton) findViewById(rgOmbreUp.getCheckedRadioButtonId());
        byte om = 0x10;
        if(rb == findViewById(R.id.rBombreUp2))
            om = 0x20;
        else if(rb == findViewById(R.id.rBombreUp3))
            om = 0x30;
        else if(rb == findViewById(R.id.rBombreUp4))
            om = 0x40;

        // Any down choice other than 2 to 4 adds 1, so with no selection at all byte 3 becomes
        // 0x11.
        rb = (RadioButton) findViewById(rgOmbreDn.getCheckedRadioButtonId());
        if(rb == findViewById(R.id.rBombreDn2))
            om += 0x2;
        else if(rb == findViewById(R.id.rBombreDn3))
            om += 0x3;
        else if(rb == findViewById(R.id.rBombreDn4))
            om += 0x4;
        else
            om += 0x1;

        cdatiConf[3] = sdatiConf[3] = (char) om;

        // Percent is kept here for comparison. The device receives the rescaled value, rounded up so
        // that it loads as the same percent again: 78 goes out as 199.
        cdatiConf[4] = (char) (sbTrimDn.getProgress());

        sdatiConf[4] = (char) ((sbTrimDn.getProgress() * 255 + 99) / 100);

        cdatiConf[5] = (char) (sbTrimUp.getProgress());

        // With the same rounding, 100 percent goes out as 255 and 0 as 0.
        sdatiConf[5] = (char) ((sbTrimUp.getProgress() * 255 + 99) / 100);

        int xi = -1;

        // Stops at the first byte that differs; xi stays -1 only when all six match.
        for (; i < len_setup; i++)
            if(ldatiConf[i] != cdatiConf[i]) {
                xi = i;
                break;
            }

        // The return keeps the activity open until the dialog is answered; the dialog's buttons
        // call finish themselves.
        if(xi >= 0) {
            if(!Save) {
                askInviadati();
                return;
            }
            Inviadati();
        }
        // Reached after a direct send or when nothing changed, in which case nothing is sent.
        finish();
    }

    /**
     * Yes sends the record and closes; No shows the not-saved toast and closes without sending.
     */
    private void askInviadati() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.setup);
        builder.setMessage(R.string.ask_save_setup);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Inviadati();
                setup_kapture.this.finish();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ToastForApp.toastNow(getString(R.string.setup_ko), Toast.LENGTH_LONG,
                        setup_kapture.this.getApplicationContext());
                setup_kapture.this.finish();
            }

        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the command byte, the length byte and the six sdatiConf bytes with short pauses
     * between them. The sleeps run on the calling thread, which is the UI thread for the menu and
     * dialog handlers.
     */
    private void Inviadati() {
        SystemClock.sleep(10);
        blt.Invia(Constants.CmdCOLLAUDO20);

        SystemClock.sleep(100);
        blt.Invia(len_setup);
        for (int i = 0; i < len_setup; i++) {
            SystemClock.sleep(10);
            blt.Invia((byte) sdatiConf[i]);
        }
        ToastForApp.toastNow(getString(R.string.setup_ok), Toast.LENGTH_LONG,
                this.getApplicationContext());
        SystemClock.sleep(1000);
        // After the one-second pause, the main view is asked to fetch the parameters again.
        _view.AskParamC18();
    }

    /**
     * Returns x with one bit set: setting bit 0 and then bit 4 on 0 gives 0x11.
     */
    public byte BitSet(byte x, int bit) { return (byte) (x | (1 << bit)); }
    /**
     * Takes an int so a char from the receive buffer can be tested after widening.
     */
    public boolean IsBitSet(int x, int bit) { return (x & (1 << bit)) != 0; }

}
