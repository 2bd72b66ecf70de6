/*
 * Passes a fixed time type to the timesheet activity's setTimeEvents, both on click and when the
 * view gains focus.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.view.View;

import com.welvavex.fsm.fieldmaster.activity.TimeSheetGenericActivity;

public class OnTimeSheetDateListener implements View.OnClickListener,
		View.OnFocusChangeListener {
	TimeSheetGenericActivity activity = null;
	/**
	 * The value -1 is only a placeholder until the constructor sets the type.
	 */
	int timeType = -1;

	public OnTimeSheetDateListener(int type, TimeSheetGenericActivity act) {
		timeType = type;
		activity = act;
	}

	@Override
	public void onClick(View v) {
		activity.setTimeEvents(timeType);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus is ignored, so each time the view gains focus the call runs once.
		if (hasFocus) {
			activity.setTimeEvents(timeType);
		}
	}
}
