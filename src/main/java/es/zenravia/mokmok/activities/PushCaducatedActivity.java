/*
 * Tells the user that a trip has expired and lets them publish it again on new dates. Its title,
 * id and departure time come from intent extras, at creation or through onNewIntent, and updateUI
 * shows them as formatted text. Publishing opens CalendarActivity for a result. The returned dates
 * go to AddTripDatesTask, which gives each date the old departure's hour and minute and sends the
 * list to the server.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class PushCaducatedActivity extends BaseFragmentActivity {

	private TextView txtTripCaducated;
	private TextView txtTripCaducatedPublish;
	private TextView txtTripCaducatedCancel;
	private String nameTrip;
	/**
	 * Departure of the expired trip in epoch milliseconds. Its hour and minute are reused for
	 * every new date.
	 */
	private long departureTime;
	private int tripId;

	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch(view.getId()) {
				// Request code 1 ties this launch to the check in onActivityResult. "search" false
				// and "caducated" true set the mode the calendar opens in.
				case R.id.txtTripCaducatedPublish:
					Intent intent = new Intent(getApplicationContext(), CalendarActivity.class);
					ArrayList<Long> dates = new ArrayList<>();
					intent.putExtra("search", false);
					intent.putExtra("caducated", true);
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.enter_down, R.anim.nothing);
					break;
				case R.id.txtTripCaducatedCancel:
					finish();
					break;
			}
		}

		// Shows a message with a single OK button that only closes the dialog. It is skipped when
		// the activity is finishing, and any exception is swallowed.
		private void showDialog(String mensaje) {
			try {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PushCaducatedActivity.this);
				alertDialogBuilder.setTitle(getString(R.string.help));
				alertDialogBuilder.setMessage(mensaje);
				alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// nothing
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				if (!isFinishing())
					alertDialog.show();
			} catch (Exception ex) {

			}
		}
	};

	///Android Life Cycle
	///////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_trip_caducated);
		try {
			if (getIntent().hasExtra("tripId")) {
				nameTrip = getIntent().getStringExtra("title");
				tripId = getIntent().getIntExtra("tripId", -1);
				departureTime = getIntent().getLongExtra("departureTime", -1);
				// Either value left at its -1 default ends the screen without showing anything.
				if (tripId == -1 || departureTime == -1)
					finish();
				else {
					updateUI();
					MMApplication.getInstance().sendGoogleAnalyticsTrack("Trayecto caducado");
				}
			} else
				finish();
		} catch (Exception ex) {
			ex.printStackTrace();
			onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		processExtraData();
	}

	private void processExtraData() {
		pushRecieved();
	}

	/**
	 * Replaces all three values from the new intent and redraws. Unlike onCreate, it does not
	 * check for the -1 defaults.
	 */
	private void pushRecieved() {
		nameTrip = getIntent().getStringExtra("title");
		tripId = getIntent().getIntExtra("tripId", -1);
		departureTime = getIntent().getLongExtra("departureTime", -1);
		updateUI();
	}

	///Init Methods
	///////////////////////////////////////////////////////////////
	@Override
	protected void initComponents() {
		super.initComponents();

		txtTripCaducated = (TextView) findViewById(R.id.txtTripCaducated);
		txtTripCaducatedPublish = (TextView) findViewById(R.id.txtTripCaducatedPublish);
		txtTripCaducatedCancel = (TextView) findViewById(R.id.txtTripCaducatedCancel);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/SignPainter.ttf");
		((TextView) findViewById(R.id.txtCaducatedLabel1)).setTypeface(tf);

		tf = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Light.otf");
		txtTripCaducated.setTypeface(tf);
		((TextView) findViewById(R.id.txtCaducatedLabel2)).setTypeface(tf);
		((TextView) findViewById(R.id.txtCaducatedLabel3)).setTypeface(tf);
		tf = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Regular.otf");
		txtTripCaducatedPublish.setTypeface(tf);
		txtTripCaducatedCancel.setTypeface(tf);
	}

	@Override
	protected void initListeners() {
		txtTripCaducatedPublish.setOnClickListener(defaultClickListener);
		txtTripCaducatedCancel.setOnClickListener(defaultClickListener);
	}

	/**
	 * caducated_trip_info is an HTML format string filled with the trip name and the departure
	 * time. FORMAT_SHOW_TIME shows the time of day only, not the date.
	 */
	private void updateUI() {
		txtTripCaducated.setText(Html.fromHtml(String.format(getString(R.string.caducated_trip_info), nameTrip, DateUtils.formatDateTime(this, departureTime, DateUtils.FORMAT_SHOW_TIME))));
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the calendar request (code 1) with at least one date start the upload.
		// A cancelled or empty pick changes nothing.
		if (data != null && requestCode == 1) {
			ArrayList<Long> dates = (ArrayList<Long>) data.getSerializableExtra("dates");
			if (dates != null && dates.size() > 0)
				attemptAddTrips(dates);
		}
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	///Asyncs
	///////////////////////////////////////////////////////////////
	private void lockView(boolean lock) {
		txtTripCaducatedCancel.setEnabled(!lock);
		txtTripCaducatedPublish.setEnabled(!lock);
		if (!lock) {
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	private class AddTripDatesTask extends FewlapsAsyncTask<Void, Object, Integer> {
		private Exception exception = null;
		private final ArrayList<Long> newDates;

		public AddTripDatesTask(ArrayList<Long> newDates) {
			this.newDates = newDates;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);

		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Keeps -1 if building the list or the request throws, so onPostExecute takes the
			// error branch.
			Integer response = -1;
			try {
				ArrayList<Long> dates = new ArrayList<>();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(departureTime);
				long timeOfDay = 0;
				// For a departure at 08:30, timeOfDay = 8·3,600,000 + 30·60,000 = 30,600,000 ms.
				// Seconds and milliseconds are dropped. The largest value, 23:59, fits in an int.
				timeOfDay += c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
				timeOfDay += c.get(Calendar.MINUTE) * 60 * 1000;
				for (Long date : newDates) {
					// Reassigning the loop variable boxes a new Long. newDates keeps its original
					// values, and only the copy in dates is shifted.
					date += timeOfDay;
					dates.add(date);
				}
				response = RESTManager.wsAddTripDates(tripId, dates);	
			} catch (Exception e) {
				exception = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				// On success the application is flagged as modified and the screen closes without
				// unlocking, because it is going away. On failure the view is unlocked and
				// showError receives the code.
				if (result >= 0) {
					MMApplication.getInstance().setModified(true);
					Toast.makeText(getApplicationContext(), getString(R.string.info_trip_calendar_add_dates), Toast.LENGTH_LONG).show();
					finish();
				} else {
					lockView(false);
					if (exception != null)
						exception.printStackTrace();
					showError(result, null);
				}
			} catch (Exception ex) {
				// If showing the toast or error throws, the view is still unlocked so the user can
				// retry or cancel.
				lockView(false);
			}
		}
	}

	@SuppressLint("NewApi")
	private void attemptAddTrips(ArrayList<Long> dates) {
		AddTripDatesTask task = new PushCaducatedActivity.AddTripDatesTask(dates);
		// executeOnExecutor needs API 11, which is why NewApi is suppressed. Older devices fall
		// back to execute.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute((Void) null);
	}
}
