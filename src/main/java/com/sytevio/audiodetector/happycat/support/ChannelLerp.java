/*
 * Linearly blends two integer channel values, rounding the scaled difference to the nearest step.
 */
package com.sytevio.audiodetector.happycat.support;

final class ChannelLerp {
    static final ChannelLerp INSTANCE = new ChannelLerp();

    private ChannelLerp() {}

    int lerp(int start, int end, float t) {
        return start + Math.round(t * (end - start));
    }
}
