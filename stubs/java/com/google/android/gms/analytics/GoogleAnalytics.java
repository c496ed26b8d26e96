// Stands in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics): the
// analytics service is not rebuilt here, so its trackers keep their hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * One per process; makes the trackers.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance = null;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The configuration resource (tracking id and the like) only matters to the real service.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
