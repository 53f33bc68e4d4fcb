package eu.albetec.viewsensor;

class Sensore {

    static final String TitoloPIRUP = "PIR\u2191";
    static final String TitoloPIRDN = "PIR\u2193";
    static final String TitoloPIR  = "PIR";
    static final String TitoloMW   = "MW ";


	int vers, tipo;

    int id1;
    int id2;
    int id3;

    int rand1;
    int rand2;

    String titHead1; // Titolo Head 1 "PIR" pir-mw, "PIR↑" pir duplex, "PIR↓" pir duplex
    String titHead2; // Titolo Head 2 "MW " pir-mw, "PIR↓" pir duplex
    String titHead3; // Titolo Head 3 "MW "

    public int TipoSens;   // 1=V7 misc        2=VL misc       3=V7 MW misc
                    // 4=VL MW misc     5=Mil1 misc     6=Mil2 misc
                    // 7=MilMulti misc  8=MilTripl misc 9=MilDuplex misc
    public int TipoForm;   // 1=VIPER, 2=VDT, 3=MOSK, 4=KAPT

    int ver_h;
    int ver_l;


    // - Dipende dalla tipologia del sensore

    public double ADCConv; // Conversione ADC
    public double ADCBattery; // Conversione Batteria
    public int MaxIntegrale; // Valore massimo integrale
    public int NumHead;    // Numero di HEAD del sensore
    boolean ConBatteria; // Informa che c'è il valore batteria
    boolean ConQuiete;   // Informa che esistono le finestre di qeutea\silenzio
    boolean ConAntiMask; // Informa che presente l'AntiMask
    boolean ConContatori;// Informa che presenti i contatori e integratori funzionanti
    boolean ConTilt;     // Informa che presente il TILT
    boolean ConTampFisso;// Informa che il vecchio tipo di tamper integrato nella parete posteriore
    boolean ConAttraversa;// Informa che presente il meccanismo 'Shutter mode'
    public boolean NewFormat;   // Nuovo formato di memoria
	boolean NoMask0;     // Firmware vecchio che non legge bene l'AntiMask


    // - Dipende dalla temperatura

    public double temperat;   // Temperatura

    // - Variabili meno importanti

    String Nome;

    public int sensibil1;
    public int sensibil2;
    public int sensibil3;
    public boolean attenua1;
    public boolean attenua2;
    public boolean attenua3;

    public double batteria;

    /**
     * Rebuilds every capability flag from ver_h, ver_l and tipo, so ver_h, ver_l and tipo must
     * already be set before the call. Flags are reset to defaults first; the first switch then
     * sets per-model flags and TipoSens, and the second switch sets head layout from TipoSens.
     * Keep that order, because the second switch reads TipoSens and overrides ADCConv/ADCBattery.
     */
    void Componi(int Style) {
        // ver_l is the hundredths of the version, e.g. 1.05 shows as "Ver. 1.05".
        Nome = "Ver. " + ver_h + "." + (ver_l < 10 ? "0" : "") + ver_l;
        // Packs the version into one comparable number, e.g. 1.16 gives 116, so thresholds like
        // "vers >= 116" work. This assumes ver_l stays below 100, otherwise e.g. 1.100 would equal
        // 2.00.
        vers = ver_h * 100 + ver_l;
        // Stays "-" when tipo matches no case and Style is not 2, so the name then reads "-  Ver.
        // x.y".
        String tmp = "-";

        ConBatteria = false; // Informa che c'è il valore batteria
        ConQuiete = false;   // Informa che esistono le finestre di qeutea\silenzio
        ConAntiMask = true;  // Informa che presente l'AntiMask
        ConContatori = true; // Informa che presenti i contatori e integratori funzionanti
        ConTilt = false; // Informa che presente il TILT
        ConTampFisso = false;
        ConAttraversa = false;
        NewFormat = false;
		NoMask0 = false;

        ADCConv = 3.22;
        ADCBattery = 13.28;

        // Default for an unknown tipo. TipoSens then keeps its previous value (0 on a new object),
        // the head switch matches nothing, and titHead1/titHead2 are left unset.
        NumHead=2;
        // Only read when NumHead is 3, for the third head's title.
        titHead3 = TitoloMW;
        // Tipo Sensore
        switch(tipo){
            case 1:
                TipoSens = 1;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 1;
                tmp = "VIPER R";
                break;
            case 2:
                TipoSens = 1;
                TipoForm = 1;
                tmp = "VIPER F";
                break;
            case 3:
                TipoSens = 1;
                tmp = Style == 3 ? "BLUE STAR" : "VIPER K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                // The fixed tamper applies only from firmware 1.16 of this model; older units keep
                // the default false.
                if(vers >=116) {
                    ConTampFisso = true;
                }
                TipoForm = 1;
                break;
            case 4:
                TipoSens = 1;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 1;
                tmp = "VIPER R868";
                break;
            case 5:
                TipoSens = 3;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 2;
                tmp = "VIPER-DT R";
                break;
            case 6:
                TipoSens = 3;
                tmp = Style==5?" Iblok 90 F":"VIPER-DT F";
                TipoForm = 2;
                break;
            case 7:
                TipoSens = 3; //PIRMW BATTERIA
                tmp = Style==3?"BLUE STAR MW ":Style==5?" Iblok 90":"VIPER-DT K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                // Threshold here is 1.13, different from the other K models; each model has its
                // own cutoff.
                if(vers >=113) {
                    ConTampFisso = true;
                }
                TipoForm = 2;
                break;
            case 8:
                TipoSens = 3;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 2;
                tmp = "VIPER-DT R868";
                break;
            case 13:
                TipoSens = 5;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConContatori=false; // Informa che presenti i contatori e integratori funzionanti
                TipoForm = 3;
                tmp = "MOSKITO+ R";
                break;
            case 14:
                TipoSens = 5;
                tmp = Style==5?"Iblok 180 F":"MOSKITO+ F";
                ConContatori=false; // Informa che presenti i contatori e integratori funzionanti
                TipoForm = 3;
                break;
            case 15:
                TipoSens = 5;
                tmp = Style==5?"Iblok 180":Style==6?"IR180EAM":"MOSKITO+ K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConContatori=false; // Informa che presenti i contatori e integratori funzionanti
                if(vers >=105) {
                    ConTampFisso = true;
                }
                TipoForm = 3;
                break;
            case 16:
                TipoSens = 5;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConContatori=false; // Informa che presenti i contatori e integratori funzionanti
                TipoForm = 3;
                tmp = "MOSKITO+ R868";
                break;
            case 17:
                TipoSens = 6;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 4;
                tmp = "KAPTURE R";
                break;
            case 18:
                TipoSens = 6;
                tmp = Style==5?" Iblok TE F":Style==6?"DT12ECAMB":"KAPTURE F";
                TipoForm = 4;
                break;
            case 19:
                TipoSens = 6; //PIRMW BATTERIA
                tmp = Style==3?"TENDINA GOLD H": Style==5?" Iblok TE":Style==6?"RFDT12CEB":"KAPTURE K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                if(vers >=104) {
                    ConTampFisso = true;
                }
				TipoForm = 4;
				break;
            case 20:
                TipoSens = 6;
				ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 4;
                tmp = "KAPTURE R868";
                break;




            case 21:
                TipoSens = 2;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm=1;
                tmp = "VIPER-LITE R";
                break;
            case 22:
                TipoSens = 2; //PIRPIR CABLATO
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm=1;
                tmp = "VIPER-LITE F";
                break;
            case 23:
                TipoSens = 2;
                tmp = Style==6?"RFDP12E":"VIPER-LITE K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                if(vers >=116) {
                    ConTampFisso = true;
                }
                TipoForm=1;
                break;
            case 24:
                TipoSens = 2;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm=1;
                tmp = "VIPER-LITE R868";
                break;
            case 25:
                TipoSens = 4;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm=2;
                tmp = "VIPER-DT-LITE R";
                break;
            case 26:
                TipoSens = 4;
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm=2;
                tmp = "VIPER-DT-LITE F";
                break;
            case 27:
                TipoSens = 4; //PIRMW BATTERIA
                tmp = Style==6?"RFDT12E":"VIPER-DT-LITE K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                if(vers >=113) {
                    ConTampFisso = true;
                }
                TipoForm=2;
                break;
            case 28:
                TipoSens = 4;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm=2;
                tmp = "VIPER-DT-LITE R868";
                break;






            case 30:
                TipoSens = 7;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 5;
                tmp = "KAPTURE R";
                break;
            case 31:
                TipoSens = 7;
                tmp = Style==5?" Iblok TE F":"KAPTURE F";
                TipoForm = 5;
                break;
            case 32:
                TipoSens = 7; //PIRMW BATTERIA
                tmp = Style==3?"TENDINA GOLD H":Style==5?" Iblok TE":"KAPTURE K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                // Set without a version check, unlike the other K models.
                ConTampFisso = true;
                TipoForm = 5;
                break;
            case 33:
                TipoSens = 7;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 5;
                tmp = "KAPTURE R868";
                break;
            case 34:
                TipoSens = 7;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 5;
                tmp = "KAPTURE J";
                break;







            case 35:
                TipoSens = 8; //PIRPIRMW CABLATO
                TipoForm = 5;
                tmp = "COMELIT 3T F";
                break;
            case 36:
                TipoSens = 8; //PIRPIRMW BATTERIA
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 5;
                tmp = "COMELIT 3T R";
                break;
            case 37:
                TipoSens = 9; //PIRPIR CABLATO
                TipoForm = 5;
                tmp = "COMELIT 2T F";
                break;
            case 38:
                TipoSens = 9; //PIRPIR BATTERIA
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = 5;
                tmp = "COMELIT 2T R";
                break;
        }

        // Style 2 replaces the model name for every tipo, and this runs after the switch, so it
        // wins.
        if(Style==2) tmp="WPM/WRM300EXT";

        // Head
        switch(TipoSens){
            case 1:
            case 2:
                NumHead=2;
                titHead1 = TitoloPIRUP;
                titHead2 = TitoloPIRDN;
                MaxIntegrale = 5000;
				// Firmware before 1.06 of these PIR/PIR types is flagged with NoMask0.
				if(vers < 106) NoMask0=true;
				break;
            case 3:
            case 4:
                NumHead=2;
                titHead1 = TitoloPIR;
                titHead2 = TitoloMW;
                MaxIntegrale = 8000;
				ConAttraversa = true;
				break;
     		case 5:
                NumHead=2;
                titHead1 = TitoloPIRUP;
                titHead2 = TitoloPIRDN;
                ADCConv = 2.93;
                ADCBattery= 16.85;
                MaxIntegrale = 15000;
                break;
            case 6:
                NumHead=2;
                titHead1 = TitoloPIR;
                titHead2 = TitoloMW;
                MaxIntegrale = 8000;
                break;
            case 7:
                NumHead=2;
                titHead1 = TitoloPIR;
                titHead2 = TitoloMW;
                MaxIntegrale = 8000;
                NewFormat = true;
                ConTilt = true;
				break;
            case 8:
                // Only family with three heads; titHead3 ("MW ") comes from the default set
                // earlier.
                NumHead=3;
                titHead1 = TitoloPIRUP;
                titHead2 = TitoloPIRDN;
                MaxIntegrale = 8000;
                NewFormat = true;
                ConAttraversa = true;
                break;
            case 9:
                NumHead=2;
                titHead1 = TitoloPIRUP;
                titHead2 = TitoloPIRDN;
                MaxIntegrale = 8000;
                NewFormat = true;
                break;
        }

        // Final form is "<model>  Ver. h.l", e.g. "VIPER R  Ver. 1.16".
        Nome = tmp + "  "+Nome;
    }

}
