/*
 * Shows employees as contact_layout rows with a name, a phone number, a status icon, and call,
 * SMS, mail and navigation icons. Each icon's tag carries the phone number, email or "lat,long"
 * text for its click listener to read. The nearByTab flag chosen at construction decides whether
 * the distance line includes road distance and turns fast scrolling off on the nearbylist
 * SwipeListView. A per-row capability check can hide the distance line and the navigation icon.
 * Rows reuse a view holder kept in the view tag.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.AppConstants;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.fragment.ContactListFragment;
import com.welvavex.fsm.fieldmaster.i18n.MeasureLocalizer;
import com.welvavex.fsm.fieldmaster.listener.OnClickEmailListener;
import com.welvavex.fsm.fieldmaster.listener.OnClickNavigationListener;
import com.welvavex.fsm.fieldmaster.listener.OnClickPhoneListener;
import com.welvavex.fsm.fieldmaster.listener.OnClickSMSListener;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import java.text.DecimalFormat;
import java.util.List;

/**
 * This class used to display employee details in a list view.
 * 
 */

public class ContactArrayAdapter extends ArrayAdapter<Employee> {
	private Context context;
	List<Employee> closestEmployeeList;
	/**
	 * When true the distance line shows road distance and the address, and fast scroll is off;
	 * when false it shows only the address, and fast scroll is on.
	 */
	boolean nearByTab=true;
	DecimalFormat df =new DecimalFormat("#.00");
	/**
	 * Converts an employee's road distance to the local travel unit for the distance line.
	 */
	MeasureLocalizer localizer= new MeasureLocalizer();
	/**
	 * Precondition: the fragment must be attached and its activity must already hold the
	 * nearbylist view, because the list is looked up through frag.getActivity() while the adapter
	 * is built.
	 */
	public ContactArrayAdapter(Context context, List<Employee> closestEmployeeList,boolean nearByTab,ContactListFragment frag) {
		super(context, R.layout.contact_layout, closestEmployeeList);
		this.context = context;
		this.closestEmployeeList = closestEmployeeList;
		this.nearByTab=nearByTab;
		SwipeListView listView = (SwipeListView) frag.getActivity().findViewById(R.id.nearbylist);
		if(nearByTab)
			listView.setFastScrollEnabled(false);  
		else  
			listView.setFastScrollEnabled(true);
	      
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contact_layout, parent,
					false);
			holder = new MyViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (MyViewHolder) convertView.getTag();
		}
		Employee employeeData = closestEmployeeList.get(position);
		// Visibility is set on every bind because recycled rows keep the previous setting; the
		// capability check below can change it again.
		if(nearByTab){
			holder.tvEmpDistance.setVisibility(View.VISIBLE);
		} else{
			holder.tvEmpDistance.setVisibility(View.GONE);
		}
	
		// When the working status is null, the icon is not touched.
		if(employeeData.getWorkingStatus()!=null){
			holder.contactpic.setImageResource(getEmployeeDrawableForList(employeeData.getWorkingStatus()));
		}
		
		String phoneNumber = employeeData.getPhoneNumber();
		employeeData.setPhoneNumber(phoneNumber);
		String emailId=employeeData.getEmailId();
		employeeData.setEmailId(emailId);
		holder.tvEmpName.setText(employeeData.getDisplayName());
		phoneNumber = employeeData.getPhoneNumber();
		// A null or empty number shows the phone_number_not_available string instead of the
		// number.
		if (phoneNumber == null || phoneNumber.length() <= 0) {
			holder.tvEmpPhoneNumber.setText(
					context.getString(R.string.phone_number_not_available));
		} else {
			holder.tvEmpPhoneNumber.setText(employeeData.getPhoneNumber());
		}

	
		String LatLong;
		// A coordinate of exactly 0.0 on either axis gives a null tag. For example, latitude 0.0
		// with longitude 12.5 yields null, while 48.1 and 11.6 yield "48.1,11.6".
		if (employeeData.getLatitude() != 0.0 && employeeData.getLongitude() != 0.0) {
			LatLong = employeeData.getLatitude() + "," + employeeData.getLongitude();
		} else {
			LatLong = null;
		}
		// Location details need the myContactsViewContactLocationAccess capability; without it
		// both the distance line and the navigation icon are hidden, whatever nearByTab chose
		// above.
		if (TechAuthorizationUtil.hasCapability("myContactsViewContactLocationAccess")) {
			holder.tvEmpDistance.setVisibility(View.VISIBLE);
			holder.navigationView.setTag(LatLong);
			holder.navigationView
					.setOnClickListener(new OnClickNavigationListener());
			if(nearByTab){
				// The text is built as the localized road distance, a space, the unit from
				// getTravelDistanceUnit(0), then " | " and the address.
				String distance = localizer.toLocalTravelDistance(employeeData.getRoadDistance()) +" " + localizer.getTravelDistanceUnit(0);
				holder.tvEmpDistance.setText(distance + " | " + employeeData.getLocationAddress());			
			}
			else{
				holder.tvEmpDistance.setText(employeeData.getLocationAddress());
			}
		} else {
			holder.tvEmpDistance.setVisibility(View.GONE);
			holder.navigationView.setVisibility(View.GONE);
		}
		
		// The call and SMS icons share the phone number as their tag; new listeners are attached
		// on each bind and read the tag when tapped.
		holder.callView.setTag(employeeData.getPhoneNumber());
		holder.callView.setOnClickListener(new OnClickPhoneListener());
		holder.smsView.setTag(employeeData.getPhoneNumber());
		holder.smsView.setOnClickListener(new OnClickSMSListener());
		// The mail icon is looked up from the row view on every bind rather than taken from the
		// holder.
		ImageView mailView =(ImageView) convertView
				.findViewById(R.id.mailpic);
		mailView.setTag(employeeData.getEmailId());
		mailView.setOnClickListener(new OnClickEmailListener(null));

		return convertView;
	}
	
	/**
	 * 
	 * @param strEmployeeStatus
	 * @return status of Employee
	 * based on employee status icon will display.It's called in Contact Adapter
	 */
	public int getEmployeeDrawableForList(String strEmployeeStatus)
	{
		// Picks the list icon by an exact, case-sensitive match against the break, travelling and
		// working constants; any other status gets the default icon. The argument must not be null
		// because equals is called on it.
		if (strEmployeeStatus.equals(AppConstants.EMPLOYEE_STATUS_BREAK)) {
			return R.drawable.ic_employee_list_item_break;
		} else if (strEmployeeStatus.equals(AppConstants.EMPLOYEE_STATUS_TRAVELLING)) {
			return R.drawable.ic_employee_list_item_moving;
		} else if (strEmployeeStatus.equals(AppConstants.EMPLOYEE_STATUS_WORKING)) {
			return R.drawable.ic_employee_list_item_working;
		} else {
			return R.drawable.ic_employee_list_item_default;
		}
	}
	/**
	 * Caches the row's child views so that getView can rebind a recycled row without repeated
	 * lookups.
	 */
	class MyViewHolder {
		TextView tvEmpName;
		TextView tvEmpPhoneNumber;
		TextView tvEmpDistance;
		ImageView callView;
		ImageView smsView;
		ImageView mailView;
		ImageView navigationView;
		ImageView contactpic;

		public MyViewHolder(View convertView) {
			tvEmpName = (TextView) convertView.findViewById(R.id.employeeName);
			tvEmpPhoneNumber = (TextView) convertView
					.findViewById(R.id.employeePhoneNumber);
			tvEmpDistance = (TextView) convertView
					.findViewById(R.id.employeeDist);
			callView = (ImageView) convertView.findViewById(R.id.callpic);
			smsView = (ImageView) convertView.findViewById(R.id.smspic);
			navigationView = (ImageView) convertView
					.findViewById(R.id.navigationpic);
			contactpic= (ImageView) convertView
					.findViewById(R.id.contactpic);
			
		}
	}
	


}
