/*
 * Opens a Twitter user's profile on click. It uses the installed Twitter app when present;
 * otherwise the parent listener shows the mobile web profile page built in the constructor.
 */
package com.jallerel.streetfood.shared.ui.listeners;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

public class ShowTwitterProfileClickListener extends ShowWebPageClickListener implements View.OnClickListener {
    private String userName;

    public ShowTwitterProfileClickListener(String userName) {
        super("https://mobile.twitter.com/" + userName);
        this.userName = userName;
    }

    @Override
    public void onClick(final View view) {
        try {
            // Throws if the Twitter app is not installed; then the web profile is shown instead
            view.getContext().getPackageManager().getPackageInfo("com.twitter.android", 0);

            Intent intent = new Intent();
            intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
            // The app's profile screen gets the same name under the screen_name extra.
            intent.putExtra("screen_name", userName);

            view.getContext().startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            super.onClick(view);
        }
    }
}
