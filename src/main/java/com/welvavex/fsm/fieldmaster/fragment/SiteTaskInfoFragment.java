/*
 * Shows one site task at a time from a shared static task list, and lets the user step back and
 * forward through it with two arrow images. setDetails fills the header, the priority and status
 * icons and the HTML notes. It then splits the task's custom fields into document attachments,
 * photo cells and plain fields, and shows or hides the history panel. Tapping an attachment or
 * photo opens a local copy when a download record and its file exist; otherwise it starts a
 * background download whose result comes back as a broadcast on RETURN_ACTION. onCreateView must
 * run before setDetails because it inflates and binds every view setDetails writes to.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.AlertDialog;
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
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.TaskHistoryActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskSiteHistoryActivity;
import com.welvavex.fsm.fieldmaster.adapter.SiteInfoArrayAdapter;
import com.welvavex.fsm.fieldmaster.adapter.TaskCustomFieldArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.ListViewScrollHelper;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.CustomField;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Several members used here (view, myInstance, topLayout, selectedId) are not declared in this
 * class, so they are inherited from MapInfoFragment.
 */
public class SiteTaskInfoFragment extends MapInfoFragment {

	TaskSiteHistoryActivity activity;
	ActionBar actionBar;
	ListView historicalInfoListView = null;
	ImageView leftArrowImage, rightArrowImage;
	ListView customFieldListView;
	TableLayout historicalFieldInfolistLayout;
	List<CustomField> taskCustomFieldList = null;
	SiteInfoArrayAdapter siteInfoArrayAdapter = null;
	/**
	 * Static, so the list is shared by every instance; the arrow handlers and setDetails index
	 * into it with the equally static position and assume it is non-null.
	 */
	public static List<Task> currentTaskList;
	LinearLayout attachmentLayout;
	ProgressDialog ringProgressDialog;
	TableRow mobileTableRow, officePhoneTableRow, homePhoneTableRow,
			mailTableRow;
	protected TextView taskReference, taskType, taskMobile, taskEmail,
			task_customername, taskOfficePhone, taskHomePhone,
			taskContactPerson, taskAddress, taskTimesheetTime, taskTitle,
			taskDuration;
	RelativeLayout customerNameLayout;
	protected ImageView priorityImage, statusImage;
	WebView taskDetails;
	ScrollView scroll;
	LinearLayout photoLayout;
	/**
	 * Index into currentTaskList of the task on screen; -1 means none chosen, and then both arrow
	 * handlers do nothing.
	 */
	public static int position = -1;
	/**
	 * The same action string is handed to DelegateTaskAPI.getInstance and used for mFilter, so the
	 * receiver below hears the download results started from this fragment.
	 */
	private static final String RETURN_ACTION = "com.welvavex.downloadfiles.ActionResult";
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);

	float x1, x2;
	float y1, y2;

	/**
	 * Registered with RECEIVER_NOT_EXPORTED, so only broadcasts from inside the app reach it;
	 * registration lasts only until onPause, so a download that finishes while the fragment is
	 * paused is not delivered here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		activity.registerReceiver(mBroadcastReceiver, mFilter  , Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Pairs with the registration in onResume; unregistering a receiver that was not registered
	 * would throw, so the two must stay balanced.
	 */
	@Override
	public void onPause() {
		super.onPause();
		activity.unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The host must be a TaskSiteHistoryActivity or this cast throws ClassCastException; any
		// failure while binding views is rethrown as an AndroidRuntimeException carrying only the
		// message.
		activity = (TaskSiteHistoryActivity) getActivity();
		try {
			initializeVariables(inflater, container);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException(e.getMessage());
		}

		// Listeners are attached only after initializeVariables, because the arrow images are
		// looked up there.
		leftArrowImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Steps back one task. At position 0 it re-shows the first task and hides the left
				// arrow; setDetails then sets the final visibility of both arrows from the new
				// position.
				if (position > 0) {
					position--;
					leftArrowImage.setEnabled(true);
					leftArrowImage.setClickable(true);
					leftArrowImage.setVisibility(View.VISIBLE);
					rightArrowImage.setVisibility(View.VISIBLE);
					Task task = currentTaskList.get(position);
					setDetails(task);
				} else if (position == 0) {
					Task task = currentTaskList.get(position);
					setDetails(task);
					leftArrowImage.setVisibility(View.GONE);
				}

			}
		});
		// Steps forward while a next task exists. With 3 tasks, position 1 moves to 2, and
		// setDetails then hides the right arrow because 2 >= 3 - 1.
		rightArrowImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (position >= 0 && position < (currentTaskList.size() - 1)) {
					position++;

					rightArrowImage.setEnabled(true);
					rightArrowImage.setClickable(true);
					rightArrowImage.setVisibility(View.VISIBLE);
					leftArrowImage.setVisibility(View.VISIBLE);
					Task task = currentTaskList.get(position);
					setDetails(task);
				} else if (position >= currentTaskList.size()) {
					rightArrowImage.setVisibility(View.GONE);
					Task task = currentTaskList.get(position);
					setDetails(task);
				}
			}
		});

		return view;
	}

	/**
	 * Inflates fragment_site_task_info without attaching it to the container, since onCreateView
	 * returns the view itself, and caches each child view that setDetails and the listeners use.
	 */
	private void initializeVariables(LayoutInflater inflater,
			ViewGroup container) {

		actionBar = activity.getSupportActionBar();
		view = inflater.inflate(R.layout.fragment_site_task_info, container,
				false);
		myInstance = this;
		
		customerNameLayout = (RelativeLayout) view
				.findViewById(R.id.customerNameLayout);
		
		historicalFieldInfolistLayout = (TableLayout) view
				.findViewById(R.id.site_historical_field_listLayout);
		
		topLayout = (LinearLayout) view
				.findViewById(R.id.taskDetailHeadingLayout);
		priorityImage = (ImageView) view
				.findViewById(R.id.priorityImage);

		statusImage = (ImageView) view
				.findViewById(R.id.statusImage);
		taskTitle = (TextView) view
				.findViewById(R.id.taskTitle);

		taskReference = (TextView) view.findViewById(R.id.taskReference);
		taskType = (TextView) view.findViewById(R.id.taskType);

		customFieldListView = (ListView) view
				.findViewById(R.id.custom_field_list);
		taskDetails = (WebView) view.findViewById(R.id.taskDetails);
		leftArrowImage = (ImageView) view
				.findViewById(R.id.leftArrowImage);
		rightArrowImage = (ImageView) view
				.findViewById(R.id.rightArrowImage);

		
		taskContactPerson = (TextView) view
				.findViewById(R.id.task_team_member_text);
		task_customername = (TextView) view
				.findViewById(R.id.task_customername);
		scroll = (ScrollView) view.findViewById(R.id.scrollviewid);
		attachmentLayout = (LinearLayout) view
				.findViewById(R.id.attachmentLayout);
		
		photoLayout = (LinearLayout) view.findViewById(R.id.photoLayout);
	}


	/**
	 * Rebuilds the whole screen for one task: each container is hidden or emptied first, so
	 * nothing from the previously shown task remains in it.
	 */
	@Override
	public void setDetails(final Object objectDetail) {
		final Task task = (Task) objectDetail;
		task.getTaskStatus();
		// Logs the old selectedId next to the new task before selectedId is overwritten with this
		// task's id.
		Log.printLog(this, ("TaskInfoFragment.selectedTaskId - "
				+ selectedId + " , " + task));
		selectedId = task.getTaskId();
		attachmentLayout.setVisibility(View.GONE);
		photoLayout.setVisibility(View.GONE);
		taskTitle.setText(((task.getTitle() != null) ? task.getTitle()
				: getString(R.string.tasktitle_not_provided)));

		taskReference.setText(task.getExternalTaskReference());

		
		if (task.getCustomerReference() != null) {
			task_customername.setText(task.getCustomerReference());
		} else {
			task_customername.setText("");
		}

		
		// Lower importance numbers mean higher priority: 7 gives the high icon, 10 the normal one,
		// 15 or more the low one.
		if (task.getImportance() <= 7) {
			priorityImage.setBackgroundResource(R.drawable.high);
		} else if (task.getImportance() >= 15) {
			priorityImage.setBackgroundResource(R.drawable.low);
		} else {
			priorityImage.setBackgroundResource(R.drawable.normal);
		}

		priorityImage.setPadding(5, 5, 5, 5);

		// Maps the status code to an icon. getTaskStatus must be non-null here, and a code
		// matching none of these branches leaves the icon from the previously shown task.
		if (task.getTaskStatus().equalsIgnoreCase("FDS")) {
			statusImage.setBackgroundResource(R.drawable.dispatched);
		} else if (task.getTaskStatus().equalsIgnoreCase("DIS")) {
			statusImage.setBackgroundResource(R.drawable.accepted);
		} else if (task.getTaskStatus().equalsIgnoreCase("ONR")) {
			statusImage.setBackgroundResource(R.drawable.travel);
		} else if (task.getTaskStatus().equalsIgnoreCase("INP")) {
			statusImage.setBackgroundResource(R.drawable.onsite);
			statusImage.setBackgroundResource(R.drawable.onsite);
		} else if (task.getTaskStatus().equalsIgnoreCase("COM")) {
			statusImage.setBackgroundResource(R.drawable.closed);
		} else if (task.getTaskStatus().equalsIgnoreCase("INC")) {
			statusImage.setBackgroundResource(R.drawable.incomplete);
		} else if (task.getTaskStatus().equalsIgnoreCase("HIS")) {
			statusImage.setBackgroundResource(R.drawable.historical);
		}

	
		
		taskType.setText(((task.getTaskType() != null) ? task.getTaskType()
				: getString(R.string.tasktype_not_provided)));
		// JavaScript is enabled and caching is off for the notes view; the notes are loaded as
		// HTML with an empty base URL, and the fallback string is used when the notes are null or
		// empty.
		taskDetails.setWebChromeClient(new WebChromeClient());
		taskDetails.getSettings().setJavaScriptEnabled(true);
		taskDetails.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		taskDetails
				.loadDataWithBaseURL(
						"",
						((((task.getNotes() != null) && (task.getNotes()
								.length() > 0)) ? "<p style=\"word-wrap: break-word;\">"									+ task.getNotes() + "</p>"
								: getString(R.string.taskdetails_not_provided))),
						"text/html", "UTF-8", null);
		// Cleared before refilling so that stepping between tasks does not pile up attachment
		// cells.
		final LinearLayout innerAttachmentLayout = (LinearLayout) view
				.findViewById(R.id.innerattachmentlayout);

		if (innerAttachmentLayout.getChildCount() > 0) {
			innerAttachmentLayout.removeAllViews();
		}

		if (task.getCustomField() != null && task.getCustomField().length > 0) {
			for (final CustomField customField : task.getCustomField()) {
				// A field counts as a document attachment when its label contains one of these
				// extensions and its value contains the server file path checked below; because
				// contains is used, a label like report.xlsx also matches .xls.
				if (customField != null && customField.getLabel() != null
						&& customField.getValue() != null
						&& (customField.getLabel().contains(".pdf")
								|| customField.getLabel().contains(".xls")
								|| customField.getLabel().contains(".xlsx")
								|| customField.getLabel().contains(".htm")
								|| customField.getLabel().contains(".html")
								|| customField.getLabel().contains(".doc")
								|| customField.getLabel().contains(".docx")
								|| customField.getLabel().contains(".txt")
								|| customField.getLabel().contains(".csv")
								|| customField.getLabel().contains(".ppt"))) {

					if (customField
							.getValue()
							.contains(
									"apps/servlet/getFile/apimgr/image/dummy.do?")) {

						attachmentLayout.setVisibility(View.VISIBLE);
						View attachmentCell = activity.getLayoutInflater()
								.inflate(R.layout.file_layout, null);
						ImageView thumbnailImage = (ImageView) attachmentCell
								.findViewById(R.id.thumbnailImage);
						TextView attachmentName = (TextView) attachmentCell
								.findViewById(R.id.attachmentdescription);

						ImageView deleteIcon = (ImageView) attachmentCell
								.findViewById(R.id.deleteattachmentIcon);

						// Picks the icon by label: PDF, spreadsheet, Word, and a plain text icon
						// for every other matched type, such as .csv or .html.
						if (customField.getLabel().contains(".pdf")) {
							thumbnailImage.setImageResource(R.drawable.pdf_icon);
						} else if (customField.getLabel().contains(".xls")
								|| customField.getLabel().contains(".xlsx")) {
							thumbnailImage
									.setImageResource(R.drawable.excel_icon);
						} else if (customField.getLabel().contains(".doc")
								|| customField.getLabel().contains(".docx")) {
							thumbnailImage.setImageResource(R.drawable.msdoc);
						} else {
							thumbnailImage.setImageResource(R.drawable.text);
						}

						attachmentName.setText(customField.getLabel());
						deleteIcon.setVisibility(View.GONE);

						// The click looks up a saved download for this task id, label and the
						// "site" scope, and either opens the local file or downloads it.
						thumbnailImage
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(final View v) {

										List<FileUpload> downloadedFiles = DelegateFileUploadAPI
												.getInstance()
												.getDownloadedFileForSiteHistoryAndHistorical(
														task.getTaskId(),
														customField.getLabel(),
														"site");

										// A record alone is not enough: the file at location plus
										// "/" plus name must still exist on disk before it is
										// opened.
										if (downloadedFiles != null
												&& downloadedFiles.size() > 0) {

											File imgFile = new File(
													downloadedFiles.get(0)
															.getFileLocation()
															+ "/"
															+ downloadedFiles
																	.get(0)
																	.getFileName());
											if (imgFile.exists()) {
												openingFileForEditing(downloadedFiles
														.get(0));

											} else {
												// The record exists but the file is gone, so it is
												// downloaded again; this path does not check
												// connectivity first, unlike the no-record path
												// below. The progress dialog is kept in
												// ringProgressDialog so the receiver can dismiss it.
												ringProgressDialog = ProgressDialog
														.show(activity,
																activity.getString(R.string.pleasewait),
																activity.getString(R.string.downloading_file)
																		+ customField
																				.getLabel(),
																true);
												ringProgressDialog
														.setCancelable(true);
												DelegateTaskAPI.getInstance(
														RETURN_ACTION)
														.downloadFile(task,
																customField,
																"site");
											}
										} else {
											// With no saved record, the network is checked before
											// starting the download, and an error alert is shown
											// when there is no connection.
											if (!ServiceHelper.isInternetConnectionAvailable()) {
												ExceptionUtil.showErrorAlert(
														activity,
														getString(R.string.NO_NETWORK_CONNECTION));
											} else {
												ringProgressDialog = ProgressDialog
														.show(activity,
																activity.getString(R.string.pleasewait),
																activity.getString(R.string.downloading_file)
																		+ customField
																				.getLabel(),
																true);
												ringProgressDialog
														.setCancelable(true);

												DelegateTaskAPI.getInstance(
														RETURN_ACTION)
														.downloadFile(task,
																customField,
																"site");
											}
										}
									}
								});
						innerAttachmentLayout.addView(attachmentCell);
					}
				}
			}
		}

		// The photo section is rebuilt the same way; photoLayoutChildIndex is reset so a download
		// result cannot be matched to a cell from the previous task.
		final LinearLayout innerPhotoLayout = (LinearLayout) view
				.findViewById(R.id.innerphotolayout);

		if (innerPhotoLayout.getChildCount() > 0) {
			innerPhotoLayout.removeAllViews();
		}
		photoLayoutChildIndex = -1;

		if (task.getCustomField() != null && task.getCustomField().length > 0) {

			for (final CustomField customField : task.getCustomField()) {
				if (customField != null && customField.getLabel() != null
						&& customField.getValue() != null) {

					// A field is treated as a photo when its label has none of the document
					// extensions and does not contain "Signature", and its value carries the
					// server file path.
					if (!customField.getLabel().contains(".pdf")
							&& !customField.getLabel().contains(".xls")
							&& !customField.getLabel().contains(".xlsx")

							&& !customField.getLabel().contains(".doc")
							&& !customField.getLabel().contains(".docx")
							&& !customField.getLabel().contains(".txt")
							&& !customField.getLabel().contains(".csv")
							&& !customField.getLabel().contains(".ppt")
							&& !customField.getLabel().contains(".htm")
							&& !customField.getLabel().contains(".html")
							&& !customField.getLabel().contains("Signature")) {

						if (customField
								.getValue()
								.contains(
										"apps/servlet/getFile/apimgr/image/dummy.do?")) {
							photoLayout.setVisibility(View.VISIBLE);

							final View photoCell = activity.getLayoutInflater()
									.inflate(R.layout.file_layout, null);
							final ImageView downloadimage = (ImageView) photoCell
									.findViewById(R.id.thumbnailImage);
							TextView attachmentName = (TextView) photoCell
									.findViewById(R.id.attachmentdescription);
							ImageView deleteIcon = (ImageView) photoCell
									.findViewById(R.id.deleteattachmentIcon);

							downloadimage
									.setImageResource(R.drawable.download_file);
							attachmentName.setText(customField.getLabel());
							deleteIcon.setVisibility(View.GONE);
							downloadimage
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(final View v) {

											List<FileUpload> downloadedFiles = DelegateFileUploadAPI
													.getInstance()
													.getDownloadedFileForSiteHistoryAndHistorical(
															task.getTaskId(),
															customField
																	.getLabel(),
															"site");

											// Records which photo cell was tapped before any
											// download starts, so the receiver can later put the
											// thumbnail into that same cell.
											photoLayoutChildIndex = innerPhotoLayout
													.indexOfChild(photoCell);

											if (downloadedFiles != null
													&& downloadedFiles.size() > 0) {
												File imgFile = new File(
														downloadedFiles.get(0)
																.getFileLocation()
																+ "/"
																+ downloadedFiles
																		.get(0)
																		.getFileName());
												// When the file is already on disk, the cell's
												// download icon is replaced at once by a 125 by 125
												// thumbnail and the full image opens in a dialog.
												if (imgFile.exists()) {
													Bitmap bmp = getBitmap(downloadedFiles
															.get(0));

													downloadimage
															.setImageBitmap(bmp);
													showImage(downloadedFiles
															.get(0));

												} else {
													ringProgressDialog = ProgressDialog
															.show(activity,
																	activity.getString(R.string.pleasewait),
																	activity.getString(R.string.downloading_file)
																			+ customField
																					.getLabel(),
																	true);
													ringProgressDialog
															.setCancelable(true);

													DelegateTaskAPI
															.getInstance(
																	RETURN_ACTION)
															.downloadFile(
																	task,
																	customField,
																	"site");
												}
											} else {
												if (!ServiceHelper
														.isInternetConnectionAvailable()) {
													ExceptionUtil
															.showErrorAlert(
																	activity,
																	getString(R.string.NO_NETWORK_CONNECTION));
												} else {
													ringProgressDialog = ProgressDialog
															.show(activity,
																	activity.getString(R.string.pleasewait),
																	activity.getString(R.string.downloading_file)
																			+ customField
																					.getLabel(),
																	true);
													ringProgressDialog
															.setCancelable(true);
													DelegateTaskAPI
															.getInstance(
																	RETURN_ACTION)
															.downloadFile(
																	task,
																	customField,
																	"site");
												}
											}
										}
									});
							innerPhotoLayout.addView(photoCell);
						}
					}
				}
			}
		}

		// Plain fields and history are filled last; they read the same custom field and history
		// arrays as the loops above.
		showCustomFields(task);

		showHistoricalInfo(task);

		// Arrow visibility follows the final position: with 3 tasks, position 0 hides left and
		// shows right, and position 2 shows left and hides right.
		if (position >= currentTaskList.size() - 1) {
			rightArrowImage.setVisibility(View.GONE);
		} else {
			rightArrowImage.setVisibility(View.VISIBLE);
		}

		if (position <= 0) {
			leftArrowImage.setVisibility(View.GONE);
		} else {
			leftArrowImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the history panel only when the task has historical entries; tapping the panel opens
	 * TaskHistoryActivity with the task passed as an extra.
	 */
	private void showHistoricalInfo(final Task task) {

		if (task.getHistoricalSiteInfo() != null
				&& task.getHistoricalSiteInfo().length > 0) {

			// Arrays.asList writes through to the array, so this sorts the task's own array in
			// place, newest first: UTC values 100, 300, 200 end up as 300, 200, 100.
			Collections.sort(Arrays.asList(task.getHistoricalSiteInfo()),
					new Comparator<HistoricalSiteInfo>() {
						public int compare(final HistoricalSiteInfo one,
								final HistoricalSiteInfo other) {
							return Long.valueOf(
									other.getProgressionDateTime().getUtc())
									.compareTo(
											Long.valueOf(one
													.getProgressionDateTime()
													.getUtc()));
						}
					});
			
			historicalFieldInfolistLayout.setVisibility(View.VISIBLE);
			historicalFieldInfolistLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent historyIntent = new Intent(activity,
									TaskHistoryActivity.class);
							historyIntent.putExtra("task", task);
							startActivity(historyIntent);
						}
					});
		} else {
			historicalFieldInfolistLayout.setVisibility(View.GONE);

		}
	}

	/**
	 * Lists only fields that are not files: the value must be non-blank and contain neither the
	 * server file path nor "/files/", and the label must be non-null.
	 */
	private void showCustomFields(final Task task) {

		List<CustomField> customFieldList = null;

		if (task.getCustomField() != null && task.getCustomField().length > 0) {
			customFieldList = new ArrayList<CustomField>();
			taskCustomFieldList = Arrays.asList(task.getCustomField());
			if (taskCustomFieldList != null) {
				for (CustomField customField : taskCustomFieldList) {
					if (customField != null
							&& customField.getValue() != null
							&& customField.getValue().trim().length() > 0
							&& customField.getLabel() != null
							&& !customField
									.getValue()
									.contains(
											"apps/servlet/getFile/apimgr/image/dummy.do?")
							&& !customField.getValue().contains("/files/")) {

						customFieldList.add(customField);
					}
				}
				// The adapter is built even when every field was filtered out, so the list is then
				// visible but empty.
				taskCustomFieldArrayAdapter = new TaskCustomFieldArrayAdapter(
						activity, customFieldList, false, null, task);

				customFieldListView.setVisibility(View.VISIBLE);
				customFieldListView.setAdapter(taskCustomFieldArrayAdapter);
				taskCustomFieldArrayAdapter.notifyDataSetChanged();
				ListViewScrollHelper.getListViewSize(customFieldListView);

			} else {
				customFieldListView.setVisibility(View.GONE);
			}
		} else {
			customFieldListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Position of the tapped photo cell inside innerphotolayout, or -1 when no photo has been
	 * tapped since the last setDetails.
	 */
	int photoLayoutChildIndex = -1;

	TaskCustomFieldArrayAdapter taskCustomFieldArrayAdapter = null;

	AlertDialog levelDialog = null;

	/**
	 * Handles download results. It dismisses any progress dialog, opens document labels in an
	 * external app, and turns any other result into a thumbnail plus an image dialog.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// getInt returns 0 when METHOD_EXTRA is absent, so a broadcast without it matches
			// DOWNLOAD_FILE only if that constant is 0.
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			int method = extras.getInt("METHOD_EXTRA");

			if (method == DelegateTaskAPI.BackgroundMethods.DOWNLOAD_FILE) {

				FileUpload result = (FileUpload) intent.getExtras().get(
						"DOWNLOAD_FILE_RESULT");
				if (ringProgressDialog != null) {
					ringProgressDialog.dismiss();
				}

				// Documents are recognised by label extension; result.getLabel must be non-null
				// for these checks.
				if (result != null
						&& (result.getLabel().contains(".pdf")
								|| result.getLabel().contains(".xls")
								|| result.getLabel().contains(".xlsx")
								|| result.getLabel().contains(".docx")
								|| result.getLabel().contains(".doc")
								|| result.getLabel().contains(".txt")
								|| result.getLabel().contains(".ppt")
								|| result.getLabel().contains(".htm")
								|| result.getLabel().contains(".html"))) {
					openingFileForEditing(result);
				} else if (result != null) {
					final Bitmap bmp = getBitmap(result);
					// An image result is shown only when a photo cell was tapped since the last
					// setDetails; otherwise it is ignored, because there is no cell to update.
					if (photoLayoutChildIndex != -1) {
						final LinearLayout innerPhotoLayout = (LinearLayout) view
								.findViewById(R.id.innerphotolayout);

						ImageView imageView = (ImageView) innerPhotoLayout
								.getChildAt(photoLayoutChildIndex).findViewById(
										R.id.thumbnailImage);
						imageView.setImageBitmap(bmp);
						showImage(result);

					}

				}
			}
		}
	};

	/**
	 * Builds a fixed 125 by 125 thumbnail by stretching the whole decoded image into it, without
	 * keeping its proportions: a 1000 by 500 photo is scaled by 0.125 across and 0.25 down.
	 */
	private Bitmap getBitmap(final FileUpload fileUploads) {

		File imgFile = new File(fileUploads.getFileLocation(),
				fileUploads.getFileName());

		System.out.println(" imgFile -- " + imgFile.exists());

		Uri fileUri = Uri.fromFile(imgFile);
		BitmapFactory.Options opts = new BitmapFactory.Options();

		// The target bitmap is created before decoding, so if decodeFile returns null, for example
		// because the file is missing or not an image, a blank transparent 125 by 125 bitmap is
		// returned.
		Bitmap bmp = Bitmap
				.createBitmap(125, 125, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		System.out.println(" fileUri.getPath() -- " + fileUri.getPath());
		Bitmap sourceBitmap = BitmapFactory.decodeFile(fileUri.getPath(), opts);

		System.out.println("sourceBitmap -- " + sourceBitmap);

		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap,
					new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap
							.getHeight()),
					new Rect(0, 0, 125, 125), null);
		}
		return bmp;
	}

	/**
	 * Opens a downloaded document in another app through a content URI, because a plain file URI
	 * cannot be shared with other apps on recent Android versions.
	 */
	private void openingFileForEditing(final FileUpload result) {

		System.out
				.println("openingFileForEditing - " + result.getFileName());

		// The authority string must match the FileProvider declared in the app manifest, or
		// getUriForFile throws IllegalArgumentException.
		Uri path = FileProvider.getUriForFile(activity, "com.welvavex.fsm.fieldmaster.provider", new File(result.getFileLocation() + "/"
				+ result.getFileName()));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				result.getExtension());

		intent.setDataAndType(path, type);
		// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI; the MIME
		// type comes from MimeTypeMap for the stored extension.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);

		} catch (ActivityNotFoundException e) {
			// When no installed app handles the type, a short toast is shown instead of crashing.
			Toast.makeText(activity,
					"No External application available to view the file",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the full image in a dialog titled with the file name, loading it straight from the
	 * file path; the close button only dismisses the dialog.
	 */
	public void showImage(final FileUpload fileUploads) {

		File imgFile = new File(fileUploads.getFileLocation(),
				fileUploads.getFileName());

		System.out.println(" imgFile -- " + imgFile.exists());

		Uri fileUri = Uri.fromFile(imgFile);
		final Dialog imageDialog = new Dialog(activity);
		imageDialog.setTitle(fileUploads.getFileName());
		LayoutInflater li = activity.getLayoutInflater();
		View photoLayout = li.inflate(R.layout.photo_layout, null);
		imageDialog.setContentView(photoLayout);
		ImageView imageView = (ImageView) imageDialog
				.findViewById(R.id.photo_image);

		Button closeButton = (Button) imageDialog
				.findViewById(R.id.photo_image_close);

		// setImageURI decodes the file at full size on the UI thread, unlike getBitmap, which
		// produces the 125 by 125 thumbnail.
		imageView.setImageURI(fileUri);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imageDialog.dismiss();
			}
		});

		imageDialog.show();

	}

	/**
	 * Left empty, so calling it has no effect on this fragment.
	 */
	@Override
	public void showOptions() {

	}

	/**
	 * Left empty, like showOptions.
	 */
	@Override
	public void hideOptions() {

	}
}
