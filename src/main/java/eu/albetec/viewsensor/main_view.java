/*
 * Connects to a paired Bluetooth sensor, reads its identity and configuration, then runs a live
 * walk test that plots one bar stream per sensor head. onCreate takes the device index from the
 * "pos" extra and connects through the shared Blt. onConnect starts timerConf, whose ticks send
 * CmdINITCONF until data is waiting and then let DoInitConf2 fill Sensore and call Operate. A
 * second timer posts timer18_Tick to the main thread every second, and TipoOper selects what each
 * tick does: read parameters with AskParamC18, blink the cover warning, or stop. While capture
 * runs, each onByte call parses one frame from RxBuf into the Barra objects and appends them to
 * the canvases; InRun, TipoOper, CoverOpen and InUscita are shared between ticks, buttons,
 * lifecycle methods and the Blt callbacks.
 */
package eu.albetec.viewsensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class main_view extends AppCompatActivity implements Blt.CommunicationCallback {
	private Sensore sensore;
	/**
	 * States of the walk-test loop kept in TipoOper. timer18_Tick acts on TO_start, TO_cover and
	 * TO_stop; a tick in TO_null or TO_run does nothing, so in TO_run the bars come only from
	 * onByte.
	 */
	public static final  byte TO_null=0,TO_start=1,TO_cover=2,TO_run=3,TO_stop=4;
  	Toolbar myToolbar;
  	MenuItem menu_exit;

	private Blt blt;
    private Button btnStop;
	private Button btnSetup;
	private Button btnInfo;
	private Button btnTech;

	private TextView tBatteria,tTemperatura,tSide;
	private LinearLayout LLCoverOpen;
	private TextView TxtCOpen;
	/**
	 * Side chosen on a Sens_MOSKITO sensor, kept in 0..2 and starting at 1; AskParamC18 and
	 * AskParamC18New send it as an offset from CmdCOLLAUDO27 before each parameter read.
	 */
	private int numSide;

	/**
	 * Colour phase of the cover-open text: toggled on each TO_cover tick, red when true and black
	 * when false, and set back to false when a run starts.
	 */
	private boolean stcolor;
	/**
	 * When true, timer18_Tick starts the run with CmdCOLLAUDO17 instead of CmdCOLLAUDO15, the
	 * canvases get the flag, and each frame also fills the integrale of every bar.
	 */
	boolean InTechTest;
	Locale loc;

	/**
	 * registered makes sure mReceiver is unregistered only once, by either the receiver itself or
	 * onDestroy. BltTrovato carries "data is waiting" from one timerInitConf tick to the next.
	 * InUscita, when true, stops onDisconnect from reconnecting.
	 */
	private boolean registered = false,BltTrovato,InUscita;// Initialized in onCreate
	/**
	 * Click counter for Setup, Info and Tech: a handler calls its Do method only when its
	 * increment makes the count 1, and every return path of DoSetup, DoInfo and DoTech sets it
	 * back to 0.
	 */
	private int InForm=0;
	/**
	 * True from Operate until NotOperate; the Stop button reads it to choose between the two, and
	 * SetBtns reads it to choose the button layout.
	 */
	private boolean InRun=false;
    private CanvasView Canvas1,Canvas2,Canvas3;
	/**
	 * Set once the identity has been read in DoInitConf2; onConnect then skips the configuration
	 * poll on later connections.
	 */
	private boolean InitSens = false;
    /**
     * timerConf runs the configuration poll every 2 s and is cancelled by DoInitConf2 on success;
     * timer18 drives timer18_Tick until onDestroy cancels it.
     */
    Timer timerConf;
    Timer timer18;
    /**
     * Cover state from bit 0 of the status byte, written by AskParamC18, AskParamC18New and
     * onByte; the TO_start branch reads it to choose between the cover warning and the run.
     */
    private boolean CoverOpen;

    /**
     * Status byte of the last streamed frame (RxBuf[0]); bit 0 is cover open, and the other bits
     * are read differently by onByteVecchio and the new-format parsers.
     */
    private int ValAllarm;
    private int TipoOper;

	/**
	 * The same three Barra objects are refilled for every frame and handed to AddBarr.
	 */
	private final Barra barra1 = new Barra();
	private final Barra barra2 = new Barra();
	private final Barra barra3 = new Barra();

    // Polls the sensor until it answers, then reads its configuration
    final private Runnable  timerInitConf=new Runnable(){
        // Works over two ticks: a tick that finds data waiting only sets BltTrovato, and the next
        // tick clears it and reads the reply in DoInitConf2. While nothing is waiting, each tick
        // sends CmdINITCONF again, so with the 2 s period the request repeats every 2 s until the
        // sensor answers.
        public void run() {
        	if(BltTrovato){
        		BltTrovato=false;
        		DoInitConf2();
        	}
        	else{
        		if(blt.DataAvailable()) BltTrovato=true;
        		else blt.Invia(Constants.CmdINITCONF);
        	}
        }
    };

	// BroadcastReceiver for Bluetooth adapter state changes
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action =intent.getAction();
			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Intent intent1=new Intent(main_view.this, Select.class);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
					case BluetoothAdapter.STATE_TURNING_OFF:
						// The receiver can unregister itself here, so the flag keeps onDestroy
						// from unregistering it a second time.
						if(registered){
							unregisterReceiver(mReceiver);
							registered=false;
						}
						// When the adapter goes off, the screen returns to Select and closes; the
						// turning-on states need no action.
						startActivity(intent1);
						finish();
						break;
					case BluetoothAdapter.STATE_ON:
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						break;
				}
			}
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set the Theme
		setTheme(((viewsensor) getApplication()).get_CurrStyle());
		// The theme is set before super.onCreate and setContentView so the layout is inflated with
		// it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_view);
		// Create Class sensor
		sensore= new Sensore();
		((viewsensor)this.getApplication()).set_sensore(sensore);

		// Save the address of view class in global variable
		((viewsensor)this.getApplication()).set_view(this);

		// Get local language
		loc = Locale.getDefault();
		
        BltTrovato=false;
		InUscita=false;
		
		// Tech test is enabled only when Ditta is DITTA_ALBETEC
		InTechTest=false;
		// Tech test mode depends only on get_Ditta() returning DITTA_ALBETEC. It changes the start
		// command sent in timer18_Tick and shows the Tech button when not running.
		if(((viewsensor)this.getApplication()).get_Ditta()==Constants.DITTA_ALBETEC) InTechTest=true;

    myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
    myToolbar.inflateMenu(R.menu.menu_view);
		
		menu_exit = myToolbar.getMenu().findItem(R.id.m_exit);

        // Associate Canvas
		Canvas1 = (CanvasView) findViewById(R.id.signature_canvas1);
        Canvas2 = (CanvasView) findViewById(R.id.signature_canvas2);
        Canvas3 = (CanvasView) findViewById(R.id.signature_canvas3);
		
		//Associate grafic object
        btnStop = (Button) findViewById(R.id.btnStop);
        btnSetup = (Button) findViewById(R.id.btnSetup);
        btnInfo=(Button) findViewById(R.id.btnInfo);
		btnTech=(Button) findViewById(R.id.btnTech);
		LLCoverOpen=(LinearLayout)findViewById(R.id.LCoverOpen);
		TxtCOpen =(TextView) findViewById(R.id.TCoverOpen);

		tBatteria=(TextView) findViewById(R.id.batteria);
		tTemperatura=(TextView) findViewById(R.id.temperatura);
		tSide=(TextView) findViewById(R.id.sideSelect);
		numSide=1;

		tBatteria.setVisibility(View.INVISIBLE);
		tTemperatura.setVisibility(View.INVISIBLE);
		tSide.setVisibility(View.INVISIBLE);

		// Disp_progress hides menu_exit, so it must run after the toolbar menu is inflated and
		// menu_exit found. The screen starts on the progress panel until the sensor answers.
		Disp_progress();
		
		// Toolbar	        
        myToolbar.setTitle(((viewsensor)this.getApplication()).get_AppTitolo());
        myToolbar.setSubtitle(((viewsensor)this.getApplication()).get_AppSottoTitolo());

        btnSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InForm++;
				if(InForm==1) DoSetup();
			}
		});
        
        btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InForm++;
				if(InForm==1) DoInfo();
			}
		});

		btnTech.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InForm++;
				if(InForm==1) DoTech();
			}
		});

		// All action buttons start hidden; SetBtns shows them once Operate runs.
		btnStop.setEnabled(false);
		btnStop.setVisibility(View.INVISIBLE);

		btnSetup.setEnabled(false);
		btnSetup.setVisibility(View.GONE);

		btnInfo.setEnabled(false);
        btnInfo.setVisibility(View.GONE);

		btnTech.setEnabled(false);
		btnTech.setVisibility(View.GONE);
		
		// Retrieve current instance of blt 
		blt = ((viewsensor)this.getApplication()).get_blt();
		// With no shared Blt or no extras there is nothing to connect to, so the screen closes at
		// once; onDestroy copes with null timers, a null blt and an unregistered receiver.
		if (blt==null) {
			this.finish();
			return;
		}
		
		LLCoverOpen.setVisibility(View.GONE);
		
		// Resets the link state and routes onConnect, onDisconnect, onByte and the error callbacks
		// to this screen before the connection starts.
		blt.InitVar();
		blt.setCommunicationCallback(this);

		Intent iin = getIntent();
		Bundle b = iin.getExtras();
        if(b==null){
        	this.finish();
        	return;
        }
        // Index into the paired-device list of blt; Bundle.getInt gives 0 when the key is missing.
        int pos = b.getInt("pos");

		// Connect to the selected paired device
        SetTitoloProg(blt.getPairedDevices().get(pos).getName());
		blt.connectToDevice(blt.getPairedDevices().get(pos));

        TipoOper=TO_null;
        // First tick after 2 s, then every 1 s; each tick is posted to the main thread, so the
        // state machine runs there alongside the button handlers.
        timer18 = new Timer();
        timer18.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(timer18_Tick);
			}
		}, 2000, 1000);

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoDisconnetti();
			}
		});

		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button starts and stops the walk test, depending on InRun.
				if(InRun) NotOperate();
				else Operate();
			}
		});

		tSide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				numSide++;
				// The side selector cycles 1, 2, 0, 1. AskParamC18 sends CmdCOLLAUDO27+numSide,
				// so the value must stay in 0..2 (commands 37..39).
				if(numSide>2) numSide=0;
				switch(numSide){
					case 0:
						tSide.setBackgroundResource(R.drawable.sidesx);
						break;
					case 1:
						tSide.setBackgroundResource(R.drawable.sidecx);
						break;
					case 2:
						tSide.setBackgroundResource(R.drawable.sidedx);
						break;
				}
			}
		});

		myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch(menuItem.getItemId()){
					case R.id.m_exit:
						finish();
						break;
					case R.id.m_manual:
						startActivity(new Intent(main_view.this, manual_view.class));
						break;
				}
				// Returning false leaves the menu event unconsumed after the action.
				return false;
			}
		});
        
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter );    // Don't forget to unregister during onDestroy
		registered=true;		
	}

	@Override
	public void onDestroy() {
		// The timers end with the screen. The shared blt and the application keep no reference to
		// it, unless a newer sensor screen has already taken them over.
		if(timer18!=null) timer18.cancel();
		if(timerConf!=null) timerConf.cancel();
		if(((viewsensor)getApplication()).get_view()==this) {
			((viewsensor)getApplication()).set_view(null);
			if(blt!=null) blt.setCommunicationCallback(null);
		}
		if(blt!=null) blt.disconnect();
		if(registered){
			unregisterReceiver(mReceiver);
			registered=false;
		}
		super.onDestroy();
	}

	@Override
	public void onStop(){
		// InUscita stops onDisconnect from reconnecting while the screen is closing or hidden;
		// onRestart clears it.
		InUscita=true;
		super.onStop();
		// NotOperate returns at once when no test is running.
		NotOperate();
	}

	@Override
	public void onRestart(){
		super.onRestart();
		InUscita=false;
	}

	@Override
	public void onBackPressed() {
		// InUscita is set before the disconnect so the resulting onDisconnect does not reconnect.
		InUscita=true;
		NotOperate();
		blt.disconnect();
		super.onBackPressed();
	}

	/**
	 * Same order as onBackPressed: mark the exit, stop a running test, drop the link, then close
	 * the screen.
	 */
	public void DoDisconnetti(){
		InUscita=true;
		NotOperate();
		blt.disconnect();
		finish();
	}

    public void MyToast(String s,Context context){ToastForApp.toastNow(s, Toast.LENGTH_LONG,context);}

	/**
	 * Shows the progress panel in place of the sensor view, resets its two status lines to the
	 * connecting text and hides the exit menu item; Disp_view does the reverse.
	 */
	private void Disp_progress(){
		LinearLayout ll=(LinearLayout)findViewById(R.id.dialog_view);
		ll.setVisibility(LinearLayout.GONE);
		ll=(LinearLayout)findViewById(R.id.dialog_progress);
		ll.setVisibility(LinearLayout.VISIBLE);
		SetSottotitolo1Prog(getString(R.string.connecting));
		SetSottotitolo2Prog(getString(R.string.scanning));
		menu_exit.setVisible(false);
	}

	private void Disp_view(){
		LinearLayout ll=(LinearLayout)findViewById(R.id.dialog_view);
		ll.setVisibility(LinearLayout.VISIBLE);
		ll=(LinearLayout)findViewById(R.id.dialog_progress);
		ll.setVisibility(LinearLayout.GONE);
		menu_exit.setVisible(true);
	}

	/**
	 * In TO_start a failed AskParamC18 leaves the state unchanged, so the next tick retries. With
	 * the cover open the warning panel appears and the state goes to TO_cover, whose tick only
	 * flips the text colour and returns to TO_start; so the parameters are re-read and the colour
	 * flips once every 2 s until the cover is closed.
	 */
	final private Runnable  timer18_Tick=new Runnable(){
        public void run() {
            switch(TipoOper){
                case TO_start:
                    if(AskParamC18()){
                        if(CoverOpen){
                            Canvas1.setVisibility(View.INVISIBLE);
                            Canvas2.setVisibility(View.INVISIBLE);
							// With three heads the third canvas keeps its space while hidden;
							// otherwise it stays GONE.
							Canvas3.setVisibility(sensore.NumHead==3 ? View.INVISIBLE:View.GONE);
                            LLCoverOpen.setVisibility(View.VISIBLE);
                            SetSottotitolo(getString(R.string.coveropen));
                            TipoOper=TO_cover;
                        }
                        else{
                            LLCoverOpen.setVisibility(View.GONE);
                            Canvas1.setVisibility(View.VISIBLE);
                            Canvas2.setVisibility(View.VISIBLE);
							Canvas3.setVisibility(sensore.NumHead==3 ? View.VISIBLE:View.GONE);
                            SetSottotitolo(getString(R.string.running));
                            stcolor=false;
                            SetTitoloColor();
                            TipoOper=TO_run;
							// Waits 100 ms and empties the input buffer before capture starts, so
							// the run begins on an empty buffer; the start command is sent after
							// capture is running.
							SystemClock.sleep(100);
							blt.ClearInBuffer();
							blt.StartCattura();
							blt.Invia(InTechTest ? Constants.CmdCOLLAUDO17:Constants.CmdCOLLAUDO15);
                        }
                    }
                    break;
                case TO_stop:
                    NotOperate();
                    break;
                case TO_cover:
					stcolor=!stcolor;
					SetTitoloColor();
                    TipoOper=TO_start;
                    break;
            }
        }
    };

	/**
	 * The InRun guard makes calls from onStop, back, disconnect and the Stop button do nothing
	 * after the first. Otherwise it resets the state, restores buttons and canvases, stops
	 * capture, sends byte 3 and empties the buffer, blocking the calling thread for about 620 ms.
	 */
	private void NotOperate(){
    	if(!InRun) return;
		InRun=false;
		TipoOper=TO_null;
		SetBtns();
        blt.StopCattura();
        SetSottotitolo(getString(R.string.no_running));
		LLCoverOpen.setVisibility(View.GONE);
		Canvas1.setVisibility(View.VISIBLE);
		Canvas2.setVisibility(View.VISIBLE);
		Canvas3.setVisibility(sensore.NumHead==3 ? View.VISIBLE:View.GONE);
		SystemClock.sleep(20);
		blt.Invia((byte)3);
		SystemClock.sleep(600);
		blt.ClearInBuffer();
	}
    
    /**
     * Talks to the sensor only to clear the buffer; setting TO_start hands the parameter read and
     * the start command to the next timer18 tick. Blocks the calling thread for about 400 ms.
     */
    private void Operate(){
        InRun=true;
        SetBtns();
		SystemClock.sleep(200);
		blt.ClearInBuffer();
		SystemClock.sleep(200);
		CoverOpen=true;
        TipoOper=TO_start;
    }

	private void DoInfo(){
        // Only sensors with ConContatori have the counter info screen; others get a toast.
        if(sensore.ConContatori) {
			Intent intent = new Intent(getApplicationContext(), info_contatori.class);
			startActivity(intent);
		}
		else MyToast(getString(R.string.non_supportato),getApplicationContext());
        InForm=0;
    }

	private void DoTech(){
		// A reply to CmdCOLLAUDO24 shorter than 10 bytes means the sensor does not support the tech
		// screen.
		if(blt.InviaCmd(Constants.CmdCOLLAUDO24)) {
			if (blt.NByte < 10) {
				MyToast("Sensore non supportato", getApplicationContext());
				InForm = 0;
				return;
			}
			Intent intent = new Intent(getApplicationContext(), TechTest.class);
			startActivity(intent);
		}
		InForm=0;
	}

    private void DoSetup(){
    	// A reply to CmdCOLLAUDO19 shorter than 2 bytes means the sensor is not in programming mode.
    	// Otherwise sensore.TipoForm selects the setup screen.
    	if(blt.InviaCmd(Constants.CmdCOLLAUDO19)){
	    	if(blt.NByte<2){
	    		MyToast(getString(R.string.no_prog_mode),getApplicationContext());
	    		InForm=0;
	    		return;
	    	}
	    	Intent intent;
	    	switch(sensore.TipoForm){
				case Constants.Form_VIPER:
	    			intent = new Intent(getApplicationContext(), setup_viper.class);
	    			startActivity(intent);
	    			break;
				case Constants.Form_VIPER_DT:
	    			intent = new Intent(getApplicationContext(), setup_viper_dt.class);
	    			startActivity(intent);
	    			break;
				case Constants.Form_MOSKITO:
                    intent = new Intent(getApplicationContext(), setup_moskito.class);
                    startActivity(intent);
	    			break;
                case Constants.Form_KAPTURE:
                    intent = new Intent(getApplicationContext(), setup_kapture.class);
                    startActivity(intent);
                    break;
                case Constants.Form_SETUP:
                    intent = new Intent(getApplicationContext(), setup_a.class);
                    startActivity(intent);
                    break;
	    		default:
		    		MyToast(getString(R.string.non_supportato),getApplicationContext());
		    		break;
	    	}
    	}
    	InForm=0;
    }

    /**
     * Puts the buttons in the running or idle layout from InRun. The Info button is touched only
     * for sensors with ConContatori, the Tech button is shown only in tech test mode, and tSide is
     * disabled while running.
     */
    private void SetBtns(){
		if(InRun){
	    	btnStop.setVisibility(View.VISIBLE);
			btnStop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop, 0, 0, 0);
			btnStop.setText(R.string.stop);

			btnSetup.setEnabled(false);
            btnSetup.setVisibility(View.GONE);
            if(sensore.ConContatori) {
				btnInfo.setEnabled(false);
				btnInfo.setVisibility(View.GONE);
			}
            btnTech.setVisibility(View.GONE);
	    	tSide.setEnabled(false);
		}
		else{
			btnStop.setVisibility(View.VISIBLE);
	    	btnStop.setText(R.string.run);
			btnStop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.walktest, 0, 0, 0);
            btnSetup.setEnabled(true);
			btnSetup.setVisibility(View.VISIBLE);
            if(sensore.ConContatori) {
				btnInfo.setEnabled(true);
				btnInfo.setVisibility(View.VISIBLE);
			}
			if(InTechTest){
				btnTech.setEnabled(true);
				btnTech.setVisibility(View.VISIBLE);
			}
	    	tSide.setEnabled(true);
		}
    }

  	/**
  	 * Adds a leading space and posts the change to the main thread, so callers on any thread may
  	 * use it; SetSottotitolo works the same way.
  	 */
  	public void SetTitolo(String st){
  		final String s=" " +st;
 		runOnUiThread(new Runnable() {
			public void run() {
				myToolbar.setTitle(s);
			}
		});
  	}
  	
  	// Output to screen
  	public void SetSottotitolo(String st){
  		final String s=" " +st;
 		runOnUiThread(new Runnable() {
			public void run() {
				myToolbar.setSubtitle(s);
			}
		});
  	}

  	/**
  	 * Colours the cover-open text, not the toolbar title, from stcolor.
  	 */
  	public void SetTitoloColor(){
 		runOnUiThread(new Runnable() {
			public void run() {
				TxtCOpen.setTextColor(stcolor ? Color.RED:Color.BLACK);
			}
		});
  	}

	  // Output progress screen
  	public void SetTitoloProg(final String ss){
 		runOnUiThread(new Runnable() {
			public void run() {
				TextView l=(TextView) findViewById(R.id.txt_r1);
				l.setText(ss);
			}
		});
  	}
  	
  	public void SetSottotitolo1Prog(final String ss){
 		runOnUiThread(new Runnable() {
			public void run() {
				TextView l=(TextView) findViewById(R.id.txt_r2);
				l.setText(ss);
			}
		});
  	}
  	
  	public void SetSottotitolo2Prog(final String ss){
 		runOnUiThread(new Runnable() {
			public void run() {
				TextView l=(TextView) findViewById(R.id.txt_r3);
				l.setText(ss);
			}
		});
  	}

	/**
	 * Formats with the device default locale, so separators follow it: batteria 12.34 becomes
	 * "12.3V " in English and "12,3V " in Italian, and sensibil1 75 gives the head title plus "
	 * 75%".
	 */
	public void DispDatiVideo(){
		tBatteria.setText(String.format(loc,"%1.1fV ",sensore.batteria));
		tTemperatura.setText(String.format(loc,"%2.1f° ",sensore.temperat));
		Canvas1.tit=sensore.titHead1+String.format(loc," %,d%%", sensore.sensibil1);
		Canvas2.tit=sensore.titHead2+String.format(loc," %,d%%", sensore.sensibil2);
		Canvas3.tit=sensore.titHead3+String.format(loc," %,d%%", sensore.sensibil3);
	}

// Inizial configurarion
   public void DoInitConf2(){
		if(blt.Ricevi()) {
        	timerConf.cancel();
            timerConf.purge();
            
            sensore.tipo=blt.RxBuf[0];
            sensore.ver_h=blt.RxBuf[1];
            sensore.ver_l=blt.RxBuf[2];
            sensore.id1=blt.RxBuf[3];
            sensore.id2=blt.RxBuf[4];
            sensore.id3=blt.RxBuf[5];
            sensore.rand1=blt.RxBuf[6];
            sensore.rand2=blt.RxBuf[7];
            sensore.Componi(((viewsensor)this.getApplication()).get_Ditta());

			tBatteria.setVisibility(sensore.ConBatteria ? View.VISIBLE:View.GONE);
			tSide.setVisibility(sensore.TipoSens==Constants.Sens_MOSKITO ? View.VISIBLE:View.GONE);
            btnInfo.setVisibility(sensore.TipoSens==Constants.Sens_MOSKITO ? View.GONE:View.VISIBLE);
            tTemperatura.setVisibility(View.VISIBLE);

            SetTitolo(sensore.Nome);

            // Sensors without a third head never show the third canvas; the ticks and NotOperate
            // keep it GONE as well.
            if(sensore.NumHead!=3) Canvas3.setVisibility(View.GONE);
            
            InitSens=true;

            Disp_view();
            Operate();
		}
    	blt.Invia((byte)3);
		SystemClock.sleep(100);
    	blt.ClearInBuffer();
    }

	@Override
	public void onConnect(BluetoothDevice device) {
		// The status text goes through the main thread, since this callback may run on another
		// thread.
		SetSottotitolo1Prog(getString(R.string.connected_to));
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				btnStop.setEnabled(true);
				// The config poll starts only once. A reconnect after InitSens does not read the
				// identity again; it shows the view and runs the walk test again, as DoInitConf2 does.
				if(InitSens) {
					Disp_view();
					Operate();
				}
				else {
					SetSottotitolo2Prog(getString(R.string.wait_sensor));
					// A reconnect before the identity was read replaces the poll of the link before.
					if(timerConf!=null) timerConf.cancel();
					timerConf = new Timer();
					timerConf.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(timerInitConf);
						}
					}, 2000, 2000);
				}
			}
		});
	}

	@Override
	public void onDisconnect(final BluetoothDevice device,String message) {
		// Unless the screen is closing, the progress view is shown again and a reconnect starts at
		// once. The receive thread ends with the link, so InitVar lets StartCattura start another.
		// The walk-test loop asks nothing of the lost link; onConnect starts it again.
		if(!InUscita) {
			TipoOper=TO_null;
			blt.InitVar();
			runOnUiThread(new Runnable() {
				public void run() {
					Disp_progress();
				}
			});
			// Reconnects to the same device straight away; a failure leads to onConnectError and
			// its 3 s retry.
			blt.connectToDevice(device);
		}
	}

	@Override
	public void onError(final String message) {
		// Errors are shown only in the toolbar subtitle; the walk-test state is not changed.
		SetSottotitolo("Error: "+ message);
	}

  	@Override
	public void onConnectError(final BluetoothDevice device,String message) {
		SetSottotitolo2Prog(getString(R.string.scanning));
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Retries 3 s later on the main thread. The retry repeats until a connection
				// succeeds or the screen is gone.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(!isDestroyed()) blt.connectToDevice(device);
					}
				}, 3000);
			}
		});

	}

	/**
	 * Old-format read for two heads. Capture is stopped and the buffer emptied before the command
	 * exchange; AskParamC18New relies on this, since it does neither. Returns false, leaving
	 * TO_start for the next tick, when the side command or CmdCOLLAUDO18 fails.
	 */
	public boolean AskParamC18(){
      	blt.StopCattura();
		SystemClock.sleep(100);
		blt.ClearInBuffer();

		if(sensore.NewFormat) return AskParamC18New();

		if(sensore.TipoSens==Constants.Sens_MOSKITO) if(!blt.InviaCmd((byte)(Constants.CmdCOLLAUDO27+numSide)))return false;


   	    if(blt.InviaCmd(Constants.CmdCOLLAUDO18)) {
            // bit 0 cover open
       		CoverOpen=IsBitSet(blt.RxBuf[0],0);
      	    // Sensitivity is scaled from 0..255 to a percent with integer division: 102 gives
      	    // 10200/255 = 40. Head 1 comes from byte 2 and head 2 from byte 1.
      	    sensore.sensibil1=blt.RxBuf[2]*100/255;
      	    sensore.sensibil2=blt.RxBuf[1]*100/255;
			// Battery and temperature are 16-bit big-endian raw values scaled by the ADC factors
			// in Sensore; the temperature is in tenths after the 500 offset, so a scaled 750 gives
			// (750-500)/10 = 25.0.
			sensore.batteria=(blt.RxBuf[3]<<8)+blt.RxBuf[4];
			sensore.batteria=sensore.ADCBattery*sensore.batteria/1000.0;
			sensore.temperat=(blt.RxBuf[5]<<8)+blt.RxBuf[6];
			sensore.temperat=sensore.temperat*sensore.ADCConv-500;
			sensore.temperat/=10.0;

        	// Integrals come from bytes 4-5 and 6-7 of the CmdCOLLAUDO22 reply; each canvas scale
        	// is 1.5 times its integral, so 1000 gives MaxInteg 1500, and a zero integral falls
        	// back to sensore.MaxIntegrale. If this command fails the readings are still shown.
        	if(blt.InviaCmd(Constants.CmdCOLLAUDO22)) {
        		Canvas1.ValInteg=(blt.RxBuf[4]<<8)+blt.RxBuf[5];
        		Canvas1.MaxInteg=(int)(Canvas1.ValInteg*1.5);
        		Canvas1.InTechTest=InTechTest;
                if(Canvas1.MaxInteg==0) Canvas1.MaxInteg=sensore.MaxIntegrale;
        		Canvas1.SetValInteg();
        		Canvas1.ClearBarre();
        		Canvas2.ValInteg=(blt.RxBuf[6]<<8)+blt.RxBuf[7];
        		Canvas2.MaxInteg=(int)(Canvas2.ValInteg*1.5);
        		Canvas2.InTechTest=InTechTest;
                if(Canvas2.MaxInteg==0) Canvas2.MaxInteg=sensore.MaxIntegrale;
        		Canvas2.SetValInteg();
        		Canvas2.ClearBarre();
        	}
			DispDatiVideo();
            return true;
        }
        return false;
    }

	/**
	 * One CmdCOLLAUDO18 reply carries everything: status in byte 0, three sensitivities in bytes
	 * 1-3, battery and temperature as whole and tenths bytes (12 and 6 give 12.6), and three
	 * 16-bit integrals in bytes 8-13. The integrals are stored for all three canvases, but only
	 * heads covered by NumHead are rescaled and cleared.
	 */
	public boolean AskParamC18New(){
		if(sensore.TipoSens==Constants.Sens_MOSKITO) if(!blt.InviaCmd((byte)(Constants.CmdCOLLAUDO27+numSide)))return false;

   	    if(blt.InviaCmd(Constants.CmdCOLLAUDO18)) {
            // bit 0 cover open
            // bits 2,3,4 attenuator of head 1,2,3
       		CoverOpen=IsBitSet(blt.RxBuf[0],0);
			sensore.attenua1=IsBitSet(blt.RxBuf[0],2);
			sensore.attenua2=IsBitSet(blt.RxBuf[0],3);
			sensore.attenua3=IsBitSet(blt.RxBuf[0],4);
            sensore.sensibil1=blt.RxBuf[1];
            sensore.sensibil2=blt.RxBuf[2];
            sensore.sensibil3=blt.RxBuf[3];
            sensore.batteria=blt.RxBuf[4]+blt.RxBuf[5]/10.0;
            sensore.temperat=blt.RxBuf[6]+blt.RxBuf[7]/10.0;

            Canvas1.ValInteg=(blt.RxBuf[8]<<8)+blt.RxBuf[9];
            Canvas2.ValInteg=(blt.RxBuf[10]<<8)+blt.RxBuf[11];
			Canvas3.ValInteg=(blt.RxBuf[12]<<8)+blt.RxBuf[13];

            Canvas1.MaxInteg=(int)(Canvas1.ValInteg*1.5);
            Canvas1.InTechTest=InTechTest;
            if(Canvas1.MaxInteg==0) Canvas1.MaxInteg=sensore.MaxIntegrale;
        	Canvas1.SetValInteg();
        	Canvas1.ClearBarre();

            if(sensore.NumHead>1){
                Canvas2.MaxInteg=(int)(Canvas2.ValInteg*1.5);
                Canvas2.InTechTest=InTechTest;
                if(Canvas2.MaxInteg==0) Canvas2.MaxInteg=sensore.MaxIntegrale;
        	    Canvas2.SetValInteg();
        	    Canvas2.ClearBarre();
            }

			if(sensore.NumHead>2){
				Canvas3.MaxInteg=(int)(Canvas3.ValInteg*1.5);
				Canvas3.InTechTest=InTechTest;
				if(Canvas3.MaxInteg==0) Canvas3.MaxInteg=sensore.MaxIntegrale;
				Canvas3.SetValInteg();
				Canvas3.ClearBarre();
			}

			DispDatiVideo();
			return true;
        }
        return false;
    }

	@Override
	public void onByte() {
        // Capture is paused while one frame is read and restarted afterwards on every path,
        // including a failed read.
        blt.StopCattura();
        if(blt.Ricevi()){
        	ValAllarm = blt.RxBuf[0];
        	// A cover-open frame adds no bars; TO_cover makes the next tick flash the warning and
        	// then re-read the parameters.
        	if(IsBitSet(ValAllarm, 0)) {
        		CoverOpen=true;
        		TipoOper=TO_cover;
        	}
        	else {
                // New-format sensors with any head count other than two use the three-head parser.
                if (sensore.NewFormat) {
                    if (sensore.NumHead == 2) onByteNewFormat2();
                    else onByteNewFormat3();
                } else onByteVecchio();
            }
        }
        blt.StartCattura();
	}    	

	/**
	 * Old format: bytes 1 and 2 are the raw bar values; status bits 1 and 2 are the per-head Led
	 * flags, 4 and 5 the integ flags, and bits 3 and 6 are shared by both bars. In tech test mode
	 * the integrals come from bytes 3-4 and 5-6.
	 */
	public void onByteVecchio(){
        barra1.valore=blt.RxBuf[1];
		barra1.Led=IsBitSet(ValAllarm,1);
		barra1.LAll=IsBitSet(ValAllarm,3);
		barra1.integ=IsBitSet(ValAllarm,4);
		barra1.IniTempoAnd=IsBitSet(ValAllarm,6);
		if(InTechTest) barra1.integrale=(blt.RxBuf[3]<<8)+blt.RxBuf[4];
		
		barra2.valore=blt.RxBuf[2];
		barra2.Led=IsBitSet(ValAllarm,2);
		barra2.LAll=IsBitSet(ValAllarm,3);
		barra2.integ=IsBitSet(ValAllarm,5);
		barra2.IniTempoAnd=IsBitSet(ValAllarm,6);
		if(InTechTest) barra2.integrale=(blt.RxBuf[5]<<8)+blt.RxBuf[6];
		
		Canvas1.AddBarr(barra1);
		Canvas2.AddBarr(barra2);
	}

	/**
	 * New format: the low 7 bits of a head byte, shifted left once, give a value in 0..254, and
	 * bit 7 is the Led flag; 0x85 gives 5<<1 = 10 with Led set. Status bits 1 and 2 are the integ
	 * flags, bits 6 and 7 are shared by both bars, and the integrals sit in bytes 4-5 and 6-7.
	 */
	public void onByteNewFormat2(){
		barra1.valore=(blt.RxBuf[1] & 0x7F)<<1;
		barra1.Led=IsBitSet(blt.RxBuf[1],7);
		barra1.integ=IsBitSet(ValAllarm,1);
		barra1.IniTempoAnd=IsBitSet(ValAllarm,6);
		barra1.LAll=IsBitSet(ValAllarm,7);
		if(InTechTest) barra1.integrale=(blt.RxBuf[4]<<8)+blt.RxBuf[5];

		barra2.valore=(blt.RxBuf[2] & 0x7F)<<1;
		barra2.Led=IsBitSet(blt.RxBuf[2],7);
		barra2.integ=IsBitSet(ValAllarm,2);
		barra2.IniTempoAnd=IsBitSet(ValAllarm,6);
		barra2.LAll=IsBitSet(ValAllarm,7);
		if(InTechTest) barra2.integrale=(blt.RxBuf[6]<<8)+blt.RxBuf[7];

		Canvas1.AddBarr(barra1);
		Canvas2.AddBarr(barra2);
	}

	/**
	 * Same layout as onByteNewFormat2, plus a third head from byte 3 with integ on status bit 3
	 * and its integral in bytes 8-9; bars go to all three canvases.
	 */
	public void onByteNewFormat3(){
		barra1.valore=(blt.RxBuf[1] & 0x7F)<<1;
		barra1.Led=IsBitSet(blt.RxBuf[1],7);
		barra1.integ=IsBitSet(ValAllarm,1);
		barra1.IniTempoAnd=IsBitSet(ValAllarm,6);
		barra1.LAll=IsBitSet(ValAllarm,7);
		if(InTechTest) barra1.integrale=(blt.RxBuf[4]<<8)+blt.RxBuf[5];

		barra2.valore=(blt.RxBuf[2] & 0x7F)<<1;
		barra2.Led=IsBitSet(blt.RxBuf[2],7);
		barra2.integ=IsBitSet(ValAllarm,2);
		barra2.IniTempoAnd=IsBitSet(ValAllarm,6);
		barra2.LAll=IsBitSet(ValAllarm,7);
		if(InTechTest) barra2.integrale=(blt.RxBuf[6]<<8)+blt.RxBuf[7];

		barra3.valore=(blt.RxBuf[3] & 0x7F)<<1;
		barra3.Led=IsBitSet(blt.RxBuf[3],7);
		barra3.integ=IsBitSet(ValAllarm,3);
		barra3.IniTempoAnd=IsBitSet(ValAllarm,6);
		barra3.LAll=IsBitSet(ValAllarm,7);
		if(InTechTest) barra3.integrale=(blt.RxBuf[8]<<8)+blt.RxBuf[9];

		Canvas1.AddBarr(barra1);
		Canvas2.AddBarr(barra2);
		Canvas3.AddBarr(barra3);
	}

	/**
	 * Tests one bit: b = 0x05 gives true for bits 0 and 2 and false for bit 1.
	 */
	public boolean IsBitSet(int b, int bit){return (b & (1 << bit)) != 0;}
}
