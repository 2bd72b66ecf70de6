/*
 * Shows one landmark in a map info panel: its name, address, type, begin and end dates, and a
 * navigation icon. onCreateView inflates the layout and binds the views into fields inherited from
 * MapInfoFragment, so setDetails can run only after the view exists. setDetails casts its argument
 * to Landmark, fills each row, looks up the type name in the cached landmark types, and passes the
 * coordinates to the inherited setNavigation and setPoi. hideOptions and showOptions only toggle
 * the navigation icon.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.AssetMapActivity;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;
import com.welvavex.fsm.fieldmaster.service.landmark.db.LandmarkType;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LandmarkMapInfoFragment extends MapInfoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_landmark_map_info, container, false);
        // myInstance is set to this fragment, and the location button is looked up in the
        // activity's layout rather than in the fragment's own view.
        myInstance = this;
        myLocationButton = (ImageButton) getActivity().findViewById(R.id.myLocationButton);
        navigationImage = (ImageView) view.findViewById(R.id.landmarkmapinfonavigation);
        navigationImage.setColorFilter(getActivity().getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);
        mapInfoPoi = (ImageView) view.findViewById(R.id.mapinfopoi2);
        topLayout = (LinearLayout) view.findViewById(R.id.landmarkmapinfotop);
        detailLayout = (LinearLayout) view.findViewById(R.id.landmarkmapinfobottom);
        wholeLayout = (RelativeLayout) view.findViewById(R.id.landmarkmapInfoLayout);
        headerTextView = (TextView) view.findViewById(R.id.landmarkNameTextHeader);

        row1TextView = (TextView) view.findViewById(R.id.landmark_address_text);
        row2TextView = (TextView) view.findViewById(R.id.landmark_type_text);
        row3TextView = (TextView) view.findViewById(R.id.landmark_start_date_text);
        row4TextView = (TextView) view.findViewById(R.id.landmark_end_date_text);

        row1 = (TableRow) view.findViewById(R.id.landmark_address_table_row);

        return view;
    }

    @Override
    public void hideOptions() {
        navigationImage.setVisibility(View.GONE);
    }

    @Override
    public void showOptions() {
        navigationImage.setVisibility(View.VISIBLE);
    }

    /**
     * Turns "yyyy-MM-dd" text into "dd-MMM-yyyy", with the month abbreviated in the default
     * locale. Text that does not parse is returned unchanged; text with more after a valid date
     * still converts, because parse reads only a leading date.
     */
    public String covertDateFormat(String Date) {
        Date convertedDate = null;
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "yyyy-MM-dd");
        try {
            convertedDate = dateFormatter.parse(Date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (convertedDate == null) {
            return Date;
        }
        String convertedDateText = new SimpleDateFormat("dd-MMM-yyyy").format(convertedDate);

        return convertedDateText;
    }

    @Override
    public void setDetails(Object object) {

        final Landmark landmark = (Landmark) object;

        // The header field is bound again from the view on each call before it is filled.
        headerTextView = (TextView) view.findViewById(R.id.landmarkNameTextHeader);
        headerTextView.setText(landmark.getName());

        String addressStr = landmark.getLocalizedAddressStr();
        // The listener is cleared first because the same views show one landmark after another; a
        // landmark without a usable address must not keep the previous landmark's click action.
        row1TextView.setOnClickListener(null);
        if (addressStr != null && addressStr.length() > 0) {
            row1TextView.setText(addressStr);
            // The address opens AssetMapActivity only when latitude and longitude are both
            // non-zero; a landmark at latitude 0 gets no click action, whatever its longitude.
            if (landmark.getLatitude() != 0 && landmark.getLongitude() != 0) {
                row1TextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent resultIntent = new Intent(ApplicationContextProvider.getContext(), AssetMapActivity.class);
                        // The landmark itself travels as an extra, together with "address" set to
                        // "landmark".
                        resultIntent.putExtra("landmark", landmark);
                        resultIntent.putExtra("address", "landmark");
                        try {
                            startActivity(resultIntent);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        } else {
            row1TextView.setText(getString(R.string.error_fetching_address));
        }

        setNavigation(landmark.getLatitude(), landmark.getLongitude());
        setPoi(landmark.getLatitude(), landmark.getLongitude());

        SharedPreferences prefs = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences((ApplicationContextProvider.getContext())));
        // Landmark types are cached as a JSON list. When the value is null or empty, or no type
        // matches, the type row is left blank.
        row2TextView.setText("");
        String landmarksTypeString = prefs.getString("LandmarksType", null);
        if (landmarksTypeString != null && !landmarksTypeString.equalsIgnoreCase("")) {
            Type type = new TypeToken<ArrayList<LandmarkType>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            ArrayList<LandmarkType> landmarkTypeList = gson.fromJson(landmarksTypeString, type);
            for (int j = 0; j < landmarkTypeList.size(); j++) {
                LandmarkType lmType = landmarkTypeList.get(j);
                // The loop does not stop at a match, so when several cached types share a type id,
                // the last one's name is shown.
                if (lmType.getTypeId().equals(landmark.getTypeId())) {
                    row2TextView.setText(lmType.getTypeName());
                }
            }
        }

        // The begin time is always formatted; only the end time has a fallback text for null.
        row3TextView.setText(getString(R.string.startdate) + ": " + covertDateFormat(landmark.getBeginTime()));
        if (landmark.getEndTime() != null) {
            row4TextView.setText(getString(R.string.end_date) + ": " + covertDateFormat(landmark.getEndTime()));
        } else {
            row4TextView.setText(getResources().getString(R.string.endDate_not_provided));
        }

    }


}
