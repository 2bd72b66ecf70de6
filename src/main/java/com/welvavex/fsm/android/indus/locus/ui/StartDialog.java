/*
 * Shows a start prompt that cannot be cancelled. It sits on an activity whose own window is fully
 * transparent, so only the alert and a half-dimmed background are visible. Pressing Start sends a
 * local broadcast with the action START_SERVICE_CORE through LocalBroadcastHelper and closes the
 * activity. Cancel closes the activity without broadcasting. The dialog is kept in a field so that
 * onDestroy can dismiss it if it is still on screen.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.fsm.android.indus.locus.R;
import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

public class StartDialog extends Activity {
    private static final String RETURN_ACTION = ".locus.service.ReceivedWorkshift";
    Context context;

    AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so these calls come right
        // after super.onCreate and before the dialog is built.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Alpha 0 makes the activity window itself invisible, and dimAmount 0.5 dims whatever lies
        // behind it by half.
        layoutParams.alpha = 0;
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);
        // Stored so the anonymous click listener can pass the activity as the broadcast context.
        context = this;
        // setCancelable(false) below means back presses and taps outside the dialog do not close
        // it, so one of the two buttons must end the activity.
        dialog = new AlertDialog.Builder(this,android.R.style.Theme_Translucent_NoTitleBar)
                .setMessage(R.string.DialogMessage_Start)
                .setIcon(R.drawable.ic_notify)
                .setTitle(R.string.app_name)
                .setPositiveButton("Start", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction("START_SERVICE_CORE");

                        // The activity is handed to LocalBroadcastHelper as the context, and
                        // finish follows so the transparent activity does not stay open after the
                        // choice.
                        LocalBroadcastHelper.sendBroadcast(context,intent);
                        finish();
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ObscuredSharedPreferences sharedPrefs = new ObscuredSharedPreferences(
                                ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(
                                ApplicationContextProvider.getContext()));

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
        // that is still showing keeps its window from outliving the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

}
