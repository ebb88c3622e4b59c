/*
 * Declares a final class with no fields, methods or declared constructors.
 */
package com.sytevio.audiodetector.happycat.marker;

public final class Marker {
}
