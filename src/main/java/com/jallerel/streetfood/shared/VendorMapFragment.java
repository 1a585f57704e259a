/*
 * Shows food vendors from the schedule content provider as map markers, and swaps the map for a
 * vendor detail panel when a marker's info window is tapped. A cursor loader queries the vendors
 * URI. onLoadFinished keeps the cursor, clears the map and adds a marker per usable row, storing
 * each marker title's cursor position in a lookup map. Marker and info-window listeners are
 * attached the first time getPrimaryMap obtains the map. They use that lookup to move the shared
 * cursor back to the clicked vendor's row and read its columns. Back presses close the detail
 * panel, and user interactions are reported to the host activity and ActivityUploadService.
 */
package com.jallerel.streetfood.shared;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.jallerel.streetfood.shared.content_providers.ScheduleContentProvider;
import com.jallerel.streetfood.shared.misc.OpeningTimeRange;
import com.jallerel.streetfood.shared.services.ActivityUploadService;
import com.jallerel.streetfood.shared.ui.controllers.VendorDetailOpeningsController;
import com.jallerel.streetfood.shared.ui.layouts.VendorDetailLayout;

import java.util.HashMap;

/**
 * Implements BackButtonFragment so the host can offer it back presses. onBackPressed claims one
 * only when it closes the detail panel.
 */
public class VendorMapFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, BackButtonFragment {

    // Loader related instance variables
    protected static final String[] LOADER_PROJECTION = new String[] {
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
            "email"
    };

    /**
     * Latest cursor from the loader, shared by all listeners. Its current row is whichever vendor
     * was last clicked, so it must be repositioned before every read.
     */
    Cursor vendorsCursor;
    /**
     * Maps marker title (vendor name) to cursor row position, rebuilt on each load. If two vendors
     * share a name, the later row overwrites the earlier, and both markers resolve to the later
     * row.
     */
    private HashMap<String, Integer> vendorToCursorIDMap;

    private SupportMapFragment primaryMapFragment;
    /**
     * Cached by getPrimaryMap once the map exists. The listeners are attached only when this goes
     * from null to set.
     */
    private GoogleMap primaryMap;

    private VendorDetailLayout vendorDetailLayout;
    private VendorDetailOpeningsController vendorDetailOpeningsController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vendorMapLayout = inflater.inflate(
                R.layout.vendor_map_layout, container, false);

        // A recreated view keeps the map fragment this fragment already holds, and its map is
        // looked up again.
        primaryMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.vendor_map_layout);
        // Clearing the cache makes getPrimaryMap fetch the map again and reattach listeners for
        // the new view.
        primaryMap = null;
        if (primaryMapFragment == null) {
            // A fresh map fragment starts at the camera position built from resources.
            primaryMapFragment = SupportMapFragment.newInstance(primaryGoogleMapOptions());

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

            fragmentTransaction.add(R.id.vendor_map_layout, primaryMapFragment);
            fragmentTransaction.commit();
        }

        vendorDetailLayout = (VendorDetailLayout)vendorMapLayout.findViewById(R.id.vendor_detail_layout);
        // The openings controller shares this fragment's loader manager and the detail layout
        // found just above.
        vendorDetailOpeningsController = new VendorDetailOpeningsController(getActivity(), getLoaderManager(), vendorDetailLayout);

        return vendorMapLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // initLoader with id 0 reuses an existing loader across recreation, so an already loaded
        // cursor can be delivered again without a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, arguments or sort order: all vendors, in whatever order the provider
        // returns them.
        return new CursorLoader(
                getActivity(), ScheduleContentProvider.VENDORS_CONTENT_URI, LOADER_PROJECTION, null,
                null, null
        );
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {
        // Stored before the map check, so the deferred callback re-enters with the newest cursor
        // even if another load finished while the map was pending.
        vendorsCursor = cursor;

        if (getPrimaryMap() != null) {
            // Removes the previous load's markers so a reload doesn't duplicate them.
            getPrimaryMap().clear();
        } else {
            // The map is not ready yet, so the markers are added once it is.
            primaryMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    onLoadFinished(loader, vendorsCursor);
                }
            });
            return;
        }

        // Positions from an earlier cursor would be meaningless against this one, so the lookup
        // starts empty.
        vendorToCursorIDMap = new HashMap<>();

        if (cursor.moveToFirst()){
            do {
                // Vendors whose row can't be turned into a marker are skipped
                try {
                    // When this flag is true, rows whose opening range isn't today get no marker.
                    // When false, every row that parses gets one.
                    boolean showOnlyTodayMarkers = getResources().getBoolean(R.bool.map_only_shows_today);

                    long startPeriod = cursor.getLong(cursor.getColumnIndex("start"));
                    long endPeriod = cursor.getLong(cursor.getColumnIndex("end"));
                    OpeningTimeRange openingTimeRange = new OpeningTimeRange(getString(R.string.timezone), startPeriod, endPeriod);

                    if (!showOnlyTodayMarkers || openingTimeRange.isToday()) {
                        // Only the value 1 counts as open (green marker); 0 or any other value
                        // gives a red marker.
                        boolean open = cursor.getInt(cursor.getColumnIndex("open")) == 1;
                        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        String vendorTitle = cursor.getString(cursor.getColumnIndex("name"));
                        // The row index recorded here is what the click listeners later pass to
                        // moveToPosition.
                        vendorToCursorIDMap.put(vendorTitle, cursor.getPosition());

                        MarkerOptions vendorMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude))
                                .title(vendorTitle)
                                .snippet(openingTimeRange.toFriendlyDay() + " " + openingTimeRange.toFriendlyTime())
                                .icon(BitmapDescriptorFactory.defaultMarker(
                                        open ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED));

                        // Filtered-out rows have neither a marker nor a lookup entry, so every
                        // visible marker title has a position.
                        getPrimaryMap().addMarker(vendorMarkerOptions);
                    }
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        // Returns false when the panel is already hidden, leaving the back press to the host.
        if (isVendorDetailVisible()){
            getVendorDetailView().setVisibility(View.GONE);
            getMapView().setVisibility(View.VISIBLE);

            handled = true;
        }

        return handled;
    }

    private GoogleMapOptions primaryGoogleMapOptions() {
        // Centre and zoom come from string resources; a non-numeric value makes parseDouble or
        // parseFloat throw NumberFormatException.
        double initialPositionLatitude = Double.parseDouble(getResources().getString(R.string.map_center_latitude));
        double initialPositionLongitude = Double.parseDouble(getResources().getString(R.string.map_center_longitude));
        float zoomLevel = Float.parseFloat(getResources().getString(R.string.map_zoom));

        LatLng initialPosition = new LatLng(initialPositionLatitude, initialPositionLongitude);
        CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(initialPosition, zoomLevel);
        GoogleMapOptions googleMapOptions = new GoogleMapOptions();
        googleMapOptions.camera(cameraPosition);

        return googleMapOptions;
    }

    /**
     * Returns the cached map or asks the fragment for it. While the map is unavailable it returns
     * null without caching, so the next call retries. On first success it sets up the location
     * layer and four listeners exactly once.
     */
    private GoogleMap getPrimaryMap() {
        if (primaryMap == null) {
            primaryMap = primaryMapFragment.getMap();
            if (primaryMap == null){
                return null;
            }
            // Enabling the my-location layer needs location permission; the map API throws
            // SecurityException without it.
            primaryMap.setMyLocationEnabled(true);

            primaryMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    recordUserIsActive();
                }
            });

            primaryMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    recordUserIsActive();
                }
            });

            primaryMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    // The marker title is the key stored in onLoadFinished, so this returns the
                    // row that produced the marker.
                    vendorsCursor.moveToPosition(vendorToCursorIDMap.get(marker.getTitle()));
                    String vendorIdentifier = getCursorString("identifier");

                    recordShowVendorMapCalloutActivity(vendorIdentifier);

                    // Returning false keeps the map's default handling: the camera centres on the
                    // marker and its info window opens.
                    return false;
                }
            });

            primaryMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    recordUserIsActive();

                    // Same title-to-row lookup as a marker click; every column read below comes
                    // from that row.
                    vendorsCursor.moveToPosition(vendorToCursorIDMap.get(marker.getTitle()));

                    int vendorID = getCursorInt("_id");
                    String vendorIdentifier = getCursorString("identifier");
                    String vendorName = getCursorString("name");
                    String vendorDescription = getCursorString("description");
                    int vendorRating = getCursorInt("rating");
                    boolean isFavorite = getCursorInt("favorite")==1;
                    String email = getCursorString("email");
                    String phone = getCursorString("phone");
                    String homepage = getCursorString("url");
                    String twitter = getCursorString("twitter");
                    // The identifier is appended to the base string with no separator, so the
                    // resource must end with whatever delimiter the link needs.
                    String shareVendorUrl = getResources().getString(R.string.share_vendor_base_url) + vendorIdentifier;

                    vendorDetailLayout.setUp(vendorIdentifier, vendorName, vendorDescription, vendorRating,
                            isFavorite, phone, homepage, email, twitter, shareVendorUrl);

                    vendorDetailOpeningsController.loadOpeningsForVendor(vendorName,vendorID);

                    recordShowVendorActivity(vendorIdentifier);

                    // The map is hidden before the panel is shown; onBackPressed reverses both
                    // steps.
                    getMapView().setVisibility(View.GONE);
                    showVendorView();
                }
            });
        }
        return primaryMap;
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
     * Casts the host to MainActivity; any other host activity throws ClassCastException here.
     */
    private void recordUserIsActive() {
        ((MainActivity) getActivity()).recordUserIsActive();
    }

    private void showVendorView() {
        getVendorDetailView().setVisibility(View.VISIBLE);
    }

    private boolean isVendorDetailVisible() {
        return getVendorDetailView().getVisibility() == View.VISIBLE;
    }

    private View getVendorDetailView(){
        // Looked up in the fragment's current view on each call, since onCreateView can replace
        // that view.
        return getView().findViewById(R.id.vendor_detail_layout);
    }

    private View getMapView(){
        // The map fragment's own view is toggled, not the container holding it.
        return primaryMapFragment.getView();
    }

    private int getCursorInt(String columnName) {
        return vendorsCursor.getInt(vendorsCursor.getColumnIndex(columnName));
    }

    private String getCursorString(String columnName) {
        String cursorValue = vendorsCursor.getString(vendorsCursor.getColumnIndex(columnName));
        // SQL NULL and the literal text "null" both come back as null, e.g. a twitter column
        // holding "null" reaches setUp as null.
        if (cursorValue == null || cursorValue.equals("null")) {
            cursorValue = null;
        }
        return cursorValue;
    }
}
