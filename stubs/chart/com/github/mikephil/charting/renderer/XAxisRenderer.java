/* Stand-in for MPAndroidChart, members GraphFragment uses only. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {

    private static final int LABEL_COUNT = 6;

    protected ViewPortHandler mViewPortHandler;
    protected XAxis mXAxis;
    protected Transformer mTrans;
    protected Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
    }

    public Transformer getTransformer() {
        return mTrans;
    }

    /** Called by the chart with the axis bounds whenever its data changes. */
    public void computeAxis(float min, float max) {
        computeAxisValues(min, max);
    }

    /** Evenly spaced ticks from min to max, then the label sizes. */
    protected void computeAxisValues(float min, float max) {
        int n = max > min ? LABEL_COUNT : 1;
        float step = n > 1 ? (max - min) / (n - 1) : 0f;
        float[] entries = new float[n];
        for (int i = 0; i < n; i++) {
            entries[i] = min + i * step;
        }
        mXAxis.mEntries = entries;
        mXAxis.mEntryCount = n;
        computeSize();
    }

    /** Measures the widest label and the label height. */
    protected void computeSize() {
        float width = 0f;
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            width = Math.max(width, mAxisLabelPaint.measureText(mXAxis.getFormattedLabel(i)));
        }
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        mXAxis.mLabelWidth = (int) Math.ceil(width);
        mXAxis.mLabelHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    /** Draws the label with its anchor point (fractions of its size) at x, y. */
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        float left = x - mAxisLabelPaint.measureText(formattedLabel) * anchor.x;
        float top = y - (fm.descent - fm.ascent) * anchor.y;
        c.save();
        c.rotate(angleDegrees, x, y);
        c.drawText(formattedLabel, left, top - fm.ascent, mAxisLabelPaint);
        c.restore();
    }
}
