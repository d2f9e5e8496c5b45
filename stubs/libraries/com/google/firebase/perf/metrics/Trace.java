// Stand-in for Firebase Performance's Trace (see FirebasePerformance): stop() writes the time
// since start() to the log instead of uploading it.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long started;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        started = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("FirebasePerf", name + ": " + (SystemClock.elapsedRealtime() - started) + " ms");
    }
}
