/*
 * Shows a form for applying for, updating or cancelling a leave entry on a time sheet. onCreate
 * reads a parcelled TimeSheet and an action string from the intent extras and fills the start, end
 * and notes fields. Tapping either date field opens a month-grid dialog through setDateEvents, and
 * its Select button writes the picked date back into that field. The Save menu item runs onApply,
 * which checks the fields, the date order and any overlap with the list held by
 * TimeSheetOnleaveActivity, then sends an update through DelegateTimeSheetAPI; the cancel button
 * asks for confirmation and then sends a delete. Save and cancel are both refused when the entry's
 * start date is more than one month in the past.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.CalendarAdapter;
import com.welvavex.fsm.fieldmaster.common.CalenderUtility;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Implements both click interfaces: the View one serves the cancel button and the DialogInterface
 * one serves the Yes and No buttons of the cancel confirmation.
 */
public class TimeSheetOnleaveFormActivity extends
		AppCompatActivity implements OnClickListener, DialogInterface.OnClickListener {

	/**
	 * The entry passed in through the extras; its ids are copied into every update, and its start
	 * date drives the one-month lock and the self-skip in the overlap check.
	 */
	TimeSheet ts = null;
	String type = null;
	Date startTime;
	/**
	 * Event definition id copied from ts in onCreate and written unchanged into the saved entry.
	 */
	int typeInt = 0;
	int timeSheetId = 0;
	long databaseTimeSheetId = 0;
	HashMap<String, String> locationMap = null;
	TextView timesheetStartTimeText;
	TextView timesheetEndTimeText;
	TextView timesheetNotesText;

	Toolbar toolBar;
	private FirebaseAnalytics mFirebaseAnalytics;


    /* declarations for calender */

	public GregorianCalendar month;
	/**
	 * Snapshot of the opening date taken in setDateEvents; later month navigation moves month but
	 * leaves this copy alone.
	 */
	public GregorianCalendar itemmonth;// calendar instances.
	public CalendarAdapter adapter;// adapter instance
	public Handler handler;
	public ArrayList<String> items;
	LinearLayout rLayout;
	ArrayList<String> event;
	LinearLayout historyLayout;
	ArrayList<String> date;
	ArrayList<String> desc;
	String selectedDateValue = null;
	String selectedStartDatefromGrid = null;
	String selectedEndDatefromGrid = null;

	Button cancelButton;
	/**
	 * When "edit", the stored end date, notes and update title are shown; any other value keeps
	 * only the start date and hides the cancel button.
	 */
	String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_sheet_onleave);
		toolBar = findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		timesheetStartTimeText = findViewById(R.id.onLeavetimesheetStartTimeText);
		timesheetEndTimeText = findViewById(R.id.onLeavetimesheetEndTimeText);
		timesheetNotesText = findViewById(R.id.onLeavetimesheetnotes);
		cancelButton = findViewById(R.id.leaveCancel);
		timesheetStartTimeText.setBackgroundResource(android.R.drawable.editbox_background);
		timesheetEndTimeText.setBackgroundResource(android.R.drawable.editbox_background);
		timesheetNotesText.setBackgroundResource(android.R.drawable.editbox_background);
		timesheetStartTimeText.setClickable(true);
		timesheetEndTimeText.setClickable(true);
		cancelButton.setOnClickListener(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Extras may be absent, in which case every field stays empty and ts stays null.
		Bundle b = getIntent().getExtras();


		// The argument 1 or 2 tells setDateEvents which field the dialog edits and which selection
		// its Select button writes.
		timesheetStartTimeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDateEvents(1);
			}
		});
		timesheetEndTimeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDateEvents(2);
			}
		});


		if (b != null) {
			ts = b.getParcelable("timesheet");
			action = (String) b.get("action");
			Log.d(this.getClass() + ", " + this.getClass().getEnclosingMethod(),
					"ts - " + ts + ",action - " + action);
			if (ts != null) {
				typeInt = ts.getEventDefinitionId();
				String title = getString(R.string.applyLeave);
				timesheetStartTimeText.setText(CalenderUtility.toDateToString(ts.getEventOccuredStartDt()));
				// Notes are read under key 3001, the same key onApply stores them under.
				if ("edit".equals(action)) {
					title = getResources().getString(R.string.updateLeave);
					timesheetEndTimeText.setText(CalenderUtility.toDateToString(ts.getEventOccuredEndDt()));
					timesheetNotesText.setText(ts.getStartAttribute(Integer.valueOf(3001)));
				} else {
					// INVISIBLE rather than GONE, so the button keeps its space in the layout.
					cancelButton.setVisibility(View.INVISIBLE);
				}
				setTitle(title);
			}
		}
	}

	/**
	 * Handles the cancel button: the lock takes now minus one month, so if today is the 15th, a
	 * start date on the 10th of last month is too old and the error shows instead of the
	 * confirmation dialog.
	 */
	@Override
	public void onClick(View v) {
		if(ts != null) {
			Calendar cl = Calendar.getInstance();
			cl.add(Calendar.MONTH, -1);
			if (ts.getEventOccuredStartDt().before(cl.getTime())) {
				ExceptionUtil.showErrorAlert(this, getString(R.string.onemonth_before_date_not_edited));
				return;
			}
		}
			// This activity is passed as the listener for both buttons, so their taps arrive in
			// onClick(DialogInterface, int).
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.WelvavexDialog));
			builder.setMessage(R.string.doyouwant_to_cancelleave).setTitle(R.string.cancle_leave)
					.setPositiveButton(getString(R.string.yes), this).setNegativeButton(getString(R.string.no), this);
			AlertDialog alert = builder.setCancelable(true).create();
			alert.show();
	}

	/**
	 * Yes deletes the entry, logs the analytics event and closes the form; No only dismisses, and
	 * any other button value does nothing.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				DelegateTimeSheetAPI.getInstance().deleteTimeSheetDetail(ts);
				Bundle params = new Bundle();
				params.putString("category", "TimeSheet Update Leave");
				params.putString("action", "Button Pressed");
				params.putString("label", "Cancel Leave");
				mFirebaseAnalytics.logEvent("button_pressed", params);
				finish();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
		}
	}


	/**
	 * Builds and shows the date-picking dialog; positionValue 1 edits the start field and any
	 * other value the end field, though Select only writes for 1 or 2.
	 */
	public void setDateEvents(int positionValue) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View dialogView = inflater.inflate(R.layout.date_dialog, null, false);
		builder.setView(dialogView);

		// Defaults to today when the field being edited is empty.
		month = (GregorianCalendar) GregorianCalendar.getInstance();

		if (positionValue == 1) {
			builder.setTitle(R.string.select_start_date);
			if (timesheetStartTimeText.getText().toString() != null && !timesheetStartTimeText.getText().toString().equalsIgnoreCase("")) {
				Date d = CalenderUtility.toStringToDate(timesheetStartTimeText.getText().toString());
				month = (GregorianCalendar) GregorianCalendar.getInstance();
				month.setTime(d);
			}
		} else {
			builder.setTitle(R.string.select_enddate);
			if (timesheetEndTimeText.getText().toString() != null && !timesheetEndTimeText.getText().toString().equalsIgnoreCase("")) {
				Date d = CalenderUtility.toStringToDate(timesheetEndTimeText.getText().toString());
				month = (GregorianCalendar) GregorianCalendar.getInstance();
				month.setTime(d);
			} else {
				// An empty end field opens the dialog on the month of the start date.
				Date d = CalenderUtility.toStringToDate(timesheetStartTimeText.getText().toString());
				month = (GregorianCalendar) GregorianCalendar.getInstance();
				month.setTime(d);
			}
		}

		// Cleared so that no pick from an earlier dialog carries over into this one.
		selectedStartDatefromGrid = null;
		selectedEndDatefromGrid = null;
		itemmonth = (GregorianCalendar) month.clone();
		items = new ArrayList<>();

		adapter = new CalendarAdapter(this, month);
		// Same year-month-day dash form as the dayString entries split below, so
		// showndateConversion gets one input form whether or not a day is tapped.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Both selections are preset to the opening date, so pressing Select without tapping a
		// day keeps that date.
		selectedStartDatefromGrid = CalenderUtility.showndateConversion(sdf.format(itemmonth.getTime()));
		selectedEndDatefromGrid = CalenderUtility.showndateConversion(sdf.format(itemmonth.getTime()));

		GridView gridview = dialogView.findViewById(R.id.gridview1);
		gridview.setAdapter(adapter);

		final TextView title = dialogView.findViewById(R.id.title1);
		title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
		final RelativeLayout previous = dialogView.findViewById(R.id.previous1);


		// A tap marks the cell selected and reads its date string from the adapter's shared
		// dayString list at the tapped position.
		gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v,
									int position, long id) {
				selectedDateValue = null;
				desc = new ArrayList<>();
				date = new ArrayList<>();
				((CalendarAdapter) parent.getAdapter()).setSelected(v);

				selectedDateValue = CalendarAdapter.dayString.get(position);

				String selDate = selectedDateValue;
				// The third dash-separated part is the day with leading zeros stripped, so a value
				// ending in "-05" gives "5".
				String selectedGridDate[] = selDate.split("-");
				String gridvalueString = selectedGridDate[2].replaceFirst(
						"^0*", "");
				selectedDateValue = CalendarAdapter.dayString.get(position);
				Log.d("selectedGridDate ======>", selectedDateValue);
				// Only the selection for the field being edited changes; the other keeps its
				// preset.
				if (positionValue == 1)
				{
					selectedStartDatefromGrid = CalenderUtility.showndateConversion(selectedDateValue);
					Log.d("selectedStartDatefromGrid ======>", selectedStartDatefromGrid);
				}
				else
					selectedEndDatefromGrid = CalenderUtility.showndateConversion(selectedDateValue);

				// For example, day 29 at position 3 can only be the previous month's tail, and day
				// 2 at position 30 only the next month's head; days 7 to 10 never switch month.
				int gridvalue = Integer.parseInt(gridvalueString);
				// The grid also shows trailing days of the previous month and
				// leading days of the next month; picking one switches month
				if ((gridvalue > 10) && (position < 8)) {
					// month is moved before the adapter is refreshed and redrawn, and the title is
					// read from month last.
					setPreviousMonth();
					adapter.refreshDays();
					adapter.notifyDataSetChanged();
					title.setText(android.text.format.DateFormat.format("MMMM yyyy",
							month));
				} else if ((gridvalue < 7) && (position >= 28)) {
					setNextMonth();
					adapter.refreshDays();
					adapter.notifyDataSetChanged();
					title.setText(android.text.format.DateFormat.format("MMMM yyyy",
							month));
				}
			}
		});

		// Arrow navigation runs the same sequence as a tap on an outside day but leaves both
		// selections as they were.
		previous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreviousMonth();
				adapter.refreshDays();
				adapter.notifyDataSetChanged();
				title.setText(android.text.format.DateFormat.format("MMMM yyyy",
						month));
			}
		});
		RelativeLayout next = dialogView.findViewById(R.id.next1);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNextMonth();
				adapter.refreshDays();
				adapter.notifyDataSetChanged();
				title.setText(android.text.format.DateFormat.format("MMMM yyyy",
						month));
			}
		});

		// Cancel leaves the field text unchanged.
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		// Only the selection matching positionValue is written; the other one is discarded with
		// the dialog.
		builder.setPositiveButton(getString(R.string.select),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (positionValue == 1) {
							timesheetStartTimeText.setText(selectedStartDatefromGrid);
						} else if (positionValue == 2) {
							timesheetEndTimeText.setText(selectedEndDatefromGrid);
						}
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Paired with onPause, so tracking runs while this form is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		GPSTracker.getInstance().startTracking();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GPSTracker.getInstance().scheduleStopGPSTracking();
	}

	/**
	 * Save logs the analytics event before validating, so the event is logged even when validation
	 * fails; home calls the base back handling directly and skips this class's onBackPressed
	 * override.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.action_timesheet_save:	// handle button activities
				Bundle params = new Bundle();
				params.putString("category", "TimeSheet Apply Leave");
				params.putString("action", "Button Pressed");
				params.putString("label", "Save");
				mFirebaseAnalytics.logEvent("button_pressed", params);
				onApply();
				return true;

			case android.R.id.home:			// handle back activity
				super.onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * finish is called after the base back handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();// go back to previous activity
	}

	/**
	 * Checks run in order: one-month lock, empty fields, date order and overlap; only when all
	 * pass is an update built and sent.
	 */
	private void onApply() {
		if(ts != null) {
			Calendar cl = Calendar.getInstance();
			cl.add(Calendar.MONTH, -1);
			if (ts.getEventOccuredStartDt().before(cl.getTime())) {
				ExceptionUtil.showErrorAlert(this, getString(R.string.onemonth_before_date_not_edited));
				return;
			}
		}
		String dialogError = frontValidations();
		if (null != dialogError) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.WelvavexDialog));
			builder.setMessage(dialogError).setTitle(getString(R.string.alert));
			// The OK handler is empty; the dialog closes on the button press and the form stays
			// open for correction.
			builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});

			AlertDialog alert = builder.create();
			alert.show();

		} else {
			Date startDate = CalenderUtility.toStringToDate(timesheetStartTimeText.getText().toString());
			Date endDate = CalenderUtility.toStringToDate(timesheetEndTimeText.getText().toString());
			String validateDateError = checkDateValidation(startDate, endDate);
			if (null != validateDateError){
				ExceptionUtil.showErrorAlert(TimeSheetOnleaveFormActivity.this, validateDateError);
			} else {
				// A new TimeSheet is built rather than editing ts, carrying over only the ids, the
				// type, the notes and the two dates.
				TimeSheet timeSheet = new TimeSheet();
				timeSheet.setEventDefinitionId(typeInt);
				timeSheet.setEventId(ts.getEventId());
				timeSheet.setEventUUID(ts.getEventUUID());
				timeSheet.setPersonId(ts.getPersonId());
				timeSheet.setSensorId(ts.getSensorId());
				timeSheet.setTenantId(ts.getTenantId());
				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(new Date());
				if (timesheetNotesText.getText().toString() != null && timesheetNotesText.getText().toString()!= "") {
					timeSheet.getStartAttributes().put(3001, timesheetNotesText.getText().toString());
				}
				// The start gets 00:00:00 and the end 23:59:59 so the leave covers whole days; a
				// one-day leave with the same start and end text spans that full day.
				timeSheet.setEventOccuredStartDt(CalenderUtility.toStringToDate(timesheetStartTimeText.getText().toString()+" 00:00:00", "MMM dd, yyyy HH:mm:ss"));
				timeSheet.setEventOccuredEndDt(CalenderUtility.toStringToDate(timesheetEndTimeText.getText().toString()+" 23:59:59", "MMM dd, yyyy HH:mm:ss"));
				// The form closes right after the update is sent, so any failure is not shown
				// here.
				DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(timeSheet);
				finish();

			}
		}
	}
	/**
	 * Returns the first error message found, or null; first checks the order of the two field
	 * texts, then tests the new range against each listed entry that has both dates.
	 */
	private String checkDateValidation(Date startDate, Date endDate){

		boolean isStartAfterEnd = CalenderUtility.isStartAfterEndDate(timesheetStartTimeText.getText().toString(), timesheetEndTimeText.getText().toString());
		if(isStartAfterEnd){
			return getString(R.string.enddategestartdate);
		}

		if(TimeSheetOnleaveActivity.timeSheetEventList != null && TimeSheetOnleaveActivity.timeSheetEventList.size() > 0){

			// The loop variable shadows the field, so this.ts is the entry being edited and ts is
			// the listed one.
			for(TimeSheet ts : TimeSheetOnleaveActivity.timeSheetEventList) {
				if(ts.getEventOccuredStartDt() != null && ts.getEventOccuredEndDt() != null) {
					// Skip the time sheet that is being edited
					if (this.ts != null && ts.getEventOccuredStartDt() != null && this.ts.getEventOccuredStartDt() != null) {
						int timeCompare = this.ts.getEventOccuredStartDt().compareTo(ts.getEventOccuredStartDt());
						if (timeCompare == 0) {
							continue;
						}
					}
					// Overlap when the new start is strictly inside an entry, when the new range
					// covers it fully, or when the new end is inside it or equals its start; with
					// an entry running from day 10 00:00 to day 12 23:59:59, a start on day 11 or
					// an end on day 10 is rejected, while a start on day 13 passes.
					if (startDate.after(ts.getEventOccuredStartDt()) && startDate.before(ts.getEventOccuredEndDt()))
						return getString(R.string.onleavedate_overlap);
					else if (startDate.getTime() <= ts.getEventOccuredStartDt().getTime() && ts.getEventOccuredEndDt() != null && endDate!= null && endDate.getTime() >= ts.getEventOccuredEndDt().getTime())
						return getString(R.string.onleavedate_overlap);
					else if ((endDate.after(ts.getEventOccuredStartDt()) && endDate.before(ts.getEventOccuredEndDt())) || endDate.compareTo(ts.getEventOccuredStartDt()) == 0)
						return getString(R.string.onleavedate_overlap);
				}
			}
		}
		return null;
	}

	/**
	 * Time sheet Validations
	 */
	private String frontValidations() {
		// Returns a message when either date field is empty; the notes field is optional.
		String errorString = null;

	    if ((timesheetStartTimeText.getText().length() == 0) || (timesheetEndTimeText.getText().length() == 0) ) {
			errorString = getString(R.string.startdate_enddate_shouldnotbesame);
			return errorString;
		}

		return errorString;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item id matches the Save case in onOptionsItemSelected, and the item is always shown
		// in the action bar.
		menu.add(Menu.NONE, R.id.action_timesheet_save, Menu.NONE, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}


	/**
	 * From the last month, the calendar wraps to the first month of the next year with the day set
	 * to 1, for example from December to January. Otherwise the month advances with the day set to 1.
	 */
	protected void setNextMonth() {
		if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) + 1), month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1, 1);
		}
	}

	/**
	 * From the first month the calendar wraps to the last month of the previous year; otherwise it
	 * goes back one month, and in both cases the day is set to 1, so moving from a 31st never
	 * spills into a following month.
	 */
	protected void setPreviousMonth() {
		if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) - 1, 1);
		}
	}

	/**
	 * Shows a short toast with the given text.
	 */
	protected void showToast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
	}
}
