/*
 * Lazily builds one Google Analytics tracker from the ga_tracking_id string and keeps it for the
 * process, so every caller records hits on the same tracker.
 */
package com.ixsania.colonycounter;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class that hands the activities one shared analytics tracker.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * Creates the tracker on first use and returns the same one afterwards.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
