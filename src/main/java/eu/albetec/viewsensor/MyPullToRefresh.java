/*
 * Turns a downward drag on a ListView into one refresh request without taking the touch from the
 * list. setListView installs the touch listener: ACTION_DOWN records whether the list is at its
 * top and where the finger is, ACTION_MOVE fires onRefresh once the finger is more than slide
 * pixels lower, and any other action ends the pull. The refreshing flag, shared with
 * refreshComplete, blocks further requests until refreshComplete is called.
 */
package eu.albetec.viewsensor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Holds the device list of Select. A downward drag that starts while the list shows its first row
 * and passes the slide distance (pixels) calls onRefresh once; refreshComplete lets the next pull
 * start another.
 */
public class MyPullToRefresh extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    /**
     * Threshold in pixels; until setSlide is called it is 0, so any downward move fires.
     */
    private int slide;
    private boolean refreshing;
    private float startY;
    private boolean pulling;

    public MyPullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setSlide(int slide) {
        this.slide = slide;
    }

    public void refreshComplete() {
        refreshing = false;
    }

    public void setListView(final ListView listView) {
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        pulling = atTop(listView);
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: slide 100, down at y 40; a move to y 140 does not fire (100 is
                        // not above 100), a move to y 141 does.
                        if (pulling && !refreshing && event.getY() - startY > slide) {
                            pulling = false;
                            refreshing = true;
                            if (listener != null) listener.onRefresh();
                        }
                        break;
                    default:
                        pulling = false;
                }
                // The list still scrolls as usual.
                return false;
            }
        });
    }

    /**
     * An empty list counts as at the top; otherwise row 0 must be first and its top no higher than
     * the list's top padding.
     */
    private static boolean atTop(ListView listView) {
        return listView.getChildCount() == 0
                || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }
}
