/*
 * Robolectric tests of the example recordings on the main screen: choosing them, the verdict and
 * layers their analysis draws, playback of the chosen one, the quality spinner's redraw, the
 * pitch-layer checkboxes and reclassification when the border markers are dragged. Most tests
 * start as a returning user through launch() and wait for the background analysis with
 * awaitVerdict before looking at the screen. Native graphics mode is needed because drawnPixels
 * and snapshot render views into bitmaps.
 */
package com.sytevio.audiodetector.happycat

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchBorderView
import com.sytevio.audiodetector.happycat.support.Quality
import com.sytevio.audiodetector.happycat.viewmodel.MainViewModel
import com.sytevio.happycat.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExamplesTest {

    /**
     * Position 2 is rising.wav (prompt first, then names sorted); waiting for the verdict makes
     * sure the extraction and the drawn layers exist before a test looks at them.
     */
    private fun launchWithRisingExample() = launch().apply {
        chooseExample(2)
        awaitVerdict()
    }

    @Test
    fun examplesAreAnalysedAndThenPlayed() {
        val activity = launch()
        val spinner = activity.findViewById<Spinner>(R.id.examples_spinner)
        // The exact list also checks that the spinner holds the prompt and then only the .wav
        // assets, in name order.
        assertEquals(listOf("Examples", "falling.wav", "rising.wav"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })

        activity.chooseExample(2)
        assertEquals("CONTENT", activity.awaitVerdict())
        // Pixel counts are checked against thresholds, not exact images, so only that something
        // coloured was drawn is tested.
        assertTrue(drawnPixels(activity.findViewById(R.id.stft_visualizer_view)) > 1000)
        assertTrue(drawnPixels(activity.findViewById(R.id.all_pitch_detected_view)) > 0)
        assertTrue(drawnPixels(activity.findViewById(R.id.pitch_classification_view)) > 0)
        val border = activity.findViewById<PitchBorderView>(R.id.pitch_border_view)
        // The markers must lie strictly inside the view and in order: start at least 1, end after
        // start, end below the width.
        assertTrue(border.startXmarker in 1 until border.endXmarker && border.endXmarker < border.width)

        activity.chooseExample(1)
        assertEquals("DISCONTENT", activity.awaitVerdict())
        // Choosing the prompt must start nothing: the loading indicator stays hidden and the
        // earlier verdict stays on screen.
        activity.chooseExample(0)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loading_indicator).visibility)
        assertEquals("DISCONTENT", activity.text(R.id.classification_textview))

        val players = mutableListOf<ShadowMediaPlayer>()
        // Listeners are set only now, so the single recorded player is the one made by the play
        // button; the media info gives a 1000 ms duration so the shadow player can prepare and
        // start.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        activity.click(R.id.fab_play_file)
        // Playback must use the cached copy of the last chosen example, falling.wav, not the asset
        // itself.
        val example = Uri.fromFile(File(activity.cacheDir, "falling.wav"))
        assertEquals(DataSource.toDataSource(activity, example), players.single().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    }

    @Test
    fun tappingTheExampleItemMovesTheTourToItsExamplesStep() {
        val activity = launch(returning = false)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        val spinner = activity.findViewById<Spinner>(R.id.examples_spinner)
        // Robolectric shows no list for Spinner.performClick, so only the tour step is seen here
        for (part in listOf(R.id.spinner_item_text, R.id.my_spinner_image)) {
            // Clearing the text first proves that each part's tap sets the examples step itself,
            // rather than leaving it from the previous tap.
            activity.findViewById<TextView>(R.id.tour_text_view).text = ""
            spinner.selectedView.findViewById<View>(part).performClick()
            idle()
            assertEquals(activity.getString(R.string.tour_examples), activity.text(R.id.tour_text_view))
        }
    }

    @Test
    fun modeSetsTheQualityAndRedrawsTheSpectrogram() {
        val activity = launchWithRisingExample()
        val spectrogram = activity.findViewById<View>(R.id.stft_visualizer_view)
        // Compares renderings before and after the change; they can differ only if the redraw used
        // the new quality, so the launch quality must not already be MEDIUM.
        val high = snapshot(spectrogram)
        activity.findViewById<Spinner>(R.id.mode_spinner).setSelection(Quality.MEDIUM.ordinal)
        idle()
        assertEquals(Quality.MEDIUM, ViewModelProvider(activity)[MainViewModel::class.java].sensitivity)
        assertFalse(high.sameAs(snapshot(spectrogram)))
    }

    @Test
    fun checkboxesShowAndHideThePitchLayers() {
        val activity = launchWithRisingExample()
        for ((box, layer) in listOf(
            R.id.show_pitch_checkbox to R.id.all_pitch_detected_view,
            R.id.result_pitch_checkbox to R.id.pitch_classification_view
        )) {
            activity.click(box)
            assertEquals(View.INVISIBLE, activity.findViewById<View>(layer).visibility)
            activity.click(box)
            assertEquals(View.VISIBLE, activity.findViewById<View>(layer).visibility)
        }
    }

    @Test
    fun draggingAMarkerClassifiesThePitchesBetweenTheMarkersAgain() {
        val activity = launchWithRisingExample()
        val border = activity.findViewById<PitchBorderView>(R.id.pitch_border_view)
        val boxes = listOf(R.id.show_pitch_checkbox, R.id.result_pitch_checkbox).map { activity.findViewById<CheckBox>(it) }
        // Both boxes are unchecked first, so finding them checked after the drag shows that
        // reclassification turned the layers back on.
        boxes.forEach { it.isChecked = false }
        // Touches at height 10 with x in view pixels.
        fun touch(action: Int, x: Int) = border.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), 10f, 0))
        fun drag(from: Int, to: Int) {
            touch(MotionEvent.ACTION_DOWN, from)
            // Only one of the two loops moves: from 700 to 360 the rising range is empty and
            // downTo steps 700, 699, …, 360 one pixel at a time; for a rising drag it is the other
            // way round.
            for (x in from..to step 1) touch(MotionEvent.ACTION_MOVE, x)
            for (x in from downTo to) touch(MotionEvent.ACTION_MOVE, x)
            touch(MotionEvent.ACTION_UP, to)
            idle()
        }
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        // Length of the sound in seconds, taking the magnitude vector as 44100 samples per second.
        val seconds = viewModel.extraction!!.magnitudeVector.size / 44100f

        drag(border.endXmarker, border.width / 2)
        assertEquals(border.width / 2, border.endXmarker)
        // The first value of each kept pair is compared with seconds, so it is a time; every kept
        // pitch must lie before the new end marker at mid-width.
        val kept = viewModel.pitchClassificationResult.value!!.result.filteredTimePitch
        assertTrue(kept.isNotEmpty() && kept.all { it.first < seconds / 2 })
        assertEquals("CONTENT", activity.text(R.id.classification_textview))
        assertTrue(boxes.all { it.isChecked })

        // both markers behind the sound's end
        drag(border.endXmarker, border.width - 1)
        // The end marker is moved to width - 1 first, so the start marker can reach width - 3
        // without passing it; no pitch lies between them, giving UNKNOWN with the comment "No
        // samples".
        drag(border.startXmarker, border.width - 3)
        assertEquals(border.width - 3, border.startXmarker)
        assertEquals("UNKNOWN", activity.text(R.id.classification_textview))
        assertEquals("No samples", activity.findViewById<TextView>(R.id.classification_comment_textview).text.toString())
    }
}
