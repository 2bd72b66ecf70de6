/*
 * Runs the screen where a user records, edits or deletes one travel timesheet entry. The entry
 * holds start and end times, from and to locations, odometer readings or a typed distance, and
 * notes. onCreate picks the layout from preferences, wires the spinners and pickers, and fills the
 * fields from the TimeSheet passed in the intent extras. onResume lists matching completed entries
 * below the form unless editing. Saving runs frontValidations, datesValidation and then the
 * overlap check in travelValidation, stopping at the first message, and only then builds a new
 * TimeSheet for DelegateTimeSheetAPI. The startTime and endTime fields are written by the time
 * picker and by the prefill, and are read by every validation and by onSave.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.TravelSelectDateFragment;
import com.welvavex.fsm.fieldmaster.adapter.TimeSheetTravelArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.ListViewScrollHelper;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.TwoDeciInputFilter;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.i18n.MeasureLocalizer;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeSheetTravelActivity extends AppCompatActivity {

	Toolbar toolBar;

	/**
	 * Entry passed in the extras under "timesheet". onSave copies its id, UUID, person, sensor and
	 * tenant into the saved copy. onDelete marks this object itself, so both need it to be set.
	 */
	public TimeSheet ts = null;
	/**
	 * Mode string from the extras. "edit" hides the history list, shows Delete and retitles the
	 * screen. "init" filters the history by taskId and forces the prefill branch. Any other value,
	 * including null, treats the entry as new when its event id is 0.
	 */
	public String action = null;
	/**
	 * Only read in "init" mode, where it selects which history rows are shown by matching
	 * attribute 3012.
	 */
	String taskId = null;
	/**
	 * Event definition id taken from ts. It picks the title string resource, the type of history
	 * rows loaded and the definition id written by onSave.
	 */
	int typeInt = 0;
	long eventId = 0l;
	String type = null;

	Spinner fromLocationSpinner;
	Spinner toLocationSpinner;
	Spinner fromTaskSpinner;
	Spinner toTaskSpinner;

	TableRow fromTaskTableRow;
	TableRow fromOtherTableRow;
	TableRow toTaskTableRow;
	TableRow toOtherTableRow;

	ListView timeSheetEventListView = null;
	public EditText timesheetStartTimeText;
	public EditText timesheetStartDateText;
	public EditText timesheetEndTimeText;
	public EditText timesheetEndDateText;
	public EditText endOdometerEditText;
	public EditText startOdometerEditText;
	public EditText notesEditText;
	public EditText totalOdomoteredittext;
	EditText fromOtherText;
	EditText toOtherText;

	String notesText = null;
	List<TimeSheet> timeSheetEventList = null;
	TimeSheetTravelArrayAdapter timeSheetTravelArrayAdapter = null;

	View historyTitleLayout;
	LinearLayout historyLayout;
	TextView historyTitle;

	/**
	 * Full date-times of the trip. The prefill and the time picker set them, and validation and
	 * onSave read them. endTime may stay null, which saves an entry with no end.
	 */
	public Date startTime;
	public Date endTime;
	/**
	 * Day chosen for each side in the over-midnight layout. The time picker places the picked hour
	 * and minute on this day instead of today.
	 */
	public Date selectedStartDate;
	public Date selectedEndDate;
	/**
	 * Codes passed as timeType to setTimeEvents and selectDate: 1 is the start, 2 is the end and 3
	 * is the duration.
	 */
	int startTimeType = 1;
	int endTimeType = 2;
	int durationTimeType = 3;

	/**
	 * Reassigned on every setTimeEvents call, so the picker's default is the time the picker
	 * opened.
	 */
	Calendar mcurrentTime = Calendar.getInstance();

	TextView startOdometerText;
	TextView endOdometerText;
	TextView travelDistanceUnits;

	/**
	 * True unless the IS_MTRACK_ENABLED preference is set. When true, the user enters start and
	 * end readings and the distance is computed. When false, the reading fields are hidden and the
	 * distance is typed in.
	 */
	boolean isOdometer = true;

	MeasureLocalizer localizer = null;
	SharedPreferences prefs = null;

	/**
	 * Set once in onCreate before initializeVariables. It decides whether the date fields exist
	 * and which date window the history and validation queries use.
	 */
	boolean isNightShiftEmp = false;

	/**
	 * Locale time format, built at construction time. The time picker uses it to write the start
	 * and end fields, so getHourMinute can parse them back.
	 */
	java.text.DateFormat timeFormat = android.text.format.DateFormat
			.getTimeFormat(TechAppContextProvider.getContext());

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every preference read in this class goes through this wrapper around the default shared
		// preferences.
		prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider
						.getContext()));
		// The over-midnight layout needs both the feature string equal to "Y", ignoring case, and
		// the user's workingOverMidnight flag. The null check keeps equalsIgnoreCase off a missing
		// value.
		if ((prefs
				.getString("support_for_working_over_midnight", null) != null && prefs
				.getString("support_for_working_over_midnight", null)
				.equalsIgnoreCase("Y"))
				&& prefs.getBoolean("workingOverMidnight", false)) {
			setContentView(R.layout.activity_time_sheet_travel_timesheet);
			isNightShiftEmp = true;
		} else {
			setContentView(R.layout.activity_time_sheet_travel);

		}
		// Must be decided before initializeVariables, which hides or shows the odometer views
		// based on it.
		if (prefs.getBoolean("IS_MTRACK_ENABLED", false))
			isOdometer = false;
		System.out.println("isOdometer -- " + isOdometer);
		localizer = new MeasureLocalizer();
		// Toolbar will now take on default actionbar characteristics
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// The toolbar has to be set as the support action bar first, or this call would not return
		// it.
		final ActionBar ab = getSupportActionBar();
		ab.setHomeAsUpIndicator(R.drawable.back);
		ab.setDisplayHomeAsUpEnabled(true);
		// Runs after setContentView and after both mode flags are set, because it looks views up
		// in the chosen layout and branches on the flags.
		initializeVariables();
		Bundle extras = getIntent().getExtras();

		String employeeStr = prefs.getString("Employee", "");

		Gson gson = new Gson();

		// Employee is stored as JSON; its resource id selects the active tasks offered as task
		// references.
		Employee empo = gson.fromJson(employeeStr, Employee.class);
		System.out.println("employee - " + empo);
		DelegateTaskAPI delgateTask = DelegateTaskAPI.getInstance();
		List<Task> taskList = delgateTask.getActiveTaskList(empo.getResourceId());
		System.out.println("taskList - " + taskList);
		List<String> taskReferenceList = new ArrayList<String>();
		travelDistanceUnits.setText(localizer.getTravelDistanceUnit(0));

		// The prompt entry is added only when tasks exist. With no tasks the task spinners are
		// empty, and frontValidations then reports that no tasks are available.
		if (taskList != null && taskList.size() > 0) {
			taskReferenceList.add(getString(R.string.select_taskreference));
			for (Task task : taskList) {
				taskReferenceList.add(task.getExternalTaskReference());
			}
		}

		// Positions matter: 1 is task reference, 2 start location, 3 finish location and 4 other.
		// They line up with the attribute 3011 values 1 to 4 used by the prefill and by onSave.
		List<String> categoryList = new ArrayList<String>();

		categoryList.add(getString(R.string.select_category));

		categoryList.add(getString(R.string.taskreference));
		categoryList.add(getString(R.string.start_location));
		categoryList.add(getString(R.string.finish_location));
		categoryList.add(getString(R.string.other));

		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
				TimeSheetTravelActivity.this,
				android.R.layout.simple_spinner_dropdown_item, categoryList);

		// Both location spinners share one adapter and both task spinners share another, so they
		// always offer the same choices.
		toLocationSpinner.setAdapter(categoryAdapter);
		fromLocationSpinner.setAdapter(categoryAdapter);

		ArrayAdapter<String> taskReferenceAdapter = new ArrayAdapter<String>(
				TimeSheetTravelActivity.this,
				android.R.layout.simple_spinner_dropdown_item, taskReferenceList);

		toTaskSpinner.setAdapter(taskReferenceAdapter);
		fromTaskSpinner.setAdapter(taskReferenceAdapter);

		// Shows the free-text row for "other" and the task row for a task reference, and hides
		// both otherwise. Matching is done on the localized label. The displayed child can be null
		// before layout, hence the check before turning it white.
		fromLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1,
					int arg2, long arg3) {

				TextView selContainer = (TextView) adapterView.getChildAt(0);
				if (selContainer != null) {
					((TextView) adapterView.getChildAt(0))
							.setTextColor(Color.WHITE);
				}

				if (fromLocationSpinner.getSelectedItem().toString()
						.equals(getString(R.string.other))) {
					fromOtherTableRow.setVisibility(TableRow.VISIBLE);
					fromTaskTableRow.setVisibility(TableRow.GONE);
				} else if (fromLocationSpinner.getSelectedItem().toString()
						.equals(getString(R.string.taskreference))) {
					fromTaskTableRow.setVisibility(TableRow.VISIBLE);
					fromOtherTableRow.setVisibility(TableRow.GONE);
				} else {
					fromOtherTableRow.setVisibility(TableRow.GONE);
					fromTaskTableRow.setVisibility(TableRow.GONE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}

		});

		// Same row switching as the from spinner, applied to the destination rows.
		toLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1,
					int arg2, long arg3) {

				TextView selContainer = (TextView) adapterView.getChildAt(0);
				if (selContainer != null) {
					((TextView) adapterView.getChildAt(0))
							.setTextColor(Color.WHITE);
				}

				if (toLocationSpinner.getSelectedItem().toString()
						.equals(getString(R.string.other))) {
					toOtherTableRow.setVisibility(TableRow.VISIBLE);
					toTaskTableRow.setVisibility(TableRow.GONE);
				}

				else if (toLocationSpinner.getSelectedItem().toString()
						.equals(getString(R.string.taskreference))) {
					toTaskTableRow.setVisibility(TableRow.VISIBLE);
					toOtherTableRow.setVisibility(TableRow.GONE);
				}

				else {
					toOtherTableRow.setVisibility(TableRow.GONE);
					toTaskTableRow.setVisibility(TableRow.GONE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// The task spinners only recolor the shown item; their values are read at validation and
		// save time.
		fromTaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1,
					int arg2, long arg3) {
				TextView selContainer = (TextView) adapterView.getChildAt(0);
				if (selContainer != null) {
					((TextView) adapterView.getChildAt(0))
							.setTextColor(Color.WHITE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		toTaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1,
					int arg2, long arg3) {
				TextView selContainer = (TextView) adapterView.getChildAt(0);
				if (selContainer != null) {
					((TextView) adapterView.getChildAt(0))
							.setTextColor(Color.WHITE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// Local format from the application context, which shadows the field for the prefill
		// below.
		java.text.DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(this.getApplicationContext());
		if (extras != null) {
			// All prefill happens only when extras are present. The code past this block reads ts
			// without a null check.
			ts = extras.getParcelable("timesheet");
			action = (String) extras.get("action");
			taskId = (String) extras.get("taskId");
			if (ts != null) {
				typeInt = ts.getEventDefinitionId();
				eventId = ts.getEventId();
				String packageName = getPackageName();
				// The title comes from a string resource named "TS_" plus the event definition id;
				// for id 7 that is "TS_7".
				String resName = "TS_" + typeInt;
				int resId = getResources().getIdentifier(resName, "string",
						packageName);
				type = getString(resId);
				historyTitle.setText(R.string.travel_history);
				setTitle(type);
			}

			// The distance field takes at most 10 characters and also passes through
			// TwoDeciInputFilter.
			InputFilter[] FilterArray = new InputFilter[2];

			FilterArray[0] = new InputFilter.LengthFilter(10);
			FilterArray[1] = new TwoDeciInputFilter();
			totalOdomoteredittext.setFilters(FilterArray);

			java.text.DateFormat mediumfmt = android.text.format.DateFormat
					.getMediumDateFormat(getApplicationContext());

			// A new entry (event id 0) outside "init" mode starts with empty times. Only the
			// over-midnight layout gets today's date in both date fields.
			if (ts.getEventId() == 0 && !"init".equals(action))
			{
				if (isNightShiftEmp) {
					Calendar toCal = GregorianCalendar.getInstance();
					timesheetStartDateText.setText(mediumfmt.format(toCal
							.getTime()));
					timesheetEndDateText.setText(mediumfmt.format(toCal
							.getTime()));
				}

			} else if (ts.getEventOccuredEndDt() == null
					|| "edit".equals(action) || "init".equals(action)) {
				if (ts.getEventOccuredStartDt() != null) {
					timesheetStartTimeText.setText(timeFormat.format(ts
							.getEventOccuredStartDt()));
					startTime = ts.getEventOccuredStartDt();
					Calendar cal = Calendar.getInstance();
					cal.setTime(startTime);
					// The start second is set to 1, the same as onSave does before saving, so
					// re-saving an unchanged start keeps the same value.
					cal.set(Calendar.SECOND, 01);
					startTime = cal.getTime();
					if (isNightShiftEmp) {
						timesheetStartDateText.setText(mediumfmt.format(ts
								.getEventOccuredStartDt()));
						Calendar toCal = GregorianCalendar.getInstance();
						// Both dates default to the start's day, so picking an end time builds on
						// that day unless a stored end overrides it below.
						timesheetEndDateText.setText(mediumfmt.format(startTime));
						selectedStartDate = startTime;
						selectedEndDate = startTime;
					}
				}
				if (ts.getEventOccuredEndDt() != null) {
					timesheetEndTimeText.setText(timeFormat.format(ts
							.getEventOccuredEndDt()));
					endTime = ts.getEventOccuredEndDt();

					if (isNightShiftEmp) {
						timesheetEndDateText.setText(mediumfmt.format(ts
								.getEventOccuredEndDt()));
						// A stored end updates both the end date used by the picker and the end
						// time checked by validation.
						selectedEndDate = endTime = ts.getEventOccuredEndDt();
					}
				}

				// 3001: notes
				if (ts.getStartAttribute(3001) != null) {
					notesEditText.setText(ts
							.getStartAttribute(3001));
				}
				// 3013: odometer reading, 3015: travelled distance
				if (isOdometer) {
					startOdometerEditText.setText(ts
							.getStartAttribute(3013));
					endOdometerEditText.setText(ts
							.getEndAttribute(3013));
				} else {
					if (ts.getEndAttribute(3015) != null) {
						totalOdomoteredittext.setText(String
								.valueOf(localizer
										.toLocalTravelDistance(Double.parseDouble(ts
												.getEndAttribute(3015)))));
					}

				}

				// 3011: location category, 3012: task reference or other location text
				if (ts.getStartAttribute(3011) != null) {
					// The stored category picks the matching spinner position. A value outside 1
					// to 4 leaves the spinner on its prompt.
					int fromTravelLocation = Integer.parseInt(ts
							.getStartAttribute(3011));

					switch (fromTravelLocation) {
					case 1:
						fromLocationSpinner
								.setSelection(1);
						// A stored task reference that is no longer among the active tasks raises
						// an alert. On the from side, OK closes the screen only in edit mode.
						if (taskReferenceList.contains(ts
								.getStartAttribute(3012))) {
							int position = taskReferenceList
									.indexOf(ts.getStartAttribute(3012));
							if (position != -1) {
								fromTaskSpinner.setSelection(position);
							}
						} else {
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
									new ContextThemeWrapper(this,
											R.style.WelvavexDialog));
							dialogBuilder
									.setMessage(
											getString(R.string.tasknotassociated))
									.setTitle("Alert");
							dialogBuilder.setPositiveButton(getString(R.string.Ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											if ("edit".equals(action)) {
												finish();
											}
										}
									});
							AlertDialog alertDialog = dialogBuilder.create();
							alertDialog.show();
						}
						break;
					case 2:
						fromLocationSpinner
								.setSelection(2);
						break;
					case 3:
						fromLocationSpinner
								.setSelection(3);

						break;
					case 4:
						fromLocationSpinner
								.setSelection(4);
						// For "other", attribute 3012 holds the free text the user typed.
						fromOtherText
								.setText(ts.getStartAttribute(3012));
						break;
					}
				}

				if (ts.getEndAttribute(3011) != null) {
					int toTravelLocation = Integer.parseInt(ts
							.getEndAttribute(3011));

					switch (toTravelLocation) {
					case 1:
						toLocationSpinner
								.setSelection(1);

						// On the to side the alert shows the stored reference before the message,
						// and OK closes the screen in every mode.
						if (taskReferenceList.contains(ts
								.getEndAttribute(3012))) {
							int position = taskReferenceList
									.indexOf(ts.getEndAttribute(3012));
							if (position != -1) {
								toTaskSpinner.setSelection(position);
							}
						} else {
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
									new ContextThemeWrapper(this,
											R.style.WelvavexDialog));
							dialogBuilder
									.setMessage(
											ts.getEndAttribute(3012)
													+ " "
													+ getString(R.string.tasknotassociated))
									.setTitle("Alert");
							dialogBuilder.setPositiveButton(getString(R.string.Ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											finish();
										}
									});
							AlertDialog alertDialog = dialogBuilder.create();
							alertDialog.show();

						}
						break;
					case 2:
						toLocationSpinner
								.setSelection(2);
						break;
					case 3:
						toLocationSpinner
								.setSelection(3);

						break;
					case 4:
						toLocationSpinner
								.setSelection(4);
						toOtherText
								.setText(ts.getEndAttribute(3012));
						break;
					}
				}
			}

		}

		// The time fields are made non-focusable in initializeVariables, so a tap normally reaches
		// the click listener. The focus listener opens the same picker if focus still arrives.
		timesheetStartTimeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1)
					setTimeEvents(startTimeType);
			}
		});
		timesheetStartTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTimeEvents(startTimeType);

			}
		});

		// Date pickers are wired only in the over-midnight layout, the only one where the date
		// fields are looked up.
		if (isNightShiftEmp) {
			timesheetStartDateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View arg0, boolean arg1) {
					if (arg1)
						selectDate(timesheetStartDateText, startTimeType,
								selectedStartDate);
				}
			});
			timesheetStartDateText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectDate(timesheetStartDateText, startTimeType,
							selectedStartDate);

				}
			});

			timesheetEndDateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View arg0, boolean arg1) {
					if (arg1)
						selectDate(timesheetEndDateText, endTimeType,
								selectedEndDate);
				}
			});
			timesheetEndDateText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectDate(timesheetEndDateText, endTimeType, selectedEndDate);

				}
			});
		}
		timesheetEndTimeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1)
					setTimeEvents(endTimeType);
			}
		});

		timesheetEndTimeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTimeEvents(endTimeType);

			}
		});

		// Computes the initial distance from the prefilled readings. The watchers are attached
		// after this, so the prefill itself does not trigger them. Example: start 12000 and end
		// 12045 give 45.
		if (startOdometerEditText.getText().length() > 0
				&& endOdometerEditText.getText().length() > 0) {

			long d = Long.parseLong(endOdometerEditText.getText().toString())
					- Long.parseLong(startOdometerEditText.getText().toString());
			totalOdomoteredittext.setText(String.valueOf(d));

		}

		// Recomputes the distance after each edit to either reading and clears it when either is
		// empty. Long.parseLong throws on text that is not a whole number.
		endOdometerEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (startOdometerEditText.getText().length() > 0
						&& endOdometerEditText.getText().length() > 0) {

					long d = Long.parseLong(endOdometerEditText.getText()
							.toString())
							- Long.parseLong(startOdometerEditText.getText()
									.toString());
					totalOdomoteredittext.setText(String.valueOf(d));

				} else
					totalOdomoteredittext.setText("");

			}
		});
		startOdometerEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (startOdometerEditText.getText().length() > 0
						&& endOdometerEditText.getText().length() > 0) {

					long d = Long.parseLong(endOdometerEditText.getText()
							.toString())
							- Long.parseLong(startOdometerEditText.getText()
									.toString());
					totalOdomoteredittext.setText(String.valueOf(d));

				} else
					totalOdomoteredittext.setText("");

			}
		});

	}

	/**
	 * Opens TravelSelectDateFragment with this activity, the target field, the side code and the
	 * current date for that side, shown through the framework fragment manager.
	 */
	public void selectDate(EditText timeText, int timeType, Date selDate) {
		TravelSelectDateFragment selFragment = new TravelSelectDateFragment(this,
				timeText, timeType, selDate);
		selFragment.show(getFragmentManager(), "DatePicker");

	}

	/**
	 * Looks up the form views and sets up editing per mode. Time fields are non-focusable but
	 * clickable so that a tap opens a picker instead of the keyboard.
	 */
	private void initializeVariables() {
		fromLocationSpinner = (Spinner) findViewById(R.id.fromLocationSpinner);
		toLocationSpinner = (Spinner) findViewById(R.id.toLocationSpinner);
		fromTaskSpinner = (Spinner) findViewById(R.id.fromTaskSpinner);
		toTaskSpinner = (Spinner) findViewById(R.id.toTaskSpinner);
		timesheetStartTimeText = (EditText) findViewById(R.id.travelstarttimeedittext);
		timesheetStartTimeText.setFocusable(false);

		startOdometerText = (TextView) findViewById(R.id.travelstartodometer);
		startOdometerEditText = (EditText) findViewById(R.id.startodometeredittext);
		timesheetEndTimeText = (EditText) findViewById(R.id.travelendtimeedittext);
		timesheetEndTimeText.setFocusable(false);
		endOdometerText = (TextView) findViewById(R.id.travelendodometer);
		endOdometerEditText = (EditText) findViewById(R.id.endodometeredittext);
		totalOdomoteredittext = (EditText) findViewById(R.id.totalOdomoteredittext);
		notesEditText = (EditText) findViewById(R.id.recordtravelnotes);
		fromOtherText = (EditText) findViewById(R.id.fromOtherText);
		toOtherText = (EditText) findViewById(R.id.toOtherText);
		timeSheetEventListView = (ListView) findViewById(R.id.timesheet_travel_event_list);
		notesEditText = (EditText) findViewById(R.id.recordtravelnotes);

		historyTitleLayout = findViewById(R.id.event_title_layout);

		travelDistanceUnits = (TextView) findViewById(R.id.travelDistanceUnits);
		fromTaskTableRow = (TableRow) findViewById(R.id.fromTaskTableRow);
		fromOtherTableRow = (TableRow) findViewById(R.id.fromOtherTableRow);
		toTaskTableRow = (TableRow) findViewById(R.id.toTaskTableRow);
		toOtherTableRow = (TableRow) findViewById(R.id.toOtherTableRow);
		timesheetStartTimeText
				.setBackgroundResource(android.R.drawable.editbox_background);

		// distance
		totalOdomoteredittext
				.setBackgroundResource(android.R.drawable.editbox_background);
		// In odometer mode the distance is computed by the watchers, so its field is disabled and
		// has no key listener. Otherwise the reading fields and labels are hidden and the distance
		// is editable.
		if (isOdometer) {
			startOdometerEditText
					.setBackgroundResource(android.R.drawable.editbox_background);
			endOdometerEditText
					.setBackgroundResource(android.R.drawable.editbox_background);

			totalOdomoteredittext.setClickable(false);
			totalOdomoteredittext.setCursorVisible(false);
			totalOdomoteredittext.setEnabled(false);
			totalOdomoteredittext.setKeyListener(null);
		} else {
			startOdometerEditText.setVisibility(EditText.GONE);
			startOdometerText.setVisibility(EditText.GONE);
			endOdometerEditText.setVisibility(EditText.GONE);
			endOdometerText.setVisibility(EditText.GONE);
			totalOdomoteredittext.setClickable(true);
			totalOdomoteredittext.setCursorVisible(true);
			totalOdomoteredittext.setEnabled(true);
		}
		timesheetEndTimeText
				.setBackgroundResource(android.R.drawable.editbox_background);

		// The date fields are looked up only here; outside the over-midnight layout they stay
		// null, and every other use is guarded by isNightShiftEmp.
		if (isNightShiftEmp) {
			timesheetStartDateText = (EditText) findViewById(R.id.travelstartdateedittext);
			timesheetEndDateText = (EditText) findViewById(R.id.travelenddateedittext);
			timesheetStartDateText
					.setBackgroundResource(android.R.drawable.editbox_background);
			timesheetEndDateText
					.setBackgroundResource(android.R.drawable.editbox_background);
			timesheetStartDateText.setCursorVisible(false);
			timesheetEndDateText.setCursorVisible(false);
		}

		notesEditText
				.setBackgroundResource(android.R.drawable.editbox_background);

		fromOtherText
				.setBackgroundResource(android.R.drawable.editbox_background);
		toOtherText
				.setBackgroundResource(android.R.drawable.editbox_background);
		timesheetStartTimeText.setClickable(true);
		timesheetStartTimeText.setCursorVisible(false);
		timesheetEndTimeText.setClickable(true);
		timesheetEndTimeText.setCursorVisible(false);
		historyLayout = (LinearLayout) findViewById(R.id.event_title_layout);
		historyTitle = (TextView) findViewById(R.id.event_list_title);

		startOdometerText = (TextView) findViewById(R.id.event_list_title);
		endOdometerText = (TextView) findViewById(R.id.event_list_title);

	}

	/**
	 * Opens a time picker for the given side. The initial time is the side's current text parsed
	 * back to hour and minute, or the current time if the field is empty. If parsing fails it
	 * stays at 0:00.
	 */
	public void setTimeEvents(final int timeType) {

		mcurrentTime = Calendar.getInstance();
		int hour = 0;
		int minute = 0;
		boolean is24Hour = true;
		// 1 = start time, 2 = end time
		if ((timeType == 1)
				|| (timeType == 2)
				|| (timeType == 4)
				|| (timeType == 5)) {

			is24Hour = android.text.format.DateFormat.is24HourFormat(this);
			String timeVal = null;
			if (timeType == 1) {
				if (timesheetStartTimeText.getText().length() > 0)
					timeVal = timesheetStartTimeText.getText().toString();
			} else if (timeType == 2) {
				if (timesheetEndTimeText.getText().length() > 0)
					timeVal = timesheetEndTimeText.getText().toString();
			}

			if (timeVal != null) {
				int[] hourMinuteAMPM = getHourMinute(timeVal);
				if (hourMinuteAMPM != null) {
					hour = hourMinuteAMPM[0];
					minute = hourMinuteAMPM[1];
				}

			} else {
				hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				minute = mcurrentTime.get(Calendar.MINUTE);
			}
		}
		TimePickerDialog mTimePicker;
		mTimePicker = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour,
							int selectedMinute) {
						// The base day is today. In the over-midnight layout, a chosen date for
						// that side replaces it, so picking 22:15 with a start date of day D gives
						// D 22:15.
						Calendar cal = GregorianCalendar.getInstance();
						cal.setTime(new Date());
						if (timeType == 1) {
							if (isNightShiftEmp) {
								if (selectedStartDate != null) {
									cal.setTime(selectedStartDate);
								}
							}
						} else if (timeType == 2) {
							if (isNightShiftEmp) {

								if (selectedEndDate != null) {
									cal.setTime(selectedEndDate);
								}
							}

						} else {
							String date = (selectedHour < 10) ? "0"
									+ selectedHour : selectedHour + "";
							String min = (selectedMinute < 10) ? "0"
									+ selectedMinute : selectedMinute + "";
							timesheetEndTimeText.setText(date + ":" + min);
						}

						cal.set(Calendar.HOUR_OF_DAY, selectedHour);
						cal.set(Calendar.MINUTE, selectedMinute);
						// Seconds and milliseconds are cleared so picked times compare evenly in
						// the overlap and equality checks.
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);

						if (timeType == 1) {
							startTime = cal.getTime();
							timesheetStartTimeText.setText(timeFormat
									.format(startTime));

						} else if (timeType == 2) {

							endTime = cal.getTime();
							timesheetEndTimeText.setText(timeFormat
									.format(endTime));
						}
					}
				}, hour, minute, is24Hour);
		// Removes the dialog title so only the picker is shown.
		mTimePicker.setTitle(null);
		mTimePicker.show();
	}

	/**
	 * Parses a time string in the locale time format and returns its hour of day and minute. For
	 * example, "9:30 PM" in a 12-hour locale gives [21, 30]. It returns null when the text does
	 * not parse, and the caller then keeps 0:00.
	 */
	private int[] getHourMinute(String dateStr) {
		int[] hourMinuteArr = new int[2];
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 1);
		String amPmStr = DateFormat.format("aa", c).toString();

		java.text.DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(TechAppContextProvider.getContext());

		Date timeVal = null;
		try {
			timeVal = timeFormat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		c.setTime(timeVal);
		hourMinuteArr[0] = c.get(Calendar.HOUR_OF_DAY);
		hourMinuteArr[1] = c.get(Calendar.MINUTE);
		return hourMinuteArr;

	}

	/**
	 * The history list reloads on every resume, so entries edited in a screen opened from the list
	 * show up on return. GPS tracking starts here and onPause schedules its stop, keeping the two
	 * paired.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setDataToAdaptor();

		GPSTracker.getInstance().startTracking();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GPSTracker.getInstance().scheduleStopGPSTracking();
	}

	/**
	 * Save and Update both go through onSave, Delete through onDelete, and the home arrow just
	 * closes. The three actions each log a Firebase "button_pressed" event first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle bundle = new Bundle();
		int id = item.getItemId();
		switch (id) {
		case R.id.action_timesheet_save:
			System.out.println("onsave selected ");
			bundle.putString("category", "Timesheet Travel");
			bundle.putString("action", "Button Pressed");
			bundle.putString("label", "Save");
			mFirebaseAnalytics.logEvent("button_pressed", bundle);
			onSave();
			return true;
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_timesheet_delete:
			bundle.putString("category", "Timesheet Travel delete");
			bundle.putString("action", "Button Pressed");
			bundle.putString("label", "Delete");
			mFirebaseAnalytics.logEvent("button_pressed", bundle);
			onDelete();
			return true;
		case R.id.action_timesheet_update:
			bundle.putString("category", "Timesheet Travel Update");
			bundle.putString("action", "Button Pressed");
			bundle.putString("label", "Save");
			mFirebaseAnalytics.logEvent("button_pressed", bundle);
			onSave();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * After confirmation, sets delete status 1 on the loaded entry itself and sends it through the
	 * same update call used for saving, then closes. Without a loaded entry nothing happens.
	 */
	private void onDelete() {
		if (ts != null) {
			String msg = getString(R.string.doyou_wantto_delete);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.WelvavexDialog));

			dialogBuilder.setMessage(msg).setTitle(getString(R.string.alert));

			dialogBuilder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									ts.setDeleteStatus(1);

									DelegateTimeSheetAPI.getInstance()
											.updateTimeSheetDetail(ts);

									finish();

								}
							});
			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Returns the overlap message from travelValidation, or null when there is no overlap.
	 */
	private String backEndValidation() {
		String msg = null;
		String backEndMsg = travelValidation();
		if (backEndMsg != null) {
			msg = backEndMsg;
		}

		return msg;
	}

	/**
	 * Loads entries for event definition 2018 from the current day or shift and rejects a time
	 * range that overlaps any of them. It returns the first overlap message found, or null.
	 */
	private String travelValidation() {

		List<TimeSheet> returndComlete = getTimeSheetDetailsFromDB(new int[] { 2018 });

		if (returndComlete != null && returndComlete.size() > 0) {
			// The loop variable shadows the field, so the entry being edited is reached through
			// this.ts.
			for (TimeSheet ts : returndComlete) {
				// In edit mode the stored copy of the entry being edited is skipped, identified by
				// an equal start time.
				if ("edit".equals(action)
						&& this.ts != null
						&& ts.getEventOccuredStartDt() != null
						&& (this.ts.getEventOccuredStartDt() != null)
						&& (this.ts.getEventOccuredStartDt().equals(ts
								.getEventOccuredStartDt()))) {
					continue;
				}

				// Three overlap cases are checked. Example with an existing 9:00–10:00: a new
				// 9:30–11:00 fails here because it starts inside. A new 8:00–9:00 passes all
				// three, so touching ends are allowed. Stored entries with no end never match,
				// because each case requires one.
				if (startTime.getTime() >= ts.getEventOccuredStartDt()
						.getTime()
						&& ts.getEventOccuredEndDt() != null
						&& startTime.getTime() < ts.getEventOccuredEndDt()
								.getTime()) {
					return getString(R.string.travelevent_alreadyavailable_inthis_timeperiod);
				}
				// The new range encloses the stored one, e.g. 8:00–11:00 around 9:00–10:00.
				if (startTime.getTime() <= ts.getEventOccuredStartDt().getTime()
						&& ts.getEventOccuredEndDt() != null
						&& endTime != null) {
					if (endTime.getTime() >= ts
							.getEventOccuredEndDt().getTime()) {
						return getString(R.string.travelevent_alreadyavailable_inthis_timeperiod);
					}
				}
				// The new end falls inside (start, end] of the stored entry, e.g. 8:30–9:30
				// against 9:00–10:00.
				if (endTime != null
						&& endTime.getTime() > ts.getEventOccuredStartDt()
								.getTime() && ts.getEventOccuredEndDt() != null
						&& endTime.getTime() <= ts.getEventOccuredEndDt()
								.getTime()) {
					return getString(R.string.travelevent_alreadyavailable_inthis_timeperiod);
				}
			}
		}
		return null;
	}

	/**
	 * Validation order matters: field checks first, then time and reading checks, and the database
	 * overlap query only when both pass. The first message is shown and nothing is saved.
	 */
	private void onSave() {

		String validateMessage = frontValidations();
		if (validateMessage == null) {
			validateMessage = datesValidation();
		}

		if (validateMessage == null) {
			validateMessage = backEndValidation();
		}

		if (validateMessage != null) {
			ExceptionUtil.showErrorAlert(this, validateMessage);
			return;
		}

		String fromTaskReference = null;
		if (fromTaskSpinner != null
				&& (fromTaskSpinner.getSelectedItem() != null)
				&& !fromTaskSpinner.getSelectedItem().toString()
						.equals(getString(R.string.select_category))) {
			fromTaskReference = fromTaskSpinner.getSelectedItem().toString();
		}
		// Category "1" (task reference) is the default; the chosen start, finish or other option
		// replaces both the code and the 3012 text. For example, from "Other" with text "Depot"
		// gives 3011 "4" and 3012 "Depot".
		String fromAttribute = "1";
		if (fromLocationSpinner.getSelectedItem().toString()
				.equals(getString(R.string.start_location))) {
			fromTaskReference = getString(R.string.start_location);
			fromAttribute = "2";
		} else if (fromLocationSpinner.getSelectedItem().toString()
				.equals(getString(R.string.finish_location))) {
			fromTaskReference = getString(R.string.finish_location);
			fromAttribute = "3";
		} else if (fromLocationSpinner.getSelectedItem().toString()
				.equals(getString(R.string.other))) {
			fromTaskReference = fromOtherText.getText().toString();
			fromAttribute = "4";
		}

		// 3011: location category, 3012: location text, 3013: odometer, 3001: notes
		Map<Integer, String> startAttributes = new HashMap<Integer, String>();
		startAttributes.put(3011, fromAttribute);
		startAttributes.put(3012,
				fromTaskReference);
		startAttributes.put(3013, startOdometerEditText
				.getText().toString());
		startAttributes.put(3001, notesEditText.getText()
				.toString());

		Map endAttributes = new HashMap();

		String toTaskReference = null;
		if (toTaskSpinner != null && (toTaskSpinner.getSelectedItem() != null)
				&& !toTaskSpinner.getSelectedItem().toString()
						.equals(getString(R.string.select_category))) {
			toTaskReference = toTaskSpinner.getSelectedItem().toString();
		}

		// End category and reference are stored only when a destination is chosen, so an open trip
		// saves end attributes without 3011 and 3012.
		String toAttribute = "1";
		if (toLocationSpinner != null && toLocationSpinner.getSelectedItem() != null
				&& !toLocationSpinner.getSelectedItem().toString()
						.equals(getString(R.string.select_category))) {
			if (toLocationSpinner.getSelectedItem().toString()
					.equals(getString(R.string.start_location))) {
				toTaskReference = getString(R.string.start_location);
				toAttribute = "2";
			} else if (toLocationSpinner.getSelectedItem().toString()
					.equals(getString(R.string.finish_location))) {
				toTaskReference = getString(R.string.finish_location);
				toAttribute = "3";
			} else if (toLocationSpinner.getSelectedItem().toString()
					.equals(getString(R.string.other))) {
				toTaskReference = toOtherText.getText().toString();
				toAttribute = "4";
			}
			endAttributes.put(3011, toAttribute);
			endAttributes.put(3012, toTaskReference);
		}
		// The end reading is stored only in odometer mode and only when entered.
		if (isOdometer && endOdometerEditText != null
				&& endOdometerEditText.getText().toString().length() > 0)
			endAttributes.put(3013,
					endOdometerEditText.getText().toString());

		// The distance is stored in the standard unit through the localizer. In odometer mode this
		// is the computed difference of the readings, converted the same way.
		if (totalOdomoteredittext != null
				&& totalOdomoteredittext.getText().toString().length() > 0) {
			// User entered value
			double totalOdometerValue = Double
					.parseDouble(totalOdomoteredittext.getText().toString());
			System.out.println("totalOdometerValue ==>>>" + totalOdometerValue + "  "
					+ Double.parseDouble(totalOdomoteredittext.getText().toString()));

			// 3015: travelled distance
			endAttributes.put(3015, localizer
					.toStandardTravelDistance(totalOdometerValue));
		}

		endAttributes.put(3001, notesEditText.getText()
				.toString());
		// Saves a new TimeSheet carrying the loaded entry's identity fields rather than changing
		// the loaded object, so ts must be set when saving.
		TimeSheet updatedTs = new TimeSheet();
		updatedTs.setEventId(ts.getEventId());
		updatedTs.setEventUUID(ts.getEventUUID());
		updatedTs.setPersonId(ts.getPersonId());
		updatedTs.setSensorId(ts.getSensorId());
		updatedTs.setTenantId(ts.getTenantId());
		updatedTs.setEventDefinitionId(typeInt);
		updatedTs.setStartAttributes(startAttributes);

		updatedTs.setEndAttributes(endAttributes);

		// The start second is set to 1, the same as the prefill does. startTime has to be set by
		// now, and datesValidation requires a start time before this point.
		Calendar sCal = Calendar.getInstance();
		sCal.setTime(startTime);
		sCal.set(Calendar.SECOND, 01);
		startTime = sCal.getTime();
		updatedTs.setEventOccuredStartDt(startTime);
		updatedTs.setEventOccuredEndDt(endTime);
		System.out.println("onSave() -- " + updatedTs);
		DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(updatedTs);

		finish();

	}

	/**
	 * Returns entries of the given definitions from today's midnight, or from the shift start
	 * given by Utils.getNightshiftDay(1) in the over-midnight layout. The end bound is passed as
	 * null.
	 */
	private List<TimeSheet> getTimeSheetDetailsFromDB(int[] eventDefinitionIdArr) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		if (isNightShiftEmp)
			isNightShiftEmp = true;
		Date currentDate = cal.getTime();
		Date currFromDate = Utils.getNightshiftDay(1);
		Date currEndDate = Utils.getNightshiftDay(2);
		DelegateTimeSheetAPI delegateTs = DelegateTimeSheetAPI.getInstance();
		List<TimeSheet> completed = delegateTs
				.getTimeSheetDetailsByDate(eventDefinitionIdArr,
						(!isNightShiftEmp) ? currentDate : currFromDate, null,
						0);
		return completed;
	}

	/**
	 * Field-level checks run in a fixed order and return the first failing message, or null.
	 */
	private String frontValidations() {

		if (fromLocationSpinner
				.getSelectedItem()
				.toString()
				.equals(getString(R.string.select_category))) {
			return getString(R.string.please_select_category);
		}
		// Using start location, or finish location, on both sides is rejected in distance mode. In
		// odometer mode it is allowed while the end reading or end time is still missing.
		if (!(isOdometer && ((endOdometerEditText.getText().toString().length() <= 0 || timesheetEndTimeText
				.getText().length() <= 0)))
				&& ((fromLocationSpinner.getSelectedItem().toString()
						.equals(getString(R.string.start_location)) && toLocationSpinner
						.getSelectedItem().toString()
						.equals(getString(R.string.start_location))) || (fromLocationSpinner
						.getSelectedItem().toString()
						.equals(getString(R.string.finish_location)) && toLocationSpinner
						.getSelectedItem().toString()
						.equals(getString(R.string.finish_location))))) {
			return getString(R.string.fromtonotstartfinishlocation);
		}

		System.out.println("isOdometer value is ====>>>>>>>>>>>>>>>>" + isOdometer);
		// In distance mode, an end time requires a typed distance.
		if (!isOdometer
				&& (timesheetEndTimeText.getText().length() > 0)
				&& (totalOdomoteredittext.getText().toString().length() <= 0)) {
			return getString(R.string.enter_distance);
		}
		if (fromLocationSpinner.getSelectedItem().toString().equals(getString(R.string.other))
				|| toLocationSpinner.getSelectedItem().toString().equals(getString(R.string.other))) {

			// Choosing "other" requires its text; the empty field is made focusable before
			// returning.
			if (fromLocationSpinner.getSelectedItem().toString().equals(getString(R.string.other))
					&& fromOtherText.getText().length() <= 0) {
				String msg = getString(R.string.enterfromothertext);
				fromOtherText.setFocusable(true);
				return msg;
			}
			if (toLocationSpinner.getSelectedItem().toString()
					.equals(getString(R.string.other))
					&& toOtherText.getText().length() <= 0) {

				String msg = getString(R.string.enter_othertotext);
				toOtherText.setFocusable(true);
				return msg;
			}
			if (fromOtherText.getText().length() > 0
					&& toOtherText.getText().length() > 0
					&& fromOtherText
							.getText()
							.toString()
							.equalsIgnoreCase(
									toOtherText.getText().toString())) {
				return getString(R.string.fromtoothernotsame);
			}
		}

		// Once the trip has an end reading and end time, the destination category is required, and
		// a task-to-task trip needs two different chosen tasks.
		if ((endOdometerEditText.getText().toString().length() > 0 && timesheetEndTimeText
				.getText().length() > 0)) {

			if (toLocationSpinner
					.getSelectedItem()
					.toString()
					.equals(getString(R.string.select_category))) {
				return getString(R.string.please_select_category);
			}

			if (fromLocationSpinner
					.getSelectedItem()
					.toString()
					.equals(getString(R.string.taskreference))
					&& toLocationSpinner
							.getSelectedItem()
							.toString()
							.equals(getString(R.string.taskreference))) {
				if (fromTaskSpinner.getSelectedItem() == null
						|| toTaskSpinner.getSelectedItem() == null
						|| fromTaskSpinner
								.getSelectedItem()
								.toString()
								.equals(getString(R.string.select_taskreference)) || toTaskSpinner
								.getSelectedItem()
								.toString()
								.equals(getString(R.string.select_taskreference))) {
					return getString(R.string.select_task);
				}
				if (fromTaskSpinner
						.getSelectedItem()
						.toString()
						.equalsIgnoreCase(
								toTaskSpinner.getSelectedItem().toString())) {
					return getString(R.string.fromtotaskreferencenotsame);

				}
			}
		}
		// The same destination and task rules apply whenever an end time is present, with or
		// without readings.
		if (timesheetEndTimeText.getText().length() > 0) {

			if (toLocationSpinner
					.getSelectedItem()
					.toString()
					.equals(getString(R.string.select_category))) {
				return getString(R.string.please_select_category);
			}

			if (fromLocationSpinner
					.getSelectedItem()
					.toString()
					.equals(getString(R.string.taskreference))
					&& toLocationSpinner
							.getSelectedItem()
							.toString()
							.equals(getString(R.string.taskreference))) {
				if (fromTaskSpinner.getSelectedItem() == null
						|| toTaskSpinner.getSelectedItem() == null
						|| fromTaskSpinner
								.getSelectedItem()
								.toString()
								.equals(getString(R.string.select_taskreference)) || toTaskSpinner
								.getSelectedItem()
								.toString()
								.equals(getString(R.string.select_taskreference))) {
					return getString(R.string.select_task);
				}
				if (fromTaskSpinner
						.getSelectedItem()
						.toString()
						.equalsIgnoreCase(
								toTaskSpinner.getSelectedItem().toString())) {
					return getString(R.string.fromtotaskreferencenotsame);

				}
			}
		}
		// A start reading above the end is rejected, e.g. 500 then 450; equal readings are left to
		// datesValidation.
		if (startOdometerEditText.getText().length() > 0
				&& endOdometerEditText.getText().length() > 0) {
			if (Long.parseLong(startOdometerEditText.getText().toString()) > Long
					.parseLong(endOdometerEditText.getText().toString())) {
				return getString(R.string.startodometer_notmorethan_endodometer);
			}
		}

		// A task-reference side needs a chosen task, and a task list with one entry or none means
		// no real task exists.
		if (fromLocationSpinner.getSelectedItem().toString()
				.equals(getString(R.string.taskreference))) {
			if (fromTaskSpinner.getSelectedItem() != null
					&& fromTaskSpinner
							.getSelectedItem()
							.toString()
							.equals(getString(R.string.select_taskreference))) {
				return getString(R.string.select_fromtask);
			}
			if (fromTaskSpinner.getAdapter().getCount() <= 1) {
				return getString(R.string.notasks_select_someoption);
			}
		}
		if (toLocationSpinner.getSelectedItem().toString()
				.equals(getString(R.string.taskreference))) {
			if (toTaskSpinner.getSelectedItem() != null
					&& toTaskSpinner
							.getSelectedItem()
							.toString()
							.equals(getString(R.string.select_taskreference))) {
				return getString(R.string.select_totask);
			}
			if (toTaskSpinner.getAdapter().getCount() <= 1) {
				return getString(R.string.notasks_select_someoption);
			}
		}

		return null;
	}

	/**
	 * Time and reading checks; returns the first failing message, or null.
	 */
	private String datesValidation() {

		// In the over-midnight layout, both times must fall inside the shift window given by
		// Utils.getNightshiftDay(1) and Utils.getNightshiftDay(2).
		if (isNightShiftEmp) {

			Date currFromDate = Utils.getNightshiftDay(1);
			Date currEndDate = Utils.getNightshiftDay(2);
			if (timesheetStartTimeText.getText().length() > 0) {
				if (startTime.getTime() < currFromDate.getTime()
						|| startTime.getTime() > currEndDate.getTime()) {
					return getString(R.string.startendtimeshouldfallwininworkshift);
				}
				if (timesheetEndTimeText.getText().length() > 0
						&& (endTime.getTime() > currEndDate.getTime()
								|| endTime.getTime() < currFromDate.getTime() || startTime
								.getTime() > currEndDate.getTime())) {
					return getString(R.string.startendtimeshouldfallwininworkshift);

				}
			}

		}
		if (timesheetStartTimeText.getText().toString().length() <= 0) {
			return getString(R.string.enter_starttime);
		}
		if (isOdometer && startOdometerEditText.getText().toString().length() <= 0) {
			return getString(R.string.enter_startodometer);
		}

		if (timesheetStartTimeText.getText().toString().length() > 0) {
			getDate(timesheetStartTimeText.getText().toString());

		}
		if (!isOdometer && totalOdomoteredittext.getText().toString().length() > 0) {
			if (timesheetEndTimeText.getText().toString().length() <= 0) {
				return getString(R.string.enter_endtime);
			}
		}
		// endDate puts the end field's time on today's date; it is used only in the final equality
		// check.
		Date endDate = null;
		if (timesheetEndTimeText.getText().toString().length() > 0) {
			endDate = getDate(timesheetEndTimeText.getText().toString());
		}

		// Equal start and end times are rejected with their own message, e.g. 10:00 to 10:00; a
		// start after the end is rejected next.
		if (startTime != null && endTime != null) {

			if (startTime.getTime() == endTime.getTime())
				return getString(R.string.startdategeenddatenotsame);
			else if (startTime.getTime() > endTime.getTime()) {
				return getString(R.string.startdategeenddate);
			}
		}
		if (isOdometer
				&& (timesheetStartTimeText.getText().toString().length() <= 0 && startOdometerEditText
						.getText().length() > 0)) {

			return getString(R.string.enter_starttime);

		}
		if (timesheetStartTimeText.getText().toString().length() <= 0
				&& (timesheetEndTimeText.getText().length() > 0)) {

			return getString(R.string.enter_starttime);

		}

		if (isOdometer
				&& (timesheetStartTimeText.getText().toString().length() > 0 && startOdometerEditText
						.getText().length() <= 0)) {

			String msg = getString(R.string.enter_startodomete);
			startOdometerEditText.setFocusable(true);
			return msg;
		}
		if (isOdometer
				&& (endOdometerEditText.getText().toString().length() > 0 && startOdometerEditText
						.getText().length() <= 0)) {
			String msg = getString(R.string.enter_startodometer);
			startOdometerEditText.setFocusable(true);
			return msg;
		}

		// When both readings are present, the method returns here with either the equal-readings
		// message or null. The checks after this block therefore run only when a reading is
		// missing or in distance mode.
		if (isOdometer) {

			if ((endOdometerEditText.getText().toString().length() > 0 && startOdometerEditText
					.getText().length() > 0)) {

				String msg = null;
				if (endOdometerEditText
						.getText()
						.toString()
						.equalsIgnoreCase(
								startOdometerEditText.getText().toString())) {
					msg = getString(R.string.startendodometernotsame);
				}
				startOdometerEditText.setFocusable(true);
				return msg;

			} else if (timesheetEndTimeText.getText().toString().length() <= 0
					&& endOdometerEditText.getText().length() > 0) {

				return getString(R.string.enter_endtime);
			} else if (timesheetEndTimeText.getText().toString().length() > 0
					&& endOdometerEditText.getText().length() <= 0) {

				String msg = getString(R.string.enter_endodometer);
				endOdometerEditText.setFocusable(true);
				return msg;
			}
		}
		// Final ordering check; the last branch compares the start with the end text placed on
		// today's date.
		if (startTime != null && endTime != null) {

			if (startTime.getTime() > endTime.getTime()) {
				return getString(R.string.startdategeenddate);
			} else if (endTime.getTime() < startTime.getTime()) {
				return getString(R.string.startdategeenddate);
			} else if (startTime.getTime() == endDate.getTime()) {
				return getString(R.string.startdategeenddatenotsame);
			}
		}
		return null;
	}

	/**
	 * Combines a medium-format date string and a time string into one Date. It returns null if
	 * either string does not parse.
	 */
	public Date getDate1(String dateStr, String timeStr) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(TechAppContextProvider.getContext());

		java.text.DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(TechAppContextProvider.getContext());
		Date dateVal = null;
		Date timeVal = null;

		Date dateTimeVal = null;
		try {
			dateVal = dateFormat.parse(dateStr);
			timeVal = timeFormat.parse(timeStr);
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateVal);
			cal.set(Calendar.HOUR, timeVal.getHours());
			cal.set(Calendar.MINUTE, timeVal.getMinutes());
			dateTimeVal = cal.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateTimeVal;
	}

	/**
	 * Parses a time string and moves it onto today's year, month and day, e.g. "9:30 PM" gives
	 * today at 21:30. It returns null when the text does not parse.
	 */
	private Date getDate(String timeStr) {
		java.text.DateFormat dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(TechAppContextProvider.getContext());

		java.text.DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(TechAppContextProvider.getContext());
		Calendar cal = Calendar.getInstance();
		Date timeVal = null;

		Date dateTimeVal = null;
		try {
			timeVal = timeFormat.parse(timeStr);
			Calendar timeCal = Calendar.getInstance();
			System.out.println("timeValue - " + timeVal);
			System.out.println("dateTimeVal - " + timeCal.getTime());
			timeCal.setTime(timeVal);

			timeCal.set(Calendar.HOUR_OF_DAY, timeVal.getHours());
			timeCal.set(Calendar.MINUTE, timeVal.getMinutes());
			System.out.println("dateTimeVal - " + timeCal.getTime());

			timeCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			timeCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			timeCal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
			dateTimeVal = timeCal.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateTimeVal;
	}

	/**
	 * In edit mode the history is hidden and the title becomes "Update" plus the type. Otherwise
	 * completed entries of this type are loaded, for today 00:00:00 to 23:59:59 or for the shift
	 * window in the over-midnight layout.
	 */
	private void setDataToAdaptor() {
		if ("edit".equals(action)) {
			historyTitleLayout.setVisibility(View.GONE);

			this.setTitle(getString(R.string.update) + " " + type);
		} else {

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			Date startDate = cal.getTime();

			Calendar toCal = Calendar.getInstance();
			toCal.set(Calendar.HOUR_OF_DAY, 23);
			toCal.set(Calendar.MINUTE, 59);
			toCal.set(Calendar.SECOND, 59);

			if (isNightShiftEmp)
				isNightShiftEmp = true;
			Date currFromDate = Utils.getNightshiftDay(1);
			Date currEndDate = Utils.getNightshiftDay(2);

			timeSheetEventList = DelegateTimeSheetAPI.getInstance()
					.getTimeSheetDetailsByDateCompleteEvents(
							new int[] { typeInt },
							(!isNightShiftEmp) ? startDate : currFromDate,
							(!isNightShiftEmp) ? toCal.getTime() : currEndDate,
							0);

			System.out.println("typeInt - timeSheetEventList - " + typeInt + ", "
					+ timeSheetEventList);

			List<TimeSheet> listForTask = null;
			// In "init" mode the list keeps only entries whose start or end attribute 3012 equals
			// taskId, trimmed and ignoring case. A null taskId leaves the list empty.
			if ("init".equals(action)) {
				listForTask = new ArrayList<TimeSheet>();
				if (timeSheetEventList != null && timeSheetEventList.size() > 0)
					for (TimeSheet timeSheet : timeSheetEventList) {
						if (taskId != null
								&& ((timeSheet.getStartAttributes() != null
										&& timeSheet.getStartAttributes().get(3012) != null && timeSheet
										.getStartAttributes().get(
												3012)
										.trim().equalsIgnoreCase(taskId.trim())) || ((timeSheet
										.getEndAttributes() != null
										&& timeSheet.getEndAttributes().get(3012) != null && timeSheet
										.getEndAttributes().get(
												3012)
										.trim().equalsIgnoreCase(taskId.trim()))))) {
							listForTask.add(timeSheet);
						}
					}
			}

			if ("init".equals(action) && listForTask != null) {
				timeSheetTravelArrayAdapter = new TimeSheetTravelArrayAdapter(this,
						listForTask, isNightShiftEmp);
			} else {

				timeSheetTravelArrayAdapter = new TimeSheetTravelArrayAdapter(this,
						timeSheetEventList, isNightShiftEmp);
			}

			// The adapter is built from the same list that the click handler indexes, so a row
			// position maps to the right entry.
			timeSheetEventListView.setAdapter(timeSheetTravelArrayAdapter);
			ListViewScrollHelper.getListViewSize(timeSheetEventListView);

			timeSheetTravelArrayAdapter.notifyDataSetChanged();
			final List<TimeSheet> finalTimeSheetEventListForTask = listForTask;
			timeSheetEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View arg1,
						int position, long arg3) {

					TimeSheet selectedTimesheet = null;
					if ("init".equals(action) && finalTimeSheetEventListForTask != null) {
						selectedTimesheet = finalTimeSheetEventListForTask
								.get(position);
					} else {
						selectedTimesheet = timeSheetEventList.get(position);
					}

					// Opens another instance of this screen in edit mode for the tapped entry,
					// passing no taskId.
					Intent intent = new Intent(TimeSheetTravelActivity.this,
							TimeSheetTravelActivity.class);
					intent.putExtra("timesheet", selectedTimesheet);
					intent.putExtra("action", "edit");

					startActivity(intent);
				}

			});
		}
	}

	/**
	 * True when any current entry for event definition 2018 has a start but no end.
	 */
	private boolean isUnCompletedTimesheetAvaiable() {
		DelegateTimeSheetAPI delegateTs = DelegateTimeSheetAPI.getInstance();
		List<TimeSheet> segementArrayList = delegateTs
				.getCurrentTimeSheetDetailsByEventDefinition(new int[] { 2018 });

		if (segementArrayList != null && segementArrayList.size() > 0) {
			for (TimeSheet ts : segementArrayList) {
				if (ts.getEventOccuredStartDt() != null
						&& ts.getEventOccuredEndDt() == null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Save is always shown. Delete is added in edit mode, or when an open entry exists; in the
	 * second case it acts on the entry passed in the extras.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem inflaterSave = menu.add(0, R.id.action_timesheet_save, 0,
				getString(R.string.save));
		inflaterSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if ("edit".equals(action)) {

			MenuItem delete = menu.add(0, R.id.action_timesheet_delete, 1,
					getString(R.string.delete_part));
			delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		} else {

			if (isUnCompletedTimesheetAvaiable()) {
				MenuItem delete = menu.add(0, R.id.action_timesheet_delete, 1,
						getString(R.string.delete_part));
				delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {

				menu.removeItem(R.id.action_timesheet_delete);
			}

		}

		return true;
	}

}
