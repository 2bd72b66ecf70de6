/*
 * WebView that, on each touch event, asks its parents not to intercept the gesture before running
 * normal WebView touch handling.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {

    /**
     * The three constructors pass through to the matching WebView constructors for code and XML
     * inflation.
     */
    public TouchyWebView(Context context) {
        super(context);

    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public TouchyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // keep parents from intercepting touches so the web view can scroll
        this.requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }
}
