// Stand-in for MPAndroidChart's old API (com.github.mikephil.charting.charts.PieChart): a View that draws the slices of its PieData.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.util.List;

/** Draws no legend. With rotation enabled, dragging around the centre turns the pie. */
public class PieChart extends View {
    /** Which paint setPaint replaces: the hole's fill or the centre text's. */
    public static final int PAINT_HOLE = 13;
    public static final int PAINT_CENTER_TEXT = 14;

    private PieData data;
    private String centerText;
    private float centerTextSize = 12f;
    private int valueTextColor = Color.WHITE;
    private ValueFormatter valueFormatter;
    private boolean drawYValues = true, drawXValues = true, drawCenterText = true, drawHole = true;
    private boolean usePercentValues, rotationEnabled = true;
    private float holeRadius = 50f;
    private String description = "";
    private Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float phase = 1f, rotation = 270f, lastTouchAngle;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        holePaint.setColor(Color.WHITE);
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public void setCenterText(String text) {
        centerText = text;
    }

    public void setCenterTextSize(float sizeDp) {
        centerTextSize = sizeDp;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    public void setDrawXValues(boolean enabled) {
        drawXValues = enabled;
    }

    /** Radius of the hole, in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** The stand-in draws no legend, so there is nothing to switch. */
    public void setDrawLegend(boolean enabled) {
    }

    public void setPaint(Paint p, int which) {
        if (which == PAINT_HOLE) {
            holePaint = p;
        } else if (which == PAINT_CENTER_TEXT) {
            centerTextPaint = p;
        }
    }

    /** The slices grow from nothing over the longer of the two durations. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) - 4 * density;
        // With no data this stub draws no slices and no placeholder, unlike MPAndroidChart, which
        // shows a no-data text in place of the chart.
        PieDataSet set = data == null ? null : data.getDataSet();
        if (set != null && radius > 0) {
            List<Entry> entries = set.getYVals();
            List<Integer> colors = set.getColors();
            float total = 0;
            for (Entry e : entries) {
                total += e.getVal();
            }
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            float angle = rotation, hole = drawHole ? radius * holeRadius / 100 : 0;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(13 * density);
            DecimalFormat format = new DecimalFormat("#.#");
            for (int i = 0; i < entries.size() && total > 0; i++) {
                Entry e = entries.get(i);
                float sweep = e.getVal() / total * 360f * phase;
                paint.setColor(colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size()));
                float space = sweep > set.getSliceSpace() ? set.getSliceSpace() : 0;
                canvas.drawArc(oval, angle + space / 2, sweep - space, true, paint);
                double middle = Math.toRadians(angle + sweep / 2);
                float labelRadius = (radius + hole) / 2, x = cx + (float) (labelRadius * Math.cos(middle));
                float y = cy + (float) (labelRadius * Math.sin(middle));
                float shown = usePercentValues ? e.getVal() / total * 100f : e.getVal();
                String value = valueFormatter != null ? valueFormatter.getFormattedValue(shown)
                        : format.format(shown) + (usePercentValues ? " %" : "");
                String label = drawXValues && e.getXIndex() < data.getXVals().size() ? data.getXVals().get(e.getXIndex()) : null;
                paint.setColor(valueTextColor);
                if (drawYValues) {
                    canvas.drawText(value, x, y, paint);
                }
                if (label != null) {
                    canvas.drawText(label, x, drawYValues ? y + paint.getTextSize() : y, paint);
                }
                angle += sweep;
            }
            if (hole > 0) {
                canvas.drawCircle(cx, cy, hole, holePaint);
            }
        }
        if (drawCenterText && centerText != null) {
            centerTextPaint.setTextSize(centerTextSize * density);
            String[] lines = centerText.split("\n");
            float lineHeight = centerTextPaint.getFontSpacing();
            float y = cy - lineHeight * (lines.length - 1) / 2 - (centerTextPaint.ascent() + centerTextPaint.descent()) / 2;
            for (String line : lines) {
                canvas.drawText(line, cx, y, centerTextPaint);
                y += lineHeight;
            }
        }
        if (description != null && !description.isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - 4 * density, getHeight() - 4 * density, paint);
        }
    }

    private float touchAngle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
    }

    /**
     * Taps never highlight a slice in this stub, unlike MPAndroidChart, which highlights the
     * touched slice.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!rotationEnabled) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float touchAngle = touchAngle(event);
            rotation = (rotation + touchAngle - lastTouchAngle) % 360f;
            lastTouchAngle = touchAngle;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchAngle = touchAngle(event);
        }
        return true;
    }
}
