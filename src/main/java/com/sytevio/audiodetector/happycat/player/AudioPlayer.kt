package com.sytevio.audiodetector.happycat.player

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import java.io.File

/**
 * Plays one audio file at a time.
 */
class AudioPlayer {

    private var mediaPlayer: MediaPlayer? = null

    /**
     * Plays the file at path from its start, ending any playback still running, and posts true to
     * stopped when it ends. A file that can't be played counts as ended at once.
     */
    fun play(context: Context, path: String, stopped: MutableLiveData<Boolean>) {
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(File(path)))?.apply {
            setOnCompletionListener {
                it.release()
                if (mediaPlayer === it) mediaPlayer = null
                stopped.postValue(true)
            }
            start()
        }
        if (mediaPlayer == null) stopped.postValue(true)
    }
}
