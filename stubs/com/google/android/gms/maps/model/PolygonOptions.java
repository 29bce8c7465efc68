/* Plain stand-in for the maps renderer's PolygonOptions: the stand-in map draws no shapes. */
package com.google.android.gms.maps.model;

public final class PolygonOptions {
    public PolygonOptions add(LatLng point) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        return this;
    }
}
