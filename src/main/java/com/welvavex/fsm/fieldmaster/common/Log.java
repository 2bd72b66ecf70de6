/*
 * Thin wrapper over android.util.Log, switched off by isLogger, that also keeps error messages for
 * later upload. Each error-level message is appended, with a GMT timestamp, to a JSON list under
 * the errorLogs key in obscured default preferences. reportErrorLogIfAny sends that list through
 * the auth API's logMessage and then trims what it sent. Appending and trimming both lock on the
 * Log class, so an error logged while a report is being sent is kept.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.auth.DelegateAuthAPI;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Log { 
	public static final int LOG_TYPE_DEBUG 	= 0;
	public static final int LOG_TYPE_INFO 	= 1;
	public static final int LOG_TYPE_ERROR 	= 2;
	public static final int LOG_TYPE_VERBOSE= 3;
	public static final int LOG_TYPE_WARNING= 4;

	public static Log logger = null;
	/**
	 * Global switch: when false, printLog drops every message, and errors are not stored either.
	 */
	public static boolean isLogger = true;

	public static void printLog(int type, String tag, String msg) {

		if (isLogger) {
			// A type value outside the five constants matches no case and is dropped.
			switch (type) {
			case LOG_TYPE_DEBUG:
				android.util.Log.d(tag, msg);
				break;
			case LOG_TYPE_INFO:
				android.util.Log.i(tag, msg);
				break;
			case LOG_TYPE_ERROR:
				android.util.Log.e(tag, msg);
				appendErrorPreference(tag, msg);

				break;
			case LOG_TYPE_WARNING:
				android.util.Log.w(tag, msg);
				break;
			case LOG_TYPE_VERBOSE:
				android.util.Log.v(tag, msg);
				break;
			}
		}
	}

	/**
	 * Read-modify-write of the whole list; holding the class lock keeps it from interleaving with
	 * the trim in reportErrorLogIfAny and losing entries.
	 */
	private static synchronized void appendErrorPreference(String title, String message) {
		SharedPreferences prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

		Gson gson = new Gson();
		String previousErrorLogList = prefs.getString("errorLogs", null);
		ArrayList<String> errorLogList;
		// The literal Z in the pattern only holds because the time zone is set to GMT before
		// formatting.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");


		if (previousErrorLogList != null && previousErrorLogList.length() > 0) {
			errorLogList = gson.fromJson(previousErrorLogList, ArrayList.class);
		}else{
			errorLogList = new ArrayList<String>();
		}
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String exceptionDateTime = sdf.format(new Date());
		errorLogList.add("Exception Occured Time:"+ exceptionDateTime+"," + title + " : "+message);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("errorLogs", gson.toJson(errorLogList));
		ed.commit();
	}


	/**
	 * Builds a multi-line report of the message, the exception text and device build details; if
	 * the package lookup fails, the version line reads null.
	 */
	private String getErrorString(String message, String exceptionMessage){
		StringBuilder errorMsg = new StringBuilder();
		PackageInfo pInfo = null;
		try {
			pInfo = ApplicationContextProvider.getContext().getPackageManager().getPackageInfo(ApplicationContextProvider.getContext().getPackageName(), 0);
		} catch (Exception e) {
		} 
		String version = null;
		if (pInfo != null) {
			version = pInfo.versionName;
		}
		if (message != null) {
			errorMsg.append("mesage : ").append(message).append("\n");
		}
		errorMsg.append("Exception message : ").append(exceptionMessage).append("\n");
		errorMsg.append("Device: ").append(Build.DEVICE).append("\n");
		errorMsg.append("Model: ").append(Build.MODEL).append("\n");
		errorMsg.append("Release: ").append(Build.VERSION.RELEASE).append("\n");
		errorMsg.append("Version: ").append(version).append("\n");
		errorMsg.append("SDK: ").append(Build.VERSION.SDK).append("\n");

		return errorMsg.toString();

	}
	/**
	 * Sends each stored entry through logMessage and then removes the sent entries from the key, so
	 * they are not sent again on the next call.
	 */
	public static void reportErrorLogIfAny(){
		SharedPreferences prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		Gson gson = new Gson();
		String PreviousErrorLog = prefs.getString("errorLogs", null);
		System.out.println("Log :: PreviousErrorLog  "+PreviousErrorLog);

		if (PreviousErrorLog != null && PreviousErrorLog.trim().length() > 0) {
			ArrayList<String> errorLogList = (ArrayList<String>)gson.fromJson(PreviousErrorLog, ArrayList.class);
			System.out.println("Log :: errorLogList  "+errorLogList);

			// Entries are sent outside the lock, so errors logged during the API calls are not
			// blocked.
			for(String errorlog:errorLogList){
				DelegateAuthAPI.getInstance().logMessage(errorlog);
			}
			synchronized (Log.class) {
				String currentErrorLog = prefs.getString("errorLogs", null);
				ArrayList<String> currentList = (currentErrorLog != null && currentErrorLog.trim().length() > 0)
						? (ArrayList<String>)gson.fromJson(currentErrorLog, ArrayList.class) : new ArrayList<String>();
				// Removes only as many leading entries as were sent; anything appended meanwhile
				// sits after them and survives. With 3 sent and 5 now stored, the first 3 go and 2
				// remain.
				currentList.subList(0, Math.min(errorLogList.size(), currentList.size())).clear();
				SharedPreferences.Editor ed = prefs.edit();
				// Stores null when nothing remains, rather than an empty JSON list.
				ed.putString("errorLogs", currentList.isEmpty() ? null : gson.toJson(currentList));
				ed.commit();
			}
		}

	} 
	/**
	 * These overloads take the tag from a Class's toString, so it reads "class " plus the full
	 * name; the two-argument form always logs at info level with a fixed prefix.
	 */
	public static void printLog(int type, Object object, String msg) { 

		printLog(type, object.getClass().toString(), msg);

	}
	public static void printLog(int type, Class classname, String msg) { 

		printLog(type, classname.toString(), msg);

	}
	public static void printLog(Object object, String msg) { 

		printLog(LOG_TYPE_INFO, "FieldMaster Technician : "+object.getClass().toString(), msg);

	}
}
