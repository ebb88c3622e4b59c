/*
 * Stand-in for the TensorFlow Lite runtime that runs the pitch model. The served runtime needs
 * Android's native libraries, which this JVM host lacks, and the model file cannot be had. This
 * replacement does the model's job itself: it takes 16 kHz samples and, for each 512-sample frame,
 * estimates the fundamental frequency with a normalised difference function (autocorrelation).
 * Output 0 gets the pitch on the model's scale (the inverse of PitchDetectionUseCase.toFrequency),
 * output 1 the uncertainty: near 0 for a clear pitch, 1 where none is found. The model buffer
 * handed in is not read.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME = 512;
    private static final int MIN_LAG = SAMPLE_RATE / 2000;
    private static final int MAX_LAG = SAMPLE_RATE / 50;

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    public Interpreter(ByteBuffer model, Options options) {
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        float[] samples = (float[]) inputs[0];
        float[] pitches = (float[]) outputs.get(0);
        float[] uncertainties = (float[]) outputs.get(1);
        for (int frame = 0; frame < pitches.length; frame++) {
            pitches[frame] = 0f;
            uncertainties[frame] = 1f;
            int start = frame * FRAME;
            double[] difference = new double[MAX_LAG + 1];
            double energy = 0;
            for (int lag = 1; lag <= MAX_LAG; lag++) {
                for (int i = start; i < start + FRAME; i++) {
                    double delta = sample(samples, i) - sample(samples, i + lag);
                    difference[lag] += delta * delta;
                }
            }
            for (int i = start; i < start + FRAME; i++) {
                energy += sample(samples, i) * sample(samples, i);
            }
            if (energy / FRAME < 1e-6) {
                continue;
            }
            // Cumulative mean normalised difference: the first dip below 0.2 is the period.
            double sum = 0;
            double[] normalised = new double[MAX_LAG + 1];
            for (int lag = 1; lag <= MAX_LAG; lag++) {
                sum += difference[lag];
                normalised[lag] = difference[lag] * lag / sum;
            }
            for (int lag = MIN_LAG; lag < MAX_LAG; lag++) {
                if (normalised[lag] < 0.2 && normalised[lag] <= normalised[lag + 1]) {
                    double before = normalised[lag - 1];
                    double after = normalised[lag + 1];
                    double curve = before - 2 * normalised[lag] + after;
                    double period = lag + (curve > 0 ? (before - after) / (2 * curve) : 0);
                    double bin = 12 * Math.log(SAMPLE_RATE / period / 10.0) / Math.log(2);
                    pitches[frame] = (float) ((bin - 25.58) / 63.07);
                    uncertainties[frame] = (float) Math.min(1.0, normalised[lag]);
                    break;
                }
            }
        }
    }

    private static double sample(float[] samples, int index) {
        return index < samples.length ? samples[index] : 0.0;
    }

    @Override
    public void close() {
    }
}
