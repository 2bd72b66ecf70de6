/*
 * Shows a stop prompt that cannot be cancelled, on an activity whose own window is transparent,
 * styled by the dialog themes from R.style. Stop and Cancel both only write a debug log line and
 * finish the activity. Neither button sends a broadcast or changes stored state. The dialog is
 * kept in a field so onDestroy can dismiss it if the activity ends while it is still showing.
 */
package com.welvavex.fsm.android.indus.locus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.fsm.android.indus.locus.R;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

public class StopDialog extends Activity {
    private static final String RETURN_ACTION = "com.welvavex.getworkshift.ActionResult";
    Context context;

    AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTheme runs before the window feature requests and before any view is created, so this
        // theme governs the window that follows.
        setTheme(R.style.Theme_UserDialogWindow);

        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // As in the start prompt, alpha 0 hides the activity window and dimAmount 0.5 half-dims
        // whatever is behind it.
        layoutParams.alpha = 0;
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);

        context = this;
        // setCancelable(false) below ignores back presses and taps outside the dialog. The only
        // ways out are the two buttons or destruction of the activity.
        dialog = new AlertDialog.Builder(this, R.style.Theme_UserDialog)
                .setMessage(R.string.DialogMessage_Stop)
                .setIcon(R.drawable.ic_notify)
                .setTitle(R.string.app_name)
                .setNegativeButton("Stop", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                        // The bracketed label tells the chosen button apart in logcat. finish then
                        // closes the host activity, which leads to onDestroy.
                        Log.d("INDUS","StopDialog.onClick::StopDialog.this = [ STOP ]");
                        finish();
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ObscuredSharedPreferences sharedPrefs = new ObscuredSharedPreferences(
                                ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(
                                ApplicationContextProvider.getContext()));

                        Log.d("INDUS","StopDialog.onClick::StopDialog.this = [ CANCEL ]");
                        finish();
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();

    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    private void sendLocalBroadcast(Intent intent){
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // The null check covers destruction before onCreate built the dialog. Dismissing a dialog
        // that is still visible keeps its window from outliving the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

}
