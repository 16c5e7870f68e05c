/*
 * Drives the first step of a trip search: the user places an origin and a destination on a Google
 * map, each confirmed point is sent to a geocoder, and both points are passed as JSON to
 * SearchTripsOptionsActivity. Tapping the origin or destination view switches it between an
 * editing state, where a fixed marker image marks the map centre, and a confirmed state.
 * Confirming stores the camera target, drops a map marker kept in hshMarkers and starts an address
 * lookup. The geocoder's setLocation callback fills the matching MMPoint according to the
 * validatingOrigin and validatingDestination flags, or recentres the map after a typed search. A
 * right-side menu lists favourite addresses, and a broadcast resets the whole selection.
 */
package es.zenravia.mokmok.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * Receives favourite selections from MMMenuAddressAdapter and the geocoder callbacks
 * startSearching and setLocation.
 */
public class SearchTripsMapActivity extends BaseFragmentActivity implements MMMenuAddressAdapter.SelectedAddressListener, GoogleGeocoder.GoogleGeocoderListener {

	private GoogleMap map;
	private View lLayoutTripCreateButton;
	private CurrentLocationProvider cLocation;
	private View viewOrigin;
	private View viewDestination;
	private TextView txtOrigin;
	private TextView txtDestination;
	private EditText txtSearch;
	private ImageView imgMarkerOrigin;
	private ImageView imgMarkerDestination;
	private ImageView btnSearch;
	/**
	 * Updated on every camera change; also set directly when a favourite is picked, and shifted
	 * when the destination step begins.
	 */
	protected LatLng currentMapPosition;
	protected Address currentAddress;
	protected GoogleGeocoder geocoder;
	private MMPoint origin;
	private MMPoint destination;
	/**
	 * True while the matching point is being edited, that is, after the first tap on its view and
	 * before the confirming second tap; attemptNext refuses to continue while either flag is set.
	 */
	private boolean isOriginActive;
	private boolean isDestinationActive;
	private ImageView imgAction;
	private ListView rightMenuList;
	private MMMenuAddressAdapter addressAdapter;
	
	/**
	 * Static, so shared by every instance of this activity; false between onPause and onResume.
	 */
	public static boolean isVisible = true;
	private boolean rightMenuVisible = false;
	private TextView txtLocation;

	/**
	 * Set when a typed search starts, so that the next setLocation result that belongs to neither
	 * point moves the camera to the found address.
	 */
	protected boolean searching = false;

	/**
	 * Confirmed map centres for origin and destination; null until that point has been confirmed
	 * once.
	 */
	protected LatLng originMapPosition = null;
	protected LatLng destinationMapPosition = null;
	/**
	 * Tells setLocation which MMPoint the next geocoder result belongs to; origin is checked first
	 * if both flags are set.
	 */
	private boolean validatingOrigin = false;
	private boolean validatingDestination = false;
	/**
	 * Map markers under key 0 for the origin and key 1 for the destination.
	 */
	private SparseArray<Marker> hshMarkers = new SparseArray<Marker>();
	
	/**
	 * Centres the camera on the best known position: the map's own location layer first, then the
	 * location provider's last fix, otherwise a wide default view. Any exception is swallowed,
	 * leaving the camera unchanged.
	 */
	private void initGUI() {
		try {
			int zoom = 15;
			LatLng position;
			if(map.getMyLocation() != null){
				position = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
			} else if (cLocation.getLastLocation() != null) {
				position = new LatLng(cLocation.getLastLocation().getLatitude(), cLocation.getLastLocation().getLongitude());
			} else {
				// Default position in Spain
				position = new LatLng(39.8631332, -3.8340319);
				zoom = 5;
			}
			map.clear();
			CameraPosition pos = map.getCameraPosition();
			// Keeps the current tilt and bearing; only the target and zoom change.
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(position, zoom, pos.tilt, pos.bearing)));
		} catch (Exception e) {

		}
	}
	
	private void installListeners() {
		this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
			}
		});
		// The camera target is tracked continuously so lookForAddress and the destination step
		// have a current centre.
		this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				currentMapPosition = position.target;
			}
		});
		this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning false leaves the map's default marker-click behaviour in place.
				return false;
			}
		});
		
		// Tapping the map pans there at the same zoom, tilt and bearing, which moves that point
		// under the centre marker image.
		this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng point) {
				CameraPosition pos = map.getCameraPosition();
				map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point, pos.zoom, pos.tilt, pos.bearing)));
				
			}
		});
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the screen, registers the reset receiver, creates the map, location provider and
		// geocoder when Play Services are available, binds the favourites menu, and opens the
		// origin step.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_map);
		
		// Unregistered in onDestroy; only senders holding MMApplication.BROADCAST_PERMISSION can
		// trigger the reset.
		this.registerReceiver(this.closeActivity, new IntentFilter(
				"es.zenravia.mokmok.broadcast.search_trip"), MMApplication.BROADCAST_PERMISSION, null);
		
		MMApplication.getInstance().setActivityPositionSelected(3);
		
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.trip_search_1_title));

		// Check if Google Play Services is available
		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());

		// Without Play Services no location provider, geocoder or map is created here, and map
		// stays null.
		if (result != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil
					.getErrorDialog(result, this, 1122)
					.show();
		} else {
			cLocation = new CurrentLocationProvider(this);

			this.geocoder = new GoogleGeocoder(getApplicationContext(),
					SearchTripsMapActivity.this);

			SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapMain));
			map = mapFragment.getMap();
			this.map.setMyLocationEnabled(true);

			// Initialize GUI and listeners
			initGUI();
			installListeners();
			
			isVisible = true;
		}
		// Add behind view options
		mNav.setRightBehindContentView(R.layout.menu_address_view);
		// Must follow setRightBehindContentView, because setAddressMenuView finds its views inside
		// that behind view.
		setAddressMenuView();
		
		// On a fresh activity the flow begins by putting the origin view into editing mode with
		// performClick, while the destination view stays disabled until the origin is confirmed.
		if (this.originMapPosition == null) {
			this.viewDestination.setEnabled(false);
			origin = new MMPoint();
			destination = new MMPoint();
			this.viewOrigin.performClick();
		} else {
			txtOrigin.setText(getString(R.string.trip_create_origin_edit));
			viewDestination.setEnabled(true);
			if (destination == null) {
				destination = new MMPoint();
			}
		}
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack("B\u00fasqueda trayectos: seleccionar puntos");
	}

	@Override
	public void onPause() {
		super.onPause();

		isVisible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
		unregisterReceiver(closeActivity);
		if (cLocation != null) {
			// The location provider exists only if Play Services were available in onCreate.
			cLocation.deactivate();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is routed to closeApp instead of the default finish.
		closeApp();
	}

	/**
	 * Returns the screen to its starting state when the search_trip broadcast arrives: flags and
	 * positions are cleared, all markers are removed, fresh empty MMPoints are created, and the
	 * origin view goes back into editing mode.
	 */
	private BroadcastReceiver closeActivity = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {

			// Runs on the UI thread because it touches the map and views.
			SearchTripsMapActivity.this.runOnUiThread(new Runnable() {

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
					map.clear();
					
					if(hshMarkers != null) {
						hshMarkers.clear();
					}
					else {
						hshMarkers = new SparseArray<Marker>();
					}
					
					viewDestination.setEnabled(false);
					
					origin = new MMPoint();
					destination = new MMPoint();
					// With isOriginActive now false, this click enters origin editing rather than
					// confirming.
					viewOrigin.performClick();
				}
			});
		}
	};
	
	@Override
	protected void initComponents() {
		super.initComponents();
		viewOrigin = findViewById(R.id.viewOrigin);
		viewDestination = findViewById(R.id.viewDestination);
		lLayoutTripCreateButton = findViewById(R.id.lLayoutTripCreateButton);
		imgMarkerOrigin = (ImageView) findViewById(R.id.imgMarkerOrigin);
		imgMarkerDestination = (ImageView) findViewById(R.id.imgMarkerDestination);
		txtDestination = (TextView)findViewById(R.id.txtDestination);
		txtOrigin = (TextView)findViewById(R.id.txtOrigin);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		btnSearch = (ImageView)findViewById(R.id.btnSearch);
		imgAction = (ImageView)findViewById(R.id.imgAction);
		// imgAction becomes the favourites button that opens the right-side menu.
		imgAction.setImageResource(R.drawable.ic_fav);
		imgAction.setVisibility(View.VISIBLE);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		
		TextView txtTitle = (TextView) (findViewById(R.id.txtTitle));
        txtTitle.setTypeface(tf);
		
		Typeface tfReg = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtOrigin.setTypeface(tfReg);
		txtDestination.setTypeface(tfReg);
		txtSearch.setTypeface(tfReg);
		TextView txtAddVehicleStep1 = (TextView) findViewById(R.id.txtAddVehicleStep1);
		txtAddVehicleStep1.setTypeface(tfReg);
		AyudaUtil.gestionarAyuda(this,
				R.id.helpCreateTripOrigin, AyudaUtil.AYUDA_BUSCAR_ORIGEN);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		viewOrigin.setOnClickListener(defaultButtonClick);
		viewDestination.setOnClickListener(defaultButtonClick);
		lLayoutTripCreateButton.setOnClickListener(defaultButtonClick);
		imgAction.setOnClickListener(defaultButtonClick);
		// The keyboard's Done action runs the same search as the search button.
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					btnSearch.performClick();
					handled = true;
				}
				return handled;
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty text does nothing. Otherwise searching is set before the lookup, so
				// setLocation, seeing neither validating flag, moves the camera to the result.
				if(txtSearch.getText().length()>0) {
					searching = true;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					lookForSearchAddress(txtSearch.getText().toString());
			        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Shared click handler; each point view alternates between editing and confirming on
	 * successive taps.
	 */
	private View.OnClickListener defaultButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// rLayoutMenu sits in the right-side menu and opens AddressActivity with the current
			// camera target.
			case R.id.rLayoutMenu:
				Intent i = new Intent(SearchTripsMapActivity.this, AddressActivity.class);
				i.putExtra("position", map.getCameraPosition().target);
				startActivity(i);
				break;
			case R.id.lLayoutTripCreateButton:
				attemptNext();
				break;
			case R.id.viewOrigin:
				// First tap enters editing. The destination is disabled so only one point is
				// edited at a time. Any existing origin marker is removed and the camera jumps to
				// the previous origin, so the centre marker image starts where the point was.
				if(!isOriginActive) {
					viewDestination.setEnabled(false);
					txtOrigin.setText(getString(R.string.trip_create_origin_validate));
					if(originMapPosition!=null){
						if(hshMarkers.indexOfKey(0)>-1){
							Marker m = (Marker) hshMarkers.get(0);
							m.remove();
							hshMarkers.remove(0);
						}
						CameraPosition pos = map.getCameraPosition();
						map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(originMapPosition, pos.zoom, pos.tilt, pos.bearing)));
					}
					isOriginActive = true;
					imgMarkerOrigin.setVisibility(View.VISIBLE);
				} else {
					// Second tap confirms. The camera centre becomes the origin, a lookup starts
					// with validatingOrigin set so setLocation fills origin, and the marker under
					// key 0 is moved or created.
					isOriginActive = false;
					viewDestination.setEnabled(true);
					imgMarkerOrigin.setVisibility(View.GONE);
					originMapPosition = new LatLng(map.getCameraPosition().target.latitude,map.getCameraPosition().target.longitude);
					validatingOrigin = true;
					if (geocoder == null) {
						geocoder = new GoogleGeocoder(getApplicationContext(), SearchTripsMapActivity.this);
					}
					geocoder.lookForAddress(originMapPosition.latitude, originMapPosition.longitude);
					
					Marker m = null;
					if(hshMarkers.indexOfKey(0)>-1){
						m = (Marker) hshMarkers.get(0);
						if(m != null) {
							m.setPosition(originMapPosition);
						}
					}
					else{
						// anchor(0.5f, 1.0f) pins the bottom centre of the icon to the position.
						MarkerOptions mapOptions = new MarkerOptions().position(originMapPosition).draggable(false).title("ORIGEN").anchor(0.5f, 1.0f);
						m = map.addMarker(mapOptions);
						hshMarkers.put(0, m);
						m.showInfoWindow();
					}
					if(m != null) {
						try{
							// If setting the icon throws IllegalArgumentException, the label, help
							// and destination steps below are skipped.
							m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_origin));
							txtOrigin.setText(getString(R.string.trip_create_origin_edit));
							viewDestination.setEnabled(true);
							AyudaUtil.ocultarAyuda(SearchTripsMapActivity.this, R.id.helpCreateTripOrigin, AyudaUtil.AYUDA_BUSCAR_ORIGEN);
							AyudaUtil.gestionarAyuda(SearchTripsMapActivity.this,
									R.id.helpCreateTripDestination, AyudaUtil.AYUDA_BUSCAR_DESTINO);
							
							// Only while no destination exists does the flow go straight on to the
							// destination. The camera moves 0.0015 degrees in latitude and
							// longitude from the current centre, so 40.4168, -3.7038 becomes
							// 40.4183, -3.7023, and the destination view enters editing.
							if(destinationMapPosition == null){
								if(currentMapPosition == null){
									// Falls back to the origin if the camera never reported a
									// change.
									currentMapPosition = originMapPosition;
								}
								currentMapPosition = new LatLng(currentMapPosition.latitude + 0.0015, currentMapPosition.longitude + 0.0015); // Correction to move the center
								CameraPosition pos = map.getCameraPosition();
								map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentMapPosition, pos.zoom, pos.tilt, pos.bearing)));
								viewDestination.performClick();
							}
						} catch(IllegalArgumentException e) {
							
						}
					}
				}
				break;
				
			case R.id.viewDestination:
				// Mirrors the origin branch with marker key 1; the origin view is disabled while
				// the destination is edited.
				if(!isDestinationActive) {
					viewOrigin.setEnabled(false);
					txtDestination.setText(getString(R.string.trip_create_destination_validate));
					if(destinationMapPosition!=null){
						if(hshMarkers.indexOfKey(1)>-1){
							Marker m = (Marker) hshMarkers.get(1);
							m.remove();
							hshMarkers.remove(1);
						}
						CameraPosition pos = map.getCameraPosition();
						map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(destinationMapPosition, pos.zoom, pos.tilt, pos.bearing)));
					}
					isDestinationActive = true;
					imgMarkerDestination.setVisibility(View.VISIBLE);
				} else {
					isDestinationActive = false;
					viewOrigin.setEnabled(true);
					AyudaUtil.ocultarAyuda(SearchTripsMapActivity.this, R.id.helpCreateTripDestination, AyudaUtil.AYUDA_BUSCAR_DESTINO);
					AyudaUtil.gestionarAyuda(SearchTripsMapActivity.this,
							R.id.helpCreateTripNext, AyudaUtil.AYUDA_BUSCAR_SIGUIENTE);
					imgMarkerDestination.setVisibility(View.GONE);
					destinationMapPosition = new LatLng(map.getCameraPosition().target.latitude,map.getCameraPosition().target.longitude);
					// Set before the lookup so setLocation routes the result into destination.
					validatingDestination = true;
					geocoder.lookForAddress(destinationMapPosition.latitude, destinationMapPosition.longitude);
					Marker m = null;
					if(hshMarkers.indexOfKey(1)>-1){
						m = (Marker) hshMarkers.get(1);
						if(m != null) {
							m.setPosition(destinationMapPosition);
						}
					}
					else{
						MarkerOptions mapOptions = new MarkerOptions().position(destinationMapPosition).draggable(false).title("DESTINO").anchor(0.5f, 1.0f);
						m = map.addMarker(mapOptions);						
						hshMarkers.put(1, m);
						m.showInfoWindow();
					}
					if(m != null) {
						try{
							m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_destination));
							txtDestination.setText(getString(R.string.trip_create_destination_edit));
						} catch(IllegalArgumentException e) {
							
						}
					}
				}
				break;
			case R.id.imgAction:
				toggleRight();
				break;
			}
		}
	};
	

	
	
	private void clearAllMapMarkers() {
		try{
			for(int i=0; i<hshMarkers.size(); i++){
				((Marker) hshMarkers.get(i)).remove();
			}
		}
		
		catch(IllegalArgumentException e) {
		}
	}
	
	
	/**
	 * Moves on to the options screen only when both points are confirmed and neither is being
	 * edited.
	 */
	private void attemptNext() {
		boolean cancel = false;
		View focusView = null;
		
		// A position that is null, or exactly 0,0, counts as unset.
		if (originMapPosition == null || destinationMapPosition == null || 
			(originMapPosition.latitude == 0  && originMapPosition.longitude == 0) ||
			(destinationMapPosition.latitude == 0  && destinationMapPosition.longitude == 0)){
			
			Toast toast = Toast.makeText(getBaseContext(), getString(R.string.trip_create_no_position), Toast.LENGTH_LONG);
			toast.show();
			cancel = true;
			focusView = txtOrigin;
			
		} else if(isDestinationActive || isOriginActive) {
			
			Toast toast = Toast.makeText(getBaseContext(), getString(R.string.trip_create_is_validating), Toast.LENGTH_LONG);
			toast.show();
			cancel = true;
			focusView = txtOrigin;
		}
		if (cancel) {
			// There was an error; don't attempt to go next and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			AyudaUtil.ocultarAyuda(SearchTripsMapActivity.this, R.id.helpCreateTripNext, AyudaUtil.AYUDA_BUSCAR_SIGUIENTE);

			// Launch new activity
			Intent intent = new Intent(SearchTripsMapActivity.this, SearchTripsOptionsActivity.class);
			try {
				// The points travel as JSON strings under origin and destination. If serialising
				// throws, the trace is printed and the next screen still starts without one or
				// both extras.
				intent.putExtra("origin", origin.toJsonData().toString());
				intent.putExtra("destination", destination.toJsonData().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
		}
	}
	
	/**
	 * 	Get the address of the current map position
	 */
	public void lookForAddress() {
		// Does nothing when the camera centre is unknown or the activity is finishing; errors are
		// logged and otherwise ignored.
		if (currentMapPosition != null) {
			try {
				if (!isFinishing()) {
					if (geocoder == null) {
						//geocoder gets init only once
						geocoder = new GoogleGeocoder(getApplicationContext(), this);
					}
					geocoder.lookForAddress(currentMapPosition.latitude, currentMapPosition.longitude);
				}
			} catch (Exception e) {
				Log.e("MokMok", "Look search address error: " + e.getMessage());
				// Ignore errors
			}
		}
	}
	
	/**
	 * Looks up typed text; the result arrives in setLocation, which recentres the map when
	 * searching is set.
	 */
	public void lookForSearchAddress(String address) {

		try {
			if (!isFinishing()) {
				if (geocoder == null) {
					geocoder = new GoogleGeocoder(getApplicationContext(), this);
				}
				geocoder.lookForAddress(address);
			}
		} catch (Exception e) {
			Log.e("MokMok", "Look search address error: " + e.getMessage());
			// Ignore errors
		}
	}
	
	/**
	 * Geocoder callback that shows the loading overlay on the UI thread.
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
	 * Show the loading indicator while a search task is running
	 */
	public void lockView(boolean locked){
		// The overlay llayoutLoading and its animated icon imgLoading are switched together.
		if(!locked) {
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handles each geocoder result. The validating flags choose the target: origin first, then
	 * destination, otherwise a typed search. With an address, the point receives city, country,
	 * number, postal code and street plus the coordinates passed in; with a null address only the
	 * coordinates are stored. Either way the flag is cleared so the next result goes elsewhere.
	 */
	@Override
	public void setLocation(final LatLng position, final Address address) {

		// The loading overlay is hidden whatever the result.
		lockView(false);
		
		if(address != null) {
			
			currentAddress = address;

			if (validatingOrigin) {

				if (origin == null) {
					origin = new MMPoint();
				}

				// The locality is preferred as the city; with neither locality nor postal code,
				// the first address line is used whole.
				if (currentAddress.getLocality() != null) {
					origin.setCity(currentAddress.getLocality());
				} else if (currentAddress.getPostalCode() == null) {
					origin.setCity(currentAddress.getAddressLine(0));
				} else {
					// With a postal code but no locality, the city comes from the second address
					// line (or the first, if there is only one) with "postal code + space"
					// removed, e.g. "28013 Madrid" becomes "Madrid".
					String l = currentAddress.getAddressLine(1);
					if (l == null) {
						l = currentAddress.getAddressLine(0);
					}
					if (l != null) {
						l = l.replace(currentAddress.getPostalCode() + " ", "");
					}
					origin.setCity(l);
				}

				origin.setCountry(currentAddress.getCountryName());
				// Coordinates come from the position argument, not from the address.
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

				// Same city rules as for the origin; with postal code 08001, a null second line
				// and a first line of "08001 Barcelona", the city becomes "Barcelona".
				if (currentAddress.getLocality() != null) {
					destination.setCity(currentAddress.getLocality());
				} else if (currentAddress.getPostalCode() == null) {
					destination.setCity(currentAddress.getAddressLine(0));
				} else {
					String l = currentAddress.getAddressLine(1);
					if (l == null) {
						l = currentAddress.getAddressLine(0);
					}
					if (l != null) {
						l = l.replace(currentAddress.getPostalCode() + " ", "");
					}
					destination.setCity(l);
				}

				destination.setCountry(currentAddress.getCountryName());
				destination.setLatitude(position.latitude);
				destination.setLongitude(position.longitude);
				destination.setNumber(currentAddress.getSubThoroughfare());
				destination.setPostalCode(currentAddress.getPostalCode());
				destination.setStreet(currentAddress.getThoroughfare());

				validatingDestination = false;
			} else {
				// Neither point awaits a result, so this is a text search. If searching is set, it
				// is cleared and the camera animates to the address coordinates, keeping zoom,
				// tilt and bearing.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(address != null) {
							
							String location = address.getThoroughfare();
							if(address.getSubThoroughfare() != null) {
								location = location + " " + address.getSubThoroughfare();
							}
							if(searching) {
								searching = false;
								LatLng loc = new LatLng(address.getLatitude(), address.getLongitude());
								CameraPosition pos = map.getCameraPosition();
								map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(loc, pos.zoom, pos.tilt, pos.bearing)));
							}
						} else {
							txtLocation.setText(getResources().getString(R.string.address_unavailable));
						}
					}
				});
			}
		} else {
			// Address null, set the current position anyway
			if (validatingOrigin) {
				if (origin == null) {
					origin = new MMPoint();
				}
				// Only the coordinates are stored; any city or street from an earlier result stays
				// on the point.
				origin.setLatitude(position.latitude);
				origin.setLongitude(position.longitude);
				
				validatingOrigin = false;
			} else if (validatingDestination) {
				if (destination == null) {
					destination = new MMPoint();
				}
				destination.setLatitude(position.latitude);
				destination.setLongitude(position.longitude);
				
				validatingDestination = false;
			}
		}
	}

	/**
	 * Opens the right-side favourites menu when mNav is closed, otherwise closes it, and records
	 * the outcome in rightMenuVisible, which toggle reads.
	 */
	public void toggleRight() {
		if (mNav.isClosed()) {
			// Notify adapter in case adding new address
			if(addressAdapter != null) {
				addressAdapter.notifyDataSetChanged();
			}
			mNav.openRightSide();	
			rightMenuVisible = true;
		} else {
			mNav.closeRightSide();
			rightMenuVisible = false;
		}
	}

	public void addressPerformClick() {
		rightMenuList = (ListView) mNav.getRightBehindView()
				.findViewById(R.id.menulist);
		rightMenuList.performClick();
	}

	/**
	 * Binds the favourites list in the right-side view. With no user data the list gets no
	 * adapter. With user data but no favourites, an empty list is stored on the user first, and
	 * the adapter is given the list that getAddressesFav returns.
	 */
	protected void setAddressMenuView() {
		rightMenuList = (ListView) mNav.getRightBehindView()
				.findViewById(R.id.menulist);

		((LinearLayout) mNav.getRightBehindView().findViewById(R.id.rLayoutMenu))
				.setOnClickListener(defaultButtonClick);

		if(MMApplication.getInstance().getUserData()!=null) {
			if (MMApplication.getInstance().getUserData().getAddressesFav() == null) {
				MMApplication.getInstance().getUserData().setAddressesFav(new ArrayList<MMAddress>());
			}
			addressAdapter = new MMMenuAddressAdapter(this, MMApplication.getInstance().getUserData().getAddressesFav());

			addressAdapter.addSelectedAddressListener(SearchTripsMapActivity.this);
			rightMenuList.setAdapter(addressAdapter);
		}
		// A cache colour hint of 0 makes it transparent, so the list does not draw a solid
		// background while scrolling.
		rightMenuList.setCacheColorHint(0);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Bold.ttf");
		TextView txtTitle = (TextView) mNav.getRightBehindView()
				.findViewById(R.id.txtAddressTitle);
		txtTitle.setTypeface(tf);

		Typeface tfReg = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Regular.ttf");
		TextView txtAddAddress = (TextView) mNav.getRightBehindView()
				.findViewById(R.id.txtAddAddress);
		txtAddAddress.setTypeface(tfReg);
	}

	/**
	 * Picking a favourite centres the camera on it. currentMapPosition is set directly so the
	 * lookup uses the new point before any camera callback. The menu then closes, and any
	 * exception silently skips the remaining steps.
	 */
	@Override
	public void onSelectAddress(final MMAddress address) {
		try{
			currentMapPosition = new LatLng(address.getLatitude(), address.getLongitude());
			CameraPosition pos = map.getCameraPosition();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentMapPosition, pos.zoom, pos.tilt, pos.bearing)));
			
			lookForAddress();
			
			toggleRight();
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void toggle() {
		// A closed mNav resets rightMenuVisible first, so a stale true cannot route the toggle to
		// the right menu. While the right menu is open, toggle closes it; otherwise the base class
		// toggle runs.
		if(mNav.isClosed()) {
			rightMenuVisible = false;
		}
		
		if (this.rightMenuVisible) {
			toggleRight();
		} else {
			super.toggle();
		}
	}
	
}
