/*
 * Lists the trips that belong to one reservation. onCreate reads "reqId" and the trip JSON from
 * the intent, then populateObjectList runs GetTripsTask when a user is logged in; without a user
 * it unlocks the view and calls loadTrips with the trip's luggage at once. The task stamps the
 * user's id on the trip, asks the server for its trips and keeps only those with a matching
 * request id. onPostExecute puts them into tripList and passes the trip's luggage to loadTrips.
 */
package es.zenravia.mokmok.activities;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;

import java.util.ArrayList;

public class InfoTripsRequestActivity extends BaseTripsRequestActivity {

	protected MMTripExtended trip;
	private int reqId; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.trips_search_trips_title));
		
		// Defaults to -1 when the extra is missing, which then matches only trips whose request id
		// is -1.
		reqId = getIntent().getIntExtra("reqId", -1);
		try {
			String json = this.getIntent().getStringExtra("trip");
			trip = MapperManager.readValue(json.toString(), MMTripExtended.class);
		} catch (Exception e) {
			onBackPressed();
		}
		populateObjectList();
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Solicitudes de plaza del trayecto");
	}
	
	@Override
	protected void populateObjectList() {
		try {
			//Read trips
			if(MMApplication.getInstance().getUserData() != null){
				GetTripsTask task = new GetTripsTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				else
					task.execute((Void)null);
			}else{
				lockView(false);
				loadTrips(trip.getLuggage());
			}
		}catch(Exception ex){
			Log.e("MokMok", "Read vehicles error: " + ex.getMessage());
		}
	}
	
	private class GetTripsTask extends FewlapsAsyncTask<Void, Object, Object> {
		private Exception exception = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... voids) {
			ArrayList<MMTripExtended> list = new ArrayList<MMTripExtended>();
			try {
				trip.setUserId(MMApplication.getInstance().getUserData().getId());
				Object objResult = RESTManager.wsGetDatesTrips(trip);
				// Any other result type, or an exception kept in exception, ends in -1, which
				// onPostExecute passes to showError.
				if(objResult != null && objResult instanceof ArrayList<?>){
					ArrayList<MMTripExtended> tempList = (ArrayList<MMTripExtended>)objResult; 
					// Keep only the trips of the requested reservation
					for(MMTripExtended t : tempList){
						if(t.getReqId()==reqId)
							list.add(t);
					}
					return list;
				}
			} catch (Exception ex) {
				exception = ex;
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try{
				// tripList is cleared first, so an error leaves it empty; exceptions such as a
				// failed cast are swallowed, and the finally block still releases the loading
				// overlay.
				tripList.clear();
				if(result != null && result instanceof ArrayList<?>){
	    			tripList = (ArrayList<MMTripExtended>)result;
	    			loadTrips(trip.getLuggage());
	        	}else{
	        		showError((Integer)result, null);
	        	}
			}catch(Exception ex){
				//do nothing
			}finally{
				lockView(false);
			}
		}
	}
}
