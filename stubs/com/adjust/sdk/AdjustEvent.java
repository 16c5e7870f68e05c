// Stand-in for the Adjust SDK's AdjustEvent (not rebuilt here): names the event the app tracks.
package com.adjust.sdk;

public class AdjustEvent {

    private final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    String getEventToken() {
        return eventToken;
    }
}
