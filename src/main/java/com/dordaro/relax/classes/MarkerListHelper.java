/*
 * Keeps map markers in a list and removes every marker whose tag equals a given string, both from
 * the map and from the list.
 */
package com.dordaro.relax.classes;

import android.util.Log;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MarkerListHelper {

    private List<Marker> markerList = new ArrayList<>();

    public void addNewMarker(Marker input) {
        markerList.add(input);
    }

    public void deleteMarkerByTag(String tag) {
        Iterator<Marker> iter = markerList.iterator();

        while (iter.hasNext()) {
            Marker m = iter.next();
            // Each stored marker needs a non-null tag here; iter.remove keeps the loop valid while
            // deleting during iteration.
            if (m.getTag().equals(tag)) {
                Log.w(tag, "Provider marker removed");
                m.setTag(null);
                m.remove();
                iter.remove();
            }
        }
    }

    public List<Marker> getMarkerList() {
        return markerList;
    }
}
