/*
 * Shows the task's historical site visits in a list under a toolbar with an up arrow. The task
 * comes from the "task" extra, and the visit array is wrapped as a list in its given order. The
 * adapter also receives the task and the signed-in resource id. A missing task or a missing
 * history gives an empty list rather than no adapter.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.SiteInfoArrayAdapter;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the earlier site visits of a task (extra "task", visits already sorted newest first), each
 * with links to its work hours and forms.
 */
public class TaskHistoryActivity extends AppCompatActivity {

	Toolbar toolBar;
	Task task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_history_screen);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.history);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// task stays null when there are no extras. It is passed to the adapter as null in
			// that case.
			task = extras.getParcelable("task");
		}

		// The default empty list means the adapter always gets a non-null list.
		List<HistoricalSiteInfo> historicalSiteInfos = new ArrayList<HistoricalSiteInfo>();
		if (task != null && task.getHistoricalSiteInfo() != null) {
			// Arrays.asList wraps the array as a fixed-size list, in the array's order.
			historicalSiteInfos = Arrays.asList(task.getHistoricalSiteInfo());
		}
		SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		// Read from the preferences on each open. It defaults to 0 when no resource id is stored.
		long loggedInResourceId = prefs.getLong("resourceId", 0);

		ListView listView = (ListView) findViewById(R.id.task_history_list);
		// The list is built once in onCreate and is not reloaded when the screen resumes.
		listView.setAdapter(new SiteInfoArrayAdapter(this, historicalSiteInfos, task, loggedInResourceId));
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
