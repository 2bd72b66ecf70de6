package com.welvavex.fsm.fieldmaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up addresses on the server by the text entered and returns the one picked as the String
 * extra "selectedAddress" (result OK).
 */
public class AddressSearchActivity extends AppCompatActivity {

	private static final String RETURN_ACTION = "com.welvavex.addresssearch.ActionResult";
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);

	Toolbar toolBar;
	EditText searchText;
	ListView resultList;
	TextView emptyText;
	View progressView;
	List<String> addresses = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_search_screen);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.address_search_title);

		searchText = (EditText) findViewById(R.id.address_search_text);
		resultList = (ListView) findViewById(R.id.address_search_results);
		emptyText = (TextView) findViewById(R.id.address_search_empty);
		progressView = findViewById(R.id.address_search_progress);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("selectedAddress", addresses.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		findViewById(R.id.address_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	private void search() {
		String query = searchText.getText().toString().trim();
		if (query.length() == 0) {
			ExceptionUtil.showErrorAlert(this, getString(R.string.specify_address_properly));
			return;
		}
		if (!ServiceHelper.isInternetConnectionAvailable()) {
			ExceptionUtil.showErrorAlert(this, getString(R.string.NO_NETWORK_CONNECTION));
			return;
		}
		emptyText.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		DelegateTimeSheetAPI.getInstance(RETURN_ACTION).searchAddress(query);
	}

	/**
	 * Shows the addresses of a search reply, one per line of the result text.
	 */
	private void showResults(String result) {
		addresses.clear();
		if (result != null) {
			for (String line : result.split("\\r?\\n")) {
				if (line.trim().length() > 0) {
					addresses.add(line.trim());
				}
			}
		}
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Task 4 is the address search.
			if (extras != null && extras.getInt("METHOD_EXTRA") == DelegateTimeSheetAPI.BackgroundMethods.SEARCH_ADDRESS) {
				progressView.setVisibility(View.GONE);
				showResults(extras.getString("ADDRESS_SERACH_RESULT_PARAM"));
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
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
