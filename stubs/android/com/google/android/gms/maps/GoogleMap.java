/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), which draws through the
 * Google Play services app that no machine here has. Only the members the app calls; see
 * SupportMapFragment for what the stand-in map shows.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final LinearLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(Context context, CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        float hue = options.getIcon() == null ? BitmapDescriptorFactory.HUE_RED : options.getIcon().getHue();
        Button button = new Button(view.getContext());
        // an untitled marker shows where it is
        String text = options.getTitle() != null ? options.getTitle()
                : options.getPosition().latitude + ", " + options.getPosition().longitude;
        button.setText(options.getSnippet() == null ? text : text + "\n" + options.getSnippet());
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.HSVToColor(new float[] { hue, 0.8f, 0.6f }));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A marker tap runs the info-window-click listener at once unless the marker
                // listener returned true; the real map instead shows the info window and calls
                // that listener only when the window itself is tapped.
                boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
                if (!handled && onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        view.addView(button);
        return marker;
    }

    public void clear() {
        view.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // the stand-in map draws no my-location layer
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(final OnMapClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the camera target, or null without a camera, where the real map passes
                // the tapped point.
                listener.onMapClick(cameraPosition == null ? null : cameraPosition.target);
            }
        });
    }

    public void setOnMapLongClickListener(final OnMapLongClickListener listener) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onMapLongClick(cameraPosition == null ? null : cameraPosition.target);
                return true;
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }
}
