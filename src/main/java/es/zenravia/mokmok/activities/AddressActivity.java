/*
 * Lets the user place a favourite address on a map and then create, update or remove it on the
 * server. A JSON "address" extra puts the screen in update mode with that address preloaded;
 * otherwise it creates a new address, optionally starting at a "position" extra. Every camera move
 * asks GoogleGeocoder for the address at the map centre, and text search asks it for a place. Its
 * callbacks, startSearching and setLocation, update the label and remember the last geocoded
 * Address. The button validates the alias, fills newAddress, and runs AddAddressTask, which calls
 * RESTManager for the shared action field and then mirrors the change in the application's
 * in-memory favourites list.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.location.CurrentLocationProvider;
import es.zenravia.mokmok.model.MMAddress;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.GoogleGeocoder;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

/**
 * Activity to create/edit address
 */

public class AddressActivity extends BaseFragmentActivity implements
	GoogleGeocoder.GoogleGeocoderListener {
    public static final int ACTION_CREATE = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_REMOVE = 2;
    private CurrentLocationProvider cLocation;
    private GoogleMap map;
    /**
     * Starts non-null because the camera listener synchronizes on this object; synchronizing on
     * null would throw.
     */
    private LatLng currentMapPosition = new LatLng(0, 0);
    private TextView txtAddressButton, txtLocation;
    private LinearLayout llSearching;
    private View lLayoutAddAddressButton;
    private EditText txtAlias, txtSearch;
    private ImageView btnSearch, imgBack, imgLoading, imgAction;
    private GoogleGeocoder geocoder;
    private MMAddress newAddress;
    /**
     * Last non-null geocoder result; executeAction copies its city, street, number, postal code
     * and country into the saved address.
     */
    private Address currentAddress;
    private MMAddress address;
    /**
     * Shared with AddAddressTask, which switches on this field rather than on a parameter, so it
     * must hold the action to run before the task starts.
     */
    private int action = ACTION_CREATE;
    /**
     * Set by a text search so that the next geocoder result also moves the camera; setLocation
     * clears it once used.
     */
    protected boolean searching = false;
    private LatLng initMapPosition;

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
	// The provider is only created when Play Services are available, so it may still be null here.
	if (cLocation != null) {
	    cLocation.deactivate();
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	super.setContentView(es.zenravia.mokmok.R.layout.activity_address);

	((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.address_fav));

	// These lines use txtAlias, txtAddressButton and imgAction, so the views must already be found
	// by initComponents when this runs; a parse failure closes the screen.
	if (getIntent().getStringExtra("address") != null) {
	    try {
		String json = getIntent().getStringExtra("address");
		address = MapperManager.readValue(json.toString(),
			MMAddress.class);
		initMapPosition = new LatLng(address.getLatitude(),
			address.getLongitude());
		action = ACTION_UPDATE;
		txtAlias.setText(address.getAlias());
		txtAddressButton.setText(getString(R.string.address_edit_btn));
		imgAction.setVisibility(View.VISIBLE);

		MMApplication.getInstance().sendGoogleAnalyticsTrack(
			"Editar direcci\u00f3n");
	    } catch (Exception e) {
		onBackPressed();
	    }
	} else {
	    if (getIntent().getParcelableExtra("position") != null) {
		initMapPosition = (LatLng) getIntent().getParcelableExtra(
			"position");
	    }
	    MMApplication.getInstance().sendGoogleAnalyticsTrack(
		    "A\u00f1adir nueva direcci\u00f3n");
	}

	int code = GooglePlayServicesUtil
		.isGooglePlayServicesAvailable(getApplicationContext());
	// Without Play Services, only the error dialog is shown; the map, geocoder callbacks and
	// button listeners below are never set up.
	if (code != ConnectionResult.SUCCESS) {

	    GooglePlayServicesUtil.getErrorDialog(code, this, 1122 // request
								   // code
								   // passed
								   // to
								   // this
								   // activity
		    ).show();

	} else {

	    cLocation = new CurrentLocationProvider(this);
	    geocoder = new GoogleGeocoder(getApplicationContext(), this);
	    SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
		    .findFragmentById(es.zenravia.mokmok.R.id.mapMain));
	    this.map = mapFragment.getMap();
	    this.map.setMyLocationEnabled(true);

	    newAddress = new MMAddress();

	    findViewById(R.id.imgMenu).setVisibility(View.GONE);
	    findViewById(R.id.imgBack).setVisibility(View.VISIBLE);

	    findViewById(R.id.imgBack).setOnClickListener(
		    new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    onBackPressed();
			}
		    });

	    findViewById(R.id.lLayoutAddAddressButton).setOnClickListener(
		    new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    attempAddressAction(action);
			}
		    });

	    initGUI();
	    installListeners();
	}
    }

    @Override
    protected void initComponents() {
	super.initComponents();
	geocoder = new GoogleGeocoder(getBaseContext(), this);
	txtLocation = (TextView) findViewById(es.zenravia.mokmok.R.id.txtLocation);
	txtAlias = (EditText) findViewById(es.zenravia.mokmok.R.id.txtAlias);
	txtSearch = (EditText) findViewById(es.zenravia.mokmok.R.id.txtSearch);
	btnSearch = (ImageView) findViewById(es.zenravia.mokmok.R.id.btnSearch);
	llSearching = (LinearLayout) this.findViewById(R.id.llSearching);
	imgBack = (ImageView) findViewById(R.id.imgBack);
	imgLoading = (ImageView) findViewById(R.id.imgLoading);
	txtAddressButton = (TextView) findViewById(R.id.txtAddressButton);
	lLayoutAddAddressButton = (LinearLayout) findViewById(R.id.lLayoutAddAddressButton);
	imgAction = (ImageView) findViewById(R.id.imgAction);
	imgAction.setImageResource(es.zenravia.mokmok.R.drawable.ic_bin);
    }

    /**
     * Picks the starting camera target in order of preference: the position passed in, the map's
     * own location, the provider's last location, and otherwise a fixed fallback point viewed at
     * zoom 5 instead of 15.
     */
    private void initGUI() {

	try {

	    LatLng mapPosition = null;
	    int zoom = 15;

	    if (initMapPosition != null) {
		mapPosition = initMapPosition;
	    } else if (this.map.getMyLocation() != null) {
		mapPosition = new LatLng(this.map.getMyLocation().getLatitude(),
			this.map.getMyLocation().getLongitude());
	    } else if (this.cLocation.getLastLocation() != null) {
		mapPosition = new LatLng(this.cLocation.getLastLocation()
			.getLatitude(), this.cLocation.getLastLocation()
			.getLongitude());
	    } else {
		mapPosition = new LatLng(39.8631332, -3.8340319);
		zoom = 5;
	    }
	    // Any exception from the map or location calls is ignored, so the fonts below are still
	    // applied.
	    this.map.clear();
	    CameraPosition oldCameraPosition = this.map.getCameraPosition();
	    this.map.animateCamera(CameraUpdateFactory
		    .newCameraPosition(new CameraPosition(mapPosition, zoom,
			    oldCameraPosition.tilt, oldCameraPosition.bearing)));
	} catch (Exception e) {

	}
	Typeface tb = Typeface.createFromAsset(getAssets(),
		"fonts/Sansation_Bold.ttf");
	((TextView) findViewById(R.id.txtTitle)).setTypeface(tb);
	txtAddressButton.setTypeface(tb);

	Typeface tt = Typeface.createFromAsset(getAssets(),
		"fonts/Sansation_Regular.ttf");
	txtAlias.setTypeface(tt);
    }

    /**
     * Reverse geocodes the current map centre; the result arrives through startSearching and
     * setLocation.
     */
    public void lookForAddress() {
	if (currentMapPosition != null) {
	    geocoder.lookForAddress(currentMapPosition.latitude,
		    currentMapPosition.longitude);
	}
    }

    /**
     * Forward geocodes the typed text; because searching is true, setLocation then moves the
     * camera to the match.
     */
    public void lookForSearchAddress(String address) {
	this.geocoder.lookForAddress(address);
    }

    private void installListeners() {
	/**
	 * Set onClick click listener to remove address button
	 */
	imgAction.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(
			AddressActivity.this);
		alert.setTitle(getString(R.string.alert));
		alert.setMessage(getString(R.string.address_remove));
		alert.setCancelable(true);
		alert.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				executeAction(ACTION_REMOVE);
			    }
			});
		alert.setNegativeButton(getString(R.string.cancel), null);
		final AlertDialog alertDialog = alert.create();
		alertDialog.show();
	    }
	});

	/*
	 * Set move address map change listener
	 */
	this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

	    @Override
	    public void onCameraChange(CameraPosition position) {

		// Each camera move, including ones caused by a map tap or a search, triggers a new reverse
		// geocoding of the new centre.
		synchronized (currentMapPosition) {
		    currentMapPosition = position.target;
		    lookForAddress();
		}

	    }
	});

	/*
	 * Set move address map on click listener
	 */
	this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

	    @Override
	    public void onMapClick(LatLng point) {
		CameraPosition oldCameraPosition = map.getCameraPosition();
		// Keeps zoom, tilt and bearing, so only the target changes; the resulting camera change
		// then updates the shown address.
		map.animateCamera(CameraUpdateFactory
			.newCameraPosition(new CameraPosition(point,
				oldCameraPosition.zoom, oldCameraPosition.tilt,
				oldCameraPosition.bearing)));
	    }
	});

	/*
	 * Set text search view key press listener
	 */
	txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId,
		    KeyEvent event) {
		boolean handled = false;
		// The keyboard's Done action runs the same path as the search button.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
		    btnSearch.performClick();
		    handled = true;
		}
		return handled;
	    }
	});

	/*
	 * Set on click address search view button
	 */
	btnSearch.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Empty search text is ignored; otherwise the keyboard is hidden after the query is sent.
		if (txtSearch.getText().length() > 0) {
		    searching = true;
		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    lookForSearchAddress(txtSearch.getText().toString());
		    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		}
	    }
	});
    }

    /**
     * Atempt Address Action
     *
     * Attempts to create / update / remove an address. If there are form
     * errors, the errors are presented and no actual create attempt is made.
     */
    protected void attempAddressAction(int action) {

	boolean cancel = false;
	View focusView = null;
	// Removal skips the alias check, since the address is deleted regardless of the form.
	if (action != ACTION_REMOVE) {
	    // Reset errors.
	    txtAlias.setError(null);
	    // Check for a non-empty alias.
	    if (TextUtils.isEmpty(txtAlias.getText())) {
		txtAlias.setError(getString(R.string.error_field_required));
		focusView = txtAlias;
		cancel = true;
	    }
	}
	if (cancel) {
	    // There was an error; don't attempt create and focus the first
	    // form field with an error.
	    focusView.requestFocus();
	} else {

	    // Without logged-in user data, the login screen opens instead and this call performs no
	    // action.
	    if (MMApplication.getInstance().getUserData() != null) {
		executeAction(action);
	    } else {
		Intent i = new Intent(AddressActivity.this, LoginActivity.class);
		i.putExtra("initScreen", false);
		startActivity(i);
		overridePendingTransition(es.zenravia.mokmok.R.anim.fade_in,
			es.zenravia.mokmok.R.anim.nothing);
	    }
	}
    }

    private void executeAction(int action) {
	// Create takes the coordinates from the camera centre, not from the geocoder result, and fills
	// the other fields only if some address has been resolved.
	if (action == ACTION_CREATE) {
	    newAddress.setAlias(txtAlias.getText().toString());
	    newAddress.setLatitude(this.map.getCameraPosition().target.latitude);
	    newAddress
		    .setLongitude(this.map.getCameraPosition().target.longitude);
	    if (currentAddress != null) {
		if (this.currentAddress.getLocality() != null) {
		    newAddress.setCity(this.currentAddress.getLocality());
		} else if (this.currentAddress.getPostalCode() == null) {
		    newAddress
			    .setCity(this.currentAddress.getAddressLine(0));
		} else {
		    // City fallback when there is no locality but there is a postal code: use the second
		    // address line, or the first, with "postal code + space" removed; for example a postal
		    // code "12345" and the line "12345 Town" give "Town".
		    String str = this.currentAddress.getAddressLine(1);
		    if (str == null) {
			str = this.currentAddress.getAddressLine(0);
		    }
		    if (str != null) {
			str = str.replace(this.currentAddress.getPostalCode() + " ", "");
		    }
		    newAddress.setCity(str);
		}
		newAddress.setCountry(this.currentAddress.getCountryName());
		newAddress
			.setNumber(this.currentAddress.getSubThoroughfare());
		newAddress.setPostalCode(this.currentAddress.getPostalCode());
		newAddress.setStreet(this.currentAddress.getThoroughfare());
	    }
	}else if (action == ACTION_REMOVE){
	    // Removal sends the address loaded from the intent. The action field is set here because
	    // this path comes from the dialog rather than from the button, and the task reads the
	    // field.
	    this.newAddress = this.address;
	    this.action = ACTION_REMOVE;
	}else {
	    // Update starts from the loaded address, so the values not overwritten below come from it,
	    // and then applies the same form and geocoder fields as create.
	    this.newAddress = new MMAddress(address);
	    newAddress.setAlias(txtAlias.getText().toString());
	    newAddress.setLatitude(this.map.getCameraPosition().target.latitude);
	    newAddress
		    .setLongitude(this.map.getCameraPosition().target.longitude);

	    if (currentAddress != null) {
		if (this.currentAddress.getLocality() != null) {
		    newAddress.setCity(this.currentAddress.getLocality());
		} else if (this.currentAddress.getPostalCode() == null) {
		    newAddress.setCity(this.currentAddress.getAddressLine(0));
		} else {
		    String str = this.currentAddress.getAddressLine(1);
		    if (str == null) {
			str = this.currentAddress.getAddressLine(0);
		    }
		    if (str != null) {
			str = str.replace(this.currentAddress.getPostalCode() + " ", "");
		    }
		    newAddress.setCity(str);
		}
		newAddress.setCountry(this.currentAddress.getCountryName());
		newAddress.setNumber(this.currentAddress.getSubThoroughfare());
		newAddress.setPostalCode(this.currentAddress.getPostalCode());
		newAddress.setStreet(this.currentAddress.getThoroughfare());
	    }
	}

	AddAddressTask addTask = new AddAddressTask();
	// From Honeycomb on, the task is put on the thread pool explicitly; older versions use plain
	// execute.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    addTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
	} else {
	    addTask.execute((Void) null);
	}
    }

    @Override
    public void startSearching() {
	// Geocoder callbacks may arrive off the main thread, so view changes are posted to the UI
	// thread.
	runOnUiThread(new Runnable() {

	    @Override
	    public void run() {
		llSearching.setVisibility(View.VISIBLE);
		txtLocation.setVisibility(View.GONE);

	    }
	});
    }

    @Override
    public void setLocation(LatLng position, final Address address) {
	runOnUiThread(new Runnable() {

	    @Override
	    public void run() {
		// A null result shows the unavailable text but keeps the previous currentAddress.
		if (address != null) {
		    currentAddress = address;
		    String str = address.getThoroughfare();
		    if (address.getSubThoroughfare() != null) {
			str += " " + address.getSubThoroughfare();
		    }
		    txtLocation.setText(str);
		    if (searching) {
			searching = false;
			LatLng loc = new LatLng(address.getLatitude(),
				address.getLongitude());
			CameraPosition oldCameraPosition = map.getCameraPosition();
			map.animateCamera(CameraUpdateFactory
				.newCameraPosition(new CameraPosition(loc,
					oldCameraPosition.zoom,
					oldCameraPosition.tilt,
					oldCameraPosition.bearing)));
		    }
		} else {
		    txtLocation.setText(getResources().getString(
			    R.string.address_unavailable));
		}
		llSearching.setVisibility(View.GONE);
		txtLocation.setVisibility(View.VISIBLE);
	    }
	});
    }

    /**
     * Disables the form, search and back controls and shows the loading overlay while the task
     * runs; false restores them.
     */
    private void lockView(boolean lock) {
	lLayoutAddAddressButton.setEnabled(!lock);
	btnSearch.setEnabled(!lock);
	txtAlias.setEnabled(!lock);
	imgBack.setEnabled(!lock);
	if (!lock) {
	    LoadingIconUtil.stopLoading(imgLoading);
	    findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
	} else {
	    LoadingIconUtil.startLoading(imgLoading);
	    findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
	}
    }

    private class AddAddressTask extends FewlapsAsyncTask<Void, Object, Integer> {

	private Exception exception = null;

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    ((TextView) findViewById(R.id.txtLoading)).setText(getString(R.string.loading_add_address));
	    lockView(true);
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
	    // -1 is the failure marker: it remains when the REST call throws, which makes
	    // onPostExecute show the error toast.
	    Integer response = -1;
	    try {
		switch (action) {
		case ACTION_CREATE:
		    response = RESTManager.createAddress(newAddress);
		    break;
		case ACTION_UPDATE:
		    response = RESTManager.updateAddress(newAddress);
		    break;
		case ACTION_REMOVE:
		    response = RESTManager.removeAddress(newAddress);
		    break;
		default:
		    break;
		}
	    } catch (Exception e) {
		exception = e;
	    }
	    return response;
	}

	@Override
	protected void onPostExecute(Integer response) {
	    super.onPostExecute(response);
	    // Any non-negative response counts as success. For create, the response becomes the new
	    // id, and the address is added to the favourites list, which is created first if null.
	    if (response.intValue() >= 0) {
		switch (action) {
		case ACTION_CREATE:

		    String msgAdd = getResources().getString(
			    R.string.msg_address_created);
		    newAddress.setId(response);
		    if (MMApplication.getInstance().getUserData() != null) {
			if (MMApplication.getInstance().getUserData()
				.getAddressesFav() == null) {
			    MMApplication.getInstance().getUserData()
				    .setAddressesFav(new ArrayList<MMAddress>());
			}
			MMApplication.getInstance().getUserData()
				.getAddressesFav().add(newAddress);
		    }

		    break;
		case ACTION_UPDATE:
		    String msgUpd = getResources().getString(
			    R.string.msg_address_updated);
		    // Save address
		    ArrayList<MMAddress> ad = (ArrayList<MMAddress>) MMApplication.getInstance().getUserData()
				.getAddressesFav().clone();
		    for (int i = 0; i < ad.size(); i++) {
			if (ad.get(i).getId() == newAddress.getId()) {
			    MMApplication.getInstance().getUserData()
				    .getAddressesFav().remove(i);
			    MMApplication.getInstance().getUserData()
				    .getAddressesFav().add(i, newAddress);
			    break;
			}
		    }

		    break;
		case ACTION_REMOVE:
		    String msgDel = getResources().getString(
			    R.string.msg_address_removed);
		    // Remove saved address
		    ArrayList<MMAddress> adRem = MMApplication.getInstance().getUserData()
				.getAddressesFav();
		    // Removes only the first entry whose id matches, then stops.
		    for (int i = 0; i < adRem.size(); i++) {
			if (adRem.get(i).getId() == newAddress.getId()) {
			    MMApplication.getInstance().getUserData()
				    .getAddressesFav().remove(i);
			    break;
			}
		    }
		    break;
		default:
		    break;
		}

		finish();
	    } else {
		Toast.makeText(getApplicationContext(),
			getString(R.string.ws_error_addresses), Toast.LENGTH_SHORT)
			.show();
		// A failed removal switches the action back to update, so the next button press edits the
		// address instead of deleting it.
		if (action == ACTION_REMOVE) {
		    action = ACTION_UPDATE;
		}
		lockView(false);
	    }
	}
    }
}
