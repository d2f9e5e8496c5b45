// Stand-in for Google Analytics v4 (com.google.android.gms:play-services-analytics). The served
// builds fail at run time beside the Play services this app uses, so this plain replacement keeps
// only the members the app calls: it hands out trackers that log their hits (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
