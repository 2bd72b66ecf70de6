/*
 * Fragment that lets a technician record, list and edit work-hour entries for one task, loaded by
 * ID in onCreate before any view exists. onCreateView wires the form and registers a broadcast
 * receiver, and onResume pre-fills the form and reloads the list from the stored task. Saving runs
 * datesValidation, asks for confirmation when the end lies in the future, then turns the date and
 * time text into epoch minutes and adds or replaces an entry in workHoursList. It writes the list
 * into the task, which is pushed to the server when online and otherwise marked unsynced. The
 * receiver handles the background results: time subtypes are cached in preferences and loaded into
 * the spinner, and minimum-detail updates set the sync status. The static date fields are shared
 * with the nested date-picker dialog, which writes into them directly.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseWorkHours;
import com.welvavex.fsm.fieldmaster.adapter.WorkHoursAddArrayAdapter;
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

public class TimesheetTaskhoursFragment extends Fragment {

	TextView noTaskHoursText;
	Toolbar toolBar;
	/**
	 * Obscured wrapper over the default shared preferences, read for the feature flags that shape
	 * validation and editing.
	 */
	public SharedPreferences prefs=null;
	ListView workHoursListView;
	static EditText startDateEditText;
	static EditText endDateEditText;
	EditText startTimeEditText;
	EditText endTimeEditText;
	Button jobHoursSave;
	Button jobHoursDelete;
	TableLayout jobHoursTableLayout;
	LinearLayout jobhoursLinearLayout;
	LinearLayout taskHoursHistoryLayout;
	WorkHoursAddArrayAdapter workHoursAddArrayAdapter = null;
	boolean editable = false;
	/**
	 * When non-null, the form is filled from this entry, the history list is hidden, and a save in
	 * "edit" mode replaces the matching list entry instead of adding one.
	 */
	TaskHours taskHours = null;
	/**
	 * Position skipped by the overlap check in datesValidation; -1 means no entry is excluded. It
	 * is reset after every save.
	 */
	int editIndex = -1;
	/**
	 * Passed as timeType to setTimeEvents; the value 1 makes the picker open on the field's
	 * current time and write the pick back.
	 */
	int startTimeType = 1;
	Calendar mcurrentTime = Calendar.getInstance();
	/**
	 * In-memory copy of the task's hours. It is created empty in onCreateView, refilled in
	 * prepolulateAdapter and the receiver, and copied back into the task on save.
	 */
	List<TaskHours> workHoursList = null;
	/**
	 * Last time picked in the time dialog, combined with today's date.
	 */
	Date startTime;
	Spinner taskTimeSubTypeSpinner;
	TableRow taskTimesubtypespinnerRow;
	List<TaskTimeSubType> taskTimeSubTypeList = null;
	/**
	 * Spinner labels: a placeholder first, then each subtype name in cached order.
	 */
	public List<String> taskTimesubtypes = null;
	/**
	 * Name of the subtype flagged "Y" as default, restored into the spinner after each save.
	 */
	String defaultTaskType = null;
	/**
	 * Action of the broadcasts sent back by DelegateTaskAPI background calls started with this
	 * value. mFilter matches only this action.
	 */
	private static final String RETURN_ACTION = "com.welvavex.tasktimesubtype.ActionResult";
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat simpleFormat1 = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * When null or "N", datesValidation forbids an end later than midnight after the start day.
	 */
	String allow_multiday_taskhours = null;
	/**
	 * True only when "support_for_working_over_midnight" is "Y" and "workingOverMidnight" is true.
	 * It switches editability from "created today" to a night-shift window.
	 */
	boolean isNightShiftEmp = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editIndex = -1;
		// Preferences are read through the obscured wrapper, so values stored with it decode here.
		prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		allow_multiday_taskhours = prefs.getString("allow_multiday_taskhours", null);
		View view = initializeVariables(inflater, container);
		initializeListeners();
		// Closed tasks (status COM or INC) hide the entry form in initializeVariables, so the
		// subtype spinner is not loaded for them.
		if(!task.getTaskStatus().equalsIgnoreCase("COM") && !task.getTaskStatus().equalsIgnoreCase("INC"))
		{
			populateTasktypes();
			instantiateTaskTimeSubTypeSpinners();			
		}
		if(prefs.getString("support_for_working_over_midnight", null)!=null && prefs.getString("support_for_working_over_midnight", null).equalsIgnoreCase("Y") && prefs.getBoolean("workingOverMidnight", false))
			isNightShiftEmp = true;
		
		// The list must exist before the listeners and onResume use it. It starts empty and is
		// filled by prepolulateAdapter.
		workHoursList = new ArrayList<TaskHours>();
		setTimeListeners();						
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The registration must be
		// paired with the unregister in onDestroyView, or the receiver leaks.
		getActivity().registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		return view;
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		// false puts the current time in the end-time field. The list is then reloaded from
		// storage so edits made in TaskCloseWorkHours appear on return.
		prePopulateData(false);
		prepolulateAdapter();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	private void initializeListeners()
	{
		jobHoursSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A ParseException from unparseable date or time text is only printed, so nothing
				// is saved and no message is shown.
				try {
					addWorkHoursToList();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		workHoursListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1,int position, long arg3) {
				// Decides whether the tapped entry may be edited and, if so, opens
				// TaskCloseWorkHours with the entry, the task, its position and the action "edit".
				TaskHours taskhours = (TaskHours)workHoursListView.getAdapter().getItem(position);
				boolean valid = true;	
				Date nightshiftstart=null, nightshiftend=null, taskCreationDate = null;
				if(isNightShiftEmp)
				{
					nightshiftstart = Utils.getNightshiftDay(1);
					nightshiftend = Utils.getNightshiftDay(2);
					// Creation time is stored in epoch seconds, so it is multiplied by 1000 to get
					// milliseconds; 1,700,000,000 s becomes 1,700,000,000,000 ms.
					taskCreationDate = new Date(taskhours.getCreationTime()*1000);
					if(taskCreationDate.getTime() > nightshiftend.getTime() || taskCreationDate.getTime() < nightshiftstart.getTime() )
						valid = false;
				}
				// - check approval Id must be zero.
				if(isNightShiftEmp)
				{
					// In night-shift mode an entry is locked when it was created outside the
					// window bounded by the two getNightshiftDay values, when it carries an
					// approval ID, or when the task is closed. A creation time of 0 skips only the
					// window test.
					if((taskhours.getCreationTime() > 0 && (taskCreationDate.after(nightshiftend) || taskCreationDate.before(nightshiftstart))) || taskhours.getWoApprovalId() > 0 || task.getTaskStatus().equalsIgnoreCase("COM") || task.getTaskStatus().equalsIgnoreCase("INC") )
					{
						valid = false;
						final Toast toast = Toast.makeText(getActivity(), getString(R.string.you_maynot_change_approved_taskhours), Toast.LENGTH_LONG);
						toast.show();
						// The toast is cancelled after 5000 ms through a Handler on the current
						// looper.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						   @Override
						   public void run() {
						       toast.cancel(); 
						   }
						}, 5000);
					}
				}
				else
				{
					// Outside night-shift mode, entries created on any day but today (device time
					// zone) are locked. Entries with creation time 0 were never stamped and stay
					// editable unless approved or the task is closed.
					if((taskhours.getCreationTime() > 0 && !DateUtils.isToday(taskhours.getCreationTime()*1000)) || taskhours.getWoApprovalId() > 0 || task.getTaskStatus().equalsIgnoreCase("COM") || task.getTaskStatus().equalsIgnoreCase("INC") )
					{
						valid = false;
						final Toast toast = Toast.makeText(getActivity(), getString(R.string.you_maynot_change_approved_taskhours), Toast.LENGTH_LONG);
						toast.show();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						   @Override
						   public void run() {
						       toast.cancel(); 
						   }
						}, 5000);
					}
				}
				// Every lock condition is checked again here, and valid carries the result of the
				// window test.
				if (!task.getTaskStatus().equalsIgnoreCase("COM") && !task.getTaskStatus().equalsIgnoreCase("INC") && taskhours.getWoApprovalId()<=0 && taskhours != null && valid) {
					Intent intent = new Intent(getActivity(), TaskCloseWorkHours.class);
					intent.putExtra("taskhour", taskhours);
					intent.putExtra("task", task);
					intent.putExtra("editIndex", position);
					intent.putExtra("action", "edit");
					startActivity(intent);
				}

			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The fragment lifecycle runs onCreate before onCreateView, so task is set before the view
		// code uses it. The arguments must hold "taskId"; getLong returns 0 when it is absent.
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		long taskId = arguments.getLong("taskId");
		task = DelegateTaskAPI.getInstance().getTask(taskId);
	}
	
	private View initializeVariables(LayoutInflater inflater,ViewGroup container)
	{
		// Inflated without attaching, since the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.task_work_hours, container, false);
		toolBar = (Toolbar) view.findViewById(R.id.trimbletoolbar);
		toolBar.setVisibility(View.GONE);
		workHoursListView = (ListView) view.findViewById(R.id.workHoursList);
		
		// These two views go into static fields so the static SelectDateFragment can set their
		// text after a pick.
		startDateEditText = (EditText) view
					.findViewById(R.id.startDateEditText);
				endDateEditText = (EditText) view
							.findViewById(R.id.endDateEditText);
				
				startTimeEditText = (EditText) view
						.findViewById(R.id.startTimeEditText);
				
				endTimeEditText = (EditText) view
						.findViewById(R.id.endTimeEditText);
				
				jobHoursSave = (Button) view.findViewById(R.id.jobHoursSave);
				jobHoursDelete = (Button) view
						.findViewById(R.id.jobHoursDelete);
				jobHoursTableLayout = (TableLayout) view.findViewById(R.id.jobHoursTableLayout);
				jobhoursLinearLayout = (LinearLayout) view.findViewById(R.id.jobhoursLinearLayout);
				taskHoursHistoryLayout = (LinearLayout) view.findViewById(R.id.taskHoursHistoryLayout);
				workHoursScrollView = (ScrollView) view.findViewById(R.id.workHoursScrollView);
				noTaskHoursText = (TextView) view.findViewById(R.id.noTaskHoursText);
				mProgressFormView = view.findViewById(R.id.task_status);
				taskTimeSubTypeSpinner = (Spinner) view.findViewById(R.id.tasktimesubtypespinner);
				taskTimesubtypespinnerRow = (TableRow) view.findViewById(R.id.taskTimesubtypespinnerRow);
					startDateEditText.setBackgroundResource(android.R.drawable.editbox_background);
					endDateEditText.setBackgroundResource(android.R.drawable.editbox_background);
					startTimeEditText.setBackgroundResource(android.R.drawable.editbox_background);
					endTimeEditText.setBackgroundResource(android.R.drawable.editbox_background);
				// For completed or incomplete tasks both the entry table and the button row are
				// hidden, leaving only the history list.
				if(task != null) 
				{
					String taskStatus = task.getTaskStatus();
					if(taskStatus.equalsIgnoreCase("INC") || taskStatus.equalsIgnoreCase("COM"))
					{
						jobHoursTableLayout.setVisibility(View.GONE);
						jobhoursLinearLayout.setVisibility(View.GONE);
					}
				}
		return view;
	}
	View mProgressFormView;
	ScrollView workHoursScrollView;
	/**
	 * Does nothing when the layout has no progress view. INVISIBLE keeps the view's space in the
	 * layout, so nothing shifts when it hides.
	 */
	public void showProgress(final boolean show){
		if(mProgressFormView != null) {
		if(show) {
			mProgressFormView.setVisibility(View.VISIBLE);
		}
		else {
			mProgressFormView.setVisibility(View.INVISIBLE);
		}
		}
	}
	private void fillPartForm(TaskHours taskHours) {
		// The date fields come from getStartTime and getEndTime, and the end-time field from
		// getEndDTime. All are epoch minutes turned into milliseconds by multiplying by 60000
		// before formatting.
		startDateEditText.setText(getAndroidDateStringFromEpochMinutes(taskHours.getStartTime()));
		endDateEditText.setText(getAndroidDateStringFromEpochMinutes(taskHours.getEndTime()));
		// getEndTime and getStartTime return longs, so the multiplication by 60000 is done in long
		// arithmetic and cannot overflow an int.
		selectedEndDate = new Date(taskHours.getEndTime()*60000);
		selectedStartDate = new Date(taskHours.getStartTime()*60000);
		startTimeEditText.setText(getAndroidTimeStringFromEpochMinutes(taskHours.getStartTime()));
		endTimeEditText.setText(getAndroidTimeStringFromEpochMinutes(taskHours.getEndDTime()));
		// The type name is matched against spinner items with equals. When it is missing or not
		// found, position 0 is selected, which is the placeholder whenever subtypes exist.
		if (taskTimeSubTypeSpinner != null && taskHours.getTypeName() != null) {
			SpinnerAdapter adapter = taskTimeSubTypeSpinner.getAdapter();
			boolean isSelected = false;
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i).equals(taskHours.getTypeName())) {
						isSelected = true;
						break;
					}
				}
			}

			if (isSelected) {
	            //Set the position to the spinner.
				taskTimeSubTypeSpinner.setSelection(((ArrayAdapter)taskTimeSubTypeSpinner.getAdapter()).getPosition(taskHours.getTypeName()));
	        } else {
	        	taskTimeSubTypeSpinner.setSelection(0);
	        }
		} else if (taskTimeSubTypeSpinner != null && taskHours.getTypeName() == null) {
			taskTimeSubTypeSpinner.setSelection(0);
		}
	}

	private void setTimeListeners() {

		// The cursor is hidden so a tap reads as a click that opens a picker instead of starting
		// text entry.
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
				// Both time fields pass startTimeType (1), so each pre-fills from its own text and
				// writes its own pick back.
				setTimeEvents(startTimeType,startTimeEditText,1);
			}
		});
		
		endTimeEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTimeEvents(startTimeType,endTimeEditText,2);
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
				// For a new entry (action null), the end-date picker opens on the chosen start
				// date.
				if(action == null)	
					selectedEndDate = selectedStartDate;
				selectDate(endDateEditText, 2, selectedEndDate);
			}
		});
		
	}

	public void setTimeEvents(final int timeType,
			final EditText startTimeEditText2,final int type) {
		// Refreshed on each open so an empty field starts the picker at the current time.
		mcurrentTime = Calendar.getInstance();
			int hour = 0;
			int minute = 0;
			boolean is24HourFormat = true;
			// Only timeType 1 reads the device's 24-hour setting and the field text. Any other
			// value opens at 00:00 in 24-hour mode, and the callback ignores the pick.
			if (timeType == 1) {
				is24HourFormat = DateFormat.is24HourFormat(getActivity());
				String time = null;
				if (timeType == 1 && startTimeEditText2.getText().length() > 0) 
					time = startTimeEditText2.getText().toString();
				
				if (time != null) {
					int[] timeArraySt = getHourMinute(time);
					if (timeArraySt != null) {
						hour = timeArraySt[0];
						minute = timeArraySt[1];
					}
				} else {
					hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
					minute = mcurrentTime.get(Calendar.MINUTE);
				}
			}
			TimePickerDialog timePickerDialog;

			timePickerDialog = new TimePickerDialog(getActivity(),
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker timePicker,
								int selectedHour, int selectedMinute) {
							
							// The picked hour and minute are put on today's date with seconds and
							// milliseconds zeroed. Only the formatted text is used later, since
							// getDate combines it with the date field's text.
							Calendar calendar = GregorianCalendar
									.getInstance();
				        	calendar.setTime(new Date());
				        	calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
				        	calendar.set(Calendar.MINUTE, selectedMinute);
				        	calendar.set(Calendar.SECOND, 0);
				        	calendar.set(Calendar.MILLISECOND, 0);
				        	
				        	if(timeType == 1)
				        	{
				        		startTime = calendar.getTime();
				        		// Uses the locale time format that getDate and getHourMinute
				        		// parse, so the text reads back the same.
				        		startTimeEditText2.setText(timeFormat.format(startTime));
				        	}
						}
					}, hour, minute,	is24HourFormat);
			timePickerDialog.setTitle(null);
			timePickerDialog.show();
	}

	private int[] getHourMinute(String time) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 1);
		String ampm = DateFormat.format("aa", cal).toString();
		java.text.DateFormat parseFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		Date date = null;
		try {
			// Parses with the same locale time format used to write the fields. HOUR_OF_DAY is
			// read below, so "2:30 PM" gives {14, 30}.
			date = parseFormat.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

		return new int[] { hour, minute };
	}
	
	private Calendar getRoundedMinute() {
	    Calendar time = Calendar.getInstance();
	    int minute = time.get(Calendar.MINUTE);
	    int remainder = minute % 5;
	    time.add(Calendar.MINUTE, (minute == 0) ? -5 : -remainder);
	    return time;
	}

	// -------------calender dialog fragment
		public static class SelectDateFragment extends DialogFragment implements
				DatePickerDialog.OnDateSetListener {
			
			/**
			 * Nested date picker. Type 1 means the start date and type 2 the end date, and
			 * selecteddate is the date the picker opens on. A pick writes straight into the outer
			 * static fields.
			 */
			int type;
			Date selecteddate;
			/**
			 * No-argument constructor for framework re-creation. In that case type is 0 and the
			 * date null, so the picker opens on today and onDateSet matches neither branch.
			 */
			public SelectDateFragment() {
			}
			public SelectDateFragment(int type,Date selecteddate) {
				this.type = type;
				this.selecteddate = selecteddate;
			}
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Use the current date as the default date in the picker
				final Calendar c = Calendar.getInstance();
				// With no date supplied, the picker opens on the current day.
				if(selecteddate!=null)
					c.setTime(selecteddate);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				// Create a new instance of DatePickerDialog and return it
				return new DatePickerDialog(getActivity(),
			            this, year, month, day);
			}

			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are zero-based
				month = month+1;
				// The string is built without zero padding, which is fine for numeric fields in
				// "yyyy-MM-dd" because parsing accepts fewer digits.
				Date selecteddate=null;
				if(day<10)
					day = Integer.parseInt("0"+day);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
				if(type == 1)
				{
					try {
						selecteddate = sdf.parse(year+"-"+month+"-"+day);
						selectedStartDate = selecteddate;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// If parsing fails, the previous selectedStartDate is formatted and shown
					// instead.
					startDateEditText.setText(dateFormat.format(selectedStartDate));
					// For a new entry only the end-date text follows the start; selectedEndDate is
					// updated when the end picker opens, through the listener in setTimeListeners.
					if(action==null)
						{
						endDateEditText.setText(dateFormat.format(selectedStartDate));
						}
					}
				else if(type == 2)
				{
					try {
						selecteddate = sdf.parse(year+"-"+month+"-"+day);
						selectedEndDate = selecteddate;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					endDateEditText.setText(dateFormat.format(selectedEndDate));
				}
			}
			

		}
		/**
		 * Shared mode flag: null is a new entry, and "edit" makes addTaskHours replace a matching
		 * entry and makes setAdapter hide the history.
		 */
		static String action;
		/**
		 * Today's date at midnight, set in prepolulateAdapter by a format and parse round trip.
		 */
		Date now = null;
		/**
		 * Static so the static SelectDateFragment can update them. They give the initial date of
		 * each picker.
		 */
		static Date selectedEndDate;
		static Date selectedStartDate;
		Task task = null;
		public void selectDate(View v, int type,Date date) {
			// SelectDateFragment extends android.app.DialogFragment, so it needs the platform
			// fragment manager and not the support one.
			DialogFragment newFragment = new SelectDateFragment(type, date);
			newFragment.show(getActivity().getFragmentManager(), "DatePicker");
		}
		/**
		 * Locale time format for text written by the time picker callback.
		 */
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		/**
		 * Resets the form for a new entry; with an entry under edit it copies that entry in
		 * instead. empty=true blanks the end time after a save, and false fills it with the
		 * current time.
		 */
		private void prePopulateData(boolean empty) {
			if(taskHours == null)
			{
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
				DelegateTaskAPI taskAPI = DelegateTaskAPI.getInstance();
				// Only the first "onSite" progression is used as the arrival time.
				List<TaskProgression> toList = taskAPI.getTaskProgression(task.getTaskId(), "onSite");
				Calendar calendar = Calendar.getInstance();
				if(toList != null && toList.size() >0)
				{
					Calendar cal = Calendar.getInstance();
					// Same-day test done by comparing medium-format date strings of the arrival
					// and now.
					String taskspud = dateFormat.format(toList.get(0).getOccuredTime());
					String current = dateFormat.format(cal.getTime());
					Task fullTask = taskAPI.getTask(task.getTaskId());
					// Once the task has any hours, the start time is left blank rather than
					// reusing the arrival time.
					if(fullTask.getTaskHours() != null && fullTask.getTaskHours().length > 0)
					{
						startTimeEditText.setText("");
						if(empty)
							endTimeEditText.setText("");
						else
							endTimeEditText.setText(timeFormat.format(calendar.getTime()));
					}
					else if (taskspud.equalsIgnoreCase(current))
					{
						// First entry on the day of arrival: the start time is pre-filled with the
						// recorded on-site time.
						Calendar stale = Calendar.getInstance();
						stale.setTime(toList.get(0).getOccuredTime());
						startTimeEditText.setText(timeFormat.format(stale.getTime()));
						if(empty)
							endTimeEditText.setText("");
						else
						endTimeEditText.setText(timeFormat.format(calendar.getTime()));
					}
					else
					{
						startTimeEditText.setText("");
						if(empty)
							endTimeEditText.setText("");
						else
						endTimeEditText.setText(timeFormat.format(calendar.getTime()));
						
					}
				}
				else
				{
					startTimeEditText.setText("");
					if(empty)
						endTimeEditText.setText("");
					else
					endTimeEditText.setText(timeFormat.format(calendar.getTime()));
				}
				// Both date fields and both shared dates reset to today, so the pickers open on
				// today.
				Date time = calendar.getTime();
				startDateEditText.setText(dateFormat.format(time));
				endDateEditText.setText(dateFormat.format(time));
				selectedEndDate = time;
				selectedStartDate = time;
			}
			else
			{
				fillPartForm(taskHours);
				taskHoursHistoryLayout.setVisibility(View.GONE);
			}
			
		}

		private long getEpochMinutes(String date, String time) throws ParseException {
			Date taskDate = getDate(date, time);
			
			// Integer division truncates to whole minutes; 90,061,000 ms becomes 1501 minutes.
			// Entry start and end times are stored in this unit.
			long useThisOne = taskDate.getTime();
			final long APP_EPOCH_TIME = 60000;
			return useThisOne / APP_EPOCH_TIME;
		}
		
		/**
		 * Creation and update stamps are in epoch seconds, unlike start and end times, which are
		 * in minutes.
		 */
		private long getCurrentTimeInEpochSeconds() {
			Calendar cal = Calendar.getInstance();
			long currentTimeInMilliSec = cal.getTimeInMillis();
			final long APP_EPOCH_TIME = 1000;
			return currentTimeInMilliSec / APP_EPOCH_TIME;
		}

		private String getAndroidDateStringFromEpochMinutes(long time) {
			java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
			java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
			// Epoch minutes times 60000 gives milliseconds; the result is shown in the locale's
			// medium date format.
			Date date = new Date(time*60000);
			return dateFormat.format(date).toString();
		}
		
		private String getAndroidTimeStringFromEpochMinutes(long time) {
			java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
			java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
			// Same conversion as above, formatted as the locale time of day.
			Date date = new Date(time*60000);
			return timeFormat.format(date);
		}
		
		/**
		 * Parses the date text with the medium date format and the time text with the locale time
		 * format, then puts the parsed hour and minute on the date. A ParseException propagates
		 * when either text does not match its format.
		 */
		private Date getDate(String date, String time) throws ParseException {
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
			Date taskDate = dateFormat.parse(date);
			Date timeDate = timeFormat.parse(time);
			Calendar cal = Calendar.getInstance();
			cal.setTime(taskDate);
			cal.set(Calendar.HOUR, timeDate.getHours());
			cal.set(Calendar.MINUTE, timeDate.getMinutes());
			return cal.getTime();
		}

		private void populateTasktypes() {
			// Fetches from the server only when the cached subtypes are stale and a connection
			// exists. The result arrives as a GET_TASK_TIMESUBTYPES broadcast, which fills the
			// spinner and hides the progress view.
			if(TaskSubTypeStaleHelper.isAllServerCallNeeded() && ServiceHelper.isInternetConnectionAvailable()) {
				showProgress(true);
				DelegateTaskAPI.getInstance(RETURN_ACTION).getTaskTimeSubTypes();
			}
			else {
				populateTaskTimeSubTypes();
			}
		}
		
		private void prepolulateAdapter() {
			
			DelegateTaskAPI taskAPI = DelegateTaskAPI.getInstance();
			// The task is re-read from storage so entries saved elsewhere, such as in the edit
			// screen, are picked up.
			Task fullTask11 = taskAPI.getTask(task.getTaskId());
			List<TaskHours> tempworkHoursList = new ArrayList<TaskHours>();
			if(task != null) {
				if(taskHours == null)
				{
					if(fullTask11.getTaskHours() != null && fullTask11.getTaskHours().length > 0){
						try {
							Date today = new Date();
							SimpleDateFormat format = simpleFormat1;
							// Formatting and then parsing with "yyyy-MM-dd" removes the time of
							// day, leaving today's midnight.
							now = format.parse(simpleFormat1.format(today));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						for (TaskHours taskhour : fullTask11.getTaskHours()) {
							// Entries created on a day before today get isLiveServer "y"; the rest
							// are cleared, including those with creation time 0.
							if (taskhour.getCreationTime() > 0 && !DateUtils.isToday(taskhour.getCreationTime()*1000))
						    {
						    	taskhour.setIsLiveServer("y");
						    }	
						    else
						    {
						    	taskhour.setIsLiveServer(null);
						    }
							tempworkHoursList.add(taskhour);
						}
						// The list is cleared and refilled in place so the same object, which
						// adapters and the save path hold, sees the new contents.
						workHoursList.clear();
						workHoursList.addAll(tempworkHoursList);
						// Sorted by TaskHours' natural ordering.
						Collections.sort(workHoursList);
						setAdapter();
						
					}
					else
					{
						setAdapter();
					}
				}
				else
				{
					// In edit mode the list is refreshed but no adapter is set, because the
					// history stays hidden.
					List<TaskHours> fullList = Arrays.asList(fullTask11.getTaskHours());
					workHoursList.clear();
					workHoursList.addAll(fullList);
					Collections.sort(workHoursList);
					
				}
			}
			}
		
		private void addWorkHoursToList() throws ParseException
		{
			// A non-null result is the message to show, and nothing is saved.
			String dateTimeValidation = datesValidation();
			if (dateTimeValidation != null){
				ExceptionUtil.showErrorAlert(getActivity(), dateTimeValidation);
				return;
			}
			Date endDate = getDate(endDateEditText.getText().toString(),endTimeEditText.getText().toString());
			Date now = Calendar.getInstance().getTime();
			// An end after now needs confirmation. OK continues with addTaskHours; Cancel leaves
			// the form as it is.
			if(endDate.after(now))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.WelvavexDialog));
				builder.setMessage(getResources().getText(R.string.taskhours_endtime_alert))
						.setTitle(getResources().getText(R.string.task_alert))
						.setPositiveButton (getResources().getText(R.string.Ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								try {
									addTaskHours();
								} catch (ParseException e) {
									e.printStackTrace();
								}
							
							}
						})
						.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.show();
			}
			else
			{
				addTaskHours();										
			}
		}
		private void addTaskHours() throws ParseException {
			// Used for the optional local start text, in device time, seconds zeroed.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String allow_local_time = prefs.getString("localtimeForTaskHour", null);
			
			TaskHours currentTaskHours = new TaskHours();
			
			// Start and end are stored in epoch minutes from the current field text. The end goes
			// through setEndDTime.
			currentTaskHours.setStartTime(getEpochMinutes(startDateEditText.getText().toString(),startTimeEditText.getText().toString()));
			currentTaskHours.setEndDTime(getEpochMinutes(endDateEditText.getText().toString(),endTimeEditText.getText().toString()));
			if (taskTimeSubTypeSpinner != null) {
				currentTaskHours.setTypeName((String)taskTimeSubTypeSpinner.getSelectedItem());
			}
			else {
				currentTaskHours.setTypeName(null);
			}
			// Edit mode replaces the list entry whose start and end match the entry under edit. It
			// keeps that entry's creation time, or stamps now if it was 0, and sets an update time
			// in seconds.
			if(taskHours != null && action != null && "edit".equals(action))
			{
				currentTaskHours.setUpdateTime(getCurrentTimeInEpochSeconds());
				for(int l = 0; l < workHoursList.size(); l++) {
					TaskHours taskhour = workHoursList.get(l);
					if(taskhour.getStartTime() == taskHours.getStartTime() && taskhour.getEndDTime() == taskHours.getEndDTime()) {
						if(taskhour.getCreationTime() > 0)
							currentTaskHours.setCreationTime(taskhour.getCreationTime());
						else
							currentTaskHours.setCreationTime(getCurrentTimeInEpochSeconds());
						// When "localtimeForTaskHour" is "Y", the start is also kept as local
						// "yyyy-MM-dd HH:mm:ss" text.
						if(allow_local_time!=null && allow_local_time.equalsIgnoreCase("Y"))
						{
							Date dt = new Date(getEpochMinutes(startDateEditText.getText().toString(),startTimeEditText.getText().toString())*60000);
							Calendar calendar = Calendar.getInstance(); 
							calendar.setTime(dt);
							calendar.set(Calendar.SECOND, 0);
							String syncDate = formatter.format(calendar.getTime());
							currentTaskHours.setLocalStartDateTime(syncDate);
						}
						// 0 = not yet synced
						currentTaskHours.setSyncStatus(0);
						workHoursList.set(l, currentTaskHours);
						updateOrAddJobHoursInDatabase();
						break;
					}
				}
			}
			else
			{
			Iterator<TaskHours> workHouritorator = null;
			if (workHoursList != null && workHoursList.size() > 0){
				workHouritorator = workHoursList.iterator();
			}
			        // A new entry with exactly the same start and end minutes as an existing one
			        // is dropped without a message.
			        boolean isAdd = true;
					if(workHouritorator != null)	
					while(workHouritorator.hasNext()){
						TaskHours taskhour = workHouritorator.next();
						if (taskhour.getStartTime() == getEpochMinutes(startDateEditText.getText().toString(),startTimeEditText.getText().toString())
					    		&& taskhour.getEndDTime() == getEpochMinutes(endDateEditText.getText().toString(),endTimeEditText.getText().toString())){
							        isAdd = false;
							        break;
							
						}
					}
					
					if(isAdd)
					{
			// Any exception while stamping is printed and the save still runs, with whatever the
			// entry and list already hold.
			try {
						currentTaskHours.setCreationTime(getCurrentTimeInEpochSeconds());
						if(allow_local_time!=null && allow_local_time.equalsIgnoreCase("Y"))
						{
							Date dt = new Date(getEpochMinutes(startDateEditText.getText().toString(),startTimeEditText.getText().toString())*60000);
							Calendar calendar = Calendar.getInstance(); 
							calendar.setTime(dt);
							calendar.set(Calendar.SECOND, 0);
							String syncDate = formatter.format(calendar.getTime());
							currentTaskHours.setLocalStartDateTime(syncDate);
						}
						currentTaskHours.setSyncStatus(0);
						workHoursList.add(currentTaskHours);
			} catch (Exception e) {
							e.printStackTrace();
					}
						updateOrAddJobHoursInDatabase();
					}
			}
			// After a save the list is reloaded, the end time blanked, and the spinner put back on
			// the default type or the placeholder.
			prepolulateAdapter();
			prePopulateData(true);
			if (taskTimeSubTypeSpinner != null) { 
				if(defaultTaskType != null)
	    		taskTimeSubTypeSpinner.setSelection(taskTimesubtypes.indexOf(defaultTaskType));
				else
					taskTimeSubTypeSpinner.setSelection(0);
	    	}
			}
			
		// save to database
		private void updateOrAddJobHoursInDatabase() {
			// Copies the list into the task's array and sets
			// TaskCloseActivity.isTaskHoursConfirmed. It stores the task locally, then sends it
			// when online or marks it unsynced (0) when offline.
			int length = workHoursList.size();
			TaskHours[] taskArray = new TaskHours[length];
			taskArray = workHoursList.toArray(taskArray);
			task.setTaskHours(taskArray);
			TaskCloseActivity.isTaskHoursConfirmed = true;
			editIndex = -1;
			DelegateTaskAPI taskAPI = DelegateTaskAPI.getInstance();
			taskAPI.updateTask(task);
			String emptyFlag = "false";
			// "true" tells the minimum-details update that the task now has no hours.
			if(workHoursList.size() <=0)
				emptyFlag = "true";
			if(ServiceHelper.isInternetConnectionAvailable()) {
				showProgress(true);
				// The result comes back as an UPDATE_TASK_MINIMUMDETAILS broadcast, which sets the
				// sync status and hides the progress view.
				DelegateTaskAPI.getInstance(RETURN_ACTION).updateTaskMinimumDetails(task,emptyFlag);
			}
			else
				updateTaskWithSyncStatus(task, 0, null);
		}

		private String datesValidation() throws ParseException {

			// Each check assigns error, so a later failing check replaces an earlier message. With
			// the placeholder type chosen and an empty start time, the start-time message is
			// returned.
			String error = null;
			if(taskTimeSubTypeSpinner != null && taskTimeSubTypeSpinner.getSelectedItem() != null && taskTimeSubTypeSpinner.getSelectedItem().toString().contains("--")) {
				error = getString(R.string.please_select_type);
			}
				// An empty start or end time stops here, before any parsing.
				if (startTimeEditText.getText().length() <= 0) {
					error = getString(R.string.starttime_not_empty);
				} else if (endTimeEditText.getText().length() <= 0) {
					error = getString(R.string.endtime_not_empty);
				} else {
					Date datestart = getDate(startDateEditText.getText().toString(),startTimeEditText.getText().toString());
					Date dateend = getDate(endDateEditText.getText().toString(),endTimeEditText.getText().toString());
					long startDateTimeInEpochMinutes = getEpochMinutes(startDateEditText.getText().toString(),startTimeEditText.getText().toString());
					long endDateTimeInEpochMinutes = getEpochMinutes(endDateEditText.getText().toString(),endTimeEditText.getText().toString());
					
					Calendar today = Calendar.getInstance();
					// Order checks: the start must not be after the end, must not be in the
					// future, and must not equal the end.
					if (datestart != null && dateend != null && datestart.after(dateend))
					{
						error = getString(R.string.startdategeenddate);
					} 
					System.out.println("starttime and endtime as follows ====>>>>>> "+datestart+" "+dateend);
					if (datestart.compareTo(today.getTime()) > 0)
					{
						error = getString(R.string.startdate_notfuture);
					}
					if (datestart != null && dateend != null && datestart.equals(dateend))
					{
						error = getString(R.string.startdategeenddatenotsame);
					} 
					
					// Overlap test in epoch minutes against every other entry. Against an existing
					// 600–660, a start of 630 hits the first branch, 570–690 the second, and
					// 570–640 the fourth. 660–720 and 540–600 touch only at an edge and pass. The
					// third branch matches only when the new end equals the existing end.
					for(int k=0;  k < workHoursList.size() ; k++) {
					TaskHours currentTaskHour = workHoursList.get(k);
						if (editIndex == -1 || editIndex != k) {
							if (startDateTimeInEpochMinutes >= currentTaskHour.getStartTime()
								&& startDateTimeInEpochMinutes < currentTaskHour.getEndDTime()) {

						error = getString(R.string.taskHours_available_inthis_period);
						break;
			       	} else if (startDateTimeInEpochMinutes <= currentTaskHour
						.getStartTime()
						&& endDateTimeInEpochMinutes >= currentTaskHour
								.getEndDTime()) {
					error = getString(R.string.taskHours_available_inthis_period);
					break;
				} else if (endDateTimeInEpochMinutes >= currentTaskHour
						.getEndDTime()
						&& endDateTimeInEpochMinutes <= currentTaskHour
								.getEndDTime()) 
					{
					error = getString(R.string.taskHours_available_inthis_period);
					break;
				} else if (endDateTimeInEpochMinutes > currentTaskHour
						.getStartTime()
						&& endDateTimeInEpochMinutes <= currentTaskHour
								.getEndDTime()) {
					error = getString(R.string.taskHours_available_inthis_period);
					break;
				}
			}
			}
				// Single-day rule: the end may reach but not pass midnight after the start's day.
				// A 22:00 start may end at 00:00 the next day; 00:01 is rejected.
				if(allow_multiday_taskhours == null || (allow_multiday_taskhours != null && allow_multiday_taskhours.equalsIgnoreCase("N")))
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(datestart);
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					Date nextdate = calendar.getTime();
					if(dateend.getTime() > nextdate.getTime())
						error = getString(R.string.multiday_time_not_allowed);
				}
			}
				
			return error;
		}

		private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.printLog(this, "CloneTaskActivity - intent.getExtras() - "+intent.getExtras());
				// Every broadcast on RETURN_ACTION carries METHOD_EXTRA naming the background call
				// that finished.
				int requestMethod = intent.getExtras().getInt("METHOD_EXTRA");
				String isUpdated = (String)intent.getExtras().get("EXCEPTION_RESULT_EXTRA");
				if(isUpdated != null && isUpdated.contains("TRMB_JOBMGT_00207") && workHoursList != null)
				{
					StringBuffer buff = new StringBuffer();
					for (TaskHours currentTaskHours: workHoursList) 
					{
						int syncStatus = currentTaskHours.getSyncStatus();
						if (syncStatus == 0)
						{
						buff.append(getAndroidDateStringFromEpochMinutes(currentTaskHours.getStartTime())+" "+getAndroidTimeStringFromEpochMinutes(currentTaskHours.getStartTime())+"  -  "+getAndroidDateStringFromEpochMinutes(currentTaskHours.getEndTime())+" "+getAndroidTimeStringFromEpochMinutes(currentTaskHours.getEndTime())+"  "+(currentTaskHours.getTypeName() != null ? currentTaskHours.getTypeName(): "")+"\n");
						}
					}
				}
				// 15: result of the task minimum details update
				if(requestMethod == DelegateTaskAPI.BackgroundMethods.UPDATE_TASK_MINIMUMDETAILS) {
					// Boolean.valueOf is true only for "true", ignoring case. Success marks the
					// hours synced (1) and reloads the list from the stored task. Any other
					// non-null text marks them unsynced (0) and keeps the text as the error
					// message.
					String isTaskUpdated = (String)intent.getExtras().get("UPDATE_TASK_MINIMUMDETAILS_RESULT");
					if(isTaskUpdated != null) {
						boolean result = Boolean.valueOf(isTaskUpdated).booleanValue();
						if(result){
							DelegateTaskAPI taskAPI = DelegateTaskAPI.getInstance();
							updateTaskWithSyncStatus(task, 1, null);
							Task resultTask = taskAPI.getTask(task.getTaskId());
							
							List<TaskHours> fullList = Arrays.asList(resultTask.getTaskHours());
							workHoursList.clear();
							workHoursList.addAll(fullList);
						}
						else {
							updateTaskWithSyncStatus(task, 0, isTaskUpdated);
						}
					}
				}
				// 10: task time subtypes fetched from the server
				else if(requestMethod == DelegateTaskAPI.BackgroundMethods.GET_TASK_TIMESUBTYPES)
				{
					// A non-null list is cached as JSON in the separate obscured "taskTimeSubType"
					// preferences, where populateTaskTimeSubTypes reads it. The spinner is rebuilt
					// from the cache either way and the staleness clock reset.
					taskTimeSubTypeList = (ArrayList<TaskTimeSubType>)intent.getExtras().get("TASK_TIMESUBTYPE_LIST");
					if(taskTimeSubTypeList != null)
					{
						SharedPreferences timePrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), 
								ApplicationContextProvider.getContext().getSharedPreferences("taskTimeSubType", 
										Context.MODE_PRIVATE));
						SharedPreferences.Editor timeeditor = timePrefs.edit();
						Gson gson = new GsonBuilder().create();
						String json = gson.toJson(taskTimeSubTypeList);
						timeeditor.putString("taskTimeSubTypeStringList", json);
						timeeditor.commit();
					}
					populateTaskTimeSubTypes();
					TaskSubTypeStaleHelper.setAllServerCallTime();
				}
			}
			
		};

	    private void instantiateTaskTimeSubTypeSpinners() {
	    	taskTimeSubTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Colors the text of the shown spinner view white on each selection.
					if(parent.getChildAt(0) != null)
						((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
					taskTimeSubTypeSpinner.setSelection(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}});
	    }
	    /**
	     * Rebuilds the history list from workHoursList, or hides it in edit mode.
	     */
	    private void setAdapter()
	    {
	    		if(workHoursList != null)
	    		{
	    			if(taskHours != null && action != null && "edit".equals(action))
	    			{
	    				taskHoursHistoryLayout.setVisibility(View.GONE);
	    				return;
	    			}
	    			Log.printLog(this, "TaskCloseWorkHoursActivity  workHoursList - "+workHoursList.toString());
	    			if(workHoursList.size() > 0)
	    			{
	    				workHoursListView.setVisibility(View.VISIBLE);
	    				noTaskHoursText.setVisibility(View.GONE);
	    			// A new adapter is built over the same list on each call, receiving the task
	    			// and the night-shift flag.
	    			WorkHoursAddArrayAdapter arrayAdapter = new WorkHoursAddArrayAdapter(getActivity(), workHoursList,task,false, isNightShiftEmp);
	    			workHoursAddArrayAdapter = arrayAdapter;
					workHoursListView.setAdapter(workHoursAddArrayAdapter);
					ListViewScrollHelper.getListViewSize(workHoursListView);
						workHoursAddArrayAdapter.notifyDataSetChanged();
	    			}
	    			else
	    			{
	    				Log.printLog(this, "TaskCloseWorkHoursActivity  workHoursList - "+workHoursList.toString());
	    				// With no entries the adapter is detached and the "no task hours" text
	    				// shown.
	    				workHoursList.clear();
	    				workHoursListView.setAdapter(null);
	    				workHoursListView.setVisibility(View.GONE);
	    				noTaskHoursText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    }

		/**
		 * Loads the cached subtype JSON into the spinner. When nothing is cached the spinner row
		 * is hidden.
		 */
		public void populateTaskTimeSubTypes() {
			showProgress(true);
			try{
				SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), 
						ApplicationContextProvider.getContext().getSharedPreferences("taskTimeSubType", 
								Context.MODE_PRIVATE));
				String json = prefs.getString("taskTimeSubTypeStringList", null);
				if(json!=null)
				{
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
					// The TypeToken comes from Guava, and its Type is passed to Gson so the JSON
					// array becomes a list of TaskTimeSubType.
					taskTimeSubTypeList = gson.fromJson(json, new TypeToken<ArrayList<TaskTimeSubType>>() {}.getType());
				
					taskTimesubtypes = new ArrayList<String>();
					if (taskTimeSubTypeList != null && taskTimeSubTypeList.size() > 0) {
						// The placeholder comes first, so index 0 means no type chosen.
						// datesValidation rejects any selected item whose text contains "--".
						taskTimesubtypes.add(getString(R.string.select_type));
					}
					for (TaskTimeSubType timeSubType : taskTimeSubTypeList) {
						taskTimesubtypes.add(timeSubType.getName());
						// If several subtypes are flagged "Y", the last one becomes the default.
						if(timeSubType.getIsDefault().equalsIgnoreCase("Y"))
							defaultTaskType = timeSubType.getName();
					}
					if (taskTimesubtypes != null && taskTimesubtypes.size() > 0) {
						taskTimesubtypespinnerRow.setVisibility(View.VISIBLE);
						final ArrayAdapter<String> timeaAdapter = new ArrayAdapter<String>(
								getActivity(), android.R.layout.simple_spinner_item,
								taskTimesubtypes);
						timeaAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						taskTimeSubTypeSpinner.setAdapter(timeaAdapter);
						if(defaultTaskType != null)
							taskTimeSubTypeSpinner.setSelection(taskTimesubtypes.
									indexOf(defaultTaskType));
						else
							taskTimeSubTypeSpinner.setSelection(0);
					}
			} else {
				taskTimesubtypespinnerRow.setVisibility(View.GONE);
			}
			}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			showProgress(false);
		}
		/**
		 * Reads the stored copy of the task and sets its hours sync status and error message. If
		 * MetaInfo is missing, a new one is created with only the status. It then stamps the sync
		 * time in UTC as "yyyy-MM-dd HH:mm:ss" and saves. Status 1 follows a successful upload, 0
		 * an offline save or a failed update.
		 */
		private void updateTaskWithSyncStatus(Task task, int status, String errorMessage) {
			DelegateTaskAPI taskAPI = DelegateTaskAPI.getInstance();
			Task updatedTask = taskAPI.getTask(task.getTaskId());
			if(updatedTask.getMetaInfo() != null)
			{
				updatedTask.getMetaInfo().setTaskHoursSyncStatus(status);
				updatedTask.getMetaInfo().setTaskHoursSyncErrorMessage(errorMessage);
			}
			else {
				MetaInfo metaInfo = new MetaInfo();
				metaInfo.setTaskHoursSyncStatus(status);
				updatedTask.setMetaInfo(metaInfo);
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			updatedTask.getMetaInfo().setTaskHourSyncDate(dateFormat.format(new Date()));
			taskAPI.updateTask(updatedTask);
			showProgress(false);
		}
}
