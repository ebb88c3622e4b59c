package com.sytevio.audiodetector.happycat.classifier.dsp;

import e.p;
import e.p0.d.k;

import java.util.List;

public final class PitchClassificationResult {

    private final Classification classification;

    private final String comment;

    private final List<p<Float, Float>> filteredTimePitch;

    public final Classification getClassification() {
        return this.classification;
    }

    public final String getComment() {
        return this.comment;
    }

    public final List<p<Float, Float>> getFilteredTimePitch() {
        return this.filteredTimePitch;
    }

    /**
     * The list is kept as given, so later changes made by the caller also change equals, hashCode
     * and toString.
     */
    public PitchClassificationResult(Classification classification, String comment, List<p<Float, Float>> filteredTimePitch) {
        k.d(classification, "classification");
        k.d(comment, "comment");
        k.d(filteredTimePitch, "filteredTimePitch");
        this.classification = classification;
        this.comment = comment;
        this.filteredTimePitch = filteredTimePitch;
    }

    /**
     * Two results are equal when all three fields are equal. hashCode combines the same three
     * fields, so equal results hash alike.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PitchClassificationResult) {
                PitchClassificationResult result = (PitchClassificationResult)other;
                if (k.b(this.classification, result.classification) && k.b(this.comment, result.comment) && k.b(this.filteredTimePitch, result.filteredTimePitch)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        Classification classification = this.classification;
        int classificationHash = (classification != null ? classification.hashCode() : 0) * 31;
        String comment = this.comment;
        int commentHash = (classificationHash + (comment != null ? comment.hashCode() : 0)) * 31;
        List<p<Float, Float>> filteredTimePitch = this.filteredTimePitch;
        return commentHash + (filteredTimePitch != null ? filteredTimePitch.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "PitchClassificationResult(classification=" + this.classification + ", comment=" + this.comment + ", filteredTimePitch=" + this.filteredTimePitch + ")";
    }
}
