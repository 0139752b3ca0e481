/*
 * Stand-in for Google Analytics (play-services-analytics-impl is not served here): hands out
 * trackers, whose hits are only logged.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    /**
     * A new object on each call, unlike the real one, which returns a single shared instance.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
