package com.welvavex.fsm.fieldmaster.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.service.auth.DelegateAuthAPI;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utility class used to obtain the current users capabilities from the authorisation servcie and load them
 * into a local sharedPreference.
 *
 * Subclasses set the context, the AuthHandler callback and the capabilities to request, then call requestAuthorisation().
 */
public abstract class AuthorizationUtil {

    public static final String STATUS_ENABLED = "enabled";
    public static final String STATUS_DISABLED = "disabled";
    public static final String STATUS_HIDDEN = "hidden";
    private final static String RETURN_ACTION = "com.welvavex.authorisation.ActionResult";

    protected ArrayList<String> bulkParams = new ArrayList<String>(); //capabilities that are to be requested in bulk
    protected Context context;

    protected AuthHandler authHandler;
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    private static final long Authorisation_STALE_TIME = 12 * 60 * 60 * 1000; //The length of time (12hours) the local capability map is held before requesting from server again
    boolean brRegistered = false;

    public AuthorizationUtil() {

    }

    public void requestAuthorisation() {
        System.out.println("Request Authorisation from " + authHandler);

        context.registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        brRegistered = true;
        SharedPreferences prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("authConfig", Context.MODE_PRIVATE));
        String json = prefs.getString("authConfig", null);
        long lastCheck = prefs.getLong("authCheckTime", -1);
        if (json == null || lastCheck == -1 || (System.currentTimeMillis() - lastCheck) > Authorisation_STALE_TIME) {
            //there is no locally stored authorisation setup or it has been too long since authorisation was requested from the server, so request it again and save locally
            DelegateAuthAPI.getInstance(RETURN_ACTION).getBulkAuthorisation(bulkParams);
        } else {
            HashMap<String, Boolean> authMap = new Gson().fromJson(json, new HashMap<String, String>().getClass());
            if (authMap.size() != bulkParams.size()) {
                //if the list of capabilities has changed request from the server
                DelegateAuthAPI.getInstance(RETURN_ACTION).getBulkAuthorisation(bulkParams);
            } else {
                //there is a local set of data. make the call back as to that
                context.unregisterReceiver(mBroadcastReceiver);
                brRegistered = false;
                authHandler.handleAuth(authMap);

            }
        }
    }

    public void unRegister() {
        if (brRegistered) {
            context.unregisterReceiver(mBroadcastReceiver);
            brRegistered = false;
        }
    }

    protected abstract void loadCapabilities();

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int methodId = intent.getExtras().getInt("METHOD_EXTRA");
            String exceptionResult = intent.getExtras().getString("EXCEPTION_RESULT_EXTRA");
            Log.printLog(this, "MainMenu:methodId - " + methodId);
            Log.printLog(this, "MainMenu:exception - " + exceptionResult);
            // 60 is the bulk authorisation result
            if (methodId == DelegateAuthAPI.BackgroundMethods.BULK_AUTHORISATION && exceptionResult == null) {
                HashMap<String, Boolean> pc = (HashMap<String, Boolean>) intent.getExtras().get("HASBULK_MAP");
                ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("authConfig", Context.MODE_PRIVATE));
                Gson gson = new Gson();
                SharedPreferences.Editor ed = sharedPreferences.edit();
                String json = gson.toJson(pc);
                if (pc != null) {
                    ed.putString("authConfig", json);
                } else {
                    ed.putString("authConfig", null);
                }
                ed.putLong("authCheckTime", System.currentTimeMillis());
                ed.commit();

                if (authHandler != null) {
                    context.unregisterReceiver(mBroadcastReceiver);
                    brRegistered = false;
                    authHandler.handleAuth(pc);
                }
            }
        }
    };

    public void clearAuthorization() {
        ObscuredSharedPreferences sharedPreferences = new ObscuredSharedPreferences(context, context.getSharedPreferences("authConfig", Context.MODE_PRIVATE));
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.clear();
        ed.commit();
    }


}
