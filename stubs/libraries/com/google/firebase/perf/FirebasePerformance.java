// Stand-in for Firebase Performance (com.google.firebase:firebase-perf). The one served build
// pulls in libraries that this Maven build can't use, so this plain replacement keeps only the
// members the app calls: it makes traces that time themselves (see Trace).
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
