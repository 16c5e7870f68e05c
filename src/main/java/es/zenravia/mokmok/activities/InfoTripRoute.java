/*
 * Shows one trip's route on a Google map with its distance and driving time. onCreate reads the
 * trip from the intent extra "trip". Normally it is parsed as an MMTripExtended, and GetRouteTask
 * then fetches the route by the trip's request id. With "isResume" set, the extra already carries
 * the route, and initRoute copies it into the shared route field at once. initGUI draws whatever
 * is in route, prints the distance and hours and minutes, and fits the camera to the first and
 * last stops; both buttons only close the screen.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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

import es.zenravia.mapquestlib.MapquestLib;
import es.zenravia.mapquestlib.model.MapQuestRoute;
import es.zenravia.mapquestlib.model.MarkerIcon;
import es.zenravia.mapquestlib.utils.GoogleMapsUtils;
import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMRequestRoute;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoTripRoute extends BaseFragmentActivity {

	/**
	 * Assigned only when Google Play Services reports SUCCESS.
	 */
	private GoogleMap map;
	//Button/Title
	private ImageView imgBack;
	/**
	 * Created on first use by initRoute; initGUI skips the drawing and the distance and time texts
	 * while it is null.
	 */
	private MapQuestRoute route;
	private MMTripExtended trip;
	private TextView txtRoute;
	private TextView txtCreateRouteButton;
	private TextView txtInfoTripDistanceRoute;
	private TextView txtInfoTripTimeRoute;
	//Create route button
	private View lLayoutCreateRouteButton;
	/**
	 * When true the route arrives with the trip data, so no network task runs, and lockView may
	 * disable the back arrow.
	 */
	private boolean isResume = false;
	/**
	 * Set only after initGUI finishes without an exception, so the map-loaded callback does not
	 * draw the route a second time.
	 */
	private boolean isInitGUI = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_info_trip_route);
		MapquestLib.setMapquestKey("YOUR_MAPQUEST_KEY");
		trip = new MMTripExtended();
		isResume = this.getIntent().getBooleanExtra("isResume", false);
		if(!isResume){
			try {
				String json = this.getIntent().getStringExtra("trip");
				// Any failure here, including a missing extra, closes the screen; the return keeps
				// onCreate from going on with an empty trip.
				trip = MapperManager.readValue(json.toString(), MMTripExtended.class);
			} catch (Exception e) {
				onBackPressed();
				return;
			}
		}else{
			try {
				// On resume the extra is raw JSON holding the trip data together with its computed
				// route, so the route is rebuilt locally instead of fetched.
				JSONObject jMsg = new JSONObject(this.getIntent().getStringExtra("trip"));
				MMTripData triData = MapperManager.getJSONTripData(jMsg);
				trip = new MMTripExtended(triData);
				// trip must be assigned first, because initRoute reads its stops to build the
				// waypoints.
				initRoute(triData.getRoute());
			} catch (JSONException e) {
				e.printStackTrace();
				onBackPressed();
				return;
			}
		}
		
		// Set the title
		if((TextView)findViewById(R.id.txtTitle) != null){
			((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.info_trip_route_title));
		}
		//Mapa		
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (result != ConnectionResult.SUCCESS)
			GooglePlayServicesUtil.getErrorDialog(result, this, 1122).show();
		else
		{
			//Enable the user location on the map
			SupportMapFragment mapFragment = (SupportMapFragment) 
					getSupportFragmentManager().findFragmentById(R.id.mapMain);
			map = mapFragment.getMap();
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
		}
		//Textos
		txtRoute.setText(
				trip.getStops().get(0).getCity() + " - " + trip.getStops().get(trip.getStops().size()-1).getCity());
		Handler h = new Handler();
		// A fresh trip waits 150 ms before the route task starts. A resumed trip already has its
		// route, so initGUI runs at once and runs again when the map finishes loading, unless the
		// first call succeeded.
		if(!this.getIntent().getBooleanExtra("isResume", false)){
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					GetRouteTask task = new GetRouteTask();
					// On Honeycomb and later the task is run on the pool executor; older releases
					// use plain execute.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
					else
						task.execute((Void)null);				
				}
			}, 150L);
		}else{
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					if (!isInitGUI)
						initGUI();
				}
			});
			initGUI();
		}
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Ver ruta del trayecto");
	}
	
	/**
	 * Finds the header, button and text views and gives them the bold Sansation font;
	 * initListeners attaches listeners to the fields assigned here, so it depends on them being
	 * set.
	 */
	@Override
	protected void initComponents() {
		//Header
		(findViewById(R.id.imgMenu)).setVisibility(View.GONE);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		//Button
		lLayoutCreateRouteButton = findViewById(R.id.lLayoutCreateRouteButton);
		txtRoute = (TextView) findViewById(R.id.txtRoute);
		txtCreateRouteButton = (TextView) findViewById(R.id.txtCreateRouteButton);
		txtCreateRouteButton.setText(getString(R.string.ok));
		txtInfoTripDistanceRoute = (TextView) findViewById(R.id.txtInfoTripDistanceRoute);
		txtInfoTripTimeRoute = (TextView) findViewById(R.id.txtInfoTripTimeRoute);
		//Fonts
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf"); 
		((TextView)findViewById(R.id.txtTitle)).setTypeface(fontBold);
		txtCreateRouteButton.setTypeface(fontBold);
		txtRoute.setTypeface(fontBold);
		txtInfoTripDistanceRoute.setTypeface(fontBold);
		txtInfoTripTimeRoute.setTypeface(fontBold);
		((TextView)findViewById(R.id.txtInfoTripDistanceRouteInfo)).setTypeface(fontBold);
		((TextView)findViewById(R.id.txtInfoTripTimeRouteInfo)).setTypeface(fontBold);
		Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf"); 
	}	
	
	@Override
	protected void initListeners() {
		lLayoutCreateRouteButton.setOnClickListener(defaultClickListener);
		imgBack.setOnClickListener(defaultClickListener);
	}
	
	/**
	 * Both the OK button and the back arrow only close the screen through onBackPressed.
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.lLayoutCreateRouteButton:
					InfoTripRoute.this.onBackPressed();
					break;
				case R.id.imgBack:
					onBackPressed();
					break;
			}
		}
	};
	
		
	@Override
	public void onBackPressed(){
		this.finish();
		overridePendingTransition(R.anim.enter_left, R.anim.leave_right);
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
  
	@Override
	public void onStop(){
	   super.onStop();
	}		
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// Stores the trip as JSON under the same "trip" key that the intent uses; a failure
			// only prints the stack trace.
			outState.putString("trip", trip.toJSONData().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initGUI(){
		try{
			this.map.clear();
			//Painting the route
			if(route != null){
				drawRoute(route, Color.BLUE);
				// Two decimals in the default locale, so a distance of 12.345 shows as 12.35 (or
				// 12,35) followed by " Km".
				txtInfoTripDistanceRoute.setText(String.format("%.2f", route.getDistance()) + " Km");
				int[] times = splitToComponentTimes(route.getTimeInSeconds());
				// Minutes are padded to two digits and seconds are dropped: 3900 s splits into {1,
				// 5, 0} and shows as "1h05'".
				String cad = times[1] + "";
				if(cad.length()==1)
					cad = "0" + cad;
				txtInfoTripTimeRoute.setText(times[0] + "h" + cad + "'");
			}
			// Fit the camera to the first and last stops
			LatLngBounds bounds = new LatLngBounds.Builder()
	            .include(new LatLng(trip.getStops().get(0).getLatitude(), trip.getStops().get(0).getLongitude()))
	            .include(new LatLng(trip.getStops().get(trip.getStops().size()-1).getLatitude(),
	            		trip.getStops().get(trip.getStops().size()-1).getLongitude()))
	            .build();
	        CameraUpdate cu = null;
	        CameraPosition pos = map.getCameraPosition();
	        
	        if(map.getMyLocation() != null){
	        	cu = CameraUpdateFactory.newCameraPosition(
		            new CameraPosition(
		            		new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()), 
		            		12.0F, 
		            		pos.tilt, 
		            		pos.bearing));
	        	
	        }
            // Padding in pixels, taken from the padding_map dimension, keeps the end markers away
            // from the map edges.
            cu = CameraUpdateFactory.newLatLngBounds(bounds,(int)getResources().
                    		getDimension(R.dimen.padding_map));
        	map.animateCamera(cu);
        	isInitGUI = true;
		}catch(Exception ex){
			Log.e("MokMok", "init Route Map: " + ex.getMessage());
		}
	}
	
	/**
	 * Registers the origin, destination and waypoint marker icons with GoogleMapsUtils, then calls
	 * drawRoute on the same helper to draw the route in the given color.
	 */
	private void drawRoute(MapQuestRoute route, int color){
		Bitmap bp;
		MarkerIcon markerIconIni;
		MarkerIcon markerIconFin;
		MarkerIcon markerIconWp;
		
		bp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_origin);
		markerIconIni = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bp));
		GoogleMapsUtils.setOriginIcon(markerIconIni);
		
		bp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_destination);
		markerIconFin = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bp));
		GoogleMapsUtils.setTargetIcon(markerIconFin);
		
		bp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_waypoint);
		markerIconWp = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bp));
		GoogleMapsUtils.setWaypointIcon(markerIconWp);
		
		GoogleMapsUtils.drawRoute(route, map, color);
	}
	
	public void showDialog(final CharSequence[] items){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    }
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * true disables the OK button and shows the spinning loading overlay; false reverses both. The
	 * back arrow is disabled only while a resumed screen is locked.
	 */
	private void lockView(boolean value){
		//Button
		lLayoutCreateRouteButton.setEnabled(!value);
		lLayoutCreateRouteButton.setEnabled(!value);
		imgBack.setEnabled(!isResume || !value);
		//Loading
		if(!value){ // release view
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		}else{ // lock view
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * Convert number of seconds in time format h:m:s
	 * 
	 * @param - Number of seconds
	 * @return - The time split into hours, minutes and seconds    
	 */
	public int[] splitToComponentTimes(Integer inputSecs)
	{
	    long longVal = inputSecs;
	    // Integer division, e.g. 3725 s gives 1 h with a remainder of 125, then 2 min and 5 s.
	    int hours = (int) longVal / 3600;
	    int remainder = (int) longVal - hours * 3600;
	    int mins = remainder / 60;
	    remainder = remainder - mins * 60;
	    int secs = remainder;

	    int[] ints = {hours , mins , secs};
	    return ints;
	}
	
	/**
	 * Adds to route rather than replacing it. Stops between the first and last become waypoints
	 * (stops A, B, C, D add B and C), then every point of the result's polyline is copied,
	 * followed by its distance and time.
	 */
	private void initRoute(MMRequestRoute result){
		if (route == null)
			route = new MapQuestRoute();
		if(trip.getStops().size()>2){
			for(int i=1; i<trip.getStops().size()-1; i++){
				route.getWayPoints().add(new LatLng(trip.getStops().get(i).getLatitude(),
						trip.getStops().get(i).getLongitude()));
			}
		}
		for(LatLng l : result.getPoints()){
			route.getPoints().add(new LatLng(l.latitude, l.longitude));
		}
		route.setDistance(result.getDistance());
		route.setTimeInSeconds(result.getTimeInSeconds());
	}
	
	/**
	 * Fetches the route for the trip's request id off the UI thread; any exception makes
	 * doInBackground return -1.
	 */
	private class GetRouteTask extends FewlapsAsyncTask<Void, Object, Object> {
		private Exception exception = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((TextView)findViewById(R.id.txtLoading)).setText(getString(R.string.loading_update_user));
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... voids) {
			try {
				return RESTManager.getRoute(trip.getReqId());
			} catch (Exception ex) {
				exception = ex;
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Unlocks before branching, so the overlay clears on both success and error; an
			// Integer result goes to showError as the error code.
			lockView(false);
			if(result != null && !(result instanceof Integer)){
				initRoute((MMRequestRoute) result);
				initGUI();
			}else{
	    		showError((Integer)result, null);
	    	}
		}
	}
	
}
