// Stand-in for the Adjust SDK (not rebuilt here): an ad-attribution service; tracking an event only
// writes a log line.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    private Adjust() {
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", "trackEvent " + event.getEventToken());
    }
}
