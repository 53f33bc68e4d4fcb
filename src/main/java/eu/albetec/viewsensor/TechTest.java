/*
 * Shows a read-only technical test screen for the current sensor. onCreate takes the Sensore and
 * Blt objects shared through the application, titles the toolbar with the sensor name, then
 * LoadParam fills the layout's text views once; nothing is refreshed afterwards. Head labels,
 * sensitivities, attenuation flags and temperature come from Sensore. Pulse counts, compensations
 * and the trigger and integral counters are read from fixed offsets in blt.RxBuf, which must
 * already hold the received data when this screen opens.
 */
package eu.albetec.viewsensor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class TechTest extends AppCompatActivity {

    private Sensore sensore;
    private Blt blt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with the application's current style.
        setTheme(((viewsensor) getApplication()).get_CurrStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_test);

        // Both objects are state owned by the application and only read here, so the screen that
        // opens this one must have filled them first.
        sensore = ((viewsensor) getApplication()).get_sensore();
        blt = ((viewsensor) getApplication()).get_blt();

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Nome is built by Sensore.Componi as model name, two spaces, then the version, e.g.
        // "VIPER R  Ver. 1.05".
        myToolbar.setTitle(" "+sensore.Nome);
        myToolbar.setSubtitle(" TECH TEST");

        // Must come after setContentView, because LoadParam looks up views in the inflated layout.
        LoadParam();
    }

    private void LoadParam() {

        // The default locale picks the grouping separator for %,d and the decimal mark for %2.1f,
        // so 1234 shows as "1,234" in English and "1.234" in Italian.
        Locale loc = Locale.getDefault();

        // With fewer than three heads, each third-column widget is hidden, but the third-head
        // values below are still written into those hidden views. titHead1 and titHead2 need at
        // least three characters for the range labels below, where substring(0,3) turns "PIR↑"
        // into "PIR". With three heads, the second range label uses titHead3 instead, which
        // Componi sets to "MW ", so a COMELIT3T shows "PIR" and "MW ".
        if(sensore.NumHead<3) {
            findViewById(R.id.tit3).setVisibility(View.GONE);
            findViewById(R.id.sens3).setVisibility(View.GONE);
            findViewById(R.id.atte3).setVisibility(View.GONE);
            findViewById(R.id.strig3).setVisibility(View.GONE);
            findViewById(R.id.sinteg3).setVisibility(View.GONE);
            findViewById(R.id.comp3).setVisibility(View.GONE);
            findViewById(R.id.ctrig3).setVisibility(View.GONE);
            findViewById(R.id.cinteg3).setVisibility(View.GONE);
            findViewById(R.id.vtrig3).setVisibility(View.GONE);
            findViewById(R.id.impuls3).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.tit1)).setText(sensore.titHead1);
        ((TextView)findViewById(R.id.tit2)).setText(sensore.titHead2);
        ((TextView)findViewById(R.id.comp0)).setText(String.format(loc, "Compensazione (Temp = %2.1f°)", sensore.temperat));

        ((TextView)findViewById(R.id.sens1)).setText(String.format(loc,"%,d%%", sensore.sensibil1));
        ((TextView)findViewById(R.id.sens2)).setText(String.format(loc,"%,d%%", sensore.sensibil2));
        ((TextView)findViewById(R.id.sens3)).setText(String.format(loc,"%,d%%", sensore.sensibil3));
        ((TextView)findViewById(R.id.atte1)).setText(sensore.attenua1? "X" :"-");
        ((TextView)findViewById(R.id.atte2)).setText(sensore.attenua2? "X" :"-");
        ((TextView)findViewById(R.id.atte3)).setText(sensore.attenua3? "X" :"-");
        ((TextView)findViewById(R.id.rangePir06)).setText(sensore.titHead1.substring(0,3));
        ((TextView)findViewById(R.id.rangeMw06)).setText(sensore.NumHead<3 ? sensore.titHead2.substring(0,3) :sensore.titHead3);
        ((TextView)findViewById(R.id.rangePir612)).setText(sensore.titHead1.substring(0,3));
        ((TextView)findViewById(R.id.rangeMw612)).setText(sensore.NumHead<3 ? sensore.titHead2.substring(0,3) :sensore.titHead3);
        ((TextView)findViewById(R.id.impuls1)).setText(Integer.toString(blt.RxBuf[0]));
        ((TextView)findViewById(R.id.impuls2)).setText(Integer.toString(blt.RxBuf[1]));
        ((TextView)findViewById(R.id.impuls3)).setText(Integer.toString(blt.RxBuf[2]));
        ((TextView)findViewById(R.id.comp1)).setText(String.format(loc,"%,d%%", (int) blt.RxBuf[3]));
        ((TextView)findViewById(R.id.comp2)).setText(String.format(loc,"%,d%%", (int) blt.RxBuf[4]));
        ((TextView)findViewById(R.id.comp3)).setText(String.format(loc,"%,d%%", 100));
        ((TextView)findViewById(R.id.strig1)).setText(String.format(loc,"%,d", (blt.RxBuf[5]<<8)+blt.RxBuf[6]));
        ((TextView)findViewById(R.id.strig2)).setText(String.format(loc,"%,d", (blt.RxBuf[7]<<8)+blt.RxBuf[8]));
        ((TextView)findViewById(R.id.strig3)).setText(String.format(loc,"%,d", (blt.RxBuf[9]<<8)+blt.RxBuf[10]));
        ((TextView)findViewById(R.id.sinteg1)).setText(String.format(loc,"%,d", (blt.RxBuf[11]<<8)+blt.RxBuf[12]));
        ((TextView)findViewById(R.id.sinteg2)).setText(String.format(loc,"%,d", (blt.RxBuf[13]<<8)+blt.RxBuf[14]));
        ((TextView)findViewById(R.id.sinteg3)).setText(String.format(loc,"%,d", (blt.RxBuf[15]<<8)+blt.RxBuf[16]));
        // Each counter joins two buffer entries, high part first, as (hi<<8)+lo, so entries 1 and
        // 44 give 256+44 = 300. Values are read up to offset 60, so RxBuf must hold at least 61
        // entries. The vtrig views multiply the count by the fixed factor 3.22 and print it
        // without decimals, so 300 shows as 966.
        long val = (blt.RxBuf[17]<<8)+blt.RxBuf[18];
        ((TextView)findViewById(R.id.ctrig1)).setText(String.format(loc,"%,d", val));
        ((TextView)findViewById(R.id.vtrig1)).setText(String.format(loc,"%.0f", (1.0*val*3.22)));
        // The second head's trigger counter comes from offsets 19 and 20 and is scaled the same
        // way.
        val = (blt.RxBuf[19]<<8)+blt.RxBuf[20];
        ((TextView)findViewById(R.id.ctrig2)).setText(String.format(loc,"%,d", val));
        ((TextView)findViewById(R.id.vtrig2)).setText(String.format(loc,"%.0f", (1.0*val*3.22)));
        // The third head's trigger counter comes from offsets 21 and 22. It is computed even when
        // its views were hidden above.
        val = (blt.RxBuf[21]<<8)+blt.RxBuf[22];
        ((TextView)findViewById(R.id.ctrig3)).setText(String.format(loc,"%,d", val));
        ((TextView)findViewById(R.id.vtrig3)).setText(String.format(loc,"%.0f", (1.0*val*3.22)));
        ((TextView)findViewById(R.id.cinteg1)).setText(String.format(loc,"%,d", (blt.RxBuf[23]<<8)+blt.RxBuf[24]));
        ((TextView)findViewById(R.id.cinteg2)).setText(String.format(loc,"%,d", (blt.RxBuf[25]<<8)+blt.RxBuf[26]));
        ((TextView)findViewById(R.id.cinteg3)).setText(String.format(loc,"%,d", (blt.RxBuf[27]<<8)+blt.RxBuf[28]));

        ((TextView)findViewById(R.id.trig06_0_1)).setText(String.format(loc,"%,d", (blt.RxBuf[29]<<8)+blt.RxBuf[30]));
        ((TextView)findViewById(R.id.trig06_6_1)).setText(String.format(loc,"%,d", (blt.RxBuf[31]<<8)+blt.RxBuf[32]));
        ((TextView)findViewById(R.id.integ06_0_1)).setText(String.format(loc,"%,d", (blt.RxBuf[33]<<8)+blt.RxBuf[34]));
        ((TextView)findViewById(R.id.integ06_6_1)).setText(String.format(loc,"%,d", (blt.RxBuf[35]<<8)+blt.RxBuf[36]));

        ((TextView)findViewById(R.id.trig612_6_1)).setText(String.format(loc,"%,d", (blt.RxBuf[37]<<8)+blt.RxBuf[38]));
        ((TextView)findViewById(R.id.trig612_12_1)).setText(String.format(loc,"%,d", (blt.RxBuf[39]<<8)+blt.RxBuf[40]));
        ((TextView)findViewById(R.id.integ612_6_1)).setText(String.format(loc,"%,d", (blt.RxBuf[41]<<8)+blt.RxBuf[42]));
        ((TextView)findViewById(R.id.integ612_12_1)).setText(String.format(loc,"%,d", (blt.RxBuf[43]<<8)+blt.RxBuf[44]));

        ((TextView)findViewById(R.id.trig06_0_2)).setText(String.format(loc,"%,d", (blt.RxBuf[45]<<8)+blt.RxBuf[46]));
        ((TextView)findViewById(R.id.trig06_6_2)).setText(String.format(loc,"%,d", (blt.RxBuf[47]<<8)+blt.RxBuf[48]));
        ((TextView)findViewById(R.id.integ06_0_2)).setText(String.format(loc,"%,d", (blt.RxBuf[49]<<8)+blt.RxBuf[50]));
        ((TextView)findViewById(R.id.integ06_6_2)).setText(String.format(loc,"%,d", (blt.RxBuf[51]<<8)+blt.RxBuf[52]));

        ((TextView)findViewById(R.id.trig612_6_2)).setText(String.format(loc,"%,d", (blt.RxBuf[53]<<8)+blt.RxBuf[54]));
        ((TextView)findViewById(R.id.trig612_12_2)).setText(String.format(loc,"%,d", (blt.RxBuf[55]<<8)+blt.RxBuf[56]));
        ((TextView)findViewById(R.id.integ612_6_2)).setText(String.format(loc,"%,d", (blt.RxBuf[57]<<8)+blt.RxBuf[58]));
        ((TextView)findViewById(R.id.integ612_12_2)).setText(String.format(loc,"%,d", (blt.RxBuf[59]<<8)+blt.RxBuf[60]));

    }
}
