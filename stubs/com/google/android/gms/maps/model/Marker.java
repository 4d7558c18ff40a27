// Stand-in for Google Maps' Marker: keeps position, icon and tag; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markersOfMap;
    private final LatLng position;
    private BitmapDescriptor icon;
    private Object tag;

    /** Made by the stand-in GoogleMap.addMarker; markersOfMap is that map's marker list. */
    public Marker(List<Marker> markersOfMap, LatLng position) {
        this.markersOfMap = markersOfMap;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        markersOfMap.remove(this);
    }
}
