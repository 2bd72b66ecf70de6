package com.welvavex.fsm.fieldmaster.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for the server APIs: host names from the region preferences, the HTTP call
 * itself, and connectivity.
 */
public class ServiceHelper {

    /** makeServerCall types: 1 GET, 2 PUT, 3 REST POST, 5 JSON-RPC POST, 6 SOAP POST. */
    private static final int CALL_GET = 1;
    private static final int CALL_PUT = 2;
    private static final int CALL_SOAP = 6;

    /** Default preference holding the session token that sign-in stores. */
    public static final String BEARER_PREF = "bearer";
    /** Global action TechAppContextProvider listens on; METHOD_EXTRA 2 forces a re-login. */
    public static final String SERVICE_ACTION_RESULT = "service_action_result";
    public static final int FORCE_RELOGIN = 2;

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * "json" gives the HOSTNAME of the chosen region (the /apps/uiservice host), "rest" the
     * TID_HOSTNAME (the /wsapi host). Both are stored by LoginActivity in "region_pref".
     */
    public static String getHostName(String kind) {
        Context context = ApplicationContextProvider.getContext();
        SharedPreferences prefs = new ObscuredSharedPreferences(context,
                context.getSharedPreferences("region_pref", Context.MODE_PRIVATE));
        String host = prefs.getString("rest".equals(kind) ? "TID_HOSTNAME" : "HOSTNAME", "");
        if (host.length() > 0 && !host.startsWith("http")) {
            host = "https://" + host;
        }
        // Paths are appended with a leading "/".
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    public static String makeServerCall(String url, String body, int type) throws IOException, java.text.ParseException {
        return makeServerCall(url, body, type, null);
    }

    /**
     * Sends the request and returns the response body. Type 1 is a GET (the body is not sent),
     * 2 a PUT, 3 and 5 a JSON POST, 6 a SOAP POST with the given action. The session token is
     * sent as a bearer token; a 401 on a call that carried one ends the session (re-login).
     */
    public static String makeServerCall(String url, String body, int type, String soapAction) throws IOException, java.text.ParseException {
        Context context = ApplicationContextProvider.getContext();
        SharedPreferences prefs = new ObscuredSharedPreferences(context,
                PreferenceManager.getDefaultSharedPreferences(context));
        String bearer = prefs.getString(BEARER_PREF, null);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", type == CALL_SOAP ? "text/xml" : "application/json");
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            String method = type == CALL_GET ? "GET" : type == CALL_PUT ? "PUT" : "POST";
            connection.setRequestMethod(method);
            if (!"GET".equals(method) && body != null) {
                if (type == CALL_SOAP) {
                    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    connection.setRequestProperty("SOAPAction", soapAction != null ? soapAction : "");
                } else {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                return read(connection.getInputStream());
            }
            String error = read(connection.getErrorStream());
            Log.w("ServiceHelper", method + " " + url + " -> " + status + " " + error);
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED && bearer != null) {
                requestRelogin(context);
            }
            throw new IOException("HTTP " + status + ": " + error);
        } finally {
            connection.disconnect();
        }
    }

    /** Asks the application (TechAppContextProvider) to end the session and show the login. */
    public static void requestRelogin(Context context) {
        Intent intent = new Intent(SERVICE_ACTION_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(ServiceHelperBase.METHOD_EXTRA, FORCE_RELOGIN);
        context.sendBroadcast(intent);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public static boolean isInternetConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationContextProvider.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** URL-encodes a query string value. */
    public static String convertURL(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** Upper-cases the first letter of every word; the rest is left as it is. */
    public static String capitalizeFirstLetters(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }
}
