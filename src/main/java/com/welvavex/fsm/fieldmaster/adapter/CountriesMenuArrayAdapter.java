/*
 * Lists CountrySelection entries in the catalog row layout, showing only the country name and a
 * radio button. The checked row is held in selectedIndex. Callers can set it, and getView also
 * moves it to any row whose country code equals, ignoring case, the "countryCode" value in the
 * "countrySelectionPref" preferences read through ObscuredSharedPreferences. Rows are recycled
 * through a view holder kept in the view tag.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.CountrySelection;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.util.List;

public class CountriesMenuArrayAdapter extends ArrayAdapter<CountrySelection> {
    private Context context;
    List<CountrySelection> countryList;
    CountrySelection countrySelection;
    /**
     * Position of the checked row; -1 matches no position.
     */
    int selectedIndex=-1;
    /**
     * Holds the preferences wrapper built in the most recent getView call; it is only read there.
     */
    SharedPreferences countryPref=null;
    public CountriesMenuArrayAdapter(Context context,List<CountrySelection> countryList) {
        super(context, R.layout.catalog_menu_row_layout, countryList);
        this.context = context;
        this.countryList = countryList;
    }
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        MyViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.catalog_menu_row_layout, parent, false);
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        countrySelection = countryList.get(position);
        // The wrapper is rebuilt from the application context for each row, so a country code
        // stored elsewhere takes effect on the next bind.
        countryPref = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().
                        getSharedPreferences("countrySelectionPref", Context.MODE_PRIVATE));
        // Example: a stored "de" makes the row with code "DE" the checked one; a row with a null
        // country code never matches.
        if(countrySelection.getCountry_code()!= null && countrySelection.getCountry_code().equalsIgnoreCase(countryPref.getString("countryCode", ""))){
            selectedIndex=position;
        }
        // Both branches set the state because a recycled row may still carry the checked state of
        // its previous country.
        if (selectedIndex == position) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }

        holder.catalogFileName.setText(countrySelection.getCountry_name());
        // The description and icon are hidden on every bind, since this adapter shows only names
        // in a layout that also has those views.
        holder.catalogDescription.setVisibility(View.GONE);
        holder.catalogIcon.setVisibility(View.GONE);

        return convertView;
    }
    class MyViewHolder {
        TextView catalogFileName;
        TextView catalogDescription;
        RadioButton radioButton;
        ImageView catalogIcon;

        public  MyViewHolder(View convertView){
            catalogFileName = (TextView)convertView.findViewById(R.id.catalogFileName);
            catalogDescription = (TextView)convertView.findViewById(R.id.catalogDescription);
            radioButton = (RadioButton)convertView.findViewById(R.id.catalogRadioButton);
            catalogIcon = (ImageView) convertView.findViewById(R.id.catalogIcon);
        }
    }
}
