/*
 * Shows a non-cancelable dialog asking the user to turn on location, over a transparent activity
 * window with a dimmed background. The positive button opens the system location settings screen
 * through the application context and finishes the activity. The negative button finishes the
 * activity and sends a local broadcast with a high-accuracy-disable action string. The dialog is
 * kept in a field so onDestroy can dismiss it.
 */
package com.welvavex.fsm.android.indus.locus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.fsm.android.indus.locus.R;
import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

public class GPS_Prompt_Activity extends Activity {
	Context context;
	
	AlertDialog alert = null;
	
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Window features must be requested before any content is set; setContentView is never
      // called, so the dialog is the only visible UI.
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
      // Alpha 0 hides the activity's own window while dimAmount 0.5 darkens what lies behind it,
      // so only the dialog shows.
      layoutParams.alpha = 0f;
      layoutParams.dimAmount = 0.5f;
      this.getWindow().setAttributes(layoutParams);
     context = this;
    // The Holo theme wrapper styles the dialog independently of the activity's own theme.
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_Holo));
  	builder.setTitle(this.getString(R.string.app_name))
				.setIcon(R.drawable.ic_app_icon)
	       .setMessage(this.getString(R.string.GPSNotEnabledMessageLong))
	       .setCancelable(false)
	       .setPositiveButton(this.getString(R.string.GPSEnableButtonText), new DialogInterface.OnClickListener() {
	           public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	        	   Intent intent2 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				   // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the
				   // application context rather than from an activity.
				   intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   ApplicationContextProvider.getContext().startActivity(intent2);
	               dialog.cancel();
	               dialog.dismiss();
	               GPS_Prompt_Activity.this.finish();
	           }
	       })
	       .setNegativeButton(this.getString(R.string.GPSCancelButtonText), new DialogInterface.OnClickListener() {
	           public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                dialog.cancel();
	                dialog.dismiss();
	                GPS_Prompt_Activity.this.finish();
	                // finish() only schedules teardown, so the activity context is still usable
	                // for this broadcast.
	                LocalBroadcastHelper.sendBroadcast(context,
	                        "com.welvavex.fsm.android.indus.HighAccuracyDisable");
	           }
	       });
	  alert = builder.create();
	  alert.show();
  }

  @Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}
	

  /**
   * Utility function to send a Broadcast Intent using LocalBroadcastManager
   */
  private void sendLocalBroadcast(final Intent intent) {
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
	protected void onDestroy() {
	  // alert is assigned in onCreate, which always runs before onDestroy.
	  alert.dismiss();
	  alert.cancel();
      super.onDestroy();
  }

}
