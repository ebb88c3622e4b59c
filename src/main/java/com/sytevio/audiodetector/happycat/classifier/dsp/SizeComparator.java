package com.sytevio.audiodetector.happycat.classifier.dsp;

import kotlin.Pair;

import java.util.Comparator;

public final class SizeComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T a, T b) {
        // Throws ClassCastException unless both arguments are Pairs whose first value is a Number.
        return kotlin.comparisons.ComparisonsKt.compareValues(((Number) ((Pair) a).getFirst()).intValue(), ((Number) ((Pair) b).getFirst()).intValue());
    }
}
