/*
 * Tests PitchClassifier on the JVM with hand-built (time in seconds, pitch in Hz) pairs. The
 * verdict helper joins the classification and the trimmed comment into one string. The tests cover
 * the early exits, the score bands behind each verdict and its certainty, and the segmenter's gap
 * and midpoint splits.
 */
package com.sytevio.audiodetector.happycat.classifier.dsp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class PitchClassifierTest {

    private val classifier = PitchClassifier()

    /** Samples a tenth of a second apart, from time 0. */
    private fun tenths(vararg pitches: Int) = pitches.mapIndexed { i, pitch -> Pair(i / 10f, pitch.toFloat()) }

    /** 500 Hz samples at the given times. */
    private fun at(vararg times: Float) = times.map { Pair(it, 500f) }

    /**
     * The comment is trimmed so that surrounding whitespace does not affect the string match.
     */
    private fun verdict(samples: List<Pair<Float, Float>>) =
        classifier.classify(samples).let { "${it.classification}: ${it.comment.trim()}" }

    @Test
    fun earlyExitsDecideBeforeAnyScore() {
        assertEquals("Unknown: No samples", verdict(emptyList()))
        assertEquals(Classification.Purr, classifier.classify(tenths(200, 250)).classification)
        // Two 300 Hz samples still end as a purr, but by a different exit than the 200/250 pair,
        // since the comment names the missing meow pitch.
        assertEquals("Purr: No meow pitch found", verdict(tenths(300, 300)))
        // the longest gap-free run holds only 200 Hz, the 1000 Hz run after the gap is shorter
        val lowLongRun = tenths(200, 200, 200, 200, 200) +
            listOf(Pair(1.0f, 1000f), Pair(1.1f, 1000f), Pair(1.2f, 1000f))
        assertEquals("Unknown: The sound pitches were too few", verdict(lowLongRun))
        // unpitched samples take no part: the single 400 Hz sample is too short, not a purr
        assertEquals("Unknown: The sound found was too short", verdict(tenths(0, 0, 400)))
        // Three samples a tenth of a second apart span only 0.2 s, which counts as too short.
        assertEquals("Unknown: The sound found was too short", verdict(tenths(500, 500, 500)))
        // The split falls at the middle of the time span, 0.185 s, which leaves only the 0 s
        // sample in the first half; the next case instead leaves only 0.35 s in the second half.
        assertEquals("Unknown: First half too short", verdict(at(0f, 0.35f, 0.36f, 0.37f)))
        assertEquals("Unknown: Second half too short", verdict(at(0f, 0.01f, 0.02f, 0.35f)))
    }

    @Test
    fun scoreBandsGiveVerdictAndCertainty() {
        // Eleven pitches rising by 200 Hz over one second give a sure content verdict, while the
        // 30 Hz rise on the next line gives only pretty sure.
        assertEquals("Content: Sure", verdict(tenths(*IntArray(11) { 450 + 20 * it })))
        assertEquals("Content: Pretty sure", verdict(tenths(*IntArray(11) { 500 + 3 * it })))
        assertEquals("Content: Not that sure", verdict(tenths(*IntArray(11) { 500 })))
        assertEquals(
            "NoDecision: Could not make decision",
            verdict(tenths(500, 500, 500, 500, 500, 500, 500, 510, 505, 500, 505))
        )
        assertEquals(
            "Discontent: Pretty sure",
            verdict(tenths(520, 520, 520, 520, 520, 520, 510, 508, 506, 504, 502))
        )
        // A fall of 30 Hz reads as sure, although a rise of 30 Hz reads as only pretty sure, so
        // the bands are not mirror images.
        assertEquals("Discontent: Sure", verdict(tenths(*IntArray(11) { 530 - 3 * it })))
    }

    @Test
    fun segmenterSplitsAtGapsAndAtTheMiddle() {
        val segmenter = PitchClassifier.SEGMENTER
        val withGap = at(0f, 0.1f, 0.6f, 0.7f, 0.8f)
        // The half-second gap between 0.1 s and 0.6 s splits the list, and the three-sample run is
        // returned over the two-sample one.
        assertEquals(withGap.subList(2, 5), segmenter.splitAtGaps(withGap))
        val noGap = tenths(500, 500, 500)
        // Without a gap the very same list instance comes back, not a copy.
        assertSame(noGap, segmenter.splitAtGaps(noGap))

        val sound = at(1.0f, 1.2f, 1.5f, 1.8f, 2.0f)
        val halves = segmenter.findSplitPoint(sound)!!
        assertEquals(sound.subList(0, 3), halves.first)
        assertEquals(sound.subList(3, 5), halves.second)
        // A single sample cannot be halved, so no split point is returned.
        assertNull(segmenter.findSplitPoint(tenths(500)))
    }
}
