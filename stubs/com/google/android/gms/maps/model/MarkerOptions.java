// Stand-in for Google Maps' MarkerOptions: only the marker's position.
package com.google.android.gms.maps.model;

/**
 * This stub lacks the title, snippet and icon setters that Google Maps has.
 */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
