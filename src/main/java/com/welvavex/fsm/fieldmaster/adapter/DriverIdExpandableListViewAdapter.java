/*
 * Feeds an expandable list of devices grouped under header strings: headerList gives the group
 * order, and a map gives each header's devices. fragmentIdentifier picks the mode. In
 * SEARCH_NEAR_BY, children come from parentChildMap, rows show icon, label, location and distance,
 * and taps go to DriverIdActivity.onDeviceExpandableListItemClick. In VEHICLE_HISTORY, children
 * and counts come from parentChildMapAssociation. filterData narrows parentChildMap by label using
 * the copy taken at construction, and group headers show each header with its child count.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.DriverIdActivity;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.i18n.MeasureLocalizer;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;
import com.welvavex.fsm.fieldmaster.service.device.to.DeviceAssociation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DriverIdExpandableListViewAdapter extends
		BaseExpandableListAdapter {
	Context context;
	List<String> headerList;
	/**
	 * parentChildMap is the live map the list reads and filterData rewrites; parentChildMapCopy
	 * keeps the unfiltered device lists for each header.
	 */
	HashMap<String, List<Device>> parentChildMap,parentChildMapCopy;
	HashMap<String, List<DeviceAssociation>> parentChildMapAssociation,parentChildMapCopyAssociation;
	HashMap<Long, String> deviceIdDriverInfoMap;
	/**
	 * Compared with DriverIdActivity.SEARCH_NEAR_BY and VEHICLE_HISTORY; any other value gives no
	 * children and null from getChild.
	 */
	String fragmentIdentifier;
	/**
	 * Set from the context when the first child row is inflated.
	 */
	LayoutInflater inflater;
	DriverIdActivity activity;


	Fragment fragment;
	public DriverIdExpandableListViewAdapter(
			Context context,
			List<String> headerList,
			HashMap<String, List<Device>> parentChildMap,
			String fragmentIdentifier, Fragment fragment, DriverIdActivity activity) {
		super();
		this.context = context;
		this.headerList = headerList;
		this.parentChildMap = parentChildMap;
		this.fragmentIdentifier = fragmentIdentifier;
		// A shallow copy: it shares the device lists but not the map, so clearing parentChildMap
		// in filterData leaves the copy intact.
		this.parentChildMapCopy = new HashMap<>();
		parentChildMapCopy.putAll(parentChildMap);
		this.fragment=fragment;
		this.activity = activity;


	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Resolves the group's header through headerList, then that header's list; a header with
		// no entry in the map throws NullPointerException.
		if (fragmentIdentifier.equals(DriverIdActivity.SEARCH_NEAR_BY)) {
			return parentChildMap.get(headerList.get(groupPosition)).get(
					childPosition);
		} 
		else if (fragmentIdentifier.equals(DriverIdActivity.VEHICLE_HISTORY)) {
				return parentChildMapAssociation.get(headerList.get(groupPosition))
						.get(childPosition);
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Device device = null;

		// Inflated with a null parent; the child views are looked up again on every bind.
		if (convertView == null) {

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.customexpandablelistviewlayout, null);
		}
		ImageView iconView = (ImageView) convertView
				.findViewById(R.id.listicon);
		TextView headerView = (TextView) convertView
				.findViewById(R.id.listheader);
		TextView bodyView = (TextView) convertView
				.findViewById(R.id.listbody);
		TextView location = (TextView) convertView.findViewById(R.id.location);
		DecimalFormat df = new DecimalFormat("###.##");
		MeasureLocalizer localizer = new MeasureLocalizer();
		
		 if (fragmentIdentifier.equals(DriverIdActivity.SEARCH_NEAR_BY)) {
			 device = (Device) getChild(
						groupPosition, childPosition);
				iconView.setImageResource(device.getIcon());
				headerView.setText(device.getDeviceLabel());
				location.setText(device.getLocation());
				// The threshold is tested on the raw distance. Values of at least 0.05 show the
				// converted distance with at most two decimals and the unit from
				// getTravelDistanceUnit(1); for example, a converted 1.234 shows "1.23" and 2.5
				// shows "2.5". Smaller values show the nearby string.
				if(device.getDistance() >= 0.05 && device.getDistance() > 0){
					bodyView.setText(df
							.format(localizer.toLocalTravelDistance(device.getDistance()))
							+ " " + localizer.getTravelDistanceUnit(1));
				}
				else{
					bodyView.setText(R.string.nearby);
				}
				
				 // The location line is hidden unless the showNearByTechLocation capability is
				 // granted.
				 if(!TechAuthorizationUtil.hasCapability("showNearByTechLocation")){
					 location.setVisibility(View.GONE);
				 }
		}
		
		// A final copy so that the click listener captures this row's device; outside
		// SEARCH_NEAR_BY it stays null and the click does nothing.
		final Device selectedDevice = device;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (fragmentIdentifier.equals(DriverIdActivity.SEARCH_NEAR_BY)) {
					activity.onDeviceExpandableListItemClick(selectedDevice);
				}
			}
		});
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (fragmentIdentifier.equals(DriverIdActivity.SEARCH_NEAR_BY)) {
			// Uses the same mode lookup as getChild, so a header missing from the map throws here
			// as well.
			return parentChildMap.get(headerList.get(groupPosition)).size();
		}
		else if(fragmentIdentifier.equals(DriverIdActivity.VEHICLE_HISTORY)){
				return parentChildMapAssociation.get(headerList.get(groupPosition)).size();
			}
		
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return headerList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return headerList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.expandablelistviewheader, null);
		}
		TextView headerView = (TextView) convertView
				.findViewById(R.id.expandablelistviewheader);

		// For example, a group with three children shows as "Trucks(3)".
		headerView.setText((String) getGroup(groupPosition) + "(" + getChildrenCount(groupPosition) + ")");
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows report themselves as not selectable; taps reach the device through the
		// listener set in getChildView.
		return false;
	}

	/**
	 * Rebuilds parentChildMap from the unfiltered copy, keeping each device whose label contains
	 * the query regardless of case, then notifies the list and returns whether anything matched.
	 * Every header gets an entry, even if its list is empty, so group counts keep working.
	 * Example: the query "van" keeps "Van 12" and "Caravan" but drops "Truck".
	 */
	public boolean filterData(String query){
        boolean isSearchResultFound = false;
        HashMap<String,List<Device>> parentChildMapCopyTemp = new HashMap<>();
        // Precondition: headerList and the copy must have the same length and order, and each
        // stored list must be an ArrayList for the cast to succeed.
        for(int i=0;i<parentChildMapCopy.size();i++){
            ArrayList<Device> filterDeviceList = (ArrayList<Device>)parentChildMapCopy.get(headerList.get(i));
            List<Device> filterDeviceListForNearbyMap = new ArrayList<Device>();
            for(Device deviceObj : filterDeviceList ){

				String deviceLabel = deviceObj.getDeviceLabel();
                  if(deviceLabel.toLowerCase().contains(query.toLowerCase())) {
                      isSearchResultFound = true;
                      filterDeviceListForNearbyMap.add(deviceObj);
                  }
              }
            parentChildMapCopyTemp.put(headerList.get(i),filterDeviceListForNearbyMap);

        }
        // The map is cleared and refilled in place, so the adapter keeps reading the same map
        // object.
        parentChildMap.clear();
        parentChildMap.putAll(parentChildMapCopyTemp);
        notifyDataSetChanged();
        return isSearchResultFound;
    }
}
