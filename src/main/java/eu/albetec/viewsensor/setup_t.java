/*
 * Holds a twelve-byte sensor setup as typed fields. loadNew copies a received buffer, keeps it as
 * a baseline and decodes flags, quiet time, shadows, trims and filter through clamping setters.
 * SaveNew encodes the fields back into sdatiConf and reports whether they differ from that
 * baseline. NumHead changes how two of the bytes are offset, so it must be set before either call.
 */
package eu.albetec.viewsensor;

class setup_t {

    public static final byte len_setup = 12;

    private boolean mask;
    private boolean maskt;
    private boolean led;
    private boolean rptQuiete;
    private boolean tilt;
    private boolean tamfisso;
    private int lenQuiete;
    private int ombre1;
    private int ombre2;
    private int ombre3;
    private int trim1;
    private int trim2;
    private int trim3;
    private int filter;
    /**
     * Above 2 it shifts the third shadow byte and the filter byte by one in both directions.
     */
    public int NumHead;

    /**
     * Copy of the received bytes, used by SaveNew as the baseline for change detection.
     */
    private final char[] ldatiConf = new char[len_setup];
    public final char[] sdatiConf = new char[len_setup];

    /**
     * Every decoded value goes through its setter, so out-of-range bytes are clamped: a quiet byte
     * of 30 gives 5, stored as 3.
     */
    void loadNew(char[] rxBuf) {

        System.arraycopy(rxBuf, 0, ldatiConf, 0, len_setup);

        setMask(IsBitSet(ldatiConf[0],0));
        setMaskTemp(IsBitSet(ldatiConf[0],1));
        setLed(IsBitSet(ldatiConf[0],2));
        setRptQuiete(IsBitSet(ldatiConf[0],3));
        setTilt(IsBitSet(ldatiConf[0],4));
        setTamFisso(IsBitSet(ldatiConf[0],5));
        // Quiet is stored in units of 6, so a byte of 18 loads as 3.
        setLenQuiete(rxBuf[2]/6);
        setOmbre1(rxBuf[3]-1);
        setOmbre2(rxBuf[4]-1);
        // With NumHead 3 a byte of 2 loads as 1; with two heads it loads as 2 unchanged.
        setOmbre3(rxBuf[5]-(NumHead>2?1:0));
        setTrim1(rxBuf[6]);
        setTrim2(rxBuf[7]);
        setTrim3(rxBuf[8]);
        setFilter(rxBuf[9]-(NumHead>2?1:0));
    }

    /**
     * Returns true at the first byte that differs from the loaded copy; a value changed by
     * clamping counts, e.g. quiet 20 loads as 3 and saves as 18.
     */
    boolean SaveNew() {

        // Byte 0 flags: mask 1, temporary mask 2, led 4, repeat quiet 8, tilt 0x10 and fixed
        // tamper 0x20.
        sdatiConf[0] = (char)(mask?1:0);
        sdatiConf[0]+= (char)(maskt?2:0);
        sdatiConf[0]+= (char)(led?4:0);
        sdatiConf[0]+= (char)(rptQuiete?8:0);
        sdatiConf[0]+= (char)(tilt?0x10:0);
        sdatiConf[0]+= (char)(tamfisso?0x20:0);

        sdatiConf[1]=0;

        sdatiConf[2] = (char) (lenQuiete*6);
        sdatiConf[3] = (char) (ombre1+1);
        sdatiConf[4] = (char) (ombre2+1);
        sdatiConf[5] = (char) (ombre3+(NumHead>2 ? 1:0));
        sdatiConf[6] = (char) trim1;
        sdatiConf[7] = (char) trim2;
        sdatiConf[8] = (char) trim3;
        sdatiConf[9] = (char)(filter+(NumHead>2 ? 1:0));

        int i;
        for(i=0;i<len_setup;i++)
            if (ldatiConf[i] != sdatiConf[i]) return true;

        return false;
    }

    /**
     * Maps one choice to two flags: 0 gives mask only, 1 gives mask and temporary mask, and 2 or
     * more gives neither; getAntiMask reverses this.
     */
    void setAntiMask(int val) {
        setMask(val < 2);
        setMaskTemp(val == 1);
    }

    int getAntiMask() {
        if(getMask()) {
            if (getMaskTemp())
                return 1;
            else
                return 0;
        }
        else
            return 2;
    }

    boolean getMask() {
        return mask;
    }

    void setMask(boolean b) {
        mask = b;
    }

    boolean getMaskTemp() {
        return maskt;
    }

    void setMaskTemp(boolean b) {
        maskt = b;
    }

    boolean getLed() {
        return led;
    }

    void setLed(boolean b) {
        led = b;
    }

    boolean getRptQuiete() {
        return rptQuiete;
    }

    void setRptQuiete(boolean b) { rptQuiete = b;
    }


    boolean getTamFisso() {
        return tamfisso;
    }

    void setTamFisso(boolean b) { tamfisso = b; }

    boolean getTilt() {
        return tilt;
    }

    void setTilt(boolean b) {
        tilt = b;
    }

    int getLenQuiete() {
        return lenQuiete;
    }

    /**
     * Setters clamp differently: quiet caps at 3, shadows and filter fall back to 0 when too high,
     * and trims cap at 100.
     */
    void setLenQuiete(int i) {
        lenQuiete = i<=3?i:3;
    }

    int getOmbre1() {
        return this.ombre1;
    }

    void setOmbre1(int i) {
        this.ombre1 = i<=3?i:0;
    }

    int getOmbre2() {
        return this.ombre2;
    }

    void setOmbre2(int i) {
        this.ombre2 = i<=3?i:0;
    }

    int getOmbre3() {
        return this.ombre3;
    }

    void setOmbre3(int i) {
        this.ombre3 = i<=3?i:0;
    }

    int getTrim1() {
        return this.trim1;
    }

    void setTrim1(int i) {
        this.trim1 = i<=100?i:100;
    }

    int getTrim2() {
        return this.trim2;
    }

    void setTrim2(int i) {
        this.trim2 = i<=100?i:100;
    }

    int getTrim3() {
        return this.trim3;
    }

    void setTrim3(int i) {
        this.trim3 = i<=100?i:100;
    }

    int getFilter() {
        return filter;
    }

    void setFilter(int i) {
        filter = i<=5?i:0;
    }

    public boolean IsBitSet(int bite, int posiz) {
        return (bite & (1 << posiz)) != 0;
    }


}
