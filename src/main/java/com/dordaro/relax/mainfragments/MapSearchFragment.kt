/*
 * Shows a map with nearby providers and keeps a two-column list of the same providers beneath it,
 * in a sliding panel. Once the map is ready and location permission is granted, initMap centres
 * the camera on the user's position. It then starts a GeoFire radius query around the camera
 * target, and panning or each new location fix moves that query's centre. Each key entering the
 * circle is loaded from "providers", checked against the current Filter, and stored in
 * RelaxApp.providerList and RelaxApp.markerList with a map pin. The list is then rebuilt. The
 * spinner, the filter screen and marker clicks change or read that shared state, and every
 * lifecycle call is forwarded to the MapView.
 */
package com.dordaro.relax.mainfragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.activities.FilterSearchActivity
import com.dordaro.relax.activities.ProviderDisplayActivity
import com.dordaro.relax.adapters.FilterAdapter
import com.dordaro.relax.classes.Filter
import com.dordaro.relax.classes.PersonalData
import com.dordaro.relax.classes.Provider
import com.dordaro.relax.utils.FireUtils
import com.dordaro.relax.utils.Utils
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryDataEventListener
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceSelectionListener
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * Shows a map with a bottom sheet so the user can look for providers nearby
 */
class MapSearchFragment : Fragment(), OnMapReadyCallback, LocationListener, GoogleMap.OnMarkerClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    /**
     * Inflated in onCreateView; every view lookup in this class goes through it, so any method
     * reached before onCreateView would throw on the unset lateinit.
     */
    internal lateinit var rootView: View
    /**
     * Null until onMapReady; map calls use ?. so they are skipped while it is null.
     */
    internal var mMap: GoogleMap? = null
    /**
     * Spinner position, handed to each new FilterAdapter; stays 0 until onItemSelected runs.
     */
    private var filterOrder: Int = 0
    /**
     * Created once by the first queryAtLocation, then only recentred; its listeners are removed in
     * onDestroy.
     */
    private var geofireQuery : GeoQuery? = null

    /**
     * Read by filterProvider and passed to every adapter; applyFilter replaces the whole object.
     */
    private lateinit var filter: Filter
    private lateinit var autocompleteFrag: SupportPlaceAutocompleteFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_map_search, container, false)

        // Gender 0 and empty text make both checks in filterProvider pass, so every provider
        // matches until a filter is applied.
        filter = Filter()
        filter.gender = 0
        filter.filter = ""

        // The MapView must receive onCreate before getMapAsync; the lifecycle overrides below
        // forward the remaining calls.
        rootView.findViewById<MapView>(R.id.map_view).onCreate(savedInstanceState)
        // onMapReady arrives later, so mMap is still null while initViews runs.
        rootView.findViewById<MapView>(R.id.map_view).getMapAsync(this)
        initViews()
        return rootView
    }

    /**
     * Initialize interface elements
     */
    private fun initViews() {
        rootView.findViewById<SlidingUpPanelLayout>(R.id.bottom_sheet).panelState = SlidingUpPanelLayout.PanelState.ANCHORED
        val sp = rootView.findViewById<Spinner>(R.id.sp_order)
        sp.background.setColorFilter(ContextCompat.getColor(rootView.context,R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
        rootView.findViewById<Spinner>(R.id.sp_order).onItemSelectedListener = this
        // The position chosen from order_strings becomes filterOrder in onItemSelected.
        val orderList = ArrayAdapter.createFromResource(rootView.context, R.array.order_strings, R.layout.custom_spinner_item)
        orderList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        rootView.findViewById<Spinner>(R.id.sp_order).adapter = orderList

        // Throws if the layout has no autocomplete fragment under this id.
        autocompleteFrag = childFragmentManager.findFragmentById(R.id.place_autocomplete_fragment) as SupportPlaceAutocompleteFragment

        autocompleteFrag.setHint("Pesquisar endere\u00e7o")

        autocompleteFrag.setOnPlaceSelectedListener( object : PlaceSelectionListener {

            // Only the camera moves here. Once the idle listener is registered, the end of this
            // animation requeries at the chosen place.
            override fun onPlaceSelected(place: Place?) {
                if (place != null)
                {
                    // Zoom 15 is used for every camera move in this class.
                    val addressUpdate = CameraPosition.Builder().target(place.latLng).zoom(15f).build()

                    mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(addressUpdate))
                }
                else{
                    Toast.makeText(rootView.context, "Place is null", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(status: Status?) {

            }

        })

        // Visible at start; updateList hides it once the adapter reports items.
        rootView.findViewById<LinearLayout>(R.id.ll_placeholder).visibility = View.VISIBLE
        rootView.findViewById<FloatingActionButton>(R.id.fab_filter).setOnClickListener(this)
        rootView.findViewById<FloatingActionButton>(R.id.fab_location).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.bt_share_app).setOnClickListener(this)

        rootView.findViewById<RecyclerView>(R.id.map_provider_list).layoutManager = GridLayoutManager(context, 2)
        rootView.findViewById<RecyclerView>(R.id.map_provider_list).setHasFixedSize(true)
        // Starts with the keys of RelaxApp.listOfProviders and a Location that has no fix
        // (latitude and longitude 0), because no user position is known yet.
        rootView.findViewById<RecyclerView>(R.id.map_provider_list).adapter = FilterAdapter(context,
                RelaxApp.listOfProviders.keys.toMutableList(), Location(LocationManager.GPS_PROVIDER), filterOrder, filter)

    }

    override fun onMapReady(map: GoogleMap) {
        mMap = map
        // The move listener does nothing; the idle listener, which triggers queries, is set only
        // after the first camera animation or location fix.
        mMap?.setOnCameraMoveListener(this)

        checkLocationPermission()
    }

    /**
     * Initializes the map if the location permission is granted, otherwise requests it
     */
    private fun checkLocationPermission()
    {
        if (mMap != null)
        {
            // The cast throws if the fragment is no longer attached to a context.
            val hasPermission = ContextCompat.checkSelfPermission(context as Context, android.Manifest.permission.ACCESS_FINE_LOCATION)
            if (hasPermission == PackageManager.PERMISSION_GRANTED)
            {
                initMap()
            }
            else
            {
                // LOCATION_PERMISSION_CODE is matched in onRequestPermissionsResult, which asks for the
                // map again. onMapReady then repeats this check, and with the permission granted
                // it reaches initMap.
                requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), Utils.LOCATION_PERMISSION_CODE)
            }
        }
    }

    /**
     * Initialize the map with the needed configurations
     */
    @SuppressLint("MissingPermission")
    private fun initMap()
    {
        // Hidden again by onGeoQueryReady or by the first onLocationChanged.
        rootView.findViewById<ProgressBar>(R.id.pb_map_progress).visibility = View.VISIBLE

        val mapSettings = mMap?.uiSettings
        mapSettings?.isZoomControlsEnabled = false
        mapSettings?.isMyLocationButtonEnabled = false
        mapSettings?.isZoomGesturesEnabled = true
        mapSettings?.isScrollGesturesEnabled = true
        mapSettings?.isRotateGesturesEnabled = false
        mapSettings?.isTiltGesturesEnabled = false

        // Reached only through checkLocationPermission after the permission check passes, which is
        // why the lint warning is suppressed.
        mMap?.isMyLocationEnabled = true

        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // The dialog only offers the settings screen; initMap goes on to read the last fix and
        // request updates either way.
        if (!gpsEnabled && !networkEnabled) {
            // notify user
            val dialog = AlertDialog.Builder(context as Context)
            dialog.setMessage(R.string.gps_network_not_enabled)
                    .setPositiveButton(R.string.yes) {
                        dialogInterface, _ ->
                        val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(myIntent)
                        dialogInterface.dismiss()
                    }
                    .setNegativeButton(R.string.no) {
                        dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    .show()
        }

        // This uses only the last GPS fix. When it is null, the camera stays where it is and no
        // query starts until the first onLocationChanged, which moves the camera, queries and sets
        // the idle listener, so panning queries from then on.
        val lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

        if (lastLocation != null)
        {
            // Shared position, read by updateList for the adapter and by the location button.
            RelaxApp.userLocation = lastLocation
            val updateLoc = CameraPosition.Builder().target(LatLng(lastLocation.latitude, lastLocation.longitude)).zoom(15f).build()

            mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(updateLoc), object : GoogleMap.CancelableCallback
            {
                override fun onFinish()
                {
                    // The idle listener is registered only after the first animation ends. The
                    // animation's own end therefore does not trigger a query; the query starts
                    // once, just below, from the animated target. A cancelled animation (the user
                    // moved the map) registers it too.
                    mMap?.setOnCameraIdleListener(this@MapSearchFragment)

                    queryAtLocation(updateLoc.target.latitude, updateLoc.target.longitude)
                }

                override fun onCancel()
                {
                    // A cancelled animation queries nothing here; the next idle event does.
                    mMap?.setOnCameraIdleListener(this@MapSearchFragment)
                }
            })

        }

        // Criteria picks the location provider: fine accuracy, low power, bearing required and no
        // cost.
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        criteria.powerRequirement = Criteria.POWER_LOW
        criteria.isAltitudeRequired = false
        criteria.isBearingRequired = true
        criteria.isSpeedRequired = false
        criteria.isCostAllowed = false

        // Updates arrive at most every 10 000 ms and only after moving 10 m or more. A null looper
        // delivers them on the calling thread's looper. onDestroyView removes them; the next view
        // asks again through onMapReady.
        locationManager.requestLocationUpdates(10000L, 10f, criteria, this, null)

        mMap?.setOnMarkerClickListener(this)
    }

    /**
     * Listener is empty
     */
    override fun onCameraMove() {

    }

    /**
     * Called when the camera stops moving and requeries at the new location
     */
    override fun onCameraIdle()
    {
        // This listener is only ever set on mMap, so mMap is present here; the casts would throw
        // otherwise.
        val lat = mMap?.cameraPosition?.target?.latitude as Double
        val lon = mMap?.cameraPosition?.target?.longitude as Double
        queryAtLocation(lat, lon)
    }

    /**
     * Creates a query that searches for geolocated providers, or recenters the existing one
     */
    private fun queryAtLocation(lat: Double, lon: Double)
    {
        // The first call builds the query; later calls only move its centre. GeoFire then reports
        // keys that enter or leave the moved circle to the same listener.
        if (geofireQuery == null)
        {
            val geofire = GeoFire(FireUtils.getGeofireRef())

            // GeoFire radii are in kilometres, so this covers 15 km around the point.
            geofireQuery = geofire.queryAtLocation(GeoLocation(lat, lon), 15.0)

            geofireQuery?.addGeoQueryDataEventListener(object : GeoQueryDataEventListener {

                override fun onGeoQueryReady() {
                    // Called once the query's initial matches have been reported.
                    rootView.findViewById<ProgressBar>(R.id.pb_map_progress).visibility = View.INVISIBLE
                }

                override fun onDataExited(dataSnapshot: DataSnapshot?) {

                    // Throws on a null snapshot. A leaving key loses its pin and list entry, and
                    // the list is rebuilt.
                    val key = dataSnapshot!!.key
                    RelaxApp.markerList.deleteMarkerByTag(key)
                    RelaxApp.providerList.deleteProviderById(key)
                    updateList()
                }

                override fun onDataChanged(dataSnapshot: DataSnapshot?, location: GeoLocation?) {
                    Log.w(RelaxApp.getTag(), "Geofire Data Changed")
                }

                override fun onDataEntered(dataSnapshot: DataSnapshot?, location: GeoLocation?)
                {
                    Log.w(RelaxApp.getTag(), "Geofire Data Entered")
                    // The GeoFire key is also the child name under "providers" and the marker tag.
                    val key = dataSnapshot!!.key!!

                    // GeoFire stores a location under "l" as [latitude, longitude], so index 0 is
                    // latitude and 1 is longitude; the cast throws if either is missing.
                    val providerLat = dataSnapshot.child("l")
                            .child("0").getValue(Double::class.java) as Double
                    val providerLon = dataSnapshot.child("l")
                            .child("1").getValue(Double::class.java) as Double

                    val prov = Provider()
                    prov.key = key
                    prov.lat = providerLat
                    prov.lon = providerLon

                    // A single asynchronous read of the provider record. Callbacks can finish in
                    // any order, so providers are added in the order their reads complete, not the
                    // order they entered.
                    FireUtils.getRef().child("providers").child(key).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(err: DatabaseError)
                        {
                            err.toException()?.printStackTrace()
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot)
                        {
                            Log.w("TAG", dataSnapshot.key)

                            val currProvider = dataSnapshot.getValue(Provider::class.java)

                            if (currProvider != null)
                            {
                                // A record without personalData is dropped from both shared lists
                                // instead of being shown.
                                if (currProvider.personalData == null)
                                {
                                    RelaxApp.markerList.deleteMarkerByTag(dataSnapshot.key)
                                    RelaxApp.providerList.deleteProviderById(dataSnapshot.key)
                                    return
                                }

                                // Only status 1 is shown. Any other status, or none, leaves the
                                // shared lists untouched for this key.
                                val status = dataSnapshot.child("status").getValue(Int::class.java)

                                if (status != null && status == 1)
                                {
                                    // Deserialised again, with personalData read explicitly from
                                    // its child node.
                                    val currentProvider = dataSnapshot.getValue(Provider::class.java) as Provider
                                    currentProvider.personalData = dataSnapshot.child("personalData").getValue(PersonalData::class.java)

                                    // prov already holds the key and coordinates from GeoFire;
                                    // only profile fields are copied across.
                                    prov.genre = currentProvider.genre
                                    prov.personalData = currentProvider.personalData
                                    prov.status = currentProvider.status
                                    prov.visitNumber = currentProvider.visitNumber
                                    prov.chats = currentProvider.chats
                                    prov.ratings = currentProvider.ratings
                                    prov.vip = currentProvider.vip

                                    // A matching provider gets a list entry, a list refresh and a
                                    // pin. A non-matching one only has any existing pin removed.
                                    if (filterProvider(prov)) {
                                        RelaxApp.providerList.addNewProvider(prov)
                                        updateList()

                                        val mapMarker = mMap?.addMarker(MarkerOptions().position(LatLng(providerLat, providerLon)))
                                        // VIP status 1 gets the VIP pin; any other value gets the
                                        // standard pin.
                                        if (prov.vip.status == 1) {
                                            mapMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_vip))
                                        } else {
                                            mapMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_she))
                                        }
                                        // The tag lets onMarkerClick and deleteMarkerByTag find
                                        // this pin by provider key.
                                        mapMarker?.tag = key
                                        RelaxApp.markerList.addNewMarker(mapMarker)
                                    } else {
                                        RelaxApp.markerList.deleteMarkerByTag(prov.key)
                                    }
                                }
                            }
                            else
                            {
                                RelaxApp.markerList.deleteMarkerByTag(dataSnapshot.key)
                                RelaxApp.providerList.deleteProviderById(dataSnapshot.key)
                            }
                        }

                    })
                }

                override fun onDataMoved(dataSnapshot: DataSnapshot?, location: GeoLocation?) {
                    Log.d(RelaxApp.getTag(), "Geofire Data Moved")
                }

                override fun onGeoQueryError(error: DatabaseError?) {
                    Utils.Log(RelaxApp.getTag(), "Geofire Query Error")
                    error?.toException()?.printStackTrace()
                }
            })
        }
        else
        {
            // Moving the centre keeps the 15 km radius.
            geofireQuery?.setCenter(GeoLocation(lat, lon))
        }
    }

    /**
     * Determine if the given provider is within the filter parameters
     */
    internal fun filterProvider(provider: Provider): Boolean
    {
        // Both flags start false; each becomes true when its criterion is off or matched, and both
        // must hold.
        var gender = false
        var filterText = false

        // Gender 0 means any. For example, filter.gender 2 and provider.genre 1 give false.
        if (filter.gender != 0)
        {
            if (provider.genre == filter.gender)
            {
                gender = true
            }
        }
        else
        {
            gender = true
        }

        if (filter.filter.isNotEmpty())
        {
            // Matches whole words only: name and description are lowercased, split on single
            // spaces and compared token by token. Filter "ana" matches the name "Ana Maria", but
            // "an" does not. Text containing a space matches no token.
            val matchName = provider.personalData.name.orEmpty().toLowerCase().split(" ").contains(filter.filter.toLowerCase())
            val matchDescription = provider.personalData.description.toLowerCase().split(" ").contains(filter.filter.toLowerCase())

            if ( matchName || matchDescription)
            {
                filterText = true
            }
        }
        else
        {
            filterText = true
        }

        return gender && filterText
    }

    /**
     * Updates the provider list recycler view
     */
    internal fun updateList()
    {
        // A new adapter is built on every refresh, carrying the current order, filter and user
        // location.
        rootView.findViewById<RecyclerView>(R.id.map_provider_list).adapter = FilterAdapter(context, RelaxApp.providerList.providerList,
                RelaxApp.userLocation, filterOrder, filter)

        // The placeholder shows exactly when the new adapter has no items.
        if (rootView.findViewById<RecyclerView>(R.id.map_provider_list).adapter!!.itemCount > 0)
        {
            rootView.findViewById<LinearLayout>(R.id.ll_placeholder).visibility = View.GONE
        }
        else
        {
            rootView.findViewById<LinearLayout>(R.id.ll_placeholder).visibility = View.VISIBLE
        }
    }

    /**
     * Return from filter activity
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // FILTER_REQUEST_CODE is the only request code handled here.
        when (requestCode) {
    
            // FILTER_REQUEST_CODE is the one onClick uses to start FilterSearchActivity. A non-OK
            // result for it returns before the autocomplete fragment sees the result, while every
            // other request code is forwarded.
            Utils.FILTER_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) applyFilter(data) else return
        }
        // Each result reaching this line, including an OK filter result, is also passed to the
        // autocomplete fragment.
        autocompleteFrag.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Applies new filter selected from filter activity
     */
    private fun applyFilter(data: Intent?) {
        // This expects the filter activity to return a Filter parcelable under FILTER_TEXT_KEY; the
        // cast fails if it is absent.
        filter = data?.getParcelableExtra<Filter>(Utils.FILTER_TEXT_KEY) as Filter
        // The list gets a new adapter with the new filter; providerList itself keeps every
        // provider.
        rootView.findViewById<RecyclerView>(R.id.map_provider_list).invalidate()
        rootView.findViewById<RecyclerView>(R.id.map_provider_list).adapter = FilterAdapter(context, RelaxApp.providerList.providerList,
                RelaxApp.userLocation, filterOrder, filter)
        // For each provider failing the new filter, its pins are removed from the map and from
        // markerList. The iterator is used so entries can be removed during the loop without a
        // concurrent modification error.
        for (provider in RelaxApp.providerList.providerList) {
            if (!filterProvider(provider)) {
                val iter = RelaxApp.markerList.markerList.iterator()
                while (iter.hasNext()) {
                    val marker = iter.next()
                    // Marker tags hold provider keys, as set in onDataEntered.
                    if (marker!!.tag == provider.key) {
                        marker.remove()
                        iter.remove()
                    }
                }
            }
        }

    }

    /**
     * Listener for spinner
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        Log.w("SPINNER", "Nothing selected.")
    }

    /**
     * Listener for spinner
     */
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // A new order rebuilds the whole list with a fresh adapter.
        filterOrder = pos
        updateList()
    }

    /**
     * Listener for view
     */
    override fun onClick(v: View?) {
        // Clicked ids are compared with ids looked up through view, which throws if the view is
        // gone.
        when (v?.id) {

            // The result comes back through onActivityResult under this request code.
            view!!.findViewById<FloatingActionButton>(R.id.fab_filter).id -> startActivityForResult(Intent(context, FilterSearchActivity::class.java), Utils.FILTER_REQUEST_CODE)

            view!!.findViewById<Button>(R.id.bt_share_app).id ->
            {
                // Plain-text share sent through the system chooser.
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                val shareBody = "Voc\u00ea foi convidado a baixar o app Relax. Entre no site e junte-se a n\u00f3s! http://app-invite.example/"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(shareIntent, "Compartilhar via"))
            }


            view!!.findViewById<FloatingActionButton>(R.id.fab_location).id ->

                if (RelaxApp.userLocation != null) {
                    // userLocation is set by initMap or onLocationChanged; while it is null the
                    // button does nothing.
                    val myLocation = CameraPosition.Builder().target(LatLng(RelaxApp.userLocation!!.latitude, RelaxApp.userLocation!!.longitude)).zoom(15f).build()

                    mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(myLocation))
                }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode)
        {
            // Only the location request is handled; other codes are ignored.
            Utils.LOCATION_PERMISSION_CODE ->

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Requesting the map again leads back through onMapReady to the permission
                    // check. A denied request leaves the map without location.
                    rootView.findViewById<MapView>(R.id.map_view).getMapAsync(this)
                }
        }

    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // Markers without a tag, or whose provider is no longer in providerList, open nothing.
        val key = marker?.tag as String?
        if (key != null)
        {
            val provider = RelaxApp.providerList.findProviderById(key)
            if (provider != null)
            {
                val intent = Intent(context, ProviderDisplayActivity::class.java)
                intent.putExtra("provider", provider.key)
                startActivity(intent)
            }
        }
        // Returning true consumes the click, so the map skips its default camera move and info
        // window.
        return true
    }

    override fun onLocationChanged(location: Location?) {
        // Each fix recentres the camera and moves the query to the fix. The updates requested in
        // initMap limit fixes to one per 10 s and 10 m.
        if (location != null) {

            rootView.findViewById<ProgressBar>(R.id.pb_map_progress).visibility = View.INVISIBLE

            RelaxApp.userLocation = location
            val userLocation = CameraPosition.Builder().target(LatLng(location.latitude, location.longitude)).zoom(15f).build()

            mMap?.animateCamera(CameraUpdateFactory.newCameraPosition(userLocation))
            queryAtLocation(location.latitude, location.longitude)
            // Registering the idle listener again is harmless; it ensures later pans requery even
            // if the initial animation never ran.
            mMap?.setOnCameraIdleListener(this)
        }
    }

    /**
     * The remaining location callbacks only log.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        Utils.Log(RelaxApp.getTag(), "Status Changed")
    }

    override fun onProviderEnabled(provider: String?) {
        Utils.Log(RelaxApp.getTag(), "Provider Enabled")
    }

    override fun onProviderDisabled(provider: String?) {
        Utils.Log(RelaxApp.getTag(), "Provider Disabled")
    }

    /**
     * MapView needs each fragment lifecycle call forwarded to it; these overrides do that.
     */
    override fun onPause() {
        rootView.findViewById<MapView>(R.id.map_view).onPause()
        super.onPause()
    }

    override fun onLowMemory() {
        rootView.findViewById<MapView>(R.id.map_view).onLowMemory()
        super.onLowMemory()
    }

    override fun onStart() {
        rootView.findViewById<MapView>(R.id.map_view).onStart()
        super.onStart()
    }

    override fun onResume() {
        rootView.findViewById<MapView>(R.id.map_view).onResume()
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        rootView.findViewById<MapView>(R.id.map_view).onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        rootView.findViewById<MapView>(R.id.map_view).onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        (context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.removeUpdates(this)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Removing all listeners stops the query's callbacks into this fragment.
        rootView.findViewById<MapView>(R.id.map_view).onDestroy()
        geofireQuery?.removeAllListeners()
        super.onDestroy()
    }

}
