/*
 * Collects the search options for a trip whose origin and destination arrive as JSON strings in
 * the launching intent, then sends a filled MMTripRequestData as JSON to
 * SearchTripsRequestActivity. The date comes back from CalendarActivity through onActivityResult,
 * the time from a TimePickerDialog, and the luggage and three margins from list dialogs built in
 * the click listener. selectedDialog records which list is open, so the one item handler in
 * showDialog knows which field to set. List labels and stored values come from matching index
 * formulas in two places, so both must change together. A broadcast receiver registered in
 * onCreate and unregistered in onDestroy lets other screens close this one.
 */
package es.zenravia.mokmok.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SearchTripsOptionsActivity extends Activity {

	/**
	 * Constants
	 */
	protected static final int DESTINATION = 3;
	/**
	 * Values stored in selectedDialog so the shared list handler knows which option the open list
	 * belongs to.
	 */
	protected static final int ORIGIN = 2;
	protected static final int DEPARTURE = 1;
	protected static final int LUGGAGE = 0;

	/**
	 * Private members
	 */
	private View lLayoutSearchOptionsButton;
	private TextView txtSearchOptionsButton;
	private TextView txtSearchOptionsDateValue;
	private TextView txtSearchOptionsTimeValue;
	private TextView txtSearchOptionsLuggageValue;
	private TextView txtSearchOptionsDepartureMarginValue;
	private TextView txtSearchOptionsOriginMarginValue;
	private TextView txtSearchOptionsDestinationMarginValue;
	private String mDate;

	private ImageView imgBack;

	private MMTripRequestData trip;

	/**
	 * -1 until a list dialog is first opened; each list case sets it just before calling
	 * showDialog(items).
	 */
	private int selectedDialog = -1;
	private int luggage = 0;
	/**
	 * Distance margins are stored in metres (3 Km is 3000), departureMargin in minutes; onCreate
	 * replaces these zeros with defaults.
	 */
	private int destinationMargin = 0;
	private int departureMargin = 0;
	private int originMargin = 0;
	private LatLng originMapPosition = null;
	private LatLng destinationMapPosition = null;
	/**
	 * -1 means no time picked yet: attemptSearchOptions then refuses to search, and onCreateDialog
	 * starts the picker at the current time.
	 */
	private int mMinute = -1;
	private int mHour = -1;

	/**
	 * Listener to handle all user clicks
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on view id; date and time react to their container views, the other
			// options to their value text views.
			switch (v.getId()) {
			case R.id.lLayoutSearchOptionsButton:
				attemptSearchOptions();
				break;
			case R.id.viewSearchOptionsDateValue:
				// Passes the current departure time as a one-element list with the search flag;
				// the reply is matched in onActivityResult by the DEFAULT_KEYS_DIALER request
				// code.
				Intent intent = new Intent(getApplicationContext(),
						CalendarActivity.class);
				ArrayList<Long> date = new ArrayList<Long>();
				date.add(trip.getDepartureTime());
				intent.putExtra("dates", date);
				intent.putExtra("search", true);
				startActivityForResult(intent, Activity.DEFAULT_KEYS_DIALER);
				overridePendingTransition(R.anim.enter_down, R.anim.nothing);
				break;
			case R.id.viewSearchOptionsTimeValue:
				// Id 3 is the only case onCreateDialog builds; as a managed dialog it is created
				// on first use and reused after that.
				showDialog(3);
				break;
			case R.id.txtSearchOptionsDepartureMarginValue:
				selectedDialog = DEPARTURE;
				String time = "";
				// Twenty labels: x 1..5 gives 5'..25', 6..8 gives 30'/40'/50', 9..12 give fixed
				// hour labels, and 13..20 give 3h..10h. For example x=7 gives 30+1*10 = 40'. The
				// DEPARTURE branch of showDialog must produce the same sequence.
				CharSequence[] items = new String[20];
				for (int x = 1; x <= items.length; x++) {
					if (x < 6) {
						time = String.valueOf(x * 5) + "'";
					} else if (x < 9) {
						time = String.valueOf(30 + (x - 6) * 10) + "'";
					} else if (x == 9) {
						time = "1h";
					} else if (x == 10) {
						time = "1h30'";
					} else if (x == 11) {
						time = "2h'";
					} else if (x == 12) {
						time = "2h30'";
					} else {
						// x=20 gives 3+7 = 10h, the last entry.
						time = String.valueOf(3 + (x - 13) * 1) + "h";
					}
					items[x - 1] = time;
				}

				showDialog(items);
				break;
			case R.id.txtSearchOptionsOriginMarginValue:
				selectedDialog = ORIGIN;
				String distance = "";
				// Fourteen labels: x 1..3 gives 0.25, 0.5 and 0.75 Km, 4..8 gives 1.0..3.0 Km in
				// half steps, 9 gives 5 Km, and 10..14 gives 10..50 Km. Doubles print with a
				// decimal, so x=4 reads "1.0 Km".
				CharSequence[] itemsOrigin = new String[14];
				for (int x = 1; x <= itemsOrigin.length; x++) {
					if (x < 4) {
						distance = String.valueOf(x * 0.25) + " Km";
					} else if (x < 9) {
						distance = String.valueOf(1 + (x - 4) * 0.5) + " Km";
					} else if (x == 9) {
						distance = "5 Km";
					} else {
						distance = String.valueOf(10 + (x - 10) * 10) + " Km";
					}
					itemsOrigin[x - 1] = distance;
				}

				showDialog(itemsOrigin);
				break;
			case R.id.txtSearchOptionsDestinationMarginValue:
				selectedDialog = DESTINATION;
				String distanceDest = "";
				// Same table as the origin list; the DESTINATION branch of showDialog turns the
				// picked index back into metres.
				CharSequence[] itemsDest = new String[14];
				for (int x = 1; x <= itemsDest.length; x++) {
					if (x < 4) {
						distanceDest = String.valueOf(x * 0.25) + " Km";
					} else if (x < 9) {
						distanceDest = String.valueOf(1 + (x - 4) * 0.5)
								+ " Km";
					} else if (x == 9) {
						distanceDest = "5 Km";
					} else {
						distanceDest = String.valueOf(10 + (x - 10) * 10)
								+ " Km";
					}
					itemsDest[x - 1] = distanceDest;
				}

				showDialog(itemsDest);
				break;
			case R.id.txtSearchOptionsLuggageValue:
				selectedDialog = LUGGAGE;
				// Entries 0..3, so the picked index equals the luggage count.
				CharSequence[] itemsLuggage = new String[4];
				for (int x = 0; x < itemsLuggage.length; x++) {
					itemsLuggage[x] = "" + x;
				}

				showDialog(itemsLuggage);
				break;
			case R.id.imgBack:
				onBackPressed();
				break;
			default:
				break;
			}
		}

	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Kept so that attemptSearchOptions can apply the time to the chosen date and a
			// rebuilt picker can start from it; for example 9 and 5 display as "09:05h".
			mHour = hourOfDay;
			mMinute = minute;
			txtSearchOptionsTimeValue.setText(new StringBuilder().append(pad(hourOfDay))
					.append(":").append(pad(minute)) + "h");
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_search_trip_options);

		// Only senders holding MMApplication.BROADCAST_PERMISSION can deliver this action.
		// Registering first keeps the unregister in onDestroy matched even when parsing below
		// fails.
		registerReceiver(closeActivity, new IntentFilter("es.zenravia.mokmok.broadcast.search_trip"), MMApplication.BROADCAST_PERMISSION, null);

		trip = new MMTripRequestData();
		// A missing extra throws on toString and bad JSON throws in readValue; both are caught and
		// the screen is finished. finish() only schedules the close, so the rest of onCreate still
		// runs.
		try {
			String origin = (getIntent().getStringExtra("origin"));
			trip.setOrigin(MapperManager.readValue(origin.toString(), MMPoint.class));
			String destination = (getIntent().getStringExtra("destination"));
			trip.setDestination(MapperManager.readValue(destination.toString(), MMPoint.class));
		} catch (Exception e) {
			onBackPressed();
		}

		initComponents();
		initListeners();

		TextView txtTitle = (TextView) this.findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.trip_search_1_title));

		// departure margin time: 10'
		departureMargin = 10;
		// Defaults must use the units the list handler writes: minutes here, metres for the two
		// distances below.
		txtSearchOptionsDepartureMarginValue.setText("10'");

		// origin margin: 3 Km
		originMargin = 3000;
		txtSearchOptionsOriginMarginValue.setText("3 Km");

		// destination margin: 3 Km
		destinationMargin = 3000;
		txtSearchOptionsDestinationMarginValue.setText("3 Km");

		MMApplication.getInstance().sendGoogleAnalyticsTrack("Búsqueda trayectos: opciones");

	}

	/**
	 * Initializes all the views in the layout
	 */
	protected void initComponents() {
		// Hides the header menu icon and shows the back icon in its place.
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgBack = (ImageView) this.findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		lLayoutSearchOptionsButton = (View) this
				.findViewById(R.id.lLayoutSearchOptionsButton);
		txtSearchOptionsButton = (TextView) this
				.findViewById(R.id.txtSearchOptionsButton);
		txtSearchOptionsLuggageValue = (TextView) this
				.findViewById(R.id.txtSearchOptionsLuggageValue);
		txtSearchOptionsDateValue = (TextView) this
				.findViewById(R.id.txtSearchOptionsDateValue);
		txtSearchOptionsTimeValue = (TextView) this
				.findViewById(R.id.txtSearchOptionsTimeValue);
		txtSearchOptionsDepartureMarginValue = (TextView) this
				.findViewById(R.id.txtSearchOptionsDepartureMarginValue);
		txtSearchOptionsOriginMarginValue = (TextView) this
				.findViewById(R.id.txtSearchOptionsOriginMarginValue);
		txtSearchOptionsDestinationMarginValue = (TextView) this
				.findViewById(R.id.txtSearchOptionsDestinationMarginValue);

		// Use custom font
		Typeface typeFaceNorBold = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Bold.ttf");
		txtSearchOptionsButton.setTypeface(typeFaceNorBold);
		txtSearchOptionsLuggageValue.setTypeface(typeFaceNorBold);
		((TextView) this.findViewById(R.id.txtSearchTitle)).setTypeface(typeFaceNorBold);
		((TextView) this.findViewById(R.id.txtTitle)).setTypeface(typeFaceNorBold);
		txtSearchOptionsDepartureMarginValue.setTypeface(typeFaceNorBold);
		txtSearchOptionsDateValue.setTypeface(typeFaceNorBold);
		txtSearchOptionsTimeValue.setTypeface(typeFaceNorBold);
		txtSearchOptionsOriginMarginValue.setTypeface(typeFaceNorBold);
		txtSearchOptionsDestinationMarginValue.setTypeface(typeFaceNorBold);
		
		Typeface typeFaceNorRegular = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
		((TextView) this.findViewById(R.id.txtSearchOptionsLuggage)).setTypeface(typeFaceNorRegular);
		((TextView) this.findViewById(R.id.txtSearchOptionsDepartureMargin)).setTypeface(typeFaceNorRegular);
		((TextView) this.findViewById(R.id.txtSearchOptionsOriginMargin)).setTypeface(typeFaceNorRegular);
		((TextView) this.findViewById(R.id.txtSearchOptionsDestinationMargin)).setTypeface(typeFaceNorRegular);
	}

	/**
	 * Initializes the click listeners of the views
	 */
	protected void initListeners() {
		lLayoutSearchOptionsButton.setOnClickListener(defaultClickListener);
		imgBack.setOnClickListener(defaultClickListener);
		txtSearchOptionsLuggageValue.setOnClickListener(defaultClickListener);
		txtSearchOptionsOriginMarginValue
				.setOnClickListener(defaultClickListener);
		txtSearchOptionsDepartureMarginValue
				.setOnClickListener(defaultClickListener);
		txtSearchOptionsDestinationMarginValue
				.setOnClickListener(defaultClickListener);
		// These container ids are the ones the listener's date and time cases match.
		findViewById(R.id.viewSearchOptionsDateValue).setOnClickListener(
				defaultClickListener);
		findViewById(R.id.viewSearchOptionsTimeValue).setOnClickListener(
				defaultClickListener);
	}

	@Override
	public void onBackPressed() {
		// Reached from the back key, from the back icon and from a failed parse in onCreate; it
		// closes with a slide-out animation.
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.leave_right);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; the receiver stays attached for the whole life of
		// the activity.
		unregisterReceiver(closeActivity);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for any id other than 3.
		Dialog dialog = null;
		switch (id) {
		case 3:
			// set time picker as current time
			final Calendar c = Calendar.getInstance();
			// Restores the last picked time if there is one; the final true asks for a 24-hour
			// picker.
			if (mMinute > -1 && mHour > -1) {
				c.set(Calendar.HOUR_OF_DAY, mHour);
				c.set(Calendar.MINUTE, mMinute);
			}
			dialog = new TimePickerDialog(this, mTimeSetListener,
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Ignores replies without data and replies to other requests.
		if (data == null || requestCode != DEFAULT_KEYS_DIALER) return;
		
		@SuppressWarnings("unchecked")
		ArrayList<Long> dates = (ArrayList<Long>) data.getSerializableExtra("dates");
		if (dates != null) {
			// Keeps the last element as the departure time; an empty or missing list leaves the
			// previous value.
			for (Long l : dates) {
				trip.setDepartureTime(l);
			}
		}

		// Zero means no date chosen, the same test attemptSearchOptions uses to block the search.
		if (trip.getDepartureTime() == 0) {
			txtSearchOptionsDateValue.setText(getString(R.string.trip_create_options_date_empty));
		} else {
			// Full weekday and month names in the device locale.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());
			String text = sdf.format(new Date(trip.getDepartureTime()));
			txtSearchOptionsDateValue.setText(text);
		}		
	}

	/* Prints two digits */
	private static String pad(int c) {
		// Left-pads single digits: 7 gives "07", 12 stays "12".
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/*
	 * Displays a list dialog whose selection is applied to the option selected
	 */
	public void showDialog(CharSequence[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// item is zero-based; the branches below add one so they can reuse the 1-based
				// formulas from the click listener.
				if (selectedDialog == LUGGAGE) {
					luggage = item;
					txtSearchOptionsLuggageValue.setText("" + item);
				} else if (selectedDialog == DESTINATION) {
					// Example: item 6 gives i=7, label "2.5 Km" and destinationMargin = 3*500+1000
					// = 2500 metres.
					int i = item + 1;
					String margin = "";
					if (i < 4) {
						margin = String.valueOf(i * 0.25) + " Km";
						destinationMargin = i * 250;
					} else if (i < 9) {
						margin = String.valueOf(1 + (i - 4) * 0.5) + " Km";
						destinationMargin = (i - 4) * 500 + 1000;
					} else if (i == 9) {
						margin = "5 Km";
						destinationMargin = 5000;
					} else {
						margin = String.valueOf(10 + (i - 10) * 10) + " Km";
						// Example: item 13 gives i=14, label "50 Km" and 4*10000+10000 = 50000
						// metres.
						destinationMargin = (i - 10) * 10000 + 10000;
					}

					txtSearchOptionsDestinationMarginValue.setText(margin);
				} else if (selectedDialog == DEPARTURE) {
					// Stored in minutes: item 6 gives i=7, label 40' and 30+10 = 40 minutes.
					int i = item + 1;
					String margin = "";
					if (i < 6) {
						margin = String.valueOf(i * 5) + "'";
						departureMargin = i * 5;
					} else if (i < 9) {
						margin = String.valueOf(30 + (i - 6) * 10) + "'";
						departureMargin = 30 + (i - 6) * 10;
					} else if (i == 9) {
						margin = "1h";
						departureMargin = 60;
					} else if (i == 10) {
						margin = "1h30'";
						departureMargin = 90;
					} else if (i == 11) {
						margin = "2h'";
						departureMargin = 120;
					} else if (i == 12) {
						margin = "2h30'";
						departureMargin = 150;
					} else {
						margin = String.valueOf(3 + (i - 13) * 1) + "h";
						// i=20 gives 10h, stored as 600 minutes.
						departureMargin = (3 + (i - 13) * 1) * 60;
					}
					txtSearchOptionsDepartureMarginValue.setText(margin);
				} else if (selectedDialog == ORIGIN) {
					// Same mapping as the destination branch, written to originMargin.
					int i = item + 1;
					String margin = "";
					if (i < 4) {
						margin = String.valueOf(i * 0.25) + " Km";
						originMargin = i * 250;
					} else if (i < 9) {
						margin = String.valueOf(1 + (i - 4) * 0.5) + " Km";
						originMargin = (i - 4) * 500 + 1000;
					} else if (i == 9) {
						margin = "5 Km";
						originMargin = 5000;
					} else {
						margin = String.valueOf(10 + (i - 10) * 10) + " Km";
						originMargin = (i - 10) * 10000 + 10000;
					}

					txtSearchOptionsOriginMarginValue.setText(margin);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	

	/**
	 * Locks or unlocks the form and shows or hides the loading indicator.
	 */
	private void lockView(final boolean locked) {
		lLayoutSearchOptionsButton.setEnabled(!locked);
		txtSearchOptionsDateValue.setEnabled(!locked);
		txtSearchOptionsDepartureMarginValue.setEnabled(!locked);
		txtSearchOptionsDestinationMarginValue.setEnabled(!locked);
		txtSearchOptionsLuggageValue.setEnabled(!locked);
		txtSearchOptionsOriginMarginValue.setEnabled(!locked);
		imgBack.setEnabled(!locked);

		if (!locked) {
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Attempts to search the trip given all the boundaries selected
	 */
	public void attemptSearchOptions() {

		// Reset errors.
		txtSearchOptionsDateValue.setError(null);
		txtSearchOptionsTimeValue.setError(null);

		// Both checks run so both errors can show at once; if both fail, focus goes to the time
		// field because it is checked last.
		boolean cancel = false;
		View focusView = null;

		if (trip.getDepartureTime() == 0) {
			txtSearchOptionsDateValue.setError(getString(R.string.error_field_date));
			focusView = txtSearchOptionsDateValue;
			cancel = true;
		}
		if (mMinute < 0 || mHour < 0) {
			txtSearchOptionsTimeValue.setError(getString(R.string.error_field_date));
			focusView = txtSearchOptionsTimeValue;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			// Takes the calendar day from the stored date and replaces its hour and minute;
			// seconds and milliseconds stay as the calendar returned them.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(trip.getDepartureTime());
			c.set(Calendar.HOUR_OF_DAY, mHour);
			c.set(Calendar.MINUTE, mMinute);
			trip.setDepartureTime(c.getTimeInMillis());
			trip.setLuggage(luggage);
			// Minutes to milliseconds: the default 10 becomes 600000.
			trip.setDepartureMarginTime(departureMargin * 60 * 1000);
			trip.setDestinationDistance(destinationMargin);
			trip.setOriginDistance(originMargin);
			// Sends -1 as the user id when the application holds no user data.
			trip.setUserId(MMApplication.getInstance().getUserData() == null ? -1 : MMApplication.getInstance().getUserData().getId().intValue());
			
			// Launch activity
			Intent intent = new Intent(this, SearchTripsRequestActivity.class);
			// If serialising fails, the trace is printed and the next screen starts without the
			// trip extra.
			try {
				intent.putExtra("trip", trip.toJson().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
		}
	}
	
	/**
	 * Closes this activity when the search trip broadcast is received
	 */
	private BroadcastReceiver closeActivity = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes on the UI thread; the receiver only exists while this activity is
			// registered.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});			
		}
	};
	
}
