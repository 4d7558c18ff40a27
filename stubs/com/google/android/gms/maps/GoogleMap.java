// Stand-in for Google Maps' GoogleMap: keeps the camera, the markers and the listeners; draws nothing.
// performMarkerClick(Marker) is the stand-in's way to tap a marker; getMarkers() lists the markers on the map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0f).build();
    private boolean myLocationEnabled;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * Posted on the main looper: the camera moves, the move listener runs, then the callback's
     * onFinish, then the idle listener that was set when the camera stopped (before onFinish).
     */
    public void animateCamera(final CameraUpdate update, final CancelableCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraPosition = update.position;
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
                OnCameraIdleListener idle = cameraIdleListener;
                if (callback != null) {
                    callback.onFinish();
                }
                if (idle != null) {
                    idle.onCameraIdle();
                }
            }
        });
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options.getPosition());
        markers.add(marker);
        return marker;
    }

    /** The markers now on the map (a live, read-only view; removed markers leave it). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The stand-in's tap on a marker: calls the marker click listener; false if none is set. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
