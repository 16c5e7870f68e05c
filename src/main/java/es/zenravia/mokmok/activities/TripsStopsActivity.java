/*
 * Lets the user add, review and remove up to three intermediate stops on a trip, using a Google
 * map and a geocoder, and hands the result back to the calling screen. The caller passes an
 * ordered MMPoint list under the "stops" extra; entries 1 to 3 are shown as stop rows and as
 * waypoint markers, while the first and last entries are never shown as stops. Tapping viewOrigin
 * reverse-geocodes the camera target, and setLocation builds an MMPoint from the result and
 * inserts it before the last entry. A text search goes through the same geocoder, but the
 * searching flag makes setLocation only move the camera. The next button returns the edited list
 * as "stops" with RESULT_OK, while back returns RESULT_CANCELED.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMMenuAddressAdapter;
import es.zenravia.mokmok.location.CurrentLocationProvider;
import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.utils.GoogleGeocoder;

import java.util.ArrayList;

/**
 * Trip stops selection activity.
 */
public class TripsStopsActivity extends BaseFragmentActivity implements MMMenuAddressAdapter.SelectedAddressListener,
        GoogleGeocoder.GoogleGeocoderListener {

    /**
     * Whether the screen is currently visible.
     */
    public static boolean isVisible = true;

    /**
     * Loading UI view.
     */
    private LinearLayout llSearching;

    /**
     * Map.
     */
    private GoogleMap map;
    /**
     * Current phone location provider.
     */
    private CurrentLocationProvider cLocation;
    /**
     * Geocoder object that resolves addresses and locations.
     */
    protected GoogleGeocoder geocoder;
    /**
     * Current address object retrieved from the {@link #geocoder}.
     */
    protected Address currentAddress;
    /**
     * Current map position. It could be either the user position or the marker
     * placed by the user.
     */
    protected LatLng currentMapPosition;

    /**
     * List view inside the right-hand favourites drawer, looked up from mNav's right behind view.
     */
    private ListView rightMenuList;

    /**
     * True while the favourites drawer was opened through toggleRight; toggle() reads it to decide
     * whether to close that drawer or defer to the base class.
     */
    private boolean rightMenuVisible = false;

    /**
     * Set by the search button and cleared by setLocation; while true, the next geocoder answer
     * only moves the camera and adds no stop.
     */
    protected boolean searching = false;

    /**
     * Camera target captured when viewOrigin is tapped and sent to the geocoder; setLocation
     * builds the stop from the loc it receives, not from this field.
     */
    protected LatLng originMapPosition = null;

    /**
     * Tapping it adds the current camera target as a stop; it is disabled once the list holds 5
     * entries.
     */
    private View viewOrigin;

    /**
     * Delete controls for stop rows 1 to 3; each removes the list entry with the same index.
     */
    private View viewDelete1;
    private View viewDelete2;
    private View viewDelete3;

    // Adapter to populate the favourite addresses menu.
    private MMMenuAddressAdapter addressAdapter;

    /**
     * Ordered trip points. With a maximum of 5 entries, indexes 1 to 3 are the editable stops, and
     * the row count shown is size minus 2.
     */
    private ArrayList<MMPoint> stopsList;
    private MMPoint origin;

    /**
     * Go back navigation button.
     */
    private ImageView imgBack;
    /**
     * Favourite addresses menu button.
     */
    private ImageView imgAction;

    /**
     * Rows for stops 1 to 3; updateStopsList shows the first (size - 2) of them.
     */
    private View lLayoutStops1;
    private View lLayoutStops2;
    private View lLayoutStops3;
    private View lLayoutTripCreateButton;

    /**
     * City labels of stop rows 1 to 3, filled from stopsList entries 1 to 3.
     */
    private TextView txtStops1;
    private TextView txtStops2;
    private TextView txtStops3;
    private TextView txtOrigin;
    private EditText txtSearch;

    private TextView txtLocation;

    /**
     * Starts a forward geocode of the text in txtSearch.
     */
    private ImageView btnSearch;

    /**
     * Waypoint markers keyed by stop index 1 to 3, so clearAllMapMarkers can remove them before
     * redrawing.
     */
    private SparseArray<Marker> hshMarkers = new SparseArray<Marker>();

    /**
     * Centres the map on the latest user location, taken from the map or
     * from the {@link CurrentLocationProvider}.
     */
    private void initGUI() {

        // Any failure, such as the provider having no last fix yet, is swallowed and leaves the
        // camera where it is.
        try {

            LatLng location;

            // The map's own location fix is preferred; the provider's last location is the
            // fallback.
            if (map.getMyLocation() != null) {
                location = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
            } else {
                location = new LatLng(cLocation.getLastLocation().getLatitude(), cLocation.getLastLocation().getLongitude());
            }

            // Removes every marker, so stops drawn later in onCreate by updateStopsList are not
            // affected.
            map.clear();

            CameraPosition pos = map.getCameraPosition();

            // Zoom is forced to 15 while tilt and bearing are kept from the current camera.
            map.animateCamera(CameraUpdateFactory
                    .newCameraPosition(new CameraPosition(location, 15f,
                            pos.tilt, pos.bearing)));

        } catch (Exception e) {
        }
    }

    /**
     * Set the map touch listeners. If target map position is changed,
     * {@link #currentMapPosition} is updated accordingly; when the map is
     * clicked, the camera moves to the clicked point.
     */
    private void installListeners() {


        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {

            }
        });

        // Keeps currentMapPosition equal to the camera centre after every move, which
        // lookForAddress() then geocodes.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cP) {

                currentMapPosition = cP.target;

            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default marker behaviour: the camera centres on
                // the marker and its info window opens.
                return false;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {

                // A tap recentres the camera on the tapped point and keeps the zoom, so the next
                // viewOrigin tap adds that point.
                CameraPosition pos = map.getCameraPosition();

                map.animateCamera(CameraUpdateFactory
                        .newCameraPosition(new CameraPosition(point, pos.zoom,
                                pos.tilt, pos.bearing)));
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_trip_stops);

        stopsList = new ArrayList<MMPoint>();

        ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.trip_add_stops_title));

        // Map, geocoder and location provider are set up only when Play Services report SUCCESS;
        // otherwise an error dialog is shown and they stay null.
        int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getApplicationContext());

        if (status != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(status, this,
                    1122).show();
        } else {

            cLocation = new CurrentLocationProvider(this);

            geocoder = new GoogleGeocoder(getApplicationContext(), this);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMain);

            map = mapFragment.getMap();

            map.setMyLocationEnabled(true);

            initGUI();

            installListeners();

            isVisible = true;

        }

        // The right behind view must be set before setAddressMenuView, which looks up the drawer's
        // list and labels inside it.
        mNav.setRightBehindContentView(R.layout.menu_address_view);

        setAddressMenuView();

        // Entries are copied into the activity's own list, so removals and insertions do not touch
        // the deserialized extra.
        if (getIntent().getSerializableExtra("stops") != null) {

            ArrayList<MMPoint> stops = (ArrayList<MMPoint>) getIntent().getSerializableExtra("stops");

            for (MMPoint p : stops) {

                stopsList.add(p);

            }

            // With 2 or fewer entries there are no middle stops, so the rows and markers are left
            // as the layout defines them.
            if (stops != null && stops.size() > 2) {
                updateStopsList();
            }

        }

        // Evaluated at creation and again in updateStopsList. The click handler above rechecks the limit on every tap.
        viewOrigin.setEnabled(stopsList.size() < 5);

        // Records a screen view in Google Analytics through the application object.
        MMApplication.getInstance().sendGoogleAnalyticsTrack("Crear trayecto: añadir paradas");
    }

    @Override
    public void onPause() {
        super.onPause();

        // isVisible is static, so it reflects the last lifecycle change of any instance of this
        // screen.
        isVisible = false;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the favourites rows from the user-data list held by the adapter.
        if (addressAdapter != null)
            addressAdapter.notifyDataSetChanged();

        isVisible = true;

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when Play Services were unavailable, because cLocation is only created in that
        // branch of onCreate.
        if (cLocation != null)
            cLocation.deactivate();

    }

    @Override
    public void onBackPressed() {
        // Cancelling sends no "stops" extra, so the caller gets none of the edits made here.
        this.setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.leave_down);
    }

    @Override
    protected void initComponents() {

        super.initComponents();

        // Hides the base navigation icon and shows a back arrow in its place.
        findViewById(R.id.imgMenu).setVisibility(View.GONE);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);

        viewOrigin = findViewById(R.id.viewOrigin);

        lLayoutTripCreateButton = findViewById(R.id.lLayoutTripCreateButton);

        txtOrigin = (TextView) findViewById(R.id.txtOrigin);

        txtSearch = (EditText) findViewById(R.id.txtSearch);
        btnSearch = (ImageView) findViewById(R.id.btnSearch);

        imgAction = (ImageView) findViewById(R.id.imgAction);
        imgAction.setImageResource(R.drawable.ic_fav);
        imgAction.setVisibility(View.VISIBLE);

        lLayoutStops1 = findViewById(R.id.lLayoutStops1);
        lLayoutStops2 = findViewById(R.id.lLayoutStops2);
        lLayoutStops3 = findViewById(R.id.lLayoutStops3);

        txtStops1 = (TextView) findViewById(R.id.txtStop1);
        txtStops2 = (TextView) findViewById(R.id.txtStop2);
        txtStops3 = (TextView) findViewById(R.id.txtStop3);

        viewDelete1 = findViewById(R.id.viewDelete1);
        viewDelete2 = findViewById(R.id.viewDelete2);
        viewDelete3 = findViewById(R.id.viewDelete3);

        // Title uses the bold Sansation asset, while the origin label and search box use the
        // regular one.
        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/Sansation_Bold.ttf");
        ((TextView) findViewById(R.id.txtTitle)).setTypeface(face);

        face = Typeface.createFromAsset(getAssets(),
                "fonts/Sansation_Regular.ttf");
        txtOrigin.setTypeface(face);
        txtSearch.setTypeface(face);

    }

    @Override
    protected void initListeners() {

        super.initListeners();

        // Every navigation, row and delete control shares defaultButtonClick, which dispatches on
        // the view id.
        imgBack.setOnClickListener(defaultButtonClick);
        imgAction.setOnClickListener(defaultButtonClick);
        viewOrigin.setOnClickListener(defaultButtonClick);
        lLayoutTripCreateButton.setOnClickListener(defaultButtonClick);
        imgAction.setOnClickListener(defaultButtonClick);

        lLayoutStops1.setOnClickListener(defaultButtonClick);
        lLayoutStops2.setOnClickListener(defaultButtonClick);
        lLayoutStops3.setOnClickListener(defaultButtonClick);

        viewDelete1.setOnClickListener(defaultButtonClick);
        viewDelete2.setOnClickListener(defaultButtonClick);
        viewDelete3.setOnClickListener(defaultButtonClick);

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Empty text does nothing. Otherwise searching is set before the lookup starts, so
                // the geocoder's answer is treated as a search result rather than as a new stop.
                if (txtSearch.getText().length() > 0) {

                    searching = true;

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    lookForSearchAddress(txtSearch.getText().toString());

                    // Hides the soft keyboard after the lookup has been started.
                    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                }

            }
        });

    }

    /**
     * OnClickListener for manage all the buttons.
     */
    private View.OnClickListener defaultButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Row taps centre the map on that stop. Delete taps remove the entry at that index,
            // and later stops shift down one place.
            switch (view.getId()) {

                case R.id.lLayoutTripCreateButton:

                    attemptNext();

                    break;

                case R.id.viewOrigin:

                    // The limit is rechecked here on every tap. For example, with 5 entries the
                    // limit message is shown and no lookup starts.
                    if (stopsList.size() < 5) {
                        // The camera target is read at tap time, so the stop is whatever point is
                        // under the map centre.
                        originMapPosition = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                        geocoder.lookForAddress(originMapPosition.latitude, originMapPosition.longitude);
                    } else {
                        showError(getString(R.string.trip_add_stops_limit));
                    }

                    break;

                case R.id.lLayoutStops1:

                    try {

                        // If the row has no matching entry, get throws, the exception is swallowed
                        // and the camera stays put.
                        currentMapPosition = new LatLng(stopsList.get(1).getLatitude(),
                                stopsList.get(1).getLongitude());

                        CameraPosition pos = map.getCameraPosition();

                        map.animateCamera(CameraUpdateFactory
                                .newCameraPosition(new CameraPosition(currentMapPosition, pos.zoom,
                                        pos.tilt, pos.bearing)));

                    } catch (Exception e) {

                    }

                    break;

                case R.id.viewDelete1:

                    // For example, [A, S1, S2, B] becomes [A, S2, B], and updateStopsList then
                    // shows S2 in row 1.
                    stopsList.remove(1);

                    updateStopsList();

                    break;

                case R.id.lLayoutStops2:

                    try {

                        currentMapPosition = new LatLng(stopsList.get(2).getLatitude(),
                                stopsList.get(2).getLongitude());

                        CameraPosition pos2 = map.getCameraPosition();

                        map.animateCamera(CameraUpdateFactory
                                .newCameraPosition(new CameraPosition(currentMapPosition, pos2.zoom,
                                        pos2.tilt, pos2.bearing)));

                    } catch (Exception e) {

                    }

                    break;

                case R.id.viewDelete2:

                    // Removing index 2 from [A, S1, S2, S3, B] gives [A, S1, S3, B], so S3 moves
                    // up into row 2.
                    stopsList.remove(2);

                    updateStopsList();

                    break;

                case R.id.lLayoutStops3:

                    try {

                        currentMapPosition = new LatLng(stopsList.get(3).getLatitude(),
                                stopsList.get(3).getLongitude());

                        CameraPosition pos3 = map.getCameraPosition();

                        map.animateCamera(CameraUpdateFactory
                                .newCameraPosition(new CameraPosition(currentMapPosition, pos3.zoom,
                                        pos3.tilt, pos3.bearing)));

                    } catch (Exception e) {

                    }

                    break;

                case R.id.viewDelete3:

                    // Only reachable with 5 entries; afterwards the list has 4 entries and row 3
                    // is hidden.
                    stopsList.remove(3);

                    updateStopsList();

                    break;

                case R.id.rLayoutMenu:

                    // Opens the address screen with the current camera target as the "position"
                    // extra.
                    Intent i = new Intent(TripsStopsActivity.this, AddressActivity.class);

                    i.putExtra("position", map.getCameraPosition().target);

                    startActivity(i);

                    break;

                case R.id.imgAction:

                    // Opens or closes the favourites drawer.
                    toggleRight();

                    break;

                case R.id.imgBack:

                    onBackPressed();

                    break;

            }

        }
    };

    private void updateStopsList() {

        // Old markers are removed first, so a deleted stop leaves no marker behind and the
        // remaining ones are redrawn at their new indexes.
        clearAllMapMarkers();

        viewOrigin.setEnabled(stopsList.size() < 5);

        // Each threshold checks that the list still holds an entry after the stop, so the last
        // entry never gets a waypoint marker.
        if (stopsList.size() > 2) {

            txtStops1.setText(stopsList.get(1).getCity());

            // Creates the marker of the stop
            MarkerOptions mapOptions = new MarkerOptions().position(stopsList.get(1).toLatLng())
                    .draggable(false).title(stopsList.get(1).getCity().toUpperCase())
                    .anchor(0.5f, 1.0f);

            // Anchor (0.5, 1.0) puts the bottom centre of the waypoint icon on the stop's
            // coordinates.
            Marker m = map.addMarker(mapOptions);
            m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_waypoint));

            hshMarkers.put(1, m);

        }

        if (stopsList.size() > 3) {

            txtStops2.setText(stopsList.get(2).getCity());

            // Creates the marker of the stop
            MarkerOptions mapOptions = new MarkerOptions().position(stopsList.get(2).toLatLng())
                    .draggable(false).title(stopsList.get(2).getCity().toUpperCase())
                    .anchor(0.5f, 1.0f);

            Marker m = map.addMarker(mapOptions);
            m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_waypoint));

            hshMarkers.put(2, m);

        }

        if (stopsList.size() > 4) {

            txtStops3.setText(stopsList.get(3).getCity());

            // Creates the marker of the stop
            MarkerOptions mapOptions = new MarkerOptions().position(stopsList.get(3).toLatLng())
                    .draggable(false).title(stopsList.get(3).getCity().toUpperCase())
                    .anchor(0.5f, 1.0f);

            Marker m = map.addMarker(mapOptions);
            m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_waypoint));

            hshMarkers.put(3, m);

        }

        // Sizes 3, 4 and 5 show one, two or three rows. Any other size, such as 2 or fewer, hides
        // them all.
        switch (stopsList.size()) {

            default:

                lLayoutStops1.setVisibility(View.GONE);
                lLayoutStops2.setVisibility(View.GONE);
                lLayoutStops3.setVisibility(View.GONE);

                break;

            case 3:

                lLayoutStops1.setVisibility(View.VISIBLE);
                lLayoutStops2.setVisibility(View.GONE);
                lLayoutStops3.setVisibility(View.GONE);

                break;

            case 4:

                lLayoutStops1.setVisibility(View.VISIBLE);
                lLayoutStops2.setVisibility(View.VISIBLE);
                lLayoutStops3.setVisibility(View.GONE);

                break;

            case 5:

                lLayoutStops1.setVisibility(View.VISIBLE);
                lLayoutStops2.setVisibility(View.VISIBLE);
                lLayoutStops3.setVisibility(View.VISIBLE);

                break;

        }

    }

    private void clearAllMapMarkers() {

        try {
            // Works because updateStopsList always fills the keys from 1 upwards without gaps.
            // Entries are never deleted from the array, and later updates overwrite keys 1 to 3.
            for (int i = 1; i<= hshMarkers.size(); i++)
                hshMarkers.get(i).remove();
        } catch (IllegalArgumentException e) {
        }

    }

    /**
     * Returns the stops list to the calling screen and closes this one.
     */
    private void attemptNext() {

        boolean cancel = false;
        View focusView = null;

        if (cancel) {

            focusView.requestFocus();

        } else {

            Intent intent = new Intent();

            // Returned under the same "stops" key that onCreate reads, including both the caller's
            // entries and the stops added here.
            intent.putExtra("stops", stopsList);

            setResult(RESULT_OK, intent);


            finish();
            // Replaces the default exit animation with a slide-down.
            overridePendingTransition(R.anim.nothing, R.anim.leave_down);
        }

    }

    /**
     * Uses the GoogleGeocoder object to retrieve the user address on his/her
     * current map target.
     */
    public void lookForAddress() {

        // Does nothing until the camera has moved at least once, because currentMapPosition is set
        // by the camera change listener.
        if (currentMapPosition != null) {

            geocoder.lookForAddress(currentMapPosition.latitude,
                    currentMapPosition.longitude);

        }

    }

    public void lookForSearchAddress(String address) {

        // Forward geocode of free text. The answer arrives through setLocation, where the
        // searching flag decides what happens.
        geocoder.lookForAddress(address);

    }

    @Override
    public void startSearching() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {


            }
        });

    }

    /**
     * Geocoder callback. Only the map and views inside runOnUiThread are touched. A null address
     * adds no stop and clears searching.
     */
    @Override
    public void setLocation(final LatLng loc, final Address address) {

        // A null result just clears searching, so the next successful lookup adds a stop again.
        if (address != null) {

            // Stored on the calling thread, before the UI-thread work below runs.
            currentAddress = address;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (address != null) {

                        String location = address.getThoroughfare();

                        if (address.getSubThoroughfare() != null) {
                            location += " " + address.getSubThoroughfare();
                        }

                        // searching is read when the runnable runs. A search result moves the
                        // camera to loc, keeps zoom, tilt and bearing, and adds nothing.
                        if (searching) {

                            searching = false;

                            CameraPosition pos = map.getCameraPosition();

                            map.animateCamera(CameraUpdateFactory
                                    .newCameraPosition(new CameraPosition(loc, pos.zoom,
                                            pos.tilt, pos.bearing)));

                        } else {

                            MMPoint point = new MMPoint();

                            // City fallback order: locality, then an address line with the postal
                            // code removed, then the first address line. For example, a line
                            // "12345 Springfield" with postal code "12345" gives "Springfield".
                            if (address.getLocality() != null) {
                                point.setCity(address.getLocality());
                            } else {
                                if (address.getPostalCode() != null) {
                                    String l = address.getAddressLine(1);
                                    if (l == null) {
                                        l = address.getAddressLine(0);
                                    }
                                    if (l != null) {
                                        l = l.replace(address.getPostalCode() + " ", ""); // Elimina código postal
                                    }
                                    point.setCity(l);
                                } else {
                                    point.setCity(address.getAddressLine(0));
                                }
                            }

                            // Coordinates come from the geocoder's loc, and the street parts from
                            // the Address.
                            point.setCountry(address.getCountryName());
                            point.setLatitude(loc.latitude);
                            point.setLongitude(loc.longitude);
                            point.setNumber(address.getSubThoroughfare());
                            point.setPostalCode(address.getPostalCode());
                            point.setStreet(address.getThoroughfare());

                            // New stops go before the destination, which stays last
                            stopsList.add(stopsList.size() - 1, point);
                            // Redraws rows and markers and disables viewOrigin once the list
                            // reaches 5 entries.
                            updateStopsList();

                        }
                    }

                }
            });
        } else {
            searching = false;
        }

    }

    public void toggleRight() {

        // The favourites rows are refreshed just before the drawer opens, so they match the
        // current user-data list.
        if (mNav.isClosed()) {

            if (addressAdapter != null)
                addressAdapter.notifyDataSetChanged();

            mNav.openRightSide();
            rightMenuVisible = true;
        } else {
            mNav.closeRightSide();
            rightMenuVisible = false;

        }
    }

    public void addressPerformClick() {

        // Looks the list up again from the drawer each time, then triggers its click handling.
        rightMenuList = (ListView) mNav.getRightBehindView().findViewById(R.id.menulist);

        rightMenuList.performClick();

    }

    protected void setAddressMenuView() {

        // Only usable after mNav's right behind content view has been set, as onCreate does first.
        rightMenuList = (ListView) mNav.getRightBehindView().findViewById(R.id.menulist);

        LinearLayout lLayoutAddAddress = (LinearLayout) mNav.getRightBehindView().findViewById(R.id.rLayoutMenu);

        lLayoutAddAddress.setOnClickListener(defaultButtonClick);

        // Without user data no adapter is created, so the drawer list stays empty and onResume and
        // toggleRight skip their refresh.
        if (MMApplication.getInstance().getUserData() != null) {

            // A missing favourites list is replaced with an empty one on the user data itself, so
            // the adapter and later readers share the same list object.
            if (MMApplication.getInstance().getUserData().getAddressesFav() == null) {
                MMApplication.getInstance().getUserData().setAddressesFav(new ArrayList<MMAddress>());
            }

            addressAdapter = new MMMenuAddressAdapter(this, MMApplication.getInstance()
                    .getUserData().getAddressesFav());

            addressAdapter.addSelectedAddressListener(this);

            rightMenuList.setAdapter(addressAdapter);
        }

        // A zero cache colour hint gives the list a transparent scrolling background.
        rightMenuList.setCacheColorHint(0);

        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/Sansation_Bold.ttf");
        ((TextView) mNav.getRightBehindView().findViewById(
                R.id.txtAddressTitle)).setTypeface(face);

        face = Typeface.createFromAsset(getAssets(),
                "fonts/Sansation_Regular.ttf");

        ((TextView) mNav.getRightBehindView().findViewById(
                R.id.txtAddAddress)).setTypeface(face);

    }

    @Override
    public void onSelectAddress(MMAddress address) {

        try {

            // A favourite only recentres the map and closes the drawer; it becomes a stop only
            // after a further viewOrigin tap.
            currentMapPosition = new LatLng(address.getLatitude(),
                    address.getLongitude());

            CameraPosition pos = map.getCameraPosition();

            map.animateCamera(CameraUpdateFactory
                    .newCameraPosition(new CameraPosition(currentMapPosition, pos.zoom,
                            pos.tilt, pos.bearing)));

            toggleRight();

        } catch (Exception e) {

        }

    }

    @Override
    public void toggle() {

        // Once the drawer is closed by any path, the flag is reset so that the next toggle goes to
        // the base class.
        if (mNav.isClosed()) {
            rightMenuVisible = false;
        }

        if (rightMenuVisible) {
            toggleRight();
        } else {
            super.toggle();
        }
    }

}
