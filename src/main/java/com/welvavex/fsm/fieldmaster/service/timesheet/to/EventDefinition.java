package com.welvavex.fsm.fieldmaster.service.timesheet.to;

/**
 * A timesheet event type of the tenant, stored as Gson JSON in the "eventDefinitions" preferences.
 */
public class EventDefinition {

    private int eventDefinitionId;
    private int eventCategoryId;

    public int getEventDefinitionId() { return eventDefinitionId; }
    public void setEventDefinitionId(int eventDefinitionId) { this.eventDefinitionId = eventDefinitionId; }
    public void setEventCategoryId(int eventCategoryId) { this.eventCategoryId = eventCategoryId; }
}
