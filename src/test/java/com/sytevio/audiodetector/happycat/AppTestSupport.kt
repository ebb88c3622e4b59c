package com.sytevio.audiodetector.happycat

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.sytevio.audiodetector.happycat.support.StartCountKey
import com.sytevio.happycat.R
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/*
 * Helpers shared by the tests: start the app, wait for its background work, feed its microphone.
 */

/**
 * Opens MainActivity; if returning, as a user who has opened the app before (no About dialog, no
 * tour), else with whatever start count the app has stored.
 */
fun launch(returning: Boolean = true): MainActivity {
    if (returning) {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("${context.packageName}-sharedPrefs", Context.MODE_PRIVATE)
            .edit().putLong(StartCountKey.INSTANCE.key, 1).commit()
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper while the app's background work goes on, until condition holds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(10)
    }
    idle()
}

fun grantMicrophone() =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Waits until the analysis that was started ends, then returns the verdict shown. */
fun MainActivity.awaitVerdict(): String {
    val loading = findViewById<ProgressBar>(R.id.loading_indicator)
    check(loading.visibility == View.VISIBLE)
    waitFor { loading.visibility != View.VISIBLE }
    return text(R.id.classification_textview)
}

/** Chooses an entry of the examples spinner, as a tap in its list does. */
fun MainActivity.chooseExample(position: Int) {
    findViewById<Spinner>(R.id.examples_spinner).setSelection(position)
    idle()
}

/** Records from source until it has given seconds of sound, stops and returns the verdict. */
fun MainActivity.recordAndAnalyse(source: ToneSource, seconds: Double = 1.6): String {
    ShadowAudioRecord.setSourceProvider { source }
    click(R.id.fab_start_recording)
    waitFor { source.delivered >= seconds }
    click(R.id.fab_stop_recording)
    return awaitVerdict()
}

/** What a view draws (needs native graphics). */
fun snapshot(view: View): Bitmap {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}

/** Pixels a view draws that are neither transparent nor black (needs native graphics). */
fun drawnPixels(view: View): Int {
    val bitmap = snapshot(view)
    val pixels = IntArray(view.width * view.height)
    bitmap.getPixels(pixels, 0, view.width, 0, 0, view.width, view.height)
    return pixels.count { Color.alpha(it) > 0 && (it and 0xFFFFFF) != 0 }
}

/**
 * A microphone for ShadowAudioRecord: 16-bit stereo at 44.1 kHz in real time, silence for lead
 * seconds, then a tone of toneSeconds whose frequency follows frequency(t), then silence.
 */
class ToneSource(
    private val toneSeconds: Double,
    private val lead: Double = 0.3,
    private val wave: (Double) -> Double = { sin(it) + 0.3 * sin(2 * it) },
    private val frequency: (Double) -> Double
) : ShadowAudioRecord.AudioRecordSource {
    private var frame = 0
    private var phase = 0.0
    @Volatile var delivered = 0.0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInBytes / 4) {
            val t = frame++ / 44100.0 - lead
            val value = if (t in 0.0..toneSeconds) {
                phase += 2 * PI * frequency(t) / 44100
                (0.4 * wave(phase) * 32767).roundToInt()
            } else 0
            for (channel in 0..1) {
                audioData[offsetInBytes + 4 * i + 2 * channel] = value.toByte()
                audioData[offsetInBytes + 4 * i + 2 * channel + 1] = (value shr 8).toByte()
            }
        }
        Thread.sleep(sizeInBytes / 4 * 1000L / 44100)
        delivered = frame / 44100.0
        return sizeInBytes
    }
}

/** A meow whose pitch glides from one frequency to another over a second. */
fun meow(from: Double, to: Double) = ToneSource(1.0) { from + (to - from) * it }

/** A low purr-like hum: 100 Hz with its overtones. */
fun purr() = ToneSource(1.0, wave = { p -> (1..6).sumOf { sin(it * p) / it } / 2 }) { 100.0 }
