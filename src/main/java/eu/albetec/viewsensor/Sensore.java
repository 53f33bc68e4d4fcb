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
    void Componi(int ditta) {
        // ver_l is the hundredths of the version, e.g. 1.05 shows as "Ver. 1.05".
        Nome = "Ver. " + ver_h + "." + (ver_l < 10 ? "0" : "") + ver_l;
        // Packs the version into one comparable number, e.g. 1.16 gives 116, so thresholds like
        // "vers >= 116" work. This assumes ver_l stays below 100, otherwise e.g. 1.100 would equal
        // 2.00.
        vers = ver_h * 100 + ver_l;
        // Stays "-" when tipo matches no case and ditta is not DITTA_SICURIT, so the name then reads
        // "-  Ver. x.y".
        String modello = "-";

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
            case Constants.VIPER_R:
                TipoSens = Constants.Sens_VIPER;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_VIPER;
                modello = "VIPER R";
                break;
            case Constants.VIPER_F:
                TipoSens = Constants.Sens_VIPER;
                TipoForm = Constants.Form_VIPER;
                modello = "VIPER F";
                break;
            case Constants.VIPER_K:
                TipoSens = Constants.Sens_VIPER;
                modello = ditta==Constants.DITTA_SKYNET ? "BLUE STAR" : "VIPER K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                // The fixed tamper applies only from firmware 1.16 of this model; older units keep
                // the default false.
                if(vers >=116) {
                    ConTampFisso = true;
                }
                TipoForm = Constants.Form_VIPER;
                break;
            case Constants.VIPER_R8:
                TipoSens = Constants.Sens_VIPER;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_VIPER;
                modello = "VIPER R868";
                break;
            case Constants.VIPER_DT_R:
                TipoSens = Constants.Sens_VIPER_DT;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_VIPER_DT;
                modello = "VIPER-DT R";
                break;
            case Constants.VIPER_DT_F:
                TipoSens = Constants.Sens_VIPER_DT;
                modello = ditta==Constants.DITTA_DODIC ? " Iblok 90 F" : "VIPER-DT F";
                TipoForm = Constants.Form_VIPER_DT;
                break;
            case Constants.VIPER_DT_K:
                TipoSens = Constants.Sens_VIPER_DT; //PIRMW BATTERIA
                modello = ditta==Constants.DITTA_SKYNET ? "BLUE STAR MW " : ditta==Constants.DITTA_DODIC ? " Iblok 90" : "VIPER-DT K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                // Threshold here is 1.13, different from the other K models; each model has its
                // own cutoff.
                if(vers >=113) {
                    ConTampFisso = true;
                }
                TipoForm = Constants.Form_VIPER_DT;
                break;
            case Constants.VIPER_DT_R8:
                TipoSens = Constants.Sens_VIPER_DT;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_VIPER_DT;
                modello = "VIPER-DT R868";
                break;
            case Constants.MOSKITO_R:
                TipoSens = Constants.Sens_MOSKITO;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConContatori=false; // Informa che presenti i contatori e integratori funzionanti
                TipoForm = Constants.Form_MOSKITO;
                modello = "MOSKITO+ R";
                break;
            case Constants.MOSKITO_F:
                TipoSens = Constants.Sens_MOSKITO;
                modello = ditta==Constants.DITTA_DODIC ? "Iblok 180 F" : "MOSKITO+ F";
                ConContatori=false; // Informa che presenti i contatori e integratori funzionanti
                TipoForm = Constants.Form_MOSKITO;
                break;
            case Constants.MOSKITO_K:
                TipoSens = Constants.Sens_MOSKITO;
                modello = ditta==Constants.DITTA_DODIC ? "Iblok 180" : ditta==Constants.DITTA_COMELIT ? "IR180EAM" : "MOSKITO+ K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConContatori=false; // Informa che presenti i contatori e integratori funzionanti
                if(vers >=105) {
                    ConTampFisso = true;
                }
                TipoForm = Constants.Form_MOSKITO;
                break;
            case Constants.MOSKITO_R8:
                TipoSens = Constants.Sens_MOSKITO;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConContatori=false; // Informa che presenti i contatori e integratori funzionanti
                TipoForm = Constants.Form_MOSKITO;
                modello = "MOSKITO+ R868";
                break;
            case Constants.KAPTURE_R:
                TipoSens = Constants.Sens_KAPTURE;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_KAPTURE;
                modello = "KAPTURE R";
                break;
            case Constants.KAPTURE_F:
                TipoSens = Constants.Sens_KAPTURE;
                modello = ditta==Constants.DITTA_DODIC ? " Iblok TE F" : ditta==Constants.DITTA_COMELIT ? "DT12ECAMB" : "KAPTURE F";
                TipoForm = Constants.Form_KAPTURE;
                break;
            case Constants.KAPTURE_K:
                TipoSens = Constants.Sens_KAPTURE; //PIRMW BATTERIA
                modello = ditta==Constants.DITTA_SKYNET ? "TENDINA GOLD H" : ditta==Constants.DITTA_DODIC ? " Iblok TE" : ditta==Constants.DITTA_COMELIT ? "RFDT12CEB" : "KAPTURE K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                if(vers >=104) {
                    ConTampFisso = true;
                }
				TipoForm = Constants.Form_KAPTURE;
				break;
            case Constants.KAPTURE_R8:
                TipoSens = Constants.Sens_KAPTURE;
				ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_KAPTURE;
                modello = "KAPTURE R868";
                break;




            case Constants.VIPER_LITE_R:
                TipoSens = Constants.Sens_VIPER_LT;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm = Constants.Form_VIPER;
                modello = "VIPER-LITE R";
                break;
            case Constants.VIPER_LITE_F:
                TipoSens = Constants.Sens_VIPER_LT; //PIRPIR CABLATO
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm = Constants.Form_VIPER;
                modello = "VIPER-LITE F";
                break;
            case Constants.VIPER_LITE_K:
                TipoSens = Constants.Sens_VIPER_LT;
                modello = ditta==Constants.DITTA_COMELIT ? "RFDP12E" : "VIPER-LITE K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                if(vers >=116) {
                    ConTampFisso = true;
                }
                TipoForm = Constants.Form_VIPER;
                break;
            case Constants.VIPER_LITE_R8:
                TipoSens = Constants.Sens_VIPER_LT;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm = Constants.Form_VIPER;
                modello = "VIPER-LITE R868";
                break;
            case Constants.VIPER_LITE_DT_R:
                TipoSens = Constants.Sens_VIPER_DT_LT;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm = Constants.Form_VIPER_DT;
                modello = "VIPER-DT-LITE R";
                break;
            case Constants.VIPER_LITE_DT_F:
                TipoSens = Constants.Sens_VIPER_DT_LT;
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm = Constants.Form_VIPER_DT;
                modello = "VIPER-DT-LITE F";
                break;
            case Constants.VIPER_LITE_DT_K:
                TipoSens = Constants.Sens_VIPER_DT_LT; //PIRMW BATTERIA
                modello = ditta==Constants.DITTA_COMELIT ? "RFDT12E" : "VIPER-DT-LITE K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                if(vers >=113) {
                    ConTampFisso = true;
                }
                TipoForm = Constants.Form_VIPER_DT;
                break;
            case Constants.VIPER_LITE_DT_R8:
                TipoSens = Constants.Sens_VIPER_DT_LT;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                ConAntiMask=false;  // Informa che presenti il sistema di AntiMask
                TipoForm = Constants.Form_VIPER_DT;
                modello = "VIPER-DT-LITE R868";
                break;






            case Constants.KAPTURE2_R:
                TipoSens = Constants.Sens_KAPTURE2;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_SETUP;
                modello = "KAPTURE R";
                break;
            case Constants.KAPTURE2_F:
                TipoSens = Constants.Sens_KAPTURE2;
                modello = ditta==Constants.DITTA_DODIC ? " Iblok TE F" : "KAPTURE F";
                TipoForm = Constants.Form_SETUP;
                break;
            case Constants.KAPTURE2_K:
                TipoSens = Constants.Sens_KAPTURE2; //PIRMW BATTERIA
                modello = ditta==Constants.DITTA_SKYNET ? "TENDINA GOLD H" : ditta==Constants.DITTA_DODIC ? " Iblok TE" : "KAPTURE K";
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                // Set without a version check, unlike the other K models.
                ConTampFisso = true;
                TipoForm = Constants.Form_SETUP;
                break;
            case Constants.KAPTURE2_R8:
                TipoSens = Constants.Sens_KAPTURE2;
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_SETUP;
                modello = "KAPTURE R868";
                break;
            case Constants.KAPTURE2_J:
                TipoSens = Constants.Sens_KAPTURE2;
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_SETUP;
                modello = "KAPTURE J";
                break;







            case Constants.COMELIT3T_F:
                TipoSens = Constants.Sens_COMELIT3T; //PIRPIRMW CABLATO
                TipoForm = Constants.Form_SETUP;
                modello = "COMELIT 3T F";
                break;
            case Constants.COMELIT3T_R:
                TipoSens = Constants.Sens_COMELIT3T; //PIRPIRMW BATTERIA
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_SETUP;
                modello = "COMELIT 3T R";
                break;
            case Constants.COMELIT2T_F:
                TipoSens = Constants.Sens_COMELIT2T; //PIRPIR CABLATO
                TipoForm = Constants.Form_SETUP;
                modello = "COMELIT 2T F";
                break;
            case Constants.COMELIT2T_R:
                TipoSens = Constants.Sens_COMELIT2T; //PIRPIR BATTERIA
                ConBatteria = true; // Informa che c'è il valore batteria
                ConQuiete = true;   // Informa che esistono le finestre di qeutea\silenzio
                TipoForm = Constants.Form_SETUP;
                modello = "COMELIT 2T R";
                break;
        }

        // DITTA_SICURIT replaces the model name for every tipo, and this runs after the switch, so it
        // wins.
        if(ditta==Constants.DITTA_SICURIT) modello="WPM/WRM300EXT";

        // Head
        switch(TipoSens){
            case Constants.Sens_VIPER:
            case Constants.Sens_VIPER_LT:
                NumHead=2;
                titHead1 = TitoloPIRUP;
                titHead2 = TitoloPIRDN;
                MaxIntegrale = 5000;
				// Firmware before 1.06 of these PIR/PIR types is flagged with NoMask0.
				if(vers < 106) NoMask0=true;
				break;
            case Constants.Sens_VIPER_DT:
            case Constants.Sens_VIPER_DT_LT:
                NumHead=2;
                titHead1 = TitoloPIR;
                titHead2 = TitoloMW;
                MaxIntegrale = 8000;
				ConAttraversa = true;
				break;
     		case Constants.Sens_MOSKITO:
                NumHead=2;
                titHead1 = TitoloPIRUP;
                titHead2 = TitoloPIRDN;
                ADCConv = 2.93;
                ADCBattery= 16.85;
                MaxIntegrale = 15000;
                break;
            case Constants.Sens_KAPTURE:
                NumHead=2;
                titHead1 = TitoloPIR;
                titHead2 = TitoloMW;
                MaxIntegrale = 8000;
                break;
            case Constants.Sens_KAPTURE2:
                NumHead=2;
                titHead1 = TitoloPIR;
                titHead2 = TitoloMW;
                MaxIntegrale = 8000;
                NewFormat = true;
                ConTilt = true;
				break;
            case Constants.Sens_COMELIT3T:
                // Only family with three heads; titHead3 ("MW ") comes from the default set
                // earlier.
                NumHead=3;
                titHead1 = TitoloPIRUP;
                titHead2 = TitoloPIRDN;
                MaxIntegrale = 8000;
                NewFormat = true;
                ConAttraversa = true;
                break;
            case Constants.Sens_COMELIT2T:
                NumHead=2;
                titHead1 = TitoloPIRUP;
                titHead2 = TitoloPIRDN;
                MaxIntegrale = 8000;
                NewFormat = true;
                break;
        }

        // Final form is "<model>  Ver. h.l", e.g. "VIPER R  Ver. 1.16".
        Nome = modello + "  "+Nome;
    }

}
