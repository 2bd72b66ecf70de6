/*
 * Lists refuel events and reuses rows through a view holder in each row's tag. Each row shows a
 * numbered refuel label, the start time and a details line built from the start attributes: fuel
 * type 3002, rate 3003, volume 3004 and price 3005. The volume is converted to local units through
 * the shared measure localizer from TechAppContextProvider, while rate and price are shown as
 * stored. The unit text comes from a string resource named after the fuel type.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

public class TimeSheetRefuelArrayAdapter extends ArrayAdapter<TimeSheet> {

	private Context context;
	List<TimeSheet> timeSheetEventList;

	public TimeSheetRefuelArrayAdapter(Context context,
			List<TimeSheet> timeSheetEventList) {
		super(context, R.layout.timesheet_event_row_layout, timeSheetEventList);
		this.context = context;
		this.timeSheetEventList = timeSheetEventList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder myViewHolder = null;
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(
					R.layout.timesheet_event_row_layout, parent, false);
			// Create and set the ViewHolder
			myViewHolder = new MyViewHolder(convertView);
			convertView.setTag(myViewHolder);
		} else {
			// Retrieve the ViewHolder from the view tag to save time
			myViewHolder = (MyViewHolder) convertView.getTag();
		}
		DateFormat timehourformat = android.text.format.DateFormat
				.getTimeFormat(context);
		TimeSheet timesheetObj = timeSheetEventList.get(position);
		int eventDefinitionId = timesheetObj.getEventDefinitionId();
		String event = context.getString(R.string.refuel);
		// Rows are numbered from 1, so position 0 shows the refuel string followed by 1.
		String eventstring = event + " " + (position + 1);
		myViewHolder.timesheetnameinlist.setText(eventstring);
		// The start time goes into the duration view, formatted with the device's 12- or 24-hour
		// time setting.
		myViewHolder.duration.setText(timehourformat.format(timesheetObj
				.getEventOccuredStartDt()));
		// The attribute map must hold key 3004 with numeric text, because Double.parseDouble
		// throws on null or non-numeric input.
		HashMap<Integer, String> classCodesHashMap = timesheetObj
				.getStartAttributes();
		// Prints at most two fraction digits and no trailing zeros, so 12.5 prints as 12.5 and
		// 40.0 as 40.
		DecimalFormat decfor = new DecimalFormat("###.##");

		// Now volume
		double localVolume = TechAppContextProvider.getMeasureLocalizer().toLocalVolume(
				Double.parseDouble(classCodesHashMap.get(3004)));
		// Now Rate
		String localRate = classCodesHashMap.get(3003);
		// Now price
		String localPrice = classCodesHashMap.get(3005);
		String fueltypetext = classCodesHashMap.get(3002);
		// The resource name is the fuel type text followed by _unit, so the unit shown depends on
		// that exact text.
		int resId = context.getResources().getIdentifier(
				fueltypetext + "_unit", "string", context.getPackageName());
		// getIdentifier returns 0 when no such resource exists. The details line is then
		// cleared on this call.
		if (resId > 0) {
			String unit = context.getString(resId);
			// Uses the symbol of the currency for the configuration locale. Currency.getInstance
			// needs a locale that carries a country and throws IllegalArgumentException otherwise.
			String currencysymbol = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol();
			// Builds text shaped as type - volume unit x symbol rate = symbol price. The symbol is
			// placed directly before both the rate and the price.
			String fueldetails = fueltypetext
					+ " - "
					+ decfor.format(localVolume)
					+ " "
					+ unit
					+ " x "
					+ currencysymbol
					+ localRate + " = "+currencysymbol + localPrice;

			myViewHolder.timesheetstarttimeinlist.setText(fueldetails);
		} else {
			myViewHolder.timesheetstarttimeinlist.setText("");
		}

		return convertView;
	}

	/**
	 * View holder pattern
	 * 
	 */
	class MyViewHolder {
		TextView timesheetnameinlist;
		TextView timesheetstarttimeinlist;
		TextView timesheetendtimeinlist;
		TextView duration;

		/**
		 * Finds the four row views once per inflated row, so recycled rows skip findViewById.
		 */
		MyViewHolder(View view) {
			timesheetnameinlist = (TextView) view
					.findViewById(R.id.timesheetnameinlist);
			timesheetstarttimeinlist = (TextView) view
					.findViewById(R.id.timesheetstarttimeinlist);
			timesheetendtimeinlist = (TextView) view
					.findViewById(R.id.timesheetendtimeinlist);
			duration = (TextView) view.findViewById(R.id.timesheetnameduration);
		}
	}
}
