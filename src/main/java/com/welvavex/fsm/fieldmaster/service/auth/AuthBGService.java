/*
 * Does the sign-in, bulk capability check and log upload for DelegateAuthAPI on
 * ServiceHelperBase's background thread. RunTask dispatches on the task id to one method per task.
 * Each method writes its results into the bundle, which ServiceHelperBase then broadcasts, and
 * returns null on success or the text to report as the error. Sign-in also keeps the session token
 * and credentials in the obscured default preferences that ServiceHelper reads for its bearer
 * header.
 */
package com.welvavex.fsm.fieldmaster.service.auth;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Background provider of DelegateAuthAPI. Results go back in the bundle; a returned string is the
 * error shown to the caller.
 */
public class AuthBGService implements IServiceProvider {

    /** Text LoginActivity maps to its "try again later" message. */
    static final String SYSTEM_ERROR_TEXT = "System error. Try again later";

    @Override
    public String RunTask(int taskId, Bundle arguments) {
        switch (taskId) {
            case DelegateAuthAPI.BackgroundMethods.AUTHENTICATE_USER:
                return authenticateUser(arguments);
            case DelegateAuthAPI.BackgroundMethods.BULK_AUTHORISATION:
                return getBulkAuthorisation(arguments);
            case DelegateAuthAPI.BackgroundMethods.LOG_MESSAGE:
                return logMessage(arguments);
        }
        // An unknown task id does nothing and is reported as a success.
        return null;
    }

    private String authenticateUser(Bundle arguments) {
        String userName = arguments.getString(DelegateAuthAPI.BackgroundMethods.USERNAME_PARAM);
        String password = arguments.getString(DelegateAuthAPI.BackgroundMethods.PASSWORD_PARAM);
        // The bundle is broadcast back to the caller; the password does not go with it.
        arguments.remove(DelegateAuthAPI.BackgroundMethods.PASSWORD_PARAM);
        // Commits are synchronous, so the stored token is in place before the result broadcast
        // reaches the caller.
        SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // A new sign-in starts without the previous session's token.
        prefs.edit().remove(ServiceHelper.BEARER_PREF).commit();
        try {
            // On success the token, user name and password are stored together, and the resource
            // id goes back in the bundle. Nothing is stored when the call throws, so a failed
            // sign-in leaves no token.
            ServerAuthAPI.AuthResult result = new ServerAuthAPI().authenticateUser(userName, password);
            // userName/password are what postLogin hands to the account manager.
            prefs.edit().putString(ServiceHelper.BEARER_PREF, result.token)
                    .putString("userName", userName)
                    .putString("password", password)
                    .commit();
            arguments.putLong(DelegateAuthAPI.BackgroundMethods.RESOURCE_ID, result.resourceId);
            return null;
        } catch (IOException | JSONException e) {
            // Network and parse failures become the generic text that LoginActivity maps. Other
            // runtime exceptions, apart from AndroidRuntimeException, are left to
            // ServiceHelperBase, which reports their message.
            Log.e("AuthBGService", "authenticateUser failed", e);
            return SYSTEM_ERROR_TEXT;
        } catch (AndroidRuntimeException e) {
            // the server's message, e.g. "invalid username/password"
            return e.getMessage();
        }
    }

    private String getBulkAuthorisation(Bundle arguments) {
        ArrayList<String> capabilities = arguments.getStringArrayList(DelegateAuthAPI.BackgroundMethods.BULK_AUTHORISATION_LIST_PARAM);
        try {
            HashMap<String, Boolean> capabilityMap = new ServerAuthAPI()
                    .getBulkAuthorisation(capabilities != null ? capabilities : new ArrayList<String>());
            // The String-to-Boolean answer map travels back as a Serializable under HASBULK_MAP.
            arguments.putSerializable(DelegateAuthAPI.BackgroundMethods.HASBULK_MAP, capabilityMap);
            return null;
        } catch (IOException | JSONException e) {
            Log.e("AuthBGService", "getBulkAuthorisation failed", e);
            // Unlike sign-in, this task and the log upload report the bare code SYSTEM_ERROR.
            return "SYSTEM_ERROR";
        }
    }

    private String logMessage(Bundle arguments) {
        try {
            // A null LOG_MESSAGE value is passed through unchanged to the server call.
            new ServerAuthAPI().logMessage(arguments.getString(DelegateAuthAPI.BackgroundMethods.LOG_MESSAGE_PARAM));
        } catch (IOException | JSONException e) {
            Log.e("AuthBGService", "logMessage failed", e);
            return "SYSTEM_ERROR";
        }
        return null;
    }
}
