/*
 * Starts the dialer for a stored phone number when a view is clicked, launching it from the
 * clicked view's own context.
 */
package com.jallerel.streetfood.shared.ui.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer with the phone number filled in.
 */
public class PhoneClickListener implements View.OnClickListener {
    private String phoneNumber;

    public PhoneClickListener(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onClick(final View view) {
        // ACTION_DIAL only fills in the number and never places the call.
        view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }
}
