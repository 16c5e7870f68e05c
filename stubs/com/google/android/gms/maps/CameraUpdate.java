// Stand-in for the Google Maps Android API's CameraUpdate (not rebuilt here): a camera move the app asks
// for, either to a given position or to fit a LatLngBounds inside the map view.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Width in dp of the whole world at zoom 0 (Web Mercator tiles). */
    private static final double WORLD_DP = 256.0;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position) {
        this.position = position;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.position = null;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera position this update leads to on a map shown in mapView.
     *
     * @throws IllegalStateException for a bounds update while the map view has no size yet (not laid out).
     */
    CameraPosition resolve(View mapView) {
        if (position != null) {
            return position;
        }
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Layout has not yet happened for the map view.");
        }
        float density = mapView.getResources().getDisplayMetrics().density;
        double widthDp = Math.max(1, width - 2 * padding) / density;
        double heightDp = Math.max(1, height - 2 * padding) / density;

        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latFraction = (north - south) / (2 * Math.PI);

        double zoom = MAX_ZOOM;
        if (lngFraction > 0) {
            zoom = Math.min(zoom, log2(widthDp / (WORLD_DP * lngFraction)));
        }
        if (latFraction > 0) {
            zoom = Math.min(zoom, log2(heightDp / (WORLD_DP * latFraction)));
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));

        double centerLat = Math.toDegrees(2 * Math.atan(Math.exp((north + south) / 2)) - Math.PI / 2);
        double centerLng = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;
        return new CameraPosition(new LatLng(centerLat, centerLng), (float) zoom, 0f, 0f);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
