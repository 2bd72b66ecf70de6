package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.WorkOrderMainActivity;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.WOTimesheetApproval;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists timesheet approval periods. Tapping one opens a new WorkOrderMainActivity for that period.
 */
public class workorderTimesheetDateDialogdapter extends RecyclerView.Adapter<workorderTimesheetDateDialogdapter.ViewHolder> {
    List<WOTimesheetApproval> worWoTimesheetApprovals = new ArrayList<>();
    WorkOrderMainActivity context;
    List<String> keyList;
    /**
     * Both formats are built once, when the adapter is created, from the app context's locale
     * settings.
     */
    java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
    Task task;
    List<Task> completeTaskHours;

    public workorderTimesheetDateDialogdapter(WorkOrderMainActivity context, List<WOTimesheetApproval> woTimesheetApprovalList, Task task, List<Task> completeTaskHours) {
        this.worWoTimesheetApprovals = woTimesheetApprovalList;
        this.context = context;
        this.task = task;
        this.completeTaskHours = completeTaskHours;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public TextView workorder_timesheet_duration;

        public ViewHolder(View v) {
            super(v);
            workorder_timesheet_duration = (TextView) v.findViewById(R.id.workorder_timesheet_duration);
        }

    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {


        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(R.layout.work_order_approval_time_card, parent, false);
        workorderTimesheetDateDialogdapter.ViewHolder vh = new workorderTimesheetDateDialogdapter.ViewHolder(v);
        return vh;


    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        WOTimesheetApproval woTimesheetApproval = worWoTimesheetApprovals.get(position);
        // Approval times are seconds since the epoch, multiplied by 1000 to get Date milliseconds.
        // For example, 1,700,000,000 s becomes 1,700,000,000,000 ms. The text reads "start date
        // time - finish date time".
        holder.workorder_timesheet_duration.setText(dateFormat.format(new Date(woTimesheetApproval.getApprovalStartInSecsSinceEpoch()*1000))+" "+timeFormat.format(new Date(woTimesheetApproval.getApprovalStartInSecsSinceEpoch()*1000))
                +" - "+dateFormat.format(new Date(woTimesheetApproval.getApprovalFinishInSecsSinceEpoch()*1000))+" "+timeFormat.format(new Date(woTimesheetApproval.getApprovalFinishInSecsSinceEpoch()*1000)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when the row was bound and reads the list again at
                // the moment of the click.
                WOTimesheetApproval woTimesheetApproval = worWoTimesheetApprovals.get(position);
                Intent workorderDetailsPage = new Intent(context, WorkOrderMainActivity.class);
                // The new activity gets its data through these extra keys: "task", "woa",
                // "workordertext" and "completeTaskHours".
                workorderDetailsPage.putExtra("task", task);
                workorderDetailsPage.putExtra("woa", woTimesheetApproval);
                workorderDetailsPage.putExtra("workordertext", woTimesheetApproval.getApprovarName());
                // completeTaskHours must be an ArrayList at runtime or this cast throws
                // ClassCastException. Its elements travel as Parcelable extras.
                workorderDetailsPage.putParcelableArrayListExtra("completeTaskHours", (ArrayList) completeTaskHours);
                context.startActivity(workorderDetailsPage);
            }
        });


    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        return worWoTimesheetApprovals.size();

    }

}
