/*
 * Shows a mixed list of employees and landmarks, picking the row layout from each entry's runtime
 * type. Employee rows show name, phone, a status icon and contact actions. Each action gets its
 * target (phone, email or coordinates) through the view tag and uses a shared listener class.
 * Address and navigation appear only when the technician has a location capability. Landmark rows
 * show name, address and a navigation action. A new row view is inflated on every call, because
 * the two kinds use different layouts.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.AppConstants;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.fragment.LocateListFragment;
import com.welvavex.fsm.fieldmaster.listener.OnClickEmailListener;
import com.welvavex.fsm.fieldmaster.listener.OnClickNavigationListener;
import com.welvavex.fsm.fieldmaster.listener.OnClickPhoneListener;
import com.welvavex.fsm.fieldmaster.listener.OnClickSMSListener;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;

import java.text.DecimalFormat;
import java.util.List;

public class LocateArrayAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/** Holds Employee and Landmark entries */
	List<?> locateTeamList;
	DecimalFormat df = new DecimalFormat("#.00");

	/**
	 * Creates the adapter for a list of employees and landmarks
	 */
	public LocateArrayAdapter(Context context,
			List<?> contactList, LocateListFragment locateListFrament) {
		this.context = context;
		this.locateTeamList = contactList;
		// The inflater comes from the context's system service, so this adapter does not need its
		// context to be an Activity.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View itemView, ViewGroup parent) {
		View viewInstance = itemView;
		
		Object entityObject = locateTeamList.get(position);
		if (entityObject instanceof Employee) 
		{
			// Inflating on every call means an employee is never bound into a recycled landmark
			// row, at the cost of one new view per call.
			viewInstance = inflater.inflate(R.layout.locate_employee_layout,
					parent, false);
			TextView displayName = (TextView) viewInstance
					.findViewById(R.id.employeeName);
			TextView phoneNumber = (TextView) viewInstance
					.findViewById(R.id.employeePhoneNumber);
			TextView locationAddress = (TextView) viewInstance
					.findViewById(R.id.employeeLocateAddress);
			ImageView callImageView = (ImageView) viewInstance
					.findViewById(R.id.callpic);
			ImageView mailImageView = (ImageView) viewInstance
					.findViewById(R.id.mailpic);
			ImageView smsImageView = (ImageView) viewInstance
					.findViewById(R.id.smspic);
			ImageView contactImageView = (ImageView) viewInstance
					.findViewById(R.id.contactpic);
			ImageView navigateImageView = (ImageView) viewInstance
					.findViewById(R.id.navigationpic);

			Employee employeeTo = (Employee) entityObject ;
			displayName.setText(employeeTo.getDisplayName());
			String phoneNumberToDisplay = employeeTo.getPhoneNumber();
			// A null or empty phone shows a placeholder string, but the call and SMS tags below
			// still get the raw value.
			if (null != phoneNumberToDisplay && phoneNumberToDisplay.length() > 0) {
				phoneNumber.setText(employeeTo.getPhoneNumber());
			} else {
				phoneNumber.setText(context
						.getString(R.string.phone_number_not_available));

			}

			String destinationPos = null;
			// Coordinates are passed as "lat,lng", so 51.5 and -0.12 give "51.5,-0.12". If either
			// one is exactly 0.0, the tag stays null.
			if (employeeTo.getLatitude() != 0.0 && employeeTo.getLongitude() != 0.0) {
				destinationPos = employeeTo.getLatitude() + ","
						+ employeeTo.getLongitude();
			}

			// Without the capability, the address text and the navigation icon are both removed
			// from the layout, not just made invisible.
			if (TechAuthorizationUtil.hasCapability("findNearbyViewContactLocationAccess")) {
				navigateImageView.setTag(destinationPos);
				navigateImageView
						.setOnClickListener(new OnClickNavigationListener());
				locationAddress.setText(employeeTo.getLocationAddress());
			}else {
				locationAddress.setVisibility(View.GONE);
				navigateImageView.setVisibility(View.GONE);
			}
			callImageView.setTag(employeeTo.getPhoneNumber());
			callImageView.setOnClickListener(new OnClickPhoneListener());
			smsImageView.setTag(employeeTo.getPhoneNumber());
			smsImageView.setOnClickListener(new OnClickSMSListener());

			// With no working status, the contact icon keeps whatever image the layout defines.
			if (employeeTo.getWorkingStatus() != null){
				contactImageView
						.setImageResource(getEmployeeDrawableForList(employeeTo
								.getWorkingStatus()));
			}
			mailImageView.setTag(employeeTo.getEmailId());
			mailImageView.setOnClickListener(new OnClickEmailListener(null));
		} 
		
		else if (entityObject instanceof Landmark) 
		{
			viewInstance = inflater.inflate(R.layout.locate_landmark_layout,
					parent, false);
			
			TextView landmarkName = (TextView) viewInstance
					.findViewById(R.id.landmarkName);
			TextView landmarkAddress = (TextView) viewInstance
					.findViewById(R.id.landmarkAddress);
			ImageView navigateImageView = (ImageView) viewInstance
					.findViewById(R.id.landmarknavigationpic);
			
			Landmark landmarkTo= (Landmark) entityObject ;
			landmarkName.setText(landmarkTo.getName());
			String locationAddressToDisplay = landmarkTo.getLocalizedAddressStr();
		
			if (null != locationAddressToDisplay && locationAddressToDisplay.length() > 0) {
				landmarkAddress.setText(locationAddressToDisplay);
			} else {
				landmarkAddress.setText(context
						.getString(R.string.error_fetching_address));

			}
			
			String destinationPos = null;
			if (landmarkTo.getLatitude() != 0.0 && landmarkTo.getLongitude() != 0.0) {
				destinationPos = landmarkTo.getLatitude() + "," + landmarkTo.getLongitude() ;
			}

				// Landmark navigation does not go through the capability check used for employees.
				navigateImageView.setTag(destinationPos);
				navigateImageView.setOnClickListener(new OnClickNavigationListener());
		}
		// An entry of any other type gets back the passed view unchanged.
		return viewInstance;
	}
	/**
	 * Returns the Drawable based on the working status
	 */
	public int getEmployeeDrawableForList(String workingStatus) {
		// The status is compared with equals, so the caller must pass a non-null value. Any status
		// that is not listed, including one that differs only in case, gets the default icon.
		if (workingStatus.equals(AppConstants.EMPLOYEE_STATUS_BREAK)) {
			return R.drawable.ic_employee_list_item_break;
		} else if (workingStatus
				.equals(AppConstants.EMPLOYEE_STATUS_TRAVELLING)) {
			return R.drawable.ic_employee_list_item_moving;
		} else if (workingStatus.equals(AppConstants.EMPLOYEE_STATUS_WORKING)) {
			return R.drawable.ic_employee_list_item_working;
		} else {
			return R.drawable.ic_employee_list_item_default;
		}
	}
	@Override
	public int getCount() {
		return locateTeamList.size();
	}

	@Override
	public Object getItem(int position) {
		return locateTeamList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the row ID, so IDs change when the list is reordered.
		return position;
	}
}
