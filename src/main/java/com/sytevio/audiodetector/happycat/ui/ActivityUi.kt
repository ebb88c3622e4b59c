/*
 * Sets up the main screen's controls for one activity: the microphone permission request,
 * checkbox-driven layer visibility, the examples and quality spinners, a touch hook that feeds the
 * guided tour, and the ad banner. Every function looks its views up with findViewById, so it must
 * run after the activity's layout is set. Both spinners share state kept in MainViewModel.
 * Choosing an example sets fileName and runs the analysis. The mode spinner stores the chosen
 * Quality as sensitivity and redraws from the view model's extraction and featureFrames.
 */
package com.sytevio.audiodetector.happycat.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ads.AdView
import com.sytevio.audiodetector.happycat.extractor.StftVisualizerView
import com.sytevio.audiodetector.happycat.support.Quality
import com.sytevio.audiodetector.happycat.viewmodel.MainViewModel
import com.sytevio.happycat.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wires the main screen's permission request, layer toggles, spinners and ad banner.
 */
object ActivityUi {

    /**
     * Asks only while RECORD_AUDIO is not granted, with request code 0; the answer arrives later
     * through the activity's permission callback, so nothing here waits for it.
     */
    fun requestRecordPermission(activity: Activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.RECORD_AUDIO), 0
            )
        }
    }

    /**
     * The layer shows while the box is checked.
     */
    fun bindPitchToggle(checkBox: CheckBox, view: View) {
        // Fires only on a change, so the layer's first visibility comes from the layout; INVISIBLE
        // rather than GONE keeps the layer's space, so nothing around it shifts.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            view.visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Entry 0 is a prompt, then the example recordings in assets. Choosing one analyses it as a
     * stopped recording is analysed; choosing the prompt does nothing.
     */
    fun setupExampleSpinner(viewModel: MainViewModel, activity: Activity, tour: TourController?) {
        val spinner = activity.findViewById<Spinner>(R.id.examples_spinner)
        // Takes only .wav names at the assets root, sorted, so spinner position p maps to
        // examples[p - 1]; a null listing gives a list with just the prompt.
        val examples = activity.assets.list("").orEmpty().filter { it.endsWith(".wav") }.sorted()
        val adapter = SpinnerAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(activity.getString(R.string.examples_prompt)) + examples
        )
        // A tap on the selected item shows the tour's examples step when a tour exists, then opens
        // the dropdown by clicking the spinner.
        adapter.onClick = {
            tour?.showExamplesTour()
            spinner.performClick()
        }
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // With the prompt at 0, choosing position 2 takes examples[1], the second example
                // by name.
                if (position == 0) return
                // The asset is first copied to a file, and its path becomes fileName, so later
                // playback and analysis use a real file.
                val path = viewModel.copyAssetToCache(activity, examples[position - 1])
                viewModel.fileName = path
                // The loading state is shown on the main thread before the analysis starts on IO;
                // resetVisualizers runs only after the analysis returns, back on Main, where views
                // may be touched.
                RecordPlayUiHandling.showLoadingState(activity)
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        viewModel.extractAndClassifyFile(activity, path)
                    }
                    DetectionRenderer.resetVisualizers(viewModel, activity)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * The chosen quality is kept in the view model and the spectrogram is drawn again with it.
     */
    fun setupModeSpinner(viewModel: MainViewModel, activity: Activity) {
        val spinner = activity.findViewById<Spinner>(R.id.mode_spinner)
        // The entries are Quality.values() in declaration order, so a spinner position equals an
        // enum ordinal both ways: setSelection(ordinal) below and values()[position] in the
        // listener.
        val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, Quality.values())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // Shows the stored quality; if the listener also reports this position, it only stores the
        // same value again and redraws.
        spinner.setSelection(viewModel.sensitivity.ordinal)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                viewModel.sensitivity = Quality.values()[position]
                // Without an extraction or feature frames, the choice is stored but nothing is
                // drawn.
                val extraction = viewModel.extraction ?: return
                val stftFrames = viewModel.featureFrames ?: return
                activity.findViewById<StftVisualizerView>(R.id.stft_visualizer_view).drawSpectrum(
                    stftFrames,
                    extraction.magnitudeVector,
                    extraction.sampleRate,
                    viewModel.sensitivity
                )
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * A touch on the examples spinner also clicks its layout (the tour's examples step); returning
     * false lets the spinner open as usual.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun attachTouchListener(activity: Activity) {
        val layoutSpinnerExamples = activity.findViewById<LinearLayout>(R.id.layout_spinner_examples)
        // Only ACTION_UP clicks the layout, so one tap gives exactly one click, whatever moves
        // come before it.
        activity.findViewById<Spinner>(R.id.examples_spinner).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) layoutSpinnerExamples.performClick()
            false
        }
    }

    /**
     * Each call adds a new AdView to the layout, so calling it twice leaves two banners.
     */
    fun loadAdBanner(layout: ViewGroup, activity: Activity) {
        layout.addView(AdView(activity))
    }
}
