/* Plain stand-in for the maps renderer's BitmapDescriptor: a marker image. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
