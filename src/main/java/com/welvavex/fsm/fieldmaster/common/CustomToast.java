/*
 * A Toast whose view is inflated from the app's custom toast layout, centred on screen and pushed
 * 50 dp off centre vertically; makeText only wraps the constructor and takes no message text.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.welvavex.fsm.fieldmaster.R;

public class CustomToast extends Toast {

    public CustomToast(Context context, int duration) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_toast_layout, null);
        setView(view);
        setDuration(duration);
        setGravity(Gravity.CENTER, 0, (int)convertDpToPixel(50, context));
    }

    public static Toast makeText(Context context, int duration) {
        return new CustomToast(context, duration);
    }

    @Override
    public void show() {
        super.show();
    }

    private static float convertDpToPixel(float dp , Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline, so 50 dp on a 480 dpi screen gives 50 ×
        // 3.0 = 150 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
}
