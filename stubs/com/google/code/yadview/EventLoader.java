// Stand-in for yadview's event loader (com.google.code.yadview): asks an EventResource for a day's events on a background thread.
package com.google.code.yadview;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Loads asked for while the thread is stopped wait until it is started. */
public class EventLoader {
    private final EventResource resource;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private HandlerThread thread;
    private Handler handler;

    public EventLoader(EventResource resource) {
        this.resource = resource;
    }

    public synchronized void startBackgroundThread() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("EventLoader");
        thread.start();
        handler = new Handler(thread.getLooper());
        for (Runnable load : pending) {
            handler.post(load);
        }
        pending.clear();
    }

    public synchronized void stopBackgroundThread() {
        if (thread != null) {
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    /** Hands the day's events to done on the main thread. */
    synchronized void load(int julianDay, Consumer<List<Event>> done) {
        Runnable load = () -> {
            List<Event> events = resource.get(julianDay, julianDay, null);
            mainHandler.post(() -> done.accept(events));
        };
        if (handler != null) {
            handler.post(load);
        } else {
            pending.add(load);
        }
    }
}
