/*
 * Hosts the map screen where the user picks the origin and destination of a new trip by centring
 * the map under a fixed marker image and confirming. Tapping the origin or destination view
 * switches that point between editing and confirmed. Confirming sends the camera centre to the
 * reverse geocoder and places a map marker. The geocoder answers through setLocation, which uses
 * the validating flags to decide whether the Address fills the origin point, the destination point
 * or only recentres the map after a text search. attemptNext checks both positions and forwards
 * the two points as JSON to the trip options screen, while a broadcast resets everything and
 * leaves for the trips list.
 */
package es.zenravia.mokmok.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import es.zenravia.mokmok.utils.AyudaUtil;
import es.zenravia.mokmok.utils.GoogleGeocoder;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

/**
 * Muestra el mapa para seleccionar el origen y el destino de un nuevo
 * trayecto.
 */
public class TripsMapActivity extends BaseFragmentActivity implements MMMenuAddressAdapter.SelectedAddressListener, GoogleGeocoder.GoogleGeocoderListener {
    /**
     * Static, so it is shared by every instance of this screen; it is set true when the screen is
     * created with Play Services available and on resume, and false on pause, so other code can
     * tell whether the map screen is in front.
     */
    public static boolean isVisible = true;
    // Menu lateral derecho (direcciones fav)
    private ListView rightMenuList;
    /**
     * Tracks whether the right favourite-address drawer is open; toggleRight sets it and toggle
     * clears it when the drawer is found closed.
     */
    private boolean rightMenuVisible = false;
    /**
     * Created only in setAddressMenuView and only when user data exists, so every use is guarded
     * against null.
     */
    private MMMenuAddressAdapter addressAdapter;

    // GUI
    private GoogleMap map;
    /**
     * viewOrigin and viewDestination act as two-state toggles in defaultButtonClick, and each
     * disables the other while it is in editing mode.
     */
    private View viewOrigin, viewDestination, lLayoutTripCreateButton;
    private TextView txtDestination, txtOrigin, txtLocation, helpCreateTripOrigin, helpCreateTripDestination;
    private EditText txtSearch;
    /**
     * imgMarkerOrigin and imgMarkerDestination are the fixed centre markers shown while a point is
     * being edited; the real map markers are created only on confirmation.
     */
    private ImageView imgMarkerOrigin, imgMarkerDestination, btnSearch, imgAction;

    // Localizacion
    private CurrentLocationProvider cLocation;
    /**
     * Created only when Play Services are available, except that lookForSearchAddress creates it
     * on demand.
     */
    protected GoogleGeocoder geocoder;
    /**
     * Set by the search button and cleared in setLocation, where it makes the camera move to the
     * geocoded result.
     */
    protected boolean searching = false;
    /**
     * Last non-null Address received by setLocation.
     */
    protected Address currentAddress;

    // Estado de la seleccion de origen y destino en el mapa
    private boolean isOriginActive, isDestinationActive;
    /**
     * currentMapPosition follows the camera centre through the camera change listener;
     * originMapPosition and destinationMapPosition stay null until each point is confirmed, and
     * attemptNext refuses to continue while either is null.
     */
    protected LatLng currentMapPosition, originMapPosition = null, destinationMapPosition = null;
    // Puntos de origen y destino del trayecto
    private MMPoint origin, destination;
    /**
     * Set just before a reverse geocode is requested for a confirmed point and cleared once
     * setLocation has filled that point; while both are false, a geocoder result is treated as a
     * search result.
     */
    private boolean validatingOrigin = false, validatingDestination = false;

    // Marcadores del mapa: 0 = origen, 1 = destino
    private SparseArray<Marker> hshMarkers = new SparseArray<Marker>();

    /**
     * Everything that touches the map is created only when Google Play Services report SUCCESS;
     * otherwise only the error dialog is shown, and map, geocoder and cLocation remain null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_map);
        // The receiver may only be triggered by senders holding the application broadcast
        // permission; it is unregistered in onDestroy.
        registerReceiver(closeActivity, new IntentFilter("es.zenravia.mokmok.broadcast.create_trip"), MMApplication.BROADCAST_PERMISSION, null);
        MMApplication.getInstance().setActivityPositionSelected(2);

        // Titulo
        TextView t = (TextView) findViewById(R.id.txtTitle);
        t.setText(getString(R.string.trip_create_1_title));

        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        switch (available) {
            case ConnectionResult.SUCCESS:
                // Servicio de localizacion
                cLocation = new CurrentLocationProvider(this);
                // Google Geocoder
                geocoder = new GoogleGeocoder(getApplicationContext(), this);
                // Mapa
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMain);
                // getMap can return null while the map is not ready yet, and the calls that follow
                // assume it is not null.
                map = mapFragment.getMap();
                map.setMyLocationEnabled(true);
                initGUI();
                installListeners();
                isVisible = true;
                break;
            default:
                // Shows the Play Services error dialog; the number is only the request code passed
                // with it.
                GooglePlayServicesUtil.getErrorDialog(available, this, 1122).show();
                break;
        }
        // The right drawer layout has to be set before setAddressMenuView, which looks up the list
        // and headers inside it.
        mNav.setRightBehindContentView(R.layout.menu_address_view);
        setAddressMenuView();

        // When no origin is stored yet, both points start empty, the destination toggle is locked,
        // and the simulated click puts the origin toggle into editing mode because isOriginActive
        // starts false. Otherwise the screen keeps the chosen origin, shows the edit label and
        // unlocks the destination.
        if (originMapPosition == null) {
            // Empezamos seleccionando el origen
            viewDestination.setEnabled(false);
            origin = new MMPoint();
            destination = new MMPoint();
            viewOrigin.performClick();
        } else {
            txtOrigin.setText(getString(R.string.trip_create_origin_edit));
            viewDestination.setEnabled(true);
            if (destination == null) {
                destination = new MMPoint();
            }
        }
        MMApplication.getInstance().sendGoogleAnalyticsTrack("Crear trayecto: seleccionar puntos");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the shared visibility flag in step with the lifecycle.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the favourites list, which may have changed while another screen was in front.
        if (addressAdapter != null) {
            addressAdapter.notifyDataSetChanged();
        }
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
        // Pairs with the registration in onCreate; cLocation is null when Play Services were
        // unavailable, hence the check.
        unregisterReceiver(closeActivity);
        if (cLocation != null) {
            cLocation.deactivate();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the application through the base class instead of simply returning to the
        // previous screen.
        closeApp();
    }

    /**
     * Inicializa la interfaz de usuario.
     */
    @Override
    protected void initComponents() {
        super.initComponents();
        viewOrigin = findViewById(R.id.viewOrigin);
        viewDestination = findViewById(R.id.viewDestination);
        lLayoutTripCreateButton = findViewById(R.id.lLayoutTripCreateButton);
        imgMarkerOrigin = (ImageView) findViewById(R.id.imgMarkerOrigin);
        imgMarkerDestination = (ImageView) findViewById(R.id.imgMarkerDestination);
        txtDestination = (TextView) findViewById(R.id.txtDestination);
        txtOrigin = (TextView) findViewById(R.id.txtOrigin);
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        btnSearch = (ImageView) findViewById(R.id.btnSearch);
        imgAction = (ImageView) findViewById(R.id.imgAction);

        // The header action icon shows the favourites symbol, and clicks on it open the right
        // drawer through defaultButtonClick.
        imgAction.setImageResource(R.drawable.ic_fav);
        imgAction.setVisibility(View.VISIBLE);
        // Fuentes
        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/Sansation_Bold.ttf");
        ((TextView) findViewById(R.id.txtTitle)).setTypeface(face);

        face = Typeface.createFromAsset(getAssets(),
                "fonts/Sansation_Regular.ttf");
        txtOrigin.setTypeface(face);
        txtDestination.setTypeface(face);
        txtSearch.setTypeface(face);
        // Header
        ((TextView) findViewById(R.id.txtAddVehicleStep1)).setTypeface(face);

        // Shows the help tip for choosing the origin; it is hidden again when the origin is
        // confirmed.
        AyudaUtil.gestionarAyuda(this, R.id.helpCreateTripOrigin, AyudaUtil.AYUDA_SELECCIONAR_ORIGEN);
    }

    /**
     * Instala los listeners de la interfaz de usuario.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        viewOrigin.setOnClickListener(defaultButtonClick);
        viewDestination.setOnClickListener(defaultButtonClick);
        lLayoutTripCreateButton.setOnClickListener(defaultButtonClick);
        imgAction.setOnClickListener(defaultButtonClick);
        // Pressing Done on the keyboard behaves like tapping the search icon; other IME actions
        // are not handled and pass through.
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnSearch.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty query is ignored. searching is set before the lookup so that
                // setLocation moves the camera to the result instead of treating it as an address
                // check.
                if (txtSearch.getText().length() > 0) {
                    searching = true;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    lookForSearchAddress(txtSearch.getText().toString());
                    //Oculta el teclado
                    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Se inicializa el GUI del mapa principal.
     */
    private void initGUI() {
        // Centres the camera on the best known position: the map's own location fix first, then
        // the provider's last location, and otherwise a fixed default with the wider zoom 5
        // instead of 15. Tilt and bearing stay as they are, and any exception leaves the camera
        // where it was.
        try {
            LatLng currentLocation;
            int zoom = 15;
            // Si es la localizacion del GPS la usamos, si no, leemos el ultimo registro proporcionado por el provider, si tampoco esta por defecto mostramos todo Espana
            if (map.getMyLocation() != null) {
                currentLocation = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
            } else if (cLocation.getLastLocation() != null) {
                currentLocation = new LatLng(cLocation.getLastLocation().getLatitude(), cLocation.getLastLocation().getLongitude());
            } else {
                currentLocation = new LatLng(39.8631332, -3.8340319);
                zoom = 5;
            }
            // Limpia los marcadores de mapa
            map.clear();

            CameraPosition c = map.getCameraPosition();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLocation, zoom, c.tilt, c.bearing)));
        } catch (Exception e) {
        }
    }

    /**
     * Instala todos los listeners del mapa.
     */
    private void installListeners() {
        // The info window and marker click handlers do nothing; returning false from the marker
        // handler lets the map keep its default marker click behaviour. The camera handler keeps
        // currentMapPosition equal to the visible centre, which both confirm branches and
        // lookForAddress rely on.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                currentMapPosition = position.target;
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
        // Tapping the map recentres it on the tapped point with the same zoom, tilt and bearing,
        // so the fixed centre marker ends up over that point.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                CameraPosition c = map.getCameraPosition();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point, c.zoom, c.tilt, c.bearing)));
            }
        });
    }

    /**
     * Listener genérico para los componentes de la interfaz
     */
    private View.OnClickListener defaultButtonClick = new View.OnClickListener() {
        // Dispatches clicks by view id. The origin and destination cases are toggles: while a
        // point is in editing mode, a click confirms the camera centre as that point; otherwise a
        // click enters editing mode for it. The other cases continue to the next step, open the
        // favourites drawer or open the address screen.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.viewOrigin:
                    // Confirming the origin: the camera target becomes originMapPosition, and
                    // validatingOrigin is set before the reverse geocode so setLocation stores the
                    // answer into origin.
                    if (isOriginActive) {
                        isOriginActive = false;
                        viewDestination.setEnabled(true);
                        imgMarkerOrigin.setVisibility(View.GONE);

                        originMapPosition = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                        validatingOrigin = true;
                        geocoder.lookForAddress(originMapPosition.latitude, originMapPosition.longitude);

                        Marker o = null;
                        // The origin marker always lives under key 0, so it is moved if present or
                        // created and stored otherwise.
                        if (hshMarkers.indexOfKey(0) > -1) {
                            // Ya hay un marcador, lo movemos
                            o = hshMarkers.get(0);
                            if (o != null) {
                                o.setPosition(originMapPosition);
                            }
                        } else {
                            // Creamos en el mapa marcador de origen
                            MarkerOptions mapOptions = new MarkerOptions()
                                    .position(originMapPosition)
                                    .draggable(false)
                                    .title("ORIGEN")
                                    .anchor(0.5f, 1);
                            o = map.addMarker(mapOptions);
                            hshMarkers.put(0, o);
                            o.showInfoWindow();
                        }

                        if (o != null) {
                            try {
                                // setIcon can throw IllegalArgumentException, which is caught so
                                // the confirmation still ends without a crash.
                                o.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_origin));
                                txtOrigin.setText(getString(R.string.trip_create_origin_edit));
                                viewDestination.setEnabled(true);

                                AyudaUtil.ocultarAyuda(TripsMapActivity.this, R.id.helpCreateTripOrigin, AyudaUtil.AYUDA_SELECCIONAR_ORIGEN);
                                AyudaUtil.gestionarAyuda(TripsMapActivity.this, R.id.helpCreateTripDestination, AyudaUtil.AYUDA_SELECCIONAR_DESTINO);
                                // When no destination exists yet, the camera is nudged 0.0015
                                // degrees north and east of the current centre, and destination
                                // editing starts automatically. For example, a centre at 40.0000,
                                // -3.0000 moves to 40.0015, -2.9985, so the destination centre
                                // marker does not start on top of the new origin marker.
                                if (destinationMapPosition == null) {
                                    if (currentMapPosition == null) {
                                        currentMapPosition = originMapPosition;
                                    }
                                    currentMapPosition = new LatLng(currentMapPosition.latitude + 0.0015, currentMapPosition.longitude + 0.0015);
                                    CameraPosition c = map.getCameraPosition();
                                    map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentMapPosition, c.zoom, c.tilt, c.bearing)));
                                    viewDestination.performClick();
                                }
                            } catch (IllegalArgumentException e) {
                                // Do nothing
                            }
                        }
                    } else {
                        // Entering origin editing locks the destination toggle and removes the
                        // confirmed origin marker. The camera jumps to the previous origin without
                        // animation so the fixed centre marker starts where the old one was.
                        viewDestination.setEnabled(false);
                        txtOrigin.setText(getString(R.string.trip_create_origin_validate));
                        // Movemos el marcador
                        if (originMapPosition != null) {
                            Marker origin;
                            if (hshMarkers.indexOfKey(0) > -1) {
                                // Ya hay un marcador, lo quitamos
                                origin = hshMarkers.get(0);
                                origin.remove();
                                hshMarkers.remove(0);
                            }

                            CameraPosition c = map.getCameraPosition();
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(originMapPosition, c.zoom, c.tilt, c.bearing)));
                        }
                        isOriginActive = true;
                        imgMarkerOrigin.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.viewDestination:
                    // Confirming the destination follows the same steps as the origin under marker
                    // key 1, and also moves the help tip on to the Next button.
                    if (isDestinationActive) {
                        isDestinationActive = false;
                        viewOrigin.setEnabled(true);
                        AyudaUtil.ocultarAyuda(TripsMapActivity.this, R.id.helpCreateTripDestination, AyudaUtil.AYUDA_SELECCIONAR_DESTINO);
                        AyudaUtil.gestionarAyuda(TripsMapActivity.this, R.id.helpCreateTripNext, AyudaUtil.AYUDA_SELECCIONAR_SIGUIENTE);
                        // Movemos el marcador
                        imgMarkerDestination.setVisibility(View.GONE);

                        destinationMapPosition = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                        validatingDestination = true;
                        geocoder.lookForAddress(destinationMapPosition.latitude, destinationMapPosition.longitude);

                        Marker d = null;
                        if (hshMarkers.indexOfKey(1) > -1) {
                            // Ya hay un marcador, lo movemos
                            d = hshMarkers.get(1);
                            if (d != null) {
                                d.setPosition(destinationMapPosition);
                            }
                        } else {
                            // Creamos en el mapa marcador de destino
                            MarkerOptions mapOptions = new MarkerOptions()
                                    .position(destinationMapPosition)
                                    .draggable(false)
                                    .title("DESTINO")
                                    .anchor(0.5f, 1);
                            d = map.addMarker(mapOptions);
                            hshMarkers.put(1, d);
                            d.showInfoWindow();
                        }

                        if (d != null) {
                            try {
                                d.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_destination));
                                txtDestination.setText(getString(R.string.trip_create_destination_edit));
                            } catch (IllegalArgumentException e) {
                                // Do nothing
                            }
                        }
                    } else {
                        // Entering destination editing locks the origin toggle, removes marker 1
                        // and recentres on the old destination. An existing destination point is
                        // replaced by an empty one until the next reverse geocode fills it again.
                        viewOrigin.setEnabled(false);
                        txtDestination.setText(getString(R.string.trip_create_destination_validate));
                        // Movemos el marcador
                        if (destinationMapPosition != null) {
                            Marker mDestination;
                            if (hshMarkers.indexOfKey(1) > -1) {
                                // Ya hay un marcador, lo quitamos
                                mDestination = hshMarkers.get(1);
                                mDestination.remove();
                                hshMarkers.remove(1);
                            }

                            CameraPosition c = map.getCameraPosition();

                            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(destinationMapPosition, c.zoom, c.tilt, c.bearing)));
                        }
                        isDestinationActive = true;
                        imgMarkerDestination.setVisibility(View.VISIBLE);
                        if (destination != null) {
                            destination = new MMPoint();
                        }
                    }
                    break;
                // The Next button, the header action icon and the add-address row in the right
                // drawer are also routed through this listener.
                case R.id.lLayoutTripCreateButton:
                    attemptNext();
                    break;
                case R.id.imgAction:
                    toggleRight();
                    break;
                case R.id.rLayoutMenu:
                    Intent menuIntent = new Intent(TripsMapActivity.this, AddressActivity.class);
                    // The current camera centre is passed as the position extra so the address
                    // screen can open at the same spot.
                    menuIntent.putExtra("position", map.getCameraPosition().target);
                    startActivity(menuIntent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Removes the markers stored under keys 0 up to size minus one; with both points confirmed
     * these are the origin key 0 and the destination key 1. An IllegalArgumentException stops the
     * loop.
     */
    private void clearAllMapMarkers() {
        try {
            for (int i = 0; i < hshMarkers.size(); i++) {
                hshMarkers.get(i).remove();
            }
        } catch (IllegalArgumentException ex) {
            // Do nothing
        }
    }

    /**
     * Intenta continuar a las opciones del trayecto. Valida que los datos
     * sean correctos para ir a la siguiente pantalla.
     */
    private void attemptNext() {
        // Continues only when both positions are confirmed, neither is exactly at latitude 0 and
        // longitude 0, and neither toggle is still in editing mode. For example, an origin of (0,
        // 0) shows the no-position message, and an open destination edit shows the validating
        // message; both cases move focus to the origin label.
        boolean cancel = false;
        View focusView = null;
        // Comprobamos que el origen y destino son correctos
        if (originMapPosition == null || destinationMapPosition == null || (originMapPosition.latitude == 0 && originMapPosition.longitude == 0) || (destinationMapPosition.latitude == 0 && destinationMapPosition.longitude == 0)) {
            Toast.makeText(getBaseContext(), getString(R.string.trip_create_no_position), Toast.LENGTH_LONG).show();
            cancel = true;
            focusView = txtOrigin;
        } else if (isDestinationActive || isOriginActive) {
            Toast.makeText(getBaseContext(), getString(R.string.trip_create_is_validating), Toast.LENGTH_LONG).show();
            cancel = true;
            focusView = txtOrigin;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            AyudaUtil.ocultarAyuda(this, R.id.helpCreateTripNext, AyudaUtil.AYUDA_SELECCIONAR_SIGUIENTE);
            Intent intent = new Intent(TripsMapActivity.this, TripsOptionsActivity.class);
            // The points are sent as JSON strings built from origin and destination, which hold
            // whatever setLocation has filled in so far.
            intent.putExtra("origin", origin.toJsonData().toString());
            intent.putExtra("destination", destination.toJsonData().toString());
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
        }
    }

    /**
     * Obtiene la direccion para el centro del mapa.
     */
    public void lookForAddress() {
        // Reverse-geocodes the camera centre; the result comes back through setLocation. Nothing
        // happens before the first camera change has set currentMapPosition.
        if (currentMapPosition != null) {
            geocoder.lookForAddress(currentMapPosition.latitude, currentMapPosition.longitude);
        }
    }

    /**
     * Busca la direccion pasada como argumento.
     *
     * @param address Direccion a buscar.
     */
    public void lookForSearchAddress(String address) {
        // Forward-geocodes free text. No lookup is made once the activity is finishing, the
        // geocoder is created if Play Services setup never ran, and any exception is only logged.
        try {
            if (!isFinishing()) {
                if (geocoder == null) {
                    geocoder = new GoogleGeocoder(getApplicationContext(),TripsMapActivity.this);
                }
                geocoder.lookForAddress(address);
            }
        } catch (Exception e) {
            Log.e("MokMok", "Look search address error: " + e.getMessage());
        }
    }

    /**
     * On the create-trip broadcast, runs on the UI thread to clear all selection state and map
     * markers. It then re-enters origin editing exactly as a fresh start does, opens the trips
     * list in driver mode and finishes this screen.
     */
    private BroadcastReceiver closeActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent1) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    currentAddress = null;
                    searching = false;
                    isOriginActive = false;
                    isDestinationActive = false;
                    originMapPosition = null;
                    destinationMapPosition = null;
                    origin = null;
                    destination = null;
                    validatingOrigin = false;
                    validatingDestination = false;
                    // map.clear removes the markers from the map, and the SparseArray is emptied
                    // so that later confirms create new markers instead of moving removed ones.
                    map.clear();

                    if (hshMarkers != null) {
                        hshMarkers.clear();
                    } else {
                        hshMarkers = new SparseArray<Marker>();
                    }

                    viewDestination.setEnabled(false);
                    origin = new MMPoint();
                    destination = new MMPoint();
                    viewOrigin.performClick();
                    Intent i = new Intent(TripsMapActivity.this, TripsActivity.class);
                    i.putExtra("driver", true);
                    startActivity(i);
                    overridePendingTransition(R.anim.nothing, R.anim.fade_out);
                    finish();

                }
            });
        }
    };

    /**
     * Geocoder callback fired when a lookup begins; it shows the loading overlay on the UI thread,
     * and setLocation hides it again.
     */
    @Override
    public void startSearching() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                lockView(true);
            }
        });
    }

    /**
     * true shows the loading overlay and starts the spinner; false stops the spinner and hides the
     * overlay.
     */
    public void lockView(boolean lock) {
        if (!lock) {
            LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
            findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
        } else {
            LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
            findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Geocoder result callback. A pending origin check takes priority over a pending destination
     * check, and each fills its MMPoint and clears its own flag, so successive answers go to
     * successive pending points. With no check pending, the answer is a search result. A null
     * address or any exception only shows a position error, and the pending flag stays set.
     */
    @Override
    public void setLocation(LatLng position, Address address) {
        lockView(false);
        try {
            if (address != null) {
                currentAddress = address;
                if (validatingOrigin) {
                    if (origin == null) {
                        origin = new MMPoint();
                    }

                    // The city is the locality when present. Otherwise, with no postal code it is
                    // the first address line; with a postal code it is the second line, falling
                    // back to the first, with the postal code and its following space removed. For
                    // example, the line "12345 Town" with postal code 12345 gives "Town".
                    if (currentAddress.getLocality() != null) {
                        origin.setCity(currentAddress.getLocality());
                    } else {
                        if (currentAddress.getPostalCode() == null) {
                            origin.setCity(currentAddress.getAddressLine(0));
                        } else {
                            String address_without_postalcode = currentAddress.getAddressLine(1);
                            if (address_without_postalcode == null) {
                                address_without_postalcode = currentAddress.getAddressLine(0);
                            }
                            address_without_postalcode = address_without_postalcode.replace(currentAddress.getPostalCode() + " ", "");
                            origin.setCity(address_without_postalcode);
                        }
                    }
                    origin.setCountry(currentAddress.getCountryName());
                    // The coordinates come from the position argument and not from the Address, so
                    // the point keeps the exact spot that was confirmed.
                    origin.setLatitude(position.latitude);
                    origin.setLongitude(position.longitude);
                    origin.setNumber(currentAddress.getSubThoroughfare());
                    origin.setPostalCode(currentAddress.getPostalCode());
                    origin.setStreet(currentAddress.getThoroughfare());

                    validatingOrigin = false;
                } else if (validatingDestination) {
                    if (destination == null) {
                        destination = new MMPoint();
                    }

                    if (currentAddress.getLocality() != null) {
                        destination.setCity(currentAddress.getLocality());
                    } else {
                        if (currentAddress.getPostalCode() == null) {
                            destination.setCity(currentAddress.getAddressLine(0));
                        } else {
                            String address_without_postalcode = currentAddress.getAddressLine(1);
                            if (address_without_postalcode == null) {
                                address_without_postalcode = currentAddress.getAddressLine(0);
                            }
                            address_without_postalcode = address_without_postalcode.replace(currentAddress.getPostalCode() + " ", "");
                            destination.setCity(address_without_postalcode);
                        }
                    }
                    destination.setCountry(currentAddress.getCountryName());
                    destination.setLatitude(position.latitude);
                    destination.setLongitude(position.longitude);
                    destination.setNumber(currentAddress.getSubThoroughfare());
                    destination.setPostalCode(currentAddress.getPostalCode());
                    destination.setStreet(currentAddress.getThoroughfare());

                    validatingDestination = false;
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String a = address.getThoroughfare();
                            if (address.getSubThoroughfare() != null) {
                                a = a + " " + address.getSubThoroughfare();
                            }
                            // Only a result started by the search button moves the camera to the
                            // geocoded coordinates, keeping zoom, tilt and bearing; searching is
                            // cleared so that later lookups do not move the map.
                            if (searching) {
                                searching = false;
                                LatLng pos = new LatLng(address.getLatitude(), address.getLongitude());
                                CameraPosition c = map.getCameraPosition();
                                map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(pos, c.zoom, c.tilt, c.bearing)));
                            }

                        }
                    });
                }
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.trip_create_position_error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), getString(R.string.trip_create_position_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Funcion que permite desplegar/esconder el menu de la derecha (lista de
     * direcciones).
     */
    public void toggleRight() {
        // Opens the right drawer when the navigation is closed, refreshing the favourites first so
        // recent changes show; otherwise it closes the right side.
        if (mNav.isClosed()) {
            if (addressAdapter != null) {
                addressAdapter.notifyDataSetChanged();
            }
            mNav.openRightSide();
            rightMenuVisible = true;
        } else {
            mNav.closeRightSide();
            rightMenuVisible = false;
        }
    }

    /**
     * Simula un click en la lista de direcciones fav (Menu derecha).
     */
    public void addressPerformClick() {
        // Reads the list from the drawer view again before the simulated click, so it works even
        // if rightMenuList has not been set yet.
        rightMenuList = (ListView) mNav.getRightBehindView().findViewById(R.id.menulist);
        rightMenuList.performClick();
    }

    /**
     * Funcion para inicializar menu derecha que contiene las direcciones fav
     * del usuario.
     */
    protected void setAddressMenuView() {
        // Binds the drawer list to the user's favourite addresses. A missing list is replaced with
        // an empty one stored back in the user data, so the adapter and later additions share that
        // list. Without user data no adapter is created. This screen is registered as the
        // selection listener.
        rightMenuList = (ListView) mNav.getRightBehindView().findViewById(R.id.menulist);
        ((LinearLayout) mNav.getRightBehindView().findViewById(R.id.rLayoutMenu)).setOnClickListener(defaultButtonClick);

        if (MMApplication.getInstance().getUserData() != null) {
            if (MMApplication.getInstance().getUserData().getAddressesFav() == null) {
                MMApplication.getInstance().getUserData().setAddressesFav(new ArrayList<MMAddress>());
            }

            addressAdapter = new MMMenuAddressAdapter(this,MMApplication.getInstance().getUserData().getAddressesFav());
            addressAdapter.addSelectedAddressListener(this);
            rightMenuList.setAdapter(addressAdapter);
        }
        // A transparent cache colour hint lets the list scroll over the drawer background without
        // a solid colour behind it.
        rightMenuList.setCacheColorHint(Color.TRANSPARENT);

        // Fuentes
        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/Sansation_Bold.ttf");
        ((TextView) mNav.getRightBehindView().findViewById(R.id.txtAddressTitle)).setTypeface(face);

        face = Typeface.createFromAsset(getAssets(),
                "fonts/Sansation_Regular.ttf");
        ((TextView) mNav.getRightBehindView().findViewById(R.id.txtAddAddress)).setTypeface(face);
    }

    /**
     * Choosing a favourite centres the map on it, reverse-geocodes that position and closes the
     * drawer. Any exception, for example with a null map, is ignored.
     */
    @Override
    public void onSelectAddress(MMAddress address) {
        try {
            currentMapPosition = new LatLng(address.getLatitude(), address.getLongitude());
            CameraPosition c = map.getCameraPosition();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentMapPosition, c.zoom, c.tilt, c.bearing)));
            lookForAddress();
            toggleRight();
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * If the navigation is found closed, the right-menu flag is reset first. A toggle then closes
     * the open favourites drawer, and otherwise the base class toggle runs.
     */
    @Override
    public void toggle() {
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
