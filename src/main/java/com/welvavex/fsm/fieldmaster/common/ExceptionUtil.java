/*
 * Turns error codes into user-facing text and shows it either in an inline banner or in an alert
 * dialog. getMappedErrorstring is the shared step that showErrorAlert and showErrorInfo both run
 * before display, and one location-service code also opens a dialog that offers the system
 * location settings. showErrorInfo and hideErrorInfo work on the same two views, looked up by id
 * in the activity, so an activity whose layout includes them gets the banner while any other falls
 * back to a dialog. getTaskPriority separately maps numeric priority codes to labels.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;

public class ExceptionUtil {
	public static final String NOTASK_CONTACT_DISPATCHER = "NOTASK_CONTACT_DISPATCHER";
	public static final String NOTASKFORCURRENTSHIFT_CONTACT_DISPATCHER = "NOTASKFORCURRENTSHIFT_CONTACT_DISPATCHER";
	public static final String NOTASK_OUTSTANDING = "NOTASK_OUTSTANDING";

	public static final String CATEGORY_NOT_INCLUDED = "CATEGORY_NOT_INCLUDED";
	public static final String RESULTS_NOT_FOUND = "RESULTS_NOT_FOUND";

	/**
	 * Does nothing for a null code; otherwise maps it to text and shows a themed alert whose OK
	 * button only closes the dialog.
	 */
	public static void showErrorAlert(Context context, String errorString) {
		if (errorString != null) {
			errorString = getMappedErrorstring(context, errorString);
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.WelvavexDialog));
			builder.setMessage(errorString)
			.setTitle(context.getString(R.string.alert));
			builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * Prefers the inline banner, which needs both the frame and its label in the current activity;
	 * if either is missing, the same text goes into a dialog built like showErrorAlert's. Null or
	 * empty codes are ignored.
	 */
	public static void showErrorInfo(Activity context, String errorString) {
		FrameLayout errorLayout = (FrameLayout)context.findViewById(R.id.layout_connection);
		TextView errorLbl = (TextView) context.findViewById(R.id.textView_errorinformation);
		System.out.println("showErrorInfo - errorString - "+errorString);
		if(errorString != null && errorString.length()>0){
			// Mapping runs before the view check, so the location-service code opens the settings
			// prompt however the text is then shown.
			errorString = getMappedErrorstring(context, errorString);
			if (errorLayout != null && errorLbl != null) {
				System.out.println("showErrorInfo - errorString - "+errorLayout.getVisibility()+" ," +errorString);
				errorLbl.setText(errorString);
				errorLayout.setVisibility(View.VISIBLE);  
			} else {
				Log.printLog(Log.LOG_TYPE_DEBUG, "showErrorInfo", "Try to include errorlayout inside your layout");
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.WelvavexDialog));
				builder.setMessage(errorString)
				.setTitle(context.getString(R.string.alert));

				builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Compares the code against a fixed set of keys and returns the matching string resource. An
	 * unknown code comes back unchanged, so free text passes straight through: "Server busy" is
	 * returned as is. A null code throws on equals, and showErrorAlert and showErrorInfo check for
	 * null before calling.
	 */
	public static String getMappedErrorstring(Context context, String errorString) {
		if (errorString.equals("NO_NETWORK_CONNECTION")) {
			errorString = context.getString(R.string.NO_NETWORK_CONNECTION);
		} else if (errorString.equals("ERR_INVALID_USER_CREDENTIALS")) {
			errorString = context.getString(R.string.ERR_INVALID_USER_CREDENTIALS);
		} else if (errorString.equals("ERR_NO_EMPLOYEE_ASSIGNED")) {
			errorString = context.getString(R.string.ERR_NO_EMPLOYEE_ASSIGNED);
		} else if (errorString.equals("ERR_NO_DEVICE_ASSOCIATION")) {
			errorString = context.getString(R.string.ERR_NO_DEVICE_ASSOCIATION);
		} else if (errorString.equals("LOCATION_NOT_AVAILABLE")) {
			errorString = context.getString(R.string.LOCATION_NOT_AVAILABLE);
		} else if (errorString.equals("LOCATION_SERVICE_NOT_ENABLED")) {
			// This key also raises the GPS dialog as a side effect, so mapping it for display puts
			// a second dialog up next to the message.
			enableGPSDialog(context);
			errorString = context.getString(R.string.LOCATION_SERVICE_NOT_ENABLED);
		} else if (errorString.equals("WAITING_FOR_LOCATION_RETRY")) {
			errorString = context.getString(R.string.WAITING_FOR_LOCATION_RETRY);
		}else if (errorString.equals("ERR_SYSTEM_RETRY")) {
			errorString = context.getString(R.string.ERR_SYSTEM_RETRY);
		} else if (errorString.equals("SYSTEM_ERROR")) {
			errorString = context.getString(R.string.SYSTEM_ERROR);
		} else if (errorString.equals(CATEGORY_NOT_INCLUDED)) {
			errorString = context.getString(R.string.CATEGORY_NOT_INCLUDED);
		} else if (errorString.equals(RESULTS_NOT_FOUND)) {
			errorString = context.getString(R.string.RESULTS_NOT_FOUND);
		} else if (errorString.equals("ERR_FINDING_EMPLOYEE")) {
			errorString = context.getString(R.string.ERR_FINDING_EMPLOYEE);
		}else if (errorString.equals("ERR_NO_MOBILE_APP_ACCESS")) {
			errorString = context.getString(R.string.ERR_NO_MOBILE_APP_ACCESS);
		}else if (errorString.equals("TIMEOUT_ERROR")) {
			errorString = context.getString(R.string.TIMEOUT_ERROR);
		}else if(errorString.equals(NOTASK_CONTACT_DISPATCHER)){
			errorString = context.getString(R.string.NOTASK_CONTACT_DISPATCHER);
		}else if(errorString.equals(NOTASKFORCURRENTSHIFT_CONTACT_DISPATCHER)){
			errorString = context.getString(R.string.NOTASKFORCURRENTSHIFT_CONTACT_DISPATCHER);
		}else if(errorString.equals(NOTASK_OUTSTANDING)){
			errorString = context.getString(R.string.NOTASK_OUTSTANING);
		}
		
		return errorString;
	}

	/**
	 * Clears the label as well as hiding the frame, so a later banner does not show stale text;
	 * does nothing if the activity lacks either view.
	 */
	public static void hideErrorInfo(Activity context) {
		FrameLayout errorLayout = (FrameLayout)context.findViewById(R.id.layout_connection);
		TextView errorLbl = (TextView) context.findViewById(R.id.textView_errorinformation);
		if (errorLayout != null && errorLbl != null) {
			errorLbl.setText("");  
			errorLayout.setVisibility(View.GONE);            
		}
	}

	/**
	 * The positive button carries the cancel label and only dismisses; the negative button carries
	 * the settings label and opens the system location-source settings screen. The message formats
	 * the app name into the gps_disabled string.
	 */
	public static void enableGPSDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.gps_title)
		.setMessage(String.format(context.getString(R.string.gps_disabled), context.getString(R.string.app_name)))
		.setCancelable(true)
		.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(callGPSSettingIntent);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Get Task Priority in string
	 * 
	 * @param priority priority code
	 */

	public static String getTaskPriority(int priority) {
		// 4 is high, 18 is low, any other code is normal
		String priorityValue = "Normal";
		// 4 gives High, 18 gives Low, and 0, 11 or 7 all give Normal; the explicit 0 and 11 cases
		// match what the default would return.
		switch(priority){
		case 4:
			priorityValue = "High";
			break;
		case 0:
			priorityValue = "Normal";
			break;
		case 11:
			priorityValue = "Normal";
			break;
		case 18:
			priorityValue = "Low";
			break;
		default:
			priorityValue = "Normal";
			break;
		}
		return priorityValue;
	}
}
