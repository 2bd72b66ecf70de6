/*
 * Shows the parts catalog for one task as a searchable list and lets the user open a part row to
 * see or enter a quantity. onCreate reads the task extra and binds the views, and onResume decodes
 * the stored Employee, shows or hides the no-catalog message, then either re-filters by the
 * remembered query or reloads the list. displayListView builds a cursor adapter over all catalog
 * parts together with the task's parts whose source is "catalog", and installs a text filter and a
 * row click handler. The static searchValue keeps the last query across instances and is read or
 * reset by onResume, the menu's search view and the collapse handler.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.PartsArrayAdapter;
import com.welvavex.fsm.fieldmaster.adapter.PartsCursorAdapter;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Show the complete Parts list catalog task wise.
 *
 */
public class PartsSearchActivity extends AppCompatActivity implements MenuItemCompat.OnActionExpandListener{
	/**
	 * Menu item ids: SEARCH holds the search view and DONE opens the catalog files screen.
	 */
	private static final int SEARCH = Menu.FIRST;
	private static final int DONE = Menu.FIRST+1;
	/**
	 * Wraps the default shared preferences; onResume reads the "Employee" JSON from it and back
	 * clears "partsList".
	 */
	public SharedPreferences prefs = null;
	private static final String RETURN_ACTION = "com.welvavex.parts.ActionResult";
	Menu menu;
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	Toolbar toolBar;
	SearchView searchView;
	private FirebaseAnalytics mFirebaseAnalytics;
	private PartsCursorAdapter dataAdapter;
	View mProgressFormView;
	ListView listView = null;
	PartsArrayAdapter partsArrayAdapter = null;
	ListView partsListView = null;
	/**
	 * Last search text; "" means no active query. Being static, it outlives this activity
	 * instance.
	 */
	static String searchValue="";
	//Task
	Task task;

	// Gps tracker
	GPSTracker gpsTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parts_search);
		toolBar = (Toolbar)findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		final ActionBar ab = getSupportActionBar();
		ab.setHomeAsUpIndicator(R.drawable.back);
		ab.setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.partslist));
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			task = extras.getParcelable("task");
		}

		// Reads and writes go through this wrapper around the app's default preferences.
		prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		mProgressFormView = findViewById(R.id.task_status);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		partsListView = (ListView)findViewById(R.id.searchPartsListView);

		// These views are used by setNoCatalogMsg, so they must be bound before onResume runs.
		noCatalogFileLayout = (LinearLayout) findViewById(R.id.noCatalogFileLayout);
		nocatalog_message = (TextView) findViewById(R.id.nocatalog_message);
		// Same view as partsListView; listView is the one given the adapter.
		listView = (ListView)findViewById(R.id.searchPartsListView);
	}

	/**
	 * The task's parts whose source is "catalog"; the click handler looks up the used quantity for
	 * a row here.
	 */
	List<PartsTaskCatalog> allPartsCatalogAddList = null;

	private void displayListView() {
		DelegatePartsCatalogAPI delegatePartsCatalogAPI = DelegatePartsCatalogAPI.getInstance() ;
		// Cursor over every part in the local catalog, which the new adapter binds.
		Cursor cursor = delegatePartsCatalogAPI.fetchAllPartsFromPartsCatalog();
		List<PartsTaskCatalog> allPartsCatalogList = delegatePartsCatalogAPI.getTaskPartsListBySource(task.getTaskId(),
				"catalog");
		// Rebuilt on each load; a null or empty lookup leaves it empty.
		allPartsCatalogAddList = new ArrayList<>();
		if (allPartsCatalogList != null && allPartsCatalogList.size() > 0) {
			allPartsCatalogAddList.addAll(allPartsCatalogList);
		}
		// The desired columns to be bound
		String[] columns = new String[] {
				"description",
				"measurementtype",
				"catalognumber",
				"quickcode",
				"pricecode",
				"cost",
		};

		// the XML defined views which the data will be bound to
		int[] to = new int[] {
				R.id.descText,
				R.id.measurementEditText,
				R.id.catalogNumberText,
				R.id.quickCodeText,
				R.id.priceCodeText,
				R.id.cost,
		};


		// The old adapter gives up its cursor only after the new one is set, so the list never
		// points at a released cursor.
		PartsCursorAdapter oldAdapter = dataAdapter;
		dataAdapter = new PartsCursorAdapter(this, R.layout.parts_catalog, cursor, columns, to, 0, allPartsCatalogAddList, task);
		listView.setAdapter(dataAdapter);
		if (oldAdapter != null) {
			oldAdapter.changeCursor(null);
		}
		// Each filter call queries the catalog by the typed text, and the returned cursor replaces
		// the adapter's one.
		dataAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			public Cursor runQuery(CharSequence constraint) {
				DelegatePartsCatalogAPI partsCatalogAPI = DelegatePartsCatalogAPI.getInstance();
				return partsCatalogAPI.fetchPartsByQueryText(constraint.toString());
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> listView, View view,
									int position, long id) {

				// Get the cursor, positioned to the corresponding row in the result set
				Cursor cursor = (Cursor) listView.getItemAtPosition(position);
				TextView measurementEditText = (TextView) view.findViewById(R.id.measurementEditText);
				TextView quickCodeText = (TextView) view.findViewById(R.id.quickCodeText);
				TextView priceCodeText = (TextView) view.findViewById(R.id.priceCodeText);
				TextView costText = (TextView) view.findViewById(R.id.cost);
				TextView catalogNumberText = (TextView) view.findViewById(R.id.catalogNumberText);

				// Get the part's fields from this row in the database.
				String descText = cursor.getString(cursor.getColumnIndexOrThrow("description"));
				String measurementTypeText = cursor.getString(cursor.getColumnIndexOrThrow("measurementtype"));
				String catalogNumberTextVal = cursor.getString(cursor.getColumnIndexOrThrow("catalognumber"));
				String quickCodeTextVal = cursor.getString(cursor.getColumnIndexOrThrow("quickcode"));
				String priceCodeTextVal = cursor.getString(cursor.getColumnIndexOrThrow("pricecode"));
				String cost = cursor.getString(cursor.getColumnIndexOrThrow("cost"));

				// The clicked row's quantity views are kept in fields, so they always refer to the
				// last clicked row.
				partsAddLinearLayout = (LinearLayout) view.findViewById(R.id.partsAddLinearLayout);
				partsAddLinearLayout.setVisibility(View.VISIBLE);
				partsEditText = (EditText) view.findViewById(R.id.quantityEditText); 
				partsAddTextView = (TextView) view.findViewById(R.id.partsAddText);
				
				// Optional fields become visible only when their value is non-empty; measurement
				// is also hidden when its text is the word "null".
				if(catalogNumberTextVal!=null && catalogNumberTextVal.length()>0) {
					catalogNumberText.setVisibility(View.VISIBLE);;
				}
				if(quickCodeTextVal!=null && quickCodeTextVal.length()>0) {
					quickCodeText.setVisibility(View.VISIBLE);;
				}
				if(priceCodeTextVal!=null && priceCodeTextVal.length()>0) {
					priceCodeText.setVisibility(View.VISIBLE);;
				}
				if(cost!=null && cost.length()>0) {
					costText.setVisibility(View.VISIBLE);;
				}
				if (measurementTypeText !=null && (measurementTypeText.length() > 0) && (!measurementTypeText.equalsIgnoreCase("null"))) {
					measurementEditText.setVisibility(View.VISIBLE);;
				} else {
					measurementEditText.setVisibility(View.INVISIBLE);
				}
				// If this row already shows an added quantity, it prefills the quantity editor
				// before the loop below refreshes the label.
				if (partsAddTextView.getVisibility() == View.VISIBLE) {
					partsEditText.setText(partsAddTextView.getText().toString());
				}
				// Matches by description, ignoring case; entries before the first match hide the
				// label, and the match shows its quantity used and stops. With list [X, Y] and row
				// Y clicked, X hides the label, then Y shows it. An empty list leaves the label
				// untouched.
				for (PartsTaskCatalog partsTaskCatalog : allPartsCatalogAddList) {
					String partsTaskCatalogAddName = partsTaskCatalog.getDescription();
					if (partsTaskCatalogAddName.equalsIgnoreCase(descText)) {
						partsAddTextView.setVisibility(View.VISIBLE);
						partsAddTextView.setText(partsTaskCatalog.getQtyUsed());
						break;
					} else {
						partsAddTextView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	LinearLayout partsAddLinearLayout = null;
	EditText partsEditText = null;
	Button partsButton = null;
	TextView partsAddTextView = null;
	LinearLayout noCatalogFileLayout = null;
	TextView nocatalog_message = null;

	/**
	 * Looks up the client's uploads of type PARTS_CATALOG; the message stays hidden only if one
	 * has the reference string "selected", otherwise it is shown and the local catalog is deleted.
	 * With no uploads at all the layout is shown without setting its text here.
	 */
	private void setNoCatalogMsg(Employee employee) {
		DelegateFileUploadAPI fileUploadAPI = DelegateFileUploadAPI.getInstance();
		List<FileUpload> fileUploadList = fileUploadAPI.getFileUploadListByType( employee.getClientId(),
				"PARTS_CATALOG");
		noCatalogFileLayout.setVisibility(View.GONE);
		if (fileUploadList != null && fileUploadList.size() > 0) {
			boolean isSelected = false;
			for (FileUpload fileUpload : fileUploadList) {
				if (fileUpload.getReferenceString()!= null && fileUpload.getReferenceString().equalsIgnoreCase("selected")) {
					System.out.println("fileUpload.getReferenceString() ===========>>>>>>>>>>> "+fileUpload.getReferenceString());
					isSelected = true;
					break;
				}
			}
			if (!isSelected) {
				noCatalogFileLayout.setVisibility(View.VISIBLE);
				nocatalog_message.setText(getString(R.string.select_catalog_file));
				DelegatePartsCatalogAPI.getInstance().deletePartsCatalog();
			} else {
				noCatalogFileLayout.setVisibility(View.GONE);
			}
		} else {
			noCatalogFileLayout.setVisibility(View.VISIBLE);
			DelegatePartsCatalogAPI.getInstance().deletePartsCatalog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Gson gson= new Gson();
		// The employee record is kept in preferences as JSON under "Employee"; its client id
		// selects the uploads checked next.
		Employee employee = gson.fromJson(prefs.getString("Employee", ""), Employee.class);
		setNoCatalogMsg(employee);

		// A remembered query with an existing adapter is re-filtered. A remembered query without
		// an adapter loads nothing here; onCreateOptionsMenu's else branch then loads the list
		// and filters it.
		if(! searchValue.equalsIgnoreCase("") ) {
			if (searchValue.length() > 0) {
				if (dataAdapter != null) {
					dataAdapter.getFilter().filter(searchValue.toString());
				}
			} else {
				displayListView();
			}
		} else {
			displayListView();
		}
		
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){
		// Opens the catalog files screen; this activity stays on the stack, so onResume runs again
		// on return and rechecks the catalog.
		case DONE:
			Intent intentMenu = new Intent(this, CatalogFilesMenuActivity.class);
			startActivity(intentMenu);
			return true;
		case android.R.id.home:
			// Up closes the screen without the preference clearing that back does.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	private void clearPreferences() {
		SharedPreferences.Editor preferenceEdit = prefs.edit();
		// Removes the stored parts list; commit writes it before returning.
		preferenceEdit.putString("partsList", null);
		preferenceEdit.commit();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clearPreferences();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A fresh search view each time the menu is built, with black text and hint.
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		AutoCompleteTextView textView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
		textView.setHintTextColor(getResources().getColor(android.R.color.black));
		textView.setTextColor(getResources().getColor(android.R.color.black));
		MenuItem m = menu.add(0, DONE, 1, getString(R.string.select_catalog));	
		m.setIcon(R.drawable.icon_parts_catalog_dark);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem m1 = menu.add(0, SEARCH, 0, getString(R.string.search));
		m1.setIcon(R.drawable.ic_search_inverse);
		m1.setActionView(searchView);
		// Collapsible action view, so the expand and collapse callbacks below are invoked.
		m1.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem searchItem = menu.findItem(SEARCH);
		// Restores a remembered query: expands the search, puts the text back and filters, loading
		// the list first when no adapter exists yet.
		if(!searchValue.equalsIgnoreCase("") ) {
			searchItem.expandActionView();
			textView.setText(searchValue);
			if (searchValue.length() > 0 && dataAdapter != null) {
				dataAdapter.getFilter().filter(searchValue.toString());
			} else {
				displayListView();
				dataAdapter.getFilter().filter(searchValue.toString());
			}
		}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every change is remembered; non-empty text filters the current adapter, while
				// empty text reloads the full list.
				searchValue = newText;
				if(newText.length() > 0 ){
					dataAdapter.getFilter().filter(newText.toString());
				}
				else{
					displayListView();
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Submitting only hides the keyboard, because filtering already happened as the
				// text changed.
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return false;
			}
		});

		MenuItemCompat.setOnActionExpandListener(menu.findItem(SEARCH),this);
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing clears the box and the remembered query, then reloads the full list.
		TextView textView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
		textView.setText("");
		searchValue = "";
		displayListView();
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Returning true lets the search item expand.
		return true;
	}}
