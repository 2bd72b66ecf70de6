/*
 * A signature or picture field whose value is a Base64 PNG string. A tap opens a dialog holding a
 * SignaturePad, which draws touch strokes into its own bitmap. OK compresses that bitmap and
 * passes the string through setValue, which decodes it again, so the field keeps only strings that
 * form a real image. Clear sets the empty value and Cancel leaves the value unchanged. When the
 * readonly extra is "yes" no click listener is attached, so the pad never opens.
 */
package com.welvavex.templatelibrary.formcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.welvavex.templatelibrary.R;
import com.welvavex.templatelibrary.templatebeans.Node;

import java.io.ByteArrayOutputStream;

/**
 * A label and an image for the input types signature and picture. Tapping the image opens a pad
 * to draw on; the drawing becomes the value as a Base64 PNG and is shown in the image.
 */
public class FormSignature extends FormWidget {

    protected ImageView _image;
    /**
     * Starts empty and stays empty until a string that decodes to an image is set.
     */
    protected String _value = "";
    protected FormActivity _activity;

    public FormSignature(Context context, Node node, FormActivity activity) {
        super(context, node);
        _activity = activity;
        float density = context.getResources().getDisplayMetrics().density;
        _image = new ImageView(context);
        _image.setId(R.id.img_signature);
        // The image is 120 dp tall, for example 180 px at density 1.5.
        _image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (120 * density + 0.5f)));
        _image.setBackgroundColor(Color.WHITE);
        _image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _image.setContentDescription(context.getString(R.string.form_signature_hint));
        if (!"yes".equalsIgnoreCase(activity.getIntent().getStringExtra("readonly"))) {
            _image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPad();
                }
            });
        }
        _layout.addView(createLabel());
        _layout.addView(_image);
    }

    private void showPad() {
        final SignaturePad pad = new SignaturePad(_activity);
        // The pad is twice the height the image currently has on screen.
        pad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _image.getHeight() * 2));
        new AlertDialog.Builder(_activity)
                .setTitle(getDisplayText())
                .setView(pad)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Pressing OK with no strokes keeps the old value, because the path stays
                    // empty until the first touch down.
                    if (pad.bitmap != null && !pad.path.isEmpty()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The quality argument does not apply to PNG, which is lossless. NO_WRAP
                        // keeps the Base64 text on one line.
                        pad.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        setValue(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                    }
                })
                .setNeutralButton(R.string.form_clear, (dialog, which) -> setValue(""))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    String getValue() {
        return _value;
    }

    /** Shows the Base64 image of the value; anything that is not one clears the field. */
    @Override
    void setValue(String value) {
        Bitmap bitmap = null;
        try {
            // decode throws IllegalArgumentException on bad Base64, and BitmapFactory returns null
            // for bytes that are not an image. An empty string decodes to no bytes and so also
            // yields null. Each of these cases leaves an empty value and no image.
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        _value = bitmap != null ? value : "";
        // A null bitmap clears the image shown.
        _image.setImageBitmap(bitmap);
    }

    @Override
    public void focus() {
        _image.requestFocus();
    }

    /** Records the strokes into a white bitmap of the view's size. */
    static class SignaturePad extends View {

        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap bitmap;
        Canvas canvas;

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Each resize makes a fresh bitmap and redraws the whole path onto it, so the strokes
            // survive. The max with 1 avoids a zero width or height, which createBitmap rejects.
            bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onDraw(Canvas viewCanvas) {
            if (bitmap != null) {
                viewCanvas.drawBitmap(bitmap, 0, 0, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches before the first size change are ignored, because no canvas exists yet.
            if (canvas == null) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
            } else {
                return true;
            }
            // The bitmap holds the strokes, and after invalidate onDraw only copies it to the
            // screen.
            canvas.drawPath(path, paint);
            invalidate();
            return true;
        }
    }
}
