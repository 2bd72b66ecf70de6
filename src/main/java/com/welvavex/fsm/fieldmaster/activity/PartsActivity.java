/*
 * Shows the parts recorded against a task as an expandable list split into planned and unplanned
 * groups, and lets a technician open a part or add one. The task arrives as a parcelable extra,
 * and onCreate wires the views and listeners once. onResume rebuilds the list from the parts
 * stored for that task each time the screen comes back, so parts added on the search or add
 * screens appear on return. Tapping a row either reopens a custom part for editing or shows a
 * quantity dialog. The add button offers only the options the technician's capabilities allow.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.PartsArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.fragment.PartsDialog;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//This activity shows the list of parts for a task
public class PartsActivity extends AppCompatActivity {
    public SharedPreferences prefs = null;
    private final static int MENUITEM = 1;
    private FirebaseAnalytics mFirebaseAnalytics;
    ExpandableListAdapter listAdapter;
    /**
     * maps each header string, count included, to the parts in that group; it is rebuilt together
     * with listDataHeader by prepareListData and read by the child click listener through the
     * group position
     */
    HashMap<String, List<PartsTaskCatalog>> listDataChild ;
    List<String> listDataHeader;
    FloatingActionButton partsAddFloatingButton;
    Toolbar toolBar;
    MenuItem partsMenuItem;
    Menu menu;
    View mProgressFormView;
    /**
     * the same action string is handed to DelegatePartsCatalogAPI.getInstance in callService and
     * is used to build mFilter
     */
    private static final String RETURN_ACTION = "com.welvavex.taskparts.ActionResult";
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    PartsArrayAdapter partsArrayAdapter = null;
    ExpandableListView expandableListView =null;
    TextView taskReference;
    Button partsSaveButton;
    List<PartsTaskCatalog> partsTaskCatalogList;
    GPSTracker gpsTracker;
    /**
     * set from the "closeTaskScreen" extra and used only to choose between the parts used and
     * parts needed titles
     */
    boolean fromTaskCloseScreen = false;
    /**
     * kept as a field so the item click listener in showThePartsPickupAlert can dismiss the dialog
     * it belongs to
     */
    AlertDialog levelDialog = null;
    /**
     * comes from the "task" extra and stays null when the intent has no extras, in which case
     * handlePartsTaskCatalog builds no list
     */
    Task task;
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeVariables();
    }

    private void initializeVariables(){
        // the layout must be set before any findViewById call below, otherwise those lookups find
        // nothing
        setContentView(R.layout.activity_parts);
        toolBar = findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above; taps on its back arrow
        // arrive as android.R.id.home in onOptionsItemSelected
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mProgressFormView = findViewById(R.id.task_status);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        expandableListView =(ExpandableListView)findViewById(R.id.partsList);
        taskReference = (TextView)findViewById(R.id.taskReference);
        partsAddFloatingButton = (FloatingActionButton)findViewById(R.id.addPartFloatingButton);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            task = extras.getParcelable("task");
            taskReference.setText(task.getExternalTaskReference());
            fromTaskCloseScreen = extras.getBoolean("closeTaskScreen", false);
            if(fromTaskCloseScreen){
                setTitle(R.string.parts_used);
            }else{
                setTitle(R.string.parts_needed);
            }
        }
        //in order to add a part we need to have at least one of these capabilities, if non of them , hide the add button
        if(!TechAuthorizationUtil.hasCapability("enterPartsAddPartFromCatalogueAccess")
                && !TechAuthorizationUtil.hasCapability("enterPartsAddPartFromNonCatalogueAccess")){
            partsAddFloatingButton.setVisibility(View.GONE);
        } else if(task != null && !task.getTaskStatus().equalsIgnoreCase("COM")
                && !task.getTaskStatus().equalsIgnoreCase("INC")){
            // the listener is attached only when the task is neither COM nor INC, so for those
            // tasks the button stays visible but a tap does nothing
            partsAddFloatingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showThePartsPickupAlert();
                }
            });
        }

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,long id) {
                // the group position indexes listDataHeader and the header string is the key into
                // listDataChild, e.g. group 1 is the unplanned header ending in " (3)" holding
                // three parts
                final   PartsTaskCatalog partsTaskCatalog = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                // the quantity currently shown on the row is read back from its label and passed
                // to the dialog as text
                TextView qtyLabel = (TextView) v.findViewById(R.id.qtyusedText);

                // custom parts on an open task go to the add screen for editing; catalog parts,
                // and custom parts on COM or INC tasks, open PartsDialog with the task status
                // instead
                if("custom".equalsIgnoreCase(partsTaskCatalog.getSource())
                        && !task.getTaskStatus().equalsIgnoreCase("INC")
                        && !task.getTaskStatus().equalsIgnoreCase("COM")){
                    Intent intent = new Intent(PartsActivity.this, PartsAddActivity.class);
                    intent.putExtra("task", task);
                    intent.putExtra("part", partsTaskCatalog);
                    startActivity(intent);
                }else{
                    PartsDialog dialog = PartsDialog.newInstance(partsTaskCatalog, qtyLabel.getText().toString(),task.getTaskStatus());
                    dialog.show(getSupportFragmentManager(), "fileAttachment");
                }
                // returning false reports the click as not handled by this listener
                return false;
            }
        });
    }

    /**
     * restarts this activity with its own intent, suppressing the transition both on finish and on
     * start so the reload does not animate
     */
    private void reloadActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void handlePartsTaskCatalog(){
        if(task != null){
            // runs on every resume, so the adapter and its data are rebuilt from storage each time
            setPartsArrayAdapter();
        }
    }

    /*
   update the data model which the arrayadapter would use to show the data, HashMap which has required data for each header is the key
    */
    private void prepareListData() {

        // fresh lists on each call so nothing from an earlier load survives into the new adapter
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<PartsTaskCatalog>>();

        List<PartsTaskCatalog> plannedPartsList = new ArrayList<PartsTaskCatalog>();
        List<PartsTaskCatalog> unPlannedPartsList = new ArrayList<PartsTaskCatalog>();

        List<PartsTaskCatalog>  verifyPartsDB = verifyPartsInDB(task);

        if(verifyPartsDB != null && verifyPartsDB.size() >0){
            for(PartsTaskCatalog partsCatalog:verifyPartsDB){
                // only a source of "parts" in any letter case counts as planned; a null source or
                // any other value, such as "custom", lands in the unplanned group
                if(partsCatalog.getSource() != null && partsCatalog.getSource().equalsIgnoreCase("parts")){
                    Log.d("PartsActivity","planned parts - "+partsCatalog);
                    plannedPartsList.add(partsCatalog);
                }else{
                    unPlannedPartsList.add(partsCatalog);
                    Log.d("PartsActivity","unplanned parts - "+partsCatalog);
                }
            }
        }

        // the planned header is always added, even when empty, with the count appended, e.g. "
        // (0)", so it always sits at group 0
        listDataHeader.add(getString(R.string.plannedparts)+" ("+plannedPartsList.size()+")");

        //unplanned parts if its size is greater than 0
        if(unPlannedPartsList.size() >0){
            // the unplanned header is added only when it has parts and then always sits at index 1
            listDataHeader.add(getString(R.string.unplannedparts)+" ("+unPlannedPartsList.size()+")");
            listDataChild.put(listDataHeader.get(1), unPlannedPartsList);
        }
        // Adding child data to planned parts
        listDataChild.put(listDataHeader.get(0), plannedPartsList); // Header, Child data
    }

    private void callService(){
        // progress is shown before the request is issued to the delegate for this task id
        showProgress(true);
        DelegatePartsCatalogAPI.getInstance(RETURN_ACTION).getTaskPartsList(task.getTaskId());
    }
    private List<PartsTaskCatalog> verifyPartsInDB(Task task){
        // reads the parts already stored for the task id; prepareListData treats a null or empty
        // result as no parts
        List<PartsTaskCatalog> partsTaskCatalogs = DelegatePartsCatalogAPI.getInstance().getTaskPartsListByTaskId(task.getTaskId());
        return partsTaskCatalogs;
    }

    /*
   following function loads the data into the listview using the data model and array adapter
    */
    private void setPartsArrayAdapter(){
        // the data must be rebuilt before the adapter is created, since the adapter is given these
        // lists
        prepareListData();
        partsArrayAdapter  = new PartsArrayAdapter(PartsActivity.this, listDataHeader, listDataChild,task);
        // a new adapter replaces the previous one on each call, which resets the list's group
        // expansion
        expandableListView.setAdapter(partsArrayAdapter);

        //if we have unplanned items in the list, then we want to expand that group( we categorize this into 2 groups).
        if(listDataChild.size() ==2)
            expandableListView.expandGroup(1);
    }

    public void finishActivity(){
        // hides the progress view before closing the screen
        showProgress(false);
        finish();
    }

    /**
     * INVISIBLE rather than GONE keeps the progress view's layout space; the null check covers a
     * layout without that view
     */
    public void showProgress(final boolean show) {
        if(mProgressFormView !=null){
            if (show) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handlePartsTaskCatalog();
    }

    private void showThePartsPickupAlert(){
        // guards again because this method can be reached independently of the button listener's
        // own status check
        if(task.getTaskStatus().equalsIgnoreCase("COM") || //if the task is in completed or incomplete status then return from here, we need not show the alert of request/adding parts
                task.getTaskStatus().equalsIgnoreCase("INC")){
            return;
        }
        // options depend on capabilities and cancel is always last; with only the catalogue
        // capability the list is choose existing part then cancel
        final List<CharSequence> items = new ArrayList<CharSequence>();
        // if user has the capability to add Parts from the catalogue, then add the Option to launch that screen
        if(TechAuthorizationUtil.hasCapability("enterPartsAddPartFromCatalogueAccess")){
          items.add(getString(R.string.chose_existing_part));
        }

        //if user has access to add custom part, then add the Option to launch that screen
        if(TechAuthorizationUtil.hasCapability("enterPartsAddPartFromNonCatalogueAccess")){
            items.add(getString(R.string.add_custom_part));
        }
        items.add(getString( R.string.cancel));

        final CharSequence charSequenceItems[] = items.toArray(new CharSequence[items.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.WelvavexDialog));
        builder.setTitle(getString(R.string.select_part));
        builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // the choice is matched by its text rather than its index because positions shift
                // when a capability is missing
                if(charSequenceItems[i].equals(getString(R.string.chose_existing_part))){
                    Intent intent = new Intent(PartsActivity.this,PartsSearchActivity.class);
                    intent.putExtra("task", task);
                    startActivity(intent);
                    levelDialog.dismiss();
                }else  if(charSequenceItems[i].equals(getString(R.string.add_custom_part))){
                    Intent intent = new Intent(PartsActivity.this,PartsAddActivity.class);
                    intent.putExtra("task", task);
                    startActivity(intent);
                    levelDialog.dismiss();
                }else  if(charSequenceItems[i].equals(getString(R.string.cancel))){
                    levelDialog.dismiss();
                }
            }
        });
        levelDialog = builder.create();
        levelDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // the toolbar back arrow simply finishes this screen; any other item goes to the default
        // handling
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }

    }
}
