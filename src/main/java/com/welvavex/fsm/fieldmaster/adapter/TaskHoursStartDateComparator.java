/*
 * Orders TaskHours by start time, newest first, by comparing the second argument's start time
 * against the first's.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;

import java.util.Comparator;

public class TaskHoursStartDateComparator implements Comparator<TaskHours> {

	@Override
	public int compare(TaskHours o1, TaskHours o2) {
		return Long.valueOf(o2.getStartTime()).compareTo(Long.valueOf(o1.getStartTime()));
	}

}
