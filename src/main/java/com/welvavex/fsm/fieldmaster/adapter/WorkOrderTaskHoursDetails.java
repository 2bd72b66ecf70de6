/*
 * An ExpandableGroup of WorkOrderTaskHour children that also carries a Task and a list of
 * TaskHours for the holders to read. The title and items go to the ExpandableGroup constructor.
 * task and taskHoursList stay null until their setters are called.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.WorkOrderTaskHour;

import java.util.List;

public class WorkOrderTaskHoursDetails extends ExpandableGroup<WorkOrderTaskHour> {
    private List<WorkOrderTaskHour> items ;
   private String title ;
   private Task task=null;
   private List<TaskHours> taskHoursList ;
    public WorkOrderTaskHoursDetails(String title, List<WorkOrderTaskHour> items) {
        super(title, items);
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

	public List<TaskHours> getTaskHoursList() {
		return taskHoursList;
	}

	public void setTaskHoursList(List<TaskHours> taskHoursList) {
		this.taskHoursList = taskHoursList;
	}
}
