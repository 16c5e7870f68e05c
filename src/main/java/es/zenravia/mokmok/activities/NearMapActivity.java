/*
 * Map screen where the user picks a destination for NearActivity's trip filter and returns it as
 * JSON. The camera starts at a passed position, the map's own location, the provider's last
 * location or a fixed fallback, and camera moves keep the centre in currentMapPosition. Typed
 * searches, favourite addresses from the right slide menu and the confirm button all go through
 * GoogleGeocoder, whose setLocation callback fills the MMPoint destination. Only a result that
 * arrives while isValidating is set ends the activity with RESULT_OK; back returns
 * RESULT_CANCELED.
 */
package es.zenravia.mokmok.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMMenuAddressAdapter;
import es.zenravia.mokmok.location.CurrentLocationProvider;
import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.utils.GoogleGeocoder;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

public class NearMapActivity extends BaseFragmentActivity implements MMMenuAddressAdapter.SelectedAddressListener, GoogleGeocoder.GoogleGeocoderListener {

	private View lLayoutTripCreateButton;
	private ImageView imgBack;

	private GoogleMap map;


	private CurrentLocationProvider cLocation;
	private EditText txtSearch;
	private ImageView btnSearch;
	private ImageView imgAction;
	private ListView rightMenuList;
	private MMMenuAddressAdapter addressAdapter;
	private boolean rightMenuVisible = false;
	/**
	 * Static, so shared by every instance: true after create and resume, false after pause.
	 */
	public static boolean isVisible = true;


	/**
	 * Set by attemptNext and consumed by the next setLocation call, whatever lookup produced it.
	 */
	private boolean isValidating = false;

	protected GoogleGeocoder geocoder;
	/**
	 * Set for typed searches so setLocation also moves the camera to the found address; cleared
	 * there.
	 */
	protected boolean searching = false;
	protected Address currentAddress;
	/**
	 * Map centre, updated by the camera-change listener and by favourites; while null,
	 * lookForAddress does nothing.
	 */
	protected LatLng currentMapPosition;
	/**
	 * Taken from the "position" extra; when present it wins over any device location in initGUI.
	 */
	private LatLng initMapPosition;
	/**
	 * Refilled by each address result and serialised into the result intent on confirm.
	 */
	private MMPoint destination;



	/**
	 * Initialise the GUI
	 */
	private void initGUI() {
		try {
			LatLng currentLatLng = null;
			// Zoom 15 for a known position; only the fixed fallback uses zoom 5.
			int zoom = 15;
			if (initMapPosition != null) {
				currentLatLng = initMapPosition;
			} else if (map.getMyLocation() != null){
				currentLatLng = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
			} else if (cLocation.getLastLocation() != null){
				currentLatLng = new LatLng(cLocation.getLastLocation().getLatitude(), cLocation.getLastLocation().getLongitude());
			}
			 else {			 
				// Fixed fallback coordinate used when no position is known.
				currentLatLng = new LatLng(39.8631332, -3.8340319);
				zoom = 5;

			}
			map.clear();
			CameraPosition pos = map.getCameraPosition();
			// Keeps the current tilt and bearing and changes only target and zoom.
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng, zoom, pos.tilt, pos.bearing)));
			} catch (Exception e) {}
	}

	/**
	 * Install listeners to the GUI
	 */
	private void installListeners() {
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {

			}
		});
		
		// Main source of currentMapPosition, the point that the confirm button geocodes.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {			
			@Override
			public void onCameraChange(CameraPosition position) {
				currentMapPosition = position.target;
			}
		});

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {					
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning false leaves the map's default marker-click handling in place.
				return false;
			}
		});
		
		// A tap recentres the camera at the same zoom; the camera-change listener then updates
		// currentMapPosition.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {		  
			@Override
			public void onMapClick(LatLng point) {
		    	CameraPosition pos = map.getCameraPosition();
		    	map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point, pos.zoom, pos.tilt, pos.bearing)));				
			}
		});		

		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();			
			}
		});	
		
		
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);     
		this.setContentView(R.layout.activity_trip_map);
		((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.trip_near_map_title));
		// NearActivity passes "position" only when a destination filter is already set.
		if (getIntent().getParcelableExtra("position") != null) {
			initMapPosition = (LatLng) getIntent().getParcelableExtra("position");
		}
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		// Without Play services only an error dialog is shown, and map, cLocation and geocoder
		// stay null.
		if (status != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(status, this, 1122).show();
		} 
		else {
			cLocation = new CurrentLocationProvider(this);
			//load a map			
			geocoder = new GoogleGeocoder(getApplicationContext(), this);
			SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapMain);
			map = mapFragment.getMap();
			// Enable MyLocation
			map.setMyLocationEnabled(true);
			initGUI();				
			installListeners();
			isVisible = true;
		}

		// The address menu is built whether or not the map was set up.
		mNav.setRightBehindContentView(R.layout.menu_address_view);
		setAddressMenuView();
		// Starts with an empty MMPoint so setLocation always has a target to fill.
		if (destination == null) {
			destination = new MMPoint();
		}		
	}		

	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the favourites list on return to the screen.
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
		// cLocation is null when Play services were missing.
		if (cLocation != null) {
			cLocation.deactivate();
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// NearActivity ignores RESULT_CANCELED, so its filter stays as it was.
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		// Reuses the trip map layout: origin and destination rows are hidden and a destination
		// marker image over the map is shown.
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		findViewById(R.id.viewOrigin).setVisibility(View.GONE);
		findViewById(R.id.viewDestination).setVisibility(View.GONE);
		lLayoutTripCreateButton = findViewById(R.id.lLayoutTripCreateButton);
		((TextView)findViewById(R.id.txtTripCreateButton)).setText(getString(R.string.trip_near_map_button));
		findViewById(R.id.imgMarkerDestination).setVisibility(View.VISIBLE);
		txtSearch = (EditText)findViewById(R.id.txtSearch);
		btnSearch = (ImageView)findViewById(R.id.btnSearch);
		imgAction = (ImageView)findViewById(R.id.imgAction);
		// The action icon toggles the favourites menu on the right.
		imgAction.setImageResource(R.drawable.ic_fav);
		imgAction.setVisibility(View.VISIBLE);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		((TextView) findViewById(R.id.txtTitle)).setTypeface(tf);
		((TextView) findViewById(R.id.txtTripCreateButton)).setTypeface(tf);
		tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtSearch.setTypeface(tf);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		lLayoutTripCreateButton.setOnClickListener(defaultButtonClick);
		imgAction.setOnClickListener(defaultButtonClick);
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's Done action runs the same path as the search icon.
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
				// Empty text is ignored; otherwise the search flag is set before geocoding so the
				// result recentres the camera.
				if (txtSearch.getText().length() > 0) {
					searching = true;
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					lookForSearchAddress(txtSearch.getText().toString());
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				}
			}
		});
	}
	
	private View.OnClickListener defaultButtonClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Shared by the confirm button, the action icon and the menu's rLayoutMenu row;
			// dispatches on view id.
			switch (v.getId()) {
			case R.id.lLayoutTripCreateButton:
				attemptNext();
				break;
			case R.id.rLayoutMenu:
				Intent intent = new Intent(NearMapActivity.this, AddressActivity.class);
				// Passes the camera centre when there is a map; the result is not awaited.
				if (map != null) {
					intent.putExtra("position", map.getCameraPosition().target);
				}
				startActivity(intent);
				break;
			case R.id.imgAction:
				toggleRight();
				break;
			}
		}
	};
	
	private void attemptNext() {
		// isValidating is cleared when the next geocoder result arrives, so a later search or
		// favourite needs a new confirm before it can end the activity.
		isValidating = true;
		lookForAddress();
	}	
		
	public void lookForAddress() {
		// If the camera never reported a position nothing is looked up, and isValidating stays set
		// until a later result arrives.
		if (currentMapPosition != null) {
			geocoder.lookForAddress(currentMapPosition.latitude, currentMapPosition.longitude);
		}
	}	
	
	public void lookForSearchAddress(String address) {
		try {
			// Skipped while finishing; the geocoder is created lazily because onCreate skips it
			// without Play services.
			if(!isFinishing()) {
				if(geocoder == null)
					geocoder = new GoogleGeocoder(getApplicationContext(), this);
				geocoder.lookForAddress(address);
			}
		} 
		catch (Exception e) {
			Log.e("MokMok", "Look search address error: " + e.getMessage());
		}
	}	
	
	@Override
	public void startSearching() {
		// Posts the view change to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lockView(true);
			}
		});
	}
	
	public void lockView(boolean enabled) {
		// true shows the loading overlay and starts its animation; false hides and stops it.
		if (!enabled) {
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		}
		else {			
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setLocation(LatLng position, final Address address) {
		// Hides the loading overlay first for every outcome.
		lockView(false);
		try {
			// A null address means no result: validation is cancelled and an error toast is shown.
			if (address != null) {
				currentAddress = address;
				if (destination == null) {
					destination = new MMPoint();
				}
				// City is the locality; without one, the first address line when there is no
				// postal code, else the second line minus "postal code + space", e.g. "28001 Town"
				// gives "Town". A missing second line falls back to the first one.
				if (currentAddress.getLocality() != null) {
					destination.setCity(currentAddress.getLocality());
				}
				else if (currentAddress.getPostalCode() == null){
					destination.setCity(currentAddress.getAddressLine(0));
				}
				else {
					String aux = currentAddress.getAddressLine(1);
					if (aux == null) {
						aux = currentAddress.getAddressLine(0);
					}
					aux = aux.replace(currentAddress.getPostalCode() + " ", "");
					destination.setCity(aux);
				}
				destination.setCountry(currentAddress.getCountryName());
				destination.setLatitude(position.latitude);
				destination.setLongitude(position.longitude);
				destination.setNumber(currentAddress.getSubThoroughfare());
				destination.setPostalCode(currentAddress.getPostalCode());
				destination.setStreet(currentAddress.getThoroughfare());

				// The camera move is posted to the UI thread and only happens for typed searches.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String room = address.getThoroughfare();
						if (address.getSubThoroughfare() != null) {
							room = room + " " + address.getSubThoroughfare();
						}
						if (searching) {
							searching = false;
							// Recentres on the geocoded address's own coordinates, not on the
							// position argument.
							LatLng latlng = new LatLng(address.getLatitude(), address.getLongitude());
							CameraPosition pos = map.getCameraPosition();
							map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latlng, pos.zoom, pos.tilt, pos.bearing)));							
						}
					}
				});
				if (isValidating) {
					isValidating = false;
					// Rejects a point at exactly 0,0 or with a city that is null, empty or the
					// text "null".
					if ((destination.getLatitude() == 0 && destination.getLongitude() == 0) || destination.getCity() == null || destination.getCity().isEmpty() || "null".equals(destination.getCity())) {
						Toast.makeText(getBaseContext(), getString(R.string.trip_create_position_null), Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent();
						// Sent as a JSON string that NearActivity reads back into an MMPoint.
						intent.putExtra("destination", destination.toJsonData().toString());
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
			else {
				isValidating = false;
				Toast.makeText(getBaseContext(), getString(R.string.trip_create_position_error), Toast.LENGTH_LONG).show();
			}
		} 
		catch (Exception e) {
			// Any failure while filling the point also cancels validation, so a later result can't
			// finish the activity.
			isValidating = false;
			e.printStackTrace();
			Toast.makeText(getBaseContext(), getString(R.string.trip_create_position_error), Toast.LENGTH_LONG).show();			
		}
	}
	
	public void toggleRight() {
		// Opening refreshes the favourites first; rightMenuVisible records the state for toggle.
		if (mNav.isClosed()) {			
			if (addressAdapter != null) {
				addressAdapter.notifyDataSetChanged();
			}
			mNav.openRightSide();
			rightMenuVisible = true;
		}
		else {			
			mNav.closeRightSide();
			rightMenuVisible = false;
		}
	}
	
	public void addressPerformClick() {
		rightMenuList = (ListView)mNav.getRightBehindView().findViewById(R.id.menulist);
		rightMenuList.performClick();
	}
	
	protected void setAddressMenuView() {
		rightMenuList = (ListView)mNav.getRightBehindView().findViewById(R.id.menulist);
		LinearLayout rLayoutMenu = (LinearLayout)mNav.getRightBehindView().findViewById(R.id.rLayoutMenu);
		rLayoutMenu.setOnClickListener(defaultButtonClick);

		// Favourites are shown only when user data exists; a null list is replaced by an empty one
		// stored back on the user data before the adapter gets it.
		if (MMApplication.getInstance().getUserData() != null) {
			if (MMApplication.getInstance().getUserData().getAddressesFav() == null) {
				MMApplication.getInstance().getUserData().setAddressesFav(new ArrayList<MMAddress>());
			}
			addressAdapter = new MMMenuAddressAdapter(this, MMApplication.getInstance().getUserData().getAddressesFav());
			addressAdapter.addSelectedAddressListener(this);
			rightMenuList.setAdapter(addressAdapter);
		}
		// Transparent cache colour hint for the list.
		rightMenuList.setCacheColorHint(0x00000000);	

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		((TextView)mNav.getRightBehindView().findViewById(R.id.txtAddressTitle)).setTypeface(tf);
		tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		((TextView)mNav.getRightBehindView().findViewById(R.id.txtAddAddress)).setTypeface(tf);		
	}	

	@Override
	public void onSelectAddress(MMAddress address) {
		try {
			// Sets currentMapPosition directly instead of waiting for the camera callback, so
			// lookForAddress geocodes the favourite at once.
			currentMapPosition = new LatLng(address.getLatitude(), address.getLongitude());
			CameraPosition pos = map.getCameraPosition();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentMapPosition, pos.zoom, pos.tilt, pos.bearing)));						
			lookForAddress();
			toggleRight();
		} 
		catch (Exception e) {}
	}
	
    @Override
 	public void toggle() {
         // If the right menu was closed some other way, the flag is reset so toggle falls through
         // to the base menu.
         if (mNav.isClosed()) {
         	rightMenuVisible = false;
         }
         if (rightMenuVisible) {
         	toggleRight();
         }
         else {
         	super.toggle();
         }
    }

}
