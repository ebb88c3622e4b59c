/*
 * Turns a list of (time, pitch) samples into screen points and draws a circle of radius 10 at
 * each. updateTrace sets the paint, keeps samples with positive pitch and derives log-scale bounds
 * from the view height and the FFT sizes. It then has SpectrogramMath map times and pitches to
 * points, and onDraw only replays the stored points. The points depend on the width and height at
 * the time of the call, so after a resize they stay as they were until updateTrace runs again.
 */
package com.sytevio.audiodetector.happycat.classifier.dsp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.sytevio.audiodetector.happycat.support.SpectrogramMath;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * View that draws detected pitch events over time as circles.
 */
public final class PitchVisualizerView extends View {

    /**
     * Starts empty so onDraw draws nothing before the first updateTrace.
     */
    private List<Pair<Float, Float>> pitchPoints = CollectionsKt.emptyList();
    private Paint strokePaint = new Paint();
    private Path path = new Path();

    public final void updateTrace(List<List<Float>> fftSliceList, float[] magnitudes, int fftSize, List<Pair<Float, Float>> pitchTimeList, float strokeWidth, int color, Paint.Style paintStyle) {
        Intrinsics.checkNotNullParameter(fftSliceList, "fftSliceList");
        Intrinsics.checkNotNullParameter(magnitudes, "magnitudes");
        Intrinsics.checkNotNullParameter(pitchTimeList, "pitchTimeList");
        Intrinsics.checkNotNullParameter(paintStyle, "paintStyle");

        path.reset();

        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
        strokePaint.setShader(null);
        strokePaint.setStyle(paintStyle);
        strokePaint.setColor(color);

        // Only the length of magnitudes and the size of fftSliceList enter the mapping; their
        // contents are not read.
        float shiftValue = (float)magnitudes.length / (float)fftSize;

        // Keep only samples with a detected pitch
        List<Pair<Float, Float>> pitchedSamples = new ArrayList<>();
        Iterator<Pair<Float, Float>> sampleIterator = pitchTimeList.iterator();

        while (sampleIterator.hasNext()) {
            Pair<Float, Float> sample = sampleIterator.next();
            if (sample.getSecond() > 0.0D) {
                pitchedSamples.add(sample);
            }
        }

        List<Float> times = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pitchedSamples, 10));
        for (Pair<Float, Float> sample : pitchedSamples) {
            times.add(sample.getFirst());
        }

        List<Float> pitches = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pitchedSamples, 10));
        for (Pair<Float, Float> sample : pitchedSamples) {
            pitches.add(sample.getSecond());
        }

        float halfSizeRelativeFft = (float)fftSize / 2.0F;
        // half times the slice count is fftSize / 2 again, so log10Y is log10(fftSize / 2). For
        // fftSize 1024, 8 slices and height 500: half is 64, graphMaxLog10Y is 500 / 2.709, about
        // 184.6, graphMinLog10Y is 184.6 x 1.806, about 333.4, and invlogRange is (500 - 333.4 -
        // 1) / 499, about 0.332. A height of 1 makes the last divisor zero.
        float half = halfSizeRelativeFft / (float)fftSliceList.size();
        double log10Y = Math.log10((double)(half * (float)fftSliceList.size()));
        double graphMaxLog10Y = (double)getHeight() / log10Y;
        double log10 = Math.log10((double)half);
        double graphMinLog10Y = graphMaxLog10Y * log10;
        double inv_fftLogRange = (double)1 * (double)getHeight();
        double invlogRange = (inv_fftLogRange - graphMinLog10Y - (double)1.0F) / (double)(getHeight() - 1);
        pitchPoints = SpectrogramMath.INSTANCE.toPlotPoints(times, pitches, shiftValue, graphMaxLog10Y, graphMinLog10Y, invlogRange, getWidth(), getHeight());

        invalidate();
    }

    /**
     * Fills omitted trailing arguments: mask bit 16 gives stroke width 2, bit 32 gives color -1,
     * which as an ARGB int is opaque white, and bit 64 gives a stroke style.
     */
    public static void updateTrace$default(PitchVisualizerView view, List fftSliceList, float[] magnitudes, int fftSize, List pitchTimeList, float strokeWidth, int color, Paint.Style paintStyle, int mask, Object marker) {
        if ((mask & 16) != 0) {
            strokeWidth = 2.0F;
        }

        if ((mask & 32) != 0) {
            color = -1;
        }

        if ((mask & 64) != 0) {
            paintStyle = Paint.Style.STROKE;
        }

        view.updateTrace(fftSliceList, magnitudes, fftSize, pitchTimeList, strokeWidth, color, paintStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Iterator<Pair<Float, Float>> iterator = pitchPoints.iterator();

        while(iterator.hasNext()) {

            Pair<Float, Float> pair = iterator.next();

            if (canvas != null) {
                canvas.drawCircle(pair.getFirst(), pair.getSecond(), 10.0F, strokePaint);
            }
        }

    }

    public PitchVisualizerView(Context context, AttributeSet attrs) {
        // Mask 12 zeroes both style arguments and keeps attrs.
        this(context, attrs, 0, 0, 12, null);
    }

    public PitchVisualizerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PitchVisualizerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? (AttributeSet)null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr, (mask & 8) != 0 ? 0 : defStyleRes);
    }
}
