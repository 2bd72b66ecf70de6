/*
 * Backs an expandable list of tasks. Each group row shows a task's resource name, title, customer
 * reference, status and priority icons, and the start and end of its hours. A task has at most one
 * child row, which holds its closure notes and a nested list of its hours. getGroupView and
 * getChildView both rebuild that hours list through getTaskhoursForTask, which merges the task's
 * TaskHours array with the "HRS" time types of its HistoricalSiteInfo entries and sorts the
 * result. Recycled rows get their views back from a HeaderViewHolder or ChildViewHolder stored in
 * the view's tag.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WorkOrderListArrayAdapter extends BaseExpandableListAdapter{
	private Context context;
	private LayoutInflater inflater ;
	/**
	 * Held by reference, not copied, so group positions index straight into the caller's list.
	 */
	List<Task> taskList;
	boolean nearByTab=true;
	 DateFormat dateFormat = null;
	 DateFormat timeFormat = null;
	 SimpleDateFormat simpleDateFormat = null;
	 /**
	  * Stays null unless the constructor's context is a MyTasksActivity; getChildView then passes
	  * false as the night-shift flag.
	  */
	 private MyTasksActivity activity ;
	 public WorkOrderListArrayAdapter(Context context,List<Task> taskList)
	 {
		 inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.context = context;
			this.taskList=taskList;
		 simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 dateFormat = android.text.format.DateFormat.getDateFormat(context);
		 timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			if(context instanceof MyTasksActivity) {
				activity  = (MyTasksActivity)context;
			}
	 }
	 
	 
	/**
	 * Returns the group's Task whatever childPosition is, since the single child draws the whole
	 * task.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return taskList.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions only and repeat across groups, which is why hasStableIds returns
		// false.
		return childPosition;
	}
    @Override
	public int getChildrenCount(int groupPosition) {
		// The count is 1 when the TaskHours or HistoricalSiteInfo array is non-empty, since one
		// child shows the whole merged hours list and the notes, and 0 when both are null or empty.
		Task task=taskList.get(groupPosition);
		int historicalSiteInfoCount=0;
		int taskHoursCount=0;


		int childcount=0;
		// Only whether childcount ends above zero matters, because the return maps any positive
		// count to 1.
		if ((task.getTaskHours()!=null && task.getTaskHours().length>0) || (task.getHistoricalSiteInfo()!=null && task.getHistoricalSiteInfo().length>0)) // either taskhours or historical site info.
		{
			if (task.getTaskHours()!=null && task.getTaskHours().length>0)
			{
				historicalSiteInfoCount=task.getTaskHours().length;
				childcount= historicalSiteInfoCount;

			}
			else
			{
				taskHoursCount=task.getHistoricalSiteInfo().length;
				childcount=  taskHoursCount ;

			}

		}else if ((task.getTaskHours()!=null && task.getTaskHours().length>0 && (task.getHistoricalSiteInfo()!=null && task.getHistoricalSiteInfo().length>0)))
		{
			historicalSiteInfoCount=task.getTaskHours().length;
			taskHoursCount=task.getHistoricalSiteInfo().length;
			childcount= historicalSiteInfoCount +taskHoursCount ;

		}
		else
		{
			childcount=0;
		}
		return childcount > 0 ? 1 : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return taskList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return taskList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
    @Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder;
		// A recycled row keeps whatever the last bind put in it, so every view below is set on
		// both branches of each check: visible or gone, adapter set or cleared.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.workorder_task_work_hours, null);
			viewHolder = new ChildViewHolder();

			viewHolder.workHoursListView=convertView.findViewById(R.id.historicalworkHoursList);

			viewHolder.taskClosureNotesEditText = convertView.findViewById(R.id.taskClosureNotesEditText);
			viewHolder.taskClosureLayout=convertView.findViewById(R.id.taskClosureLayout);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ChildViewHolder) convertView.getTag();
		}
		List<TaskHours> taskHours=getTaskhoursForTask(taskList.get(groupPosition));

		Task t=taskList.get(groupPosition);
		// Null notes hide the WebView, while an empty string still shows it with an empty pre
		// block.
		if (t.getClosureNotes()!=null) {

			viewHolder.taskClosureNotesEditText.setVisibility(View.VISIBLE);

				viewHolder.taskClosureNotesEditText.setWebChromeClient(new WebChromeClient());
				viewHolder.taskClosureNotesEditText.getSettings().setJavaScriptEnabled(true);
				viewHolder.taskClosureNotesEditText.getSettings().setCacheMode(2); // Don't use the cache
				// htmlEncode escapes markup characters so the notes show as text, and the pre
				// style keeps their line breaks while wrapping long words.
				String notes = t.getClosureNotes().length() > 0 ? TextUtils.htmlEncode(t.getClosureNotes()) : "";
				viewHolder.taskClosureNotesEditText.loadDataWithBaseURL("", "<pre style=\"white-space:pre-wrap;word-wrap: break-word;\">" + notes + "</pre>", "text/html", "UTF-8", null);

		}else{
			viewHolder.taskClosureNotesEditText.setVisibility(View.GONE);
		}
		if (taskHours!=null && taskHours.size()>0)
		{
			// A new adapter is built on every bind from the freshly merged list.
			WorkHoursAddArrayAdapter	arrayAdapter=new WorkHoursAddArrayAdapter(context, taskHours,null,true,activity!=null ? activity.isNightShiftEmp() : false);
			viewHolder.workHoursListView.setAdapter(arrayAdapter);
			arrayAdapter.notifyDataSetChanged();
		}
		else
		{
			// Clearing the adapter keeps a recycled row from showing the previous task's hours.
			viewHolder.workHoursListView.setAdapter(null);
		}
		

		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		HeaderViewHolder viewHolder;
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.workorder_task_list_layout, null);
			viewHolder = new HeaderViewHolder();
			viewHolder.taskemployeeName = (TextView) convertView.findViewById(R.id.taskemployeeName);
			viewHolder.taskTitle = (TextView) convertView.findViewById(R.id.taskTitle);
			viewHolder.taskStatusImage=(ImageView)convertView.findViewById(R.id.taskstatusImage);
			viewHolder.taskpriorityImage=(ImageView)convertView.findViewById(R.id.taskpriorityImage);
			viewHolder.taskCustomerReference = (TextView) convertView.findViewById(R.id.taskCustomerReference);
			viewHolder.taskHoursGroup = (TextView) convertView.findViewById(R.id.taskHoursGroup);
			viewHolder.taskHoursStartEnd = (TextView) convertView.findViewById(R.id.taskHoursStartEnd);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (HeaderViewHolder) convertView.getTag();
		}
		Task task=taskList.get(groupPosition);
		List<TaskHours> taskHours=getTaskhoursForTask(task);
		viewHolder.taskemployeeName.setText(task.getResourceDisplayName());
		viewHolder.taskHoursGroup.setText("BREAK 3h:45m, NORMAL 7h, TRAVEL 2h:30m");
		if (taskHours!=null && taskHours.size()>0)
		{
			viewHolder.taskHoursStartEnd.setVisibility(View.VISIBLE);
			// The list is already sorted, so the first entry gives the start and the last entry
			// gives the end. For example, sorted spans [1000,1060] and [1100,1150] epoch minutes
			// show the times for minutes 1000 and 1150.
			viewHolder.taskHoursStartEnd.setText(context.getString(R.string.start)+":"+getAndroidTimeStringFromEpochMinutes(taskHours.get(0).getStartTime())+" \n"+context.getString(R.string.end)+":"+ getAndroidTimeStringFromEpochMinutes(taskHours.get(taskHours.size()-1).getEndDTime()));

		}else
		{
			viewHolder.taskHoursStartEnd.setVisibility(View.GONE);
		}
		viewHolder.taskTitle.setText(task.getTitle());
		viewHolder.taskCustomerReference.setText(task.getCustomerReference()
		);
		// Status codes are compared case-insensitively. For any other code the icon background is
		// cleared.
		if (task.getTaskStatus().equalsIgnoreCase("FDS"))
		{
			viewHolder.taskStatusImage.setBackgroundResource(R.drawable.dispatched);
		}
		else if (task.getTaskStatus().equalsIgnoreCase("DIS"))
		{
			viewHolder.taskStatusImage.setBackgroundResource(R.drawable.accepted);
		}
		else if (task.getTaskStatus().equalsIgnoreCase("ONR"))
		{
			viewHolder.taskStatusImage.setBackgroundResource(R.drawable.travel);
		}
		else if (task.getTaskStatus().equalsIgnoreCase("INP"))
		{
			viewHolder.taskStatusImage.setBackgroundResource(R.drawable.onsite);
		}
		else if (task.getTaskStatus().equalsIgnoreCase("COM"))
		{
			viewHolder.taskStatusImage.setBackgroundResource(R.drawable.closed);
		}
		else if (task.getTaskStatus().equalsIgnoreCase("INC"))
		{
			viewHolder.taskStatusImage.setBackgroundResource(R.drawable.incomplete);
		}
		else if (task.getTaskStatus().equalsIgnoreCase("HIS"))
		{
			viewHolder.taskStatusImage.setBackgroundResource(R.drawable.historical);
		}
		else
		{
			// Resource 0 removes any icon left on a recycled row.
			viewHolder.taskStatusImage.setBackgroundResource(0);
		}
		// Lower importance numbers give higher priority. Values of 7 or less show high, 15 or more
		// show low, and 8 through 14 show normal. For example, 10 shows normal.
		if (task.getImportance()<=7)
		{
			viewHolder.taskpriorityImage.setBackgroundResource(R.drawable.high);
		}
		else if (task.getImportance()>=15)
		{
			viewHolder.taskpriorityImage.setBackgroundResource(R.drawable.low);
		}
		else
		{
			viewHolder.taskpriorityImage.setBackgroundResource(R.drawable.normal);
		}
		return convertView;
	}
	/**
	 * Converts minutes to milliseconds in long arithmetic because epochMinutes is long. For
	 * example, 60 becomes 3,600,000 ms, one hour after the epoch. The formats come from
	 * TechAppContextProvider's context rather than the adapter's and are built on each call.
	 */
	private String getAndroidTimeStringFromEpochMinutes(long epochMinutes) {
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());

		java.util.Date date = new java.util.Date(epochMinutes * 60 * 1000);
		return dateFormat.format(date)+ " " + timeFormat.format(date);
	}

	/**
	 * Never returns null: when neither source has entries, the result is an empty list.
	 */
	private List<TaskHours> getTaskhoursForTask(Task task)
	{
		List<TaskHours> taskHours = new ArrayList<>();
		if ((task.getTaskHours()!=null && task.getTaskHours().length>0))
		{
			// The array is copied into an ArrayList because Arrays.asList is fixed-size and HRS
			// entries are appended below.
			taskHours =new ArrayList<>(Arrays.asList(task.getTaskHours()));
		}
		if (task.getHistoricalSiteInfo()!=null)
		{
		 List<HistoricalSiteInfo> historicalSiteInfoList=Arrays.asList(task.getHistoricalSiteInfo());

		for (HistoricalSiteInfo historicalSiteInfo:historicalSiteInfoList)
		{
			// Each HistoricalSiteInfo must return a non-null getTaskTimeTypes array for this loop.
			for (TaskTimeType taskTimeType:historicalSiteInfo.getTaskTimeTypes())
			{

				// Time types with any other code are skipped.
				if (taskTimeType.getTimeType().equalsIgnoreCase("HRS")) // taskHours
				{

					TaskHours taskHour=new TaskHours();
					// getUtc is in seconds and returns a long, so the ×1000 to milliseconds is done in
					// long arithmetic.
					Date startDate=new Date(taskTimeType.getStartDateTime().getUtc()*1000);
					// startTimeNnanos holds milliseconds since the epoch, as Date.getTime returns.
					long startTimeNnanos=startDate.getTime();
					// Integer division to minutes drops the seconds. For example, utc 90 gives
					// 90,000 ms and a start of 1.
					taskHour.setStartTime(startTimeNnanos / (60*1000));

					// The end is computed from the unrounded start in milliseconds plus the
					// duration in minutes. For example, 90,000 ms plus 30 minutes gives 1,890,000
					// ms and an end of 31.
					Date endDate=new Date(startTimeNnanos+(taskTimeType.getDuration()*60*1000));
					long endTimeNnanos=endDate.getTime();

					taskHour.setEndDTime(endTimeNnanos / (60*1000));
					taskHour.setTypeName(taskTimeType.getTypeName());
					taskHours.add(taskHour);
				}
			}


		}
		}

		if (taskHours!=null && taskHours.size()>0) {
			// Sorting uses TaskHours' natural ordering, so array entries and historical entries
			// end up interleaved by it rather than grouped by source.
			Collections.sort(taskHours);
		}
		return taskHours;
	}
    @Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	/**
	 * Caches the group row's views so findViewById runs only when a row is first inflated.
	 */
	static class HeaderViewHolder {
		private TextView taskemployeeName;
		private TextView taskTitle;
		ImageView taskStatusImage;
		private TextView taskCustomerReference ;
		ImageView taskpriorityImage;
		private TextView taskHoursGroup;
		private TextView taskHoursStartEnd;


	}
	/**
	 * Caches the child row's nested hours list and the WebView that renders the closure notes.
	 */
	static class ChildViewHolder {
		private ListView workHoursListView;
		private WebView taskClosureNotesEditText;
		private LinearLayout taskClosureLayout;

	}
	

}
