// Stand-in for Firebase Performance's FirebasePerfUrlConnection (see FirebasePerformance):
// instrument hands the connection back as it is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
