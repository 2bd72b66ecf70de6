/*
 * Shows the status history of one task as a list grouped by day. onCreate loads the task named by
 * the "taskId" argument; onCreateView then calls setupAdapter, which fetches the task's
 * progressions, groups them into day buckets with groupDataIntoHashMap, flattens the buckets into
 * consolidatedList as a header followed by its rows, sets a date-range label and installs
 * TimesheetTaskProgressionAdaptor. Labels come from getTaskProgressionString, with some adjusted
 * by looking at the previous entry.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment to show task history
 */
public class TimesheetTaskProgressionsFragment extends Fragment{
	Task task;
	TimesheetTaskProgressionAdaptor arrayAdapter;
	TextView progressionDate;
	RecyclerView timesheettaskprogressionRecyler;
	/**
	 * Cleared and refilled by each setupAdapter call; the same instance is handed to the adapter.
	 */
	List<ListItem> consolidatedList = new ArrayList<ListItem>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.timesheet_taskprogression_fragment, container, false);
		timesheettaskprogressionRecyler=(RecyclerView)v.findViewById(R.id.timesheettaskprogressionRecyler);
		timesheettaskprogressionRecyler.setHasFixedSize(true);
		progressionDate = (TextView) v
				.findViewById(R.id.progressionDate);
		setupAdapter();
		return v;
	};

	private void setupAdapter() {
		List<ListItem> consolidatedListdummy = new ArrayList<ListItem>();
		SimpleDateFormat myFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
		// Relies on task having been loaded in onCreate, which the fragment lifecycle runs before
		// onCreateView.
		final List<TaskProgression> taskProgressionlist = DelegateTaskAPI.getInstance().getTaskProgressionForTaskId(task.getTaskId());

		LinkedHashMap<String, List<PojoOfTaskProgressionDate>> hashMap = groupDataIntoHashMap(taskProgressionlist);
		consolidatedList.clear();

		// LinkedHashMap keeps days in the order first seen, so progressions at 9:00 and 10:00 on
		// one day and 8:00 the next give a header, two rows, a header, one row.
		for (String date : hashMap.keySet()) {
			DateItem dateItem = new DateItem();
			dateItem.setDate(date);
			consolidatedList.add(dateItem);

			for (PojoOfTaskProgressionDate pojoOfTaskProgressionDate : hashMap.get(date)) {
				GeneralItem generalItem = new GeneralItem();
				generalItem.setPojoOfJsonArray(pojoOfTaskProgressionDate);
				consolidatedList.add(generalItem);
			}
		}

		// The range label uses the first and last entries in the order fetched; progression times
		// are treated as seconds and multiplied by 1000L to give the long milliseconds value that
		// format expects.
		if (taskProgressionlist != null && taskProgressionlist.size()>0) {
			progressionDate.setText(
					myFormat.format(taskProgressionlist.get(0).getProgressionTime()*1000L)
							+ "  -  "
							+ myFormat.format(taskProgressionlist
							.get(taskProgressionlist.size() - 1)
							.getProgressionTime()*1000L));
		}

		this.arrayAdapter = new TimesheetTaskProgressionAdaptor(consolidatedList,getActivity());
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		timesheettaskprogressionRecyler.setLayoutManager(linearLayoutManager);
		timesheettaskprogressionRecyler.setAdapter(arrayAdapter);
		arrayAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Bundle.getLong returns 0 when the argument is missing.
		long taskId = getArguments().getLong("taskId");
		task = DelegateTaskAPI.getInstance().getTask(taskId);
	}

	@SuppressLint("SimpleDateFormat")
	private LinkedHashMap<String, List<PojoOfTaskProgressionDate>> groupDataIntoHashMap(List<TaskProgression> listOfAllDates) {

		String dateFormat = "EEE, MMM d,yyyy";
		java.text.DateFormat sdf = new SimpleDateFormat(dateFormat);
		// The day key uses a fixed pattern, while the time part follows the device's 12- or
		// 24-hour setting.
		java.text.DateFormat timeFormat=android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		LinkedHashMap<String, List<PojoOfTaskProgressionDate>> groupedHashMap = new LinkedHashMap<String , List<PojoOfTaskProgressionDate>>();

		for (int counter=0;counter<listOfAllDates.size();counter++) {
			TaskProgression currentTaskProgressionOnly = listOfAllDates.get(counter);

			// The previous entry decides how an onRouteAborted entry is labelled: after onSite it
			// gets the suspend label, after onRoute the journey-aborted label, and otherwise,
			// including as the first entry, it keeps the combined label from
			// getTaskProgressionString.
			TaskProgression previousTaskProgressionOnly = null;
			if(counter>0)
				previousTaskProgressionOnly=listOfAllDates.get(counter-1);

			String taskProgression=null;
			if(previousTaskProgressionOnly!=null) {
				taskProgression=getTaskProgressionString(currentTaskProgressionOnly,taskProgression);
				if(previousTaskProgressionOnly.getMethod().equalsIgnoreCase(ApplicationContextProvider.getContext().getString(R.string.onSite))
						&& currentTaskProgressionOnly.getMethod().equalsIgnoreCase(ApplicationContextProvider.getContext().getString(R.string.onRouteAborted))
						)
					taskProgression = ApplicationContextProvider.getContext().getString(R.string.supend_task);


				if(previousTaskProgressionOnly.getMethod().equalsIgnoreCase(ApplicationContextProvider.getContext().getString(R.string.onRoute))
						&& currentTaskProgressionOnly.getMethod().equalsIgnoreCase(ApplicationContextProvider.getContext().getString(R.string.onRouteAborted))
						)
					taskProgression = ApplicationContextProvider.getContext().getString(R.string.JourneyAborted);

			}
			else
				taskProgression=getTaskProgressionString(currentTaskProgressionOnly,taskProgression);

			// Entries are bucketed by this day string; a day that shows up again later joins its
			// earlier bucket rather than starting a new one.
			String date = sdf.format(listOfAllDates.get(counter).getProgressionTime()*1000L);
			// Each row's text is the formatted time, " - ", and the label, and the row also keeps
			// the day string.
			PojoOfTaskProgressionDate pojoOfTaskProgressionDate=new PojoOfTaskProgressionDate(timeFormat.format(listOfAllDates.get(counter).getProgressionTime()*1000L)
					+" - "+taskProgression,sdf.format(listOfAllDates.get(counter).getProgressionTime()*1000L));

			if (groupedHashMap.containsKey(date)) {
				// The key is already in the HashMap; add the pojo object
				// against the existing key.
				groupedHashMap.get(date).add(pojoOfTaskProgressionDate);
			} else {
				// The key is new in the HashMap; create a new list with a
				// single event after adding the key.
				List<PojoOfTaskProgressionDate> list = new ArrayList<PojoOfTaskProgressionDate>();
				list.add(pojoOfTaskProgressionDate);
				groupedHashMap.put(date, list);
			}

		}

		return groupedHashMap;
	}

	/**
	 * Matches the method name case-insensitively against string resources, with
	 * closeTaskIncomplete as a literal, and returns the display label; for an unmatched method it
	 * returns the taskProgression passed in, which both callers pass as null.
	 */
	private String getTaskProgressionString(TaskProgression currentTaskProgressionOnly,String taskProgression)
	{
		if (currentTaskProgressionOnly.getMethod().equalsIgnoreCase(
				ApplicationContextProvider.getContext().getString(
						R.string.acceptTask))) {
			taskProgression = ApplicationContextProvider.getContext().getString(
					R.string.Accepted);
		} else if (currentTaskProgressionOnly.getMethod().equalsIgnoreCase(ApplicationContextProvider
				.getContext().getString(R.string.onRoute))) {
			taskProgression = ApplicationContextProvider.getContext().getString(
					R.string.EnRoute);
		} else if (currentTaskProgressionOnly.getMethod().equalsIgnoreCase(ApplicationContextProvider
				.getContext().getString(R.string.onSite))) {
			taskProgression = ApplicationContextProvider.getContext().getString(
					R.string.OnSite);
		} else if (currentTaskProgressionOnly.getMethod().equalsIgnoreCase(ApplicationContextProvider
				.getContext().getString(R.string.closeTaskComplete))) {
			taskProgression = ApplicationContextProvider.getContext().getString(R.string.ClosedComplete);
		} else if (currentTaskProgressionOnly.getMethod().equalsIgnoreCase("closeTaskIncomplete")) {
			taskProgression = ApplicationContextProvider.getContext().getString(R.string.ClosedInComplete);
		}else if (currentTaskProgressionOnly.getMethod().equalsIgnoreCase(ApplicationContextProvider
				.getContext().getString(R.string.onRouteAborted))) {
			// onRouteAborted on its own gets both labels joined by " / "; groupDataIntoHashMap
			// replaces this with one of them when the previous entry tells which applies.
			taskProgression = ApplicationContextProvider.getContext().getString(R.string.supend_task)+" / "+ApplicationContextProvider
					.getContext().getString(R.string.JourneyAborted);
		}

		return taskProgression;
	}


}
