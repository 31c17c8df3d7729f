// Plain stand-in for the analytics SDK's entry point, whose classes (play-services-analytics-impl) no
// registry here serves: it only hands out trackers, and nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
