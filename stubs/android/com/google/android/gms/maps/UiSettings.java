/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), which draws through the
 * Google Play services app that no machine here has. Only the members the app calls; see
 * SupportMapFragment for what the stand-in map shows.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
