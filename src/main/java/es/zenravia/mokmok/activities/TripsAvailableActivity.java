/*
 * Lists the trips returned for an earlier search, grouped by departure day and keyed by the trip
 * id passed in the intent. populateObjectList picks one of two background tasks based on the
 * coincidence extra. Either task's result replaces tripList, and loadTrips buckets the trips into
 * day groups, sorts them and shows them through a search section adapter on the single list. Both
 * tasks lock the view before the request and unlock it once the result has been handled. A reload
 * also runs on resume when the application's modified flag is set.
 */
package es.zenravia.mokmok.activities;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMTripsSearchSectionAdapter;
import es.zenravia.mokmok.model.MMDayTripExtended;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class TripsAvailableActivity extends BaseTripsActivity {
	
	// Trips
	protected ArrayList<MMTripExtended> tripList;
	/**
	 * These fields hold the extended trip model and are the ones read and written by this class's
	 * loadTrips and tasks.
	 */
	protected ArrayList<MMDayTripExtended> dayTrips;
	protected MMTripsSearchSectionAdapter mAdapter;
	/**
	 * Keyed by the local midnight of each departure day; it is cleared at the start of every
	 * non-empty load.
	 */
	protected HashMap<Date, MMDayTripExtended> hshDays = new HashMap<Date, MMDayTripExtended>();
	
	// Extras
	private int tripId;
	/**
	 * Taken from the coincidence extra; it selects which search task populateObjectList starts.
	 */
	private boolean isCoincidence;
	
	// Views
	private ImageView imgBack;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		list.setId(3);
		
		// Set title
		((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.trips_available_title));
		
		isCoincidence = getIntent().getBooleanExtra("coincidence", false);
		// tripId defaults to -1 when the extra is missing and is sent as is to either request.
		tripId = getIntent().getIntExtra("tripId", -1);
		
		populateObjectList();
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Trayectos disponibles de búsqueda anterior");
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
        // The flag is cleared before reloading so a later resume does not fetch again unless it is
        // set anew.
        if(MMApplication.getInstance().isModified()){
        	MMApplication.getInstance().setModified(false);
			populateObjectList();
        }
	}
	
	@Override
    public void onPause(){
        super.onPause();
    }
	
	@Override
	public void onBackPressed(){
		// Back finishes this screen with a slide-down exit animation; the back icon leads here
		// too.
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		
		// Menu
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		
		// Find views
		imgBack = (ImageView)findViewById(R.id.imgBack);
		
		// Setup views
		imgBack.setVisibility(View.VISIBLE);
		
		((TextView)findViewById(R.id.txtTripsEmpty)).setText(getString(R.string.trips_available_empty));
		
		// The segment controls and their bar are hidden, since this screen shows one list without
		// role filtering.
		segmentText.setVisibility(View.GONE);
		segmentTextHistory.setVisibility(View.GONE);
		findViewById(R.id.viewSegments).setVisibility(View.GONE);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		
		// Set listeners
		imgBack.setOnClickListener(defaultClickListener);
	}
	
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void populateObjectList(){try{
		// Check if user is logged in
		if (MMApplication.getInstance().getUserData() != null){
			// With the coincidence extra set, searchByCoincidence is used; otherwise the
			// available-trips request is made. Both requests use tripId.
			if(!isCoincidence){
				// Execute get available trips task
				GetAvailableTripsTask task = new GetAvailableTripsTask();
				// The thread pool executor is used from API 11, and plain execute() before that.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					task.execute();
				}
			}
			else{
				// Get trips by coincidence
				GetTripsByCoincidenceTask task = new GetTripsByCoincidenceTask();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					task.execute();
				}
			}
		}
		else{
			// Without a signed-in user no request is made; loadTrips works on whatever tripList
			// holds, which is null before any successful fetch and leads to the empty state.
			lockView(false);
			loadTrips();
		}
	}catch(Exception e){Log.e("MokMok", "Read available trips error: " + e.getMessage());}}
	
	protected void loadTrips(){
		// No role filtering happens here: every returned trip is grouped. The null check covers
		// the case where no fetch has succeeded yet.
		if (tripList != null && tripList.size() > 0){
			ArrayList<MMTripExtended> selectedsTrips = tripList;
			MMApplication.getInstance().getUserData().getId();
			
			hshDays.clear();
			
			if(dayTrips == null){
				dayTrips = new ArrayList<MMDayTripExtended>();
			}
			else{
				dayTrips.clear();
			}
			
			Calendar calAux = GregorianCalendar.getInstance();
			MMDayTripExtended dayTripAux = null;
			
			// Group trips by day in hash map
			for(MMTripExtended trip : selectedsTrips){
				// Each departure is truncated to local midnight, so all trips of one calendar day
				// share one MMDayTripExtended.
				calAux.setTime(new Date(trip.getDepartureTime()));
				calAux.set(Calendar.MINUTE, 0);
				calAux.set(Calendar.HOUR_OF_DAY, 0);
				calAux.set(Calendar.SECOND, 0);
				calAux.set(Calendar.MILLISECOND, 0);
				
				if((dayTripAux = hshDays.get(calAux.getTime())) == null){
					dayTripAux = new MMDayTripExtended();
					dayTripAux.setDateSelected(calAux.getTimeInMillis());
					hshDays.put(calAux.getTime(), dayTripAux);
				}
				
				dayTripAux.getTrips().add(trip);
			}
			
			// Hash map order is undefined, hence the sort of each day's trips and then of the
			// days.
			dayTrips.addAll(hshDays.values());
			
			for(MMDayTripExtended day : dayTrips){
				ArrayList<MMTripExtended> l = day.getTrips();
				Collections.sort(l);
				day.setTrips(l);
			}
			
			Collections.sort(dayTrips);
			
			// Create adapter
			mAdapter = new MMTripsSearchSectionAdapter(this, R.layout.item_trip_user, dayTrips, false, 0);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					list.setAdapter(mAdapter);
					
					txtTripsEmpty.setVisibility(View.GONE);
					txtTripsInfo.setVisibility(View.GONE);
					
					list.setVisibility(View.VISIBLE);
				}
			});
		}
		else{
			// In the empty case only the current adapter is notified; the empty text is shown and
			// the list is hidden.
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					txtTripsInfo.setVisibility(View.GONE);
					txtTripsEmpty.setVisibility(View.VISIBLE);
					
					if(list != null){
						list.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	// Async Task
	/** Get trips by coincidence **/
	private class GetTripsByCoincidenceTask extends FewlapsAsyncTask<Void, Object, Object>{

		// Exception
		private Exception exception = null;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			// The view stays locked until the finally block of onPostExecute.
			lockView(true);
		}
		
		@Override
		protected Object doInBackground(Void... params){
			try{
				return RESTManager.searchByCoincidence(tripId);
			}
			catch (Exception error){
				exception = error;
				// Failures become -1, which onPostExecute passes on to showError.
				return -1;
			}
		}
		
		@Override
		protected void onPostExecute(Object result){
			super.onPostExecute(result);
			
			try{
				// Check result
				if (result == null || !(result instanceof ArrayList<?>)){
					// Something went wrong
					showError(((Integer)result).intValue(), null);
				}
				else{
					// Clear list and replace with new data
					if(tripList != null){
						tripList.clear();
					}
					
					// The previous list is emptied, and tripList then points at the returned list.
					tripList = (ArrayList<MMTripExtended>)result;
					
					// Show trips
					loadTrips();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Unlocking in finally leaves the screen usable after any outcome.
				lockView(false);
			}
		}
	}
	
	/** Get available trips task **/
	private class GetAvailableTripsTask extends FewlapsAsyncTask<Void, Object, Object>{

		// Exception
		private Exception exception = null;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			lockView(true);
		}
		
		@Override
		protected Object doInBackground(Void... params){
			try{
				// Same flow as the coincidence task, but it calls wsGetAvailableTrips with tripId.
				return RESTManager.wsGetAvailableTrips(tripId);
			}
			catch (Exception error){
				exception = error;
				return -1;
			}
		}
		
		@Override
		protected void onPostExecute(Object result){
			super.onPostExecute(result);
			
			try{
				// Check result
				if (result == null || !(result instanceof ArrayList<?>)){
					// Something went wrong
					showError(((Integer)result).intValue(), null);
				}
				else{
					// Clear list and replace with new data
					if(tripList != null){
						tripList.clear();
					}
					
					tripList = (ArrayList<MMTripExtended>)result;
					
					// Show trips
					loadTrips();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				lockView(false);
			}
		}
	}
}
