/*
 * Switches the main screen between its recording, loading, results and playback states by changing
 * visibility and enabled flags on views looked up by id in the given activity. Each state method
 * sets only the views it lists, so what the screen shows after a call also depends on what earlier
 * calls left. stopRecording ties the flow together: it blocks the controls with the loading state
 * and loads the last recording on the IO dispatcher. Once loading has finished, it resets the
 * visualizers through DetectionRenderer.
 */
package com.sytevio.audiodetector.happycat.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sytevio.happycat.R
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchBorderView
import com.sytevio.audiodetector.happycat.extractor.StftVisualizerLiveView
import com.sytevio.audiodetector.happycat.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object RecordPlayUiHandling {

    @SuppressLint("RestrictedApi")
    fun showLoadingState(activity: Activity) {
        // Used by stopRecording and the example picker, so stopping again, playing, and changing
        // the example or pitch options are all blocked while the file loads.
        val bar = activity.findViewById<ProgressBar>(R.id.loading_indicator)
        bar.visibility = View.VISIBLE

        activity.findViewById<FloatingActionButton>(R.id.fab_stop_recording).isEnabled = false
        activity.findViewById<FloatingActionButton>(R.id.fab_stop_recording).visibility =
            View.INVISIBLE
        activity.findViewById<FloatingActionButton>(R.id.fab_play_file).visibility = View.INVISIBLE
        activity.findViewById<Spinner>(R.id.examples_spinner).isEnabled = false
        activity.findViewById<CheckBox>(R.id.show_pitch_checkbox).isEnabled = false
        activity.findViewById<CheckBox>(R.id.result_pitch_checkbox).isEnabled = false
        // Both pitch boxes are forced to checked while they cannot be changed, whatever the user
        // had chosen before.
        activity.findViewById<CheckBox>(R.id.show_pitch_checkbox).isChecked = true
        activity.findViewById<CheckBox>(R.id.result_pitch_checkbox).isChecked = true
    }

    @SuppressLint("RestrictedApi")
    fun showResultsView(activity: Activity) {
        // Brings back the play and start buttons and the result panel with its background, and
        // hides stop, so only a new recording or playback can follow.
        activity.findViewById<FloatingActionButton>(R.id.fab_play_file).visibility = View.VISIBLE
        activity.findViewById<ConstraintLayout>(R.id.result_container).visibility = View.VISIBLE
        activity.findViewById<ConstraintLayout>(R.id.result_container_background).visibility =
            View.VISIBLE

        activity.findViewById<FloatingActionButton>(R.id.fab_start_recording).visibility =
            View.VISIBLE
        activity.findViewById<FloatingActionButton>(R.id.fab_stop_recording).visibility =
            View.INVISIBLE
    }

    @SuppressLint("RestrictedApi")
    fun showRecordingState(activity: Activity) {
        // Only the frequency section stays visible; the initial, intro and results sections are
        // hidden through DetectionRenderer.
        DetectionRenderer.updateLayout(
            activity,
            visibleInitial = false,
            visibleIntro = false,
            visibleResults = false,
            visibleFrequency = true
        )
        activity.findViewById<StftVisualizerLiveView>(R.id.live_frequency_view).visibility =
            View.VISIBLE
        // The live spectrum view is shown and the pitch border is hidden while recording runs.
        activity.findViewById<PitchBorderView>(R.id.pitch_border_view).visibility = View.INVISIBLE

        // Moves the example picker back to its first entry when a new recording starts.
        activity.findViewById<Spinner>(R.id.examples_spinner).setSelection(0)

        activity.findViewById<FloatingActionButton>(R.id.fab_stop_recording).visibility =
            View.VISIBLE
        activity.findViewById<FloatingActionButton>(R.id.fab_stop_recording).isEnabled = true
        activity.findViewById<ConstraintLayout>(R.id.result_container).visibility = View.INVISIBLE
        activity.findViewById<ConstraintLayout>(R.id.result_container_background).visibility =
            View.INVISIBLE

        activity.findViewById<FloatingActionButton>(R.id.fab_start_recording).visibility =
            View.INVISIBLE
        activity.findViewById<FloatingActionButton>(R.id.fab_play_file).visibility = View.INVISIBLE
    }

    @SuppressLint("RestrictedApi")
    @TargetApi(24)
    fun hideControls(viewModel: MainViewModel, activity: Activity) {
        // Playback is started before the buttons are hidden, leaving no start, play or stop button
        // to press while it runs.
        viewModel.playRecording(activity)
        activity.findViewById<FloatingActionButton>(R.id.fab_play_file).visibility = View.INVISIBLE
        activity.findViewById<FloatingActionButton>(R.id.fab_start_recording).visibility =
            View.INVISIBLE
        activity.findViewById<FloatingActionButton>(R.id.fab_play_file).visibility = View.INVISIBLE
        activity.findViewById<FloatingActionButton>(R.id.fab_stop_recording).visibility =
            View.INVISIBLE
    }

    @SuppressLint("RestrictedApi")
    fun stopRecording(
        viewModel: MainViewModel,
        context: Activity,
        uiScope: CoroutineScope
    ) {
        // Runs before the coroutine is launched, so the controls are blocked at once rather than
        // after the coroutine is first scheduled.
        showLoadingState(context)
        uiScope.launch {
            // withContext suspends until loadLastFile returns, so the reset below runs only after
            // the file is loaded, back on the scope's own dispatcher; if loading throws, the reset
            // is skipped.
            withContext(Dispatchers.IO) {
                viewModel.loadLastFile(context)
            }

            DetectionRenderer.resetVisualizers(viewModel, context)
        }
    }
}
