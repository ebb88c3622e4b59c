/*
 * Reads a whole UTF-8 stream as text and returns the value part of its second line.
 */
package com.sytevio.audiodetector.happycat.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kotlin.io.TextStreamsKt;

public final class PropertyReader {
    public static final PropertyReader INSTANCE = new PropertyReader();

    private PropertyReader() {}

    /**
     * The text must have at least two lines, or taking the second one throws an index error.
     */
    public final String readValue(InputStream inputStream) throws IOException {
        String text;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8192)) {
            text = TextStreamsKt.readText(reader);
        }
        // Second line of the text, taken around its "=" delimiter
        String line = kotlin.text.StringsKt.lines(text).get(1);
        // With the line itself as fallback, a line without '=' comes back whole; for "key=a=b" the
        // result is "a=b".
        return kotlin.text.StringsKt.substringAfter(line, "=", line);
    }
}
