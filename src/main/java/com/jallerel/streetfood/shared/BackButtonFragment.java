package com.jallerel.streetfood.shared;

public interface BackButtonFragment {
	// Returns true if the back button event has been handled
	public abstract boolean onBackPressed();
	/**
	 * MainActivity checks this first, so a hidden fragment never takes the back press.
	 */
	public abstract boolean isVisible();
}
