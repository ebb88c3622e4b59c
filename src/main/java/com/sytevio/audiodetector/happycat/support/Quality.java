/*
 * Two quality levels, high and medium, that a caller can pick between.
 */
package com.sytevio.audiodetector.happycat.support;

public enum Quality {
    HIGH,
    MEDIUM
}
