/*
 * Turns the GPS tracker's current coordinates into address text in the background, using the
 * Android Geocoder with English locale. The address goes to the activity's loadData. If it can't
 * be found, the "Location is not available" text is returned instead, and onPostExecute shows it
 * as an alert. That one constant is both the message shown and the value onPostExecute checks for.
 * Progress is shown in onPreExecute and hidden on both outcomes.
 */
package com.welvavex.fsm.fieldmaster.asynchtask;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.welvavex.fsm.fieldmaster.activity.TimeSheetLocationUpdateActivity;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TimesheetLocationUpdateAsyncTask extends AsyncTask<String, Integer, String> {

	private static final String LOCATION_IS_NOT_AVAILABLE = "Location is not available";
	private TimeSheetLocationUpdateActivity activity = null;
	GPSTracker gpsListener;

	public TimesheetLocationUpdateAsyncTask(TimeSheetLocationUpdateActivity activity, GPSTracker gpsListener) {
		this.activity = activity;
		this.gpsListener = gpsListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.showProgress(true);
	}

	@Override
	protected String doInBackground(String... params) {
		String address = null;
		double latitude = gpsListener.getLatitude();
		double longitude = gpsListener.getLongitude();
		// A zero latitude or longitude counts as no fix: (0, 12.5) skips geocoding and gives the
		// unavailable message.
		if(latitude!=0 && longitude!=0){
			try {
				address = getMyLocationAddress(latitude, longitude);
			} catch (Exception e) {
				// Any exception from geocoding, including the IOException declared below, becomes
				// the unavailable message.
				return LOCATION_IS_NOT_AVAILABLE;
			}
		}
		if(address!=null)
			return address;
		else
			return LOCATION_IS_NOT_AVAILABLE;
	}
	
	public String getMyLocationAddress( double latitude , double longitude) throws IOException {
		String address = null;
		Geocoder geocoder= new Geocoder(activity, Locale.ENGLISH);
		List<Address> addressList = geocoder.getFromLocation(latitude, longitude,1);
		StringBuilder addressText=null;
		if (addressList != null) {				
		    // An empty list makes get(0) throw, and doInBackground turns that into the unavailable
		    // message.
		    Address returnedAddress = addressList.get(0);
		    addressText= new StringBuilder();			    
		    // The index runs up to the max address line index inclusive, with a newline after each
		    // line, so lines "A" and "B" give "A\nB\n".
		    for(int i=0; i<=returnedAddress.getMaxAddressLineIndex(); i++) {
		    	addressText.append(returnedAddress.getAddressLine(i)).append("\n");			    	
		    }		    
		}	        
		if(addressText!=null)
			address = addressText.toString();
		return address;
	}

	@Override
	public void onPostExecute(String location) {
		// The check uses equals on the constant, so only that exact text triggers the alert; any
		// other string is loaded as the address.
		if(LOCATION_IS_NOT_AVAILABLE.equals(location)){
			activity.showProgress(false);
			ExceptionUtil.showErrorAlert(activity, LOCATION_IS_NOT_AVAILABLE);
		}else{
			activity.showProgress(false);
			if(location!=null)
				activity.loadData(location);
		}
	}
}
