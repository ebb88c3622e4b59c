/*
 * Lets a ViewModelProvider build MainViewModel from six collaborators supplied once to the
 * constructor. Whatever class is requested, create returns a new MainViewModel made from those
 * same stored instances, so every model it makes shares them.
 */
package com.sytevio.audiodetector.happycat.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.sytevio.audiodetector.happycat.marker.Marker;
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchClassifier;
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchDetectionUseCase;
import com.sytevio.audiodetector.happycat.extractor.AudioFeatureExtractor;
import com.sytevio.audiodetector.happycat.player.AudioPlayer;

public final class RecordingViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private final RecordAudioFileUseCase recordAudioFileUseCase;

    private final PitchDetectionUseCase pitchDetectionUseCase;

    private final PitchClassifier pitchClassifierUseCase;

    private final Marker marker;

    private final AudioFeatureExtractor extractStftUseCase;

    private final AudioPlayer playAudioFileUseCase;

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The requested class is not checked and the cast is unchecked, so the object's real type
        // is tested only where the caller uses it as T.
        return (T) (new MainViewModel(this.recordAudioFileUseCase, this.pitchDetectionUseCase, this.pitchClassifierUseCase, this.marker, this.extractStftUseCase, this.playAudioFileUseCase));
    }

    /**
     * Each argument is stored unchanged and handed to every MainViewModel this factory creates.
     */
    public RecordingViewModelFactory(RecordAudioFileUseCase recordAudioFileUseCase, PitchDetectionUseCase pitchDetectionUseCase, PitchClassifier pitchClassifierUseCase, Marker marker, AudioFeatureExtractor extractStftUseCase, AudioPlayer playAudioFileUseCase) {
        super();
        this.recordAudioFileUseCase = recordAudioFileUseCase;
        this.pitchDetectionUseCase = pitchDetectionUseCase;
        this.pitchClassifierUseCase = pitchClassifierUseCase;
        this.marker = marker;
        this.extractStftUseCase = extractStftUseCase;
        this.playAudioFileUseCase = playAudioFileUseCase;
    }
}
