/*
 * Fills the vendor detail screen with the name, description, favorite toggle, up to four contact
 * rows, the share button and the report-schedule button. Contact rows are handled in the fixed
 * order phone, home page, Twitter, email, and each one is either set up or hidden. The separator
 * of the last row shown is remembered and hidden, and the whole contact section is hidden when no
 * row is shown. VendorDetailOpeningsController later looks up its views inside this layout and
 * toggles the openings section, share and report buttons.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.ui.listeners.PhoneClickListener;
import com.jallerel.streetfood.shared.ui.listeners.ShareClickListener;
import com.jallerel.streetfood.shared.ui.listeners.ShowTwitterProfileClickListener;
import com.jallerel.streetfood.shared.ui.listeners.ShowWebPageClickListener;

public class VendorDetailLayout extends LinearLayout {
	
	public VendorDetailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater layoutInflater =
          (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.vendor_detail_layout, this);
	}

	public void setUp(
			final String identifier,
			final String vendorName,
			String description,
			final int rating,
			final boolean favorite,
			String phoneNumber,
			String homePage,
			String email,
			String twitterUsername,
			String shareURL,
			Context... activity) {
		setTextViewText(R.id.name, vendorName);
		setTextViewText(R.id.description, description);
        VendorToggleFavoriteLayout toggleFavoriteLayout =
        		(VendorToggleFavoriteLayout)findViewById(R.id.toggle_favorite_layout);
        toggleFavoriteLayout.setUp(identifier, vendorName, rating, favorite);
        VendorContactLayout phoneContactLayout = (VendorContactLayout)findViewById(R.id.phone);
        VendorContactLayout homePageContactLayout = (VendorContactLayout)findViewById(R.id.home_page);
        VendorContactLayout twitterContactLayout = (VendorContactLayout)findViewById(R.id.twitter);
        VendorContactLayout emailContactLayout = (VendorContactLayout)findViewById(R.id.email);
        // Holds the separator of the most recent row shown; if it is still null after all four
        // checks, no contact row is visible.
        View lastVisibleSeparatorView = null;
        PackageManager packageManager = getContext().getPackageManager();
		// The phone row needs both a number and a device that reports the telephony feature, so a
		// device without telephony hides it even when a number exists.
		boolean hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if (phoneNumber != null && hasTelephony) {
			phoneContactLayout.setUp(phoneNumber, new PhoneClickListener(phoneNumber));
			lastVisibleSeparatorView = phoneContactLayout.getSeparatorView();
		} else {
			phoneContactLayout.hide();
		}
		if (homePage == null) {
			homePageContactLayout.hide();
		} else {
			homePageContactLayout.setUp(homePage, new ShowWebPageClickListener(homePage));
			lastVisibleSeparatorView = homePageContactLayout.getSeparatorView();
		}
		if (twitterUsername == null) {
			twitterContactLayout.hide();
		} else {
			// The username is stored without "@" and only the label adds it: "foodtruck" displays
			// as "@foodtruck", while the listener receives "foodtruck".
			twitterContactLayout.setUp(
					"@" + twitterUsername, new ShowTwitterProfileClickListener(twitterUsername));
			lastVisibleSeparatorView = twitterContactLayout.getSeparatorView();
		}
		if (email == null) {
			emailContactLayout.hide();
		} else {
			emailContactLayout.setUp(email, new ShareClickListener("Contact " + vendorName, null,
					"Contact from Street Food App", new String[] {email}, null));
			lastVisibleSeparatorView = emailContactLayout.getSeparatorView();
		}
		// For example, with only phone and email present, the email separator is hidden and the
		// phone separator remains as the divider between the two rows.
		if (lastVisibleSeparatorView == null) {
			findViewById(R.id.contact).setVisibility(View.GONE);
		} else {
			findViewById(R.id.contact).setVisibility(View.VISIBLE);
			lastVisibleSeparatorView.setVisibility(View.GONE);
		}
		// With no share URL, no listener is attached to the share view here.
		if (shareURL != null) {
			View view = findViewById(R.id.share);
			String subject = "Share " + vendorName;
			// Builds the name, a blank line, then the description and a blank line only when a
			// description exists, then the URL, using CRLF line breaks.
			String text = vendorName + "\r\n\r\n" + (description == null ? "" : description + "\r\n\r\n") + shareURL;
			view.setOnClickListener(new ShareClickListener(subject, text, vendorName, null, null));
		}
		View v = findViewById(R.id.report_inaccurate_schedule);
		// Passes the app's email address resource and, when the vendor has one, the vendor's email
		// as a second array.
		v.setOnClickListener(new ShareClickListener("Report Inaccurate Schedule for " + vendorName, null, "Inaccurate Schedule for " + vendorName,
				new String[] {getResources().getString(R.string.email_address)}, email == null ? null : new String[] {email}));
		// Kept hidden here until VendorDetailOpeningsController finishes loading openings and
		// shows it.
		v.setVisibility(View.GONE);
	}

	private void setTextViewText(int textViewResourceId, String text) {
		TextView textView = (TextView)findViewById(textViewResourceId);
		textView.setText(text);
		textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}
}
