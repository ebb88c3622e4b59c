package com.sytevio.audiodetector.happycat.extractor

import android.content.Context
import com.sytevio.happycat.R
import org.apache.commons.math3.complex.Complex

/**
 * Turns recorded PCM bytes into samples, and STFT values into magnitudes between 0 and 1 for the
 * visualizers.
 */
object SpectrogramUtils {

	/**
	 * Reads count 16-bit little-endian samples from bytes into floats in [-1, 1), e.g. the bytes
	 * 0x00, 0x40 give 0.5.
	 */
	fun pcmToFloat(bytes: ByteArray, srcOffset: Int, floats: FloatArray, dstOffset: Int, count: Int) {
		for (i in 0 until count) {
			val low = bytes[srcOffset + 2 * i].toInt() and 0xFF
			val high = bytes[srcOffset + 2 * i + 1].toInt()
			floats[dstOffset + i] = ((high shl 8) or low) / 32768f
		}
	}

	/**
	 * Magnitudes per frequency row, divided by the peak of the whole spectrogram. Null stays null.
	 */
	fun normalizeSpectrogram(stft: Array<Array<Complex>>?): List<List<Float>>? {
		val magnitudes = stft?.let { toMagnitudes(it) } ?: return null
		return divide(magnitudes, peak(magnitudes))
	}

	/**
	 * Normalizes one live buffer by the larger of its own peak and floor / falloff, so a quiet
	 * buffer after a loud one stays dark. The reference used is returned as the next floor.
	 */
	fun normalizeWithFloor(stft: Array<Array<Complex>>, floor: Float, falloff: Int): Pair<List<List<Float>>, Float> {
		val magnitudes = toMagnitudes(stft)
		val reference = maxOf(peak(magnitudes), floor / falloff)
		return Pair(divide(magnitudes, reference), reference)
	}

	/**
	 * The spectrogram colours, from the loudest to the quietest.
	 */
	fun getGradientColors(context: Context): IntArray {
		val colors = context.resources.obtainTypedArray(R.array.spectrogram_colors)
		val gradient = IntArray(colors.length()) { colors.getColor(it, 0) }
		colors.recycle()
		return gradient
	}

	private fun toMagnitudes(stft: Array<Array<Complex>>): List<List<Float>> =
		stft.map { row -> row.map { it.abs().toFloat() } }

	private fun peak(magnitudes: List<List<Float>>): Float =
		magnitudes.maxOfOrNull { row -> row.maxOrNull() ?: 0f } ?: 0f

	private fun divide(magnitudes: List<List<Float>>, reference: Float): List<List<Float>> =
		magnitudes.map { row -> row.map { if (reference > 0f) it / reference else 0f } }
}
