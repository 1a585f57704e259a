/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), which draws through the
 * Google Play services app that no machine here has. Only the members the app calls; see
 * SupportMapFragment for what the stand-in map shows.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    // the stand-in map draws no my-location button
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
