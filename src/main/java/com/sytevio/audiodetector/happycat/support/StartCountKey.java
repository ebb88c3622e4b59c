/*
 * Holds the fixed key name numberOfStarts and returns it through a singleton getter.
 */
package com.sytevio.audiodetector.happycat.support;

public final class StartCountKey {
    private static final String KEY = "numberOfStarts";
    public static final StartCountKey INSTANCE = new StartCountKey();

    private StartCountKey() {}

    public final String getKey() {
        return KEY;
    }
}
