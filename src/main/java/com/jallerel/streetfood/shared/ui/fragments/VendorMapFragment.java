/*
 * Shows vendors as map markers and swaps the map for a detail panel when a marker's info window is
 * tapped. A cursor loader queries the vendors content URI, and onLoadFinished keeps the cursor,
 * filters its rows into pending map items and records each vendor name's cursor position. Loading
 * and map setup finish in either order, so both onLoadFinished and onMapReady call addMapMarkers,
 * and whichever runs second draws the markers. Marker listeners move the shared cursor to the
 * tapped vendor's row before reading columns, and onBackPressed reverses the swap.
 */
package com.jallerel.streetfood.shared.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.OpeningTimeRange;
import com.jallerel.streetfood.shared.model.MapItem;
import com.jallerel.streetfood.shared.services.ActivityUploadService;
import com.jallerel.streetfood.shared.ui.activities.MainActivity;
import com.jallerel.streetfood.shared.ui.controllers.VendorDetailOpeningsController;
import com.jallerel.streetfood.shared.ui.layouts.VendorDetailLayout;
import com.jallerel.streetfood.shared.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class VendorMapFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, BackButtonFragment, OnMapReadyCallback {

	private VendorDetailLayout vendorDetailLayout;
	private SupportMapFragment supportMapFragment;
	private VendorDetailOpeningsController vendorDetailOpeningsController;
	/**
	 * Latest cursor from the loader, kept so the marker listeners can move it to a vendor's row;
	 * its position is shared state that each listener sets before reading.
	 */
	Cursor vendorsCursor;
	/**
	 * Maps vendor name to cursor row position; two rows with the same name keep only the later
	 * position, so both markers read that row.
	 */
	private HashMap<String, Integer> vendorToCursorIDMap;
	private GoogleMap googleMap;
	/**
	 * Markers waiting to be drawn; emptied after drawing so a later addMapMarkers call adds
	 * nothing until the next load.
	 */
	private ArrayList<MapItem> mMapItems;

	/**
	 * Column names read through getColumnIndex; a name dropped here makes that lookup return -1.
	 */
	protected static final String[] LOADER_PROJECTION = {
			"_id",
			"identifier",
			"name",
			"distance",
			"latitude",
			"longitude",
			"start",
			"end",
			"open",
			"closed",
			"rating",
			"favorite",
			"description",
			"phone",
			"url",
			"twitter",
			"email",
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.vendor_map_layout, container, false);

		GoogleMapOptions options = primaryGoogleMapOptions();

		// A recreated view keeps the map fragment this fragment already holds.
		FragmentManager fm = getChildFragmentManager();
		// Looks up the nested map fragment by its container id in the child fragment manager.
		supportMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.vendor_map_layout);
		if (supportMapFragment == null) {
			supportMapFragment = SupportMapFragment.newInstance(options);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.vendor_map_layout, supportMapFragment);
			ft.commit();
		}

        // onMapReady may run before or after the loader delivers data.
        supportMapFragment.getMapAsync(this);

		vendorDetailLayout = (VendorDetailLayout) layout.findViewById(R.id.vendor_detail_layout);
		// The openings controller shares this fragment's loader manager.
		vendorDetailOpeningsController = new VendorDetailOpeningsController(getActivity(), getLoaderManager(), vendorDetailLayout);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0; if a loader with this id already exists it is reused rather than recreated.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), ScheduleContentProvider.VENDORS_CONTENT_URI, LOADER_PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor vendorsCursor) {

		this.vendorsCursor = vendorsCursor;
		// Rebuilt on every load, so positions from an earlier cursor are dropped.
		vendorToCursorIDMap = new HashMap<String, Integer>();
		mMapItems = new ArrayList<MapItem>();

		if(vendorsCursor.moveToFirst()) {
			do {
				try {
					boolean onlyShowToday = getResources().getBoolean(R.bool.map_only_shows_today);
					long start = vendorsCursor.getLong(vendorsCursor.getColumnIndex("start"));
					long end = vendorsCursor.getLong(vendorsCursor.getColumnIndex("end"));
					// Start and end are read as longs and interpreted in the zone named by the
					// timezone resource.
					OpeningTimeRange timeRange = new OpeningTimeRange(getString(R.string.timezone), start, end);
					// With the flag off every row qualifies; with it on only ranges for today get
					// markers.
					if (!onlyShowToday || timeRange.isToday()) {
						boolean open = vendorsCursor.getInt(vendorsCursor.getColumnIndex("open")) == 1;
						double lat = vendorsCursor.getDouble(vendorsCursor.getColumnIndex("latitude"));
						double lng = vendorsCursor.getDouble(vendorsCursor.getColumnIndex("longitude"));
						String name = vendorsCursor.getString(vendorsCursor.getColumnIndex("name"));
						// Stores the row index, e.g. the third row maps to position 2, which the
						// marker listeners later pass to moveToPosition.
						vendorToCursorIDMap.put(name, vendorsCursor.getPosition());
						mMapItems.add(new MapItem(name, lat, lng, open, timeRange));
					}
				} catch (Exception ignored) {}
			} while (vendorsCursor.moveToNext());
		}

		// googleMap stays null until onMapReady; in that case the items stay pending and
		// onMapReady draws them. Clearing first removes markers from an earlier load.
		if (googleMap != null) {
			googleMap.clear();
			addMapMarkers();
		}
	}

	private void addMapMarkers() {
		// mMapItems is null before the first load finishes, so an early onMapReady draws nothing.
		if (mMapItems != null && !mMapItems.isEmpty()) {
			for (MapItem vendor : mMapItems) {
				MarkerOptions marker = new MarkerOptions().position(new LatLng(vendor.getLat(), vendor.getLng()))
																				  .title(vendor.getName())
																				  .snippet(vendor.getOpening().toFriendlyDay() + " " + vendor.getOpening().toFriendlyTime())
																				  .icon(BitmapDescriptorFactory.defaultMarker(vendor.isOpen() ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED));
				googleMap.addMarker(marker);
			}
			mMapItems.clear();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns true to consume the back press only when the detail panel is showing.
		if(isVendorDetailVisible()) {
			getVendorDetailView().setVisibility(View.GONE);
			getMapView().setVisibility(View.VISIBLE);

			return true;
		}

		return false;
	}

	private GoogleMapOptions primaryGoogleMapOptions() {
		// Centre and zoom come from string resources; a non-numeric value makes parsing throw.
		double latitude = Double.parseDouble(getResources().getString(R.string.map_center_latitude));
		double longitude = Double.parseDouble(getResources().getString(R.string.map_center_longitude));
		float zoom = Float.parseFloat(getResources().getString(R.string.map_zoom));

		CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), zoom);

		GoogleMapOptions options = new GoogleMapOptions();
		options.camera(camera);
		return options;
	}

	private void recordShowVendorActivity(String vendorIdentifier) {
		recordUserIsActive();
		ActivityUploadService.recordShowVendorActivity(getActivity(), vendorIdentifier);
	}

	private void recordShowVendorMapCalloutActivity(String vendorIdentifier) {
		recordUserIsActive();
		ActivityUploadService.recordShowVendorMapCalloutActivity(getActivity(), vendorIdentifier);
	}

	/**
	 * Requires the host activity to be MainActivity; any other host fails the cast.
	 */
	private void recordUserIsActive() {
		((MainActivity)getActivity()).recordUserIsActive();
	}

	private void showVendorView() {
		getVendorDetailView().setVisibility(View.VISIBLE);
	}

	private boolean isVendorDetailVisible() {
		return getVendorDetailView().getVisibility() == View.VISIBLE;
	}

	private View getVendorDetailView() {
		// Goes through getView, so it only works while this fragment's view exists.
		return getView().findViewById(R.id.vendor_detail_layout);
	}

	private View getMapView() {
		return supportMapFragment.getView();
	}

	private int getCursorInt(String column) {
		return vendorsCursor.getInt(vendorsCursor.getColumnIndex(column));
	}

	private String getCursorString(String column) {
		String value = vendorsCursor.getString(vendorsCursor.getColumnIndex(column));
		// A stored literal "null" string is treated the same as a missing value.
		if (value != null && !value.equals("null")) {
			return value;
		} else {
			return null;
		}
	}

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

		// The my-location layer and its button are enabled only when the location permission group
		// is already granted.
		if(PermissionUtils.isGroupPermissionGranted(getActivity(), PermissionUtils.PERMISSIONS_LOCATION)) {
			googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		}

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng point) {
                recordUserIsActive();
            }
        });

        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                recordUserIsActive();
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The marker title is the vendor name, used as the key to find the cursor row.
                vendorsCursor.moveToPosition(vendorToCursorIDMap.get(marker.getTitle()));
                String identifier = getCursorString("identifier");
                recordShowVendorMapCalloutActivity(identifier);
                // Returning false keeps the map's default marker behaviour, centring on the marker
                // and opening its info window.
                return false;
            }
        });

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                recordUserIsActive();

                // Positions the shared cursor on this vendor's row so the getCursor helpers below
                // read its columns.
                vendorsCursor.moveToPosition(vendorToCursorIDMap.get(marker.getTitle()));

				int id = getCursorInt("_id");
				String identifier = getCursorString("identifier");
                String name = getCursorString("name");
                String description = getCursorString("description");
                int rating = getCursorInt("rating");
                boolean favorite = getCursorInt("favorite") == 1;
                String emailAddress = getCursorString("email");
                String phoneNumber = getCursorString("phone");
                String website = getCursorString("url");
                String twitterHandle = getCursorString("twitter");
				// Share link is the base URL resource with the vendor identifier appended.
				String shareUrl = getResources().getString(R.string.share_vendor_base_url) + identifier;

				vendorDetailLayout.setUp(identifier, name, description, rating, favorite, phoneNumber, website, emailAddress, twitterHandle, shareUrl, getActivity());

                // Openings are loaded by name and the row's _id.
                vendorDetailOpeningsController.loadOpeningsForVendor(name, id);

                recordShowVendorActivity(identifier);

                // Hides the map and shows the detail panel; onBackPressed undoes this.
                getMapView().setVisibility(View.GONE);
                showVendorView();
            }
        });

        // Draws markers now if the vendor load finished before the map was ready.
        addMapMarkers();
    }
}
