/*
 * Loads feature flags lazily from a settings JSON and answers feature, sub-feature and value
 * lookups, plus EULA acceptance kept in obscured preferences. The first lookup while
 * settingsHelper is null triggers the load: a file in the app's private Technician directory is
 * used if present, otherwise the bundled asset of the same name. If parsing yields nothing, the
 * helper stays null, status lookups answer hidden, value lookups answer null, and the load runs
 * again on the next call.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.Settings;
import com.welvavex.fsm.fieldmaster.service.SettingsHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;

import java.io.File;

public class SettingsManager {
    private static final String EULA_ACCEPT = "eula_Accept";
    private static final String IS_USER_lOGGED_IN = "is_user_logged_in";
    public static final String USER_RESOURCE_ID = "user_resource_id";
    private static final String SELECTED_REGION = "selected_region";

    public static boolean isLogger = true;
    /**
     * Shared by every lookup; null means not loaded yet or the last load produced nothing, and
     * once set it is not reloaded here.
     */
    public static SettingsHelper settingsHelper = null;

    private static void initSettingsHelper() {
        File dir = ApplicationContextProvider.getContext().getDir("Technician", Context.MODE_PRIVATE);
        String settingsJsonStr = DelegateFileUploadAPI.getInstance().getTextContentsFromFile(dir, "TechnicianSettings.json");
        Log.printLog(Log.LOG_TYPE_DEBUG, SettingsManager.class, "settingsJsonStr:"+settingsJsonStr);
        // Only a missing file falls back to the asset; a file that is present but parses to
        // nothing, such as an empty one, leaves settings null.
        if (settingsJsonStr == null) {
            settingsJsonStr = Utils.getTextContentFromAsset("TechnicianSettings.json");
        }
        Settings settings = new Gson().fromJson(settingsJsonStr, Settings.class);
        Log.printLog(Log.LOG_TYPE_DEBUG, SettingsManager.class, "settingsJsonStr:"+settingsJsonStr);
        if (settings == null) {
            Log.printLog(Log.LOG_TYPE_ERROR, SettingsManager.class, "Settings object is null");
        } else {
            settingsHelper = new SettingsHelper(settings);
            Log.printLog(Log.LOG_TYPE_INFO, SettingsManager.class, "Settings Object initialized:"+settings.toString());
        }
    }

    public static String getFeatureStatus(String key) {
        if (settingsHelper == null) {
            initSettingsHelper();
        }
        // Answer given when no settings could be loaded.
        String featureStatus = "hidden";
        if (settingsHelper != null) {
            featureStatus = settingsHelper.getFeatureStatus(key);
        }
        System.out.println("getFeatureStatus - feature - "+key+", status - "+featureStatus);
        return featureStatus;
    }

    public static String getSubFeatureStatus(String key, String subKey) {
        if (settingsHelper == null) {
            initSettingsHelper();
        }
        String featureStatus = "hidden";
        if (settingsHelper != null) {
            featureStatus = settingsHelper.getSubFeatureStatus(key, subKey);
        }
        System.out.println("getFeatureStatus - feature - "+key+", subfeature - "+subKey+", status - "+featureStatus);
        return featureStatus;
    }

    public static String[] getValueForFeature(String key) {
        if (settingsHelper == null) {
            initSettingsHelper();
        }
        // Stays null when settings could not be loaded, so callers must handle a null array.
        String[] value = null;
        if (settingsHelper != null) {
            value = settingsHelper.getValueForFeature(key);
        }
        return value;
    }

    /**
     * Uses a preferences file named after the app_name string, separate from the default
     * preferences that hold the session flags; an absent entry means not accepted.
     */
    public static boolean isEUlaAccepted(Context context) {
        SharedPreferences prefs = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(),  ApplicationContextProvider.getContext().getSharedPreferences(context.getString(R.string.app_name),Context.MODE_PRIVATE));
        return prefs.getBoolean(EULA_ACCEPT, false);
    }

    public static void storeEUlaAccepted(boolean isAccepted, Context context) {
        SharedPreferences prefs = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(),  ApplicationContextProvider.getContext().getSharedPreferences(context.getString(R.string.app_name),Context.MODE_PRIVATE));
        SharedPreferences.Editor editor = prefs.edit();		
        editor.putBoolean(EULA_ACCEPT, isAccepted);
        // commit writes the value before returning.
        editor.commit();
    }
}
