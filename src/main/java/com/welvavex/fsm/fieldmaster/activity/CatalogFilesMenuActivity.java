/*
 * Lets the user choose which parts-catalog file to load into the local database, then waits until
 * that load ends. onCreate fills a list with the PARTS_CATALOG uploads of the client named in the
 * stored Employee record. Tapping an entry with no reference string asks for confirmation.
 * Confirming clears the reference string on every listed file, saves each one, starts
 * PartsCatalogLoadDBService with the chosen file name and shows a progress view. A receiver,
 * registered in onResume and unregistered in onPause, hides that view and closes the screen when a
 * broadcast reports completion.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.CatalogMenuArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.task.PartsCatalogLoadDBService;

import java.util.List;

public class CatalogFilesMenuActivity extends AppCompatActivity
{
	ListView listview;
	
	/**
	 * A new instance is created in each onResume and removed in onPause, so at most one is
	 * registered while the screen is in front.
	 */
	private MyRequestReceiver receiver;
	
	Toolbar toolBar;
	
	private BroadcastReceiver mReceiver;
	
	View mProgressFormView;
	
	/**
	 * Stays null when setupAdapter finds no files, and the confirm step checks it before acting.
	 */
	CatalogMenuArrayAdapter catalogMenuArrayAdapter = null;
	
	/**
	 * Backs both the adapter and the click handler, so a list position indexes straight into it.
	 */
	List<FileUpload> totalFilesInDB = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog_menu);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.select_catalog);
		mProgressFormView = findViewById(R.id.timesheet_status);
		listview = (ListView) findViewById(R.id.cataloglist);
		setupAdapter();
		handleListClick(listview);
	}
	
	private void handleListClick(ListView listview)
	{
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				// The position maps directly to this list because the adapter was built from the
				// same list.
				final FileUpload fileUpload = totalFilesInDB.get(position);
				// Only a catalog that is not the currently loaded one can be selected
				if(fileUpload.getReferenceString() == null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
							CatalogFilesMenuActivity.this, R.style.WelvavexDialog));
					builder.setMessage(getString(R.string.catalog_file_change))
							.setTitle(getString(R.string.catalog));
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
						}
					});
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							if(catalogMenuArrayAdapter != null)
							{
								// Marks the chosen row and redraws the list so the choice shows
								// before the load starts.
								catalogMenuArrayAdapter.setSelectedIndex(position);
								catalogMenuArrayAdapter.notifyDataSetChanged();
								DelegateFileUploadAPI delegateFileUploadApi = DelegateFileUploadAPI.getInstance();
								// Every file, the chosen one included, has its reference string
								// cleared and is saved through the delegate, so no stored entry
								// keeps the old mark while the new file loads.
								for(FileUpload fileUploadTemp : totalFilesInDB)
								{
									fileUploadTemp.setReferenceString(null);
									delegateFileUploadApi.update(fileUploadTemp);
								}
								// The service learns which file to load only from its name, passed
								// under the extra key "filename".
								Intent intent = new Intent(CatalogFilesMenuActivity.this, PartsCatalogLoadDBService.class);
								intent.putExtra("filename", fileUpload.getFileName());
								startService(intent);
								// The progress view stays visible until MyRequestReceiver gets a
								// completion broadcast.
								showProgress(true);
							}
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		// Removes the same instance that onResume registered.
		unregisterReceiver(receiver);
	}
	
	public void showProgress(final boolean show)
	{
		// findViewById gives null when the layout lacks this view, and showing or hiding is then
		// skipped.
		if(mProgressFormView != null)
		{
			if(show)
			{
				mProgressFormView.setVisibility(View.VISIBLE);
			}
			else
			{
				mProgressFormView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public class MyRequestReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			Log.printLog(this, "CatalogFilesMenuActivity broadcastreceiver - intent.getExtras() - "
					+ intent.getExtras());
			String isCompleted = intent.getStringExtra("isCompleted");
			// Only "yes", in any letter case, closes the screen; any other value leaves it waiting
			// with progress shown.
			if(isCompleted.equalsIgnoreCase("yes"))
			{
				showProgress(false);
				finish();
			}
		}
	}
	
	private void setupAdapter()
	{
		// The Employee record is read as JSON from the wrapped default preferences and rebuilt
		// with Gson, and its client id picks which catalogs are listed.
		SharedPreferences prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		Gson gson = new Gson();
		String jsonPrefs = prefs.getString("Employee", "");
		Employee employee = gson.fromJson(jsonPrefs, Employee.class);
		
		DelegateFileUploadAPI delegateFileUploadApi = DelegateFileUploadAPI.getInstance();
		
		totalFilesInDB = delegateFileUploadApi
				.getFileUploadListByType(employee.getClientId(), "PARTS_CATALOG");
		// With no files the list gets no adapter and stays empty, so no click can reach the
		// handler.
		if(totalFilesInDB != null && totalFilesInDB.size() > 0)
		{
			catalogMenuArrayAdapter = new CatalogMenuArrayAdapter(CatalogFilesMenuActivity.this,
					totalFilesInDB);
			listview.setAdapter(catalogMenuArrayAdapter);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter intentFilter = new IntentFilter("com.welvavex.task.catalogintodb");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MyRequestReceiver();
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
		registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The back arrow set up in onCreate arrives as android.R.id.home and simply closes the
		// screen.
		if(id == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
