/*
 * Builds one list row per HistoricalSiteInfo entry of a task's site history, inflating a fresh row
 * on every getView call instead of reusing convertView. Each row shows the employee name, the
 * closed status, any incomplete reason, closure notes in a WebView, start and end times taken from
 * the entry's time types, and the worked duration. Two icons open further screens from the hosting
 * TaskHistoryActivity. The hours icon shows only for the logged-in resource's own entries that
 * have an HRS time type, and the forms icon shows only when the entry has form data.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.FormListActivity;
import com.welvavex.fsm.fieldmaster.activity.HistoricalWorkHoursActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskHistoryActivity;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeType;
import com.welvavex.templatelibrary.formcontrols.FormGenerator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SiteInfoArrayAdapter extends ArrayAdapter<HistoricalSiteInfo>{

	List<HistoricalSiteInfo> historicalSiteInfos;
	private LayoutInflater inflater;
	private Context context;
	DateFormat dateFormat = null, timeFormat = null;
	SimpleDateFormat simpleDateFormat = null;
	boolean fromSitehistory = false;
	TaskHistoryActivity taskHistoryActivity = null;
	Task task = null;
	long loggedInResourceId;
	

	public SiteInfoArrayAdapter(Context context, List<HistoricalSiteInfo> historicalSiteInfos, Task task, long loggedInResourceId) {
		super(context,R.layout.task_sitehistory_info_list,historicalSiteInfos);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// The context must be a TaskHistoryActivity, since it is cast to one here and later used
		// to start the hours and form screens; any other context makes the constructor throw a
		// ClassCastException.
		this.taskHistoryActivity = (TaskHistoryActivity) context;
		this.historicalSiteInfos = historicalSiteInfos;
		
		// These formats follow the device's locale and 12/24-hour setting, and wherever a time is
		// shown below the two results are joined with a space.
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.fromSitehistory = fromSitehistory;
		this.task = task;
		this.loggedInResourceId = loggedInResourceId;
	}

	/* 
	 * here we must override the getView(int position, View convertView, ViewGroup parent)
	 * method we use to get the View object from each Object and assign the
	 * Object values.
	 */

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {


		// The row is inflated anew on each call, so every label below starts from the text the
		// layout gives it and the appended values never pile up on a reused row.
		View row = inflater.inflate(R.layout.task_sitehistory_info_list, parent, false);

		//object we must show, and all the Views we must populate in the row
		final HistoricalSiteInfo info = historicalSiteInfos.get(position);


		//assign the values of a list row

		TextView task_site_employee = (TextView)row.findViewById(R.id.task_site_employee);
		LinearLayout taskIncompleteReasonLayout = (LinearLayout) row.findViewById(R.id.taskIncompleteReasonLayout);
		LinearLayout tasksiteClosureLayout = (LinearLayout) row.findViewById(R.id.tasksiteClosureLayout);
		TextView task_site_status = (TextView) row.findViewById(R.id.task_site_status);
		TextView task_site_starttime = (TextView) row.findViewById(R.id.task_site_starttime);
		TextView task_site_endtime = (TextView) row.findViewById(R.id.task_site_endtime);
		TextView task_site_duration = (TextView) row.findViewById(R.id.task_site_duration);

		// The value is appended to the layout's own label text as last name, a comma, then first
		// name.
		task_site_employee.setText(task_site_employee.getText() + "  : " + info.getLastName() + ", " + info.getFirstName());
		String taskstate = info.getTaskStatus().toString();
		task_site_status.setText(task_site_status.getText() + "        : " + getCompleteStatus(taskstate));

		TextView taskincompleteReaonText = ((TextView) row.findViewById(R.id.taskincompleteReaonText));
		ImageView historical_taskhours_image = ((ImageView)row.findViewById(R.id.historical_taskhours_image));
		ImageView historical_templates = ((ImageView)row.findViewById(R.id.historical_templates));

		boolean hrsFlag = false;

		// The search stops at the first time type whose code is HRS, ignoring case; a null array
		// leaves the flag false and the hours icon hidden.
		if(info.getTaskTimeTypes()!=null) for(TaskTimeType tme : info.getTaskTimeTypes()){
			if(tme.getTimeType().equalsIgnoreCase("HRS")){
				hrsFlag = true;
				break;
			}
		}
		// The resource id is held as a string and parsed here, so it must be numeric; a null or
		// non-numeric id makes Long.parseLong throw NumberFormatException.
		if(loggedInResourceId==Long.parseLong(info.getResourceId()) && hrsFlag){
			historical_taskhours_image.setVisibility(View.VISIBLE);
			historical_taskhours_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent workhours = new Intent(taskHistoryActivity,
							HistoricalWorkHoursActivity.class);
					// The clicked entry and the adapter's task are handed to the hours screen as
					// extras under "info" and "task".
					workhours.putExtra("info", info);
					workhours.putExtra("task", task);
					taskHistoryActivity.startActivity(workhours);
				}
			});	
		}
		else 
			historical_taskhours_image.setVisibility(View.GONE);

		//templates
		if(info.getFormDataDetails()!=null){
			historical_templates.setVisibility(View.VISIBLE);
			historical_templates.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					// With more than one form, the task's form list opens in history mode at this
					// row's position; with exactly one, that form opens directly and read-only;
					// with zero forms a click does nothing.
					if(info.getFormDataDetails().getFormDataInfo().length >1){
						Intent formlist = new Intent(taskHistoryActivity,FormListActivity.class);
						formlist.putExtra("task", task);
						formlist.putExtra("taskHistoryPage", true);
						formlist.putExtra("position", position);
						taskHistoryActivity.startActivity(formlist);
						
						
					}else{
						if(info.getFormDataDetails().getFormDataInfo().length==1){
				
							Intent in = new Intent(taskHistoryActivity,FormGenerator.class);
							//show the single form read-only
							in.putExtra("template",info.getFormDataDetails().getTemplateDetails().getTemplateDefinition());                    
							in.putExtra("templateData", info.getFormDataDetails().getFormData());
							in.putExtra("readonly", "yes");
							in.putExtra("title", task.getExternalTaskReference());
							taskHistoryActivity.startActivity(in);
						}
					}
		
				}
			});	
		}
		else{
			historical_templates.setVisibility(View.GONE);
		}
		WebView taskClosureNotesEditText = ((WebView) row.findViewById(R.id.taskClosureNotesEditText));


		// The reason block is made visible only for status INC with a non-null reason; otherwise
		// it keeps whatever visibility the layout gives it.
		if(info.getTaskStatus().equalsIgnoreCase("INC") && info.getIncompleteReason()!=null){
			taskIncompleteReasonLayout.setVisibility(View.VISIBLE);
			taskincompleteReaonText.setText(info.getIncompleteReason());

		}
		if(info.getClosureNotes()!=null){
			tasksiteClosureLayout.setVisibility(View.VISIBLE);
			taskClosureNotesEditText.setWebChromeClient(new WebChromeClient());
			taskClosureNotesEditText.getSettings().setJavaScriptEnabled(true);
			taskClosureNotesEditText.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// The notes are HTML-escaped so their text shows as typed, then wrapped in a pre block
			// whose pre-wrap and break-word styles keep line breaks while wrapping long lines to
			// the WebView's width.
			String urlString = "<pre style=\"white-space:pre-wrap;word-wrap: break-word;\">" + TextUtils.htmlEncode(info.getClosureNotes()) + "</pre>";
			taskClosureNotesEditText.loadDataWithBaseURL("", urlString, "text/html", "UTF-8", null);
		}

		// Time values are seconds since the epoch, hence the multiply by 1000 for Date. The end
		// time comes from the last CLO or ICL entry and the start time from the last STA entry,
		// since each later match overwrites an earlier one.
		if(info.getTaskTimeTypes()!=null && info.getTaskTimeTypes().length>0){
			String startDateTime = null;
			String endDateTime = null;
			List<TaskTimeType> timeTypes = java.util.Arrays.asList(info.getTaskTimeTypes());
			long endtime = -1l;
			long starttime = -1l;
			for(TaskTimeType ty : timeTypes){
				if(ty.getTimeType().equalsIgnoreCase("CLO") || ty.getTimeType().equalsIgnoreCase("ICL")){
					endtime = ty.getStartDateTime().getUtc();
					Date date = new Date(endtime*1000);
					endDateTime = dateFormat.format(date)+" "+timeFormat.format(date);
				}
				else if(ty.getTimeType().equalsIgnoreCase("STA")){
					starttime = ty.getStartDateTime().getUtc();
					Date date = new Date(starttime*1000);
					startDateTime = dateFormat.format(date)+" "+timeFormat.format(date);
				}
			}
			// Only when no CLO or ICL entry exists does the last INC entry supply the end time.
			if(endDateTime==null){
				for(TaskTimeType ty : timeTypes){
					if(ty.getTimeType().equalsIgnoreCase("INC")){
						endtime = ty.getStartDateTime().getUtc();
						Date date = new Date(endtime*1000);
						endDateTime = dateFormat.format(date)+" "+timeFormat.format(date);
					}
				}
			}
			if(startDateTime==null){
				task_site_starttime.setText(task_site_starttime.getText() + "       : No" );
			}else{
				task_site_starttime.setText(task_site_starttime.getText() + "       : " + startDateTime );
			}
			task_site_endtime.setText(task_site_endtime.getText() + "        : " + (endDateTime==null ? "No" : endDateTime));
			
			// Both values are in seconds: a start of 1000 and an end of 6400 give 5400, which
			// becomes 90 minutes and is shown as 1 hour and 30 minutes.
			long minutes = endtime - starttime;
			if(minutes!=-1){
				// Without both a start and an end time no duration can be worked out, so the line is hidden.
				if(starttime!=-1 && endtime!=-1){
					minutes= minutes/60;
					task_site_duration.setText(task_site_duration.getText() + "     : "+getCustomTaskDuration(minutes));
				}
				else
					task_site_duration.setVisibility(View.GONE);
			}
		}
		return row;
	}

	/**
	 * Any status other than COM, matched ignoring case, is reported as closed incomplete, so an
	 * unexpected code also shows the incomplete text.
	 */
	private String getCompleteStatus(String state) {
		if(state.equalsIgnoreCase("COM"))
			return context.getString(R.string.ClosedComplete);
		else 
			return context.getString(R.string.ClosedInComplete);
	}

	/**
	 * Splits the minutes into whole hours and a remainder and builds the text from singular or
	 * plural string resources: 60 gives 1 with the hour string, 75 gives 1 hour and 15 minutes,
	 * 125 gives 2 hours and 5 minutes, and anything under 60, including 0, gives only the minutes,
	 * such as 45 minutes.
	 */
	private String getCustomTaskDuration(long minutes) {

		int minute = (int) minutes ;
		int hours = minute/60;
		minute = minute % 60;

		if(hours>0){
			if(hours==1 && minute==0){
				return hours +" "+context.getString(R.string.hour);
			}else if(hours==1 && minute > 0){
				return hours +" "+context.getString(R.string.hour)+" "+context.getString(R.string.and)+" "+minute+" "+context.getString(R.string.minutes);
			}else if(hours>1 && minute == 0){
				return hours +" "+context.getString(R.string.hours);
			}else if(hours >1 && minute >0){
				return hours +" "+context.getString(R.string.hours)+" "+context.getString(R.string.and)+" "+minute+" "+context.getString(R.string.minutes);
			}else 
				return null;
		}else {
			return minute +" "+context.getString(R.string.minutes);
		}
	}
}
