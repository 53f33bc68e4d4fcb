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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Setup screen for the sensor: reads the six configuration bytes last received into blt.RxBuf,
 * shows them, and sends them back only if the user changed something.
 */
public class setup_viper_dt extends AppCompatActivity {

	/**
	 * Length of the setup block, in both the received buffer and the frame sent by Inviadati.
	 */
	private final static byte len_setup = 6;

	private TextView  tSensUp,tSensDn,tQuiete,tFilter;
	private ImageView imgFilter;
	private RadioGroup tbMask,rgLed,rgQuiete,rgOutTam,rgOmbreUp,rgOmbreDn;
	private SeekBar   sbQuiete,sbTrimUp,sbTrimDn,sbFilter;

	/**
	 * Values as loaded. Indexes 2, 4 and 5 hold slider scale rather than raw bytes, so they can be
	 * compared with cdatiConf.
	 */
	private final char[] ldatiConf = new char[len_setup];
	/**
	 * Values to send, in sensor scale (trims 0-255).
	 */
	private final char[] sdatiConf = new char[len_setup];
	/**
	 * Values as now shown, in slider scale. Compared with ldatiConf to tell whether anything
	 * changed.
	 */
	private final char[] cdatiConf = new char[len_setup];

	private Blt blt;
	private Sensore sensore;
	private main_view _view;	//dichiaro classe main_view

	@Override
	protected void onCreate(Bundle savedInstanceState){
		setTheme(((viewsensor) getApplication()).get_CurrStyle());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_viper_dt);
		_view = ((viewsensor) getApplication()).get_view();
		sensore = ((viewsensor) getApplication()).get_sensore();
		blt = ((viewsensor) getApplication()).get_blt();

		//imposto Toolbar
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		tSensUp = findViewById(R.id.sensup);
		tSensDn = findViewById(R.id.sensdn);
		tbMask  = findViewById(R.id.tbMask);
		rgLed   = findViewById(R.id.rgLed);
		rgOutTam= findViewById(R.id.rgOutTam);
		tQuiete = findViewById(R.id.valquiete);
		sbQuiete= findViewById(R.id.valQuiete);
		rgQuiete= findViewById(R.id.rgQuiete);
		sbTrimUp= findViewById(R.id.trimUp);
		rgOmbreUp = findViewById(R.id.ombreUp);
		sbTrimDn= findViewById(R.id.trimDn);
		rgOmbreDn = findViewById(R.id.ombreDn);
		tFilter = findViewById(R.id.valfilter);
		sbFilter= findViewById(R.id.valFilter);
		imgFilter = findViewById(R.id.ccimg);

		if (!sensore.ConTampFisso)		//se il sensore non ha la tamper fissa
			rgOutTam.setVisibility(View.GONE);
		if (!sensore.ConQuiete)			//se il sensore non ha il quiete
			findViewById(R.id.LLQuiete).setVisibility(View.GONE);
		if (!sensore.ConAntiMask)			//se il sensore non ha l'antimask
			findViewById(R.id.LLMask).setVisibility(View.GONE);

		toolbar.setTitle(" "+sensore.Nome);
		toolbar.setSubtitle(" "+getString(R.string.setup));

		// Runs before the listeners below exist, so LoadParam updates the labels itself.
		LoadParam(); // provvedo a caricare i parametri ricevuti al caricamento

		// Leaving by the toolbar works like Back: unsaved changes prompt a question first.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SaveParam(false);
			}
		});

		sbQuiete.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){SetValoreQuiete(seekBar.getProgress());}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){	}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){	}
		});

		sbTrimUp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){SetValoreTrimUp(seekBar.getProgress());}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){	}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){	}
		});

		sbTrimDn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){SetValoreTrimDn(seekBar.getProgress());}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){	}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){	}
		});

		sbFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
				progress = seekBar.getProgress();
				setFilterImg(progress);     	// visualizzo l'immagine del filtro
				SetValoreFilter(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar){	}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar){	}
		});
	}

	private void SetValoreQuiete(int value){
			// The literal "0" after %d makes the progress count in tens of seconds: 3 shows "30
			// Sec.".
			tQuiete.setText(String.format(Locale.getDefault(),"%s %d0 Sec.",getString(R.string.quiet_time), value));
	}

	private void SetValoreTrimUp(int value){
		tSensUp.setText(String.format(Locale.getDefault(),"%s %d%%",getString(R.string.head_piro), value));
	}

	private void SetValoreTrimDn(int value){
		tSensDn.setText(String.format(Locale.getDefault(),"%s %d%%",getString(R.string.head_mw), value));
	}

	private void SetValoreFilter(int value){
		// Each filter step is 20%: progress 3 shows 60%.
		tFilter.setText(String.format(Locale.getDefault(),"%s %d%%",getString(R.string.crossing_scope), value * 20));
	}

	//cambia l'immagine secondo la scelta del filtro (0-0 1-20 2-40 3-60 4-80 5-100)
	public void setFilterImg(int Filtro){
		// Values outside 0-5 leave the current image unchanged.
		switch (Filtro){
			case 0: imgFilter.setImageResource(R.drawable.filtermw0);break;
			case 1: imgFilter.setImageResource(R.drawable.filtermw20);break;
			case 2: imgFilter.setImageResource(R.drawable.filtermw40);break;
			case 3: imgFilter.setImageResource(R.drawable.filtermw60);break;
			case 4: imgFilter.setImageResource(R.drawable.filtermw80);break;
			case 5: imgFilter.setImageResource(R.drawable.filtermw100);break;
		}
	}

	@Override
	public void onBackPressed(){
		SaveParam(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_setup,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle item selection
		if (item.getItemId() == R.id.action_Save){
			SaveParam(true);
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	private void LoadParam(){
		// Preset so sliders the sensor data does not touch, such as quiete on sensors without it,
		// start at 1.
		sbQuiete.setProgress(1);
		sbTrimDn.setProgress(1);
		sbTrimUp.setProgress(1);
		// Raw copy of all six bytes; some are replaced below with slider-scale values.
		System.arraycopy(blt.RxBuf, 0, ldatiConf, 0, len_setup);		// faccio una copia dei dati ricevuti dal sensore

		// Byte 0 flags: bit 0 curtain/antimask, bit 5 travip, bit 3 led mode, bit 4 quiete mode,
		// bit 6 curtain on fixed tamper.
		if(IsBitSet(blt.RxBuf[0],0)){//abilito funzione tenda
			if(IsBitSet(blt.RxBuf[0],5))		//se ha TravipMask
				tbMask.check(R.id.rBMask3);
			else								//se Antimask senza travip
				tbMask.check( R.id.rBMask1);
		}else{									//se senza Tenda
			tbMask.check(R.id.rBMask2);}

		if (IsBitSet(blt.RxBuf[0],3))		rgLed.check(R.id.rLed2);			//Led a 2
		else								rgLed.check(R.id.rLed1);			//Led a 1
		if(IsBitSet(blt.RxBuf[0],4))		rgQuiete.check(R.id.rRt2);			//FuncQuiete a 2
		else								rgQuiete.check(R.id.rRt1);			//FuncQuiete a 1
		if(IsBitSet(blt.RxBuf[0],6))		rgOutTam.check(R.id.rTam2);			//se tenda su tamp.fissa
		else								rgOutTam.check(R.id.rTam1);			//se tenda su relé normale

		// Only the low three bits hold the filter level.
		int valTmp = ((blt.RxBuf[1]) & 0x07);      				// prendo e pulisco il valore dal filtro
		sbFilter.setProgress(valTmp);	  			//		visualizzo il valore decimale sul display
		setFilterImg(valTmp);     							// visualizzo l'immagine del filtro

		if(sensore.ConQuiete){
			valTmp = blt.RxBuf[2];
			sbQuiete.setProgress(valTmp);	  			//       visualizzo il valore decimale sul display
			ldatiConf[2] =(char) valTmp;
		}

		// Byte 3 packs two shadow sectors: high nibble upper, low nibble lower, each 1-4. Other
		// values leave the group as it was.
		valTmp = ((blt.RxBuf[3]) & 0xF0)>>4;		//quadrante sopra
		switch (valTmp){
			case 1: rgOmbreUp.check(R.id.rBombreUp1);
				break;
			case 2: rgOmbreUp.check(R.id.rBombreUp2);
				break;
			case 3: rgOmbreUp.check(R.id.rBombreUp3);
				break;
			case 4: rgOmbreUp.check(R.id.rBombreUp4);
				break;
		}

		valTmp = ((blt.RxBuf[3]) & 0x0F);	        //quadrante sotto
		switch (valTmp){
			case 1: rgOmbreDn.check(R.id.rBombreDn1);
				break;
			case 2: rgOmbreDn.check(R.id.rBombreDn2);
				break;
			case 3: rgOmbreDn.check(R.id.rBombreDn3);
				break;
			case 4: rgOmbreDn.check(R.id.rBombreDn4);
				break;
		}

		valTmp = blt.RxBuf[4];						//trimDn
		// The sensor uses 0-255 and the slider 0-100: 128 becomes 50.
		valTmp = valTmp * 100 / 255;
		sbTrimDn.setProgress(valTmp);
		ldatiConf[4] = (char)valTmp;


		valTmp = blt.RxBuf[5];						//trimUp
		valTmp = valTmp * 100 / 255;
		sbTrimUp.setProgress(valTmp);
		ldatiConf[5] =(char) valTmp;

		SetValoreQuiete(sbQuiete.getProgress());
		SetValoreTrimUp(sbTrimUp.getProgress());
		SetValoreTrimDn(sbTrimDn.getProgress());
		SetValoreFilter(sbFilter.getProgress());
	}

	/**
	 * Invio true sends at once. False asks first when something changed. With no change the screen
	 * just closes.
	 */
	private void SaveParam(boolean Invio){
		byte valTmp;
		RadioButton rb = findViewById(tbMask.getCheckedRadioButtonId());
		if(rb==findViewById(R.id.rBMask3))		//se Antimask con travip
			valTmp = BitSet(BitSet((byte)0,0),5);
		else if(rb==findViewById(R.id.rBMask1))	//se Antimask senza travip
			valTmp = BitSet((byte)0,0);
		else									//se senza Tenda
			valTmp = 0;

		rb = findViewById(rgLed.getCheckedRadioButtonId());
		if (rb == findViewById(R.id.rLed2))			valTmp = BitSet(valTmp,3);		//Led0 a 2

		rb = findViewById(rgQuiete.getCheckedRadioButtonId());
		if (rb == findViewById(R.id.rRt2))			valTmp = BitSet(valTmp,4);		//FuncQt0 a 2

		// Bit 6 is set only when the fixed-tamper option is shown, so sensors without it always
		// send it clear.
		if (rgOutTam.getVisibility()==View.VISIBLE){
			rb = findViewById(rgOutTam.getCheckedRadioButtonId());
			if (rb == findViewById(R.id.rTam2))			valTmp = BitSet(valTmp,6);		//se tenda su tamp.fissa
		}

		cdatiConf[0] =sdatiConf[0] = (char)valTmp;

		valTmp = (byte)(sbFilter.getProgress());	//livello filtro
		cdatiConf[1] =sdatiConf[1] = (char)valTmp;

		valTmp = 0;
		if (sensore.ConQuiete)					//se il sensore ha l'opzione Quiete
			valTmp = (byte)(sbQuiete.getProgress());	//DB Quiete
		cdatiConf[2] =sdatiConf[2] = (char)valTmp;

		// Default upper sector 1. With no lower choice it adds 1, giving 0x11.
		valTmp = 0x10;

		rb = findViewById(rgOmbreUp.getCheckedRadioButtonId());		//ombra settore superiore
		if(rb==findViewById(R.id.rBombreUp1))		//se ombra totale
			valTmp = 0x10;
		else if(rb==findViewById(R.id.rBombreUp2))	//se ombra M
			valTmp = 0x20;
		else if(rb==findViewById(R.id.rBombreUp3))	//se ombra L
			valTmp = 0x30;
		else if(rb==findViewById(R.id.rBombreUp4))	//se ombra XL
			valTmp = 0x40;

		rb = findViewById(rgOmbreDn.getCheckedRadioButtonId());		//ombra settore inferiore
		if(rb==findViewById(R.id.rBombreDn1))		//se ombra totale
			valTmp += 0x01;
		else if(rb==findViewById(R.id.rBombreDn2))	//se ombra M
			valTmp += 0x02;
		else if(rb==findViewById(R.id.rBombreDn3))	//se ombra L
			valTmp += 0x03;
		else if(rb==findViewById(R.id.rBombreDn4))	//se ombra XL
			valTmp += 0x04;
		else
			valTmp += 0x01;

		cdatiConf[3] =sdatiConf[3] = (char)valTmp;

		// Compared in percent so an untouched slider is not seen as a change. Converting back rounds
		// up, so the byte sent loads as the same percent again: 50 becomes 128.
		cdatiConf[4] = (char)sbTrimDn.getProgress();
		valTmp = (byte)((sbTrimDn.getProgress() * 255 + 99) / 100);
		sdatiConf[4] =(char) valTmp;

		cdatiConf[5] = (char)sbTrimUp.getProgress();
		valTmp = (byte)((sbTrimUp.getProgress() * 255 + 99) / 100);	//normalizzo il dato
		sdatiConf[5] =(char) valTmp;

		// Index of the first changed byte, or -1 when nothing differs.
		byte ind = -1;

		for (byte i=0;i<len_setup;i++){	//confronto i due vettori dati
			if (ldatiConf[i]!=cdatiConf[i]){
				ind = i;
				break;
			}
		}

		if (ind >= 0){
			if (!Invio){
				// The dialog closes the activity itself, so return here and skip the finish below.
				askInviadati();
				return;
			}else{
				Inviadati();
			}
		}
		finish();
	}

	private void askInviadati(){
		// ask to send data
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setup);
		builder.setMessage(R.string.ask_save_setup);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				dialog.dismiss();
				Inviadati();
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				dialog.dismiss();
				ToastForApp.toastNow(getString(R.string.setup_ko),Toast.LENGTH_LONG,getApplicationContext());
				finish();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}
	
	private void Inviadati(){
		// Frame is command 0x1e, length 6, then the six setup bytes, each cast to byte so only its
		// low 8 bits go out. The sleeps pace the serial link and block the calling thread for
		// about 1.17 s in all.
		SystemClock.sleep(10);						//attendo per scaricare la seriale
		blt.Invia(Constants.CmdCOLLAUDO20);						//invio comando
		SystemClock.sleep(100);						//attendo
		blt.Invia(len_setup);						//invio la lunghezza dello SetUp
		for (int i=0;i<len_setup;i++){
			SystemClock.sleep(10);					//attendo per scaricare la seriale
			blt.Invia((byte) sdatiConf[i]);			//invio i dati di setup
		}
		ToastForApp.toastNow(getString(R.string.setup_ok),Toast.LENGTH_LONG,getApplicationContext());
		// Waits so the sensor can apply the setup before its parameters are requested again.
		SystemClock.sleep(1000);					//attendo prima di chiedere i dati
		_view.AskParamC18();			// rinfresco i dati ricevuti dal sensore
	}

	/**
	 * Returns value with bit ind set: BitSet(0,5) gives 0x20.
	 */
	public byte BitSet(byte value,int ind){
		return (byte) (value | (1 << ind));
	}

	public boolean IsBitSet(int value,int ind){
		return (value & (1 << ind)) != 0;
	}
}
