// Stand-in for the Google Maps Android API's BitmapDescriptor (not rebuilt here): remembers which image
// the app chose for a marker (a resource id or a bitmap); draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /** Drawable resource id, or 0 when the image is a bitmap. */
    final int resourceId;
    /** Bitmap, or null when the image is a resource. */
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}"
                : "BitmapDescriptor{bitmap=" + bitmap + "}";
    }
}
