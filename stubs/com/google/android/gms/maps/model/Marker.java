// Stand-in for the Google Maps Android API's Marker (not rebuilt here): a marker the app added to a
// GoogleMap stand-in; keeps its position, title, icon and info-window state; draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    /** The markers of the map this one was added to (shared with the map). */
    private final List<Marker> mapMarkers;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private final boolean draggable;
    private boolean infoWindowShown;

    /** Called by the GoogleMap stand-in, which adds the marker to mapMarkers. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    /** For tests: the image last given with MarkerOptions.icon or setIcon (null = default pin). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Opens this marker's info window (only when it has a title) and closes the one of any other marker. */
    public void showInfoWindow() {
        if (title == null || !mapMarkers.contains(this)) {
            return;
        }
        for (Marker m : mapMarkers) {
            m.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Takes the marker off its map; removing it again does nothing. */
    public void remove() {
        infoWindowShown = false;
        mapMarkers.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", icon=" + icon + ", anchor=(" + anchorU + ","
                + anchorV + "), draggable=" + draggable + "}";
    }
}
