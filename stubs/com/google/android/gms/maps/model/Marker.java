/* Plain stand-in for the maps renderer's Marker: a placed marker. */
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * Does nothing; the library opens the marker's info window.
     */
    public void showInfoWindow() {
    }
}
