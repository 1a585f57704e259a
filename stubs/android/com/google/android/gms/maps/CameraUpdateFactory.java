/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), which draws through the
 * Google Play services app that no machine here has. Only the members the app calls; see
 * SupportMapFragment for what the stand-in map shows.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(CameraPosition.fromLatLngZoom(latLng, zoom));
    }
}
