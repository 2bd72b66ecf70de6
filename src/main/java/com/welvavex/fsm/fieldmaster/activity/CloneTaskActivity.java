/*
 * Drives a form that creates a field-service task, either blank or prefilled from a task passed in
 * the intent extra "task" for cloning. onCreate binds the views, fills the spinners and builds
 * country-specific address rows from a JSON config held in a raw resource. Uncached lists,
 * geocoding and task creation are requested from delegate APIs, and their replies arrive through
 * one broadcast receiver registered from onStart to onStop. Submitting validates the form, then
 * either reuses the cloned task's address or geocodes it. The geocode reply leads through
 * callTaskService and createTask to the CREATE_TASK confirmation, with ts, addressFieldsMap, the
 * saved "countryCode" preference and the static dates carrying state along the way.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.CalendarAdapter;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.common.AddressFields;
import com.welvavex.fsm.fieldmaster.common.CountrySelection;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.i18n.address.Address;
import com.welvavex.fsm.fieldmaster.i18n.address.AddressFormatter;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Asset;
import com.welvavex.fsm.fieldmaster.service.task.to.Capabilities;
import com.welvavex.fsm.fieldmaster.service.task.to.Contact;
import com.welvavex.fsm.fieldmaster.service.task.to.Info;
import com.welvavex.fsm.fieldmaster.service.task.to.MetaInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimezone;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskType;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.AddressForTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloneTaskActivity extends AppCompatActivity {

    /**
     * Action string handed to both delegate APIs through getInstance and used as the receiver's
     * only filter action, so a reply is picked up only when it is broadcast with this action.
     */
    private static final String RETURN_ACTION = "com.welvavex.taskcreate.ActionResult";

    EditText titleEdit;
    Spinner typeEdit;
    EditText customerEdit;
    EditText hourTimeRemaining;
    EditText minuteTimeRemaining;
    EditText workOrderReferenceEditText;
    TableRow workOrderReferenceTableRow;

    Spinner importanceEdit;
    Spinner commitmentEdit;
    EditText durationEdit;
    LinearLayout historyLayout;

    /**
     * Static, so the chosen start and end dates are shared by every instance of this activity. The
     * date dialog and the commitment defaults write them, and the date fields pass them back to
     * seed the next picker.
     */
    static Date selectedStartDate;
    static Date selectedEndDate;
    Date durationTime = null;
    /**
     * Static like the selected dates; initializeLabels rebinds them to the current activity's
     * views each time it runs, and the date dialog writes its result into them.
     */
    static EditText startTaskDate;
    EditText startTaskTime;

    static EditText endTaskDate;
    EditText endTaskTime;

    Spinner timezoneEdit;

    EditText contactEdit;
    EditText TelephoneEdit;
    EditText mobileEdit;
    EditText emailEdit;
    EditText notesEdit;
    public CalendarAdapter adapter;
    public ArrayList<String> items;
    ArrayList<String> date;

    EditText latitudeEditText;
    EditText longitudeEditText;
    EditText taskCountyEditText;
    TextView taskZipcodeText;
    EditText taskFenceEditText;

    EditText streetEdit;
    EditText cityEdit;
    EditText stateEdit;
    EditText countyEdit;
    EditText zipEdit;

    /**
     * The task being cloned, read from the intent extras; null means a new task. Many methods read
     * ts.getAddresses()[0], the only address slot this activity uses.
     */
    Task ts = null;

    String type = null;
    TableRow taskStateTableRow;
    /**
     * Passed by both time fields to setTimeEvents, which seeds the picker from the field and
     * writes the chosen time back only for type 1.
     */
    int startTimeType = 1;
    int durationTimeType = 3;
    GPSTracker gpsTracker = null;

    Button createCloneTaskButton;
    /**
     * Reset to the current time each time setTimeEvents opens a picker.
     */
    Calendar mcurrentTime = Calendar.getInstance();
    private int year;
    private int month;
    private int day;
    private Calendar cal;

    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);

    List<TaskType> taskTypeList = null;

    List<TaskTimezone> taskTimezoneList = null;
    public List<String> taskTypes = null;
    public List<String> taskTimezones = null;
    TextView taskStartTextView;
    TextView taskEndTextView;
    Spinner countryEdit;
    TableRow taskEndDateTableRow;
    TableRow taskEndDateTableRowValue;

    Toolbar toolBar;
    /**
     * Set from the self-assignment choice in callTaskService. The CREATE_TASK handler reads it
     * after a success to decide whether to set MyTasksActivity.afterClose and reset the
     * stale-helper call times.
     */
    private boolean isDispatchingTask = false;
    /**
     * True only when a task came in the extras; it picks which capability key callTaskService
     * checks before offering self-assignment.
     */
    private boolean isCloneTask = false;
    Locale locale = null;
    /**
     * Five minutes in milliseconds (300 × 1000 = 300000). Cached task types stored less than this
     * long ago are used without a network call.
     */
    private static final long TASK_TYPES_STALE_TIME = 300 * 1000;
    /**
     * Parsed address configuration. Its "addressFieldConfig" object is keyed by country code, and
     * each country holds a "displayName" and up to five entries, "address1" to "address5", each
     * with label, geocodeField, serviceField and validation.
     */
    private JSONObject addressFieldsJsonObject = null;
    /**
     * Config object of the country whose address rows are currently shown, set by
     * populateAddressValues.
     */
    private JSONObject countryCodeJsonObject = null;
    /**
     * Rows visible for the current country, keyed "address1" to "address5". populateAddressValues
     * rebuilds it, and addressFieldsValidation and callGeoAddress walk it. As a HashMap its
     * iteration order is not the row order, so when several rows fail, the label reported first
     * follows hash order.
     */
    private Map<String, AddressFields> addressFieldsMap = new HashMap<>();
    /**
     * Countries that have a display name in the config, sorted by name in setupCountryAdapter.
     * Because of the placeholder, country spinner position p maps to entry p - 1.
     */
    List<CountrySelection> countriesList = null;
    /**
     * Wraps the "countrySelectionPref" file, the same file setupCountryAdapter writes through its
     * own wrapper, so its "countryCode" entry is the latest saved country choice.
     */
    SharedPreferences countryPref = null;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_task_create);

        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        // The action bar configured by instantiateActionBar is the one set here, so this call has
        // to come first.
        setSupportActionBar(toolBar);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Device locale; its country code is the fallback wherever no country has been saved.
        locale = Locale.getDefault();
        instantiateActionBar();
        // Must run before any step that reads ts or isCloneTask, which includes the spinner setup
        // and prepopulateTaskData.
        getTaskFromBundle();
        // Binds every view field; all later setup steps dereference them.
        initializeLabels();
        stylingEditTexts();
        // Either uses the cached type list at once or starts a fetch whose reply fills the spinner
        // later.
        instantiateTaskTypeSpinners();
        // Assigned before prepopulateTaskData because populateAddressValues and the geocode path
        // read the saved country through it.
        countryPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("countrySelectionPref", Context.MODE_PRIVATE));

        instantiateTaskTimezoneSpinners();
        instantiateTaskImportanceSpinners();
        instantiateTaskCommitmentSpinners();

        // Loaded before prepopulateTaskData; with a null config, setupCountryAdapter and
        // populateAddressValues do nothing, so no address rows are configured and the country
        // spinner stays empty.
        addressFieldsJsonObject = Utils.parseJsonFromRawFolder(getString(R.string.addressfieldsjson));

        // Runs last, so the commitment spinner already holds the position 1 chosen in
        // instantiateTaskCommitmentSpinners, and the defaults it fills depend on that position.
        prepopulateTaskData();
    }

    /**
     * Builds one CountrySelection per country code under "addressFieldConfig", in the JSON
     * object's key order. A country is added only when it has a key matching "displayName"
     * ignoring case; the name is then read with the exact key. A JSONException stops the scan, and
     * the countries gathered so far are returned.
     */
    private List<CountrySelection> getContriesList() {
        List<CountrySelection> countryList = new ArrayList<CountrySelection>();
        try {
            JSONObject jo = addressFieldsJsonObject.getJSONObject("addressFieldConfig");
            Iterator<String> iterator = jo.keys();
            while (iterator.hasNext()) {
                CountrySelection ca = new CountrySelection();
                String country_code = iterator.next();
                ca.setCountry_code(country_code);
                JSONObject country_name_object = jo.getJSONObject(country_code);
                Iterator<String> iterator_country_name = country_name_object.keys();
                while (iterator_country_name.hasNext()) {
                    String code = iterator_country_name.next();
                    // Stops at the first matching key, so a country is added at most once.
                    if (code.equalsIgnoreCase("displayName")) {
                        ca.setCountry_name(country_name_object.getString("displayName"));
                        countryList.add(ca);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countryList;
    }

    /**
     * Runs the three validators in turn and stops at the first message, so the user sees one error
     * at a time. Address rules come first, then customer, contact, asset and duration rules, and
     * dates last.
     */
    private void createCloneTask() {
        String errorString = addressFieldsValidation();
        if (errorString == null) {
            errorString = frontValidations();
        }
        if (errorString == null) {
            errorString = datesValidation();
        }
        if (errorString != null) {
            ExceptionUtil.showErrorAlert(CloneTaskActivity.this, errorString);
        } else {
            // callGeoAddress repeats the address check before building the address to send.
            callGeoAddress();

        }
    }


    /**
     * Disables the submit button so a second tap cannot send the task twice. The cancel choice,
     * the offline branch of createTask and the reply handlers turn it back on.
     */
    private void callTaskService(final Task task) {
        createCloneTaskButton.setClickable(false);
        ObscuredSharedPreferences oPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // Clone and create use separate capability keys. Without the capability there is no
        // prompt, and the task is sent undispatched.
        boolean canDispatchTask = TechAuthorizationUtil.hasCapability(isCloneTask
                ? "myTasksCloneTaskSelfAssignmentAccess" : "myTasksCreateTaskSelfAssignmentAccess");
        if (canDispatchTask) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.WelvavexDialog));
            alertDialogBuilder.setTitle(R.string.doyouwant_closetask_yourself);
            CharSequence[] items = {getString(R.string.yes), getString(R.string.no), getString(R.string.cancel)};
            // Item indexes follow the items array: 0 sends the task dispatched, 1 sends it
            // undispatched, 2 cancels and re-enables the button.
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Stored on the activity so the CREATE_TASK handler still knows the
                            // choice when the reply arrives.
                            isDispatchingTask = true;
                            createTask(task, isDispatchingTask);
                            break;
                        case 1:
                            isDispatchingTask = false;
                            createTask(task, isDispatchingTask);
                            break;
                        case 2:
                            dialog.dismiss();
                            createCloneTaskButton.setClickable(true);
                            break;
                    }
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            isDispatchingTask = false;
            createTask(task, isDispatchingTask);
        }


    }

    /**
     * Copies the form into the task, then sends it with the dispatch flag as 1 or 0; the created
     * ID comes back as a CREATE_TASK broadcast. Offline, nothing is sent, and the progress
     * indicator and button are restored.
     */
    private void createTask(Task task, boolean isDispatchingTask) {
        showProgress(true);
        // Form values are written after the address and asset were already set by the geocode or
        // clone path, so both survive into the request.
        task = populateTaskValues(task);
        if (ServiceHelper.isInternetConnectionAvailable()) {
            DelegateTaskAPI.getInstance(RETURN_ACTION).createTask(task, isDispatchingTask ? 1 : 0);
        } else {
            ExceptionUtil.showErrorAlert(this, getString(R.string.nodataforcratetask));
            showProgress(false);
            createCloneTaskButton.setClickable(true);
        }
    }

    /**
     * Builds the address to geocode from the visible rows, then decides whether geocoding is
     * needed. Non-empty address1 text becomes the street; each other row goes to the geocode field
     * its config names. A row whose geocodeField is none of region1, region2, postalCode or city
     * is dropped, and empty rows leave their part null.
     */
    private void callGeoAddress() {
        String errorString = addressFieldsValidation();
        // Same check createCloneTask already ran; on failure the button is re-enabled here.
        if (errorString != null) {
            ExceptionUtil.showErrorAlert(this, errorString);
            createCloneTaskButton.setClickable(true);
        } else {
            AddressForTask address = new AddressForTask();
            // With no configured rows, as when the config failed to load, every part except the
            // country stays null.
            if (addressFieldsMap != null && addressFieldsMap.size() > 0) {
                Iterator it = addressFieldsMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    System.out.println(pair.getKey() + " :: " + pair.getValue());
                    AddressFields addressFields = (AddressFields) pair.getValue();
                    if (((String) pair.getKey()).equalsIgnoreCase("address1")) {
                        if (address1EditText.getText().length() > 0) {
                            address.setStreet(address1EditText.getText().toString());
                        }
                    }
                    if (((String) pair.getKey()).equalsIgnoreCase("address2")) {
                        if (address2EditText.getText().length() > 0) {
                            if (addressFields.getGeocodeField().equalsIgnoreCase("region1")) {
                                address.setRegion1(address2EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("region2")) {
                                address.setRegion2(address2EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("postalCode")) {
                                address.setPostalCode(address2EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("city")) {
                                address.setCity(address2EditText.getText().toString());
                            }
                        }
                    }
                    if (((String) pair.getKey()).equalsIgnoreCase("address3")) {
                        if (address3EditText.getText().length() > 0) {
                            if (addressFields.getGeocodeField().equalsIgnoreCase("region1")) {
                                address.setRegion1(address3EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("region2")) {
                                address.setRegion2(address3EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("postalCode")) {
                                address.setPostalCode(address3EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("city")) {
                                address.setCity(address3EditText.getText().toString());
                            }
                        }
                    }
                    if (((String) pair.getKey()).equalsIgnoreCase("address4")) {
                        if (address4EditText.getText().length() > 0) {
                            if (addressFields.getGeocodeField().equalsIgnoreCase("region1")) {
                                address.setRegion1(address4EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("region2")) {
                                address.setRegion2(address4EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("postalCode")) {
                                address.setPostalCode(address4EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("city")) {
                                address.setCity(address4EditText.getText().toString());
                            }
                        }
                    }
                    if (((String) pair.getKey()).equalsIgnoreCase("address5")) {
                        if (address5EditText.getText().length() > 0) {
                            if (addressFields.getGeocodeField().equalsIgnoreCase("region1")) {
                                address.setRegion1(address5EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("region2")) {
                                address.setRegion2(address5EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("postalCode")) {
                                address.setPostalCode(address5EditText.getText().toString());
                            } else if (addressFields.getGeocodeField().equalsIgnoreCase("city")) {
                                address.setCity(address5EditText.getText().toString());
                            }
                        }
                    }
                }
            }
            // The country code comes from the saved choice, else from the device locale; it has to
            // be set before the comparison below and before the geocode request.
            if (countryPref != null && !countryPref.getString("countryCode", "")
                    .equals("")) {
                address.setCountryCode(countryPref.getString("countryCode", ""));
            } else {
                address.setCountryCode(locale.getCountry());
            }
            // Starts as true, so without a cloned task the address is geocoded.
            boolean addressFieldsEdited = true;
            if (ts != null && ts.getAddresses()[0] != null) {
                String countryCode = ts.getAddresses()[0].getCountryCode();
                String countryName = null;
                // Looks up the cloned task's country name. With duplicate codes the last match
                // wins, and an unknown code leaves the name null, so the address then counts as
                // edited.
                for (CountrySelection ca : countriesList) {
                    if (ca.getCountry_code().equalsIgnoreCase(countryCode)) {
                        countryName = ca.getCountry_name();
                    }
                }
                // An address part counts as unchanged when it is null on either side or equal
                // ignoring case, and the country name must match the spinner text. Example: a
                // clone whose street and city are untouched but whose postal code was replaced
                // fails here and is geocoded, while retyping the same city in capitals still
                // passes.
                if ((address.getStreet() == null || ts.getAddresses() == null || ts.getAddresses()[0].getStreetAddress() == null || address.getStreet().equalsIgnoreCase(ts.getAddresses()[0].getStreetAddress()))
                        && (address.getRegion1() == null || ts.getAddresses()[0].getState() == null || address.getRegion1().equalsIgnoreCase(ts.getAddresses()[0].getState()))
                        && (address.getRegion2() == null || ts.getAddresses()[0].getCounty() == null || address.getRegion2().equalsIgnoreCase(ts.getAddresses()[0].getCounty()))
                        && (address.getPostalCode() == null || ts.getAddresses()[0].getCode() == null || address.getPostalCode().equalsIgnoreCase(ts.getAddresses()[0].getCode()))
                        && (address.getCity() == null || ts.getAddresses()[0].getCity() == null || address.getCity().equalsIgnoreCase(ts.getAddresses()[0].getCity()))
                        && countryName != null && countryName.equalsIgnoreCase(countryEdit.getSelectedItem().toString())) {
                    addressFieldsEdited = false;
                }

            }
            // Position 0 is the "select country" placeholder, so a real country must be chosen
            // before anything is sent.
            if (countryEdit.getSelectedItemPosition() > 0) {
                if (addressFieldsEdited) {
                    showProgress(true);
                    // The reply returns as GET_GEO_ADDRESS, where a fresh Task is built from it.
                    DelegateTimeSheetAPI.getInstance(RETURN_ACTION).getGeoAddress(address);
                } else {
                    if (ts != null && ts.getAddresses() != null && ts.getAddresses()[0] != null) {
                        // An unchanged address skips geocoding: the cloned task object itself,
                        // with its existing addresses and the asset fields from the form, goes on
                        // to the self-assignment prompt.
                        callTaskService(addAssetDetailsToTask(ts));
                    }
                }
                // Runs for both branches; the geocode reply or the task reply re-enables the
                // button later.
                createCloneTaskButton.setClickable(false);
            } else {
                ExceptionUtil.showErrorAlert(this, getString(R.string.please_select_country));
            }
        }
    }

    /**
     * Writes the four asset fields from the form into the task's metaInfo, storing an empty string
     * for any blank field. An existing Asset is updated in place, a metaInfo without one gets a
     * new Asset, and a task without metaInfo gets both. The same task object is returned, so
     * callers see the change either way.
     */
    private Task addAssetDetailsToTask(Task task) {
        if (task.getMetaInfo() != null) {
            if (task.getMetaInfo().getAsset() != null) {
                task.getMetaInfo().getAsset().setName(assetNameEditText.getText().length() > 0 ? assetNameEditText.getText().toString() : "");
                task.getMetaInfo().getAsset().setSerialNumber(assetSerialNumberEditText.getText().length() > 0 ? assetSerialNumberEditText.getText().toString() : "");
                task.getMetaInfo().getAsset().setMake(assetMakeEditText.getText().length() > 0 ? assetMakeEditText.getText().toString() : "");
                task.getMetaInfo().getAsset().setModel(assetModelEditText.getText().length() > 0 ? assetModelEditText.getText().toString() : "");
            } else {
                Asset asset = new Asset();
                asset.setName(assetNameEditText.getText().length() > 0 ? assetNameEditText.getText().toString() : "");
                asset.setSerialNumber(assetSerialNumberEditText.getText().length() > 0 ? assetSerialNumberEditText.getText().toString() : "");
                asset.setMake(assetMakeEditText.getText().length() > 0 ? assetMakeEditText.getText().toString() : "");
                asset.setModel(assetModelEditText.getText().length() > 0 ? assetModelEditText.getText().toString() : "");
                task.getMetaInfo().setAsset(asset);
            }

        } else {
            MetaInfo metaInfo = new MetaInfo();
            Asset asset = new Asset();
            asset.setName(assetNameEditText.getText().length() > 0 ? assetNameEditText.getText().toString() : "");
            asset.setSerialNumber(assetSerialNumberEditText.getText().length() > 0 ? assetSerialNumberEditText.getText().toString() : "");
            asset.setMake(assetMakeEditText.getText().length() > 0 ? assetMakeEditText.getText().toString() : "");
            asset.setModel(assetModelEditText.getText().length() > 0 ? assetModelEditText.getText().toString() : "");
            metaInfo.setAsset(asset);
            task.setMetaInfo(metaInfo);
        }
        return task;
    }

    /**
     * Combines the hour and minute fields into minutes, treating a blank field as 0. Example:
     * hours "2" and minutes "30" give 2 × 60 + 30 = 150. Text that is not an integer throws
     * NumberFormatException.
     */
    private int convertTaskCloseDurationToMinutes() {
        int hourTime = hourTimeRemaining.getText().toString().length() > 0 ? Integer.parseInt(hourTimeRemaining.getText().toString()) : 0;
        int minuteTime = minuteTimeRemaining.getText().toString().length() > 0 ? Integer.parseInt(minuteTimeRemaining.getText().toString()) : 0;
        return hourTime * 60 + minuteTime;
    }

    /**
     * Copies the form fields other than address and asset into the given task and returns it. The
     * organisation unit and resource ID come from the Employee JSON saved under "Employee" in the
     * default preferences.
     */
    private Task populateTaskValues(Task task) {
        ObscuredSharedPreferences oPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        Gson gson = new GsonBuilder().create();
        Employee emp = gson.fromJson(oPref.getString("Employee", null), Employee.class);
        // Spinner position 0 maps to 4, position 2 to 11 and any other position to 18.
        // prepopulateTaskData reverses this with 7 and 15 as bounds, so 4, 18 and 11 reopen at
        // positions 0, 1 and 2.
        int importance = importanceEdit.getSelectedItemPosition() == 0 ? 4 :
                importanceEdit.getSelectedItemPosition() == 2 ? 11 : 18;


        task.setImportance(importance);

        Date startDate = null;
        Date endDate = null;

        // A start is built only when both its date and time text are present; otherwise it stays
        // null and the task receives a null date.
        if (startTaskDate.getText().toString().length() > 0 && startTaskTime.getText().toString().length() > 0) {
            startDate = getDate(startTaskDate.getText().toString(), startTaskTime.getText().toString());
        }
        if (endTaskDate.getText().toString().length() > 0 && endTaskTime.getText().toString().length() > 0) {
            endDate = getDate(endTaskDate.getText().toString(), endTaskTime.getText().toString());
        }

        String str = (String) commitmentEdit.getSelectedItem();
        String commitmentType = "";
        // Positions 1 and 2 (types C and S) carry one moment, the start, as the commitment time.
        // Position 0 (type A) is a window: the start becomes the earliest arrival, and the end
        // becomes both the latest arrival and the commitment time.
        if (commitmentEdit.getSelectedItemPosition() == 1) {
            task.setCommitmentDateTime(startDate);
            commitmentType = "C";
        } else if (commitmentEdit.getSelectedItemPosition() == 2) {
            task.setCommitmentDateTime(startDate);
            commitmentType = "S";
        } else {
            task.setEarliestArrivalDateTime(startDate);
            task.setLatestArrivalDateTime(endDate);
            task.setCommitmentDateTime(endDate);
            commitmentType = "A";
        }
        task.setCommitmentType(commitmentType);
        int duration = convertTaskCloseDurationToMinutes();
        // A zero duration leaves the task's existing duration untouched.
        if (duration > 0) {
            task.setDuration(duration);
        }
        task.setOrgUnitId(emp.getOrgUnitId());
        task.setResourceId(emp.getResourceId());
        String type = (String) typeEdit.getSelectedItem();
        // The type spinner has no adapter when no types were cached, so the selected item can be
        // null, and the type is then left as it was. The placeholder entry sends an empty type.
        if (type != null) {
            if (!type.equals(getString(R.string.select_task_type))) {
                task.setTaskType(type);
            } else {
                task.setTaskType("");
            }
        }
        task.setCustomerReference(customerEdit.getText().toString());
        task.setTitle(titleEdit.getText().toString());

        // A clone keeps its first address's geofence radius only when it is non-zero; a new task
        // gets the fixed default.
        if (ts != null) {
            if (ts.getAddresses()[0].getGeofenceRadius() != 0) {
                task.setGeofenceRadius(ts.getAddresses()[0].getGeofenceRadius());
            }
        } else {
            task.setGeofenceRadius(61);
        }

        // Maps the timezone display name shown in the spinner back to an ID and Java ID through
        // the cached list. The first case-insensitive match wins; with no cache or no match, the
        // task keeps its timezone fields.
        ObscuredSharedPreferences taskTimezone = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("taskTimezone", Context.MODE_PRIVATE));
        String taskTimezoneJson = taskTimezone.getString("taskTimezoneStringList", null);
        List<TaskTimezone> taskTimezones = gson.fromJson(taskTimezoneJson, new TypeToken<ArrayList<TaskTimezone>>() {
        }.getType());
        if (taskTimezones != null) {
            for (TaskTimezone taskTimezone1 : taskTimezones) {
                if (taskTimezone1.getDisplayName().equalsIgnoreCase((String) timezoneEdit.getSelectedItem())) {
                    task.setTimezoneId(taskTimezone1.getId());
                    task.setTimezoneName(taskTimezone1.getJavaId());
                    break;
                }
            }
        }

        // Fixed slots: 0 office phone, 1 mobile, 2 email. A blank input leaves its slot null, so
        // the array always has three entries, some possibly null.
        Info[] info = new Info[3];
        if (TelephoneEdit.getText().length() > 0) {
            info[0] = new Info();
            info[0].setType("Office Phone");
            info[0].setDetails(TelephoneEdit.getText().toString());
        }
        if (mobileEdit.getText().length() > 0) {
            info[1] = new Info();
            info[1].setType("Mobile");
            info[1].setDetails(mobileEdit.getText().toString());
        }
        if (emailEdit.getText().length() > 0) {
            info[2] = new Info();
            info[2].setType("e-mail");
            info[2].setDetails(emailEdit.getText().toString());
        }
        // One contact is always sent, even when its name and every detail are blank.
        Contact[] contacts = new Contact[1];
        contacts[0] = new Contact();
        contacts[0].setInfo(info);
        if (contactEdit.getText().length() > 0) {
            contacts[0].setName(contactEdit.getText().toString());
        }

        task.setContacts(contacts);
        task.setNotes(notesEdit.getText().toString());
        // Copies the cloned task's capability names, minus any whose lowercase form contains
        // "_pinned". Example: Electric and Gas_PINNED send only Electric. If every name is
        // dropped, capabilities are cleared; a null or empty name array leaves the task's
        // capabilities as they were.
        if (ts != null && ts.getCapabilities() != null) {
            Capabilities capabilities = ts.getCapabilities();
            Capabilities newCapabilities = new Capabilities();
            String[] names = capabilities.getNames();
            List<String> newString = new ArrayList<>();
            if (names != null && names.length > 0) {
                for (String name : names) {
                    if (!name.toLowerCase().contains("_pinned")) {
                        newString.add(name);
                    }
                }
                if (newString.size() > 0) {
                    String[] newStringNames = newString.toArray(new String[newString.size()]);
                    if (newStringNames != null && newStringNames.length > 0) {
                        newCapabilities.setNames(newStringNames);
                        task.setCapabilities(newCapabilities);
                    }
                } else {
                    task.setCapabilities(null);
                }
            }
        }
        // A blank work order reference is sent as null rather than as an empty string.
        if (workOrderReferenceEditText != null && workOrderReferenceEditText.getText().length() > 0) {
            task.setWorkOrderReference(workOrderReferenceEditText.getText().toString());
        } else {
            task.setWorkOrderReference(null);
        }
        return task;
    }

    /**
     * Returns null when the dates fit the chosen commitment type, else one message. For position 0
     * both dates are required, and the checks overwrite each other, so the last failure wins: same
     * time, past start, past end, start after end. Example: a future start at 10:00 with an end at
     * 09:00 the same day reports only the end-before-start message. Positions 1 and 2 reject only
     * a past start, and a missing start passes.
     */
    private String datesValidation() {
        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();
        Date startDate = null;
        Date endDate = null;
        String errorString = null;

        if (startTaskDate.getText().toString().length() > 0 && startTaskTime.getText().toString().length() > 0) {
            startDate = getDate(startTaskDate.getText().toString(), startTaskTime.getText().toString());
        }
        if (endTaskDate.getText().toString().length() > 0 && endTaskTime.getText().toString().length() > 0) {
            endDate = getDate(endTaskDate.getText().toString(), endTaskTime.getText().toString());
        }

        if (commitmentEdit.getSelectedItemPosition() == 0) {
            if (startDate != null && endDate != null) {
                if (startDate.equals(endDate)) {
                    errorString = getString(R.string.stattime_endtime_shouldnotbe_same);
                }
                if (startDate.before(currentTime)) {
                    errorString = getString(R.string.appointment_notpast);
                }
                if (endDate.before(currentTime)) {
                    errorString = getString(R.string.appointment_notpast);
                }
                if (startDate.after(endDate)) {
                    errorString = getString(R.string.appointmentendtimenotlaterstarttime);
                }
            } else {
                errorString = getString(R.string.datetimenotempty);
            }
        } else if (commitmentEdit.getSelectedItemPosition() == 1) {
            if (startDate != null) {
                if (startDate.before(currentTime)) {
                    errorString = getString(R.string.complete_notpast);
                }
            }
        } else if (commitmentEdit.getSelectedItemPosition() == 2) {
            if (startDate != null) {
                if (startDate.before(currentTime)) {
                    errorString = getString(R.string.startby_notpast);
                }
            }
        }
        return errorString;
    }

    /**
     * Parses the date and time text with the device's medium date and time formats, the same ones
     * used to fill the fields, and merges the parsed hour and minute into the date. Seconds and
     * milliseconds come out zero because the parsed date starts at midnight. If either parse
     * fails, null is returned, which callers treat as a missing date.
     */
    private Date getDate(String date, String time) {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        Date dateObj = null;
        Date timeObj = null;
        try {
            dateObj = dateFormat.parse(date);
            timeObj = timeFormat.parse(time);

            Calendar c = Calendar.getInstance();
            c.setTime(dateObj);
            c.set(Calendar.HOUR, timeObj.getHours());
            c.set(Calendar.MINUTE, timeObj.getMinutes());
            return c.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }




    /**
     * Returns the first address rule that fails, or null. A configured address1 must be filled
     * whatever its validation value. For the other rows, an empty mandatory row fails at once,
     * optional rows add to optionalCount whether filled or not, and empty "anyone" or "anytwo"
     * rows record their label for the group rules after the loop. A filled address1 also adds to
     * optionalCount.
     */
    private String addressFieldsValidation(){
        List<String> values = new ArrayList<>();
        String errorString = null;
        boolean isAnyOne = false;
        boolean isAnyTwo = false;
        int optionalCount = 0;
        // With no configured rows, as when the config failed to load, no address rule applies.
        if (addressFieldsMap != null && addressFieldsMap.size() > 0) {
            Iterator it = addressFieldsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                System.out.println(pair.getKey() + " :: " + pair.getValue());
                AddressFields addressFields = (AddressFields) pair.getValue();

                if (((String) pair.getKey()).equalsIgnoreCase("address1")) {
                    if (address1EditText.getText().length() > 0) {
                        optionalCount++;
                    } else {
                        errorString = addressFields.getLabel() + " " + getString(R.string.shouldnotbe_empty);
                        break;
                    }
                }
                if (((String) pair.getKey()).equalsIgnoreCase("address2")) {
                    if (address2EditText.getText().length() > 0) {
                        if (addressFields.getValidation().equalsIgnoreCase("optional")) {
                            optionalCount++;
                        }
                    } else {
                        if (addressFields.getValidation().equalsIgnoreCase("mandatory")) {
                            errorString = addressFields.getLabel() + " " + getString(R.string.shouldnotbe_empty);
                            break;
                        } else if (addressFields.getValidation().equalsIgnoreCase("optional")) {
                            optionalCount++;
                        } else if (addressFields.getValidation().equalsIgnoreCase("anyone")) {
                            values.add(addressFields.getLabel());
                            isAnyOne = true;
                        } else if (addressFields.getValidation().equalsIgnoreCase("anytwo")) {
                            values.add(addressFields.getLabel());
                            isAnyTwo = true;
                        }
                    }
                }
                if (((String) pair.getKey()).equalsIgnoreCase("address3")) {
                    if (address3EditText.getText().length() > 0) {
                        if(addressFields.getValidation().equalsIgnoreCase("optional")){
                            optionalCount++;
                        }
                    } else {
                        if (addressFields.getValidation().equalsIgnoreCase("mandatory")) {
                            errorString = addressFields.getLabel() + " " + getString(R.string.shouldnotbe_empty);
                            break;
                        } else if (addressFields.getValidation().equalsIgnoreCase("optional")) {
                            optionalCount++;
                        } else if (addressFields.getValidation().equalsIgnoreCase("anyone")) {
                            values.add(addressFields.getLabel());
                            isAnyOne = true;
                        } else if (addressFields.getValidation().equalsIgnoreCase("anytwo")) {
                            values.add(addressFields.getLabel());
                            isAnyTwo = true;
                        }
                    }
                }
                if (((String) pair.getKey()).equalsIgnoreCase("address4")) {
                    if (address4EditText.getText().length() > 0) {
                        if(addressFields.getValidation().equalsIgnoreCase("optional")){
                            optionalCount++;
                        }
                    } else {
                        if (addressFields.getValidation().equalsIgnoreCase("mandatory")) {
                            errorString = addressFields.getLabel() + " " + getString(R.string.shouldnotbe_empty);
                            break;
                        } else if (addressFields.getValidation().equalsIgnoreCase("optional")) {
                            optionalCount++;
                        } else if (addressFields.getValidation().equalsIgnoreCase("anyone")) {
                            values.add(addressFields.getLabel());
                            isAnyOne = true;
                        } else if (addressFields.getValidation().equalsIgnoreCase("anytwo")) {
                            values.add(addressFields.getLabel());
                            isAnyTwo = true;
                        }
                    }
                }
                if (((String) pair.getKey()).equalsIgnoreCase("address5")) {
                    if (address5EditText.getText().length() > 0) {
                        if(addressFields.getValidation().equalsIgnoreCase("optional")){
                            optionalCount++;
                        }
                    } else {
                        if (addressFields.getValidation().equalsIgnoreCase("mandatory")) {
                            errorString = addressFields.getLabel() + " " + getString(R.string.shouldnotbe_empty);
                            break;
                        } else if (addressFields.getValidation().equalsIgnoreCase("optional")) {
                            optionalCount++;
                        } else if (addressFields.getValidation().equalsIgnoreCase("anyone")) {
                            values.add(addressFields.getLabel());
                            isAnyOne = true;
                        } else if (addressFields.getValidation().equalsIgnoreCase("anytwo")) {
                            values.add(addressFields.getLabel());
                            isAnyTwo = true;
                        }
                    }
                }
            }
            // Group rules run only when no mandatory row failed. With "anyone", the error fires
            // when every row that is neither optional nor a filled address1 is an empty group row.
            // Example: address1 filled, address2 optional and empty, address3 and address4 anyone
            // and empty gives 2 == 4 - 2, so the location message shows; filling address3 gives 1
            // and passes.
            if (values.size() > 0&&errorString==null) {
                StringBuilder valuesString = new StringBuilder();
                for (String value : values) {
                    valuesString.append(value).append(",");
                }
                // When both kinds of group row appear, only the "anyone" rule is applied.
                if (isAnyOne) {
                    if (values.size() == addressFieldsMap.size() - optionalCount) {
                        errorString = getString(R.string.specify_location);
                    }
                } else if (isAnyTwo) {
                    System.out.println("list.size() ============>>>>>>>>>>" +values.size()+" "+addressFieldsMap.size()+" "+optionalCount);
                    // With "anytwo", any of three conditions fails. Example: five rows with
                    // address1 filled and address2 to address5 anytwo give optionalCount 1, so
                    // four empty rows fail through 5 - 1 = 4, three through 5 - 2 = 3, two through
                    // the five-row rule 5 - 3 = 2, and a single empty row passes.
                    if (values.size() == addressFieldsMap.size() - optionalCount) {
                        errorString = getString(R.string.specify_location);
                    } else if (values.size() == addressFieldsMap.size() - 2) {
                        errorString = getString(R.string.specify_location);
                    } else if (addressFieldsMap.size() == 5 && values.size() == addressFieldsMap.size() - 3) {
                        errorString = getString(R.string.specify_location);
                    }
                }
            }
        }
        return errorString;
    }

    /**
     * Checks the non-address fields. Each failing check overwrites errorString, so the last
     * failure in this order is returned: customer, contact name, asset serial number, duration.
     * The customer check trims spaces, so a customer made only of spaces fails.
     */
    private String frontValidations() {
        String errorString = null;
        if (customerEdit.getText().toString().trim().length() <= 0) {
            errorString = getString(R.string.customer_notempty);
            customerEdit.requestFocus();
        }
        // A contact name is needed once any office phone, mobile or email is given.
        if (mobileEdit.getText().length() > 0 || TelephoneEdit.getText().length() > 0 || emailEdit.getText().length() > 0) {
            if (contactEdit.getText().length() <= 0) {
                errorString = getString(R.string.contactname_notempty);
                contactEdit.setFocusable(true);
            }
        }
        // Any asset name, make or model requires a serial number.
        if (assetNameEditText.getText().length() > 0 || assetMakeEditText.getText().length() > 0 || assetModelEditText.getText().length() > 0) {
            if (assetSerialNumberEditText.getText().length() <= 0) {
                errorString = getString(R.string.asset_serialnumber_mandatory);
            }
        }
        // Duration fails when both fields are filled and both hold 0 or less, or when both are
        // blank. Example: hours "0" and minutes "0" fail, while hours "1" with blank minutes
        // passes and becomes 60 minutes.
        if (hourTimeRemaining.getText().toString().length() > 0 && Integer.parseInt(hourTimeRemaining.getText().toString()) <= 0 &&
                minuteTimeRemaining.getText().toString().length() > 0 && Integer.parseInt(minuteTimeRemaining.getText().toString()) <= 0) {
            errorString = getString(R.string.duration_morethan_minute);
            minuteTimeRemaining.setFocusable(true);
        }else if(hourTimeRemaining.getText().toString().length() <= 0 && minuteTimeRemaining.getText().toString().length() <= 0){
            errorString = getString(R.string.duration_morethan_minute);
            minuteTimeRemaining.setFocusable(true);
        }
        return errorString;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so replies that arrive while the activity is
        // stopped are not handled. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        registerReceiver(mBroadcastReceiver, mFilter,Context.RECEIVER_NOT_EXPORTED);
        // Tracking is also started in onResume, and onPause schedules it to stop.
        GPSTracker.getInstance().startTracking();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Decides create versus clone. Extras without a "task" entry set no title and leave
     * isCloneTask false, the same as a new task.
     */
    private void getTaskFromBundle() {
        Bundle b = getIntent().getExtras();

        if (b != null) {
            ts = b.getParcelable("task");
            if (ts != null) {
                setTitle(getString(R.string.clone_task));
                isCloneTask = true;
            }
        } else {
            setTitle(getString(R.string.create_task));
            isCloneTask = false;
        }
    }


    /**
     * Relies on the toolbar set in onCreate; the home button press is handled in
     * onOptionsItemSelected.
     */
    private void instantiateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Binds every view field from fragment_task_create, including fields declared after this
     * method. It has to run before stylingEditTexts and the spinner setup, which dereference them.
     */
    private void initializeLabels() {
        titleEdit = findViewById(R.id.taskTitleEditText);
        typeEdit = (Spinner) findViewById(R.id.taskTypeEditText);
        customerEdit = findViewById(R.id.taskCustomerEditText);
        importanceEdit = (Spinner) findViewById(R.id.taskImportanceEditText);
        commitmentEdit = (Spinner) findViewById(R.id.taskCommitmentEditText);

        startTaskDate = findViewById(R.id.taskStartDate);
        startTaskTime = findViewById(R.id.taskStartTime);

        endTaskDate = findViewById(R.id.taskEndDate);
        endTaskTime = findViewById(R.id.taskEndTime);

        timezoneEdit = (Spinner) findViewById(R.id.taskTimezoneEditText);
        contactEdit = findViewById(R.id.taskContactEditText);
        TelephoneEdit = findViewById(R.id.taskTelephoneEditText);
        mobileEdit = findViewById(R.id.taskMobileEditText);
        emailEdit = findViewById(R.id.taskEmailEditText);

        countryEdit = (Spinner) findViewById(R.id.taskCountryEditText);
        notesEdit = (EditText) findViewById(R.id.taskNotesEditText);

        // Progress indicator that showProgress toggles.
        mProgressFormView = findViewById(R.id.task_status);
        taskStartTextView = (TextView) findViewById(R.id.taskStartTextView);
        taskEndDateTableRow = (TableRow) findViewById(R.id.taskEndDateTableRow);
        taskEndDateTableRowValue = (TableRow) findViewById(R.id.taskEndDateTableRowValue);

        createCloneTaskButton = findViewById(R.id.createCloneTaskButton);

        hourTimeRemaining = findViewById(R.id.hourTimeRemainingEditText);
        minuteTimeRemaining = findViewById(R.id.minuteTimeRemainingEditText);
        workOrderReferenceTableRow = (TableRow) findViewById(R.id.workOrderReferenceTableRow);
        workOrderReferenceEditText = findViewById(R.id.workOrderReferenceEditText);

        address1Tablerow = (TableRow) findViewById(R.id.address1Tablerow);
        address2Tablerow = (TableRow) findViewById(R.id.address2Tablerow);
        address3Tablerow = (TableRow) findViewById(R.id.address3Tablerow);
        address4Tablerow = (TableRow) findViewById(R.id.address4Tablerow);
        address5Tablerow = (TableRow) findViewById(R.id.address5Tablerow);
        address1Textview = (TextView) findViewById(R.id.address1Textview);
        address2Textview = (TextView) findViewById(R.id.address2Textview);
        address3Textview = (TextView) findViewById(R.id.address3Textview);
        address4Textview = (TextView) findViewById(R.id.address4Textview);
        address5Textview = (TextView) findViewById(R.id.address5Textview);

        address1EditText = (EditText) findViewById(R.id.address1EditText);
        address2EditText = (EditText) findViewById(R.id.address2EditText);
        address3EditText = (EditText) findViewById(R.id.address3EditText);
        address4EditText = (EditText) findViewById(R.id.address4EditText);
        address5EditText = (EditText) findViewById(R.id.address5EditText);


        assetDetailsTableRow = (TableRow) findViewById(R.id.assetDetailsTableRow);
        assetNameTableRow = (TableRow) findViewById(R.id.assetNameTableRow);
        assetSerialNumberTableRow = (TableRow) findViewById(R.id.assetSerialNumberTableRow);
        assetMakeTableRow = (TableRow) findViewById(R.id.assetMakeTableRow);
        assetModelTableRow = (TableRow) findViewById(R.id.assetModelTableRow);


        assetNameEditText = (EditText) findViewById(R.id.assetNameEditText);
        assetSerialNumberEditText = (EditText) findViewById(R.id.assetSerialNumberEditText);
        assetMakeEditText = (EditText) findViewById(R.id.assetMakeEditText);
        assetModelEditText = (EditText) findViewById(R.id.assetModelEditText);
    }

    /**
     * Rows, labels and inputs for address1 to address5; populateAddressValues decides which rows
     * are visible and how they are labelled for the selected country.
     */
    TableRow address1Tablerow;
    TableRow address2Tablerow;
    TableRow address3Tablerow;
    TableRow address4Tablerow;
    TableRow address5Tablerow;

    TextView address1Textview;
    TextView address2Textview;
    TextView address3Textview;
    TextView address4Textview;
    TextView address5Textview;

    EditText address1EditText;
    EditText address2EditText;
    EditText address3EditText;
    EditText address4EditText;
    EditText address5EditText;

    /**
     * Asset inputs; their text goes into the task's metaInfo through addAssetDetailsToTask and is
     * checked by frontValidations.
     */
    TableRow assetDetailsTableRow;
    TableRow assetNameTableRow;
    TableRow assetSerialNumberTableRow;
    TableRow assetMakeTableRow;
    TableRow assetModelTableRow;

    EditText assetNameEditText;
    EditText assetSerialNumberEditText;
    EditText assetMakeEditText;
    EditText assetModelEditText;


    /**
     * Fills the country spinner with a placeholder followed by the config's countries sorted by
     * name, so position p is countriesList entry p - 1 and position 0 means none. It then restores
     * the saved position for a new task, or selects and saves the cloned task's country.
     */
    private void setupCountryAdapter() {
        ObscuredSharedPreferences oPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("countrySelectionPref", Context.MODE_PRIVATE));
        int selectedPosition = -1;
        selectedPosition=oPref.getInt("selectedPosition", -1);
        List<String> countryStringList = new ArrayList<String>();
        countryStringList.clear();
        countryStringList.add(getString(R.string.select_country));
        if(addressFieldsJsonObject!=null) {
            countriesList = getContriesList();
            if(!countriesList.isEmpty()) {
                // String.compareTo sorts by character code, so names starting with an upper-case
                // letter sort before lower-case ones.
                Collections.sort(countriesList, new Comparator<CountrySelection>() {
                    @Override
                    public int compare(CountrySelection o1, CountrySelection o2) {
                        return o1.getCountry_name().compareTo(o2.getCountry_name());
                    }
                });
                for (CountrySelection ca : countriesList) {
                    countryStringList.add(ca.getCountry_name());
                }
                countryEdit.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                        countryStringList));
                // A saved position is restored only for a new task; a clone uses its own country.
                if (oPref.getInt("selectedPosition", -1) != -1 && ts==null) {
                    countryEdit.setSelection(oPref.getInt("selectedPosition", -1));
                } else if(ts!=null){
                    // Finds the spinner position by matching the country name. The last match
                    // wins, and an unmatched name leaves -1.
                    String countryCodeForTask=ts.getAddresses()[0].getCountryCode();
                    String countryNameForTask=null;
                    for (CountrySelection ca : countriesList) {
                        if(ca.getCountry_code().equalsIgnoreCase(countryCodeForTask)){
                            countryNameForTask=ca.getCountry_name();
                        }
                    }
                    int selectedPositionforTask = -1;
                    for (int j=0;j<countryStringList.size();j++){
                        if(countryStringList.get(j).equalsIgnoreCase(countryNameForTask)){
                            selectedPositionforTask=j;
                        }
                    }
                    countryEdit.setSelection(selectedPositionforTask);
                    // Overwrites the saved country with the clone's, so populateAddressValues
                    // reads this code, and the saved position now points at it.
                    oPref.edit().putString("countryCode", countryCodeForTask).commit();
                    oPref.edit().putString("countryName", countryNameForTask).commit();
                    oPref.edit().putInt("selectedPosition", selectedPositionforTask).commit();
                }else {
                    countryEdit.setSelection(0);
                }
                // Each selection saves the country code and name and reloads the address rows for
                // that country. The placeholder matches no country name, so a null code is saved
                // for it, and the saved position changes only for a real country.
                countryEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                        countryEdit.setSelection(position);
                        String countryCode = null;
                        // Maps the chosen name back to its code; with duplicate names the last
                        // match wins.
                        for (CountrySelection ca : countriesList) {
                            if (ca.getCountry_name().equalsIgnoreCase(countryStringList.get(position))) {
                                countryCode = ca.getCountry_code();
                            }
                        }
                        oPref.edit().putString("countryCode", countryCode).commit();
                        oPref.edit().putString("countryName", countryStringList.get(position)).commit();
                        if (position > 0) {
                            oPref.edit().putInt("selectedPosition", position).commit();
                        }
                        populateAddressValues();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }
    }

    /**
     * Fills default dates for the current commitment type and sets up the country and address
     * rows. For a clone it then copies the title, importance, customer, work order, contact
     * details, duration and asset fields. Dates, commitment type and notes are not taken from the
     * cloned task here.
     */
    private void prepopulateTaskData() {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        String[] commitmentTypes = getResources().getStringArray(R.array.taskcommitmentarray);
        String str = (String) commitmentEdit.getSelectedItem();
        String commitmentType = "";
        // The spinner sits at position 1 from instantiateTaskCommitmentSpinners, so the "C" branch
        // below runs: the start fields show the end of today, selectedStartDate holds
        // 23:59:59.999, and the end rows are hidden.
        if (commitmentEdit.getSelectedItemPosition() == 1) {
            commitmentType = "C";
        } else if (commitmentEdit.getSelectedItemPosition() == 2) {
            commitmentType = "S";
        } else {
            commitmentType = "A";
        }

        Calendar calendar_start = Calendar.getInstance();
        Calendar calendar_end = Calendar.getInstance();
        // End of today, used as the default end of a window and as the default start for types C
        // and S.
        calendar_end.set(Calendar.HOUR_OF_DAY, 23);
        calendar_end.set(Calendar.MINUTE, 59);
        calendar_end.set(Calendar.SECOND, 59);
        calendar_end.set(Calendar.MILLISECOND, 999);
        if (commitmentType.equalsIgnoreCase("A")) {
            commitmentEdit.setSelection(0);
            startTaskDate.setText(dateFormat.format(calendar_start.getTime()));
            selectedStartDate = calendar_start.getTime();
            startTaskTime.setText(timeFormat.format(calendar_start.getTime()));

            endTaskDate.setText(dateFormat.format(calendar_end.getTime()));
            selectedEndDate = calendar_end.getTime();
            endTaskTime.setText(timeFormat.format(calendar_end.getTime()));
        } else if (commitmentType.equalsIgnoreCase("C") ||
                commitmentType.equalsIgnoreCase("S")) {
            commitmentEdit.setSelection(1);
            taskStartTextView.setText(commitmentTypes[1]);
            taskEndDateTableRow.setVisibility(View.GONE);
            taskEndDateTableRowValue.setVisibility(View.GONE);
            startTaskDate.setText(dateFormat.format(calendar_end.getTime()));
            selectedStartDate = calendar_end.getTime();
            startTaskTime.setText(timeFormat.format(calendar_end.getTime()));
        }
        // Middle default, overridden below by a clone's importance.
        importanceEdit.setSelection(2);
        // The country has to be selected and saved before populateAddressValues reads the saved
        // code.
        setupCountryAdapter();
        populateAddressValues();
        if (ts != null) {
            createCloneTaskButton.setText(R.string.clone_task);
            titleEdit.setText(ts.getTitle());
            int importance = ts.getImportance();
            // Reverse of the mapping in populateTaskValues: 7 or less goes to position 0, 15 or
            // more to position 1, the rest to 2. Example: 11 opens at position 2 and is sent back
            // as 11.
            if (importance <= 7) {
                importanceEdit.setSelection(0);
            } else
            if (importance >= 15) {
                importanceEdit.setSelection(1);
            } else {
                importanceEdit.setSelection(2);
            }

            customerEdit.setText(ts.getCustomerReference());
            if (ts.getWorkOrderReference() != null) {
                workOrderReferenceEditText.setText(ts.getWorkOrderReference());
            }
            customerEdit.setText(ts.getCustomerReference());
            // Only the first contact is copied. Each detail is copied by its info type, skipping
            // the "not provided" placeholder texts from resources, and a later info of the same
            // type replaces an earlier one.
            if (ts.getContacts() != null && ts.getContacts()[0] != null) {
                contactEdit.setText(ts.getContacts()[0].getName());
                Info[] infoes = ts.getContacts()[0].getInfo();
                for (Info info : infoes) {
                    if (getString(R.string.office_phone).equalsIgnoreCase(info.getType()) && info.getDetails() != null && info.getDetails().length() > 0
                            && !info.getDetails().equalsIgnoreCase(getString(R.string.office_phone_not_provided))) {
                        TelephoneEdit.setText(info.getDetails());
                    }
                    if ("Mobile".equalsIgnoreCase(info.getType()) && info.getDetails() != null && info.getDetails().length() > 0
                            && !info.getDetails().equalsIgnoreCase(getString(R.string.mobilenumber_not_provided))) {
                        mobileEdit.setText(info.getDetails());
                    }
                    if ("e-mail".equalsIgnoreCase(info.getType()) && info.getDetails() != null && info.getDetails().length() > 0
                            && !info.getDetails().equalsIgnoreCase(getString(R.string.email_not_provided))) {
                        emailEdit.setText(info.getDetails());
                    }
                }
            }
            // Splits the saved minutes back into the two duration fields.
            setHoursAndMinutes(ts.getDuration());
            if (ts.getMetaInfo() != null && ts.getMetaInfo().getAsset() != null) {
                if (ts.getMetaInfo().getAsset().getName() != null && !ts.getMetaInfo().getAsset().getName().equals("")) {
                    assetNameEditText.setText(ts.getMetaInfo().getAsset().getName());
                }
                if (ts.getMetaInfo().getAsset().getSerialNumber() != null && !ts.getMetaInfo().getAsset().getSerialNumber().equals("")) {
                    assetSerialNumberEditText.setText(ts.getMetaInfo().getAsset().getSerialNumber());
                }
                if (ts.getMetaInfo().getAsset().getMake() != null && !ts.getMetaInfo().getAsset().getMake().equals("")) {
                    assetMakeEditText.setText(ts.getMetaInfo().getAsset().getMake());
                }
                if (ts.getMetaInfo().getAsset().getModel() != null && !ts.getMetaInfo().getAsset().getModel().equals("")) {
                    assetModelEditText.setText(ts.getMetaInfo().getAsset().getModel());
                }
            }
        }

    }

    /**
     * Splits minutes into the hour and minute fields. Example: 135 gives 2 and 15, 45 gives 0 and
     * 45, and 0 gives 0 and 0.
     */
    private void setHoursAndMinutes(int duration) {
        if (duration > 59) {
            int hours = duration / 60;
            int minutes = duration % 60;
            hourTimeRemaining.setText(String.valueOf(hours));
            minuteTimeRemaining.setText(String.valueOf(minutes));
        } else {
            hourTimeRemaining.setText(String.valueOf(0));
            minuteTimeRemaining.setText(String.valueOf(duration));
        }
    }

    /**
     * Shows only the address rows configured for the selected country (saved code, else device
     * locale country), with labels and validation taken from the JSON. A country missing from
     * "addressFieldConfig" raises JSONException. It is caught, and rows and addressFieldsMap stay
     * as they were. Otherwise addressFieldsMap holds only the selected country's rows.
     */
    private void populateAddressValues() {
        if (addressFieldsJsonObject != null) {
            try {
                JSONObject addressJSONObject = addressFieldsJsonObject.getJSONObject("addressFieldConfig");
                // The saved country code wins over the device's country; an empty saved code
                // counts as none.
                if (countryPref != null && !countryPref.getString("countryCode", "")
                        .equals("")) {
                    countryCodeJsonObject = addressJSONObject.getJSONObject(countryPref.getString("countryCode", ""));
                } else {
                    countryCodeJsonObject = addressJSONObject.getJSONObject(locale.getCountry());
                }
                // Cleared only after the country lookup succeeded.
                addressFieldsMap.clear();
                if (countryCodeJsonObject.has("address1")) {
                    AddressFields addressFields = getAddressFields(countryCodeJsonObject, "address1");
                    if (addressFields != null) {
                        address1Tablerow.setVisibility(View.VISIBLE);
                        if (addressFields.getValidation().equalsIgnoreCase("mandatory")) {
                            // A mandatory label is lowercased, capitalised and starred, so a label
                            // "POSTAL CODE" becomes "Postal code*". A non-mandatory address1 label
                            // is shown exactly as configured, unlike the other rows.
                            address1Textview.setText(capitalize(addressFields.getLabel().toLowerCase()) + "*");
                        } else {
                            address1Textview.setText(addressFields.getLabel());
                        }
                        // For a clone, address1 takes the cloned street address when it has one.
                        if (ts != null) {
                            if (ts.getAddresses()[0].getStreetAddress() != null) {
                                address1EditText.setText(ts.getAddresses()[0].getStreetAddress());
                            }
                        }
                        // A row whose config could not be read is neither shown nor put in the
                        // map, and its earlier visibility stays.
                        addressFieldsMap.put("address1", addressFields);
                    }
                } else {
                    // Rows the country does not define are hidden; text left in them is no longer
                    // read because the row is not in the map.
                    address1Tablerow.setVisibility(View.GONE);
                }
                if (countryCodeJsonObject.has("address2")) {
                    AddressFields addressFields = getAddressFields(countryCodeJsonObject, "address2");
                    if (addressFields != null) {
                        address2Tablerow.setVisibility(View.VISIBLE);
                        if (addressFields.getValidation().equalsIgnoreCase("mandatory")) {
                            address2Textview.setText(capitalize(addressFields.getLabel().toLowerCase()) + "*");
                        } else {
                            address2Textview.setText(capitalize(addressFields.getLabel().toLowerCase()));
                        }
                        if (ts != null) {
                            // serviceField picks which part of the cloned address fills this row:
                            // state, county, city or code. For county the state is used when the
                            // county is null; any other serviceField leaves the row's text
                            // unchanged.
                            if (addressFields.getServiceField().equalsIgnoreCase("state")) {
                                if (ts.getAddresses()[0].getState() != null) {
                                    address2EditText.setText(ts.getAddresses()[0].getState());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("county")) {
                                if (ts.getAddresses()[0].getState() != null || ts.getAddresses()[0].getCounty() != null) {
                                    address2EditText.setText(ts.getAddresses()[0].getCounty() != null ?
                                            ts.getAddresses()[0].getCounty() : ts.getAddresses()[0].getState());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("city")) {
                                if (ts.getAddresses()[0].getCity() != null) {
                                    address2EditText.setText(ts.getAddresses()[0].getCity());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("code")) {
                                if (ts.getAddresses()[0].getCode() != null) {
                                    address2EditText.setText(ts.getAddresses()[0].getCode());
                                }

                            }
                        }
                        addressFieldsMap.put("address2", addressFields);
                    }
                } else {
                    address2Tablerow.setVisibility(View.GONE);
                }
                if (countryCodeJsonObject.has("address3")) {
                    AddressFields addressFields = getAddressFields(countryCodeJsonObject, "address3");
                    if (addressFields != null) {
                        address3Tablerow.setVisibility(View.VISIBLE);
                        if (addressFields.getValidation().equalsIgnoreCase("mandatory")) {
                            address3Textview.setText(capitalize(addressFields.getLabel().toLowerCase()) + "*");
                        } else {
                            address3Textview.setText(capitalize(addressFields.getLabel().toLowerCase()));
                        }
                        if (ts != null) {
                            if (addressFields.getServiceField().equalsIgnoreCase("state")) {
                                if (ts.getAddresses()[0].getState() != null) {
                                    address3EditText.setText(ts.getAddresses()[0].getState());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("county")) {
                                if (ts.getAddresses()[0].getState() != null || ts.getAddresses()[0].getCounty() != null) {
                                    address3EditText.setText(ts.getAddresses()[0].getCounty() != null ?
                                            ts.getAddresses()[0].getCounty() : ts.getAddresses()[0].getState());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("city")) {
                                if (ts.getAddresses()[0].getCity() != null) {
                                    address3EditText.setText(ts.getAddresses()[0].getCity());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("code")) {
                                if (ts.getAddresses()[0].getCode() != null) {
                                    address3EditText.setText(ts.getAddresses()[0].getCode());
                                }
                            }
                        }
                        addressFieldsMap.put("address3", addressFields);
                    }
                } else {
                    address3Tablerow.setVisibility(View.GONE);
                }
                if (countryCodeJsonObject.has("address4")) {
                    AddressFields addressFields = getAddressFields(countryCodeJsonObject, "address4");
                    if (addressFields != null) {
                        address4Tablerow.setVisibility(View.VISIBLE);
                        if (addressFields.getValidation().equalsIgnoreCase("mandatory")) {
                            address4Textview.setText(capitalize(addressFields.getLabel().toLowerCase()) + "*");
                        } else {
                            address4Textview.setText(capitalize(addressFields.getLabel().toLowerCase()));
                        }
                        if (ts != null) {
                            if (addressFields.getServiceField().equalsIgnoreCase("state")) {
                                if (ts.getAddresses()[0].getState() != null) {
                                    address4EditText.setText(ts.getAddresses()[0].getState());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("county")) {
                                if (ts.getAddresses()[0].getState() != null || ts.getAddresses()[0].getCounty() != null) {
                                    address4EditText.setText(ts.getAddresses()[0].getCounty() != null ?
                                            ts.getAddresses()[0].getCounty() : ts.getAddresses()[0].getState());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("city")) {
                                if (ts.getAddresses()[0].getCity() != null) {
                                    address4EditText.setText(ts.getAddresses()[0].getCity());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("code")) {
                                if (ts.getAddresses()[0].getCode() != null) {
                                    address4EditText.setText(ts.getAddresses()[0].getCode());
                                }

                            }
                        }
                        addressFieldsMap.put("address4", addressFields);
                    }
                } else {
                    address4Tablerow.setVisibility(View.GONE);
                }
                if (countryCodeJsonObject.has("address5")) {
                    AddressFields addressFields = getAddressFields(countryCodeJsonObject, "address5");
                    if (addressFields != null) {
                        address5Tablerow.setVisibility(View.VISIBLE);
                        if (addressFields.getValidation().equalsIgnoreCase("mandatory")) {
                            address5Textview.setText(capitalize(addressFields.getLabel().toLowerCase()) + "*");
                        } else {
                            address5Textview.setText(capitalize(addressFields.getLabel().toLowerCase()));
                        }
                        if (ts != null) {
                            if (addressFields.getServiceField().equalsIgnoreCase("state")) {
                                if (ts.getAddresses()[0].getState() != null) {
                                    address5EditText.setText(ts.getAddresses()[0].getState());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("county")) {
                                if (ts.getAddresses()[0].getState() != null || ts.getAddresses()[0].getCounty() != null) {
                                    address5EditText.setText(ts.getAddresses()[0].getCounty() != null ?
                                            ts.getAddresses()[0].getCounty() : ts.getAddresses()[0].getState());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("city")) {
                                if (ts.getAddresses()[0].getCity() != null) {
                                    address5EditText.setText(ts.getAddresses()[0].getCity());
                                }
                            } else if (addressFields.getServiceField().equalsIgnoreCase("code")) {
                                if (ts.getAddresses()[0].getCode() != null) {
                                    address5EditText.setText(ts.getAddresses()[0].getCode());
                                }

                            }
                        }
                        addressFieldsMap.put("address5", addressFields);
                    }
                } else {
                    address5Tablerow.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads label, geocodeField, serviceField and validation for one row. If the row entry is
     * missing or not a JSON object, null is returned; if a later key is missing, the partly filled
     * object is returned with the remaining keys unset.
     */
    private AddressFields getAddressFields(JSONObject jsonObject, String addressString) {
        AddressFields addressFields = null;
        try {
            JSONObject jsonObject1 = jsonObject.getJSONObject(addressString);
            if (jsonObject1 != null) {
                addressFields = new AddressFields();
                addressFields.setLabel((String) jsonObject1.get("label"));
                addressFields.setGeocodeField((String) jsonObject1.get("geocodeField"));
                addressFields.setServiceField((String) jsonObject1.get("serviceField"));
                addressFields.setValidation((String) jsonObject1.get("validation"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addressFields;
    }

    /**
     * The response is a SOAP-style body whose forwardGeocodeReturn element holds JSON with &quot;
     * entities. Those entities are unescaped first, then the text between the first opening and
     * closing tags is parsed. If the opening tag is missing, indexing splitJson[1] throws
     * ArrayIndexOutOfBoundsException. A missing city, street, region1, region2 or postalCode key
     * throws JSONException. The lowercased copies go only to AddressFormatter; the returned object
     * keeps the original values.
     */
    public JSONObject getAddressFromXML(String response) throws JSONException {
        String modifiedXml = new String(response);
        String location = modifiedXml.replace("&quot;", "\"");
        // The text after the first opening tag lands in index 1, and the closing tag then bounds
        // the embedded JSON.
        String splitJson[] = location.split("<forwardGeocodeReturn xsi:type=\"xsd:string\">");
        String locationList[] = splitJson[1].split("</forwardGeocodeReturn>");
        JSONObject jobj = new JSONObject(locationList[0]);
        JSONObject addressJSONObject = jobj.getJSONObject("address");
        String city = addressJSONObject.getString("city").toLowerCase();
        String street = addressJSONObject.getString("street").toLowerCase();
        String region1 = addressJSONObject.getString("region1").toLowerCase();
        String region2 = addressJSONObject.getString("region2").toLowerCase();
        String postalCode = addressJSONObject.getString("postalCode").toLowerCase();
        String countryCode = addressJSONObject.getString("countryCode");
        ApplicationContextProvider.getContext();
        AddressFormatter addressFormatter = AddressFormatter.getInstance(countryCode);
        Address addressFormat = new Address();
        addressFormat.setStreetAddress(street);
        addressFormat.setCity(city);
        addressFormat.setCounty(region2);
        addressFormat.setState(region1);
        addressFormat.setCountry(countryCode);
        addressFormat.setCode(postalCode);
        addressFormatter.format(addressFormat);
        return addressJSONObject;
    }


    /**
     * Turns a geocode response into a new Task carrying one address with street, postal code,
     * city, region1 as state, region2 as county, the country code, and coordinates when present.
     * The task is new even when cloning, so anything kept from the clone must be copied later from
     * the form or ts. A response without "address", or any exception while reading it, shows the
     * address error, re-enables the button and returns a task without addresses; a null response
     * returns that empty task silently.
     */
    private Task addressFilling(String locationXml) {
        Locale locale = Locale.getDefault();
        String twoLetterISOLanguageName = locale.getCountry();
        Task task = new Task();
        if (locationXml != null) {
            try {
                // A response that lacks the text "address" is treated as a failed lookup.
                if (locationXml.contains("address")) {
                    JSONObject result = getAddressFromXML(locationXml);
                    //extracting lat,long values from geo address
                    JSONObject jobj1 = getLatLongFromXML(locationXml);
                    com.welvavex.fsm.fieldmaster.service.task.to.Address address = new com.welvavex.fsm.fieldmaster.service.task.to.Address();
                    if (result.has("street")) {
                        address.setStreetAddress(result.getString("street"));
                    }
                    if (result.has("postalCode")) {
                        address.setCode(result.getString("postalCode"));
                    }
                    if (result.has("city")) {
                        address.setCity(result.getString("city"));
                    }
                    if (result.has("region1")) {
                        address.setState(result.getString("region1"));
                    }
                    if (result.has("region2")) {
                        address.setCounty(result.getString("region2"));
                    }
                    if (countryPref != null && !countryPref.getString("countryCode", "")
                            .equals("")) {
                        address.setCountryCode(countryPref.getString("countryCode", ""));
                    } else {
                        // Falls back to the device locale's country code, as callGeoAddress does.
                        address.setCountryCode(twoLetterISOLanguageName);
                    }
                    // Coordinates are parsed as doubles; non-numeric text throws and ends in the
                    // catch below.
                    if (jobj1 != null && jobj1.has("longitude")) {
                        address.setLocationLong(Double.parseDouble(jobj1.getString("longitude")));
                    }
                    if (jobj1 != null && jobj1.has("latitude")) {
                        address.setLocationLat(Double.parseDouble(jobj1.getString("latitude")));
                    }
                    task.setAddresses(new com.welvavex.fsm.fieldmaster.service.task.to.Address[]{address});
                } else {
                    ExceptionUtil.showErrorAlert(this, getString(R.string.specify_address_properly));
                    createCloneTaskButton.setClickable(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionUtil.showErrorAlert(this, getString(R.string.specify_address_properly));
                createCloneTaskButton.setClickable(true);
            }
        }
        return task;
    }

    /**
     * Extracts the "latlon" object from the same embedded JSON. A JSON failure returns null, and
     * the coordinates are then left unset; a missing opening tag throws
     * ArrayIndexOutOfBoundsException to the caller.
     */
    private JSONObject getLatLongFromXML(String response) {
        String modifiedXml = new String(response);
        String locationList[] = modifiedXml.replace("&quot;", "\"").split("<forwardGeocodeReturn xsi:type=\"xsd:string\">");
        String location[] = locationList[1].split("</forwardGeocodeReturn>");
        JSONObject jsonObject = null;
        try {
            JSONObject jobj = new JSONObject(location[0]);
            jsonObject = jobj.getJSONObject("latlon");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Formats minutes as hours and minutes, padding each part to at least two digits. Example: 135
     * gives "02:15", 45 gives "00:45", 5 gives "00:05", and 6000 gives "100:00".
     */
    private String durationCalculation(int duration) {
        if (duration > 59) {
            int hours = duration / 60;
            int minutes = duration % 60;
            return ((hours <= 9) ? ("0" + hours) : ("" + hours)) + ":" +
                    ((minutes <= 9) ? ("0" + minutes) : ("" + minutes));
        } else {
            return duration <= 9 ? "00:0" + duration : "00:" + duration;

        }
    }

    /**
     * Inverse of durationCalculation: "02:15" gives 2 × 60 + 15 = 135. Text without a colon throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    private int revertDurationCalculation(String durationString) {
        String[] idurn = durationString.split(":");
        int hours = Integer.parseInt(idurn[0]);
        int minutes = Integer.parseInt(idurn[1]);
        return hours * 60 + minutes;
    }

    /**
     * The listener repaints the shown item white on each selection; the position itself is read
     * later by populateTaskValues.
     */
    private void instantiateTaskImportanceSpinners() {
        AdapterView.OnItemSelectedListener importanceItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                importanceEdit.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        importanceEdit.setOnItemSelectedListener(importanceItemSelectedListener);
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(this, R.array.taskimportancearray,
                android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        importanceEdit.setAdapter(adapterType);
    }

    /**
     * Sets up the commitment spinner and its effect on the date rows, then selects position 1.
     * Selecting position 0 shows the end rows and resets the window to now through today
     * 23:59:59.999, dropping dates picked earlier. Positions 1 and 2 relabel the start row from
     * the commitment array and hide the end rows, leaving the start date as it was.
     */
    private void instantiateTaskCommitmentSpinners() {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        final String[] commitmentTypes = getResources().getStringArray(R.array.taskcommitmentarray);
        AdapterView.OnItemSelectedListener commitmentItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                commitmentEdit.setSelection(position);
                if (position == 0) {
                    taskEndDateTableRow.setVisibility(View.VISIBLE);
                    taskEndDateTableRowValue.setVisibility(View.VISIBLE);
                    taskStartTextView.setText(getString(R.string.start));

                    Calendar calendar_start = Calendar.getInstance();
                    Calendar calendar_end = Calendar.getInstance();
                    calendar_end.set(Calendar.HOUR_OF_DAY, 23);
                    calendar_end.set(Calendar.MINUTE, 59);
                    calendar_end.set(Calendar.SECOND, 59);
                    calendar_end.set(Calendar.MILLISECOND, 999);
                    commitmentEdit.setSelection(0);
                    startTaskDate.setText(dateFormat.format(calendar_start.getTime()));
                    selectedStartDate = calendar_start.getTime();
                    startTaskTime.setText(timeFormat.format(calendar_start.getTime()));

                    endTaskDate.setText(dateFormat.format(calendar_end.getTime()));
                    selectedEndDate = calendar_end.getTime();
                    endTaskTime.setText(timeFormat.format(calendar_end.getTime()));
                } else if (position == 1) {
                    taskStartTextView.setText(commitmentTypes[1]);
                    taskEndDateTableRow.setVisibility(View.GONE);
                    taskEndDateTableRowValue.setVisibility(View.GONE);
                } else if (position == 2) {
                    taskStartTextView.setText(commitmentTypes[2]);
                    taskEndDateTableRow.setVisibility(View.GONE);
                    taskEndDateTableRowValue.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        commitmentEdit.setOnItemSelectedListener(commitmentItemSelectedListener);

        ArrayAdapter<CharSequence> adapterCommitment = ArrayAdapter.createFromResource(this, R.array.taskcommitmentarray,
                android.R.layout.simple_spinner_item);
        adapterCommitment.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commitmentEdit.setAdapter(adapterCommitment);
        commitmentEdit.setSelection(1);
    }

    /**
     * Upper-cases the first character only. Example: "postal code" gives "Postal code". An empty
     * string throws StringIndexOutOfBoundsException.
     */
    private String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Uses the cached types when offline, or when the cache exists and is at most five minutes
     * old; otherwise it shows progress and fetches them, and the GET_TASK_TYPES reply caches and
     * shows them. Example: a cache stored 200 s ago is used, while one stored 400 s ago is fetched
     * again. Offline with no cache, populateTaskTypes finds nothing and the spinner stays empty.
     */
    private void instantiateTaskTypeSpinners() {
        AdapterView.OnItemSelectedListener typeItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                typeEdit.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        typeEdit.setOnItemSelectedListener(typeItemSelectedListener);
        ObscuredSharedPreferences oPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("taskTypes", Context.MODE_PRIVATE));
        String taskTypeJson = oPref.getString("taskTypeStringList", null);
        long taskTypesStoredTime = oPref.getLong("taskTypeStoreTime", -1);
        if (!ServiceHelper.isInternetConnectionAvailable() ||
                (taskTypeJson != null && taskTypesStoredTime != -1 && System.currentTimeMillis() - taskTypesStoredTime <= TASK_TYPES_STALE_TIME)) {
            populateTaskTypes();
        } else {
            showProgress(true);
            DelegateTaskAPI.getInstance(RETURN_ACTION).getTaskTypes();
        }

    }

    /**
     * Fetches timezones only when none are cached and the network is up. A cached list is used
     * however old it is, since no timestamp is stored for it.
     */
    private void instantiateTaskTimezoneSpinners() {
        AdapterView.OnItemSelectedListener timezoneItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                timezoneEdit.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        timezoneEdit.setOnItemSelectedListener(timezoneItemSelectedListener);
        ObscuredSharedPreferences oPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("taskTimezone", Context.MODE_PRIVATE));
        String taskTimezoneJson = oPref.getString("taskTimezoneStringList", null);
        if (taskTimezoneJson == null && ServiceHelper.isInternetConnectionAvailable()) {
            DelegateTaskAPI.getInstance(RETURN_ACTION).getTaskTimeZones();
        } else {
            populateTaskTimeZones();
        }
    }

    /**
     * Gives the inputs the platform edit-box background and wires the date, time and duration
     * pickers and the submit button.
     */
    private void stylingEditTexts() {
        titleEdit.setBackgroundResource(android.R.drawable.editbox_background);
        customerEdit.setBackgroundResource(android.R.drawable.editbox_background);
        startTaskDate.setBackgroundResource(android.R.drawable.editbox_background);
        startTaskTime.setBackgroundResource(android.R.drawable.editbox_background);
        endTaskDate.setBackgroundResource(android.R.drawable.editbox_background);
        endTaskTime.setBackgroundResource(android.R.drawable.editbox_background);
        contactEdit.setBackgroundResource(android.R.drawable.editbox_background);
        TelephoneEdit.setBackgroundResource(android.R.drawable.editbox_background);
        mobileEdit.setBackgroundResource(android.R.drawable.editbox_background);
        emailEdit.setBackgroundResource(android.R.drawable.editbox_background);
        notesEdit.setBackgroundResource(android.R.drawable.editbox_background);

        address1EditText.setBackgroundResource(android.R.drawable.editbox_background);
        address2EditText.setBackgroundResource(android.R.drawable.editbox_background);
        address3EditText.setBackgroundResource(android.R.drawable.editbox_background);
        address4EditText.setBackgroundResource(android.R.drawable.editbox_background);
        address5EditText.setBackgroundResource(android.R.drawable.editbox_background);

        assetNameEditText.setBackgroundResource(android.R.drawable.editbox_background);
        assetSerialNumberEditText.setBackgroundResource(android.R.drawable.editbox_background);
        assetMakeEditText.setBackgroundResource(android.R.drawable.editbox_background);
        assetModelEditText.setBackgroundResource(android.R.drawable.editbox_background);

        hourTimeRemaining.setBackgroundResource(android.R.drawable.editbox_background);
        minuteTimeRemaining.setBackgroundResource(android.R.drawable.editbox_background);
        workOrderReferenceEditText.setBackgroundResource(android.R.drawable.editbox_background);

        startTaskTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both time fields pass startTimeType, so both use the type 1 path of
                // setTimeEvents, which seeds from the field and writes the chosen time back to it.
                setTimeEvents(startTimeType,startTaskTime);
            }
        });

        endTaskTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTimeEvents(startTimeType,endTaskTime);
            }
        });

        startTaskDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 1 targets the start date and type 2 the end date; the current selected date
                // seeds the picker.
                selectDate(startTaskDate, 1, selectedStartDate);
            }
        });

        // Opens the picker also when focus reaches the field without a tap.
        startTaskDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    selectDate(startTaskDate, 1, selectedStartDate);
                }
            }
        });

        endTaskDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDate(endTaskDate, 2, selectedEndDate);
            }
        });

        endTaskDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    selectDate(endTaskDate, 2, selectedEndDate);
                }
            }
        });


        createCloneTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSmartKeyboard();
                createCloneTask();
            }
        });


        hourTimeRemaining.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    // Index 0 opens the hour picker, 1 the minute picker.
                    showNumberPicker(0);
                }
            }
        });

        minuteTimeRemaining.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    showNumberPicker(1);
                }
            }
        });

        hourTimeRemaining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNumberPicker(0);
            }
        });

        minuteTimeRemaining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNumberPicker(1);
            }
        });


    }

    /**
     * Shows a non-cancelable picker dialog for hours 0 to 999 or minutes 0 to 59, starting at the
     * field's current value. OK writes the chosen value back as text, and Cancel leaves the field
     * unchanged.
     */
    public void showNumberPicker(final int picker) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        if (picker == 0) {
            alertDialog.setTitle(getString(R.string.hour));
        } else {
            alertDialog.setTitle(getString(R.string.minute));
        }
        alertDialog.setCancelable(false);
        View view = inflater.inflate(R.layout.number_picker_layout, null);
        alertDialog.setView(view);
        final NumberPicker numberPicker = view.findViewById(R.id.numberPicker);
        if (picker == 0) {
            numberPicker.setMaxValue(999);
            numberPicker.setMinValue(0);
            if (hourTimeRemaining.getText().length() > 0) {
                // The field text must be an integer here; other text throws NumberFormatException.
                numberPicker.setValue(Integer.parseInt(hourTimeRemaining.getText().toString()));
            }
        } else {
            numberPicker.setMaxValue(59);
            numberPicker.setMinValue(0);
            if (minuteTimeRemaining.getText().length() > 0) {
                numberPicker.setValue(Integer.parseInt(minuteTimeRemaining.getText().toString()));
            }
        }
        numberPicker.setWrapSelectorWheel(true);

        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (picker == 0) {
                    hourTimeRemaining.setText(String.valueOf(numberPicker.getValue()));
                } else {
                    minuteTimeRemaining.setText(String.valueOf(numberPicker.getValue()));
                }
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Hides the soft keyboard only when some view has focus and is attached to a window.
     */
    private void hideSmartKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sends a reverse-location request only when both coordinate fields hold non-zero numbers;
     * exceptions from the request call are swallowed. Progress is hidden as soon as the call
     * returns.
     */
    private void getLocation() {
        showProgress(true);
        if (latitudeEditText.getText().toString().length() > 0 && longitudeEditText.getText().toString().length() > 0) {
            double latitude = Double.parseDouble(latitudeEditText.getText().toString());
            double longitude = Double.parseDouble(longitudeEditText.getText().toString());
            if (latitude != 0 && longitude != 0) {
                try {
                    DelegateTimeSheetAPI.getInstance(RETURN_ACTION).getLocationUpdate(latitude, longitude, true);
                } catch (Exception e) {

                }

            }
        }
        showProgress(false);
    }

    /**
     * Shows the date dialog for type 1 (start) or type 2 (end), passing this activity, the type
     * and the seed date to CloneTaskSelectDateFragment.
     */
    public void selectDate(View v, int type, Date selectedDate) {
        DialogFragment newFragment = new CloneTaskSelectDateFragment(this, type, selectedDate);
        newFragment.show(getFragmentManager(), "DatePicker");
    }

    /**
     * For type 1, seeds a time picker from the field's text, or with the current time when the
     * field is blank, follows the device's 12- or 24-hour setting, and writes the chosen time back
     * through getTime. Text that does not parse leaves the picker at 00:00. Other types open at
     * 00:00 in 24-hour mode and write nothing back.
     */
    public void setTimeEvents(final int type, final EditText date) {
        mcurrentTime = Calendar.getInstance();
        int hour = 0;
        int minute = 0;
        boolean is24hour = true;
        if (type == 1) {
            is24hour = android.text.format.DateFormat.is24HourFormat(this);
            String endTimeString = null;
            if (type == 1 && date.getText().length() > 0) {
                endTimeString = date.getText().toString();
            }
            if (endTimeString != null) {
                int intArray[] = getHourMinute(endTimeString);
                if (intArray != null) {
                    hour = intArray[0];
                    minute = intArray[1];
                }
            } else {
                hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                minute = mcurrentTime.get(Calendar.MINUTE);
            }
        }
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                if (type == 1) {
                    date.setText(getTime(selectedHour, selectedMinute, null));
                }
                Calendar mcurrentTime = GregorianCalendar.getInstance();
                mcurrentTime.setTime(new Date());
                mcurrentTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                mcurrentTime.set(Calendar.MINUTE, selectedMinute);
                mcurrentTime.set(Calendar.SECOND, 0);
                mcurrentTime.set(Calendar.MILLISECOND, 0);

            }
        }, hour, minute, is24hour);
        mTimePicker.setTitle(null);
        mTimePicker.show();

    }

    /**
     * Formats an hour and minute as the time text shown in the fields. The AM and PM markers come
     * from formatting 01:00 and 13:00 with pattern "aa", so they follow the device locale.
     * Example: in 24-hour mode 9 and 5 give "09:05"; in 12-hour mode 14 and 5 give "02:05 PM", and
     * 12 and 0 give "12:00 PM". A non-null timeSelected replaces hr and min.
     */
    private String getTime(int hr, int min, Date timeSelected) {
        Calendar dateTime_24 = Calendar.getInstance();
        dateTime_24.set(Calendar.HOUR_OF_DAY, 1);
        Calendar dateTime_am = Calendar.getInstance();
        dateTime_am.set(Calendar.HOUR_OF_DAY, 13);
        CharSequence am = android.text.format.DateFormat.format("aa", dateTime_24);
        CharSequence pm = android.text.format.DateFormat.format("aa", dateTime_am);
        int hours = 0;
        int minute = 0;
        String ampm = "";
        if (timeSelected != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(timeSelected);
            hours = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        } else {
            hours = hr;
            minute = min;

        }
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            return (hours < 10 ? "0" + hours : "" + hours) + ":" + (minute < 10 ? "0" + minute : "" + minute);
        } else {
            ampm = am.toString();
            if (hours >= 12) {
                ampm = pm.toString();
                if (hours > 12) {
                    hours = hours - 12;
                }
            }
            String time = hours < 10 ? "0" : "";
            time += hours + ":";
            time += minute < 10 ? "0" + minute : "" + minute;
            time += " " + ampm;
            return time;
        }
    }

    /**
     * Returns the 24-hour hour and minute of a time in the device time format. A string that does
     * not parse returns null.
     */
    private int[] getHourMinute(String endTimeString) {
        Calendar dateTime_24 = Calendar.getInstance();
        dateTime_24.set(Calendar.HOUR_OF_DAY, 1);
        android.text.format.DateFormat.format("aa", dateTime_24);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        Date timeObj = null;
        try {
            timeObj = timeFormat.parse(endTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(timeObj);
        return new int[]{cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)};
    }


    /**
     * Re-enables submit whenever the activity returns to the foreground, and starts GPS tracking
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GPSTracker.getInstance().startTracking();
        createCloneTaskButton.setClickable(true);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the startTracking calls in onStart and onResume.
        GPSTracker.getInstance().scheduleStopGPSTracking();
    }

    //define the listener
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Handles the delegate replies, chosen by the integer "METHOD_EXTRA", which reads as 0
        // when absent. An exception result logs and shows the generic error, and the switch still
        // runs for the same method ID afterwards.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.printLog(this,"CloneTaskActivity - intent.getExtras() - "+intent.getExtras());
            int methodId = intent.getExtras().getInt("METHOD_EXTRA");
            Context mcontext = ApplicationContextProvider.getContext();
            final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext());
            final SharedPreferences obscuredPreferences = new ObscuredSharedPreferences(mcontext, mPrefs);
            String exceptionString = (String) intent.getExtras().get("EXCEPTION_RESULT_EXTRA");
            if (exceptionString != null) {
                Log.printLog(Log.LOG_TYPE_ERROR,"CloneTaskActivity.class", exceptionString);
                showProgress(false);
                ExceptionUtil.showErrorAlert(CloneTaskActivity.this, getString(R.string.systemerror_trylater));
            }

            switch (methodId) {

                // task types
                case DelegateTaskAPI.BackgroundMethods.GET_TASK_TYPES:
                    // Caches the list with its store time for the five-minute check in
                    // instantiateTaskTypeSpinners. populateTaskTypes runs even for a null list,
                    // then showing any older cache.
                    ArrayList<TaskType> taskTypes = (ArrayList<TaskType>) intent.getExtras().get("TASK_TYPE_LIST");
                    if (taskTypes != null) {
                        ObscuredSharedPreferences oPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                                ApplicationContextProvider.getContext().getSharedPreferences("taskTypes", Context.MODE_PRIVATE));
                        SharedPreferences.Editor prefsEditor = oPref.edit();
                        Gson gson = new GsonBuilder().create();
                        String taskTypeJson = gson.toJson(taskTypes);
                        prefsEditor.putString("taskTypeStringList", taskTypeJson);
                        prefsEditor.putLong("taskTypeStoreTime", System.currentTimeMillis());
                        prefsEditor.commit();
                    }
                    populateTaskTypes();
                    showProgress(false);
                    break;
                // task time zones
                case DelegateTaskAPI.BackgroundMethods.GET_TASK_TIMEZONES:
                    // Caches timezones without a timestamp, so they are not fetched again while
                    // the cache exists.
                    ArrayList<TaskTimezone> taskTimezones = (ArrayList<TaskTimezone>) intent.getExtras().get("TASK_TIMEZONE_LIST");
                    if (taskTimezones != null) {
                        ObscuredSharedPreferences oPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                                ApplicationContextProvider.getContext().getSharedPreferences("taskTimezone", Context.MODE_PRIVATE));
                        SharedPreferences.Editor prefsEditor = oPref.edit();
                        Gson gson = new GsonBuilder().create();
                        String taskTimezoneJson = gson.toJson(taskTimezones);
                        prefsEditor.putString("taskTimezoneStringList", taskTimezoneJson);
                        prefsEditor.commit();
                    }
                    populateTaskTimeZones();
                    showProgress(false);
                    break;
                // task created
                case DelegateTaskAPI.BackgroundMethods.CREATE_TASK:
                    String taskId = (String) intent.getExtras().get("TASKID_RESULT");
                    if (taskId != null) {
                        showProgress(false);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                new ContextThemeWrapper(CloneTaskActivity.this, R.style.WelvavexDialog));
                        String message;
                        // An ID containing this marker is an error key: it is looked up as a
                        // string resource name, falling back to the generic error when no such
                        // resource exists. The button is re-enabled, and OK leaves the screen open
                        // for corrections.
                        if (taskId.contains("TRMB_JOBMGT")) {
                            int id = getResources().getIdentifier(taskId, "string",getPackageName());
                            message = id != 0 ? getString(id) : getString(R.string.systemerror_trylater);
                            createCloneTaskButton.setClickable(true);
                        } else {
                            message = getString(R.string.tasks) + " " + taskId + " " + getString(R.string.hasbeen_created_successfully);
                            // Only a dispatched task, the Yes choice, sets
                            // MyTasksActivity.afterClose and resets the stale-helper call times.
                            if (isDispatchingTask){
                                MyTasksActivity.afterClose = true;
                                TaskStaleHelper.resetAllServerCallTime();
                            }
                        }
                        alertDialogBuilder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // On success OK closes this screen; after an error key the
                                        // screen stays open.
                                        if (!taskId.contains("TRMB_JOBMGT")) {
                                            finish();
                                        }
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // A null ID ends the wait without a message and re-enables the button.
                        showProgress(false);
                        createCloneTaskButton.setClickable(true);
                    }
                    break;
                // geocoded address; also falls through to the log below
                case DelegateTimeSheetAPI.BackgroundMethods.GET_GEO_ADDRESS:
                    String locationXML = (String) intent.getExtras().get("GEO_ADDRESS_RESULT_PARAM");
                    Log.printLog(this,"locationXml = " + locationXML);
                    // The response feeds addressFilling, which builds a new Task; asset fields are
                    // added, and only a task that got an address goes on to callTaskService.
                    // Otherwise addressFilling has already shown its error.
                    if (locationXML != null && locationXML.trim().length() > 0) {
                        Task address = addressFilling(locationXML);
                        Task task = addAssetDetailsToTask(address);
                        if (task != null && task.getAddresses() != null && task.getAddresses()[0] != null) {
                            callTaskService(task);
                        }

                    } else {
                        // An empty response reports either no network or a lookup failure,
                        // depending on the connection state at this moment.
                        if (!ServiceHelper.isInternetConnectionAvailable()) {
                            ExceptionUtil.showErrorInfo(CloneTaskActivity.this, getString(R.string.NO_NETWORK_CONNECTION));
                        } else {
                            ExceptionUtil.showErrorInfo(CloneTaskActivity.this, getString(R.string.unable_to_get_address));
                        }
                        createCloneTaskButton.setClickable(true);
                    }
                    showProgress(false);

                default:
                    System.out.println("invalid method Id - methodId - " + methodId);
            }
        }

    };

    /**
     * Date dialog that writes the chosen date into the static start or end fields; type 1 means
     * start, and any other value means end.
     */
    public class SelectDateFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        int type;
        Date selecteddate;

        public SelectDateFragment(int type, Date selecteddate) {
            this.type = type;
            this.selecteddate = selecteddate;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens on the previously chosen date, or on today when none is set.
            Calendar c = Calendar.getInstance();
            if (selecteddate != null) {
                c.setTime(selecteddate);
            }
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is zero-based, so it is shifted by one before parsing.
            int monthOfYear = month + 1;
            if (day < 10) {
                day = Integer.parseInt("0" + day);
            }
            // The text is built without padding, for example year-3-5 for month index 2 and day 5;
            // SimpleDateFormat still reads the single digits, giving midnight on that day. A
            // failed parse keeps the previous date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
            if (type == 1) {
                try {
                    selectedStartDate = sdf.parse(year + "-" + monthOfYear + "-" + day);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                startTaskDate.setText(dateFormat.format(selectedStartDate));
            } else {
                try {
                    selectedEndDate = sdf.parse(year + "-" + monthOfYear + "-" + day);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                endTaskDate.setText(dateFormat.format(selectedEndDate));

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow runs the base back handling directly, so the override below is
        // not reached from here.
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Re-enables the button and finishes after the default back handling.
        super.onBackPressed();
        createCloneTaskButton.setClickable(true);
        finish();
    }


    /**
     * Fills the type spinner from the cached JSON with the "select task type" placeholder at
     * position 0, so type i in the list is position i + 1. A clone selects the last entry equal to
     * its type ignoring case and keeps position 0 when none matches. With no cache the spinner
     * gets no adapter.
     */
    public void populateTaskTypes() {
        showProgress(true);
        ObscuredSharedPreferences oPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("taskTypes", Context.MODE_PRIVATE));
        String taskTypeJson = oPref.getString("taskTypeStringList", null);
        if (taskTypeJson != null) {
            Gson gson = new GsonBuilder().create();
            taskTypeList = gson.fromJson(taskTypeJson, new TypeToken<ArrayList<TaskType>>() {
            }.getType());
            taskTypes = new ArrayList<String>();
            taskTypes.add(getString(R.string.select_task_type));
            for (TaskType taskType : taskTypeList) {
                taskTypes.add(taskType.getTaskTypeName());
            }
            if (taskTypes != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, taskTypes);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                typeEdit.setAdapter(adapter);
                if (ts != null && ts.getTaskType() != null) {
                    int spinnerPosition = -1;
                    for (int i = 0; i < taskTypes.size(); i++) {
                        if (ts.getTaskType().equalsIgnoreCase(taskTypes.get(i))) {
                            spinnerPosition = i;
                        }
                    }
                    if (spinnerPosition != -1) {
                        typeEdit.setSelection(spinnerPosition);
                    }
                } else {
                    typeEdit.setSelection(0);
                }
            }
        }
        showProgress(false);
    }

    /**
     * Fills the timezone spinner from the cached list with no placeholder, so position i is
     * taskTimezoneList entry i. The selection prefers the clone's Java ID, then the employee's,
     * then the entry whose Java ID is "GMT". Any exception, such as a missing saved Employee, is
     * logged and leaves the current selection, and progress is hidden either way.
     */
    public void populateTaskTimeZones() {
        showProgress(true);
        try {
            ObscuredSharedPreferences oPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    ApplicationContextProvider.getContext().getSharedPreferences("taskTimezone", Context.MODE_PRIVATE));
            String taskTimeZoneJson = oPref.getString("taskTimezoneStringList", null);
            if (taskTimeZoneJson != null) {
                Gson gson = new GsonBuilder().create();
                taskTimezoneList = gson.fromJson(taskTimeZoneJson, new TypeToken<ArrayList<TaskTimezone>>() {
                }.getType());
                taskTimezones = new ArrayList<String>();
                for (TaskTimezone taskTimezone : taskTimezoneList) {
                    taskTimezones.add(taskTimezone.getDisplayName());
                }
                if (taskTimezones != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, taskTimezones);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    timezoneEdit.setAdapter(adapter);
                    if (ts != null && ts.getTimezoneName() != null) {
                        for (int i = 0; i < taskTimezoneList.size(); i++) {
                            if (ts.getTimezoneName().equalsIgnoreCase(taskTimezoneList.get(i).getJavaId())) {
                                timezoneEdit.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        ObscuredSharedPreferences oPref1 = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                        Gson gson1 = new GsonBuilder().create();
                        Employee emp = gson1.fromJson(oPref1.getString("Employee", null), Employee.class);
                        if (emp.getTimezoneName() != null) {
                            for (int i = 0; i < taskTimezoneList.size(); i++) {
                                if (emp.getTimezoneName().equalsIgnoreCase(taskTimezoneList.get(i).getJavaId())) {
                                    timezoneEdit.setSelection(i);
                                    break;
                                }
                            }
                        } else {
                            for (int i = 0; i < taskTimezoneList.size(); i++) {
                                if (taskTimezoneList.get(i).getJavaId().equalsIgnoreCase("GMT")) {
                                    timezoneEdit.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showProgress(false);
    }

    View mProgressFormView;

    /**
     * INVISIBLE keeps the indicator's layout space; the null check covers calls made before
     * initializeLabels binds the view.
     */
    public void showProgress(final boolean show) {
        if (mProgressFormView != null) {
            mProgressFormView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
