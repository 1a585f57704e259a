/*
 * Declares a callback taking an address and coordinates, extending the same-named parent-package
 * interface.
 */
package com.jallerel.streetfood.shared.ui.fragments;

public interface ShowLocationFragment extends com.jallerel.streetfood.shared.ShowLocationFragment {
    void onShowLocation(String address, double lat, double lng);
}
