/*
 * Runs the checks that must pass before a technician logs out, and performs the logout. On each
 * resume, showRowsInActivity asks isOKToLogout. If it is clear, the user is logged out at once.
 * Otherwise it shows one row per blocker: an open work shift, break or custom timesheet, an
 * acknowledged lone worker alarm, unsynced data, or timesheet gaps and overlaps. Each row opens
 * the screen that resolves it. The unsynced row starts a sync and re-runs the check six seconds
 * later through a Handler. processLogout then stops tracking, clears login state, alarms, the
 * account and notifications, and either opens the login screen or returns a result to the caller.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.asynchtask.AssociateSearchNearbyStaleHelper;
import com.welvavex.fsm.fieldmaster.asynchtask.AssociatedVehicleStaleHelper;
import com.welvavex.fsm.fieldmaster.asynchtask.LogoutAsyncTask;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.PermissionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.receiver.LoneWorkerAlarmHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.LoneWorkerAlarmPlayingService;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.FMAccountManager;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LogoutScreenActivity extends AppCompatActivity {

	Button logoutButton;
	TableRow logoutTimesheetTableRow, logoutLoneworkerTableRow, logoutUnsynchedTableRow, logoutBreakTimesheetTableRow, logoutCustomTimesheetTableRow, logoutTimesheetSummaryTableRow;
	TextView logoutTimesheetTextView, logoutBreakTimesheetTextView, logoutCustomTimesheetTextView, logoutLoneWorkderTextView;
	TextView logoutLoneWorkderHeaderTextView, logoutTimesheetHeaderTextView, logoutUnsynchedHeaderTextView, logoutBreakTimesheetHeaderTextView, logoutCustomTimesheetHeaderTextView;
	SharedPreferences prefs;
	View logout_sync_status;
	View mProgressFormView;
	Toolbar toolBar;
	/**
	 * Static so the static timesheet lookups can read it. onCreate first resets it to false and
	 * then sets it from preferences, so a value left by an earlier instance never carries over. It
	 * picks which date window those lookups query.
	 */
	private static boolean isNightShiftEmp = false;
	/**
	 * Reset in onResume, set by isOKToLogout only when both summary capabilities are held, then
	 * read by showRowsInActivity. isOKToLogout must therefore run before the rows are built.
	 */
	boolean isTimesheetGapAndOverlap = false;
	/**
	 * Both are created in onCreate and used to delay the re-check after a manual sync; onPause
	 * removes any pending post.
	 */
	private Handler handler;
	private Runnable syncRunnable;

	/**
	 * Re-runs the full logout check, which may log the user out if the sync cleared every blocker.
	 */
	private class SyncRunnable implements Runnable {
		@Override
		public void run() {
			showRowsInActivity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout_screen);
		toolBar = findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);

		prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(
						ApplicationContextProvider.getContext()));
		String userName = prefs.getString("userName", null);

		setTitle(getString(R.string.before_you_logout));

		// Night shift mode needs the config value "Y" (any case) and the workingOverMidnight flag
		// both set. For example, "y" with the flag false leaves it false, and a missing value also
		// leaves it false.
		String isUserWorkingOverMidnight = prefs.getString("support_for_working_over_midnight",null);
		isNightShiftEmp = false;
		if(isUserWorkingOverMidnight != null)
		{
			if(isUserWorkingOverMidnight.equalsIgnoreCase("Y"))
			{
				if(prefs.getBoolean("workingOverMidnight", false))
				{
					isNightShiftEmp = true;
				}
			}
		}

		// Views must be bound here because onResume touches them immediately.
		InitializeVariables();
		handler = new Handler();
		syncRunnable = new SyncRunnable();
	}

	/**
	 * Used by the logout button when unsynced data remains, handing this activity to
	 * LogoutAsyncTask.
	 */
	private void executeLogoutAsyncTask() {
		LogoutAsyncTask logoutAsync = new LogoutAsyncTask(LogoutScreenActivity.this);
		logoutAsync.execute();
		return;
	}

	private void startTimesheetGenericActivity(TimeSheet timesheet) {
		final Intent timesheetViewIntent = new Intent(this, TimeSheetGenericActivity.class);
		timesheetViewIntent.putExtra("timesheet", timesheet);
		startActivity(timesheetViewIntent);
	}

	private void InitializeVariables() {
		logoutButton = (Button) findViewById(R.id.logoutButton);
		logoutTimesheetTableRow = findViewById(R.id.logoutTimesheetTableRow);
		logoutLoneworkerTableRow = findViewById(R.id.logoutLoneworkerTableRow);
		logoutUnsynchedTableRow = findViewById(R.id.logoutUnsynchedTableRow);
		logoutBreakTimesheetTableRow = findViewById(R.id.logoutBreakTimesheetTableRow);
		logoutCustomTimesheetTableRow = findViewById(R.id.logoutCustomTimesheetTableRow);
		logoutTimesheetSummaryTableRow = findViewById(R.id.logoutTimesheetSummaryTableRow);

		logoutTimesheetTextView = findViewById(R.id.logoutTimesheetTextView);
		logoutBreakTimesheetTextView = findViewById(R.id.logoutBreakTimesheetTextView);
		logoutCustomTimesheetTextView = findViewById(R.id.logoutCustomTimesheetTextView);
		logoutLoneWorkderTextView = findViewById(R.id.logoutLoneWorkderTextView);

		logoutLoneWorkderHeaderTextView = findViewById(R.id.logoutLoneWorkderHeaderTextView);
		logoutTimesheetHeaderTextView = findViewById(R.id.logoutTimesheetHeaderTextView);
		logoutUnsynchedHeaderTextView = findViewById(R.id.logoutUnsynchedHeaderTextView);
		logoutBreakTimesheetHeaderTextView = findViewById(R.id.logoutBreakTimesheetHeaderTextView);
		logoutCustomTimesheetHeaderTextView = findViewById(R.id.logoutCustomTimesheetHeaderTextView);
		logout_sync_status = findViewById(R.id.logout_sync_status);
		mProgressFormView = findViewById(R.id.task_status);

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("result", true);
		setResult(RESULT_CANCELED, intent);

		finish();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the check so the gap result is recomputed on every resume. It stays false
		// when the summary capabilities are absent.
		isTimesheetGapAndOverlap=false;
		// The listeners are rebound on every resume. This restores the unsynced row's listener,
		// which is removed while a sync is running.
		showRowsInActivity();
		clickLogoutUnsyncButton();

		clickLogoutButton();

	}

	private void clickLogoutButton() {
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With unsynced data the async task takes over. Otherwise the event definitions
				// are cleared, the customer config stale time is zeroed, the nearby and vehicle
				// call times are reset, and logout proceeds without a prompt.
				if (isUnsynchedDataAvailable()) {
					executeLogoutAsyncTask();
				} else {
					SharedPreferences eventPrefs = new ObscuredSharedPreferences(
							ApplicationContextProvider.getContext(),
							ApplicationContextProvider.getContext().getSharedPreferences("eventDefinitions", Context.MODE_PRIVATE));
					final SharedPreferences.Editor customerCfgPrefEditor;
					SharedPreferences prefs = new ObscuredSharedPreferences(
							ApplicationContextProvider.getContext(),
							PreferenceManager.getDefaultSharedPreferences(
									ApplicationContextProvider.getContext()));
					customerCfgPrefEditor = prefs.edit();
					eventPrefs.edit().clear().commit();
					customerCfgPrefEditor.putLong(MainMenuActivity.customerConfigStaleTimePreference, 0);
					customerCfgPrefEditor.commit();
					AssociateSearchNearbyStaleHelper.resetAllServerCallTime();
					AssociatedVehicleStaleHelper.resetAllServerCallTime();
					postLogout(false);
				}
			}
		});
	}

	private void clickLogoutUnsyncButton() {
		logoutUnsynchedTableRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A sync is only attempted with a network connection. Without one, an alert is
				// shown and the row stays clickable.
				if(ServiceHelper.isInternetConnectionAvailable()) {
					logout_sync_status.setVisibility(View.VISIBLE);
					// The listener is dropped so repeated taps cannot start parallel syncs until
					// onResume rebinds it.
					logoutUnsynchedTableRow.setOnClickListener(null);
					DelegateTimeSheetAPI.getInstance().postTimesheetEvents();
					DelegateTaskAPI.getInstance().syncTaskEvents(-1, 1);
					// Any earlier pending re-check is removed, so only one check runs, six seconds
					// after the latest tap.
					if (syncRunnable != null) {
						handler.removeCallbacks(syncRunnable);
					}
					// Refresh the rows after 6 seconds, giving the sync time to run
					handler.postDelayed(syncRunnable, TimeUnit.SECONDS.toMillis(6));

				} else {
					ExceptionUtil.showErrorAlert(LogoutScreenActivity.this,getString(R.string.NO_NETWORK_CONNECTION));
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the pending re-check so showRowsInActivity, which can log out and finish, does
		// not run while the screen is not in front.
		if (syncRunnable != null) {
				handler.removeCallbacks(syncRunnable);
		}
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the progress view keeps its layout space. It does
	 * nothing if the view is absent from the layout.
	 */
	public void showProgress(final boolean show) {
		if (mProgressFormView != null) {
			if (show)
				mProgressFormView.setVisibility(View.VISIBLE);
			else
				mProgressFormView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns true only when all of these hold: no lone worker alarm is acknowledged, there is no
	 * open work shift, no open 1012 or 2016 record, and no unsynced data. When both summary
	 * capabilities are held, the summary must also report no gaps or overlaps. For example, with
	 * everything else clear but an overlap found, the result is false.
	 */
	public boolean isOKToLogout() {
		TimeSheet timesheetWorkShipRecord = getUncompletedTimesheetWorkShipRecord();
		TimeSheet timesheetBreakRecord = getUncompletedTimesheetBreakOrCustom(1012);
		TimeSheet timesheetCustomRecord = getUncompletedTimesheetBreakOrCustom(2016);
		ObscuredSharedPreferences lwPrefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				ApplicationContextProvider.getContext().getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE));
		boolean result=false;
		// The summary check runs synchronously on the calling thread between the two progress
		// calls. As a side effect it sets the field that showRowsInActivity later reads.
		if(TechAuthorizationUtil.hasCapability("timesheetSummaryCheckForGapsAndOverlapAtEndOfShift") && TechAuthorizationUtil.hasCapability("timesheetSummaryViewTimesheetSummary")) {
			showProgress(true);
			Utils obj=new Utils();
			isTimesheetGapAndOverlap=obj.isTimesheetSummaryOverlapAvailable();
			showProgress(false);
		}
		result = (!lwPrefs.getBoolean("isLoneworkeracknowledged", false)) && (timesheetWorkShipRecord == null) && (timesheetBreakRecord == null) && (timesheetCustomRecord == null) &&(!isUnsynchedDataAvailable());
		if(TechAuthorizationUtil.hasCapability("timesheetSummaryCheckForGapsAndOverlapAtEndOfShift") && isTimesheetGapAndOverlap && TechAuthorizationUtil.hasCapability("timesheetSummaryViewTimesheetSummary"))
		{
			result=false;
		}
		System.out.println("isOKToLogout" + " - " + result);
		return result;

	}

	/**
	 * Logs out with no prompt when nothing blocks it. Otherwise it queries the open records again
	 * and configures each row. The blocker rows are only ever set to GONE here, so a hidden row
	 * stays hidden for this activity's lifetime. The summary row is the only one made VISIBLE
	 * again.
	 */
	private void showRowsInActivity() {

		if (isOKToLogout()) {
			postLogout(false);
		} else {
			final TimeSheet timesheetWorkShipRecord = getUncompletedTimesheetWorkShipRecord();
			final TimeSheet timesheetBreakRecord = getUncompletedTimesheetBreakOrCustom(1012);
			final TimeSheet timesheetCustomRecord = getUncompletedTimesheetBreakOrCustom(2016);
			// The summary row starts hidden. It is shown only when both capabilities are held and
			// a gap or overlap was found.
			logoutTimesheetSummaryTableRow.setVisibility(View.GONE);

			if (TechAuthorizationUtil.hasCapability("timesheetSummaryCheckForGapsAndOverlapAtEndOfShift") && TechAuthorizationUtil.hasCapability("timesheetSummaryViewTimesheetSummary")) {
				if (isTimesheetGapAndOverlap) {
					logoutTimesheetSummaryTableRow.setVisibility(View.VISIBLE);
					logoutTimesheetSummaryTableRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Intent timesheetSummaryViewIntent = new Intent(LogoutScreenActivity.this, TimesheetSummaryActivity.class);
							startActivity(timesheetSummaryViewIntent);
						}
					});
				} else {
					logoutTimesheetSummaryTableRow.setVisibility(View.GONE);
				}
			}
			// The record is captured as final so the click listener opens TimeSheetGenericActivity
			// with that exact timesheet.
			if (timesheetWorkShipRecord != null) {

				logoutTimesheetHeaderTextView.setText(getString(R.string.please_record_endworkshift));
				logoutTimesheetTableRow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startTimesheetGenericActivity(timesheetWorkShipRecord);
					}
				});
			} else {
				logoutTimesheetTableRow.setVisibility(View.GONE);
			}
			if (timesheetBreakRecord != null) {
				logoutBreakTimesheetHeaderTextView.setText(getString(R.string.enter_endbreak_event));
				logoutBreakTimesheetTableRow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startTimesheetGenericActivity(timesheetBreakRecord);
					}
				});

			} else {
				logoutBreakTimesheetTableRow.setVisibility(View.GONE);
			}
			// Unlike the shift and break rows, the custom record opens TimeSheetCustomActivity.
			if (timesheetCustomRecord != null) {
				logoutCustomTimesheetHeaderTextView.setText(getString(R.string.enter_endcustom_event));
				logoutCustomTimesheetTableRow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final Intent timesheetViewIntent = new Intent(LogoutScreenActivity.this, TimeSheetCustomActivity.class);
						timesheetViewIntent.putExtra("timesheet", timesheetCustomRecord);
						startActivity(timesheetViewIntent);

					}
				});

			} else {
				logoutCustomTimesheetTableRow.setVisibility(View.GONE);
			}

			ObscuredSharedPreferences lonePerferences = new ObscuredSharedPreferences(
					ApplicationContextProvider.getContext(),
					ApplicationContextProvider.getContext().getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE));
			// The same acknowledged flag that isOKToLogout checks decides whether the lone worker
			// row is shown.
			if (lonePerferences.getBoolean("isLoneworkeracknowledged", false)) {

				logoutLoneWorkderHeaderTextView.setText(getString(R.string.please_cancel_alarm));
				logoutLoneworkerTableRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent timesheetViewIntent = new Intent(LogoutScreenActivity.this, LoneWorkerActivity.class);
						startActivity(timesheetViewIntent);
					}
				});

			} else {
				logoutLoneworkerTableRow.setVisibility(View.GONE);
			}
				// Unsynced data only gets a waiting message here. Clicks on this row are bound
				// separately in clickLogoutUnsyncButton.
				if (isUnsynchedDataAvailable()) {
					logoutUnsynchedHeaderTextView.setText(getString(R.string.please_wait_tosync));


				} else {
					logoutUnsynchedTableRow.setVisibility(View.GONE);
			}
			}


	}

	/**
	 * True if either timesheets have unsynced ids or task progressions are waiting to sync. A null
	 * result from either source counts as nothing pending.
	 */
	private static boolean isUnsynchedDataAvailable() {
		boolean isUnsynced = false;

		long[] unsyncedTimesheetIds = DelegateTimeSheetAPI.getInstance().getUnSyncedDataAsIds(null);
		if (unsyncedTimesheetIds != null && unsyncedTimesheetIds.length > 0)
			isUnsynced = true;

		List<TaskProgression> unsyncedTaskList = DelegateTaskAPI.getInstance().getTaskProgressionUnsyncedList();
		if (unsyncedTaskList != null && unsyncedTaskList.size() > 0)
			isUnsynced = true;

		return isUnsynced;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the screen without setting any result.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The window starts at midnight today with no end, or in night shift mode runs from
	 * Utils.getNightshiftDay(1) to getNightshiftDay(2). Type 2015 is checked first, then 2012. For
	 * each type, only the first entry is examined, and it is returned if it has a start but no
	 * end.
	 */
	private static TimeSheet getUncompletedTimesheetWorkShipRecord() {
		int[] workShiftMode = { 2015 };
		// Truncates to local midnight. For example, a call at 14:30:05 yields today 00:00:00.000.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date nightTimeFrom = Utils.getNightshiftDay(1);
		Date nightTimeTo = Utils.getNightshiftDay(2);
		List<TimeSheet> unpaidBreaktimesheetList = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(workShiftMode,isNightShiftEmp?nightTimeFrom:cal.getTime(),isNightShiftEmp?nightTimeTo:null,0);
		List<TimeSheet> timeSheets = DelegateTimeSheetAPI.getInstance()
				.getTimeSheetDetailsByDate(new int[] { 2012 },!isNightShiftEmp?cal.getTime():nightTimeFrom,isNightShiftEmp?nightTimeTo:null,0);

		if(unpaidBreaktimesheetList == null)
			return null;
		if (unpaidBreaktimesheetList.size() > 0 && unpaidBreaktimesheetList.get(0).getEventOccuredStartDt() != null
				&& unpaidBreaktimesheetList.get(0).getEventOccuredEndDt() == null) {
			return unpaidBreaktimesheetList.get(0);
		}
		if (timeSheets == null)
			return null;
		if (timeSheets.size() > 0 && timeSheets.get(0).getEventOccuredStartDt() != null) {
			if (timeSheets.get(0).getEventOccuredEndDt() == null) {
				return timeSheets.get(0);
			}
		}
		return null;
	}

	/**
	 * Uses the same date window as the work shift lookup, but scans every record of the given
	 * type. It returns the first one that has started without ending, or null.
	 */
	private static TimeSheet getUncompletedTimesheetBreakOrCustom(int eventType) {

		// checking for uncompleted timesheet record of the given eventType
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Date nightTimeFrom = Utils.getNightshiftDay(1);
		Date nightTimeTo = Utils.getNightshiftDay(2);
		List<TimeSheet> timeSheets = DelegateTimeSheetAPI.getInstance()
				.getTimeSheetDetailsByDate(new int[] { eventType },!isNightShiftEmp?cal.getTime():nightTimeFrom,isNightShiftEmp?nightTimeTo:null,0);

		if(timeSheets == null)
			return null;
		for (TimeSheet timeSheet : timeSheets) {
			if (timeSheet.getEventOccuredStartDt() != null) {
				if (timeSheet.getEventOccuredEndDt() == null) {
					return timeSheet;
				}
			}
		}
		return null;
	}

	/**
	 * With isPrompt true, a dialog asks first: the positive button calls processLogout and the
	 * negative button does nothing. With false, logout happens at once. Both calls in this
	 * activity pass false.
	 */
	public void postLogout(Boolean isPrompt) {
		// isPrompt must not be null, because unboxing it here would throw a NullPointerException.
		if (isPrompt) {

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						processLogout();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//No button clicked
						break;
					}
				}
			};

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(LogoutScreenActivity.this, R.style.WelvavexDialog));
			builder.setMessage(getString(R.string.please_wait_tosync_server)).setTitle(getResources().getText(R.string.alert))
					.setPositiveButton(getResources().getText(R.string.logout), dialogClickListener)
					.setNegativeButton(getResources().getText(R.string.cancel), dialogClickListener).show();
		} else {
			processLogout();
		}
	}

	/**
	 * Location tracking is stopped first. Then IS_LOGGED_IN is set false and the config stale time
	 * is zeroed. The lone worker alarm, the account, notifications and stale timers are cleared
	 * next, and navigation comes last.
	 */
	private void processLogout() {

		StopLocationService();

		SharedPreferences prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(
						ApplicationContextProvider.getContext()));
		SharedPreferences.Editor customerCfgPrefEditor = prefs.edit();
		customerCfgPrefEditor.putBoolean("IS_LOGGED_IN", false);
		customerCfgPrefEditor.putLong(MainMenuActivity.customerConfigStaleTimePreference, 0);
		customerCfgPrefEditor.commit();

		processLoneWorkerLogout();

		String userName = prefs.getString("userName", null);
		// TECH_LOGIN is cleared in every case. The device account is removed only when FML_LOGIN
		// is not exactly "TRUE", and the removal result is only logged by the callback.
		String fmlUserString = FMAccountManager.getUserData(userName, "FML_LOGIN");
		FMAccountManager.updateUserData(userName,"TECH_LOGIN", null);
		if (null != fmlUserString && fmlUserString.equals("TRUE")) {
			System.out.println(" FML Logged In User. Accounts will not be removed");
		} else {
			FMAccountManager.removeAccount(prefs.getString("userName", null),new AccountManagerCallback(){

					@Override
					public void run(AccountManagerFuture future) {
						try {
							System.out.println("Technician App Account Removed Successfully - "+
									future.getResult() +future);
						} catch (OperationCanceledException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (AuthenticatorException e) {
							e.printStackTrace();
						}
					}

			});

		} 

		
		System.out.println("result Intent set");

		// Cancels every notification this app posted, beyond the lone worker one already
		// cancelled.
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();


		AssociateSearchNearbyStaleHelper.resetAllServerCallTime();
		AssociatedVehicleStaleHelper.resetAllServerCallTime();
		// With no calling activity, the screen was started without expecting a result, so it opens
		// LoginActivity itself. Otherwise it returns RESULT_OK with result=true for the caller to
		// act on.
		if (getCallingActivity() == null) {
			System.out.println("logout successful");

			final Intent loginActivity = new Intent(LogoutScreenActivity.this,LoginActivity.class);
			startActivity(loginActivity);
			finish();

		} else {
			Intent intent = new Intent();
			intent.putExtra("result", true);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Cancels the scheduled alarm, notification id 100 and the alarm playing service. Vibration is
	 * cancelled only when the VIBRATE permission check passes.
	 */
	private void processLoneWorkerLogout() {
		LoneWorkerAlarmHelper loneWorkerAlarmHelper = new LoneWorkerAlarmHelper();
		loneWorkerAlarmHelper.cancelAlarm(getApplicationContext());
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(100);

		Intent intent = new Intent(getApplicationContext(), LoneWorkerAlarmPlayingService.class);
		getApplicationContext().stopService(intent);


		if(PermissionUtil.checkPermission("android.permission.VIBRATE")){
			Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
			vibrator.cancel();
		}

	}
	/**
	 * Sends a local broadcast with action STOP_SERVICE_CORE and WATCHDOG_ACTION set to
	 * STOP_TRACKING_LOGOUT, through the tech app context.
	 */
	private void StopLocationService() {
		Intent intent = new Intent();
		intent.setAction("STOP_SERVICE_CORE");
		Bundle extras = new Bundle();

		extras.putString("WATCHDOG_ACTION", "STOP_TRACKING_LOGOUT");
		intent.putExtras(extras);
		LocalBroadcastHelper.sendBroadcast(TechAppContextProvider.getContext(), intent);
	}

}
