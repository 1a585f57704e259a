/*
 * Shows how many people count a vendor as a favorite, plus a button that toggles whether the user
 * is one of them. setUp draws the current state and installs a click listener that captures that
 * state. A click computes the flipped state and rating, then runs setUp again to redraw and
 * replace the listener. It then writes the change through the favorites content provider, notifies
 * observers and starts the favorites upload service.
 */
package com.jallerel.streetfood.shared.ui.layouts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.services.FavoritesUploadService;

public class VendorToggleFavoriteLayout extends LinearLayout {

	public VendorToggleFavoriteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater layoutInflater =
          (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.vendor_toggle_favorite_layout, this);
	}

	public void setUp(final String identifier, final String name, final int rating, final boolean favorite) {
        TextView label = (TextView)findViewById(R.id.label);
		LinearLayout button = (LinearLayout)findViewById(R.id.button);
		TextView toggleTextView = (TextView)button.findViewById(R.id.toggle);
		TextView ratingTextView = (TextView)button.findViewById(R.id.rating);
		TextView starTextView = (TextView)button.findViewById(R.id.star);
		if (favorite) {
			// When favorite, the rating includes the user, so the others are rating minus one.
			// Rating 3 gives "You and 2 other people", rating 2 gives "one other person", and
			// rating 1 gives "0 other people".
			int otherPeople = rating - 1;
			label.setText("You and " + (otherPeople == 1 ? "one other person" : otherPeople + " other people")
					+ " count " + name + " as a " + getResources().getString(R.string.favorite));
			label.setVisibility(View.VISIBLE);
			toggleTextView.setText(getResources().getString(R.string.remove_from_favorites));
			starTextView.setTextColor(getResources().getColor(R.color.label_text_color_favorite));
			starTextView.setShadowLayer(1.0f, 0.0f, 0.0f, getResources().getColor(R.color.label_shadow_color_favorite));
		} else {
			label.setVisibility(View.GONE);
			toggleTextView.setText(getResources().getString(R.string.add_to_favorites));
			starTextView.setTextColor(getResources().getColor(R.color.label_text_color));
			starTextView.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
		}
		ratingTextView.setText(Integer.toString(rating));
		// The listener captures this call's final values, and because each click calls setUp
		// again, the next click sees the updated state. For example, favorite false with rating 4
		// becomes favorite true with rating 5, and the following click returns it to false and 4.
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean favoriteAdded = !favorite;
				boolean newFavorite = !favorite;
				int newRating = rating + (favoriteAdded ? 1 : - 1);
				// The view is redrawn before the provider write, so the new state shows even if
				// the write that follows fails.
				setUp(identifier, name, newRating, newFavorite);
				ContentResolver contentResolver = getContext().getContentResolver();
				if (favoriteAdded) {
					// Adding inserts a row holding the vendor identifier; removing deletes by
					// appending the identifier to the favorites URI.
					Uri contentURI = ScheduleContentProvider.FAVORITES_URI;
					ContentValues contentValues = new ContentValues();
					contentValues.put("vendor", identifier);
					contentResolver.insert(contentURI, contentValues);
					contentResolver.notifyChange(contentURI, null);
				} else {
					Uri contentURI = Uri.withAppendedPath(ScheduleContentProvider.FAVORITES_URI, identifier);
					contentResolver.delete(contentURI, null, null);
					contentResolver.notifyChange(contentURI, null);
				}
				// Also notifies the vendors URI, so observers of vendor data requery and not only
				// observers of favorites.
				contentResolver.notifyChange(ScheduleContentProvider.VENDORS_CONTENT_URI, null);
				// Started after every toggle, whether the vendor was added or removed.
				getContext().startService(new Intent(getContext(), FavoritesUploadService.class));
			}
		});
	}

}
