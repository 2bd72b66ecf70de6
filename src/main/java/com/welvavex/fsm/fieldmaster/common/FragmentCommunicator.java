/*
 * Callback contract for handing a fragment three lists in one call: tasks, timesheet approvals and
 * work-order task hour details.
 */
package com.welvavex.fsm.fieldmaster.common;

import com.welvavex.fsm.fieldmaster.adapter.WorkOrderTaskHoursDetails;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.WOTimesheetApproval;

import java.util.List;

public interface FragmentCommunicator 
{
    public void passDataToFragment(List<Task> list, List<WOTimesheetApproval> list1, List<WorkOrderTaskHoursDetails> list2);
}
