/*
 * Estimates a pitch track from an audio file. detectPitchFromAudio calls tryGetPitchList, which
 * suspends until the file is transcoded to 16 kHz mono 16-bit PCM, reads the samples as floats in
 * [-1, 1), passes them through FrequencyFilter and runs a TFLite model loaded from assets. The
 * model's per-frame pitch and uncertainty outputs are gated by confidence and mapped to hertz,
 * then paired with timestamps scaled by the speed factor. A new interpreter is created and closed
 * on each call, and the only shared state is the thread count.
 */
package com.sytevio.audiodetector.happycat.classifier.dsp

import android.content.Context
import android.media.AudioFormat
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil
import kotlin.math.pow
import org.tensorflow.lite.Interpreter
import transcoder.AudioTranscoder
import transcoder.AudioTranscoder.AudioFile
import transcoder.TranscodeCallback

class PitchDetectionUseCase {

    /**
     * Thread count given to every interpreter that createInterpreter builds.
     */
    private var numThreads = 4

    private fun readPcmSamples(path: String): FloatArray {
        // Read 16-bit little-endian samples from the file as floats.
        val bytes: ByteArray = readFileBytes(path)

        val shorts =
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val aS = ShortArray(bytes.size / 2)
        // Integer division drops a trailing odd byte, so a 7-byte file yields 3 samples.
        shorts.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aS)
        val audioSamples: MutableList<Short> = ArrayList(aS.size)
        for (i in aS.indices) {
            audioSamples.add(aS[i])
        }

        // Dividing by 32768 maps -32768 to -1.0 and 32767 to just under 1.0.
        val audioFloats = FloatArray(audioSamples.size) { audioSamples[it] / 32768.0f }
        return audioFloats
    }

    // This converts the pitch value between 0.-1. from the model
    // output back to frequency.
    private fun toFrequency(pitchOutput: Float): Double {
        val PT_SLOPE = 63.07
        val FMIN = 10.0
        val BINS_PER_OCTAVE = 12.0
        // Example: an output of 0.5 gives cqt_bin 25.58 + 31.535 = 57.115, and 10 * 2^(57.115 /
        // 12) is about 271 Hz.
        val cqt_bin = pitchOutput * PT_SLOPE + 25.58

        // Zero is the value runPitchModel substitutes for low-confidence frames, so it maps to 0
        // Hz instead of the roughly 44 Hz the formula would give.
        return if (pitchOutput != 0f) {
            FMIN * 2.0.pow(cqt_bin / BINS_PER_OCTAVE)
        } else {
            0.0
        }
    }

    private fun runPitchModel(fs: FloatArray, interpreter: Interpreter): DoubleArray {
        // The arrays are sized for one output frame per 512 input samples, rounded up: 16000
        // samples give ceil(31.25) = 32 frames.
        val divByFs = fs.size / 512.0
        val outputSize = ceil(divByFs).toInt()

        // Output tensors
        val outputs: MutableMap<Int, Any> = HashMap()
        val pitches = FloatArray(outputSize)
        val uncertainty = FloatArray(outputSize)

        // Map output tensors
        outputs[0] = pitches
        outputs[1] = uncertainty

        // Run inference on float array
        try {
            interpreter.runForMultipleInputsOutputs(arrayOf(fs), outputs)
        } catch (ex: Exception) {
            Log.e("EXCEPTION", "$ex")
        }

        // Log output tensors
        Log.i("PITCHES", "${pitches.contentToString()}")
        Log.i("PITCHES_SIZE", "$outputSize")
        Log.i("UNCERTAIN", "${uncertainty.contentToString()}")
        Log.i("UNCERTAIN_SIZE", "$outputSize")

        // Convert pitches to frequencies
        val freqs = mutableListOf<Float>()
        for (i in 0 until outputSize) {
            // A frame is kept only when the confidence 1 - uncertainty is at least 0.9. For
            // example, uncertainty 0.05 passes, while 0.2 is replaced by 0.
            freqs += if ((1 - uncertainty[i]) >= 0.9) pitches[i] else 0.0F
        }
        return DoubleArray(freqs.size) { toFrequency(freqs[it]) }
    }

    // Initialise TFlite interpreter with model and num threads
    private fun createInterpreter(
        context: Context,
        modelFile: String,
        isQuantized: Boolean
    ): Interpreter {
        val interpreterOptions = Interpreter.Options()
        interpreterOptions.setNumThreads(numThreads)
        // The caller owns the returned interpreter and must close it, as tryGetPitchList does
        // after inference.
        val interpreter = Interpreter(mapModelFile(context, modelFile), interpreterOptions)
        return interpreter
    }

    // Map model file from assets to MappedByteBuffer
    // which can be loaded into TFLite interpreter.
    private fun mapModelFile(context: Context, modelFile: String): MappedByteBuffer {
        // The asset descriptor carries the model's offset and length within its containing file,
        // so only that range is mapped. The mapping stays usable after the descriptor is closed
        // below.
        val fileDescriptor = context.assets.openFd(modelFile)
        val dataInputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val dataChannel = dataInputStream.channel

        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        val modelBuf: MappedByteBuffer = dataChannel.map(
            FileChannel.MapMode.READ_ONLY,
            startOffset,
            declaredLength
        )
        fileDescriptor.close()
        return modelBuf
    }

    private fun readFileBytes(path: String): ByteArray {
        // Read bytes from a file.
        val buffer = ByteArrayOutputStream()
        val inputStream = BufferedInputStream(FileInputStream(path))
        val b = ByteArray(1024)
        var readBytes = 0
        // read returns -1 at the end of the stream, which ends the loop.
        while (inputStream.read(b).also { readBytes = it } > 0) {
            buffer.write(b, 0, readBytes)
        }
        inputStream.close()
        buffer.flush()
        return buffer.toByteArray()
    }

    suspend fun detectPitchFromAudio(path: String, context: Context, speed: Float = 1f): List<Pair<Float, Float>> {

        try {
            // The speed is passed inverted, so the transcoder treats the input as sampled at 44100
            // / speed Hz.
            val (audio, pitches) = tryGetPitchList(path, context, 1f / speed)

            // The duration in seconds assumes 16 kHz samples and is taken from the filtered array
            // returned by tryGetPitchList.
            val duration = audio.size.toFloat() / 16000.toFloat()

            // Example: with 100 pitches, 2 s of audio and speed 2, frame 50 gets time 0.5 * 2 *
            // 0.5 = 0.5 s, and its frequency is doubled.
            return pitches.mapIndexed { index, pitch ->
                Pair((index.toFloat() / pitches.size * duration) * (1f / speed), pitch.toFloat() * speed)
            }
        } catch (e: Exception) {
            "exception caught: $e".also(::println)
            throw e
        }
    }

    internal suspend fun transcodeAudio(path: String, speed: Float): String {

        return suspendCoroutine { continuation ->
            val inputFile = File(path)

            val outputPath = FrequencyFilter.INSTANCE.toResampledFilename(path)
            val outputFile = File(outputPath)

            val callback = object : TranscodeCallback {
                override fun onStart() {}
                override fun onFailure(message: String) {}

                override fun onSuccess(result: AudioFile) {
                    // Only onSuccess resumes the coroutine; onStart and onFailure do nothing.
                    continuation.resume(outputPath)
                }
            }

            // For example, speed 0.5 declares the source as 22050 Hz stereo, while the output is
            // always 16 kHz mono.
            val sampleRate = (44100 * speed).toInt()

            AudioTranscoder.transcode(
                AudioFile(inputFile.absolutePath, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
                AudioFile(outputFile.absolutePath, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                callback
            )
        }
    }

    internal suspend fun tryGetPitchList(
        path: String,
        context: Context,
        speed: Float
    ): Pair<FloatArray, DoubleArray> {
        val outputPath = transcodeAudio(path, speed)

        val audioFloats = readPcmSamples(outputPath)

        // The samples are converted to doubles because the filter takes a DoubleArray. A null
        // result throws NullPointerException through the !! operator.
        val filteredAudio =
            FrequencyFilter.INSTANCE.filterFrequencies(
                audioFloats.map { it.toDouble() }.toDoubleArray(),
                290.0,
                16000.0,
                false
            )!!

        val filterFloats = filteredAudio.map { it.toFloat() }.toFloatArray()

        val interpreter = createInterpreter(context, SPICE_MODEL_NAME, true)
        val pitchList = runPitchModel(filterFloats, interpreter)
        interpreter.close()

        // The filtered samples are returned so that the caller's duration matches the audio
        // actually fed to the model.
        return Pair(filterFloats, pitchList)
    }

    companion object {
        private const val SPICE_MODEL_NAME = "lite-model_spice_1.tflite"
    }
}
