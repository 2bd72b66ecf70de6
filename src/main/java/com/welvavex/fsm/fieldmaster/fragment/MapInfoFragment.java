/*
 * Abstract base for map info panels. It holds the view references that subclasses fill in and
 * wires two map actions onto them. setNavigation tags the navigation image with the coordinates
 * and attaches a navigation click listener. setPoi makes the POI image open a fuel-station search
 * at the coordinates. Subclasses supply the panel content through setDetails and switch extra
 * controls on and off with showOptions and hideOptions.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.listener.OnClickNavigationListener;

public abstract class MapInfoFragment extends Fragment {

    public static long selectedId=-1;
    public static final String CONTACT_MODULE = "myContact";
    public static final String FINDNEARBY_MODULE = "findNearBy";
    protected ImageView navigationImage = null;
    protected ImageView mapInfoPoi = null;
    public LinearLayout topLayout = null;
    public RelativeLayout footerLayout = null;
    protected LinearLayout detailLayout = null;
    protected MapInfoFragment myInstance = null;
    protected RelativeLayout wholeLayout = null;
    protected  TextView headerTextView = null;
    protected  TextView descriptionTextView = null;
    protected TextView row1TextView = null;
    protected TextView row2TextView = null;
    protected TextView row3TextView = null;
    protected TextView row4TextView = null;
    protected TableRow row1 = null;
    protected TableRow row2 = null;
    protected TableRow row3 = null;
    protected TableRow row4 = null;
    protected View view;

    protected LinearLayout mapinfo_address_line = null;


    protected  ImageButton myLocationButton = null;
    /**
     * Function to navigate to location.
     * @param latitude of location to navigate.
     * @param longitude of location to navigate.
     */
    public void setNavigation(double latitude, double longitude) {

        // A coordinate of exactly 0.0 on either axis counts as unknown and leaves the tag null.
        // Latitude 40.5 and longitude -74.25 give the tag "40.5,-74.25". navigationImage must
        // already be set by the subclass, because it is used without a null check.
        String navigationGeoCodes = null;
        if ( latitude != 0.0 && longitude != 0.0 )
        {
            navigationGeoCodes = latitude + "," + longitude ;
        }

        navigationImage.setTag(navigationGeoCodes);
        navigationImage.setOnClickListener(new OnClickNavigationListener());
    }

    /**
     * Function to show fuel stations near the location in a map app from POI
     * @param latitude of location
     * @param longitude of location
     */
    public  void setPoi(double latitude, double longitude) {
        if(!Utils.appInstalledOrNot("com.alk.copilot.fsm"))
        {
            Utils.appInstalledOrNot("com.alk.copilot");
        }
        // No click action is wired when the subclass has no POI image.
        if (mapInfoPoi != null)
        {
            mapInfoPoi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This toast does not stop the click; the map intent is still attempted below.
                    if(!TechAppContextProvider.isGooglePlayServicesAvailable())
                    {
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.POIUnavailable), Toast.LENGTH_LONG).show();
                    }
                    if (latitude != 0.0 && longitude != 0.0) {

                        // For 40.5, -74.25 this builds "geo:40.5,-74.25?q=Fuel%20Stations&z=16", a
                        // geo URI that searches for fuel stations at zoom level 16.
                        String url = "geo:" + latitude + "," + longitude;
                        String q = url + "?q=" + Uri.encode("Fuel Stations") + "&z=16";
                        Uri mapUri = Uri.parse(q);
                        // If the intent cannot be started, for example because no app handles geo
                        // URIs, the exception is caught and a short toast is shown instead of
                        // crashing.
                        try {
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                            startActivity(mapIntent);
                        } catch (Exception e) {
                            Toast.makeText(MapInfoFragment.this.getContext(), view.getContext().getString(R.string.POIUnavailable), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(view.getContext(), view.getContext().getString(R.string.location_not_available), Toast.LENGTH_LONG).show();
                    }
                }

            });

        }
    }
    protected int containerViewHeight;


    public abstract void showOptions();

    public abstract void hideOptions();

    public abstract void setDetails(Object obj);
}
