/*
 * Enumerates the outcomes a pitch classification can report; each constant passes mask 1, so the
 * description handed on is the empty string.
 */
package com.sytevio.audiodetector.happycat.classifier.dsp;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum Classification {

    Unknown(null, 1, null),

    Purr(null, 1, null),

    Content(null, 1, null),

    Discontent(null, 1, null),

    NoDecision(null, 1, null);

    Classification(String description) {
    }

    Classification(String description, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : description);
    }
}
