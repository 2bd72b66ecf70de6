/*
 * Shows the settings menu as a list built from the settingsmenuarray string resource. Tapping a
 * row compares its text, ignoring case, with localized menu strings and opens the matching screen:
 * feedback, the components chooser for reporting an issue, help, about or legal. A row matching
 * none of these does nothing. GPS tracking starts on resume and a stop is scheduled on pause.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.SettingsMenuArrayAdapter;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;

/**
 * Provides the implementation for SettingsMenuActivity.
 */
public class SettingsMenuActivity extends AppCompatActivity  {

	ListView listView;
	Toolbar toolBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_sheet_menu);
		listView = (ListView) findViewById(R.id.genericlist);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);

		setTitle(R.string.settings);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The menu icon replaces the back arrow here, but pressing it still just finishes this
		// screen.
		actionBar.setHomeAsUpIndicator(R.drawable.menu);
		Resources res = getResources();
		String[] menuArray = res.getStringArray(R.array.settingsmenuarray);

		SettingsMenuArrayAdapter adapter = new SettingsMenuArrayAdapter(this, menuArray);
		listView.setAdapter(adapter);
		// Attaches the click handling once the adapter is set. The listener reads rows from the
		// same ListView.
		handleListClick(listView);
	}

	@Override
	public void onResume() {
		super.onResume();
		GPSTracker.getInstance().startTracking();
	}
	
	/**
	 * Perform click action for settings menu items.
	 * 
	 * @param listView
	 *            instance of ListView
	 */
	private void handleListClick(final ListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final String item = (String) listView.getItemAtPosition(position);
				Intent intent = null;
				// Rows are matched by label rather than position, so reordering the array is
				// harmless. An entry whose text differs from these strings, case aside, opens
				// nothing.
				if (item.equalsIgnoreCase(getString(R.string.feedback))) {
					intent = new Intent(SettingsMenuActivity.this, SettingsFeedbackActivity.class);
					startActivity(intent);
				} else if (item.equalsIgnoreCase(getString(R.string.report_issue))) {
					// Reporting an issue first opens the components chooser rather than the report
					// form itself.
					intent = new Intent(SettingsMenuActivity.this, SettingsComponentsActivity.class);
					startActivity(intent);
				} else if (item.equalsIgnoreCase(getString(R.string.action_help))) {
					intent = new Intent(SettingsMenuActivity.this, HelpActivity.class);
					startActivity(intent);
				} else if (item.equalsIgnoreCase(getString(R.string.action_about))) {
					intent = new Intent(SettingsMenuActivity.this, AboutActivity.class);
					startActivity(intent);
				}else if (item.equalsIgnoreCase(getString(R.string.action_legal))) {
					intent = new Intent(SettingsMenuActivity.this, LegalActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only schedules the GPS stop, so tracking keeps going for now while the user moves to
		// another screen.
		GPSTracker.getInstance().scheduleStopGPSTracking();
	}
}
