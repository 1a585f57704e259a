package com.jallerel.streetfood.shared.ui.fragments;

/**
 * Implemented by fragments that can show a location by name and coordinates.
 */
public interface ShowLocationFragment extends com.jallerel.streetfood.shared.ShowLocationFragment {
    void onShowLocation(String location, double lat, double lng);
}
