package com.jallerel.streetfood.shared.ui.fragments;

/**
 * Implemented by tab fragments so MainActivity can offer them back presses first.
 */
public interface BackButtonFragment {
    /**
     *
     * @return true if the event is completely handled by the fragment. Otherwise return false so the activity can handle its normal behaviour
     */
    boolean onBackPressed();

    boolean isVisible();
}
