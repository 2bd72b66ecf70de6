/*
 * Builds a multi-choice dialog that lets the user pick which master form files are attached to one
 * reference id, then applies those picks. The master list comes from DelegateFileUploadAPI by the
 * stored employee's client id. It is deduplicated and shown sorted by label, and a row starts
 * checked when a record for that reference id already has the same file name. On Ok, newly checked
 * files are copied from the app's taskmasterfiles folder into attachment/<referenceId> and
 * recorded through insertIntoDB, unchecked ones are removed through deleteIntoDB, and the host
 * activity is finished and restarted with its own intent. With no master files the dialog shows
 * only a message.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class FileAttachmentDialogFragment extends DialogFragment {
    private static final String EXTERNAL_ATTACHMENT_DIRECTORY_NAME = "/sdcard/Technician/attachment";
    private static final String EXTERNAL_ATTACHMENT_MASTER_DIRECTORY_NAME = "/sdcard/Technician/taskmasterfiles";

    /**
     * Creates the dialog with the reference id stored in its arguments, which onCreateDialog reads
     * back; a fragment built any other way has null arguments there. Each call also replaces
     * lastCreated with the new instance.
     */
    public static FileAttachmentDialogFragment newInstance(long referenceId) {
        FileAttachmentDialogFragment fileAttachmentDialogFragment =
                new FileAttachmentDialogFragment();
        lastCreated = fileAttachmentDialogFragment;

        Bundle args = new Bundle();
        args.putLong("fileReferenceId", referenceId);
        fileAttachmentDialogFragment.setArguments(args);

        return fileAttachmentDialogFragment;
    }

    /**
     * Holds the instance made by the latest newInstance call.
     */
    static FileAttachmentDialogFragment lastCreated;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SharedPreferences prefs =
                new ObscuredSharedPreferences(
                        ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences
                        ((ApplicationContextProvider.getContext())));
        // The signed-in employee is stored as JSON under "Employee" in the obscured preferences;
        // only its client id is used, to choose the master list.
        Employee employee = new Gson().fromJson(prefs.getString("Employee", ""), Employee.class);
        final DelegateFileUploadAPI delegateFileUploadAPI =DelegateFileUploadAPI.getInstance();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Master files are fetched by client id and the fixed type "FORM", not by the dialog's
        // reference id; the reference id only decides which of them count as already attached.
        final List<FileUpload> filesList = delegateFileUploadAPI.getMasterFileUploadListByReferenceId(employee.getClientId(), "FORM");

        // This removes all duplicates...
        LinkedHashSet<FileUpload> uniqueItemList = new LinkedHashSet<FileUpload>();
        // LinkedHashSet drops entries equal under FileUpload's equals and hashCode while keeping
        // first-seen order; the list is then refilled in place so later code sees only the unique
        // entries.
        uniqueItemList.addAll(filesList);
        filesList.clear();
        filesList.addAll(uniqueItemList);

        //adding the list of files into a map as key and value
        final Map<String, String> mapOfLabelVsFileName = new HashMap<String, String>();
        List<String> tempList = new ArrayList<String>();
        for (int i = 0; i < filesList.size(); i++) {
            // Labels key the map, so two uploads with the same label keep the file name of the
            // later one, while that label is added to tempList twice.
            mapOfLabelVsFileName.put(filesList.get(i).getLabel(), filesList.get(i).getFileName());
            tempList.add(filesList.get(i).getLabel());
        }
        // Labels are sorted before display, so every per-row array below is indexed by the sorted
        // position that the dialog passes back as which.
        Collections.sort(tempList);
        //storing the list of file names to display in the alert dialog
        final String[] fileNamesList = tempList.toArray(new String[tempList.size()]);
        // chkItemArr and chkUnItemArr record only what the user changes in this dialog; a row left
        // untouched is in neither, so its stored state is neither added nor deleted on Ok.
        final boolean[] chkItemArr = new boolean[fileNamesList.length];
        final boolean[] chkUnItemArr = new boolean[fileNamesList.length];
        // Initial check state for each row, filled from the stored records and handed to
        // setMultiChoiceItems.
        final boolean[] selectedItems = new boolean[fileNamesList.length];

        final List<String> fileNamesToAdd = new ArrayList<>();
        final List<String> fileNamesToDelete = new ArrayList<>();
        final long referenceId = getArguments().getLong("fileReferenceId");

        if (fileNamesList.length > 0) {
            //getting the list of files from DB
            final List<FileUpload> fileUploadListFromDB = delegateFileUploadAPI.getFileUploadListByReferenceId(referenceId);
            // A row starts checked when any stored record for this reference id has, ignoring
            // case, the file name its label maps to: a stored "Form.PDF" checks the row whose
            // label maps to "form.pdf".
            for (int k = 0; k < fileUploadListFromDB.size(); k++) {
                for (int m = 0; m < fileNamesList.length; m++) {
                    if (fileUploadListFromDB.get(k).getFileName().equalsIgnoreCase(mapOfLabelVsFileName.get(fileNamesList[m]))) {
                        selectedItems[m] = true;
                    }
                }
            }
            // Set the dialog title
            builder.setTitle(getString(R.string.selectFile))
                    .setCancelable(true)
                    // Specify the list array, the items to be selected by default (null for none),
                    // and the listener through which to receive callbacks when items are selected
                    .setMultiChoiceItems(fileNamesList, selectedItems,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which,
                                                    boolean isChecked) {
                                    // Each tap sets exactly one of the two flags for that row, so
                                    // the last tap wins: checking and then unchecking a row leaves
                                    // only chkUnItemArr set, and its file is queued for deletion.
                                    if (isChecked) {
                                        // If the user checked the item, add it to the selected items
                                        chkItemArr[which] = isChecked;
                                        chkUnItemArr[which] = false;
                                    } else {
                                        // If the user un checked the item, then we can mark it for deletion
                                        chkItemArr[which] = false;
                                        chkUnItemArr[which] = true;
                                    }
                                }
                            });

            // Set the action buttons
            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Example: with sorted labels A, B, C and B already stored, B starts checked;
                    // if the user checks A and unchecks B, fileNamesToAdd gets A's file name,
                    // fileNamesToDelete gets B's, and C is not touched.
                    for (int p = 0; p < fileNamesList.length; p++) {
                        if (chkItemArr[p] == true)
                            fileNamesToAdd.add(mapOfLabelVsFileName.get(fileNamesList[p]));
                    }
                    for (int q = 0; q < fileNamesList.length; q++) {
                        if (chkUnItemArr[q] == true)
                            fileNamesToDelete.add(mapOfLabelVsFileName.get(fileNamesList[q]));
                    }
                    String folderName = null;
                    for (String fileName : fileNamesToAdd) {
                        // Files for which getFileUploadListByFileName already returns records for
                        // this reference id, file name and "FORM" are skipped; only the rest are
                        // copied and inserted.
                        List<FileUpload> fileUploadListFromDb = DelegateFileUploadAPI.getInstance().getFileUploadListByFileName(referenceId, fileName, "FORM");
                        if (fileUploadListFromDb != null && fileUploadListFromDb.size() > 0) {

                        } else {
                            // Attachments go in the app's internal files directory under
                            // Technician/attachment/<referenceId>, which is created on first use.
                            String returnedPath = ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator
                                    + "Technician" + File.separator + "attachment/" + referenceId;
                            File fileGroupFoldetExist = new File(returnedPath);
                            if (!fileGroupFoldetExist.exists()) {
                                if (!fileGroupFoldetExist.mkdirs()) {
                                    Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create " + fileGroupFoldetExist + " directory");
                                    // Once mkdirs fails, folderName stays set for the rest of the
                                    // loop, so this file and every later one in the same Ok press
                                    // only show the toast and are not copied.
                                    folderName = "Oops! Failed create " + fileGroupFoldetExist + " directory";
                                }
                            }
                            if (folderName != null) {
                                Toast toast = Toast.makeText(getActivity(), folderName, Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                // The source folder is Technician/taskmasterfiles under the same
                                // files directory, and the copy keeps the same file name.
                                copyFileFromMasterDirectory(ApplicationContextProvider.getContext().getFilesDir().getPath()
                                        + File.separator + "Technician" + File.separator + "taskmasterfiles", returnedPath, fileName);
                                // The record is inserted only when the copied file is present.
                                if (new File(returnedPath, fileName).exists()) {
                                    insertIntoDB(returnedPath, fileName, referenceId);
                                }
                            }
                        }
                    }

                    //deleting the unselected items
                    for (String labelName : fileNamesList) {
                        if (fileNamesToDelete.contains(mapOfLabelVsFileName.get(labelName))) {
                            deleteIntoDB(mapOfLabelVsFileName.get(labelName), referenceId);
                        }
                    }

                    // The host activity is finished and restarted with its own intent, with
                    // transitions and animation turned off, so it is rebuilt with the updated
                    // attachments without a visible switch.
                    dialog.dismiss();
                    getActivity().overridePendingTransition(0, 0);
                    getActivity().getIntent().
                            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getActivity().finish();

                    getActivity().overridePendingTransition(0, 0);
                    startActivity(getActivity().getIntent());
                }
            });

        } else {
            // With no master files the dialog shows only a notice; its Ok button does nothing
            // beyond the dismissal that AlertDialog performs itself.
            builder.setMessage(getString(R.string.noattachments)).setTitle(getString(R.string.alert));
            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }
        return builder.create();
    }

    /**
     * Label and file name are both set to the file name. The extension is the text after the
     * last dot: "a.b.pdf" gives "pdf". A name without a dot gets an empty extension.
     */
    private void insertIntoDB(String externalDirectoryName, String fileName, long activityGroupId ) {
        FileUpload fileUpload = new FileUpload();
        fileUpload.setLabel(fileName);
        fileUpload.setFileName(fileName);
        fileUpload.setFileLocation(externalDirectoryName);
        // New records start with sync status and retry count at zero and type "attachment",
        // whatever type the master entry had.
        fileUpload.setSyncStatus(0);
        fileUpload.setRetryCount(0);
        fileUpload.setExtension(fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
        fileUpload.setType("attachment");
        fileUpload.setReferenceId(activityGroupId);
        DelegateFileUploadAPI.getInstance().insertFileIntoDB(fileUpload);
    }

    private void deleteIntoDB(String fileName, long activityGroupId) {
       // Removes the stored record matched by file name and reference id through
       // DelegateFileUploadAPI.
       DelegateFileUploadAPI.getInstance().deleteFileIntoDB(fileName, activityGroupId);
    }
    /**
     * Copies directory + "/" + fileName between the two folders, truncating any existing
     * destination file. A failed copy removes the destination file; closing each stream also closes
     * its channel.
     */
    private void copyFileFromMasterDirectory(String masterDirectoryPath,String directoryPath, String fileName){
        // Paths are joined with "/" here, while the caller builds them with File.separator; on
        // Android both give "/".
        String destFilePath = directoryPath+"/"+fileName;
        File destFile = new File(destFilePath);

        String srcFilePath = masterDirectoryPath + "/"+fileName;
        File srcFile = new File(srcFilePath);
        FileChannel source = null;
        FileChannel destination = null;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            source = in.getChannel();
            destination = out.getChannel();
            // transferTo starts at position 0 and asks for the full source size, writing into the
            // destination that was just truncated.
            source.transferTo(0, source.size(), destination);

        }

        catch (Exception e) {
            // Removing the destination on any failure is what makes the caller's exists() check
            // skip the insert; when the source cannot be opened, the destination was never opened
            // here, so delete only removes a file that was already there.
            e.printStackTrace();
            destFile.delete();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
