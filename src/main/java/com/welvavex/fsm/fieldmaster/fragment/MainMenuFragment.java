/*
 * Builds the home screen from the employee record stored in preferences, showing the name and
 * vehicle labels and wiring each menu row to open its screen and log an analytics event. The
 * profile picture runs through onActivityResult as a chain of requests: camera or gallery first,
 * then the crop screen, then previewCapturedImage. The fromPhoto flag tells the later steps which
 * source the file came from. Two folders are shared across these steps: a Technician folder under
 * the app's files directory, used by the camera, and the private TechApp directory, which holds
 * the picture that is shown. Logout, once confirmed, either goes through LogoutScreenActivity or
 * through postLogout and processLogout, and both end by finishing the host and starting
 * LoginActivity.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AndroidRuntimeException;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.ContactActivity;
import com.welvavex.fsm.fieldmaster.activity.LocateNearbyChooseActivity;
import com.welvavex.fsm.fieldmaster.activity.LoginActivity;
import com.welvavex.fsm.fieldmaster.activity.LogoutScreenActivity;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.activity.ReportMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.SettingsMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetGenericActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetMenuActivity;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.PermissionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.receiver.LoneWorkerAlarmHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.LoneWorkerAlarmPlayingService;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.DelegateEmployeeAPI;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.List;

/**
 * Home screen menu: employee info, profile picture and navigation rows.
 * 
 */
public class MainMenuFragment extends Fragment {
	/**
	 * onActivityResult switches on these codes.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	/**
	 * The camera writes straight into the file behind the FileProvider URI built in takePicture,
	 * so no image data is read from its result intent.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	/**
	 * Both picture sources end in this crop request, so the crop result alone cannot tell them
	 * apart; fromPhoto does.
	 */
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	/**
	 * Sent with LogoutScreenActivity; only a RESULT_OK reply finishes the host and opens
	 * LoginActivity.
	 */
	public static final int REQUEST_CODE_LOGOUT = 0x4;

	/**
	 * The only type the file helpers accept; any other value makes them return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * Static, so it outlives this instance; it is set in onCreateView and cleared in onDestroy.
	 */
	public static MainMenuActivity activity;

	TableRow todayTasksRow, reportsRow, contactsRow, timesheetRow, nearbyRow, settingsRow;
	TableRow logoutView;
	TableRow loneWorkerRow;
	ImageView empPicture;
	View view;
	RelativeLayout empInfoLayout;
	/**
	 * Shared by the nearby, timesheet and settings listeners: each resets it to null, may set a
	 * status or exception message, then passes it to ExceptionUtil.showErrorInfo.
	 */
	String errorString = null;

	TextView employeeName;

	/**
	 * Public, and replaced by a new TextView in disableEmployeeDetailsProgressbar, so a reference
	 * taken earlier may point at a view no longer in the layout.
	 */
	public TextView vehicleName;

	/**
	 * Kept as a field so the item listener of the picture dialog can dismiss the dialog that
	 * builder.create returns.
	 */
	AlertDialog levelDialog = null;
	Employee employee;
	String displayName = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	private static final String RETURN_ACTION = "com.welvavex.MainMenuFragment";

	ContextWrapper contextWrapper = null;
	private static final String IMAGE_DIRECTORY_NAME = "TechApp";
	private static final String PHOTO_DIRECTORY_NAME = "/sdcard/Technician";
	/**
	 * Private TechApp directory from getDir, set in onCreateView; getOutputMediaFile,
	 * previewCapturedImage and removeProfiledImage all need it set first.
	 */
	File mediaStorageDir = null;
	/**
	 * The employee's resource id as text, used as the file name <id>.jpg in both folders; if no
	 * employee was stored it stays null, and string concatenation then yields "null.jpg".
	 */
	String profilePhotoempname;
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

	/**
	 * True after a camera capture and false after a gallery pick; previewCapturedImage copies the
	 * camera file only when true, and a cancelled crop deletes the picture only when false.
	 */
	boolean fromPhoto = false;

	/**
	 * Overwritten at each step of the picture flow: first the camera content URI, then plain file
	 * URIs for cropping and preview.
	 */
	private Uri fileUri;
	/**
	 * Read for IS_MTRACK_ENABLED by disableEmployeeDetailsProgressbar; onCreateView builds its own
	 * local copy the same way.
	 */
	SharedPreferences prefs =
	        new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
	                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider
	                        .getContext()));
	/**
	 * Opened in initializeListMapTogglePref; the single editor is reused by the tasks and contacts
	 * listeners, and each of them commits its own changes.
	 */
	SharedPreferences listmapTogglePref;
	SharedPreferences.Editor listMapToggleEditor;

	ImageView vehicleIcon;
	ProgressBar progressbar;

	private View mProgressFormView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_main_menu, container, false);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		mProgressFormView = view.findViewById(R.id.progress_status);
		/**
		 * Get the main activity, so that we can update the UI
		 */
		activity = (MainMenuActivity) this.getActivity();
		final Resources resources = getResources();

		empInfoLayout = (RelativeLayout) view.findViewById(R.id.empinfolayout);
		employeeName = (TextView) view.findViewById(R.id.employee_name_view);
		vehicleName = (TextView) view.findViewById(R.id.vehicle_view);
		vehicleName.setTextColor(Color.WHITE);
		vehicleIcon = (ImageView) view.findViewById(R.id.vehicleicon);

		// Must run before any row can be clicked, because the tasks and contacts listeners write
		// through listMapToggleEditor.
		initializeListMapTogglePref();

		/**
		 * initialize the view components with the employee details
		 */
		SharedPreferences prefs =
		        new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
		                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider
		                        .getContext()));
		// getDir creates TechApp if it is absent; this directory is separate from the
		// files-directory Technician folder that the camera path uses.
		contextWrapper = new ContextWrapper(activity.getApplicationContext());
		mediaStorageDir = contextWrapper.getDir(IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);

		String empJson = prefs.getString("Employee", "");
		// A missing key yields an empty string, which Gson turns into null, so the employee block
		// then stays as inflated.
		employee = new Gson().fromJson(empJson, Employee.class);
		if (employee != null) {
			// The last name, a comma and the first name: last "Ray" and first "Ann" give "Ray,
			// Ann"; an empty last name gives just "Ann".
			displayName =
			        (employee.getLastName().length() > 0) ? employee.getLastName() + ", "
			                + employee.getFirstName() : employee.getFirstName();

			profilePhotoempname = String.valueOf(employee.getResourceId());
			String vehicle_name = employee.getDeviceLabel();

			if (displayName != null && displayName.length() > 0)
				employeeName.setText(displayName);

			if (vehicle_name != null && vehicle_name.length() > 0) {
				vehicleName.setText(vehicle_name);
			} else {
				vehicleName.setText(resources.getText(R.string.no_vehicle_associated).toString());
			}

			// A missing flag counts as enabled, which hides the vehicle label.
			if (prefs.getBoolean("IS_MTRACK_ENABLED", true)) {
				vehicleName.setVisibility(View.GONE);
			}

		}

		empPicture = (ImageView) view.findViewById(R.id.employee_profile_picture);
		// Shows any picture already saved for this employee. fromPhoto is still false here, so
		// nothing is copied first, and a failure only leaves the layout's default image.
		try {
			previewCapturedImage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		empPicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle eventParam = new Bundle();
				eventParam.putString("category", "Home");
				eventParam.putString("action", "Button Pressed");
				eventParam.putString("label", "Profile Picture");

				mFirebaseAnalytics.logEvent("button_pressed", eventParam);

				// The switch below relies on this array order: 0 is the camera, 1 the gallery, 2
				// removal.
				final CharSequence[] options =
				        { resources.getText(R.string.take_picture),
				                resources.getText(R.string.select_from_gallery),
				                resources.getText(R.string.remove_profile_picture) };
				AlertDialog.Builder builder =
				        new AlertDialog.Builder(new ContextThemeWrapper(activity,
				                R.style.WelvavexDialog));
				builder.setTitle(resources.getText(R.string.select_profile_picture));
				builder.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							// Without camera permission nothing starts; the dialog is dismissed
							// either way.
							if (PermissionUtil.checkPermission(Manifest.permission.CAMERA)) {
								takePicture();
							}
							levelDialog.dismiss();
							break;

						case 1:
							openGallery();
							levelDialog.dismiss();
							break;
						case 2:
							removeProfiledImage();
							levelDialog.dismiss();
							break;

						}

					}
				});
				levelDialog = builder.create();
				levelDialog.show();

			}
		});

		todayTasksRow = (TableRow) view.findViewById(R.id.todaysTaskTableRow);
		todayTasksRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle eventParam = new Bundle();
				eventParam.putString("category", "Home");
				eventParam.putString("action", "Menu Click");
				eventParam.putString("label", "My Tasks");

				mFirebaseAnalytics.logEvent("menu_clicked", eventParam);
				Intent todaysTaskintent = new Intent(getActivity(), MyTasksActivity.class);
				// commit writes synchronously, so both values are already stored when the tasks
				// screen starts.
				listMapToggleEditor.putString("toggle", "list");
				listMapToggleEditor.putBoolean("isToggleClicked", false);
				listMapToggleEditor.commit();
				startActivity(todaysTaskintent);
			}
		});

		reportsRow = (TableRow) view.findViewById(R.id.reportTableRow);
		reportsRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle eventParam = new Bundle();
				eventParam.putString("category", "Home");
				eventParam.putString("action", "Button Pressed");
				eventParam.putString("label", "My Reports");

				mFirebaseAnalytics.logEvent("button_pressed", eventParam);

				// Any exception from starting the reports screen is only printed; no error is
				// shown to the user.
				try {
					Intent reportsintent = new Intent(getActivity(), ReportMenuActivity.class);
					startActivity(reportsintent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		loneWorkerRow = (TableRow) view.findViewById(R.id.loneWorkerRow);
		loneWorkerRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent loneWorkerintent = new Intent(getActivity(), LoneWorkerActivity.class);
				startActivity(loneWorkerintent);
			}
		});

		nearbyRow = (TableRow) view.findViewById(R.id.nearbyTableRow);

		nearbyRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle eventParam = new Bundle();
				eventParam.putString("category", "Home");
				eventParam.putString("action", "Menu Click");
				eventParam.putString("label", "Find Nearby");

				mFirebaseAnalytics.logEvent("menu_clicked", eventParam);
				errorString = null;
				GPSTracker gpsTracker = GPSTracker.getInstance();

				// Opening the screen needs both a connection and the status string
				// LOCATION_AVAILABLE. Otherwise the location status, or NO_NETWORK_CONNECTION when
				// offline, becomes the error passed on below.
				if (ServiceHelper.isInternetConnectionAvailable()) {
					String locationStatus = gpsTracker.getLocationStatus();
					if (locationStatus.equals("LOCATION_AVAILABLE")) {
						Intent nearbyintent = new Intent(getActivity(), LocateNearbyChooseActivity.class);
						startActivity(nearbyintent);
					} else {
						errorString = locationStatus;
					}
				} else {
					errorString = "NO_NETWORK_CONNECTION";
				}
				// Reached on every path, with errorString null when the screen was started.
				ExceptionUtil.showErrorInfo(activity, errorString);
			}
		});

		contactsRow = (TableRow) view.findViewById(R.id.contactsTableView);
		contactsRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle eventParam = new Bundle();
				eventParam.putString("category", "Home");
				eventParam.putString("action", "Menu Click");
				eventParam.putString("label", "My Contacts");

				mFirebaseAnalytics.logEvent("menu_clicked", eventParam);

				// When offline the contacts screen is not opened and the toggle is not written.
				if (ServiceHelper.isInternetConnectionAvailable()) {
					Intent contactIntent = new Intent(getActivity(), ContactActivity.class);
					listMapToggleEditor.putString("toggle", "list");
					listMapToggleEditor.commit();
					startActivity(contactIntent);
				} else {
					ExceptionUtil.showErrorInfo(activity, "NO_NETWORK_CONNECTION");
				}
			}
		});

		timesheetRow = (TableRow) view.findViewById(R.id.timesheetTableRow);
		timesheetRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle eventParam = new Bundle();
				eventParam.putString("category", "Home");
				eventParam.putString("action", "Menu Click");
				eventParam.putString("label", "My Timesheet & Activities");

				mFirebaseAnalytics.logEvent("menu_clicked", eventParam);

				errorString = null;
				// Both catch blocks do the same thing: the exception message, or null when
				// starting succeeded, goes to ExceptionUtil below.
				try {
					Intent intent = new Intent(getActivity(), TimesheetMenuActivity.class);
					startActivity(intent);
				} catch (AndroidRuntimeException e) {
					e.printStackTrace();
					errorString = e.getMessage();
				} catch (Exception e) {
					e.printStackTrace();
					errorString = e.getMessage();
				}
				ExceptionUtil.showErrorInfo(activity, errorString);
			}
		});

		settingsRow = (TableRow) view.findViewById(R.id.settingsTableRow);
		settingsRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle eventParam = new Bundle();
				eventParam.putString("category", "Home");
				eventParam.putString("action", "Menu Click");
				eventParam.putString("label", "Settings");
				mFirebaseAnalytics.logEvent("menu_clicked", eventParam);
				errorString = null;
				try {
					Intent intent = new Intent(getActivity(), SettingsMenuActivity.class);
					startActivity(intent);
				} catch (AndroidRuntimeException e) {
					e.printStackTrace();
					errorString = e.getMessage();
				} catch (Exception e) {
					e.printStackTrace();
					errorString = e.getMessage();
				}
				ExceptionUtil.showErrorInfo(activity, errorString);
			}
		});

		// This local shadows the static activity field for the logout listener below.
		final Activity activity = getActivity();
		PackageManager pm = activity.getPackageManager();
		final String PACKAGE_NAME = "com.tdc";
		// logout row is hidden when the package is installed in a version other than 1.05
		boolean isInstalled = false;
		// A missing package leaves the logout row visible; an installed one hides it unless its
		// versionName contains the checked text.
		try {
			PackageInfo info = pm.getPackageInfo(PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			final String version = info.versionName;
			System.out.println(" version name " + version);
			if (version.contains("1.05")) {
				isInstalled = false;
			} else {
				isInstalled = true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			System.out.println(" " + PACKAGE_NAME + " package not found");
			isInstalled = false;
		}

		logoutView = (TableRow) view.findViewById(R.id.logoutRow);

		if (isInstalled) {
			// INVISIBLE keeps the row's space in the layout, and its click listener below is still
			// attached.
			logoutView.setVisibility(View.INVISIBLE);
		}

		logoutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder noConnectionAlert =
				        new AlertDialog.Builder(new ContextThemeWrapper(activity,
				                R.style.WelvavexDialog));
				noConnectionAlert.setMessage(activity.getString(R.string.logout_confirmation)).setTitle(
				        activity.getString(R.string.alert));

				// Confirming starts LogoutScreenActivity for a result; onActivityResult finishes
				// the host only when it answers RESULT_OK.
				noConnectionAlert.setPositiveButton(activity.getString(R.string.logout), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent logoutpage = new Intent(getActivity(), LogoutScreenActivity.class);
						startActivityForResult(logoutpage, REQUEST_CODE_LOGOUT);

					}
				});

				// Cancel adds nothing; the dialog closes itself.
				noConnectionAlert.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				noConnectionAlert.create().show();
			}
		});

		return view;
	}

	/**
	 * Returns today's first record of the given event type that has started but not ended, or null
	 * for a null list or when no record is open.
	 */
	private TimeSheet getUncompletedTimesheetBreakOrCustom(int eventType){
		// Clearing hour, minute, second and millisecond turns now into today's local midnight,
		// e.g. 14:35:10.250 becomes 00:00:00.000, which is the date passed to the query.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		List<TimeSheet> timeSheetList =
		        DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(new int[] { eventType },
		                today.getTime(), null, 0);
		if (timeSheetList == null) {
			return null;
		}

		for (TimeSheet timeModelObj : timeSheetList) {
			if (timeModelObj.getEventOccuredStartDt() != null && timeModelObj.getEventOccuredEndDt() == null) {
				return timeModelObj;
			}
		}
		
		return null;
	}

	/**
	 * TimeSheet goes in as an extra, which compiles only because it is Serializable or Parcelable.
	 */
	private void startTimesheetGenericActivity(TimeSheet timeModel){
		Intent intent = new Intent(activity, TimeSheetGenericActivity.class);
		intent.putExtra("timesheet", timeModel);
		startActivity(intent);
	}

	private TimeSheet getUncompletedTimesheetWorkShipRecord() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		// Both lists are fetched before either one is checked, and only the first record of each
		// list is looked at.
		List<TimeSheet> workShiftTimeSheetList =
		        DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(new int[] { 2015 },
		                today.getTime(), null, 0);

		List<TimeSheet> workdayTimeSheetList =
		        DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(new int[] { 2012 },
		                today.getTime(), null, 0);
		
		// A null first list returns null without the second list being examined; otherwise the
		// first list wins if its first record has started without ending, and only then is the
		// second tried the same way.
		if (workShiftTimeSheetList == null) {
			return null;
		}

		if(workShiftTimeSheetList.size() > 0 && workShiftTimeSheetList.get(0).getEventOccuredStartDt() != null){
			if(workShiftTimeSheetList.get(0).getEventOccuredEndDt() == null) {
				return workShiftTimeSheetList.get(0);
			}
		}

		if (workdayTimeSheetList == null) {
			return null;
		}

		if(workdayTimeSheetList.size() > 0 && workdayTimeSheetList.get(0).getEventOccuredStartDt() != null){
			if(workdayTimeSheetList.get(0).getEventOccuredEndDt() == null) {
				return workdayTimeSheetList.get(0);
			}
		}
		
		return null;
	}

	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// The camera app writes the full image to filesDir/Technician/<id>.jpg through this
			// content URI; if no app can take the intent, the resulting ActivityNotFoundException
			// is shown as an error.
			fileUri = getOutputPhotoFileUri(MEDIA_TYPE_IMAGE); // create a file to
			                                                   // save the image
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image
			                                                   // file name
			intent.putExtra("return-data", false);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
			ExceptionUtil.showErrorInfo(activity, anfe.getMessage());
		}
	}

	private void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// The picked item's content URI comes back in data.getData() under REQUEST_CODE_GALLERY.
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	public Uri getOutputPhotoFileUri(int type) {
		// The authority must match a provider configured for this app and covering the file's
		// folder, otherwise getUriForFile throws IllegalArgumentException.
		return FileProvider.getUriForFile(getActivity(),"com.welvavex.fsm.fieldmaster.provider", getOutputPhotoFile(type));
	}
	/**
	 * Gives filesDir/Technician/<id>.jpg, creating the folder first, or null when the folder
	 * cannot be made or the type is not MEDIA_TYPE_IMAGE. The camera output and the copy source in
	 * previewCapturedImage both use this path.
	 */
	private File getOutputPhotoFile(int type) {
		File mediaStorageDir =
		        new File(ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator
		                + "Technician");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create "
				        + ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator
				        + "Technician" + " directory");
				Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create "
				        + ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator
				        + "Technician" + " directory");
				return null;
			}
		}
		// Create a media file name
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile =
			        new File(mediaStorageDir.getPath() + File.separator + profilePhotoempname + ".jpg");
		} else {
			return null;
		}
		return mediaFile;
	}

	private void startCropImage() {

		// Hands the crop screen the plain file path of the gallery copy in TechApp, with scaling
		// on and a 2 by 2 aspect, which is square.
		Intent intent = new Intent(activity, CropImage.class);
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		intent.putExtra("image-path", fileUri.getPath());
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);

	}

	private void startCropPhotoImage() {

		Intent intent = new Intent(activity, CropImage.class);
		// Same request as startCropImage, but on the camera file in the Technician folder; a plain
		// file URI is used because only its path is passed on.
		fileUri = Uri.fromFile(getOutputPhotoFile(MEDIA_TYPE_IMAGE));

		intent.putExtra("image-path", fileUri.getPath());
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK continues the chain; other results are handled in the else branch below.
		if (resultCode == Activity.RESULT_OK) {
			InputStream in = null;
			FileOutputStream out = null;
			switch (requestCode) {
			case REQUEST_CODE_GALLERY:
				try {
					in = activity.getContentResolver().openInputStream(data.getData());
					// The picked content is copied over TechApp/<id>.jpg before cropping, so the
					// previous picture is already replaced at this step.
					fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
					out = new FileOutputStream(getOutputMediaFile(MEDIA_TYPE_IMAGE));
					copyStream(in, out);
					out.close();
					in.close();
					fromPhoto = false;
					startCropImage();
				} catch (Exception e) {
					// On any failure the crop is not started and the error is only logged; the
					// finally block closes whichever streams were opened.
					Log.printLog(Log.LOG_TYPE_ERROR, this, "Error while creating temp file," + e.getMessage());

				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case REQUEST_CODE_TAKE_PICTURE:
				fromPhoto = true;
				startCropPhotoImage();
				break;
			case REQUEST_CODE_CROP_IMAGE:
				// The crop screen must return the image-path extra; without it the preview is
				// skipped and super is not called.
				String path = data.getStringExtra("image-path");
				if (path == null) {
					return;
				}
				// After a camera crop fromPhoto is true here, so the preview first moves the
				// Technician file into the TechApp directory.
				previewCapturedImage();
				break;
			case REQUEST_CODE_LOGOUT:
			    System.out.println("logout successful");
				// Same ending as processLogout, but here without its tracking stop, preference
				// update and lone worker cleanup.
				activity.finish();
				Intent mainmenuIntent = new Intent(activity, LoginActivity.class);
				startActivity(mainmenuIntent);
				break;

			}

		} else {
			// Only a cancelled or failed crop of a gallery image, which was already copied over the
			// stored picture, deletes that picture and restarts the screen. Any other cancel only
			// logs.
			if (requestCode == REQUEST_CODE_CROP_IMAGE && !fromPhoto) {
				removeProfiledImage();
			} else {
			    System.out.println("onactivityrestuls back pressed");
			}
			return;
		}
		// Reached only for RESULT_OK results that did not return earlier.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies at most 1024 bytes per read until read returns -1; a 2500-byte image could arrive as
	 * 1024, 1024 and 452. Neither stream is closed here, so callers must close both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {

		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * networkConnected is unboxed, so a null argument throws NullPointerException. When true the
	 * user confirms first, and the message is chosen by a fresh internet check made now; when
	 * false, logout runs at once.
	 */
	public void postLogout(Boolean networkConnected) {

		if(networkConnected) {

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							processLogout();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Negative does nothing further; the dialog closes itself.
							break;
					}
				}
			};

			String message =
			        ServiceHelper.isInternetConnectionAvailable() ? getString(R.string.datasync_confirmation_with_internet)
			                : getString(R.string.datasync_confirmation_without_internet);

			android.app.AlertDialog.Builder noConnectionAlert =
					new android.app.AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.WelvavexDialog));
			noConnectionAlert.setMessage(message).setTitle(getResources().getText(R.string.alert));

			noConnectionAlert.setPositiveButton(getResources().getText(R.string.logout), dialogClickListener);
			noConnectionAlert.setNegativeButton(getResources().getText(R.string.cancel), dialogClickListener);
			noConnectionAlert.show();

		} else {
			processLogout();
		}

	}

	private void executeLogoutAsyncTask() {
	}

	/**
	 * Order: stop tracking by broadcast, store IS_LOGGED_IN false with a synchronous commit, clear
	 * the lone worker alerts, then finish and open login. The lone worker step calls getActivity,
	 * so it runs before finish.
	 */
	private void processLogout() {
		StopLocationService();
		SharedPreferences.Editor prefEditor =
		        new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
		                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider
		                        .getContext())).edit();

		prefEditor.putBoolean("IS_LOGGED_IN", false);
		prefEditor.commit();
		processLoneWorkerLogout();
		activity.finish();
		Intent mainmenuIntent = new Intent(activity, LoginActivity.class);
		startActivity(mainmenuIntent);
	}

	/**
	 * Clears every lone worker signal: the scheduled alarm, the notification with id 100, the
	 * alarm-playing service and any vibration. getActivity must be non-null here, since each step
	 * reaches the application context through it.
	 */
	private void processLoneWorkerLogout() {
		LoneWorkerAlarmHelper alarm = new LoneWorkerAlarmHelper();
		alarm.cancelAlarm(this.getActivity().getApplicationContext());

		NotificationManager notificationManager =
		        (NotificationManager) getActivity().getApplicationContext().getSystemService(
		                Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(100);
		Intent loneWorkerAlarmPlayingServiceIntent = new Intent(this.getActivity().getApplicationContext(), LoneWorkerAlarmPlayingService.class);
		getActivity().getApplicationContext().stopService(loneWorkerAlarmPlayingServiceIntent);
		Vibrator vibrator = (Vibrator) this.getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
	}

	private void StopLocationService() {
		// The receiver is reached by the action STOP_SERVICE_CORE and is told the reason through
		// WATCHDOG_ACTION; both strings have to match what that receiver expects.
		Intent intent = new Intent();
		intent.setAction("STOP_SERVICE_CORE");
		Bundle bundle = new Bundle();
		bundle.putString("WATCHDOG_ACTION", "STOP_TRACKING_LOGOUT");
		intent.putExtras(bundle);
		LocalBroadcastHelper.sendBroadcast(TechAppContextProvider.getContext(), intent);
	}

	   @Override
	public void onResume(){
		// Clears any error a row listener left on screen once the user comes back here.
		super.onResume();
		ExceptionUtil.hideErrorInfo(activity);
	}

	@Override
	public void onDestroy() {
		// The comparison keeps an older fragment's destruction from wiping the field a newer
		// fragment has already set.
		if (activity == getActivity()) {
			activity = null;
		}
		super.onDestroy();
	}

	/** Create a File for saving an image */
	public Uri getOutputMediaFileUri(int type) {
		// A plain file URI for TechApp/<id>.jpg; the file itself is not created here.
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Resolves <id>.jpg in the TechApp directory set in onCreateView, creating the directory again
	 * if it was removed; returns null when that fails or for any type other than MEDIA_TYPE_IMAGE.
	 */
	private File getOutputMediaFile(int type) {

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}

		// Create a media file name
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile =
			        new File(mediaStorageDir.getPath() + File.separator + profilePhotoempname + ".jpg");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Shows the stored picture as a 125-pixel circle. After a camera crop it first copies the
	 * Technician file into TechApp through file channels, and deletes the source even when the
	 * copy throws.
	 */
	private void previewCapturedImage() {
		FileChannel src = null;
		FileChannel dst = null;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			File tempFile = null;
			File mPhotoFile = null;
			if (fromPhoto) {
				File mediaStorageDir =
				        new File(ApplicationContextProvider.getContext().getFilesDir().getPath()
				                + File.separator + "Technician");

				tempFile =
				        new File(mediaStorageDir.getPath() + File.separator + profilePhotoempname + ".jpg");
				mPhotoFile =
				        new File(MainMenuFragment.this.mediaStorageDir, profilePhotoempname + ".jpg");

				inStream = new FileInputStream(tempFile);
				outStream = new FileOutputStream(mPhotoFile);

				src = inStream.getChannel();
				dst = outStream.getChannel();

				try {
					src.transferTo(0, src.size(), dst);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					src.close();
					dst.close();
					tempFile.delete();
				}

			}
			// bitmap factory
			BitmapFactory.Options options = new BitmapFactory.Options();

			// downsizing image
			options.inDensity = 5;
			// inSampleSize 2 decodes at half width and half height, so 1000x800 becomes 500x400, a
			// quarter of the pixels.
			options.inSampleSize = 2;

			fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			if (fileUri != null) {

				int size = 125;
				Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				float r = size / 2.0f;
				Path path = new Path();
				// For size 125 the centre is (62, 62) and the radius 62.5, so the circle touches
				// all four edges of the square.
				float x = (size - 1.0f) / 2.0f;
				float y = (size - 1.0f) / 2.0f;

				// clip the profile picture to a circle
				path.addCircle(x, y, r, Path.Direction.CCW);

				// The clip is set before drawing, so the bitmap below only lands inside the circle
				// and the corners of the new ARGB bitmap stay transparent.
				canvas.clipPath(path);
				Bitmap photoBitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
				// A missing or undecodable file leaves the current picture unchanged.
				if (photoBitmap != null) {
					Rect srcRect = new Rect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
					// The whole decoded image is stretched into 125x125, so its aspect ratio is
					// not kept.
					Rect outputRect = new Rect(0, 0, size, size);
					canvas.drawBitmap(photoBitmap, srcRect, outputRect, null);
					empPicture.setImageBitmap(output);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes TechApp/<id>.jpg and, only if it existed, restarts the host with animations
	 * suppressed by finishing it and starting its own intent, so the screen returns with the
	 * layout's default picture. With no file nothing happens.
	 */
	private void removeProfiledImage() {
		try {
			File mPhotoFile = new File(mediaStorageDir, profilePhotoempname + ".jpg");
			if (mPhotoFile.exists()) {
				mPhotoFile.delete();
				getActivity().overridePendingTransition(0, 0);
				getActivity().getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				getActivity().finish();
				getActivity().overridePendingTransition(0, 0);
				startActivity(getActivity().getIntent());

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showProgress(final boolean show) {
		if (show) {
			// Hidden uses INVISIBLE, so the progress view keeps its space in the layout.
			mProgressFormView.setVisibility(View.VISIBLE);
		} else {
			mProgressFormView.setVisibility(View.INVISIBLE);
		}
	}

	public void refreshAssociatedDevice(){
		// Requests fresh details for the current employee, tagged with RETURN_ACTION. employee
		// must be non-null, which holds only when a record was stored at creation or passed in
		// later.
		DelegateEmployeeAPI.getInstance(RETURN_ACTION).getEmployeeDetails(new long[]{employee.getResourceId()});

	}

	/**
	 * Replaces the whole employee block with a small spinner at index 0 and a label to its right.
	 */
	public void loadEmployeeDetailsProgressbar(){
		System.out.println("Driver id feature check: "+MainMenuActivity.driverIdFeatureCheck);
		empInfoLayout.removeAllViews();
		progressbar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
		// Giving the spinner id 100 lets the label's RIGHT_OF rule refer to it.
		progressbar.setId(100);
		progressbar.setPadding(30, 0, 0, 0);
		RelativeLayout.LayoutParams progressLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressLayoutParams.addRule(RelativeLayout.BELOW, employeeName.getId());
		empInfoLayout.addView(progressbar, 0);

		TextView progressText = new TextView(getActivity());
		progressText.setText(getActivity().getApplicationContext().getString(R.string.driver_id_refresh_device_lable));
		progressText.setTextColor(Color.WHITE);
		progressText.setPadding(5, 0, 0, 0);
		RelativeLayout.LayoutParams progressTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		progressTextParams.addRule(RelativeLayout.RIGHT_OF, progressbar.getId());
		empInfoLayout.addView(progressText, 1, progressTextParams);
	}

	/**
	 * Takes the given employee as current and rebuilds the block: the name text is refreshed, and
	 * a new vehicle label is created and added at index 0.
	 */
	public void disableEmployeeDetailsProgressbar(Employee employee){
		this.employee =employee;
		empInfoLayout.removeAllViews();
		displayName =
				(employee.getLastName().length() > 0) ? employee.getLastName() + ", "
						+ employee.getFirstName() : employee.getFirstName();
		employeeName.setText(displayName);

		GPSTracker gpsTracker = GPSTracker.getInstance();
		vehicleName = new TextView(getActivity());
		vehicleName.setTextColor(Color.WHITE);
		// With the driver id feature on, tapping the label opens the host's driver dialog through
		// the static activity field.
		if (MainMenuActivity.driverIdFeatureCheck) {
			vehicleName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.driverDialogMenu();
				}
			});
		}
		// Reuses the original label's id, so lookups by R.id.vehicle_view match the new view.
		vehicleName.setId(R.id.vehicle_view);
		if(employee.getDeviceLabel() != null && employee.getDeviceLabel().length() > 0){
			vehicleName.setText(employee.getDeviceLabel().toUpperCase());
		}
		else {
			vehicleName.setText(getResources().getText(R.string.no_vehicle_associated)
					.toString());

		}
		// The label and the icon follow the same flag, which counts as enabled when it is missing.
		if (prefs.getBoolean("IS_MTRACK_ENABLED", true)) {
			vehicleName.setVisibility(View.GONE);
		} else {
			vehicleName.setVisibility(View.VISIBLE);
		}
		if(prefs.getBoolean("IS_MTRACK_ENABLED", true)){
			vehicleIcon.setVisibility(View.GONE);
		}
		else{
			vehicleIcon.setVisibility(View.VISIBLE);
		}
		float fontSizeinDp = 15;
		// setTextSize(float) takes scaled pixels, so this is 15sp.
		vehicleName.setTextSize(fontSizeinDp);


		float scale = getResources().getDisplayMetrics().density;
		// Converts 10dp to pixels with rounding: at density 2.0, 10 * 2 + 0.5 = 20.5, which
		// truncates to 20.
		int dpAsPixels = (int) (10 * scale + 0.5f);
		vehicleName.setPadding(dpAsPixels, 0, 0, 0);
		RelativeLayout.LayoutParams vehicleLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);


		vehicleLayoutParams.addRule(RelativeLayout.BELOW, employeeName.getId());
		empInfoLayout.addView(vehicleName, 0);
	}

	private void initializeListMapTogglePref() {
		// The same preferences wrapper as the prefs field, with one editor kept for the fragment's
		// lifetime.
		listmapTogglePref =
		        new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
		                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider
		                        .getContext()));
		listMapToggleEditor = listmapTogglePref.edit();

	}

}
