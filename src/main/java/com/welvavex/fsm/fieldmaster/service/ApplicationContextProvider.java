package com.welvavex.fsm.fieldmaster.service;

import android.content.Context;

/**
 * Static holder of the application context. TechAppContextProvider sets it from
 * attachBaseContext and again from onCreate, so it is available before onCreate runs.
 */
public class ApplicationContextProvider {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        // Keep the application context when there is one; a base context before attach has none.
        Context app = context == null ? null : context.getApplicationContext();
        sContext = app != null ? app : context;
    }
}
