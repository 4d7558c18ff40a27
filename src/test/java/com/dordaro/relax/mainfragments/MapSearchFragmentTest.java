/*
 * Tests MapSearchFragment inside MainActivity. Providers near the map's center come from GeoFire
 * locations and provider records, and show as markers tagged with their key and as cards with a
 * distance and a VIP mark. The tests follow the list through sorting, address search, the location
 * button, the filter screen and the location permission. They also check that location updates
 * stop while another screen is shown. open() keeps the controller for close() and grabs the
 * fragment and the map, while cards() and markers() turn what is shown into strings, so each step
 * compares against one expected value.
 */
package com.dordaro.relax.mainfragments;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.dordaro.relax.AppFlow.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordaro.relax.AppFlow;
import com.dordaro.relax.R;
import com.dordaro.relax.activities.*;
import com.dordaro.relax.classes.PersonalData;
import com.dordaro.relax.classes.Provider;
import com.dordaro.relax.utils.FireUtils;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MapSearchFragmentTest {
    static final LatLng DEVICE = new LatLng(-23.5505, -46.6333);
    /**
     * Expected cards for p1 and p2, which are present from the start; distances are measured from
     * DEVICE.
     */
    static final String P1 = "Ana Massagens 0.09 km VIP", P2 = "Bruno Spa 1.25 km";
    ActivityController<MainActivity> controller;
    MainActivity main;
    MapSearchFragment frag;
    GoogleMap map;

    void open(ActivityController<MainActivity> c) {
        controller = c;
        main = c.get();
        frag = (MapSearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
        ((MapView) main.findViewById(R.id.map_view)).getMapAsync(m -> map = m);
        idle();
    }

    @After
    public void close() {
        // Takes each test's activity down through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    String cards() {
        RecyclerView rv = main.findViewById(R.id.map_provider_list);
        // OR-ing a size with EXACTLY gives the same spec as makeMeasureSpec, since the mode sits
        // in the top two bits; 3000 tall leaves room for every card.
        rv.measure(1000 | View.MeasureSpec.EXACTLY, 3000 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 1000, 3000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            out.add(((TextView) c.findViewById(R.id.card_name)).getText() + " " + ((TextView) c.findViewById(R.id.card_text)).getText()
                    + (c.findViewById(R.id.iv_vip_icon).getVisibility() == View.VISIBLE ? " VIP" : ""));
        }
        return out.toString();
    }

    String markers() {
        // A TreeMap orders the entries by tag, so the string does not depend on marker order; each
        // value is the marker icon's drawable id.
        Map<Object, Integer> out = new TreeMap<>();
        for (Marker m : map.getMarkers()) out.put(m.getTag(), m.getIcon().getResourceId());
        return out.toString();
    }

    void search(String latLng) {
        // The autocomplete fragment's view is an EditText here; the test types "lat,lng" and fires
        // the search action as a keyboard would.
        EditText field = (EditText) frag.getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView();
        field.setText(latLng);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    int placeholder() {
        return main.findViewById(R.id.ll_placeholder).getVisibility();
    }

    @Test
    public void mapListsNearbyProvidersSortsAndOpensThem() throws Exception {
        open(AppFlow.mainScreen());
        assertEquals("{p1=" + R.drawable.pin_vip + ", p2=" + R.drawable.pin_she + "}", markers());
        assertEquals("[" + P1 + ", " + P2 + "]", cards());

        // A provider record plus a GeoFire point about 5.7 km away must appear without reopening
        // the screen, last by distance.
        FireUtils.getRef().child("providers/p4").setValue(Map.of("genre", 1, "status", 1, "visitNumber", 99,
                "personalData", Map.of("name", "Dani", "description", "x")));
        new GeoFire(FireUtils.getGeofireRef()).setLocation("p4", new GeoLocation(-23.6, -46.65));
        idle();
        assertEquals("[" + P1 + ", " + P2 + ", Dani 5.74 km]", cards());
        ((Spinner) main.findViewById(R.id.sp_order)).setSelection(1);
        idle();
        assertEquals("[" + P1 + ", Dani 5.74 km, " + P2 + "]", cards());

        // A marker click opens ProviderDisplayActivity through startActivity with the marker's
        // key, while the card image below uses startActivityForResult; after the reorder, child 1
        // is p4.
        for (Marker m : map.getMarkers()) if ("p2".equals(m.getTag())) map.performMarkerClick(m);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(ProviderDisplayActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("p2", shown.getStringExtra("provider"));
        ((RecyclerView) main.findViewById(R.id.map_provider_list)).getChildAt(1).findViewById(R.id.card_image).performClick();
        assertEquals("p4", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("provider"));

        // Sharing goes through a chooser that wraps an ACTION_SEND text intent.
        main.findViewById(R.id.bt_share_app).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("convidado a baixar o app Relax"));
    }

    @Test
    public void providersFollowTheRadiusAddressSearchAndLocationButton() throws Exception {
        open(AppFlow.mainScreen());
        // Moving p2 about 105 km south removes both its card and its marker.
        new GeoFire(FireUtils.getGeofireRef()).setLocation("p2", new GeoLocation(-24.5, -46.6));
        idle();
        assertEquals("[" + P1 + "]", cards());
        assertEquals("{p1=" + R.drawable.pin_vip + "}", markers());

        // Searching p2's new point centers the camera there and lists p2, yet its card reads
        // 105.22 km, so distance is measured from the device and not from the searched point.
        search("-24.5,-46.6");
        assertEquals(new LatLng(-24.5, -46.6), map.getCameraPosition().target);
        assertEquals("[Bruno Spa 105.22 km]", cards());
        assertEquals("p2", map.getMarkers().get(0).getTag());
        // A point with no provider near it empties the markers and cards and shows the
        // placeholder.
        search("-25.5,-46.6");
        assertEquals("{}", markers());
        assertEquals("[]", cards());
        assertEquals(View.VISIBLE, placeholder());

        // The location button recenters on DEVICE and requeries, bringing p1 back and hiding the
        // placeholder.
        main.findViewById(R.id.fab_location).performClick();
        idle();
        assertEquals(DEVICE, map.getCameraPosition().target);
        assertEquals("[" + P1 + "]", cards());
        assertEquals(View.GONE, placeholder());
    }

    @Test
    public void mapWaitsForLocationPermission() throws Exception {
        LoginActivity login = AppFlow.loginScreen();
        // Denied before MainActivity exists, so the map must load nothing until permission is
        // granted.
        shadowOf(login.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        AppFlow.typeLogin(login, "cliente@relax.example", "senha123");
        open(AppFlow.start(login, MainActivity.class));
        assertEquals("{}", markers());
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        shadowOf(login.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Robolectric does not deliver permission results, so the test grants the permission and
        // calls the callback itself; 0 is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        idle();
        assertEquals(DEVICE, map.getCameraPosition().target);
        assertEquals("[" + P1 + ", " + P2 + "]", cards());
    }

    @Test
    public void panningRequeriesAfterAFirstFixAndFixesStopWithTheMapView() throws Exception {
        LoginActivity login = AppFlow.loginScreen();
        LocationManager lm = login.getSystemService(LocationManager.class);
        // With no last known fix the fragment has no position, so no providers load until
        // simulateLocation delivers one.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        AppFlow.typeLogin(login, "cliente@relax.example", "senha123");
        open(AppFlow.start(login, MainActivity.class));
        assertEquals("{}", markers());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(DEVICE.latitude);
        fix.setLongitude(DEVICE.longitude);
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals("{p1=" + R.drawable.pin_vip + ", p2=" + R.drawable.pin_she + "}", markers());
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(-25.5, -46.6)).zoom(15f).build()));
        idle(); // panning away requeries: the providers leave
        assertEquals("{}", markers());

        // The fragment itself is the location listener: it unregisters when the chats screen
        // replaces it and registers again on back.
        assertEquals(List.of(frag), shadowOf(lm).getLocationUpdateListeners());
        shadowOf(main).clickMenuItem(R.id.action_chats);
        idle();
        assertEquals(List.of(), shadowOf(lm).getLocationUpdateListeners());
        main.onBackPressed();
        idle();
        assertEquals(List.of(frag), shadowOf(lm).getLocationUpdateListeners());
    }

    boolean passes(int genre, String name, String description) {
        Provider p = new Provider();
        p.setGenre(genre);
        p.setPersonalData(new PersonalData());
        p.getPersonalData().setName(name);
        p.getPersonalData().setDescription(description);
        // Runs the fragment's own filter on a bare provider that has only genre and personal data
        // set.
        return frag.filterProvider$relax(p);
    }

    @Test
    public void filterKeepsOnlyMatchingProviders() throws Exception {
        open(AppFlow.mainScreen());
        main.findViewById(R.id.fab_filter).performClick();
        Intent toFilter = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FilterSearchActivity.class.getName(), toFilter.getComponent().getClassName());
        FilterSearchActivity filter = Robolectric.buildActivity(FilterSearchActivity.class, toFilter).setup().get();
        ((EditText) filter.findViewById(R.id.et_filter_search)).setText("SPA");
        ((RadioButton) filter.findViewById(R.id.rb_women)).setChecked(true);
        filter.findViewById(R.id.bt_apply_filters).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // FilterSearchActivity was built apart from MainActivity, so the test forwards its result
        // intent to the fragment by hand.
        frag.onActivityResult(106, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        idle();
        assertEquals("[]", cards()); // Ana: no "spa"; Bruno: a man
        assertEquals("{}", markers());

        // filterProvider: gender, and a whole word of name or description in any case
        assertTrue(passes(2, "Day Spa", "x") && passes(2, "X", "Spa day"));
        // "Spas" and "spa-day" both fail, so neither a longer word nor a hyphenated one counts as
        // "spa"; a null name gives false instead of throwing.
        assertFalse(passes(1, "Day Spa", "x") || passes(2, "Spas", "spa-day") || passes(2, null, "x"));
    }
}
