package com.welvavex.fsm.fieldmaster.fragment;

/**
 * One task progression for the timeline: its text ("time - status") and its day.
 */
public class PojoOfTaskProgressionDate {

    private String name;
    private String date;

    public PojoOfTaskProgressionDate(String name, String date) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}
