/*
 * Lets the user pick a landmark search distance by scrolling a horizontal ruler that is built at
 * runtime, and opens the landmark type chooser. onCreateView builds the ruler inside the scroll
 * view. Each scroll event turns the scroll offset into a distance, shows it, and saves the offset
 * in the static xValue. onResume posts a scroll either to that saved offset or to a default tick,
 * so the position is kept after the user returns from the type chooser. The public static
 * distanceValue holds the latest computed distance, and it outlives any single instance.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.LandmarkTypeChooseActivity;
import com.welvavex.fsm.fieldmaster.activity.LocateNearbyStaleHelper;
import com.welvavex.fsm.fieldmaster.adapter.MultiSelectionAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.ObservableScrollView;
import com.welvavex.fsm.fieldmaster.listener.ScrollViewListener;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;

/**
 * Fragment to choose the search distance for locating nearby landmarks
 **/

public class LocateNearbyChooseFragment extends Fragment implements ScrollViewListener{

    Context context;
    Activity activity;
    /**
     * Last distance computed by setDistanceTextView, kept without the 1..200 clamp that the label
     * applies. onCreateView sets it to 50, and the first call to setDistanceTextView from onResume
     * overwrites it.
     */
    public static int distanceValue = -1;
    ToggleButton toggleLandmarkTypes;

    /*
     * This variable , for storing the x value of scroll view , in order to reload the same position
     * while onResume() is called(after coming from checkbox's)
     * */
    public static int xValue = -1 ;
    ImageView positionImage = null;
    ObservableScrollView distanceScrollView = null;
    View view;
    TextView distanceTextView;

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(android.view.LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState ) {
        view = inflater.inflate(R.layout.fragment_locate_nearby_choose, container, false);

        activity = getActivity();
        //set the default distance Value
        distanceValue = 50;
        LocateNearbyStaleHelper.resetServerCallTime();
        //get the context
        context = getActivity().getApplicationContext();

        distanceScrollView = (ObservableScrollView) view.findViewById(R.id.distance_scroll_view);
        //set the scrollview listner
        distanceScrollView.setScrollViewListener(this);
        convertDpToPixel(40);
        distanceTextView = (TextView)view.findViewById(R.id.nearbyDistanceTextView);
        toggleLandmarkTypes = (ToggleButton)view.findViewById(R.id.toggleLandmarkTypes);
        // Before leaving, the button text is refreshed with the number of checked types from
        // MultiSelectionAdapter, so three checked types append "(3)". The text is left unchanged
        // when the adapter's list is null. The chooser opens only when a connection is available;
        // otherwise the NO_NETWORK_CONNECTION error key is shown.
        toggleLandmarkTypes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MultiSelectionAdapter.getCheckedItems() != null){
                    if(MultiSelectionAdapter.getCheckedItems().size()>0) {
                        String countString = "(" + MultiSelectionAdapter.getCheckedItems().size() + ")";
                        toggleLandmarkTypes.setText(getString(R.string.key_locations_types) + countString);
                    } else{
                        toggleLandmarkTypes.setText(getString(R.string.key_locations_types));
                    }
                }
                if (ServiceHelper.isInternetConnectionAvailable()) {
                    Intent chooseIntent = new Intent(getActivity(), LandmarkTypeChooseActivity.class);
                    startActivity(chooseIntent);
                }else {
                    //if network connecteion is not available show a alert msg to user
                    displayAlert("NO_NETWORK_CONNECTION");
                }
            }
        });

        //get the linear layout
        LinearLayout lnrlayout = (LinearLayout) view.findViewById(R.id.scrolling_layout);
        LinearLayout lnrlayout_num = (LinearLayout) view.findViewById(R.id.scrolling_num_layout);
        ImageView ticImg = null;
        //dynamically add 40 tick image views and 41 number labels
        for(int i=0;i<41;i++){
            if(i != 40) {
                ticImg = new ImageView(getActivity());
                ticImg.setId(i + 1000);
                ticImg.setImageResource(R.drawable.tscroll);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params1.width = (int) convertDpToPixel(40);
                params1.height = (int) convertDpToPixel(30);
                params1.gravity = Gravity.CENTER_VERTICAL;
                ticImg.setAdjustViewBounds(true);
                lnrlayout.addView(ticImg, params1);

            }
            TextView num = new TextView(getActivity());
            num.setTextColor(Color.WHITE);
            num.setId(i + 2000);
            LinearLayout.LayoutParams textview_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textview_param.gravity = Gravity.CENTER | Gravity.BOTTOM;
            textview_param.width = (int) convertDpToPixel(40);
            textview_param.height = (int) convertDpToPixel(30);
            num.setPadding(0, 0, 0, 0);
            // The first label reads 1 rather than 0, which matches the minimum that
            // setDistanceTextView displays.
            if(i == 0){
                num.setText("1");
            }
            else{
                num.setText("" + String.valueOf(i * 5));
            }

            lnrlayout_num.addView(num, textview_param);
            // ticImg still points at the tick added in this same pass, so positionImage becomes
            // the seventh tick (id 1006).
            if(i==6)
                positionImage = ticImg;
        }


        // An empty 155dp view after the last tick extends the scrollable width of the tick row
        // beyond the end of the ruler.
        View sv_layout = new View(getActivity());
        LinearLayout.LayoutParams params_sv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params_sv.gravity = Gravity.CENTER_VERTICAL;
        params_sv.width = (int) convertDpToPixel(155);
        params_sv.height = (int) convertDpToPixel(155);
        lnrlayout.addView(sv_layout, params_sv);

        return view;
    }

    //we are setting the position like it was before navigate to Checkbox's
    @Override
    public void onResume() {

        super.onResume();
        LocateNearbyStaleHelper.resetServerCallTime();
        final ImageView finalPositionImage = positionImage;
        // Posting waits until the hierarchy has been laid out, so getLeft() returns a real
        // position. xValue is static and onCreateView never resets it, so a new instance also
        // restores the last offset. -1 means no scroll has been recorded yet; in that case the
        // ruler lands 35px past the left edge of the seventh tick.
        distanceScrollView.post(new Runnable() {
            @Override
            public void run() {
                if (xValue == -1) {
                    distanceScrollView.setScrollX(finalPositionImage.getLeft()+35);
                    setDistanceTextView(distanceScrollView.getScrollX());
                }
                else {
                    distanceScrollView.setScrollX( xValue );
                    setDistanceTextView(xValue);
                }
            }
        });
    }

    //Display the alert messages
    public void displayAlert(String hardCodeToErrorKey){
        ExceptionUtil.showErrorInfo(activity,hardCodeToErrorKey);
    }
    //SEt the distance on scroll change
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        setDistanceTextView(x);
        // This offset is what onResume restores when the fragment comes back to the foreground.
        xValue = scrollView.getScrollX();
        System.out.println("onScrollChanged  :: xValue - "+xValue);

    }

    /**
     * Turns a scroll offset in pixels into a distance: round((x + 10) / px-per-40dp * 5). On a
     * 160dpi screen 40dp is 40px, so x = 290 gives 300 / 40 * 5 = 37.5, which rounds to 38. The
     * label is clamped to 1..200, but distanceValue keeps the raw value: 0 shows "1" while
     * distanceValue stays 0. Nothing changes while distanceTextView is null.
     */
    private void  setDistanceTextView(int currentScrollXdpTemp){
        int locationVal = 0;
        final float dp2 = convertDpToPixel(40);
        if(distanceTextView != null) {
            locationVal = Math.round(((currentScrollXdpTemp+10) / dp2) * 5);
            distanceValue = locationVal;
            if (distanceValue>200){
                distanceTextView.setText(String.valueOf(200));
            }else{

                if(distanceValue>0) {
                    //set the distance value to the textview
                    distanceTextView.setText(String.valueOf(distanceValue));
                }
                else{
                    distanceTextView.setText(String.valueOf(1));
                }
            }
        }

    }

    //convert the dp to pixel value
    public  float convertDpToPixel(float dp){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


}
