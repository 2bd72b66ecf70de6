/*
 * Builds a seven-day activity report from stored timesheet events and shows it in a ViewPager with
 * one page per day, where page 6 is today and page 0 is six days ago. populateReportData fills
 * static per-day lists keyed by the formatted date. It does this only while ConsolidatedArrayList
 * is null, so later opens of the screen reuse the built lists. loadTimesheet turns each timesheet
 * into one or two timeline entries, and buildPageData then orders the day lists for the pager
 * adapter. The static selectedCalendar and previousSelectedPage track the day on screen, and
 * onPageSelected moves them as the user swipes or taps the arrow buttons. The menu passes the day
 * on screen to the mail upload or to the calendar view.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.CustomAdapter;
import com.welvavex.fsm.fieldmaster.adapter.TimelineReportPagerAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReportTimeLineActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{

public static final int NUM_OF_DAYS = 7;
	
	/**
	 * Per-day event lists that the pager shows. Null means the report has not been built yet, and
	 * it is reset to null when a load fails. Because the field is static, it outlives this
	 * activity instance.
	 */
	public static ArrayList<ArrayList<ReportEvent>> ConsolidatedArrayList =null;
	
	/**
	 * Maps a "dd MMM yyyy" date to that day's event list. It holds the same list objects that are
	 * added to ConsolidatedArrayList, so adding to either one changes both.
	 */
	public static HashMap<String ,ArrayList<ReportEvent>> arrayListMap = null;
	/**
	 * Maps a date key to its pager index. Today maps to 6, yesterday to 5, and six days ago to 0.
	 */
	public static TreeMap<String,Integer> indexPositionMap = null ;
	ArrayList<TaskProgression> taskProgressionList;
	ArrayList<TimeSheet> timeSheetData;
	ArrayList<Task> taskList;
	
	
	/**
	 * Per-day counters that resetCounters sets back to 1. Only timeSheetLocationCounter is read,
	 * to number 2011 events.
	 */
	int timeSheetBreakCounter = 0;
	int timeSheetRefuelCounter = 0;
	int timeSheetBreakDownCounter = 0;
	int timeSheetLocationCounter = 0;
	int timeSheetCheckInCounter = 0;
	int timeSheetCheckOutCounter = 0;
	int timeSheetTravelStartCounter = 0;
	int timeSheetTravelEndCounter = 0;
	 	

	/**
	 * The day the pager is showing. It is created only when the report is rebuilt, so it keeps its
	 * value across reopens along with the cached lists.
	 */
	public static Calendar selectedCalendar;
	
	static int diff;

	LayoutInflater inflater;
	ViewPager pager;
	TimelineReportPagerAdapter pageadapter;
	CustomAdapter adapter;
	ListView list;
	ImageButton next;
	ImageButton previous;
	TextView showDate;
	
	 static int flag = 0;
	 public static int previousSelectedPage = 6;

	/**
	 * Pattern for both the map keys and the text shown on screen. Keys written and parsed with
	 * this pattern must match exactly.
	 */
	final SimpleDateFormat sdf =new SimpleDateFormat("dd MMM yyyy");
	  int lastpage = 6;
	  
	  int arrListCount = 0;
	  
	  
	  /**
	   * Today's date in sdf form. It is used to swap in the localized "today" label and to swap it
	   * back out.
	   */
	  String todateString="";
	  Toolbar toolBar;
	  
	  /**
	   * Carries task-status state from one 2017 timesheet to the next. This works because the
	   * timesheets are processed in start-time order.
	   */
	  String taskExtReferenceValue ;
	  String taskMethodValue ;
	  /**
	   * External references whose first EnRouteAborted entry has already been shown as Accepted.
	   */
	  List<String> extreferenceList = new ArrayList<String>();
	  public static String selectedDateStr;
	  
	  SharedPreferences prefs;
	  
	  /**
	   * True only when the shared setting allows working over midnight and this user's
	   * workingOverMidnight flag is set.
	   */
	  boolean isNightShiftEmp = false;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pageviewer);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		todateString = sdf.format(new Date());
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.menu);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.reports);
		
		// This must run before initialize(), which formats selectedCalendar. A fresh calendar is
		// made only when the report is rebuilt, so a cached report keeps the day the user last
		// viewed.
		if(ConsolidatedArrayList == null){
			selectedCalendar = new GregorianCalendar();
		}
		// Both conditions are required: the support flag must equal "Y" ignoring case, and the
		// boolean must be true.
		prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		String supportNightshift = prefs.getString("support_for_working_over_midnight", null);
		if (supportNightshift != null &&
				supportNightshift.equalsIgnoreCase("Y") && 
				prefs.getBoolean("workingOverMidnight", false)) {
			isNightShiftEmp = true;
		}
		initialize();
		

		// This runs before the adapter is created, because the adapter reads the static lists this
		// call builds.
		populateReportData();
		
		dateArrayListMap = new HashMap<Date, Integer>();
		
		
		this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setOnPageChangeListener(this);

		this.pageadapter = new TimelineReportPagerAdapter(this.inflater, getResources(),
				selectedCalendar,sdf, NUM_OF_DAYS,this);
		this.pager.setAdapter(pageadapter);
		
		 // This works out to the current item plus 6. On a new pager the current item is 0, so the
		 // pager opens on page 6, which is today.
		 this.pager.setCurrentItem(7- NUM_OF_DAYS+(this.pager.getCurrentItem()+(NUM_OF_DAYS-1)));
		 
		 if(getIntent() != null && getIntent().getExtras() != null){
			 
			// The reload extra is a "dd MMM yyyy" date. Its page comes from indexPositionMap,
			// which holds only the last seven days.
			String reload = getIntent().getExtras().getString("reload");
			int currentPageReload = indexPositionMap.get(reload);
			this.pager.setCurrentItem(currentPageReload);
			if(todateString.equals(reload)){
				reload = getString(R.string.today);
			}
			showDate.setText(reload);
			
		 }
	}
	
	public boolean isNightShiftEmp() {
		return isNightShiftEmp;
	}

	private void initialize(){
		
		next = (ImageButton) findViewById(R.id.reportNext);
		previous = (ImageButton) findViewById(R.id.reportPrevious);
		
		
		// Replaces the layout ids with 201 and 202 so that the switch in onClick can match them as
		// constants.
		previous.setId(201);
		next.setId(202);
		
		
		showDate = (TextView) findViewById(R.id.showDate);
		
		String selectedDate = sdf.format(selectedCalendar.getTime());
		
		if(todateString.equals(selectedDate)){
			selectedDate = getString(R.string.today);
		}
		showDate.setText(selectedDate);
		
		next.setOnClickListener(this);
		next.setBackgroundDrawable(null);
		previous.setOnClickListener(this);
		previous.setBackgroundDrawable(null);
	}
	

	private void populateReportData() {
		
		// The load runs only while no cached report exists. Otherwise the static lists from an
		// earlier open are shown unchanged.
		if (ConsolidatedArrayList==null) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
			
			arrayListMap = new HashMap<String, ArrayList<ReportEvent>>();
			indexPositionMap = new TreeMap<String,Integer>();
			
			GregorianCalendar initCalendar = new GregorianCalendar(); 
			int day = 0;
			// Walks back one day per pass, starting from today. For example, i=0 stores today with
			// index 6, and i=6 stores six days ago with index 0.
			for (int i = 0; i < NUM_OF_DAYS; i++) {
				ArrayList<ReportEvent> arrList = new ArrayList<ReportEvent>();
				day = NUM_OF_DAYS-i-1;
				Log.printLog(this, "sdf.format(initCalendar.getTime():"+sdf.format(initCalendar.getTime())+",day:"+day);
				arrayListMap.put(sdf.format(initCalendar.getTime()), arrList);
				indexPositionMap.put(sdf.format(initCalendar.getTime()), day);
				initCalendar.add(Calendar.DAY_OF_YEAR, -1);				
			}

			// This is assigned before the data load. If the load below throws, it is set back to
			// null so later opens rebuild it.
			ConsolidatedArrayList = new ArrayList<ArrayList<ReportEvent>>();
			try{
				timeSheetData = (ArrayList<TimeSheet> )DelegateTimeSheetAPI.getInstance().getAllTimeSheetDetails();
				Log.printLog(this, "Initializing timesheet data:"+timeSheetData);				
				Log.printLog(this, "Initializing taskProgression data:"+this.taskProgressionList);
				
				
				// Sorting by start time is needed before buildPageData. Counter resets and the
				// 2017 status tracking both depend on that order.
				sortTimeSheetData();
				
				
				try {
					buildPageData();
				} catch (ParseException e) {
					e.printStackTrace();
					Log.printLog(Log.LOG_TYPE_ERROR, this, e.getMessage());
				}
				
				
			}	catch (Exception e) {
				e.printStackTrace();					
				// Setting this back to null means the next open rebuilds the report instead of
				// reusing lists that were only partly filled.
				ConsolidatedArrayList = null;
				ExceptionUtil.showErrorAlert(ReportTimeLineActivity.this, "ERR_SYSTEM_RETRY");
				finish();
			}
		}
	}
	/**
	 * Starts each counter at 1, so the first numbered event of a day is labelled with 1.
	 */
	void resetCounters()
	{
		
		this.timeSheetBreakCounter = 1;
		this.timeSheetRefuelCounter = 1;
		this.timeSheetBreakDownCounter = 1;
		this.timeSheetLocationCounter = 1;
		this.timeSheetCheckInCounter = 1;
		this.timeSheetCheckOutCounter = 1;		
		this.timeSheetTravelStartCounter = 1;
		this.timeSheetTravelEndCounter = 1;
	}
	/**
	 * Distributes timesheets into the day lists in three passes. The first adds each event under
	 * its start day, or under its end day when the start day is outside the week. The second
	 * overlays multi-day 1014 events. The third sorts each day and reorders the day lists by date.
	 */
	void buildPageData()throws ParseException {
		
		String prevDate = "";
		for (TimeSheet timesheet: this.timeSheetData)
		{			
			if(timesheet.getEventOccuredStartDt()==null) {
				continue;
			}
			
			ArrayList<ReportEvent> arraylist = null;
			// Events that start before the seven-day window but end inside it are filed under
			// their end day instead.
			if(arrayListMap.get(sdf.format(timesheet.getEventOccuredStartDt()))!=null) {
				arraylist =arrayListMap.get(sdf.format(timesheet.getEventOccuredStartDt()));
			} else if (timesheet.getEventOccuredEndDt() != null) {
				arraylist =arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt()));
			}
			
			Log.printLog(this, "timesheet:"+timesheet+",date"+sdf.format(timesheet.getEventOccuredStartDt()));
			if (arraylist != null) {
				
				// The counters restart whenever the start day changes. Because the data is sorted
				// by start time, numbering begins again at 1 for each day.
				if (!prevDate.equals(sdf.format(timesheet.getEventOccuredStartDt()))) {
					resetCounters();
				}
				loadTimesheet(timesheet, arraylist);
				prevDate = sdf.format(timesheet.getEventOccuredStartDt());
			}
		}
		
		for (TimeSheet timesheet: this.timeSheetData) {
			/* Events of type 1014 spanning several days fill each of those days within the last week */
			if (timesheet.getEventDefinitionId() == 1014 && timesheet.getEventOccuredStartDt()!=null && timesheet.getEventOccuredEndDt()!=null) {
				Calendar startCal = new GregorianCalendar();
				Calendar stopCal = new GregorianCalendar();
				startCal.setTime(timesheet.getEventOccuredStartDt());
				stopCal.setTime(timesheet.getEventOccuredEndDt());
				
				Date endOfWeek = new Date();
				endOfWeek.setHours(23);
				endOfWeek.setMinutes(59);
				endOfWeek.setSeconds(59);
				
				if (timesheet.getEventOccuredStartDt().getTime() > endOfWeek.getTime()) {
					continue;
				}
					
				// Days before the window are skipped, so an event that starts before the window
				// still fills the covered days inside it. 604800000 ms is 7 days, so the window
				// runs from 23:59:59 six days ago to 23:59:59 today.
				while (startCal.getTimeInMillis() <= stopCal.getTimeInMillis()
						&& startCal.getTimeInMillis() < endOfWeek.getTime()) {
					if (startCal.getTimeInMillis() <= (endOfWeek.getTime() - 604800000L)) {
						startCal.add(Calendar.DAY_OF_YEAR, 1);
						continue;
					}
						
					if (arrayListMap.get(sdf.format(startCal.getTime())) == null) {
						ArrayList<ReportEvent> arrList = new ArrayList<ReportEvent>();
						arrayListMap.put(sdf.format(startCal.getTime()), arrList);
					}
					ArrayList<ReportEvent> arraylist = arrayListMap.get(sdf.format(startCal.getTime()));
					// Clearing the list makes a day covered by a 1014 event show only that event.
					// It replaces the entries from the first pass, and a later 1014 event on the
					// same day replaces an earlier one.
					arraylist.clear();
					
					ReportEvent event = new ReportEvent();
						
					String eventName = getString(
							getResources().getIdentifier("TS_"+timesheet.getEventDefinitionId(),"string", getPackageName()));
					event.setTaskName(eventName);
					
					// Calendar.getTime returns a new Date on each call. Changing the hours on st
					// therefore does not affect et or startCal.
					Date st = startCal.getTime();
					st.setHours(0);
					st.setMinutes(0);
					st.setSeconds(0);
					
					event.setStartTime(st);
					
					Date et = startCal.getTime();
					et.setHours(23);
					et.setMinutes(59);
					et.setSeconds(59);						
					event.setEndTime(et);
					
					event.setColor(Color.parseColor("#80FFAA00"));
					
					arraylist.add(event);
					startCal.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
		}
		
		ArrayList<Date> arrayList = new ArrayList<Date>();
		
		// HashMap iteration order is not date order, so each list's date is collected alongside it
		// and reordered below.
		for (Map.Entry<String, ArrayList<ReportEvent>> entry : arrayListMap.entrySet()) {
		    ArrayList<ReportEvent> reportlist = entry.getValue();
			
			Collections.sort(reportlist, new Comparator<ReportEvent>(){

				@Override
				public int compare(ReportEvent g1, ReportEvent g2) {
					// Null start times compare as equal, so those entries are not moved relative
					// to their neighbours by this comparison.
					if (g1.getStartTime() ==null || g2.getStartTime() == null) {
						return 0;
					}
					return (g1.getStartTime()).compareTo(g2.getStartTime());
				}

			});
		    ConsolidatedArrayList.add(reportlist);
		    arrayList.add(sdf.parse(entry.getKey()));
		}
		


		
		// Each swap is applied to both lists together, so every date stays paired with its own
		// day's events while they are reordered by comparing the parsed dates.
		for (int i = 0; i < ConsolidatedArrayList.size(); i++) {
		
		    for (int j = 0; j < ConsolidatedArrayList.size()-1; j++) {
		        if (arrayList.get(i).getTime() < arrayList.get(j).getTime()) {
		            Collections.swap(arrayList, i, j);
		            Collections.swap(ConsolidatedArrayList, i, j);
		        }
		    }
		}
		
		
		Log.printLog(this, "Daily log data:"+ConsolidatedArrayList);
		 
	}

	HashMap<Date, Integer> dateArrayListMap;
	
	/**
	 * Finds the first task with the event's task id and adds one entry for it. Nothing is added
	 * when no task matches. The label is the task's external reference plus the "<method>Message"
	 * string resource.
	 */
	private void loadTaskProgression(TaskProgression event, ArrayList<ReportEvent> arraylist) throws ParseException {
		
		long taskId = event.getTaskId();

		
		int i;
		
		for (i = 0; i < this.taskList.size(); i++) {
			
			Task task = this.taskList.get(i);			
			if (taskId == task.getTaskId()) {
				
				ReportEvent re = new ReportEvent();
				re.setStartTime(event.getOccuredTime());
				try
				{
					// An outstanding task that was rejected is labelled "Returned" instead of with
					// a resource lookup.
					if(task.getOutstandingTask()==1 && event.getMethod().equalsIgnoreCase("rejectTask")){						
						re.setTaskName(task.getExternalTaskReference() + " - Returned");
					}else if ( event.getMethod().equalsIgnoreCase("closeTaskComplete") || event.getMethod().equalsIgnoreCase("closeTaskInComplete")) {
						int stringId = getResources().getIdentifier(event.getMethod()+"Message","string", getPackageName());
						re.setTaskName(task.getExternalTaskReference() + " - " + getString(stringId));
						re.setNotes(event.getNotes());
					}else{
						int stringId = getResources().getIdentifier(event.getMethod()+"Message","string", getPackageName());
						re.setTaskName(task.getExternalTaskReference() + " - " + getString(stringId));
					}
				}catch(Exception e){
					re.setTaskName(task.getExternalTaskReference());
				}
				re.setAddress(event.getAddress());
				re.setLatlon(event.getLatitude()+"/"+event.getLongitude());
				re.setColor(Color.parseColor("#8078B432")); 
				
				arraylist.add(re);
				break;
			}
		}
	}
	
	/**
	 * Converts one timesheet into a start entry and, for several event types, a separate stop
	 * entry, and adds them to arraylist. It may add to another day's list under night-shift rules.
	 * For 2017 it also updates the status-tracking fields, and it may add nothing at all.
	 */
	private void loadTimesheet(TimeSheet timesheet, ArrayList<ReportEvent> arraylist) throws ParseException {
		
		if (timesheet == null ) {
			return;
		}	
		
		ReportEvent eventObject = new ReportEvent();
		eventObject.setEventDefinitionId(timesheet.getEventDefinitionId());
		eventObject.setStartTime(timesheet.getEventOccuredStartDt());		

		// Looks up a "TS_<id>" string resource for the label. A missing resource makes getString
		// throw, and that ends the report load in populateReportData.
		String eventName = getString(
				getResources().getIdentifier("TS_"+timesheet.getEventDefinitionId(),"string", getPackageName()));
		
		if(timesheet.getStartAttribute(3001) != null && timesheet.getStartAttribute(3001).trim().length()>0)
			eventObject.setNotes(timesheet.getStartAttribute(3001));
		
		if(timesheet.getEventDefinitionId() == 2015 || timesheet.getEventDefinitionId() == 2012
				|| timesheet.getEventDefinitionId() == 2014 || timesheet.getEventDefinitionId() == 2017)
		{	
			
			if(timesheet.getEventDefinitionId() == 2015){
				eventObject.setTaskName(getString(R.string.start_work));
			}else if(timesheet.getEventDefinitionId() == 2012){
				eventObject.setTaskName(getString(R.string.start_overtime));
			}else if(timesheet.getEventDefinitionId() == 2014){
				eventObject.setTaskName( getString(R.string.warehouse_checkin));
				// The parts listed in attribute 3006 get a space after each comma for display. For
				// example, "A,B" becomes "A, B".
				String parts = timesheet.getStartAttributes().get(3006);
				if (parts != null && parts.length() > 0) {
					parts = parts.replace(",", ", ");
					eventObject.setParts(parts);
				}
			}else if(timesheet.getEventDefinitionId() == 2017){
				String taskExtRef = null;
				String taskStatus = null;
				if(timesheet.getStartAttribute(3009)!=null && timesheet.getStartAttribute(3009).trim().length()>0){
					taskExtRef = timesheet.getStartAttribute(3009);
				}
				if(timesheet.getStartAttribute(3010)!=null && timesheet.getStartAttribute(3010).trim().length()>0){
					taskStatus = getTaskStatusForTimesheetEvent(timesheet.getStartAttribute(3010));
				}
				
				// The status is rewritten from what was seen earlier for the same reference. For
				// example, for reference A: ONR shows EnRoute and remembers EnRoute. The first DIS
				// for A is shown as Accepted and A is recorded. A later DIS for A, after EnRoute,
				// becomes JourneyAborted, or after OnSite becomes Suspended. Either rewrite clears
				// taskMethodValue.
				taskExtReferenceValue = taskExtRef;
				if(taskStatus!=null && taskStatus.equalsIgnoreCase(getString(R.string.EnRouteAborted))){
					if(extreferenceList != null && !extreferenceList.contains(taskExtRef)){
						taskStatus = getString(R.string.Accepted);
						extreferenceList.add(taskExtReferenceValue);
					}
				}
				if(taskStatus!=null && (taskStatus.equalsIgnoreCase(getString(R.string.OnSite)) || taskStatus.equalsIgnoreCase(getString(R.string.EnRoute)))){
					taskMethodValue = taskStatus;
				}
				if(taskStatus!=null && taskStatus.equalsIgnoreCase(getString(R.string.EnRouteAborted))){
					if(taskExtReferenceValue != null && taskExtReferenceValue.equalsIgnoreCase(taskExtRef)){
						if(taskMethodValue != null && taskMethodValue.equalsIgnoreCase(getString(R.string.OnSite))){
							taskStatus = getString(R.string.Suspended);
							taskMethodValue = "";
						}
					}
				}
				if(taskStatus!=null && taskStatus.equalsIgnoreCase(getString(R.string.EnRouteAborted))){
					if(taskExtReferenceValue != null && taskExtReferenceValue.equalsIgnoreCase(taskExtRef)){
						if(taskMethodValue != null && taskMethodValue.equalsIgnoreCase(getString(R.string.EnRoute))){
							taskStatus = getString(R.string.JourneyAborted);
							taskMethodValue = "";
						}
					}
				}
				// A rejection is shown as Returned when the task is outstanding or no longer
				// stored locally.
				if(taskStatus!=null && taskStatus.equalsIgnoreCase(getString(R.string.Rejected))){
					Task task = DelegateTaskAPI.getInstance().getTaskByExternalReference(taskExtRef);
					if(task != null && task.getOutstandingTask()==1){
						taskStatus = getString(R.string.Returned);
					}else if(task == null){
						taskStatus = getString(R.string.Returned);
					}
				}
				if(taskExtReferenceValue != null && !taskExtReferenceValue.equalsIgnoreCase(taskExtRef)){
					taskExtReferenceValue = null;
				}
				
				// Without an external reference, no entry is added. The tracking fields have
				// already been updated by this point.
				if (taskExtRef == null) {
					return;
				}
				
				eventObject.setTaskName(taskExtRef+ " - "+taskStatus);
			}
			eventObject.setAddress(timesheet.getStartAddress());
			eventObject.setColor(Color.parseColor("#80FFAA00"));
			
			if(timesheet.getEventOccuredEndDt()!=null){
				
				// The stop entry's start time is the event's end time. The original start time is
				// kept in endTimeForCalculation.
				ReportEvent stopEvent = new ReportEvent();
				stopEvent.setEventDefinitionId(timesheet.getEventDefinitionId());
				stopEvent.setStartTime(timesheet.getEventOccuredEndDt());
				stopEvent.setEndTimeForCalculation(timesheet.getEventOccuredStartDt());
				
				if(timesheet.getEventDefinitionId() == 2015){
					stopEvent.setTaskName(getString(R.string.stop_work));
				}else if(timesheet.getEventDefinitionId() == 2012){
					stopEvent.setTaskName(getString(R.string.stop_overtime));
				}else if(timesheet.getEventDefinitionId() == 2014){
					String parts = timesheet.getStartAttributes().get(3006);
					if (parts != null && parts.length() > 0) {
						parts = parts.replace(",", ", ");
						stopEvent.setParts(parts);
					}
					stopEvent.setTaskName(getString(R.string.warehouse_checkout));
				}
				
				if(timesheet.getStartAttribute(3001) != null && timesheet.getStartAttribute(3001).trim().length()>0)
					stopEvent.setNotes(timesheet.getStartAttribute(3001));
				
				stopEvent.setColor(Color.parseColor("#80FFAA00"));
				stopEvent.setAddress(timesheet.getStartAddress());
				stopEvent.setLatlon(timesheet.getEndLatitude()+"/"+timesheet.getEndLongitude());
				
				// For night shifts the stop event goes to the day it ended on
				if(isNightShiftEmp == true && 
		           !sdf.format(timesheet.getEventOccuredStartDt()).equalsIgnoreCase(sdf.format(timesheet.getEventOccuredEndDt())) && 
		       		(arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt())) != null || 
		       		arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt())) == null)) {
		      		   // When the end day is not one of the seven map keys, the stop entry is not
		      		   // added to any list.
		      		   ArrayList<ReportEvent> endEventList=null;
		              endEventList = arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt()));
		              if(endEventList != null) {
		                  endEventList.add(stopEvent);
		              }
		          } else {
		        	  arraylist.add(stopEvent);
		          }
			}
		}
		else if (timesheet.getEventDefinitionId() == 2011 || timesheet.getEventDefinitionId() == 1011 ) {
			
			if(timesheet.getEventDefinitionId() == 2011){
				// The post-increment labels the first 2011 event of a day "<name> 1", the next
				// "<name> 2", and so on.
				eventObject.setTaskName( eventName + " " + timeSheetLocationCounter++);
			}else{
				eventObject.setTaskName("" + eventName);
			}
			eventObject.setColor(Color.parseColor("#80FFAA00"));
			
			// For 2011 and 1011, the address comes from attribute 3008 instead of the start
			// address.
			String address = 
					timesheet.getStartAttributes().get(3008);			

			eventObject.setAddress(address);
		}
		else if(timesheet.getEventDefinitionId() == 2016){
			// A custom event takes its label from attribute 3007.
			eventObject.setTaskName(timesheet.getStartAttribute(3007));
			eventObject.setAddress(timesheet.getStartAddress());
			eventObject.setColor(Color.parseColor("#80FFAA00"));

			
			eventObject.setEvent("Custom");
			if(timesheet.getEventOccuredEndDt()!=null){
	            // For night shifts an event spanning two days is also shown on the day it ended on
	            if(isNightShiftEmp == true && 
	            		  !sdf.format(timesheet.getEventOccuredStartDt()).equalsIgnoreCase(sdf.format(timesheet.getEventOccuredEndDt())) && 
             		arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt())) != null && 
             		arrayListMap.get(sdf.format(timesheet.getEventOccuredStartDt())) != null) {
	      		   
	      		   ReportEvent reportEvents=new ReportEvent();
	      		   ArrayList<ReportEvent> endEventList=null;
	                 endEventList = arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt()));
	                 if(endEventList != null) {
	                	 // The same object is added here and again at the end of this method, so
	                	 // the end time set below shows on both days.
	                	 endEventList.add(eventObject);
	                 }
	            } 
	            eventObject.setEndTime(timesheet.getEventOccuredEndDt());
	            eventObject.setDuration();
	            	
			}
		}
		else if(timesheet.getEventDefinitionId() == 2013){
			
			eventObject.setTaskName("" + eventName);
			eventObject.setAddress(timesheet.getStartAddress());
			
			// May be null when no "<type>_unit" resource exists. In that case no refuel text is
			// shown.
			String refuelDetails = constructRefueling(timesheet);
			
			eventObject.setRefuel(refuelDetails);
			eventObject.setColor(Color.parseColor("#80FFAA00"));
		}
		else if(timesheet.getEventDefinitionId() == 2018){
			
			eventObject.setTaskName(getString(R.string.start_travel));
			eventObject.setAddress(timesheet.getStartAddress());
			// Attributes 3011 to 3013 carry the travel type, type name and odometer. The stop
			// entry reads the same keys from the end attributes.
			eventObject.setStartTravelType(timesheet.getStartAttributes().get(3011));
			eventObject.setStartTravelTypeName(timesheet.getStartAttributes().get(3012));
			eventObject.setStartTravelOdometer(timesheet.getStartAttributes().get(3013));
			eventObject.setTravelLatLon(timesheet.getEndLatitude()+"/"+timesheet.getEndLongitude());
			eventObject.setColor(Color.parseColor("#8078B432"));
			
			if(timesheet.getEventOccuredEndDt()!=null){
				
				ReportEvent  stopEvent = new ReportEvent();
				stopEvent.setEventDefinitionId(timesheet.getEventDefinitionId());
				stopEvent.setAddress(timesheet.getStartAddress());
				stopEvent.setTaskName(getString(R.string.stop_travel));
				stopEvent.setStartTime(timesheet.getEventOccuredEndDt());
				stopEvent.setTravelAddress(timesheet.getEndAddress());
				stopEvent.setTravelLatLon(timesheet.getStartLatitude()+"/"+timesheet.getStartLongitude());
				stopEvent.setLatlon(timesheet.getStartLatitude()+"/"+timesheet.getStartLongitude());
				
				// Type, odometer, distance, notes and colour are set on the stop entry only when
				// end attributes exist.
				if(timesheet.getEndAttributes()!=null){
				
				stopEvent.setStartTravelType(timesheet.getEndAttributes().get(3011));
				stopEvent.setStartTravelTypeName(timesheet.getEndAttributes().get(3012));
				stopEvent.setStartTravelOdometer(timesheet.getEndAttributes().get(3013));
				stopEvent.setDistance(timesheet.getEndAttributes().get(3015));
				
				if(timesheet.getEndAttribute(3001) != null && timesheet.getEndAttribute(3001).trim().length()>0)
					stopEvent.setNotes(timesheet.getEndAttribute(3001));
				
				stopEvent.setColor(Color.parseColor("#8078B432"));
				
			  		}
				// For night shifts the stop event goes to the day it ended on
				if(isNightShiftEmp == true && 
		           !sdf.format(timesheet.getEventOccuredStartDt()).equalsIgnoreCase(sdf.format(timesheet.getEventOccuredEndDt())) && 
		       		arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt())) != null && 
		       		arrayListMap.get(sdf.format(timesheet.getEventOccuredStartDt())) != null) {
		      		   ArrayList<ReportEvent> endEventList=null;
		              endEventList = arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt()));
		              if(endEventList != null) {
		                  endEventList.add(stopEvent);
		              }
		          } else {
		        	  arraylist.add(stopEvent);
		          }
			}
		}
		else{	
			
			eventObject.setTaskName("" + eventName);
			if(timesheet.getEventOccuredEndDt()!=null){
	            // For night shifts an event spanning two days is also shown on the day it ended on
	            if(isNightShiftEmp == true && 
	           		 !sdf.format(timesheet.getEventOccuredStartDt()).equalsIgnoreCase(sdf.format(timesheet.getEventOccuredEndDt())) && 
	           		 arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt())) != null && 
	           		 arrayListMap.get(sdf.format(timesheet.getEventOccuredStartDt())) != null) {
	      		   ReportEvent reportEvents=new ReportEvent();
	      		   ArrayList<ReportEvent> endEventList=null;
	                 endEventList = arrayListMap.get(sdf.format(timesheet.getEventOccuredEndDt()));
	                 if(endEventList != null) {
	                	 endEventList.add(eventObject);
	                 }
	            } 
              eventObject.setEndTime(timesheet.getEventOccuredEndDt());
			}
			
			// The duration is computed even when there is no end time, which happens when the
			// event has not ended yet.
			eventObject.setDuration();
			eventObject.setAddress(timesheet.getStartAddress());
			eventObject.setColor(Color.parseColor("#80FFAA00"));
		}
			
		if(timesheet.getStartAttribute(3001) != null && timesheet.getStartAttribute(3001).trim().length()>0)
			eventObject.setNotes(timesheet.getStartAttribute(3001));
		
		eventObject.setLatlon(timesheet.getStartLatitude()+"/"+timesheet.getStartLongitude());
		
		   // arraylist may be the end day's list (see buildPageData). This check keeps a night
		   // shift's start entry off that day when its own start day is outside the week.
		   if(isNightShiftEmp) {
				if(eventObject.getTaskName() != null && (eventObject.getTaskName().equalsIgnoreCase(getString(R.string.start_work)) ||
						eventObject.getTaskName().equalsIgnoreCase(getString(R.string.warehouse_checkin)) || eventObject.getTaskName().equalsIgnoreCase(getString(R.string.start_travel))) && arrayListMap.get(sdf.format(timesheet.getEventOccuredStartDt())) == null) {
					// start events of a day outside the report are not shown
					return;
				}
			}
		
		arraylist.add(eventObject);
	}

	/**
	 * Builds "<type> - <volume> <unit> x <symbol><price> = <symbol><cost>" from start attributes
	 * 3002 to 3005. For example, a localized volume of 12.3456 prints as 12.35 with the ###.##
	 * pattern.
	 */
	private String constructRefueling(TimeSheet timesheet) {
		

		HashMap<Integer, String> attrs = timesheet.getStartAttributes();
		DecimalFormat df = new DecimalFormat("###.##");
		// Double.parseDouble throws on a missing or non-numeric attribute, and that failure ends
		// the report load in populateReportData.
		double cubicMeter = Double.parseDouble(attrs.get(3004));
		cubicMeter = TechAppContextProvider.getMeasureLocalizer().toLocalVolume(cubicMeter);
		String unitPrice = attrs.get(3003);
		String cost = attrs.get(3005);
		String refuelType = attrs.get(3002);
		
		String refuelUnit = "";
		// getIdentifier returns 0 when the resource is missing, which leads to the null return
		// below.
		int stringId= getResources().getIdentifier(refuelType + "_unit","string", getPackageName());
		if(stringId > 0){
			refuelUnit = getString(stringId);
		
		
			//Retrieve the Currency
			Currency currency = Currency.getInstance(this.getResources().getConfiguration().locale);
			String currencySymbol = currency.getSymbol();
			return  (refuelType + " - " + df.format(cubicMeter) + " "+refuelUnit + " x " +  currencySymbol + unitPrice + " = " + currencySymbol + cost );
		}
		return null;
	}

	private void sortTimeSheetData() {
		// Collections.sort is stable, so timesheets with equal or null start times keep their
		// stored order.
		Collections.sort(this.timeSheetData, new Comparator<TimeSheet>(){

			@Override
			public int compare(TimeSheet g1, TimeSheet g2) {				
				if (g1.getEventOccuredStartDt() ==null || g2.getEventOccuredStartDt() == null) {
					return 0;
				}
				return g1.getEventOccuredStartDt().compareTo(g2.getEventOccuredStartDt());
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		// Both items are always shown on the action bar: the toggle to the calendar view and the
		// mail upload.
		MenuItem toggleMenuItem = menu.add(0,R.id.report_view_toggle, 0, getString(R.string.report_toggle));
	     toggleMenuItem.setIcon(R.drawable.day_view);
	     toggleMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	     MenuItem uploadMailMenuItem = menu.add(0,R.id.report_mail_upload, 1, getString(R.string.mail_upload));
	     uploadMailMenuItem.setIcon(R.drawable.mail_upload);
	     uploadMailMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		
			case android.R.id.home: {
				
				super.onBackPressed();
				return true;
			}
			
			case R.id.report_mail_upload:
			{   
				String viewingDate = showDate.getText().toString();
				// The screen shows the localized "today" label for the current date, so it is
				// mapped back to a "dd MMM yyyy" string before use.
				viewingDate = getString(R.string.today).equals(viewingDate) ? todateString : viewingDate;
				// Closes this screen only when the upload started. Otherwise it tells the user
				// there was no activity.
				boolean triggered = PerformanceReportMailUtil.mailUpload(viewingDate,this);
				if(triggered)
				{
					finish();
				}
				else
				{
					Toast.makeText(this, getString(R.string.noActivityMsg), Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			case R.id.report_view_toggle: {
				
				Intent intent = new Intent(this, CalendarViewActivity.class);
				// The day on screen is stored in a static field before this activity finishes and
				// the calendar view starts.
				selectedDateStr = showDate.getText().toString();
				if(getString(R.string.today).equals(selectedDateStr)){
					selectedDateStr = todateString;
				}
				finish();
				startActivity(intent);
				return true;
			}
			
			default:
				return super.onOptionsItemSelected(item);
		}

	}
	private String getTaskStatusForTimesheetEvent(String methodString) {
		if(methodString.equalsIgnoreCase("RET")){
			return getString(R.string.Rejected);
		}else if(methodString.equalsIgnoreCase("ONR")){
			return getString(R.string.EnRoute);
		}else if(methodString.equalsIgnoreCase("DIS")){
			return getString(R.string.EnRouteAborted);
		}else if(methodString.equalsIgnoreCase("INP")){
			return getString(R.string.OnSite);
		}else if(methodString.equalsIgnoreCase("COM")){
			return getString(R.string.ClosedComplete);
		}else if(methodString.equalsIgnoreCase("INC")){
			return getString(R.string.ClosedInComplete);
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {		
		
		switch (v.getId()) {
		
		// 201 and 202 are the ids that initialize() gave the previous and next buttons. Each tap
		// moves the pager one page with an animation.
		case 201:
			this.pager.setCurrentItem(this.pager.getCurrentItem() - 1, true);
			break;

		case 202:
			this.pager.setCurrentItem(this.pager.getCurrentItem() + 1, true);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GPS tracking runs while this screen is in the foreground and is scheduled to stop in
		// onPause.
		GPSTracker.getInstance().startTracking();	
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int currentPage) {		
		// Each selection moves selectedCalendar by one day per page of distance.
		// previousSelectedPage is static and starts at 6, the latest day.
		if (currentPage != previousSelectedPage) {
			if(currentPage > previousSelectedPage) {
				selectedCalendar.add(Calendar.DAY_OF_YEAR, currentPage - previousSelectedPage);
				String viewingDate = sdf.format(selectedCalendar.getTime());
				if(todateString.equals(viewingDate)){
					viewingDate = getString(R.string.today);
				}
				showDate.setText(viewingDate);
				previousSelectedPage = currentPage;
			}else if (currentPage < previousSelectedPage) {
				selectedCalendar.add(Calendar.DAY_OF_YEAR, currentPage - previousSelectedPage);
				String viewingDate = sdf.format(selectedCalendar.getTime());
				if(viewingDate.equals(todateString)){
					viewingDate = getString(R.string.today);
				}
				showDate.setText(viewingDate);
				previousSelectedPage = currentPage;
			}		
		}
		if(previous != null){
			// Pages 0 and 6 are the ends of the seven-day range, so the arrow pointing past either
			// end is hidden.
			if(currentPage == 0){
				previous.setVisibility(View.INVISIBLE);
			}else{
				previous.setVisibility(View.VISIBLE);
			}
		}if(next != null){
			if(currentPage == 6){
				next.setVisibility(View.INVISIBLE);
			}else{
				next.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	@Override
	protected void onPause() {
		super.onPause();		
		// Stops tracking on a schedule rather than at once, matching startTracking in onResume.
		GPSTracker.getInstance().scheduleStopGPSTracking();		
	}

}
