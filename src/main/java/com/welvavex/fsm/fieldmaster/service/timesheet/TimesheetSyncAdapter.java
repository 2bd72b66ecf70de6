/*
 * Uploads timesheet rows that are stored locally but not yet synced, run by Android's sync
 * framework on its own sync thread. onPerformSync loads those rows and passes them to
 * syncToServer. The archive is cleared only when every row went through, and a failure records one
 * I/O exception in SyncResult.
 */
package com.welvavex.fsm.fieldmaster.service.timesheet;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.util.List;

public class TimesheetSyncAdapter extends AbstractThreadedSyncAdapter {

	TimeSheetContentProviderHelper timesheetContentProviderHelper;
	ContentResolver mContentResolver;

	public TimesheetSyncAdapter(Context context, boolean autoInitialize) throws Exception {
		super(context, autoInitialize);
		mContentResolver = context.getContentResolver();
		timesheetContentProviderHelper = new TimeSheetContentProviderHelper(
				mContentResolver);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

		List<TimeSheet> timeSheetList = timesheetContentProviderHelper.getUnSyncedDataAsList(null);
		Log.d("library", "onPerformSync -  timeSheetList -  " + timeSheetList);
		// With nothing to upload it returns early, so the archive is not cleared.
		if (timeSheetList ==null || timeSheetList.size() == 0) {
			return;
		}

		boolean successful = false;
		successful = syncToServer(timeSheetList);
		if (!successful) {
			syncResult.stats.numIoExceptions++;
			return;
		}
		clearArchive();

	}

	private void clearArchive() {

		timesheetContentProviderHelper.deleteArchive();

	}

	private boolean syncToServer(List<TimeSheet> timeSheetList) {

		Log.d("library", "syncToServer:" + timeSheetList);
		ServerTimeSheetAPI serverTimeSheetAPI = new ServerTimeSheetAPI();
		for (TimeSheet timeSheet : timeSheetList) {
			try {
				// Rows marked for deletion are deleted on the server and then locally, and they
				// skip the address and update steps.
				if (timeSheet.getDeleteStatus() == 1) {
					timeSheet.setSyncStatus(1);
					serverTimeSheetAPI.deleteTimeSheetDetail(timeSheet);
					timesheetContentProviderHelper.delete(timeSheet);
					continue;
				}
				
				// Coordinates of -1.0 or 0.0 mean no location. A failed address lookup is only
				// printed, and the row is still uploaded with its current address.
				if (timeSheet.getStartLatitude() != -1.0 && timeSheet.getStartLongitude() != -1.0
						&& timeSheet.getStartLatitude() != 0.0 && timeSheet.getStartLongitude() != 0.0){
					try{
						String addressUpdate = serverTimeSheetAPI.getLocationUpdate(
								timeSheet.getStartLatitude(), timeSheet.getStartLongitude(), false);
						timeSheet.setStartAddress(addressUpdate);
					}catch(Exception e){
						System.out.println("TimesheetSyncAdapter getLocationUpdate is failed " + e.getMessage());
					}
				} else{
					timeSheet.setStartAddress("");
				}
				
				String response = serverTimeSheetAPI.updateTimeSheetDetail(timeSheet);
				// A non-null response becomes the event UUID. A row with no UUID after this keeps
				// its unsynced status and is tried again on the next sync.
				if (response!=null) {
					timeSheet.setEventUUID(response);
				}
				if (timeSheet.getEventUUID() != null){
					timeSheet.setSyncStatus(1);
					timesheetContentProviderHelper.updateTimeSheetDetail(timeSheet);
				}
					
			} catch (Exception e) {
				Log.e("library", "syncToServer failed", e);
				// The first failure stops the loop. Rows already handled keep their synced state,
				// and the rest wait for the next sync.
				return false;
			}

		}
		return true;
	}
}
