/*
 * Three states a player can be in: stopped, running or paused.
 */
package com.sytevio.audiodetector.happycat.support;

public enum PlaybackState {
    Stopped, Running, Paused
}
