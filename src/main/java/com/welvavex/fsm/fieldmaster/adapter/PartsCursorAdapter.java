/*
 * Binds catalog search results from a cursor to rows that let the user enter, save or remove a
 * used quantity for the current task. Each row reads its part's columns by name, fills labeled
 * fields, and wires two buttons. Add validates the typed quantity, stores the part as an unplanned
 * catalog part of the task through DelegatePartsCatalogAPI, then restarts the search activity.
 * Delete removes the stored part by task, description and source. Parts already added are matched
 * by description so their saved quantity shows on the row.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.PartsSearchActivity;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * PartsCursorAdapter lists catalog parts on the parts search screen
 *
 */
public class PartsCursorAdapter extends SimpleCursorAdapter {

	Context context;
	SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;
	Gson gson;
	GsonBuilder gsonb;
	List<PartsTaskCatalog> partsCatalogAlreadyAddList=null;
	List<PartsTaskCatalog> partsCatalogInthisPage=new ArrayList<PartsTaskCatalog>();
	PartsSearchActivity partsSearchActivity=null;
	Task task;
	/**
	 * contructor to initialize fields
	 * @param context
	 * @param layout
	 * @param c
	 * @param from
	 * @param to
	 * @param flags
	 * @param partsCatalogAlreadyAddList
	 */
	public PartsCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags, List<PartsTaskCatalog> partsCatalogAlreadyAddList, Task task) {
		super(context, layout, c, from, to, flags);
		prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider
						.getContext()));
		prefsEditor = prefs.edit();
		gsonb = new GsonBuilder();
		gson = gsonb.create();
		this.partsCatalogAlreadyAddList=partsCatalogAlreadyAddList;
		// The context must be a PartsSearchActivity, since strings, the keyboard service and the
		// reload all go through it.
		this.partsSearchActivity=(PartsSearchActivity)context;
		this.task = task;
	}

	/**
	 *  overriding parent class method
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent binds the from/to columns first; the lines below add what that mapping does
		// not cover.
		View view = super.getView(position, convertView, parent);
		Cursor cursor = (Cursor) this.getItem(position);
		TextView partsAddText = (TextView) view.findViewById(R.id.partsAddText);
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the column, so
		// the query must select guid, description, measurementtype, catalognumber, quickcode,
		// pricecode and cost.
		final String guid=cursor.getString(cursor.getColumnIndexOrThrow("guid"));
		TextView quickCodeText = (TextView) view.findViewById(R.id.quickCodeText);
		TextView priceCodeText = (TextView) view.findViewById(R.id.priceCodeText);
		TextView cost = (TextView) view.findViewById(R.id.cost);
		TextView catalogNumberText = (TextView) view.findViewById(R.id.catalogNumberText);
		Button quantityAddButton = (Button) view.findViewById(R.id.quantityAddButton);
		TextView measurementEditText = (TextView) view.findViewById(R.id.measurementEditText);
		Button quantityDeleteButton = (Button) view.findViewById(R.id.quantityDeleteButton);
		final EditText partsEditText = (EditText) view.findViewById(R.id.quantityEditText);
		partsEditText.setBackgroundResource(android.R.drawable.editbox_background);
		final String descriptionValue=cursor.getString(cursor.getColumnIndexOrThrow("description"));
		final String measurementType=cursor.getString(cursor.getColumnIndexOrThrow("measurementtype"));
		String catalogNumber=cursor.getString(cursor.getColumnIndexOrThrow("catalognumber"));
		String quickcode=cursor.getString(cursor.getColumnIndexOrThrow("quickcode"));
		String pricecode =cursor.getString(cursor.getColumnIndexOrThrow("pricecode"));
		final String costValue=cursor.getString(cursor.getColumnIndexOrThrow("cost"));
		final LinearLayout partsAddLinearLayout  = (LinearLayout) view.findViewById(R.id.partsAddLinearLayout);

		// Each label is written only when its value is non-empty, as "label : value".
		if(catalogNumber != null && catalogNumber.length() > 0 )
			catalogNumberText.setText(partsSearchActivity.getString(R.string.catalog_number)+" : "+catalogNumber);
		if(quickcode != null && quickcode.length() > 0 )
			quickCodeText.setText(partsSearchActivity.getString(R.string.quick_code)+" : "+quickcode);
		if(pricecode != null && pricecode.length() > 0 )
			priceCodeText.setText(partsSearchActivity.getString(R.string.price_code)+" : "+pricecode);
		if(costValue != null && costValue.length() > 0 )
			cost.setText(partsSearchActivity.getString(R.string.cost)+" : "+costValue);
		// Also skips the literal text "null", and fills the field only when the layout shows it.
		if(measurementType != null && measurementType.length() > 0 && !measurementType.equalsIgnoreCase("null") && measurementEditText.getVisibility() == View.VISIBLE )
			measurementEditText.setText(partsSearchActivity.getString(R.string.measurement_type)+" : "+measurementType);
		
		final String partDescription = descriptionValue;
		final String description = descriptionValue;

		quantityAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A quantity is accepted when it is non-empty, does not start with "." and is not
				// exactly "-". For example, "3" is saved, ".5" falls to the second branch and the
				// invalid-value alert, and an empty field falls to the last branch and the supply
				// alert.
				if (partsEditText.getText().toString().length()> 0 && (!partsEditText.getText().toString().startsWith(".") && !partsEditText.getText().toString().equalsIgnoreCase("-"))){
					PartsTaskCatalog partsTaskCatalog = new PartsTaskCatalog();
					partsTaskCatalog.setQtyUsed(partsEditText.getText().toString());
					partsTaskCatalog.setDescription(description);
					partsTaskCatalog.setSource("catalog");
					if (guid != null)
						partsTaskCatalog.setGuid(guid);
					partsTaskCatalog.setMeasurementType(measurementType);
					if(costValue != null && costValue.toString().length() > 0)
						partsTaskCatalog.setCost(costValue);

					partsTaskCatalog.setMeasurementType(measurementType);
					// Parts added here are flagged unplanned and not temporary, with sync status
					// 0, and tied to the task's id.
					partsTaskCatalog.setUnplanned("true");
					partsTaskCatalog.setTemporary("false");
					partsTaskCatalog.setTaskid(String.valueOf(task.getTaskId()));
					partsTaskCatalog.setSyncstatus(0);
					// Shows the saved quantity in place of the input area before storing it.
					partsAddText.setVisibility(View.VISIBLE);
					partsAddText.setText(partsEditText.getText());
					partsAddLinearLayout.setVisibility(View.GONE);

                    DelegatePartsCatalogAPI delegatePartsCatalogAPI = DelegatePartsCatalogAPI.getInstance();
                    // Looks up the part by task id, description and source "catalog". If a row
                    // exists, the first match's _id is reused and that row is updated, so adding
                    // the same part again replaces its quantity rather than creating a second row.
                    List<PartsTaskCatalog> partsTaskCatalogList = delegatePartsCatalogAPI.getTaskPartsListByTaskIdAndDescSource(
                            task.getTaskId(), partsTaskCatalog.getDescription(), "catalog");
                    if (partsTaskCatalogList != null && partsTaskCatalogList.size() > 0) {
                        partsTaskCatalog.set_id(partsTaskCatalogList.get(0).get_id());
                        delegatePartsCatalogAPI.updatePartTaskCatalogItem(partsTaskCatalog);
                    } else {
                        delegatePartsCatalogAPI.insertPartTaskCatalogItem(partsTaskCatalog);
                    }

					// Hides the keyboard opened for the quantity field, then restarts the screen
					// with its same intent.
					InputMethodManager imm = (InputMethodManager)partsSearchActivity.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(partsEditText.getWindowToken(), 0);
					reloadActivity();
				}else if(partsEditText.getText().toString().length()> 0 && (partsEditText.getText().toString().startsWith(".") || partsEditText.getText().toString().trim().equalsIgnoreCase("-"))){
					ExceptionUtil.showErrorAlert(partsSearchActivity,
							partsSearchActivity.getString(R.string.please_enter_valid_value));

				}else {
					ExceptionUtil.showErrorAlert(partsSearchActivity,
							partsSearchActivity.getString(R.string.parts_supply_errorstring));
				}
			}
		});
		quantityDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only the fields the delete matches on are set: description, guid when present,
				// task id and source.
				PartsTaskCatalog partsTaskCatalog = new PartsTaskCatalog();
				partsTaskCatalog.setDescription(partDescription);
				if(guid != null)
					partsTaskCatalog.setGuid(guid);
				partsTaskCatalog.setTaskid(String.valueOf(task.getTaskId()));
				partsTaskCatalog.setSource("catalog");
				DelegatePartsCatalogAPI.getInstance().deletePartTaskCatalogItemBy_Taskid_desc_source(partsTaskCatalog);
				// Unlike add, no restart follows; the row is cleared and its added quantity and
				// input area are hidden in place.
				partsEditText.setText("");
				partsAddLinearLayout.setVisibility(View.GONE);
				partsAddText.setVisibility(View.GONE);
			}
		});

		// The list must be non-null. The first entry with the same description (case ignored) and
		// a non-empty quantity shows that quantity and ends the loop. Each non-matching entry
		// before it hides the text, and an empty list leaves the text's visibility unchanged.
		for(PartsTaskCatalog partsTaskCatalog :partsCatalogAlreadyAddList )
		{
			if(partsTaskCatalog.getDescription().equalsIgnoreCase(partDescription)&& partsTaskCatalog.getQtyUsed() != null && partsTaskCatalog.getQtyUsed().length() > 0)
			{
				partsAddText.setVisibility(View.VISIBLE);
				partsAddText.setText(partsTaskCatalog.getQtyUsed());
				break;

			}
			else 
			{
				partsAddText.setVisibility(View.GONE);
			}
		}
		return view;
	}



	/**
	 * Activity is reloaded when entered values are saved
	 */
	private void reloadActivity(){
		// Transitions are cleared on both sides of finish and the intent gets
		// FLAG_ACTIVITY_NO_ANIMATION, so the screen is replaced without animation. Reusing
		// getIntent() carries the same extras into the new instance.
		partsSearchActivity.overridePendingTransition(0, 0);
		partsSearchActivity.getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		partsSearchActivity.finish();
		partsSearchActivity.overridePendingTransition(0, 0);
		partsSearchActivity.startActivity(partsSearchActivity.getIntent());
	}

	
}
