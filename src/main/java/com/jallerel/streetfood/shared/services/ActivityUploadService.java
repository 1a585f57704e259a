package com.jallerel.streetfood.shared.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.jallerel.streetfood.shared.R;

import java.io.IOException;

/**
 * Reports one user event to the activity upload URL: every extra of the intent that started it
 * (KEY_ACTIVITY names the event, e.g. "LaunchAndroid" with "count", or a vendor event with
 * "vendor") is sent as a form field.
 */
public class ActivityUploadService extends StreetFoodIntentService {

	protected static String TAG = "ActivityUploadService";

	private static final String KEY_ACTIVITY = "KEY_ACTIVITY";
	private static final String KEY_VENDOR = "vendor";

	public ActivityUploadService() {
		super(TAG);
	}

	public static void recordShowVendorActivity(Context context, String vendorIdentifier) {
		recordVendorActivity(context, "ShowVendor", vendorIdentifier);
	}

	public static void recordShowVendorMapCalloutActivity(Context context, String vendorIdentifier) {
		recordVendorActivity(context, "ShowVendorMapCallout", vendorIdentifier);
	}

	private static void recordVendorActivity(Context context, String activity, String vendorIdentifier) {
		Intent intent = new Intent(context, ActivityUploadService.class);
		intent.putExtra(KEY_ACTIVITY, activity);
		intent.putExtra(KEY_VENDOR, vendorIdentifier);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		Uri.Builder form = new Uri.Builder();
		for (String key : extras.keySet()) {
			form.appendQueryParameter(key, String.valueOf(extras.get(key)));
		}
		try {
			postForm(getResources().getString(R.string.activity_upload_url), form.build().getEncodedQuery());
		} catch (IOException e) {
			Log.e(TAG, "Activity upload failed: " + e.getMessage());
		}
	}
}
