/*
 * Scans a device barcode or QR code with an external scanner app, asks the device service whether
 * the code belongs to a known device, and shows the answer. onCreate starts the scanner.
 * onActivityResult maps the scan format to a server type and sends an availability request through
 * DelegateDeviceAPI under RETURN_ACTION. mBroadcastReceiver, registered for that action, handles
 * two replies. The first stores the device label and id and requests the device details. The
 * second stores the detail list and shows the label, which makes the vehicle info button visible.
 * Clicking that button opens VehicleDetailsActivity with a Device built from the stored fields.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.device.DelegateDeviceAPI;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BarcodeScanActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Action string given to DelegateDeviceAPI and also used for mIntentFilter, so the receiver
	 * only matches intents with this action.
	 */
	public static final String RETURN_ACTION = "com.welvavex.barcodeScan";
	IntentFilter mIntentFilter = new IntentFilter(RETURN_ACTION);
	ImageView barcodeImage;
	ActionBar actionBar;
	Toolbar toolBar;
	private static String TEMP_FILE_NAME = "temp.jpg";
    TextView barcodeserverText;
	/**
	 * Set from the first appFamily entry of the availability reply, and copied into the Device
	 * passed to VehicleDetailsActivity.
	 */
	long deviceIDFromServer;
	public static final String DEVICE_LABEL_FROM_SERVER = "deviceLabel";
	/**
	 * Device name from the availability reply. It stays null until that reply is parsed, and it
	 * becomes the text shown once the details arrive.
	 */
	String deviceLabelFromServer=null;
	ArrayList<String> barCodesStringList;
	ArrayList<String> qrCodesStringList;
	Button vehicleInfo;
	/**
	 * Detail list from the second reply. onClick reads its first entry for latitude and longitude,
	 * so it must hold at least one entry before the button is pressed.
	 */
	public  ArrayList<Device> deviceDetailList=null;

	/**
	 * Unregisters the receiver whenever the screen stops, including while the scanner app covers
	 * it. onResume and onActivityResult register it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
	}
	LinearLayout progressView;

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	/**
	 * Registers the receiver and builds the views before starting the scanner, so the screen is
	 * ready when the scan result returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcodescanner);

		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);

		progressView = (LinearLayout) findViewById(R.id.progresslayout);
		initialize();

		try {
			// Request code 0 is what onActivityResult checks. SCAN_MODE asks the scanner for both
			// QR and 1D product codes. If no app handles the intent, a message is shown and the
			// screen closes.
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE,PRODUCT_MODE");
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "No barcode scanner app found",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Sets up the action bar and the vehicle info button, and fills both format lists that
	 * searchFormatInList reads. It must run before any scan result is handled.
	 */
	private void initialize() {
		barcodeImage = (ImageView) findViewById(R.id.barcodeimage);
		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.title_activity_barcode_scan);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.menu);
		vehicleInfo = (Button) findViewById(R.id.vehicle_info_button);
		/*
		 * hiding the vehicle info button
		 */
		vehicleInfo.setVisibility(View.INVISIBLE);

		vehicleInfo.setOnClickListener(this);

		barCodesStringList = new ArrayList<String>();
		qrCodesStringList = new ArrayList<String>();
		/*
		 * This function call populates barCodesStringList array with all the known barcode types
		 */
		populateBarCodeList();

		/*
		 * This function call populates qrCodesStringList array with all the known qrcode types
		 */
		populateQrCodeList();

	}

	private void populateBarCodeList() {
		barCodesStringList.add("UPC_A");
		barCodesStringList.add("UPC_E");
		barCodesStringList.add("EAN_8");
		barCodesStringList.add("EAN_13");
		barCodesStringList.add("CODE_39");
		barCodesStringList.add("CODE_93");
		barCodesStringList.add("CODE_128");
		barCodesStringList.add("CODABAR");
		barCodesStringList.add("RSS_14");
		barCodesStringList.add("RSS_EXPANDED");
		barCodesStringList.add("ITF");
	}

	private void populateQrCodeList() {
		qrCodesStringList.add("QR_CODE");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * @param stringFormat - This parameter is the device barcode type returned from scanner
	 * @return - return the type as supported by server
	 */
	private String searchFormatInList(final String stringFormat) {
		/* The server looks up QR codes as "QRcode" and every 1D barcode as "barcode-code39",
		   so the scanned format is translated to one of these instead of being sent as is. */
		String baCodeMapped = "";
		// The match runs on the list's text, such as "[UPC_A, UPC_E, ...]". A scanned "EAN_13"
		// becomes "barcode-code39", "QR_CODE" becomes "QRcode", and an unlisted format leaves
		// baCodeMapped empty. A null format makes contains throw.
		if (barCodesStringList.toString().contains(stringFormat))
			baCodeMapped =  "barcode-code39";
		else if (qrCodesStringList.toString().contains(stringFormat))
			baCodeMapped =  "QRcode";

		return baCodeMapped;
	}

	/**
	 * Handles the scanner's reply to request code 0. RESULT_OK sends the lookup, RESULT_CANCELED
	 * closes the screen, and any other code leaves it open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// onActivityResult runs before onResume, and onStop unregistered the receiver while the
		// scanner was shown. Registering here puts the receiver in place before the availability
		// request is sent.
		registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				final String formatName;
				Environment.getExternalStorageState();
				try {

					// The preview is read from this fixed path under external storage, not from
					// the scanner's extras.
					File imageFile = new File(Environment.getExternalStorageDirectory()
							.toString() + "/TechApp/barcodeImage/" + TEMP_FILE_NAME);
					final String scanResultFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
					formatName = searchFormatInList(scanResultFormat);
					Toast.makeText(getApplicationContext(), "" + scanResultFormat,
							Toast.LENGTH_SHORT).show();
					Toast.makeText(getApplicationContext(), formatName, Toast.LENGTH_SHORT).show();
					barcodeImage.setImageURI(Uri.fromFile(imageFile));

					// SCAN_RESULT holds the decoded text and is sent with the mapped type. Any
					// exception in this block is only printed, so the screen stays without a
					// result.
					checkDeviceAvailability(formatName, intent.getStringExtra("SCAN_RESULT"));

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}

	}

	/**
	 * Asks DelegateDeviceAPI, keyed by RETURN_ACTION, to look up the device by code type and
	 * value. A thrown exception is only printed, and nothing is shown to the user.
	 */
	private void checkDeviceAvailability(String formatName, String code) {
		try {
			DelegateDeviceAPI.getInstance(RETURN_ACTION)
					.checkDeviceAvailabilityByBarcode(formatName, code);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Hidden buttons take no clicks, and the button only becomes visible after the detail reply,
	 * so deviceDetailList is set by now. The Device gets the stored id and label, a fixed
	 * not-associated driver text, and the first detail entry's position.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.vehicle_info_button){

			//Allows to transfer from FMO to Vehicle Details
			Intent intent = new Intent(BarcodeScanActivity.this,VehicleDetailsActivity.class);
			Bundle bundle = new Bundle();
			Device device = new Device();
			device.setDeviceId(deviceIDFromServer);
			device.setDeviceLabel(deviceLabelFromServer);
			device.setDriverInfo(getString(R.string.driver_id_driver_not_associated));
			device.setLatitude(deviceDetailList.get(0).getLatitude());
			device.setLongitude(deviceDetailList.get(0).getLongitude());

			bundle.putParcelable(getString(R.string.driver_id_intent_device_object),device);

			intent.putExtras(bundle);
			startActivity(intent);


		}
	}


	/**
	 * Handles the two replies in order. The availability reply is marked by a non-null "test"
	 * extra, and the detail reply carries DEVICE_DETAIL_LIST_PARAM.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras().getString("test") != null) {
				String response = intent.getExtras().getString("RESPONSE_DEVICE_AVAILABILITY_BARCODE");

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					deviceLabelFromServer=jsonObject.getString("name");
					JSONArray array = jsonObject.getJSONArray("appFamily");
					// The id comes from the first appFamily entry. A missing key or an empty array
					// throws, no detail request is sent, and the device is shown as not available.
					deviceIDFromServer = array.getJSONObject(0).getJSONObject("attributes").getLong("deviceId");

					// The detail request takes a list of id strings, which here holds only the one
					// id, for example ["42"].
					ArrayList<String> ids = new ArrayList<String>();
					ids.add(String.valueOf(deviceIDFromServer));
					DelegateDeviceAPI.getInstance(RETURN_ACTION)
							.getDeviceDetailsById( ids);

				} catch (Exception e) {
					e.printStackTrace();
					loadResponseInView("device not available");
				}
				// parse success output
			}else if(intent.<Device>getParcelableArrayListExtra("DEVICE_DETAIL_LIST_PARAM") !=null) {

				// Reads the extra again and keeps it for onClick, then shows the label stored by
				// the first reply.
				deviceDetailList=intent.<Device>getParcelableArrayListExtra("DEVICE_DETAIL_LIST_PARAM");
				loadResponseInView(deviceLabelFromServer);
			}

		}
	};



/**
 * Replaces whatever the progress layout holds with one centered text that fills it. The button is
 * shown for any text except the exact not-available message.
 */
public void loadResponseInView(String response){
	progressView.removeAllViews();
	barcodeserverText=new TextView(this);

	barcodeserverText.setText(response);
	barcodeserverText.setGravity(Gravity.CENTER);
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	progressView.addView(barcodeserverText,layoutParams);

	if(response.equals("device not available")){
		vehicleInfo.setVisibility(View.INVISIBLE);
	}else{
		vehicleInfo.setVisibility(View.VISIBLE);
	}



}
}
