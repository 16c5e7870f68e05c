/*
 * Shows the passengers of one trip, which arrives as JSON in the "trip" extra. Each onResume calls
 * populateObjectList, which runs GetPassengersTask in the background when user data exists. The
 * task fetches the passengers for the trip id and replaces passengersList, and loadPassengers then
 * sorts the list and either binds a new adapter or shows the empty-state text. lockView shows the
 * loading overlay while the request runs. An OK result from the qualify screen sets refresh, and
 * that flag makes onBackPressed report RESULT_OK to the caller.
 */
package es.zenravia.mokmok.activities;

import android.app.Activity;
import android.content.Intent;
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
import es.zenravia.mokmok.adapters.MMPassengerExtendedAdapter;
import es.zenravia.mokmok.model.MMPassenger;
import es.zenravia.mokmok.model.MMPassengerExtended;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PassengersActivity extends BaseFragmentActivity {

	/**
	 * Request code checked in onActivityResult; only a RESULT_OK under this code marks the list as
	 * changed and reloads it.
	 */
	public static final int REQUEST_CODE_QUALIFY = 12;

	protected MMTripData trip;
	protected ArrayList<MMPassengerExtended> passengersList;
	
	private ListView list;
	private ImageView imgBack, imgLoading;
	private TextView txtRequestsEmpty;
	private MMPassengerExtendedAdapter mAdapter;

	/**
	 * Set once a qualify result comes back OK and never reset, so any later back press returns
	 * RESULT_OK.
	 */
	private boolean refresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.passengers_title));

		passengersList = new ArrayList<MMPassengerExtended>();
		
		// A missing "trip" extra throws on tripJson.toString(), and a bad JSON string fails in
		// readValue; either way the catch closes the screen.
		try {
			String tripJson = getIntent().getStringExtra("trip");
			trip = MapperManager.readValue(tripJson.toString(), MMTripData.class);
		} catch (Exception e) {
			onBackPressed();
		}
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		findViewById(R.id.imgMenu).setVisibility(View.GONE);

		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		
		list = (ListView) findViewById(R.id.listPassengers);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		txtRequestsEmpty = (TextView) findViewById(R.id.txtTripsEmpty);
		txtRequestsEmpty.setText(getString(R.string.qualify_empty));

		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		((TextView) findViewById(R.id.txtTitle)).setTypeface(face);
		face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");

		txtRequestsEmpty.setTypeface(face);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		imgBack.setOnClickListener(defaultClickListener);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		// Hands the launching intent back unchanged, so the caller receives its own extras along
		// with the result code.
		setResult(this.refresh ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the screen comes to the front, including the first start and returns
		// from the qualify screen.
		populateObjectList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * true starts the spinner and shows the overlay; false stops the spinner and hides the
	 * overlay.
	 */
	protected void lockView(boolean lock) {

		if (!lock) {
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	private void loadPassengers() {

		if (passengersList.size() > 0) {

			// Rebuilds the adapter on every non-empty load, so the list always shows the latest
			// sorted data.
			Collections.sort(passengersList, new Comparator<MMPassenger>() {
				@Override
				public int compare(final MMPassenger object1, final MMPassenger object2) {
					// String.compareTo orders by character code, so the sort is case-sensitive:
					// "Zoe" sorts before "ana" because 'Z' (90) is lower than 'a' (97).
					return object1.getUser().getName().compareTo(object2.getUser().getName());
				}
			});

			mAdapter = new MMPassengerExtendedAdapter(this, R.layout.item_request, trip.getId(), passengersList, trip);

			// runOnUiThread runs the code at once when already on the UI thread and posts it
			// otherwise, so loadPassengers works from either thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					list.setAdapter(mAdapter);
					txtRequestsEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				}
			});

		} else {
			// The existing adapter still holds the previous list, which onPostExecute has just
			// cleared, so notifying it empties the visible rows.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtRequestsEmpty.setVisibility(View.VISIBLE);
					if (list != null)
						list.setVisibility(View.GONE);
				}
			});
		}
	}
	
	protected void populateObjectList() {
		try {

			// Without user data no request is made, and the current list is shown as it is, which
			// is the empty view on a first load.
			if (MMApplication.getInstance().getUserData() != null) {
				GetPassengersTask task = new GetPassengersTask();

				// From Honeycomb on, the task runs on the thread-pool executor; older devices use
				// plain execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute((Void) null);
				}
			} else {
				lockView(false);
				loadPassengers();
			}

		} catch (Exception e) {
			// Failures here are only logged; the screen keeps whatever it showed before.
			Log.e("MokMok", "Read requests error: " + e.getMessage());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CODE_QUALIFY:
				if (resultCode == RESULT_OK) {
					this.refresh = true;
					// If the passenger JSON is missing or fails to parse, the reload below is
					// skipped and only the stack trace is printed.
					try {
						String passengerJson = data.getStringExtra("passenger");
						MMPassengerExtended passenger = MapperManager.readValue(passengerJson.toString(), MMPassengerExtended.class);
						
						populateObjectList();
					} catch (Exception e) {
						try {
							e.printStackTrace();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				break;
		}

	}

	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.imgBack:
					onBackPressed();
					break;
			}
		}
	};

	// ***************************************************************************************
	// Get trip passengers
	private class GetPassengersTask extends FewlapsAsyncTask<Void, Object, Object> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... params) {

			// Returns the response of wsGetPassengers, or -1 on any exception; onPostExecute tells
			// the two apart by type.
			Object response = null;

			try {
				response = RESTManager.wsGetPassengers(trip.getId());
			} catch (Exception e) {
				this.exception = e;
				response = -1;
			}

			return response;
		}

		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			try {

				// Clears the list the current adapter is bound to before the reference is replaced
				// below.
				passengersList.clear();

				// An ArrayList response becomes the new list; any other value, such as the -1
				// failure marker, is passed to showError as an Integer code.
				if (result != null && result instanceof ArrayList) {
					passengersList = (ArrayList<MMPassengerExtended>) result;
					loadPassengers();
				} else {
					showError((Integer) result, null);
				}

			} catch (Exception e) {
			} finally {
				// Always hides the loading overlay, even when loading or error display throws.
				lockView(false);
			}
		}
	}
}
