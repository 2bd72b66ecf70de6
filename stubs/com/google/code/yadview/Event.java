// Stand-in for yadview (com.google.code.yadview.Event): one calendar event; start and end times are minutes of the day.
package com.google.code.yadview;

public class Event {
    long id;
    CharSequence title;
    int color;
    boolean allDay;
    int startDay, endDay;
    int startTime, endTime;
    long startMillis, endMillis;

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setStartDay(int julianDay) {
        this.startDay = julianDay;
    }

    public void setEndDay(int julianDay) {
        this.endDay = julianDay;
    }

    public void setStartTime(int minutes) {
        this.startTime = minutes;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setEndTime(int minutes) {
        this.endTime = minutes;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setStartMillis(long millis) {
        this.startMillis = millis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setEndMillis(long millis) {
        this.endMillis = millis;
    }
}
