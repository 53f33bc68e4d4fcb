package eu.albetec.viewsensor;

import android.graphics.Color;

public class Barra {
    public float valore;
    public int color;
    public int integrale;
    boolean attenua;
    boolean integ;
    boolean LAll;
    boolean Led;
    boolean EndTempoAnd;
    boolean IniTempoAnd;

    Barra(){ ResetBarra(); }

    void ResetBarra(){
        valore = 1;
        // AddBarr uses the same colour for a bar whose Led is off.
        color = Color.GREEN;
        attenua = false;
        integ = false;
        LAll = false;
        Led = false;
        EndTempoAnd = false;
        IniTempoAnd = false;
        integrale = 0;
    }
}
