/*
 * Runs a record, analyse and play cycle for one sound. While recording, each byte block from
 * recorder.audioData is cut to one channel, turned into floats and a normalized STFT, and posted
 * to liveAudioStft. Stopping the recorder gives a file that goes through feature extraction and a
 * background pitch detection, then classification. When that first pass is neither Content nor
 * Discontent, it is retried with factor 2f. The results land in timePitchList and
 * pitchClassificationResult. filterPitchesByRange later re-classifies a slice of those points, so
 * it does nothing until both extraction and timePitchList have been filled.
 */
package com.sytevio.audiodetector.happycat.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.jlibrosa.audio.JLibrosa
import com.sytevio.audiodetector.happycat.classifier.dsp.Classification
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchClassificationResult
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchClassifier
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchDetectionUseCase
import com.sytevio.audiodetector.happycat.extractor.AudioFeatureExtractor
import com.sytevio.audiodetector.happycat.extractor.AudioStft
import com.sytevio.audiodetector.happycat.extractor.AudioStftNormalized
import com.sytevio.audiodetector.happycat.extractor.SpectrogramUtils
import com.sytevio.audiodetector.happycat.marker.Marker
import com.sytevio.audiodetector.happycat.player.AudioPlayer
import com.sytevio.audiodetector.happycat.support.PlaybackState
import com.sytevio.audiodetector.happycat.support.Quality
import com.sytevio.audiodetector.happycat.support.SpectrogramMath
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val recorder: RecordAudioFileUseCase,
    private val pitchDetector: PitchDetectionUseCase,
    private val pitchClassifier: PitchClassifier,
    marker: Marker,
    private val extractor: AudioFeatureExtractor,
    private val player: AudioPlayer
) : ViewModel() {

    var fileName: String? = null
    var featureFrames: List<List<Float>>? = null
        private set

    var extraction: AudioStft? = null
        private set
    /**
     * Carries state from frame to frame: it is passed into normalizeWithFloor and replaced by that
     * call's second result, and it is not reset between recordings.
     */
    var pitch: Float = 0f
    var sensitivity: Quality = Quality.HIGH
    val pitchClassificationResult: MutableLiveData<PitchClassificationData> by lazy {
        MutableLiveData()
    }
    private var timePitchListData = MutableLiveData<List<Pair<Float, Float>>>()
    val timePitchList: LiveData<List<Pair<Float, Float>>> = timePitchListData

    val liveAudioStft: MutableLiveData<AudioStftNormalized> by lazy {
        MutableLiveData<AudioStftNormalized>()
    }
    val playAudioStopped: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    var recordingState: PlaybackState = PlaybackState.Stopped

    /**
     * Keeps only bytes at odd indexes, so [b0,b1,b2,b3] becomes [b1,b3], which is one float
     * sample. With an odd byte count, the integer division drops the last leftover byte.
     */
    private val audioObserver: Observer<ByteArray> = Observer { bytes ->
        if (bytes.isEmpty()) return@Observer

        // HACK take every second frame => 1 Channel
        val channelBytes = bytes
            .filterIndexed { index, _ -> index % 2 != 0 }
            .toByteArray()

        // Convert PCM to FloatArray
        val floatData = FloatArray(channelBytes.size / 2) // 16-bit PCM = 2 bytes/sample
        SpectrogramUtils.pcmToFloat(channelBytes, 0, floatData, 0, floatData.size)

        // Extract STFT
        val sampleRate = recorder.sampleRate
        val frameSize = 40
        val stft = JLibrosa().generateSTFTFeatures(floatData, sampleRate, frameSize)
        val oneSidedStft =
            SpectrogramUtils.normalizeWithFloor(stft, pitch, 2)

        pitch = oneSidedStft.second

        val magnitudes = oneSidedStft.first
        // Drops the first row of magnitudes. This needs at least one row, because subList(1, 0) on
        // an empty list throws.
        val trimmedMagnitudes = magnitudes.subList(1, magnitudes.lastIndex + 1)
        // setValue is legal here because LiveData delivers observer callbacks on the main thread.
        liveAudioStft.setValue(AudioStftNormalized(floatData, sampleRate, trimmedMagnitudes))
    }

    /**
     * Hands out the recorder's own elapsedTime LiveData, not a copy, so writers on either side
     * share it.
     */
    val status: MutableLiveData<String> get() = recorder.elapsedTime

    /**
     * The observer is bound to the owner's lifecycle, so frames stop arriving once that owner is
     * destroyed, even if recording continues.
     */
    fun startObserving(mainActivity: LifecycleOwner) {
        recorder.audioData.observe(
            mainActivity,
            audioObserver
        )

        recorder.startRecording()
    }

    /**
     * A null name from stopRecording also clears fileName, so playRecording becomes a no-op and no
     * analysis starts.
     */
    fun loadLastFile(context: Context) {
        val filename = recorder.stopRecording()
        fileName = filename

        fileName?.let {
            extractAndClassifyFile(context, it)
        }
    }

    /**
     * Runs detection on Dispatchers.Default with factor 2f. It returns the result and its points
     * only for Content or Discontent; otherwise it returns null, so the caller keeps its first
     * attempt.
     */
    suspend fun tryExtractPitchDownshifted(
        name: String,
        context: Context
    ): Pair<PitchClassificationResult, List<Pair<Float, Float>>>? {
        // Second try with half pitch
        val list = withContext(Dispatchers.Default) {
            pitchDetector.detectPitchFromAudio(name, context, 2f)
        }

        val classificationResult = pitchClassifier.classify(list)
        when (classificationResult.classification) {
            Classification.Discontent, Classification.Content -> {
                return Pair(classificationResult, list)
            }

            else -> {
                return null
            }
        }
    }

    /**
     * Feature extraction runs synchronously on the calling thread before the coroutine starts, so
     * extraction and featureFrames are already set when this returns.
     */
    fun extractAndClassifyFile(context: Context, filename: String) {
        extraction = extractor.extractFeatures(filename)
        featureFrames = SpectrogramUtils.normalizeSpectrogram(extraction?.stftComplexValues)

        CoroutineScope(Dispatchers.Default).launch {
            try {
                var list = pitchDetector.detectPitchFromAudio(filename, context)

                withContext(Dispatchers.Main) {
                    var classificationResult = pitchClassifier.classify(list)

                    // Any other classification, Unknown included, triggers the retry. On success,
                    // the retry replaces both the result and the list that is published.
                    if (classificationResult.classification != Classification.Content && classificationResult.classification != Classification.Discontent) {
                        tryExtractPitchDownshifted(filename, context)?.let { (result, newList) ->
                            classificationResult = result
                            list = newList
                        }
                    }

                    // The points are published before the classification, so an observer of
                    // pitchClassificationResult can already read the matching timePitchList.
                    timePitchListData.setValue(list)

                    // Playback is offered only when the classifier kept at least one filtered
                    // point.
                    val playEnabled = classificationResult.filteredTimePitch.isNotEmpty()
                    pitchClassificationResult.setValue(
                        PitchClassificationData(
                            classificationResult,
                            playEnabled
                        )
                    )
                }
            } catch (e: Exception) {
                // A failed analysis still ends the wait, with an Unknown result and nothing to play.
                withContext(Dispatchers.Main) {
                    pitchClassificationResult.setValue(
                        PitchClassificationData(
                            PitchClassificationResult(Classification.Unknown, "Could not analyze this sound", emptyList()),
                            false
                        )
                    )
                }
            }
        }
    }

    /**
     * Copies the asset of the same name into the cache directory, overwriting any earlier copy. It
     * returns a path that extractAndClassifyFile can take.
     */
    fun copyAssetToCache(context: Context, fileName: String): String {
        val outFile = File(context.cacheDir, fileName)
        outFile.outputStream().use { output ->
            context.assets.open(fileName).use {
                it.copyTo(output)
            }
        }
        return outFile.absoluteFile.path
    }

    fun playRecording(context: Context) {
        fileName?.let {
            player.play(context, it, playAudioStopped)
        }
    }

    fun filterPitchesByRange(startY: Int, endY: Int, viewHeight: Int) {
        val magnitudeVector = extraction?.magnitudeVector ?: return
        val sampleRate = extraction?.sampleRate ?: return
        // For example, 88200 magnitude entries at 44100 Hz give 2.0, which scales both view
        // coordinates.
        val framesPerSecond = magnitudeVector.size.toFloat() / sampleRate
        val frequencyStart =
            SpectrogramMath.INSTANCE.scaleValue(startY, viewHeight, framesPerSecond)
        val frequencyEnd = SpectrogramMath.INSTANCE.scaleValue(endY, viewHeight, framesPerSecond)
        // An empty list leaves the current classification untouched. A null list does too, because
        // filtered stays null.
        if (timePitchListData.value?.isEmpty() == true) return
        val filtered = timePitchListData.value?.let { filteredList ->
            val filteredPitchList = filteredList.filter { pair ->
                pair.first > frequencyStart
                        && pair.first < frequencyEnd
            }

            // Keeps only points whose first component lies strictly between the two scaled bounds,
            // so points exactly on a bound are dropped.
            pitchClassifier.classify(filteredPitchList)
        }

        // A range result is always published with playback disabled, whatever points it kept.
        filtered?.let { validFilter ->
            pitchClassificationResult.setValue(
                PitchClassificationData(
                    validFilter,
                    false
                )
            )
        }
    }

}
