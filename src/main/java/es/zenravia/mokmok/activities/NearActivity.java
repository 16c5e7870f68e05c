/*
 * Lists trips that start near the user's position, optionally narrowed to a destination picked on
 * a map screen. On create it activates CurrentLocationProvider and calls populateObjectList at
 * once; the listener calls it again on the first fix and then deactivates the provider.
 * populateObjectList builds the origin and starts SearchTripsByPositionTask, which locks the view,
 * calls RESTManager off the UI thread, then fills tripList or shows an error and restores the
 * filter label and icons. The filter row opens NearMapActivity for a result, onActivityResult
 * parses the returned JSON point into destination and re-queries, and the cancel icon clears it.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.location.CurrentLocationProvider;
import es.zenravia.mokmok.model.MMLatLng;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;

import java.util.ArrayList;

public class NearActivity extends BaseTripsRequestActivity {
	private TextView txtFilterDestination = null;
	private ImageView imgCancel = null;
	private ImageView imgSearch = null;
	private View viewFilterDestination = null;

	private CurrentLocationProvider cLocation;
	/**
	 * Last position read from cLocation; it is only overwritten when a new last location exists,
	 * so a later call without a fix reuses it.
	 */
	private LatLng location;
	protected MMTripRequestData trip;
	/**
	 * Origin sent to the search; it is set from location but never cleared, so it stays null only
	 * until the first position is known.
	 */
	private MMLatLng origin;
	/**
	 * Destination filter; null means search by origin only. Set from the map result and cleared by
	 * the cancel icon.
	 */
	private MMLatLng destination;
	/**
	 * Point parsed from the map result; its city fills the filter label whenever destination is
	 * non-null.
	 */
	private MMPoint destinationPoint;

	/**
	 * Request code matched in onActivityResult so only the map screen's result is handled.
	 */
	private static final int REQUEST_CODE_DESTINATION = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMApplication.getInstance().setActivityPositionSelected(4);
		cLocation = new CurrentLocationProvider(this);
		// The listener reruns the search on a location change and then deactivates the provider,
		// so at most one update triggers a refresh.
		cLocation.activate(new LocationSource.OnLocationChangedListener() {			
			@Override
			public void onLocationChanged(Location l) {
				populateObjectList();
				cLocation.deactivate();
			}
		});
		// This first call uses whatever last location already exists; with none, it only sets the
		// filter label and icons.
		populateObjectList();
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Cerca de ti");
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Deactivated here too because the listener only deactivates after a location arrives.
		cLocation.deactivate();
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		findViewById(R.id.imgMenu).setVisibility(View.VISIBLE);
		findViewById(R.id.imgBack).setVisibility(View.GONE);
		((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.trip_near_1_title));
		imgCancel = (ImageView) findViewById(R.id.imgCancel);
		imgSearch = (ImageView) findViewById(R.id.imgSearch);
		txtFilterDestination = (TextView) findViewById(R.id.txtFilterDestination);
		viewFilterDestination = findViewById(R.id.viewFilterDestination);
		viewFilterDestination.setVisibility(View.VISIBLE);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtFilterDestination.setTypeface(tf);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		viewFilterDestination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(NearActivity.this, NearMapActivity.class);
				// Passes the current destination so the map screen can open centred on it.
				if (destination != null) {
					i.putExtra("position", destination.toLatLng());
				}
				startActivityForResult(i, REQUEST_CODE_DESTINATION);
			}
		});
		imgCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Clears the filter, empties and hides the list, then searches again with origin
				// only.
				imgCancel.setVisibility(View.INVISIBLE);
				txtFilterDestination.setText(getResources().getString(R.string.trip_near_destination));
				destination = null;
				tripList.clear();
				findViewById(R.id.listSearchTrips).setVisibility(View.GONE);
				populateObjectList();
			}			
		});
	}	
	
	@Override
	public void onBackPressed() {
		// Back calls closeApp instead of the default behaviour.
		closeApp();
	}
	
	@Override
	protected void populateObjectList() {
		// Prefers the provider's last location; otherwise location keeps its previous value.
		if (cLocation.getLastLocation() != null) {
			location = new LatLng(cLocation.getLastLocation().getLatitude(), cLocation.getLastLocation().getLongitude());
		}
		if (location != null) {
			origin = new MMLatLng(location.latitude, location.longitude);
		}
		if (origin != null) {
			try {
				SearchTripsByPositionTask task = new SearchTripsByPositionTask();
				// From Honeycomb on the task runs on FewlapsAsyncTask.THREAD_POOL_EXECUTOR; older
				// versions use execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
				else {
					task.execute(new Void[]{(Void) null});
				}
			} 
			catch (Exception e) {
				Log.e("MokMok", "Read trips error: " + e.getMessage());
			}
		}
		else {
			// With no origin nothing is searched; only the label and cancel/search icons are set
			// to match the destination state.
			if (destination == null) {
				txtFilterDestination.setText(getResources().getString(R.string.trip_near_button));
				imgCancel.setVisibility(View.INVISIBLE);
				imgSearch.setVisibility(View.VISIBLE);
			}
			else {
				txtFilterDestination.setText(String.format(getResources().getString(R.string.trip_near_destination_value), destinationPoint.getCity()));
				imgCancel.setVisibility(View.VISIBLE);
				imgSearch.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Handle the destination chosen on the map screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Cancelled results and other request codes are ignored, so back on the map keeps the
	    // current filter and list.
	    if (requestCode == REQUEST_CODE_DESTINATION && resultCode == RESULT_OK) {
	    	imgCancel.setVisibility(View.VISIBLE);
	    	imgSearch.setVisibility(View.INVISIBLE);
	    	tripList.clear();
	    	findViewById(R.id.listSearchTrips).setVisibility(View.GONE);
	    	try {
	    		// The extra is the JSON of MMPoint.toJsonData from NearMapActivity; a parse error
	    		// is only printed, leaving the list cleared and the old destination in place.
	    		String obj = data.getStringExtra("destination");
	    		destinationPoint = MapperManager.readValue(obj.toString(), MMPoint.class);
	    		destination = new MMLatLng(destinationPoint.getLatitude(), destinationPoint.getLongitude());
				populateObjectList();
	    	}
	    	catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	@Override
	protected void loadTrips(int duration) {
		// After the base load, the empty-list text is chosen by whether a destination filter is
		// active.
		super.loadTrips(duration);
		if (destination != null) {
			txtTripsEmpty.setText(getString(R.string.trip_near_empty_with_destination));
		}
		else {
			txtTripsEmpty.setText(getString(R.string.trip_near_empty));
		}
	}
	
	@Override
	protected void lockView(boolean lock) {
		// Adds the cancel icon and filter row to the lock so the filter can't change while a
		// search runs.
		super.lockView(lock);
		imgCancel.setEnabled(!lock);
		viewFilterDestination.setEnabled(!lock);
	}		
	
	/**
	 * Searches trips from the current position, optionally filtered by destination.
	 */
	private class SearchTripsByPositionTask extends FewlapsAsyncTask<Void, Object, Object[]> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Locks before the request; onPostExecute unlocks in its finally block.
			lockView(true);
			txtFilterDestination.setText(getResources().getString(R.string.trip_near_destination));
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			try {
				// Result shape: result[0] is an ArrayList of trips on success, otherwise an
				// Integer error code, with an optional argument in result[1] for showError.
				return RESTManager.wsSearchTripsByPosition(origin, destination);
			} 
			catch (Exception e) {
				exception = e;
				Object[] result = new Object[1];
				// -1 is the error code passed to showError when the call throws.
				result[0] = -1;
				return result;
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);
			try {
				tripList.clear();
				// Any result[0] that is not an ArrayList is treated as an error code and cast to
				// Integer.
				if (result != null && result[0] instanceof ArrayList) {
					tripList = (ArrayList) result[0];
					loadTrips(0);
				} 
				else {
					if (result.length > 1) {
						Object[] arguments = {result[1]}; 
						showError((Integer)result[0], arguments);
					}
					else {
						showError((Integer)result[0], null);
					}
				}				
				// Same label and icon rules as the no-origin branch of populateObjectList.
				if (destination == null) {
					txtFilterDestination.setText(getResources().getString(R.string.trip_near_button));
					imgCancel.setVisibility(View.INVISIBLE);
					imgSearch.setVisibility(View.VISIBLE);
				}
				else {
					txtFilterDestination.setText(String.format(getResources().getString(R.string.trip_near_destination_value), destinationPoint.getCity()));
					imgCancel.setVisibility(View.VISIBLE);
					imgSearch.setVisibility(View.INVISIBLE);
				}
			} 
			catch (Exception e) {
				return;
			}
			finally {
				// Runs even when the block above returns from its catch, so the view is always
				// unlocked.
				lockView(false);
			}
		}
		
	}
}
