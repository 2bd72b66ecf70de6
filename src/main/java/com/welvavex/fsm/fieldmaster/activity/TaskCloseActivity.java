/*
 * Lets the technician close a task received as an extra. The screen sends them to the hours,
 * parts, photo and signature screens and refreshes the photo list each time it comes back.
 * Submitting runs the checks in onCloseTask in order, then closeTask. That queues the photo and
 * signature files as uploads, stores the new status, writes a timesheet event and sends the
 * progression. Photos live as numbered files in the private Technician folder, with their notes in
 * the "taskCloseNotes" preferences under taskId_index. The static isTaskHoursConfirmed flag is
 * shared with the hours screen and is cleared on every new open.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Closes a task (extra "closeTaskObject") as complete or incomplete with closure notes. From here
 * the technician confirms the task hours, records the parts used, takes up to five closure
 * photos and has the customer sign; the photos and the signature become uploads of the task when
 * it is closed. A complete close needs the signature and the closure photos that the customer
 * configuration asks for ("taskSignatureMandatory", "taskMinPhotosOnClosure").
 */
public class TaskCloseActivity extends AppCompatActivity {

	/** Set by the task hours screen once the hours were confirmed for this close. */
	public static boolean isTaskHoursConfirmed = false;

	/**
	 * Set in onCreate and handed out by getActivity() so that other screens can reach the open
	 * close screen.
	 */
	private static Activity activity;

	private static final String INTERNAL_STORAGE_DIRECTORY = "Technician";
	private static final int MAX_PHOTOS = 5;

	Toolbar toolBar;
	Task task;
	RadioButton completeButton, incompleteButton;
	EditText notesText;
	LinearLayout photoListLayout;
	SharedPreferences prefs;
	SharedPreferences notePrefs;
	File photoDir;

	/**
	 * The close screen while it is open, otherwise null.
	 */
	public static Activity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// Reset on each open, so hours confirmed for an earlier close do not carry over to this
		// one.
		isTaskHoursConfirmed = false;
		setContentView(R.layout.task_close_screen);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.enter_closure_info);

		Context context = ApplicationContextProvider.getContext();
		prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
		// Holds one note per photo under the key taskId_index, for example "42_3" for slot 3 of
		// task 42.
		notePrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("taskCloseNotes", Context.MODE_PRIVATE));
		// getDir creates the private folder if it is missing. The photo and signature screens
		// write to this same folder.
		photoDir = new ContextWrapper(getApplicationContext()).getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			task = extras.getParcelable("closeTaskObject");
		}
		// Every later method builds file names and keys from task.getTaskId(), so the screen
		// cannot work without a task.
		if (task == null) {
			finish();
			return;
		}

		((TextView) findViewById(R.id.task_close_reference)).setText(task.getExternalTaskReference());
		completeButton = (RadioButton) findViewById(R.id.task_close_complete);
		incompleteButton = (RadioButton) findViewById(R.id.task_close_incomplete);
		notesText = (EditText) findViewById(R.id.task_close_notes);
		photoListLayout = (LinearLayout) findViewById(R.id.task_close_photo_list);

		findViewById(R.id.task_close_hours).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTaskHours();
			}
		});
		findViewById(R.id.task_close_parts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskCloseActivity.this, PartsActivity.class);
				intent.putExtra("task", task);
				intent.putExtra("closeTaskScreen", true);
				startActivity(intent);
			}
		});
		findViewById(R.id.task_close_add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhoto();
			}
		});
		findViewById(R.id.task_close_signature).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskCloseActivity.this, WorkOrderSignatureActivity.class);
				intent.putExtra("taskSignature", task.getTaskId());
				startActivity(intent);
			}
		});
		findViewById(R.id.task_close_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseTask();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the list whenever the screen returns, so photos added or edited on the photo
		// screen appear. The task check covers the case where onCreate finished early.
		if (task != null) {
			showPhotos();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An older instance that is destroyed after a newer one has opened must not clear the
		// newer instance's reference.
		if (activity == this) {
			activity = null;
		}
	}

	private void openTaskHours() {
		Intent intent = new Intent(this, TaskCloseWorkHours.class);
		intent.putExtra("task", task);
		intent.putExtra("fromTaskCloseScreen", true);
		startActivity(intent);
	}

	private File photoFile(int index) {
		// Slot 2 of task 42 gives 42_photo_2.jpg.
		return new File(photoDir, task.getTaskId() + "_photo_" + index + ".jpg");
	}

	/** The customer's signature, as the signature pad saves it and the task sync deletes it. */
	private File signatureFile() {
		return new File(photoDir, task.getTaskId() + "_Signature.png");
	}

	/**
	 * Counts the slots 0 to 4 that have a file. With files in slots 0 and 2 the result is 2, even
	 * though slot 1 is empty.
	 */
	private int closePhotoCount() {
		int closePhotos = 0;
		for (int i = 0; i < MAX_PHOTOS; i++) {
			if (photoFile(i).exists()) {
				closePhotos++;
			}
		}
		return closePhotos;
	}

	/**
	 * Lists the closure photos taken so far by their notes; a tap opens one for editing.
	 */
	private void showPhotos() {
		photoListLayout.removeAllViews();
		for (int i = 0; i < MAX_PHOTOS; i++) {
			if (!photoFile(i).exists()) {
				continue;
			}
			final int index = i;
			// If a slot has no note, the row shows the file name instead.
			final String notes = notePrefs.getString(task.getTaskId() + "_" + i, null);
			TextView row = new TextView(this);
			row.setPadding(0, 16, 0, 16);
			row.setText(notes != null ? notes : photoFile(i).getName());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TaskCloseActivity.this, TaskClosePhotoActivity.class);
					intent.putExtra("taskObject", task);
					intent.putExtra("index", index);
					// Passes null when the photo has no note.
					intent.putExtra("notes", notes);
					intent.putExtra("action", "edit");
					startActivity(intent);
				}
			});
			photoListLayout.addView(row);
		}
	}

	/**
	 * Opens the photo screen on the next free slot, while the task has fewer than five photos.
	 */
	private void addPhoto() {
		int closePhotos = closePhotoCount();
		// Photos already attached to the task as jpg image uploads count toward the same limit.
		// For example, 3 closure photos plus 2 attachments gives 5, which refuses a new photo.
		int attachedPhotos = DelegateFileUploadAPI.getInstance().getFileUploadList(task.getTaskId(), "jpg", "Image").size();
		if (closePhotos + attachedPhotos >= MAX_PHOTOS) {
			ExceptionUtil.showErrorAlert(this, getString(R.string.task_photo_limit));
			return;
		}
		Intent intent = new Intent(this, TaskClosePhotoActivity.class);
		intent.putExtra("taskObject", task);
		// The photo screen numbers the photos without gaps, so the next slot is the count.
		intent.putExtra("index", closePhotos);
		startActivity(intent);
	}

	private void onCloseTask() {
		// One of the two status buttons must be chosen before any other check runs.
		if (!completeButton.isChecked() && !incompleteButton.isChecked()) {
			ExceptionUtil.showErrorAlert(this, getString(R.string.task_close_select_status));
			return;
		}
		// The signature is needed only for a complete close, and only when the setting is "Y". The
		// setting defaults to "N" when absent.
		if (completeButton.isChecked() && "Y".equals(prefs.getString("taskSignatureMandatory", "N")) && !signatureFile().exists()) {
			ExceptionUtil.showErrorAlert(this, getString(R.string.task_close_signature_required));
			return;
		}
		// An absent setting means a minimum of 0. With a minimum of 2 and one photo, a complete
		// close is refused; an incomplete close skips this check.
		int minPhotos = Integer.parseInt(prefs.getString("taskMinPhotosOnClosure", "0"));
		if (completeButton.isChecked() && closePhotoCount() < minPhotos) {
			ExceptionUtil.showErrorAlert(this, getString(R.string.task_close_min_photos, minPhotos));
			return;
		}
		// Unconfirmed hours stop the close. OK only opens the hours screen, and the technician
		// must tap submit again after coming back.
		if (!isTaskHoursConfirmed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert).setMessage(R.string.task_close_confirm_hours);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openTaskHours();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
			return;
		}
		// The notes are trimmed, so notes made only of spaces are sent as an empty string.
		closeTask(completeButton.isChecked() ? "closeTaskComplete" : "closeTaskIncomplete", notesText.getText().toString().trim());
	}

	/**
	 * Stores the closure photos and the signature as uploads, marks the task closed locally and
	 * sends the close progression; the task list refreshes when it is shown again.
	 */
	private void closeTask(String method, String notes) {
		// The uploads are queued before the status changes and the progression is sent. savePhotos
		// also clears the stored notes.
		savePhotos();
		if (signatureFile().exists()) {
			queueUpload(signatureFile().getName(), "Signature", "png");
		}

		// UTC calendar. The progression time is in whole seconds, so 12345 ms becomes 12.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		TaskProgression taskProgression = new TaskProgression();
		taskProgression.setTaskId(task.getTaskId());
		taskProgression.setMethod(method);
		taskProgression.setNotes(notes);
		taskProgression.setResourceId(prefs.getLong("resourceId", 0));
		taskProgression.setProgressionTime(calendar.getTimeInMillis() / 1000);
		taskProgression.setOccuredTime(calendar.getTime());

		DelegateTaskAPI delegateTaskAPI = DelegateTaskAPI.getInstance();
		// The stored copy is updated so that its other saved fields are kept. If the task is not
		// stored, the passed-in object is used.
		Task storedTask = delegateTaskAPI.getTaskById(task.getTaskId());
		if (storedTask == null) {
			storedTask = task;
		}
		// Any method other than "closeTaskComplete" stores status "INC".
		String status = "closeTaskComplete".equals(method) ? "COM" : "INC";
		storedTask.setTaskStatus(status);
		storedTask.setOutstandingTask(0);
		delegateTaskAPI.updateTask(storedTask);

		// The timesheet is written before the progression is sent, using the stored task's
		// reference.
		createTimeSheetForClose(storedTask, status, notes);
		delegateTaskAPI.sendTaskProgression(taskProgression);

		// Both are set before finish(), so they are already in place when the earlier screen
		// resumes.
		MyTasksActivity.afterClose = true;
		TaskStaleHelper.resetAllServerCallTime();
		finish();
	}

	/**
	 * Queues each existing photo with its note as the label, or an empty label when it has none.
	 * The note keys of all five slots are then removed in one synchronous commit. The photo files
	 * are left on disk.
	 */
	private void savePhotos() {
		SharedPreferences.Editor editor = notePrefs.edit();
		for (int i = 0; i < MAX_PHOTOS; i++) {
			String key = task.getTaskId() + "_" + i;
			String notes = notePrefs.getString(key, null);
			if (photoFile(i).exists()) {
				queueUpload(photoFile(i).getName(), notes != null ? notes : "", "jpg");
			}
			// Removed even for empty slots, so a leftover note cannot attach itself to a later
			// photo in that slot.
			editor.remove(key);
		}
		editor.commit();
	}

	/** Queues a file of the Technician folder as an image upload of the task, sent with the close. */
	private void queueUpload(String fileName, String label, String extension) {
		FileUpload fileUpload = new FileUpload();
		fileUpload.setFileName(fileName);
		fileUpload.setReferenceId(task.getTaskId());
		fileUpload.setLabel(label);
		fileUpload.setFileLocation(INTERNAL_STORAGE_DIRECTORY);
		fileUpload.setExtension(extension);
		fileUpload.setType("Image");
		// A new upload record starts with sync status 0 and no retries.
		fileUpload.setSyncStatus(0);
		fileUpload.setRetryCount(0);
		DelegateFileUploadAPI.getInstance().insertFileIntoDB(fileUpload);
	}

	/**
	 * Records the status change as a "Task Status Changed" (2017) timesheet event with the work
	 * order reference (3009), the new status (3010) and the closure notes (3001).
	 */
	private void createTimeSheetForClose(Task closedTask, String status, String notes) {
		HashMap<Integer, String> attributes = new HashMap<Integer, String>();
		attributes.put(3009, closedTask.getExternalTaskReference());
		attributes.put(3010, status);
		attributes.put(3001, notes);
		TimeSheet timeSheet = new TimeSheet();
		timeSheet.setStartAttributes(attributes);
		// This uses local time, unlike the UTC calendar used for the progression.
		Calendar calendar = Calendar.getInstance();
		timeSheet.setEventOccuredStartDt(calendar.getTime());
		timeSheet.setEventObservedStartDt(calendar.getTime());
		timeSheet.setEventDefinitionId(2017);
		// Gson returns null for a null JSON string, so without a stored employee the timesheet
		// goes out with no person or sensor id.
		Employee employee = new Gson().fromJson(prefs.getString("Employee", null), Employee.class);
		if (employee != null) {
			timeSheet.setPersonId(employee.getResourceId());
			timeSheet.setSensorId(employee.getDeviceId());
		}
		DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(timeSheet);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
