package com.sytevio.audiodetector.happycat.classifier.dsp;

import e.p;

import java.util.Comparator;

public final class SizeComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T a, T b) {
        // Throws ClassCastException unless both arguments are p values whose c() holds a Number.
        return e.l0.a.a(((Number) ((p) a).c()).intValue(), ((Number) ((p) b).c()).intValue());
    }
}
