/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), which draws through the
 * Google Play services app that no machine here has. Only the members the app calls; see
 * SupportMapFragment for what the stand-in map shows.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
