// Part of the Google Play services maps stand-in: the view of SupportMapFragment that draws a GoogleMap's markers and reports taps.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

@SuppressLint("ViewConstructor")
class MapSurface extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.view = this;
        // This stub draws no map tiles, only a flat background under the markers, unlike Google
        // Maps.
        setBackgroundColor(0xFFE8E4DA);
        paint.setTextSize(14 * map.density());
    }

    private double scale() {
        return 256 * map.density() * Math.pow(2, map.zoom);
    }

    private float screenX(LatLng p) {
        return (float) ((GoogleMap.x(p.longitude) - map.centerX) * scale() + getWidth() / 2.0);
    }

    private float screenY(LatLng p) {
        return (float) ((GoogleMap.y(p.latitude) - map.centerY) * scale() + getHeight() / 2.0);
    }

    /** The marker's icon area: anchored at the bottom centre on its position. */
    private Rect bounds(Marker marker) {
        int size = (int) (32 * map.density());
        Drawable icon = icon(marker);
        int w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : size;
        int h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : size;
        int x = (int) screenX(marker.getPosition()), y = (int) screenY(marker.getPosition());
        return new Rect(x - w / 2, y - h, x + w / 2, y);
    }

    private Drawable icon(Marker marker) {
        return marker.getIcon() == null ? null : getContext().getDrawable(marker.getIcon().resourceId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.markers) {
            Rect r = bounds(marker);
            Drawable icon = icon(marker);
            if (icon != null) {
                icon.setBounds(r);
                icon.draw(canvas);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 3f, paint);
            }
        }
        Marker info = map.infoWindowMarker;
        if (info != null && map.markers.contains(info) && info.getTitle() != null) {
            // The stub puts title and snippet on one line; the default Google Maps info window
            // shows the snippet on a line below the title.
            String text = info.getSnippet() == null ? info.getTitle() : info.getTitle() + " - " + info.getSnippet();
            Rect r = bounds(info);
            float pad = 6 * map.density(), w = paint.measureText(text);
            float bottom = r.top - pad, top = bottom - paint.getTextSize() - 2 * pad;
            paint.setColor(Color.WHITE);
            canvas.drawRect(r.centerX() - w / 2 - pad, top, r.centerX() + w / 2 + pad, bottom, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(text, r.centerX() - w / 2, bottom - pad - paint.descent(), paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0) {
            map.onLaidOut();
        }
    }

    /** A tap on a marker goes to the marker listener (if it doesn't consume it, the info window opens), else to the map listener. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled here: no drag, fling or pinch moves or zooms the camera, unlike
        // Google Maps, where these gestures do.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            Marker hit = null;
            for (Marker marker : map.markers) {
                if (bounds(marker).contains((int) downX, (int) downY)) {
                    hit = marker; // the last drawn, i.e. topmost, wins
                }
            }
            if (hit != null) {
                // When the listener does not consume the tap, this stub only opens the info
                // window; Google Maps also moves the camera to centre the marker.
                if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(hit)) {
                    hit.showInfoWindow();
                }
            } else if (map.mapClickListener != null) {
                map.mapClickListener.onMapClick(GoogleMap.latLng(map.centerX + (downX - getWidth() / 2.0) / scale(),
                        map.centerY + (downY - getHeight() / 2.0) / scale()));
            }
            performClick();
        }
        return true;
    }
}
