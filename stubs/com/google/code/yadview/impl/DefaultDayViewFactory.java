// Stand-in for yadview (com.google.code.yadview.impl.DefaultDayViewFactory): makes the DayViews of a ViewSwitcher, sharing one EventLoader.
package com.google.code.yadview.impl;

import android.content.Context;
import android.view.View;
import android.widget.ViewSwitcher;

import com.google.code.yadview.DayView;
import com.google.code.yadview.EventLoader;
import com.google.code.yadview.EventResource;

public class DefaultDayViewFactory implements ViewSwitcher.ViewFactory {
    private final ViewSwitcher viewSwitcher;
    private final Context context;
    private final EventLoader eventLoader;

    public DefaultDayViewFactory(ViewSwitcher viewSwitcher, Context context, EventResource events) {
        this.viewSwitcher = viewSwitcher;
        this.context = context;
        this.eventLoader = new EventLoader(events);
    }

    @Override
    public View makeView() {
        return new DayView(context, viewSwitcher, eventLoader);
    }

    public EventLoader getEventLoader() {
        return eventLoader;
    }
}
