package com.welvavex.fsm.android.indus.locus.ServerSync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system sync manager; hands it the binder of the one LocationSyncAdapter.
 */
public class LocationSyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static LocationSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new LocationSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
