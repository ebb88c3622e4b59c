package com.sytevio.audiodetector.happycat.player

import android.content.Context
import androidx.lifecycle.MutableLiveData
import java.io.File

/**
 * The one player behind the recording rows. A title is the name of a recording in the recorder's
 * folder under filesDir.
 */
object PlayerHolder {

    private val player = AudioPlayer()
    private val playbackStopped = MutableLiveData<Boolean>()

    object PlaybackActions {
        @JvmStatic
        fun getHolder(): PlayerHolder = PlayerHolder
    }

    fun play(context: Context, title: String) {
        player.play(context, File(recordingsDir(context), title).path, playbackStopped)
    }

    /**
     * Plays the recording after title in name order, the first one after the last.
     */
    fun next(context: Context, title: String) {
        val titles = recordingsDir(context).list()?.sorted() ?: return
        if (titles.isEmpty()) return
        play(context, titles[(titles.indexOf(title) + 1) % titles.size])
    }

    /**
     * Plays the same recording again from its start.
     */
    fun rewind(context: Context, title: String) {
        play(context, title)
    }

    private fun recordingsDir(context: Context) = File(context.filesDir, "AudioRecorder")
}
