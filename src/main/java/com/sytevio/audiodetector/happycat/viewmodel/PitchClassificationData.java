package com.sytevio.audiodetector.happycat.viewmodel;

import com.sytevio.audiodetector.happycat.classifier.dsp.PitchClassificationResult;

import java.util.Objects;

/**
 * Pairs a pitch classification result with a flag telling whether a border should change. Two
 * instances are equal when their results match by Objects.equals, which accepts nulls, and their
 * flags match; the hash combines both.
 */
public final class PitchClassificationData {
    private final PitchClassificationResult result;
    private final boolean shouldUpdateBorder;

    public PitchClassificationData(PitchClassificationResult result, boolean shouldUpdateBorder) {
        this.result = result;
        this.shouldUpdateBorder = shouldUpdateBorder;
    }

    public final PitchClassificationResult getResult() {
        return this.result;
    }

    public final boolean getShouldUpdateBorder() {
        return this.shouldUpdateBorder;
    }

    @Override
    public boolean equals(Object o) {
        // Same reference returns true at once; otherwise the object must be this type with an
        // equal result and the same flag.
        if (this != o) {
            if (o instanceof PitchClassificationData) {
                PitchClassificationData other = (PitchClassificationData) o;
                if (Objects.equals(this.result, other.result) && this.shouldUpdateBorder == other.shouldUpdateBorder) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The result's hash times 31 plus 1 for a true flag; a null result with the flag true
        // gives 0 × 31 + 1 = 1.
        int hash = (this.result != null ? this.result.hashCode() : 0) * 31;
        return hash + (this.shouldUpdateBorder ? 1 : 0);
    }

    @Override
    public String toString() {
        return "PitchClassificationData(result=" + this.result + ", shouldUpdateBorder=" + this.shouldUpdateBorder + ")";
    }
}
