package com.welvavex.fsm.fieldmaster.service.timesheet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system sync manager; hands it the binder of the one TimesheetSyncAdapter.
 */
public class TimesheetSyncService extends Service {

	private static final Object sSyncAdapterLock = new Object();
	private static TimesheetSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				try {
					sSyncAdapter = new TimesheetSyncAdapter(getApplicationContext(), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Without an adapter there is nothing to bind; the sync manager then skips this sync.
		return sSyncAdapter == null ? null : sSyncAdapter.getSyncAdapterBinder();
	}
}
