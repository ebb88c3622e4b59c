/*
 * Holds a sample buffer, its sample rate and a list of normalized STFT rows in final fields, with
 * equals, hashCode and toString built over all three.
 */
package com.sytevio.audiodetector.happycat.extractor;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;

public final class AudioStftNormalized {
   private final float[] magnitudeVector;
   private final int sampleRate;
   private final List<List<Float>> normalizedStftValues;

   public AudioStftNormalized(float[] magnitudeVector, int sampleRate, List<? extends List<Float>> normalizedStftValues) {
      this.magnitudeVector = magnitudeVector;
      this.sampleRate = sampleRate;
      // The given references are stored without copying; the cast only widens the wildcard element
      // type so the getter can return List<List<Float>>.
      this.normalizedStftValues = (List<List<Float>>) (List) normalizedStftValues;
   }

   public final float[] getMagnitudeVector() {
      return this.magnitudeVector;
   }

   public final List<List<Float>> getNormalizedStftValues() {
      return this.normalizedStftValues;
   }

   public final int getSampleRate() {
      return this.sampleRate;
   }

   @Override
   public boolean equals(Object other) {
      // The same instance is equal at once; otherwise the other object must be an
      // AudioStftNormalized whose vector, rate and rows all match, each compared through
      // Intrinsics.areEqual, which also counts two nulls as equal.
      if (this != other) {
         if (other instanceof AudioStftNormalized) {
            AudioStftNormalized that = (AudioStftNormalized) other;
            if (Intrinsics.areEqual(this.magnitudeVector, that.magnitudeVector)
                    && this.sampleRate == that.sampleRate
                    && Intrinsics.areEqual(this.normalizedStftValues, that.normalizedStftValues)) {
               return true;
            }
         }

         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      float[] magnitudes = this.magnitudeVector;
      // Fields are folded in the order magnitudes, rate, rows with multiplier 31 and null as 0,
      // e.g. null fields with rate 2 give (0*31+2)*31 = 62.
      int result = ((magnitudes != null ? Arrays.hashCode(magnitudes) : 0) * 31 + this.sampleRate) * 31;
      List<List<Float>> values = this.normalizedStftValues;
      return result + (values != null ? values.hashCode() : 0);
   }

   @Override
   public String toString() {
      return "AudioStftNormalized(magnitudeVector=" + Arrays.toString(this.magnitudeVector) + ", sampleRate=" + this.sampleRate + ", normalizedStftValues=" + this.normalizedStftValues + ")";
   }
}
