// Stand-in for the Google Maps Android API's UiSettings (not rebuilt here): keeps the setting the app
// changes; shows no buttons.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    /** For tests. */
    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
