/*
 * Holds one clip's magnitude vector, sample rate and grid of complex STFT values, and compares
 * instances by array contents.
 */
package com.sytevio.audiodetector.happycat.extractor

import org.apache.commons.math3.complex.Complex

data class AudioStft(
	val magnitudeVector: FloatArray,
	val sampleRate: Int,
	val stftComplexValues: Array<Array<Complex>>
) {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as AudioStft

		if (!magnitudeVector.contentEquals(other.magnitudeVector)) return false
		if (sampleRate != other.sampleRate) return false
		// contentDeepEquals compares the nested Complex rows element by element, because plain
		// array equality compares references and equal data would never match.
		if (!stftComplexValues.contentDeepEquals(other.stftComplexValues)) return false

		return true
	}

	override fun hashCode(): Int {
		var result = magnitudeVector.contentHashCode()
		result = 31 * result + sampleRate
		result = 31 * result + stftComplexValues.contentDeepHashCode()
		return result
	}
}
