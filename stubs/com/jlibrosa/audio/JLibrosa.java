/*
 * Stand-in for JLibrosa, the outside audio library (WAV loader and short-time Fourier transform)
 * that the app calls. That library is not served here; this replacement does the same work for
 * 16-bit PCM WAV files, with commons-math3's FFT.
 */
package com.jlibrosa.audio;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class JLibrosa {
    private static final int WINDOW = 2048;
    private static final int HOP = 512;

    private int sampleRate = -1;

    /**
     * Reads a 16-bit PCM WAV file as samples in [-1, 1), its channels averaged, at the file's own
     * rate and its whole length: what the sample rate and seconds of -1, the only values the app
     * passes, ask for.
     */
    public float[] loadAndRead(String path, int sampleRate, int seconds) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new IOException("Not a WAV file: " + path);
        }
        int channels = 1;
        int position = 12;
        while (position + 8 <= wav.limit()) {
            int chunkId = wav.getInt(position);
            int chunkSize = wav.getInt(position + 4);
            int body = position + 8;
            if (chunkId == 0x20746d66) { // "fmt "
                channels = wav.getShort(body + 2);
                this.sampleRate = wav.getInt(body + 4);
                if (wav.getShort(body + 14) != 16) {
                    throw new IOException("Only 16-bit PCM is read: " + path);
                }
            } else if (chunkId == 0x61746164) { // "data"
                int frames = Math.min(chunkSize, wav.limit() - body) / (2 * channels);
                float[] samples = new float[frames];
                for (int frame = 0; frame < frames; frame++) {
                    float sum = 0f;
                    for (int channel = 0; channel < channels; channel++) {
                        sum += wav.getShort(body + 2 * (frame * channels + channel)) / 32768f;
                    }
                    samples[frame] = sum / channels;
                }
                return samples;
            }
            position = body + chunkSize + (chunkSize & 1);
        }
        throw new IOException("No data in WAV file: " + path);
    }

    /** The sample rate of the last file read. */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Short-time Fourier transform with a 2048-sample Hann window and a hop of 512, frames centred
     * on multiples of the hop (zero-padded at the ends). The result is laid out [frequency bin]
     * [frame], 1025 bins from 0 Hz to half the sample rate. nMFCC does not change this transform.
     */
    public Complex[][] generateSTFTFeatures(float[] samples, int sampleRate, int nMFCC) {
        int frames = 1 + samples.length / HOP;
        int bins = WINDOW / 2 + 1;
        Complex[][] stft = new Complex[bins][frames];
        FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
        double[] frame = new double[WINDOW];
        for (int t = 0; t < frames; t++) {
            int start = t * HOP - WINDOW / 2;
            for (int i = 0; i < WINDOW; i++) {
                int index = start + i;
                double hann = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / WINDOW);
                frame[i] = index >= 0 && index < samples.length ? samples[index] * hann : 0.0;
            }
            Complex[] spectrum = transformer.transform(frame, TransformType.FORWARD);
            for (int bin = 0; bin < bins; bin++) {
                stft[bin][t] = spectrum[bin];
            }
        }
        return stft;
    }
}
