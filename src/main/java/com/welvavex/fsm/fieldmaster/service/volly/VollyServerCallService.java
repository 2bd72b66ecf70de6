/*
 * Sends a JSON body by POST through one shared Volley queue that is started lazily, and reports
 * the outcome to a VolleyCallback. Each request carries an Accept header. When a token is stored,
 * it also carries the bearer token, read from the obscured default preferences at call time.
 * Failures are reduced to a string key by error type. An authentication failure with a token
 * present also asks ServiceHelper for a re-login before onError runs.
 */
package com.welvavex.fsm.fieldmaster.service.volly;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts JSON-RPC requests with Volley, with the same session token and re-login handling as
 * ServiceHelper.makeServerCall. Callbacks arrive on the main thread.
 */
public class VollyServerCallService {

    private static final int TIMEOUT_MS = 60000;
    /**
     * Shared by every instance of this service; built on first use by getRequestQueue and never
     * replaced.
     */
    private static RequestQueue requestQueue;

    /**
     * Synchronized so that two first callers cannot each build and start their own queue.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Built by hand: Volley.newRequestQueue also names the Apache HTTP client, which
            // is not on the class path off the device.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            // start() launches the cache and network dispatcher threads; requests added to a queue
            // that was never started are not sent.
            requestQueue.start();
        }
        return requestQueue;
    }

    public void getJsonResponsePost(String url, JSONObject body, final VolleyCallback callback) {
        final Context context = ApplicationContextProvider.getContext();
        SharedPreferences prefs = new ObscuredSharedPreferences(context,
                PreferenceManager.getDefaultSharedPreferences(context));
        // Read once per call, so a token saved after this point is not used by this request; null
        // means no Authorization header and no re-login on auth failure.
        final String bearer = prefs.getString(ServiceHelper.BEARER_PREF, null);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorKey;
                        // Volley reports 401 and 403 responses as AuthFailureError.
                        // NoConnectionError is a kind of NetworkError, and both map to
                        // NO_NETWORK_CONNECTION. Server and parse errors fall through to
                        // SYSTEM_ERROR.
                        if (error instanceof TimeoutError) {
                            errorKey = "TIMEOUT_ERROR";
                        } else if (error instanceof NoConnectionError) {
                            errorKey = "NO_NETWORK_CONNECTION";
                        } else if (error instanceof AuthFailureError) {
                            errorKey = "AUTH_FAILURE";
                            if (bearer != null) {
                                ServiceHelper.requestRelogin(context);
                            }
                        } else if (error instanceof NetworkError) {
                            errorKey = "NO_NETWORK_CONNECTION";
                        } else {
                            errorKey = "SYSTEM_ERROR";
                        }
                        callback.onError(error, errorKey);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                if (bearer != null) {
                    headers.put("Authorization", "Bearer " + bearer);
                }
                return headers;
            }
        };
        // Zero retries with the 60 s timeout means Volley makes a single attempt, so a POST that
        // times out is not sent again.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        request.setShouldCache(false);
        getRequestQueue(context).add(request);
    }
}
