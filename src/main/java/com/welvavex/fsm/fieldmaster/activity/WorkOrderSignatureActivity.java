/*
 * Lets the user draw a signature on a white pad and saves it as a file in the private Technician
 * folder. The file name comes from the extras: a work order signature uses the stored resource id,
 * the work order and the signature type. A non-zero "taskSignature" task id replaces that with the
 * task name and PNG format. Saving an empty pad writes nothing and cancels. SignaturePad records
 * the strokes in one Path and redraws that path onto a fresh white bitmap when saving.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures the employee ("emp") or customer ("cus") signature of a work order and saves it as
 * <RESOURCE_ID>_<work order without spaces>_<emp|cus>.jpg in the private "Technician" folder, where
 * the work order screens look for it. With the extra "taskSignature" (a task id) it saves the
 * customer's signature of that task instead, as <taskId>_Signature.png, which the task close uploads.
 */
public class WorkOrderSignatureActivity extends AppCompatActivity {

	/**
	 * The same folder TaskCloseActivity reads the task signature from.
	 */
	private static final String INTERNAL_STORAGE_DIRECTORY = "Technician";

	Toolbar toolBar;
	SignaturePad signaturePad;
	String signatureType;
	String workOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_order_signature_pad);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.signature);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Any value other than "emp", including null, gives a "_cus" file.
			signatureType = extras.getString("signature");
			workOrder = extras.getString("workorder");
		}

		signaturePad = new SignaturePad(this);
		((FrameLayout) findViewById(R.id.signature_pad_container)).addView(signaturePad);

		findViewById(R.id.signature_pad_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signaturePad.clear();
			}
		});
		findViewById(R.id.signature_pad_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty pad cancels without writing a file. A failed save finishes without
				// setting a result, so the default RESULT_CANCELED stands.
				if (signaturePad.isEmpty()) {
					setResult(RESULT_CANCELED);
				} else if (saveSignature()) {
					setResult(RESULT_OK);
				}
				finish();
			}
		});
	}

	/**
	 * Writes the drawing as a JPEG (a task's signature as a PNG) on a white background. Returns
	 * false if it could not be saved.
	 */
	private boolean saveSignature() {
		SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		// -1 is the default, so a missing id yields names starting with "-1_".
		long resourceId = prefs.getLong("RESOURCE_ID", -1);
		// All whitespace is removed, so "WO 12 A" becomes "WO12A". A missing work order leaves an
		// empty part.
		String woName = workOrder == null ? "" : workOrder.replaceAll("\\s+", "");
		// Resource 7, work order "WO 12" and type "emp" give 7_WO12_emp.jpg.
		String fileName = resourceId + "_" + woName + ("emp".equalsIgnoreCase(signatureType) ? "_emp" : "_cus") + ".jpg";
		long taskId = getIntent().getLongExtra("taskSignature", 0);
		// A task id replaces the work order name, so task 42 saves as 42_Signature.png.
		if (taskId != 0) {
			fileName = taskId + "_Signature.png";
		}
		File directory = new ContextWrapper(getApplicationContext()).getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);

		Bitmap bitmap = signaturePad.getBitmap();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(directory, fileName));
			// compress writes the file and returns false if it fails, and that value is returned
			// as is. The quality of 90 applies to JPEG; PNG ignores it.
			return bitmap.compress(taskId != 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed in every case, including after a failed compress.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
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

	/**
	 * Drawing surface that follows the finger.
	 */
	static class SignaturePad extends View {

		private final Paint paint = new Paint();
		private final Path path = new Path();
		/**
		 * Becomes false on the first touch down and true again on clear(). A tap without moving
		 * still counts as a signature.
		 */
		private boolean empty = true;

		SignaturePad(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(5f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			// Other actions, such as extra pointers, return false and add nothing to the path.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					path.moveTo(x, y);
					empty = false;
					break;
				case MotionEvent.ACTION_MOVE:
				// UP draws to the lift point, so the last segment of a stroke is kept.
				case MotionEvent.ACTION_UP:
					path.lineTo(x, y);
					break;
				default:
					return false;
			}
			// invalidate() schedules onDraw so the new segment appears on screen.
			invalidate();
			return true;
		}

		boolean isEmpty() {
			return empty;
		}

		void clear() {
			path.reset();
			empty = true;
			invalidate();
		}

		Bitmap getBitmap() {
			// A pad that has not been laid out has size 0. A minimum of 1×1 keeps createBitmap
			// from failing on a zero size.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// JPEG has no alpha channel, so the bitmap is filled white before the path is drawn.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}
	}
}
