/*
 * Shows one vehicle, received as a Device parcelable in the launching intent, as a short list of
 * details and, when Google Play services are available, a map with the vehicle and the
 * technician's current position. The Drive action-bar item asks the user to confirm, then
 * associateDevice sends an association request through DelegateDeviceAPI tagged with
 * RETURN_ACTION. The reply arrives as a broadcast handled by receiver, which on success records
 * the association in local storage, resets the stale timers and finishes the screen. Static flags
 * hold the association progress across activity instances so a recreated screen can reopen the
 * progress dialog. A separate camera, crop and preview chain runs through onActivityResult.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.VehicleDetailsListViewAdapter;
import com.welvavex.fsm.fieldmaster.asynchtask.AssociateSearchNearbyStaleHelper;
import com.welvavex.fsm.fieldmaster.asynchtask.AssociatedVehicleStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.VehicleDetailsListView;
import com.welvavex.fsm.fieldmaster.i18n.MeasureLocalizer;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.device.DelegateDeviceAPI;
import com.welvavex.fsm.fieldmaster.service.device.DeviceContentProviderHelper;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;
import com.welvavex.fsm.fieldmaster.service.device.to.DeviceAssociation;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own menu-item click listener for the Drive item added in onCreateOptionsMenu, and as
 * the map-ready callback for the asynchronous map fragment.
 */
public class VehicleDetailsActivity extends AppCompatActivity implements MenuItem.OnMenuItemClickListener, OnMapReadyCallback {
	
	/**
	 * Set to the shown device's id when a success reply arrives; being public and static, it keeps
	 * its value after this activity finishes.
	 */
	public static long currentDeviceId;
	/**
	 * True from showProgressDialog until a reply broadcast, a failed send or a screen-on refresh
	 * clears it; onRestoreInstanceState reads it to show the dialog again after the activity is
	 * recreated.
	 */
	public static boolean isVehicleAssociationProgress;
	/**
	 * Outcome of the last association reply; it decides whether the association is stored locally
	 * and whether the screen finishes.
	 */
	public static boolean isDeviceAssociated;
	/**
	 * Captured from the employee on a successful reply and passed as the "deviceIdBeforeAss" extra
	 * on the DriverIdActivity intent.
	 */
	public static long deviceIdBeforeAssociation;

	TextView deviceLabel, driverInfo;
	ImageButton myLocationButton;
	/**
	 * The same file name is used for the camera output under TechApp/vehicleimage and for its copy
	 * under TechApp/vehicleimagecrop.
	 */
	private static final String CAPTURE_IMAGE_NAME = "vehicleprogimg.jpg";
	/**
	 * The two request codes let onActivityResult tell the camera result from the crop result.
	 */
	private static final int CAMERA_REQUEST_CODE = 11;
	private static final int REQUEST_CODE_CROP_IMAGE = 12;
	ImageView vehicleimg;
	Uri fileUri;
	ListView vehicleListView;
	ArrayList<VehicleDetailsListView> vehicleDetailsData;
	VehicleDetailsListViewAdapter adapter;
	ActionBar actionBar;
	DeviceContentProviderHelper contentProviderhelper;
	/**
	 * Passed to DelegateDeviceAPI.getInstance and used by mFilter, so the API's reply broadcast is
	 * delivered to receiver on this screen.
	 */
	private static final String RETURN_ACTION = "com.welvavex.VehicleDetails";
	public long intentDeviceId;
	public String intentDeviceLabel;
	public String intentDriverInfo;
	/**
	 * Optional intent extra; when it is non-null, loadVehicleInfo appends a last-driven row built
	 * from it.
	 */
	public String intentAssStartDateFromHistroy;
	IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	/**
	 * Starts with SCREEN_ON only; onCreate adds SCREEN_OFF so one receiver sees both transitions.
	 */
	private final IntentFilter mScreenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	Employee employee;
	final Context context = this;
	GoogleMap googleMap = null;
	Device device = null;
	GPSTracker gpsListener;
	ProgressDialog progressDialog;
    /**
     * Set when the user confirms Yes; cleared when the send throws or by the screen-on handler.
     * Together with isScreenOff it decides whether a pending call's progress state is dropped.
     */
    boolean isAssociatedServerCallMade = false;
	boolean isScreenOff = false;
	final String TAG = "FSMTechnicianApp:";
	Toolbar toolBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-maps layout has no map fragment or location button, so map setup below is guarded
		// by the same check.
		if (TechAppContextProvider.isGooglePlayServicesAvailable()) {
			setContentView(R.layout.activity_vehicle_details);
		} else {
			setContentView(R.layout.activity_vehicle_details_nomaps);
		}
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ExceptionUtil.hideErrorInfo(this);
		mScreenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			// Tracking is started here and again in onResume, and stopped in onStop, so it runs
			// only while the screen is visible.
			gpsListener = GPSTracker.getInstance();
			gpsListener.startTracking();
			// initialize must run before loadVehicleInfo because it reads the device from the
			// intent, which loadVehicleInfo dereferences; the employee loaded first is needed
			// later by associateDevice and the local-storage methods.
			loadEmployeePreference();
			//load content view
			initialize();
			if (TechAppContextProvider.isGooglePlayServicesAvailable()) {
				//initialize once if google play services installed
				initializeGoogleMap();
			}
			//load vehicle info from the device object and prepare the list object
			loadVehicleInfo();
			//initialize adapter
			initializeAdapter();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Kept so the location button and showCurrentLocation can use the map; it stays null until
		// this callback fires.
		this.googleMap = googleMap;
		initilizeMap(googleMap);
	}

	private void initializeGoogleMap() {
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.vehiclemap);
		// The map is delivered asynchronously to onMapReady; the fragment exists only in the maps
		// layout.
		mapFragment.getMapAsync(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reopens the non-cancelable dialog when a request was still in flight while the activity
		// was recreated.
		if (isVehicleAssociationProgress) {
			showProgressDialog();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void showCurrentLocation() {
		// Builds the smallest box containing both the vehicle and the technician, so the camera
		// frames both markers.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(device.getLatitude(), device
				.getLongitude()));
		builder.include(new LatLng(gpsListener.getLatitude(),gpsListener.getLongitude()));
		LatLngBounds bounds = builder.build();
		// The 100 px padding keeps both markers away from the edges; newLatLngBounds needs the map
		// to be laid out, which is why this runs from the map-loaded callback or a button click
		// rather than right after the markers are added.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
				100));
	}

	/**
	 * function to place the vehicle and current location markers on the map
	 */
	private void initilizeMap(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// check if map is created successfully or not
		if (googleMap != null) {
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(),
						R.string.sorry_unabletocreate_maps, Toast.LENGTH_SHORT)
						.show();
			}
			MarkerOptions options = null;
			// A red vehicle icon marks a vehicle with a driver, and a green one marks a vehicle
			// with no driver info, whether it is null or empty.
			if(device.getDriverInfo() != null && !(device.getDriverInfo().equals(""))){
				options = new MarkerOptions()
				.position(new LatLng(device.getLatitude(), device.getLongitude()))
						.title(getString(R.string.vehicle_location))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_map_icon_red));
			}else{
				options = new MarkerOptions()
				.position(new LatLng(device.getLatitude(), device.getLongitude()))
						.title(getString(R.string.vehicle_location))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle_map_icon_green));
			}
			
			// A second marker shows the technician's position as reported by the GPS tracker at
			// the time the map became ready.
			MarkerOptions optionsCurrent = new MarkerOptions()
			.position(new LatLng(gpsListener.getLatitude(), gpsListener.getLongitude()))
					.title(getString(R.string.current_location))
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_employee_icon));
			googleMap.addMarker(options);
			googleMap.addMarker(optionsCurrent);
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(device.getLatitude(),device
							.getLongitude())).zoom(12).build();
			// Waits until the map has finished loading, then zooms to fit both markers.
			googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					showCurrentLocation();
				}
			});
			googleMap.getUiSettings().setZoomControlsEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Explicitly ends the activity after the default back handling.
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// These receivers are registered in onResume; unregistering here stops replies from being
		// handled while the screen is not visible.
		unregisterReceiver(receiver);
		unregisterReceiver(vehicleDetailsScreenReceiver);
		gpsListener.stopTracking();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reply receiver is not exported because the reply comes from within the app; the
		// screen receiver is exported because screen on/off broadcasts come from the system.
		registerReceiver(receiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(vehicleDetailsScreenReceiver, mScreenFilter, Context.RECEIVER_EXPORTED);
		gpsListener = GPSTracker.getInstance();
		gpsListener.startTracking();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * This method will be used to initialize views
	 */
	public void initialize() {

		// Helper over the content resolver used by the local association queries, inserts and
		// updates.
		contentProviderhelper = new DeviceContentProviderHelper(getContentResolver());
		actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		vehicleListView = (ListView) findViewById(R.id.list_vehicleinfo);
		if (TechAppContextProvider.isGooglePlayServicesAvailable()) {
			// The location button exists only in the maps layout.
			myLocationButton = (ImageButton) findViewById(R.id.myLocationButtonActDetails);
			myLocationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks before onMapReady has delivered the map are ignored.
					if (googleMap != null) {
						showCurrentLocation();
					}
				}
			});

		}
		if(getIntent()!= null && getIntent().getExtras() != null){
			try{
				// The device is read under a key taken from a string resource; the intent fields
				// below are derived from it.
				device = getIntent().getExtras().getParcelable(getString(R.string.driver_id_intent_device_object));
				intentDeviceId = device.getDeviceId();
				intentDeviceLabel = device.getDeviceLabel();
				// An empty or null driver string is replaced with the localized not-associated
				// text.
				if(device.getDriverInfo() != null && !(device.getDriverInfo().equals(""))){
					intentDriverInfo = device.getDriverInfo();
				}else{
					intentDriverInfo = getString(R.string.driver_id_driver_not_associated);
				}
				if( getIntent().getExtras().getString(getString ( R.string.driver_id_intent_ass_start_date) ) !=null){
					intentAssStartDateFromHistroy = getIntent().getExtras().getString(getString(R.string.driver_id_intent_ass_start_date));
				}else{
					intentAssStartDateFromHistroy = null;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * This method will be used to load vehicle info in the data source
	 */
	public void loadVehicleInfo() {
		//Instantiate the vehicleDetailsData list object and add the vehicle details as list items
		//view to display the device label
		vehicleDetailsData = new ArrayList<VehicleDetailsListView>();
		DecimalFormat speedformat = new DecimalFormat("###.##");
		MeasureLocalizer localizer = new MeasureLocalizer();
		// Rows are added in a fixed order: device label, driver, location, then the optional
		// last-driven date.
		VehicleDetailsListView devicelabel = new VehicleDetailsListView();
		devicelabel.setHeader(device.getDeviceLabel());
		vehicleDetailsData.add(devicelabel);
		//view to display the driver information
		VehicleDetailsListView driverInfo = new VehicleDetailsListView();
		if(device.getDriverInfo() != null && !(device.getDriverInfo().equals(""))){
			driverInfo.setHeader(device.getDriverInfo());
		}else{
			driverInfo.setHeader(getString(R.string.driver_id_driver_not_associated));
		}
		vehicleDetailsData.add(driverInfo);
		//view to display the vehicle location
		VehicleDetailsListView vehicleInfo = new VehicleDetailsListView();
		vehicleInfo.setHeader(device.getLocation());
		vehicleDetailsData.add(vehicleInfo);

		//view to display the association start date
		if(intentAssStartDateFromHistroy != null){
			VehicleDetailsListView lastDrivenDate = new VehicleDetailsListView();
			// The label string and the date text from the intent are concatenated as given, with
			// no reformatting.
			lastDrivenDate.setHeader(getString(R.string.driver_id_lastdriven)
					+ intentAssStartDateFromHistroy);
			vehicleDetailsData.add(lastDrivenDate);
		}
	}

	/**
	 * This method will be used to initialize adapter to display vehicle details
	 * in a list view
	 */
	public void initializeAdapter() {
		// The adapter renders each row's header in the list view.
		adapter = new VehicleDetailsListViewAdapter(
				VehicleDetailsActivity.this, vehicleDetailsData, getResources());
		vehicleListView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem item;
		// Adds a single item with id 3, shown always; it has a title only when a device was
		// received, and onMenuItemClick acts on the title.
		if(device != null){
			if(device.getDriverInfo() != null && !(device.getDriverInfo().equals(""))){
				item = menu.add(0, 3, Menu.NONE, getString(R.string.drive));
			}else{
				System.out.println(TAG + "driver info:" + device.getDriverInfo());
				item = menu.add(0, 3, Menu.NONE, getString(R.string.drive));
			}
		}else{
			item = menu.add(0, 3, Menu.NONE, "");
		}
		// SHOW_AS_ACTION_ALWAYS puts the item directly on the toolbar instead of in the overflow
		// menu.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(this);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow closes the screen; every item is reported as handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
		}
		return true;
	}

	/**
	 * This method will be used to load employee information of the present user
	 */
	public void loadEmployeePreference() {
		// The employee is stored as JSON under "Employee" through the obscured wrapper over the
		// default preferences; Gson returns null for a missing (null) string, so employee can be
		// null.
		SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		String json = prefs.getString("Employee", null);
		Gson gson = new GsonBuilder().create();
		employee = gson.fromJson(json, Employee.class);
	}

	/**
	 * Send a server api call to associate vehicle
	 */
	public void associateDevice() {
		try{
			// The call only starts the request; the result comes back later as a broadcast to
			// receiver. If starting it throws, the progress dialog and both flags are cleared here
			// because no reply will arrive.
			DelegateDeviceAPI.getInstance(RETURN_ACTION).associateDevice(employee.getEmployeeId(),
					intentDeviceLabel, true);
		}catch(Exception ex){
			ex.printStackTrace();
			if(progressDialog != null){
				progressDialog.cancel();
			}
			isVehicleAssociationProgress = false;
			isAssociatedServerCallMade = false;
		}
	}

	public void captureImage(){
		try{
			// The capture folder is created on external storage before the camera writes into it;
			// mkdirs does nothing if it already exists.
			File mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString() + "/TechApp/vehicleimage");
			mediaStorageDir.mkdirs();
			File captimg = new File(mediaStorageDir, CAPTURE_IMAGE_NAME);
			Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera app write the full image to this file, so the later
			// steps read the file instead of the result intent.
			captureImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captimg));
			// If no app can handle the capture intent, nothing starts and no result follows.
			if(captureImage.resolveActivity(getPackageManager()) != null){
				startActivityForResult(captureImage, CAMERA_REQUEST_CODE);		
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void startCropPhotoImage() {
		Intent cropImage = new Intent(this, CropImage.class);
		// Points the cropper at the same file the camera wrote, built by getOutputPhotoFileUri
		// from the same folder and name.
		fileUri = getOutputPhotoFileUri(CAPTURE_IMAGE_NAME);
		cropImage.putExtra(CropImage.IMAGE_PATH, fileUri.getPath());
		cropImage.putExtra(CropImage.SCALE, true);
		// Equal aspect values request a square crop, which suits the square, circle-clipped
		// preview.
		cropImage.putExtra("aspectX", 2);
		cropImage.putExtra("aspectY", 2);
		startActivityForResult(cropImage, REQUEST_CODE_CROP_IMAGE);
	}

	private Uri getOutputPhotoFileUri(String name) {

		return Uri.fromFile(new File(Environment.getExternalStorageDirectory()
				.toString() + "/TechApp/vehicleimage/" + name));
	}

	/**
	 * Copies the captured image into the crop folder, then decodes the image at half size and
	 * draws it into a 125 by 125 bitmap clipped to a circle for the vehicle image view.
	 */
	private void previewCapturedImage() {
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			File sourcefile = new File(Environment.getExternalStorageDirectory().toString() + "/TechApp/vehicleimage/" + CAPTURE_IMAGE_NAME);
			File mediaStorageDirCrop = new File(Environment.getExternalStorageDirectory().toString() + "/TechApp/vehicleimagecrop");
			mediaStorageDirCrop.mkdirs();
			File destifile = new File(mediaStorageDirCrop, CAPTURE_IMAGE_NAME);
			fileInputStream = new FileInputStream(sourcefile);
			fileOutputStream = new FileOutputStream(destifile);
			FileChannel fcin = null, fcout = null;
			try {
				fcin = fileInputStream.getChannel();
				fcout = fileOutputStream.getChannel();
				// transferTo copies the whole file from offset zero in one call.
				long size = fcin.size();
				fcin.transferTo(0, size, fcout);
			} finally {
				fileInputStream.close();
				fileOutputStream.close();
			}
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inDensity = 5;
			// A sample size of 2 halves each dimension; for example a 1000 by 800 file decodes to
			// 500 by 400 before it is scaled to 125 by 125.
			options.inSampleSize=2;
			fileUri = getOutputPhotoFileUri(CAPTURE_IMAGE_NAME);
			if (fileUri != null) {
				Bitmap output = Bitmap.createBitmap(125, 125, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				// clip the image to a circle
				final Path path = new Path();
				// The circle centre is (125 - 1) / 2 = 62 on both axes and the radius is 125 / 2 =
				// 62.5, filling the 125-pixel square.
				path.addCircle((float)(125 - 1) / 2, (float )(125 - 1) / 2,
						(float)Math.min(125, 125) / 2, Path.Direction.CCW);
				canvas.clipPath(path);

				Bitmap source = BitmapFactory.decodeFile(fileUri.getPath(), options);
				// The whole decoded bitmap is scaled into the full 125 by 125 target, and only the
				// clipped circle is painted.
				canvas.drawBitmap(source, new Rect(0,0,source.getWidth(),source.getHeight()), new Rect(0,0,125,125), null);
				vehicleimg.setImageBitmap(output);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
			try {
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera success starts the crop step; the crop result then triggers the preview, so the
		// three steps always run in that order.
		switch (requestCode) {
			case CAMERA_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					startCropPhotoImage();
				}
				break;

			case REQUEST_CODE_CROP_IMAGE:
				// A crop with no result intent or no image path ends the chain without a preview.
				if (data == null) {
					return;
				}
				String path = data.getStringExtra(CropImage.IMAGE_PATH);
				if (path == null) {
					return;
				} else {
					previewCapturedImage();
				}
				break;
		}
	}

	/**
	 * This method will insert a new association to local storage
	 */
	private void insertNewAssociation(Employee employee,DeviceContentProviderHelper helper){
		// The new association is built from the intent's vehicle id and label and the employee's
		// resource id and display name, starting now.
		DeviceAssociation newAssociation = new DeviceAssociation();
		Device assoCDevice = new Device();
		assoCDevice.setDeviceId(intentDeviceId);
		assoCDevice.setDeviceLabel(intentDeviceLabel);
		assoCDevice.setResourceId(employee.getResourceId());
		assoCDevice.setDriverInfo(employee.getDisplayName());
		newAssociation.setDevice(assoCDevice);
		newAssociation.setAssociationStartDate(new Date());
		helper.insert(newAssociation);
	}


	/**
	 * This method will check existing association for corresponding vehicle and
	 * driver. If there is no existing vehicle association pertaining to particular
	 * vehicle and driver then a new association will be created on local storage.
	 */
	private void checkAndInsertNewAssociation(){
		// Looks up associations for this driver and vehicle. A non-null result whose first entry
		// has an end date is updated in place; a null result leads to a fresh insert.
		ArrayList<DeviceAssociation> deviceAssociations = contentProviderhelper.query(new String[] { "Association_end_date" },
				"Driver_Resource_id = " + employee.getResourceId() + " and vehicle_id = " + intentDeviceId , null, null);
		if(deviceAssociations != null){
			if(deviceAssociations.get(0).getAssociationEndDate() != null){
				//An association for the same driver and vehicle already exists and has an end date,
				//so update it instead of adding it again.
				contentProviderhelper.updateExistingVehicleAssociation(employee.getResourceId(),intentDeviceId);
			}

		}else{
			insertNewAssociation(employee, contentProviderhelper);
		}
	}

	/**
	 * This method will create new association on local storage for the present driver.If
	 * there is an existing association then end association will be set for that existing association 
	 * and save new association. 
	 */
	private void storeAssociationInLocal(){
		// Fetches every association for this driver; each one with no end date triggers
		// updateEndAssociation before the check-and-insert step runs.
		ArrayList<DeviceAssociation> deviceAssociations = contentProviderhelper.query(null,
				"Driver_Resource_id =" + employee.getResourceId(), null, null);
		if(deviceAssociations != null){
			for (int i = 0; i < deviceAssociations.size(); i++) {			
				if(deviceAssociations.get(i).getAssociationEndDate() == null){
					//End the active association before adding new
					contentProviderhelper.updateEndAssociation();
				}
			}
			checkAndInsertNewAssociation();
		}else{
			insertNewAssociation(employee,contentProviderhelper);
		}		
	}

	/**
	 * This method will update the employee preference with updated employee 
	 * information.
	 * @param employee
	 */
	public void updateEmployeePreference( Employee employee ) {
		// Mirrors loadEmployeePreference: the same wrapper, key and JSON form; commit writes
		// synchronously.
		SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		SharedPreferences.Editor edit = prefs.edit();
		Gson gson = new GsonBuilder().create();
		edit.putString("Employee", gson.toJson(employee));
		edit.commit();
	}

	/**
	 * This method will show a progress dialog which indicates user that an association request is 
	 * in progress and indicates to wait until it is completed.   
	 */
	public void showProgressDialog(){
		// The flag is set before the dialog shows so a recreation in between still reopens it; the
		// dialog is not cancelable, so the receiver, a failed send or the screen-on handler must
		// close it.
		isVehicleAssociationProgress = true;
		progressDialog = new ProgressDialog(new ContextThemeWrapper(VehicleDetailsActivity.this,R.style.WelvavexDialog));
		progressDialog.setMessage(getString(R.string.driver_id_associate_progress_dialaog_msg) + intentDeviceLabel);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Only a title exactly equal to "Drive" starts the flow. Returning false leaves the click
		// unconsumed, so onOptionsItemSelected still sees it.
		if(item.getTitle().equals("Drive")){
			try{	
				// Without a connection, an error is shown instead of the confirmation dialog.
				if(ServiceHelper.isInternetConnectionAvailable()){
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(VehicleDetailsActivity.this,R.style.WelvavexDialog));
					builder.setTitle(getString(R.string.driver_id_association_alert_title) + intentDeviceLabel);
					builder.setMessage(getString(R.string.driver_id_association_alert_message));
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The dialog and the flag are set before the call so that a failure
							// inside associateDevice can clear them.
							showProgressDialog();
							isAssociatedServerCallMade = true;
							associateDevice();
						}
					});
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert11 = builder.create();
					alert11.show();
				}else{
					ExceptionUtil.showErrorInfo(this, getString(R.string.NO_NETWORK_CONNECTION));
				}
			}catch(Exception ex){
				ExceptionUtil.showErrorAlert(this, getString(R.string.General_Exception));
			}
		}
		return false;
	}

	BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context arg0, Intent intent) {

			// Acts only on ASSOCIATE_DEVICE replies that carry a RESPONSE; "success", "association
			// failed" and any other text, which is shown as the error, are the three outcomes.
			if (intent.getExtras() != null && intent.getExtras().getInt("METHOD_EXTRA") == DelegateDeviceAPI.BackgroundMethods.ASSOCIATE_DEVICE &&
					intent.getExtras().getString("RESPONSE") != null){
				String errorMessage = intent.getExtras().getString("RESPONSE");
				if(errorMessage.equals("success")) {
					isDeviceAssociated = true;
					Toast.makeText(ApplicationContextProvider.getContext(), R.string.successfully_associated, Toast.LENGTH_SHORT).show();
					// Records which vehicle is now associated, and resets both stale timers so
					// later server calls fetch fresh data.
					currentDeviceId = device.getDeviceId();
					//Reset all the stale times, so the next server calls fetch fresh data for the
					//newly associated device.
					AssociateSearchNearbyStaleHelper.resetAllServerCallTime();
					AssociatedVehicleStaleHelper.resetAllServerCallTime();
					// The employee's previous device id is captured only when an employee is
					// loaded and the network is up.
					if((employee != null) && (ServiceHelper.isInternetConnectionAvailable())){
						deviceIdBeforeAssociation = employee.getDeviceId();
					}
				}else if(errorMessage.equals("association failed")) {
					isDeviceAssociated = false;
					ExceptionUtil.showErrorAlert(VehicleDetailsActivity.this,getString(R.string.association_unsuccessful));
					if(progressDialog != null){
						progressDialog.cancel();
					}
					isVehicleAssociationProgress = false;
					AssociateSearchNearbyStaleHelper.resetAllServerCallTime();
					AssociatedVehicleStaleHelper.resetAllServerCallTime();
				} 
				else {
					isDeviceAssociated = false;
					ExceptionUtil.showErrorAlert(VehicleDetailsActivity.this, errorMessage);
					if(progressDialog != null){
						progressDialog.cancel();
					}
					isVehicleAssociationProgress = false;
				}

				// Local storage is changed only after the server confirms the association.
				if(isDeviceAssociated){
					storeAssociationInLocal();
				}
				// Builds a DriverIdActivity intent carrying the device id captured before the
				// association.
				Intent driverIdScreenIntent = new Intent(VehicleDetailsActivity.this, DriverIdActivity.class);						
				//Reset the server call time so the associated vehicle API is called again
				//to get the new association info.
				AssociatedVehicleStaleHelper.resetAllServerCallTime();
				driverIdScreenIntent.putExtra("deviceIdBeforeAss", deviceIdBeforeAssociation);
				// Whatever the outcome, the dialog is closed, the progress flag cleared and both
				// stale timers reset.
				if(progressDialog != null){
					progressDialog.cancel();
				}
				isVehicleAssociationProgress = false;
				AssociateSearchNearbyStaleHelper.resetAllServerCallTime();
				AssociatedVehicleStaleHelper.resetAllServerCallTime();
				// Success closes this screen; after a failure it stays open with the error shown.
				if(isDeviceAssociated){
					finish();
				}
			} 
		}
	};

	BroadcastReceiver vehicleDetailsScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Remembers that the screen went off, so the next screen-on can release a pending
			// request.
			if (arg1.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				isScreenOff = true;
			} else if (arg1.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				System.out.println(TAG + "ScreenOn");
				// If a call was pending through a screen off and on cycle, the non-cancelable
				// dialog and its flags are dropped and the associated-vehicle timer reset.
				// isScreenOff is cleared only in that case.
				if (isScreenOff) {
					if (isAssociatedServerCallMade) {
						isScreenOff = false;
						System.out.println(TAG + "refreshing");
						if (progressDialog != null) {
							progressDialog.cancel();
						}
						isVehicleAssociationProgress = false;
						AssociatedVehicleStaleHelper.resetAllServerCallTime();
						isAssociatedServerCallMade = false;
					}
				}
			}
		}

	};


}
