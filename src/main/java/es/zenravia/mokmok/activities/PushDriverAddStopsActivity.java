/*
 * Screen opened from a push carrying a coincidence id that shows a driver the stops a coincidence
 * would add to one of their trips and lets them confirm. Control runs as a chain of background
 * tasks: onCreate starts GetCoincidenceTask, whose success starts GetRouteTask, whose success
 * builds and draws the route. Confirming runs AddStopsTask directly, or when the coincidence is
 * caducated, first opens CalendarActivity, whose chosen dates go through AddTripDatesTask before
 * AddStopsTask. The fields trip, points, route, tripRoute, caducated and coincidenceId are shared
 * state, written in the tasks' onPostExecute and read by later tasks. Each task locks the buttons
 * and shows the loading view while it runs.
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
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushDriverAddStopsActivity extends BaseFragmentActivity {

	/**
	 * Replaced on every coincidence load; its stop list is then swapped for the merged list built
	 * in GetCoincidenceTask.
	 */
	private MMTrip trip = null;
	/**
	 * Reused across loads (cleared, not reallocated) and handed to trip.setStops, so after a load
	 * it is the same list object as trip.getStops().
	 */
	private ArrayList<MMPoint> points;

	
	// GOOGLE MAPS
	private GoogleMap map = null;
	/**
	 * Built up by initRoute; pushRecieved sets it to null so a new coincidence starts a fresh
	 * route instead of appending to the old one.
	 */
	private MapQuestRoute route = null;
	
	
	private TextView txtAddStopsDriverCancel;
	private TextView txtAddStopsDriverAddStops;

	/**
	 * -1 is the missing-id sentinel used with getIntExtra.
	 */
	private Integer coincidenceId;
	/**
	 * Read from the coincidence response; chooses whether confirming adds stops directly or asks
	 * for new dates first.
	 */
	private boolean caducated;
	/**
	 * Route as returned by the server; sent back unchanged with the merged stops in AddStopsTask.
	 */
	private MMRequestRoute tripRoute;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_add_stops);
		
		try {
			// Asignar datos iniciales
			if (getIntent().hasExtra("coincidenceId")) {
				// An extra present but equal to -1 is treated like a missing one and closes the
				// screen.
				coincidenceId = getIntent().getIntExtra("coincidenceId", -1);
				if (coincidenceId == -1) {
					finish();
				} else {
					// When Play services are unavailable map stays null, yet the coincidence is
					// still fetched; the later map calls in updateUI then fail inside its catch
					// and are only logged.
					int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

					if (status == ConnectionResult.SUCCESS) {
						SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMain));
						map = mapFragment.getMap();
						map.setMyLocationEnabled(true);
						map.getUiSettings().setMyLocationButtonEnabled(true);
					} else {
						// Distinct from request code 1, the only code onActivityResult acts on.
						int requestCode = 1122;
						android.app.Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
						dialog.show();
					}
					attemptgetCoincidence();
					MMApplication.getInstance().sendGoogleAnalyticsTrack("Paradas añadidas a un trayecto");
				}
			}else{
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Needed because pushRecieved reads extras through getIntent, which would otherwise still
		// return the first intent.
		setIntent(intent);
		processExtraData();
	}

	private void processExtraData() {
		pushRecieved();
	}

	private void pushRecieved() {
		// The new coincidence is fetched again, replacing the trip and route already loaded. A
		// push without an id keeps the current coincidence.
		if (getIntent().getIntExtra("coincidenceId", -1) != -1) {
			coincidenceId = getIntent().getIntExtra("coincidenceId", -1);
			route = null;
			tripRoute = null;
			attemptgetCoincidence();
		}
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		// ************* Botones ***************
		txtAddStopsDriverCancel = (TextView) findViewById(R.id.txtAddStopsDriverCancel);
		txtAddStopsDriverAddStops = (TextView) findViewById(R.id.txtAddStopsDriverAddStops);

		// ************* TextViews ***************
		Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/SignPainter.ttf");
		TextView txt = (TextView) findViewById(R.id.txtAddStopsDriverLabel1);
		txt.setTypeface(myFont);

		myFont = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Light.otf");
		txt = (TextView) findViewById(R.id.txtAddStopsDriverLabel2);
		txt.setTypeface(myFont);

		myFont = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Regular.otf");

		txt = (TextView) findViewById(R.id.txtAddStopsDriverLabel3);
		txt.setTypeface(myFont);
		txtAddStopsDriverCancel.setTypeface(myFont);
		txtAddStopsDriverAddStops.setTypeface(myFont);
	}

	@Override
	protected void initListeners() {
		txtAddStopsDriverAddStops.setOnClickListener(defaultClickListener);
		txtAddStopsDriverCancel.setOnClickListener(defaultClickListener);
	}

	/**
	 * Clears the map, redraws the route if one is loaded, then animates the camera to fit the
	 * trip. Any exception, such as a null map or an empty stop list, is logged and the map is left
	 * as is.
	 */
	private void updateUI() {
		try {
			map.clear();
			
			// ROUTE
			if (route != null) {
				drawRoute(route , Color.BLUE);
			}

			// Bounds cover only the first and last stop; intermediate stops are not included.
			LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(trip.getStops().get(0).getLatitude(), trip.getStops().get(0).getLongitude()))
										.include(new LatLng(trip.getStops().get(trip.getStops().size()-1).getLatitude(), trip.getStops().get(trip.getStops().size()-1).getLongitude()))
										.build();
			CameraPosition pos = map.getCameraPosition();
			
			if(map.getMyLocation() != null){
				CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()), 12, pos.tilt, pos.bearing));
			}
			// Padding comes from a dimension resource, converted to whole pixels.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) getResources().getDimension(R.dimen.padding_map));
			
			map.animateCamera(cu);
		} catch (Exception e) {
			Log.e("MokMok", "init Route Map: " + e.getMessage());
		}
	}

	/**
	 * Draw Route in the map
	 * 
	 * @param route
	 *            Route to draw
	 * @param color
	 *            Route line color
	 */
	private void drawRoute(MapQuestRoute route, int color) {
		
		// Origin, destination and waypoint icons are handed to GoogleMapsUtils before its
		// drawRoute call draws the route.
		Bitmap bp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_origin);
		MarkerIcon icon = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bp));
		GoogleMapsUtils.setOriginIcon(icon);
		
		// DESTINATION ICON
		bp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_destination);
		MarkerIcon destinationIcon = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bp));
		GoogleMapsUtils.setTargetIcon(destinationIcon);

		// WAYPOINT ICON
		bp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_waypoint);
		MarkerIcon waypointIcon = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bp));
		GoogleMapsUtils.setWaypointIcon(waypointIcon);
		
		GoogleMapsUtils.drawRoute(route, map, color);
	}

	/**
	 * Stops between the first and last become waypoints; for stops A, P1, P2, B the waypoints are
	 * P1 and P2. Server points are copied into new LatLng objects. Because an existing route is
	 * reused, calling this again without resetting route appends to its lists.
	 */
	private void initRoute(MMRequestRoute result) {
		if (route == null) {
			route = new MapQuestRoute();
		}
	
		if(trip.getStops().size() > 2){
			for(int i=1 ; i<trip.getStops().size()-1 ; i++){
				route.getWayPoints().add(new LatLng(trip.getStops().get(i).getLatitude(), trip.getStops().get(i).getLongitude()));
			}
		}

		for (LatLng l : result.getPoints()) {
			route.getPoints().add(new LatLng(l.latitude, l.longitude));
		}
		route.setDistance(result.getDistance());
		route.setTimeInSeconds(result.getTimeInSeconds());
	}

	@Override
	public void onBackPressed() {
		// The transition is overridden after finish so the screen slides down on exit.
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the calendar started from the confirm button; an empty or missing date
		// list does nothing.
		if (data != null) {
			if (requestCode == 1) {
				@SuppressWarnings("unchecked")
				ArrayList<Long> dates = (ArrayList<Long>) data.getSerializableExtra("dates");
				if (dates != null && dates.size() > 0) {
					attemptAddTrips(dates);
				}
			}
		}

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

	/**
	 * Disables both buttons and shows the loading overlay while locked; unlocking reverses both.
	 */
	private void lockView(boolean locked) {
		txtAddStopsDriverCancel.setEnabled(!locked);
		txtAddStopsDriverAddStops.setEnabled(!locked);

		if (!locked) {
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	private void attemptgetCoincidence() {
		GetCoincidenceTask task = new GetCoincidenceTask();
		// From API 11 tasks run on the thread pool executor rather than the default executor.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}
	
	@SuppressLint("NewApi")
	private void attemptGetRouteTask() {
		GetRouteTask task = new GetRouteTask();
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	@SuppressLint("NewApi")
	private void attemptAddStopsTask() {
		AddStopsTask task = new AddStopsTask();
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	@SuppressLint("NewApi")
	private void attemptAddTrips(ArrayList<Long> dates){
		AddTripDatesTask task = new AddTripDatesTask(dates);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	private class AddTripDatesTask extends FewlapsAsyncTask<Void, Object, Integer> {
		private Exception exception = null;
		private final ArrayList<Long> newDates; 
		public AddTripDatesTask(ArrayList<Long> newDates){
			this.newDates = newDates;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		};

		@Override
		protected Integer doInBackground(Void... params) {
			int response = -1;
			try{ 
				ArrayList<Long> dates = new ArrayList<Long>();
				
				Calendar fecha=Calendar.getInstance();
				fecha.setTimeInMillis(trip.getDepartureTime());
				
				// Builds the departure time of day in milliseconds; for an 08:30 departure that is
				// 8*3600000 + 30*60000 = 30600000, so a date at midnight becomes 08:30 that day.
				// Seconds are dropped.
				long time = (fecha.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000);
				time += (fecha.get(Calendar.MINUTE) * 60 * 1000);
				for(Long date : newDates){
					date += time;
					dates.add(date);
				}
				response = RESTManager.wsAddTripDates(trip.getReqId(), dates);
			} catch (Exception e){
				exception = e;
			} 
			return response;
		};

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				// On success the view stays locked and AddStopsTask follows; it unlocks when that
				// task finishes.
				if (result >= 0) {
					attemptAddStopsTask();
				} else {
					lockView(false);
					showError(result, null);
				}
			} catch (Exception e) {
				lockView(false);
			}
		};
	}
	
	private class AddStopsTask extends FewlapsAsyncTask<Void, Object, Object> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		};

		@Override
		protected Object doInBackground(Void... params) {
			// Stays -1 if the request throws, which onPostExecute treats as an error code.
			Object response = -1;

			try{ 
				response = RESTManager.coincidenceAddStops(coincidenceId, trip.getId(), trip.getStops(), tripRoute);
			} catch (Exception e){
				exception = e;
			}

			return response;
		};

		@Override
		protected void onPostExecute(Object result) {
			lockView(false);
			// Success is any non-null result that is not a negative Integer; the screen then shows
			// a toast and closes.
			if(result != null && !(result instanceof Integer && (Integer)result < 0)){
				Toast.makeText(PushDriverAddStopsActivity.this, getString(R.string.coincidence_add_stops), Toast.LENGTH_SHORT).show();
				onBackPressed();
			}else{
				showError(((Integer)result).intValue(), null);
			}
		}
	}
	
	private class GetRouteTask extends FewlapsAsyncTask<Void, Object, Object> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		};

		@Override
		protected Object doInBackground(Void... params) {
			// An Integer result, either this default or one from the server, means an error code
			// rather than a route.
			Object route = -1;

			try{ 
				route = RESTManager.getRoute(trip.getReqId());
			} catch (Exception e){
				exception = e;
			}

			return route;
		}

		@Override
		protected void onPostExecute(Object result) {
			lockView(false);
			// The route must be stored in tripRoute before drawing, as AddStopsTask later sends
			// it.
			if (result != null && !(result instanceof Integer)) {
				tripRoute = (MMRequestRoute) result;
				initRoute(tripRoute);
				updateUI();
			} else {
				showError(((Integer)result).intValue(), null);
			}
		}
	}

	private class GetCoincidenceTask extends FewlapsAsyncTask<Void, Object, MMObjectResponse> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		};

		@Override
		protected MMObjectResponse doInBackground(Void... params) {
			// Returned with error -1 if getCoincidence throws, so onPostExecute takes the error
			// branch.
			MMObjectResponse response = new MMObjectResponse(-1, "");

			try{ 
				response = RESTManager.getCoincidence(coincidenceId);
			} catch (Exception e){
				exception = e;
			}

			return response;
		};

		@Override
		protected void onPostExecute(MMObjectResponse result) {
			super.onPostExecute(result);
			try {
				if (result != null && result.getError() >= 0) {
					// The response object holds the caducated flag, the trip and the array of new
					// points.
					caducated = ((JSONObject)result.getObject()).getBoolean("caducated");
					
					trip = MapperManager.getJSONTrip(((JSONObject)result.getObject()).getJSONObject("trip"));
					
					if(points == null){
						points = new ArrayList<MMPoint>();
					}else{
						points.clear();
					}


					JSONArray jArray = ((JSONObject)result.getObject()).getJSONArray("points");

					for(int i = 0; i < jArray.length(); i++){
						MMPoint p = MMPoint.mapJSON(jArray.getJSONObject(i));
						points.add(p);
					}
					
					// The trip's first and last stops frame the coincidence points: stops A…B with
					// points P1, P2 give A, P1, P2, B. Any intermediate stops the trip had are not
					// kept.
					points.add(0, trip.getStops().get(0));
					points.add(points.size(), trip.getStops().get(trip.getStops().size()-1));
					trip.setStops(points);
					
					// The route fetch must wait until trip is set, since GetRouteTask reads its
					// request id and initRoute reads the merged stops.
					attemptGetRouteTask();
				} else {
					lockView(false);
					showError(result.getError(), null);
				}
			} catch (Exception e){
				e.printStackTrace();
				lockView(false);
			}
		};
	}

	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.txtAddStopsDriverAddStops:
				// A coincidence that is not caducated can add its stops straight away; otherwise
				// new dates must be picked first.
				if(!caducated){
					attemptAddStopsTask();
				}else{
					Intent i = new Intent(getApplicationContext(), CalendarActivity.class);
					ArrayList<Long> dates = new ArrayList<Long>();
					i.putExtra("search", false);
					i.putExtra("caducated", true);
					// Result arrives in onActivityResult under request code 1.
					startActivityForResult(i, 1);
					overridePendingTransition(R.anim.enter_down, R.anim.nothing);
				}

				break;
			case R.id.txtAddStopsDriverCancel:
				finish();
				break;

			default:
				// Do nothing
				break;
			}
		}

		// Builds a help dialog whose OK button only closes it, and shows it only while the
		// activity is not finishing; any failure is ignored.
		private void showDialog(String message) {
			try {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PushDriverAddStopsActivity.this);

				alertDialogBuilder.setTitle(getString(R.string.help));
				alertDialogBuilder.setMessage(message);

				alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();

				if (!isFinishing()) {
					alertDialog.show();
				}

			} catch (Exception e) {
			}
		}

	};
}
