/*
 * Robolectric tests of the main menu, the About dialog and the order of the guided tour's steps.
 * The menu opens in a popup window outside the activity's view tree, so chooseMenuItem searches
 * every root view WindowManagerGlobal knows for a ListView and clicks an item by its title. The
 * tour test starts as a first-time user and dismisses the About dialog shown at that start. It
 * then walks the welcome, examples, play and record steps and checks that the first record tap
 * only ends the tour.
 */
package com.sytevio.audiodetector.happycat

import android.app.AlertDialog
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchBorderView
import com.sytevio.happycat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MenuTourTest {

    /**
     * Depth-first search for the first ListView; the ListView case comes first because a ListView
     * is also a ViewGroup.
     */
    private fun listIn(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { listIn(view.getChildAt(it)) }
        else -> null
    }

    /** Opens the main menu and taps the item with the given title in its popup window. */
    private fun MainActivity.chooseMenuItem(title: Int) {
        click(R.id.menu_button)
        val windows = WindowManagerGlobal.getInstance()
        // firstNotNullOf throws when no window holds a list, so a menu that did not open fails
        // here.
        val list = windows.viewRootNames.firstNotNullOf { listIn(windows.getRootView(it)) }
        // Finds the item by its title rather than its place, so the menu's order may change
        // without breaking the test.
        val position = (0 until list.count).first { (list.getItemAtPosition(it) as MenuItem).title == getString(title) }
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
        idle()
    }

    /**
     * Collects the URLs of all URLSpans; the cast fails if the text was not set as Spanned.
     */
    private fun links(view: TextView) = (view.text as Spanned).getSpans(0, view.text.length, URLSpan::class.java).map { it.url }

    @Test
    fun menuOpensAboutAndStartsTheTourAgain() {
        val activity = launch()
        activity.chooseMenuItem(R.string.menu_about)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // A returning user sees no tour, so a tour showing after the menu tap can only come from
        // the menu item.
        assertFalse(activity.findViewById<View>(R.id.tour_text_view).isShown)
        activity.chooseMenuItem(R.string.menu_tour)
        assertTrue(activity.findViewById<View>(R.id.tour_text_view).isShown)
        assertEquals(activity.getString(R.string.tour_welcome), activity.text(R.id.tour_text_view))
    }

    @Test
    fun aboutShowsVersionAndLinksAndCloses() {
        val activity = launch()
        activity.chooseMenuItem(R.string.menu_about)
        val about: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        fun view(id: Int) = about.findViewById<TextView>(id)
        assertEquals("v1.0.0", view(R.id.version_text_view).text.toString())
        assertTrue(view(R.id.thank_you_text_view).text.startsWith("Thank you"))
        for (id in listOf(R.id.thank_you_text_view, R.id.sytevioTextView, R.id.rateTextView,
            R.id.termsAndPrivacyTextView, R.id.sources_mag_textview, R.id.sources_saga_textview)) {
            assertTrue(links(view(id)).isNotEmpty())
        }
        // Besides having links, the contact view must hold at least one mail link.
        assertTrue(links(view(R.id.sytevioTextView)).any { it.startsWith("mailto:") })
        about.findViewById<View>(R.id.about_close_button).performClick()
        assertFalse(about.isShowing)
    }

    @Test
    fun tourStepsFollowTheUserAndTheFirstRecordTapOnlyEndsIt() {
        grantMicrophone()
        val activity = launch(returning = false)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        val bubble = activity.findViewById<TextView>(R.id.tour_text_view)
        val examples = activity.findViewById<View>(R.id.layout_spinner_examples)
        assertEquals(activity.getString(R.string.tour_welcome), bubble.text.toString())
        // The bubble sits right below the examples layout, where the tour places it when there is
        // room below.
        assertEquals(examples.bottom.toFloat(), bubble.y)

        // a tap on the examples spinner, beside its item, reaches the examples area
        val spinner = activity.findViewById<View>(R.id.examples_spinner)
        // Both DOWN and UP are sent, because the spinner's touch listener clicks the examples
        // layout only on ACTION_UP.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, spinner.width - 1f, spinner.height / 2f, 0))
        }
        idle()
        assertEquals(activity.getString(R.string.tour_examples), bubble.text.toString())
        activity.chooseExample(2)
        activity.awaitVerdict()
        // A click on the border view, after an analysis, moves the tour to its play step.
        activity.findViewById<PitchBorderView>(R.id.pitch_border_view).performClick()
        idle()
        assertEquals(activity.getString(R.string.tour_play), bubble.text.toString())
        // A 100 ms duration lets the shadow player start when play is tapped.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        activity.click(R.id.fab_play_file)
        assertEquals(activity.getString(R.string.tour_record), bubble.text.toString())

        activity.click(R.id.fab_start_recording)
        assertFalse(bubble.isShown)
        // A disabled stop button shows that this tap started no recording.
        assertFalse(activity.findViewById<View>(R.id.fab_stop_recording).isEnabled)
        // the next tap records
        assertEquals("DISCONTENT", activity.recordAndAnalyse(meow(650.0, 450.0)))
    }
}
