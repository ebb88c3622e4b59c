/*
 * Checks what the first start shows: the main controls, an about dialog with the version, the
 * welcome tour text and an ad view as the first child of the ad layout. A second launch in the
 * same test must show neither a new dialog nor the tour, so whatever marks the first start has to
 * persist between launches.
 */
package com.sytevio.audiodetector.happycat

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.AdView
import com.sytevio.happycat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstStartWelcomesWithAboutAndTourTheNextStartDoesNot() {
        val activity = launch(returning = false)
        for (id in listOf(R.id.fab_start_recording, R.id.examples_spinner, R.id.mode_spinner, R.id.menu_button,
            R.id.show_pitch_checkbox, R.id.result_pitch_checkbox, R.id.stft_visualizer_view)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        val about: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(about.isShowing)
        assertEquals("v1.0.0", about.findViewById<TextView>(R.id.version_text_view).text.toString())
        val tour = activity.findViewById<TextView>(R.id.tour_text_view)
        assertTrue(tour.isShown)
        assertEquals(activity.getString(R.string.tour_welcome), tour.text.toString())
        assertTrue(activity.findViewById<ViewGroup>(R.id.ad_view_layout).getChildAt(0) is AdView)

        about.dismiss()
        val next = launch(returning = false)
        // The latest dialog is still the same instance, which means the second launch created no
        // new AlertDialog.
        assertSame(about, ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(next.findViewById<View>(R.id.tour_text_view).isShown)
    }
}
