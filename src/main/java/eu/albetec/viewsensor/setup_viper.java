/*
 * Shows and edits a six-byte sensor configuration received over the application's Bluetooth link,
 * and sends it back if the user changes it. onCreate wires the views, hides sections the current
 * sensor lacks and calls LoadParam. LoadParam decodes blt.RxBuf into radio groups and seek bars
 * and keeps a snapshot in ldatiConf. Leaving through the toolbar, the back key or the save menu
 * calls SaveParam, which rebuilds the bytes from the widgets and compares them with the snapshot.
 * It then either finishes, asks the user, or calls Inviadati to transmit.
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

public class setup_viper extends AppCompatActivity {
    /**
     * The sensor description, the link and the main view are app-wide instances fetched from the
     * application in onCreate.
     */
    private Sensore sensore;
    private Blt blt;
    private main_view _view;

    private static final byte len_setup =6;
    /**
     * Configuration as loaded, in the same units as cdatiConf, so that SaveParam can compare the
     * two byte by byte.
     */
    private final char[] ldatiConf = new char[len_setup];
    /**
     * cdatiConf mirrors ldatiConf's units for change detection; sdatiConf holds the bytes actually
     * sent, with the trims at 4 and 5 scaled back from percent to device units.
     */
    private final char[] sdatiConf= new char[len_setup], cdatiConf= new char[len_setup];

    private TextView tSensDn,tSensUp,tQuiete;
    private SeekBar sbTrimUp,sbTrimDn,sbQuiete;
    private RadioGroup tbMask, rgAnd, rgLed,rgQuiete,rgOmbreUp,rgOmbreDn,rgOutTam;

    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        setTheme(((viewsensor)getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_viper);
        sensore=((viewsensor)this.getApplication()).get_sensore();
        blt=((viewsensor)this.getApplication()).get_blt();
        _view=((viewsensor)this.getApplication()).get_view();
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        tbMask=findViewById(R.id.tbMask);
        rgAnd=findViewById(R.id.rgAnd);
        rgLed=findViewById(R.id.rgLed);
        rgOutTam=findViewById(R.id.rgOutTam);
        tQuiete=findViewById(R.id.valquiete);
        sbQuiete=findViewById(R.id.valQuiete);
        rgQuiete=findViewById(R.id.rgQuiete);
        tSensUp=findViewById(R.id.sensup);
        sbTrimUp=findViewById(R.id.trimUp);
        rgOmbreUp=findViewById(R.id.ombreUp);
        tSensDn=findViewById(R.id.sensdn);
        sbTrimDn=findViewById(R.id.trimDn);
        rgOmbreDn=findViewById(R.id.ombreDn);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveParam(false);
            }
        });
        sbQuiete.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SetValoreQuiete(seekBar.getProgress());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        sbTrimUp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SetValoreTrimUp(seekBar.getProgress());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        sbTrimDn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SetValoreTrimDn(seekBar.getProgress());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Sections the sensor model lacks are hidden; SaveParam checks rgOutTam's visibility, so a
        // hidden tamper group never sets bit 6.
        if (!sensore.ConTampFisso)    rgOutTam.setVisibility(View.GONE);
        if (!sensore.ConQuiete)       findViewById(R.id.LLQuiete).setVisibility(View.GONE);
        if (!sensore.ConAntiMask)     findViewById(R.id.LLMask).setVisibility(View.GONE);
        // On sensors flagged NoMask0, the first mask option is relabelled as always on and the
        // third is hidden but still takes up its space.
        if (sensore.NoMask0) { ((RadioButton)findViewById(R.id.rBMask1)).setText(R.string.always_on); findViewById(R.id.rBMask3).setVisibility(View.INVISIBLE);}
        toolbar.setTitle(" "+sensore.Nome);
        toolbar.setSubtitle(" "+getString(R.string.setup));
        LoadParam();
    }

    private void SetValoreQuiete(int valore){
        // The progress is printed with a literal 0 after it, so progress 3 reads as 30 seconds:
        // the bar counts tens of seconds.
        tQuiete.setText(String.format(Locale.getDefault(), "%s %d0 Sec.", getString(R.string.quiet_time), valore));
    }
    private void SetValoreTrimUp(int valore){
        tSensUp.setText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.head_up_piro), valore));
    }
    private void SetValoreTrimDn(int valore){
        tSensDn.setText(String.format(Locale.getDefault(),"%s %d%%", getString(R.string.head_down_piro), valore));
    }
    /**
     * Back goes through SaveParam without forcing a save, so a changed setup asks before leaving.
     */
    public void onBackPressed() {
        SaveParam(false);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_Save) {
            SaveParam(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void LoadParam(){
        // Bars start at 1; if the sensor has no quiet time, the quiet bar keeps this value, though
        // SaveParam then sends 0.
        sbQuiete.setProgress(1);sbTrimDn.setProgress(1); sbTrimUp.setProgress(1);
        // Bytes 0, 1 and 3 of the snapshot stay raw. Byte 2 (when quiet time exists) and bytes 4
        // and 5 are overwritten below with the values the widgets show, so an untouched screen
        // compares equal.
        System.arraycopy(blt.RxBuf,0,ldatiConf,0,len_setup);
        // Byte 0 flags: bit 0 enables masking and bit 5 then picks the third option over the
        // first. Bits 1, 3, 4 and 6 select the second button of the and, LED, quiet and tamper
        // groups.
        if (IsBitSet(blt.RxBuf[0],0)) tbMask.check(IsBitSet(blt.RxBuf[0],5)?R.id.rBMask3:R.id.rBMask1); else tbMask.check(R.id.rBMask2);
        rgAnd.check(IsBitSet(blt.RxBuf[0],1)?R.id.rAnd2:R.id.rAnd1);
        rgLed.check(IsBitSet(blt.RxBuf[0],3)?R.id.rLed2:R.id.rLed1);
        rgQuiete.check(IsBitSet(blt.RxBuf[0],4)?R.id.rRt2:R.id.rRt1);
        rgOutTam.check(IsBitSet(blt.RxBuf[0],6)?R.id.rTam2:R.id.rTam1);

        if (sensore.ConQuiete) {
            int q=blt.RxBuf[2];
            sbQuiete.setProgress(q);
            ldatiConf[2]=(char)q;
        }
        // Byte 3 packs the up shading level in the high nibble and the down level in the low
        // nibble, each 1 to 4; other values leave that group unchecked. For example, 0x23 checks
        // up 2 and down 3.
        int val=(blt.RxBuf[3]& 0xF0)>> 4;
        switch (val){
            case 1:rgOmbreUp.check(R.id.rBombreUp1);break;
            case 2:rgOmbreUp.check(R.id.rBombreUp2);break;
            case 3:rgOmbreUp.check(R.id.rBombreUp3);break;
            case 4:rgOmbreUp.check(R.id.rBombreUp4);break;
        }
        int valx=blt.RxBuf[3]&0x0F;
        switch (valx){
            case 1:rgOmbreDn.check(R.id.rBombreDn1);break;
            case 2:rgOmbreDn.check(R.id.rBombreDn2);break;
            case 3:rgOmbreDn.check(R.id.rBombreDn3);break;
            case 4:rgOmbreDn.check(R.id.rBombreDn4);break;
        }
        // Device units become a truncated percent: 128 gives 12800/255, which is 50.
        val=blt.RxBuf[4]*100/255;
        sbTrimDn.setProgress(val);
        ldatiConf[4]=(char)val;
        val=blt.RxBuf[5]*100/255;
        sbTrimUp.setProgress(val);
        ldatiConf[5]=(char)val;
        // Labels are refreshed explicitly because setProgress calls the listener only when the
        // value actually changes.
        SetValoreQuiete(sbQuiete.getProgress());
        SetValoreTrimUp(sbTrimUp.getProgress());
        SetValoreTrimDn(sbTrimDn.getProgress());
    }

    /**
     * save is true from the save menu, which sends without asking, and false from back or toolbar
     * navigation, which asks first.
     */
    private void SaveParam(boolean save){
        boolean changed;
        byte mask=0;
        // Buttons are compared as the views found by ID. With nothing checked the ID is -1, the
        // lookup finds no button and the bits stay clear. The second mask option also leaves bit 0
        // clear.
        if (findViewById(tbMask.getCheckedRadioButtonId()) == findViewById(R.id.rBMask3)) {   mask = BitSet(mask, 0); mask = BitSet(mask, 5);}
        else if (findViewById(tbMask.getCheckedRadioButtonId()) == findViewById(R.id.rBMask1)) { mask = BitSet(mask, 0); mask = (byte)(mask & 0xDF);}
        if (findViewById(rgAnd.getCheckedRadioButtonId()) == findViewById(R.id.rAnd2)) mask = BitSet(mask, 1);
        if (findViewById(rgLed.getCheckedRadioButtonId()) == findViewById(R.id.rLed2)) mask = BitSet(mask, 3);
        if (findViewById(rgQuiete.getCheckedRadioButtonId()) == findViewById(R.id.rRt2)) mask = BitSet(mask, 4);
        if ((rgOutTam.getVisibility() == View.VISIBLE) && findViewById(rgOutTam.getCheckedRadioButtonId()) == findViewById(R.id.rTam2)) mask = BitSet(mask, 6);
        cdatiConf[0]=sdatiConf[0]=(char)mask;
        // Byte 1 is always sent as zero, while the snapshot holds the received value, so a nonzero
        // received byte 1 counts as a change.
        cdatiConf[1]=sdatiConf[1]='\0';

        // mask is reused as a scratch byte; without quiet time this byte is 0.
        mask=(byte)(sensore.ConQuiete ?sbQuiete.getProgress():0);
        cdatiConf[2]=sdatiConf[2]= (char)mask;
        int test;
        RadioButton rb = findViewById(rgOmbreUp.getCheckedRadioButtonId());
        // An unchecked group falls back to level 1, so up 1 with no down choice gives 0x11.
        if (rb == findViewById(R.id.rBombreUp1)) test=0x10;
        else if (rb == findViewById(R.id.rBombreUp2))	test=0x20;
        else if (rb == findViewById(R.id.rBombreUp3))	test=0x30;
        else if (rb == findViewById(R.id.rBombreUp4))	test=0x40;
        else test=0x10;
        rb = findViewById(rgOmbreDn.getCheckedRadioButtonId());
        if (rb == findViewById(R.id.rBombreDn1)) 			mask=(byte)(test+1);
        else if (rb == findViewById(R.id.rBombreDn2))	mask=(byte)(test+2);
        else if (rb == findViewById(R.id.rBombreDn3))	mask=(byte)(test+3);
        else if (rb == findViewById(R.id.rBombreDn4))	mask=(byte)(test+4);
        else mask=(byte)(test+1);
        cdatiConf[3]=sdatiConf[3]=(char)mask;

        cdatiConf[4]=(char)sbTrimDn.getProgress();
        // This scales back to device units, rounding up, so an untouched bar sends a value that
        // loads as the same percent again. For example, 50 gives 128.
        test=(sbTrimDn.getProgress()*255+99)/100;
        sdatiConf[4]=(char)test;

        cdatiConf[5]=(char)sbTrimUp.getProgress();
        test=(sbTrimUp.getProgress()*255+99)/100;
        sdatiConf[5]=(char)test;

        changed=false;
        // Any difference from the loaded snapshot counts as a change; with none, the screen just
        // closes without sending.
        for (byte i=0;i<len_setup;i++)
            if (ldatiConf[i]!=cdatiConf[i]) {changed=true; break;}
        if (changed) {
            if (!save) askInviadati();		else  { Inviadati(); finish();}
        }
        else finish();
    }


    /**
     * Yes sends and closes; No shows the not-saved toast and closes without sending.
     */
    private void askInviadati() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setup);
        builder.setMessage(R.string.ask_save_setup);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onYesClick();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();onNoClick();
            }
        });
        //Creating dialog box
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void onYesClick() {
        Inviadati();
        finish();
    }
    private void onNoClick() {
        ToastForApp.toastNow(getString(R.string.setup_ko),Toast.LENGTH_LONG,getApplicationContext());
        finish();
    }

    private void Inviadati(){
        // Sends the command, then the length 6, then each byte of sdatiConf, pausing between
        // writes. The sleeps block the calling thread, here the UI thread, for about 1.2 seconds
        // in total.
        SystemClock.sleep(10);
        blt.Invia(Constants.CmdCOLLAUDO20);
        SystemClock.sleep(100);
        blt.Invia(len_setup);
        for (int k=0;k<len_setup;k++) {	SystemClock.sleep(10); blt.Invia((byte) sdatiConf[k]); }
        ToastForApp.toastNow(getString(R.string.setup_ok),Toast.LENGTH_LONG,getApplicationContext());
        SystemClock.sleep(1000);
        // After the final pause, the main view's AskParamC18 is called, and the caller then
        // finishes the activity.
        _view.AskParamC18();
    }

    /**
     * Returns b with one bit set; for example, BitSet(0, 5) is 0x20.
     */
    public byte BitSet(byte b, int bitIndex) { return (byte) (b | (1 << bitIndex)); }
    /**
     * Takes an int so that char values from RxBuf pass in directly without a cast.
     */
    public boolean IsBitSet(int b, int bitIndex) {	return (b & (1 << bitIndex)) != 0;	}

}
