// Stand-in for the Google Maps Android API's LocationSource (not rebuilt here): the interface a provider
// of location fixes implements; the app's CurrentLocationProvider and its callers use it.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
