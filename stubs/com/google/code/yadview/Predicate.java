// Stand-in for yadview (com.google.code.yadview.Predicate): the filter type EventResource.get receives; the stand-in DayView passes null (no filter).
package com.google.code.yadview;

public interface Predicate {
}
