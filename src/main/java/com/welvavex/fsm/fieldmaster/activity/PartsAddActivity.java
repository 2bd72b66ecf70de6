/*
 * Lets a technician add, edit and delete custom (non-catalogue) parts for one task. The form and
 * measurement-type spinner are built on create, and each resume reloads the task's "custom" parts
 * from DelegatePartsCatalogAPI into the list. Tapping a row fills the form and records
 * partTaskToUpdate and listUpdateIndex. Save validates the fields, rejects descriptions that clash
 * with the task's "parts" entries or other custom entries, then updates the selected row or
 * inserts a new one and reloads. The intent must carry a "task" parcelable, because every reload
 * and save calls task.getTaskId().
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.PartsAddArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.DecimalDigitsInputFilter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PartsAddActivity extends AppCompatActivity {

	private FirebaseAnalytics mFirebaseAnalytics;
	
	public SharedPreferences prefs=null;
	/**
	 * Menu item ids for the two actions built in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected; DELETE is one past SAVE so the ids never collide.
	 */
	private static final int SAVE = Menu.FIRST;
	private static final int DELETE = Menu.FIRST+1;
	Toolbar toolBar;
	PartsAddArrayAdapter partsAddArrayAdapter=null;
	ListView partsAddListView=null;
	EditText partDescription;
	EditText partQuantity;
	EditText partsCostEditText;
	
	Spinner measurementTypeSpinner;
	TableRow measurementTableRow;
	
	Task task;
	View mProgressFormView;
	Menu menu;
	List<PartsTaskCatalog> partsCatalogAddList=null;
	/**
	 * The custom parts last loaded for this task, replaced on each reload; the duplicate check
	 * scans it by index, which matches listUpdateIndex because the list adapter is built from this
	 * same list.
	 */
	List<PartsTaskCatalog> existingPartsList =new ArrayList<>();
	/**
	 * Non-null means the form is editing this stored part, so Save updates by its _id instead of
	 * inserting; reset to null after every save or delete.
	 */
	PartsTaskCatalog partTaskToUpdate =null;
	/**
	 * Adapter position of the row being edited, or -1 when none was tapped, including when the
	 * part came in through the intent extra.
	 */
	int listUpdateIndex=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeVariables();		

		/** On click of parts add listview, Part details should get populated in form fields
		 * to edit those values and then save them from the menu bar.
		 */
		partsAddListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The adapter, not the list field, is read so the item is the one actually
				// displayed at that position.
				PartsTaskCatalog item = (PartsTaskCatalog) partsAddListView.getAdapter().getItem(position);
				if(item != null) {
					partTaskToUpdate = item ;
					fillPartForm(item);
					listUpdateIndex = position;
				}
			}
		});
		// A part passed as the "part" extra opens the screen already in edit mode, with no list
		// index recorded.
		if(partTaskToUpdate!=null){
				fillPartForm(partTaskToUpdate);
		}
	}

	/**
	 * Initialize Variables
	 */
	private void initializeVariables() {
		setContentView(R.layout.custom_part_layout);
		toolBar = findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is non-null here because a toolbar was just installed with
		// setSupportActionBar.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		partsAddListView = (ListView) findViewById(R.id.partsAddList);
		partDescription = (EditText) findViewById(R.id.partDescription);
		partQuantity = (EditText) findViewById(R.id.partsQuantityEditText);
		partsCostEditText = (EditText) findViewById(R.id.partsCostEditText);
		measurementTypeSpinner = findViewById(R.id.measurementTypeSpinner);
		measurementTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// getChildAt(0) is the view showing the current selection and is null while the
				// adapter is empty, so the check avoids a crash before any item exists.
				if (((TextView) adapterView.getChildAt(0)) != null)
					((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		measurementTableRow = findViewById(R.id.measurementTableRow);
		partQuantity.setBackgroundResource(android.R.drawable.editbox_background);
		partDescription.setBackgroundResource(android.R.drawable.editbox_background);
		partsCostEditText.setBackgroundResource(android.R.drawable.editbox_background);


		partsCatalogAddList = new ArrayList<>();
		partsCostEditText.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(10, 2) });
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			task = extras.getParcelable("task");
			setTitle(R.string.add_part);
			partTaskToUpdate = extras.getParcelable("part");

		}

		// Measurement types are stored as a JSON array string under the key "measurementTypes";
		// the row is shown only when that key exists.
		SharedPreferences sharedPreferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				ApplicationContextProvider.getContext().getSharedPreferences("measurementTypes", MODE_PRIVATE));
		try {
			if (sharedPreferences.getString("measurementTypes", null) != null) {
				measurementTableRow.setVisibility(View.VISIBLE);
				String tempValue = sharedPreferences.getString("measurementTypes", "");
				JSONArray jsonArray = new JSONArray(tempValue);
				List<String> spinnerArray = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// JSONArray.getString turns a JSON null into the text "null", so both forms
					// are dropped; for ["Each", null, "Box"] the spinner gets "Each" and "Box".
					if (jsonArray.getString(i) != null && !jsonArray.getString(i).equalsIgnoreCase("null")) {
						spinnerArray.add(jsonArray.getString(i));
					}
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, spinnerArray);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				measurementTypeSpinner.setAdapter(adapter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Populate all form values corresponding to selected part catalog
	 * @param partTaskCatalog: part entry to be populated
	 */
	private void fillPartForm(PartsTaskCatalog partTaskCatalog) {
		partQuantity.setText(partTaskCatalog.getQtyUsed());
		partDescription.setText(partTaskCatalog.getDescription());
		partsCostEditText.setText(partTaskCatalog.getCost());
		// Without this capability a loaded part is shown read-only and dimmed to half opacity,
		// matching the menu, which then offers no Save or Delete.
		if (!TechAuthorizationUtil.hasCapability("enterPartsAddPartFromNonCatalogueAccess")) {
			partQuantity.setEnabled(false);
			partDescription.setEnabled(false);
			partsCostEditText.setEnabled(false);
			partQuantity.setAlpha(0.5F);
			partDescription.setAlpha(0.5F);
			partsCostEditText.setAlpha(0.5F);
		}
		if (partTaskCatalog.getMeasurementType() != null) {
			// Matching only runs when the row is visible, which means the spinner got an adapter
			// from the stored types.
			if (measurementTableRow.getVisibility() == View.VISIBLE) {
				ArrayAdapter myAdap = (ArrayAdapter) measurementTypeSpinner.getAdapter();
				boolean hasValueExists = false;
				int matchIndex = -1;
				// Case-insensitive linear search where the first match wins, so a stored "box"
				// selects a listed "Box".
				for (int i = 0; i < myAdap.getCount(); i++) {
					String value = (String) myAdap.getItem(i);
					if (partTaskCatalog.getMeasurementType().equalsIgnoreCase(value)) {
						hasValueExists = true;
						matchIndex = i;
						break;
					}
				}
				if (hasValueExists) {
					measurementTypeSpinner.setSelection(matchIndex);
					if (!TechAuthorizationUtil.hasCapability("enterPartsAddPartFromNonCatalogueAccess")) {
						measurementTypeSpinner.setEnabled(false);
						measurementTypeSpinner.setAlpha(0.5F);
					}
				} else {
					// An unknown type hides the row, and addIntoList then keeps the part's
					// original type instead of reading the spinner.
					measurementTableRow.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Set Custom Parts Array Adapter
	 * @param partsTaskCatalogs parts to show in the list
	 */
	private void setPartsArrayAdapter(List<PartsTaskCatalog> partsTaskCatalogs) {
		// A new adapter is built on every reload, so list positions always refer to the list just
		// loaded.
		partsAddArrayAdapter = new PartsAddArrayAdapter(PartsAddActivity.this, partsTaskCatalogs,task);
		partsAddListView.setAdapter(partsAddArrayAdapter);
		partsAddArrayAdapter.notifyDataSetChanged();
	}

	private void removekeyboardFocus() {
		// Each field's window token is passed so the keyboard closes whichever field last held
		// focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(partDescription.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(partQuantity.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(partsCostEditText.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume keeps the list in step with the database after returning from
		// another screen.
		getAlreadyAddedCustomParts();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SAVE:
			removekeyboardFocus();
			addToPartsArrayList();
			return true;
		case DELETE:
			deletePart();
			// Reload so the deleted row disappears and positions line up with existingPartsList
			// again.
			getAlreadyAddedCustomParts();
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void deletePart() {
		// With no part selected, Delete does nothing and leaves the form as it is.
		if(partTaskToUpdate != null) {
			DelegatePartsCatalogAPI.getInstance().deletePartTaskCatalogItem(partTaskToUpdate);
			clearFields();
			partTaskToUpdate = null;
			listUpdateIndex = -1;
		}
	}

	private void addToPartsArrayList() {

		// The task's "parts"-source entries are fetched so a custom part cannot reuse a
		// description already used there.
		List<PartsTaskCatalog> partTaskList = DelegatePartsCatalogAPI.getInstance().getTaskPartsListBySource(task.getTaskId(),"parts");
		boolean duplicate = false;
		boolean existingDuplicate = false;
		boolean showAllFields = false;
		View focusView = null;
		// Requires a non-empty description, a quantity that is neither empty, leading "." nor
		// exactly "-", and a cost that is non-empty without a leading "."; for example, quantity
		// ".5" fails and "0.5" passes.
		if (partDescription.getText().toString().length() > 0
				&& (partQuantity.getText().toString().length() > 0 && !partQuantity.getText().toString().startsWith("."))
				&& !partQuantity.getText().toString().equalsIgnoreCase("-") && partsCostEditText.getText().toString().length() > 0
				&& !partsCostEditText.getText().toString().startsWith(".")) {
			if (partTaskList != null && partTaskList.size() > 0) {
				for (PartsTaskCatalog part : partTaskList) {
					// Descriptions are compared trimmed and case-insensitively, so " Filter "
					// clashes with "filter".
					if (part.getDescription().trim()
							.equalsIgnoreCase(partDescription.getText().toString().trim())) {
						duplicate = true;
						break;
					}
				}
			}

			if (existingPartsList != null && existingPartsList.size() > 0) {
				for (int i = 0; i < existingPartsList.size(); i++) {
					PartsTaskCatalog ptc = existingPartsList.get(i);
					// The row being edited is skipped so a part is not compared with itself.
					if(listUpdateIndex == -1 || i != listUpdateIndex) {
						// This clash is flagged only when adding a new part; while editing,
						// partTaskToUpdate is set and the check never matches.
						if(partTaskToUpdate == null && ptc.getDescription().trim().equalsIgnoreCase(partDescription.getText().toString().trim())) {
							existingDuplicate = true;
							break;
						}
					}
				}
			}
			if (duplicate == false && existingDuplicate == false) {
				addIntoList();
			} else if (existingDuplicate == true) {//existing part entries duplicate check
				ExceptionUtil.showErrorAlert(PartsAddActivity.this, getString(R.string.existing_part_err_msg));
			} else if (duplicate == true) {
				ExceptionUtil.showErrorAlert(PartsAddActivity.this, getString(R.string.part_already_exist));
			}
		} else {
			// Focus goes to the first failing field in this order: description, quantity, cost,
			// cost starting with ".", then quantity starting with "."; a quantity of "-" gets no
			// focus change.
			if (partDescription.getText().toString().length() <= 0) {
				focusView = partDescription;
				showAllFields = true;
			} else if (partQuantity.getText().toString().length() <= 0) {
				focusView = partQuantity;
				showAllFields = true;
			} else if (partsCostEditText.getText().toString().length() <= 0) {
				focusView = partsCostEditText;
				showAllFields = true;
			}
			else if (partsCostEditText.getText().toString().length() > 0 && partsCostEditText.getText().toString().startsWith(".")) {
				focusView = partsCostEditText;
				showAllFields = true;
			}
			else if (partQuantity.getText().toString().length() > 0 && partQuantity.getText().toString().startsWith(".")) {
				focusView = partQuantity;
				showAllFields = true;
			}
			// focusView is set whenever showAllFields is true, so requestFocus is never called on
			// null.
			if (showAllFields) {
				focusView.requestFocus();
			}
			// An invalid cost is reported before an invalid quantity; only when neither applies is
			// the mandatory-fields message shown, e.g. for an empty description.
			if (partsCostEditText.getText().toString().length() > 0 && partsCostEditText.getText().toString().startsWith(".")) {
				ExceptionUtil.showErrorAlert(PartsAddActivity.this,
						getString(R.string.please_enter_valid_value));
			}
			else if (partQuantity.getText().toString().length() > 0 && (partQuantity.getText().toString().startsWith(".") || partQuantity.getText().toString().equalsIgnoreCase("-"))) {
				ExceptionUtil.showErrorAlert(PartsAddActivity.this,
						getString(R.string.please_enter_valid_value));
			}
			else {
				ExceptionUtil.showErrorAlert(PartsAddActivity.this, getString(R.string.mandatory_fields));
			}
		}
	}

	private void addIntoList() {
		// A fresh record is built from the form on each save; it is marked custom, unsynced (0),
		// temporary and unplanned whether it is inserted or updated.
		PartsTaskCatalog partsTaskCatalog = new PartsTaskCatalog();
		partsTaskCatalog.setQtyUsed(partQuantity.getText().toString());
		partsTaskCatalog.setDescription(partDescription.getText().toString());
		partsTaskCatalog.setSource("custom");
		partsTaskCatalog.setTaskid(String.valueOf(task.getTaskId()));
		partsTaskCatalog.setSyncstatus(0);
		partsTaskCatalog.setTemporary("true");
		// When the row was hidden for an unknown type, the edited part keeps its stored type;
		// otherwise the spinner choice is used if any exists.
		if (partTaskToUpdate != null && measurementTableRow.getVisibility() != View.VISIBLE) {
			partsTaskCatalog.setMeasurementType(partTaskToUpdate.getMeasurementType());
		} else if(measurementTypeSpinner!=null && measurementTypeSpinner.getSelectedItem() != null) {
			partsTaskCatalog.setMeasurementType(measurementTypeSpinner.getSelectedItem().toString());
		}
		partsTaskCatalog.setUnplanned("true");
		// Validation already requires a cost, so this branch yields the typed text; the empty
		// string covers only a call with no cost.
		partsTaskCatalog.setCost(partsCostEditText.getText().length()>0?(partsCostEditText.getText().toString()):"");
		// Fields are cleared only after every value has been copied into the record.
		clearFields();
		DelegatePartsCatalogAPI delegatePartsCatalogAPI = DelegatePartsCatalogAPI.getInstance();
		if(partTaskToUpdate != null) {
			// Copying the stored _id makes the update overwrite the selected row instead of adding
			// a second one.
			partsTaskCatalog.set_id(partTaskToUpdate.get_id());
			delegatePartsCatalogAPI.updatePartTaskCatalogItem(partsTaskCatalog);
		}else {
			delegatePartsCatalogAPI.insertPartTaskCatalogItem(partsTaskCatalog);
		}
		// Returning to add mode before the reload keeps the next Save from updating a row that may
		// have moved.
		partTaskToUpdate = null;
		listUpdateIndex = -1;
		getAlreadyAddedCustomParts();
	}

	private void clearFields() {
		partDescription.setText("");
		partQuantity.setText("");
		partsCostEditText.setText("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without this capability no Save or Delete item exists, so the screen only lists parts.
		if (TechAuthorizationUtil.hasCapability("enterPartsAddPartFromNonCatalogueAccess")) {
			menu.add(0, SAVE, 0, getString(R.string.save)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, DELETE, 1, getString(R.string.delete_part)).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	private void insertTaskPartsinDB() {
		DelegatePartsCatalogAPI delegatePartsCatalogAPI = DelegatePartsCatalogAPI.getInstance();
		for (PartsTaskCatalog partsTaskCatalog : partsCatalogAddList) {
			delegatePartsCatalogAPI.insertPartTaskCatalogItem(partsTaskCatalog);
		}
	}

	/**
	 * Get the list of saved parts for this task from Database
	 */
    private void getAlreadyAddedCustomParts() {
		/** Source is always 'custom' for custom parts */
		List<PartsTaskCatalog> partTaskList = DelegatePartsCatalogAPI.getInstance().getTaskPartsListBySource(task.getTaskId(), "custom");
		// A null result leaves the previous adapter on screen while existingPartsList becomes
		// null, so the duplicate scan then skips custom entries.
		existingPartsList = partTaskList;
		if (existingPartsList != null) {
			setPartsArrayAdapter(existingPartsList);
		}
    }
}
