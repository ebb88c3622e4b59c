/*
 * Stand-in for the outside audio transcoder that PitchDetectionUseCase calls. It is not served
 * here; this replacement reads the 16-bit samples of the input WAV as the input description says
 * (its rate and channels), mixes them to the output's channels, resamples them linearly to the
 * output's rate and writes them to the output path as raw 16-bit little-endian samples.
 */
package transcoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AudioTranscoder {

    /** A file with its sample rate, channel mask (12 stereo, 4 mono) and encoding (2: 16-bit). */
    public static class AudioFile {
        final String path;
        final int sampleRate;
        final int channels;

        public AudioFile(String path, int sampleRate, int channelMask, int encoding) {
            this.path = path;
            this.sampleRate = sampleRate;
            this.channels = Integer.bitCount(channelMask);
        }
    }

    public static void transcode(AudioFile in, AudioFile out, TranscodeCallback callback) {
        callback.onStart();
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(in.path))).order(ByteOrder.LITTLE_ENDIAN);
            int data = 12;
            while (wav.getInt(data) != 0x61746164) { // "data"
                data += 8 + wav.getInt(data + 4);
            }
            int frames = Math.min(wav.getInt(data + 4), wav.limit() - data - 8) / (2 * in.channels);
            float[][] mixed = new float[out.channels][frames];
            for (int frame = 0; frame < frames; frame++) {
                float sum = 0f;
                for (int channel = 0; channel < in.channels; channel++) {
                    sum += wav.getShort(data + 8 + 2 * (frame * in.channels + channel));
                }
                for (int channel = 0; channel < out.channels; channel++) {
                    mixed[channel][frame] = out.channels == in.channels
                            ? wav.getShort(data + 8 + 2 * (frame * in.channels + channel))
                            : sum / in.channels;
                }
            }
            int outFrames = (int) ((long) frames * out.sampleRate / in.sampleRate);
            ByteBuffer pcm = ByteBuffer.allocate(outFrames * out.channels * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < outFrames; i++) {
                double source = (double) i * in.sampleRate / out.sampleRate;
                int index = (int) source;
                for (int channel = 0; channel < out.channels; channel++) {
                    float[] samples = mixed[channel];
                    float next = index + 1 < frames ? samples[index + 1] : samples[index];
                    pcm.putShort((short) Math.round(samples[index] + (next - samples[index]) * (source - index)));
                }
            }
            Files.write(Paths.get(out.path), pcm.array());
        } catch (IOException | RuntimeException e) {
            callback.onFailure(String.valueOf(e));
            return;
        }
        callback.onSuccess(out);
    }
}
