/*
 * Shows the signed-in user's past trips, either the ones they drove or the ones they rode in,
 * grouped by calendar day with the newest day first. onCreate checks the radio button for the
 * stored trips type and calls populateObjectList, which runs GetHistoryTask to fetch the history
 * off the UI thread when user data exists; onResume fetches again only when the application
 * reports a modification. The task's onPostExecute replaces tripList and calls loadTrips, which
 * filters by filterSelected, groups trips into hshDays by the midnight of their departure, sorts
 * them, and binds a section adapter to either list or listDriver. lockView(true) runs before the
 * fetch, and lockView(false) runs in the finally block of onPostExecute.
 */
package es.zenravia.mokmok.activities;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMTripsHistorySectionAdapter;
import es.zenravia.mokmok.model.MMDayTrip;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class TripsHistoryActivity extends BaseTripsActivity {

	// Buttons
	private ImageView imgBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the list's id
		list.setId(2);

		// Set the title text
		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.trips_history_title));

		// Check the radio button of the stored trips type
		if (PreferenceUtil.getTripsType() == DRIVER.intValue()) {
			((RadioButton) findViewById(R.id.rbProposalHistoryDriver)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.rbProposalHistoryUser)).setChecked(true);
		}

		// Execute the task to get the history trips
		populateObjectList();

		// Send the track to Google Analytics
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Historial de trayectos");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh fetch happens only when the application flags a change, so otherwise the list
		// loaded in onCreate is kept.
		if (MMApplication.getInstance().isModified()) {
			populateObjectList();
		}
	}

	/**
	 * Find the components on the UI, assign the default actions and set the listener for each object when applied
	 */
	@Override
	protected void initComponents() {
		super.initComponents();

		// Images
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);

		// Set text when the list is empty
		((TextView) findViewById(R.id.txtTripsEmpty)).setText(getString(R.string.trips_history_empty));
		
		// Indicate the component shows History
		segmentText.setVisibility(View.GONE);
		segmentTextHistory.setVisibility(View.VISIBLE);
	}

	/**
	 * Assign the listener to the different buttons and views when the interaction is needed on calling activity
	 */
	@Override
	protected void initListeners() {
		super.initListeners();

		imgBack.setOnClickListener(defaultClickListener);
	}

	/**
	 * Listener definition for the click events
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Only the back image is handled, and clicks from any other view id are ignored.
			switch (view.getId()) {
				case R.id.imgBack:
					onBackPressed();
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Displays proper AsyncTask to get the data and populate the objectList
	 */
	@Override
	protected void populateObjectList() {

		try {
			if (MMApplication.getInstance().getUserData() != null) {
				GetHistoryTask getTripsTask = new GetHistoryTask();
				// From API 11 the task is sent to the thread pool executor, and older versions
				// fall back to plain execute.
				if (Build.VERSION.SDK_INT >= 11) {
					getTripsTask
							.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getTripsTask.execute((Void) null);
				}
			} else {
				lockView(false);
				loadTrips();
			}

		} catch (Exception e) {
			// Exceptions are only logged, so the screen keeps whatever lock state and list it had.
			Log.e("MokMok", "Read history trips error: " + e.getMessage());
		}
	}

	/**
	 * Load all the trips into the adapter with the trips type
	 */
	@Override
	protected void loadTrips() {
		ArrayList<MMTrip> selectedsTrips;
		
		// An empty tripList goes to the else branch, which clears the day groups and shows the
		// empty text.
		if (tripList.size() > 0) {
			selectedsTrips = new ArrayList<MMTrip>();
			int user = MMApplication.getInstance().getUserData().getId();
			for(MMTrip m : tripList) {
				// A trip counts as driven when its driver id equals the user's id, so DRIVER keeps
				// the user's own trips and USER keeps everyone else's.
				if (m.getDriver().getId() == user && filterSelected == DRIVER)
					selectedsTrips.add(m);
				else if (m.getDriver().getId() != user && filterSelected == USER)
					selectedsTrips.add(m);
			} 
			
		hshDays.clear();
		if (dayTrips == null) {
			dayTrips = new ArrayList<MMDayTrip>();
		} else {
			dayTrips.clear();
		}

		Calendar cal = GregorianCalendar.getInstance();

		for (MMTrip trip : selectedsTrips) {
			cal.setTime(new Date(trip.getDepartureTime()));
			// Departure is truncated to midnight in the default time zone, so for example
			// 14:35:20.500 becomes 00:00:00.000 of the same day and every trip that day shares one
			// hshDays key.
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			MMDayTrip day = hshDays.get(cal.getTime());
			// The first trip of a day creates its MMDayTrip, whose dateSelected is that midnight
			// in milliseconds, and later trips of the same day join it.
			if (day == null) {
				day = new MMDayTrip();
				day.setDateSelected(cal.getTimeInMillis());
				hshDays.put(cal.getTime(), day);
			}
			day.getTrips().add(trip);
		}

		// Using a HashMap not ensure sorting
		dayTrips.addAll(hshDays.values());

		// Sorting each day-trips
		for (MMDayTrip dt : dayTrips) {
			ArrayList<MMTrip> l = dt.getTrips();
			// Trips within a day are ordered by MMTrip's own natural ordering.
			Collections.sort(l);
			dt.setTrips(l);
		}

		Collections.sort(dayTrips, new Comparator<MMDayTrip>() {
			@Override
			public int compare(MMDayTrip item1, MMDayTrip item2) {
				// Comparing item2 to item1 reverses the order, so a day later than another sorts
				// before it and the newest day comes first.
				return new Date(item2.getDateSelected()).compareTo(new Date(item1.getDateSelected()));
			}
		});

		mAdapter = new MMTripsHistorySectionAdapter(TripsHistoryActivity.this, R.layout.item_trip_user, dayTrips);

		// View changes are posted to the UI thread, while grouping and adapter building happen on
		// the calling thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dayTrips.size() > 0) {
					// The adapter is bound only to the list for the current filter, and the other
					// list is hidden just below.
					if (filterSelected == USER) {
						list.setAdapter(mAdapter);
					} else if (filterSelected == DRIVER) {
						listDriver.setAdapter(mAdapter);
					}

					txtTripsEmpty.setVisibility(View.GONE);
					list.setVisibility((filterSelected == USER) ? View.VISIBLE : View.GONE);
					listDriver.setVisibility((filterSelected != USER) ? View.VISIBLE : View.GONE);
				} else {
					txtTripsEmpty.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
					listDriver.setVisibility(View.GONE);
				}
			}
		});
		} else {
			// dayTrips is still null if no trips were ever grouped.
			if (dayTrips != null) {
				dayTrips.clear();
			}
			if (mAdapter != null) {
				// This lets an adapter that is already bound reflect the cleared dayTrips.
				mAdapter.notifyDataSetChanged();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtTripsEmpty.setVisibility(View.VISIBLE);
					if (list != null) {
						list.setVisibility(View.GONE);
					}
					if (listDriver != null) {
						listDriver.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private class GetHistoryTask extends FewlapsAsyncTask<Void, Object, Object> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;
			try {
				result = RESTManager.wsGetHistoryTrips();
			} catch (Exception e) {
				exception = e;
				// On failure the task returns -1 in place of a list, and onPostExecute passes that
				// code to showError.
				result = -1;
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			try {
				// Only an ArrayList result is taken as trips, and any other result is cast to an
				// Integer error code.
				if (result != null && result instanceof ArrayList) {
					tripList.clear();
					tripList = (ArrayList<MMTrip>) result;
					loadTrips();

				} else {
					showError(((Integer) result).intValue(), null);
				}
			} catch (Exception e) {
				return;
			} finally {
				// The view is unlocked whether loading succeeded, showed an error or threw.
				lockView(false);
			}
		}
	}
}
