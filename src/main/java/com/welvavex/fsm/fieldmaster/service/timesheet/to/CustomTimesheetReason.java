package com.welvavex.fsm.fieldmaster.service.timesheet.to;

import java.io.Serializable;

/**
 * A reason offered for a custom timesheet event; isDefault is "Y" for the preselected one.
 * Serializable so that a list of them travels in a result Bundle.
 */
public class CustomTimesheetReason implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reasonName;
    private String isDefault;

    public String getReasonName() { return reasonName; }
    public String getIsDefault() { return isDefault; }
}
