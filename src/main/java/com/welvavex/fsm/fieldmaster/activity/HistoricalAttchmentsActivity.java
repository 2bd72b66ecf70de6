/*
 * Shows a task's earlier attachments in two grids, photos and documents, built from the task's
 * custom fields whose value contains the servlet file path. onCreate reads the task and fills both
 * lists, and only then installs click listeners, so a listener exists only for a grid that had
 * items. Tapping an item either opens the locally stored copy or starts a download tagged with
 * RETURN_ACTION. The broadcast receiver, registered between onResume and onPause, takes the
 * result, dismisses the shared progress dialog, and then either opens the document or rebuilds the
 * grids.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.HistoricalCustomGridAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.CustomField;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoricalAttchmentsActivity extends AppCompatActivity {
	/**
	 * Action string passed to DelegateTaskAPI when downloading and matched by mFilter, so download
	 * results come back to mBroadcastReceiver.
	 */
	private static final String RETURN_ACTION = "com.welvavex.downloadfiles.ActionResult";
	Task task = null;
	Toolbar toolBar;
	View mProgressFormView;
	HistoricalCustomGridAdapter photosAdapter;
	HistoricalCustomGridAdapter formsAdapter;
	GridView photosGridView;
	GridView formsGridView;
	/**
	 * Shared by every download path; the receiver dismisses whichever dialog was shown last.
	 */
	ProgressDialog ringProgressDialog;
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);


	TextView historicalPhotosTitle;
	TextView historicalFormsTitle;

	/**
	 * Both lists are cleared and refilled in place, never reassigned, so the click listeners
	 * created once in onCreate keep indexing the current contents after setupAdapter runs again.
	 */
	List<CustomField> photosArrayList = new ArrayList<CustomField>();
	List<CustomField> formsArrayList = new ArrayList<CustomField>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historical_attachments);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			task = extras.getParcelable("task");
		}
		String title = getString(R.string.previous_attachments_title);
		setTitle(title + " (" + task.getExternalTaskReference() + ")");
		mProgressFormView = findViewById(R.id.timesheet_status);
		photosGridView = (GridView) findViewById(R.id.photosGridView);
		formsGridView = (GridView) findViewById(R.id.formsGridView);
		historicalPhotosTitle = (TextView) findViewById(R.id.historicalPhotosTitle);
		historicalFormsTitle = (TextView) findViewById(R.id.historicalFormsTitle);
		// Adapters must be built before the listeners, because setupGridViewClickListeners only
		// attaches a listener to a grid whose list is already non-empty.
		setupAdapter();
		setupGridViewClickListeners();
	}

	/**
	 * Each grid click takes the field at the tapped position and looks up a locally recorded
	 * download for this task, that label and the "history" category.
	 */
	private void setupGridViewClickListeners() {
		if (null != formsGridView && null != formsArrayList && formsArrayList.size() > 0) {
			formsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					CustomField field = formsArrayList.get(position);
					// A local record whose file is no longer on disk is downloaded again without a
					// network check; the connectivity check only applies when there is no record
					// at all.
					List<FileUpload> fileToUpload = DelegateFileUploadAPI.getInstance().getDownloadedFileForSiteHistoryAndHistorical(task.getTaskId(), field.getLabel(), "history");
					if (null != fileToUpload && fileToUpload.size() > 0) {
						File imgFile = new File((fileToUpload.get(0).getFileLocation() + "/" + fileToUpload.get(0).getFileName()));
						if (imgFile.exists()) {
							openingFileForEditing(fileToUpload.get(0));
						} else {
							ringProgressDialog = ProgressDialog.show(HistoricalAttchmentsActivity.this, getString(R.string.pleasewait),
									getString(R.string.downloading_file) + field.getLabel(), true);
							ringProgressDialog.setCancelable(true);
							// The download runs in the background; its result returns as a
							// broadcast handled by mBroadcastReceiver, which dismisses this
							// dialog.
							DelegateTaskAPI.getInstance(RETURN_ACTION).downloadFile(task, field, "history");
						}
					} else if (!ServiceHelper.isInternetConnectionAvailable()) {
						ExceptionUtil.showErrorAlert(HistoricalAttchmentsActivity.this, getString(R.string.NO_NETWORK_CONNECTION));
					} else {
						ringProgressDialog = ProgressDialog.show(HistoricalAttchmentsActivity.this, getString(R.string.pleasewait),
								getString(R.string.downloading_file) + field.getLabel(), true);
						ringProgressDialog.setCancelable(true);
						DelegateTaskAPI.getInstance(RETURN_ACTION).downloadFile(task, field, "history");
					}

				}
			});
		}
		// Photo clicks follow the same lookup and download rules as forms, but an existing file is
		// shown inside the app instead of in an external viewer.
		if (null != photosGridView && null != photosArrayList && photosArrayList.size() > 0) {
			photosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					CustomField field = photosArrayList.get(position);
					List<FileUpload> fileToUpload = DelegateFileUploadAPI.getInstance().getDownloadedFileForSiteHistoryAndHistorical(task.getTaskId(), field.getLabel(), "history");
					if (null != fileToUpload && fileToUpload.size() > 0) {
						File imgFile = new File((fileToUpload.get(0).getFileLocation() + "/" + fileToUpload.get(0).getFileName()));
						if (imgFile.exists()) {
							// Refreshes the tapped cell with a 125x125 thumbnail of the stored
							// file before opening the full-size dialog.
							Bitmap bitmap = getBitmap(fileToUpload.get(0));
							ImageView images = (ImageView) v.findViewById(R.id.grid_image);
							images.setImageBitmap(bitmap);
							showImage(imgFile);
						} else {
							ringProgressDialog = ProgressDialog.show(HistoricalAttchmentsActivity.this, getString(R.string.pleasewait),
									getString(R.string.downloading_file) + field.getLabel(), true);
							ringProgressDialog.setCancelable(true);
							DelegateTaskAPI.getInstance(RETURN_ACTION).downloadFile(task, field, "history");
						}
					} else if (!ServiceHelper.isInternetConnectionAvailable()) {
						ExceptionUtil.showErrorAlert(HistoricalAttchmentsActivity.this, getString(R.string.NO_NETWORK_CONNECTION));
					} else {
						ringProgressDialog = ProgressDialog.show(HistoricalAttchmentsActivity.this, getString(R.string.pleasewait),
								getString(R.string.downloading_file) + field.getLabel(), true);
						ringProgressDialog.setCancelable(true);
						DelegateTaskAPI.getInstance(RETURN_ACTION).downloadFile(task, field, "history");
					}
				}
			});


		}
	}


	/**
	 * Opens a stored file in another app through a content URI from the app's FileProvider
	 * authority; the MIME type comes from the file's extension and is null when MimeTypeMap does
	 * not know it.
	 */
	private void openingFileForEditing(FileUpload fileObj) {
		System.out.println("openingFileForEditing - " + fileObj.getFileName());
		Uri path = FileProvider.getUriForFile(this, "com.welvavex.fsm.fieldmaster.provider", new File(fileObj.getFileLocation() + "/" + fileObj.getFileName()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileObj.getExtension());
		intent.setDataAndType(path, mimeType);
		// The read-permission grant lets the receiving app open the content URI; when no app
		// handles the intent, a toast is shown instead.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.noexternal_applicationnotavailable), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * With zero custom fields neither list is filled and both grids keep their layout visibility.
	 */
	private void setupAdapter() {
		CustomField[] fieldsList = task.getCustomField();
		if (fieldsList.length > 0) {
			makePhotosAdapter(fieldsList);
			makeFormsAdapter(fieldsList);

		}
	}

	/**
	 * Collects document fields: the label must contain one of the listed extensions and the value
	 * must contain the servlet file path. Matching uses contains, so an extension anywhere in the
	 * label counts, and "plan.docx" also passes the ".doc" test. An empty result hides both the
	 * grid and its heading.
	 */
	private void makeFormsAdapter(CustomField[] fieldsList) {
		DelegateFileUploadAPI.getInstance().getFileUploadListByType(task.getTaskId(), "attachment");
		formsAdapter = null;
		formsArrayList.clear();
		for (CustomField customField : fieldsList) {
			if (null != customField && null != customField.getLabel() && null != customField.getValue() && (customField.getLabel().contains(".pdf") ||
					customField.getLabel().contains(".htm") || customField.getLabel().contains(".html") || customField.getLabel().contains(".xls") ||
					customField.getLabel().contains(".xlsx") || customField.getLabel().contains(".doc") || customField.getLabel().contains(".docx") ||
					customField.getLabel().contains(".txt") || customField.getLabel().contains(".csv") || customField.getLabel().contains(".ppt")) &&
					customField.getValue().contains("apps/servlet/getFile/apimgr/image/dummy.do?")) {
				formsArrayList.add(customField);
			}
		}
		if (null != formsArrayList && formsArrayList.size() > 0) {
			formsAdapter = new HistoricalCustomGridAdapter(this, R.layout.historical_attachment_gridsingle, formsArrayList, task);
			formsGridView.setAdapter(formsAdapter);
			formsAdapter.notifyDataSetChanged();
		} else {
			formsGridView.setVisibility(View.GONE);
			historicalFormsTitle.setVisibility(View.GONE);
		}
	}


	/**
	 * Shows the file full-size in a dialog with a close button; the image is loaded by file URI,
	 * not through the FileProvider used for external viewers.
	 */
	public void showImage(File imgFile) {
		System.out.println(" imgFile -- " + imgFile.exists());
		Uri fileUri = Uri.fromFile(imgFile);
		final Dialog imageDialog = new Dialog(this);
		imageDialog.setTitle(imgFile.getName());
		imageDialog.setContentView(getLayoutInflater().inflate(R.layout.photo_layout, null));
		ImageView retake = (ImageView) imageDialog.findViewById(R.id.photo_image);
		Button close = (Button) imageDialog.findViewById(R.id.photo_image_close);
		retake.setImageURI(fileUri);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDialog.dismiss();
			}
		});
		imageDialog.show();
	}


	/**
	 * Collects photo fields as the complement of makeFormsAdapter: same servlet-path rule, but the
	 * label must contain none of the document extensions and must not contain "Signature". Because
	 * the extension tests mirror the forms list, a field lands in at most one grid; for example
	 * "pump.jpg" goes here, "pump.pdf" goes to forms, and "Signature.png" goes to neither.
	 */
	private void makePhotosAdapter(CustomField[] fieldsList) {
		DelegateFileUploadAPI.getInstance().getFileUploadListByType(task.getTaskId(), "Image");
		photosAdapter = null;
		photosArrayList.clear();
		for (CustomField customField : fieldsList) {
			if (null != customField && null != customField.getLabel() && null != customField.getValue() && !customField.getLabel().contains(".pdf")
					&& !customField.getLabel().contains(".xls") && !customField.getLabel().contains(".htm") &&
					!customField.getLabel().contains(".html") && !customField.getLabel().contains(".xlsx") &&
					!customField.getLabel().contains(".doc") && !customField.getLabel().contains(".docx") &&
					!customField.getLabel().contains(".txt") && !customField.getLabel().contains(".csv") && !customField.getLabel().contains(".ppt") &&
					!customField.getLabel().contains("Signature") && customField.getValue().contains("apps/servlet/getFile/apimgr/image/dummy.do?")) {
				photosArrayList.add(customField);
			}
		}
		if (null != photosArrayList && photosArrayList.size() > 0) {
			photosAdapter = new HistoricalCustomGridAdapter(this, R.layout.historical_attachment_gridsingle, photosArrayList, task);
			photosGridView.setAdapter(photosAdapter);
			photosAdapter.notifyDataSetChanged();
		} else {
			photosGridView.setVisibility(View.GONE);
			historicalPhotosTitle.setVisibility(View.GONE);
		}

	}


	/**
	 * Handles download results only; broadcasts for any other background method are ignored.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 9 identifies the download-file result
			if (intent.getExtras().getInt("METHOD_EXTRA") == DelegateTaskAPI.BackgroundMethods.DOWNLOAD_FILE) {
				FileUpload fileUploadResult = (FileUpload) intent.getExtras().get("DOWNLOAD_FILE_RESULT");
				if (ringProgressDialog != null) {
					ringProgressDialog.dismiss();
				}
				// Only these extensions are opened directly. Any other non-null result, including
				// the .htm, .html and .csv files the forms grid accepts, rebuilds both grids from
				// the task's fields.
				if (null != fileUploadResult && (fileUploadResult.getLabel().contains(".pdf")
						|| fileUploadResult.getLabel().contains(".xls") || fileUploadResult.getLabel().contains(".xlsx") ||
						fileUploadResult.getLabel().contains(".docx") ||
						fileUploadResult.getLabel().contains(".doc") ||
						fileUploadResult.getLabel().contains(".txt") || fileUploadResult.getLabel().contains(".ppt"))) {
					openingFileForEditing(fileUploadResult);
				} else if (null != fileUploadResult) {
					setupAdapter();
				}
			}

		}
	};
	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so a result broadcast while the activity
		// is paused is not received here; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
		// out.
		registerReceiver(mBroadcastReceiver, mFilter, RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}


	/**
	 * Always returns a 125x125 ARGB bitmap. The decoded file is stretched onto it regardless of
	 * aspect ratio, so a 400x300 photo is squeezed into a square, and a file that fails to decode
	 * leaves the bitmap blank and transparent.
	 */
	private Bitmap getBitmap(FileUpload fileObj) {
		File imgFile = new File(fileObj.getFileLocation(), fileObj.getFileName());
		System.out.println(" imgFile -- " + imgFile.exists());
		Uri fileUri = Uri.fromFile(imgFile);
		android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
		Bitmap bitmap = Bitmap.createBitmap(125, 125, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		System.out.println(" fileUri.getPath() -- " + fileUri.getPath());
		Bitmap srcBitmap = BitmapFactory.decodeFile(fileUri.getPath(), opt);
		System.out.println("sourceBitmap -- " + srcBitmap);
		if (null != srcBitmap) {
			c.drawBitmap(srcBitmap, new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()),
					new Rect(0, 0, 125, 125), null);
		}
		return bitmap;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
