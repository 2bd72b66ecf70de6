/*
 * Shows which parts of one task's locally recorded work are still waiting to sync, grouped in an
 * expandable list. The task comes from the launching intent, and the groups are progressions, work
 * hours, time extensions and template closure attributes, plus attachments, parts and closure
 * progressions once the task is COM or INC. prepareListData rebuilds every group from the task,
 * parts, file-upload and template delegates, and sets isAlarmNeeded and the retry/reset flags that
 * the options menu reads after invalidateOptionsMenu. onResume rebuilds the list, registers the
 * task broadcast receiver only while something is unsynced, and may start a sync. Retry asks
 * DelegateTaskAPI to sync the task's events; Reset, after a confirmation and only when online,
 * deletes the task's local records and closes the screen.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.TaskProgressionStatusArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.common.ServiceUtils;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.templatelibrary.DelegateTemplateAPI;
import com.welvavex.templatelibrary.templatebeans.Template;
import com.welvavex.templatelibrary.to.TemplateDataInfo;
import com.welvavex.templatelibrary.to.TemplateInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the task passed by the caller in task and reloads latestTask from the local store on each
 * rebuild. Both are used together, so the intent must carry a "task" parcelable before any
 * lifecycle method that reads task.getTaskId() runs.
 */
public class TaskProgressionStatusActivity extends AppCompatActivity {
    /**
     * A new instance is created on every onResume but is registered only when the rebuild just
     * done left isAlarmNeeded true. onPause and onStop therefore have to tolerate unregistering an
     * instance that was never registered.
     */
    private taskProgressionStatusBrodcastReceiver receiver;
    /**
     * Action matched by the receiver's intent filter; onResume also adds the default category to
     * that filter.
     */
    private static final String RETURN_ACTION = "com.welvavex.task.taskprogressionstatus";
    private static final int MENUITEM = 1;
    public SharedPreferences prefs = null;
    View mProgressFormView;
    Menu menu;
    ExpandableListView expandableListView = null;
    /**
     * task is the parcel from the intent and drives every lookup by id; latestTask is re-read in
     * prepareListData and supplies the hours, meta info and status shown.
     */
    Task task, latestTask = null;
    /**
     * Recomputed from false on each prepareListData; it becomes true if any listed item still has
     * sync status 0. It decides whether onResume registers the receiver and whether the offline
     * toast appears.
     */
    boolean isAlarmNeeded = false;
    private final IntentFilter mFilter = new IntentFilter();
    TextView taskReference;
    RelativeLayout footerLayout;
    Button taskProgressionResetButton, taskProgressionRetryButton;
    /**
     * Set only by prepareListData and the Retry menu action; onCreateOptionsMenu and
     * onPrepareOptionsMenu turn them into menu item visibility.
     */
    boolean resetVisibility, retryVisibility;
    /**
     * Error codes loaded from a string array resource. An unsynced progression whose error is in
     * this list calls for Reset; any other non-null error calls for Retry.
     */
    List<String> taskProgressionResetErrorCodes = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Handler handler;
    private Runnable taskRunnable;
    private PendingIntent pendingIntent;
    Handler myHandler = null;
    private Toast toast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: it sets the content view and looks up the buttons whose listeners are
        // attached just below.
        initializeVariables();
        taskProgressionResetErrorCodes = Arrays.asList(getResources().getStringArray(R.array.taskprogressionresetarray));
        myHandler = new Handler();
        taskProgressionRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Footer Retry hides itself before starting the sync, so the onResume check that
                // both footer buttons are gone will start future syncs again. It passes 0 as the
                // second sync argument, like every sync call in this class.
                if (ServiceHelper.isInternetConnectionAvailable()) {
                    taskProgressionRetryButton.setVisibility(View.GONE);
                    DelegateTaskAPI.getInstance().syncTaskEvents(task.getTaskId(), 0);
                } else {
                    ExceptionUtil.showErrorAlert(TaskProgressionStatusActivity.this, getString(R.string.NO_NETWORK_CONNECTION));
                }
            }
        });

        taskProgressionResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Footer Reset asks for confirmation first; the delete work happens only in the
                // positive button handler.
                new AlertDialog.Builder(new ContextThemeWrapper(TaskProgressionStatusActivity.this,R.style.WelvavexDialog))
                        .setMessage(getResources().getText(R.string.TASK_MANUAL_RESET_MSG))
                        .setTitle(getResources().getText(R.string.task_alert))
                        .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (ServiceHelper.isInternetConnectionAvailable()) {
                                    // Removes the task's progressions, the task itself and its
                                    // template data (keyed by the task id as a string), then sets
                                    // the static flag on MyTasksActivity and finishes. When
                                    // offline nothing is deleted and an error alert is shown
                                    // instead.
                                    DelegateTaskAPI.getInstance().deleteTaskProgressionsByTaskID(task.getTaskId());
                                    DelegateTaskAPI.getInstance().deleteTask(task.getTaskId());
                                    DelegateTemplateAPI.getInstance().deleteTemplateDataByTask_id(task.getTaskId() + "");
                                    ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                                    long resourceId = prefs.getLong("resourceId", 0L);
                                    MyTasksActivity.afterClone = true;
                                    finish();
                                    dialog.cancel();
                                } else {
                                    ExceptionUtil.showErrorAlert(TaskProgressionStatusActivity.this, getString(R.string.NO_NETWORK_CONNECTION));
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Read from the intent extras with a default of false, forced to true by the Retry menu
     * action, and handed to the adapter on each rebuild.
     */
    boolean fromCloseScreen = false;

    /**
     * Rebuilds the list for any intent it receives, without the task id check that
     * taskProgressionStatusBrodcastReceiver performs.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            prepareListData();
        }
    };

    /**
     * Reports the retry flag as last set by prepareListData or by the Retry menu action.
     */
    public boolean getRetryMenuItemVisibility() {
        return retryVisibility;
    }

    private void initializeVariables() {
        //Inflate given layout file.
        setContentView(R.layout.activity_taskprogression_status);
        //Initialize Toolbar.
        //Set Toolbar as the ActionBar
        toolBar = findViewById(R.id.trimbletoolbar);
        // getSupportActionBar is called right after this, so the toolbar must be installed first
        // or the action bar would be null.
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        // enable the display of the Back arrow
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Set icon for our Back arrow
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        mProgressFormView = findViewById(R.id.task_status);
        // Obtain the Firebase Analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        expandableListView = findViewById(R.id.taskProgressionStatusList);
        taskReference = findViewById(R.id.taskReference);
        footerLayout = findViewById(R.id.taskProgressionFooterLayout);
        taskProgressionResetButton = findViewById(R.id.taskProgressionResetButton);
        taskProgressionRetryButton = findViewById(R.id.taskProgressionRetryButton);

        //Get the extra object of Task class which is been clicked from previous activity
        Bundle extras = this.getIntent().getExtras();
        // task and the reference text are set only when extras exist; without a "task" extra the
        // later task.getTaskId() calls would hit a null task.
        if (extras != null) {
            task = extras.getParcelable("task");
            fromCloseScreen = extras.getBoolean("fromCloseScreen", false);
            taskReference.setText(task.getExternalTaskReference());
            setTitle(R.string.task_status);
        }

    }

    Toolbar toolBar;

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding before registering matters: it refreshes isAlarmNeeded, which decides whether
        // the receiver is registered at all.
        prepareListData();
        IntentFilter intentFilters = new IntentFilter(RETURN_ACTION);
        intentFilters.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new taskProgressionStatusBrodcastReceiver();

        if (isAlarmNeeded) {
            // The receiver is registered as not exported, so only broadcasts from this app reach
            // it.
            registerReceiver(receiver, intentFilters, Context.RECEIVER_NOT_EXPORTED);
        }

        // Starts a sync automatically only when no task sync is already running, a connection is
        // available and neither footer button is showing.
        if (!ServiceUtils.isTaskSyncRunning && ServiceHelper.isInternetConnectionAvailable()) {
            if (taskProgressionRetryButton.getVisibility() == View.GONE
                    && taskProgressionResetButton.getVisibility() == View.GONE) {
                DelegateTaskAPI.getInstance().syncTaskEvents(task.getTaskId(), 0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //unregister the broadcast receiver on moving to other activity
        try {
            // Unregistering an instance that is not registered throws IllegalArgumentException.
            // That happens when onResume skipped registration, and clearing the field stops later
            // attempts on the same instance.
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e) {
            receiver = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Repeats the receiver cleanup from onPause and cancels any offline toast still on screen,
        // so it does not outlive the screen.
        super.onStop();

        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e) {
            receiver = null;
        }
        if (toast != null) toast.cancel();
    }


    /**
     * Maps a progression's method name to the display label for entry i. For example "onSite"
     * gives R.string.onsite_task, and "onRouteAborted" gives the string from the progression's
     * meta info. That case returns null when the meta info is absent, and so does any unknown
     * method; a null method name throws at the first equals call.
     */
    private String getTaskProgressionMethodString(List<TaskProgression> listToCheck, int i){
        String displayMethodString = null;
        Log.printLog(this,"updateUI progressMethod - " + listToCheck.get(i).getMethod());
        String progressMethod = listToCheck.get(i).getMethod();
        TaskProgression taskProgression = listToCheck.get(i);
        if (progressMethod.equals("acceptTask"))
            displayMethodString = this.getString(R.string.accept);
        else if (progressMethod.equals("onRoute"))
            displayMethodString = this.getString(R.string.travel_task);
        else if(progressMethod.equals("onSite"))
            displayMethodString = this.getString(R.string.onsite_task);

        else if(progressMethod.equals("onRouteAborted")) {
            if(taskProgression.getMetaInfo()!=null)
                displayMethodString = taskProgression.getMetaInfo().getTaskProgressionString();
        }
        else if(progressMethod.equals("closeTaskComplete"))
            displayMethodString = this.getString(R.string.Complete);
        else if (progressMethod.equals("closeTaskIncomplete"))
            displayMethodString = this.getString(R.string.Incomplete);

        return displayMethodString;
    }
    /*
     * Preparing the list data
     */
    private String taskProgressionError = null;
    MenuItem retrymenuitem = null;
    MenuItem resetmenuitem = null;
    /**
     * Builds the header list and child map for the adapter from the delegates. index counts the
     * groups added so far, so listDataHeader.get(index - 1) is the header just appended.
     * Visibility flags are set as the rows are scanned, and a later synced row in a group clears
     * both flags set by an earlier one.
     */
    private void prepareListData() {
        isAlarmNeeded = false;
        List<String> listDataHeader = new ArrayList<String>();
        HashMap<String, List<String>> listDataChild = new HashMap<String, List<String>>();
        listDataChild.clear();
        // latestTask is re-read on every rebuild so status and hours reflect the store; the
        // template group still reads meta info from the intent's task.
        latestTask = DelegateTaskAPI.getInstance().getTask(task.getTaskId());

        // Adding child data
        List<String> header = new ArrayList<String>();
        List<String> taskProgressions = new ArrayList<String>();
        List<TaskProgression> taskprogressionsList = new ArrayList<TaskProgression>();
        List<TaskProgression> taskprogressionclosurelist = new ArrayList<TaskProgression>();
        List<PartsTaskCatalog> taskpartslist = new ArrayList<PartsTaskCatalog>();
        List<FileUpload> fileuploadlist = new ArrayList<FileUpload>();
        List<String> taskclosureattrsList = new ArrayList<String>();
        List<TemplateDataInfo> templates = new ArrayList<>();
        //get all taskProgressions for taskId
        List<TaskProgression> list = DelegateTaskAPI.getInstance().getTaskProgressionForTaskId(task.getTaskId());
        // File uploads are fetched by the task id as reference id, with "history" passed to
        // exclude historical entries.
        fileuploadlist =  DelegateFileUploadAPI.getInstance().getFileUploadListByReferenceIdAndNotHistorical(task.getTaskId(), "history");

        //get all taskParts for taskId
        taskpartslist = DelegatePartsCatalogAPI.getInstance().getTaskPartsListByTaskId(task.getTaskId());
        int index = 0;

        // Splits progressions by method: closeTaskComplete and closeTaskIncomplete (ignoring case)
        // go to the closure list, all others to the progression list.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                TaskProgression taskP = list.get(i);
                String progressMethod = list.get(i).getMethod();
                if (progressMethod.equalsIgnoreCase("closeTaskComplete") || progressMethod.equalsIgnoreCase("closeTaskIncomplete")) {
                    taskprogressionclosurelist.add(taskP);
                } else {
                    taskprogressionsList.add(taskP);
                }

            }
        }
        boolean showRetryButton = false;
        boolean showResetButton = false;
        //To avoid, group header creation if there is no child to display.
        //Updated the index only if taskProgression list is > 0.
        if(taskprogressionsList.size() > 0){
            showRetryButton = false;
            showResetButton = false;
            for (int i = 0; i < taskprogressionsList.size(); i++) {
                TaskProgression taskProgression = taskprogressionsList.get(i);
                // An unsynced entry sets Reset if its error is in the reset list and Retry for any
                // other non-null error; an unsynced entry with no error sets neither. A synced
                // entry clears both, so with [unsynced error "X" not in the list, synced] both
                // flags end up false.
                if (taskProgression.getSyncStatus() == 0) {
                    isAlarmNeeded = true;
                    System.out.println("taskProgressionResetErrorCodes ======>>>>>>>>>> "+taskProgressionResetErrorCodes+" "+taskProgression.getError());
                    if(taskProgression.getError()!=null &&taskProgressionResetErrorCodes.contains(taskProgression.getError())){
                        taskProgressionError = taskProgression.getError();
                        showResetButton = true;
                    }else if(taskProgression.getError()!=null && !taskProgressionResetErrorCodes.contains(taskProgression.getError())){
                        showRetryButton = true;
                    }
                }else{
                    showRetryButton = false;
                    showResetButton = false;
                }
                // Unknown methods yield a null label, which is still added as a child row.
                String displayMethodString = getTaskProgressionMethodString(taskprogressionsList, i);
                taskProgressions.add(displayMethodString);
            }
            if(taskProgressions.size() > 0){
                index = index + 1;
                listDataHeader.add(this.getString(R.string.taskprogressions));
                listDataChild.put(listDataHeader.get(index-1), taskProgressions);
            }
        }
        // The work hours group appears when the task has hours or when its meta info hours sync
        // status is anything but -1. Status 0 marks the screen as waiting, and adding an error
        // message also shows Retry. The group's only child is the work hours label itself.
        if ((latestTask.getTaskHours() != null && latestTask.getTaskHours().length > 0) || (latestTask.getMetaInfo() != null && latestTask.getMetaInfo().getTaskHoursSyncStatus() != -1)) {
            index = index + 1;
            if (latestTask.getMetaInfo() != null && latestTask.getMetaInfo().getTaskHoursSyncStatus() == 0){
                isAlarmNeeded = true;
            }
            if (latestTask.getMetaInfo() != null && latestTask.getMetaInfo().getTaskHoursSyncStatus() == 0 && latestTask.getMetaInfo().getTaskHoursSyncErrorMessage() != null){
                showRetryButton = true;
            }

            header.add(this.getString(R.string.work_hours));
            listDataHeader.add(this.getString(R.string.work_hours));
            listDataChild.put(listDataHeader.get(index-1), header);
        }

        // Each extension becomes one child row labelled by its data type; any type other than the
        // two named ones falls back to the service restore label.
        List<TaskExtention> taskExtentionList = DelegateTaskAPI.getInstance().getTaskExtentionList(task.getTaskId());
        if (taskExtentionList!=null && taskExtentionList.size()>0){
            List<String> taskExtChildList = new ArrayList<String>();
            for (TaskExtention taskExtention : taskExtentionList){
                if(taskExtention.getDataType().equalsIgnoreCase("updateTaskETA")){
                    taskExtChildList.add(this.getString(R.string.arrival_time));
                } else if(taskExtention.getDataType().equalsIgnoreCase("updateExecutingTaskECTAndPropagate")){
                    taskExtChildList.add(this.getString(R.string.adjust_completion_time));
                } else {
                    taskExtChildList.add(this.getString(R.string.servicerestore_time));
                }
                // Every extension gets a label. Any unsynced extension marks the screen as waiting
                // and shows Retry.
                if (taskExtention.getSyncStatus().intValue() == 0){
                    isAlarmNeeded = true;
                    showRetryButton = true;
                }
            }
            if(taskExtChildList.size()>0){
                index = index+1;
                listDataHeader.add(this.getString(R.string.taskextention_times));
                listDataChild.put(listDataHeader.get(index-1), taskExtChildList);
            }
        }
        // Closure attributes come from the template ids in the intent task's meta info; a null or
        // empty id array skips the whole group.
        if (task.getMetaInfo()!=null && task.getMetaInfo().getTemplateIdArray() != null && task.getMetaInfo().getTemplateIdArray().length>0){
            DelegateTemplateAPI templateAPI=DelegateTemplateAPI.getInstance();
            List<TemplateDataInfo> templateDataInfoList=templateAPI.getTemplatesDatasForTask(task.getMetaInfo().getTemplateIdArray(),task.getTaskId());
            if(templateDataInfoList!=null && templateDataInfoList.size()>0){
                List<String> listLabels=new ArrayList<>();
                Map<String,List<TemplateDataInfo>> mapTemplateDataInfo=new HashMap<>();
                index = index + 1;
                Gson gson = null;
                JsonReader jsonReader=null;
                for(TemplateDataInfo templateDataInfo:  templateDataInfoList){
                    // Each data record's template JSON is read leniently into a Template only to
                    // obtain its label.
                    TemplateInfo templateInfo=templateAPI.getTemplate(templateDataInfo.getTemplateId());
                    try {
                        gson = new Gson();
                        jsonReader = new JsonReader(new StringReader(templateInfo.getTemplate()));
                        jsonReader.setLenient(true);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    Template template=gson.fromJson(jsonReader, Template.class);
                    listLabels.add(template.getLabel());
                    // The map is keyed by label. Duplicate labels keep every TemplateDataInfo in
                    // the order they were read.
                    if(!mapTemplateDataInfo.containsKey(template.getLabel())){
                        mapTemplateDataInfo.put(template.getLabel(),new ArrayList<TemplateDataInfo>());
                    }
                    mapTemplateDataInfo.get(template.getLabel()).add(templateDataInfo);
                }
                // Labels are sorted, and for each sorted label the first remaining record in its
                // bucket is taken, so templates lines up with listLabels. Read order B(b1), A(a1),
                // B(b2) gives labels [A, B, B] and templates [a1, b1, b2].
                if(listLabels.size()>0){
                    Collections.sort(listLabels);
                    for(String sortedLabel:listLabels){
                        if(mapTemplateDataInfo.containsKey(sortedLabel)){
                            templates.add(mapTemplateDataInfo.get(sortedLabel).remove(0));
                        }
                    }
                }
                // The child rows of this group are the sorted labels, while the matching records
                // are passed to the adapter separately as templates.
                listDataHeader.add(this.getString(R.string.closureattributes));
                listDataChild.put(listDataHeader.get(index-1), listLabels);
            }
        }

        // Attachments, parts and closure progressions are listed only when latestTask's status is
        // COM or INC, ignoring case.
        if (latestTask.getTaskStatus().equalsIgnoreCase("COM") || latestTask.getTaskStatus().equalsIgnoreCase("INC")) {
            if (fileuploadlist != null && fileuploadlist.size()>0) {
                List<String> fileuploads = new ArrayList<String>();
                index = index + 1;
                for (FileUpload fileUpload : fileuploadlist) {
                    // An unsynced upload with a non-empty error shows both Retry and Reset; a
                    // synced upload clears both flags, so the last upload scanned decides the
                    // final state.
                    if (fileUpload.getSyncStatus() == 0) {
                        isAlarmNeeded = true;
                        if(fileUpload.getError()!=null && fileUpload.getError().length() > 0){
                            showRetryButton = true;
                            showResetButton = true;
                        }
                    }else{
                        showRetryButton = false;
                        showResetButton = false;
                    }
                    fileuploads.add(fileUpload.getLabel());
                }

                listDataHeader.add(this.getString(R.string.attachments_forms_photos));
                listDataChild.put(listDataHeader.get(index - 1), fileuploads);
            }

            //if part list present for given taskId, then updating UI accordingly
            if (taskpartslist != null && taskpartslist.size()>0) {
                index = index + 1;
                // Only the first part record's sync status and error are checked for the whole
                // parts group.
                if (taskpartslist.get(0).getSyncstatus() == 0) {
                    isAlarmNeeded = true;
                }
                if(taskpartslist.get(0).getError() != null) {
                    showRetryButton = true;
                }

                // The parts group has a single child row labelled with the parts string; the
                // adapter also receives the full parts list.
                List<String> partsChildList = new ArrayList<String>();
                partsChildList.add(this.getString(R.string.parts));
                listDataHeader.add(this.getString(R.string.parts));
                listDataChild.put(listDataHeader.get(index-1), partsChildList);
            }

            //if taskprogressionclosurelist present for given taskId, then updating UI accordingly
            if (taskprogressionclosurelist!= null && taskprogressionclosurelist.size() > 0) {
                // Applies the same reset-code versus retry rules as the progressions loop, using
                // closure-method progressions only.
                for (int i = 0; i < taskprogressionclosurelist.size(); i++) {
                    TaskProgression taskProgression = taskprogressionclosurelist.get(i);
                    if (taskProgression.getSyncStatus() == 0) {
                        isAlarmNeeded = true;
                        System.out.println("taskProgressionResetErrorCodes ======>>>>>>>>>> "+taskProgressionResetErrorCodes+" "+taskProgression.getError());
                        if(taskProgression.getError()!=null && taskProgressionResetErrorCodes.contains(taskProgression.getError())){
                            taskProgressionError = taskProgression.getError();
                            showResetButton = true;
                        } else if(taskProgression.getError()!=null && !taskProgressionResetErrorCodes.contains(taskProgression.getError())){
                            showRetryButton = true;
                        }
                    }else{
                        showRetryButton = false;
                        showResetButton = false;
                    }
                    String displayMethodString = getTaskProgressionMethodString(taskprogressionclosurelist, i);
                    taskclosureattrsList.add(displayMethodString);
                }
                listDataHeader.add(this.getString(R.string.closure));
                listDataChild.put(listDataHeader.get(index), taskclosureattrsList);
            }
        }

        //Displaying RETRY & RESET menu items on TaskProgression Failure
        if (showRetryButton && showResetButton) {
            retryVisibility = true;
            resetVisibility = true;
        } else if (showRetryButton && !showResetButton) {
            retryVisibility = true;
            resetVisibility = false;
        } else if (!showRetryButton && showResetButton) {
            // This error code opens the auto-reset alert. In that branch only Reset is shown in
            // the menu.
            if(taskProgressionError!=null && taskProgressionError.equalsIgnoreCase("TRMB_JOBMGT_00001")){
                retryVisibility = false;
                resetVisibility = true;

             // alerTaskDialog returns early while its dialog is already showing, so repeated
             // rebuilds do not stack alerts.
             alerTaskDialog();

            }else {
                resetVisibility = true;
                retryVisibility = true;
            }
        } else {
            retryVisibility = false;
            resetVisibility = false;
        }

        // Makes the framework call onPrepareOptionsMenu, which applies the visibility flags set
        // above.
        invalidateOptionsMenu();

        //Showing toast if no internet and waiting to sync
        if(isAlarmNeeded && !ServiceHelper.isInternetConnectionAvailable()){
            toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
            toast.setText(getString(R.string.TASK_SYNC_WITHOUT_INTERNET_MSG));
            toast.show();
        }

        // Group order on screen follows the order headers were added to listDataHeader; the
        // adapter also gets the raw lists so it can show per-item detail.
        TaskProgressionStatusArrayAdapter taskProgressionExpandableAdapter = new TaskProgressionStatusArrayAdapter(this, listDataHeader, listDataChild, latestTask, taskprogressionsList,taskprogressionclosurelist, fileuploadlist, taskpartslist, taskProgressionResetErrorCodes,fromCloseScreen,taskExtentionList,templates);
        expandableListView.setAdapter(taskProgressionExpandableAdapter);

        // Expanding all the groups
        for (int i = 0; i < taskProgressionExpandableAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
        taskProgressionExpandableAdapter.notifyDataSetChanged();

        // Listview Group click listener
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // Returning true consumes the click after re-expanding, so tapping a header never
                // collapses its group.
                expandableListView.expandGroup(groupPosition);
                return true;
            }
        });

    }


    /**
     * This Method is used to display menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added without ids; onOptionsItemSelected tells them apart by comparing
        // titles with the same string resources.
        retrymenuitem = menu.add(this.getString(R.string.retry));
        retrymenuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        resetmenuitem = menu.add(this.getString(R.string.reset));
        resetmenuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Creation applies the current flags at once, so the first menu drawn already matches the
        // last rebuild.
        if(retryVisibility&&resetVisibility){
            retrymenuitem.setVisible(true);
            resetmenuitem.setVisible(true);
        }else if(retryVisibility && !resetVisibility){
            retrymenuitem.setVisible(true);
            resetmenuitem.setVisible(false);
        }else if(!retryVisibility&&resetVisibility){
            retrymenuitem.setVisible(false);
            resetmenuitem.setVisible(true);
        }else{
            retrymenuitem.setVisible(false);
            resetmenuitem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu){
        // Uses the same four-way mapping as onCreateOptionsMenu and depends on the item fields
        // that onCreateOptionsMenu filled in.
        if(retryVisibility&&resetVisibility){
            retrymenuitem.setVisible(true);
            resetmenuitem.setVisible(true);
        }else if(retryVisibility && !resetVisibility){
            retrymenuitem.setVisible(true);
            resetmenuitem.setVisible(false);
        }else if(!retryVisibility&&resetVisibility){
            retrymenuitem.setVisible(false);
            resetmenuitem.setVisible(true);
        }else{
            retrymenuitem.setVisible(false);
            resetmenuitem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Kept so alerTaskDialog can tell whether its alert is still on screen.
     */
    private AlertDialog autoResetDialog = null;

    /**
     * Builds and shows the auto-reset alert only when none is showing; a dismissed dialog allows a
     * new one.
     */
    private void alerTaskDialog() {
        if (autoResetDialog != null && autoResetDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.WelvavexDialog));
        constructAlert(builder);
    }

    private void constructAlert(AlertDialog.Builder builder) {
        // Like the manual reset it deletes the task's progressions and the task, sets
        // MyTasksActivity.afterClone and finishes, but it does not delete template data. Offline
        // it shows the network error alert instead.
        autoResetDialog = builder.setMessage(getResources().getText(R.string.TASK_AUTO_RESET_MSG))
                .setTitle(getResources().getText(R.string.task_alert))
                .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(ServiceHelper.isInternetConnectionAvailable()){
                            DelegateTaskAPI.getInstance().deleteTaskProgressionsByTaskID(task.getTaskId());
                            DelegateTaskAPI.getInstance().deleteTask(task.getTaskId());
                            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                                    ApplicationContextProvider.getContext(),
                                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                            long resourceId = prefs.getLong("resourceId", 0L);
                            MyTasksActivity.afterClone = true;
                            finish();
                            dialog.cancel();
                        }else{
                            ExceptionUtil.showErrorAlert(TaskProgressionStatusActivity.this, getString(R.string.NO_NETWORK_CONNECTION));
                        }
                    }
                })
                .show();
    }
    /*
     * Handling menu selection actions
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Retry hides its item, marks fromCloseScreen for the next adapter and starts the sync.
        // The list itself is rebuilt later by a matching broadcast or the next onResume.
        if(item != null && item.getTitle()!= null && item.getTitle().equals(this.getString(R.string.retry))){
            if(ServiceHelper.isInternetConnectionAvailable()){
                retryVisibility = false;
                fromCloseScreen = true;
                invalidateOptionsMenu();
                DelegateTaskAPI.getInstance().syncTaskEvents(task.getTaskId(), 0);
            }else{
                ExceptionUtil.showErrorAlert(TaskProgressionStatusActivity.this, getString(R.string.NO_NETWORK_CONNECTION));
            }
        }else if(item != null && item.getTitle() != null && item.getTitle().equals(this.getString(R.string.reset))){
            // Reset from the menu shows the same confirmation and delete sequence as the footer
            // Reset button, including template data removal.
            new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.WelvavexDialog))
                    .setMessage(getResources().getText(R.string.TASK_MANUAL_RESET_MSG))
                    .setTitle(getResources().getText(R.string.task_alert))
                    .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(ServiceHelper.isInternetConnectionAvailable()){
                                DelegateTaskAPI.getInstance().deleteTaskProgressionsByTaskID(task.getTaskId());
                                DelegateTaskAPI.getInstance().deleteTask(task.getTaskId());
                                ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                                        ApplicationContextProvider.getContext(),
                                        PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                                long resourceId = prefs.getLong("resourceId", 0L);
                                MyTasksActivity.afterClone = true;
                                finish();
                                dialog.cancel();
                            }else{
                                ExceptionUtil.showErrorAlert(TaskProgressionStatusActivity.this, getString(R.string.NO_NETWORK_CONNECTION));
                            }
                        }
                    })
                    .show();
        }
        //If it's a home button, close this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refreshes the list only when the broadcast's taskId extra equals this screen's task id; a
     * missing extra reads as -1.
     */
    public class taskProgressionStatusBrodcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.printLog(this,"TaskProgressioinStatusActivity broadcastreceiver - intent.getExtras() - " + intent.getExtras());
            long taskId = intent.getLongExtra("taskId", -1);
            if(taskId == task.getTaskId()){
                prepareListData();
            }
        }
    }
}
