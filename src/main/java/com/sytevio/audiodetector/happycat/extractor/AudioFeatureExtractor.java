/*
 * Loads an audio file with JLibrosa, passes its samples through FrequencyFilter twice with the
 * same arguments, and returns the filtered samples, the loader's sample rate and their STFT as an
 * AudioStft. Any exception while loading makes extractFeatures return null, so callers must check
 * for it.
 */
package com.sytevio.audiodetector.happycat.extractor;

import com.jlibrosa.audio.JLibrosa;
import com.sytevio.audiodetector.happycat.classifier.dsp.FrequencyFilter;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;

public final class AudioFeatureExtractor {
   public final AudioStft extractFeatures(String currentRecordedFilename) {
      JLibrosa loader = new JLibrosa();

      float[] audioFeatureValues;
      try {
         audioFeatureValues = loader.loadAndRead(currentRecordedFilename, -1, -1);
      } catch (Exception exception) {
         return null;
      }

      FrequencyFilter filter = FrequencyFilter.INSTANCE;
      // The samples are widened to double for filterFrequencies, which takes and returns double
      // arrays, and narrowed back to float for generateSTFTFeatures.
      Collection<Double> samples = new ArrayList<>(audioFeatureValues.length);
      for (float value : audioFeatureValues) {
         samples.add((double) value);
      }

      double[] filtered = filter.filterFrequencies(CollectionsKt.toDoubleArray(samples), 300.0, 44100.0, false);

      // one further filter pass
      for (int pass = 1; pass <= 1; ++pass) {
         filtered = FrequencyFilter.INSTANCE.filterFrequencies(filtered, 300.0, 44100.0, false);
      }

      Collection<Float> filteredSamples = new ArrayList<>(filtered.length);
      for (int index = 0; index < filtered.length; ++index) {
         filteredSamples.add((float) filtered[index]);
      }

      float[] magnitudes = CollectionsKt.toFloatArray(filteredSamples);
      // Read from the same loader, only after loadAndRead has run on it.
      int sampleRate = loader.getSampleRate();
      org.apache.commons.math3.complex.Complex[][] stftComplexValues = loader.generateSTFTFeatures(magnitudes, sampleRate, 40);
      return new AudioStft(magnitudes, sampleRate, stftComplexValues);
   }
}
