/*
 * Maps spectrogram data to drawing coordinates and colours. Amplitudes become colours along a
 * gradient, pitch readings become log-scaled plot points, and FFT slices are placed at log-spaced
 * integer positions. When neighbouring positions are far apart, slices are blended linearly.
 * logBoundaries yields the positions that sliceAt indexes, and the column builders turn one slice
 * cell into x extents plus a colour. No method keeps state between calls.
 */
package com.sytevio.audiodetector.happycat.support;

import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.math.MathKt;

public final class SpectrogramMath {
    public static final SpectrogramMath INSTANCE = new SpectrogramMath();

    private SpectrogramMath() {}

    /**
     * Finds the colour at a fraction along evenly spaced stops by blending each ARGB channel of
     * the two surrounding stops. For example, with 3 stops and fraction 0.75, position is 1.5, so
     * stops 1 and 2 mix half and half. Clamping at 0 and 1 keeps index+1 inside the array when
     * there are at least two stops.
     */
    private int interpolateColor(int[] colors, float fraction) {
        if (fraction <= 0) {
            return colors[0];
        }
        if (fraction >= 1) {
            return colors[colors.length - 1];
        }

        float position = fraction * (colors.length - 1);
        int index = (int) position;
        float localFraction = position - index;

        ChannelLerp channelLerp = ChannelLerp.INSTANCE;
        int start = colors[index];
        int end = colors[index + 1];

        return Color.argb(
                channelLerp.lerp(
                        Color.alpha(start), Color.alpha(end), localFraction),
                channelLerp.lerp(
                        Color.red(start), Color.red(end), localFraction),
                channelLerp.lerp(
                        Color.green(start), Color.green(end), localFraction),
                channelLerp.lerp(
                        Color.blue(start), Color.blue(end), localFraction)
        );
    }

    /**
     * sliceAt only calls this when x1 - x0 is at least 2, so the slope never divides by
     * zero on that path.
     */
    private float interpolate(float x0, float x1, float y0, float y1, float x) {
        float slope = (y1 - y0) / (x1 - x0);
        return y0 + (x - x0) * slope;
    }

    /**
     * x is time in units of audioSignalAnaLength/columnWidth. For example, length 10 over 100
     * columns makes a unit of 0.1, so t = 2.5 maps to x = 25. y is magnitudeScaler·log10(pitch) −
     * magnitudeOffset, divided by verticalSpread and subtracted from the view height, so higher
     * pitches sit higher.
     */
    public final List<Pair<Float, Float>> toPlotPoints(
            List<Float> timeList,
            List<Float> pitchList,
            float audioSignalAnaLength,
            double magnitudeScaler,
            double magnitudeOffset,
            double verticalSpread,
            int columnWidth,
            int imageViewHeight) {
        float audioSignalAnaLengthDelta = audioSignalAnaLength / columnWidth;
        List<Pair<Float, Float>> exponentialPitchDomain = new ArrayList<>(timeList.size());
        int index = 0;
        for (Float t : timeList) {
            // pitchList is read at the same index as timeList, so it must be at least as long.
            float magnitude = (float) magnitudeScaler * (float) Math.log10(pitchList.get(index))
                    - (float) magnitudeOffset;
            exponentialPitchDomain.add(new Pair<>(
                    t / audioSignalAnaLengthDelta,
                    imageViewHeight - magnitude / (float) verticalSpread));
            index++;
        }
        return exponentialPitchDomain;
    }

    /**
     * Only the slice's size matters, not its values: bins are spread evenly over the height, then
     * every factor-th position is kept. For example, 8 bins over 400 px give 0, 50, …, 350, and
     * factor 2 keeps 0, 100, 200, 300. A factor of 1 or less keeps all positions.
     */
    public final List<Float> decimate(
            List<Float> firstSlice,
            int yLateralDownScalingFactor,
            int realImageViewHeightWithoutBorders) {
        float verticalScaler =
                (float) realImageViewHeightWithoutBorders / firstSlice.size();
        List<Float> verticalIndices = new ArrayList<>(firstSlice.size());
        for (int index = 0; index < firstSlice.size(); index++) {
            verticalIndices.add(index * verticalScaler);
        }
        if (yLateralDownScalingFactor > 1) {
            List<Float> filtered = new ArrayList<>();
            for (int index = 0; index < verticalIndices.size(); index++) {
                if (index % yLateralDownScalingFactor == 0) {
                    filtered.add(verticalIndices.get(index));
                }
            }
            return filtered;
        }
        return verticalIndices;
    }

    /**
     * Each bin lies on the line from (xMin, prev) to (xMax, next), evaluated at indexTobeFilled.
     * For example, x from 10 to 20, values 2 and 4, and x = 15 give 3. nextSlice must be at least
     * as long as prevSlice.
     */
    public final List<Float> interpolateSlice(
            int indexTobeFilled,
            int xMinPosition,
            int xMaxPosition,
            List<Float> prevSlice,
            List<Float> nextSlice) {
        List<Float> slice = new ArrayList<>(prevSlice.size());
        int i = 0;
        for (Float y0 : prevSlice) {
            slice.add(interpolate(
                    xMinPosition,
                    xMaxPosition,
                    y0,
                    nextSlice.get(i),
                    indexTobeFilled));
            i++;
        }
        return slice;
    }

    public final List<Float> sliceAt(
            List<Integer> logPositionList,
            int index,
            List<List<Float>> fftSliceList,
            int columnWidth,
            double aspectRatio) {
        // index must be at least 1, because the previous boundary and slice are read.
        int xMinPosition = logPositionList.get(index - 1);
        int xMaxPosition = logPositionList.get(index);

        // Boundaries less than 2 apart return the stored slice list itself. Wider gaps blend with
        // the previous slice at x = columnWidth·aspectRatio, truncated to an int.
        if (xMaxPosition - xMinPosition < 2) {
            return fftSliceList.get(index);
        }
        return interpolateSlice(
                (int) (columnWidth * aspectRatio),
                xMinPosition,
                xMaxPosition,
                fftSliceList.get(index - 1),
                fftSliceList.get(index));
    }

    /**
     * Returns fftSize + 1 positions: log10 of each bin's frequency, times sampleRate, minus the
     * offset, floored at 0. For example, resolution 10 and bin 10 give log10(100) = 2; times 50
     * minus 30 gives 70.
     */
    public final List<Integer> logBoundaries(
            int fftSize,
            double sampleRate,
            float frequencyAxisResolution,
            double magnitudeOffset) {
        List<Integer> exponentialPositions = new ArrayList<>();
        // Inclusive range 0..fftSize
        for (int i = 0; i <= fftSize; i++) {
            float x = i * frequencyAxisResolution;
            int computedPosition = (int) ((float) Math.log10(x) * sampleRate - magnitudeOffset);
            int adjustedPosition = Math.max(0, computedPosition);
            exponentialPositions.add(adjustedPosition);
        }
        // Bin 0 has frequency 0, where log10 is negative infinity, so its position is pinned to 0
        // explicitly.
        exponentialPositions.set(0, 0);
        return exponentialPositions;
    }

    public final Pair<List<Float>, Integer> buildVisualizerColumn(
            View stftVisualizerView,
            List<Float> slice,
            int yIndex,
            int[] color,
            List<Float> imageXvalues,
            float wallWidth) {
        // The amplitude becomes −20·log10(a), clamped at 0, then scaled by 0.009 into a gradient
        // fraction. For example, 0.01 gives 40 and a fraction of 0.36. Amplitudes of 1 or more
        // take the first stop; zero, or about 111 and up, take the last.
        double amplitudeToColor = -20 * Math.log10(slice.get(yIndex));
        float exp = 0.009f;
        float colorIndex = (float) Math.max(0.0, amplitudeToColor) * exp;
        int interpolateCol = interpolateColor(color, colorIndex);
        int lastIndex = imageXvalues.size() - 1;
        // The final three cells extend to the view width; the others end at the next cell's x.
        float offset =
                yIndex < lastIndex - 2
                        ? imageXvalues.get(yIndex + 1)
                        : stftVisualizerView.getWidth();
        return new Pair<>(Arrays.asList(imageXvalues.get(yIndex), wallWidth, offset), interpolateCol);
    }

    public final Pair<List<Float>, Integer> buildColumn(
            List<Float> slice,
            int yIndex,
            int[] color,
            List<Float> imageXvalues,
            float wallWidth) {
        double amplitudeToColor = -20 * Math.log10(slice.get(yIndex));
        float exp = 0.009f;
        float colorIndex = (float) Math.max(0.0, amplitudeToColor) * exp;
        int interpolateCol = interpolateColor(color, colorIndex);
        int lastIndex = imageXvalues.size() - 1;
        // Unlike buildVisualizerColumn, the last cells end at their own x value, not at the view width.
        float offset =
                yIndex < lastIndex - 2
                        ? imageXvalues.get(yIndex + 1)
                        : imageXvalues.get(yIndex);
        return new Pair<>(Arrays.asList(imageXvalues.get(yIndex), wallWidth, offset), interpolateCol);
    }

    /**
     * Bin width hertz/windowSize multiplied by the down-scaling factor; for example, 44100/1024·2
     * ≈ 86.1.
     */
    public final float scaleValue(int yLateralDownScalingFactor, int windowSize, float hertz) {
        return hertz / windowSize * yLateralDownScalingFactor;
    }

    public final List<Pair<Float, Float>> magnitudeMarkers(
            float[] magnitudes,
            int windowSize,
            List<Float> imageXvalues) {
        // Clip length in seconds is magnitudes.length/windowSize. Markers fall every 0.5 s below 5
        // s, otherwise every 1 s, each paired with the x of the column under that time. For
        // example, 3 s over 300 columns puts the 1.5 s marker at column 150.
        float seconds = (float) magnitudes.length / windowSize;
        float secondsPerColumn = seconds / imageXvalues.size();
        int gridStep = !(seconds < 5) ? 10 : 5;
        List<Pair<Float, Float>> markers = new ArrayList<>();
        // Divide by 10 because the range counts in 0.1 increments
        // A marker at the clip's very end would fall past the last column, so it is left out.
        for (int tenth = 0; tenth < seconds * 10; tenth += gridStep) {
            markers.add(new Pair<>(
                    tenth / 10.0F,
                    imageXvalues.get((int) (tenth / 10.0F / secondsPerColumn))));
        }
        return markers;
    }

    /**
     * Divides the frequency by the bin width and rounds. For example, 440 over bins of 44100/1024
     * ≈ 43.07 gives 10.22, which becomes 10.
     */
    public final int toBinIndex(float logMinFreq, int windowSize, float hertz) {
        float df = hertz / windowSize;
        return MathKt.roundToInt(logMinFreq / df);
    }
}
