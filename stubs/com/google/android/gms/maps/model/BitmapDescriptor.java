/* Plain stand-in for the maps renderer's BitmapDescriptor: the drawable resource of a marker. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
