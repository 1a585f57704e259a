/*
 * Loads a vendor's scheduled openings through a cursor loader and fills up to seven fixed opening
 * rows inside a vendor detail layout. A caller invokes loadOpeningsForVendor, which hides the
 * rows, the openings section and the share button, then starts or restarts loader 1 with the
 * vendor id in a bundle. onCreateLoader turns that id into a query on the vendor's openings URI.
 * onLoadFinished fills one row per cursor row, or shows the empty-schedule text when there are
 * none. A location fragment set before results arrive receives map clicks with that row's address
 * and coordinates.
 */
package com.jallerel.streetfood.shared.ui.controllers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.ShowLocationFragment;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.ui.layouts.VendorDetailLayout;
import com.jallerel.streetfood.shared.ui.layouts.VendorOpeningLayout;

public class VendorDetailOpeningsController implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int LOADER_VENDOR = 1;
	/**
	 * Seven row view ids in display order; the length of this array caps how many openings are
	 * shown, so an eighth cursor row is never displayed.
	 */
	private static final int[] openingResourceIDs = new int[] {
		R.id.opening_0, R.id.opening_1, R.id.opening_2, R.id.opening_3, 
		R.id.opening_4, R.id.opening_5, R.id.opening_6
	};

	private Context context;
	private LoaderManager loaderManager;
	private VendorDetailLayout vendorDetailLayout;
	private ShowLocationFragment showLocationFragment;
	
	public VendorDetailOpeningsController(Context context, LoaderManager loaderManager, VendorDetailLayout vendorDetailLayout) {
		this.context = context;
		this.loaderManager = loaderManager;
		this.vendorDetailLayout = vendorDetailLayout;
	}

	public void setShowLocationFragment(ShowLocationFragment showLocationFragment) {
		this.showLocationFragment = showLocationFragment;
	}

	/**
	 * Resets the view before each load so rows from a previously shown vendor do not linger. The
	 * empty-schedule text is built here from the vendor name plus the string resource, but it
	 * stays hidden until a load finishes with no rows.
	 */
	public void loadOpeningsForVendor(String name, int id) {
		for (int i = 0; i < openingResourceIDs.length; i++) {
			View v = vendorDetailLayout.findViewById(openingResourceIDs[i]);
			v.setVisibility(View.GONE);
		}
		vendorDetailLayout.findViewById(R.id.openings).setVisibility(View.GONE);
		vendorDetailLayout.findViewById(R.id.share).setVisibility(View.GONE);
		TextView emptyScheduleTextView = (TextView)vendorDetailLayout.findViewById(R.id.empty_schedule);
		emptyScheduleTextView.setText(name + " " + context.getResources().getString(R.string.empty_schedule));
		emptyScheduleTextView.setVisibility(View.GONE);
		Bundle bundle = new Bundle();
		bundle.putInt("vendor", id);
		// initLoader on an existing loader keeps that loader and ignores the new bundle, so
		// restartLoader is needed for a different vendor id to take effect.
		if (loaderManager.getLoader(LOADER_VENDOR) != null) {
			loaderManager.restartLoader(LOADER_VENDOR, bundle, this);
		} else {
			loaderManager.initLoader(LOADER_VENDOR, bundle, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		Loader<Cursor> loader = null;
		if (loaderID == LOADER_VENDOR) {
			// For example, vendor 42 yields VENDORS_CONTENT_URI/42/openings; selection, arguments
			// and sort order are all null, so rows arrive in whatever order the provider returns
			// them.
			String id = Integer.toString(bundle.getInt("vendor"));
			Uri contentURI = Uri.withAppendedPath(ScheduleContentProvider.VENDORS_CONTENT_URI, id);
			contentURI = Uri.withAppendedPath(contentURI, "openings");
			loader = new CursorLoader(context, contentURI,
					new String[] {"vendor", "start", "end", "latitude", "longitude", "display", "special"},
					null, null, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOADER_VENDOR) {
			if (cursor.moveToFirst()) {
				int index = 0;
				// Each pass fills row index from the current cursor row and makes that row's
				// separator visible. When the last row to be filled is reached, because the cursor
				// is exhausted or all seven rows are used, that separator is hidden again so none
				// trails the list; with three cursor rows, rows 0 to 2 show and only row 2 lacks a
				// separator.
				do {
					long start = cursor.getLong(cursor.getColumnIndex("start"));
					long end = cursor.getLong(cursor.getColumnIndex("end"));
					final String address = cursor.getString(cursor.getColumnIndex("display"));
					final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					String special = cursor.getString(cursor.getColumnIndex("special"));
					VendorOpeningLayout openingLayout = (VendorOpeningLayout)vendorDetailLayout.findViewById(openingResourceIDs[index]);
					openingLayout.setTimeRange(start, end);
					openingLayout.setAddress(address);
					openingLayout.setSpecial(special);
					openingLayout.setVisibility(View.VISIBLE);
					// address, latitude and longitude are final locals, so each row's listener
					// captures that row's own values; with no fragment set, no click listener is
					// attached.
					if (showLocationFragment != null) {
						openingLayout.findViewById(R.id.show_map_button).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showLocationFragment.onShowLocation(address, latitude, longitude);
							}
						});
					}
					View separator = openingLayout.findViewById(R.id.separator);
					separator.setVisibility(View.VISIBLE);
					index++;
					if (index >= openingResourceIDs.length || !cursor.moveToNext()) {
						separator.setVisibility(View.GONE);
						break;
					}
				} while (true);
			}else {
				TextView emptySchedule = (TextView)vendorDetailLayout.findViewById(R.id.empty_schedule);
				emptySchedule.setVisibility(View.VISIBLE);
			}
			vendorDetailLayout.findViewById(R.id.openings).setVisibility(View.VISIBLE);
			vendorDetailLayout.findViewById(R.id.share).setVisibility(View.VISIBLE);
			// Revealed only after the load completes; VendorDetailLayout.setUp hides this button
			// when it wires it.
			vendorDetailLayout.findViewById(R.id.report_inaccurate_schedule).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) { }
}
