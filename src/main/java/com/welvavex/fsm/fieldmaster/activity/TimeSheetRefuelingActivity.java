/*
 * Records or edits one refueling time-sheet event: fuel type, price per unit, units filled, amount
 * paid, notes and a time of day. onCreate binds the views and reads the "timesheet" and "action"
 * extras. In edit mode it prefills the fields from the event's start attributes. It also attaches
 * the time-picker and text-change listeners, which keep the amount paid equal to price times
 * units. onResume reloads today's events of the same definition into a history list and starts GPS
 * tracking, and onPause schedules tracking to stop. The menu's save calls onSave, which validates
 * the input and hands a new TimeSheet built from the incoming event's identifiers to
 * DelegateTimeSheetAPI.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.TimeSheetRefuelArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.ListViewScrollHelper;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class TimeSheetRefuelingActivity extends AppCompatActivity {
	EditText amountPaidEditText;
	EditText priceUnitEditText;
	EditText visitingTimeEditText;
	EditText unitFilledEditText;
	EditText notesEditText;
	/**
	 * Time of the event. It is set to now by getDefaultCurrentTime, replaced by the stored time in
	 * edit mode, or set by the picker, and it is both validated and saved.
	 */
	Date startTime;
	Spinner fuelSpinner;
	TextWatcher textWatcher = null;
	GPSTracker gpsTracker = null;
	TextView visitingTimeText;
	TextView fuelunit;
	/**
	 * Event passed in the "timesheet" extra. onSave copies its identifiers, so saving needs it to
	 * be non-null.
	 */
	TimeSheet ts = null;
	/**
	 * Value "edit" switches onCreate to prefilling and hides the history, and it also stops
	 * setDataToAdaptor from loading the list.
	 */
	String action = null;
	/**
	 * Event definition id taken from ts. It names the title resource, filters the history query
	 * and is written to the saved event.
	 */
	int typeInt = 0;
	long eventId = 0;
	ListView timeSheetFuelUpdateView = null;
	String notesText = null;
	String locationText = null;
	/**
	 * Attribute map built in onSave, keyed by the same numeric ids that the edit prefill reads
	 * back.
	 */
	HashMap<Integer,String> locationMap = null;
    List<TimeSheet> timeSheetEventList = null;
    LinearLayout historyLayout = null;
    TextView historyTitle = null;
	Toolbar toolBar;
	private FirebaseAnalytics mFirebaseAnalytics;
	TimeSheetRefuelArrayAdapter timeSheetRefuelArrayAdapter = null;
	/**
	 * Passed to setTimeEvents. Only the value 1 seeds the picker from the field and writes the
	 * chosen time back.
	 */
	int startTimeType = 1;
	Calendar mcurrentTime = Calendar.getInstance();
	/**
	 * Locale time format used both to show startTime and, through getHourMinute, to read it back
	 * for the picker.
	 */
	java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
	TextView currencySymbol1, currencySymbol2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_sheet_refueling);
		toolBar= findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(TimeSheetRefuelingActivity.this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);

		gpsTracker = GPSTracker.getInstance();


		visitingTimeEditText = (EditText) findViewById(R.id.fuelvisingtimeedittext);
		priceUnitEditText = (EditText) findViewById(R.id.fueltypepriceunitedittext);
		unitFilledEditText = (EditText) findViewById(R.id.fuelunitesfillededittext);
		amountPaidEditText = (EditText) findViewById(R.id.fuelamountpaidedittext);
		notesEditText = (EditText) findViewById(R.id.fuelnotesedittext);
		timeSheetFuelUpdateView = (ListView) findViewById(R.id.timesheet_event_refueling_list);
		historyLayout = (LinearLayout) findViewById(R.id.event_title_layout);
		historyTitle = (TextView) findViewById(R.id.event_list_title);
		currencySymbol1 = (TextView) findViewById(R.id.currencysymbol1);
		currencySymbol2 = (TextView) findViewById(R.id.currencysymbol2);
		fuelunit = (TextView) findViewById(R.id.fuelunit);
		fuelSpinner = (Spinner) findViewById(R.id.fuelspinner);

		// Not focusable, no input type and a hidden cursor make the field read-only for typing, so
		// a click, which opens the picker, is the way to change it.
		visitingTimeEditText.setFocusable(false);

		visitingTimeEditText.setBackgroundResource(android.R.drawable.editbox_background);
		priceUnitEditText.setBackgroundResource(android.R.drawable.editbox_background);
		unitFilledEditText.setBackgroundResource(android.R.drawable.editbox_background);
		amountPaidEditText.setBackgroundResource(android.R.drawable.editbox_background);
		notesEditText.setBackgroundResource(android.R.drawable.editbox_background);

		visitingTimeEditText.setClickable(true);
		visitingTimeEditText.setCursorVisible(false);
		visitingTimeEditText.setText(getDefaultCurrentTime());

		// The symbol comes from the currency of the configured locale. Currency.getInstance throws
		// IllegalArgumentException if the locale's country is not a supported ISO 3166 code.
		String currencySymbol = Currency.getInstance(getResources().getConfiguration().locale).getSymbol();
		currencySymbol1.setText(currencySymbol);
		currencySymbol2.setText(currencySymbol);
		visitingTimeEditText.setInputType(InputType.TYPE_NULL);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ts = (TimeSheet) extras.getParcelable("timesheet");
			action = (String) extras.get("action");
			
			if(ts !=null){
			typeInt = ts.getEventDefinitionId();
			eventId = ts.getEventId();
			// The title resource is looked up by name as "TS_" followed by the definition id. If
			// no such string exists, getIdentifier yields 0 and getString throws
			// Resources.NotFoundException.
			String title = (getString(getResources().getIdentifier("TS_"+typeInt, "string", getPackageName())));
			if("edit".equals(action)){
				title = getString(R.string.update_refueling);
				historyLayout.setVisibility(View.INVISIBLE);
				startTime=ts.getEventOccuredStartDt();
				visitingTimeEditText.setText(timeFormat.format(startTime));
				HashMap<Integer,String> startAttrMap = ts.getStartAttributes();
				priceUnitEditText.setText(startAttrMap.get(3003));
				// Attribute 3004 is stored in standard volume and converted to local units for
				// display, the reverse of the conversion in onSave. Double.parseDouble throws if
				// the attribute is missing or not numeric.
				double meterValue=Double.parseDouble(startAttrMap.get(3004));
				double localValue= TechAppContextProvider.getMeasureLocalizer().toLocalVolume(meterValue);
				unitFilledEditText.setText(String.valueOf(localValue));
				amountPaidEditText.setText(startAttrMap.get(3005));
				notesEditText.setText(startAttrMap.get(3001));

				// Finds the stored fuel text among the spinner's items. ArrayAdapter.getPosition
				// returns -1 when the text is not one of them.
				int spinnerPosition = ((ArrayAdapter<String>)fuelSpinner.getAdapter()).getPosition(startAttrMap.get(3002));
				fuelSpinner.setSelection(spinnerPosition);

			}

			// Only attached when an event was passed in. When it fires, it whitens the shown item
			// and updates the unit label.
			fuelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
										   long arg3) {
					((TextView) arg0.getChildAt(0)).setTextColor(Color.WHITE);
					// Show the volume unit that belongs to the selected fuel type
					String value = getString(getResources().getIdentifier(fuelSpinner.getSelectedItem().toString()+"_unit", "string", getPackageName()));
					fuelunit.setText(value);

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			});

				historyTitle.setText(title+" "+getString(R.string.history));
				setTitle(title);
			}
		}
		// Both focus and click open the picker, so either route can reach it.
		visitingTimeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					setTimeEvents(startTimeType);
				}
			}
		});

		visitingTimeEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				setTimeEvents(startTimeType);
			}
		});

		// Attached after the edit prefill, so the stored amount paid is shown as saved rather than
		// recomputed. Any later edit to either input overwrites it.
		unitFilledEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Clear the field when it holds more than one decimal point
				if(unitFilledEditText.getText().toString().indexOf('.', unitFilledEditText.getText().toString().indexOf('.')+1)!=-1)
				{
					// setText here re-enters this watcher. The nested pass sees an empty field,
					// clears the amount and returns, and the outer pass then does the same.
					unitFilledEditText.setText("");
				}
				String unitsFilled = unitFilledEditText.getText().toString();
				
				if(unitsFilled.isEmpty()){
					amountPaidEditText.setText( "");
					return;
				}
				// Trims to 4 integer and 3 fraction digits, e.g. "12345.6789" becomes "1234"
				// because the fifth integer digit stops the scan, and ".5" becomes "0.5".
				String uFilled = PerfectDecimal(unitsFilled,4,3);
		    	  
		        // Writing the trimmed text back re-enters the watcher. That pass finds the text
		        // unchanged, so the recursion stops, and the cursor is moved to the end.
		        if(!uFilled.equals(unitFilledEditText.getText().toString())){
		        	unitFilledEditText.setText(uFilled);
		        	int pos = unitFilledEditText.getText().length();
		        	unitFilledEditText.setSelection(pos);
		        }
			      
				if(priceUnitEditText.getText().length() > 0 && unitFilledEditText.getText().length() > 0){
					
					String strVal1 = priceUnitEditText.getText().toString();
					String strVal2 = unitFilledEditText.getText().toString();

					// BigDecimal avoids binary rounding, e.g. price 1.499 times units 40.25 gives
					// 60.33475, and half-even rounding to 2 places shows 60.33.
					BigDecimal bdObj = new BigDecimal(strVal1).multiply(new BigDecimal(strVal2));
					BigDecimal multiply = bdObj.setScale(2, BigDecimal.ROUND_HALF_EVEN);

					amountPaidEditText.setText( multiply.toPlainString());
					
				}else{
					amountPaidEditText.setText( "");
				}
			}
		});


		// Mirrors the units watcher, so editing either input recomputes the amount paid from both.
		priceUnitEditText.addTextChangedListener(new TextWatcher() {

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

				// Clear the field when it holds more than one decimal point
				if(priceUnitEditText.getText().toString().indexOf('.', priceUnitEditText.getText().toString().indexOf('.')+1)!=-1)
				{
					priceUnitEditText.setText("");
				}

				String priceUnit = priceUnitEditText.getText().toString();
				
				
				if(priceUnit.isEmpty()){
					amountPaidEditText.setText( "");
					return;
				}
				String pUnit = PerfectDecimal(priceUnit,4,3);
		    	  
		        if(!pUnit.equals(priceUnitEditText.getText().toString())){
		        	priceUnitEditText.setText(pUnit);
		        	int pos = priceUnitEditText.getText().length();
		        	priceUnitEditText.setSelection(pos);
		        }
			      
				if(priceUnitEditText.getText().length() > 0 && unitFilledEditText.getText().length() > 0){
					
					String strVal1 = priceUnitEditText.getText().toString();
					String strVal2 = unitFilledEditText.getText().toString();

					BigDecimal bdObj = new BigDecimal(strVal1).multiply(new BigDecimal(strVal2));
					BigDecimal multiply = bdObj.setScale(2, BigDecimal.ROUND_HALF_EVEN);

					amountPaidEditText.setText( multiply.toPlainString());
					
				}else{
					amountPaidEditText.setText( "");
				}
			}
		});
	}

	// Truncates the input to at most MAX_BEFORE_POINT integer digits and MAX_DECIMAL fraction digits
	public String PerfectDecimal(String str,int MAX_BEFORE_POINT,int MAX_DECIMAL){
		// Callers pass only non-empty text, because charAt(0) would throw on an empty string. A
		// leading point gets a "0" prefix so the integer count starts correctly.
		if(str.charAt(0) == '.')
		{
			str = "0".concat(str);
		}
	    int max = str.length();

	    String rFinal = "";
	    boolean after = false;
	    int i = 0;int up = 0;int decimal = 0; char t;
	    // Copies characters until a limit is exceeded and returns the prefix built so far. Digits
	    // are counted against MAX_BEFORE_POINT until a point appears and against MAX_DECIMAL after
	    // it.
	    while(i<max){
	        t = str.charAt(i);
	        if(t != '.' && after == false){ 
	            up++;
	            if(up > MAX_BEFORE_POINT) return rFinal;
	        }else if(t == '.'){
	        	after = true;
	        }else{
	            decimal ++;
	            if(decimal > MAX_DECIMAL )
	                return rFinal;
	        }
	        rFinal = rFinal + t;
	        i++;
	    }
	    return rFinal;
	}
	/**
	 * Sets startTime to the current instant as a side effect, so an unchanged default is saved as
	 * the moment the screen opened.
	 */
	public String getDefaultCurrentTime()
	{
		Calendar localCalendar = GregorianCalendar.getInstance();
		startTime = localCalendar.getTime();

		String timeStr= timeFormat.format(startTime);
		return timeStr;
	}

	/**
	 * For type 1 the picker starts at the time in the field, or at the current time if the field
	 * is empty or does not parse. Any other type opens it at 0:00 in 24-hour mode and ignores the
	 * result.
	 */
	public  void setTimeEvents(final  int type){
		mcurrentTime = Calendar.getInstance();
		int hour = 0;
		int minute = 0;
		boolean is24Hrs = true;
		if(type == 1){
			is24Hrs = DateFormat.is24HourFormat(this);
			String startTimeStr=null;

			if(type==1  && visitingTimeEditText.getText().length() > 0){
				startTimeStr = visitingTimeEditText.getText().toString();
			}
			int[] timeInt=null;
			if(startTimeStr != null){
				timeInt = getHourMinute(startTimeStr);
			}
			if(timeInt != null){
				hour=timeInt[0];
				minute=timeInt[1];
			}else{
				hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				minute = mcurrentTime.get(Calendar.MINUTE);
			}
		}

		TimePickerDialog mDatePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int selectedhour,int selectedminute) {
				// The picked hour and minute are put on today's date with seconds and milliseconds
				// zeroed. For example, 14:30 becomes today 14:30:00.000, so a later-than-now pick
				// fails frontValidations. An edited event thus takes today's date once the picker
				// is used.
				Calendar c = GregorianCalendar.getInstance();
				c.setTime(new java.util.Date());
				c.set(Calendar.HOUR_OF_DAY, selectedhour);
				c.set(Calendar.MINUTE, selectedminute);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				if(type == 1){
					startTime = c.getTime();
					visitingTimeEditText.setText(timeFormat.format(startTime));
				}

			}
		}, hour, minute, is24Hrs);
		mDatePicker.setTitle(null);
		mDatePicker.show();

	}

	/**
	 * Parses the text with the locale time format and keeps only the hour and minute. It returns
	 * null on a parse failure, which makes setTimeEvents fall back to the current time.
	 */
	private int[] getHourMinute(String startTimeStr) {

		int[] timeInt = null;

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 1);
		String AMPM = DateFormat.format("aa", calendar).toString();

		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		java.util.Date date = null;
		try {
			date = timeFormat.parse(startTimeStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		timeInt = new int[2];
		timeInt[0] = c.get(Calendar.HOUR_OF_DAY);
		timeInt[1] = c.get(Calendar.MINUTE);
		return timeInt;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so changes saved in an edit screen opened from the list appear
		// on return.
		setDataToAdaptor();
		GPSTracker gpsTracker = GPSTracker.getInstance();
		gpsTracker.startTracking();
	}
	@Override
	protected void onPause() {
		super.onPause();
		GPSTracker gpsTracker = GPSTracker.getInstance();
		// Stopping is only scheduled, not done at once, so tracking can continue briefly after the
		// screen is left.
		gpsTracker.scheduleStopGPSTracking();
	}

	/**
	 * Returns null when the input is valid. The checks run in sequence, and each failure
	 * overwrites the message, so only the last one shown survives: a future time beats empty
	 * units, which beats an empty price.
	 */
	private String frontValidations() {
		String message = null;
		
		if(priceUnitEditText.getText().length() == 0){
			message = getString(R.string.priceunit_notempty);
		}if(unitFilledEditText.getText().length() == 0){
			message = getString(R.string.unitsfilled_notempty);
		}
		Date currentDate = Calendar.getInstance().getTime();
		if (startTime.after(currentDate)) {
			message = getString(R.string.future_time_not_allowed);
		}
		return message;
	}



	private void onSave() {
		String errorMessage = frontValidations();
		if(errorMessage != null){
			ExceptionUtil.showErrorAlert(this, errorMessage);
			return;
		}
		
		locationMap = new  HashMap<Integer, String>();
	    locationMap.put(3003, priceUnitEditText.getText().toString());
	    // Converts the entered local volume to standard units for storage, the inverse of the
	    // display conversion in onCreate.
	    double localValue= Double.parseDouble(unitFilledEditText.getText().toString());
	    double meterValue=TechAppContextProvider.getMeasureLocalizer().toStandardVolume(localValue);
	    locationMap.put(3004, String.valueOf(meterValue));
	    locationMap.put(3001, notesEditText.getText().toString());
	    locationMap.put(3005, amountPaidEditText.getText().toString());
	    locationMap.put(3002, fuelSpinner.getSelectedItem().toString());

		TimeSheet event = new TimeSheet();
		// Identifiers come from the incoming event, so the update targets that event rather than
		// creating an unrelated one.
		event.setEventId(ts.getEventId());
		event.setEventUUID(ts.getEventUUID());
		event.setPersonId(ts.getPersonId());
		event.setSensorId(ts.getSensorId());
		event.setTenantId(ts.getTenantId());
		event.setEventDefinitionId(typeInt);
		event.setStartAttributes(locationMap);
		event.setEventOccuredStartDt(startTime);
		event.setStartAttributes(locationMap);
		DelegateTimeSheetAPI delegateTimeSheetAPI=DelegateTimeSheetAPI.getInstance();
		delegateTimeSheetAPI.updateTimeSheetDetail(event);
		finish();
	}
	private void setDataToAdaptor() {
		// Edit screens skip the history, so the list stays empty there.
		if(!"edit".equals(action)){
			Calendar cal = Calendar.getInstance();
			// Sets the query date to the start of today, so the history covers events of this
			// definition from today.
			cal.set(Calendar.HOUR_OF_DAY, 00);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			Date date = cal.getTime();
			
			timeSheetEventList = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(new int[]{typeInt},date,null,0);
			
			timeSheetRefuelArrayAdapter = new TimeSheetRefuelArrayAdapter(this, timeSheetEventList);
			timeSheetFuelUpdateView.setAdapter(timeSheetRefuelArrayAdapter);
			ListViewScrollHelper.getListViewSize(timeSheetFuelUpdateView);
			timeSheetRefuelArrayAdapter.notifyDataSetChanged();
			timeSheetFuelUpdateView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Opens another instance of this screen in edit mode for the tapped row's
					// event.
					TimeSheet timesheet = timeSheetEventList.get(position);
					Intent intent;
					intent = new Intent(TimeSheetRefuelingActivity.this,TimeSheetRefuelingActivity.class);
					intent.putExtra("timesheet",(Parcelable) timesheet);
					intent.putExtra("action","edit");
					startActivity(intent);
				}
			});
		}
	}
	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		 // Only the save id is added here, and it is shown as a toolbar action.
		 MenuItem save=menu.add(Menu.NONE,R.id.action_timesheet_save,Menu.NONE,getString(R.string.save));
			 save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      return true;	 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle bundle = new Bundle();
		// This local shadows the field of the same name, so the switch tests the menu item id and
		// not the "edit" extra.
		int action = item.getItemId();

		switch (action){
			case android.R.id.home:
				TimeSheetRefuelingActivity.this.finish();
				return true;

			// Logs under a different analytics category from the save case but then saves in the
			// same way.
			case R.id.action_timesheet_update:
				bundle.putString("category", "Timesheet Refueling Update");
				bundle.putString("action", "Button Pressed");
				bundle.putString("label", "Save");
				mFirebaseAnalytics.logEvent("button_pressed", bundle);
				onSave();
				return true;

			case R.id.action_timesheet_save:
				bundle.putString("category", "Timesheet Refueling");
				bundle.putString("action", "Button Pressed");
				bundle.putString("label", "Save");
				mFirebaseAnalytics.logEvent("button_pressed", bundle);
				onSave();
				return true;

		}
			return super.onOptionsItemSelected(item);
	}
}
