/*
 * Shows the passengers of one trip, identified by the "tripId" extra and fetched from the server
 * in the background. onCreate and onResume both call populateObjectList, which starts a
 * GetPassengersTask only when a user is logged in. The task shows the loading overlay, calls
 * RESTManager.wsGetPassengers off the UI thread, then refills passengersList without the logged-in
 * user and hands it to loadPassengers. loadPassengers switches between the list and the
 * empty-state text, and both back paths finish with RESULT_OK.
 */
package es.zenravia.mokmok.activities;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMPassengerAdapter;
import es.zenravia.mokmok.model.MMPassenger;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;

public class ListPassengersActivity extends BaseFragmentActivity {

	private ListView list;
	private MMPassengerAdapter mAdapter;
	private ArrayList<MMPassenger> passengersList;
	private TextView txtDriversEmpty;
	private ImageView imgBack;
	private ImageView imgLoading;
	/**
	 * -1 marks a missing "tripId" extra; the value is still passed to the server call unchanged.
	 */
	private int tripId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_drivers);

		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.passengers_title));
		
		tripId=getIntent().getIntExtra("tripId",-1);
		
		passengersList = new ArrayList<MMPassenger>();

		populateObjectList();
		
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Pasajeros del trayecto");
		
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		
		findViewById(R.id.imgMenu).setVisibility(ImageView.GONE);
		
		imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setVisibility(ImageView.VISIBLE);
		
		list = (ListView)findViewById(R.id.listDrivers);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		txtDriversEmpty = (TextView) findViewById(R.id.txtDriversEmpty);
		txtDriversEmpty.setText(R.string.passengers_empty);
		
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		((TextView) findViewById(R.id.txtTitle)).setTypeface(typeFace);
		
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtDriversEmpty.setTypeface(typeFace);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		imgBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				onBackPressed();
			}
		});
	}


	@Override
	public void onBackPressed() {
		this.setResult(RESULT_OK);
		this.finish();
		this.overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	
	/**
	 * Obtiene el listado de pasajeros del trayecto desde el servidor.<br>
	 */
	protected void populateObjectList() {
		try {
			if(MMApplication.getInstance().getUserData()!=null){
    			
				GetPassengersTask task = new GetPassengersTask();
				

				// Uses the thread-pool executor where the API level supports executeOnExecutor;
				// older levels fall back to plain execute.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                	task.execute((Void) null);
                }
				
			}else{//Sin usuario logado se muestra la lista sin pedir pasajeros
				// With no user there is nothing to fetch, so the overlay is hidden and
				// loadPassengers shows the current passengersList. That list is empty on first
				// creation, so the empty text appears.
				lockView(false);
				loadPassengers();
			}
		} catch (Exception e) {
			Log.e("MokMok", "Read passengers error: " + e.getMessage());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		populateObjectList();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	

	/**
	 * Muestra u oculta el indicador de carga.<br><br>
	 * @param locked Indicador de bloqueo de vista.<br>
	 */
	private void lockView(boolean locked) {
		
		
		if(!locked){
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		}else{
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}

	}
	
	private void loadPassengers(){
		
		// A non-empty list gets a fresh adapter each time, while the empty case only refreshes an
		// existing adapter and hides the ListView behind the empty text.
		if(passengersList.size() > 0){
			mAdapter = new MMPassengerAdapter(this, R.layout.item_driver, passengersList);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					list.setAdapter(mAdapter);
					txtDriversEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				}
			});
		}else{
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtDriversEmpty.setVisibility(View.VISIBLE);
					if(list != null)
						list.setVisibility(View.GONE);
				}
			});
		}
	}
	
	
	/**
	 * Clase utilizada para obtener desde MM el listado de pasajeros de un trayecto.<br><br>
	 */
	private class GetPassengersTask extends FewlapsAsyncTask<Void, Object, Object>{

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Object doInBackground(final Void... voids) {
			// Starts as the Integer -1 so that a REST call that throws reaches onPostExecute as an
			// error code for showError rather than as a list.
			Object result = -1;
			
			try{
				result = RESTManager.wsGetPassengers(tripId);
			} catch (final Exception e){
				this.exception = e;
			}

			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			try {
				// Any ArrayList is treated as the passenger list, and every other non-null result
				// is cast to Integer as an error code, e.g. -1 from a failed call.
				if(result != null && result instanceof ArrayList<?>){
					passengersList.clear();
					// Skips entries whose user id equals the logged-in user's id, so the viewer
					// never appears in the list; e.g. users 4, 7 and 9 with viewer 7 yields 4 and
					// 9.
					for(MMPassenger p:(ArrayList<MMPassenger>)result)
						if(p.getUser().getId()!=MMApplication.getInstance().getUserData().getId())
							passengersList.add(p);
					loadPassengers();
				}else{
					showError((Integer)result, null);
				}		
			} catch (final Exception e) {
				Log.e("MokMok", "Read passengers error: " + e.getMessage());
				passengersList.clear();
				loadPassengers();
				showError(-1, null);
			}finally{
				// Runs on every path so the overlay started in onPreExecute is always hidden.
				lockView(false);
			}
		}
	}
	
}
