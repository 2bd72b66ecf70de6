// Stand-in for yadview (com.google.code.yadview.EventResource): the app's source of one day's events.
package com.google.code.yadview;

import java.util.List;

public interface EventResource {
    /** The events of julianDay; startDay is the first day shown (the same day in the stand-in). */
    List<Event> get(int julianDay, int startDay, Predicate predicate);

    int getEventAccessLevel(Event event);
}
