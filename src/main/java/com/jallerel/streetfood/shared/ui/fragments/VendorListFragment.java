/*
 * Shows vendors from the schedule content provider in a list that can be sorted by distance, name
 * or rating, or limited to favorites, through a radio group that restarts one CursorLoader with
 * new arguments. The loader's cursor is kept in vendorsCursor, where both the adapter and row
 * clicks read it. Tapping a row fills a detail layout and loads its openings through a controller,
 * which can call back into onShowLocation to show a map. The list, detail and location views share
 * one layout and are switched by visibility, and back presses step from location to detail to
 * list. The map arrives asynchronously through onMapReady, and the host MainActivity decides
 * whether distance sorting is offered.
 */
package com.jallerel.streetfood.shared.ui.fragments;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.bookworm.widget.TabControlButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jallerel.streetfood.shared.R;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.services.ActivityUploadService;
import com.jallerel.streetfood.shared.ui.activities.MainActivity;
import com.jallerel.streetfood.shared.ui.controllers.VendorDetailOpeningsController;
import com.jallerel.streetfood.shared.ui.layouts.VendorDetailLayout;
import com.jallerel.streetfood.shared.ui.layouts.VendorLocationLayout;
import com.jallerel.streetfood.shared.utils.PermissionUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Acts as its own loader callback, sort listener, back handler, location target for the openings
 * controller, and map-ready callback.
 */
public class VendorListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener,
		BackButtonFragment, ShowLocationFragment, OnMapReadyCallback {

	/**
	 * Keys for the Bundle passed to the loader, read back in onCreateLoader.
	 */
	private static final String KEY_SELECTION_FAVORITES = "KEY_SELECTION_FAVORITES";
	private static final String KEY_SORT_ORDER = "KEY_SORT_ORDER";

	private static final int LOADER_VENDORS = 0;
	/**
	 * VendorListViewBinder finds columns by their position in this array, so it relies on the
	 * cursor's columns following this order.
	 */
	protected static final String[] LOADER_PROJECTION = {
			"_id",
			"identifier",
			"name",
			"distance",
			"latitude",
			"longitude",
			"start",
			"open",
			"closed",
			"rating",
			"favorite",
			"description",
			"phone",
			"url",
			"twitter",
			"email" };

	private VendorDetailOpeningsController vendorDetailOpeningsController;

	/**
	 * Last cursor delivered by the loader; row clicks move its position, and it is the same cursor
	 * the adapter reads.
	 */
	protected Cursor vendorsCursor;
	protected SimpleCursorAdapter adapter;

	private VendorDetailLayout vendorDetailLayout;
	private VendorLocationLayout vendorLocationLayout;
	private SupportMapFragment supportMapFragment;
	/**
	 * Stays null until onMapReady runs.
	 */
	private GoogleMap googleMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vendor_list, container, false);

		TabControlButton sortDistance = (TabControlButton) view
				.findViewById(R.id.vendor_list_sort_distance);
		TabControlButton sortAlphabetical = (TabControlButton) view
				.findViewById(R.id.vendor_list_sort_alphabetical);
		// The tabs are checked before onActivityCreated attaches the listener, so no loader
		// restart happens here; the first loader arguments in onActivityCreated make the same
		// choice.
		if (isLocationEnabled()) {
			sortDistance.setChecked(true);
		} else {
			sortDistance.setVisibility(View.GONE);
			sortAlphabetical.setChecked(true);
		}

		vendorDetailLayout = (VendorDetailLayout) view
				.findViewById(R.id.vendor_detail_layout);
		vendorDetailOpeningsController = new VendorDetailOpeningsController(
				getActivity(), getLoaderManager(), vendorDetailLayout);
		vendorDetailOpeningsController.setShowLocationFragment(this);

		vendorLocationLayout = (VendorLocationLayout)view.findViewById(R.id.vendor_location_layout);
		// The map is only available after onMapReady runs, so googleMap stays null until then. A
		// recreated view keeps the map fragment this fragment already holds.
		supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.vendor_location_layout_map_container);
		if (supportMapFragment == null) {
			supportMapFragment = SupportMapFragment.newInstance(getVendorLocationGoogleMapOptions());
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.vendor_location_layout_map_container, supportMapFragment);
			fragmentTransaction.commit();
		}
		supportMapFragment.getMapAsync(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		TabControlButton sortDistance = (TabControlButton) getView()
				.findViewById(R.id.vendor_list_sort_distance);
		TabControlButton sortAlphabetical = (TabControlButton) getView()
				.findViewById(R.id.vendor_list_sort_alphabetical);

		// Location can change while paused; switching away from a checked distance tab fires
		// onCheckedChanged, which reloads sorted by name.
		if (isLocationEnabled()) {
			sortDistance.setVisibility(View.VISIBLE);
		} else {
			if (sortDistance.isChecked()) {
				sortAlphabetical.setChecked(true);
			}
			sortDistance.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the checked tab into an SQL ORDER BY string, and for favorites also a selection flag;
	 * an unmatched id reloads with empty args and no sort order. restartLoader replaces the
	 * running loader so the new arguments take effect.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (group.getId() == R.id.vendor_list_sort) {
			Bundle args = new Bundle();

			if (checkedId == R.id.vendor_list_sort_distance) {
				args.putString(KEY_SORT_ORDER, "distance asc");
			} else if (checkedId == R.id.vendor_list_sort_alphabetical) {
				args.putString(KEY_SORT_ORDER, "name asc");
			} else if (checkedId == R.id.vendor_list_sort_rating) {
				args.putString(KEY_SORT_ORDER, "rating desc");
			} else if (checkedId == R.id.vendor_list_sort_favorites) {
				args.putString(KEY_SORT_ORDER, "name asc");
				args.putBoolean(KEY_SELECTION_FAVORITES, true);
			}
			getLoaderManager().restartLoader(LOADER_VENDORS, args, this);
		}

		recordUserIsActive();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		RadioGroup sort = (RadioGroup) getView().findViewById(
				R.id.vendor_list_sort);
		sort.setOnCheckedChangeListener(this);

		// Starts with vendorsCursor, which is null on first creation, and is filled later by
		// swapCursor in onLoadFinished.
		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.vendor_list_item, vendorsCursor, new String[] {
						"name",
						"distance",
						"open",
						"closed",
						"rating",
						"favorite" },
				new int[] { R.id.vendor_name, R.id.vendor_distance,
						R.id.vendor_status_open, R.id.vendor_status_closed,
						R.id.vendor_rating, R.id.vendor_favorite }, 0);

		VendorListViewBinder binder = new VendorListViewBinder(getResources());
		adapter.setViewBinder(binder);
		setListAdapter(adapter);

		Bundle args = new Bundle();
		if (isLocationEnabled()) {
			args.putString(KEY_SORT_ORDER, "distance asc");
		} else {
			args.putString(KEY_SORT_ORDER, "name asc");
		}
		// initLoader reuses an existing loader with the same id, so these arguments are used only
		// when the loader is first created.
		getLoaderManager().initLoader(LOADER_VENDORS, args, this);
	}

	/**
	 * Ids other than LOADER_VENDORS get no loader.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id != LOADER_VENDORS) {
			return null;
		}

		String selection = null;
		String sortOrder = null;
		if (args != null) {
			if (args.getString(KEY_SORT_ORDER) != null) {
				sortOrder = args.getString(KEY_SORT_ORDER);
			}
			// The favorites flag overrides any sort order, e.g. args {sort "rating desc",
			// favorites true} give selection "favorite=1" and order "name asc".
			if (args.getBoolean(KEY_SELECTION_FAVORITES)) {
				selection = "favorite=1";
				sortOrder = "name asc";
			}
		}

		// Hide the empty favorites box and show the loading box
		getView().findViewById(R.id.empty_favorites).setVisibility(View.GONE);
		// Each new load resets the empty boxes, so a stale "no favorites" message is hidden until
		// onLoadFinished decides again.
		getView().findViewById(R.id.empty_loading).setVisibility(View.VISIBLE);

		return new CursorLoader(getActivity(),
				ScheduleContentProvider.VENDORS_CONTENT_URI, LOADER_PROJECTION,
				selection, null, sortOrder);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() != LOADER_VENDORS) {
			return;
		}

		vendorsCursor = data;
		// swapCursor does not close the old cursor; the loader owns and closes the cursors it
		// delivers.
		adapter.swapCursor(data);

		RadioGroup sort = (RadioGroup) getView().findViewById(
				R.id.vendor_list_sort);
		int selectedSort = sort.getCheckedRadioButtonId();

		// Show the favorites box if no favorites found and sort by favorites
		if ((selectedSort == R.id.vendor_list_sort_favorites)
				&& (!(data.moveToFirst()))) {
			getView().findViewById(R.id.empty_favorites).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.empty_loading)
					.setVisibility(View.GONE);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOADER_VENDORS) {
			// Detaches the adapter from a cursor the loader is about to close.
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onListItemClick(ListView listView, View selectedView,
			int position, long id) {
		super.onListItemClick(listView, selectedView, position, id);
		// The list position equals the cursor row because the adapter is backed by this same
		// cursor.
		vendorsCursor.moveToPosition(position);

		int vendorId = getCursorInt("_id");
		String vendorIdentifier = getCursorString("identifier");
		String vendorName = getCursorString("name");
		String vendorDescription = getCursorString("description");
		int vendorRating = getCursorInt("rating");
		// Only a stored value of exactly 1 counts as a favorite here, while the list binder treats
		// any positive value as one.
		boolean vendorFavorite = (getCursorInt("favorite") == 1);
		String vendorEmail = getCursorString("email");
		String vendorPhone = getCursorString("phone");
		String vendorUrl = getCursorString("url");
		String vendorTwitter = getCursorString("twitter");
		// The share text is the base URL string resource with the vendor identifier appended.
		String vendorNameShare = getResources().getString(R.string.share_vendor_base_url) + vendorIdentifier;

		vendorDetailLayout.setUp(vendorIdentifier, vendorName, vendorDescription, vendorRating,
				vendorFavorite, vendorPhone, vendorUrl, vendorEmail, vendorTwitter, vendorNameShare, getActivity());
		// Openings load separately; the controller may later call onShowLocation on this fragment.
		vendorDetailOpeningsController.loadOpeningsForVendor(vendorName, vendorId);

		showVendorView();
		recordShowVendorActivity(vendorIdentifier);
	}

	/**
	 * Returns true when it handled the press by stepping back one view, and false on the list so
	 * the host handles it. Location is checked first because it is shown above the detail view.
	 */
	public boolean onBackPressed() {
		if (isLocationDetailVisible()) {
			showVendorView();
			return true;
		} else if (isVendorDetailVisible()) {
			showVendorsView();
			return true;
		} else {
			return false;
		}
	}

	public void onShowLocation(String address, double latitude, double longitude) {
		vendorLocationLayout.setUp(address);
		// Before onMapReady runs only the address is shown, without camera move or marker.
		if (googleMap != null) {
			// The my-location button is enabled only when the location permission group is
			// granted.
			if (PermissionUtils.isGroupPermissionGranted(getActivity(), PermissionUtils.PERMISSIONS_LOCATION)) {
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			}
			CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16);
			googleMap.moveCamera(center);
			// Clearing removes the previous vendor's marker so exactly one marker is shown.
			googleMap.clear();
			MarkerOptions options = new MarkerOptions().position(new LatLng(latitude, longitude));
			googleMap.addMarker(options);
		}

		showLocationView();
		recordUserIsActive();
	}

	private void recordShowVendorActivity(String vendorIdentifier) {
		recordUserIsActive();
		ActivityUploadService.recordShowVendorActivity(getActivity(),
				vendorIdentifier);
	}

	private void showLocationView() {
		// Each show method sets all four views, so exactly one of list, detail or location is
		// visible afterwards.
		View vendorsListView = getView().findViewById(android.R.id.list);
		View vendorsListSortView = getView().findViewById(R.id.vendor_list_sort);

		vendorsListView.setVisibility(View.GONE);
		vendorsListSortView.setVisibility(View.GONE);
		vendorDetailLayout.setVisibility(View.GONE);
		vendorLocationLayout.setVisibility(View.VISIBLE);
	}

	private void showVendorView() {
		View vendorsListView = getView().findViewById(android.R.id.list);
		View vendorsListSortView = getView().findViewById(R.id.vendor_list_sort);

		vendorsListSortView.setVisibility(View.GONE);
		vendorsListView.setVisibility(View.GONE);
		vendorLocationLayout.setVisibility(View.GONE);
		vendorDetailLayout.setVisibility(View.VISIBLE);
	}

	private void showVendorsView() {
		View vendorsListView = getView().findViewById(android.R.id.list);
		View vendorsListSortView = getView().findViewById(R.id.vendor_list_sort);

		vendorsListSortView.setVisibility(View.VISIBLE);
		vendorsListView.setVisibility(View.VISIBLE);
		vendorDetailLayout.setVisibility(View.GONE);
		vendorLocationLayout.setVisibility(View.GONE);

		// Take the scroll view back to the top
		View scrollView = vendorDetailLayout.findViewById(R.id.scroll_view);
		scrollView.scrollTo(0, 0);
	}

	private boolean isVendorListVisible() {
		// True when neither the detail nor the location layout is visible.
		return !isVendorDetailVisible() && !isLocationDetailVisible();
	}

	private boolean isVendorDetailVisible() {
		return vendorDetailLayout.getVisibility() == View.VISIBLE;
	}

	private boolean isLocationDetailVisible() {
		return vendorLocationLayout.getVisibility() == View.VISIBLE;
	}

	private void recordUserIsActive() {
		((MainActivity) getActivity()).recordUserIsActive();
	}

	private boolean isLocationEnabled() {
		return ((MainActivity) getActivity()).isLocationEnabled();
	}

	/**
	 * Every column read here is part of LOADER_PROJECTION, so getColumnIndex finds it.
	 */
	private int getCursorInt(String key) {
		return vendorsCursor.getInt(vendorsCursor.getColumnIndex(key));
	}

	private String getCursorString(String key) {
		String value = vendorsCursor.getString(vendorsCursor.getColumnIndex(key));
		// A stored literal "null" string is treated like SQL NULL, e.g. a phone saved as "null"
		// returns null.
		return ((value == null) || (value.equals("null")) ? null : value);
	}

	/**
	 * Initial camera comes from string resources parsed as numbers; a value that does not parse
	 * throws NumberFormatException. Used only when a new map fragment is created.
	 */
	private GoogleMapOptions getVendorLocationGoogleMapOptions() {
		double latitude = Double.parseDouble(getResources().getString(R.string.map_center_latitude));
		double longitude = Double.parseDouble(getResources().getString(R.string.map_center_longitude));
		float zoom = Float.parseFloat(getResources().getString(R.string.map_zoom));
		CameraPosition initCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), zoom);
		GoogleMapOptions options = new GoogleMapOptions();
		options.camera(initCameraPosition);
		return options;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
	}

	/**
	 * Binds favorite, open, closed and distance columns itself and returns false for the rest, so
	 * the adapter sets name and rating as plain text.
	 */
	private static class VendorListViewBinder implements SimpleCursorAdapter.ViewBinder {

		private Resources resources;
		private MainActivity mainActivity;

		public VendorListViewBinder(Resources resources) {
			this.resources = resources;
		}

		public boolean setViewValue(View view, Cursor cursor, int colIdx) {
			boolean colIsOpenOpening = isColumnIndex(colIdx, "open");
			boolean colIsClosedOpening = isColumnIndex(colIdx, "closed");
			boolean colIsDistance = isColumnIndex(colIdx, "distance");
			boolean colIsFavorite = isColumnIndex(colIdx, "favorite");

			// Rows are recycled, so both branches set color and shadow; radius 0 removes a shadow
			// left by an earlier favorite row.
			if (colIsFavorite) {
				int favorite = cursor.getInt(colIdx);
				boolean enabled = (favorite > 0);

				TextView vendorListTextView = (TextView) view;
				if (enabled) {
					vendorListTextView.setTextColor(resources.getColor(R.color.label_text_color_favorite));
					vendorListTextView.setShadowLayer(1, 0, 0, resources.getColor(R.color.label_shadow_color_favorite));
				} else {
					vendorListTextView.setTextColor(resources.getColor(R.color.label_text_color));
					vendorListTextView.setShadowLayer(0, 0, 0, 0);
				}

				return true;
			} else if (colIsOpenOpening || colIsClosedOpening) {
				int label = cursor.getInt(colIdx);
				boolean enabled = (label > 0);

				view.setVisibility((enabled ? View.VISIBLE : View.GONE));

				return true;
			} else if (colIsDistance) {
				// Null distance hides the label.
				if (cursor.isNull(colIdx)) {
					view.setVisibility(View.GONE);
					return true;
				}

				// Meters become kilometers, or miles for a US default locale. Example: 1500 m
				// gives 1.5, formatted "1.5 km"; in the US 1.5 × 0.62137119 ≈ 0.932 gives "0.93
				// mi"; 12345 m gives 12.345, formatted "12 km".
				float distanceInMeters = cursor.getFloat(colIdx);
				float distance = distanceInMeters / 1000;

				String localeCountry = Locale.getDefault().getCountry();
				boolean isUs = ((localeCountry != null) &&
						(localeCountry.equals(Locale.US.getCountry())));

				if (isUs) {
					distance = (float) (distance * 0.62137119);
				}

				String format;
				// Fewer digits as the distance grows: two decimals below 1, one below 10, whole
				// numbers with grouping above.
				if (distance < 1) {
					format = "##0.##";
				} else if (distance < 10) {
					format = "###.#";
				} else {
					format = "###,###";
				}
				format += (isUs ? " mi" : " km");

				DecimalFormat df = new DecimalFormat(format);
				String distanceFormatted = df.format(distance);
				((TextView) view).setText(distanceFormatted);
				// Set visible again because a recycled row may have been hidden by a null
				// distance.
				view.setVisibility(View.VISIBLE);

				return true;
			} else {
				return false;
			}
		}

		/**
		 * Searches the projection on every call and compares the column's position in it to the
		 * adapter's cursor column index.
		 */
		private boolean isColumnIndex(int colIdx, String columnName) {
			return Arrays.asList(LOADER_PROJECTION).indexOf(columnName) == colIdx;
		}
	}
}
