/*
 * Lists the hours logged on every task of the incoming task's work order and gathers employee and
 * customer signatures for it. onCreate reads the "task" extra, fills the header and asks
 * DelegateTaskAPI for the work order's tasks. The answer arrives as a RETURN_ACTION broadcast,
 * which is heard only between onStart and onStop. The receiver passes the list to
 * generateTaskHoursAndTasks, which merges each task's own hours with its HRS time types, sorts
 * them and groups them by date for the adapter. The floating button opens a bottom dialog whose
 * signature fields start WorkOrderSignatureActivity with request code 2, and onActivityResult then
 * rebuilds the dialog so it shows any stored signature file.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.TaskHoursStartDateComparator;
import com.welvavex.fsm.fieldmaster.adapter.WorkOrderTaskHoursDetails;
import com.welvavex.fsm.fieldmaster.adapter.WorkOrderTaskHoursDetailsAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeType;
import com.welvavex.fsm.fieldmaster.service.task.to.WorkOrderTaskHour;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskWorkOrderActivity extends AppCompatActivity {

	/**
	 * The same action goes on the outgoing request and on the result broadcast. mFilter matches
	 * only this action, so the receiver ignores other broadcasts.
	 */
	private static final String RETURN_ACTION = "com.welvavex.sitehistory.ActionResult";
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	Toolbar toolBar;
	WorkOrderTaskHoursDetailsAdapter arrayAdapter;
	RecyclerView taskListViewRecycler = null;
	View mProgressFormView;
	LinearLayout siteTaskListContainer = null;
	boolean loadingMore = false;
	/**
	 * Holds the last task list received from the work-order request. The alert's OK handler reads
	 * it again to decide whether to close the screen.
	 */
	List<Task> existingSiteHistoryList = new ArrayList<>();
	int currentServerReturnItems = 0;
	Task parenttask = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * These are static, so the chosen range outlives any single instance of the activity. This
	 * class only reads both dates and shows them only when both are non-null.
	 */
	public static Date selectedStartDate;
	public static Date selectedEndDate;
	TextView workOrderDateTimeTextview;
	TextView workOrderTextView;
	public FloatingActionButton workOrderFloatingButton;
    /**
     * Wraps the default shared preferences. It is read here only for RESOURCE_ID, which prefixes
     * every signature file name.
     */
    SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
    View footerView;
    private static final String INTERNAL_STORAGE_DIRECTORY = "Technician";
    RelativeLayout workorder_floatingButtonRelativeLayout = null;
    ImageView customer_signature_image = null;
    ImageView employee_signature_image = null;
    EditText employeeSignatureEditText = null;
    EditText customerSignatureEditText = null;
    RelativeLayout customerSinatureRelativeLayout = null;
    RelativeLayout employeeSinatureRelativeLayout = null;
    TextView workOrderCustomerName;

    /**
     * Each openBottomSheet call replaces this with a new Dialog. The signature click handlers
     * dismiss whichever one is current before starting the signature screen.
     */
    Dialog mBottomSheetDialog = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {                                                               
		// All setup runs inside one try block. Any exception is printed and the remaining setup
		// steps are skipped, so the screen stays up with whatever was set before the failure.
		try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_workorder);
			toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
			setSupportActionBar(toolBar);
			ActionBar actionBar = getSupportActionBar(); 
			actionBar.setHomeAsUpIndicator(R.drawable.back); 
	        actionBar.setDisplayHomeAsUpEnabled(true); 
			Bundle bundle = getIntent().getExtras();
			setTitle(R.string.workorder_timesheet_approval);
			if(bundle != null)
			{
				// Supplies the work order and customer references used by the header, the request,
				// the bottom sheet and the signature file names.
				parenttask = bundle.getParcelable("task"); 
			}

			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			taskListViewRecycler =  findViewById(R.id.workOrderRecyclier);
			mProgressFormView =  findViewById(R.id.taskhistorystatus);
			workOrderDateTimeTextview = findViewById(R.id.workOrderDateTimeTextview);
            workOrderTextView = findViewById(R.id.workOrderTextView);
            workOrderCustomerName = findViewById(R.id.workOrderCustomerName);
			// The range is shown only when both ends are present; if either date is missing, the
			// header text stays as laid out.
			if(selectedStartDate != null && selectedEndDate != null){
				workOrderDateTimeTextview.setText(getAndroidDateString(selectedStartDate.getTime()) + "  -  " + getAndroidDateString(selectedEndDate.getTime()));
			}

			workorder_floatingButtonRelativeLayout = findViewById(R.id.workorder_floatingButtonRelativeLayout);

            if(parenttask.getWorkOrderReference() != null){
                workOrderTextView.setText(parenttask.getWorkOrderReference());
            }



			workOrderFloatingButton = findViewById(R.id.workorder_floatingButton);
			workOrderFloatingButton.setOnClickListener(new View.OnClickListener() {



				@Override
				public void onClick(View v) {
				    openBottomSheet();
				}
			});


			// Without a connection no request is sent, so the receiver never runs and never fills
			// the list or makes the floating button container visible.
			if (ServiceHelper.isInternetConnectionAvailable()){
                     DelegateTaskAPI.getInstance(RETURN_ACTION)
                     .getTaskForWorkOrder(parenttask.getWorkOrderReference());
                     // The receiver hides the spinner again once the result arrives, in both the
                     // found and the not-found branch.
                     showProgress(true);
            }
            else{
                 ExceptionUtil.showErrorAlert(TaskWorkOrderActivity.this,getString(R.string.NO_NETWORK_CONNECTION));
            }
            workOrderCustomerName.setText(parenttask.getCustomerReference());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    // return date as per android device format
    private String getAndroidDateString(long epochSeconds) {

        // The argument is passed straight to new Date, so callers pass Date.getTime milliseconds.
        // Only the device's medium date style is applied, so the time of day is dropped.
        java.text.DateFormat dateFormat = android.text.format.DateFormat
                .getMediumDateFormat(TechAppContextProvider.getContext());

        android.text.format.DateFormat
                .getTimeFormat(TechAppContextProvider.getContext());

        return dateFormat.format(new Date(epochSeconds));
    }

    /**
     * Removes the stored signature for one party. The path is built exactly as in
     * signatureFileExists and loadSignatureImage, so all three must change together.
     */
    private void deleteSignatureImage(String type){

	    ContextWrapper cw = new ContextWrapper(getApplicationContext());
	    File directory = cw.getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);
        long resourceId = prefs.getLong("RESOURCE_ID",-1);

        // Example: RESOURCE_ID 42, reference "WO 12 A" and type "emp" give 42_WO12A_emp.jpg. A
        // missing RESOURCE_ID yields -1 as the prefix, and any type other than emp, in any case,
        // maps to _cus.
        String fileName = resourceId + "_" + parenttask.getWorkOrderReference().replaceAll("\\s+","") +  (type.equalsIgnoreCase("emp") ? "_emp" : "_cus") + ".jpg" ;
        File mypath=new File(directory,fileName);
        if(mypath.exists()){
            mypath.delete();
        }

    }

    /**
     * Returns true when the signature JPEG for the given party is present in the app's private
     * Technician directory.
     */
    private boolean signatureFileExists(String type){

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);
        long resourceId = prefs.getLong("RESOURCE_ID",-1);
        String fileName = resourceId + "_" + parenttask.getWorkOrderReference().replaceAll("\\s+","") +  (type.equalsIgnoreCase("emp") ? "_emp" : "_cus") + ".jpg" ;
        File mypath=new File(directory,fileName);
        if(mypath.exists()){
            return true;
        }
        return false;
    }

    /**
     * Shows a stored signature in place of its tap-to-sign field by making the image layout
     * visible and hiding the field. It writes into the views captured by the latest
     * openBottomSheet call, so it must run after those fields are assigned.
     */
    private void loadSignatureImage(String type){

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);
        long resourceId = prefs.getLong("RESOURCE_ID",-1);
        String fileName = resourceId + "_" + parenttask.getWorkOrderReference().replaceAll("\\s+","") +  (type.equalsIgnoreCase("emp") ? "_emp" : "_cus") + ".jpg" ;
        File mypath=new File(directory,fileName);
        if(mypath.exists()){
            Bitmap bitmap = BitmapFactory.decodeFile(mypath.getAbsolutePath());
            if(type.equalsIgnoreCase("emp")){
                employeeSinatureRelativeLayout.setVisibility(View.VISIBLE);
                employee_signature_image.setImageBitmap(bitmap);
                employeeSignatureEditText.setVisibility(View.GONE);
            }
            else {
                customerSinatureRelativeLayout.setVisibility(View.VISIBLE);
                customer_signature_image.setImageBitmap(bitmap);
                customerSignatureEditText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the signature screen. The sheet is rebuilt whatever the result code,
        // so a signature file that is now present gets loaded, and a missing one leaves the field
        // showing.
        if(requestCode == 2) {
            openBottomSheet();
        }
    }


    /**
     * Builds a fresh bottom dialog on each call and points the signature fields at its views. The
     * listeners and loadSignatureImage therefore act on the dialog that is now showing.
     */
    public void openBottomSheet(){
        View view = getLayoutInflater().inflate(R.layout.workorder_bottomsheet, null);
         mBottomSheetDialog = new Dialog(this);
        EditText customerSignature = view.findViewById(R.id.customerSignatoryEditText);
        EditText employeeSignature = view.findViewById(R.id.employeeSignatoryEditText);
        TextView workOrderTextView = view.findViewById(R.id.workOrderTextView);
        TextView customerName = view.findViewById(R.id.customerName);
        EditText workOrderNotes = view.findViewById(R.id.workOrderNotes);
        // The customer line is filled only when a work order reference exists, even though it
        // shows the customer reference.
        if(parenttask.getWorkOrderReference() != null){
            workOrderTextView.setText(parenttask.getWorkOrderReference());
            customerName.setText(getString(R.string.customer_name) + " - " + parenttask.getCustomerReference());
        }

        employeeSignatureEditText = view.findViewById(R.id.employeeSignatureEditText);
        customerSignatureEditText = view.findViewById(R.id.customerSignatureEditText);
        LinearLayout  workorder_sendLinear = view.findViewById(R.id.workorder_sendLinear);

        customerSinatureRelativeLayout = view.findViewById(R.id.customerSinatureRelativeLayout);
        employeeSinatureRelativeLayout = view.findViewById(R.id.employeeSinatureRelativeLayout);
        customer_signature_image = view.findViewById(R.id.customer_signature_image);
        ImageView customer_signature_cancel = view.findViewById(R.id.customer_signature_cancel);
        ImageView employee_signature_cancel = view.findViewById(R.id.employee_signature_cancel);

        employee_signature_image = view.findViewById(R.id.employee_signature_image);

        customerSignature.setBackgroundResource(android.R.drawable.editbox_background);
        employeeSignature.setBackgroundResource(android.R.drawable.editbox_background);
        employeeSignatureEditText.setBackgroundResource(android.R.drawable.editbox_background);
        customerSignatureEditText.setBackgroundResource(android.R.drawable.editbox_background);
        workOrderNotes.setBackgroundResource(android.R.drawable.editbox_background);

        TextView bottomsheetDateTime = view.findViewById(R.id.bottomsheetDateTime);

        if(selectedStartDate != null && selectedEndDate != null){
            bottomsheetDateTime.setText(getAndroidDateString(selectedStartDate.getTime()) + " - " + getAndroidDateString(selectedEndDate.getTime()));
        }

        Button workorder_sendbutton = view.findViewById(R.id.workorder_sendbutton);

        // Each party with a stored file starts in image mode; any party without one keeps its
        // tappable field visible.
        if(signatureFileExists("emp")){
            loadSignatureImage("emp");
        }
        if(signatureFileExists("cus")){
            loadSignatureImage("cus");
        }

        // Cancelling a signature deletes its file and switches back to the field, so reopening the
        // sheet later will not show that signature again.
        employee_signature_cancel.setOnClickListener(new View.OnClickListener() {

                                                         @Override

                                                         public void onClick(View v) {
                                                             deleteSignatureImage("emp");
                                                             employeeSignatureEditText.setVisibility(View.VISIBLE);
                                                             employeeSinatureRelativeLayout.setVisibility(View.GONE);
                                                         }
                                                     }
        );
        customer_signature_cancel.setOnClickListener(new View.OnClickListener() {

                                                   @Override

                                                   public void onClick(View v) {
                                                       deleteSignatureImage("cus");
                                                       customerSignatureEditText.setVisibility(View.VISIBLE);
                                                       customerSinatureRelativeLayout.setVisibility(View.GONE);
                                                   }
                                               }
        );
        employeeSignatureEditText.setOnClickListener(new View.OnClickListener() {

                                                       @Override

                                                       public void onClick(View v) {
                                                           Intent workorderSignatureIntent = new Intent(TaskWorkOrderActivity.this, WorkOrderSignatureActivity.class);
                                                           workorderSignatureIntent.putExtra("signature","emp");
                                                           workorderSignatureIntent.putExtra("workorder",parenttask.getWorkOrderReference());
                                                           // The sheet is dismissed before leaving. On return,
                                                           // onActivityResult builds a new sheet instead of
                                                           // reusing this dialog.
                                                           if(mBottomSheetDialog!=null && mBottomSheetDialog.isShowing())
                                                            mBottomSheetDialog.dismiss();

                                                           startActivityForResult(workorderSignatureIntent, 2);

                                                       }
                                                   }
        );
        customerSignatureEditText.setOnClickListener(new View.OnClickListener() {

                                                       @Override

                                                       public void onClick(View v) {
                                                           Intent workorderSignatureIntent = new Intent(TaskWorkOrderActivity.this, WorkOrderSignatureActivity.class);
                                                           workorderSignatureIntent.putExtra("signature","cus");
                                                           workorderSignatureIntent.putExtra("workorder",parenttask.getWorkOrderReference());
                                                           if(mBottomSheetDialog!=null && mBottomSheetDialog.isShowing())
                                                               mBottomSheetDialog.dismiss();

                                                           startActivityForResult(workorderSignatureIntent, 2);

                                                       }
                                                   }
        );
        // Removing the title must come before setContentView. The window is then stretched to full
        // width and pinned to the bottom so it acts as a bottom sheet.
        mBottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,  WindowManager.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();
    }

	/**
	 * INVISIBLE rather than GONE keeps the progress view's space in the layout while it is hidden.
	 * Nothing happens if the view was not found.
	 */
	public void showProgress(final boolean show) {
		if (mProgressFormView != null) {
			if (show) {
				mProgressFormView.setVisibility(View.VISIBLE);
			} else {
				mProgressFormView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Registration is paired with onStop, so a result broadcast that arrives while the activity is
	 * stopped is not delivered here. RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from
	 * this app.
	 */
	protected void onStart() {
		super.onStart();
        registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
    }

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Handles the work-order lookup result. A non-empty list fills the recycler and shows the
	 * floating button; anything else raises an alert.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.printLog(this,"RESULT_ACTION_EXTRA,"+ intent.getExtras().get("RESULT_ACTION_EXTRA"));
			Log.printLog(this,"EXCEPTION_RESULT_EXTRA,"+ intent.getExtras().get("EXCEPTION_RESULT_EXTRA"));
			Log.printLog(this,"METHOD_EXTRA," + intent.getExtras().get("METHOD_EXTRA"));

			// 17 = result of the task-for-work-order request
			if (intent.getExtras().getInt("METHOD_EXTRA") == DelegateTaskAPI.BackgroundMethods.GET_TASK_FOR_WORKORDER) {
                // Replaces the list from any earlier broadcast; the alert's OK handler reads this
                // field later.
                existingSiteHistoryList =  (List<Task>) intent.getExtras().get("WORKORDER_REFERENCE_RESULT");
                if(existingSiteHistoryList != null && existingSiteHistoryList.size() > 0) {
					arrayAdapter = new WorkOrderTaskHoursDetailsAdapter(generateTaskHoursAndTasks(existingSiteHistoryList));
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TaskWorkOrderActivity.this);
                    taskListViewRecycler.setLayoutManager(linearLayoutManager);
                    taskListViewRecycler.setAdapter(arrayAdapter);
                    String workOrderString = getString(R.string.workorder_timesheet_approval);
                    // The count in the title is the number of tasks received. It includes tasks
                    // that generateTaskHoursAndTasks drops because they have no hours.
                    setTitle(workOrderString + " (" +existingSiteHistoryList.size()+")");
                    workorder_floatingButtonRelativeLayout.setVisibility(View.VISIBLE);
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.WelvavexDialog));
                    builder.setMessage(getText(R.string.work_order_not_available).toString())
                            .setTitle(getString(R.string.alert));
                    builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK closes the screen only when an empty list arrived. A null result
                            // just dismisses the alert and leaves the activity open.
                            if(existingSiteHistoryList != null && existingSiteHistoryList.size() == 0){
                                finish();
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                showProgress(false);
            }
        }
	};

	public void onResume() {
		super.onResume();
	}

	/**
	 * The home item is the back arrow enabled in onCreate, and it behaves like the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}


    /**
     * Builds one expandable group per task, titled with its task id, whose children are per-date
     * WorkOrderTaskHour entries. A task that ends up with no hours produces no group, so the
     * result can be shorter than the input, or empty.
     */
    private List<? extends ExpandableGroup> generateTaskHoursAndTasks(List<Task> existingSiteHistoryList) {

	    List<Task> taskList = new ArrayList<>();
        List<ExpandableGroup> genres = new ArrayList<ExpandableGroup>();
        for(Task task : existingSiteHistoryList) {

            // key = date
            // value = time and typename and qty to be display
            Map<String,List<String>> dateTaskHoursMap = new LinkedHashMap<>();

            List<TaskHours> taskHours = new ArrayList<>();
            List<Task> taskForWorkOrder = new ArrayList<>();
            // The array is copied into an ArrayList because Arrays.asList alone is fixed-size, and
            // the loop below adds to this list.
            if( task.getTaskHours() != null && task.getTaskHours().length>0) {
                // if any taskhour is selected , replace task hours with it
                taskHours = new ArrayList<>(Arrays.asList(task.getTaskHours()));
            }
            List<HistoricalSiteInfo> listHistory = Arrays.asList(task.getHistoricalSiteInfo());
            for( HistoricalSiteInfo item : listHistory){
                TaskTimeType[] taskTimeTypes = item.getTaskTimeTypes();
                 for(TaskTimeType ttt : taskTimeTypes){
                     // Only time types of kind HRS, compared case-insensitively, become hours;
                     // other kinds are skipped.
                     if(ttt.getTimeType().equalsIgnoreCase("HRS")) {
                         TaskHours tempTaskHours = new TaskHours();
                         // getUtc is treated as epoch seconds and the duration as minutes, and
                         // both ends are stored as epoch minutes. Example: a start of
                         // 1,700,000,000 s with a duration of 90 gives an end of 1,700,005,400 s,
                         // stored as 28,333,333 and 28,333,423 minutes.
                         long startTime = ttt.getStartDateTime().getUtc();
                         Date startDate = new Date(startTime * 1000L);
                         long endTime = startTime + (ttt.getDuration())*60;
                         Date endDate = new Date(endTime * 1000L);
                         tempTaskHours.setStartTime(startDate.getTime() / (60*1000));
                         tempTaskHours.setEndDTime(endDate.getTime() / (60*1000));
                         tempTaskHours.setTypeName(ttt.getTypeName());

                         taskHours.add(tempTaskHours);
                     }
                 }
            }
            // sort Taskhours according to start date in asc order
            System.out.println("before sorting Taskhours>>>>>>>>>>>>>>>>>> " + taskHours);
            // Sorting must happen before grouping. The LinkedHashMap keeps first-insertion order,
            // so the date groups follow the order of the sorted hours.
            if( taskHours != null && taskHours.size()>0){
                Collections.sort(taskHours,new TaskHoursStartDateComparator());
            }
            System.out.println("after sorting Taskhours>>>>>>>>>>>>>>>>>> " + taskHours);

            // group the formatted time ranges by date
            for(TaskHours hours : taskHours){

                // Hours whose start formats to the same date string share one list under that key.
                String date = getAndroidDateStringFromEpochMinutes(hours.getStartTime());
                List<String> timeDurationString = dateTaskHoursMap.get(date);
                if(timeDurationString == null){
                    timeDurationString = new ArrayList<>();
                    dateTaskHoursMap.put(date,timeDurationString);
                }
                // Example: a start of 600 and an end of 725 minutes give 125, printed as 02 and 05
                // with the h and m strings. Values of ten or more are not padded.
                long remainingTime = hours.getEndDTime() - hours.getStartTime();
                int minutes = (int) (remainingTime % 60);
                int hr = (int) (remainingTime / 60);
                String tempTimeString = (hr >9 ? hr : "0"+hr) + TechAppContextProvider.getContext().getString(R.string.h)+":" +
                                        (minutes > 9 ? minutes : "0"+minutes) + TechAppContextProvider.getContext().getString(R.string.m);
                // Each entry holds the start and end time range, then the type name and duration,
                // and ends with two newlines.
                timeDurationString.add(getAndroidTimeStringFromEpochMinutes(hours.getStartTime())+" - "+getAndroidTimeStringFromEpochMinutes(hours.getEndDTime())+"\n"+hours.getTypeName()+"  "+tempTimeString+"\n\n");
            }

            // create one group per date
            List<WorkOrderTaskHour> siCEGroups = new ArrayList<WorkOrderTaskHour>();
            if(dateTaskHoursMap.size()>0){
                Set<Map.Entry<String,List<String>>> entrySet = dateTaskHoursMap.entrySet();
                for(Map.Entry<String,List<String>> entry : entrySet){
                    WorkOrderTaskHour siCEGroup = new WorkOrderTaskHour();
                    siCEGroup.setDate(entry.getKey());
                    siCEGroup.setTaskHourTimeDurationStrings(entry.getValue());
                    siCEGroups.add(siCEGroup);
                }
                // A task reaches the adapter only when at least one date group exists. Its merged
                // and sorted hour list is attached alongside the groups.
                if( siCEGroups.size()>0){
                    taskForWorkOrder.add(task);
                    WorkOrderTaskHoursDetails siteTaskRepairActivity = new WorkOrderTaskHoursDetails(String.valueOf(task.getTaskId()),siCEGroups);
                    siteTaskRepairActivity.setTask(task);
                    siteTaskRepairActivity.setTaskHoursList(taskHours);
                    genres.add(siteTaskRepairActivity);
                }
            }
        }
        return genres;

    }

    /**
     * Multiplies by 60000 to get epoch milliseconds and formats only the date part, in the
     * device's medium style.
     */
    private String getAndroidDateStringFromEpochMinutes(long epochMinutes) {

        java.text.DateFormat dateFormat = android.text.format.DateFormat
                .getMediumDateFormat(TechAppContextProvider.getContext());
        android.text.format.DateFormat
                .getTimeFormat(TechAppContextProvider.getContext());

        long epochMillis = epochMinutes * 60000L;
        return dateFormat.format(new Date(epochMillis));
     }

     /**
      * Uses the same conversion as the date helper but formats only the time of day. It uses the
      * device's time format, which follows its 12- or 24-hour setting.
      */
     private String getAndroidTimeStringFromEpochMinutes(long epochMinutes) {

         android.text.format.DateFormat
         .getMediumDateFormat(TechAppContextProvider.getContext());
         java.text.DateFormat timeFormat = android.text.format.DateFormat
         .getTimeFormat(TechAppContextProvider.getContext());

         long epochMillis = epochMinutes * 60000L;
         return timeFormat.format(new Date(epochMillis));
     }

	@Override
	protected void onPause() {
		super.onPause();
		// Each time the screen leaves the foreground, GPS tracking is scheduled to stop.
		GPSTracker.getInstance().scheduleStopGPSTracking();
	}


}
