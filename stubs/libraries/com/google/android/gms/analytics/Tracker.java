// Stand-in for Google Analytics v4's Tracker (see GoogleAnalytics): a hit is written to the log
// with the tracking id and the current screen name instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("GAv4", trackingId + " " + screenName + " " + hit);
    }
}
