/*
 * Shows the signed-in user's trips grouped by departure day, split into trips the user drives and
 * trips by other drivers. populateObjectList starts GetTripsTask when a user is signed in. Its
 * result replaces tripList, and loadTrips filters it by the selected role, buckets it into day
 * groups through hshDays, sorts the groups and hands them to a section adapter on the matching
 * list. The view stays locked from onPreExecute until the end of onPostExecute. A reload also runs
 * on resume when the application's modified flag is set, and whenever the update broadcast arrives
 * while the screen is resumed.
 */
package es.zenravia.mokmok.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMTripsSectionAdapter;
import es.zenravia.mokmok.model.MMDayTrip;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class TripsActivity extends BaseTripsActivity {

	private View viewTripsMenu, viewTripsMenuCreate, viewTripsMenuSearch, viewTripsMenuNear;
	private TextView txtTripsMenuCreate, txtTripsMenuSearch, txtTripsMenuNear;
	private ImageView imgBack, imgAction;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		list.setId(0);
		MMApplication.getInstance().setActivityPositionSelected(0);
		
		// Set title
		((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.trips_title));
		
		// When launched with openProfile set, the profile editor is started right away over this
		// screen.
		if(getIntent().getBooleanExtra("openProfile", false)){
			Intent intent2 = new Intent(this, ProfileEditUserActivity.class);
			startActivity(intent2);
		}
		if(getIntent().getBooleanExtra("driver", false)){
			((RadioButton)findViewById(R.id.rbProposalDriver)).setChecked(true);
		}
		
		// The saved trips type is applied last, so it decides which of the two role buttons ends
		// up checked.
		if(PreferenceUtil.getTripsType() == DRIVER){
			((RadioButton)findViewById(R.id.rbProposalDriver)).setChecked(true);
		}
		else{
			((RadioButton)findViewById(R.id.rbProposalUser)).setChecked(true);
		}
		
		// The first load runs from onCreate; later ones come from onResume and from the broadcast
		// receiver.
		populateObjectList();
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Ver trayectos");
	}
	
	@Override 
	protected void onResume(){
		super.onResume();
		
		// Register BroadcastReceiver
        registerReceiver(updateTrips, new IntentFilter("es.zenravia.mokmok.broadcast.update_trips"), MMApplication.BROADCAST_PERMISSION, null);
		
        // The flag is reset before reloading so the next resume does not fetch again unless
        // something sets it anew.
        if(MMApplication.getInstance().isModified()){
        	MMApplication.getInstance().setModified(false);
			populateObjectList();
        }
	}
	
	@Override
    public void onPause(){
        super.onPause();
        // This pairs with the registration in onResume, so the receiver is active only between
        // resume and pause; unregistering a receiver that was never registered throws.
        unregisterReceiver(updateTrips);
    }
	
	@Override
	public void onBackPressed(){
		// Back is routed to closeApp() instead of the default handling.
		closeApp();
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		
		// Find views
		imgAction = (ImageView)findViewById(R.id.imgAction);
		
		// Setup views
		imgAction.setImageResource(R.drawable.ic_action_history);
		imgAction.setVisibility(View.VISIBLE);
		
		// Only the current-trips segment control is shown here; history is reached through
		// imgAction instead.
		segmentTextHistory.setVisibility(View.GONE);
		segmentText.setVisibility(View.VISIBLE);
		
		viewTripsMenu = findViewById(R.id.viewTripsMenu);
		viewTripsMenuCreate = findViewById(R.id.viewTripsMenuCreate);
		viewTripsMenuSearch = findViewById(R.id.viewTripsMenuSearch);
		viewTripsMenuNear = findViewById(R.id.viewTripsMenuNear);
		txtTripsMenuCreate = (TextView)findViewById(R.id.txtTripsMenuCreate);
		txtTripsMenuSearch = (TextView)findViewById(R.id.txtTripsMenuSearch);
		txtTripsMenuNear = (TextView)findViewById(R.id.txtTripsMenuNear);
		
		// Set typeface
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtTripsMenuCreate.setTypeface(tf);
		((TextView)findViewById(R.id.txtTripsMenuTitle)).setTypeface(tf);
		txtTripsMenuSearch.setTypeface(tf);
		txtTripsMenuNear.setTypeface(tf);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		
		// Set listeners
		imgAction.setOnClickListener(defaultClickListener);
		
		viewTripsMenuCreate.setOnClickListener(defaultClickListener);
		viewTripsMenuSearch.setOnClickListener(defaultClickListener);
		viewTripsMenuNear.setOnClickListener(defaultClickListener);
	}
	
	/**
	 * Handles the history icon and the three menu entries; history opens with a slide-down enter
	 * animation, while the others use the startActivity overload that takes a class.
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgAction:
				Intent intent = new Intent(TripsActivity.this, TripsHistoryActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_down, R.anim.nothing);
				break;
			case R.id.viewTripsMenuCreate:
				startActivity(TripsMapActivity.class);
				break;
			case R.id.viewTripsMenuSearch:
				startActivity(SearchTripsMapActivity.class);
				break;
			case R.id.viewTripsMenuNear:
				startActivity(NearActivity.class);
				break;
			}
		}
	};
	
	@Override
	protected void populateObjectList(){try{
		// Check if user is logged in
		if (MMApplication.getInstance().getUserData() != null){
			// Execute get all trips task
			GetTripsTask task = new GetTripsTask();
			// From API 11 the task is handed to the thread pool executor explicitly; older
			// versions use plain execute().
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				task.execute();
			}
		}
		else{
			// Without a signed-in user no request is made: the view is unlocked and loadTrips runs
			// on whatever tripList already holds.
			lockView(false);
			loadTrips();
		}
	}catch(Exception e){Log.e("MokMok", "Read trips error: " + e.getMessage());}}
	
	/**
	 * Builds the day-grouped sections from tripList; it is called after a fetch, or directly when
	 * no user is signed in.
	 */
	protected void loadTrips(){
		if (tripList.size() > 0){
			viewTripsMenu.setVisibility(View.INVISIBLE);
			
			// Filter by role of the user in the trip
			ArrayList<MMTrip> selectedsTrips = new ArrayList<MMTrip>();
			int user = MMApplication.getInstance().getUserData().getId();
			
			// A trip goes to the driver view when its driver id equals the user's id, and to the
			// user view when it differs; with user id 7 and DRIVER selected, only trips whose
			// driver id is 7 are kept.
			for(MMTrip mmTrip : tripList){
				if(mmTrip.getDriver().getId() == user && filterSelected == DRIVER){
					selectedsTrips.add(mmTrip);
				}
				else if(mmTrip.getDriver().getId() != user && filterSelected == USER){
					selectedsTrips.add(mmTrip);
				}
			}
			
			// hshDays and dayTrips are reused between loads, so both are emptied first to keep
			// days from a previous result out.
			hshDays.clear();
			
			if(dayTrips == null){
				dayTrips = new ArrayList<MMDayTrip>();
			}
			else{
				dayTrips.clear();
			}
			
			Calendar calAux = GregorianCalendar.getInstance();
			MMDayTrip dayTripAux = null;
			
			// Group trips by day in hash map
			for(MMTrip trip : selectedsTrips){
				// Truncating to midnight in the device time zone gives every trip of one calendar
				// day the same key: departures at 09:10 and 18:45 on the same day both map to that
				// day's 00:00:00.000.
				calAux.setTime(new Date(trip.getDepartureTime()));
				calAux.set(Calendar.MINUTE, 0);
				calAux.set(Calendar.HOUR_OF_DAY, 0);
				calAux.set(Calendar.SECOND, 0);
				calAux.set(Calendar.MILLISECOND, 0);
				
				// One MMDayTrip is created per day key and stamped with that midnight time; later
				// trips of the same day are appended to it.
				if((dayTripAux = hshDays.get(calAux.getTime())) == null){
					dayTripAux = new MMDayTrip();
					dayTripAux.setDateSelected(calAux.getTimeInMillis());
					hshDays.put(calAux.getTime(), dayTripAux);
				}
				
				dayTripAux.getTrips().add(trip);
			}
			
			// HashMap values come out in no defined order, so the trips inside each day and then
			// the days themselves are sorted by their natural ordering.
			dayTrips.addAll(hshDays.values());
			
			for(MMDayTrip day : dayTrips){
				ArrayList<MMTrip> l = day.getTrips();
				Collections.sort(l);
				day.setTrips(l);
			}
			
			Collections.sort(dayTrips);
			
			// Create adapter
			mAdapter = new MMTripsSectionAdapter(this, R.layout.item_trip_user, dayTrips);
			
			// runOnUiThread runs the block at once when already on the main thread and posts it
			// otherwise, so loadTrips works from either thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					segmentText.setVisibility(View.VISIBLE);
					
					// dayTrips can still be empty here when every trip belongs to the other role;
					// that case shows the role-specific empty texts.
					if (dayTrips.size() > 0){
						// The adapter is attached only to the list for the selected role, and the
						// visibility lines below show that list and hide the other.
						if (filterSelected == USER){
							list.setAdapter(mAdapter);
						}
						else if (filterSelected == DRIVER){
							listDriver.setAdapter(mAdapter);
						}
						
						txtTripsEmpty.setVisibility(View.GONE);
						txtTripsInfo.setVisibility(View.GONE);
						txtTripsEmptyLink.setVisibility(View.GONE);
						
						list.setVisibility(filterSelected == USER ? View.VISIBLE : View.GONE);
						listDriver.setVisibility(filterSelected == USER ? View.GONE : View.VISIBLE);
					}
					else{
						txtTripsEmpty.setVisibility(View.VISIBLE);
						txtTripsInfo.setVisibility(View.VISIBLE);
						txtTripsEmptyLink.setVisibility(View.VISIBLE);
						
						list.setVisibility(View.GONE);
						listDriver.setVisibility(View.GONE);
						
						txtTripsEmpty.setText(filterSelected == DRIVER ? getString(R.string.trips_driver_empty) : getString(R.string.trips_user_empty));
						txtTripsInfo.setText(filterSelected == DRIVER ? getString(R.string.trips_driver_empty_info) : getString(R.string.trips_user_empty_info));
					}
				}
			});
		}
		else{
			// With no trips, no new adapter is built; the existing one is emptied and notified.
			if(dayTrips != null){
				dayTrips.clear();
			}
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The menu hidden at the start of the non-empty branch is shown again.
					viewTripsMenu.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	// Async Task
	/** Get trips task **/
	private class GetTripsTask extends FewlapsAsyncTask<Void, Object, Object>{

		// Exception
		private Exception exception = null;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			// The view stays locked from here until the finally block of onPostExecute.
			lockView(true);
		}
		
		@Override
		protected Object doInBackground(Void... params){
			try{
				return RESTManager.wsGetTrips();
			}
			catch (Exception error){
				exception = error;
				// Any failure becomes the result -1, which onPostExecute passes to showError as an
				// error code.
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
					showError(result == null ? -1 : ((Integer)result).intValue(), null);
				}
				else{
					// Clear list and replace with new data
					tripList.clear();
					
					// The previous list is emptied, and tripList then points at the returned list
					// object.
					tripList = (ArrayList<MMTrip>)result;
					
					// Show trips
					loadTrips();
				}
			}catch(Exception e){
				Log.e("MokMok", "Read trips error: " + e.getMessage());
			}finally{
				// Unlocking in finally keeps the view usable even when showing the trips throws.
				lockView(false);
			}
		}
	}
	
	// Broadcast Receiver
 	private BroadcastReceiver updateTrips = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	  		runOnUiThread(new Runnable() {
				public void run(){
					// The flag is cleared as in onResume, so a broadcast-driven reload is not
					// followed by a second one on the next resume.
					MMApplication.getInstance().setModified(false);
					populateObjectList();
				}
			});
	    }
	};
}
