/*
 * Queues auth tasks for AuthBGService through ServiceHelperBase. Each method packs its arguments
 * into a new bundle and calls RunMethod. The result comes back as a broadcast whose METHOD_EXTRA
 * holds the task id. All instances share one queue, keyed by the AuthBGService class name, so
 * tasks run one at a time in call order.
 */
package com.welvavex.fsm.fieldmaster.service.auth;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;

import java.util.ArrayList;

/**
 * Client side of AuthBGService: sign-in (61), bulk authorisation (60) and log upload. Each call
 * returns at once; results arrive as a broadcast on the action given to getInstance.
 */
public class DelegateAuthAPI extends ServiceHelperBase {

    /**
     * Task ids and bundle keys shared with AuthBGService; RESOURCE_ID and HASBULK_MAP are the
     * result keys it writes.
     */
    public static class BackgroundMethods {
        public static final int BULK_AUTHORISATION = 60;
        public static final int AUTHENTICATE_USER = 61;
        public static final int LOG_MESSAGE = 62;
        public static final String USERNAME_PARAM = "USERNAME";
        public static final String PASSWORD_PARAM = "PASSWORD";
        public static final String BULK_AUTHORISATION_LIST_PARAM = "BULK_AUTHORISATION_LIST_PARAM";
        public static final String LOG_MESSAGE_PARAM = "LOG_MESSAGE";
        public static final String RESOURCE_ID = "RESOURCE_ID";
        public static final String HASBULK_MAP = "HASBULK_MAP";
    }

    public DelegateAuthAPI(String pintentosType) {
        super(ApplicationContextProvider.getContext(), AuthBGService.class.getName(), pintentosType);
    }

    /** A new instance on every call. */
    public static DelegateAuthAPI getInstance(String pintentosType) {
        return new DelegateAuthAPI(pintentosType);
    }

    /** No result action: the call is fire-and-forget. */
    public static DelegateAuthAPI getInstance() {
        // With a null action ServiceHelperBase sends no broadcast, so the caller never learns the
        // outcome.
        return new DelegateAuthAPI(null);
    }

    public void authenticateUser(String userName, String password) {
        Bundle arguments = new Bundle();
        arguments.putString(BackgroundMethods.USERNAME_PARAM, userName);
        // The password stays in the bundle only until AuthBGService removes it, before the bundle
        // is broadcast.
        arguments.putString(BackgroundMethods.PASSWORD_PARAM, password);
        RunMethod(BackgroundMethods.AUTHENTICATE_USER, arguments);
    }

    public void getBulkAuthorisation(ArrayList<String> capabilities) {
        Bundle arguments = new Bundle();
        // A null list is allowed; AuthBGService treats it as empty.
        arguments.putStringArrayList(BackgroundMethods.BULK_AUTHORISATION_LIST_PARAM, capabilities);
        RunMethod(BackgroundMethods.BULK_AUTHORISATION, arguments);
    }

    public void logMessage(String message) {
        Bundle arguments = new Bundle();
        arguments.putString(BackgroundMethods.LOG_MESSAGE_PARAM, message);
        RunMethod(BackgroundMethods.LOG_MESSAGE, arguments);
    }
}
