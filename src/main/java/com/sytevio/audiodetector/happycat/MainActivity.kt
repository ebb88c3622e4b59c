package com.sytevio.audiodetector.happycat

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchBorderView
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchVisualizerView
import com.sytevio.audiodetector.happycat.extractor.AudioStftNormalized
import com.sytevio.audiodetector.happycat.extractor.StftVisualizerLiveView
import com.sytevio.audiodetector.happycat.extractor.StftVisualizerView
import com.sytevio.audiodetector.happycat.support.AboutDialog
import com.sytevio.audiodetector.happycat.support.ComponentFactory
import com.sytevio.audiodetector.happycat.support.PlaybackState
import com.sytevio.audiodetector.happycat.support.StartCountKey
import com.sytevio.audiodetector.happycat.ui.ActivityUi
import com.sytevio.audiodetector.happycat.ui.DetectionRenderer
import com.sytevio.audiodetector.happycat.ui.RecordPlayUiHandling
import com.sytevio.audiodetector.happycat.ui.TourController
import com.sytevio.audiodetector.happycat.viewmodel.MainViewModel
import com.sytevio.audiodetector.happycat.viewmodel.PitchClassificationData
import com.sytevio.happycat.R
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Main [AppCompatActivity] of the app
 *
 * Relies on [MainViewModel] to carry out audio signal analysis
 * and on [RecordPlayUiHandling] to manage user interactions for recording
 * and playback of audio content.
 *
 * A UI tour is activated on first launch.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Coroutines in scope run on the main thread and are cancelled together through job in
     * onDestroy.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    private var viewModel: MainViewModel? = null
    private var tour: TourController? = null

    /**
     * Initialize all view components at app launch
     */
    private fun setupViews() {
        val factory = ComponentFactory.INSTANCE.createAnalyzer(filesDir)

        val loadingProgressBar = findViewById<ProgressBar>(R.id.loading_indicator)
        loadingProgressBar.visibility = View.INVISIBLE

        // ViewModelProvider keeps the same MainViewModel across configuration changes. Observers
        // are attached right away so no LiveData update is missed.
        viewModel = ViewModelProvider(this, factory).get(MainViewModel::class.java)
        observeViewModel()

        val pitchBorder = findViewById<PitchBorderView>(R.id.pitch_border_view)
        pitchBorder.visibility = View.INVISIBLE

        // Calculate custom visualizer height based on display size
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Visualizers take 22% of the display height, e.g. 2000 px tall gives 440 px.
        val height = (size.y * 0.22).roundToInt()

        // Set visualizer layout height
        val stftView = findViewById<StftVisualizerView>(R.id.stft_visualizer_view)
        // One LayoutParams instance is shared by all five views below. A later change to it
        // resizes every one of them.
        val lp = stftView.layoutParams as ConstraintLayout.LayoutParams
        lp.height = height
        stftView.layoutParams = lp
        findViewById<StftVisualizerLiveView>(R.id.live_frequency_view).layoutParams = lp
        findViewById<PitchVisualizerView>(R.id.pitch_classification_view).layoutParams = lp
        findViewById<PitchVisualizerView>(R.id.all_pitch_detected_view).layoutParams = lp
        pitchBorder.layoutParams = lp

        // Nothing is being recorded when stopped, so the stop button starts disabled
        if (viewModel?.recordingState == PlaybackState.Stopped) {
            val buttonPlay = findViewById<FloatingActionButton>(R.id.fab_stop_recording)
            buttonPlay.isEnabled = false
        }

        // Toggle layers for pitch frequencies visualizer
        val checkFrequency = findViewById<CheckBox>(R.id.show_pitch_checkbox)
        val pitchFrequency = findViewById<PitchVisualizerView>(R.id.all_pitch_detected_view)
        ActivityUi.bindPitchToggle(checkFrequency, pitchFrequency)

        // Toggle layers for pitch classes visualizers
        val checkClasses = findViewById<CheckBox>(R.id.result_pitch_checkbox)
        val pitchClasses = findViewById<PitchVisualizerView>(R.id.pitch_classification_view)
        ActivityUi.bindPitchToggle(checkClasses, pitchClasses)

        // If first start of app, store start counter and welcome the user
        checkFirstStart()

        // Set up spinners for audio examples and mode
        ActivityUi.setupExampleSpinner(viewModel!!, this, tour)
        ActivityUi.setupModeSpinner(viewModel!!, this)

        tour?.showWelcomeTour()
    }

    /**
     * Display main menu (called by menu button)
     */
    private fun showMenu(v: View) {
        val popup = PopupMenu(this, v)
        popup.menuInflater.inflate(R.menu.main_menu, popup.menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.item_about ->
                    // Show about dialog
                    AboutDialog.showAboutDialog(this)
                R.id.item_tour -> {
                    // Show guided tour from start
                    tour = TourController(this)
                    // The spinner is bound again so that it refers to the newly created tour.
                    ActivityUi.setupExampleSpinner(viewModel!!, this, tour)
                    tour?.showWelcomeTour()
                }
                else -> { }
            }
            // Every menu item, including unhandled ones, is reported as consumed.
            true
        }
        popup.show()
    }

    /**
     * Setup user views event handling
     */
    private fun setupListeners() {
        // Record action - execute by button click
        val buttonRecord = findViewById<FloatingActionButton>(R.id.fab_start_recording)
        buttonRecord.setOnClickListener {
            // While a tour is active, the first tap only dismisses it; a later tap records.
            if (tour != null) {
                tour?.dismiss()
                tour = null
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // This tap only requests the permission. Recording does not start from it,
                    // even if the user grants the permission.
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.RECORD_AUDIO), 0
                    )
                } else {
                    viewModel?.startObserving(this)
                    RecordPlayUiHandling.showRecordingState(this)
                }
            }
        }

        // Stop action - execute by button click
        val buttonStop = findViewById<FloatingActionButton>(R.id.fab_stop_recording)
        buttonStop.setOnClickListener {
            RecordPlayUiHandling.stopRecording(viewModel!!, this, scope)
        }

        // Back action - hide controls and continue the tour
        val buttonBack = findViewById<FloatingActionButton>(R.id.fab_play_file)
        buttonBack.setOnClickListener {
            RecordPlayUiHandling.hideControls(viewModel!!, this)
            tour?.showRecordTour()
        }

        // Pitch border - tour step on click, touch handling outside the tour
        val pitchBorder = findViewById<PitchBorderView>(R.id.pitch_border_view)
        pitchBorder.setOnClickListener {
            tour?.showPlayTour()
        }
        // Returning false while a tour runs lets the click listener above handle the tap and
        // advance the tour. Hidden views ignore touches. performClick keeps click semantics for
        // accessibility services.
        pitchBorder.setOnTouchListener { view, event ->
            if (tour != null) { return@setOnTouchListener false }
            if (view.visibility != View.VISIBLE) { return@setOnTouchListener false }
            DetectionRenderer.handleTouch(event, this, viewModel!!)
            view.performClick()
            return@setOnTouchListener true
        }

        // Examples spinner layout - show examples tour step
        val layoutSpinnerExamples = findViewById<LinearLayout>(R.id.layout_spinner_examples)
        layoutSpinnerExamples.setOnClickListener {
            tour?.showExamplesTour()
        }

        ActivityUi.attachTouchListener(this)

        // Calls show menu with View the menu was clicked
        findViewById<ImageButton>(R.id.menu_button).setOnClickListener {
            showMenu(it)
        }
    }

    /**
     * Check if it's the first start of MainActivity
     *
     * If it's first start, open about dialog and create UI tour
     */
    private fun checkFirstStart() {
        val appPackageName = packageName
        val storageName = "$appPackageName-sharedPrefs"
        // The preferences file is private to the app and named after its package, e.g.
        // "<package>-sharedPrefs".
        val sharedPreferences = getSharedPreferences(storageName, Context.MODE_PRIVATE)
        val startCount = sharedPreferences.getLong(StartCountKey.INSTANCE.key, 0)
        // A missing key reads as 0, so a fresh install counts as the first start.
        val isFirstStart = startCount == 0.toLong()

        if (isFirstStart) {
            tour = TourController(this)
        }

        if (isFirstStart) {
            AboutDialog.showAboutDialog(this)
        }

        // Wraps at Long.MAX_VALUE so the counter never overflows. A stored MAX_VALUE becomes 0 + 1
        // = 1, never 0 again, so the first-start tour and about dialog are not shown again after
        // the wrap.
        val newValue = (if (startCount == Long.MAX_VALUE) 0 else startCount) + 1
        // apply writes asynchronously, so the new count is not yet on disk when this returns.
        sharedPreferences.edit().putLong(StartCountKey.INSTANCE.key, newValue).apply()
    }

    /**
     * Observer analysis results from [viewModel] via LiveData instances
     */
    private val pitchPairObserver = Observer<List<Pair<Float, Float>>> { detectionPairList ->
        viewModel?.let { DetectionRenderer.showAllPitches(detectionPairList, it, this) }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private val resultObserver = Observer<PitchClassificationData> { resultPair ->
        viewModel?.let { DetectionRenderer.render(resultPair, it, this) }
    }

    private val frequencyObserver = Observer<AudioStftNormalized> { audioData ->
        viewModel?.let { vm ->
            vm.sensitivity?.let { sensitivity ->
                findViewById<StftVisualizerLiveView>(R.id.live_frequency_view).drawSpectrum(
                    audioData.normalizedStftValues,
                    audioData.magnitudeVector,
                    audioData.sampleRate,
                    sensitivity
                )
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private val recordingObserver = Observer<Boolean?> {
        RecordPlayUiHandling.showResultsView(this)
    }

    /**
     * Setup observers to update UI with [viewModel] LiveData current instances
     */
    private fun observeViewModel() {
        viewModel?.timePitchList?.observe(this, pitchPairObserver)
        viewModel?.pitchClassificationResult?.observe(this, resultObserver)
        viewModel?.liveAudioStft?.observe(this, frequencyObserver)
        viewModel?.playAudioStopped?.observe(this, recordingObserver)
        viewModel?.status?.observe(this, Observer {
            findViewById<TextView>(R.id.recording_time_textview).text = it
        })
    }

    /**
     * Set up view, request audio recorder permission and load Ad Banner
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The permission is requested before the views are built, so the prompt can appear on the
        // very first launch.
        ActivityUi.requestRecordPermission(this)
        setupViews()
        setupListeners()
        ActivityUi.loadAdBanner(findViewById(R.id.ad_view_layout), this)
    }

    /**
     * Cancel running coroutines
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels any coroutine still running in scope, including those launched through
        // stopRecording.
        job.cancel()
    }
}
