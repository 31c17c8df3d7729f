// Plain stand-in for the analytics SDK's tracker: it drops the screen name and each hit.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
