/*
 * Opens a stored URL in whatever app handles ACTION_VIEW for it, launched from the clicked view's
 * context.
 */
package com.jallerel.streetfood.shared.ui.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Shows the web page in the browser.
 */
public class ShowWebPageClickListener implements View.OnClickListener {
    private String url;

    public ShowWebPageClickListener(String url) {
        this.url = url;
    }

    @Override
    public void onClick(final View view) {
        // The URL is parsed as given, so its scheme decides which app opens it.
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
