/*
 * Drives the app's recording screen under Robolectric with native graphics, so the tests can count
 * pixels that views actually drew. Synthetic sounds from meow() and purr() reach the recorder
 * through ShadowAudioRecord's source provider. The first two tests grant the microphone before
 * launching, because recording only starts once the permission is held; the third launches without
 * it. Together they check the verdict text, the live views during capture, the written WAV header
 * and length, the analysis views after stopping, and that an ungranted tap only requests
 * permission.
 */
package com.sytevio.audiodetector.happycat

import android.Manifest
import android.view.View
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchBorderView
import com.sytevio.happycat.R
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordTest {

    @Test
    fun recordedSoundsGetTheirVerdicts() {
        grantMicrophone()
        val activity = launch()
        // A contour rising from 450 to 650 Hz is expected to read as content, and the same two
        // pitches falling as discontent.
        assertEquals("CONTENT", activity.recordAndAnalyse(meow(450.0, 650.0)))
        assertEquals("DISCONTENT", activity.recordAndAnalyse(meow(650.0, 450.0)))
        assertEquals("PURR", activity.recordAndAnalyse(purr()))
    }

    @Test
    fun recordingShowsLiveSpectrumAndTimeThenDrawsTheWrittenWav() {
        grantMicrophone()
        val activity = launch()
        val source = meow(450.0, 650.0)
        // The provider must be in place before the start tap, so that the recorder reads from this
        // source.
        ShadowAudioRecord.setSourceProvider { source }
        activity.click(R.id.fab_start_recording)
        val times = mutableSetOf<String>()
        // The timer label changes while polling continues, so each poll adds its text to the set;
        // the loop stops once more than 2.2 s has been delivered, which is late enough for both
        // "0:01" and "0:02" to have shown.
        waitFor {
            times += activity.text(R.id.recording_time_textview)
            source.delivered >= 2.2
        }
        assertTrue(times.containsAll(listOf("0:01", "0:02")))
        assertTrue(drawnPixels(activity.findViewById(R.id.live_frequency_view)) > 0)

        activity.click(R.id.fab_stop_recording)
        assertEquals("CONTENT", activity.awaitVerdict())

        val wav = File(activity.filesDir, "AudioRecorder/tempCat.wav").readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size field counts everything after the "RIFF" id and itself, hence the file
        // length minus 8.
        assertEquals(wav.size - 8, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(2, header.getShort(22).toInt())
        assertEquals(44100, header.getInt(24))
        // The byte rate is 44100 frames × 2 channels × 2 bytes = 176400.
        assertEquals(44100 * 4, header.getInt(28))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        // The data size equal to the file length minus 44 means the header is exactly 44 bytes,
        // with no extra chunks.
        assertEquals(wav.size - 44, header.getInt(40))
        // every captured chunk is in the file: about as long as the sound given
        assertEquals(source.delivered, (wav.size - 44) / 4 / 44100.0, 0.2)

        assertTrue(drawnPixels(activity.findViewById(R.id.stft_visualizer_view)) > 1000)
        assertTrue(drawnPixels(activity.findViewById(R.id.all_pitch_detected_view)) > 0)
        assertTrue(drawnPixels(activity.findViewById(R.id.pitch_classification_view)) > 0)
        // the markers frame the tone, which starts 0.3 s in and lasts a second
        val border = activity.findViewById<PitchBorderView>(R.id.pitch_border_view)
        // Converts seconds to marker pixels, assuming the border view spans the whole delivered
        // sound; for example, 1000 px over 2.5 s gives 400 px/s.
        val pixelsPerSecond = border.width / source.delivered
        // The markers are expected at about 0.26 s and 1.34 s, each within 0.1 s expressed in
        // pixels.
        assertEquals(0.26 * pixelsPerSecond, border.startXmarker.toDouble(), 0.1 * pixelsPerSecond)
        assertEquals(1.34 * pixelsPerSecond, border.endXmarker.toDouble(), 0.1 * pixelsPerSecond)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.result_container).visibility)
        // Advancing the main looper by a second lets delayed work, such as the indicator's fade,
        // finish before its alpha is read.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, activity.findViewById<View>(R.id.content_indicator).alpha)
        assertFalse(activity.text(R.id.classification_comment_textview).isEmpty())
    }

    @Test
    fun withoutPermissionTheRecordTapOnlyAsksForIt() {
        val activity = launch()
        // Keeps the launch-time request, so the identity check below proves that the tap issued a
        // new request.
        val askedAtStart = shadowOf(activity).lastRequestedPermission
        activity.click(R.id.fab_start_recording)
        val asked = shadowOf(activity).lastRequestedPermission
        assertNotSame(askedAtStart, asked)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // A disabled stop button and a still-visible start button show that recording never began.
        assertFalse(activity.findViewById<View>(R.id.fab_stop_recording).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fab_start_recording).visibility)
    }
}
