/*
 * Shows the sensor's event counters in a table with two values per row, exchanged over the link
 * object held by the application. onCreate takes the sensor and the link from the application,
 * wires the toolbar and the reset button, and calls LoadParam only when a sensor is set. LoadParam
 * hides every row, sends the read request, and makes a row visible for each record whose code it
 * knows. It decodes each record with the old or the new layout, as the sensor's NewFormat flag
 * says. Azzera confirms a reset and then calls LoadParam again on the same link.
 */
package eu.albetec.viewsensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

/***************** INFO
activity per la visualizzazione dei contatori
richiesta inviata 0x1F (31)
attende un record per ogni contatore, codice nel primo byte
0x63 ('c') se tutto inviato
per i vecchi contatori
[0] -> allarmi
[1] -> sabotaggi
[2] -> supervisione
[3] -> maschere
[4] -> led
[5] -> LWB
[6] -> tilt
[7] -> allarmi High up
[8] -> allarmi High down
per i nuovi contatori
[1] -> allarmi
[2] -> sabotaggi
[3] -> tilt
[4] -> supervisione
[5] -> maschere
[6] -> LWB
[7] -> led
[8] -> hp1
[9] -> hp2
[11] -> hmw
 */
public class info_contatori extends AppCompatActivity {

    // per i contatori nel nuovo formato
    private static final byte CntEV_allarme = 1;
    /**
     * New-format codes, matched against the first byte of each record in LoadParam. They differ
     * from the old-format codes below (tilt is 3 here but 6 there), so a record must be decoded
     * with the table of its own format or it lands in the wrong row.
     */
    private static final byte CntEV_tamper = 2;
    private static final byte CntEV_superv = 4;
    private static final byte CntEV_mask = 5;
    private static final byte CntEV_led = 7;
    private static final byte CntEV_lwb = 6;
    private static final byte CntEV_tilt = 3;
    private static final byte CntEV_HP1 = 8;
    private static final byte CntEV_HP2 = 9;
    private static final byte CntEV_HP3 = 10;
    private static final byte CntEV_HMW = 11;

    private static final byte CntEV_null =0;


    // per i contatori ricevuti nel vecchio formato
    private static final byte EV_allarme =0;
    /**
     * Old-format codes, used only when sensore.NewFormat is false. The values run from 0 to 8 and
     * are declared out of order, so the header table above is the reference for which code fills
     * which row.
     */
    private static final byte EV_led =4;
    private static final byte EV_tamper =1;
    private static final byte EV_superv =2;
    private static final byte EV_mask =3;
    private static final byte EV_lwb =5;
    private static final byte EV_tilt =6;
    private static final byte EV_HUP =7;
    private static final byte EV_HDN =8;

    /**
     * Both come from the application object in onCreate rather than being created here, so
     * LoadParam and Azzera work on the sensor and link the application already holds.
     */
    private Sensore sensore;
    private Blt blt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use the application's current style.
        setTheme(( (viewsensor) this.getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_contatori);
        sensore = ((viewsensor) this.getApplication()).get_sensore();
        blt = ((viewsensor) this.getApplication()).get_blt();

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // This button goes back to App's previous Activity
        // but in this case forces to EXIT this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A click never sends the reset directly; it always goes through the confirmation dialog
        // in Azzera.
        final Button btnazze = (Button) findViewById(R.id.btnAzze);
        btnazze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Azzera();
            }
        });

        // Without a sensor, no request is sent and the title and counter table stay as the layout
        // defines them.
        if (sensore != null) {
            toolbar.setTitle(" " + sensore.Nome);
            toolbar.setSubtitle(" " + getString(R.string.information));
            // For the VIPER-DT and KAPTURE forms the two high-alarm rows are relabelled as PIR and
            // MW instead of the layout's default labels.
            if (sensore.TipoForm == Constants.Form_KAPTURE || sensore.TipoForm == Constants.Form_VIPER_DT) {
                TextView el = (TextView) findViewById(R.id.TxtAllHup);
                el.setText(String.format("%s PIR", getString(R.string.allarmiH)));
                el = (TextView) findViewById(R.id.TxtAllHdn);
                el.setText(String.format("%s MW", getString(R.string.allarmiH)));
            }
            LoadParam();
        }
    }


    /**
     * Sends request 0x1F and fills the counter table from the reply records until a record
     * starting with 'c' arrives, or until no record arrives in time (a lost reply or link); the
     * table then keeps the records that came.
     */
    private void LoadParam() {
        char ev;
        long ContaMin, ContaMan;
        String iS, mS;

        TableRow rwAll;
        TextView ctAll;
        TextView cpAll;
        TableRow rwTam;
        TextView ctTam;
        TextView cpTam;
        TableRow rwSup;
        TextView ctSup;
        TextView cpSup;
        TableRow rwMas;
        TextView ctMas;
        TextView cpMas;
        TableRow rwLed;
        TextView ctLed;
        TextView cpLed;
        TableRow rwLwb;
        TextView ctLwb;
        TextView cpLwb;
        TableRow rwTil;
        TextView ctTil;
        TextView cpTil;

        TableRow rwHUP;
        TextView ctHUP;
        TextView cpHUP;
        TableRow rwHDN;
        TextView ctHDN;
        TextView cpHDN;
        TableRow rwHmw;
        TextView ctHmw;
        TextView cpHmw;
        TableRow rwHpir1;
        TextView ctHpir1;
        TextView cpHpir1;
        TableRow rwHpir2;
        TextView ctHpir2;
        TextView cpHpir2;
        rwAll = (TableRow) findViewById(R.id.tvAllL);
        ctAll =  (TextView)findViewById(R.id.tvAllT);
        cpAll =  (TextView)findViewById(R.id.tvAllP);
        rwHUP = (TableRow) findViewById(R.id.tvAllHup);
        ctHUP = (TextView) findViewById(R.id.tvAllHupT);
        cpHUP = (TextView) findViewById(R.id.tvAllHupP);
        rwHDN = (TableRow) findViewById(R.id.tvAllHdn);
        ctHDN = (TextView) findViewById(R.id.tvAllHdnT);
        cpHDN = (TextView) findViewById(R.id.tvAllHdnP);
        rwHmw = (TableRow) findViewById(R.id.tvAllHmw);
        ctHmw = (TextView) findViewById(R.id.tvAllHmwT);
        cpHmw = (TextView) findViewById(R.id.tvAllHmwP);
        rwHpir1 = (TableRow) findViewById(R.id.tvAllHPir1);
        ctHpir1 =  (TextView)findViewById(R.id.tvAllHPir1T);
        cpHpir1 =  (TextView)findViewById(R.id.tvAllHPir1P);
        rwHpir2 = (TableRow) findViewById(R.id.tvAllHPir2);
        ctHpir2 =  (TextView)findViewById(R.id.tvAllHPir2T);
        cpHpir2 =  (TextView)findViewById(R.id.tvAllHPir2P);
        rwTam = (TableRow) findViewById(R.id.tvTamL);
        ctTam =  (TextView)findViewById(R.id.tvTamT);
        cpTam =  (TextView)findViewById(R.id.tvTamP);
        rwSup = (TableRow) findViewById(R.id.tvSuperL);
        ctSup = (TextView) findViewById(R.id.tvSuperT);
        cpSup =  (TextView)findViewById(R.id.tvSuperP);
        rwMas = (TableRow) findViewById(R.id.tvMaskL);
        ctMas =  (TextView)findViewById(R.id.tvMaskT);
        cpMas =  (TextView)findViewById(R.id.tvMaskP);
        rwLed = (TableRow) findViewById(R.id.tvLedL);
        ctLed =  (TextView)findViewById(R.id.tvLedT);
        cpLed =  (TextView)findViewById(R.id.tvLedP);
        rwLwb = (TableRow) findViewById(R.id.tvLwbL);
        ctLwb =  (TextView)findViewById(R.id.tvLwbT);
        cpLwb =  (TextView)findViewById(R.id.tvLwbP);
        rwTil = (TableRow) findViewById(R.id.tvTiltL);
        ctTil =  (TextView)findViewById(R.id.tvTiltT);
        cpTil =  (TextView)findViewById(R.id.tvTiltP);


        // Every row is hidden first, so on a repeated call (after Azzera) only counters present in
        // the new reply become visible. A row that does not come back keeps its old text but stays
        // hidden.
        rwAll.setVisibility(View.GONE);
        rwTam.setVisibility(View.GONE);
        rwSup.setVisibility(View.GONE);
        rwMas.setVisibility(View.GONE);
        rwLed.setVisibility(View.GONE);
        rwLwb.setVisibility(View.GONE);
        rwTil.setVisibility(View.GONE);
        rwHUP.setVisibility(View.GONE);
        rwHDN.setVisibility(View.GONE);
        rwHpir1.setVisibility(View.GONE);
        rwHpir2.setVisibility(View.GONE);
        rwHmw.setVisibility(View.GONE);
        // Counters are formatted with the device locale's grouping separator, e.g. 5160 becomes
        // "5,160" in an English locale and "5.160" in an Italian one.
        Locale un = Locale.getDefault();
        // The input buffer is cleared right before the request so that leftover bytes are not read
        // as counter records. The pause after sending gives the reply time to start arriving
        // before the first Ricevi.
        SystemClock.sleep(50);
        blt.ClearInBuffer();
        blt.Invia(Constants.CmdCOLLAUDO21);
        SystemClock.sleep(100);

        // Each pass handles one record in RxBuf. The loop stops on the 'c' terminator or as soon
        // as Ricevi returns false.
        while (true) {
            if (blt.Ricevi()) {
                // The terminator is tested before the code is read. 'c' is 99, which matches no
                // code in either table, so a counter record can never end the loop.
                if (blt.RxBuf[0] == 'c') {
                    break;
                }
                ev = (char) blt.RxBuf[0];
                if (!sensore.NewFormat) {
                    // Old layout: bytes 1-2 and bytes 3-4 are each read high byte first and
                    // multiplied by 20, e.g. bytes 0x01 0x02 give 258 * 20 = 5160. The first value
                    // goes to the T column and the second to the P column.
                    iS = String.format(un, "%,d", ContaMin = (long) ((blt.RxBuf[1] << 8) + blt.RxBuf[2]) * 20);
                    mS = String.format(un, "%,d", ContaMan = (long) ((blt.RxBuf[3] << 8) + blt.RxBuf[4]) * 20);
                    // A code outside 0-8 matches no case and leaves the table unchanged, and the
                    // loop moves on to the next record.
                    switch (ev) {
                        case EV_allarme:
                            rwAll.setVisibility(View.VISIBLE);
                            ctAll.setText(iS);
                            cpAll.setText(mS);
                            break;
                        case EV_tamper:
                            rwTam.setVisibility(View.VISIBLE);
                            ctTam.setText(iS);
                            cpTam.setText(mS);
                            break;
                        case EV_superv:
                            rwSup.setVisibility(View.VISIBLE);
                            ctSup.setText(iS);
                            cpSup.setText(mS);
                            break;
                        case EV_mask:
                            rwMas.setVisibility(View.VISIBLE);
                            ctMas.setText(iS);
                            cpMas.setText(mS);
                            break;
                        case EV_led:
                            rwLed.setVisibility(View.VISIBLE);
                            ctLed.setText(iS);
                            cpLed.setText(mS);
                            break;
                        case EV_lwb:
                            rwLwb.setVisibility(View.VISIBLE);
                            ctLwb.setText(iS);
                            cpLwb.setText(mS);
                            break;
                        case EV_tilt:
                            rwTil.setVisibility(View.VISIBLE);
                            ctTil.setText(iS);
                            cpTil.setText(mS);
                            break;
                        case EV_HUP:
                            rwHUP.setVisibility(View.VISIBLE);
                            ctHUP.setText(iS);
                            cpHUP.setText(mS);
                            break;
                        case EV_HDN:
                            rwHDN.setVisibility(View.VISIBLE);
                            ctHDN.setText(iS);
                            cpHDN.setText(mS);
                            break;
                    }
                } else {
                    // nel nuovo formato non è detto che arrivino tutti i contatori
                     ContaMin = (blt.RxBuf[4] << 24) + (blt.RxBuf[3] << 16) + (blt.RxBuf[2] << 8)
                                    + (blt.RxBuf[1]);
                    // Both values are assembled low byte first: bytes 1-4 into ContaMin above and
                    // bytes 5-8 here, e.g. 0x10 0x00 0x00 0x00 gives 16. Unlike the old layout,
                    // there is no scaling by 20.
                    ContaMan = (blt.RxBuf[5+3] << 24) + (blt.RxBuf[5+2] << 16) + (blt.RxBuf[5+1] << 8)
                            + (blt.RxBuf[5]);
                    // Here the second value (ContaMan) fills the T column and the first value the
                    // P column, the reverse of the old-layout order.
                    iS = String.format(un, "%,d", ContaMan );
                    mS = String.format(un, "%,d", ContaMin );
                    // Not every counter need arrive in this format. A code with no case here
                    // leaves its row hidden, and the loop goes on to the next record.
                    switch (ev) {
                        case CntEV_allarme:
                            rwAll.setVisibility(View.VISIBLE);
                            ctAll.setText(iS);
                            cpAll.setText(mS);
                            break;
                        case CntEV_tamper:
                            rwTam.setVisibility(View.VISIBLE);
                            ctTam.setText(iS);
                            cpTam.setText(mS);
                            break;
                        case CntEV_tilt:
                            rwTil.setVisibility(View.VISIBLE);
                            ctTil.setText(iS);
                            cpTil.setText(mS);
                            break;
                        case CntEV_superv:
                            rwSup.setVisibility(View.VISIBLE);
                            ctSup.setText(iS);
                            cpSup.setText(mS);
                            break;
                        case CntEV_mask:
                            rwMas.setVisibility(View.VISIBLE);
                            ctMas.setText(iS);
                            cpMas.setText(mS);
                            break;
                        case CntEV_lwb:
                            rwLwb.setVisibility(View.VISIBLE);
                            ctLwb.setText(iS);
                            cpLwb.setText(mS);
                            break;
                        case CntEV_led:
                            rwLed.setVisibility(View.VISIBLE);
                            ctLed.setText(iS);
                            cpLed.setText(mS);
                            break;
                        case CntEV_HP1:
                            rwHpir1.setVisibility(View.VISIBLE);
                            ctHpir1.setText(iS);
                            cpHpir1.setText(mS);
                            break;
                        case CntEV_HP2:
                            rwHpir2.setVisibility(View.VISIBLE);
                            ctHpir2.setText(iS);
                            cpHpir2.setText(mS);
                            break;
                            // unico per HMW maschera
                        case CntEV_HMW:
                            rwHmw.setVisibility(View.VISIBLE);
                            ctHmw.setText(iS);
                            cpHmw.setText(mS);
                            break;

                    }

                }
            } else break;
        }
    }


    /**
     * Asks for confirmation before sending reset command 0x21. Cancelling sends nothing. Either
     * answer reads the counters again.
     */
    private void Azzera() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confreset);
        builder.setMessage(R.string.seisicuro);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // invio 0x21 (33) per l'azzeramento
                blt.Invia(Constants.CmdCOLLAUDO23);
                // The pause separates the reset command from the next read. LoadParam then clears
                // the input buffer before its own request, so reply bytes still pending from the
                // reset are not parsed as counters.
                SystemClock.sleep(500);
                dialog.dismiss();
                LoadParam();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LoadParam();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
