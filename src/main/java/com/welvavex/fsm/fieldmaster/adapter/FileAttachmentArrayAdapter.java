/*
 * Shows file uploads as rows with a label, the file URL and a checkbox, and stores each row's
 * checked state on its FileUpload. getView inflates a row only when it gets no recycled view,
 * keeps the row's widgets in a holder, and then binds the holder to the item at the position. The
 * checkbox listener is attached once per inflated row and finds its item through the checkbox tag.
 * Every bind replaces that tag, so a recycled row always writes to the item it currently shows.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.FileAttachmentActivity;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;

import java.util.ArrayList;
import java.util.List;

public class FileAttachmentArrayAdapter extends ArrayAdapter<FileUpload> {

	public List<FileUpload> fileUploadList;
	FileUpload fileUpload;
	private Context context;
	int selectedIndex = -1;

	/**
	 * getView reads rows from this copy, which is filled once here from the passed list.
	 */
	public FileAttachmentArrayAdapter(Context context, List<FileUpload> objects) {
		super(context, R.layout.fileattachment_row_layout, objects);
		this.context = context;
		fileUploadList = new ArrayList<FileUpload>();
		fileUploadList.addAll(objects);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder viewHolder = null;
		if (convertView == null) {
			// The context must be a FileAttachmentActivity; any other context fails this cast.
			LayoutInflater inflater = ((FileAttachmentActivity) (context))
					.getLayoutInflater();
			convertView = inflater.inflate(R.layout.fileattachment_row_layout,
					parent, false);
			viewHolder = new MyViewHolder();
			viewHolder.catalogFileName = (TextView) convertView
					.findViewById(R.id.catalogFileName);
			viewHolder.catalogDescription = (TextView) convertView
					.findViewById(R.id.catalogDescription);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox1);
			convertView.setTag(viewHolder);

			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag holds the item last bound to this row, so a tap updates that item
					// and not the one the row was first created for.
					CheckBox checkBoxPatName = (CheckBox) v;
					FileUpload fileUpload = (FileUpload) checkBoxPatName
							.getTag();
					fileUpload.setSelected(checkBoxPatName.isChecked());
				}
			});
		} else {
			viewHolder = (MyViewHolder) convertView.getTag();
		}

		fileUpload = fileUploadList.get(position);

		if (fileUpload.isSelected()) {
			viewHolder.checkBox.setChecked(true);
		}

		viewHolder.catalogFileName.setText(fileUpload.getLabel());
		viewHolder.catalogDescription.setText(fileUpload.getFileURL());
		// Setting the box from the model on every bind clears any checked state a recycled row
		// carried over from another item.
		viewHolder.checkBox.setChecked(fileUpload.isSelected());
		viewHolder.checkBox.setTag(fileUpload);

		return convertView;

	}

	class MyViewHolder {
		TextView catalogFileName;
		TextView catalogDescription;
		CheckBox checkBox;
	}
}
