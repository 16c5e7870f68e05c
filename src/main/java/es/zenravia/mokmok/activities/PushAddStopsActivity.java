/*
 * Shows a matched trip's route on a map when a push reports stops added to a trip, and lets the
 * user open the trip dates or close the screen. The match id comes from the "coincidenceId" extra,
 * either at creation or through onNewIntent. GetCoincidenceTask loads the match and parses its
 * trip, then starts GetRouteTask. GetRouteTask loads the route, which initRoute turns into a
 * MapQuestRoute and updateUI draws. The fields trip and route are shared by these steps, so the
 * route task must only start after trip is set.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import es.zenravia.mapquestlib.model.MapQuestRoute;
import es.zenravia.mapquestlib.model.MarkerIcon;
import es.zenravia.mapquestlib.utils.GoogleMapsUtils;
import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMObjectResponse;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMRequestRoute;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import org.json.JSONObject;

public class PushAddStopsActivity extends BaseFragmentActivity {

	private TextView txtAddStopsPassengerCancel;
	private TextView txtAddStopsPassengerDates;
	private GoogleMap map;
	/**
	 * Id of the match to load. It is -1 when the extra is missing from a pushed intent.
	 */
	private Integer coincidenceId;
	/**
	 * Trip parsed from the match response. initRoute and updateUI read its stops, so it must be
	 * set before either of them runs.
	 */
	private MMTrip trip;
	/**
	 * Route drawn on the map. initRoute appends to it, so it is set to null whenever a new match
	 * replaces the old one.
	 */
	private MapQuestRoute route;

	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The id of the clicked view picks the action. Views without a case do nothing.
			switch(view.getId()) {
				case R.id.txtAddStopsPassengerDates:
					Intent intent = new Intent(PushAddStopsActivity.this, TripsAvailableActivity.class);
					// TripsAvailableActivity receives the match id as "tripId", with "coincidence"
					// marking it as a match rather than one of the user's own trips.
					intent.putExtra("tripId", coincidenceId);
					intent.putExtra("coincidence", true);
					startActivity(intent);
					overridePendingTransition(R.anim.enter_down, R.anim.nothing);
					break;
				case R.id.txtAddStopsPassengerCancel:
					finish();
					break;
			}
		}

		// Shows a message with a single OK button that only closes the dialog. It skips showing
		// when the activity is finishing, and it swallows any exception so a dialog failure never
		// ends the screen.
		private void showDialog(String mensaje) {
			try {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PushAddStopsActivity.this);
				alertDialogBuilder.setTitle(getString(R.string.help));
				alertDialogBuilder.setMessage(mensaje);
				alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// nothing
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				if (!isFinishing())
					alertDialog.show();
			} catch (Exception ex) {

			}
		}
	};

	///Android Life Cycle
	///////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_new_trip);
		try {
			// A missing extra, or the -1 default, ends the screen before any request is made.
			if (getIntent().hasExtra("coincidenceId")) {
				coincidenceId = getIntent().getIntExtra("coincidenceId", -1);
				if (coincidenceId == -1)
					finish();
				else {
					// Check if Google Play Services is available
					int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
					// Without Play Services the error dialog is shown and map stays null. The
					// match is still fetched, and updateUI then fails inside its own try and only
					// logs.
					if (status != ConnectionResult.SUCCESS)
						GooglePlayServicesUtil.getErrorDialog(status, this, 1122).show();
					else {
						SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMain);
						map = mapFragment.getMap();
						map.setMyLocationEnabled(true);
						map.getUiSettings().setMyLocationButtonEnabled(true);
					}
					attemptgetCoincidence();
					MMApplication.getInstance().sendGoogleAnalyticsTrack("Paradas a\u00f1adidas a un trayecto");
				}
			} else
				finish();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure during setup leaves through onBackPressed, so it closes with the same
			// animation as the back key.
			onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, which pushRecieved reads.
		setIntent(intent);

		processExtraData();
	}

	private void processExtraData() {
		pushRecieved();
	}

	private void pushRecieved() {
		// Takes the new id, drops the old route and fetches the new match, which redraws when loaded.
		coincidenceId = getIntent().getIntExtra("coincidenceId", -1);
		route = null;
		attemptgetCoincidence();
	}

	///Init Methods
	///////////////////////////////////////////////////////////////
	@Override
	protected void initComponents() {
		super.initComponents();

		txtAddStopsPassengerCancel = (TextView) findViewById(R.id.txtAddStopsPassengerCancel);
		txtAddStopsPassengerDates = (TextView) findViewById(R.id.txtAddStopsPassengerDates);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/SignPainter.ttf");
		((TextView) findViewById(R.id.txtAddStopsPassengerLabel1)).setTypeface(tf);
		tf = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Light.otf");
		((TextView) findViewById(R.id.txtAddStopsPassengerLabel2)).setTypeface(tf);
		tf = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Regular.otf");
		txtAddStopsPassengerCancel.setTypeface(tf);
		txtAddStopsPassengerDates.setTypeface(tf);
	}

	@Override
	protected void initListeners() {
		txtAddStopsPassengerDates.setOnClickListener(defaultClickListener);
		txtAddStopsPassengerCancel.setOnClickListener(defaultClickListener);
	}

	private void updateUI() {
		try {
			// map.clear removes the previous route's markers and lines before the current one is
			// drawn.
			map.clear();
			if (route != null)
				drawRoute(route, Color.BLUE);
			// mover mapa
			LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(trip.getStops().get(0).getLatitude(), trip.getStops().get(0).getLongitude())).include(new LatLng(trip.getStops().get(trip.getStops().size() - 1).getLatitude(), trip.getStops().get(trip.getStops().size() - 1).getLongitude())).build();
			// The camera fits the first and last stops of the trip, padded by padding_map. With an
			// empty stop list, get(0) throws, and the catch below only logs.
			CameraPosition pos = map.getCameraPosition();
			CameraUpdate center = map.getMyLocation() != null ? CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()), 12, pos.tilt, pos.bearing)) : null;
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) getResources().getDimension(R.dimen.padding_map));
			// move camera
			map.animateCamera(cu);
		} catch (Exception ex) {
			Log.e("MokMok", "init Route Map: " + ex.getMessage());
		}
	}

	/**
	 * The origin, destination and waypoint icons are static settings of GoogleMapsUtils. They are
	 * set again before every drawRoute call so this screen's markers are the ones used.
	 */
	private void drawRoute(MapQuestRoute route, int color) {
		// set marker icons for origin, target and waypoints
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_origin);
		MarkerIcon originIcon = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		GoogleMapsUtils.setOriginIcon(originIcon);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_destination);
		MarkerIcon destinationIcon = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		GoogleMapsUtils.setTargetIcon(destinationIcon);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_waypoint);
		MarkerIcon waypointIcon = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		GoogleMapsUtils.setWaypointIcon(waypointIcon);
		GoogleMapsUtils.drawRoute(route, map, color);
	}

	/**
	 * Fills route from the server result. Stops strictly between the first and last become
	 * waypoints: with 4 stops, indices 1 and 2 are added, and with 2 stops none are. Points are
	 * copied into new LatLng objects and appended, so a route that was not reset to null would
	 * grow.
	 */
	private void initRoute(MMRequestRoute result) {
		if (route == null)
			route = new MapQuestRoute();
		if (trip.getStops().size() > 2) {
			for (int i = 1; i < trip.getStops().size() - 1; i++) {
				route.getWayPoints().add(new LatLng(trip.getStops().get(i).getLatitude(), trip.getStops().get(i).getLongitude()));
			}
		}
		for (LatLng l : result.getPoints()){
			route.getPoints().add(new LatLng(l.latitude, l.longitude));
		}

		route.setDistance(result.getDistance());
		route.setTimeInSeconds(result.getTimeInSeconds());
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	///Asyncs
	///////////////////////////////////////////////////////////////
	private void lockView(boolean lock) {
		txtAddStopsPassengerCancel.setEnabled(!lock);
		txtAddStopsPassengerDates.setEnabled(!lock);
		if (!lock) {
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	private class GetCoincidenceTask extends FewlapsAsyncTask<Void, Object, MMObjectResponse> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);

		}

		@Override
		protected MMObjectResponse doInBackground(Void... params) {
			// The default response carries error -1, so a thrown request reads as a failure in
			// onPostExecute.
			MMObjectResponse response = new MMObjectResponse(-1, "");
			try {
				response = RESTManager.getCoincidence(coincidenceId);
			} catch (Exception e) {
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(MMObjectResponse result) {
			super.onPostExecute(result);
			try {
				// A non-negative error code means success. The "trip" object inside the response
				// is parsed, and only then is the route requested, because that request needs
				// trip's request id.
				if (result != null && result.getError() >= 0) {
					trip = MapperManager.getJSONTrip(((JSONObject) result.getObject()).getJSONObject("trip"));
					attemptGetRouteTask();
				} else
					showError(result.getError(), null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Runs whether parsing succeeds or fails, so the view is always unlocked after
				// this task.
				lockView(false);
			}
		}
	}

	@SuppressLint("NewApi")
	private void attemptgetCoincidence() {
		GetCoincidenceTask task = new PushAddStopsActivity.GetCoincidenceTask();
		// executeOnExecutor exists only from API 11, which is why NewApi is suppressed. Older
		// devices use plain execute.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute((Void) null);
	}

	private class GetRouteTask extends FewlapsAsyncTask<Void, Object, Object> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);

		}

		@Override
		protected Object doInBackground(Void... params) {
			// The Integer -1 stands in for a failed request. onPostExecute treats any Integer as
			// an error code.
			Object response = -1;
			try {
				response = RESTManager.getRoute(trip.getReqId());
			} catch (Exception e) {
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			// An Integer or null result goes to showError. Any other result is cast to
			// MMRequestRoute, stored by initRoute and then drawn by updateUI.
			lockView(false);
			if (result == null || result instanceof Integer)
				showError((Integer) result, null);
			else {
				initRoute((MMRequestRoute) result);
				updateUI();
			}
		}
	}

	@SuppressLint("NewApi")
	private void attemptGetRouteTask() {
		GetRouteTask task = new PushAddStopsActivity.GetRouteTask();
		// Same API split as attemptgetCoincidence. The task reads trip when it runs in the
		// background.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute((Void) null);
	}
}
