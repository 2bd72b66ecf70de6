/*
 * A ScrollView with fading edges turned off that takes touches away from its children only when a
 * gesture detector sees a mostly vertical scroll; otherwise the touch stays with the child.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {


    View.OnTouchListener gestureListener;
    private GestureDetector gestureDetector = new GestureDetector(new YScrollDetector());


    public CustomScrollView(Context context, AttributeSet attr) {
        super(context, attr);
        setFadingEdgeLength(0);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Both calls run on every event, so the detector sees the whole gesture. The parent's own
     * decision is returned only when the detector reports a vertical scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        boolean result1 = gestureDetector.onTouchEvent(ev);
        if (result1)
            return result;
        else
            return false;

    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean IsMoved = false;
            try {
                if (Math.abs(distanceY) > Math.abs(distanceX))
                    IsMoved = true;
            } catch (Exception e) {

            }
            return IsMoved;
        }
    }
}
