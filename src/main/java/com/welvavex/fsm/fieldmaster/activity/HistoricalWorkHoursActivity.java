/*
 * Lists the hours worked on a task, sorted, in a list view. In work-order mode the rows are the
 * task's own hours. Otherwise they are rebuilt from the historical site info, but only when that
 * info belongs to the same resource as the task. A night-shift flag read from preferences during
 * setup is handed to the row adapter, and the list is rebuilt on every onResume.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.WorkHoursAddArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ListViewScrollHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HistoricalWorkHoursActivity extends AppCompatActivity {

	HistoricalSiteInfo historicalSiteInfo = null;
	WorkHoursAddArrayAdapter workHoursAddArrayAdapter = null;
	ListView workHoursListView = null;
	List<TaskHours> workHoursList = null;
	Task task;
	boolean isWorkOrder = false;
	Toolbar toolBar;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * True only when the preference "support_for_working_over_midnight" is "Y" (any case) and
	 * "workingOverMidnight" is set; otherwise it stays false.
	 */
	boolean isNightShiftEmp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeVariables();
	}

	private void initializeVariables() {
		setContentView(R.layout.historical_task_work_hours);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		workHoursListView = (ListView) findViewById(R.id.historicalworkHoursList);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			task = extras.getParcelable("task");
			isWorkOrder = extras.getBoolean("workorder");
			historicalSiteInfo = extras.getParcelable("info");
			String title = getString(R.string.work_hours);
			if (isWorkOrder) {
				setTitle(title + "(" + task.getExternalTaskReference() + ")");
			} else {
				setTitle(getString(R.string.previous_task_hours) + "(" + task.getExternalTaskReference() + ")");
			}
		}
		SharedPreferences sharedPreferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		if (null != sharedPreferences.getString("support_for_working_over_midnight", null) && (sharedPreferences.getString("support_for_working_over_midnight", null)).equalsIgnoreCase("Y") && sharedPreferences.getBoolean("workingOverMidnight", false)) {
			isNightShiftEmp = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh ArrayList is needed each time because the work-order branch replaces the list
		// with a fixed-size Arrays.asList view, and calling clear() on that view during the next
		// resume would throw.
		workHoursList = new ArrayList<TaskHours>();
		prepolulateAdapter();

	}

	private void prepolulateAdapter() {
		workHoursList.clear();
		if (isWorkOrder) {
			if (null != task.getTaskHours() && task.getTaskHours().length > 0) {
				// Arrays.asList is backed by the task's array, so the sort below reorders the
				// task's own hours in place.
				workHoursList = Arrays.asList(task.getTaskHours());
				if (null != workHoursList && workHoursList.size() > 0) {
					Collections.sort(workHoursList);
					setAdapter();
				}
			}
		} else if (task.getResourceId() == Long.parseLong(historicalSiteInfo.getResourceId())) {
			for (TaskTimeType workHours : historicalSiteInfo.getTaskTimeTypes()) {
				System.out.println("workHours.taskTimeType() ===>>>>>" + workHours);
				if (workHours.getTimeType().equalsIgnoreCase("HRS")) {
					TaskHours hours = new TaskHours();
					// The start time is UTC seconds converted to milliseconds and stored as whole
					// minutes since the epoch; the end adds the duration, treated as minutes. For
					// example, utc 1200 with duration 90 gives a start of 1,200,000 ms, stored as
					// 20, and an end of 6,600,000 ms, stored as 110.
					Date date = new Date(workHours.getStartDateTime().getUtc() * 1000L);
					hours.setStartTime(date.getTime() / 60000);
					long millis = date.getTime() + (workHours.getDuration() * 60 * 1000);
					hours.setEndDTime(millis / 60000);
					hours.setTypeName(workHours.getTypeName());
					workHoursList.add(hours);
				}
			}
			if (null != workHoursList && workHoursList.size() > 0) {
				Collections.sort(workHoursList);
				setAdapter();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing for a null or empty list, leaving any adapter from an earlier resume in place.
	 */
	private void setAdapter() {
		if (null != workHoursList && workHoursList.size() > 0) {
			workHoursAddArrayAdapter = new WorkHoursAddArrayAdapter(this,
					workHoursList, task, true, isNightShiftEmp);
			workHoursListView.setAdapter(workHoursAddArrayAdapter);
			ListViewScrollHelper.getListViewSize(workHoursListView);
			workHoursAddArrayAdapter.notifyDataSetChanged();
		}
	}


}
