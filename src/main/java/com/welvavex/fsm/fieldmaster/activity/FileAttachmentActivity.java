/*
 * Lists the master form files of the signed-in employee's client and lets the user choose which to
 * attach to the task passed in the launching intent, then saves that choice. onCreate reads the
 * task from the extras before setupAdapter, which pre-ticks master files already attached to that
 * task and hands them to the adapter. The Save menu item reads the selection flags back from the
 * adapter's list, deletes rows for unticked files, clears the task's attachment rows, copies each
 * ticked file from the taskmasterfiles directory into a per-task attachment directory, and inserts
 * a row for each copy that exists. The task and the adapter are the state shared between loading
 * and saving.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.FileAttachmentArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class FileAttachmentActivity extends AppCompatActivity {

    View mProgressFormView;
    /**
     * Item id of the Save action, matched in onOptionsItemSelected.
     */
    private static final int MENUITEM = Menu.FIRST;

    /**
     * Stays null when no master files are found; saveAllAttachedForms checks for null before
     * reading selections.
     */
    FileAttachmentArrayAdapter fileAttachmentArrayAdapter = null;

    List<FileUpload> totalFilesInDB = null;
    Toolbar toolBar;
    ListView listView = null;

    /**
     * Read from the "task" extra; setupAdapter and saving both dereference it for its task id.
     */
    Task task = null;
    private static final String EXTERNAL_ATTACHMENT_DIRECTORY_NAME =
            "/sdcard/Technician/attachment";

    private static final String EXTERNAL_ATTACHMENT_MASTER_DIRECTORY_NAME =
            "/sdcard/Technician/taskmasterfiles";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileattachment_menu);
        toolBar = findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.selectFile);
        mProgressFormView = findViewById(R.id.timesheet_status);
        listView = findViewById(R.id.formattachmentList);

        final Bundle extras = getIntent().getExtras();
        if(extras != null) {
            task = extras.getParcelable("task");
        }
        // Must run after task is read from the extras, since loading looks up the task's existing
        // attachments.
        setupAdapter();

    }

    /**
     * setup adapter
     */
    private void setupAdapter() {
        // The signed-in employee is stored as JSON under the "Employee" key; only its client id is
        // used here, to pick the master files.
        final SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        final String attachedFormJSON = prefs.getString("Employee", "");
        final Employee employee = new Gson().fromJson(attachedFormJSON, Employee.class);

        final List<FileUpload> masterFileUploadList = new ArrayList<FileUpload>();

        final DelegateFileUploadAPI uploadAPIIntance = DelegateFileUploadAPI.getInstance();
        // Master files registered for the employee's client under the "FORM" reference.
        List<FileUpload> list = uploadAPIIntance.getMasterFileUploadListByReferenceId(employee.getClientId(), "FORM");

        //mark the master files that are already attached to the task
        List<FileUpload> listAttached = uploadAPIIntance.getFileUploadListByType(task.getTaskId(), "attachment");
        // A master file is ticked when any attached row matches both its file name and label,
        // ignoring case; for example, master "Checklist.PDF" labelled "Safety" matches attached
        // "checklist.pdf" labelled "SAFETY". Every master file is added in order, ticked or not.
        for(FileUpload fileUpload1 : list) {
            for(FileUpload fileUpload : listAttached) {
                if(fileUpload.getFileName().equalsIgnoreCase(fileUpload1.getFileName())
                        && fileUpload.getLabel().equalsIgnoreCase(fileUpload1.getLabel())) {
                    fileUpload1.setSelected(true);
                }
            }
            masterFileUploadList.add(fileUpload1);
        }

        //remove duplicate entries
        LinkedHashSet<FileUpload> linkedHashSet = new LinkedHashSet<FileUpload>();
        // De-duplication goes through FileUpload's equals and hashCode and keeps first-seen order;
        // the rebuilt list only decides below whether an adapter is created, while the adapter
        // receives masterFileUploadList.
        linkedHashSet.addAll(list);
        list.clear();
        list.addAll(linkedHashSet);

        if(list != null && list.size() > 0) {
            fileAttachmentArrayAdapter = new FileAttachmentArrayAdapter(FileAttachmentActivity.this, masterFileUploadList);
            listView.setAdapter(fileAttachmentArrayAdapter);
        } else {
            // With no master files the adapter stays null, so a later Save deletes and inserts
            // nothing and just closes the screen.
            ExceptionUtil.showErrorAlert(FileAttachmentActivity.this,
                    getString(R.string.noattachments));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Save is always shown as an action-bar button rather than in the overflow menu.
        menu.add(Menu.NONE, MENUITEM, 1, getString(R.string.save))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // Save persists the selection, the toolbar back arrow closes without saving, and any other
        // item goes to the default handling.
        switch (itemId) {
            case MENUITEM:
                saveAllAttachedForms();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void saveAllAttachedForms() {
        final DelegateFileUploadAPI uploadAPIIntance = DelegateFileUploadAPI.getInstance();

        List<FileUpload> selectedFileList = new ArrayList<FileUpload>();
        List<FileUpload> unSelectedFileList = new ArrayList<FileUpload>();
        if(null != fileAttachmentArrayAdapter) {
            // The flags ticked in the list are read from the adapter's own list, which this cast
            // requires to be an ArrayList.
            final ArrayList<FileUpload> fileUploadList = (ArrayList<FileUpload>) fileAttachmentArrayAdapter.fileUploadList;
            for (int index = 0; index < fileUploadList.size(); index++) {
                final FileUpload fileUpload = fileUploadList.get(index);
                if (fileUpload.isSelected()) {
                    selectedFileList.add(fileUpload);
                } else {
                    unSelectedFileList.add(fileUpload);
                }
            }
        }
        System.out.println("selectedFileList =====>>>>>>>>>>> " + selectedFileList);
        // Each unticked file's row is removed by file name and task id.
        if(unSelectedFileList.size() > 0) {
            for(FileUpload fileUpload : unSelectedFileList) {
                uploadAPIIntance.deleteFileIntoDB(fileUpload.getFileName(), task.getTaskId());
            }
        }
        if(selectedFileList.size() > 0) {
            // All attachment rows for the task are cleared before the ticked files are reinserted,
            // so saving twice does not leave duplicate rows.
            uploadAPIIntance.deleteByFileWithReferenceIDAndType(task.getTaskId(), "attachment");
            //copy all the documents/files into the app's task attachment directory
            final String formImageLocation = ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator + "Technician" + File.separator + "attachment" + "/" + task.getTaskId();
            final File externalImgDir = new File(formImageLocation);
            String errMsg = null;
            // If the directory cannot be created, the error is logged and toasted and no files are
            // copied or inserted, although the rows were already cleared above.
            if (!externalImgDir.exists()) {
                if (!externalImgDir.mkdirs()) {
                    final String errorMessage = "Oops! Failed create " + externalImgDir + " directory";
                    Log.printLog(Log.LOG_TYPE_ERROR, FileAttachmentActivity.this, errorMessage);
                    errMsg = errorMessage;
                }
            }
            if (errMsg != null) {
                Toast.makeText(FileAttachmentActivity.this, errMsg, Toast.LENGTH_LONG).show();
            } else {
                //Submit the selected attached files into db
                for(FileUpload fileUpload : selectedFileList) {
                    System.out.println("Files are inserting in database are as follows=====>>>>> " + fileUpload);
                    //Copy the file into the attachment directory and submit the path to db
                    copyFileFromMasterDirectory(ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator + "Technician" + File.separator
                            + "taskmasterfiles", formImageLocation, fileUpload.getFileName());
                    // The row is inserted only when the copied file is present, because
                    // copyFileFromMasterDirectory removes the destination when the copy fails.
                    if (new File(formImageLocation + "/" + fileUpload.getFileName()).exists()) {
                        insertIntoDB(formImageLocation, fileUpload, task.getTaskId());
                    }
                }
            }
        }
        // The screen closes after every save attempt, including after the error toast.
        finish();

    }

    /**
     * insert into DB
     */
    private void insertIntoDB(final String fileLocation, final FileUpload fileUploadMaster, final long strTaskId) {
        // A fresh row is built rather than reusing the master row; its location is the task
        // directory, with the file name kept separately.
        final FileUpload fileUpload1 = new FileUpload();
        fileUpload1.setLabel(fileUploadMaster.getLabel());
        fileUpload1.setFileName(fileUploadMaster.getFileName());
        fileUpload1.setFileLocation(fileLocation);
        // New rows start with sync status and retry count at zero.
        final Integer initialValue = 0;
        fileUpload1.setSyncStatus(initialValue);
        fileUpload1.setRetryCount(initialValue);
        final String fileName = fileUploadMaster.getFileName();
        // The extension is the text after the last dot: "report.v2.pdf" gives "pdf", and a name
        // with no dot gives an empty extension.
        final int dotIndex = fileName.lastIndexOf('.');
        fileUpload1.setExtension(dotIndex >= 0 ? fileName.substring(dotIndex + 1) : "");
        // Type "attachment" and the task id as reference let getFileUploadListByType find this row
        // the next time the screen opens.
        fileUpload1.setType("attachment");
        fileUpload1.setReferenceId(strTaskId);
        //insert into database
        final DelegateFileUploadAPI uploadAPIIntance = DelegateFileUploadAPI.getInstance();
        uploadAPIIntance.insertFileIntoDB(fileUpload1);
    }

    /**
     * Copies one file, by name, from the master directory into the task directory. An existing
     * file with that name at the destination is overwritten, and a failure leaves no file at the
     * destination.
     */
    private void copyFileFromMasterDirectory(final String pathSrc, final String pathDes, final String fileName) {
        // Both paths are built by joining directory and file name with "/".
        final File outputFile = new File(pathDes + "/" + fileName);
        final File srcFile = new File(pathSrc + "/" + fileName);

        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        try {

            fileInputStream = new FileInputStream(srcFile);
            fileOutputStream = new FileOutputStream(outputFile);

            final FileChannel inputChannel = fileInputStream.getChannel();
            final FileChannel outputChannel = fileOutputStream.getChannel();

            // The whole source, from position 0 to its current size, is sent to the output channel
            // in one call.
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);

        } catch (final Exception e) {
            // on failure the destination file is removed so no partial copy remains
            outputFile.delete();
            // Catching Exception also covers a missing source file, which makes the
            // FileInputStream constructor throw before any output is opened.
            Log.printLog(Log.LOG_TYPE_ERROR, FileAttachmentActivity.this, "Failed to copy " + srcFile);
        } finally {
            // Each stream is closed in its own try so a failure closing one still lets the other
            // close; closing a stream also closes its channel.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
