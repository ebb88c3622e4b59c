/*
 * Builds the app's recording and analysis objects by hand and hands them to a view-model factory.
 * It also builds a playback controller around a holder obtained from a static accessor. The two
 * creation methods do not depend on each other and can be called in any order.
 */
package com.sytevio.audiodetector.happycat.support;

import com.sytevio.audiodetector.happycat.classifier.dsp.PitchClassifier;
import com.sytevio.audiodetector.happycat.classifier.dsp.PitchDetectionUseCase;
import com.sytevio.audiodetector.happycat.marker.Marker;
import com.sytevio.audiodetector.happycat.extractor.AudioFeatureExtractor;
import com.sytevio.audiodetector.happycat.player.AudioPlayer;
import com.sytevio.audiodetector.happycat.player.PlayerController;
import com.sytevio.audiodetector.happycat.player.PlayerHolder;
import com.sytevio.audiodetector.happycat.viewmodel.AudioRecorder;
import com.sytevio.audiodetector.happycat.viewmodel.RecordAudioFileUseCase;
import com.sytevio.audiodetector.happycat.viewmodel.RecordingViewModelFactory;

import java.io.File;

public final class ComponentFactory {
    public static final ComponentFactory INSTANCE = new ComponentFactory();

    private ComponentFactory() {}

    /**
     * Each call constructs new instances of every component, so factories returned by separate
     * calls share none of them.
     */
    public final RecordingViewModelFactory createAnalyzer(File filesDir) {
        AudioRecorder audioRecorder = new AudioRecorder(filesDir);
        RecordAudioFileUseCase recordAudioFileUseCase = new RecordAudioFileUseCase(audioRecorder);
        PitchDetectionUseCase pitchDetectionUseCase = new PitchDetectionUseCase();
        PitchClassifier pitchClassifier = new PitchClassifier();
        Marker marker = new Marker();
        AudioFeatureExtractor audioFeatureExtractor = new AudioFeatureExtractor();
        AudioPlayer audioPlayer = new AudioPlayer();
        return new RecordingViewModelFactory(
                recordAudioFileUseCase,
                pitchDetectionUseCase,
                pitchClassifier,
                marker,
                audioFeatureExtractor,
                audioPlayer);
    }

    public final PlayerController createPlayerController() {
        // Only the controller is new here; the holder comes from a static accessor, so controllers
        // made by repeated calls can end up wrapping the same holder.
        PlayerHolder holder =
                PlayerHolder.PlaybackActions.getHolder();
        return new PlayerController(holder);
    }
}
