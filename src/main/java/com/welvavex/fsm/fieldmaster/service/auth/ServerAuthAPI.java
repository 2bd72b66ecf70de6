package com.welvavex.fsm.fieldmaster.service.auth;

import android.util.AndroidRuntimeException;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ServiceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Sign-in, capability and log-upload calls: JSON-RPC envelopes posted to the json host. A
 * JSON-RPC "error" reply surfaces as an AndroidRuntimeException carrying the server's message.
 */
public class ServerAuthAPI {
    private static final String AUTHENTICATION_SERVICE = "/AuthenticationService";
    private static final String URL_AUTHENTICATE = "/apps/uiservice/AuthenticationService/authenticate";
    private static final String AUTHORIZATION_SERVICE = "/AuthorizationService";
    private static final String URL_HAS_BULK_CAPABILITIES = "/apps/uiservice/AuthorizationService/hasBulkCapabilities";
    private static final String LOG_SERVICE = "/LogService";
    private static final String URL_LOG_MESSAGE = "/apps/uiservice/LogService/logMessage";

    /** Result of a successful sign-in. */
    public static class AuthResult {
        public final long resourceId;
        public final String token;

        AuthResult(long resourceId, String token) {
            this.resourceId = resourceId;
            this.token = token;
        }
    }

    private JSONObject call(String path, String service, String method, String id, Object params)
            throws IOException, JSONException {
        JSONObject requestObj = new JSONObject();
        requestObj.put("service", service);
        requestObj.put("method", method);
        requestObj.put("id", id);
        requestObj.put("params", params);
        String response;
        try {
            response = ServiceHelper.makeServerCall(ServiceHelper.getHostName("json") + path,
                    requestObj.toString(), 5);
        } catch (java.text.ParseException e) {
            throw new IOException(e);
        }
        JSONObject responseObj = new JSONObject(response);
        JSONObject error = responseObj.optJSONObject("error");
        if (error != null) {
            throw new AndroidRuntimeException(error.optString("message", "SYSTEM_ERROR"));
        }
        return responseObj;
    }

    /** params {"username","password"}; result {"resourceId": long, "token": string}. */
    public AuthResult authenticateUser(String userName, String password) throws IOException, JSONException {
        JSONObject paramsObj = new JSONObject();
        paramsObj.put("username", userName);
        paramsObj.put("password", password);
        JSONObject result = call(URL_AUTHENTICATE, AUTHENTICATION_SERVICE, "authenticate", "61", paramsObj)
                .getJSONObject("result");
        return new AuthResult(result.getLong("resourceId"), result.getString("token"));
    }

    /** params {"capabilities":[names]}; result {name: boolean, ...}. */
    public HashMap<String, Boolean> getBulkAuthorisation(List<String> capabilities) throws IOException, JSONException {
        JSONObject paramsObj = new JSONObject();
        paramsObj.put("capabilities", new JSONArray(capabilities));
        JSONObject result = call(URL_HAS_BULK_CAPABILITIES, AUTHORIZATION_SERVICE, "hasBulkCapabilities", "60", paramsObj)
                .getJSONObject("result");
        HashMap<String, Boolean> capabilityMap = new HashMap<>();
        Iterator<String> keys = result.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            capabilityMap.put(key, result.getBoolean(key));
        }
        Log.d("ServerAuthAPI", "getBulkAuthorisation - " + capabilityMap);
        return capabilityMap;
    }

    /** params {"message": text}; the result is not used. */
    public void logMessage(String message) throws IOException, JSONException {
        JSONObject paramsObj = new JSONObject();
        paramsObj.put("message", message);
        call(URL_LOG_MESSAGE, LOG_SERVICE, "logMessage", "62", paramsObj);
    }
}
