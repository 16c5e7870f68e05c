package es.zenravia.mokmok.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.LocationSource;

/**
 * The device's location from the enabled providers of the LocationManager. activate/deactivate
 * follow the LocationSource contract: while active, every location reported is passed on.
 */
public class CurrentLocationProvider implements LocationListener {

	// Update interval (ms) and distance (m) asked of the providers.
	private static final long MIN_TIME = 5000;
	private static final float MIN_DISTANCE = 10;

	private LocationManager locationManager;
	private LocationSource.OnLocationChangedListener listener;
	private Location lastLocation;

	public CurrentLocationProvider(Activity activity) {
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest of the enabled providers' last known locations and the last one reported, or
	 * null if there is none.
	 */
	public Location getLastLocation() {
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime()))
				lastLocation = location;
		}
		return lastLocation;
	}

	/**
	 * Starts updates from every enabled provider, passing each location to the listener, and
	 * passes the last known location at once if there is one. The listener may call deactivate
	 * from its callback.
	 */
	public void activate(LocationSource.OnLocationChangedListener listener) {
		this.listener = listener;
		for (String provider : locationManager.getProviders(true))
			locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);

		Location location = getLastLocation();
		if (location != null)
			listener.onLocationChanged(location);
	}

	public void deactivate() {
		locationManager.removeUpdates(this);
		listener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		if (listener != null)
			listener.onLocationChanged(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
