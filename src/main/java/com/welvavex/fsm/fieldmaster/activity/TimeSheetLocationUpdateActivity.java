/*
 * A screen for recording or editing one timesheet event with a location and notes; type 1011 also
 * gets a pickable start time. When launched with "edit", onCreate fills the fields from the passed
 * TimeSheet. Otherwise onResume lists today's events of the same type and requests the current
 * address. Address lookup is asynchronous: getLocation asks DelegateTimeSheetAPI for an update
 * tagged with RETURN_ACTION, and the receiver registered in onStart writes the reply into the
 * location field. onSave validates the fields, then sends a new TimeSheet built from them and the
 * passed event's identity values.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.TimeSheetLocationUpdateArrayAdapter;
import com.welvavex.fsm.fieldmaster.asynchtask.TimesheetLocationUpdateAsyncTask;
import com.welvavex.fsm.fieldmaster.common.ListViewScrollHelper;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class TimeSheetLocationUpdateActivity extends AppCompatActivity {
	
	/**
	 * The same action is given to DelegateTimeSheetAPI.getInstance and to mFilter, so location
	 * replies come back to mBroadcastReceiver.
	 */
	private static final String RETURN_ACTION = "com.welvavex.locationUpdate.ActionResult";	
	private static final String LOCATION_IS_NOT_AVAILABLE = "Location is not available";
	/**
	 * Matched in onActivityResult to pick up the address chosen in AddressSearchActivity.
	 */
	private static final int REQUEST_CODE_ADDRESS = 0;
	private FirebaseAnalytics mFirebaseAnalytics;
	View mProgressLocationUpdate;
	TimesheetLocationUpdateAsyncTask timesheetLocationUpdateAsyncTask;
	Toolbar toolBar;
	GPSTracker gpsTracker = null;
	TimeSheet ts = null;
	String action = null;
	TextView locationUpdate;
	EditText locationUpdateText;
	EditText locationUpdateNotesText;
	LinearLayout historyLayout;
	/**
	 * The event definition id of the passed timesheet; it stays 0 when no "timesheet" extra
	 * arrives, and the history query then asks for type 0.
	 */
	int typeInt = 0;
	long eventId = 0;
	/**
	 * Never changed, so setTimeEvents always takes its type 1 branch, which prefills the picker
	 * and writes startTime.
	 */
	int startTimeType = 1;
	TextView timetextview;
	EditText timeEditText;
	TextView historyTitle;
	/**
	 * Set to now by getDefaultCurrentTime during onCreate, replaced by the event's start in edit
	 * mode or by the time picker; onSave stores it as the event start.
	 */
	Date startTime;
	ListView timeSheetLocationUpdateView = null;
	String notesText = null;
	String locationText = null;
	HashMap<Integer, String> locationMap = null;
	List<TimeSheet> timeSheetEventList = null;
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	Calendar mcurrentTime = Calendar.getInstance();

	TimeSheetLocationUpdateArrayAdapter timeSheetLocationUpdateArrayAdapter = null;

	/**
	 * A locale-dependent time format used both to show startTime and, in getHourMinute, to parse
	 * that text back, so timeEditText must only hold text in this format.
	 */
	java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_sheet_locationupdate);
		toolBar = findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		gpsTracker = GPSTracker.getInstance();
		locationUpdate = findViewById(R.id.locationUpdate);
		locationUpdateText = findViewById(R.id.locationUpdateText);
		locationUpdateNotesText = findViewById(R.id.locationUpdateNotesText);
		mProgressLocationUpdate = findViewById(R.id.locationUpdate_status);
		timeSheetLocationUpdateView = findViewById(R.id.timesheet_locationUpdate_list);
		historyLayout = findViewById(R.id.locationUpdate_historyLayout);
		timetextview = findViewById(R.id.breakdowntime);
		timeEditText = findViewById(R.id.breakdowntimeedittext);
		historyTitle = findViewById(R.id.locationUpdate_historyLayout_title);
		locationUpdateNotesText.setBackgroundResource(android.R.drawable.editbox_background);
		locationUpdateText.setBackgroundResource(android.R.drawable.editbox_background);
		timeEditText.setBackgroundResource(android.R.drawable.editbox_background);

		Bundle extras = getIntent().getExtras();
		// Keyboard input is disabled so the field only reacts through the listeners below, which
		// open a time picker.
		timeEditText.setFocusable(false);
		timeEditText.setClickable(true);
		timeEditText.setCursorVisible(false);
		timeEditText.setInputType(InputType.TYPE_NULL);
		// Besides filling the text, this sets startTime to now, so a new entry saved without
		// picking a time uses the moment the screen opened.
		timeEditText.setText(getDefaultCurrentTime());
		if (extras != null) {
			ts = extras.getParcelable("timesheet");
			action = (String) extras.get("action");
			if (ts != null) {
				typeInt = ts.getEventDefinitionId();
				eventId = ts.getEventId();
				// The title comes from a string resource named "TS_" plus the type, e.g. type 2011
				// looks up "TS_2011".
				String title = TimeSheetLocationUpdateActivity.this.getString(getResources().getIdentifier(
						"TS_" + typeInt, "string", TimeSheetLocationUpdateActivity.this.getPackageName()));

				if ("edit".equals(action)) {

					if (typeInt == 1011){
						title = getString(R.string.update_breakdown);
					}
					mProgressLocationUpdate.setVisibility(View.INVISIBLE);
					historyLayout.setVisibility(View.INVISIBLE);
					// Keeping the original start means saving without touching the picker leaves
					// the event time unchanged.
					startTime = ts.getEventOccuredStartDt();
					timeEditText.setText(timeFormat.format(startTime));

					// Attribute 3001 holds the notes and 3008 the location, the same keys onSave
					// writes back.
					locationUpdateNotesText.setText(ts
							.getStartAttribute(3001));
					locationUpdateText.setText(ts
							.getStartAttribute(3008));

				}
				// Type 2011 hides the time row, so its startTime stays at the value from
				// getDefaultCurrentTime.
				if (typeInt == 2011){
					timetextview.setVisibility(View.GONE);
					timeEditText.setVisibility(View.GONE);
				}
				else
				{
					timetextview.setVisibility(View.VISIBLE);
					timeEditText.setVisibility(View.VISIBLE);
				}

				if (typeInt == 1011){
					historyTitle.setText(getString(R.string.breakdown_history));
					locationUpdate.setText(getString(R.string.breakdown_location));
				}
				else
				{
					historyTitle.setText(title + " " + getString(R.string.history));
				}

				this.setTitle(title);
			}

		}
		// Only type 1011 opens the picker; for other types the time field is display-only.
		if (typeInt == 1011){
			timeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						setTimeEvents(startTimeType);
					}
				}
			});

			timeEditText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setTimeEvents(startTimeType);
				}
			});
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the history list is requeried, e.g. after an
		// entry was edited.
		setDataToAdaptor();
		GPSTracker.getInstance().startTracking();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so replies that arrive while the screen is
		// stopped are not delivered; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		this.registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		GPSTracker.getInstance().startTracking();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	private void setDataToAdaptor() {
		// Edit mode shows no history and fetches no location, so the stored location loaded in
		// onCreate is kept.
		if ("edit".equals(action)) {
			return;
		}
		// The query starts at midnight of the current day; milliseconds are left as they were.
		Calendar dateStart = Calendar.getInstance();
		dateStart.set(Calendar.HOUR_OF_DAY, 0);
		dateStart.set(Calendar.MINUTE, 0);
		dateStart.set(Calendar.SECOND, 0);
		timeSheetEventList = DelegateTimeSheetAPI.getInstance().
				getTimeSheetDetailsByDate(new int[]{typeInt}, dateStart.getTime(), null, 0);

		timeSheetLocationUpdateArrayAdapter = new TimeSheetLocationUpdateArrayAdapter(
				TimeSheetLocationUpdateActivity.this, timeSheetEventList);
		timeSheetLocationUpdateView.setAdapter(timeSheetLocationUpdateArrayAdapter);
		ListViewScrollHelper.getListViewSize(timeSheetLocationUpdateView);
		timeSheetLocationUpdateArrayAdapter.notifyDataSetChanged();
		timeSheetLocationUpdateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tapped row reopens this activity in edit mode for that event.
				TimeSheet ts = timeSheetEventList.get(position);
				Intent intent = new Intent(TimeSheetLocationUpdateActivity.this,
						TimeSheetLocationUpdateActivity.class);

				ts.getStartAttributes();

				intent.putExtra("timesheet", ts);
				intent.putExtra("action", "edit");
				startActivity(intent);
			}
		});
		
		// Fetch the current location only when no address has to be picked manually
		if (!locationUpdateText.isClickable()) {
			getLocation();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle firebaseBundle = new Bundle();
		switch (item.getItemId()) {
		// Both items log a different analytics category but run the same onSave; only
		// action_timesheet_sent is added in onCreateOptionsMenu.
		case R.id.action_timesheet_sent:
			firebaseBundle.putString("category", "Timesheet Location Update/Breakdown");
			firebaseBundle.putString("action", "Button Pressed");
			firebaseBundle.putString("label", "Save");
			mFirebaseAnalytics.logEvent("button_pressed",firebaseBundle);
			onSave();
			return true;
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_timesheet_update:
			firebaseBundle.putString("category", "Timesheet Location Update change/Breakdown Update");
			firebaseBundle.putString("action", "Button Pressed");
			firebaseBundle.putString("label", "Save");
			mFirebaseAnalytics.logEvent("button_pressed",firebaseBundle);
			onSave();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getLocation(){
		// The spinner is hidden again by mBroadcastReceiver when a reply arrives.
		showProgress(true);
		double lat = gpsTracker.getLatitude();
		double lng = gpsTracker.getLongitude();
		// A coordinate of exactly 0.0 is treated as no fix, and no request is sent.
		if (lat != 0.0 && lng != 0.0) {
			try {
				DelegateTimeSheetAPI.getInstance(RETURN_ACTION).getLocationUpdate(
						lat, lng, false);
			} catch (Exception e) {
			}
		} 	
	}
	
	public void showProgress(boolean show) {
		if (mProgressLocationUpdate != null) {
			if (show) {
				mProgressLocationUpdate.setVisibility(View.VISIBLE);
			} else {
				mProgressLocationUpdate.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void loadData(String location) {
		// A null or empty address is replaced by the location_not_available text, which is not
		// empty, so frontValidations accepts it afterwards.
		if (location != null && location.length() > 0) {
			locationUpdateText.setText(location);
		} else {
			locationUpdateText.setText(R.string.location_not_available);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the save item is added, and it is always shown in the action bar.
		menu.add(0, R.id.action_timesheet_sent, 0, getString(R.string.save)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * Method to save the TimeSheet details. Does UI validation and saves the
	 * updated details.
	 *
	 */
	private void onSave() {
		// Null means valid; any other value is shown in an alert and nothing is saved.
		String message = frontValidations();
		if (message != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.WelvavexDialog));
			builder.setMessage(message)
					.setTitle(getString(R.string.alert));
			builder.setPositiveButton(getString(R.string.Ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			return;
		}
		// A fresh TimeSheet is sent rather than ts itself, so only the fields set below reach the
		// update, and the attributes become just the 3008 and 3001 entries.
		TimeSheet updatedTimeSheet = new TimeSheet();

		locationText = locationUpdateText.getText().toString();
		notesText = locationUpdateNotesText.getText().toString();
		locationMap = new HashMap<Integer, String>();
		locationMap.put(3008, locationText);
		locationMap.put(3001, notesText);

		updatedTimeSheet.setStartAttributes(locationMap);

		updatedTimeSheet.setEventOccuredStartDt(startTime);
		updatedTimeSheet.setEventDefinitionId(typeInt);
		// Identity values come from the passed timesheet so the update addresses the same stored
		// event.
		updatedTimeSheet.setEventId(ts.getEventId());
		updatedTimeSheet.setEventUUID(ts.getEventUUID());
		updatedTimeSheet.setPersonId(ts.getPersonId());
		updatedTimeSheet.setSensorId(ts.getSensorId());
		updatedTimeSheet.setTenantId(ts.getTenantId());
		DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(updatedTimeSheet);
		// The screen closes right after the update is handed over.
		finish();
	}

	public String getDefaultCurrentTime(){
		Calendar cal = GregorianCalendar.getInstance();
		startTime = cal.getTime();
		return timeFormat.format(startTime);
	}
	
	private String frontValidations(){
		String ret = null;
		if (locationUpdateText.getText().length()==0){
			ret = this.getString(R.string.location_notfetched);
		}
		// The later check overwrites ret, so when both checks fail only the future-time message is
		// shown; e.g. picking 10:30 at 10:15 today is rejected for type 1011.
		if (typeInt ==1011 && startTime.after(Calendar.getInstance().getTime()))
		{
			ret = this.getString(R.string.future_time_not_allowed);

		}
		return ret;
	}


	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other background methods broadcasting on the same action are ignored here.
			if (intent.getExtras().getInt("METHOD_EXTRA") == DelegateTimeSheetAPI.BackgroundMethods.GET_LOCATION_UPDATE) {
				String locationXml = intent.getExtras().getString("LOCATION_UPDATE_RETURNPARAM");
				new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
						PreferenceManager.
								getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
				Log.printLog(this, "locationXml = " + locationXml);
				showProgress(false);
				// A null reply leaves the field as it was, while an empty one shows the
				// not-available text through loadData.
				if (locationXml != null) {
					loadData(locationXml);
				}
			}
		}
	};

	public void setTimeEvents(final int type) {
		int hours = 0, minutes = 0;
		boolean is24Hours = true;

		// Refreshed on each call so the fallback below uses the current clock.
		mcurrentTime = Calendar.getInstance();

		if (type == 1) {
			is24Hours = DateFormat.is24HourFormat(TimeSheetLocationUpdateActivity.this);

			String existingTimeString = null;

			// The shown time is parsed back into hour and minute to prefill the picker; with empty
			// text the current hour and minute are used.
			if (type == 1 && timeEditText.getText().length() > 0) {
				existingTimeString = timeEditText.getText().toString();
			}


			if (existingTimeString != null) {
				int[] hourMinute = getHourMinute(existingTimeString);
				if (hourMinute != null) {
					minutes = hourMinute[1];
					hours = hourMinute[0];
				}
			} else {
				hours = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				minutes = mcurrentTime.get(Calendar.MINUTE);
			}
		}

		TimePickerDialog mTimePicker;
		mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
				// This local startTime shadows the field; it is today's date with the chosen hour
				// and minute and seconds and milliseconds set to zero.
				Calendar startTime = GregorianCalendar.getInstance();
				startTime.setTime(new Date());
				startTime.set(Calendar.HOUR_OF_DAY, selectedHour);
				startTime.set(Calendar.MINUTE, selectedMinute);
				startTime.set(Calendar.SECOND, 0);
				startTime.set(Calendar.MILLISECOND, 0);
				if (type == 1) {
					TimeSheetLocationUpdateActivity.this.startTime = startTime.getTime();
					timeEditText.setText(timeFormat.format(TimeSheetLocationUpdateActivity.this.startTime));
				}
				Calendar cal = Calendar.getInstance();
				// Positive for past times: picking 9:50 at 10:00 gives 600000 ms, above 300000, so
				// the address must be searched; a future pick gives a negative diff and the
				// current location is fetched.
				long diff = cal.getTimeInMillis() - startTime.getTimeInMillis();
				// More than five minutes in the past: the address has to be picked manually
				if (diff > 5*60*1000) {
					locationUpdateText.setText("");
					// Being clickable is what setDataToAdaptor checks to skip the automatic
					// location fetch on later resumes.
					locationUpdateText.setClickable(true);
					locationUpdateText.setHint(R.string.tapaddress);
					locationUpdateText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(TimeSheetLocationUpdateActivity.this, AddressSearchActivity.class);
							startActivityForResult(intent, REQUEST_CODE_ADDRESS);
						}
					});

				}
				else {
					locationUpdateText.setClickable(false);
					locationUpdateText.setOnClickListener(null);
					locationUpdateText.setHint("");
					getLocation();
				}


			}
		}, hours, minutes, is24Hours);
		mTimePicker.setTitle(null);
		mTimePicker.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only confirmed searches are used; a missing or empty "selectedAddress" shows the
		// not-available text.
		if (requestCode == REQUEST_CODE_ADDRESS && resultCode == RESULT_OK) {
			loadData(data.getStringExtra("selectedAddress"));
		}
	}

	private int[] getHourMinute(String timeString) {

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 1);
		DateFormat.format("aa", cal);
		// Built the same way as the field's display format so text it produced parses back, e.g.
		// "2:05 PM" gives hours 14 and minutes 5; only hour and minute of the parsed date are
		// read.
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		Date date = null;

		try {
			date = timeFormat.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		return new int []{hours,minutes};
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tracking is started in onStart and onResume and only scheduled to stop here.
		GPSTracker.getInstance().scheduleStopGPSTracking();
	}
}
