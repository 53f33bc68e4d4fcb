package eu.albetec.viewsensor;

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
        // Opaque green in ARGB; AddBarr uses the same value for a bar whose Led is off.
        color = 0xff00ff00;
        attenua = false;
        integ = false;
        LAll = false;
        Led = false;
        EndTempoAnd = false;
        IniTempoAnd = false;
        integrale = 0;
    }
}
