/*
 * Starts turn-by-turn navigation to the "lat,long" string stored in the clicked view's tag. It
 * tries several apps in a fixed order. First it launches the com.welvavex.fsm.copilot splash
 * activity with latitude and longitude extras. Next it tries a copilotv9 deep link if one of two
 * com.alk.copilot packages is installed. After that it uses a google.navigation URI when Google
 * Play services or the Google Maps app is present. Otherwise it shows a toast. An empty or missing
 * tag shows a location-unavailable toast and stops there.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.Utils;

public class OnClickNavigationListener implements View.OnClickListener{
	
	/**
	 * These are the package name and activity class used as the explicit component for the first
	 * navigation attempt.
	 */
	public static final String ACTIVITY_ALK_FSM = "com.welvavex.fsm.copilot.activity.SplashActivity";
    public static final String PKG_ALK_FSM = "com.welvavex.fsm.copilot";
	
	@Override
	public void onClick(View v) {
		
		String strLatLng = (String)v.getTag();
		String url = null;
		
		// A null or zero-length tag means no location is known, so nothing is launched.
		if (strLatLng == null || strLatLng.length() <= 0) {
			Toast.makeText(v.getContext(), v.getContext().getString(R.string.location_not_available), Toast.LENGTH_LONG).show();
    		return;
		} else {
			boolean isAlkInstalled = false;
			
			try {
				if((Utils.appInstalledOrNot(PKG_ALK_FSM))){ // to check if alk is present in device or not. Can be FSM or FM 
					
					// The tag must contain a comma. For example, "40.71,-74.00" gives a latitude
					// of "40.71" and a longitude of "-74.00". A tag with no comma fails at
					// latLng[1].
					String latLng[] = strLatLng.split(",");
					String latString = latLng[0];
					String longString = latLng[1];
                    try {
                            
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setComponent(
                                            new ComponentName(PKG_ALK_FSM, 
                                            		ACTIVITY_ALK_FSM));

                            // FLAG_ACTIVITY_NEW_TASK starts the launcher activity in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            Bundle mBundle = new Bundle();
                            mBundle.putString("latitude", latString);
                            mBundle.putString("longitude", longString);
                            intent.putExtras(mBundle);
                            v.getContext().startActivity(intent);
                            // Returning here after a successful launch keeps the fallbacks below
                            // from also starting.
                            return;
                        }catch (Exception e) {
                        	 Toast.makeText(v.getContext(), "com.welvavex.fsm.copilot Package not installed", Toast.LENGTH_SHORT).show();
                             e.printStackTrace();
                        }
				}
				
				if((Utils.appInstalledOrNot("com.alk.copilot.fsm")) || (Utils.appInstalledOrNot("com.alk.copilot"))){ // to check if alk is present in device or not. Can be FSM or FM 
					isAlkInstalled = true;
				}
	
				if(isAlkInstalled) {
					
					String latLng[] = strLatLng.split(",");
					String latString = latLng[0];
					String longString = latLng[1];

					// The copilotv9 URL passes the same two coordinate strings as its lat and long
					// query parameters.
					url = "copilotv9://mydestination?type=LOCATION&action=GOTO&lat="+ latString +"&long="+ longString+"";
	
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(url));
					v.getContext().startActivity(intent);
				} else if(TechAppContextProvider.isGooglePlayServicesAvailable()) {
					url = "google.navigation:q="+strLatLng;
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(url));
					v.getContext().startActivity(intent);
				} else if (Utils.appInstalledOrNot("com.google.android.apps.maps")) {
					url = "google.navigation:q="+strLatLng;
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(url));
					v.getContext().startActivity(intent);
				} else {
					Toast.makeText(v.getContext(), v.getContext().getString(R.string.navigationAppUnavailable), Toast.LENGTH_LONG).show();
				}
			} catch (ActivityNotFoundException anfe) {
				anfe.printStackTrace();
			}
		}
	}	
}
