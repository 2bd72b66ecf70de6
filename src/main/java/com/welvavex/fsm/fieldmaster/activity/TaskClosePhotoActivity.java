/*
 * Lets the user attach one photo and a description to slot index of a task. The image is stored as
 * <taskId>_photo_<index>.jpg in the app's private Technician directory, and the description goes
 * in the taskCloseNotes preferences under <taskId>_<index>. On first creation the activity
 * compacts the slot numbering. In edit mode it previews the current photo, then moves it to a
 * <taskId>_photo1_<index>.jpg backup. A camera or gallery image is copied into the slot file,
 * square-cropped by CropImage and previewed, and saving validates and stores the description;
 * cancel, back and Up restore the backup in edit mode or delete the new photo.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.to.CustomField;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

public class TaskClosePhotoActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell
     * gallery, camera and crop results apart.
     */
    public static final int REQUEST_CODE_GALLERY = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
    /**
     * Only MEDIA_TYPE_IMAGE makes the file builders return a file; any other type leaves their
     * result null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int PHOTO_TYPE_IMAGE = 2;
    /**
     * Passed to getDir, which places the directory under the app's data folder with an app_
     * prefix, so it is a different folder from the Technician folder under getFilesDir that
     * receives camera output.
     */
    private static final String IMAGE_DIRECTORY_NAME = "Technician";
    private static final String PHOTO_DIRECTORY_NAME = "/sdcard/Technician";
    /**
     * Reassigned by each picture, crop and preview step, so it holds whichever slot URI was built
     * last.
     */
    private Uri fileUri; // file url to store image
    private ImageView photoImage;
    private EditText taskCloseNotes;


    private Button takePhoto = null;
    private Button chooseGallary = null;
    private Button capture = null;
    private Button cancel = null;
    Task task = null;
    /**
     * Photo slot this screen works on; the loops over saved photos check slots 0 to 4.
     * Bundle.getInt gives 0 when the extra is missing.
     */
    int index = 0;
    /**
     * The value "edit", in any case, turns on edit mode, which backs up the existing photo and
     * restores it on cancel.
     */
    String action = null;
    String notes = null;
    ContextWrapper contextWrapper = null;
    /**
     * App-private directory holding both the slot files and the _photo1_ backups.
     */
    File mediaStorageDir = null;
    /**
     * Set before each crop so previewCapturedImage knows whether the image must first be moved out
     * of the camera folder.
     */
    boolean fromPhoto = false;
    Toolbar toolBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskclose_photo);
        toolBar = findViewById(R.id.trimbletoolbar);

        setSupportActionBar(toolBar);
        final ActionBar ab = getSupportActionBar();

        ab.setHomeAsUpIndicator(R.drawable.back);
        ab.setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.attach_photos);

        takePhoto = (Button) findViewById(R.id.task_close_takepicture);
        chooseGallary = (Button) findViewById(R.id.task_close_choosepicture);
        capture = (Button) findViewById(R.id.task_close_photocapture);
        cancel = (Button) findViewById(R.id.task_close_photocancel);
        photoImage = (ImageView) findViewById(R.id.task_close_photo);
        taskCloseNotes = (EditText) findViewById(R.id.task_close_photonotes);
        taskCloseNotes.setBackgroundResource(android.R.drawable.editbox_background);
        taskCloseNotes.setClickable(true);
        contextWrapper = new ContextWrapper(getApplicationContext());
        mediaStorageDir = contextWrapper.getDir(IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            task = bundle.getParcelable("taskObject");
            index = bundle.getInt("index");
            notes = bundle.getString("notes");
            action = bundle.getString("action");
            System.out.println("the index inside the TaskClosePhotoActivity is =>>>> " + index);

            // Skipped after recreation so renumbering and cleanup run once per visit. Order
            // matters: renamePhotos writes notes under their new keys but leaves old keys, and
            // rearrageTaskCloseNotesPreferences then drops every key whose slot has no file.
            if (savedInstanceState == null) {
                renamePhotos();
                rearrageTaskCloseNotesPreferences();
            }
        }

        // The preview is drawn before renameForEdit, because renameForEdit moves the slot file to
        // the backup name and the preview reads the slot file.
        if (action != null && action.equalsIgnoreCase("edit")) {
            previewCapturedImage();
            if (notes != null) {
                taskCloseNotes.setText(notes);
            }
            // Guarded like the renumbering so a recreated screen does not copy a newly chosen
            // photo over the backup of the original.
            if (savedInstanceState == null) {
                renameForEdit();
            }
        }

        // Cancel and back undo the same way: edit mode restores the backup, any other case deletes
        // the slot file.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (action != null && action.equalsIgnoreCase("edit")) {
                    revertForEdit();
                } else {
                    removeProfiledImage();
                }
                finish();
            }
        });

        takePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //Open camera to take photo.
                takePicture();
            }
        });

        chooseGallary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //Open gallery.
                openGallery();
            }
        });

        capture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //SAVE IMAGE.
                captureImageValidation();
            }
        });

    }


    // Closes gaps in the photo numbering and moves each photo's notes along with it.
    private void renamePhotos() {
        ObscuredSharedPreferences notePreference = null;
        SharedPreferences.Editor prefs = null;
        // Count of missing slots seen so far; each existing file moves down by this amount.
        int shift = 0;
        SharedPreferences sPreferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("taskCloseNotes", Context.MODE_PRIVATE));
        notePreference = (ObscuredSharedPreferences) sPreferences;
        prefs = notePreference.edit();
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        File mediaStorageDir = contextWrapper.getDir(IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);

        // With files in slots 0, 2 and 3: slot 1 is missing so shift becomes 1, file 2 becomes
        // file 1 and slot 2's notes go under key 1, then file 3 becomes file 2. Slots below the
        // first gap are renamed onto themselves.
        for (int i = 0; i <= 4; i++) {
            String newFileName = task.getTaskId() + "_photo_" + i + ".jpg";
            String notesvalue = notePreference.getString(task.getTaskId() + "_" + String.valueOf(i), null);
            File newpath = new File(mediaStorageDir, newFileName);
            if (!newpath.exists()) {
                shift = shift + 1;
                continue;
            }
            File oldPath = new File(mediaStorageDir, newFileName);
            newpath = new File(mediaStorageDir, task.getTaskId() + "_photo_" + (i - shift) + ".jpg");
            // Keys of slots that end up empty are left here and removed by the following
            // rearrageTaskCloseNotesPreferences call.
            prefs.putString(task.getTaskId() + "_" + String.valueOf((i - shift)), notesvalue);
            oldPath.renameTo(newpath);
            System.out.println("source and destination file ==>>>>>> " + oldPath + " " + newpath);

        }

        // Notes are committed once after the loop, while each renameTo has already taken effect.
        prefs.commit();


    }

    // Removes the notes of every photo slot that has no file.
    private void rearrageTaskCloseNotesPreferences() {
        ObscuredSharedPreferences notePreference = null;
        SharedPreferences.Editor prefs = null;
        SharedPreferences sPreferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("taskCloseNotes", Context.MODE_PRIVATE));
        notePreference = (ObscuredSharedPreferences) sPreferences;
        prefs = notePreference.edit();
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        File mediaStorageDir = contextWrapper.getDir(IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);
        // Only slots 0 to 4 are checked, so notes under higher keys are left untouched.
        for (int i = 0; i <= 4; i++) {
            String newFileName = task.getTaskId() + "_photo_" + i + ".jpg";
            String notepreferencestring = task.getTaskId() + "_" + String.valueOf(i);
            File newpath = new File(mediaStorageDir, newFileName);
            if (!newpath.exists()) {
                System.out.println("rearrageTaskCloseNotesPreferences ========>>>>>>>>> " + (notepreferencestring));
                prefs.remove(notepreferencestring);
            }
        }
        prefs.commit();


    }


    /**
     * Checks the description and photo for the current slot and shows the first failing rule as an
     * alert; on success it stores the description and closes the screen.
     */
    private void captureImageValidation() {
        boolean fileExists = false;
        String errorMessage = null;
        String newFileName = task.getTaskId() + "_photo_" + index + ".jpg";
        File newpath = new File(mediaStorageDir, newFileName);
        // During an edit the original may sit only in the _photo1_ backup, and that counts as
        // having a photo.
        fileExists = newpath.exists() || (action != null && action.equalsIgnoreCase("edit")
                && new File(mediaStorageDir, task.getTaskId() + "_photo1_" + index + ".jpg").exists());
        String copiedString = taskCloseNotes.getText().toString().trim();
        // Strip blank lines from the notes
        copiedString = copiedString.replaceAll("(?m)^\\s*$[\n\r]{1,}", "");



        // Rules run in this order, so no photo and no text gives one combined message, while a
        // missing photo with text is reported only after the text passes the signature check.
        if (!fileExists && copiedString.length() <= 0) {
            errorMessage = getResources().getString(R.string.picture_description_not_selected);
        } else if (copiedString.trim().length() <= 0) {
            errorMessage = getResources().getString(R.string.description_not_selected);
        } else if (copiedString.equalsIgnoreCase(getResources().getString(R.string.signature))) {
            errorMessage = getResources().getString(R.string.signature_word_not_selected);
        } else if (!fileExists) {
            errorMessage = getResources().getString(R.string.photo_not_selected);
        }  else if (validateNotesIfAlreadyExists(copiedString)) {
            errorMessage = getResources().getString(R.string.need_diffrent_description);
        }


        if (errorMessage != null) {
            ExceptionUtil.showErrorAlert(this, errorMessage);
        } else {
            ObscuredSharedPreferences notePreference = null;
            SharedPreferences.Editor prefs = null;
            SharedPreferences sPreferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    ApplicationContextProvider.getContext().getSharedPreferences("taskCloseNotes", Context.MODE_PRIVATE));
            notePreference = (ObscuredSharedPreferences) sPreferences;
            prefs = notePreference.edit();
            // Stored under <taskId>_<index>, the same key that renamePhotos and the duplicate
            // check use.
            prefs.putString(task.getTaskId() + "_" + String.valueOf(index), copiedString);
            prefs.commit();
            // No slot file here means an edit was saved without a new photo, so the original is
            // copied back from the backup.
            if (!newpath.exists()) {
                revertForEdit();
            }
            finish();
        }

    }


    /**
     * Returns true when any slot 0 to 4 holds the same text, ignoring case. In edit mode the
     * edited slot is skipped and the loop continues, so saving unchanged notes for index 2 is not
     * a duplicate unless another slot has the same text.
     */
    private boolean validateNotesIfAlreadyExists(String copiedString) {
        boolean value = false;
        ObscuredSharedPreferences notePreference = null;

        SharedPreferences sPreferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext().getSharedPreferences("taskCloseNotes", Context.MODE_PRIVATE));
        notePreference = (ObscuredSharedPreferences) sPreferences;

        for (int i = 0; i <= 4; i++) {

            String notepreferencestring = notePreference.getString(task.getTaskId() + "_" + String.valueOf(i), null);
            if (notepreferencestring != null && notepreferencestring.equalsIgnoreCase(copiedString)) {
                // When editing, the photo's own notes do not count as a duplicate
                if (action == null || !action.equalsIgnoreCase("edit") || i != index) {
                    value = true;
                    break;
                } else {
                    value = false;
                }
            }
        }

        return value;
    }


    /**
     * Returns true when the description matches, ignoring case, the label text before its first
     * dot of a custom field whose label contains .jpg and whose value contains the getFile servlet
     * path; for a label "Meter.jpg" the compared text is "Meter".
     */
    private boolean validateNotesIfAlreadyExistsInHistorical(String copiedString) {
        boolean value = false;

        System.out.println("validateNotesIfAlreadyExistsInHistorical ====>>>>>>1 ");
        if(task.getCustomField()!=null && task.getCustomField().length > 0) {
            List<CustomField> customFieldList = Arrays.asList(task.getCustomField());
            if(customFieldList!=null && customFieldList.size()>0) {
                for(CustomField customField : customFieldList) {
                    if(customField!=null && customField.getValue()!=null && customField.getValue().trim().length()>0
                            && customField.getLabel()!=null && customField.getLabel().contains(".jpg")
                            && customField.getValue().contains("apps/servlet/getFile/apimgr/image/dummy.do?")) {
                        System.out.println("validateNotesIfAlreadyExistsInHistorical ====>>>>>>2 ");
                        if(copiedString.equalsIgnoreCase(customField.getLabel().split("\\.")[0])) {
                            System.out.println("validateNotesIfAlreadyExistsInHistorical ====>>>>>>3 ");
                            value = true;
                            break;
                        }
                    }
                }
            }
        }
        return value;
    }



    /**
     * Asks a camera app to write to a FileProvider URI for the slot file under
     * getFilesDir/Technician; the result returns as REQUEST_CODE_TAKE_PICTURE. Any exception while
     * building the URI or starting the camera is printed and no camera opens.
     */
    private void takePicture() {
        try {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = getOutputPhotoFileUri(MEDIA_TYPE_IMAGE);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.putExtra("return-data", false);
            startActivityForResult(intent,
                    REQUEST_CODE_TAKE_PICTURE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The picked image's content URI comes back as the result Intent's data in the gallery case.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }


    /**
     * method to get the output file through this uri which is
     * generated locally on the device
     *
     * @param type
     * @return Uri
     */

    public Uri getOutputMediaFileUri(int type) {
        // Plain file URI of the private slot file, used only within this app for cropping and
        // preview.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * method to return the output its name pattern and the destination directory
     * on the local device storage
     *
     * @param type
     * @return File
     */
    private File getOutputMediaFile(int type) {

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create "
                    + IMAGE_DIRECTORY_NAME + " directory");
            return null;
        }

        // Any type other than MEDIA_TYPE_IMAGE returns null.
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir, task.getTaskId() + "_photo_"
                    + index + ".jpg");
        }

        return mediaFile;
    }


    /**
     * Hands the private slot file's path to CropImage with scaling on and a 2:2 aspect, which
     * gives a square crop.
     */
    private void startCropImage() {
        Intent intent = new Intent(TaskClosePhotoActivity.this, CropImage.class);
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        intent.putExtra(CropImage.IMAGE_PATH, fileUri.getPath());
        intent.putExtra(CropImage.SCALE, true);
        intent.putExtra(CropImage.ASPECT_X, 2);
        intent.putExtra(CropImage.ASPECT_Y, 2);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Same crop, but on the camera file under getFilesDir/Technician, which previewCapturedImage
     * later moves into the private directory.
     */
    private void startCropPhotoImage() {
        Intent intent = new Intent(TaskClosePhotoActivity.this, CropImage.class);
        fileUri = Uri.fromFile(getOutputPhotoFile(MEDIA_TYPE_IMAGE));
        intent.putExtra(CropImage.IMAGE_PATH, fileUri.getPath());
        intent.putExtra(CropImage.SCALE, true);
        intent.putExtra(CropImage.ASPECT_X, 2);
        intent.putExtra(CropImage.ASPECT_Y, 2);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any cancelled or failed step, including a cancelled crop, undoes the attempt: edit mode
        // restores the backup, other modes delete the slot file, which may have just been copied
        // from the gallery.
        if (resultCode != RESULT_OK) {
            if (action != null && action.equalsIgnoreCase("edit")) {
                revertForEdit();
            } else {
                removeProfiledImage();
            }
            return;
        }

        switch (requestCode) {

            case REQUEST_CODE_GALLERY:
                FileOutputStream fos = null;
                InputStream is = null;

                try {
                    is = getContentResolver().openInputStream(data.getData());
                    fos = new FileOutputStream(getOutputMediaFile(MEDIA_TYPE_IMAGE));
                    copyStream(is, fos);
                    fos.close();
                    is.close();
                    fromPhoto = false;
                    // False tells previewCapturedImage that the image is already in the private
                    // slot file.
                    startCropImage();
                } catch (Exception e) {
                    Log.printLog(Log.LOG_TYPE_ERROR, this, "Error while creating temp file," + e.getMessage());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case REQUEST_CODE_TAKE_PICTURE:
                try {
                    // The camera wrote to the files-directory copy, so the preview must move it
                    // before decoding.
                    fromPhoto = true;
                    startCropPhotoImage();
                } catch (Exception e) {
                    Log.printLog(Log.LOG_TYPE_ERROR, this, "Error while creating temp file," + e.getMessage());
                }

                break;
            case REQUEST_CODE_CROP_IMAGE:
                String path = data.getStringExtra(CropImage.IMAGE_PATH);
                // Without a returned path the preview is skipped and the earlier picture stays on
                // screen.
                if (path == null) {
                    return;
                }
                previewCapturedImage();

                break;

        }
    }

    private void previewCapturedImage() {

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileInputStream fin = null;
        FileOutputStream fos = null;
        try {
            System.out.println("previewCapturedImage ===========>>>>>>>>>>> ");
            if (fromPhoto) {
                // Move the camera photo from the files directory into the private image directory
                File dirnew = new File(ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator + "Technician");
                File newpath = new File(dirnew.getPath(), task.getTaskId() + "_photo_"
                        + index + ".jpg");
                File newpath2 = new File(mediaStorageDir, task.getTaskId() + "_photo_"
                        + index + ".jpg");
                fin = new FileInputStream(newpath);
                fos = new FileOutputStream(newpath2);
                inChannel = fin.getChannel();
                outChannel = fos.getChannel();
                System.out.println("inChannel and outChannel ===========>>>>>>>>>>> " + inChannel + " " + outChannel);
                try {
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                } finally {
                    if (inChannel != null) {
                        fin.close();
                    }
                    if (outChannel != null) {
                        fos.close();
                    }
                }
                // The camera copy is deleted only after the transfer and both closes have run.
                newpath.delete();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = 5;
            // Decodes at half width and half height, so 4000x3000 becomes 2000x1500 before being
            // stretched into the thumbnail.
            options.inSampleSize = 2;

            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            if (fileUri != null) {
                Bitmap newBitmap = Bitmap.createBitmap(125, 125, Bitmap.Config.ARGB_8888);
                Canvas newCanvas = new Canvas(newBitmap);


                Bitmap bitmap1 = BitmapFactory.decodeFile(fileUri.getPath(), options);
                // The whole source is drawn into the 125x125 square without keeping its aspect
                // ratio. If decoding fails, bitmap1 is null, this call throws, the catch prints it
                // and the view keeps its old image.
                newCanvas.drawBitmap(bitmap1, new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight()), new Rect(0, 0, 125, 125), null);
                photoImage.setImageBitmap(newBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Deletes the slot file for a photo abandoned outside edit mode; a missing file is ignored.
     */
    private void removeProfiledImage() {
        try {
            File newpath = new File(mediaStorageDir, task.getTaskId() + "_photo_"
                    + index + ".jpg");

            if (newpath.exists()) {
                newpath.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
     * caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    // Moves the current photo to a backup file so the edit can be reverted.
    private void renameForEdit() {
        FileInputStream fin = null;
        FileOutputStream fos = null;
        try {

            // The photo is copied and then deleted instead of renamed. If the slot file is
            // missing, opening it throws before the backup is created, and the empty catch leaves
            // everything unchanged.
            File newpath2 = new File(mediaStorageDir, task.getTaskId() + "_photo_"
                    + index + ".jpg");
            File newpath = new File(mediaStorageDir, task.getTaskId() + "_photo1_"
                    + index + ".jpg");
            fin = new FileInputStream(newpath2);
            fos = new FileOutputStream(newpath);
            FileChannel inChannel = fin.getChannel();
            FileChannel outChannel = fos.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            // From here the slot file is absent until a new image is chosen, which is why
            // captureImageValidation also accepts the backup.
            newpath2.delete();
        } catch (Exception e) {

        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

    }

    // Restores the photo from the backup file made by renameForEdit.
    private void revertForEdit() {
        FileInputStream fin = null;
        FileOutputStream fos = null;
        try {

            File newpath = new File(mediaStorageDir, task.getTaskId() + "_photo_"
                    + index + ".jpg");
            File newpath2 = new File(mediaStorageDir, task.getTaskId() + "_photo1_"
                    + index + ".jpg");
            // The backup is opened first, so when none exists the exception comes before the slot
            // file is truncated, and the current photo stays.
            fin = new FileInputStream(newpath2);
            fos = new FileOutputStream(newpath);
            FileChannel inChannel = fin.getChannel();
            FileChannel outChannel = fos.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            // With the backup deleted, a later revert finds nothing to restore and does nothing.
            newpath2.delete();
        } catch (Exception e) {

        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Same undo as the cancel button, then the default back handling finishes the screen.
        if (action != null && action.equalsIgnoreCase("edit")) {
            revertForEdit();
        } else {
            removeProfiledImage();
        }
        super.onBackPressed();
    }

    /**
     * The authority must match a FileProvider declared by the app, and the file must lie under a
     * path that provider shares, or getUriForFile throws IllegalArgumentException.
     */
    public Uri getOutputPhotoFileUri(int type) {
        return FileProvider.getUriForFile(this, "com.welvavex.fsm.fieldmaster.provider", getOutputPhotoFile(type));
    }

    private File getOutputPhotoFile(int type) {

        // App files location
        File mediaStorageDir = new File(ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator + "Technician");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create "
                    + PHOTO_DIRECTORY_NAME + " directory");
            Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create "
                    + PHOTO_DIRECTORY_NAME + " directory");
            return null;
        }
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + task.getTaskId() + "_photo_"
                    + index + ".jpg");

        }
        return mediaFile;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up discards the photo only when no action was given. In edit mode the photo is
                // restored from its backup.
                if (action != null && action.equalsIgnoreCase("edit")) {
                    revertForEdit();
                } else if(action == null) {
                    removeProfiledImage();
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
