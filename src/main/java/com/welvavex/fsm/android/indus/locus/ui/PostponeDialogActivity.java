/*
 * Shows a top-anchored dialog where the user either stops the service core now or postpones it by
 * 15, 30, 45 or 60, chosen with a five-step seek bar or five tappable labels. The activity's own
 * window is transparent. Each selection is stored in obscured default preferences as
 * SNOOZE_TIME_SELECTED, the position, and SNOOZE_TIME, the matching delayDuration entry. The
 * static postponeFLAG records whether a nonzero position is chosen. OK sends either a
 * DELAYED_STOP_SERVICE broadcast carrying the stored SNOOZE_TIME or a STOP_SERVICE_CORE broadcast.
 * Every dismissal of the dialog finishes the activity.
 */
package com.welvavex.fsm.android.indus.locus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.fsm.android.indus.locus.R;
import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

public class PostponeDialogActivity extends Activity {
    public static final String AUTO = "AUTO";
    public static final String MANUAL = "MANUAL";
    private Button OKButton;
    private Button CancelButton;
    /**
     * Static, so it is shared by all instances and outlives any one activity. onCreate sets it
     * from the stored selection, seek touches and label taps update it, and OK clears it when
     * postponing.
     */
    public static boolean postponeFLAG = false;

    Context context;
    AlertDialog ad = null;
    SharedPreferences prefs;
    /**
     * Indexed by seek position, which runs 0 to 4. For example, position 3 stores 45, matching the
     * "45 min" label.
     */
    private final int delayDuration[] = {0, 15, 30, 45, 60};


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme and window features are set before any content exists; setContentView is never
        // called, so the dialog is the only UI.
        setTheme(R.style.Theme_UserDialogWindow);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        // Moves the window 80 down; alpha 0 hides the activity window behind the dialog, and the
        // dim is light.
        layoutParams.y = 80;
        layoutParams.alpha = 0f;
        layoutParams.dimAmount = 0.1f;
        this.getWindow().setAttributes(layoutParams);

        context = this;
        ObscuredSharedPreferences obscuredPrefs = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        prefs = obscuredPrefs;
        // Restores the last chosen position, defaulting to 0. A nonzero value sets postponeFLAG,
        // so OK postpones without the bar being moved.
        int delaySelected = prefs.getInt("SNOOZE_TIME_SELECTED", 0);
        if(delaySelected != 0)
            postponeFLAG = true;

        SharedPreferences.Editor editor = prefs.edit();

        ad = new AlertDialog.Builder(this, R.style.Theme_UserDialog).create();
        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ad.getWindow().setGravity(Gravity.TOP);
        // Cancel, OK and any other dismissal all pass through here, which ends the activity.
        ad.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                PostponeDialogActivity.this.finish();
            }
        });

        LinearLayout mainlayout = new LinearLayout(this);
        mainlayout.setOrientation(LinearLayout.VERTICAL);

        //Progress Bar
        final LinearLayout seekBarlayout = new LinearLayout(this);

        LinearLayout.LayoutParams pBarParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pBarParam.setMargins(36, 48, 36, 32);
        seekBarlayout.setOrientation(LinearLayout.VERTICAL);
        seekBarlayout.setLayoutParams(pBarParam);

        final SeekBar seek = new SeekBar(this);
        // Max 4 gives five positions, 0 to 4, matching delayDuration's indices. The progress is
        // restored before the listener is attached, so no callback fires for it.
        seek.setMax(4);
        seek.setKeyProgressIncrement(1);
        seek.setProgress(delaySelected);

        seek.setPadding(40, 12, 40, 12);
        seek.setThumb(getResources().getDrawable(R.drawable.thumb));
        // postpone is a field initialised at construction, so it is already set when onCreate
        // runs.
        seek.setOnSeekBarChangeListener(postpone);
        seekBarlayout.setPadding(18, 6, 18, 6);
        seekBarlayout.addView(seek);

        //Text views for progressbar
        LinearLayout options = new LinearLayout(this);

        options.setOrientation(LinearLayout.HORIZONTAL);
        // Five labels of weight 4 each fill the weight sum of 20, so each takes a fifth of the
        // width under the bar.
        options.setWeightSum(20);

        TextView txt1 = new TextView(this);
        txt1.setText("Now");
        txt1.setPadding(10,10,10,10);
        txt1.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tParam = new LinearLayout.LayoutParams(0,90,4);
        txt1.setLayoutParams(tParam);
        txt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Setting progress from code triggers onProgressChanged, which updates the OK
                // label, but not onStopTrackingTouch. That is why each label also stores its
                // selection directly.
                seek.setProgress(0);
                setSelectionItem(0);
            }
        });
        options.addView(txt1);
        TextView txt2 = new TextView(this);
        txt2.setText("15 min");
        txt2.setPadding(10,10,10,10);

        txt2.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tParam2 = new LinearLayout.LayoutParams(0,90,4);
        txt2.setLayoutParams(tParam2);
        txt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                seek.setProgress(1);
                setSelectionItem(1);
            }
        });
        options.addView(txt2);

        TextView txt3 = new TextView(this);
        txt3.setText("30 min");
        txt3.setPadding(10,10,10,10);

        txt3.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tParam3 = new LinearLayout.LayoutParams(0,90,4);
        txt3.setLayoutParams(tParam3);
        txt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                setSelectionItem(1);
                seek.setProgress(1);
            }
        });
        // setOnClickListener replaces the listener set just above, so tapping "30 min" selects
        // position 2.
        txt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                seek.setProgress(2);
                setSelectionItem(2);
            }
        });
        options.addView(txt3);

        TextView txt4 = new TextView(this);
        txt4.setText("45 min");
        txt4.setPadding(10,10,10,10);

        txt4.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tParam4 = new LinearLayout.LayoutParams(0,90,4);
        txt4.setLayoutParams(tParam4);
        txt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                seek.setProgress(3);
                setSelectionItem(3);
            }
        });
        options.addView(txt4);

        TextView txt5 = new TextView(this);
        txt5.setText("60 min");
        txt5.setPadding(10,10,10,10);

        txt5.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tParam5 = new LinearLayout.LayoutParams(0,90,4);
        txt5.setLayoutParams(tParam5);
        txt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                seek.setProgress(4);
                setSelectionItem(4);
            }
        });
        options.addView(txt5);

        LinearLayout buttonlayout = new LinearLayout(this);
        // Reuses pBarParam, so the buttons get the same margins as the seek bar layout.
        buttonlayout.setLayoutParams(pBarParam);
        buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonlayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        buttonlayout.setWeightSum(2);
        Button btncn = new Button(this);
        btncn.setPadding(12, 12, 12, 12);
        btncn.setText("Cancel");
        btncn.setTextColor(Color.WHITE);
        btncn.setBackgroundColor(Color.DKGRAY);
        btncn.setLayoutParams(new LinearLayout.LayoutParams(0, 120, 1));
        CancelButton = btncn;
        btncn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }});
        buttonlayout.addView(btncn);
        Button btnok = new Button(this);
        btnok.setPadding(12, 12, 12, 12);
        // The restored progress produced no callback, so the initial OK label is set here from
        // delaySelected. onProgressChanged keeps it in step afterwards.
        if (delaySelected == 0) {
            btnok.setText("Stop Now");
        } else {
            btnok.setText("Postpone");
        }
        btnok.setTextColor(Color.WHITE);
        btnok.setBackgroundColor(Color.DKGRAY);
        btnok.setLayoutParams(new LinearLayout.LayoutParams(0, 120, 1));
        OKButton = btnok;
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Context context = ApplicationContextProvider.getContext();
                // Postponing reads the SNOOZE_TIME that setSelectionItem stored and clears the
                // flag. For example, position 2 sends 30 in the broadcast. With no postponement
                // chosen, the service core is told to stop.
                if (postponeFLAG) {
                    postponeFLAG = false;
                    long millisecondsInterval = prefs.getLong("SNOOZE_TIME", 0);
                    PostPoneBroadcast(context, millisecondsInterval);
                }
                else {
                    LocalBroadcastHelper.sendBroadcast(context, "STOP_SERVICE_CORE");
                }
                // Dismissing fires the dismiss listener, which finishes the activity.
                ad.dismiss();
            }
        });
        buttonlayout.addView(btnok);

        mainlayout.addView(seekBarlayout);
        mainlayout.addView(options);
        mainlayout.addView(buttonlayout);

        ad.setView(mainlayout);

        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad.show();
    }

    /**
     * onProgressChanged switches the OK label between "Stop Now" at 0 and "Postpone" otherwise,
     * for changes from code and from the user alike. onStopTrackingTouch stores the position the
     * user released on.
     */
    final SeekBar.OnSeekBarChangeListener postpone =
            new SeekBar.OnSeekBarChangeListener(){
                int iProgress;
                ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                        PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                final SharedPreferences.Editor editor = preferences.edit();

                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (progress == 0) {
                        OKButton.setText("Stop Now");
                    } else {
                        OKButton.setText("Postpone");
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int position = seekBar.getProgress();
                    setSelectionItem(position);
                    postponeFLAG = (position == 0) ? false : true;
                }
            };

    /**
     * Sends a local ACTION_SERVICE_CORE broadcast asking for DELAYED_STOP_SERVICE, with the delay
     * in the SNOOZE_TIME extra.
     */
    private void PostPoneBroadcast(Context context, long delayInMillisecond) {

        Intent intent = new Intent();
        intent.setAction("ACTION_SERVICE_CORE");

        Bundle bundle = new Bundle();
        bundle.putString("WATCHDOG_ACTION", "DELAYED_STOP_SERVICE");
        bundle.putLong("SNOOZE_TIME", delayInMillisecond);
        intent.putExtras(bundle);

        LocalBroadcastHelper.sendBroadcast(context, intent);
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity without sending any broadcast; onDestroy then dismisses the
        // dialog.
        PostponeDialogActivity.this.finish();
    }



    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Dismissing the dialog here keeps its window from outliving the activity.
        ad.dismiss();
    }

    /**
     * position must be 0 to 4 to index delayDuration. apply writes in the background, so a value
     * read soon after may come from memory, not disk. For example, position 4 stores 4 and 60.
     */
    private void setSelectionItem(int position){
        ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SNOOZE_TIME_SELECTED", position);
        editor.putLong("SNOOZE_TIME", delayDuration[position]);
        editor.apply();
        // A label tap selects like a seek touch: OK then postpones unless "Now" is chosen.
        postponeFLAG = position != 0;
    }
}
