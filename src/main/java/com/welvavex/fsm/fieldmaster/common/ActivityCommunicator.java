/*
 * Declares two callbacks an implementer receives: one carries assigned tasks with their work-order
 * timesheet approvals, the other carries only work-order task hour details.
 */
package com.welvavex.fsm.fieldmaster.common;

import com.welvavex.fsm.fieldmaster.adapter.WorkOrderTaskHoursDetails;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.WOTimesheetApproval;

import java.util.List;

/*
 passDataToActivity() will pass the data to the activity
 */
public interface ActivityCommunicator {

    public void passDataToActivity(List<Task> assignedTasks, List<WOTimesheetApproval> timesheetApprovalslist);

    /**
     * Separate from passDataToActivity, so task hour details can arrive independently of the task
     * lists.
     */
    public void unWorkOrderTaskHours(List<WorkOrderTaskHoursDetails> list);

}
