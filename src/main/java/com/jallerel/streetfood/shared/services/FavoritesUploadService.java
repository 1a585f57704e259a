package com.jallerel.streetfood.shared.services;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.jallerel.streetfood.shared.R;

import java.io.IOException;

/**
 * Sends the identifiers of the current favorite vendors to the favorites upload URL, one
 * "favorite" form field each (none when there are no favorites).
 */
public class FavoritesUploadService extends StreetFoodIntentService {

	protected static String TAG = "FavoritesUploadService";

	public FavoritesUploadService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri.Builder form = new Uri.Builder();
		for (String favorite : getFavorites()) {
			form.appendQueryParameter("favorite", favorite);
		}
		try {
			postForm(getResources().getString(R.string.favorites_upload_url), form.build().getEncodedQuery());
		} catch (IOException e) {
			Log.e(TAG, "Favorites upload failed: " + e.getMessage());
		}
	}
}
