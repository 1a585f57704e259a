/*
 * Shows a sortable vendor list loaded through a cursor loader from the schedule content provider,
 * and switches within one view between three panes: the list with its sort tabs, a vendor detail
 * layout and a map location layout. Sort tab changes restart the loader with a bundle holding a
 * sort order and an optional favorites flag, which onCreateLoader turns into the query. A list
 * click reads the clicked row from the shared vendorsCursor to fill the detail pane and asks the
 * openings controller to load that vendor's openings. That controller is handed this fragment as
 * its ShowLocationFragment, and onShowLocation brings up the map pane. Back presses step from
 * location to detail to list.
 */
package com.jallerel.streetfood.shared;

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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.services.ActivityUploadService;
import com.jallerel.streetfood.shared.ui.controllers.VendorDetailOpeningsController;
import com.jallerel.streetfood.shared.ui.layouts.VendorDetailLayout;
import com.jallerel.streetfood.shared.ui.layouts.VendorLocationLayout;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

public class VendorListFragment extends ListFragment implements
    LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener,
    BackButtonFragment, ShowLocationFragment {

    /**
     * Bundle key for the ORDER BY clause passed to the loader, such as "distance asc".
     */
    private static final String KEY_SORT_ORDER = "KEY_SORT_ORDER";
    /**
     * Bundle key for a favorites-only query. When it is true, onCreateLoader filters to favorite=1
     * and forces name order.
     */
    private static final String KEY_SELECTION_FAVORITES = "KEY_SELECTION_FAVORITES";

    private static final int LOADER_VENDORS = 0;

    /**
     * The order of this array matters: VendorListViewBinder.isColumnIndex compares a cursor column
     * index with a position in this array, so it assumes the cursor returns the columns in exactly
     * this order. For example, "distance" must be column 3.
     */
    protected static final String[] LOADER_PROJECTION = { "_id",
        "identifier", "name",
        "distance", "latitude",
        "longitude", "start", "open",
        "closed", "rating", 
        "favorite", "description", 
        "phone", "url", 
        "twitter", "email" };

    /**
     * Latest cursor delivered by the loader. The adapter and onListItemClick both read from it,
     * and it is null until the first load finishes.
     */
    protected Cursor vendorsCursor;

    protected SimpleCursorAdapter adapter;

    private VendorDetailLayout vendorDetailLayout;
    private VendorLocationLayout vendorLocationLayout;
    private SupportMapFragment vendorLocationMapFragment;

    private VendorDetailOpeningsController vendorDetailOpeningsController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vendor_list, container, false);

        TabControlButton distanceButton = (TabControlButton) view.findViewById(R.id.vendor_list_sort_distance);
        TabControlButton alphabeticalButton = (TabControlButton) view.findViewById(R.id.vendor_list_sort_alphabetical);
        // The distance sort is only offered when location is available. Otherwise alphabetical
        // order is preselected, so the tab state matches the initial query built in
        // onActivityCreated.
        if (isLocationEnabled()) {
            distanceButton.setChecked(true);
        } else {
            distanceButton.setVisibility(View.GONE);
            alphabeticalButton.setChecked(true);
        }

        vendorDetailLayout = (VendorDetailLayout) view.findViewById(R.id.vendor_detail_layout);

        // The controller shares this fragment's loader manager and fills the openings part of the
        // detail layout.
        vendorDetailOpeningsController = new VendorDetailOpeningsController(getActivity(), 
            getLoaderManager(), vendorDetailLayout);
        vendorDetailOpeningsController.setShowLocationFragment(this);

        vendorLocationLayout = (VendorLocationLayout) view.findViewById(R.id.vendor_location_layout);
        // The map fragment is created once, kept by this fragment across recreated views, and
        // reused for every vendor location shown.
        vendorLocationMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.vendor_location_layout_map_container);
        // A map is created and added only when the child fragment manager has none registered for
        // the container, so a second map is never stacked on top of the first.
        if (vendorLocationMapFragment == null) {
            vendorLocationMapFragment = SupportMapFragment.newInstance(vendorLocationGoogleMapOptions());
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.vendor_location_layout_map_container, vendorLocationMapFragment);
            fragmentTransaction.commit();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handle location being turned off.

        TabControlButton distanceButton = (TabControlButton) getView()
                .findViewById(R.id.vendor_list_sort_distance);
        TabControlButton alphabeticalButton = (TabControlButton) getView()
                .findViewById(R.id.vendor_list_sort_alphabetical);
        // Location can be switched off while the fragment is paused, so the tab visibility is
        // checked again on every resume.
        if (isLocationEnabled()) {
            distanceButton.setVisibility(View.VISIBLE);
        } else {
            // The check is moved to alphabetical before the distance tab is hidden, so the
            // selected tab stays visible.
            if (distanceButton.isChecked()) {
                alphabeticalButton.setChecked(true);
            }
            distanceButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the sort group reloads the list, but any checked change still counts as user
        // activity.
        if (group.getId() == R.id.vendor_list_sort) {
            Bundle bundle = new Bundle();
            if (checkedId == R.id.vendor_list_sort_distance) {
                bundle.putString(KEY_SORT_ORDER, "distance asc");
            } else if (checkedId == R.id.vendor_list_sort_alphabetical) {
                bundle.putString(KEY_SORT_ORDER, "name asc");
            } else if (checkedId == R.id.vendor_list_sort_rating) {
                bundle.putString(KEY_SORT_ORDER, "rating desc");
            } else if (checkedId == R.id.vendor_list_sort_favorites) {
                // Favorites are always listed by name. onCreateLoader enforces the same order
                // whenever the favorites flag is set.
                bundle.putString(KEY_SORT_ORDER, "name asc");
                bundle.putBoolean(KEY_SELECTION_FAVORITES, true);
            }
            // restartLoader drops the running query and starts a new one with these args.
            // initLoader would instead reuse the existing loader and ignore the new bundle.
            getLoaderManager().restartLoader(LOADER_VENDORS, bundle, this);
        }
        
        recordUserIsActive();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RadioGroup sortRadioGroup = (RadioGroup) getView().findViewById(R.id.vendor_list_sort);
        sortRadioGroup.setOnCheckedChangeListener(this);

        // The adapter starts with vendorsCursor, which is null on first creation, and gets rows
        // later through swapCursor. Name and rating use the default binding, while the binder
        // takes over the other four columns.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.vendor_list_item, 
            vendorsCursor, new String[] { "name", 
            "distance", "open", 
            "closed", "rating", 
            "favorite" }, new int[] {R.id.vendor_name, R.id.vendor_distance, 
            R.id.vendor_status_open, R.id.vendor_status_closed, 
            R.id.vendor_rating, R.id.vendor_favorite }, 0);
        SimpleCursorAdapter.ViewBinder viewBinder = new VendorListViewBinder(getResources());
        adapter.setViewBinder(viewBinder);
        setListAdapter(adapter);

        Bundle bundle = new Bundle();
        String sortOrder;
        // The initial order mirrors the tab preselected in onCreateView. If a loader with this id
        // already exists, initLoader keeps it and its earlier args.
        if (isLocationEnabled()) {
            sortOrder = "distance asc";
        } else {
            sortOrder = "name asc";
        }
        bundle.putString(KEY_SORT_ORDER, sortOrder);
        getLoaderManager().initLoader(LOADER_VENDORS, bundle, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOADER_VENDORS) {
            String sortOrder = null;
            String selection = null;
            // With null args both the sort and the selection stay null, so the provider's default
            // order applies to all vendors.
            if (args != null) {
                if (args.getString(KEY_SORT_ORDER) != null) {
                    sortOrder = args.getString(KEY_SORT_ORDER);
                }
                // getBoolean yields false when the key is absent, so plain sort bundles never
                // filter.
                if (args.getBoolean(KEY_SELECTION_FAVORITES)) {
                    selection = "favorite=1";
                    sortOrder = "name asc";
                }
            }

            // Every new query hides the empty-favorites message and shows the loading placeholder.
            // onLoadFinished reverses this only for an empty favorites result.
            getView().findViewById(R.id.empty_favorites).setVisibility(View.GONE);
            getView().findViewById(R.id.empty_loading).setVisibility(View.VISIBLE);

            // The selection has no "?" placeholders, so it takes no argument array.
            loader = new CursorLoader(getActivity(),
                ScheduleContentProvider.VENDORS_CONTENT_URI, LOADER_PROJECTION,
                selection, null, sortOrder);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_VENDORS) {
            // This cursor is kept for onListItemClick as well as handed to the adapter. swapCursor
            // does not close the old cursor; the loader owns it.
            vendorsCursor = cursor;
            adapter.swapCursor(cursor);

            RadioGroup radioGroup = (RadioGroup) getView().findViewById(R.id.vendor_list_sort);
            if (radioGroup.getCheckedRadioButtonId() == R.id.vendor_list_sort_favorites) {
                // Special handling for empty favorites.
                if (!cursor.moveToFirst()) {
                    getView().findViewById(R.id.empty_favorites).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.empty_loading).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_VENDORS) {
            // The loader's cursor is about to be closed, so the adapter must stop using it.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Every getCursor* helper below reads from the row this call selects.
        vendorsCursor.moveToPosition(position);
        int vendorId = getCursorInt("_id");
        String vendorIdentifier = getCursorString("identifier");
        String vendorName = getCursorString("name");
        String vendorDescription = getCursorString("description");
        int rating = getCursorInt("rating");
        boolean isFavorite = getCursorInt("favorite") == 1;
        String email = getCursorString("email");
        String phone = getCursorString("phone");
        String url = getCursorString("url");
        String twitter = getCursorString("twitter");
        // The share link is the base URL resource with the vendor identifier appended directly,
        // with no separator added.
        String shareURL = getResources().getString(R.string.share_vendor_base_url) + vendorIdentifier;

        vendorDetailLayout.setUp(vendorIdentifier, vendorName, vendorDescription, rating, 
            isFavorite, phone, url, email, twitter, shareURL);
        vendorDetailOpeningsController.loadOpeningsForVendor(vendorName, vendorId);

        showVendorView();

        recordShowVendorActivity(vendorIdentifier);
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // The location pane sits above the detail pane, so it is checked first. When neither pane
        // is visible, false is returned and the host handles back itself.
        if (isLocationDetailVisible()) {
            showVendorView();
            handled = true;
        } else if (isVendorDetailVisible()) {
            showVendorsView();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onShowLocation(String address, double latitude, double longitude) {
        vendorLocationLayout.setUp(address);

        GoogleMap googleMap = vendorLocationMapFragment.getMap();
        // Turns on the device's own location layer next to the vendor marker.
        googleMap.setMyLocationEnabled(true);
        // Zoom level 16 is used for every vendor, independent of the map_zoom resource used for
        // the initial camera.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16);
        googleMap.moveCamera(cameraUpdate);
        // The same map is reused for every vendor, so markers from earlier locations are removed
        // before the new one is added.
        googleMap.clear();
        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude));
        googleMap.addMarker(markerOptions);

        showLocationView();
        
        recordUserIsActive();
    }

    private void recordShowVendorActivity(String vendorIdentifier) {
        recordUserIsActive();
        ActivityUploadService.recordShowVendorActivity(getActivity(), vendorIdentifier);
    }

    private void showLocationView() {
        // Each show* method leaves exactly one of the three panes visible, and the sort tabs only
        // appear with the list.
        View list = getView().findViewById(android.R.id.list);
        View sort = getView().findViewById(R.id.vendor_list_sort);
        list.setVisibility(View.GONE);
        sort.setVisibility(View.GONE);
        vendorDetailLayout.setVisibility(View.GONE);
        vendorLocationLayout.setVisibility(View.VISIBLE);
    }

    private void showVendorView() {
        View list = getView().findViewById(android.R.id.list);
        View sort = getView().findViewById(R.id.vendor_list_sort);
        sort.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        vendorLocationLayout.setVisibility(View.GONE);
        vendorDetailLayout.setVisibility(View.VISIBLE);
    }

    private void showVendorsView() {
        View list = getView().findViewById(android.R.id.list);
        View sort = getView().findViewById(R.id.vendor_list_sort);
        sort.setVisibility(View.VISIBLE);
        list.setVisibility(View.VISIBLE);
        vendorDetailLayout.setVisibility(View.GONE);
        vendorLocationLayout.setVisibility(View.GONE);

        // Reset the detail view's scroll position.

        View scrollView = vendorDetailLayout.findViewById(R.id.scroll_view);
        scrollView.scrollTo(0, 0);
    }

    /**
     * The list counts as visible whenever neither overlay pane is visible.
     */
    private boolean isVendorListVisible() {
        return !isVendorDetailVisible() && !isLocationDetailVisible();
    }

    private boolean isVendorDetailVisible() {
        return vendorDetailLayout.getVisibility() == View.VISIBLE;
    }

    private boolean isLocationDetailVisible() {
        return vendorLocationLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The host activity must be a MainActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private void recordUserIsActive() {
        ((MainActivity) getActivity()).recordUserIsActive();
    }

    private boolean isLocationEnabled() {
        return ((MainActivity) getActivity()).isLocationEnabled();
    }

    private int getCursorInt(String column) {
        // getColumnIndex returns -1 for a name that is not in the cursor, so callers pass only
        // names from LOADER_PROJECTION.
        return vendorsCursor.getInt(vendorsCursor.getColumnIndex(column));
    }

    private String getCursorString(String column) {
        String s = vendorsCursor.getString(vendorsCursor.getColumnIndex(column));
        // The literal text "null" is treated the same as SQL NULL, so the detail layout receives
        // null for both.
        if (s == null || s.equals("null")) {
            s = null;
        }
        return s;
    }

    private GoogleMapOptions vendorLocationGoogleMapOptions() {
        // The initial camera comes from string resources. Text that is not numeric makes
        // parseDouble or parseFloat throw NumberFormatException while the view is being created.
        double mapCenterLatitude = Double.parseDouble(getResources().getString(R.string.map_center_latitude));
        double mapCenterLongitude = Double.parseDouble(getResources().getString(R.string.map_center_longitude));
        float mapZoom = Float.parseFloat(getResources().getString(R.string.map_zoom));
        CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(mapCenterLatitude, mapCenterLongitude), mapZoom);
        GoogleMapOptions googleMapOptions = new GoogleMapOptions();
        googleMapOptions.camera(cameraPosition);

        return googleMapOptions;
    }

    /**
     * Returns true for the columns it renders itself (favorite, open, closed and non-null
     * distance). It returns false for everything else, so SimpleCursorAdapter applies its default
     * binding.
     */
    private static class VendorListViewBinder implements SimpleCursorAdapter.ViewBinder {

        @SuppressWarnings("unused")
        private MainActivity mainActivity;
        private Resources resources;

        public VendorListViewBinder(Resources resources) {
            this.resources = resources;
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean handled;
            boolean open = isColumnIndex(columnIndex, "open");
            boolean closed = isColumnIndex(columnIndex, "closed");
            boolean distance = isColumnIndex(columnIndex, "distance");
            boolean favorite = isColumnIndex(columnIndex, "favorite");
            if (favorite) {
                // Any positive value counts as a favorite. The favorite view's text is left to the
                // layout, and only its color and shadow change.
                boolean isFavorite = cursor.getInt(columnIndex) > 0;
                TextView textView = (TextView) view;
                if (isFavorite) {
                    textView.setTextColor(resources.getColor(R.color.label_text_color_favorite));
                    textView.setShadowLayer(1, 0, 0, resources.getColor(R.color.label_shadow_color_favorite));
                } else {
                    textView.setTextColor(resources.getColor(R.color.label_text_color));
                    // A zero radius removes the glow that a recycled row view may still carry from
                    // a favorite vendor.
                    textView.setShadowLayer(0, 0, 0, 0);
                }
                handled = true;
            } else if (open || closed) {
                // Open and closed are separate flag columns, and each one only shows or hides its
                // own indicator view.
                boolean isVisible = cursor.getInt(columnIndex) > 0;
                view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                handled = true;
            } else if (distance) {
                // A null distance hides the view. Otherwise the text from a recycled row would
                // remain.
                if (cursor.isNull(columnIndex)) {
                    view.setVisibility(View.GONE);
                    handled = true;
                } else {
                    // The raw value is treated as meters. In the US locale the variable then holds
                    // miles despite its name. For example, 1500 becomes 1.5 km, shown as "1.5 km",
                    // or 0.932 mi in the US, shown as "0.93 mi".
                    float distanceInKM = cursor.getFloat(columnIndex) / 1000;

                    boolean imperial = "US".equals(Locale.getDefault().getCountry());
                    if (imperial) {
                        distanceInKM = (float) (distanceInKM * 0.62137119);
                    }

                    // The pattern depends on the size of the converted value. Below 1 it uses two
                    // decimals, from 1 to under 10 it uses one, and from 10 up it uses none with
                    // grouping, so 12345 m shows as "12 km".
                    String formatString = "###,###";
                    if (distanceInKM < 1) {
                        formatString = "##0.##";
                    } else if (distanceInKM < 10) {
                        formatString = "###.#";
                    }
                    formatString += imperial ? " mi" : " km";

                    DecimalFormat df = new DecimalFormat(formatString);
                    TextView textView = (TextView) view;
                    textView.setText(df.format(distanceInKM));
                    
                    view.setVisibility(View.VISIBLE);
                    handled = true;
                }
            } else {
                handled = false;
            }
            return handled;
        }

        private boolean isColumnIndex(int columnIndex, String columnName) {
            // Maps the column name to its position in LOADER_PROJECTION and compares that position
            // with the cursor index. A name missing from the projection gives -1, which never
            // matches.
            return Arrays.asList(LOADER_PROJECTION).indexOf(columnName) == columnIndex;
        }
    }
}
