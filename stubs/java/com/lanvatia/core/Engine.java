// Stand-in for the speech SDK's native engine handle; it records for real but does no real pronunciation scoring.
package com.lanvatia.core;

import java.util.concurrent.atomic.AtomicLong;

public class Engine {

    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);

    private final long pointer = NEXT_POINTER.getAndIncrement();
    // RMS amplitude above which a 20 ms frame counts as speech (CoreCreateParam.setVadSpeechLowSeek).
    final int speechThreshold;
    volatile boolean running;
    volatile boolean stopRequested;
    volatile boolean destroyed;

    Engine(int speechThreshold) {
        this.speechThreshold = speechThreshold;
    }

    public long getPointer() {
        return pointer;
    }

    public boolean isRunning() {
        return running;
    }

    // Ends a running recording; later recordStart calls with this engine fail.
    public void destory() {
        destroyed = true;
        stopRequested = true;
    }
}
