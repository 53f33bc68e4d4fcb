/*
 * Draws a scrolling bar chart of readings, with a red LED strip, a horizontal line at height
 * ValInteg and a title. AddBarr shifts the bar history one slot, inserts the newest bar at index 0
 * and posts piroUpdater to the main looper. onDraw paints the background, then the bars from left
 * to right with the newest first, then the line from SetValInteg and the title. onSizeChanged sets
 * the bar count and vertical scale, so bars added before the first layout are scaled by 0 and
 * drawn 1 pixel high. AddBarr, ClearBarre and onDraw share the barra array under the view's lock.
 */
package eu.albetec.viewsensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class CanvasView extends View {
    /**
     * The history array holds MAXBAR + 1 entries, so the shift in AddBarr has a spare slot at
     * index MaxBar.
     */
    private static final int MAXBAR = 130;

    /**
     * Set by the caller before SetValInteg, and scaled against MaxInteg to place the red line.
     */
    public int ValInteg;
    public String tit;
    /**
     * When true, the background turns light gray and each bar's integrale is printed over it.
     */
    public boolean InTechTest;
    public int MaxInteg;

    private final PiroUpdater piroUpdater = new PiroUpdater();
    private final Handler PiroUpdaterHandler =
           new Handler(Looper.getMainLooper());

    private final Paint mPaint;
    private Canvas mCanvas;
    private final Barra[] barra;
    private int MaxBar;
    /**
     * Rapporto converts the 0 to 255 reading scale to pixels; for example, h 510 gives 2 pixels
     * per step. BOTTOM is the baseline that every bar grows up from.
     */
    private float Rapporto, RapportoAND,  BOTTOM, TechLeft, TechTop;

    private final RectF rFCanvas = new RectF();
    private final RectF rFBar = new RectF();
    private final RectF rFLed = new RectF();
    private final RectF rLineaInt = new RectF();
    private final RectF rTitolo = new RectF();

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        piroUpdater.Cv = this;
        MaxInteg = 5000;
        tit = "--";
        barra = new Barra[MAXBAR + 1];

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);

        for(int i=0; i<=MAXBAR; i++)
            barra[i]= new Barra();
    }

    public void SetValInteg(){
        // Integer division happens before the value becomes a float, e.g. ValInteg 2500 with
        // MaxInteg 5000 gives 127; values above 250 are clamped.
        float nn = (ValInteg * 255) / MaxInteg;
        if (nn > 250) nn = 250;
        // Continuing the example with h 510, 127 becomes 254 pixels, so the 3 pixel line starts at
        // y 256.
        nn *= Rapporto;
        rLineaInt.top = (int)(BOTTOM - nn);
        rLineaInt.bottom = rLineaInt.top + 3;
        rLineaInt.left = rFCanvas.left;
        rLineaInt.right = rFCanvas.right;
    }

    public synchronized void ClearBarre(){
        int i;

        for(i=0; i<MaxBar; i++)
            barra[i].ResetBarra();

        PiroUpdaterHandler.post(piroUpdater);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Each bar takes 21 pixels (15 wide plus a 6 pixel gap), with 50 pixels kept for the LED
        // strip; e.g. w 1080 gives 49 bars. A wider view draws at most MAXBAR bars.
        MaxBar = Math.min((w - 50) / 21, MAXBAR);

        Rapporto = h / 255f;
        RapportoAND = h;

        rFCanvas.left = 0;
        rFCanvas.top = 0;
        rFCanvas.right = w;
        rFCanvas.bottom = rFCanvas.top + h;

        BOTTOM = rFCanvas.bottom;

        // The LED strip covers the right 45 pixels below the top 50; the bars stay clear of it
        // because MaxBar reserves 50 pixels.
        rFLed.left = w - 45;
        rFLed.top = rFCanvas.top + 50;
        rFLed.right = rFCanvas.right;
        rFLed.bottom = rFCanvas.bottom;

        // Runs again because the line position depends on the new Rapporto and BOTTOM.
        SetValInteg();

        rTitolo.top = (rFCanvas.top + 30);
        rTitolo.left = (rFLed.left - 80);
        TechTop = rFCanvas.bottom - 10;
    }

    public synchronized void AddBarr(Barra b){
        int i;
        float nn;

        // Shifts history one slot right, so barra[MaxBar] is overwritten; MaxBar stays at or below
        // 130 to fit the array of 131. The receive thread adds bars while the UI thread draws them,
        // so both hold the view's lock.
        for(i=MaxBar; i>0; i--){
            barra[i].valore = barra[i-1].valore;
            barra[i].integrale = barra[i-1].integrale;
            barra[i].color = barra[i-1].color;
            barra[i].Led = barra[i-1].Led;
            barra[i].IniTempoAnd = barra[i-1].IniTempoAnd;
            barra[i].EndTempoAnd = barra[i-1].EndTempoAnd;
        }

        // Readings are stored in pixels; for example, valore 100 with Rapporto 2 gives 200.
        // Heights under 1 are raised to 1 so every bar stays visible.
        nn = b.valore * Rapporto;
        barra[0].valore = nn >= 1 ? nn : 1;
        barra[0].integrale = b.integrale;
        barra[0].Led = b.Led;
        barra[0].LAll = b.LAll;
        barra[0].IniTempoAnd = b.IniTempoAnd;
        barra[0].EndTempoAnd = b.EndTempoAnd;
        // LED on with integ gives red, LED on alone gives amber, and LED off gives green. LAll is
        // not shifted; DrawBox reads it from barra[0] only.
        if (b.Led) {
            barra[0].color = b.integ ? Color.RED : Color.parseColor("#FFB300");
        } else {
            barra[0].color = Color.GREEN;
        }

        PiroUpdaterHandler.post(piroUpdater);
    }

    /**
     * Background priority: blue when the newest bar has LAll, else light gray in tech test, else
     * black.
     */
    private void DrawBox() {
        mPaint.setColor(Color.BLACK);
        if (barra[0].LAll) mPaint.setColor(Color.BLUE);
        else if (InTechTest) mPaint.setColor(Color.LTGRAY);
        mCanvas.drawRect(rFCanvas,mPaint);
        if (barra[0].Led) {
            mPaint.setColor(Color.RED);
            mCanvas.drawRect(rFLed, mPaint);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        DrawBox();

        // Bar i sits at x 10 + 21 i; for example, bar 2 spans 52 to 67, so index 0, the newest, is
        // at the left edge.
        for(int i=0; i<MaxBar; i++){
            rFBar.left = 10 + (i*21);
            rFBar.right = rFBar.left + 15;
            TechLeft = rFBar.left + 2f;

            rFBar.top = BOTTOM - barra[i].valore;
            rFBar.bottom = BOTTOM;

            mPaint.setColor(barra[i].color);
            mCanvas.drawRect(rFBar, mPaint);

            if (InTechTest)
            if (barra[i].integrale > 0){
                mPaint.setColor(Color.BLACK);
                mPaint.setTextSize(22);
                // For example, integrale 137 is drawn as 7 at TechTop, with 3 drawn 23 pixels
                // above it and 1 above that.
                String str = Integer.toString(barra[i].integrale);
                int y = (int)TechTop;
                // digits drawn vertically, last digit at the bottom
                for(int tm=str.length(); tm>0; tm--){
                    mCanvas.drawText(str.substring(tm-1, tm), TechLeft, y, mPaint);
                    y -= 23;
                }
            }
        }

        mPaint.setColor(Color.RED);
        mCanvas.drawRect(rLineaInt, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(26);
        // The title's baseline is 30 pixels from the top and 80 pixels left of the LED strip.
        mCanvas.drawText(tit,rTitolo.left, rTitolo.top, mPaint);
    }
}
