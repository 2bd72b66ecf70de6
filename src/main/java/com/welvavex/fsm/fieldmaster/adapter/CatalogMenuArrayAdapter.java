/*
 * Binds FileUpload entries to rows of catalog_menu_row_layout, each showing the label, the file
 * URL and a radio button. Only the row whose position equals selectedIndex is checked. Callers can
 * set that index through setSelectedIndex, and getView also moves it to any item whose reference
 * string is "selected" (ignoring case) as that item is drawn. Rows are recycled through a view
 * holder kept in each row view's tag.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;

import java.util.List;

/**
 * File Upload Catalog
 *
 */
public class CatalogMenuArrayAdapter extends ArrayAdapter<FileUpload> {
    private Context context;
    List<FileUpload> fileUploadList;
    FileUpload fileUpload;
    /**
     * Position of the checked row; -1 matches no position because positions start at 0.
     */
    int selectedIndex=-1;

    public CatalogMenuArrayAdapter(Context context,List<FileUpload> fileUploadList) {
        super(context, R.layout.catalog_menu_row_layout, fileUploadList);
        this.context = context;
        this.fileUploadList = fileUploadList;

    }
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        MyViewHolder holder = null;
        // A row is inflated and given a holder only when no recycled view is offered, so
        // findViewById runs once per row view rather than on every bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.catalog_menu_row_layout, parent, false);
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        fileUpload = fileUploadList.get(position);
        // An item marked "selected" overrides any index set earlier, so the marked item drawn last
        // wins. Example: if items 1 and 3 are both marked and drawn in that order, selectedIndex
        // ends at 3.
        if(fileUpload.getReferenceString()!= null && fileUpload.getReferenceString().equalsIgnoreCase("selected")){
            selectedIndex=position;
        }
        // Both branches set the state because a recycled row may still show the checked state of
        // the item it held before.
        if (selectedIndex == position) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }

        holder.catalogFileName.setText(fileUpload.getLabel());
        holder.catalogDescription.setText(fileUpload.getFileURL());

        return convertView;
    }
    /**
     * Holds the row's label, description and radio button views so that rebinding a recycled row
     * needs no lookups.
     */
    class MyViewHolder {
        TextView catalogFileName;
        TextView catalogDescription;
        RadioButton radioButton;

        public  MyViewHolder(View convertView){
            catalogFileName = (TextView)convertView.findViewById(R.id.catalogFileName);
            catalogDescription = (TextView)convertView.findViewById(R.id.catalogDescription);
            radioButton = (RadioButton)convertView.findViewById(R.id.catalogRadioButton);
        }
    }

}
