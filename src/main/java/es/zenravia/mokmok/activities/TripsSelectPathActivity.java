/*
 * Lets the driver pick a route for a trip and then passes the trip on to the resume screen. The
 * trip and vehicle arrive as JSON intent extras, and a background SearchRouteTask asks MapquestLib
 * for routes through the trip's stops. When the task finishes, it fills a RouteAdapter, shows the
 * routes in a list and draws every route on the Google map through initGUI. Taps or selections in
 * the list update the shared route and itemSelected fields and redraw the map. The create-route
 * button turns the chosen route into an MMRequestRoute on the trip and starts TripsResumeActivity,
 * and a broadcast can close this screen from outside.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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

import es.zenravia.mapquestlib.MapquestLib;
import es.zenravia.mapquestlib.exceptions.NoEnoughtPointsException;
import es.zenravia.mapquestlib.exceptions.NoMapKeyException;
import es.zenravia.mapquestlib.model.MapQuestRoute;
import es.zenravia.mapquestlib.model.MarkerIcon;
import es.zenravia.mapquestlib.utils.GoogleMapsUtils;
import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.RouteAdapter;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMRequestRoute;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Activity to select the route of a driver trip
 *
 */
public class TripsSelectPathActivity extends BaseFragmentActivity {
	
	private GoogleMap map;
	private RouteAdapter mAdapter;
	/**
	 * Index of the highlighted route; it starts at 0 so the first route is the one shown before
	 * the user chooses.
	 */
	private int itemSelected = 0;
	//Layout
	private View lLayoutCreateRouteButton;
    private ImageView imgBack;
	private TextView txtRoute;
	private TextView txtCreateRouteButton;
	private ListView listView;
	//Trip data
	private MMTripData trip;
	private MMVehicle vehicle;
	private MapQuestRoute route;
	private Double tollPrice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_trip_resume);
		// The key is set before the search task starts because getRoutes runs inside that task; if
		// the key is missing, the NoMapKeyException is only logged and no routes are shown.
		MapquestLib.setMapquestKey("YOUR_MAPQUEST_KEY");
		// Gives trip a non-null value before parsing, so a failed parse leaves this empty trip in
		// place.
		trip = new MMTripData();
		
		//Register broadcast
		registerReceiver(closeActivity, new IntentFilter("es.zenravia.mokmok.broadcast.create_trip"), MMApplication.BROADCAST_PERMISSION, null);
		
		try{
			String tripJson = getIntent().getStringExtra("trip");
			// A missing "trip" extra makes toString throw, and the outer catch leaves through
			// onBackPressed.
			trip = MapperManager.readValue(tripJson.toString(), MMTripData.class);
			// The vehicle has its own try, so a vehicle failure also leaves the screen but still
			// lets tollPrice be read below.
			try{
				vehicle = MapperManager.readValue(getIntent().getStringExtra("vehicle").toString(), MMVehicle.class);
			}catch(Exception e){
				e.printStackTrace();
				onBackPressed();
			}
			
			// Defaults to 0.0 when the caller sent no toll price.
			tollPrice = getIntent().getDoubleExtra("tollPrice", 0.0d);
			
		}catch (Exception e) {
			onBackPressed();
		}
		if(((TextView)findViewById(R.id.txtTitle))!=null)((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.trip_create_route));			
				
		// Without Play Services, map stays null; initGUI then fails on map.clear and its catch
		// only logs the error.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (errorCode != ConnectionResult.SUCCESS)
			GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1122).show();
		else{
		    // Get a handle to the Map Fragment
			SupportMapFragment mf = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMain));
		    map = mf.getMap();
		    map.setMyLocationEnabled(true);
		    map.getUiSettings().setMyLocationButtonEnabled(true);
		    map.setMyLocationEnabled(true);
		}
		
		SearchRouteTask task = new SearchRouteTask();
		// From Honeycomb on, the task runs on the thread-pool executor instead of the serial
		// default; older versions fall back to execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {	
			task.execute((Void)null);
		}
				
		//Track events
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Crear trayecto: seleccionar ruta");
	}

	@Override
	protected void initComponents() {
		//Header
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
        imgBack = ((ImageView)findViewById(R.id.imgBack));
        imgBack.setVisibility(View.VISIBLE);
              	
      	//Route Layout
      	lLayoutCreateRouteButton = findViewById(R.id.lLayoutCreateRouteButton);
      	txtRoute =  ((TextView)findViewById(R.id.txtRoute));
      	txtCreateRouteButton = ((TextView)findViewById(R.id.txtCreateRouteButton));
      	listView = (ListView)findViewById(R.id.listRoutes);
      	    	
      	//Fonts
  		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf"); 
        ((TextView)findViewById(R.id.txtTitle)).setTypeface(tf);
        txtCreateRouteButton.setTypeface(tf);
  		tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
  		txtRoute.setTypeface(tf);  		
  		
	}

	@Override
	protected void initListeners() {
		lLayoutCreateRouteButton.setOnClickListener(defaultClickListener);
        imgBack.setOnClickListener(defaultClickListener);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// A tap marks the row in the adapter; the selection listener below does the same.
	        	route = (MapQuestRoute)mAdapter.getItem(position);
	        	mAdapter.setSelected(position);
	        	itemSelected = position;
	        	initGUI();
	        }
	    });
        // Unlike the click listener, this path also calls notifyDataSetChanged so the list redraws
        // its highlighted row.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				route = (MapQuestRoute)mAdapter.getItem(position);
				mAdapter.setSelected(position);
				itemSelected = position;
				mAdapter.notifyDataSetChanged();
				initGUI();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
	}
	
	 @Override
     public void onBackPressed() {
		 finish();
         overridePendingTransition(R.anim.enter_left, R.anim.leave_right);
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
	protected void onDestroy() {
		super.onDestroy();
		//Unregister
		unregisterReceiver(closeActivity);	
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try{
			// Only the trip JSON and toll price are written, and any serialisation error is logged
			// and otherwise ignored.
			outState.putString("trip", trip.toJson().toString());
			outState.putDouble("tollPrice", tollPrice);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Redraws every route, then frames the camera on the trip's first and last stop.
	 */
	private void initGUI(){
		try{
			//Show route		    
		    map.clear();
		    
		    // Unselected routes are drawn grey first so the blue selected route is drawn last, on
		    // top; with three routes and itemSelected 1, routes 0 and 2 go grey, then 1 goes blue.
		    for(int i=0; i<mAdapter.getCount(); i++)
		    	if(i != itemSelected )
		    		drawRoute(mAdapter.getItem(i), Color.GRAY);
		    drawRoute(mAdapter.getItem(itemSelected), Color.BLUE);
		    
		    // Only the first and last stops set the bounds, so intermediate stops outside that box
		    // can fall outside the view.
		    LatLngBounds bounds = (new LatLngBounds.Builder())
		    		.include(new LatLng( ((MMPoint) trip.getStops().get(0)).getLatitude(), ((MMPoint) trip.getStops().get(0)).getLongitude())) 
		    		.include(new LatLng( ((MMPoint) trip.getStops().get(trip.getStops().size()-1)).getLatitude(), ((MMPoint) trip.getStops().get(trip.getStops().size()-1)).getLongitude())).build();
		    CameraPosition currentPlace = map.getCameraPosition();
		    if(map.getMyLocation() != null)
		    	CameraUpdateFactory.newCameraPosition( (new CameraPosition.Builder())
		    		.target(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()))
		    		.zoom(11).bearing(currentPlace.bearing).tilt(currentPlace.tilt).build());
		    // The padding keeps the end markers away from the map edges.
		    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,(int) getResources().getDimension(R.dimen.padding_map));
		    map.animateCamera(cu);
		}catch (Exception e) {
			Log.e("MokMok", "Error mostrar ruta: "+e.getMessage());
		}
	}
	
	/**
	 * The marker icons are set on GoogleMapsUtils before every drawRoute call, so each route is
	 * drawn with the origin, destination and waypoint icons from this activity.
	 */
	private void drawRoute(MapQuestRoute route, int color) {
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_origin);
		MarkerIcon originIcon = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		GoogleMapsUtils.setOriginIcon(originIcon);
		
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_destination);
		MarkerIcon targetIcon = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		GoogleMapsUtils.setTargetIcon(targetIcon);
		
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_waypoint);
		MarkerIcon waypointIcon = new MarkerIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		GoogleMapsUtils.setWaypointIcon(waypointIcon);
				
		GoogleMapsUtils.drawRoute(route, map, color);
	}
	
    
   	//OnClickListener
   	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.lLayoutCreateRouteButton:
				// route stays null until the search has returned usable routes, so the button does
				// nothing before that.
				if(route != null){
					// The toll price from the caller goes into the request together with the
					// route's distance, time, toll flag and points.
					MMRequestRoute reqRoute = new MMRequestRoute(route.getDistance(), route.getTimeInSeconds(), route.hasToll(), tollPrice, route.getPoints());
					trip.setRoute(reqRoute);
					Intent intent = new Intent(TripsSelectPathActivity.this, TripsResumeActivity.class);
					intent.putExtra("trip", trip.toJson().toString());
					try{
						// If the vehicle cannot be serialised, for example when it is null, the
						// error is only logged and the next screen is not started.
						intent.putExtra("vehicle", vehicle.toJSONData().toString());
						TripsSelectPathActivity.this.startActivity(intent);
						overridePendingTransition(R.anim.enter_right, R.anim.nothing);
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
				break;
			case R.id.imgBack:
				onBackPressed();
				break;
			}
		}
   	};
    
   	//Broadcast
   	private BroadcastReceiver closeActivity = new BroadcastReceiver() {
   		@Override
   		public void onReceive(Context context, Intent intent) {
   			// finish is posted to the UI thread.
   			runOnUiThread(new Runnable() {
   				public void run() {
   					finish();
   				}
   			});
   		}
   	};
   	
   	/**
   	 * Shows a plain list dialog whose item taps run an empty handler.
   	 */
   	public void showDialog(CharSequence[] items){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
    /**
	 * Method to lock the view during the search of the routes
	 * @param lock true to lock the view and show the loading indicator
	 */
	private void lockView(boolean lock) {
		// Disables the create-route button and the back icon while the loading overlay is visible.
		lLayoutCreateRouteButton.setEnabled(!lock);
		lLayoutCreateRouteButton.setEnabled(!lock);
		imgBack.setEnabled(!lock);
		if(!lock){
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		}else{
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Runs the route search off the UI thread and locks the view around it.
	 */
	private class SearchRouteTask extends FewlapsAsyncTask<Void, Object, ArrayList<MapQuestRoute>>{
		private Exception exception = null;			
    	
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((TextView)findViewById(R.id.txtLoading)).setText(getString(R.string.loading_update_user));
            lockView(true);
	    }
		@Override
		protected ArrayList<MapQuestRoute> doInBackground(Void... params) {
			try {
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				for(MMPoint p : trip.getStops()){
					points.add(new LatLng(p.getLatitude(), p.getLongitude()));
				}
				return MapquestLib.getRoutes(points);
			} catch (NoMapKeyException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NoEnoughtPointsException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<MapQuestRoute> result) {
			lockView(false);
			// Rejects a null or empty result, and also a lone route with fewer than three points;
			// for example, one route with two points shows the empty-route toast.
			if(result != null && result.size() != 0 && !(result.size() == 1 && result.get(0).getPoints().size() <3)){
				mAdapter = new RouteAdapter(getBaseContext(), R.layout.item_route, result);
				// itemSelected is still 0 here, which matches route being set to item 0 on the
				// next line.
				mAdapter.setSelected(itemSelected);
				route = mAdapter.getItem(0);
				listView.setAdapter(mAdapter);
				// With exactly one route, the static label replaces the list, since there is
				// nothing to choose between.
				txtRoute.setVisibility(mAdapter.getCount() == 1?View.VISIBLE:View.GONE);
				listView.setVisibility(mAdapter.getCount() == 1?View.GONE:View.VISIBLE);
				initGUI();
	        }else{
	        	Toast.makeText(getBaseContext(), getString(R.string.info_trip_route_empty), Toast.LENGTH_LONG).show();
	        }
		}
	}
}
