/*
 * Builds a new empty MutableLiveData of byte arrays on each invoke. AudioRecorder passes INSTANCE
 * to lazy so its audio LiveData is created on first access.
 */
package com.sytevio.audiodetector.happycat.viewmodel;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LiveDataFactory extends Lambda<MutableLiveData<byte[]>> implements Function0<MutableLiveData<byte[]>> {
    public static final LiveDataFactory INSTANCE = new LiveDataFactory();

    @Override
    public final MutableLiveData<byte[]> invoke() {
        return new MutableLiveData<>();
    }

    LiveDataFactory() {
        super(0);
    }
}
