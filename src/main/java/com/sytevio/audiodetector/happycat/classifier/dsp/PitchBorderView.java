/*
 * Shades the strip left of the start marker and the strip right of the end marker across the full
 * height, then draws a light gray line at each marker. Both marker positions are pixel x values
 * that start at 0. moveNearestMarker moves one of them and requests a redraw, while the setters
 * only store the value, so a caller must invalidate before the change shows.
 */
package com.sytevio.audiodetector.happycat.classifier.dsp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * View that shades the area left of the start marker and right of the end marker
 * and draws a vertical line at each marker.
 */
public final class PitchBorderView extends View {

    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Path path = new Path();
    private int startXmarker;
    private int endXmarker;

    /**
     * Moves whichever marker is closer to x, and on a tie the end marker moves: start 100, end 300
     * and x 200 give equal distances of 100 and set end to 200. The markers are not kept in order,
     * so start can end up right of end.
     */
    public final void moveNearestMarker(int x) {

        if (Math.abs(x - startXmarker) < Math.abs(endXmarker - x)) {

            startXmarker = x;
        } else {
            endXmarker = x;
        }

        invalidate();
    }

    public final int getEndXmarker() {
        return endXmarker;
    }

    public final int getStartXmarker() {
        return startXmarker;
    }

    public final void setEndXmarker(int endXmarker) {
        this.endXmarker = endXmarker;
    }

    public final void setStartXmarker(int startXmarker) {
        this.startXmarker = startXmarker;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas != null) {
            // The shaded rectangles are drawn before the lines so the lines stay visible on top.
            canvas.drawRect(0f, 0f, (float) startXmarker, (float) getHeight(), fillPaint);
        }
        if (canvas != null) {
            canvas.drawRect((float) endXmarker, 0f, (float) getWidth(), (float) getHeight(), fillPaint);
        }
        if (canvas != null) {
            canvas.drawLine((float) startXmarker, 0f, (float) startXmarker, (float) (getHeight()), strokePaint);
        }
        if (canvas != null) {
            canvas.drawLine((float) endXmarker, 0f, (float) endXmarker, (float) (getHeight()), strokePaint);
        }
    }

    public PitchBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0, 12, null);
    }

    public PitchBorderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        path.reset();


        fillPaint.setStrokeWidth(2f);
        fillPaint.setAntiAlias(true);
        fillPaint.setShader(null);
        fillPaint.setAlpha(40);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(60, 10, 0, 10));


        strokePaint.setStrokeWidth(2f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.LTGRAY);

    }

    /**
     * The two-argument constructor passes mask 12, which sets bits 4 and 8 so both style values
     * become 0, while attrs is kept because bit 2 is clear.
     */
    public PitchBorderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? (AttributeSet)null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr, (mask & 8) != 0 ? 0 : defStyleRes);
    }

}
