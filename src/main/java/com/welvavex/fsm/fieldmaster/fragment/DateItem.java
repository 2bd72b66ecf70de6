package com.welvavex.fsm.fieldmaster.fragment;

/**
 * List row of type TYPE_DATE: the day header above that day's task progressions.
 */
class DateItem extends ListItem {

    private String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public int getType() {
        return ListItem.TYPE_DATE;
    }
}
