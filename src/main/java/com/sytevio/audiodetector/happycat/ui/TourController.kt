package com.sytevio.audiodetector.happycat.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.sytevio.happycat.R

/**
 * Guided tour: one step at a time, shown in the tour bubble next to the control it names.
 */
class TourController(private val activity: Activity) {

    private val bubble = activity.findViewById<TextView>(R.id.tour_text_view)

    fun showWelcomeTour() = showStep(R.string.tour_welcome, R.id.layout_spinner_examples)

    fun showExamplesTour() = showStep(R.string.tour_examples, R.id.examples_spinner)

    fun showPlayTour() = showStep(R.string.tour_play, R.id.fab_play_file)

    fun showRecordTour() = showStep(R.string.tour_record, R.id.fab_start_recording)

    fun dismiss() {
        bubble.visibility = View.GONE
    }

    private fun showStep(text: Int, anchorId: Int) {
        val anchor = activity.findViewById<View>(anchorId)
        bubble.setText(text)
        bubble.visibility = View.VISIBLE
        // Placed once laid out: below the control, or above it where there is no room below.
        bubble.post {
            val parent = bubble.parent as View
            val parentLocation = IntArray(2).also { parent.getLocationInWindow(it) }
            val anchorLocation = IntArray(2).also { anchor.getLocationInWindow(it) }
            val x = anchorLocation[0] - parentLocation[0]
            val y = anchorLocation[1] - parentLocation[1]
            bubble.x = x.coerceAtMost(parent.width - bubble.width).coerceAtLeast(0).toFloat()
            bubble.y = if (y + anchor.height + bubble.height <= parent.height) {
                (y + anchor.height).toFloat()
            } else {
                (y - bubble.height).coerceAtLeast(0).toFloat()
            }
        }
    }
}
