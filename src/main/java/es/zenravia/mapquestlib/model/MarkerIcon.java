package es.zenravia.mapquestlib.model;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * A marker icon and its anchor. The anchor is (0.5, 1), the bottom centre, as for the default
 * markers of GoogleMapsUtils.
 */
public class MarkerIcon {

    private BitmapDescriptor icon;
    private float anchorX = 0.5f;
    private float anchorY = 1f;

    public MarkerIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }
}
