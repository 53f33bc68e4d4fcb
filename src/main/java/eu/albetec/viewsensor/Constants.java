/*
 * Collects the byte codes used across the app: frame markers, supplier ids, sensor types and
 * formats, model numbers and command codes. STX is the frame start that Blt.Ricevi waits for
 * before a reply's length byte.
 */
package eu.albetec.viewsensor;

public interface Constants {
    byte STX = 2, ETX = 3, ACK = 6;

    //Ditte Fornitrici
    byte DITTA_ALBETEC = 0;
    /**
     * Supplier ids run from 0 to 6 without gaps.
     */
    byte DITTA_ASCANI = 1;
    byte DITTA_SICURIT = 2;
    byte DITTA_SKYNET = 3;
    byte DITTA_NEXTTEC = 4;
    byte DITTA_DODIC = 5;
    byte DITTA_COMELIT = 6;

    // Tipo Sensori
    byte Sens_VIPER = 1;
    /**
     * Sensor types run from 1 to 9 in sequence.
     */
    byte Sens_VIPER_LT = 2;
    byte Sens_VIPER_DT = 3;
    byte Sens_VIPER_DT_LT = 4;
    byte Sens_MOSKITO = 5;
    byte Sens_KAPTURE = 6;
    byte Sens_KAPTURE2 = 7;
    byte Sens_COMELIT3T = 8;
    byte Sens_COMELIT2T = 9;

    //Formati Sensori
    byte Form_VIPER = 1;
    /**
     * Formats run from 1 to 5.
     */
    byte Form_VIPER_DT = 2;
    byte Form_MOSKITO = 3;
    byte Form_KAPTURE = 4;
    byte Form_SETUP = 5;

    //Modelli Sensori

    // Viper
    byte VIPER_R = 1;
    byte VIPER_R8 = 4;
    /**
     * Viper numbering: R, F, K and R8 are 1 to 4; the DT models add 4 and the LITE models add 20,
     * so VIPER_DT_K 7 becomes VIPER_LITE_DT_K 27.
     */
    byte VIPER_DT_R = 5, VIPER_DT_R8 = 8;
    byte VIPER_F = 2, VIPER_DT_F = 6;
    byte VIPER_K = 3, VIPER_DT_K = 7;
    byte VIPER_LITE_R = 21;
    byte VIPER_LITE_R8 = 24;
    byte VIPER_LITE_F = 22;
    byte VIPER_LITE_K = 23;
    byte VIPER_LITE_DT_R = 25;
    byte VIPER_LITE_DT_R8 = 28;
    byte VIPER_LITE_DT_F = 26;
    byte VIPER_LITE_DT_K = 27;

    // Moskito
    byte MOSKITO_F = 14, MOSKITO_K = 15, MOSKITO_R = 13, MOSKITO_R8 = 16;

    // Kapture
    byte KAPTURE_F = 18, KAPTURE_K = 19, KAPTURE_R = 17, KAPTURE_R8 = 20;
    /**
     * Model numbers are distinct across all families, covering 1 to 8, 13 to 28 and 30 to 38, so
     * one byte identifies the model.
     */
    byte KAPTURE2_R = 30, KAPTURE2_F = 31, KAPTURE2_K = 32, KAPTURE2_R8 = 33, KAPTURE2_J = 34;
    byte COMELIT3T_F = 35, COMELIT3T_R = 36;
    byte COMELIT2T_F = 37, COMELIT2T_R = 38;


    //Comandi
    byte CmdNONE = 0, CmdINITCONF = 10, CmdSTOP = 9,
        CmdCOLLAUDO1=11, CmdCOLLAUDO2=12, CmdCOLLAUDO3=13, CmdCOLLAUDO4=14, CmdCOLLAUDO5=15,
        CmdCOLLAUDO6=16, CmdCOLLAUDO7=17, CmdCOLLAUDO8=18, CmdCOLLAUDO9=19, CmdCOLLAUDO10=20,
        CmdCOLLAUDO11=21, CmdCOLLAUDO12=22, CmdCOLLAUDO13=23, CmdCOLLAUDO14=24, CmdCOLLAUDO15=25,
        CmdCOLLAUDO16=26, CmdCOLLAUDO17=27, CmdCOLLAUDO18=28, CmdCOLLAUDO19=29, CmdCOLLAUDO20=30,
        CmdCOLLAUDO21=31, CmdCOLLAUDO22=32, CmdCOLLAUDO23=33, CmdCOLLAUDO24=34, CmdCOLLAUDO25=35,
        CmdCOLLAUDO26=36, CmdCOLLAUDO27=37, CmdCOLLAUDO28=38, CmdCOLLAUDO29=39, CmdCOLLAUDO30=40;
}
