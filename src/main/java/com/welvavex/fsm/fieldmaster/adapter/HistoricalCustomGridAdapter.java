/*
 * Fills a grid with the attachments in a task's history; each cell shows the field label and
 * either a thumbnail or a document icon. getView picks the image from the label's extension and
 * the field value. Image-like entries are loaded from the task's history folder in app storage and
 * scaled by getBitmap into a fixed square bitmap. Document entries get a static icon. Cells are
 * recycled through a holder kept in the view tag.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.task.to.CustomField;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoricalCustomGridAdapter extends ArrayAdapter<CustomField> {

	private Context context;
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
	int layoutResourceId;
	List<CustomField> data = null;
	Task task;

	public HistoricalCustomGridAdapter(Context context, int layoutResourceId,
			List<CustomField> data, Task task) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
		this.task = task;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		RecordHolder holder = null;

		if (row == null) {
			// The context must be an Activity for this cast to work.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.grid_text);
			holder.imageItem = (ImageView) row.findViewById(R.id.grid_image);
			row.setTag(holder);
		} else {
			holder = (RecordHolder) row.getTag();
		}

		CustomField customField = data.get(position);
		holder.txtTitle.setText(customField.getLabel());

		// Because && binds tighter than ||, this branch runs when the label has none of the listed
		// extensions, or when the value lacks the getFile servlet path. So a label "report.pdf"
		// whose value has no such path is looked up as a local image file.
		if (!customField.getLabel().contains(".pdf")
				&& !customField.getLabel().contains(".xls")
				&& !customField.getLabel().contains(".xlsx")
				&& !customField.getLabel().contains(".doc")
				&& !customField.getLabel().contains(".docx")
				&& !customField.getLabel().contains(".txt")
				&& !customField.getLabel().contains(".csv")
				&& !customField.getLabel().contains(".ppt")
				|| !customField.getValue().contains(
						"apps/servlet/getFile/apimgr/image/dummy.do?")) {

			// Files are expected at <files dir>/Technician/<task id>/history/<label>, the same
			// place getBitmap reads from below.
			File getHistoryFilePath = new File(context.getFilesDir().getPath()
					+ File.separator + "Technician/"
					+ task.getTaskId() + "/history");

			File historyImageFile = new File(getHistoryFilePath.getPath()
					+ File.separator + customField.getLabel());
			// If the file is absent, the image view is cleared.
			if (historyImageFile.exists()) {
				Bitmap bitmap = getBitmap(
						context.getFilesDir().getPath() + File.separator
								+ "Technician" + File.separator
								+ task.getTaskId()
								+ "/history",
						customField.getLabel());
				holder.imageItem.setImageBitmap(bitmap);

			} else {
				holder.imageItem.setImageDrawable(null);
			}

		} else if (customField.getLabel().contains(".pdf")) {
			holder.imageItem.setImageResource(R.drawable.pdf_icon);

		} else if (customField.getLabel().contains(".xls")
				|| customField.getLabel().contains(".xlsx")) {
			// A label such as "sheet.xlsx" already matches the ".xls" test, and "memo.docx"
			// matches ".doc".
			holder.imageItem.setImageResource(R.drawable.excel_icon);

		} else if (customField.getLabel().contains(".doc")
				|| customField.getLabel().contains(".docx")) {
			holder.imageItem.setImageResource(R.drawable.msdoc);

		} else {
			// Labels with ".txt", ".csv" or ".ppt" reach this branch and get the generic text
			// icon.
			holder.imageItem.setImageResource(R.drawable.text);

		}

		return row;

	}
	private Bitmap getBitmap(String path, String Filename) {
		File imgFile = new File(path, Filename);
		System.out.println(" imgFile -- " + imgFile.exists());

		Uri fileUri = Uri.fromFile(imgFile);
		BitmapFactory.Options bitmapFactoryOption = new BitmapFactory.Options();
		// The result is always a new 125 by 125 ARGB bitmap. When the file cannot be decoded, the
		// bitmap stays blank and transparent.
		Bitmap yourBitmap = Bitmap.createBitmap(125, 125,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(yourBitmap);
		System.out.println(" fileUri.getPath() -- " + fileUri.getPath());
		Bitmap sourceBitmap = BitmapFactory.decodeFile(fileUri.getPath(),
				bitmapFactoryOption);
		System.out.println("sourceBitmap -- " + sourceBitmap);
		if (sourceBitmap != null) {
			// The whole source is stretched into the square without keeping its aspect ratio, so a
			// 250 by 125 photo is squeezed to half its width.
			canvas.drawBitmap(sourceBitmap,
					new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap
							.getHeight()), new Rect(0, 0, 125, 125), null);
		}
		return yourBitmap;
	}

	static class RecordHolder {
		TextView txtTitle;
		ImageView imageItem;

	}

}
