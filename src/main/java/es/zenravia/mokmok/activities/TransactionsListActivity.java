/*
 * Shows the user's balance transactions grouped by day, newest first. onCreate calls
 * populateObjectList, which starts GetTransactionsTask only when user data exists. The task shows
 * the loading overlay, fetches the list from RESTManager, stores it in transactionsList and calls
 * loadTansactions. loadTansactions buckets transactions by local midnight in hshDays and copies
 * the buckets into dayTransactions. It then sorts the transactions within each day and the days
 * themselves in descending order, and binds the result to the HeaderListView through a new
 * MMTransactionsSectionAdapter. An empty result shows the empty-message view instead of the list.
 */
package es.zenravia.mokmok.activities;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMTransactionsSectionAdapter;
import es.zenravia.mokmok.model.MMDayTransactions;
import es.zenravia.mokmok.model.MMTransaction;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.ui.HeaderListView;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class TransactionsListActivity extends BaseFragmentActivity {

	/**
	 * Day groups handed to the adapter; on each reload this list is cleared instead of replaced.
	 */
	ArrayList<MMDayTransactions> dayTransactions;
	private ArrayList<MMTransaction> transactionsList;

	/**
	 * Maps a day's local-midnight Date to its group; it is cleared at the start of each non-empty
	 * load.
	 */
	private HashMap<Date, MMDayTransactions> hshDays = new HashMap<Date, MMDayTransactions>();

	private ImageView imgBack;
	private ImageView imgLoading;
	private HeaderListView list;
	private MMTransactionsSectionAdapter mAdapter;
	private TextView txtTansactionsEmpty;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transactions);

		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.transactions_title));
		// Starts empty, so loadTansactions sees size 0 and shows the empty state until a fetch
		// fills the list.
		transactionsList = new ArrayList<MMTransaction>();
		populateObjectList();
		MMApplication.getInstance().sendGoogleAnalyticsTrack("Movimientos de saldo");
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);

		list = (HeaderListView) findViewById(R.id.listTransactions);

		imgLoading = (ImageView) findViewById(R.id.imgLoading);

		txtTansactionsEmpty = (TextView) findViewById(R.id.txtTransactionsEmpty);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
		((TextView) findViewById(R.id.txtTitle)).setTypeface(tf);

		tf = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		txtTansactionsEmpty.setTypeface(tf);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		imgBack.setOnClickListener(defaultClickListener);
	}

	// Get transactions
	protected void populateObjectList() {
		try {
			// Without user data no fetch is made: the overlay is hidden and the still-empty list
			// shows the empty message.
			if (MMApplication.getInstance().getUserData() != null) {
				GetTransactionsTask allObjectTask = new GetTransactionsTask();
				if (Build.VERSION.SDK_INT >= 11) {
					allObjectTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					allObjectTask.execute((Void) null);
				}
			} else {
				lockView(false);
				loadTansactions();
			}
		} catch (Exception ex) {
			Log.e("MokMok", "Read transactions error: " + ex.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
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

	// Block view
	private void lockView(boolean lock) {

		// true starts the loading animation and shows the overlay; false stops the animation and
		// hides it.
		if (!lock) {
			LoadingIconUtil.stopLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(imgLoading);
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	// load transactions
	private void loadTansactions() {

		if (transactionsList.size() > 0) {
			hshDays.clear();

			if (dayTransactions == null) {
				dayTransactions = new ArrayList<MMDayTransactions>();
			} else {
				dayTransactions.clear();
			}

			// One Calendar is reused for every transaction. Each millisecond date is truncated to
			// midnight in the default time zone, so transactions at 09:10 and 14:35 on the same
			// day share one key.
			Calendar cal = GregorianCalendar.getInstance();
			for (MMTransaction transaction : transactionsList) {
				cal.setTime(new Date(transaction.getDate()));
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				Date key = cal.getTime();

				MMDayTransactions d = hshDays.get(key);
				if (d == null) {
					d = new MMDayTransactions();
					// The stored midnight millis are what the day comparator below sorts on.
					d.setDateSelected(cal.getTimeInMillis());
					hshDays.put(key, d);
				}

				d.getTransactions().add(transaction);
			}

			// HashMap values come back in no defined order, which is why both sorts follow.
			dayTransactions.addAll(hshDays.values());

			for (MMDayTransactions dt : dayTransactions) {
				ArrayList<MMTransaction> l = dt.getTransactions();
				Collections.sort(l, new Comparator<MMTransaction>() {

					public int compare(MMTransaction lhs, MMTransaction rhs) {
						// Comparing rhs to lhs gives descending order, so a transaction at 18:00
						// is listed before one at 09:00 on the same day.
						return (Long.valueOf(rhs.getDate())).compareTo(lhs.getDate());
					}
				});
				dt.setTransactions(l);
			}

			Collections.sort(dayTransactions, new Comparator<MMDayTransactions>() {

				public int compare(MMDayTransactions lhs, MMDayTransactions rhs) {
					// Days are also descending, so today's group precedes yesterday's.
					return (new Date(rhs.getDateSelected())).compareTo(new Date(lhs.getDateSelected()));
				}
			});

			mAdapter = new MMTransactionsSectionAdapter(this, R.layout.item_trip_driver, dayTransactions);
			// runOnUiThread runs the block at once when already on the UI thread, as it is when
			// called from onPostExecute.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					list.setAdapter(mAdapter);
					txtTansactionsEmpty.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// In the empty case an existing adapter is only notified; the list is hidden behind
			// the empty message.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					txtTansactionsEmpty.setVisibility(View.VISIBLE);

					if (list != null) {
						list.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private class GetTransactionsTask extends FewlapsAsyncTask<Void, Object, Object> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... params) {
			// The -1 default marks failure: any result that is not an ArrayList, including this
			// value when the call throws, goes to the showError branch.
			Object response = -1;
			try {
				response = RESTManager.wsGetTransactions();
			} catch (Exception ex) {
				ex.printStackTrace();
				exception = ex;
			}

			return response;
		}

		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);

			try {
				// instanceof is already false for null, so only list results reach
				// loadTansactions.
				if (result != null && result instanceof ArrayList<?>) {
					transactionsList.clear();
					transactionsList = (ArrayList<MMTransaction>) result;
					loadTansactions();
				} else {
					// ERROR
					showError(((Integer) result).intValue(), null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Runs on success and on error alike, so the overlay is always hidden when the
				// task finishes.
				lockView(false);
			}
		}
	}
}
