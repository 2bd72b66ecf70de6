/*
 * Lists the leave timesheet entries and reloads them from the timesheet store each time the screen
 * resumes. Tapping a row opens the form with that entry and the action "edit". The apply button
 * opens the form with a new entry for today, filled from the leave definition passed in.
 * loadLeaves replaces the static list and the adapter together, so a row position always indexes
 * the list currently shown.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.TimeSheetOnleaveArrayAdapter;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the stored leaves (event definition 1014). A row opens the leave form to edit or cancel it;
 * the apply button opens it for a new leave. The list is kept in timeSheetEventList, which the form
 * and the calendar check for overlaps.
 */
public class TimeSheetOnleaveActivity extends AppCompatActivity {

	/**
	 * This id is used both to query the stored leaves and to stamp new ones.
	 */
	private static final int LEAVE_DEFINITION_ID = 1014;

	/** The leaves shown, never null. */
	public static List<TimeSheet> timeSheetEventList = new ArrayList<TimeSheet>();

	Toolbar toolBar;
	ListView listView;
	/** The leave row of the timesheet menu: person, sensor and tenant for new leaves. */
	TimeSheet leaveDefinition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leave_list_screen);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.TS_1014);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Stays null without extras. New leaves then get no name, person, sensor or tenant.
			leaveDefinition = extras.getParcelable("timesheet");
		}

		listView = (ListView) findViewById(R.id.leave_list_view);
		// The empty view is shown while the adapter has no rows.
		listView.setEmptyView(findViewById(R.id.leave_list_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TimeSheetOnleaveActivity.this, TimeSheetOnleaveFormActivity.class);
				// The position indexes the static list that loadLeaves last set, which is the list
				// the current adapter shows.
				intent.putExtra("timesheet", timeSheetEventList.get(position));
				intent.putExtra("action", "edit");
				startActivity(intent);
			}
		});
		findViewById(R.id.leave_list_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyLeave();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reload happens on every resume, so changes saved in the form appear on return.
		loadLeaves();
	}

	/**
	 * Reloads the leaves that are not deleted, earliest first.
	 */
	private void loadLeaves() {
		List<TimeSheet> leaves = new ArrayList<TimeSheet>();
		List<TimeSheet> stored = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByEventDefinition(new int[]{LEAVE_DEFINITION_ID});
		if (stored != null) {
			for (TimeSheet timeSheet : stored) {
				// Entries with deleteStatus 1 are hidden. Entries without a start date are
				// dropped, which also keeps the comparator below free of nulls.
				if (timeSheet.getDeleteStatus() != 1 && timeSheet.getEventOccuredStartDt() != null) {
					leaves.add(timeSheet);
				}
			}
		}
		Collections.sort(leaves, new Comparator<TimeSheet>() {
			@Override
			public int compare(TimeSheet a, TimeSheet b) {
				// Ascending by start date. Collections.sort is stable, so entries with equal start
				// dates keep the order in which they were stored.
				return a.getEventOccuredStartDt().compareTo(b.getEventOccuredStartDt());
			}
		});
		// A new list replaces the old one rather than being filled in place.
		timeSheetEventList = leaves;
		listView.setAdapter(new TimeSheetOnleaveArrayAdapter(this, timeSheetEventList));
	}

	/**
	 * Opens the form for a new leave starting today.
	 */
	private void applyLeave() {
		TimeSheet timeSheet = new TimeSheet();
		timeSheet.setEventDefinitionId(LEAVE_DEFINITION_ID);
		if (leaveDefinition != null) {
			timeSheet.setEventName(leaveDefinition.getEventName());
			timeSheet.setPersonId(leaveDefinition.getPersonId());
			timeSheet.setSensorId(leaveDefinition.getSensorId());
			timeSheet.setTenantId(leaveDefinition.getTenantId());
		}
		Calendar today = Calendar.getInstance();
		// Sets the start to local midnight, so the new leave begins at 00:00:00.000 today.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		timeSheet.setEventOccuredStartDt(today.getTime());
		Intent intent = new Intent(this, TimeSheetOnleaveFormActivity.class);
		intent.putExtra("timesheet", timeSheet);
		// No "action" extra is set here, which lets the form tell a new leave from an edit.
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
