/*
 * Fills the map info panel for one employee: name, device label, address, the phone, SMS and email
 * rows, and a status picture chosen from the working status. onCreateView binds the layout's views
 * to fields inherited from MapInfoFragment, so it must run before setDetails, showOptions or
 * hideOptions. setmoduleName should come before setDetails, because setDetails uses the module
 * name to pick which capability controls the address row. The base-class setNavigation and setPoi
 * receive the employee's coordinates.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.AssetMapActivity;
import com.welvavex.fsm.fieldmaster.common.AppConstants;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.listener.OnClickEmailListener;
import com.welvavex.fsm.fieldmaster.listener.OnClickPhoneListener;
import com.welvavex.fsm.fieldmaster.listener.OnClickSMSListener;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

/*
 * @ EmployeeMapInfo Fragment
 * @ Widgets:  ImageView, TextView, TableRow
 * @ Description: Shows employee details in the map info panel
 *                and adds the navigation option to the map.
 */
public class EmployeeMapInfoFragment extends MapInfoFragment {

    ImageView employee_pic_view;
    /**
     * Null means the find-nearby context. myContact, matched case-insensitively, means the
     * contacts context; any other value hides the address row.
     */
    String moduleName= null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_locate_map_info, container, false);
        myInstance = this;

        // Looked up in the host activity's view hierarchy, not in this fragment's layout.
        myLocationButton = (ImageButton) getActivity().findViewById(R.id.myLocationButton);
        navigationImage = (ImageView) view.findViewById(R.id.mapinfonavigation);
        // SRC_ATOP keeps the icon's shape but paints it in the yellow colour.
        navigationImage.setColorFilter(getActivity().getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);
        mapInfoPoi = (ImageView) view.findViewById(R.id.mapinfopoi1);
        employee_pic_view = (ImageView) view.findViewById(R.id.employee_pic_view);
        mapinfo_address_line = (LinearLayout) view.findViewById(R.id.mapinfo_address_line);
        topLayout = (LinearLayout) view.findViewById(R.id.mapinfotop);
        detailLayout = (LinearLayout) view.findViewById(R.id.mapinfobottom);
        wholeLayout = (RelativeLayout) view.findViewById(R.id.mapInfoLayout);
        headerTextView = (TextView) view.findViewById(R.id.mapInfoTextHeader1);
        descriptionTextView = (TextView) view.findViewById(R.id.mapInfoTextHeader2);
        row1TextView = (TextView) view.findViewById(R.id.map_info_address_view);
        row2TextView = (TextView) view.findViewById(R.id.map_info_call_view);
        row3TextView = (TextView) view.findViewById(R.id.map_info_message_view);
        row4TextView = (TextView) view.findViewById(R.id.map_info_mail_view);
        row1 = (TableRow) view.findViewById(R.id.map_info_address_table_row);
        row2 = (TableRow) view.findViewById(R.id.map_info_call_table_row);
        row3 = (TableRow) view.findViewById(R.id.map_info_message_table_row);
        row4 = (TableRow) view.findViewById(R.id.map_info_mail_table_row);

        return view;
    }

    @Override
    public void hideOptions() {
        // Only the navigation icon is affected; the detail rows stay as they are.
        navigationImage.setVisibility(View.GONE);
    }

    @Override
    public void showOptions() {
        navigationImage.setVisibility(View.VISIBLE);
    }

    public void setmoduleName(String moduleName){
        this.moduleName = moduleName;
    }

    @Override
    public void setDetails(Object object) {
        
        // updates the map info fragment for employee
        final Employee employee = (Employee) object;
        headerTextView.setText(employee.getDisplayName());
        descriptionTextView.setText(employee.getDeviceLabel());
        // For example, moduleName myContact needs myContactsViewContactLocationAccess, and a null
        // moduleName needs findNearbyViewContactLocationAccess. Any other name always takes the
        // else branch.
        if ((moduleName != null && moduleName.equalsIgnoreCase("myContact") && TechAuthorizationUtil
                .hasCapability("myContactsViewContactLocationAccess")) || (moduleName == null && TechAuthorizationUtil
                .hasCapability("findNearbyViewContactLocationAccess"))) {
            row1.setVisibility(View.VISIBLE);
            // The panel is reused across employees, so the previous employee's map listener is
            // cleared before deciding whether to attach a new one.
            row1TextView.setOnClickListener(null);
            // The address is expected to be non-null here, since it is trimmed before the
            // comparison.
            if ("Location Not Available".equalsIgnoreCase(employee.getLocationAddress().trim())) {
                row1TextView.setText(R.string.location_not_available);
            } else {
                row1TextView.setText(employee.getLocationAddress());
                // A zero in either coordinate counts as no position, so no map link is attached.
                // For example, (0.0, 12.5) gets none.
                if (employee.getLatitude() != 0.0 && employee.getLongitude() != 0.0) {
                    row1TextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent assetMapActivityIntent = new Intent(ApplicationContextProvider.getContext(), AssetMapActivity.class);
                            // putExtra has no overload for a plain object, so Employee must be
                            // Serializable or Parcelable for this to compile.
                            assetMapActivityIntent.putExtra("employee", employee);
                            assetMapActivityIntent.putExtra("address", "employee");
                            try {
                                // A failed launch is printed and caught, so the error does not
                                // propagate out of the click.
                                startActivity(assetMapActivityIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
            
                        }
           
                     });
                }
            }
        } else {
            // Hides the address row, its text, the address separator line and the POI icon
            // together.
            row1.setVisibility(View.GONE);
            row1TextView.setVisibility(View.GONE);
            mapinfo_address_line.setVisibility(View.GONE);
            mapInfoPoi.setVisibility(View.GONE);
        }
        setNavigation(employee.getLatitude(), employee.getLongitude());
        setPoi(employee.getLatitude(), employee.getLongitude());
        // getEmployeeDrawableForList calls equals on the status, so a null status skips the
        // picture update.
        if(employee.getWorkingStatus() != null){
            employee_pic_view.setImageResource(getEmployeeDrawableForList(employee.getWorkingStatus()));
        } 
        
        if(employee.getPhoneNumber() != null) {
            // The same number fills both the call row and the SMS row.
            row2TextView.setText(employee.getPhoneNumber());
            row3TextView.setText(employee.getPhoneNumber());
        } else {
            row2TextView.setText(R.string.phone_number_not_available);
            row3TextView.setText(R.string.phone_number_not_available);
        }
       
        if(employee.getEmailId() != null) {
            row4TextView.setText(employee.getEmailId());
        } else {
            row4TextView.setText(R.string.email_not_available);   
        }
        // The tags hold the raw phone number and email, null included, even when the text shows a
        // not-available message.
        row2.setTag(employee.getPhoneNumber());
        row3.setTag(employee.getPhoneNumber());
        row4.setTag(employee.getEmailId());
        Log.printLog(this, "getString(string.myLocation):"+getString(R.string.myLocation)+",employee.getLocationAddress():"+employee.getLocationAddress());
        // When the address equals the localized myLocation text, the call, SMS and email rows lose
        // their click listeners. Otherwise fresh listeners are attached.
        if(!getString(R.string.myLocation).equals(employee.getLocationAddress())) {
            row2.setOnClickListener(new OnClickPhoneListener());
            row3.setOnClickListener(new OnClickSMSListener());
            row4.setOnClickListener(new OnClickEmailListener(null));
            
        } else {
            row2.setOnClickListener(null);
            row3.setOnClickListener(null);
            row4.setOnClickListener(null);
        }

    }

    /**
     * The match is case-sensitive against three status constants. Any other value, such as an
     * empty string, falls back to the default picture.
     */
    public int getEmployeeDrawableForList(String workingStatus) {
        int drawableId = R.drawable.ic_employee_list_item_default;
        if(workingStatus.equals(AppConstants.EMPLOYEE_STATUS_BREAK)) {
            drawableId = R.drawable.ic_employee_list_item_break;
        } else if(workingStatus.equals(AppConstants.EMPLOYEE_STATUS_TRAVELLING)) {
            drawableId = R.drawable.ic_employee_list_item_moving;
        } else if(workingStatus.equals(AppConstants.EMPLOYEE_STATUS_WORKING)) {
            drawableId = R.drawable.ic_employee_list_item_working;
        } 
        return drawableId;
    }
}
