/* Plain stand-in for the maps renderer's TileProvider (declared, never called). */
package com.google.android.gms.maps.model;

public interface TileProvider {
}
