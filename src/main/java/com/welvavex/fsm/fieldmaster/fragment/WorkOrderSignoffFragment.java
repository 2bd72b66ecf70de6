/*
 * Runs the sign-off screen for a work order inside WorkOrderMainActivity: it shows the covered
 * date range, lets the user capture an approver ("cus") and an employee ("emp") signature plus
 * names and notes, and submits them with the unapproved task hours as a WOTimesheetApproval.
 * onCreate reads the arguments that fix the work order name and decide whether an existing
 * approval ("woa") is shown read-only. onCreateView must run before passDataToFragment or
 * onDataUpdate, because both touch the views it binds. Signatures live as ".jpg" files in a
 * private app directory, and each helper that checks, loads, deletes or reports them rebuilds the
 * same name from the stored RESOURCE_ID, the work order name without whitespace and the signature
 * kind. Submission goes through DelegateTaskAPI with RETURN_ACTION, and the outcome returns as a
 * broadcast to mBroadcastReceiver, which is registered in onCreateView and unregistered in
 * onDestroyView.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.activity.WorkOrderMainActivity;
import com.welvavex.fsm.fieldmaster.activity.WorkOrderSignatureActivity;
import com.welvavex.fsm.fieldmaster.adapter.WorkOrderTaskHoursDetails;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ActivityCommunicator;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.WOTimesheetApproval;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements DataUpdateListener so that the hosting activity, after onAttach registers this
 * fragment, can call onDataUpdate when its dates or data change.
 */
public class WorkOrderSignoffFragment extends Fragment implements WorkOrderMainActivity.DataUpdateListener {

    EditText employeeSignatureEditText, employeeNameEditText, customerNameEditText, customerSignatureEditText, workOrderNotes;
    LinearLayout customerSignatureLinearLayout, employeeSignatureLinearLayout,
            workorder_sendLinear, signoffLinearLayout;
    public static Date selectedStartDate, selectedEndDate;
    TextView bottomsheetDateTime, workorderEmployeeLabel, workorderEmployeeSignatureLabel, workorder_customerNameLabel, workorder_customerSignatureLabel;
    View mProgressFormView;
    Button workorder_sendbutton;
    ProgressDialog ringProgressDialog;
    /**
     * Filled from the "task" argument in onCreate; when it is null, workOrderName comes from the
     * "workordertext" argument instead.
     */
    Task parenttask = null;
    List<Task> existingSiteHistoryList = new ArrayList<>();
    List<WOTimesheetApproval> workOrderApprovalList = new ArrayList<>();
    /**
     * Replaced wholesale by passDataToFragment; a non-empty list is what makes the send button
     * appear, and its entries become the task list and hours map that are submitted.
     */
    public List<WorkOrderTaskHoursDetails> unApprovedWorkOrderTaskHoursDetailsList = new ArrayList<>();
    String workOrderName;
    /**
     * Built once at field initialisation from the app context, so dates and times follow the
     * device locale; setStartAndEndDate uses them to show an existing approval's range with times.
     */
    java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
    java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());

    ImageView customer_signature_image = null, customer_signature_cancel, employee_signature_cancel, employee_signature_image = null;
    private ActivityCommunicator activityCommunicator;

    RelativeLayout customerSinatureRelativeLayout = null;
    RelativeLayout employeeSinatureRelativeLayout = null;
    /**
     * Read only for RESOURCE_ID, which prefixes every signature file name; when the key is absent
     * getLong returns -1, so names then start with "-1_".
     */
    SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
            PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
    /**
     * Stores the given list references as they are and refreshes the button state; because
     * displayWorkOrderButton uses the bound views directly, callers must wait until onCreateView
     * has run.
     */
    public void passDataToFragment(List<Task> task, List<WOTimesheetApproval> workOrderApprovalList,List<WorkOrderTaskHoursDetails> unApprovedWorkOrderTaskHoursDetailsList) {
        this.existingSiteHistoryList = task;
        this.workOrderApprovalList = workOrderApprovalList;
        this.unApprovedWorkOrderTaskHoursDetailsList = unApprovedWorkOrderTaskHoursDetailsList;
        displayWorkOrderButton();
    }

    /**
     * Passed both to DelegateTaskAPI.getInstance and to mFilter, so the background result for a
     * submission is broadcast on the same action that this fragment listens for.
     */
    private static final String RETURN_ACTION = "com.welvavex.workordersave.ActionResult";
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    /**
     * Passed to getDir with MODE_PRIVATE, so signature files sit in a directory private to the
     * app; the same name is used by every signature helper.
     */
    private static final String INTERNAL_STORAGE_DIRECTORY = "Technician";

    /**
     * Taken from the "woa" argument in onCreate; when it is non-null the screen shows that
     * approval read-only. The send handler declares its own local of the same name, so submitting
     * never sets this field.
     */
    WOTimesheetApproval woTimesheetApproval = null;

    LinearLayout approverSignatureLayout = null;
    LinearLayout approverSignatureInnerLinearLayout = null;
    LinearLayout employeeSignatureLayout = null;
    LinearLayout employeeSignatureInnerLinearLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workorder_bottomsheet, container, false);
        customerNameEditText = (EditText) v.findViewById(R.id.customerSignatoryEditText);
        employeeNameEditText = (EditText) v.findViewById(R.id.employeeSignatoryEditText);
        TextView workOrderTextView = (TextView) v.findViewById(R.id.workOrderTextView);
        TextView customerNameTextView = (TextView) v.findViewById(R.id.customerName);
        workorderEmployeeLabel = (TextView) v.findViewById(R.id.workorderEmployeeLabel);
        workorderEmployeeSignatureLabel = (TextView) v.findViewById(R.id.workorderEmployeeSignatureLabel);
        workorder_customerNameLabel = (TextView) v.findViewById(R.id.workorder_customerNameLabel);
        workorder_customerSignatureLabel = (TextView) v.findViewById(R.id.workorder_customerSignatureLabel);
        workOrderNotes = (EditText) v.findViewById(R.id.workOrderNotes);
        mProgressFormView = v.findViewById(R.id.taskhistorystatus);
        customerSignatureLinearLayout = (LinearLayout) v.findViewById(R.id.customerSignatureLinearLayout);
        employeeSignatureLinearLayout = (LinearLayout) v.findViewById(R.id.employeeSignatureLinearLayout);
        // Appends a red asterisk through HTML to the two labels whose inputs validateWorkOrder
        // requires: the customer name and the customer signature.
        String text = workorder_customerNameLabel.getText() + " <font color='red'>*</font>";
        workorder_customerNameLabel.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        String text2 = workorder_customerSignatureLabel.getText() + " <font color='red'>*</font>";
        workorder_customerSignatureLabel.setText(Html.fromHtml(text2), TextView.BufferType.SPANNABLE);

        // The header prefers the parent task's work order and customer references; without a task
        // (or a reference), only the work order name from the arguments is shown and the customer
        // name keeps its layout text.
        if (parenttask != null && parenttask.getWorkOrderReference() != null) {
            workOrderTextView.setText(parenttask.getWorkOrderReference());
            customerNameTextView.setText(parenttask.getCustomerReference());

        } else {
            workOrderTextView.setText(workOrderName);
        }


        employeeSignatureEditText = (EditText) v.findViewById(R.id.employeeSignatureEditText);
        customerSignatureEditText = (EditText) v.findViewById(R.id.customerSignatureEditText);
        workorder_sendLinear = (LinearLayout) v.findViewById(R.id.workorder_layout);
        signoffLinearLayout = (LinearLayout) v.findViewById(R.id.signoffLinearLayout);
        customerSinatureRelativeLayout = (RelativeLayout) v.findViewById(R.id.customerSinatureRelativeLayout);
        employeeSinatureRelativeLayout = (RelativeLayout) v.findViewById(R.id.employeeSinatureRelativeLayout);
        customer_signature_image = (ImageView) v.findViewById(R.id.customer_signature_image);
        customer_signature_cancel = (ImageView) v.findViewById(R.id.customer_signature_cancel);
        employee_signature_cancel = (ImageView) v.findViewById(R.id.employee_signature_cancel);
        employee_signature_image = (ImageView) v.findViewById(R.id.employee_signature_image);


        approverSignatureLayout = (LinearLayout) v.findViewById(R.id.approverSignatureLayout);
        approverSignatureInnerLinearLayout = (LinearLayout) v.findViewById(R.id.approverSignatureInnerLinearLayout);
        employeeSignatureLayout = (LinearLayout) v.findViewById(R.id.employeeSignatureLayout);
        employeeSignatureInnerLinearLayout = (LinearLayout) v.findViewById(R.id.employeeSignatureInnerLinearLayout);


        customerNameEditText.setBackgroundResource(android.R.drawable.editbox_background);
        employeeNameEditText.setBackgroundResource(android.R.drawable.editbox_background);
        employeeSignatureEditText.setBackgroundResource(android.R.drawable.editbox_background);
        customerSignatureEditText.setBackgroundResource(android.R.drawable.editbox_background);
        workOrderNotes.setBackgroundResource(android.R.drawable.editbox_background);
        bottomsheetDateTime = (TextView) v.findViewById(R.id.bottomsheetDateTime);
        // Must follow the binding of bottomsheetDateTime just above, because setStartAndEndDate
        // writes into it.
        setStartAndEndDate();
        SharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), (PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext())));
        Gson gson = new GsonBuilder().create();
        // Requires an Employee entry stored as JSON under "Employee"; Gson returns null for a null
        // string, and the next lines need a real object whose display name is upper-cased into the
        // employee name field.
        String employeeJson = preferences.getString("Employee", null);
        Employee employee = gson.fromJson(employeeJson, Employee.class);
        employeeNameEditText.setText(employee.getDisplayName().toUpperCase());
        workorder_sendbutton = (Button) v.findViewById(R.id.workorder_sendbutton);

        // Flow on tap: check connectivity, validate, build the approval, ask for confirmation,
        // then submit in the background; the answer arrives later in mBroadcastReceiver, not here.
        workorder_sendbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (workOrderApprovalList != null && workOrderApprovalList.size() > 0 ) {
                    for (WOTimesheetApproval wtApproval : workOrderApprovalList) {
                        long startDateLatest = wtApproval.getApprovalStartInSecsSinceEpoch();
                        long endDateLatest = wtApproval.getApprovalFinishInSecsSinceEpoch();
                    }
                }

                if (ServiceHelper.isInternetConnectionAvailable()) {
                    String errorMessage = validateWorkOrder();
                    if (errorMessage == null) {

                        final WOTimesheetApproval woTimesheetApproval = new WOTimesheetApproval();
                        // Start and finish come from WorkOrderMainActivity's static dates, which
                        // must be set, and are truncated from milliseconds to seconds, e.g.
                        // 1,700,000,000,123 ms becomes 1,700,000,000 s.
                        woTimesheetApproval.setApprovalStartInSecsSinceEpoch(TimeUnit.MILLISECONDS.toSeconds(WorkOrderMainActivity.startDate.getTime()));

                        woTimesheetApproval.setApprovalFinishInSecsSinceEpoch(TimeUnit.MILLISECONDS.toSeconds(WorkOrderMainActivity.endDate.getTime()));
                        // Empty text fields are sent as null rather than as an empty string; the
                        // employee field is usually pre-filled with the display name from
                        // onCreateView.
                        woTimesheetApproval.setApprovarName(customerNameEditText.getText().length() > 0 ? customerNameEditText.getText().toString() : null);
                        woTimesheetApproval.setRequesterName(employeeNameEditText.getText().length() > 0 ? employeeNameEditText.getText().toString() : null);
                        // Only the file name is sent, not a path; e.g. RESOURCE_ID 42 and work
                        // order "WO 17 A" give "42_WO17A_cus.jpg" here and "42_WO17A_emp.jpg"
                        // below.
                        woTimesheetApproval.setApprovarSignatureLocation(signatureFileNames("cus"));
                        woTimesheetApproval.setRequesterSignatuteLocatioon(signatureFileNames("emp"));
                        woTimesheetApproval.setNote(workOrderNotes.getText().length() > 0 ? workOrderNotes.getText().toString() : null);



                        List<Task> taskListArray = new ArrayList<Task>();
                        taskListArray.clear();
                        // Maps each task ID to its hours; if two entries share a task ID, the
                        // later entry's hours replace the earlier ones in the map while the task
                        // list keeps both tasks.
                        Map<Long, List<TaskHours>> map = new HashMap<Long,List<TaskHours>>();
                        for (WorkOrderTaskHoursDetails currentWorkorderTask : unApprovedWorkOrderTaskHoursDetailsList) {

                            taskListArray.add(currentWorkorderTask.getTask());
                            Long currentTaskId = currentWorkorderTask.getTask().getTaskId();
                            List<TaskHours> currentTaskHoursList = currentWorkorderTask.getTaskHoursList();
                            map.put(currentTaskId, currentTaskHoursList);


                        }
                        // Uses the first unapproved entry's reference, so the list must be
                        // non-empty; displayWorkOrderButton only shows the button when it is.
                        // Falls back to workOrderName when that reference is null.
                        String workeferenceLoc = unApprovedWorkOrderTaskHoursDetailsList.get(0).getTask().getWorkOrderReference();
                        woTimesheetApproval.setWoReference(workeferenceLoc != null ? workeferenceLoc : workOrderName);
                        woTimesheetApproval.setTaskList(taskListArray);
                        woTimesheetApproval.setTaskHoursMap(map);
                        // Only the positive button submits; cancelling leaves the built approval
                        // unused and the screen unchanged.
                        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.WelvavexDialog));
                        alert.setMessage(getResources().getText(R.string.workapproval_taskhours_confirmation)).setTitle(getResources().getText(R.string.alert)).
                                setPositiveButton(getResources().getText(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The button is disabled before the request goes out so a
                                        // second tap cannot send the same approval twice; the
                                        // receiver re-enables it only on failure.
                                        workorder_sendbutton.setEnabled(false);
                                        DelegateTaskAPI.getInstance(RETURN_ACTION).sendTaskForWorkOrder(woTimesheetApproval);
                                        showProgress(true);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        return;
                                    }
                                }).show();
                    } else {
                        ExceptionUtil.showErrorAlert(getActivity(), errorMessage);
                    }
                } else {
                    ExceptionUtil.showErrorAlert(getActivity(), getString(R.string.NO_NETWORK_CONNECTION));
                }

            }
        });
        // Shows any signature files already on disk and wires the signature tap and cancel
        // listeners.
        refreshSignatureLAyouts();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver. Each
        // onCreateView registers once and onDestroyView unregisters once, so the pair must stay
        // balanced if either moves.
        getActivity().registerReceiver(mBroadcastReceiver, mFilter,Context.RECEIVER_NOT_EXPORTED);
        return v;
    }

    @Override
    public void onPause() {
        // Dismisses the image dialog so it is not left showing while the fragment is paused.
        if(imageDialog != null && imageDialog.isShowing()){
            imageDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Sets hour and minute to zero but keeps seconds and milliseconds, e.g. 14:37:25 becomes
     * 00:00:25 on the same day.
     */
    private Date fillStartDateWith0Hour(Date startDate)
    {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);

        startDate = startCal.getTime();
        return startDate;
    }

    /**
     * Sets hour 23 and minute 59 but keeps seconds and milliseconds, e.g. 09:05:10 becomes
     * 23:59:10 on the same day.
     */
    private Date fillEndDateWith24Hour(Date endDate)
    {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(endDate);
        startCal.set(Calendar.HOUR_OF_DAY, 23);
        startCal.set(Calendar.MINUTE, 59);

        endDate = startCal.getTime();
        return endDate;
    }

    /**
     * Returns the first failing rule's message or null: the customer name (trimmed) must be
     * non-empty, then a "cus" signature file must exist; the employee name is checked only when an
     * "emp" signature file exists.
     */
    private String validateWorkOrder(){
        if(customerNameEditText.getText().toString().trim().length() <= 0){
            return getString(R.string.approvar_name_required);
        }else if(signatureFileExists("cus") == false){
            return getString(R.string.approvar_signature_required);
        }else  if(signatureFileExists("emp") == true ){
            if(employeeNameEditText.getText().length() <= 0) {
                return getString(R.string.employee_name_required);
            }
        }
        return null;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the progress view keeps its space and the layout does
     * not shift when it toggles.
     */
    public void showProgress(boolean isShow) {
        if(mProgressFormView != null) {
            if (isShow) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Dispatches on the METHOD_EXTRA integer that the background call puts in each result
     * broadcast.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The logging calls assume the intent carries extras.
            Log.printLog(this,"RESULT_ACTION_EXTRA,"+intent.getExtras().get("RESULT_ACTION_EXTRA"));
            Log.printLog(this,"EXCEPTION_RESULT_EXTRA,"+intent.getExtras().get("EXCEPTION_RESULT_EXTRA"));
            Log.printLog(this,"METHOD_EXTRA,"+intent.getExtras().get("METHOD_EXTRA"));

            // getInt yields 0 when METHOD_EXTRA is missing, which matches neither case, so such a
            // broadcast is ignored.
            int method_extra = intent.getExtras().getInt("METHOD_EXTRA");
            switch (method_extra) {
                // signature file download finished
                case 21: {
                    // Dismisses the ring dialog if one is held and, when a path came back, shows
                    // that file in the image dialog.
                    final String file = (String) intent.getExtras().get("DOWNLOAD_FILE_PARAM_WO_SIGNATURE_RESULT");
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    if (file != null) {
                        showImage(new File(file), "Title");
                    }
                    break;
                }

                // work order approval sent
                case DelegateTaskAPI.BackgroundMethods.SEND_TASK_FOR_WORKORDER: {
                    // The Boolean result is unboxed, so the broadcast must carry
                    // WORKORDER_SEND_APPROVAL_RESULT.
                    boolean isSent = (Boolean) intent.getExtras().get("WORKORDER_SEND_APPROVAL_RESULT");
                    // On success the button is hidden at once and a non-cancelable dialog forces
                    // the user through OK, which is the only path that clears local state and
                    // closes the activity.
                    if (isSent) {
                        workorder_sendbutton.setVisibility(View.GONE);
                        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.WelvavexDialog));

                        alert.setMessage(getString(R.string.workorder_approval_success)).setTitle(getString(R.string.alert)).setCancelable(false).
                                setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        workorder_sendbutton.setVisibility(View.GONE);
                                        // Deleting both signature files means a later sign-off for
                                        // the same user and work order starts without old
                                        // signatures.
                                        deleteSignatureFiles("cus");
                                        deleteSignatureFiles("emp");
                                        // Flags MyTasksActivity and resets the stale-call timers
                                        // through TaskStaleHelper before finishing the activity.
                                        MyTasksActivity.afterClose = true;
                                        TaskStaleHelper.resetAllServerCallTime();
                                        getActivity().finish();

                                    }
                                });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    } else {
                        // Re-enables the button that the confirm handler disabled, so the user can
                        // retry after the error alert.
                        workorder_sendbutton.setEnabled(true);
                        ExceptionUtil.showErrorAlert(getActivity(), getString(R.string.workorder_submission_failed));
                    }
                    // Runs for both outcomes, hiding the progress view that the confirm handler
                    // showed.
                    showProgress(false);
                    break;
                }
            }
        }
    };
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(this.mBroadcastReceiver);
    }

    /**
     * First shows a date-only range from WorkOrderMainActivity's static dates; when an existing
     * approval is held, it overwrites that with dates and times from the stored seconds times
     * 1000, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
     */
    private void setStartAndEndDate(){

        if(WorkOrderMainActivity.startDate != null && WorkOrderMainActivity.endDate != null){
            bottomsheetDateTime.setText(getAndroidDateString(WorkOrderMainActivity.startDate.getTime()) + " - " + getAndroidDateString(WorkOrderMainActivity.endDate.getTime()));
        }

        if(woTimesheetApproval != null){
            bottomsheetDateTime.setText(dateFormat.format(new Date(woTimesheetApproval.getApprovalStartInSecsSinceEpoch() * 1000L)) + " "+
                    timeFormat.format(new Date(woTimesheetApproval.getApprovalStartInSecsSinceEpoch() * 1000L)) +" - " +
                    dateFormat.format(new Date(woTimesheetApproval.getApprovalFinishInSecsSinceEpoch() * 1000L)) + " "+
                    timeFormat.format(new Date(woTimesheetApproval.getApprovalFinishInSecsSinceEpoch() * 1000L)));

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode,data);
        // Both signature launchers use request code 2; the result code is not checked, so the
        // layouts are re-read from disk even when the signature screen was cancelled.
        if(requestCode == 2) {
           refreshSignatureLAyouts();
        }
    }
    @Override
    public void onDataUpdate() {
        setStartAndEndDate();
        displayWorkOrderButton();
    }
    @Override
    public void onAttach(Activity activity) {
        // Register the listener in the activity
        super.onAttach(activity);
        ((WorkOrderMainActivity) activity).registerDataUpdateListener(this);
        activityCommunicator = (ActivityCommunicator) activity;
    }

    @Override
    public void onDestroy() {
        // Unregister the listener in the activity
        super.onDestroy();
        ((WorkOrderMainActivity) getActivity()).unregisterDataUpdateListener(this);
    }
    /**
     * Each call replaces the four click listeners. A cancel deletes that signature's file and
     * swaps the image back to its input field; tapping a field opens WorkOrderSignatureActivity
     * with "signature" set to the kind and "workorder" set to the name used in file names.
     */
    public void refreshSignatureLAyouts(){

        if(signatureFileExists("emp")) {
            loadSignatureImage("emp");
        }
        if(signatureFileExists("cus")) {
            loadSignatureImage("cus");
        }
        employee_signature_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSignatureImage("emp");
                employeeSignatureEditText.setVisibility(View.VISIBLE);
                employeeSinatureRelativeLayout.setVisibility(View.GONE);
            }
        });
        customer_signature_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSignatureImage("cus");
                customerSignatureEditText.setVisibility(View.VISIBLE);
                customerSinatureRelativeLayout.setVisibility(View.GONE);
            }
        });
        employeeSignatureEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WorkOrderSignatureActivity.class);
                intent.putExtra("signature","emp");
                intent.putExtra("workorder",workOrderName);
                startActivityForResult(intent,2);
            }
        });
        customerSignatureEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WorkOrderSignatureActivity.class);
                intent.putExtra("signature","cus");
                intent.putExtra("workorder",workOrderName);
                startActivityForResult(intent,2);
            }
        });

    }

    /**
     * Toggles direct children and their children only; views nested deeper than two levels are
     * left as they are.
     */
    private void disableOREnableLinear(LinearLayout layout, boolean value){
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(value);
            if (child instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) child;
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    viewGroup.getChildAt(j).setEnabled(value);
                }
            }
        }
    }

    /**
     * Chooses one of three states: pending unapproved hours with no existing approval give an
     * editable sign-off with the send button; an existing approval gives a read-only view with
     * signature inputs hidden; otherwise the whole sign-off section and button are hidden.
     */
    public void displayWorkOrderButton(){
        if(unApprovedWorkOrderTaskHoursDetailsList != null && unApprovedWorkOrderTaskHoursDetailsList.size() > 0 && woTimesheetApproval ==null ){
            workorder_sendbutton.setVisibility(View.VISIBLE);
            signoffLinearLayout.setVisibility(View.VISIBLE);
            employeeSignatureEditText.setEnabled(true);
            employeeSignatureEditText.setFocusable(true);
            customerSignatureEditText.setEnabled(true);
            customerSignatureEditText.setFocusable(true);
            customer_signature_image.setEnabled(true);
            employee_signature_image.setEnabled(true);

        }else if(woTimesheetApproval != null){
            ContextWrapper cw = new ContextWrapper(getActivity());
            File directory = cw.getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);
            if(parenttask != null) {
                String approvarSigLoc = parenttask.getTaskId() + "_wo_app_" + woTimesheetApproval.getWoApprovalId()+".png";
                File file = new File(directory, approvarSigLoc);

                String requesterSigLoc = parenttask.getTaskId() + "_wo_cus_" + woTimesheetApproval.getWoApprovalId()+".png";
                file = new File(directory, requesterSigLoc);
            }
            employeeSignatureEditText.setVisibility(View.GONE);
            customerSignatureEditText.setVisibility(View.GONE);
            customer_signature_image.setVisibility(View.GONE);
            employee_signature_image.setVisibility(View.GONE);
            employeeSignatureLinearLayout.setVisibility(View.GONE);
            customerSignatureLinearLayout.setVisibility(View.GONE);
            customerSinatureRelativeLayout.setVisibility(View.GONE);
            employeeSinatureRelativeLayout.setVisibility(View.GONE);
            workorder_sendbutton.setVisibility(View.GONE);
            signoffLinearLayout.setVisibility(View.VISIBLE);

            // A name stored as the text "null" is treated like a missing one, so it never appears
            // in the field.
            if(woTimesheetApproval.getApprovarName() != null && !"null".equalsIgnoreCase(woTimesheetApproval.getApprovarName())){
                customerNameEditText.setText(woTimesheetApproval.getApprovarName());
            }

            if(woTimesheetApproval.getRequesterName() != null && !"null".equalsIgnoreCase(woTimesheetApproval.getRequesterName())) {
                employeeNameEditText.setText(woTimesheetApproval.getRequesterName());
            }else{
                employeeNameEditText.setText("");
            }

            if(woTimesheetApproval.getNote() != null) {
                workOrderNotes.setText(woTimesheetApproval.getNote());
            }
            // Disabling and removing focus makes the stored names and notes read-only.
            customerNameEditText.setEnabled(false);
            customerNameEditText.setFocusable(false);
            employeeNameEditText.setEnabled(false);
            employeeNameEditText.setFocusable(false);
            workOrderNotes.setFocusable(false);
            workOrderNotes.setEnabled(false);
            workOrderNotes.setEnabled(false);

        }else{
            workorder_sendbutton.setVisibility(View.GONE);
            signoffLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes the file and stretches it into a fixed 125 by 125 ARGB bitmap without keeping its
     * aspect ratio, e.g. a 500 by 250 source is scaled by 0.25 across and 0.5 down. If decoding
     * fails, the blank transparent bitmap is returned.
     */
    private Bitmap getBitmap(final File imgFile) {

        System.out.println(" imgFile -- "+imgFile.exists());
        final Uri fileUri = Uri.fromFile(imgFile);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap dstBmp = Bitmap.createBitmap(125, 125, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);
        System.out.println(" fileUri.getPath() -- "+ fileUri.getPath());

        Bitmap src = BitmapFactory.decodeFile(fileUri.getPath(), options);
        System.out.println("sourceBitmap -- "+src);
        if(src != null) {
            canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),new Rect(0, 0, 125, 125), null);
        }

        return dstBmp;
    }

    /**
     * Recurses through every level, but only leaf views are toggled; the ViewGroups themselves
     * keep their enabled state.
     */
    public void disableOrEnableAllSettings(ViewGroup layout, boolean enable) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; ++i)
        {
            if ((layout.getChildAt(i)) instanceof ViewGroup )
                disableOrEnableAllSettings((ViewGroup)layout.getChildAt(i), enable);
            else
                layout.getChildAt(i).setEnabled(enable);
        }
    }
    /**
     * Shared by showImage, its close button and onPause; null when no dialog is held.
     */
    Dialog imageDialog = null;
    /**
     * Any earlier dialog is closed and a new one is built on each call. The close button clears the field so
     * the next call builds a fresh one.
     */
    public void showImage(final File imgFile, String title) {

        System.out.println(" imgFile -- "+imgFile.exists());
        final Uri fileUri = Uri.fromFile(imgFile);

        if(imageDialog != null && imageDialog.isShowing()) {
            imageDialog.dismiss();
        }
        imageDialog = null;
        if(imageDialog == null) {
            imageDialog = new Dialog(getActivity());
            imageDialog.setTitle(title);
            // The close button below dismisses the dialog and resets the field, so onPause and the
            // next showImage call find nothing to dismiss.
            imageDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.photo_layout, null));
            ImageView image = (ImageView) imageDialog.findViewById(R.id.photo_image);
            Button closeButton = (Button) imageDialog.findViewById(R.id.photo_image_close);
            image.setImageURI(fileUri);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(imageDialog != null && imageDialog.isShowing()){
                        imageDialog.dismiss();
                    }
                    imageDialog = null;
                }
            });
            imageDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs arguments to be set, since getArguments is used without a null check. It runs
        // before onCreateView, so workOrderName and woTimesheetApproval are ready for the header
        // and the signature file names.
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        parenttask = (Task) arguments.getParcelable("task");
        if(parenttask != null) {
            workOrderName = parenttask.getWorkOrderReference();
        }else{
            workOrderName = arguments.getString("workordertext");
        }
        woTimesheetApproval = (WOTimesheetApproval) arguments.getParcelable("woa");
    }
    /**
     * Formats only the medium date in the device locale; no time of day is added to the returned
     * string.
     */
    private String getAndroidDateString(long timeInMillis) {

        Date currentDate = new Date(timeInMillis);

        java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        String dateString = dateFormat.format(currentDate);

        return dateString;
    }

    /**
     * Used by the cancel buttons; unlike deleteSignatureFiles it has no null check, so
     * workOrderName must be set.
     */
    private void deleteSignatureImage(String fileName){
        ContextWrapper cw = new ContextWrapper(getActivity());
        File directory = cw.getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);

        long userId = prefs.getLong("RESOURCE_ID", -1);

        // Removes all whitespace, e.g. "WO 17 A" becomes "WO17A"; any kind other than "emp",
        // compared without case, is treated as "cus".
        String woName = workOrderName.replaceAll("\\s+","");
        if(fileName.equalsIgnoreCase("emp")) {
            fileName = userId + "_" + woName + "_emp";
        } else {

            fileName = userId + "_" + woName + "_cus";
        }
        fileName = fileName + ".jpg";

        File file = new File(directory, fileName);

        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Returns false instead of building a name when workOrderName is null, so validation and
     * refresh get a plain answer without a name.
     */
    private boolean signatureFileExists(String fileName){
        ContextWrapper cw = new ContextWrapper(getActivity());
        File directory = cw.getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);

        long userId = prefs.getLong("RESOURCE_ID", -1);
        boolean value = false;
        if(workOrderName != null) {
            String woName = workOrderName.replaceAll("\\s+", "");
            if (fileName.equalsIgnoreCase("emp")) {
                fileName = userId + "_" + woName + "_emp";
            } else {

                fileName = userId + "_" + woName + "_cus";
            }
            fileName = fileName + ".jpg";

            File file = new File(directory, fileName);
            value = file.exists();
        }

        return value;
    }

    /**
     * Called after a successful submission; skips silently when workOrderName is null or the file
     * is already gone.
     */
    private void deleteSignatureFiles(String fileName){
        ContextWrapper cw = new ContextWrapper(getActivity());
        File directory = cw.getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);

        long userId = prefs.getLong("RESOURCE_ID", -1);

        if(workOrderName != null) {
            String woName = workOrderName.replaceAll("\\s+", "");
            if (fileName.equalsIgnoreCase("emp")) {
                fileName = userId + "_" + woName + "_emp";
            } else {

                fileName = userId + "_" + woName + "_cus";
            }
            fileName = fileName + ".jpg";

            File file = new File(directory, fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns only the file name, not a path; this is what the approval carries as each signature
     * location.
     */
    private String signatureFileNames(String fileName) {

        long userId = prefs.getLong("RESOURCE_ID", -1);

        String woName = workOrderName.replaceAll("\\s+","");
        if(fileName.equalsIgnoreCase("emp")) {
            fileName = userId + "_" + woName + "_emp";
        } else {

            fileName = userId + "_" + woName + "_cus";
        }
        fileName = fileName + ".jpg";

        return fileName;
    }

    /**
     * Decodes the file at full size and swaps the tap-to-sign field for the image container; if
     * decoding returns null the image view is simply cleared.
     */
    private void loadSignatureImage(String inputSigantureType){
        ContextWrapper cw = new ContextWrapper(getActivity());
        File directory = cw.getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);
        String fileName = "";
        long userId = prefs.getLong("RESOURCE_ID", -1);

        String woName = workOrderName.replaceAll("\\s+","");
        if(inputSigantureType.equalsIgnoreCase("emp")) {
            fileName = userId + "_" + woName + "_emp";
        } else {

            fileName = userId + "_" + woName + "_cus";
        }
        fileName = fileName + ".jpg";

        File file = new File(directory, fileName);
        if(file.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if(inputSigantureType.equalsIgnoreCase("emp")) {
                employeeSinatureRelativeLayout.setVisibility(View.VISIBLE);
                employee_signature_image.setImageBitmap(myBitmap);
                employeeSignatureEditText.setVisibility(View.GONE);
            } else {
                customerSinatureRelativeLayout.setVisibility(View.VISIBLE);
                customer_signature_image.setImageBitmap(myBitmap);
                customerSignatureEditText.setVisibility(View.GONE);
            }
        }

    }


}
