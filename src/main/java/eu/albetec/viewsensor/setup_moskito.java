/*
 * Shows and edits the eight-byte setup of the current sensor. LoadParam decodes blt.RxBuf into
 * radio groups and seek bars. SaveParam encodes the form twice: into cdatiConf on the form's scale
 * and into sdatiConf on the device's scale. Comparing cdatiConf with the loaded snapshot ldatiConf
 * decides whether anything changed. Back and toolbar navigation ask before sending a change, while
 * the Save menu item sends at once. Inviadati writes the bytes through the shared link and then
 * calls AskParamC18 on the main view.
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
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class setup_moskito extends AppCompatActivity {

    /**
     * Number of configuration bytes read from the receive buffer and sent back; each of the three
     * arrays below holds one byte per slot.
     */
    private static final byte len_setup = 8;

    /**
     * Snapshot of the received bytes; LoadParam overwrites slots 2 to 5 with the values shown in
     * the bars, so they share the scale of cdatiConf.
     */
    private final char[] ldatiConf = new char[len_setup];
    /**
     * Bytes Inviadati sends to the device, on the device scale: quiet time in seconds and trims on
     * 0..255.
     */
    private final char[] sdatiConf = new char[len_setup];
    /**
     * Current form values on the same scale as ldatiConf, used only to detect whether anything
     * changed.
     */
    private final char[] cdatiConf = new char[len_setup];
    private Blt blt;
    private Sensore sensore;
    private main_view _view;

    private RadioGroup
            tbMask, rgOutTam, rgLed, rgQuiete,
            rSx, rCx, rDx,
            rOmbreSx, rOmbreCx, rOmbreDx;
    private SeekBar
            sbQuiete, sTrimSx, sTrimCx, sTrimDx;
    private TextView
            tQuiete, tSensSx, tSensCx, tSensDx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // the application's chosen style.
        setTheme(((viewsensor) getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_moskito);

        // Sensor, link and main view are shared objects held by the application, not created here.
        sensore = ((viewsensor) getApplication()).get_sensore();
        blt = ((viewsensor) getApplication()).get_blt();
        _view = ((viewsensor) getApplication()).get_view();
        Toolbar myToolbar =  findViewById(R.id.my_toolbar);
        tbMask = findViewById(R.id.tbMask);
        rgLed = findViewById(R.id.rgLed);
        rgOutTam = findViewById(R.id.rgOutTam);
        tQuiete = findViewById(R.id.valquiete);
        sbQuiete =  findViewById(R.id.valQuiete);
        rgQuiete = findViewById(R.id.rgQuiete);
        tSensSx = findViewById(R.id.tvSensSx);
        sTrimSx =  findViewById(R.id.trimSx);
        rSx =  findViewById(R.id.rdSx);
        rOmbreSx =  findViewById(R.id.ombreSx);
        tSensCx = findViewById(R.id.tvSensCx);
        sTrimCx =  findViewById(R.id.trimCx);
        rCx =  findViewById(R.id.rdCx);
        rOmbreCx =  findViewById(R.id.ombreCx);
        tSensDx = findViewById(R.id.tvSensDx);
        sTrimDx =  findViewById(R.id.trimDx);
        rDx =  findViewById(R.id.rdDx);
        rOmbreDx =  findViewById(R.id.ombreDx);
        // Toolbar navigation behaves like back: it goes through SaveParam with a confirmation
        // prompt when something changed.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveParam(false);
            }
        });

        // Each bar listener refreshes its label on every progress change, including changes set
        // from code in LoadParam.
        sbQuiete.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                SetValoreQuiete(sb.getProgress());
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {
            }
            @Override public void onStopTrackingTouch(SeekBar sb) {
            }
        });
        sTrimSx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                SetValoreTrimSx(sb.getProgress());
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {
            }
            @Override public void onStopTrackingTouch(SeekBar sb) {
            }
        });
        sTrimCx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                SetValoreTrimCx(sb.getProgress());
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {
            }
            @Override public void onStopTrackingTouch(SeekBar sb) {
            }
        });
        sTrimDx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                SetValoreTrimDx(sb.getProgress());
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {
            }
            @Override public void onStopTrackingTouch(SeekBar sb) {
            }
        });

        // Rows for features the sensor lacks are hidden; SaveParam checks these same conditions,
        // so hidden options add no bits.
        if(!sensore.ConTampFisso)
            rgOutTam.setVisibility(View.GONE);

        if(!sensore.ConQuiete)
            findViewById(R.id.LLQuiete).setVisibility(View.GONE);

        myToolbar.setTitle(" "+sensore.Nome);
        myToolbar.setSubtitle(" "+getString(R.string.setup));

        // LoadParam runs after all views and listeners are bound, because it checks radio buttons
        // and moves bars.
        LoadParam();
    }

    /**
     * The format puts a literal 0 after the number, so the bar counts tens of seconds: progress 3
     * shows 30 Sec.
     */
    private void SetValoreQuiete(int progress) {
        tQuiete.setText(String.format(Locale.getDefault(),"%s %d0 Sec.", getString(R.string.quiet_time), progress));
    }

    /**
     * Trim labels show the bar progress directly as a percentage.
     */
    private void SetValoreTrimSx(int progress) {
        tSensSx.setText(String.format(Locale.getDefault(),"%s %d%%", getString(R.string.left_side_sensitivity), progress));
    }

    private void SetValoreTrimCx(int progress) {
        tSensCx.setText(String.format(Locale.getDefault(),"%s %d%%", getString(R.string.center_side_sensitivity), progress));
    }

    private void SetValoreTrimDx(int progress) {
        tSensDx.setText(String.format(Locale.getDefault(),"%s %d%%", getString(R.string.right_side_sensitivity), progress));
    }

    /**
     * Back does not close immediately; SaveParam decides whether to ask, send or just finish.
     */
    @Override
    public void onBackPressed() {
        SaveParam(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    /**
     * Explicit Save sends changed settings without asking; unchanged settings only close the
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.action_Save) {
            SaveParam(true);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Fills the form from blt.RxBuf, which must already hold the sensor's current setup when this
     * screen opens.
     */
    private void LoadParam() {

        // Bars start at 1; the quiet bar keeps that value when the sensor has no quiet time.
        sbQuiete.setProgress(1);
        sTrimSx.setProgress(1);
        sTrimCx.setProgress(1);
        sTrimDx.setProgress(1);

        System.arraycopy(blt.RxBuf, 0, ldatiConf, 0, len_setup);

        // Byte 0 bit 0 together with bit 4 selects Mask3, bit 0 alone selects Mask1, and bit 0
        // clear selects Mask2 whatever bit 4 is.
        if (IsBitSet(blt.RxBuf[0],0)){

            tbMask.check(IsBitSet(blt.RxBuf[0],4) ? R.id.rBMask3:R.id.rBMask1);
        }
        else {
            tbMask.check(R.id.rBMask2);
        }
        rgLed.check(IsBitSet(blt.RxBuf[0],2) ? R.id.rLed2:R.id.rLed1);

        if(sensore.ConQuiete)
            rgQuiete.check(IsBitSet(blt.RxBuf[0],3) ? R.id.rRt2:R.id.rRt1);

        rgOutTam.check(IsBitSet(blt.RxBuf[0],6) ? R.id.rTam2:R.id.rTam1);

        // Byte 1 holds one disable bit per side: bit 0 left, bit 1 centre, bit 3 right.
        rSx.check(IsBitSet(blt.RxBuf[1],0) ? R.id.rBSxDisab:R.id.rBSxEnab);
        rCx.check(IsBitSet(blt.RxBuf[1],1) ? R.id.rBCxDisab:R.id.rBCxEnab);
        // Bit 2 is checked after bit 1, so it overrides the centre choice: a byte of 0x06 shows
        // rBCxElus, not disabled.
        if (IsBitSet(blt.RxBuf[1],2)) {
            rCx.check(R.id.rBCxElus);
        }
        rDx.check(IsBitSet(blt.RxBuf[1],3) ? R.id.rBDxDisab:R.id.rBDxEnab);

        int tp;
        if(sensore.ConQuiete) {
            // Received quiet time is in seconds and the bar counts tens, truncating: 35 loads as 3
            // and is saved back as 30.
            tp = blt.RxBuf[2] / 10;
            sbQuiete.setProgress(tp);
            ldatiConf[2] = (char) tp;
        }

        // Scales 0..255 down to 0..100 percent, e.g. 200 becomes 78; SaveParam scales back to 199,
        // which loads as 78 again, so untouched trims do not drift from save to save.
        tp=blt.RxBuf[3]*100/255;
        sTrimSx.setProgress(tp);
        ldatiConf[3] = (char) tp;

        tp=blt.RxBuf[4]*100/255;
        sTrimCx.setProgress(tp);
        ldatiConf[4] = (char) tp;

        tp=blt.RxBuf[5]*100/255;
        sTrimDx.setProgress(tp);
        ldatiConf[5] = (char) tp;


        // Byte 6 packs three 2-bit shadow levels, right in bits 0-1, centre in bits 2-3 and left
        // in bits 4-5; a field of 0 leaves its group as the layout set it.
        switch (blt.RxBuf[6]&0x03){
            case 1:
                rOmbreDx.check(R.id.rBombreDx1);
                break;
            case 2:
                rOmbreDx.check(R.id.rBombreDx2);
                break;
            case 3:
                rOmbreDx.check(R.id.rBombreDx3);
                break;
        }
        switch ((blt.RxBuf[6]>>2)&0x03){
            case 1:
                rOmbreCx.check(R.id.rBombreCx1);
                break;
            case 2:
                rOmbreCx.check(R.id.rBombreCx2);
                break;
            case 3:
                rOmbreCx.check(R.id.rBombreCx3);
                break;
        }
        switch ((blt.RxBuf[6]>>4)&0x03){
            case 1:
                rOmbreSx.check(R.id.rBombreSx1);
                break;
            case 2:
                rOmbreSx.check(R.id.rBombreSx2);
                break;
            case 3:
                rOmbreSx.check(R.id.rBombreSx3);
                break;
        }

        // Labels are refreshed explicitly because a bar whose loaded value equals 1 gives no
        // change callback.
        SetValoreQuiete(sbQuiete.getProgress());
        SetValoreTrimSx(sTrimSx.getProgress());
        SetValoreTrimCx(sTrimCx.getProgress());
        SetValoreTrimDx(sTrimDx.getProgress());
    }

    /**
     * Builds cdatiConf and sdatiConf from the form, compares cdatiConf with ldatiConf, and then
     * sends, asks or just finishes; get true means send without asking.
     */
    private void SaveParam(boolean get) {


        byte tmp = 0;
        // Mirrors LoadParam: Mask3 sets bits 0 and 4, Mask1 sets bit 0, and Mask2 leaves both
        // clear.
        if(findViewById(tbMask.getCheckedRadioButtonId())==findViewById(R.id.rBMask3))
            tmp = BitSet(BitSet(tmp,0),4);
        else if(findViewById(tbMask.getCheckedRadioButtonId())==findViewById(R.id.rBMask1))
            tmp = BitSet(tmp,0);
        if(findViewById(rgLed.getCheckedRadioButtonId())==findViewById(R.id.rLed2))
            tmp=BitSet(tmp,2);
        if(sensore.ConQuiete) {
            if (findViewById(rgQuiete.getCheckedRadioButtonId()) == findViewById(R.id.rRt2))
                tmp = BitSet(tmp, 3);
        }
        // Bit 6 is only written when the output row is shown, which onCreate ties to ConTampFisso.
        if(rgOutTam.getVisibility() == View.VISIBLE) {
            if (findViewById(rgOutTam.getCheckedRadioButtonId()) == findViewById(R.id.rTam2))
                tmp = BitSet(tmp, 6);
        }
        cdatiConf[0] = sdatiConf[0]=(char)tmp;

        tmp=0;
        // Centre is either disabled (bit 1) or rBCxElus (bit 2), never both, matching the priority
        // LoadParam gives bit 2.
        if(findViewById(rSx.getCheckedRadioButtonId())==findViewById(R.id.rBSxDisab))
            tmp=BitSet(tmp,0);
        if(findViewById(rCx.getCheckedRadioButtonId())==findViewById(R.id.rBCxDisab))
            tmp=BitSet(tmp,1);
        else if(findViewById(rCx.getCheckedRadioButtonId())==findViewById(R.id.rBCxElus))
            tmp = BitSet(tmp,2);
        if(findViewById(rDx.getCheckedRadioButtonId())==findViewById(R.id.rBDxDisab))
            tmp=BitSet(tmp,3);
        cdatiConf[1] = sdatiConf[1]=(char)tmp;

        // Quiet stays 0 for sensors without it; otherwise tens go to the compare copy and seconds
        // to the device, so bar 4 sends 40.
        tmp=0;if(sensore.ConQuiete) tmp=(byte)sbQuiete.getProgress();
        cdatiConf[2] = (char)tmp;
        sdatiConf[2] = (char) (tmp*10);

        cdatiConf[3] = (char) sTrimSx.getProgress();
        // Scaled back to 0..255, rounding up, e.g. 50% gives 128.
        int stp = (sTrimSx.getProgress()*255+99)/100;
        sdatiConf[3] = (char) stp;

        cdatiConf[4] = (char) sTrimCx.getProgress();
        stp = (sTrimCx.getProgress()*255+99)/100;
        sdatiConf[4] = (char) stp;

        cdatiConf[5] = (char) sTrimDx.getProgress();
        stp = (sTrimDx.getProgress()*255+99)/100;
        sdatiConf[5] = (char) stp;

        // shadow levels (1..3) packed as Sx<<4 | Cx<<2 | Dx
        tmp=0;
        // Any choice other than level 2 or 3, including no checked button, counts as 1, so each
        // field is 1..3: Sx2, Cx3, Dx1 packs as 2<<4 | 3<<2 | 1 = 45.
        if(findViewById(rOmbreSx.getCheckedRadioButtonId())==findViewById(R.id.rBombreSx2))
            tmp=2;
        else if(findViewById(rOmbreSx.getCheckedRadioButtonId())==findViewById(R.id.rBombreSx3))
            tmp=3;
        else
            tmp=1;
        tmp<<=2;
        if(findViewById(rOmbreCx.getCheckedRadioButtonId())==findViewById(R.id.rBombreCx2))
            tmp+=2;
        else if(findViewById(rOmbreCx.getCheckedRadioButtonId())==findViewById(R.id.rBombreCx3))
            tmp+=3;
        else
            tmp+=1;
        tmp<<=2;
        if(findViewById(rOmbreDx.getCheckedRadioButtonId())==findViewById(R.id.rBombreDx2))
            tmp+=2;
        else if(findViewById(rOmbreDx.getCheckedRadioButtonId())==findViewById(R.id.rBombreDx3))
            tmp+=3;
        else
            tmp+=1;
        cdatiConf[6] = sdatiConf[6]=(char)tmp;

        // The last byte is always sent as 0.
        cdatiConf[7] = sdatiConf[7]=0;

        boolean changedat;
        int i;
        // Stops at the first slot that differs; equal arrays mean there is nothing to send.
        for(i=0,changedat = false;i<len_setup;i++)
            if (ldatiConf[i] != cdatiConf[i]) { changedat = true; break;}

        if(changedat) {
            // The back path returns here without finishing; the dialog's buttons finish the
            // activity instead.
            if(!get ) {
                askInviadati();
                return;
            }
            else
                Inviadati();
        }

        finish();
    }

    /**
     * Yes sends and closes; No shows the not-saved toast and closes without sending, so the
     * activity ends either way.
     */
    private void askInviadati() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(R.string.setup);
        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.ask_save_setup)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        Inviadati();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ToastForApp.toastNow(getString(R.string.setup_ko), Toast.LENGTH_LONG, getApplicationContext());
                        finish();
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Sends the setup command, the byte count and then each sdatiConf byte, paced by pauses on the
     * calling thread, so the screen stalls for about 1.2 seconds in total (10 + 100 + 8×10 + 1000
     * ms).
     */
    private void Inviadati() {
        SystemClock.sleep(10);
        blt.Invia(Constants.CmdCOLLAUDO20);
        SystemClock.sleep(100);
        blt.Invia(len_setup);

        for (int n = 0; n < len_setup; n++) {
            SystemClock.sleep(10);
            blt.Invia((byte)sdatiConf[n]);
        }

        ToastForApp.toastNow(getString(R.string.setup_ok), Toast.LENGTH_LONG, getApplicationContext());

        SystemClock.sleep(1000);
        _view.AskParamC18();
    }

    /**
     * Returns bite with bit posiz set: BitSet(0x01, 4) gives 0x11.
     */
    public byte BitSet(byte bite, int posiz) {
        return (byte) (bite | 1 << posiz);
    }

    /**
     * True when bit posiz of bite is 1: IsBitSet(0x11, 4) is true and IsBitSet(0x11, 2) is false.
     */
    public boolean IsBitSet(int bite, int posiz) {
        return (bite & (1 << posiz)) != 0;
    }
}
