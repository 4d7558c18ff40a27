/*
 * Builds providers in memory and checks what FilterAdapter shows: which cards survive a gender and
 * whole-word text filter, that filtered-out providers lose every map marker, and how three order
 * styles sort the cards. add() appends to the shared list and, once map is set, adds a marker
 * tagged with the key. shown() binds a fresh adapter over the list for a fixed user location and
 * returns the card names. markers() reports the marker tags and the size of RelaxApp.markerList.
 */
package com.dordaro.relax.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordaro.relax.AppFlow;
import com.dordaro.relax.R;
import com.dordaro.relax.RelaxApp;
import com.dordaro.relax.classes.*;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FilterAdapterTest {
    final Context context = RuntimeEnvironment.getApplication();
    final List<Provider> all = new ArrayList<>();
    GoogleMap map;

    /**
     * Longitude is fixed, so distance from the user depends on lat alone. Ratings go under the key
     * "u"+value, so equal ratings would share one entry; with no ratings the map is left unset.
     */
    void add(String key, int genre, String name, String description, int status, int vip, double lat, int visits, Integer... ratings) {
        Provider p = new Provider(genre, new PersonalData(), status, visits);
        p.setKey(key);
        p.getPersonalData().setName(name);
        p.getPersonalData().setDescription(description);
        p.setVip(new VIP());
        p.getVip().setStatus(vip);
        p.setLat(lat);
        p.setLon(-46.6333);
        if (ratings.length > 0) p.setRatings(new HashMap<>());
        for (Integer r : ratings) p.getRatings().put("u" + r, r);
        all.add(p);
        if (map != null) marker(key);
    }

    void marker(String key) {
        Marker m = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)));
        m.setTag(key);
        RelaxApp.markerList.addNewMarker(m);
    }

    String shown(int style, int gender, String text) {
        Filter filter = new Filter();
        filter.setGender(gender);
        filter.setFilter(text);
        Location user = new Location("gps");
        user.setLatitude(-23.5505);
        user.setLongitude(-46.6333);
        FilterAdapter adapter = new FilterAdapter(context, all, user, style, filter);
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FilterAdapter.CardHolder holder = adapter.createViewHolder(new FrameLayout(context), 0);
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.card_name)).getText());
        }
        return names.toString();
    }

    String markers() {
        List<Object> tags = new ArrayList<>();
        for (Marker m : map.getMarkers()) tags.add(m.getTag());
        return tags + " " + RelaxApp.markerList.getMarkerList().size();
    }

    @Test
    public void filtersByGenderAndWholeWordTextAndDropsEveryMarkerOfTheDropped() {
        // A fresh static marker list keeps other tests' markers out; map must be set by the
        // callback before the first add(), so that each provider gets a marker.
        RelaxApp.markerList = new MarkerListHelper();
        new MapView(context).getMapAsync(m -> map = m);
        AppFlow.idle();
        add("a", 1, "Day Spa", "Relax", 1, 0, -23.551, 0);
        add("b", 1, "Spas Center", "Massagem", 1, 0, -23.552, 0);
        add("c", 2, "Carla", "o melhor SPA", 1, 0, -23.553, 0);
        add("d", 1, "Dora", "spa", 0, 0, -23.554, 0);
        // A second marker for b: dropping b must remove both, so the count falls from 5 to 2.
        marker("b");

        assertEquals("[Day Spa, Spas Center, Carla, Dora]", shown(0, 0, ""));
        assertEquals("[a, b, c, d, b] 5", markers());
        // Case is ignored and only whole words match: b's "Spas" fails, c passes on its
        // description, and d is dropped as well.
        assertEquals("[Day Spa, Carla]", shown(0, 0, "sPa"));
        assertEquals("[a, c] 2", markers());
        // Gender 1 leaves out c, whose genre is 2.
        assertEquals("[Day Spa]", shown(0, 1, "SPA"));
        assertEquals("[a] 1", markers());
        add("e", 2, null, "spa", 1, 0, -23.555, 0); // a null name keeps the card's own text
        assertEquals("[Carla, ]", shown(0, 2, ""));
    }

    @Test
    public void ordersPutVipFirstThenLocationVisitsOrRatingSum() {
        // No map here, so no markers are made. Vip is farthest yet leads in every style. After it,
        // style 0 goes by distance (lat -23.56, -23.58, -23.60), style 1 by visits (Mid 50, Far
        // 20, Near 5) and style 2 by rating sum (Mid 3+4=7, Near 5, Far none).
        add("n3", 1, "Far", "x", 1, 0, -23.60, 20);
        add("n2", 1, "Mid", "x", 1, 0, -23.58, 50, 3, 4);
        add("v", 1, "Vip", "x", 1, 1, -23.70, 1);
        add("n1", 1, "Near", "x", 1, 0, -23.56, 5, 5);
        assertEquals("[Vip, Near, Mid, Far]", shown(0, 0, ""));
        assertEquals("[Vip, Mid, Far, Near]", shown(1, 0, ""));
        assertEquals("[Vip, Mid, Near, Far]", shown(2, 0, ""));
    }
}
