/*
 * Drives the main screen's result views from view-model state. render shows a classification,
 * fades the indicators, draws the classified pitch trace and places the range markers, while
 * showAllPitches overlays every detected pitch. handleTouch lets the user drag those markers and,
 * on release, passes their positions to the view model for filtering. Drawing reads the extraction
 * and feature frames held by MainViewModel and skips drawing while either is null.
 */
package com.sytevio.audiodetector.happycat.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sytevio.happycat.R
import com.sytevio.audiodetector.happycat.classifier.dsp.Classification
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchBorderView
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchVisualizerView
import com.sytevio.audiodetector.happycat.extractor.StftVisualizerLiveView
import com.sytevio.audiodetector.happycat.extractor.StftVisualizerView
import com.sytevio.audiodetector.happycat.support.FadeHelper
import com.sytevio.audiodetector.happycat.support.SpectrogramMath
import com.sytevio.audiodetector.happycat.viewmodel.MainViewModel
import com.sytevio.audiodetector.happycat.viewmodel.PitchClassificationData
import java.util.Locale

/**
 * Holds no state: every view is looked up by id on the passed activity at each call, so calls must
 * run on the UI thread while that layout is inflated.
 */
object DetectionRenderer {
	fun render(
		resultPair: PitchClassificationData,
		viewModel: MainViewModel,
		activity: Activity
	) {
		// The loading indicator is hidden and the controls are enabled before any result is shown.
		activity.findViewById<ProgressBar>(R.id.loading_indicator).visibility = View.INVISIBLE
		enableControls(activity)

		val result = resultPair.result

		val classification = result.classification
		val isContent = classification == Classification.Content
		val isDiscontent = classification == Classification.Discontent
		// The three flags are mutually exclusive, so exactly one of content, discontent and
		// uncertain fades in. Any classification other than Content or Discontent counts as
		// uncertain, and the additional indicator is faded out here.
		val isUncertain = classification != Classification.Content && classification != Classification.Discontent
		updateIndicators(activity, isContent, isDiscontent, isUncertain, false)

		activity.findViewById<ConstraintLayout>(R.id.result_container).visibility = View.VISIBLE
		activity.findViewById<ConstraintLayout>(R.id.result_container_background).visibility = View.VISIBLE

		// A fixed English locale keeps the uppercase label independent of the device locale.
		val longOutcome = classification.toString().toUpperCase(Locale.ENGLISH)
		activity.findViewById<PitchVisualizerView>(R.id.pitch_classification_view).visibility = View.VISIBLE
		activity.findViewById<TextView>(R.id.classification_textview).text = longOutcome
		activity.findViewById<TextView>(R.id.classification_comment_textview).text = result.comment

		val extraction = viewModel.extraction
		val filteredFeatureFrame = viewModel.featureFrames
		// Without extraction or feature frames nothing is drawn and the markers keep their earlier
		// positions.
		if (extraction != null && filteredFeatureFrame != null) {
			activity.findViewById<PitchVisualizerView>(R.id.pitch_classification_view)
				.updateTrace(
					filteredFeatureFrame,
					extraction.magnitudeVector,
					extraction.sampleRate,
					result.filteredTimePitch,
					3.5f,
					Color.WHITE,
					Paint.Style.STROKE
				)

			// When the caller asks not to move the border, the trace is still updated but the
			// markers stay where they were.
			if (!resultPair.shouldUpdateBorder) return

			// Clip length in seconds: for example, 88200 entries at a sample rate of 44100 give
			// 2.0. It is passed to toBinIndex with the view width to place each marker.
			val audioSecondsLength: Float =
				(extraction.magnitudeVector.size.toFloat()) / extraction.sampleRate

			// Markers sit slightly outside the first and last classified pitch
			activity.findViewById<PitchBorderView>(R.id.pitch_border_view).startXmarker = SpectrogramMath.INSTANCE.toBinIndex(
				result.filteredTimePitch.first().first - 0.04f,
				activity.findViewById<PitchBorderView>(R.id.pitch_border_view).width,
				audioSecondsLength
			)
			// first() and last() throw on an empty filteredTimePitch, so at least one time–pitch
			// pair is required here. The first value of each pair is treated as a time in seconds.
			activity.findViewById<PitchBorderView>(R.id.pitch_border_view).endXmarker = SpectrogramMath.INSTANCE.toBinIndex(
				result.filteredTimePitch.last().first + 0.04f,
				activity.findViewById<PitchBorderView>(R.id.pitch_border_view).width,
				audioSecondsLength
			)
			activity.findViewById<PitchBorderView>(R.id.pitch_border_view).invalidate()

			activity.findViewById<ConstraintLayout>(R.id.result_container).visibility = View.VISIBLE
			activity.findViewById<ConstraintLayout>(R.id.result_container_background).visibility = View.VISIBLE
		}
	}

	/**
	 * Draws all pairs in it on a separate view, using a semi-transparent colour and a width
	 * argument of 2 instead of render's 3.5. It also makes the border view visible.
	 */
	fun showAllPitches(
		it: List<Pair<Float, Float>>,
		viewModel: MainViewModel,
		activity: Activity
	) {
		val extraction = viewModel.extraction
		val filteredFeatureFrame = viewModel.featureFrames

		if (extraction != null && filteredFeatureFrame != null) {
			activity.findViewById<PitchBorderView>(R.id.pitch_border_view).visibility = View.VISIBLE
			activity.findViewById<PitchVisualizerView>(R.id.all_pitch_detected_view).visibility =
				View.VISIBLE
			activity.findViewById<PitchVisualizerView>(R.id.all_pitch_detected_view)
				.updateTrace(
					filteredFeatureFrame,
					extraction.magnitudeVector,
					extraction.sampleRate,
					it,
					2f,
					activity.resources.getColor(R.color.white_transparent, null),
					Paint.Style.STROKE
				)
		} else {
			Toast.makeText(activity, "Error occurred, try again", Toast.LENGTH_SHORT).show()
		}
	}

	/**
	 * DOWN and MOVE drag whichever marker is nearest the touch x. Only UP sends the range to the
	 * view model, so other actions such as a cancel leave the markers moved without filtering.
	 * After filtering, both pitch checkboxes are ticked.
	 */
	fun handleTouch(
		event: MotionEvent,
		activity: Activity,
		viewModel: MainViewModel
	) {
		when (event.action) {
			MotionEvent.ACTION_DOWN,
			MotionEvent.ACTION_MOVE -> {
				activity.findViewById<PitchBorderView>(R.id.pitch_border_view)
					.moveNearestMarker(event.x.toInt())
			}
			MotionEvent.ACTION_UP -> {
				viewModel.filterPitchesByRange(
					activity.findViewById<PitchBorderView>(R.id.pitch_border_view).startXmarker,
					activity.findViewById<PitchBorderView>(R.id.pitch_border_view).endXmarker,
					activity.findViewById<PitchBorderView>(R.id.pitch_border_view).width
				)
				activity.findViewById<CheckBox>(R.id.show_pitch_checkbox).isChecked = true
				activity.findViewById<CheckBox>(R.id.result_pitch_checkbox).isChecked = true
			}
		}
	}

	/**
	 * Shows both action buttons and enables the example spinner and both pitch checkboxes; render
	 * calls it first.
	 */
	@SuppressLint("RestrictedApi")
	private fun enableControls(activity: Activity) {
		activity.findViewById<FloatingActionButton>(R.id.fab_play_file).visibility = View.VISIBLE
		activity.findViewById<FloatingActionButton>(R.id.fab_start_recording).visibility = View.VISIBLE
		activity.findViewById<Spinner>(R.id.examples_spinner).isEnabled = true
		activity.findViewById<CheckBox>(R.id.show_pitch_checkbox).isEnabled = true
		activity.findViewById<CheckBox>(R.id.result_pitch_checkbox).isEnabled = true
	}

	/**
	 * Fades each of the four indicators from its current alpha to 1 when its flag is true and to 0
	 * when it is false; more than one flag may be true.
	 */
	fun updateIndicators(
		activity: Activity,
		isContent: Boolean,
		isDiscontent: Boolean,
		isUncertain: Boolean,
		isAdditional: Boolean
	) {
		val viewPairs = listOf(
			Pair(activity.findViewById<ImageView>(R.id.content_indicator), isContent),
			Pair(activity.findViewById<ImageView>(R.id.discontent_indicator), isDiscontent),
			Pair(activity.findViewById<ImageView>(R.id.uncertain_indicator), isUncertain),
			Pair(activity.findViewById<ImageView>(R.id.additional_indicator), isAdditional)
		)

		viewPairs.forEach {
			val alpha = if (it.second) 1f else 0f
			FadeHelper.INSTANCE.fadeAlpha(it.first, it.first.alpha, alpha)
		}
	}

	/**
	 * Shows or hides the four sections of the main layout.
	 */
	fun updateLayout(
		activity: Activity,
		visibleInitial: Boolean,
		visibleIntro: Boolean,
		visibleResults: Boolean,
		visibleFrequency: Boolean
	) {
		val sections = listOf(
			Pair(R.id.layout_initial, visibleInitial),
			Pair(R.id.layout_intro, visibleIntro),
			Pair(R.id.layout_results, visibleResults),
			Pair(R.id.layout_frequency, visibleFrequency)
		)

		sections.forEach {
			activity.findViewById<View>(it.first).visibility = if (it.second) View.VISIBLE else View.GONE
		}
	}

	/**
	 * When data exists, redraws the spectrum at the view model's current sensitivity. Then, in
	 * every case, it resets the markers and hides the live, classification and all-pitch views,
	 * leaving the border view shown.
	 */
	@SuppressLint("RestrictedApi")
	fun resetVisualizers(
		viewModel: MainViewModel,
		activity: Activity
	) {
		val extraction = viewModel.extraction
		val stftFrames = viewModel.featureFrames
		if (extraction != null && stftFrames != null) {
			activity.findViewById<StftVisualizerView>(R.id.stft_visualizer_view).drawSpectrum(
				stftFrames,
				extraction.magnitudeVector,
				extraction.sampleRate,
				viewModel.sensitivity
			)
		}

		activity.findViewById<PitchBorderView>(R.id.pitch_border_view).visibility = View.VISIBLE
		// A start of 0 and an end equal to the view width select the whole clip, in the same
		// coordinates that handleTouch later passes to filterPitchesByRange.
		activity.findViewById<PitchBorderView>(R.id.pitch_border_view).startXmarker = 0
		activity.findViewById<PitchBorderView>(R.id.pitch_border_view).endXmarker =
			activity.findViewById<PitchBorderView>(R.id.pitch_border_view).width
		activity.findViewById<PitchBorderView>(R.id.pitch_border_view).invalidate()

		activity.findViewById<StftVisualizerLiveView>(R.id.live_frequency_view).visibility = View.INVISIBLE
		activity.findViewById<PitchVisualizerView>(R.id.pitch_classification_view).visibility = View.INVISIBLE
		activity.findViewById<PitchVisualizerView>(R.id.all_pitch_detected_view).visibility =
			View.INVISIBLE
	}
}
