package com.welvavex.fsm.fieldmaster.service.volly;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Result of a VollyServerCallService request, delivered on the main thread.
 */
public interface VolleyCallback {
    void onSuccess(JSONObject result);

    void onError(VolleyError error, String errorMessage);
}
