/*
 * Builds one row per Task in a task list, inflating a fresh row on every getView call. Each row
 * shows the title and type, falling back to not-provided strings, plus any incomplete reason and
 * closure notes in a WebView. It also shows a closure date and time taken from the task's last
 * historical site info entry, an icon for the task status and an icon for its importance.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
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
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SiteListArrayAdapter extends ArrayAdapter<Task>{

	private LayoutInflater inflater;
	private Context context;
	List<Task> taskList;
	boolean nearByTab = true;
	DateFormat dateFormat = null, timeFormat = null;
	SimpleDateFormat simpleDateFormat = null;
	private MyTasksActivity activity;

	public SiteListArrayAdapter(Context context, List<Task> taskList, boolean nearbyTab) {
		super(context,R.layout.site_task_list_layout,taskList);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.taskList = taskList;
		this.nearByTab = nearbyTab;
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		// The hosting MyTasksActivity is kept only when the context is one; any other context
		// leaves the activity field null.
		if(context instanceof MyTasksActivity){
			activity = (MyTasksActivity) context;
		}
		
	}

	/* 
	 * here we must override the getView(int position, View convertView, ViewGroup parent)
	 * method we use to get the View object from each Object and assign the
	 * Object values.
	 */

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {


		// Because each row is freshly inflated, any view whose data is absent keeps the state the
		// layout gives it.
		View row = inflater.inflate(R.layout.site_task_list_layout, parent, false);

		//object we must show, and all the Views we must populate in the row

		TextView taskClosureDateTime = ((TextView) row.findViewById(R.id.taskClosureDateTime));

		TextView taskTitle = ((TextView) row.findViewById(R.id.taskTitle));
		TextView taskType = ((TextView) row.findViewById(R.id.taskType));
		TextView taskincompleteReaonText = ((TextView) row.findViewById(R.id.taskincompleteReaonText));
		LinearLayout taskIncompleteReasonLayout = (LinearLayout) row.findViewById(R.id.taskIncompleteReasonLayout);
		WebView taskClosureNotesEditText = ((WebView) row.findViewById(R.id.taskClosureNotesEditText)); 

		ImageView taskstatusImage = ((ImageView) row.findViewById(R.id.taskstatusImage));
		ImageView taskpriorityImage = ((ImageView) row.findViewById(R.id.taskpriorityImage)); 


		Task task = taskList.get(position);

		//preparation of strings
		taskType.setText(task.getTaskType() != null ? task.getTaskType() : context.getString(R.string.tasktype_not_provided));

		// getTaskStatus is called on every row here and again below, so each task must carry a
		// non-null status or equalsIgnoreCase throws a NullPointerException.
		if(task.getTaskStatus().equalsIgnoreCase("INC") && task.getIncompleteReason()!=null){
			taskIncompleteReasonLayout.setVisibility(View.VISIBLE);
			taskincompleteReaonText.setText(task.getIncompleteReason());
		}
		if(task.getClosureNotes()!=null){
			taskClosureNotesEditText.setWebChromeClient(new WebChromeClient());
			taskClosureNotesEditText.getSettings().setJavaScriptEnabled(true);
			taskClosureNotesEditText.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// The notes are HTML-escaped and placed in a pre block with pre-wrap and break-word
			// styles, so line breaks are kept and long text wraps in the WebView; empty notes pass
			// null as the data.
			String closureNotes = (task.getClosureNotes()!=null && task.getClosureNotes().length()>0) ? task.getClosureNotes() : "";
			String urlString = closureNotes != null && closureNotes.length() >0 ? "<pre style=\"white-space:pre-wrap;word-wrap: break-word;\">" + TextUtils.htmlEncode(closureNotes) + "</pre>" : null;
			taskClosureNotesEditText.loadDataWithBaseURL("", urlString, "text/html", "UTF-8", null);
		}
		
		String time = null;
		List<TaskTimeType> timeTypes = null;
		HistoricalSiteInfo[] historicalSiteInfo = task.getHistoricalSiteInfo();

		//setting closure date and time
		if(task.getHistoricalSiteInfo() != null  && task.getHistoricalSiteInfo().length > 0
				&& historicalSiteInfo[historicalSiteInfo.length-1].getTaskTimeTypes() != null
				&& historicalSiteInfo[historicalSiteInfo.length-1].getTaskTimeTypes().length > 0){
			historicalSiteInfo = task.getHistoricalSiteInfo();
			timeTypes = java.util.Arrays.asList(historicalSiteInfo[historicalSiteInfo.length-1].getTaskTimeTypes());
			// Only the newest history entry, the last one in the array, is read. Its first time
			// type's progression time, in seconds since the epoch, is shown first as a default
			// closure time, which the loops below replace when they find a better match.
			long mdt = timeTypes.get(0).getProgressionDateTime().getUtc();
			Date date = new Date(mdt*1000);
			String tempGMTLocationDateString = dateFormat.format(date)+" "+timeFormat.format(date);
			taskClosureDateTime.setText(tempGMTLocationDateString);
		}
		// The last CLO or ICL entry wins, using its start time, and its text is also stored in
		// time so that the INC fallback below is skipped.
		if(timeTypes!=null && timeTypes.size()>0){
			for(TaskTimeType type : timeTypes){
				if(type.getTimeType().equalsIgnoreCase("CLO") || type.getTimeType().equalsIgnoreCase("ICL")){
					long mdt = type.getStartDateTime().getUtc();
					Date date = new Date(mdt*1000);
					String tempGMTLocationDateString = dateFormat.format(date)+" "+timeFormat.format(date);
					taskClosureDateTime.setText(tempGMTLocationDateString);
					time = tempGMTLocationDateString;
				}
			}

		}

		// Without any CLO or ICL entry, the start time of the last INC entry is shown instead;
		// with neither, the default set above stays.
		if(time==null && timeTypes != null && timeTypes.size() > 0){
			for(TaskTimeType type : timeTypes){
				if(type.getTimeType().equalsIgnoreCase("INC")){
					long mdt = type.getStartDateTime().getUtc();
					Date date = new Date(mdt*1000);
					String tempGMTLocationDateString = dateFormat.format(date)+" "+timeFormat.format(date);
					taskClosureDateTime.setText(tempGMTLocationDateString);
				}
			}

		}

		taskTitle.setText(task.getTitle() != null ? task.getTitle() : context.getString(R.string.tasktitle_not_provided));

		// Each known status code picks its own drawable; an unlisted code leaves the icon with the
		// layout's default background.
		if(task.getTaskStatus().equalsIgnoreCase("FDS"))
			taskstatusImage.setBackgroundResource(R.drawable.dispatched);
		else if(task.getTaskStatus().equalsIgnoreCase("DIS"))
			taskstatusImage.setBackgroundResource(R.drawable.accepted);
		else if(task.getTaskStatus().equalsIgnoreCase("ONR"))
			taskstatusImage.setBackgroundResource(R.drawable.travel);
		else if(task.getTaskStatus().equalsIgnoreCase("INP"))
			taskstatusImage.setBackgroundResource(R.drawable.onsite);
		else if(task.getTaskStatus().equalsIgnoreCase("COM"))
			taskstatusImage.setBackgroundResource(R.drawable.closed);
		else if(task.getTaskStatus().equalsIgnoreCase("INC"))
			taskstatusImage.setBackgroundResource(R.drawable.incomplete);
		else if(task.getTaskStatus().equalsIgnoreCase("HIS"))
			taskstatusImage.setBackgroundResource(R.drawable.historical);
		
		
		// Lower importance numbers mean higher priority: 7 or less is high, 15 or more is low, and
		// 8 to 14, for example 10, is normal.
		if(task.getImportance() <= 7)
			taskpriorityImage.setBackgroundResource(R.drawable.high);
		else if(task.getImportance() >= 15)
			taskpriorityImage.setBackgroundResource(R.drawable.low);
		else
			taskpriorityImage.setBackgroundResource(R.drawable.normal);



		return row;
	}

}
