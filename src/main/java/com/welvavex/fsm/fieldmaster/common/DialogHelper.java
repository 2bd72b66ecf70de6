package com.welvavex.fsm.fieldmaster.common;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builds the plain alert dialogs of the screens.
 */
public class DialogHelper {

	/**
	 * Shows a message with an OK button that just closes the dialog.
	 */
	public static void createSimpleAlertDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	/**
	 * Returns a builder with the title and message set; the caller adds the buttons and shows it.
	 */
	public static AlertDialog.Builder createAlertDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		return builder;
	}
}
