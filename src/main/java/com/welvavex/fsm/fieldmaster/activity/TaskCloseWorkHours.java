/*
 * Lists, adds, edits and deletes the work-hour entries of one task, stores them in the local task
 * store and sends them to the server. An instance runs in add mode, showing saved entries plus an
 * entry form; tapping an editable entry starts a second instance in edit mode, with the entry, its
 * list position and action "edit" in the intent. Each save or delete rebuilds the task's whole
 * hours array, writes it locally, then sends it through DelegateTaskAPI or marks it unsynced when
 * offline. Replies to background calls reach mBroadcastReceiver only between onStart and onStop.
 * Several fields are static, so both instances share them.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.common.reflect.TypeToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.WorkHoursAddArrayAdapter;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskSubTypeStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.ListViewScrollHelper;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.MetaInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeSubType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class TaskCloseWorkHours extends AppCompatActivity {


	View mProgressFormView;
	TableLayout historical_taskhours_layout;
	LinearLayout taskHoursHistoryLayout;

	Toolbar toolBar;
	/**
	 * Created in onCreate as an ObscuredSharedPreferences over the default preferences; the
	 * multiday, midnight and local-time flags used here are all read through it.
	 */
	public SharedPreferences prefs = null;
	/**
	 * Passed to DelegateTaskAPI.getInstance for the sub-type fetch and the minimum-details update,
	 * and the only action mFilter accepts; the receiver handles exactly those two method types.
	 */
	private static final String RETURN_ACTION = "com.welvavex.tasktimesubtype.ActionResult";
	WorkHoursAddArrayAdapter workHoursAddArrayAdapter = null;
	EditText startTimeEditText,  endTimeEditText;
	TextView noTaskHoursText;
	LinearLayout jobhoursLinearLayout;
	/**
	 * Static, so an edit instance started on top of this one rebinds them to its own views;
	 * onResume rebinds them again for this instance.
	 */
	static EditText startDateEditText, endDateEditText;
	Button jobHoursSave, jobHoursDelete;
	ListView workHoursListView = null;
	TableLayout jobHoursTableLayout;
	Spinner taskTimeSubTypeSpinner;
	TableRow taskTimesubtypespinnerRow;

	ScrollView workHoursScrollView;
	boolean editable = false;
	/**
	 * Entry being edited, from the "taskhour" extra, or null in add mode; together with action
	 * "edit" it selects edit behaviour in every method that checks the mode.
	 */
	TaskHours taskHours = null;
	/**
	 * List position of the entry under edit, or -1; datesValidation skips this index in its
	 * overlap check so an entry does not clash with itself, and each save resets it to -1.
	 */
	int editIndex = -1;
	Menu menu;
	private static final int SAVE = 1;
	private static final int DELETE = 2;
	/**
	 * Never changed from 1, so both time fields open the picker preset to their current text or
	 * the current time.
	 */
	int startTimeType = 1;


	Calendar mcurrentTime = Calendar.getInstance();
	Date startTime;
	/**
	 * Static and therefore shared with any edit instance, which sets it to "edit"; onResume
	 * re-reads it from this instance's own intent.
	 */
	static String action;

	/**
	 * Replaced by a new list on every onResume and filled from the stored task; adds, edits,
	 * deletes and overlap checks all work on this list before it is written back.
	 */
	List<TaskHours> workHoursList = null;
	TaskHours workHourToEdit = null;

	List<TaskTimeSubType> taskTimeSubTypeList = null;
	public List<String> taskTimesubtypes = null;
	String defaultTaskType = null;
	boolean isFromTaskCloseScreen = false;


	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Date-only pattern; prepolulateAdapter formats and reparses with it to truncate the current
	 * time to midnight.
	 */
	SimpleDateFormat simpleFormat1 = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Read once in onCreate; null or "N" limits an entry to end no later than the midnight after
	 * its start day.
	 */
	String allow_multiday_taskhours = null;
	/**
	 * True only when support_for_working_over_midnight is "Y" and the stored workingOverMidnight
	 * boolean is set; it switches the edit window from calendar day to the current night shift and
	 * is passed to the list adapter.
	 */
	boolean isNightShiftEmp = false;
	Date now = null;

	/**
	 * Reads preference flags, builds views and listeners, and for open tasks loads time sub-types;
	 * list and form contents are filled later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editIndex = -1;
		prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		allow_multiday_taskhours = prefs.getString("allow_multiday_taskhours", null);
		// initializeVariables binds the views and reads task from the intent before
		// initializeListeners attaches handlers and reads task, so the intent must carry a "task"
		// extra.
		initializeVariables();
		initializeListeners();
		// Sub-types are loaded only when the status is neither COM nor INC; for those two statuses
		// initializeVariables hides the entry form.
		if (!task.getTaskStatus().equalsIgnoreCase("COM") &&  !task.getTaskStatus().equalsIgnoreCase("INC") ) {
			populateTasktypes();
			instantiateTaskTimeSubTypeSpinners();
		}
		// Computed after the listeners are attached, which works because they read isNightShiftEmp
		// at click time, and setAdapter, which passes it on, runs later from onResume.
		if (prefs.getString("support_for_working_over_midnight", null) != null
				&& prefs.getString("support_for_working_over_midnight", null).equalsIgnoreCase("Y")
				&& prefs.getBoolean("workingOverMidnight", false)) {
			isNightShiftEmp = true;
		}
	}

	/**
	 * Handles the sub-type fetch and minimum-details update replies, and for any reply first
	 * checks the exception extra for the error code tested below.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			Log.printLog(this, "CloneTaskActivity - intent.getExtras() - " + intent.getExtras());
			int methodType = intent.getExtras().getInt("METHOD_EXTRA");
			String exception = (String) intent.getExtras().get("EXCEPTION_RESULT_EXTRA");
			// When the exception text contains this code, every entry still at sync status 0 is
			// listed as start date and time, end date and time and type name, one per line; if all
			// entries are synced no dialog appears.
			if (exception != null && exception.contains("TRMB_JOBMGT_00207") && workHoursList != null) {
				boolean showdialog = false;
				StringBuilder taskHoursStr = new StringBuilder();
				for (TaskHours taskhour : workHoursList) {
					if (taskhour.getSyncStatus() == 0) {
						showdialog = true;
						taskHoursStr.append(getAndroidDateStringFromEpochMinutes(taskhour.getStartTime()) + " " + getAndroidTimeStringFromEpochMinutes(taskhour.getStartTime()) + "  -  "
								+ getAndroidDateStringFromEpochMinutes(taskhour.getEndTime()) + " " + getAndroidTimeStringFromEpochMinutes(taskhour.getEndTime())
								+ "  " + (taskhour.getTypeName() != null ? taskhour.getTypeName() : "") + "\n");
					}
				}

				if (showdialog) {
					ContextThemeWrapper ctw = new ContextThemeWrapper(TaskCloseWorkHours.this, R.style.WelvavexDialog);
					AlertDialog.Builder alert = new AlertDialog.Builder(
							ctw);
					String message = getString(R.string.unassingedtask_for_taskhour_message) + "\n\n";
					alert.setMessage(message + taskHoursStr.toString())
							.setTitle(getString(R.string.alert));
					alert.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirming removes the task and its progressions from the
									// local store, resets TaskStaleHelper's server call times, and
									// closes this screen and, when it was opened from there, the
									// close screen.
									DelegateTaskAPI.getInstance().deleteTask(task.getTaskId());
									DelegateTaskAPI.getInstance().deleteTaskProgressionsByTaskID(task.getTaskId());
									MyTasksActivity.afterClose = true;
									MyTasksActivity.afterClose = true;
									TaskStaleHelper.resetAllServerCallTime();
									TaskCloseWorkHours.this.finish();
									if (isFromTaskCloseScreen && TaskCloseActivity.getActivity() != null) {
										TaskCloseActivity.getActivity().finish();
									}
								}
							});
					alert.create().show();

				}
			}
			switch (methodType) {
				case DelegateTaskAPI.BackgroundMethods.GET_TASK_TIMESUBTYPES:
					// The fetched list is cached as JSON in the obscured "taskTimeSubType"
					// preferences and populateTaskTimeSubTypes reads that cache back, so a null
					// result still shows the previously cached sub-types.
					taskTimeSubTypeList = (ArrayList<TaskTimeSubType>) intent.getExtras().get("TASK_TIMESUBTYPE_LIST");
					if (taskTimeSubTypeList != null) {
						SharedPreferences subtypePrefs = ApplicationContextProvider.getContext().getSharedPreferences("taskTimeSubType", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), subtypePrefs).edit();
						editor.putString("taskTimeSubTypeStringList", new GsonBuilder().create().toJson(taskTimeSubTypeList));
						editor.commit();
					}
					populateTaskTimeSubTypes();
					// Marks sub-types fresh so populateTasktypes uses the cache until
					// TaskSubTypeStaleHelper reports them stale again.
					TaskSubTypeStaleHelper.setAllServerCallTime();
					break;
				case DelegateTaskAPI.BackgroundMethods.UPDATE_TASK_MINIMUMDETAILS:
					String success = (String) intent.getExtras().get("UPDATE_TASK_MINIMUMDETAILS_RESULT");
					// A missing result leaves the stored sync status untouched; "true" marks the
					// hours synced (1), any other text stores status 0 with that text as the error
					// message.
					if (success != null) {
						if (success.equalsIgnoreCase("true")) {
							updateTaskWithSyncStatus(task, 1, null);
							Task modifiedTask = DelegateTaskAPI.getInstance().getTask(task.getTaskId());
							if (modifiedTask.getTaskHours() != null && modifiedTask.getTaskHours().length > 0) {
								// The stored entries replace the contents of workHoursList in
								// place.
								List<TaskHours> taskHourlist = Arrays.asList(modifiedTask.getTaskHours());
								workHoursList.clear();
								workHoursList.addAll(taskHourlist);
							}
						} else {
							updateTaskWithSyncStatus(task, 0, success);
						}
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Runs on first display and again whenever an edit instance started from here finishes, so
	 * list and form are rebuilt from the stored task each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The new list must exist before prePopulateData and prepolulateAdapter run below, as both
		// use it.
		workHoursList = new ArrayList<TaskHours>();
		// Rebinding the static date fields and re-reading action undoes what an edit instance
		// started from this one may have set.
		startDateEditText = (EditText) findViewById(R.id.startDateEditText);
		endDateEditText = (EditText) findViewById(R.id.endDateEditText);
		action = getIntent().getStringExtra("action");
		setTimeListeners();
		prePopulateData(false);
		prepolulateAdapter();

		workHoursScrollView.smoothScrollTo(0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered as not exported, so only broadcasts sent by this app are delivered; replies
		// arriving while the activity is stopped are not received.
		registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	public boolean getIsNightShiftEmployee() {
		return isNightShiftEmp;
	}

	private void initializeListeners() {

		jobHoursSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				addWorkHoursToList();
			}
		});
		// delete from list
		jobHoursDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteFromWorkHoursList();
			}
		});
		//should not allow edit taskhours if its approved
		workHoursListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Opens an entry for editing only when the task status is neither COM nor INC, the
			// entry has no approval id, and it was created inside the current edit window;
			// otherwise a toast says it cannot be changed.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TaskHours taskHour = (TaskHours) workHoursListView.getAdapter().getItem(position);

				Date currentshiftStartTime = null;
				Date currentshiftEndTime = null;
				Date creationTMDate = null;
				boolean currentNightShift = false;
				int dialogNotFresh = 1;
				
				// In night-shift mode the window runs from Utils.getNightshiftDay(1) to
				// getNightshiftDay(2); creation time is kept in epoch seconds, hence the factor
				// 1000.
				if (isNightShiftEmp) {
					currentNightShift = true;
					currentshiftStartTime = Utils.getNightshiftDay(1);
					currentshiftEndTime = Utils.getNightshiftDay(2);
					creationTMDate = new Date(taskHour.getCreationTime() * 1000l);//in milli second
					if (creationTMDate.getTime() > currentshiftEndTime.getTime() || creationTMDate.getTime() < currentshiftStartTime.getTime()) {
						dialogNotFresh = 0;
					} else {
						dialogNotFresh = 1;
					}
				}
				
				// The toast shows for entries created outside the shift window, approved entries,
				// or closed tasks, and is cancelled after 5000 ms.
				if (currentNightShift) {
					// created outside the current shift, approved, or task already closed
					if (taskHour.getCreationTime() > 0 && (creationTMDate.after(currentshiftEndTime)
							|| creationTMDate.before(currentshiftStartTime))
							|| taskHour.getWoApprovalId() > 0
							|| task.getTaskStatus().equalsIgnoreCase("COM")
							|| task.getTaskStatus().equalsIgnoreCase("INC")) {
						dialogNotFresh = 0;
						final Toast toast = Toast.makeText(TaskCloseWorkHours.this,
								getString(R.string.you_maynot_change_approved_taskhours), Toast.LENGTH_LONG);
						toast.show();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								toast.cancel();
							}
						}, 5000);
					}
				} else {
					// created on another day, approved, or task already closed
					if (taskHour.getCreationTime() > 0 && !DateUtils.isToday(taskHour.getCreationTime() * 1000l)
							|| taskHour.getWoApprovalId() > 0
							|| task.getTaskStatus().equalsIgnoreCase("COM")
							|| task.getTaskStatus().equalsIgnoreCase("INC")) {
						// In day mode an entry created on a different calendar day is locked; one
						// with creation time 0 passes this part of the test.
						dialogNotFresh = 0;
						final Toast toast = Toast.makeText(TaskCloseWorkHours.this,
								getString(R.string.you_maynot_change_approved_taskhours), Toast.LENGTH_LONG);
						toast.show();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								toast.cancel();
							}
						}, 5000);
					}
				}
				
				// Edit starts another instance of this activity; the clicked position becomes
				// editIndex there, where its sorted list is loaded from the same stored hours.
				if (!task.getTaskStatus().equalsIgnoreCase("COM") &&  !task.getTaskStatus().equalsIgnoreCase("INC") && taskHour.getWoApprovalId() <= 0 && taskHour != null && dialogNotFresh != 0) {
					Intent intentTaskHourActivity = new Intent(TaskCloseWorkHours.this, TaskCloseWorkHours.class);
					intentTaskHourActivity.putExtra("taskhour", taskHour);
					intentTaskHourActivity.putExtra("task", task);
					intentTaskHourActivity.putExtra("editIndex", position);
					intentTaskHourActivity.putExtra("action", "edit");
					startActivity(intentTaskHourActivity);
				}
			}
		});
		// Existing hours count as already confirmed for the close screen.
		if (task.getTaskHours() != null && task.getTaskHours().length > 0) {
			TaskCloseActivity.isTaskHoursConfirmed = true;
		}
	}

	Task task;

	/**
	 * Binds every view and reads the intent; task, action, taskHours, editIndex and
	 * isFromTaskCloseScreen are set here and relied on by the rest of the class.
	 */
	private void initializeVariables() {
		setContentView(R.layout.task_work_hours);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		workHoursListView = (ListView) findViewById(R.id.workHoursList);
		startDateEditText = (EditText) findViewById(R.id.startDateEditText);
		endDateEditText = (EditText) findViewById(R.id.endDateEditText);
		startTimeEditText = (EditText) findViewById(R.id.startTimeEditText);
		endTimeEditText = (EditText) findViewById(R.id.endTimeEditText);
		jobHoursSave = (Button) findViewById(R.id.jobHoursSave);
		jobHoursDelete = (Button) findViewById(R.id.jobHoursDelete);
		jobHoursTableLayout = (TableLayout) findViewById(R.id.jobHoursTableLayout);
		jobhoursLinearLayout = (LinearLayout) findViewById(R.id.jobhoursLinearLayout);
		taskHoursHistoryLayout = findViewById(R.id.taskHoursHistoryLayout);
		workHoursScrollView = (ScrollView) findViewById(R.id.workHoursScrollView);
		noTaskHoursText = (TextView) findViewById(R.id.noTaskHoursText);
		mProgressFormView = findViewById(R.id.task_status);
		taskTimeSubTypeSpinner = (Spinner) findViewById(R.id.tasktimesubtypespinner);
		taskTimesubtypespinnerRow = (TableRow) findViewById(R.id.taskTimesubtypespinnerRow);

		startDateEditText.setBackgroundResource(android.R.drawable.editbox_background);
		endDateEditText.setBackgroundResource(android.R.drawable.editbox_background);
		startTimeEditText.setBackgroundResource(android.R.drawable.editbox_background);
		endTimeEditText.setBackgroundResource(android.R.drawable.editbox_background);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			task = extras.getParcelable("task");
			action = (String) extras.get("action");
			taskHours = extras.getParcelable("taskhour");
			isFromTaskCloseScreen = extras.getBoolean("fromTaskCloseScreen", false);
			// editIndex stays -1 unless the edit launch supplied it.
			if (extras.get("editIndex") != null) {
				editIndex = (Integer) extras.get("editIndex");
			}

			// Edit mode relabels the delete button; in add mode the same button resets the form
			// instead.
			if (taskHours != null && action != null && "edit".equals(action)) {
				setTitle(getString(R.string.update_taskhours));
				jobHoursDelete.setText(R.string.delete_part);
			} else {
				setTitle(R.string.work_hours);
			}
		}

		if (task != null) {

			String taskStatus = task.getTaskStatus();
			// For INC or COM tasks only the history list stays visible; the form and its buttons
			// are hidden.
			if (taskStatus.equalsIgnoreCase("INC") || taskStatus.equalsIgnoreCase("COM")) {
				jobHoursTableLayout.setVisibility(View.GONE);
				jobhoursLinearLayout.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the indicator's layout space when hidden.
	 */
	public void showProgress(final boolean show) {
		if (mProgressFormView != null) {
			if (show) {
				mProgressFormView.setVisibility(View.VISIBLE);
			} else {
				mProgressFormView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Stored times are epoch minutes: 1500 becomes 1500 × 60 × 1000 = 90,000,000 ms for the Date.
	 * The selected dates are also set so the date pickers open at the entry's dates.
	 */
	private void fillPartForm(TaskHours taskHours) {
		startDateEditText.setText(getAndroidDateStringFromEpochMinutes(taskHours.getStartTime()));
		endDateEditText.setText(getAndroidDateStringFromEpochMinutes(taskHours.getEndTime()));
		selectedEndDate = new Date((taskHours.getEndTime() * 60) * 1000);
		selectedStartDate = new Date((taskHours.getStartTime() * 60) * 1000);

		startTimeEditText.setText(getAndroidTimeStringFromEpochMinutes(taskHours.getStartTime()));
		endTimeEditText.setText(getAndroidTimeStringFromEpochMinutes(taskHours.getEndDTime()));
		// The entry's type name is selected when the spinner adapter holds it; otherwise, or with
		// no type name, position 0 is selected, which is the prompt item whenever sub-types exist.
		if (taskTimeSubTypeSpinner != null && taskHours.getTypeName() != null) {
			boolean available = false;
			SpinnerAdapter spinnerAdapter = taskTimeSubTypeSpinner.getAdapter();
			if (spinnerAdapter != null) {
				for (int i = 0; i < spinnerAdapter.getCount(); i++) {
					if (spinnerAdapter.getItem(i).equals(taskHours.getTypeName())) {
						available = true;
						break;
					}
				}
			}
			if (available) {
				taskTimeSubTypeSpinner.setSelection(((ArrayAdapter<String>) taskTimeSubTypeSpinner.getAdapter()).getPosition(taskHours.getTypeName()));
			} else {
				taskTimeSubTypeSpinner.setSelection(0);
			}
		} else if (taskTimeSubTypeSpinner != null && taskHours.getTypeName() == null) {
			taskTimeSubTypeSpinner.setSelection(0);
		}
	}

	/**
	 * Date and time fields act as buttons: the cursor is hidden and each click opens a picker;
	 * called from onResume so listeners use the current field bindings.
	 */
	private void setTimeListeners() {

		startDateEditText.setClickable(true);
		startDateEditText.setCursorVisible(false);
		endDateEditText.setClickable(true);
		endDateEditText.setCursorVisible(false);
		startTimeEditText.setClickable(true);
		startTimeEditText.setCursorVisible(false);
		endTimeEditText.setClickable(true);
		endTimeEditText.setCursorVisible(false);

		startTimeEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTimeEvents(startTimeType, startTimeEditText, 1);
			}
		});

		endTimeEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTimeEvents(startTimeType, endTimeEditText, 2);
			}
		});

		startDateEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDate(startDateEditText, 1, selectedStartDate);
			}

		});

		endDateEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In add mode the end-date picker always opens at the chosen start date; in edit
				// mode it keeps the entry's end date.
				if (action == null) {
					selectedEndDate = selectedStartDate;
				}
				selectDate(endDateEditText, 2, selectedEndDate);
			}

		});

	}

	/**
	 * Opens a time picker in 12- or 24-hour style per the device setting. The chosen time is put
	 * on today's date only to format it; the date of the entry comes later from the date fields
	 * through getDate.
	 */
	public void setTimeEvents(final int type, final EditText timeEditText, int datetype) {
		mcurrentTime = Calendar.getInstance();

		int hour = 0;
		int minute = 0;
		boolean isHOD24 = true;
		if (type == 1) {
			isHOD24 = DateFormat.is24HourFormat(this);
			String time = null;
			// The field text was written with timeFormat, which getHourMinute uses to parse it
			// back.
			if (type == 1 && timeEditText.getText().length() > 0) {
				time = timeEditText.getText().toString();
			}
			if (time == null) {
				hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				minute = mcurrentTime.get(Calendar.MINUTE);
			} else {

				int[] hod = getHourMinute(time);
				if (hod != null) {
					hour = hod[0];
					minute = hod[1];
				}
			}
		}

		TimePickerDialog mTimePicker = new TimePickerDialog(TaskCloseWorkHours.this, new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

				Calendar mCurrentCal = GregorianCalendar.getInstance();
				mCurrentCal.setTime(new Date());
				mCurrentCal.set(Calendar.HOUR_OF_DAY, selectedHour);
				mCurrentCal.set(Calendar.MINUTE, selectedMinute);
				mCurrentCal.set(Calendar.SECOND, 0);
				mCurrentCal.set(Calendar.MILLISECOND, 0);

				// Written with timeFormat so getDate and getHourMinute can parse the text later.
				if (type == 1) {
					startTime = mCurrentCal.getTime();
					timeEditText.setText(timeFormat.format(startTime));
				}
			}
		}, hour, minute, isHOD24);
		mTimePicker.setTitle(null);
		mTimePicker.show();
	}

	/**
	 * Builds a time string from hour and minute, or from date when given. AM and PM markers come
	 * from formatting calendars at 01:00 and 13:00, so they follow the locale. In 12-hour mode
	 * hour 13, minute 5 gives "01:05" plus the PM marker; hour 12 stays 12 with PM.
	 */
	private String getTime(int hour, int minute, Date date) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 1);
		Calendar cal_h = Calendar.getInstance();
		cal_h.set(Calendar.HOUR_OF_DAY, 13);
		String am = DateFormat.format("aa", cal).toString();
		String pm = DateFormat.format("aa", cal_h).toString();

		if (date != null) {
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date);
			hour = cal1.get(Calendar.HOUR_OF_DAY);
			minute = cal1.get(Calendar.MINUTE);
		}

		if (DateFormat.is24HourFormat(this)) {
			return (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
		} else {
			String hr = " " + am;
			if (hour >= 12) {
				if (hour > 12) {
					hour = hour - 12;
				}
				hr = " " + pm;
			}

			String time = (hour < 10 ? "0" : "") + hour + ":";
			time += (minute < 10 ? "0" : "") + minute;
			time = time + hr;
			return time;
		}
	}

	/**
	 * Returns {hour of day, minute} parsed with timeFormat; in a 12-hour locale "2:30 PM" gives
	 * {14, 30}. The input must be text in that format, as written by setTimeEvents and
	 * prePopulateData.
	 */
	private int[] getHourMinute(String hourminute) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 1);
		String am = DateFormat.format("aa", cal).toString();
		Date date = null;
		try {
			date = timeFormat.parse(hourminute);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar cal_h = Calendar.getInstance();
		cal_h.setTime(date);
		int[] hod = { cal_h.get(Calendar.HOUR_OF_DAY), cal_h.get(Calendar.MINUTE) };
		return hod;
	}

	/**
	 * Rounds down to the previous 5-minute mark, stepping back a full interval when already on
	 * one: 10:17 gives 10:15 and 10:20 also gives 10:15. Seconds are left unchanged.
	 */
	private Calendar getRoundedMinute() {
		Calendar rightNow = Calendar.getInstance();
		int nearMinute = rightNow.get(Calendar.MINUTE);

		nearMinute = nearMinute % TIME_PICKER_INTERVAL;
		rightNow.add(Calendar.MINUTE, nearMinute == 0 ? -5 : -nearMinute);
		return rightNow;
	}

	/**
	 * Static, so every instance sees the same values; fillPartForm, prePopulateData and the
	 * end-date click set them.
	 */
	static Date selectedEndDate, selectedStartDate;

	/**
	 * dateType 1 is the start field and 2 the end field; selectedDate is the date the picker opens
	 * at.
	 */
	public void selectDate(View v, int dateType, Date selectedDate) {
		new TaskWorkHoursSelectDateFragment(this, dateType, selectedDate).show(getFragmentManager(), "DatePicker");
	}

	/**
	 * In add mode both date fields get today. Start time is the first onSite progression's time
	 * only when the stored task has no hours and that progression happened today, compared as
	 * medium-format date strings; otherwise start is blank. End time is now, or blank when
	 * isAddJHours is true after a save. Example: onSite at 08:10 today, no hours, opened at 11:40
	 * gives 08:10 to 11:40. Edit mode shows the entry and hides the history.
	 */
	private void prePopulateData(boolean isAddJHours) {
		if (taskHours == null) {
			java.text.DateFormat df = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
			DelegateTaskAPI taskAPI = DelegateTaskAPI.getInstance();
			List<TaskProgression> taskptogs = taskAPI.getTaskProgression(task.getTaskId(), "onSite");
			Calendar date = Calendar.getInstance();

			if (taskptogs != null && taskptogs.size() > 0) {
				Calendar tdate = Calendar.getInstance();
				String tpdate = df.format(taskptogs.get(0).getOccuredTime());
				String tdatee = df.format(tdate.getTime());
				Task t = taskAPI.getTask(task.getTaskId());
				if (t.getTaskHours() != null && t.getTaskHours().length > 0) {
					startTimeEditText.setText("");
					if (isAddJHours) {
						endTimeEditText.setText("");
					} else {
						endTimeEditText.setText(timeFormat.format(date.getTime()));
					}
				} else {
					if (tpdate.equalsIgnoreCase(tdatee)) {
						Calendar occuredTime = Calendar.getInstance();
						occuredTime.setTime(taskptogs.get(0).getOccuredTime());
						startTimeEditText.setText(timeFormat.format(occuredTime.getTime()));
						if (isAddJHours) {
							endTimeEditText.setText("");
						} else {
							endTimeEditText.setText(timeFormat.format(date.getTime()));
						}
					} else {
						startTimeEditText.setText("");
						if (isAddJHours) {
							endTimeEditText.setText("");
						} else {
							endTimeEditText.setText(timeFormat.format(date.getTime()));
						}
					}
				}
			} else {
				startTimeEditText.setText("");
				if (isAddJHours) {
					endTimeEditText.setText("");
				} else {
					endTimeEditText.setText(timeFormat.format(date.getTime()));
				}
			}

			Date d = date.getTime();
			String date_s = df.format(d);
			startDateEditText.setText(date_s);
			endDateEditText.setText(date_s);
			selectedStartDate = d;
			selectedEndDate = d;
		} else {
			fillPartForm(taskHours);
			taskHoursHistoryLayout.setVisibility(View.GONE);

		}
	}

	/**
	 * A combined Date at 90,000,000 ms gives 1500 minutes; seconds are dropped by the integer
	 * division. getDate must succeed, as a null Date here throws.
	 */
	private long getEpochMinutes(String d, String t) {
		Date date = getDate(d, t);
		return date.getTime() / 60000;
	}

	/**
	 * Creation and update stamps are epoch seconds, matching the × 1000 conversions used when they
	 * are read back.
	 */
	private long getCurrentTimeInEpochSeconds() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis() / 1000L;
	}

	/**
	 * Renders epoch minutes as a medium-format date in the device locale; with the time method
	 * below it reproduces the form's date and time text for an entry.
	 */
	private String getAndroidDateStringFromEpochMinutes(long epoch) {
		java.text.DateFormat df = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
		Date date = new Date(epoch * 60 * 1000);
		return df.format(date);
	}

	private String getAndroidTimeStringFromEpochMinutes(long epoch) {
		Date date = new Date(epoch * 60 * 1000);
		return timeFormat.format(date);
	}

	/**
	 * Parses the date with the locale's medium date format and the time with timeFormat, then
	 * copies the time's hour and minute onto the date. Both strings must be in those formats, as
	 * every field written here is; a parse failure returns null.
	 */
	private Date getDate(String d, String t) {
		Date sdate = null;Date stime = null;
		java.text.DateFormat df = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
		try {
			sdate = df.parse(d);
			stime = timeFormat.parse(t);
			Calendar sc = Calendar.getInstance();
			sc.setTime(sdate);
			sc.set(Calendar.HOUR, stime.getHours());
			sc.set(Calendar.MINUTE, stime.getMinutes());
			sdate = sc.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
			sdate = null;
		}
		return sdate;
	}

	/**
	 * TaskTimeSUbTypeSubroutines
	 */
	private void populateTasktypes() {
		// Calls the server only when TaskSubTypeStaleHelper says the cache is stale and a
		// connection exists; the progress indicator then stays until the receiver's
		// populateTaskTimeSubTypes hides it. Otherwise the cached list is shown at once.
		boolean isTaskTimeSubTypeServerCallNeeded = TaskSubTypeStaleHelper.isAllServerCallNeeded();
		if (isTaskTimeSubTypeServerCallNeeded && ServiceHelper.isInternetConnectionAvailable()) {
			showProgress(true);
			DelegateTaskAPI.getInstance(RETURN_ACTION).getTaskTimeSubTypes();
		} else {
			populateTaskTimeSubTypes();
		}
	}

	/**
	 * Loads the stored task's hours into workHoursList in sorted order. Add mode also flags
	 * entries created on another day with isLiveServer "y" (others, and those with creation time
	 * 0, get null) and renders the list; edit mode only loads it, for overlap checks and entry
	 * matching.
	 */
	private void prepolulateAdapter() {
		Task modifiedTask = DelegateTaskAPI.getInstance().getTask(task.getTaskId());
		List<TaskHours> amw_workHoursList = new ArrayList<TaskHours>();
		List<TaskHours> taskofList = new ArrayList<TaskHours>();
		if (task != null && taskHours == null) {
			if (modifiedTask.getTaskHours() != null && modifiedTask.getTaskHours().length > 0) {
				try {
					// Formatting and reparsing with yyyy-MM-dd leaves now at today's midnight.
					Date date1 = new Date();
					String strdate = simpleFormat1.format(date1);
					now = simpleFormat1.parse(strdate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				for (TaskHours taskhours : modifiedTask.getTaskHours()) {
					if (taskhours.getCreationTime() > 0) {
						if (!DateUtils.isToday(taskhours.getCreationTime()*1000l)) {
							taskhours.setIsLiveServer("y");
						}else {
							taskhours.setIsLiveServer(null);
						}
					}else {
						taskhours.setIsLiveServer(null);
					}
					taskofList.add(taskhours);
				}
				workHoursList.clear();
				workHoursList.addAll(taskofList);
				Collections.sort(workHoursList);
				setAdapter();
			}else{
				setAdapter();
			}
		} else {
			List<TaskHours> taskHourList = Arrays.asList(modifiedTask.getTaskHours());
			workHoursList.clear();
			workHoursList.addAll(taskHourList);
			Collections.sort(workHoursList);
		}
	}

	/**
	 * The toolbar back arrow just closes the screen; values typed into the form are not saved.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Edit mode removes the first entry whose start and end match the one being edited, saves the
	 * shortened list and closes; with no match it closes without saving. Add mode uses the button
	 * to reset: the list is reloaded and the form refilled with defaults.
	 */
	private void deleteFromWorkHoursList() {
		if (taskHours != null && action != null && "edit".equals(action)) {
			if (workHoursList != null && workHoursList.size() > 0) {
				Iterator<TaskHours> it = workHoursList.iterator();
				while (it.hasNext()) {
					TaskHours hours = it.next();
					if (hours.getStartTime() == taskHours.getStartTime() && hours.getEndDTime() == taskHours.getEndDTime()) {
						it.remove();
						updateOrAddJobHoursInDatabase();
						break;
					}
				}
			}
			this.finish();
		} else {
			prepolulateAdapter();
			prePopulateData(false);
		}
	}

	/**
	 * Runs datesValidation first and stops at an error alert. An end time later than now needs
	 * confirming in a dialog before addTaskHours runs; cancelling leaves the form as it is.
	 */
	private void addWorkHoursToList() {
		String validationStr = datesValidation();
		if (validationStr != null) {
			ExceptionUtil.showErrorAlert(TaskCloseWorkHours.this, validationStr);
			return;
		} else {
			Date endTime = getDate(endDateEditText.getText().toString(), endTimeEditText.getText().toString());
			Date now = Calendar.getInstance().getTime();
			if (endTime.after(now)) {
				new AlertDialog.Builder(new ContextThemeWrapper(TaskCloseWorkHours.this, R.style.WelvavexDialog))
						.setMessage(getResources().getText(R.string.taskhours_endtime_alert))
						.setTitle(getResources().getText(R.string.task_alert))
						.setPositiveButton(getResources().getText(R.string.Ok), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								addTaskHours();
							}
						})
						.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
			} else {
				addTaskHours();
			}
		}
	}

	/**
	 * Builds a new TaskHours from the form: start and end in epoch minutes and the spinner's
	 * selected text as type name.
	 */
	private void addTaskHours() {
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String localtime = prefs.getString("localtimeForTaskHour", null);
		TaskHours taskHour = new TaskHours();
		taskHour.setStartTime(getEpochMinutes(startDateEditText.getText().toString(), startTimeEditText.getText().toString()));
		taskHour.setEndDTime(getEpochMinutes(endDateEditText.getText().toString(), endTimeEditText.getText().toString()));
		taskHour.setTypeName(taskTimeSubTypeSpinner != null ? (String) taskTimeSubTypeSpinner.getSelectedItem() : null);
		// Edit: the stored entry is found by the start and end it had when opened; the replacement
		// keeps its creation time, or gets now if it had none, gets an update time, and is reset
		// to sync status 0 before the list is saved.
		if (taskHours != null && action != null && "edit".equals(action)) {
			taskHour.setUpdateTime(getCurrentTimeInEpochSeconds());
			for (int i = 0; i < workHoursList.size(); i++) {
				TaskHours workHour = workHoursList.get(i);
				if (workHour.getStartTime() == taskHours.getStartTime() && workHour.getEndDTime() == taskHours.getEndDTime()) {
				if (workHour.getCreationTime() > 0) {
					taskHour.setCreationTime(workHour.getCreationTime());
				} else {
					taskHour.setCreationTime(getCurrentTimeInEpochSeconds());
				}
				// With localtimeForTaskHour "Y" the start is also kept as local wall-clock text,
				// so a 09:05 start becomes its yyyy-MM-dd date followed by 09:05:00.
				if (localtime != null && localtime.equalsIgnoreCase("Y")) {
					Date localtimeDate = new Date(getEpochMinutes(startDateEditText.getText().toString(), startTimeEditText.getText()
							.toString()) * 60 * 1000);
					Calendar cal = Calendar.getInstance();
					cal.setTime(localtimeDate);
					cal.set(Calendar.SECOND, 0);
					taskHour.setLocalStartDateTime(simpleFormat.format(cal.getTime()));
				}
					taskHour.setSyncStatus(0);
					workHoursList.set(i, taskHour);
					updateOrAddJobHoursInDatabase();
					break;
				}
			}
		} else {
			// Add: an entry with exactly the same start and end as an existing one is not added
			// and nothing is saved; otherwise it gets creation time now and sync status 0 and the
			// list is saved.
			boolean added = true;
			if (workHoursList != null && workHoursList.size() > 0) {
				Iterator<TaskHours> it = workHoursList.iterator();
				while (it.hasNext()) {
					TaskHours workHour = it.next();
					if (workHour.getStartTime() == getEpochMinutes(startDateEditText.getText().toString(), startTimeEditText.getText().toString())
							&& workHour.getEndDTime() == getEpochMinutes(endDateEditText.getText()
							.toString(), endTimeEditText.getText().toString())) {
						added = false;
						break;
					}
				}
			}
			if (added) {
				try {
					taskHour.setCreationTime(getCurrentTimeInEpochSeconds());
					if (localtime != null && localtime.equalsIgnoreCase("Y")) {
						Date localtimeDate = new Date(getEpochMinutes(startDateEditText.getText().toString(), startTimeEditText.getText()
								.toString()) * 60 * 1000);
						Calendar cal = Calendar.getInstance();
						cal.setTime(localtimeDate);
						cal.set(Calendar.SECOND, 0);
						taskHour.setLocalStartDateTime(simpleFormat.format(cal.getTime()));
					}
					taskHour.setSyncStatus(0);
					workHoursList.add(taskHour);
				} catch (Exception e) {
					e.printStackTrace();
				}
				updateOrAddJobHoursInDatabase();
			}
		}
		// Edit closes this instance so the add-mode screen resumes and reloads; add mode refreshes
		// here and leaves the end time blank for the next entry.
		if (taskHours != null && action != null && "edit".equals(action)) {
			this.finish();
		} else {
			prepolulateAdapter();
			prePopulateData(true);
		}
	    // The spinner goes back to the default sub-type, or to position 0 when none is marked
	    // default.
	    if(taskTimeSubTypeSpinner != null) {
	    	if(defaultTaskType != null) {
	    		taskTimeSubTypeSpinner.setSelection(taskTimesubtypes.indexOf(defaultTaskType));
	    	}else {
				taskTimeSubTypeSpinner.setSelection(0);
	    	}
		}
	}

	/**
	 * Writes the whole list as the task's hours array, saves it locally, then syncs. Online, the
	 * task is sent with isTaskHoursEmpty "true" only for an empty list, and the receiver's
	 * UPDATE_TASK_MINIMUMDETAILS case records the result; offline, status 0 is stored at once.
	 */
	private void updateOrAddJobHoursInDatabase() {
		int workHoursListSize = workHoursList.size();
		TaskHours[] workHoursArray = workHoursList.<TaskHours> toArray(new TaskHours[workHoursListSize]);
		task.setTaskHours(workHoursArray);
		TaskCloseActivity.isTaskHoursConfirmed = true;
		// Back to -1 so later overlap checks consider every entry.
		editIndex = -1;
		DelegateTaskAPI.getInstance().updateTask(task);
		String isTaskHoursEmpty = "false";
		if (workHoursList.size() <= 0) {
			isTaskHoursEmpty = "true";
		}
		if (ServiceHelper.isInternetConnectionAvailable()) {
			showProgress(true);
			DelegateTaskAPI.getInstance(RETURN_ACTION).updateTaskMinimumDetails(task, isTaskHoursEmpty);	
		}else {
			updateTaskWithSyncStatus(task, 0,null);
		}
	}

	/**
	 * Returns null when the form is valid, else one message. An empty start or end time returns at
	 * once; for the other checks a later failure overwrites an earlier message, so multiday beats
	 * overlap, which beats the date-order and sub-type messages.
	 */
	private String datesValidation() {
		String dateValidation = null;
		if (taskTimeSubTypeSpinner != null && taskTimeSubTypeSpinner.getSelectedItem() != null && taskTimeSubTypeSpinner.getSelectedItem().toString().contains("--") ) {
			dateValidation = getString(R.string.please_select_type);
		}
		if (startTimeEditText.getText().length() <= 0) {
			return getString(R.string.starttime_not_empty);
		}
		if (endTimeEditText.getText().length() <= 0) {
			return getString(R.string.endtime_not_empty);
		}
		Date startdate = getDate(startDateEditText.getText().toString(), startTimeEditText.getText().toString());
		Date enddate = getDate(endDateEditText.getText().toString(), endTimeEditText.getText().toString());
		long epcoStartTime = getEpochMinutes(startDateEditText.getText().toString(), startTimeEditText.getText().toString());
		long epcoEndTime = getEpochMinutes(endDateEditText.getText().toString(), endTimeEditText.getText().toString());
		Calendar currentdate = Calendar.getInstance();
		if (startdate != null && enddate != null && startdate.after(enddate)) {
			dateValidation = getString(R.string.startdategeenddate);
		}
		System.out.println("starttime and endtime as follows ====>>>>>> "+startdate+" "+enddate);
		if (startdate.compareTo(currentdate.getTime()) > 0)
			dateValidation = getString(R.string.startdate_notfuture);
		if (startdate != null && enddate != null && startdate.equals(enddate)) {
			dateValidation = getString(R.string.startdategeenddatenotsame);
		}

		// Compares against every other entry in epoch minutes. With an existing 600–660: start 630
		// hits the first test, 580–700 the second, 560–620 the fourth; 660–720 and 540–600 pass
		// because they only touch. The third test matches only an end equal to the existing end.
		for (int i = 0; i < workHoursList.size(); i++) {
			TaskHours taskHour = workHoursList.get(i);
			if (editIndex == -1 || editIndex != i) {
				if ((epcoStartTime >= taskHour.getStartTime() && epcoStartTime < taskHour.getEndDTime())) {
					dateValidation = getString(R.string.taskHours_available_inthis_period);
					break;
				} else if ((epcoStartTime <= taskHour.getStartTime() && epcoEndTime >= taskHour.getEndDTime())) {
					dateValidation = getString(R.string.taskHours_available_inthis_period);
					break;
				} else if ((epcoEndTime >= taskHour.getEndDTime() && epcoEndTime <= taskHour.getEndDTime())) {
					dateValidation = getString(R.string.taskHours_available_inthis_period);
					break;
				} else if ((epcoEndTime > taskHour.getStartTime() && epcoEndTime <= taskHour.getEndDTime())) {
					dateValidation = getString(R.string.taskHours_available_inthis_period);
					break;
				}
			}
		}
		// Unless multiday is allowed, the end may not pass the midnight after the start day: a
		// 22:00 start allows an end up to 00:00 of the next day, while 00:30 fails.
		if(allow_multiday_taskhours == null || (allow_multiday_taskhours != null && allow_multiday_taskhours.equalsIgnoreCase("N"))){
			Calendar cal = Calendar.getInstance();
			cal.setTime(startdate);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND, 0);
	
			 if (enddate.getTime() > cal.getTime().getTime()){
				 dateValidation = getString(R.string.multiday_time_not_allowed);
			 }
		 }
		return dateValidation;
	}

	/**
	 * Step in minutes used by getRoundedMinute.
	 */
	private static final int TIME_PICKER_INTERVAL = 5;

	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Locale time format created with the instance, before onCreate; every time field is written
	 * and parsed with it, which getDate and getHourMinute depend on.
	 */
	java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
	

	/**
	 * On each selection the text of the spinner's first child view is turned white.
	 */
	private void instantiateTaskTimeSubTypeSpinners() {
		taskTimeSubTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getChildAt(0) != null) {
					((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
				}
				taskTimeSubTypeSpinner.setSelection(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Edit mode shows no history. In add mode a non-empty list gets a new WorkHoursAddArrayAdapter
	 * over workHoursList itself with the night-shift flag; an empty list hides the list view and
	 * shows the empty-state text.
	 */
	private void setAdapter() {
		if (workHoursList != null) {
			if (taskHours != null && action != null && "edit".equals(action)) {
				taskHoursHistoryLayout.setVisibility(View.GONE);
			} else {
				Log.printLog(this, "TaskCloseWorkHoursActivity  workHoursList - " + workHoursList.toString());
				if (workHoursList.size() > 0) {
					workHoursListView.setVisibility(View.VISIBLE);
					noTaskHoursText.setVisibility(View.GONE);
					workHoursAddArrayAdapter = new WorkHoursAddArrayAdapter(this, workHoursList, task,false,isNightShiftEmp);
					workHoursListView.setAdapter(workHoursAddArrayAdapter);
					ListViewScrollHelper.getListViewSize(workHoursListView);
					workHoursAddArrayAdapter.notifyDataSetChanged();
				} else {
					Log.printLog(this, "TaskCloseWorkHoursActivity  workHoursList - " + workHoursList.toString());
					workHoursList.clear();
					workHoursListView.setAdapter(null);
					workHoursListView.setVisibility(View.GONE);
					noTaskHoursText.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * Rebuilds the spinner from the cached JSON. A non-empty cache puts the select_type prompt at
	 * index 0 before the names, so [A, B marked Y] gives [prompt, A, B] with default B at 2; if
	 * several are marked Y the last wins. No cache hides the spinner row. Errors are printed, and
	 * the indicator is hidden either way.
	 */
	public void populateTaskTimeSubTypes() {
		showProgress(true);
		try {
			SharedPreferences subtypePrefs = ApplicationContextProvider.getContext().getSharedPreferences("taskTimeSubType",
					Context.MODE_PRIVATE);
			String taskTimeSubTypeListStr = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), subtypePrefs).getString("taskTimeSubTypeStringList", null);
			if (taskTimeSubTypeListStr != null) {
				Gson gson = new GsonBuilder().create();
				taskTimeSubTypeList = gson.fromJson(taskTimeSubTypeListStr, new TypeToken<ArrayList<TaskTimeSubType>>() {
				}.getType());
				taskTimesubtypes = new ArrayList<String>();
				if(taskTimeSubTypeList != null && taskTimeSubTypeList.size() > 0) {
					taskTimesubtypes.add(getString(R.string.select_type));
				}
				for (TaskTimeSubType subtype : taskTimeSubTypeList) {
					taskTimesubtypes.add(subtype.getName());
					if (subtype.getIsDefault().equalsIgnoreCase("Y")) {
						defaultTaskType = subtype.getName();
					}
				}
				if (taskTimesubtypes != null && taskTimesubtypes.size() > 0) {
					taskTimesubtypespinnerRow.setVisibility(View.VISIBLE);
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, taskTimesubtypes);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					taskTimeSubTypeSpinner.setAdapter(dataAdapter);
					if (defaultTaskType != null) {
						taskTimeSubTypeSpinner.setSelection(taskTimesubtypes.indexOf(defaultTaskType));
					}else {
						taskTimeSubTypeSpinner.setSelection(0);
					}
				}
			} else {
				taskTimesubtypespinnerRow.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		showProgress(false);
	}

	/**
	 * Re-reads the task from the store, sets the hours sync status (1 after a successful update, 0
	 * otherwise) and error text, and stamps the sync time as UTC yyyy-MM-dd HH:mm:ss. A newly
	 * created MetaInfo gets the status but no error message.
	 */
	private void updateTaskWithSyncStatus(Task updatetask, int returnValue, String errormessage) {
		DelegateTaskAPI taskAPI = DelegateTaskAPI.getInstance();
		Task newtask = taskAPI.getTask(updatetask.getTaskId());
		if (newtask.getMetaInfo() != null) {
			newtask.getMetaInfo().setTaskHoursSyncStatus(returnValue);
			newtask.getMetaInfo().setTaskHoursSyncErrorMessage(errormessage);
		} else {
			MetaInfo metaInfo = new MetaInfo();
			metaInfo.setTaskHoursSyncStatus(returnValue);
			newtask.setMetaInfo(metaInfo);
		}
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		newtask.getMetaInfo().setTaskHourSyncDate(simpleFormat.format(new Date()));
		taskAPI.updateTask(newtask);
		// Hides the indicator shown by updateOrAddJobHoursInDatabase.
		showProgress(false);
	}

}
