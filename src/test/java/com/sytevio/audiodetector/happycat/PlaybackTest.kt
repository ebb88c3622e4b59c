/*
 * Robolectric tests that playback starts the right file, both from the play button after an
 * example's analysis and from the buttons of a recording row. Before each test the shadow media
 * player is given one-second media and every player created is collected in players. A test can
 * then check what each tap played and how many players were made.
 */
package com.sytevio.audiodetector.happycat

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.sytevio.audiodetector.happycat.recordings.RecordingItem
import com.sytevio.happycat.R
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun mediaOfOneSecond() {
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @Test
    fun playButtonPlaysTheAnalysedSoundThenTheResultsShowAgain() {
        val activity = launch(returning = false)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        val play = activity.findViewById<View>(R.id.fab_play_file)
        // The play button stays hidden until a sound has been analysed.
        assertEquals(View.INVISIBLE, play.visibility)
        activity.chooseExample(2)
        activity.awaitVerdict()
        assertEquals(View.VISIBLE, play.visibility)

        activity.click(R.id.fab_play_file)
        val example = Uri.fromFile(File(activity.cacheDir, "rising.wav"))
        assertEquals(DataSource.toDataSource(activity, example), players.single().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // While playing, the play, start and stop buttons are all hidden, so no recording or
        // second playback can start meanwhile.
        for (id in listOf(R.id.fab_play_file, R.id.fab_start_recording, R.id.fab_stop_recording)) {
            assertEquals(View.INVISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(activity.getString(R.string.tour_record), activity.text(R.id.tour_text_view))

        // Two seconds of looper time pass the one-second media, so completion fires and the
        // buttons and result panels must show again.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
        for (id in listOf(R.id.fab_play_file, R.id.fab_start_recording, R.id.result_container, R.id.result_container_background)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun recordingRowPlaysItsRecordingTheNextOneAndFromTheStart() {
        val context = RuntimeEnvironment.getApplication()
        val folder = File(context.filesDir, "AudioRecorder").apply { mkdirs() }
        // Contents don't matter to the shadow player; the names sort cat1 before cat2, so next
        // from cat1 plays cat2.
        listOf("cat1.wav", "cat2.wav").forEach { File(folder, it).writeBytes(ByteArray(44)) }
        val item = RecordingItem("cat1.wav", context)
        val row = LayoutInflater.from(context).inflate(item.layout, null)
        item.bind(GroupieViewHolder(row), 0)
        assertEquals("cat1.wav", row.findViewById<TextView>(R.id.recording_title_textview).text.toString())

        // Play, next and rewind in this order: play and rewind both play the row's own title,
        // cat1, and next plays the one after it by name.
        for ((button, played) in listOf(R.id.playfab to "cat1.wav", R.id.nextbtn to "cat2.wav", R.id.rewindbtn to "cat1.wav")) {
            row.findViewById<View>(button).performClick()
            val file = Uri.fromFile(File(folder, played))
            assertEquals(DataSource.toDataSource(context, file), players.last().dataSource)
            assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        }
        // Each tap makes a new player rather than restarting one, so three taps give three
        // players.
        assertEquals(3, players.size)
    }
}
