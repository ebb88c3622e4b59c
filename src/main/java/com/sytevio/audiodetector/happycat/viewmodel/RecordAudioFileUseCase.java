package com.sytevio.audiodetector.happycat.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Use case to handle recording of audio from microphone to a local storage file.
 */
public final class RecordAudioFileUseCase {

    private final AudioRecorder recorder;

    private final LiveData<byte[]> audioData;

    public RecordAudioFileUseCase(AudioRecorder recorderRepository) {
        super();
        this.recorder = recorderRepository;
        // Taken once here, so this use case and the recorder expose the same LiveData object for
        // captured chunks.
        this.audioData = this.recorder.getAudioData();
    }

    /**
     * Allows to access audio data loaded on record.
     */
    public final LiveData<byte[]> getAudioData() {
        return this.audioData;
    }

    public final MutableLiveData<String> getElapsedTime() {
        return this.recorder.getElapsedTime();
    }

    public final int getSampleRate() {
        return this.recorder.getSampleRate();
    }

    public final void startRecording() {
        this.recorder.startRecording();
    }

    /**
     * Returns the recorder's WAV output path, which is the same tempCat.wav path after every stop.
     */
    public final String stopRecording() {
        return this.recorder.stopRecording();
    }
}
