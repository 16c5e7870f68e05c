/*
 * Shows one trip from the driver's side: date, route stops, departure time, seats and luggage
 * taken, price, profit and vehicle, plus action buttons whose visibility depends on the trip
 * status and a "qualify" extra. The trip arrives either as JSON in the "trip" extra, parsed at
 * once, or by id through GetTripTask, which keeps the content hidden until the REST reply comes
 * back; onNewIntent always refetches by id. Buttons open other screens, or run background tasks
 * that confirm the driver's position after one location fix or cancel the trip, and each task
 * locks the view while it runs. The vehicle picture comes from the application cache; on a miss,
 * BitmapWorkerTask queues the view on ImageLoaderQueue's thread, which starts ImageLoader to
 * download and cache it, and all three share hshPaths, which maps a view id to a picture URL.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.LocationSource;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.location.CurrentLocationProvider;
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.model.MMTripDate;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

public class InfoTripDriverActivity extends BaseFragmentActivity {

	/**
	 * Request code for the date calendar; its result replaces dates and updates the date label.
	 */
	private static final int REQUEST_CODE_CALENDAR = 1001;
	/**
	 * Shared by the requests and passengers screens; a RESULT_OK under this code marks app data
	 * modified and reloads the trip.
	 */
	private static final int REQUEST_PASSENGERS = 1002;
	
	private ImageView imgBack, imgAction, imgInfoTripVehicle;
	private TextView txtInfoTripDayNumber, txtInfoTripMonth, txtInfoTripYear, txtInfoTripDay, txtInfoTripOrigin,
			txtInfoTripDestination, txtInfoTripWaypoint1, txtInfoTripWaypoint2, txtInfoTripWaypoint3,
			txtInfoTripTime, txtInfoTripTimeInfo, txtInfoTripPassenger, txtInfoTripLuggage, txtInfoTripTotalPrice, txtInfoTripBenefits, 
			txtInfoTripBenefitsValue,
			txtInfoTripVehicleModel, txtInfoTripVehicleBrand, txtInfoTripVehicleType, txtInfoTripName, txtInfoTripDateValue;
	private View viewInfoTripDateValue, lLayoutInfoTripVehicle, lLayoutInfoTripDriver, lLayoutInfoTripDriverConfirm, lLayoutInfoTripDriverPassengers, lLayoutInfoTripDriverCancel, lLayoutInfoTripDriverRequest,
    		lLayoutInfoTripDriverQualify;
	
	/**
	 * Id used to fetch the trip when no trip object is held; -1 when the intent carried none.
	 */
	private int tripId;
	/**
	 * Null while a fetch by id is pending, so handlers that read it are only meaningful once
	 * GetTripTask has filled it.
	 */
	private MMTripExtended trip;
	private MMDriver driver;
	private MMVehicle vehicle;
	/**
	 * qualify is read from the intent's "qualify" extra and switches the bottom bar to show only
	 * the qualify button.
	 */
	private boolean isSearch, qualify = false;
	private CurrentLocationProvider locationProvider;
	/**
	 * Written by the location callback in attemptConfirmPosition and read by ConfirmPositionTask,
	 * which runs only after both are set.
	 */
	private double latitude, longitude;
	
	/**
	 * Dates chosen in the calendar screen; sent back to that screen as JSON each time it is
	 * opened.
	 */
	private ArrayList<MMTripDate> dates = new ArrayList<MMTripDate>();
	
	/**
	 * One listener for all clickable views, dispatching on the clicked view's id.
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			// Passes the current dates, the trip and a publish flag; the chosen dates come back in
			// onActivityResult under REQUEST_CODE_CALENDAR.
			case R.id.viewInfoTripDateValue:
				Intent i = new Intent(InfoTripDriverActivity.this, InfoTripCalendarActivity.class);
				JSONArray jArray = new JSONArray();
				for(MMTripDate date : dates)
					jArray.put(date.toJsonData());
				i.putExtra("dates", jArray.toString());
				i.putExtra("trip", trip.toJSONData().toString());
				i.putExtra("newDatesPublish", true);
				startActivityForResult(i, REQUEST_CODE_CALENDAR);
				overridePendingTransition(R.anim.enter_down, R.anim.nothing);
				break;
			case R.id.lLayoutInfoTripVehicle:
				i = new Intent(InfoTripDriverActivity.this, InfoVehicleActivity.class);
				i.putExtra("vehicle", vehicle.toJSONData().toString());
				startActivity(i);
				overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
				break;
			case R.id.lLayoutInfoTripDriverQualify:
				// Opened with plain startActivity, so returning from it does not reload this trip.
				i = new Intent(getApplicationContext(), PassengersActivity.class);
				i.putExtra("trip", trip.toJSONData().toString());
				startActivity(i);
				break;
			case R.id.lLayoutInfoTripDriverConfirm:
				attemptConfirmPosition();
				break;
			case R.id.lLayoutInfoTripDriverCancel:
				attemptCancel();
				break;
			case R.id.lLayoutInfoTripDriverRequest:
				openRequests();
				break;
			case R.id.lLayoutInfoTripDriverPassengers:
				openPassengers();
				break;
			// Ignored while trip is still null during a fetch by id.
			case R.id.imgAction:
				if(trip != null) {
					i = new Intent(InfoTripDriverActivity.this, InfoTripRoute.class);
					i.putExtra("trip", trip.toJSONData().toString());
					startActivity(i);
					overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
				}
				break;
			case R.id.imgBack:
				onBackPressed();
				break;
			}
		}
	};
	/**
	 * Keyed by view id, holding the picture URL that BitmapWorkerTask and ImageLoader read with
	 * that id.
	 */
	private SparseArray<String> hshPaths = new SparseArray<String>();
	/**
	 * Built with the activity object, so its worker thread starts before onCreate and runs until
	 * onDestroy interrupts it.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout fields used below by updateUI and qualifyTrip must already be bound by
		// initComponents when onCreate reaches them.
		setContentView(R.layout.activity_info_trip_driver);

		((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.info_trip_title));

		if (getIntent().getStringExtra("trip") != null) {
			String obj = getIntent().getStringExtra("trip");

			try {
				// On a parse failure the activity closes and returns before qualifyTrip, which
				// would otherwise read a null trip.
				trip = MapperManager.readValue(obj.toString(), MMTripExtended.class);
				driver = trip.getDriver();
				vehicle = trip.getVehicle();
				qualify = getIntent().getBooleanExtra("qualify", false);
				
			} catch (Exception e) {
				e.printStackTrace();
				onBackPressed();
				return;
			}

			updateUI();
		} else {
			// Fetch path: qualify stays false here, so the qualifyTrip call below does nothing
			// until GetTripTask calls it again with a loaded trip.
			tripId = getIntent().getIntExtra("tripId", -1);
			
			// Content stays hidden until GetTripTask receives a trip and shows it.
			findViewById(R.id.scrInfoTripDriver).setVisibility(View.GONE);
			
			executeGetTrip();
		}

		qualifyTrip();

		MMApplication.getInstance().sendGoogleAnalyticsTrack("Información de trayecto como conductor");
	}
	
	/**
	 * In qualify mode, hides every action except qualify, and hides the whole bar when status is 4
	 * or no passenger is confirmed. Otherwise it opens the requests screen automatically when
	 * requests are pending and status is not 3; since GetTripTask calls this after every reload,
	 * returning from that screen with requests still pending opens it again.
	 */
	private void qualifyTrip() {
		if(qualify) {
			if(trip.getTripStatus() == 4 || trip.getConfirmedPassengers() == 0) {
				lLayoutInfoTripDriverQualify.setVisibility(View.GONE);
				lLayoutInfoTripDriver.setVisibility(View.GONE);
			} else {
				lLayoutInfoTripDriver.setVisibility(View.VISIBLE);
				lLayoutInfoTripDriverQualify.setVisibility(View.VISIBLE);
			}
			lLayoutInfoTripDriverPassengers.setVisibility(View.GONE);
			lLayoutInfoTripDriverRequest.setVisibility(View.GONE);
			lLayoutInfoTripDriverCancel.setVisibility(View.GONE);
			lLayoutInfoTripDriverConfirm.setVisibility(View.GONE);
		} else {
			if(trip != null && trip.getRequests() > 0 && trip.getTripStatus() != 3) {
				openRequests();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replacing the intent makes processExtraData and GetTripTask read the new tripId and
		// qualify extras.
		setIntent(intent);
		
		processExtraData();
	}
	
	private void processExtraData() {
		// Clearing trip makes GetTripTask fetch by the new tripId instead of the previous trip's
		// id.
		trip = null;
		tripId = getIntent().getIntExtra("tripId", -1);
		
		findViewById(R.id.scrInfoTripDriver).setVisibility(View.GONE);
		
		executeGetTrip();		
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		imgAction = (ImageView) findViewById(R.id.imgAction);
		imgAction.setImageResource(R.drawable.ic_action_route);
		imgAction.setVisibility(View.VISIBLE);

		txtInfoTripDayNumber = (TextView) findViewById(R.id.txtInfoTripDayNumber);
		txtInfoTripMonth = (TextView) findViewById(R.id.txtInfoTripMonth);
		txtInfoTripYear = (TextView) findViewById(R.id.txtInfoTripYear);
		txtInfoTripDay = (TextView) findViewById(R.id.txtInfoTripDay);

		txtInfoTripOrigin = (TextView) findViewById(R.id.txtInfoTripOrigin);
		txtInfoTripDestination = (TextView) findViewById(R.id.txtInfoTripDestination);
		txtInfoTripWaypoint1 = (TextView) findViewById(R.id.txtInfoTripWaypoint1);
		txtInfoTripWaypoint2 = (TextView) findViewById(R.id.txtInfoTripWaypoint2);
		txtInfoTripWaypoint3 = (TextView) findViewById(R.id.txtInfoTripWaypoint3);
		txtInfoTripTimeInfo = (TextView) findViewById(R.id.txtInfoTripTimeInfo);
		txtInfoTripTime = (TextView) findViewById(R.id.txtInfoTripTime);
		txtInfoTripPassenger = (TextView) findViewById(R.id.txtInfoTripPassenger);
		txtInfoTripTotalPrice = (TextView) findViewById(R.id.txtInfoTripTotalPrice);
		txtInfoTripBenefits = (TextView) findViewById(R.id.txtInfoTripBenefits);
		txtInfoTripBenefitsValue = (TextView) findViewById(R.id.txtInfoTripBenefitsValue);
		txtInfoTripLuggage = (TextView) findViewById(R.id.txtInfoTripLuggage);
		txtInfoTripVehicleModel = (TextView) findViewById(R.id.txtInfoTripVehicleModel);
		txtInfoTripVehicleBrand = (TextView) findViewById(R.id.txtInfoTripVehicleBrand);
		txtInfoTripVehicleType = (TextView) findViewById(R.id.txtInfoTripVehicleType);
		txtInfoTripDateValue = (TextView) findViewById(R.id.txtInfoTripDateValue);
		txtInfoTripName = (TextView) findViewById(R.id.txtInfoTripName);

		lLayoutInfoTripVehicle = findViewById(R.id.lLayoutInfoTripVehicle);
		viewInfoTripDateValue = findViewById(R.id.viewInfoTripDateValue);
		lLayoutInfoTripDriver = findViewById(R.id.lLayoutInfoTripDriver);
		lLayoutInfoTripDriverRequest = findViewById(R.id.lLayoutInfoTripDriverRequest);
		lLayoutInfoTripDriverCancel = findViewById(R.id.lLayoutInfoTripDriverCancel);
		lLayoutInfoTripDriverQualify = findViewById(R.id.lLayoutInfoTripDriverQualify);
		lLayoutInfoTripDriverConfirm = findViewById(R.id.lLayoutInfoTripDriverConfirm);
		lLayoutInfoTripDriverPassengers = findViewById(R.id.lLayoutInfoTripDriverPassengers);
		
		imgInfoTripVehicle = (ImageView) findViewById(R.id.imgInfoTripVehicle);

		// Assets loaded once here and applied to each text view below; the bold face goes to
		// headings and values, the regular face to vehicle details and waypoints.
		Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");

		txtInfoTripDay.setTypeface(tfBold);
		txtInfoTripDayNumber.setTypeface(tfBold);
		txtInfoTripMonth.setTypeface(tfBold);
		txtInfoTripYear.setTypeface(tfBold);
		txtInfoTripOrigin.setTypeface(tfBold);
		txtInfoTripDestination.setTypeface(tfBold);
		txtInfoTripTimeInfo.setTypeface(tfBold);
		txtInfoTripTime.setTypeface(tfBold);
		txtInfoTripPassenger.setTypeface(tfBold);
		txtInfoTripLuggage.setTypeface(tfBold);
		txtInfoTripTotalPrice.setTypeface(tfBold);
		txtInfoTripBenefits.setTypeface(tfBold);
		txtInfoTripBenefitsValue.setTypeface(tfBold);
		txtInfoTripLuggage.setTypeface(tfBold);
		txtInfoTripDateValue.setTypeface(tfBold);
		txtInfoTripName.setTypeface(tfBold);
		((TextView) findViewById(R.id.txtInfoTripDriverQualify)).setTypeface(tfBold);
		((TextView) findViewById(R.id.txtInfoTripDriverConfirm)).setTypeface(tfBold);
		((TextView) findViewById(R.id.txtInfoTripButtonDriverPassengers)).setTypeface(tfBold);

		((TextView) findViewById(R.id.txtTitle)).setTypeface(tfBold);
		((TextView) findViewById(R.id.txtInfoTripTo)).setTypeface(tfBold);
		((TextView) findViewById(R.id.txtInfoTripFrom)).setTypeface(tfBold);

		Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");

		txtInfoTripVehicleModel.setTypeface(tfRegular);
		txtInfoTripVehicleBrand.setTypeface(tfRegular);
		txtInfoTripVehicleType.setTypeface(tfRegular);
		txtInfoTripWaypoint1.setTypeface(tfRegular);
		txtInfoTripWaypoint2.setTypeface(tfRegular);
		txtInfoTripWaypoint3.setTypeface(tfRegular);

	}

	@Override
	protected void initListeners() {
		super.initListeners();

		imgBack.setOnClickListener(defaultClickListener);
		imgAction.setOnClickListener(defaultClickListener);
		lLayoutInfoTripVehicle.setOnClickListener(defaultClickListener);
		viewInfoTripDateValue.setOnClickListener(defaultClickListener);
		lLayoutInfoTripDriverCancel.setOnClickListener(defaultClickListener);
		lLayoutInfoTripDriverRequest.setOnClickListener(defaultClickListener);
		lLayoutInfoTripDriverQualify.setOnClickListener(defaultClickListener);
		lLayoutInfoTripDriverConfirm.setOnClickListener(defaultClickListener);
		lLayoutInfoTripDriverPassengers.setOnClickListener(defaultClickListener);
	}

	/**
	 * Fills every view from trip and vehicle. It only changes button visibility for statuses 3 to
	 * 6, so other statuses keep the visibility set by the layout, qualifyTrip or an earlier call.
	 * It is called again after a reload and after a confirmed position, so every field it sets is
	 * overwritten each time.
	 */
	private void updateUI() {
		
		if(trip.getTripStatus() == 4 || trip.getTripStatus() == 3 || trip.getTripStatus() == 5 || trip.getTripStatus() == 6) {
			// Status 3 shows confirm and passengers only when at least one passenger is confirmed;
			// status 6 hides the whole bar; statuses 4 and 5 hide the bar and set the request
			// button visible.
			if(trip.getTripStatus() == 3) {
				lLayoutInfoTripDriverConfirm.setVisibility(trip.getConfirmedPassengers() > 0 ? View.VISIBLE : View.GONE);
				lLayoutInfoTripDriverPassengers.setVisibility(trip.getConfirmedPassengers() > 0 ? View.VISIBLE : View.GONE);
				lLayoutInfoTripDriver.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtInfoTripDriverConfirm)).setText(getString(R.string.info_trip_button_confirm_position));
				lLayoutInfoTripDriverRequest.setVisibility(View.GONE);
				lLayoutInfoTripDriverCancel.setVisibility(View.GONE);
				lLayoutInfoTripDriverQualify.setVisibility(View.GONE);
			} else if(trip.getTripStatus() == 6) {
				lLayoutInfoTripDriverRequest.setVisibility(View.GONE);
				lLayoutInfoTripDriverCancel.setVisibility(View.GONE);
				lLayoutInfoTripDriverQualify.setVisibility(View.GONE);
				lLayoutInfoTripDriverConfirm.setVisibility(View.GONE);
				lLayoutInfoTripDriverPassengers.setVisibility(View.GONE);
				lLayoutInfoTripDriver.setVisibility(View.GONE);
			} else {
				lLayoutInfoTripDriver.setVisibility(View.GONE);
				lLayoutInfoTripDriverRequest.setVisibility(View.VISIBLE);
			}
		}
		
		txtInfoTripName.setText(trip.getName());

		// Departure time is epoch milliseconds, split here in the device's default time zone.
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(trip.getDepartureTime());
		txtInfoTripDayNumber.setText("" + cal.get(Calendar.DAY_OF_MONTH));
		// Month and weekday names follow the device locale and are uppercased, e.g. "JANUARY" and
		// "MONDAY" in English.
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
		String textMonth = sdfMonth.format(cal.getTime()).toUpperCase();
		txtInfoTripMonth.setText(textMonth);
		txtInfoTripYear.setText("" + cal.get(Calendar.YEAR));
		SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
		txtInfoTripDay.setText(sdfDay.format(cal.getTime()).toUpperCase());

		// Two decimals in the default locale, so a profit of 12.5 shows as "12.50", or "12,50"
		// where the comma is the decimal mark.
		txtInfoTripBenefitsValue.setText(String.format("%.2f", trip.getProfit()));
		txtInfoTripTotalPrice.setText(getString(R.string.info_trip_driver_price, String.format("%.2f", trip.getPrice())));
		
		// The first stop is the origin and the last the destination; stops must not be empty or
		// get(0) throws.
		txtInfoTripOrigin.setText(trip.getStops().get(0).getCity());
		txtInfoTripDestination.setText(trip.getStops().get(trip.getStops().size() - 1).getCity());

		// Falls through on purpose: 5 stops fill waypoints 3, 2 and 1 from indexes 3, 2 and 1; 4
		// stops fill 2 and 1; 3 stops fill 1. Cases 3 and 4 leave the higher waypoint views as
		// they were, and 2 or fewer, or more than 5, hide all three.
		switch (trip.getStops().size()) {
		case 5:
			txtInfoTripWaypoint3.setVisibility(View.VISIBLE);
			txtInfoTripWaypoint3.setText("- " + trip.getStops().get(3).getCity());
		case 4:
			txtInfoTripWaypoint2.setVisibility(View.VISIBLE);
			txtInfoTripWaypoint2.setText("- " + trip.getStops().get(2).getCity());
		case 3:
			txtInfoTripWaypoint1.setVisibility(View.VISIBLE);
			txtInfoTripWaypoint1.setText("- " + trip.getStops().get(1).getCity());
			break;
		default:
			txtInfoTripWaypoint1.setVisibility(View.GONE);
			txtInfoTripWaypoint2.setVisibility(View.GONE);
			txtInfoTripWaypoint3.setVisibility(View.GONE);
			break;
		}

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(trip.getDepartureTime());
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		// Minutes are zero-padded and hours are not, so 9:05 shows as "9:05h".
		txtInfoTripTime.setText(hour + ":" + (minutes < 10 ? "0" + minutes : minutes) + "h");

		// Shows confirmed against offered, e.g. 2 of 4 seats gives the label followed by "2/4";
		// luggage below uses the same pattern.
		txtInfoTripPassenger.setText(getString(R.string.info_trip_driver_passengers) + trip.getConfirmedPassengers() + "/" + trip.getPassengers());
		txtInfoTripLuggage.setText(getString(R.string.info_trip_driver_luggage) + trip.getConfirmedLuggage() + "/" + trip.getLuggage());
		

		viewInfoTripDateValue.setVisibility(View.VISIBLE);

		if (vehicle != null) {
			// txtInfoTripVehicleModel receives the brand and txtInfoTripVehicleBrand the model; a
			// null field shows an empty string.
			txtInfoTripVehicleModel.setText(vehicle.getBrand() != null ? vehicle.getBrand().toUpperCase() : "");
			txtInfoTripVehicleBrand.setText(vehicle.getModel() != null ? vehicle.getModel().toUpperCase() : "");
			txtInfoTripVehicleType.setText(vehicle.getType() != null ? vehicle.getType().toUpperCase() : "");
			if(vehicle.getPicList() != null && vehicle.getPicList().size() > 0) {
				// Only the first picture is used; a cache hit is shown at once, a miss shows the
				// placeholder and hands the URL to BitmapWorkerTask.
				Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(vehicle.getPicList().get(0).getUrl());
				if(imgInfoTripVehicle != null) {
					// The view's id is the key of hshPaths that holds the vehicle picture URL for the image tasks.
					hshPaths.put(imgInfoTripVehicle.getId(), "" + vehicle.getPicList().get(0).getUrl());
					if(bitmap != null) {
						imgInfoTripVehicle.setImageBitmap(bitmap);
					} else {
						imgInfoTripVehicle.setImageResource(R.drawable.ic_pic_vehicle);
						// Arguments are read by position in BitmapWorkerTask: the view, its id
						// used as the hshPaths key, then the URL.
						new BitmapWorkerTask().execute(imgInfoTripVehicle, imgInfoTripVehicle.getId(), vehicle.getPicList().get(0).getUrl());
					}
				}
			} else {
				if(imgInfoTripVehicle != null)
					imgInfoTripVehicle.setImageResource(R.drawable.ic_pic_vehicle);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Also called by onCreate when the trip extra cannot be parsed, so that failure closes the
		// screen with the same slide-down animation.
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQUEST_CODE_CALENDAR) {
			if (resultCode == RESULT_OK) {
				try {
					// With RESULT_OK the calendar must return a "dates" extra; dates is replaced
					// before parsing, so a failure partway leaves it holding only the entries
					// parsed so far.
					String obj = data.getStringExtra("dates");
					dates = new ArrayList<MMTripDate>();
					JSONArray jArray = new JSONArray(obj.toString());
					for (int i = 0; i < jArray.length(); i++) {
						dates.add(MMTripDate.mapJSON(jArray.getJSONObject(i)));
					}
	
					if (dates.size() > 0) {
						// The resource is a format string taking the count, e.g. 3 dates.
						txtInfoTripDateValue.setText(String.format(getString(R.string.info_trip_date), dates.size()));
					} else {
						txtInfoTripDateValue.setText(getString(R.string.info_trip_date_empty));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if(requestCode == REQUEST_PASSENGERS) {
			if (resultCode == RESULT_OK) {
				// Flags app data as changed in the application object, then reloads so the counts
				// and status on this screen match the server.
				MMApplication.getInstance().setModified(true);
				executeGetTrip();
			}
		}
	}

	private void executeGetTrip() {
		GetTripTask task = new GetTripTask();
		
		// From API 11 the task runs on FewlapsAsyncTask's thread pool; older versions use plain
		// execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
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
	public void onDestroy() {
		// Stops location updates if a position confirmation was started, and interrupts the loader
		// thread so its take() or sleep throws and the loop returns.
		if (locationProvider != null)
			locationProvider.deactivate();
		imgLoader.thread.interrupt();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no user data the screen cannot act for anyone, so login opens and this activity
		// finishes.
		if (MMApplication.getInstance().getUserData() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("initScreen", false);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.nothing);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Uses REQUEST_PASSENGERS so a RESULT_OK from the requests screen reloads this trip.
	 */
	private void openRequests() {
		Intent i = new Intent(InfoTripDriverActivity.this, RequestsActivity.class);
		i.putExtra("trip", trip.toJSONData().toString());
		startActivityForResult(i, REQUEST_PASSENGERS);
		overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
	}

	/**
	 * Loads the trip by id off the UI thread. The background step returns the REST result, or the
	 * Integer -1 when the call throws; the UI step either shows and fills the screen or passes the
	 * code to showError.
	 */
	private class GetTripTask extends FewlapsAsyncTask<Void, Object, Object> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			lockView(true);
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object response = null;

			try {
				// Prefers the held trip's id, so a reload after a request result refetches the
				// same trip; tripId is used only when trip is null.
				response = RESTManager.wsGetTrip(trip != null ? trip.getId() : tripId);
			} catch (Exception e) {
				exception = e;
				response = -1;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				// Any non-MMTrip result is treated as an Integer error code.
				if (result != null && result instanceof MMTrip) {
					findViewById(R.id.scrInfoTripDriver).setVisibility(View.VISIBLE);
					
					if(trip == null)
						trip = new MMTripExtended();
					// The fetched MMTrip is wrapped in a new MMTripExtended, and driver, vehicle
					// and qualify are taken again from it and the current intent before the UI is
					// rebuilt.
					trip = new MMTripExtended((MMTrip) result);
					driver = trip.getDriver();
					vehicle = trip.getVehicle();
					qualify = getIntent().getBooleanExtra("qualify", false);
					updateUI();
					
					qualifyTrip();
				} else {
					showError(((Integer) result), null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Unlocks the view whether the result was a trip, an error code or an exception.
				lockView(false);
			}
		}
	}

	/**
	 * While locked, only the vehicle row is disabled; the loading overlay covers the rest and its
	 * icon animation is started or stopped with it.
	 */
	private void lockView(boolean locked) {
		lLayoutInfoTripVehicle.setEnabled(!locked);
		if (!locked) {
			LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.GONE);

		} else {
			LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
			findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks for confirmation first; only OK starts CancelTripTask. The message turns newlines into
	 * HTML breaks and adds a link, and the movement method is set after show() so that the message
	 * TextView exists and its link responds to taps.
	 */
	public void attemptCancel() {
		AlertDialog d = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.alert))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CancelTripTask task = new CancelTripTask();
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				        } else {
				            task.execute((Void) null);
				        }
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setMessage(Html.fromHtml(getString(R.string.info_trip_driver_cancel_message).replaceAll("(?:\n|\r\n)", "<br>")+"<br><br><a href=\"http://www.tripshare.example/anulaciones.html\">" + getString(R.string.info_trip_driver_cancel_message_link) + "</a><br>"))
				.create();

		if (!isFinishing())
			d.show();
		((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Passes only the trip id; that screen's RESULT_OK comes back under REQUEST_PASSENGERS and
	 * triggers a reload.
	 */
	private void openPassengers() {
		Intent i = new Intent(InfoTripDriverActivity.this, ListPassengersActivity.class);
		i.putExtra("tripId", trip.getId());
		startActivityForResult(i, REQUEST_PASSENGERS);
		overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
	}
	
	/**
	 * Locks the view and waits for a location fix. The callback stores the coordinates,
	 * deactivates the provider so that only one fix starts a confirmation, then runs
	 * ConfirmPositionTask; the view stays locked until that task's finally block.
	 */
	public void attemptConfirmPosition() {
		lockView(true);
		
		locationProvider = new CurrentLocationProvider(this);
		if (locationProvider != null) {
			locationProvider.activate(new LocationSource.OnLocationChangedListener() {
				
				public void onLocationChanged(Location location) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					locationProvider.deactivate();
	        		execConfirmPosition();
				}
			});
		}
	}

	
	

	
	private void execConfirmPosition() {	
		ConfirmPositionTask task = new ConfirmPositionTask();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
        }
	}
	
	/**
	 * Sends the stored coordinates for this trip; the server code is returned as is, and -1 when
	 * the call throws.
	 */
	private class ConfirmPositionTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;
		private int requests = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer code = null;

			try {
				code = RESTManager.wsConfirmPosition(trip.getId(), latitude, longitude);
			} catch (Exception e) {
				exception = e;
				code = -1;
			}
			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				// A code of zero or more counts as success: the current user's id is recorded as
				// the trip's confirming user, and the dialog's OK refreshes the screen with
				// updateUI.
				if (result >= 0) {
					MMApplication.getInstance().setModified(true);
					
					trip.setUserConfirmId(MMApplication.getInstance().getUserData().getId());
					AlertDialog.Builder builder = new AlertDialog.Builder(InfoTripDriverActivity.this);
					builder.setCancelable(false);
					builder.setTitle(getString(android.R.string.dialog_alert_title));

					builder.setMessage(getString(R.string.info_trip_confirm_passenger));
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							updateUI();
							
							dialog.dismiss();
						}
					});
					if (!isFinishing())
						builder.show();
				} else {
					showError(((Integer) result), null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				lockView(false);
			}
		}
	}
	
	/**
	 * Cancels the trip on the server; on a code of zero or more it marks app data modified and
	 * closes this screen, otherwise the code goes to showError.
	 */
	private class CancelTripTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer code = null;

			try {
				code = RESTManager.wsCancelTrip(trip.getId());
			} catch (Exception e) {
				exception = e;
				code = -1;
			}
			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				if (result >= 0) {
					MMApplication.getInstance().setModified(true);
					
					finish();
				} else {
					showError(((Integer) result), null);
				}
			} catch (Exception e) {
				return;
			} finally {
				lockView(false);
			}
		}
	}
	
	/**
	 * Shows a message with an OK button. With close set, OK sends the search_trip broadcast
	 * restricted to the app's permission, opens TripsActivity and finishes; an empty title is
	 * skipped, and title must not be null.
	 */
	public void showDialog(String title, String message, final boolean close) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		if (!title.isEmpty())
			builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if(close) {
					Intent i = new Intent("es.zenravia.mokmok.broadcast.search_trip");
					sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
					startActivity(TripsActivity.class);
					finish();
				}
			}
		});
		if (!isFinishing())
			builder.show();
	}
	
	/**
	 * A background thread, started when the activity object is built, takes queued views one by
	 * one. It waits 100 ms before each, then starts an ImageLoader on the UI thread. take() blocks
	 * while the queue is empty, and the loop ends when the thread is interrupted.
	 */
	private class ImageLoaderQueue implements Runnable {
		/**
		 * Filled only by BitmapWorkerTask on a cache miss; unbounded, and each view is handled
		 * once per add.
		 */
		private LinkedBlockingQueue<View> queue;
		private Thread thread;

		public ImageLoaderQueue() {
			queue = new LinkedBlockingQueue<View>();
			thread = new Thread(this);
			thread.start();
		}

		public void run() {
			while (true) {
				try {
					final View view = queue.take();
					// The id is read here on the worker thread and travels with the view to
					// ImageLoader, which uses it as the hshPaths key.
					final int id = view.getId();

					Thread.sleep(100);
					if(view != null) {
						// The loader is started on the UI thread, where AsyncTask expects execute
						// to be called.
						runOnUiThread(new Runnable() {
							
							public void run() {
								ImageLoader loader = new ImageLoader();
								loader.execute(view, id);
								
							}
						});
					}
					
				} catch (InterruptedException e) {
					// An interrupt during take() or sleep() ends the thread; other exceptions are
					// logged and the loop goes on.
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public LinkedBlockingQueue<View> getQueue() {
			return queue;
		}
	}
	
	/**
	 * Returns the cached bitmap for the URL stored under the given id, or downloads it with limits
	 * 200, 200 and caches it on success. A failed download is logged and yields null.
	 */
	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {
		Bitmap bitmap = null;
		private ImageView view;
		private int position;

		protected Bitmap doInBackground(Object... parameters) {
			try {
				view = (ImageView) parameters[0];
				position = (Integer) parameters[1];
				bitmap = MMApplication.getInstance().getBitmapFromCache(hshPaths.get(position));
				if(bitmap == null) {
					try {
						bitmap = BitmapUtils.readURL(new URL(hshPaths.get(position)), 200, 200);
					} catch (Exception error) {
						Log.e("MokMok", "Error getting bitmap", error);
					}
					if (bitmap != null)
						MMApplication.getInstance().addBitmapToCache(hshPaths.get(position), bitmap);
					else {
						Log.e("MokMok", "No se ha podido cargar la imagen: " + hshPaths.get(position));
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap bitmap) {
			// The bitmap is applied only if the view's id still equals the key it was loaded for
			// and the task was not cancelled.
			if (view.getId() == position && bitmap != null && view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * On a cache miss, records the URL under the view id and queues the view for ImageLoaderQueue
	 * instead of downloading itself; on a hit it puts the bitmap back into the cache and shows it
	 * in onPostExecute.
	 */
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

		Bitmap bitmap = null;
		private ImageView view;
		private int position;
		private String url;

		@Override
		protected Bitmap doInBackground(Object... params) {
			view = (ImageView) params[0];
			position = (Integer) params[1];
			url = (String) params[2];
			try {
				bitmap = MMApplication.getInstance().getBitmapFromCache(hshPaths.get(position));
				if(bitmap == null) {
					// Stored before queueing so ImageLoader finds the URL when it reads hshPaths
					// with the same id.
					hshPaths.put(position, url);
					imgLoader.getQueue().add(view);
				} else {
					MMApplication.getInstance().addBitmapToCache(hshPaths.get(position), bitmap);
				}

			} catch (OutOfMemoryError e) {
				// the image is simply not shown when memory runs out
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs only on a cache hit, since on a miss bitmap is null and ImageLoader sets the
			// picture later.
			if (view.getId() == position && bitmap != null && view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}
}
