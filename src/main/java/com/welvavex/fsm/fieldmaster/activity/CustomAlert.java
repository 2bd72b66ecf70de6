/*
 * Builds a full-width dialog with no title in which the user picks a start and end date for
 * WorkOrderMainActivity. It stores its views and list adapter in fields of that activity, some of
 * them static. It also hands date picking, default filling and the final refresh back to the
 * activity's selectDate, fillDateAndTimeWithDefaultValues and dataUpdated. The activity comes from
 * the package-private constructor, or from getActivity when the framework created the fragment
 * through the empty one. The static edit text fields are assigned before
 * fillDateAndTimeWithDefaultValues runs. Show copies the selected dates into startDate and endDate
 * only when the start is not after the end.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.workorderTimesheetDateDialogdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;

public class CustomAlert extends DialogFragment {
    /**
     * Activity whose fields this dialog reads and writes; it is null after creation through the
     * empty constructor, which onCreateDialog covers.
     */
    private WorkOrderMainActivity workOrderMainActivity = null;

    /**
     * No-argument constructor for the framework to re-create the fragment; the activity is then
     * taken from getActivity in onCreateDialog.
     */
    public CustomAlert() {
    }

    CustomAlert(WorkOrderMainActivity activity) {
        workOrderMainActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to the host activity; the cast throws ClassCastException if the host is not a
        // WorkOrderMainActivity.
        if (workOrderMainActivity == null) {
            workOrderMainActivity = (WorkOrderMainActivity) getActivity();
        }
        DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
        DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        final Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.activity_workorder_date_time);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The dialog is shown before its fields are wired; findViewById already works because
        // setContentView inflated the layout.
        dialog.show();
        // Kept in static fields of WorkOrderMainActivity, so each time this dialog is built they
        // are replaced by the fields of the newest dialog.
        WorkOrderMainActivity.workorderStartDateEditText = (EditText) dialog
                .findViewById(R.id.workorderStartDateEditText);
        WorkOrderMainActivity.workorderEndDateEditText = (EditText) dialog
                .findViewById(R.id.workorderEndDateEditText);
        TextView workOrdetTextView = (TextView) dialog
                .findViewById(R.id.workOrderTextView);
        // The recycler view, its layout manager and adapter are stored on the activity, not on
        // this fragment.
        workOrderMainActivity.recyclerView = (RecyclerView) dialog.findViewById(R.id.workorder_approveddatesindialog_recycle);
        LinearLayout workOrderApprovalsLinearLayout = (LinearLayout) dialog.findViewById(R.id.existingApprovalsLinearLayout);

        // The existing approvals section is shown only when woApprovalsList has at least one
        // entry; a null or empty list hides it with GONE, so it takes no space.
        if (workOrderMainActivity.woApprovalsList != null && workOrderMainActivity.woApprovalsList.size() > 0) {
            workOrderApprovalsLinearLayout.setVisibility(View.VISIBLE);
            workOrderMainActivity.recyclerViewLayoutManager = new LinearLayoutManager(workOrderMainActivity);
            workOrderMainActivity.recyclerView.setLayoutManager(workOrderMainActivity.recyclerViewLayoutManager);
            workOrderMainActivity.recyclerView_Adapter = new workorderTimesheetDateDialogdapter(workOrderMainActivity, workOrderMainActivity.woApprovalsList,WorkOrderMainActivity.parenttask,workOrderMainActivity.completeTaskHours);
            workOrderMainActivity.recyclerView.setAdapter(workOrderMainActivity.recyclerView_Adapter);
            workOrderMainActivity.recyclerView_Adapter.notifyDataSetChanged();
            // Freezing stops the list from being laid out again or scrolled while the dialog is
            // open.
            workOrderMainActivity.recyclerView.setLayoutFrozen(true);
        } else {
            workOrderApprovalsLinearLayout.setVisibility(View.GONE);
        }
        // The parent task's work order reference is preferred; workOrderName is used when there is
        // no parent task or its reference is null.
        if (WorkOrderMainActivity.parenttask != null && WorkOrderMainActivity.parenttask.getWorkOrderReference() != null) {
            workOrdetTextView.setText(WorkOrderMainActivity.parenttask.getWorkOrderReference());
        } else {
            workOrdetTextView.setText(workOrderMainActivity.workOrderName);

        }
        WorkOrderMainActivity.workorderStartDateEditText.setBackgroundResource(android.R.drawable.editbox_background);
        WorkOrderMainActivity.workorderEndDateEditText.setBackgroundResource(android.R.drawable.editbox_background);
        // Clickable with no cursor, both edit texts act as buttons that open a date picker instead
        // of taking typed text.
        WorkOrderMainActivity.workorderStartDateEditText.setClickable(true);
        WorkOrderMainActivity.workorderStartDateEditText.setCursorVisible(false);
        WorkOrderMainActivity.workorderEndDateEditText.setClickable(true);
        WorkOrderMainActivity.workorderEndDateEditText.setCursorVisible(false);
        // Both focus and click open the picker: the first tap on an unfocused field arrives as a
        // focus change, and later taps on a field that already has focus arrive as clicks.
        WorkOrderMainActivity.workorderStartDateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 1 marks the start field and 2 the end field, each passed with its matching
                    // selected date.
                    workOrderMainActivity.selectDate(WorkOrderMainActivity.workorderStartDateEditText, 1, WorkOrderMainActivity.selectedStartDate);
                }
            }
        });

        WorkOrderMainActivity.workorderStartDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                workOrderMainActivity.selectDate(WorkOrderMainActivity.workorderStartDateEditText, 1, WorkOrderMainActivity.selectedStartDate);
            }
        });

        WorkOrderMainActivity.workorderEndDateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    workOrderMainActivity.selectDate(WorkOrderMainActivity.workorderEndDateEditText, 2, WorkOrderMainActivity.selectedEndDate);
                }
            }
        });

        WorkOrderMainActivity.workorderEndDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                workOrderMainActivity.selectDate(WorkOrderMainActivity.workorderEndDateEditText, 2, WorkOrderMainActivity.selectedEndDate);
            }
        });

        // Runs only after both edit texts are assigned and their listeners are set.
        workOrderMainActivity.fillDateAndTimeWithDefaultValues();


        final Button showButton = (Button) dialog.findViewById(R.id.workorder_showButton);
        final Button closeButton = (Button) dialog.findViewById(R.id.workorder_closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rejects a range whose start lies after its end and keeps the dialog open; equal
                // dates pass, and a start one day after the end shows the error.
                if (WorkOrderMainActivity.selectedStartDate.after(WorkOrderMainActivity.selectedEndDate)) {
                    ExceptionUtil.showErrorAlert(workOrderMainActivity,getString(R.string.enddategestartdate));
                } else {
                    if (workOrderMainActivity.woApprovalsList != null && workOrderMainActivity.woApprovalsList.size() > 0) {
                        StringBuilder builder = new StringBuilder(getString(R.string.existing_approvals));
                    }

                    // Only a confirmed Show replaces startDate and endDate; closing the dialog
                    // leaves them unchanged.
                    WorkOrderMainActivity.startDate = WorkOrderMainActivity.selectedStartDate;
                    WorkOrderMainActivity.endDate = WorkOrderMainActivity.selectedEndDate;

                    // The refresh runs after the new range is in place and before the dialog
                    // closes.
                    workOrderMainActivity.dataUpdated();
                    dialog.dismiss();
                }
            }
        });

        return dialog;
    }
}
