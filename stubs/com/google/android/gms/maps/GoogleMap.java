// Stand-in for the Google Maps Android API's GoogleMap (not rebuilt here): keeps the markers, polylines,
// camera and listeners the app gives it and calls the app's listeners back; draws nothing.
// A test plays the user with clickMap / clickMarker / clickInfoWindow (and moves the camera with
// moveCamera, which reports to the camera-change listener), and reads what is drawn with getMarkers /
// getPolylines / getCameraPosition.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** @return true if the listener handled the click; false lets the map open the info window and centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** The view the map is shown in (its size is what bounds updates fit into). */
    private final View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private Runnable pendingAnimation;
    private boolean myLocationEnabled;
    private boolean loaded;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        for (Marker m : new ArrayList<Marker>(markers)) {
            m.remove();
        }
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once and reports the new position to the camera-change listener. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition target = update.resolve(mapView);
        cancelAnimation();
        setCamera(target);
    }

    /**
     * Moves the camera when the main looper next runs (the animation's end) and then reports it to the
     * camera-change listener; until then getCameraPosition still gives the old position. A later move
     * or animation cancels one not yet finished.
     */
    public void animateCamera(CameraUpdate update) {
        final CameraPosition target = update.resolve(mapView);
        cancelAnimation();
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                pendingAnimation = null;
                setCamera(target);
            }
        };
        handler.post(pendingAnimation);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * While the my-location layer is on, the newest last-known fix of the device's GPS and network
     * providers (null when there is none); null while the layer is off.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager lm = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /** The callback runs once, after the map view has been laid out with a size (posted at once if it already has). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fireMapLoaded();
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Test hooks: what the user does on the map, and what is drawn on it.
    // ---------------------------------------------------------------------------------------------

    /** A tap on the map at point: closes an open info window and calls the app's OnMapClickListener. */
    public void clickMap(LatLng point) {
        for (Marker m : markers) {
            m.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /**
     * A tap on a marker of this map: calls the app's OnMarkerClickListener; unless it returns true, opens
     * the marker's info window and animates the camera to the marker (keeping zoom, tilt and bearing).
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map");
        }
        boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!handled) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing)));
        }
    }

    /** A tap on a marker's open info window: calls the app's OnInfoWindowClickListener. */
    public void clickInfoWindow(Marker marker) {
        if (!marker.isInfoWindowShown()) {
            throw new IllegalStateException("the marker's info window is not open");
        }
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** The polylines now on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    // ---------------------------------------------------------------------------------------------

    /** Called by SupportMapFragment when the map view gets a size; the loaded callback runs after the layout pass. */
    void onMapViewSized() {
        if (!loaded) {
            loaded = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fireMapLoaded();
                }
            });
        }
    }

    private void fireMapLoaded() {
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    private void cancelAnimation() {
        if (pendingAnimation != null) {
            handler.removeCallbacks(pendingAnimation);
            pendingAnimation = null;
        }
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(position);
        }
    }
}
