// Stand-in for yadview (com.google.code.yadview.DayView): draws one day's events on a 24-hour grid and reports a tap on one.
package com.google.code.yadview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * The day fills the view's height. Overlapping events share the width in columns. A tap selects
 * the event under it (getSelectedEvent, null off any event) and then calls performClick.
 */
@SuppressLint("ViewConstructor")
public class DayView extends View {
    private final ViewSwitcher viewSwitcher;
    private final EventLoader eventLoader;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int julianDay;
    private List<Event> events = new ArrayList<>();
    private final List<RectF> eventRects = new ArrayList<>();
    private Event selected;

    public DayView(Context context, ViewSwitcher viewSwitcher, EventLoader eventLoader) {
        super(context);
        this.viewSwitcher = viewSwitcher;
        this.eventLoader = eventLoader;
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        long now = System.currentTimeMillis();
        julianDay = Time.getJulianDay(now, TimeZone.getDefault().getOffset(now) / 1000);
    }

    /** Shows the day before or after this one in the switcher's other DayView. */
    public void switchViews(boolean forward, float xOffSet, float width, float velocity) {
        // xOffSet, width and velocity are ignored and the switch is immediate, whereas the real
        // view animates the slide between days.
        DayView next = (DayView) viewSwitcher.getNextView();
        next.julianDay = julianDay + (forward ? 1 : -1);
        next.clearCachedEvents();
        next.reloadEvents();
        viewSwitcher.showNext();
    }

    public void setSelected(Time time, boolean ignoreTime, boolean animateToday) {
        // Only the day is taken; ignoreTime and animateToday have no effect, whereas the real view
        // also moves the selected hour unless ignoreTime is set.
        julianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        invalidate();
    }

    public void clearCachedEvents() {
        events = new ArrayList<>();
        selected = null;
        invalidate();
    }

    public void reloadEvents() {
        final int day = julianDay;
        eventLoader.load(day, loaded -> {
            if (day == julianDay) {
                List<Event> sorted = new ArrayList<>(loaded);
                Collections.sort(sorted, Comparator.comparingInt(Event::getStartTime));
                events = sorted;
                invalidate();
            }
        });
    }

    public Event getSelectedEvent() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float labelWidth = 48 * density, hourHeight = getHeight() / 24f, pad = 2 * density;
        paint.setColor(Color.GRAY);
        for (int hour = 0; hour < 24; hour++) {
            float y = hour * hourHeight;
            canvas.drawLine(labelWidth, y, getWidth(), y, paint);
            canvas.drawText(String.format("%02d:00", hour), pad, y - paint.ascent(), paint);
        }
        layoutEvents(labelWidth, hourHeight, paint.getTextSize() + 2 * pad);
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            RectF r = eventRects.get(i);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(event.color | 0xFF000000);
            canvas.drawRect(r, paint);
            if (event == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                paint.setColor(Color.WHITE);
                canvas.drawRect(r, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (event.title != null) {
                paint.setColor(Color.WHITE);
                CharSequence title = TextUtils.ellipsize(event.title, new android.text.TextPaint(paint),
                        r.width() - 2 * pad, TextUtils.TruncateAt.END);
                canvas.drawText(title, 0, title.length(), r.left + pad, r.top + pad - paint.ascent(), paint);
            }
        }
    }

    /** Fills eventRects: events are sorted by start; each overlapping cluster is split into columns. */
    private void layoutEvents(float left, float hourHeight, float minHeight) {
        eventRects.clear();
        int minMinutes = hourHeight > 0 ? (int) Math.ceil(minHeight * 60 / hourHeight) : 0;
        int[] column = new int[events.size()];
        List<Integer> columnEnds = new ArrayList<>();
        int clusterStart = 0, clusterEnd = -1;
        for (int i = 0; i <= events.size(); i++) {
            Event event = i < events.size() ? events.get(i) : null;
            if (event == null || event.startTime >= clusterEnd) {
                for (int j = clusterStart; j < i; j++) {
                    Event e = events.get(j);
                    float width = (getWidth() - left) / columnEnds.size();
                    float top = e.startTime * hourHeight / 60;
                    float bottom = Math.max(e.endTime * hourHeight / 60, top + minHeight);
                    eventRects.add(new RectF(left + column[j] * width, top, left + (column[j] + 1) * width, bottom));
                }
                columnEnds.clear();
                clusterStart = i;
            }
            if (event == null) {
                break;
            }
            // All-day events are placed by their start and end minutes like any other, whereas the
            // real view draws them in a separate band above the hours.
            int end = Math.max(event.endTime, event.startTime + minMinutes);
            int c = 0;
            while (c < columnEnds.size() && columnEnds.get(c) > event.startTime) {
                c++;
            }
            if (c == columnEnds.size()) {
                columnEnds.add(end);
            } else {
                columnEnds.set(c, end);
            }
            column[i] = c;
            clusterEnd = Math.max(clusterEnd, end);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift is handled: there is no scrolling or flinging to another day, both
        // of which the real view supports.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selected = null;
            for (int i = 0; i < eventRects.size() && i < events.size(); i++) {
                if (eventRects.get(i).contains(event.getX(), event.getY())) {
                    selected = events.get(i);
                }
            }
            invalidate();
            performClick();
        }
        return true;
    }
}
