/*
 * Shows the passenger requests for one trip, grouped into sections by request status; the trip
 * arrives as a string extra mapped to MMTripData. populateObjectList fetches the list in a
 * background task, and the adapter's confirm and reject actions each run their own task. Every
 * task that gets back an ArrayList swaps it into requestsList and calls loadRequests to rebuild
 * the sections. Each task locks the view before it runs and unlocks it in a finally block. After a
 * successful confirm or reject the refresh flag is set, and onBackPressed returns RESULT_OK only
 * then.
 */
package es.zenravia.mokmok.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMRequestsSectionAdapter;
import es.zenravia.mokmok.model.MMPassenger;
import es.zenravia.mokmok.model.MMStatePassenger;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.ui.HeaderListView;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class RequestsActivity extends BaseFragmentActivity implements MMRequestsSectionAdapter.ActionPassengerListener {

	private static final int REQUEST_QUALIFICATION = 9999;
	// Views
	private ImageView imgBack, imgLoading;
	private TextView txtRequestsEmpty;
	// Lista
	private HeaderListView list;
	private MMRequestsSectionAdapter mAdapter;
	/**
	 * Replaced, not refilled, by each task's list result; loadRequests reads it to build the
	 * sections.
	 */
	protected ArrayList<MMPassenger> requestsList;
	/**
	 * Sections given to the adapter. It is created on the first non-empty load and cleared and
	 * refilled after that, so the same list object is reused.
	 */
	private ArrayList<MMStatePassenger> statesRequest;
	// Lista por estados
	private HashMap<Integer, MMStatePassenger> hshStates = new HashMap<Integer, MMStatePassenger>();
	// Viaje
	protected MMTripData trip;
	// Refresco
	private boolean refresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_trips);

		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.requests_title));
		requestsList = new ArrayList<MMPassenger>();

		// Leemos el viaje
		try {
			// A missing extra leaves obj null and throws here, as does a string that does not map.
			// Either way the screen closes before any fetch starts.
			String obj = getIntent().getStringExtra("trip");
			trip = MapperManager.readValue(obj.toString(), MMTripData.class);
		} catch (Exception e) {
			onBackPressed();
			return;
		}

		// Cargando peticiones
		populateObjectList();
	}

	@Override
	protected void initComponents() {

		super.initComponents();
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		list = (HeaderListView) findViewById(R.id.listSearchTrips);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		// The trip-search layout is reused, so the list and the empty-state text come from its
		// ids, and the empty text is replaced here.
		txtRequestsEmpty = (TextView) findViewById(R.id.txtTripsEmpty);
		txtRequestsEmpty.setText(getString(R.string.requests_empty));

		// Fuentes.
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

	// Listeners
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack:
				// Volver atras
				setResult(RESULT_OK);
				onBackPressed();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBackPressed() {

		// The incoming intent goes back as result data. The code is RESULT_OK only if a confirm or
		// reject succeeded during this visit, and the leave-down animation replaces the default
		// exit.
		Intent intent = getIntent();
		setResult(refresh ? RESULT_OK : RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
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
	 * Only shows or hides the loading overlay; no views are disabled, so list actions stay
	 * clickable while a task runs.
	 */
	protected void lockView(boolean locked) {
		if (!locked) {
			// Apagar gif
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			// Cargando gif
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	// ----------------------------------------------------------
	// Requests methods
	// ----------------------------------------------------------
	protected void loadRequests() {

		// With passengers, it rebuilds the grouped sections and a new adapter. With none, it keeps
		// the old adapter, shows the empty text and hides the list.
		if (requestsList.size() > 0) {
			hshStates.clear();
			if (statesRequest == null) {
				statesRequest = new ArrayList<MMStatePassenger>();
			} else {
				statesRequest.clear();
			}
			ArrayList<MMPassenger> confirmeds = new ArrayList<MMPassenger>();
			ArrayList<MMPassenger> requests = new ArrayList<MMPassenger>();
			ArrayList<MMPassenger> denied = new ArrayList<MMPassenger>();
			ArrayList<MMPassenger> anuleds = new ArrayList<MMPassenger>();
			// Lectura de datos
			for (MMPassenger p : requestsList) {
				// Status -3 shares the cancelled section with -1, which is its key. A status not
				// listed here is left out of every section.
				switch (p.getStatus()) {
				case -3:
				case -1:
					// Petición anulada
					anuleds.add(p);
					break;
				case 1:
					// Petición confirmada
					confirmeds.add(p);
					break;
				case 0:
					// Petición pendiente de confirmacion
					requests.add(p);
					break;
				case -2:
					// Petición denegada
					denied.add(p);
					break;
				}
			}
			if (confirmeds.size() > 0) {
				// Empty groups get no section, so the map holds at most four entries, each keyed
				// by its status.
				hshStates.put(1, new MMStatePassenger(1, confirmeds));
			}
			if (requests.size() > 0) {
				hshStates.put(0, new MMStatePassenger(0, requests));
			}
			if (denied.size() > 0) {
				hshStates.put(-2, new MMStatePassenger(-2, denied));
			}
			if (anuleds.size() > 0) {
				hshStates.put(-1, new MMStatePassenger(-1, anuleds));
			}
			// HashMap order is arbitrary, so the sort that follows, by MMStatePassenger's own
			// ordering, is what fixes the section order.
			statesRequest.addAll(hshStates.values());
			// Ordenamos los estados
			Collections.sort(statesRequest);
			// A new adapter is built on each rebuild, with this activity registered to receive its
			// confirm and reject actions.
			mAdapter = new MMRequestsSectionAdapter(this, R.layout.item_request, statesRequest, trip);
			mAdapter.addActionPassengerListener(this);
			// View changes go through runOnUiThread, which runs at once when already on the UI
			// thread, as it is from onPostExecute.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					list.setAdapter(mAdapter);
					txtRequestsEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// Refrescamos
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtRequestsEmpty.setVisibility(View.VISIBLE);
					if (list != null) {
						list.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	// ----------------------------------------------------------
	// Trips request methods. Private - Asynchronous
	// ----------------------------------------------------------
	/**
	 * GET REQUESTS
	 * 
	 */
	protected void populateObjectList() {
		try {
			// Without user data no request is made, and the empty state shows because requestsList
			// is still empty.
			if (MMApplication.getInstance().getUserData() != null) {
				GetRequestsTripTask mRequestsTask = new GetRequestsTripTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mRequestsTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mRequestsTask.execute((Void) null);
				}
			} else {
				// Sin usuario
				lockView(false);
				loadRequests();
			}

		} catch (Exception e) {
			Log.e("MokMok", "Read requests error: " + e.getMessage());
		}
	}

	private class GetRequestsTripTask extends FewlapsAsyncTask<Void, Object, Object> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Starts at -1 so that a call that throws still yields an Integer code for showError.
			Object response = -1;
			try {
				response = RESTManager.wsGetRequests(trip.getId());
			} catch (Exception e) {
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				// The old list is cleared even when the result is an error; the display only
				// changes through loadRequests.
				requestsList.clear();
				if ((result != null) && (result instanceof ArrayList<?>)) {
					requestsList = (ArrayList<MMPassenger>) result;
					loadRequests();
				} else {
					// Any result that is not a list is taken as an Integer code; another type
					// would throw ClassCastException, which the empty catch absorbs.
					showError((Integer) result, null);
				}
			} catch (Exception e) {
				// Ninguna accion
			} finally {
				lockView(false);
			}
		}
	}

	/**
	 * Called by the adapter for a row's reject action; the passenger becomes the task's only
	 * parameter, read back as params[0].
	 */
	@Override
	public void onRejectedPassenger(MMPassenger passenger) {
		CancelRequestTask cancelTask = new CancelRequestTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			cancelTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, passenger);
		} else {
			cancelTask.execute(passenger);
		}
	}

	private class CancelRequestTask extends FewlapsAsyncTask<MMPassenger, Object, Object> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Object doInBackground(MMPassenger... params) {
			Object response = null;
			MMPassenger p = params[0];
			try {
				// Rejects by the pair of passenger user id and trip id. The service answers with
				// an Integer code, null, or the request list that replaces requestsList.
				response = RESTManager.wsCancelRequests(p.getUser().getId(), trip.getId());
				// A null or Integer answer is returned unchanged, and a thrown call also ends as
				// null.
				if ((response == null) || (response instanceof Integer)) {
					return response;
				}
				response = (ArrayList<MMPassenger>) response;
			} catch (Exception e) {
				exception = e;
				response = null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				if ((result != null) && (result instanceof ArrayList<?>)) {
					// Set before the swap, so a successful reject marks the caller for a reload
					// even if rebuilding the sections throws.
					refresh = true;
					requestsList.clear();
					requestsList = (ArrayList<MMPassenger>) result;
					// Refrescamos
					loadRequests();
				} else {
					showError((Integer) result, null);
				}
			} catch (Exception e) {
				// Ninguna accion
			} finally {
				lockView(false);
			}
		}
	}

	@Override
	public void onConfirmedPassenger(MMPassenger passenger) {
		ConfirmRequestTask confirmTask = new ConfirmRequestTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			confirmTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, passenger);
		} else {
			confirmTask.execute(passenger);
		}
	}

	/**
	 * Same flow as CancelRequestTask with the confirm endpoint; its result is handled the same way
	 * and also sets refresh.
	 */
	private class ConfirmRequestTask extends FewlapsAsyncTask<MMPassenger, Object, Object> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Object doInBackground(MMPassenger... params) {
			Object response = null;
			MMPassenger p = params[0];
			try {
				// Confirms by the same pair of user id and trip id that the reject uses.
				response = RESTManager.wsConfirmRequests(p.getUser().getId(), trip.getId());
				if ((response == null) || (response instanceof Integer)) {
					return response;
				}
				response = (ArrayList<MMPassenger>) response;
			} catch (Exception e) {
				exception = e;
				response = null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				if ((result != null) && (result instanceof ArrayList<?>)) {
					refresh = true;
					requestsList.clear();
					requestsList = (ArrayList<MMPassenger>) result;
					// Refrescamos
					loadRequests();
				} else {
					showError((Integer) result, null);
				}
			} catch (Exception e) {
				// Ninguna accion
			} finally {
				lockView(false);
			}
		}
	}
}
