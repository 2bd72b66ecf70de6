/*
 * Lists feedback components, each row showing the component's name and an icon looked up by the
 * drawable name the component carries. A holder kept in the row's tag lets recycled rows skip
 * findViewById.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.feedback.to.Components;

import java.util.List;

public class SettingsComponentsArrayAdapter extends ArrayAdapter {

	private final Context context;
	List<Components> componentsArrayList;

	public SettingsComponentsArrayAdapter(Context context, List<Components> componentsArrayList) {
		super(context, R.layout.settings_components_row_layout, componentsArrayList);
		this.context = context;
		this.componentsArrayList  = componentsArrayList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		MyViewHolder viewHolder = null;

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.settings_components_row_layout, parent, false);
			viewHolder = new MyViewHolder(rowView);
			rowView.setTag(viewHolder);
		}else
		{
			// Recycled rows carry the holder set at inflation.
			viewHolder = (MyViewHolder) rowView.getTag();
		}

		viewHolder.componentName.setText(componentsArrayList.get(position).getComponentName());
		// getIdentifier resolves the name against this app's drawable resources at runtime and
		// returns 0 when none matches, so the image name must equal a drawable's resource name
		// without its extension.
		int resId = context.getResources().getIdentifier(componentsArrayList.get(position).getComponentImage(), "drawable", context.getPackageName());
		viewHolder.componentsImage.setImageResource(resId); // Display logo for the component type

		return rowView;
	}
	/*ViewHolder  */
	class MyViewHolder {
		TextView componentName;
		ImageView componentsImage;


		MyViewHolder(View row) {
			componentName = (TextView) row.findViewById(R.id.componentsnameview);
			componentsImage = (ImageView) row.findViewById(R.id.componentimage);
		}
	}


}
