package com.sytevio.audiodetector.happycat.classifier.dsp;

import kotlin.jvm.internal.Intrinsics;

/**
 * This class represents a filter to remove or keep selected frequencies from a signal.
 */
public final class FrequencyFilter {

    public static final FrequencyFilter INSTANCE = new FrequencyFilter();

    /**
     * Filter out frequencies that are not wanted in the signal.
     *
     * @param data       Samples of the signal
     * @param cut        Cut frequency in Hz
     * @param srate      Sample rate in Hz
     * @param filterLowPass True means this method will remove frequencies above the 'cut' frequency. False, the other way around.
     * @return The filtered samples, as many as in the input.
     */
    public final double[] filterFrequencies(double[] data, double cut, double srate, boolean filterLowPass) {
        Intrinsics.checkNotNullParameter(data, "data");

        // The transform needs a power of two, so the signal is padded with zeros
        int Nsamp = 1;
        // Nsamp is the smallest power of two not below data.length. 1000 samples give 1024,
        // exactly 1024 stays 1024, and an empty array gives 1.
        while (Nsamp < data.length) {
            Nsamp *= 2;
        }

        // New double arrays start at zero, so only the first data.length entries need copying.
        double[] paddedData = new double[Nsamp];
        for (int i = 0; i < data.length; i++) {
            paddedData[i] = data[i];
        }

        org.apache.commons.math3.transform.FastFourierTransformer transformer = new org.apache.commons.math3.transform.FastFourierTransformer(org.apache.commons.math3.transform.DftNormalization.STANDARD);

        org.apache.commons.math3.complex.Complex[] fourierTransform = transformer.transform(paddedData, org.apache.commons.math3.transform.TransformType.FORWARD);

        // Frequency in Hz of each bin
        double[] binFrequencies = new double[fourierTransform.length];
        for (int i = 0; i < binFrequencies.length; i++) {
            // With 1024 bins and srate 16000, bin i sits at i × 15.625 Hz.
            binFrequencies[i] = i * srate / fourierTransform.length;
        }

        double[] data_fft_amp_mask = new double[fourierTransform.length];

        // DC level is kept unscaled
        data_fft_amp_mask[0] = 1;

        // Bins inside the pass band are doubled, all others are zeroed
        for (int i = 1; i < data_fft_amp_mask.length; ++i) {

            if (filterLowPass) {

                // Both comparisons are strict, so a bin exactly at the cut frequency is zeroed in
                // either mode.
                if (binFrequencies[i] < cut)
                    data_fft_amp_mask[i] = 2 * 1;
                else
                    data_fft_amp_mask[i] = 2 * 0;

            } else {

                if (binFrequencies[i] > cut)
                    data_fft_amp_mask[i] = 2 * 1;
                else
                    data_fft_amp_mask[i] = 2 * 0;
            }
        }

        for(int i = 0; i < fourierTransform.length; i++) {

            fourierTransform[i] = fourierTransform[i].multiply(data_fft_amp_mask[i]);
        }

        org.apache.commons.math3.complex.Complex[] reverseFourier = transformer.transform(fourierTransform, org.apache.commons.math3.transform.TransformType.INVERSE);

        // Only the first data.length values are returned, so the padding added above is dropped.
        double[] result = new double[data.length];

        for(int i = 0; i < result.length; i++) {

            result[i] = reverseFourier[i].getReal();
        }

        return result;
    }

    /**
     * Strips the ".wav" extension and appends the 16 kHz suffix.
     */
    public final String toResampledFilename(String origFilename) {
        Intrinsics.checkNotNullParameter(origFilename, "origFilename");
        return kotlin.text.StringsKt.substringBeforeLast(origFilename, ".wav", origFilename) + "_16kHz.wav";
    }


    private FrequencyFilter() {

    }


}
