// Stand-in for MPAndroidChart (not served here): a View that draws its PieData as slices in their
// colours, with the hole, the values, a legend and the description. It is drawn whole at once.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends View and only draws. The library's PieChart is a ViewGroup through Chart, rotates on
 * drag and highlights a tapped slice, and none of that exists here.
 */
public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private PieData data;
    private boolean touchEnabled = true;
    private boolean drawEntryLabels = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private float extraTopOffset;
    private int animationMillis;
    private Easing.EasingFunction easing;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    /** Nothing on the chart reacts to touch; the flag is only held. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDrawEntryLabels(boolean draw) {
        drawEntryLabels = draw;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    /** Hole radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    /** Radius, in percent, of the half-transparent circle drawn in the hole colour around the hole. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
        invalidate();
    }

    /** Extra space in dp above the pie; a negative value can only take away top padding. */
    public void setExtraTopOffset(float dp) {
        extraTopOffset = dp;
        invalidate();
    }

    /** The animation is held but not played: the chart is drawn whole at once. */
    public void animateY(int millis) {
        animateY(millis, null);
    }

    public void animateY(int millis, Easing.EasingFunction easing) {
        animationMillis = millis;
        this.easing = easing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this draws nothing, where the library shows its no-data text ("No chart
        // data available." by default).
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float dp = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = Math.max(0f, getPaddingTop() + extraTopOffset * dp);
        float bottom = getHeight() - getPaddingBottom();

        // Legend rows: one entry a row when vertical, else as many as fit the width.
        paint.setTextSize(12f * dp);
        float box = 8f * dp;
        float lineHeight = 16f * dp;
        List<List<Integer>> rows = new ArrayList<>();
        float x = Float.MAX_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            float w = legendEntryWidth(entries.get(i), box, dp);
            if (legend.getOrientation() == Legend.LegendOrientation.VERTICAL || x + w > right - left) {
                rows.add(new ArrayList<>());
                x = 0f;
            }
            rows.get(rows.size() - 1).add(i);
            x += w;
        }
        float legendHeight = rows.size() * lineHeight;
        float yOffset = legend.getYOffset() * dp;
        float legendTop;
        float pieLeft = left;
        // The pie keeps clear of its legend, inside or not: a vertical legend stands at the left of
        // the pie, a horizontal one above or below it.
        if (legend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            for (int i = 0; i < entries.size(); i++) {
                pieLeft = Math.max(pieLeft, left + legendEntryWidth(entries.get(i), box, dp));
            }
            switch (legend.getVerticalAlignment()) {
                case TOP:
                    legendTop = top + yOffset;
                    break;
                case CENTER:
                    legendTop = (top + bottom - legendHeight) / 2f;
                    break;
                default:
                    legendTop = bottom - yOffset - legendHeight;
                    break;
            }
            legendTop = Math.max(top, Math.min(legendTop, bottom - legendHeight));
        } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
            legendTop = top + yOffset;
            top = legendTop + legendHeight;
        } else {
            legendTop = bottom - yOffset - legendHeight;
            bottom = legendTop;
        }

        drawPie(canvas, set, pieLeft, top, right, bottom, dp);

        paint.setTextSize(12f * dp);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int r = 0; r < rows.size(); r++) {
            float rowCenter = legendTop + r * lineHeight + lineHeight / 2f;
            x = left + 4f * dp;
            for (int i : rows.get(r)) {
                PieEntry entry = entries.get(i);
                paint.setColor(set.getColor(i));
                canvas.drawRect(x, rowCenter - box / 2f, x + box, rowCenter + box / 2f, paint);
                paint.setColor(legend.getTextColor());
                canvas.drawText(label(entry), x + box + 4f * dp, baseline(rowCenter), paint);
                x += legendEntryWidth(entry, box, dp);
            }
        }

        if (description != null && !description.getText().isEmpty()) {
            paint.setColor(description.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - 4f * dp,
                    getHeight() - getPaddingBottom() - 4f * dp, paint);
        }
    }

    private void drawPie(Canvas canvas, PieDataSet set, float left, float top, float right,
                         float bottom, float dp) {
        float radius = Math.min(right - left, bottom - top) / 2f - 2f * dp;
        if (radius <= 0f) return;
        List<PieEntry> entries = set.getEntries();
        float total = 0f;
        int slices = 0;
        for (PieEntry entry : entries) {
            if (entry.getValue() > 0f) {
                total += entry.getValue();
                slices++;
            }
        }
        if (total <= 0f) return;
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float inner = radius * holeRadius / 100f;
        float ring = (radius + inner) / 2f;
        float gap = slices > 1 ? (float) Math.toDegrees(set.getSliceSpace() * dp / radius) : 0f;

        // Each slice is a ring segment between the hole and the outer edge.
        oval.set(cx - ring, cy - ring, cx + ring, cy + ring);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius - inner);
        float angle = 270f;
        for (int i = 0; i < entries.size(); i++) {
            float value = entries.get(i).getValue();
            if (value <= 0f) continue;
            float sweep = value / total * 360f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + gap / 2f, Math.max(0f, sweep - gap), false, paint);
            angle += sweep;
        }
        paint.setStyle(Paint.Style.FILL);

        if (Color.alpha(holeColor) > 0) {
            if (transparentCircleRadius > holeRadius) {
                paint.setColor(holeColor);
                paint.setAlpha(Color.alpha(holeColor) * 100 / 255);
                canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            }
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, inner, paint);
        }

        ValueFormatter formatter = set.getValueFormatter();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(set.getValueTextSize() * dp);
        angle = 270f;
        for (PieEntry entry : entries) {
            float value = entry.getValue();
            if (value <= 0f) continue;
            float sweep = value / total * 360f;
            double mid = Math.toRadians(angle + sweep / 2f);
            float tx = cx + ring * (float) Math.cos(mid);
            float ty = cy + ring * (float) Math.sin(mid);
            String text = formatter != null ? formatter.getFormattedValue(value) : String.valueOf(value);
            paint.setColor(set.getValueTextColor());
            canvas.drawText(text, tx, baseline(ty), paint);
            if (drawEntryLabels) {
                canvas.drawText(label(entry), tx, baseline(ty) + paint.getTextSize(), paint);
            }
            angle += sweep;
        }
    }

    private float legendEntryWidth(PieEntry entry, float box, float dp) {
        return box + 4f * dp + paint.measureText(label(entry)) + 12f * dp;
    }

    private static String label(PieEntry entry) {
        return entry.getLabel() != null ? entry.getLabel() : "";
    }

    private float baseline(float centerY) {
        return centerY - (paint.ascent() + paint.descent()) / 2f;
    }
}
