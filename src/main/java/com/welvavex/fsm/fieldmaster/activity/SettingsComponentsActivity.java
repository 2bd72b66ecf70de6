/*
 * Shows a navigable list of report-problem components read from a JSON file in the raw resources
 * and opens the report form for a chosen leaf. onCreate parses the JSON once and lists the
 * "mainComponents" entries. Tapping an item calls loadSubComponents, which either lists that
 * entry's "subComponents" from the "components" array or starts SettingsReportProblemFormActivity
 * with the item. Entries carrying a "capability" key appear only when the user holds one of its
 * "|"-separated capabilities. The static parentComponent records the level to return to: Up and
 * Back finish at the top level "nolevel" or reload that parent through loadComponents.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.SettingsComponentsArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.feedback.to.Components;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity class to load the Report problem module data
 */
public class SettingsComponentsActivity extends AppCompatActivity {

	/**
	 * Static, so it is shared by all instances in the process; "nolevel" marks the top list, and
	 * "maincomponents" is stored for entries without a parentComponent key.
	 */
	private static String parentComponent = "nolevel";

	Toolbar toolBar;
	ListView listView;
	private String componentName = null;
	private JSONObject componentsJsonObject = null;
	SharedPreferences prefs = new ObscuredSharedPreferences(
			ApplicationContextProvider.getContext(),
			PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider
					.getContext()));

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_sheet_menu);
		toolBar = findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		setTitle(R.string.report_problem);
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Initialize Listview
		listView = findViewById(R.id.genericlist);

		// Add listeners to listview
		handleListClick(listView);

		// Parse the component json file to object
		componentsJsonObject = Utils.parseJsonFromRawFolder(getString(R.string.reportissuejson));

		// Must follow the parse above, since loadMainComponents lists nothing while
		// componentsJsonObject is null.
		loadMainComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Tracking restarts each time the activity resumes and pairs with the scheduled stop in
        // onPause.
        GPSTracker.getInstance().startTracking();
	}

	/**
	 * This method loads the data while the module launches and sets them to listview
	 */
	private void loadMainComponents() {
		// Initialize
		List<Components> componentsList = new ArrayList<>();

		if (componentsJsonObject != null) {
			try {
				String componentName;
				String imageName ;
				// Read the components data from json object and assign them to string
				JSONArray mainComponentsArray = componentsJsonObject.getJSONArray("mainComponents");
				// Each entry needs componentName and imageName; a missing key throws
				// JSONException, which ends the loop and leaves the entries added so far on
				// screen.
				for (int i = 0; i < mainComponentsArray.length(); i++) {
					JSONObject jsonObject = mainComponentsArray.getJSONObject(i);
					componentName = jsonObject.getString("componentName");
					imageName = jsonObject.getString("imageName");
					Components component = new Components();
					component.setComponentImage(imageName);
					component.setComponentName(componentName);
					// Entries without a capability key are always listed. The adapter is reset
					// after each accepted entry, so the full set shows once the loop ends, and
					// parentComponent returns to "nolevel" only if at least one entry is listed.
					if (!jsonObject.has("capability") || hasCapability(jsonObject.getString("capability"))) {
						componentsList.add(component);
						callAdapter(componentsList);
						parentComponent = "nolevel";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param componentName Name of the component whose sub components are loaded into the
	 *                      listview; falls back to the main components when it is not found
	 */
	private void loadComponents(String componentName) {
		// Initialize
		List<Components> componentsList = new ArrayList<>();
		if (componentsJsonObject != null) {
			try {
				// This local parentComponent shadows the static field, so the static one is
				// written explicitly through the class name.
				String componentDetailName, parentComponent = "", imageName, moduleName;
				// Read the components data from json object and assign them to strings
				JSONArray componentArray = componentsJsonObject.getJSONArray("components");
				// The static parentComponent is updated for every entry visited, so it ends up
				// holding the value of the matched entry or, without a match, of the last entry.
				for (int i = 0; i < componentArray.length(); i++) {
					JSONObject jsonObjects = componentArray.getJSONObject(i);
					componentDetailName = jsonObjects.getString("componentName");

					if (jsonObjects.has("capability")) {
						moduleName = jsonObjects.getString("capability");
					} else {
						moduleName = "";
					}

					if (jsonObjects.has("parentComponent")) {
						parentComponent = jsonObjects.getString("parentComponent");
						SettingsComponentsActivity.parentComponent = parentComponent;
					} else {
						SettingsComponentsActivity.parentComponent = "maincomponents";
					}
					boolean showComponents = false;
					// A matching entry without subComponents is passed over and the scan
					// continues.
					if (componentDetailName.equalsIgnoreCase(componentName)) {
						if (jsonObjects.has("subComponents")) {
							// The entry's own capability gates the whole list: when it fails, no
							// sub component is added, and callAdapter keeps the current list
							// because the new one is empty.
							if (moduleName != null && !moduleName.isEmpty()) {
								if (hasCapability(moduleName)) {
									showComponents = true;
								}
							} else {
								showComponents = true;
							}

							JSONArray subComponentsArray = jsonObjects
								.getJSONArray("subComponents");
							for (int j = 0; j < subComponentsArray.length(); j++) {
								JSONObject subComponentJsonObject = subComponentsArray.getJSONObject(j);
								String subComponentName = subComponentJsonObject.getString("componentName");
								imageName = subComponentJsonObject.getString("imageName");
								Components test = new Components();
								test.setComponentImage(imageName);
								test.setComponentName(subComponentName);
								test.setMainComponentName(componentDetailName);
								boolean showSubComponent = true;
								// A sub component's own capability is checked only when its entry
								// is shown; a sub component without that key is listed.
								if (subComponentJsonObject.has("capability") && showComponents) {
									showSubComponent = hasCapability(subComponentJsonObject.getString("capability"));
								}
								if (showComponents && showSubComponent) {
									componentsList.add(test);
								}
							}
							callAdapter(componentsList);
							break;
						}
					} else {
						// Only a non-matching last entry falls back to the main list; if the last
						// entry matches but has no subComponents, neither branch loads anything
						// and the current list stays.
						if (i == componentArray.length() - 1) {
							loadMainComponents();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param component Selected component; its sub components are loaded into the listview,
	 *                  otherwise the report form is opened for it
	 */
	private void loadSubComponents(Components component) {
		// Initialize
		List<Components> componentsList = new ArrayList<Components>();
		if (componentsJsonObject != null) {
			try {
				String componentDetailName, parentComponent = "", imageName, moduleName;
				// Read the components data from json object and assign them to strings
				JSONArray componentArray = componentsJsonObject.getJSONArray("components");
				for (int i = 0; i < componentArray.length(); i++) {
					JSONObject jsonObjects = componentArray.getJSONObject(i);
					componentDetailName = jsonObjects.getString("componentName");
					if (jsonObjects.has("capability")) {
						moduleName = jsonObjects.getString("capability");
					} else {
						moduleName = "";
					}

					// Unlike loadComponents, parentComponent changes here only for the matched
					// entry that has subComponents, so tapping a leaf keeps the current back
					// target.
					if (componentDetailName.equalsIgnoreCase(component.getComponentName())
							&& jsonObjects.has("subComponents")) {
						if (jsonObjects.has("parentComponent")) {
							parentComponent = jsonObjects.getString("parentComponent");
							SettingsComponentsActivity.parentComponent = parentComponent;
						} else {
							SettingsComponentsActivity.parentComponent = "maincomponents";
						}
					}
					boolean showComponents = false;

					if (componentDetailName.equalsIgnoreCase(component.getComponentName())) {
						if (jsonObjects.has("subComponents")) {
							if (moduleName != null && !moduleName.isEmpty()) {
								if (hasCapability(moduleName)) {
									showComponents = true;
								}
							} else {
								showComponents = true;
							}

							JSONArray subComponentsArray = jsonObjects
								.getJSONArray("subComponents");
							for (int j = 0; j < subComponentsArray.length(); j++) {
								JSONObject subComponentJsonObject = subComponentsArray.getJSONObject(j);
								String subComponentName = subComponentJsonObject.getString("componentName");
								imageName = subComponentJsonObject.getString("imageName");
								Components test = new Components();
								test.setComponentImage(imageName);
								test.setComponentName(subComponentName);
								test.setMainComponentName(componentDetailName);
								boolean showSubComponent = true;
								if (subComponentJsonObject.has("capability") && showComponents) {
									showSubComponent = hasCapability(subComponentJsonObject.getString("capability"));
								}

								if (showComponents && showSubComponent) {
									componentsList.add(test);
								}
							}
							callAdapter(componentsList);
							break;
						} else {
							// A matching entry without subComponents is a leaf and opens the
							// report form.
							callReportActivity(component);
							break;
						}
					} else if ((!componentDetailName.equalsIgnoreCase(component
					            .getComponentName())) && i == componentArray.length() - 1) {
						callReportActivity(component);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * @param carrierName Capability names separated by "|". Returns true if the user has
	 *                    at least one of them.
	 */
	private boolean hasCapability(String carrierName) {
		// Returns true on the first name TechAuthorizationUtil accepts; e.g. "a|b" checks a, then
		// b only if a fails. The "|" is escaped because split takes a regular expression.
		boolean hasCapability = false;
		String[] carrierNameArray = carrierName.split("\\|");

		for (String name : carrierNameArray) {
			if(TechAuthorizationUtil.hasCapability(name)) {
				hasCapability = true;
				break;
			}
		}
		return hasCapability;
	}

	private void callAdapter(List<Components> componentList) {
		// A null or empty list leaves the previous adapter in place, so the screen keeps its last
		// list when filtering hides everything.
		if (componentList != null && componentList.size() > 0) {
			SettingsComponentsArrayAdapter adapter = new SettingsComponentsArrayAdapter(
				SettingsComponentsActivity.this, componentList);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * @param listView Listview holds all the components and to load the options or components
	 *                 on selection of them!
	 */
	private void handleListClick(final ListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the current adapter, so position indexes the list most
				// recently passed to callAdapter.
				Components component = (Components) listView.getAdapter().getItem(position);
				loadSubComponents(component);
			}
		});
	}

	private void callReportActivity(Components component) {
		Intent intent = new Intent(SettingsComponentsActivity.this,
					SettingsReportProblemFormActivity.class);
		// Passing Components through putExtra relies on it being Serializable or Parcelable.
		intent.putExtra("component", component);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Close on the top level, otherwise go back to the parent level
			if (parentComponent.equalsIgnoreCase("nolevel")) {
				finish();
				return true;
			} else {
				// Reloads the parent level and then still returns the superclass result rather
				// than true.
				loadComponents(parentComponent);
			}
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping is only scheduled here, matching the start in onResume.
        GPSTracker.getInstance().scheduleStopGPSTracking();
    }

	@Override
	public void onBackPressed() {
		// Back mirrors the Up button: it finishes at the top level and otherwise shows the parent
		// level.
		if (parentComponent.equalsIgnoreCase("nolevel")) {
			finish();
		} else {
			loadComponents(parentComponent);
		}
	}
}
