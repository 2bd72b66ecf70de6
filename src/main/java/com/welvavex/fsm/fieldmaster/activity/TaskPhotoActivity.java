/*
 * Lets a technician attach one photo and a description to a task's upload record. The photo comes
 * from the camera or the gallery, is cropped, shown as a 125x125 thumbnail, and stored in the
 * app's private "Technician" directory under the record's file name. onCreate reads the FileUpload
 * and Task from the intent extras; a record that already has a label is treated as an edit, so its
 * image is previewed and then moved to a "bkp_" backup. Camera, gallery and crop results all
 * return through onActivityResult, keyed by the three request codes, and end in
 * previewCapturedImage. Saving checks the description and the file, then inserts or updates the
 * record; cancel, back and up restore the backup when editing or delete the new file otherwise.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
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

public class TaskPhotoActivity extends AppCompatActivity {
	
	private Button takePhoto = null;
	
	private Button chooseGallery = null;
	
	private Button captureButton = null;
	
	private Button cancel = null;
	
	private ImageView photoImage;
	
	private EditText taskCloseNotes;
	
	/**
	 * The record being created or edited. Its file name names the image in both photo directories,
	 * and its reference id scopes the duplicate-label check.
	 */
	FileUpload fileUpload = null;
	
	/**
	 * Supplies the custom fields that validateNotesIfAlreadyExistsInHistorical searches for image
	 * labels already on the task.
	 */
	Task task = null;
	
	public static final int	PHOTO_TYPE_IMAGE = 2;
	
	ContextWrapper contextWrapper = null;
	
	/**
	 * Reassigned by takePicture, both crop starters and previewCapturedImage, so it holds only the
	 * location used by the latest step.
	 */
	private Uri fileUri;
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	
	private static final String EXTERNAL_PHOTO_DIRECTORY_NAME = "/sdcard/Technician";
	
	private static final String INTERNAL_STORAGE_DIRECTORY_NAME = "Technician";
	
	/**
	 * Directory returned by getDir, which is separate from getFilesDir()/Technician where the
	 * camera writes; the finished image for the record lives here.
	 */
	File internalStorageDir = null;
	
	/**
	 * These request codes tell apart the gallery, camera and crop results that onActivityResult
	 * handles.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	
	/**
	 * Set true after a camera result, so previewCapturedImage first moves the photo out of the
	 * camera directory. Gallery picks set it false because they are already copied straight into
	 * internalStorageDir.
	 */
	boolean fromPhoto  = false;
	
	/**
	 * True when the incoming record already has a label. It chooses restore-from-backup over
	 * delete on every exit path, and update over insert on save.
	 */
	boolean editable = false;
	
	 Toolbar toolBar;

	@Override
    protected void onCreate(Bundle arg0) {
        
    	super.onCreate(arg0);
    	
        setContentView(R.layout.taskclose_photo);
        
        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        
        // Obtain the support action bar and change the home as up indicator.
        
        setSupportActionBar(toolBar);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.attach_photos);
        
        takePhoto = (Button) findViewById(R.id.task_close_takepicture);
        
        chooseGallery = (Button) findViewById(R.id.task_close_choosepicture);
        
        captureButton = (Button) findViewById(R.id.task_close_photocapture);
        
        cancel = (Button) findViewById(R.id.task_close_photocancel);
        
        photoImage = (ImageView) findViewById(R.id.task_close_photo);
        
        taskCloseNotes = (EditText) findViewById(R.id.task_close_photonotes);
        
        taskCloseNotes.setBackgroundResource(android.R.drawable.editbox_background);
        
        taskCloseNotes.setClickable(true);
        
        contextWrapper = new ContextWrapper(getApplicationContext());
        
        // getDir creates the directory when it is missing; the record's image is kept here under
        // its file name.
        internalStorageDir = contextWrapper.getDir(INTERNAL_STORAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);
        
        Bundle extras = getIntent().getExtras();
        
        editable = false;
        
        if(extras != null)
        {
        	fileUpload = extras.getParcelable("fileUploadObject"); 
        	
        	task = extras.getParcelable("taskObject"); 
        	
        	System.out.println("the index inside the TaskPhotoActivity is =>>>> "+fileUpload);
        	
        	if(fileUpload == null)
        	{
        		System.out.println("fileUpload object is null from the previous activity. File Name and reference id are mandatory");
        		
        		return;
        	}
        	/**
        	 * user wants to edit a previous object, so preview existing image
        	 */
        	if(fileUpload.getLabel() != null)
        	{
        		editable = true;
        	}
        	
        	System.out.println("fileupload object in taskphotoactivity - "+fileUpload);
        	
        	if(editable)
        	{
        		previewCapturedImage();
        		/**
        		 * Set label data to edittext
        		 */
        		taskCloseNotes.setText(fileUpload.getLabel());
        		/**
        		 * Make a copy of the existing image, if the user want to cancel the capture the original image can be shown
        		 */
        		if(arg0 == null)
        		{
        			// Runs only on first creation. When the activity is recreated with saved
        			// state, the original has already been moved to the backup, so the backup from
        			// the first run stays the only copy of it.
        			backupForEditing();
        		}
        	}
        	
        }
        else
        {
        	System.out.println("fileUpload object is null from the previous activity. File Name and reference id are mandatory");
        	
        	return;
        }
        
        
        cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Editing restores the original from its backup, while a new record deletes
				// whatever image was captured for it.
				if(editable)
				{
					revertForEditing();
				}
				else
				{
					removeCapturedImageFromInternalStorage();
				}
				
				finish();
			}
		});
        
        takePhoto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				takePicture();
			}
		});
        
        chooseGallery.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				openGallery();

			}
		});
        
        captureButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				captureImageValidation();
				
			}
		});
    }



	private void captureImageValidation() {
		
		String errorMessage = null;
		
		String fileName = fileUpload.getFileName();
		
		// exists() checks the disk on every call, so the restore just below changes the outcome of
		// the later checks.
		File file = new File(internalStorageDir, fileName);
		
		// An edit saved without a new photo keeps the original one, restored from its backup.
		if(editable && !file.exists())
		{
			revertForEditing();
		}
		
		// Trims the text and removes blank lines: "Pump\n\n  \nleak" becomes "Pump\nleak".
		String picNotes = taskCloseNotes.getText().toString().trim().replaceAll("(?m)^\\s*$[\n\r]{1,}", "");
		
		// Checks run in order and only the first failure is shown: photo and description both
		// missing, empty description, the signature word, missing photo, then a label already used
		// locally or in the task's history.
		if(!file.exists() && picNotes.length() <= 0)
		{
			errorMessage = getResources().getString(R.string.picture_description_not_selected);
		}
		else if(picNotes.trim().length() <= 0)
		{
			errorMessage = getResources().getString(R.string.description_not_selected);
		}
		else if(picNotes.equalsIgnoreCase(getResources().getString(R.string.signature)))
		{
			errorMessage = getResources().getString(R.string.signature_word_not_selected);
		}
		else if(!file.exists())
		{
			errorMessage = getResources().getString(R.string.photo_not_selected);
		}
		else if(validateNotesIfAlreadyExists(picNotes, fileUpload.getFileName()))
		{
			errorMessage = getResources().getString(R.string.need_diffrent_description);
		}
		else if(validateNotesIfAlreadyExistsInHistorical(picNotes))
		{
			errorMessage = getResources().getString(R.string.need_diffrent_description);
		}
		
		if(errorMessage != null)
		{
			ExceptionUtil.showErrorAlert(TaskPhotoActivity.this, errorMessage);
		}
		else
		{
			// On success the record points at the internal directory name, is marked unsynced (0)
			// with zero retries, and is saved as a jpg image.
			fileUpload.setLabel(picNotes);
			
			fileUpload.setFileLocation(INTERNAL_STORAGE_DIRECTORY_NAME);
			
			fileUpload.setSyncStatus(0);
			
			fileUpload.setExtension("jpg");
			
			fileUpload.setType("Image");
			
			fileUpload.setRetryCount(0);

			System.out.println("saving fileupload to database - "+fileUpload);
			
			// An edit updates the existing row; a new record is inserted.
			if(editable)
			{
				DelegateFileUploadAPI.getInstance().updateFileIntoDB(fileUpload);
			}
			else
			{
				DelegateFileUploadAPI.getInstance().insertFileIntoDB(fileUpload);
			}
			
			finish();
		}
		
		
	}
	
	/**
	 * Returns true when another upload under the same reference id already has this label,
	 * ignoring case. A match on the record's own file name is allowed, so re-saving an edit with
	 * an unchanged description passes.
	 */
	private boolean validateNotesIfAlreadyExists(String notes,String currentFileName)
	{
		String referenceId = fileUpload.getReferenceId();
		
		List<FileUpload> fileUploadList = DelegateFileUploadAPI.getInstance().getFileUploadListByReferenceId(referenceId);
		
		for(FileUpload fileUploadLocal : fileUploadList)
		{
			if (notes.equalsIgnoreCase(fileUploadLocal.getLabel())) 
			{
				if(!currentFileName.equalsIgnoreCase(fileUploadLocal.getFileName()))
				{
					return true;
				}
				
			}
		}
		
		return false; 
	}
	
	private boolean validateNotesIfAlreadyExistsInHistorical(String notes)
	{
		System.out.println("validateNotesIfAlreadyExistsInHistorical ====>>>>>>1 ");
		// Looks for the description among image labels already on the task. A custom field counts
		// only when its value is not blank and contains the server image path, and its label
		// contains ".jpg".
		if(task.getCustomField() != null && task.getCustomField().length > 0)
		{
			List<CustomField> customFieldList = Arrays.asList(task.getCustomField());
			
			if(customFieldList !=null && customFieldList.size()>0)
			{
				for(CustomField customField : customFieldList)
				{
					if(customField != null && customField.getValue() != null && customField.getValue().trim().length()>0 && customField.getLabel() != null && customField.getLabel().contains(".jpg")
							&& customField.getValue().contains("apps/servlet/getFile/apimgr/image/dummy.do?"))
					{
						System.out.println("validateNotesIfAlreadyExistsInHistorical ====>>>>>>2 ");
						// The label is cut at its first dot: "Meter.jpg" gives "Meter" and
						// "A.B.jpg" gives "A". The comparison below ignores case.
						String labelName = customField.getLabel().split("\\.")[0];
						
						if (notes.equalsIgnoreCase(labelName)) 
						{
							System.out.println("validateNotesIfAlreadyExistsInHistorical ====>>>>>>3 ");
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Take a picture using external camera
	 *  
	 */
	private void takePicture()
	{
		Intent cameraIntent = null;
		
		try
		{
			// The camera writes the full image to getFilesDir()/Technician through a FileProvider
			// content URI. Any failure is only printed, and no camera opens.
			cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			fileUri = getOutputPhotoFileUri(MEDIA_TYPE_IMAGE);
			
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		
			cameraIntent.putExtra("return-data", false);
			
			startActivityForResult(cameraIntent,REQUEST_CODE_TAKE_PICTURE);
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Open an external gallery
	 */
	private void openGallery()
	{
		// The picked image comes back as a URI in the result data; onActivityResult copies it into
		// internalStorageDir before cropping.
		Intent galleryIntent = new Intent(Intent.ACTION_PICK);
		
		galleryIntent.setType("image/*");
		
        startActivityForResult(galleryIntent, REQUEST_CODE_GALLERY);
	}
	
	
	/**
	 * Plain file URI; it is used only inside this app, for the crop path and for decoding.
	 */
	public Uri getOutputMediaFileUri(int type)
	{
		return Uri.fromFile(getOutputMediaFile(type));
	}
	
	/**
	 * Returns the record's file in internalStorageDir. It returns null when the directory cannot
	 * be created or when type is not MEDIA_TYPE_IMAGE.
	 */
	private File getOutputMediaFile(int type)
	{
	    // Create the storage directory if it does not exist
	    
	    if (!internalStorageDir.exists()) 
	    {
	        if (!internalStorageDir.mkdirs())
	        {
	        	Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create "
	                    + internalStorageDir + " directory");
	        	
	            return null;
	        }
	    }
	    
	    // Create a media file name
	    
	    File mediaFile = null;
	    
	    if (type == MEDIA_TYPE_IMAGE)
	    {
	    	mediaFile = new File(internalStorageDir, fileUpload.getFileName());
	    	
	    }
	   
	    return mediaFile;

	}
	
	/**
	 * Rotate and scale a captured image
	 */
	private void startCropImage()
	{
		// Crops the gallery copy in internalStorageDir in place. An aspectX and aspectY of 2 and 2
		// give a square crop box.
		Intent intent = new Intent(TaskPhotoActivity.this, CropImage.class);
		
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		
		intent.putExtra("image-path", fileUri.getPath());
		
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 2);
		
		intent.putExtra("aspectY", 2);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
	private void startCropPhotoImage()
	{
		// Same crop as startCropImage, but on the camera output in getFilesDir()/Technician;
		// previewCapturedImage later moves that file.
		Intent intent = new Intent(TaskPhotoActivity.this, CropImage.class);
		
		fileUri =  Uri.fromFile(getOutputPhotoFile(MEDIA_TYPE_IMAGE));
		
		intent.putExtra("image-path", fileUri.getPath());
		
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 2);
		
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any cancelled or failed step, including a cancelled crop, gets the same
		// restore-or-delete as the cancel button, and the screen stays open.
		if(resultCode != RESULT_OK)
		{
			if(editable)
			{
				revertForEditing();
			}
			else
			{
				removeCapturedImageFromInternalStorage();
			}
			return;
		}
		
		switch (requestCode) 
		{
			
		// Handle Gallery images
		
		case REQUEST_CODE_GALLERY:
			
			InputStream inputStream = null;
			
			FileOutputStream fileOutputStream = null;
			
			try 
			{
				// Open an InputStream for the picked gallery image

				inputStream = getContentResolver().openInputStream(data.getData());

				// Open FileOutputStream to write photo image into internal photo directory

				fileOutputStream = new FileOutputStream(getOutputMediaFile(MEDIA_TYPE_IMAGE));

				// Copy inputstream to tempfile outputstream

				copyStream(inputStream, fileOutputStream);

				// Closing before the crop starts means the copy is fully written by the time
				// CropImage reads the file.
				fileOutputStream.close();

				inputStream.close();

				fromPhoto = false;
				
				startCropImage();

			}
			catch (Exception exception)
			{
				Log.printLog(Log.LOG_TYPE_ERROR, this, "Error while creating temp file," + exception.getMessage());
			}
			finally
			{
				try
				{
					if (inputStream != null) 
					{
						inputStream.close();
						
					}
					if (fileOutputStream != null)
					{
						fileOutputStream.close();
						
					}
				} 
				catch (IOException exception)
				{
					exception.printStackTrace();
				}
			}
			break;
			
		case REQUEST_CODE_CROP_IMAGE:
			
			// The crop screen returns the path it wrote; without that path nothing is previewed.
			String path = data.getStringExtra("image-path");
			
			if (path == null) 
			{
				return;
			}
			
			previewCapturedImage();
			
			break;
			
		case REQUEST_CODE_TAKE_PICTURE:
			
			try {
				
				// The camera has already written to the FileProvider file, so the result data is
				// not read and the photo goes straight to cropping.
				fromPhoto = true;
				
				startCropPhotoImage();
				
			} catch (Exception ex) {
				Log.printLog(Log.LOG_TYPE_ERROR, this, "Error while creating temp file,"
						+ ex.getMessage());
			}
			break;
		}
	}
	
	/**
	 * Shows the stored image as a thumbnail. After a camera capture, it first copies the file from
	 * getFilesDir()/Technician into internalStorageDir and deletes the source.
	 */
	private void previewCapturedImage()
	{
		FileInputStream inputStream = null;
		
		FileOutputStream outputStream = null;
		
		try
		{

			// Move the camera photo into the internal storage directory
			if(fromPhoto)
			{
				File PhotosDir = new File(getFilesDir().getPath() + File.separator + INTERNAL_STORAGE_DIRECTORY_NAME);
				File PhotosDirFile = new File(PhotosDir.getPath() + File.separator + fileUpload.getFileName());
				File targetFile = new File(internalStorageDir, fileUpload.getFileName());
				inputStream = new FileInputStream(PhotosDirFile);
				outputStream = new FileOutputStream(targetFile);
				FileChannel src = inputStream.getChannel();
				FileChannel dst = outputStream.getChannel();
				try {
					// A failed transfer is only printed; both streams are still closed in the
					// inner finally.
					src.transferTo(0, src.size(), dst);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					inputStream.close();
					outputStream.close();
				}
				PhotosDirFile.delete();
			}

			BitmapFactory.Options options=new BitmapFactory.Options();
			
			options.inDensity=5;
			
			// inSampleSize 2 halves each side while decoding, so a 4000x3000 photo loads as
			// 2000x1500 before it is drawn into the thumbnail.
			options.inSampleSize=2;
			
			fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			
			if(fileUri != null)
			{
				// The decoded image is stretched to fill 125x125 without keeping its aspect ratio.
				// If decoding returns null, the new empty bitmap is shown as it is.
				Bitmap target = Bitmap.createBitmap(125, 125, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(target);
				
				Bitmap bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
				
				if(bitmap != null)
				{
					canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, 125, 125), null);
				}
				
				photoImage.setImageBitmap(target);
			}
			
	        
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Closes the streams again in case an exception skipped the inner finally.
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	private void removeCapturedImageFromInternalStorage()
	{
		try
		{
			// Touches only the file in internalStorageDir; any failure is printed and ignored.
			File image = new File(internalStorageDir, fileUpload.getFileName());
			
			if(image.exists())
				image.delete();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies bkp_<fileName> back over the record's file and keeps the backup, so it can run more
	 * than once, for example on a cancelled capture and again on back. If the backup is missing,
	 * opening it throws before the target is opened, nothing is written, and the error is
	 * swallowed.
	 */
	private void revertForEditing()
	{
		FileInputStream inputStream = null;
		
		FileOutputStream outputStream = null;
		
		try 
		{
			File targetFile = new File(internalStorageDir, fileUpload.getFileName());
			
			File tempFile = new File(internalStorageDir, "bkp_"+fileUpload.getFileName());
			
			inputStream = new FileInputStream(tempFile);
			
			outputStream = new FileOutputStream(targetFile);

		    FileChannel src = inputStream.getChannel();
		    
		    FileChannel dst = outputStream.getChannel();
		    
		    src.transferTo(0, src.size(), dst);
	    
		}
		catch (Exception ex) 
		{
			
		}
		finally 
		{
			
			try
			{
				if(inputStream != null)
				{
					inputStream.close();
				}
			}
			catch (Exception ex) {
			}
			
			try
			{
				if(outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (Exception ex) {
			}
			
		}
	}
	
	/**
	 * Copies the stored image to a "bkp_" file and then deletes the original. Until a new photo is
	 * captured, the target file does not exist; a save without one restores it. onCreate must call previewCapturedImage before this, or the preview
	 * would find no file to show.
	 */
	private void backupForEditing()
	{
		FileInputStream inputStream = null;
		
		FileOutputStream outputStream = null;
		
		try 
		{
			File targetFile = new File(internalStorageDir, fileUpload.getFileName());
			
			File tempFile = new File(internalStorageDir, "bkp_"+fileUpload.getFileName());
			
		    // If the target file is missing, this throws before the backup is opened, so no empty
		    // backup is created.
		    inputStream = new FileInputStream(targetFile);
		    
		    outputStream = new FileOutputStream(tempFile);

		    FileChannel src = inputStream.getChannel();
		    
		    FileChannel dst = outputStream.getChannel();
		    
		    src.transferTo(0, src.size(), dst);
		    
		    targetFile.delete();
	    
		}
		catch (Exception ex) 
		{
			
		}
		finally 
		{
			
			try
			{
				if(inputStream != null)
				{
					inputStream.close();
				}
			}
			catch (Exception ex) {
			}
			
			try
			{
				if(outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (Exception ex) {
			}
			
		}
	}
	
	public static void copyStream(final InputStream input, final OutputStream output) throws IOException
    {
         // Copies in chunks of up to 1024 bytes until read returns -1 and leaves both streams open
         // for the caller to close. When each read fills the buffer, a 2500-byte image is written
         // as 1024, 1024 and 452 bytes.
         byte[] buffer = new byte[1024];  
         int n = 0;
         while ((n = input.read(buffer)) != -1)  
         {
              output.write(buffer, 0, n);  
         }
    }
	
	
	
	@Override
    public void onBackPressed() 
	{
		/**
		 * If the user just wants to exit the activity wihtout taking a action, then user is loosing the edit he made to the image.
		 * so revert back to original image if they are in edit case.
		*/
		if(editable)
			revertForEditing();
		else
			removeCapturedImageFromInternalStorage();
			
        // Runs after the same cleanup as the cancel button; the default handling then finishes the
        // activity.
        super.onBackPressed();
        
       
    }
	
	public Uri getOutputPhotoFileUri(int type)
	{
		return FileProvider.getUriForFile(this,
				"com.welvavex.fsm.fieldmaster.provider",
				getOutputPhotoFile(type));
	}
	
	private File  getOutputPhotoFile(int type)
	{
		// Camera output location, getFilesDir()/Technician/<fileName>. It returns null when the
		// directory cannot be created or when type is not MEDIA_TYPE_IMAGE.
		File mediaStorageDir = new File(getFilesDir().getPath() + File.separator + INTERNAL_STORAGE_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		
		if (!mediaStorageDir.exists()) 
		{
			if (!mediaStorageDir.mkdirs())
			{
				Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create "
						+ INTERNAL_STORAGE_DIRECTORY_NAME + " directory");
				Log.printLog(Log.LOG_TYPE_ERROR, this, "Oops! Failed create "
						+ INTERNAL_STORAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}
		
		// Create a media file name
		
		File mediaFile = null;
		
		if (type == MEDIA_TYPE_IMAGE)
		{
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileUpload.getFileName());
			
		}
	   
	    return mediaFile;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up arrow gets the same cleanup as cancel and back before
				// finishing.
				if(editable)
					revertForEditing();
				else
					removeCapturedImageFromInternalStorage();
				TaskPhotoActivity.this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
