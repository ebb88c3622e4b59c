/*
 * Holds one classification outcome, its human-readable comment and the pitch samples it was judged
 * on, in final fields with value-based equality. PitchClassifier returns an empty sample list for
 * early rejections and the filtered samples once a sound reaches the halves analysis.
 */
package com.sytevio.audiodetector.happycat.classifier.dsp;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PitchClassificationResult {

    private final Classification classification;

    private final String comment;

    private final List<Pair<Float, Float>> filteredTimePitch;

    public final Classification getClassification() {
        return this.classification;
    }

    public final String getComment() {
        return this.comment;
    }

    public final List<Pair<Float, Float>> getFilteredTimePitch() {
        return this.filteredTimePitch;
    }

    /**
     * All three arguments must be non-null, and a null one throws before any field is set. The
     * list is stored as given, not copied.
     */
    public PitchClassificationResult(Classification classification, String comment, List<Pair<Float, Float>> filteredTimePitch) {
        Intrinsics.checkNotNullParameter(classification, "classification");
        Intrinsics.checkNotNullParameter(comment, "comment");
        Intrinsics.checkNotNullParameter(filteredTimePitch, "filteredTimePitch");
        this.classification = classification;
        this.comment = comment;
        this.filteredTimePitch = filteredTimePitch;
    }

    /**
     * Two results are equal when all three fields are equal, and the list compares by its own
     * equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PitchClassificationResult) {
                PitchClassificationResult result = (PitchClassificationResult)other;
                if (Intrinsics.areEqual(this.classification, result.classification) && Intrinsics.areEqual(this.comment, result.comment) && Intrinsics.areEqual(this.filteredTimePitch, result.filteredTimePitch)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Combines the three field hashes as (classification * 31 + comment) * 31 + list, over the
     * same fields equals compares, so equal results hash equally.
     */
    @Override
    public int hashCode() {
        Classification classification = this.classification;
        int classificationHash = (classification != null ? classification.hashCode() : 0) * 31;
        String comment = this.comment;
        int commentHash = (classificationHash + (comment != null ? comment.hashCode() : 0)) * 31;
        List<Pair<Float, Float>> filteredTimePitch = this.filteredTimePitch;
        return commentHash + (filteredTimePitch != null ? filteredTimePitch.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "PitchClassificationResult(classification=" + this.classification + ", comment=" + this.comment + ", filteredTimePitch=" + this.filteredTimePitch + ")";
    }
}
