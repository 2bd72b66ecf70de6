package com.welvavex.fsm.android.indus.locus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.android.indus.locus.utils.SharedPreferenceHelper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Keeps the "FieldLocate" value INTERNET_CONNECTIVITY (read by the location sync) up to date and
 * tells the watchdog the device's address through the local "ipchanged" broadcast.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public static final String IP_CHANGED_ACTION = "com.welvavex.fsm.android.indus.ipchanged";

    private static ConnectionChangeReceiver registeredReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            updateConnectivityStats(context.getApplicationContext());
        }
    }

    /**
     * Stores the current connectivity and, once per process, starts listening for changes.
     */
    public static void initConnectivityStats(Context context) {
        Context appContext = context.getApplicationContext();
        updateConnectivityStats(appContext);
        synchronized (ConnectionChangeReceiver.class) {
            if (registeredReceiver == null) {
                registeredReceiver = new ConnectionChangeReceiver();
                appContext.registerReceiver(registeredReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    private static void updateConnectivityStats(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnected();
        SharedPreferenceHelper.getInstance(context, "FieldLocate").putBoolean("INTERNET_CONNECTIVITY", connected);
        Log.d("INDUS", "ConnectionChangeReceiver::INTERNET_CONNECTIVITY = [" + connected + "]");

        if (connected) {
            Intent intent = new Intent(IP_CHANGED_ACTION);
            intent.putExtra("IPADDRESS_v4", getIPAddress(true));
            LocalBroadcastHelper.sendBroadcast(context, intent);
        }
    }

    /**
     * The first non-loopback address of the device's interfaces, IPv4 or IPv6 as asked, or "".
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String hostAddress = address.getHostAddress();
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (useIPv4 && isIPv4) {
                        return hostAddress;
                    }
                    if (!useIPv4 && !isIPv4) {
                        // Drop the zone suffix, e.g. "fe80::1%wlan0".
                        int zone = hostAddress.indexOf('%');
                        return zone < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, zone).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("INDUS", "ConnectionChangeReceiver.getIPAddress::" + e);
        }
        return "";
    }
}
