/*
 * Declares a single callback that receives an address together with its latitude and longitude.
 */
package com.jallerel.streetfood.shared;

public interface ShowLocationFragment {
	public void onShowLocation(String address, double latitude, double longitude);
}
