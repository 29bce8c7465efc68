/*
 * Plain stand-in for the maps renderer's GoogleMap: it draws nothing, keeps the camera the app
 * moves, and reports a tap on the map view as a tap at the camera's target.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private CameraPosition camera;
    private OnMapClickListener clickListener;

    public void clear() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public void addPolygon(PolygonOptions options) {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
    }

    /**
     * Null until moveCamera; the real map always reports a position.
     */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    void tapAtCameraTarget() {
        if (clickListener != null && camera != null) {
            clickListener.onMapClick(camera.target);
        }
    }
}
