/*
 * Keeps the Bluetooth link, sensor description, main screen and display settings in one object for
 * the whole process, so screens can read them back through the getters, as setup_viper_dt does in
 * onCreate. Each field stays null or 0 until its setter runs.
 */
package eu.albetec.viewsensor;

import android.app.Application;

public class viewsensor extends Application{
	public Blt _blt;
	public Sensore _sensore;
	public main_view _view;
	public String _AppTitolo,_AppSottoTitolo;	//titolo
	public int _CurrStyle;						//style
	public int _ditta;							//ditta

	/**
	 * Must be set, like the sensor, before setup_viper_dt opens, since LoadParam reads its RxBuf
	 * without a null check.
	 */
	public Blt get_blt(){return _blt;}
	public void set_blt(Blt oPerif){this._blt = oPerif;}

	public Sensore get_sensore() {return _sensore;}
	public void set_sensore(Sensore oSensore) {this._sensore = oSensore;}

	public main_view get_view(){return _view;}
	public void set_view(main_view oView){this._view = oView;}

	public String get_AppTitolo(){return _AppTitolo;}
	public void set_AppTitolo(String newAppTitolo){this._AppTitolo=newAppTitolo;}

	public String get_AppSottoTitolo(){return _AppSottoTitolo;}
	public void set_AppSottoTitolo(String newAppSottoTitolo){this._AppSottoTitolo=newAppSottoTitolo;}

	/**
	 * setup_viper_dt applies this value with setTheme before super.onCreate.
	 */
	public int get_CurrStyle(){return _CurrStyle;}
	public void set_CurrStyle(int newStyle){this._CurrStyle=newStyle;}

	public int get_Ditta(){return _ditta;}
	public void set_Ditta(int d){this._ditta=d;}
}
