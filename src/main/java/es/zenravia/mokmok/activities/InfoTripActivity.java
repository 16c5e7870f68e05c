/*
 * Shows one car-share trip to a passenger and lets them request seats, cancel, confirm their
 * position on departure day or rate the driver. The trip arrives either as JSON in the "trip"
 * extra or only as a "tripId", in which case GetTripTask fetches it before anything is drawn. The
 * fields trip, driver and vehicle, together with the isSearch, qualify and request flags, are
 * shared state: updateUI renders from them, and the action-button click handler reads the same
 * flags to choose which dialog or background task to run. Each server task locks the view before
 * its call and unlocks it in a finally block. Driver and vehicle photos come from the application
 * bitmap cache or, on a miss, go through BitmapWorkerTask, the ImageLoaderQueue thread and
 * ImageLoader, all keyed by hshPaths.
 */
package es.zenravia.mokmok.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.LocationSource;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.location.CurrentLocationProvider;
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.model.MMTripDate;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.ErrorCodeUtils;
import es.zenravia.mokmok.utils.LoadingIconUtil;
import es.zenravia.mokmok.utils.PreferenceUtil;
import es.zenravia.mokmok.utils.Utils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

public class InfoTripActivity extends BaseFragmentActivity {

	// Codigo de los intents para calendario y valoracion
	private static final int REQUEST_CODE_CALENDAR = 1001;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the calendar result (dates)
	 * from the rating result (an updated driver) by these values.
	 */
	private static final int REQUEST_CODE_QUALIFY = 1002;

	// Datos de viaje
	private MMTripExtended trip;
	/**
	 * Driver and vehicle are copied out of the trip whenever a trip is set, and the driver is
	 * replaced on its own after a rating comes back.
	 */
	private MMDriver driver;
	private MMVehicle vehicle;
	/**
	 * Trip id from the "tripId" extra, used only when the trip must be fetched; it is -1 when the
	 * extra is absent.
	 */
	private int tripId;
	/**
	 * Coordinates written by the location callback in attemptConfirmPosition and read by
	 * ConfirmPositionTask, which is started only after both are set.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Created only when the passenger confirms position; onDestroy deactivates it if it exists.
	 */
	private CurrentLocationProvider locationProvider;

	// Botones de navegacion
	private ImageView imgBack;

	// Componentes de vista
	private View lLayoutInfoTripButton;
	private View lLayoutInfoTripDriver;
	private View lLayoutInfoTripVehicle;
	private View lLayoutInfoTripPassengers;
	private View viewInfoTripDateValue;

	private TextView txtInfoTripDayNumber;
	private TextView txtInfoTripMonth;
	private TextView txtInfoTripYear;
	private TextView txtInfoTripPrice;
	private TextView txtInfoTripOrigin;
	private TextView txtInfoTripWaypoint1;
	private TextView txtInfoTripWaypoint2;
	private TextView txtInfoTripWaypoint3;
	private TextView txtInfoTripDestination;
	private TextView txtInfoTripTimeInfo;
	private TextView txtInfoTripTime;
	private TextView txtInfoTripPassengersInfo;
	private TextView txtInfoTripLuggageInfo;
	private TextView txtInfoTripPassengers;
	private TextView txtInfoTripLuggage;
	private TextView txtInfoTripDriver;
	private TextView txtInfoTripAge;
	private TextView txtInfoTripVehicleModel;
	private TextView txtInfoTripVehicleBrand;
	private TextView txtInfoTripVehicleType;
	private TextView txtInfoTripDistanceOrigin;
	private TextView txtInfoTripDistanceOrigin1;
	private TextView txtInfoTripDistanceOrigin2;
	private TextView txtInfoTripDistanceOrigin3;
	private TextView txtInfoTripDistanceDestination;
	private TextView txtInfoTripDistanceDestination1;
	private TextView txtInfoTripDistanceDestination2;
	private TextView txtInfoTripDistanceDestination3;
	private TextView txtInfoTripDateValue;
	private TextView txtInfoTripButton;

	private View lLayoutInfoTripWaypoint1;
	private View lLayoutInfoTripWaypoint2;
	private View lLayoutInfoTripWaypoint3;
	private View lLayoutDistanceOrigin1;
	private View lLayoutDistanceOrigin2;
	private View lLayoutDistanceOrigin3;
	private View lLayoutDistanceDestination1;
	private View lLayoutDistanceDestination2;
	private View lLayoutDistanceDestination3;

	private ImageView imgInfoTripDriver;
	private ImageView imgInfoTripVehicle;
	private ImageView imgInfoTripStar1;
	private ImageView imgInfoTripStar2;
	private ImageView imgInfoTripStar3;
	private ImageView imgInfoTripStar4;
	private ImageView imgInfoTripStar5;
	private ImageView imgInfoTripFacebook;
	private ImageView imgAction;

	/**
	 * Screen modes: isSearch means the trip was found by a search, qualify means the driver can be
	 * rated, request means the user already has a request on this trip. updateUI and the button
	 * click handler both branch on them, and either method may change them.
	 */
	private boolean isSearch;
	private boolean qualify;
	private boolean request;
	/**
	 * Luggage count sent with a seat request; the qualify branch of updateUI sets it to -1.
	 */
	private int luggage;
	/**
	 * Extra departure dates chosen in the calendar screen; when non-empty, RequestTask sends a
	 * multi-date request instead of a single one.
	 */
	private ArrayList<MMTripDate> dates = new ArrayList<MMTripDate>();

	/**
	 * Builds the screen from the "trip" JSON extra when present; otherwise it fetches the trip by
	 * id. Any exception while parsing or rendering closes the activity through onBackPressed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info_trip);

		String obj = getIntent().getStringExtra("trip");

		try {
			// A null "trip" extra means only an id was passed, so the else branch hides the button
			// and loads the trip from the server.
			if (getIntent().getStringExtra("trip") != null) {
				trip = MapperManager.readValue(obj.toString(),
						MMTripExtended.class);

				driver = trip.getDriver();
				vehicle = trip.getVehicle();

				luggage = getIntent().getIntExtra("luggage", 0);
				isSearch = getIntent().getBooleanExtra("search", false);
				qualify = getIntent().getBooleanExtra("qualify", false);
				request = getIntent().getBooleanExtra("request", false);

				// A search result on which the user's passenger status is already 1 or 0 is
				// treated as an existing request, so the button offers cancel or confirm instead
				// of a new request.
				if (isSearch
						&& (trip.getPassengerStatus() == 1 || trip
								.getPassengerStatus() == 0)) {
					isSearch = false;
					request = true;
				}

				// In search mode the user is warned when the boarding stop is not the first stop,
				// and otherwise when the drop-off is not the last. At most one warning is shown.
				if (isSearch) {
					if (trip.getStartIndex() != 0) {
						showError(getString(R.string.info_trip_origin_stop));
					} else if (trip.getEndIndex() != (trip.getStops().size() - 1)) {
						showError(getString(R.string.info_trip_destination_stop));
					}
				}

				// updateUI must run after driver, vehicle and the flags are set, because it reads
				// all of them.
				updateUI();

				// Analytics
				MMApplication.getInstance().sendGoogleAnalyticsTrack(
						"Información de trayecto como pasajero");
			} else {
				lLayoutInfoTripButton.setVisibility(View.GONE);
				// The flags and tripId are read again from the intent inside pushRecieved before
				// the fetch starts.
				pushRecieved();

				// Analytics
				MMApplication.getInstance().sendGoogleAnalyticsTrack(
						"Información de trayecto como pasajero");
			}

		} catch (Exception e) {
			e.printStackTrace();
			onBackPressed();
		}

		((TextView) findViewById(R.id.txtTitle))
				.setText(getString(R.string.info_trip_title));
	}

	/**
	 * setIntent makes later getIntent calls return the new intent, so processExtraData reads the
	 * new extras instead of the ones the activity was created with.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		processExtraData();
	}

	/**
	 * Procesado de los datos recibidos por los extras
	 */
	private void processExtraData() {
		// The current trip is dropped so that the screen is rebuilt only from the freshly fetched
		// trip.
		trip = null;
		pushRecieved();
	}

	/**
	 * Procesa los datos recibidos
	 */
	private void pushRecieved() {

		// The mode flags are reset from the current intent. This matters when onNewIntent reuses
		// the activity, because the old values would otherwise remain.
		isSearch = getIntent().getBooleanExtra("search", false);
		qualify = getIntent().getBooleanExtra("qualify", false);
		request = getIntent().getBooleanExtra("request", false);
		tripId = getIntent().getIntExtra("tripId", -1);

		// The content stays hidden until GetTripTask succeeds and makes it visible again. The
		// action button is shown only in search mode.
		findViewById(R.id.scrInfoTrip).setVisibility(View.GONE);
		findViewById(R.id.lLayoutInfoTripButton).setVisibility(
				!isSearch ? View.GONE : View.VISIBLE);

		// Llamada asincrona al WS
		executeGetTrip();
	}

	/**
	 * Looks up every view into its field and applies the bold font to titles and values and the
	 * regular font to vehicle details and waypoints. Later code uses these fields without null
	 * checks, apart from the two image views.
	 */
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

		txtInfoTripPrice = (TextView) findViewById(R.id.txtInfoTripPrice);

		txtInfoTripOrigin = (TextView) findViewById(R.id.txtInfoTripOrigin);
		txtInfoTripDestination = (TextView) findViewById(R.id.txtInfoTripDestination);
		txtInfoTripWaypoint1 = (TextView) findViewById(R.id.txtInfoTripWaypoint1);
		txtInfoTripWaypoint2 = (TextView) findViewById(R.id.txtInfoTripWaypoint2);
		txtInfoTripWaypoint3 = (TextView) findViewById(R.id.txtInfoTripWaypoint3);

		txtInfoTripTimeInfo = (TextView) findViewById(R.id.txtInfoTripTimeInfo);
		txtInfoTripTime = (TextView) findViewById(R.id.txtInfoTripTime);
		txtInfoTripPassengersInfo = (TextView) findViewById(R.id.txtInfoTripPassengersInfo);
		txtInfoTripLuggageInfo = (TextView) findViewById(R.id.txtInfoTripLuggageInfo);
		txtInfoTripPassengers = (TextView) findViewById(R.id.txtInfoTripPassengers);
		txtInfoTripLuggage = (TextView) findViewById(R.id.txtInfoTripLuggage);

		txtInfoTripDriver = (TextView) findViewById(R.id.txtInfoTripDriver);
		txtInfoTripVehicleModel = (TextView) findViewById(R.id.txtInfoTripVehicleModel);
		txtInfoTripVehicleBrand = (TextView) findViewById(R.id.txtInfoTripVehicleBrand);
		txtInfoTripVehicleType = (TextView) findViewById(R.id.txtInfoTripVehicleType);
		txtInfoTripAge = (TextView) findViewById(R.id.txtInfoTripAge);
		txtInfoTripDistanceDestination = (TextView) findViewById(R.id.txtInfoTripDistanceDestination);
		txtInfoTripDistanceOrigin = (TextView) findViewById(R.id.txtInfoTripDistanceOrigin);
		txtInfoTripDateValue = (TextView) findViewById(R.id.txtInfoTripDateValue);
		txtInfoTripButton = (TextView) findViewById(R.id.txtInfoTripButton);

		lLayoutInfoTripButton = findViewById(R.id.lLayoutInfoTripButton);
		lLayoutInfoTripDriver = findViewById(R.id.lLayoutInfoTripDriver);
		lLayoutInfoTripVehicle = findViewById(R.id.lLayoutInfoTripVehicle);
		viewInfoTripDateValue = findViewById(R.id.viewInfoTripDateValue);
		lLayoutInfoTripPassengers = findViewById(R.id.lLayoutInfoTripPassengers);

		imgInfoTripDriver = (ImageView) findViewById(R.id.imgInfoTripDriver);
		imgInfoTripVehicle = (ImageView) findViewById(R.id.imgInfoTripVehicle);
		imgInfoTripStar1 = (ImageView) findViewById(R.id.imgInfoTripStar1);
		imgInfoTripStar2 = (ImageView) findViewById(R.id.imgInfoTripStar2);
		imgInfoTripStar3 = (ImageView) findViewById(R.id.imgInfoTripStar3);
		imgInfoTripStar4 = (ImageView) findViewById(R.id.imgInfoTripStar4);
		imgInfoTripStar5 = (ImageView) findViewById(R.id.imgInfoTripStar5);
		imgInfoTripFacebook = (ImageView) findViewById(R.id.imgInfoTripFacebook);

		txtInfoTripDistanceOrigin1 = (TextView) findViewById(R.id.txtInfoTripDistanceOrigin1);
		txtInfoTripDistanceOrigin2 = (TextView) findViewById(R.id.txtInfoTripDistanceOrigin2);
		txtInfoTripDistanceOrigin3 = (TextView) findViewById(R.id.txtInfoTripDistanceOrigin3);
		txtInfoTripDistanceDestination1 = (TextView) findViewById(R.id.txtInfoTripDistanceDestination1);
		txtInfoTripDistanceDestination2 = (TextView) findViewById(R.id.txtInfoTripDistanceDestination2);
		txtInfoTripDistanceDestination3 = (TextView) findViewById(R.id.txtInfoTripDistanceDestination3);

		lLayoutInfoTripWaypoint1 = findViewById(R.id.lLayoutInfoTripWaypoint1);
		lLayoutInfoTripWaypoint2 = findViewById(R.id.lLayoutInfoTripWaypoint2);
		lLayoutInfoTripWaypoint3 = findViewById(R.id.lLayoutInfoTripWaypoint3);

		lLayoutDistanceOrigin1 = findViewById(R.id.lLayoutDistanceOrigin1);
		lLayoutDistanceOrigin2 = findViewById(R.id.lLayoutDistanceOrigin2);
		lLayoutDistanceOrigin3 = findViewById(R.id.lLayoutDistanceOrigin3);
		lLayoutDistanceDestination1 = findViewById(R.id.lLayoutDistanceDestination1);
		lLayoutDistanceDestination2 = findViewById(R.id.lLayoutDistanceDestination2);
		lLayoutDistanceDestination3 = findViewById(R.id.lLayoutDistanceDestination3);

		// Fuentes
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Bold.ttf");
		txtInfoTripDriver.setTypeface(typeface);
		txtInfoTripPrice.setTypeface(typeface);

		txtInfoTripDayNumber.setTypeface(typeface);
		txtInfoTripMonth.setTypeface(typeface);
		txtInfoTripYear.setTypeface(typeface);

		txtInfoTripOrigin.setTypeface(typeface);
		txtInfoTripDestination.setTypeface(typeface);

		txtInfoTripTimeInfo.setTypeface(typeface);
		txtInfoTripTime.setTypeface(typeface);
		txtInfoTripPassengersInfo.setTypeface(typeface);
		txtInfoTripLuggageInfo.setTypeface(typeface);
		txtInfoTripPassengers.setTypeface(typeface);
		txtInfoTripLuggage.setTypeface(typeface);
		txtInfoTripAge.setTypeface(typeface);
		txtInfoTripDistanceOrigin.setTypeface(typeface);
		txtInfoTripDistanceDestination.setTypeface(typeface);

		txtInfoTripDistanceOrigin1.setTypeface(typeface);
		txtInfoTripDistanceOrigin2.setTypeface(typeface);
		txtInfoTripDistanceOrigin3.setTypeface(typeface);
		txtInfoTripDistanceDestination1.setTypeface(typeface);
		txtInfoTripDistanceDestination2.setTypeface(typeface);
		txtInfoTripDistanceDestination3.setTypeface(typeface);

		txtInfoTripDateValue.setTypeface(typeface);
		txtInfoTripButton.setTypeface(typeface);
		((TextView) findViewById(R.id.txtInfoTripButtonPassengers))
				.setTypeface(typeface);
		((TextView) findViewById(R.id.txtTitle)).setTypeface(typeface);
		((TextView) findViewById(R.id.txtInfoTripTo)).setTypeface(typeface);
		((TextView) findViewById(R.id.txtInfoTripFrom)).setTypeface(typeface);

		// Fuentes
		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Sansation_Regular.ttf");

		// The second typeface object, loaded from the regular font file, is applied from here on.
		txtInfoTripVehicleModel.setTypeface(typeface);
		txtInfoTripVehicleBrand.setTypeface(typeface);
		txtInfoTripVehicleType.setTypeface(typeface);

		txtInfoTripWaypoint1.setTypeface(typeface);
		txtInfoTripWaypoint2.setTypeface(typeface);
		txtInfoTripWaypoint3.setTypeface(typeface);
	}

	/**
	 * A single listener serves every clickable view and dispatches on the view id.
	 */
	@Override
	protected void initListeners() {
		super.initListeners();

		imgBack.setOnClickListener(defaultClickListener);
		imgAction.setOnClickListener(defaultClickListener);

		lLayoutInfoTripButton.setOnClickListener(defaultClickListener);
		lLayoutInfoTripDriver.setOnClickListener(defaultClickListener);
		lLayoutInfoTripVehicle.setOnClickListener(defaultClickListener);
		viewInfoTripDateValue.setOnClickListener(defaultClickListener);
		lLayoutInfoTripPassengers.setOnClickListener(defaultClickListener);
	}

	/**
	 * Listener generico
	 */
	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		// Dispatches each click by view id. Several branches dereference trip or driver, so they
		// depend on a trip having been loaded.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			// The route screen opens only once a trip exists, because the trip is passed to it as
			// JSON.
			case R.id.imgAction:
				if (trip != null) {
					Intent i = new Intent(InfoTripActivity.this,
							InfoTripRoute.class);
					i.putExtra("trip", trip.toJSONData().toString());
					startActivity(i);
					overridePendingTransition(R.anim.enter_right,
							R.anim.leave_left);
				}
				break;
			case R.id.imgBack:
				onBackPressed();
				break;

			case R.id.lLayoutInfoTripButton:
				// The branches here mirror the labels updateUI gave the button. Example: request
				// mode, trip status 3, start index 0 and a confirming user id that differs from
				// the current user gives "confirm position" and attemptConfirmPosition; if the id
				// equals the current user, the action cancels the confirmation. Any other
				// request-mode state cancels the seat.
				if (qualify || request) {
					if (qualify) {
						attemptQualify();
					} else if (request) {
						if (trip.getTripStatus() == 3
								&& trip.getStartIndex() == 0) {
							if (trip.getUserConfirmId() != MMApplication
									.getInstance().getUserData().getId()) {
								attemptConfirmPosition();
							} else {
								exeCancelConfirm();
							}
						} else {
							attemptPassangerCancel();
						}
					}
				} else {
					// Outside qualify and request mode, a passenger status other than 1 makes a
					// new seat request; status 1 cancels instead.
					if (trip.getPassengerStatus() != 1) {
						attemptPassangerRequest();
					} else {
						attemptPassangerCancel();
					}
				}
				break;
			case R.id.lLayoutInfoTripPassengers:
				openPassengers();
				break;
			case R.id.viewInfoTripDateValue:
				Intent i = new Intent(InfoTripActivity.this,
						InfoTripCalendarActivity.class);
				// The chosen dates go to the calendar as a JSON array. When the intent has no
				// "newDatesRequest" extra, the value sent is the opposite of isSearch. The reply
				// arrives in onActivityResult under REQUEST_CODE_CALENDAR.
				JSONArray wDates = new JSONArray();
				for (MMTripDate date : dates) {
					wDates.put(date.toJsonData());
				}
				i.putExtra("dates", wDates.toString());
				i.putExtra("trip", trip.toJSONData().toString());
				i.putExtra("newDatesRequest", getIntent().getBooleanExtra(
						"newDatesRequest", isSearch ? false : true));
				startActivityForResult(i, REQUEST_CODE_CALENDAR);
				overridePendingTransition(R.anim.enter_down, R.anim.nothing);
				break;
			case R.id.lLayoutInfoTripVehicle:
				// Without logged-in user data, both the vehicle and the driver taps open the login
				// screen with initScreen false instead of the detail screen.
				if (MMApplication.getInstance().getUserData() == null) {
					Intent intent = new Intent(InfoTripActivity.this,
							LoginActivity.class);
					intent.putExtra("initScreen", false);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.nothing);
				} else if (vehicle != null) {
					Intent intent = new Intent(InfoTripActivity.this,
							InfoVehicleActivity.class);
					intent.putExtra("vehicle", vehicle.toJSONData().toString());
					startActivity(intent);
					overridePendingTransition(R.anim.enter_right,
							R.anim.leave_left);
				}
				break;
			case R.id.lLayoutInfoTripDriver:
				if (MMApplication.getInstance().getUserData() == null) {
					Intent intent = new Intent(InfoTripActivity.this,
							LoginActivity.class);
					intent.putExtra("initScreen", false);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.nothing);
				} else {
					Intent intent = new Intent(getApplicationContext(),
							InfoDriverActivity.class);
					intent.putExtra("driver", driver.toJSONData().toString());
					// The driver screen is told to show the phone number only when the passenger
					// status is 1.
					intent.putExtra("showPhone", trip.getPassengerStatus() == 1 ? true
							: false);
					startActivity(intent);
				}
				break;

			default:
				break;
			}
		}

		// Help dialog with a single OK button that does nothing beyond closing. It is shown only
		// while the activity is not finishing, and any exception thrown while building or showing
		// it is ignored.
		private void showDialog(String message) {
			try {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						InfoTripActivity.this);

				alertDialogBuilder.setTitle(getString(R.string.help));
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();
				if (!isFinishing()) {
					alertDialog.show();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Renders the whole trip from the trip, driver and vehicle fields and sets the action button's
	 * visibility and label from the mode flags. It changes qualify and luggage in some branches,
	 * and it is run again after position confirmation or cancellation succeeds.
	 */
	private void updateUI() {

		// Trip status 6 turns off rating mode before any visibility is decided.
		if (qualify && trip.getTripStatus() == 6) {
			qualify = false;
		}

		// The button can be tapped only if some mode flag is set; lockView applies the same rule
		// when it unlocks.
		lLayoutInfoTripButton.setEnabled(isSearch || qualify || request);

		if (!isSearch && (!qualify && !request)) {
			lLayoutInfoTripButton.setVisibility(View.GONE);
		} else {
			if (qualify) {
				// In rating mode the button appears with the rate label only for trip status 5
				// with passenger status 1. The passenger list shows only when more than one
				// passenger is confirmed.
				if (trip.getTripStatus() == 5
						&& trip.getPassengerStatus() == 1) {
					lLayoutInfoTripButton.setVisibility(View.VISIBLE);

					txtInfoTripButton
							.setText(getString(R.string.info_trip_button_qualify));

					lLayoutInfoTripPassengers
							.setVisibility(trip.getConfirmedPassengers() > 1 ? View.VISIBLE
									: View.GONE);
				} else if ((trip.getTripStatus() == 0 || trip
						.getTripStatus() == 1)
						&& (trip.getPassengerStatus() == -1 || trip
								.getPassengerStatus() == -3)) {
					// Trip status 0 or 1 with passenger status -1 or -3 leaves rating mode.
					// Because qualify is now false, a tap on the button goes to the request path
					// of the click handler.
					lLayoutInfoTripButton.setVisibility(View.VISIBLE);
					lLayoutInfoTripPassengers.setVisibility(View.GONE);
					luggage = -1;
					qualify = false;
				} else {
					lLayoutInfoTripButton.setVisibility(View.GONE);
					lLayoutInfoTripPassengers.setVisibility(View.GONE);
				}
			} else {
				if (request) {
					lLayoutInfoTripButton.setVisibility(View.VISIBLE);
					lLayoutInfoTripPassengers
							.setVisibility(trip.getConfirmedPassengers() > 1 ? View.VISIBLE
									: View.GONE);

					// For trip status 3 the label depends on who confirmed the position; if the
					// user's boarding stop is not the first stop, the button is hidden. Any other
					// trip status shows the cancel label.
					if (trip.getTripStatus() == 3) {
						if (trip.getStartIndex() == 0) {
							if (trip.getUserConfirmId() != MMApplication
									.getInstance().getUserData().getId()) {
								txtInfoTripButton
										.setText(getString(R.string.info_trip_button_confirm_position_passenger));
							} else {
								txtInfoTripButton
										.setText(getString(R.string.info_trip_button_confirm_cancel));
							}
						} else {
							lLayoutInfoTripButton.setVisibility(View.GONE);
						}
					} else {
						txtInfoTripButton
								.setText(getString(R.string.info_trip_button_cancel));
					}
				}
			}
		}

		// Distance rows are meaningful only for search results, so they are hidden otherwise. In
		// search mode the passenger list is hidden first, and the switch below may show it again
		// for status 1.
		if (!isSearch) {
			findViewById(R.id.lLayoutDistanceDestination).setVisibility(
					View.GONE);
			findViewById(R.id.lLayoutDistanceOrigin).setVisibility(View.GONE);
		} else {
			lLayoutInfoTripPassengers.setVisibility(View.GONE);
			// Passenger status -1 or -3 on trip status 0 or 1 shows the button with its
			// layout-defined label. Status 1 turns it into a cancel button, and status -2 hides
			// it.
			switch (trip.getPassengerStatus()) {
			case -1:
			case -3: {
				if (trip.getTripStatus() == 0
						|| trip.getTripStatus() == 1) {
					lLayoutInfoTripButton.setVisibility(View.VISIBLE);
					qualify = false;
				}
			}
				break;

			case 1: {
				lLayoutInfoTripButton.setVisibility(View.VISIBLE);
				txtInfoTripButton
						.setText(getString(R.string.info_trip_button_cancel));

				lLayoutInfoTripPassengers
						.setVisibility(trip.getConfirmedPassengers() > 1 ? View.VISIBLE
								: View.GONE);
			}
				break;
			case -2:
				lLayoutInfoTripButton.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}

		// When the passenger leaves before the final stop, the destination is greyed and the
		// waypoint where they get off is highlighted. Example: with 5 stops and end index 2,
		// waypoint 2 gets the penalties color and waypoints 1 and 3 are greyed. An end index
		// outside 1..3 gives the destination the highlight color back.
		if (trip.getEndIndex() != (trip.getStops().size() - 1)) {
			txtInfoTripDestination.setTextColor(getResources().getColor(
					R.color.text_trip_day));
			switch (trip.getEndIndex()) {
			case 1:
				txtInfoTripWaypoint1.setTextColor(getResources().getColor(
						R.color.text_balance_penalties));
				txtInfoTripWaypoint2.setTextColor(getResources().getColor(
						R.color.text_trip_day));
				txtInfoTripWaypoint3.setTextColor(getResources().getColor(
						R.color.text_trip_day));
				break;
			case 2:
				txtInfoTripWaypoint1.setTextColor(getResources().getColor(
						R.color.text_trip_day));
				txtInfoTripWaypoint2.setTextColor(getResources().getColor(
						R.color.text_balance_penalties));
				txtInfoTripWaypoint3.setTextColor(getResources().getColor(
						R.color.text_trip_day));
				break;
			case 3:
				txtInfoTripWaypoint1.setTextColor(getResources().getColor(
						R.color.text_trip_day));
				txtInfoTripWaypoint2.setTextColor(getResources().getColor(
						R.color.text_trip_day));
				txtInfoTripWaypoint3.setTextColor(getResources().getColor(
						R.color.text_balance_penalties));
				break;
			default:
				txtInfoTripDestination.setTextColor(getResources().getColor(
						R.color.text_balance_penalties));
				break;
			}
		}

		// The boarding waypoint is colored after the drop-off coloring, so it wins on a shared
		// waypoint. Example: start index 1 and end index 2 leaves waypoint 1 with the available
		// color, although the end-index step had greyed it.
		if (trip.getStartIndex() != 0) {
			txtInfoTripOrigin.setTextColor(getResources().getColor(
					R.color.text_trip_day));
			switch (trip.getStartIndex()) {
			case 1:
				txtInfoTripWaypoint1.setTextColor(getResources().getColor(
						R.color.text_balance_available));
				break;
			case 2:
				txtInfoTripWaypoint1.setTextColor(getResources().getColor(
						R.color.text_trip_day));
				txtInfoTripWaypoint2.setTextColor(getResources().getColor(
						R.color.text_balance_available));
				break;
			case 3:
				txtInfoTripWaypoint1.setTextColor(getResources().getColor(
						R.color.text_trip_day));
				txtInfoTripWaypoint2.setTextColor(getResources().getColor(
						R.color.text_trip_day));
				txtInfoTripWaypoint3.setTextColor(getResources().getColor(
						R.color.text_balance_available));
				break;
			default:
				break;

			}
		}

		// Fecha de salida
		Calendar cal = GregorianCalendar.getInstance();
		// Day, upper-cased month name in the default locale, and year of the departure timestamp.
		cal.setTimeInMillis(trip.getDepartureTime());

		txtInfoTripDayNumber.setText(cal.get(Calendar.DAY_OF_MONTH) + "");

		SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM",
				java.util.Locale.getDefault());
		String textMonth = sdfMonth.format(cal.getTime()).toUpperCase();

		txtInfoTripMonth.setText(textMonth);
		txtInfoTripYear.setText(cal.get(Calendar.YEAR) + "");

		int passengers = 1;
		if (trip.getPassengerStatus() != 1 && !qualify) {
			passengers++;
		}

		// Precio
		txtInfoTripPrice.setText(String.format("%.2f", trip.getPrice()) + " €");

		// Origen
		txtInfoTripOrigin.setText(((MMPoint) trip.getStops().get(0)).getCity());

		// Destino
		txtInfoTripDestination.setText(((MMPoint) trip.getStops()
				.get(trip.getStops().size() - 1)).getCity());

		// Distances from the search point are filled only for search results, next to the boarding
		// and drop-off stops.
		if (isSearch) {
			initDistanceOrigin();
			initDistanceDestination();
		}

		// Paradas
		switch (trip.getStops().size()) {
		// The cases fall through on purpose. With 5 stops, waypoints 3, 2 and 1 are filled; with 4
		// stops, waypoints 2 and 1; with 3 stops, only waypoint 1. For any other size all three
		// are hidden. For 4 stops, waypoint 3's visibility is not changed here.
		case 5:
			lLayoutInfoTripWaypoint3.setVisibility(View.VISIBLE);
			txtInfoTripWaypoint3
					.setText("- " + ((MMPoint) trip.getStops().get(3)).getCity());
		case 4:
			lLayoutInfoTripWaypoint2.setVisibility(View.VISIBLE);
			txtInfoTripWaypoint2
					.setText("- " + ((MMPoint) trip.getStops().get(2)).getCity());
		case 3:
			lLayoutInfoTripWaypoint1.setVisibility(View.VISIBLE);
			txtInfoTripWaypoint1
					.setText("- " + ((MMPoint) trip.getStops().get(1)).getCity());
			break;

		default:
			lLayoutInfoTripWaypoint1.setVisibility(View.GONE);
			lLayoutInfoTripWaypoint2.setVisibility(View.GONE);
			lLayoutInfoTripWaypoint3.setVisibility(View.GONE);
			break;
		}

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(trip.getDepartureTime());

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		// Only the minutes are zero-padded. Example: 9:05 is shown as "9:05h" and 14:30 as
		// "14:30h".
		txtInfoTripTime.setText(hour + ":"
				+ (minutes < 10 ? "0" + minutes : minutes) + "h");
		// Free seats and free luggage slots are the offered amount minus the confirmed amount.
		// Example: 4 seats with 3 confirmed shows "1".
		txtInfoTripPassengers.setText((trip.getPassengers() - trip
				.getConfirmedPassengers()) + "");
		txtInfoTripLuggage.setText((trip.getLuggage() - trip
				.getConfirmedLuggage()) + "");

		// The date picker row appears only for trips that have multiple dates.
		viewInfoTripDateValue.setVisibility(trip.isMultipleDate() ? View.VISIBLE
				: View.GONE);

		initInfoDriver();

		if (vehicle != null) {
			txtInfoTripVehicleModel
					.setText(vehicle.getBrand() != null ? vehicle.getBrand()
							.toUpperCase() : "");
			txtInfoTripVehicleBrand
					.setText(vehicle.getModel() != null ? vehicle.getModel()
							.toUpperCase() : "");
			txtInfoTripVehicleType
					.setText(vehicle.getType() != null ? vehicle.getType()
							.toUpperCase() : "");

			if ((vehicle.getPicList() != null && vehicle.getPicList().size() > 0)) {
				// Slot 1 of hshPaths holds the vehicle photo URL. A cache hit is drawn at once. On
				// a miss, a placeholder is shown and BitmapWorkerTask is started, which queues the
				// view for download.
				Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(
						((MMPicture) vehicle.getPicList().get(0)).getUrl());

				if (imgInfoTripVehicle != null) {
					hshPaths.put(1, ((MMPicture) vehicle.getPicList().get(0)).getUrl() + "");
					if (bitmap != null) {
						imgInfoTripVehicle.setImageBitmap(bitmap);

					} else {
						imgInfoTripVehicle
								.setImageResource(R.drawable.ic_pic_vehicle);

						new BitmapWorkerTask().execute(imgInfoTripVehicle,
								Integer.valueOf(1), ((MMPicture) vehicle.getPicList().get(0))
										.getUrl());
					}
				}
			} else {
				if (imgInfoTripVehicle != null) {
					imgInfoTripVehicle.setImageResource(R.drawable.ic_pic_vehicle);
				}
			}
		}
	}

	/**
	 * Sets star i from the driver's score, where each star covers two points. It returns true only
	 * for i outside 1..5. Example: a score of 7 gives stars 1 to 3 full (7 ≥ 2, 4, 6), star 4 half
	 * (7 ≥ 7) and star 5 empty.
	 */
	private boolean fillStars(MMDriver driver, int i) {
		ImageView view;

		switch (i) {
		case 1:
			view = imgInfoTripStar1;
			break;
		case 2:
			view = imgInfoTripStar2;
			break;
		case 3:
			view = imgInfoTripStar3;
			break;
		case 4:
			view = imgInfoTripStar4;
			break;
		case 5:
			view = imgInfoTripStar5;
			break;
		default:
			return true;
		}
		if (driver.getQualification() >= (i * 2)) {
			view.setImageResource(R.drawable.ic_trip_star_plus_on);
		} else if (driver.getQualification() >= ((i * 2) - 1)) {
			view.setImageResource(R.drawable.ic_trip_star_plus_half);
		} else {
			view.setImageResource(R.drawable.ic_trip_star_plus_off);
		}

		return false;
	}

	/**
	 * Renders name, stars, Facebook icon, age and photo from the driver field. It is called from
	 * updateUI and again after a rating returns a new driver.
	 */
	private void initInfoDriver() {
		if (driver != null) {
			if (driver.getName() != null) {
				txtInfoTripDriver.setText(driver.getName());
			}

			for (int i = 1; i <= 5; i++) {
				if (fillStars(driver, i)) {
					break;
				}
			}

			// The Facebook flag is read from trip.getDriver(), not from the driver field, so after
			// a rating replaces driver the icon still follows the driver inside the trip.
			if (trip.getDriver().getFacebook() == null
					|| trip.getDriver().getFacebook().isEmpty()) {
				imgInfoTripFacebook.setVisibility(View.GONE);
			} else {
				imgInfoTripFacebook.setVisibility(View.VISIBLE);
			}

			// A birthday of null or 0 or below leaves the age text unchanged. Otherwise the
			// timestamp is split into year, month and day for Utils.getAge.
			if (driver.getBirthday() != null && driver.getBirthday() > 0) {
				// Fecha de nacimiento del conductor
				Calendar calAge = Calendar.getInstance();
				calAge.setTimeInMillis(driver.getBirthday());

				// Calculamos la edad
				int age = Utils.getAge(calAge.get(Calendar.YEAR),
						calAge.get(Calendar.MONTH),
						calAge.get(Calendar.DAY_OF_MONTH));

				txtInfoTripAge.setText(age + "");
			}

			// Slot 0 of hshPaths holds the driver photo URL, and ImageLoaderQueue maps the driver
			// image view to key 0. A cache miss shows a placeholder and starts the download chain.
			if (driver.getUrl() != null) {
				Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(
						driver.getUrl());

				if (imgInfoTripDriver != null) {
					hshPaths.put(0, driver.getUrl() + "");
					if (bitmap != null) {
						imgInfoTripDriver.setImageBitmap(bitmap);

					} else {
						imgInfoTripDriver
								.setImageResource(R.drawable.ic_pic_user);

						new BitmapWorkerTask().execute(imgInfoTripDriver,
								Integer.valueOf(0), driver.getUrl());
					}
				}
			} else {
				if (imgInfoTripDriver != null) {
					imgInfoTripDriver.setImageResource(R.drawable.ic_pic_user);
				}
			}
		}
	}

	/**
	 * Shows the distance to the boarding stop on the row matching its index, formatted with two
	 * decimals in the default locale, as in "1.50 Km". A start index above 3 shows nothing.
	 */
	private void initDistanceOrigin() {
		String distance = String.format("%.2f", trip.getDistanceOrigin())
				+ " Km";
		switch (trip.getStartIndex()) {
		case 0:
			findViewById(R.id.lLayoutDistanceOrigin).setVisibility(
					View.VISIBLE);
			txtInfoTripDistanceOrigin.setText(distance);
			break;
		case 1:
			lLayoutDistanceOrigin1.setVisibility(View.VISIBLE);
			txtInfoTripDistanceOrigin1.setText(distance);
			break;
		case 2:
			lLayoutDistanceOrigin2.setVisibility(View.VISIBLE);
			txtInfoTripDistanceOrigin2.setText(distance);
			break;
		case 3:
			lLayoutDistanceOrigin3.setVisibility(View.VISIBLE);
			txtInfoTripDistanceOrigin3.setText(distance);
			break;
		default:
			break;
		}
	}

	/**
	 * The last stop uses the main destination row. Intermediate drop-off indexes 1 to 3 use their
	 * waypoint rows, and other indexes show nothing.
	 */
	private void initDistanceDestination() {
		String distance = String.format("%.2f", trip.getDistanceTarget())
				+ " Km";
		if (trip.getEndIndex() == (trip.getStops().size() - 1)) {
			findViewById(R.id.lLayoutDistanceDestination).setVisibility(
					View.VISIBLE);
			txtInfoTripDistanceDestination.setText(distance);
		} else {
			switch (trip.getEndIndex()) {
			case 1:
				lLayoutDistanceDestination1.setVisibility(View.VISIBLE);
				txtInfoTripDistanceDestination1.setText(distance);
				break;
			case 2:
				lLayoutDistanceDestination2.setVisibility(View.VISIBLE);
				txtInfoTripDistanceDestination2.setText(distance);
				break;
			case 3:
				lLayoutDistanceDestination3.setVisibility(View.VISIBLE);
				txtInfoTripDistanceDestination3.setText(distance);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Closes with a slide-down exit animation. It is also the error path of onCreate and
	 * GetTripTask.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	/**
	 * Handles the two results started from this screen; a result other than RESULT_OK is ignored
	 * for both.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_CALENDAR) {

			if (resultCode == RESULT_OK) {
				try {
					String obj = data.getStringExtra("dates");
					// The returned list replaces the previous selection completely. A parse
					// failure after this point leaves dates holding the entries mapped so far.
					dates = new ArrayList<MMTripDate>();
					JSONArray jArray = new JSONArray(obj.toString());
					for (int i = 0; i < jArray.length(); i++) {
						dates.add(MMTripDate.mapJSON(jArray
								.getJSONObject(i)));
					}

					// The label shows how many dates were chosen through the info_trip_date format
					// string, or the empty-selection text when there are none.
					if (dates.size() > 0) {
						txtInfoTripDateValue.setText(String.format(
								getString(R.string.info_trip_date),
								dates.size()));
					} else {
						txtInfoTripDateValue
								.setText(getString(R.string.info_trip_date_empty));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == REQUEST_CODE_QUALIFY) {
			if (resultCode == RESULT_OK) {
				try {
					String obj = data.getStringExtra("driver");
					// The rating screen returns the driver with the new score. Redrawing the
					// driver section updates the stars, and setModified flags the application
					// state as changed.
					driver = MapperManager.readValue(obj.toString(),
							MMDriver.class);
					initInfoDriver();
					MMApplication.getInstance().setModified(true);
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Opens the rating screen with the driver and trip id; its result comes back under
	 * REQUEST_CODE_QUALIFY.
	 */
	protected void attemptQualify() {

		Intent i = new Intent(getApplicationContext(),
				QualifyDriverActivity.class);
		i.putExtra("driver", driver.toJSONData().toString());
		i.putExtra("tripId", trip.getId());
		startActivityForResult(i, REQUEST_CODE_QUALIFY);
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
		// Location updates are stopped in case a confirmation was still waiting for a fix.
		// Interrupting the loader thread makes its take or sleep throw InterruptedException, so
		// its run loop returns.
		if (locationProvider != null) {
			locationProvider.deactivate();
		}
		imgLoader.t.interrupt();
		super.onDestroy();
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
	 * Bloqueo o desbloqueo de la vista
	 * 
	 * @param locked
	 */
	private void lockView(boolean locked) {
		// While locked, the action button and both detail rows are disabled and the loading
		// spinner is shown. Unlocking restores the button only if a mode flag is set.
		lLayoutInfoTripButton.setEnabled(locked ? false : isSearch || request
				|| qualify);

		lLayoutInfoTripDriver.setEnabled(!locked);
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
	 * Cargamos el trayecto
	 */
	private void executeGetTrip() {
		GetTripTask task = new GetTripTask();

		// On API 11 and above the task is run on the thread-pool executor so it can run alongside
		// other tasks; older versions use plain execute.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	/**
	 * Cargamos el trayecto
	 */
	private class GetTripTask extends FewlapsAsyncTask<Void, Object, Object> {
		/**
		 * Holds the exception caught in the background call; the result value -1 carries the
		 * failure to onPostExecute.
		 */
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
				// The server answers with an MMTrip on success. Any exception is turned into the
				// error code -1, which onPostExecute passes to showError.
				result = RESTManager.wsGetTrip(tripId);
			} catch (Exception e) {
				exception = e;
				result = -1;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			try {
				// Only an MMTrip result counts as success. Any other result is treated as an
				// integer error code.
				if (result != null && result instanceof MMTrip) {

					findViewById(R.id.scrInfoTrip).setVisibility(View.VISIBLE);

					if (trip == null) {
						trip = new MMTripExtended();
					}

					// The fetched trip replaces the field, and driver and vehicle are taken from
					// it so that all three stay consistent for updateUI.
					trip = new MMTripExtended((MMTrip) result);
					driver = trip.getDriver();
					vehicle = trip.getVehicle();

					// Passenger status 0 switches to request mode before rendering, as onCreate
					// does for search results.
					if (trip.getPassengerStatus() == 0) {
						request = true;
					}

					updateUI();
				} else {
					showError((Integer) result, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A rendering failure shows error code 1 and closes the screen; the finally block
				// still unlocks the view.
				showError(1, null);
				onBackPressed();

			} finally {
				lockView(false);
			}
		}
	}

	/**
	 * Asks for confirmation before requesting seats. Users with an incomplete profile are offered
	 * the profile editor instead, and users who are not logged in go to login without a dialog.
	 */
	public void attemptPassangerRequest() {

		if (MMApplication.getInstance().getUserData() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					InfoTripActivity.this);

			builder.setCancelable(true);
			builder.setTitle(getString(android.R.string.dialog_alert_title));

			if (MMApplication.getInstance().getUserData().isProfileComplete()) {
				builder.setMessage(getString(R.string.info_trip_request_info));

				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The request runs only after the user presses OK; cancelling the
								// dialog sends nothing.
								RequestTask task = new RequestTask();

								if (android.os.Build.VERSION.SDK_INT >= 11) {
									task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									task.execute((Void) null);
								}

								dialog.dismiss();
							}
						});

				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			} else {
				builder.setMessage(getString(R.string.info_trip_request_no_mail));
				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								Intent intent = new Intent(
										InfoTripActivity.this,
										ProfileEditUserActivity.class);
								startActivity(intent);

								dialog.dismiss();
							}
						});

				builder.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			}

			// Dialogs are shown only while the activity is not finishing.
			if (!isFinishing()) {
				builder.show();
			}
		} else {

			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("initScreen", false);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.nothing);
		}
	}

	/**
	 * Locks the view, waits for one location fix, then sends it to the server. The view stays
	 * locked until ConfirmPositionTask's finally block unlocks it, and if no fix arrives nothing
	 * is sent.
	 */
	public void attemptConfirmPosition() {
		lockView(true);

		locationProvider = new CurrentLocationProvider(this);
		if (locationProvider != null) {
			locationProvider.activate(new LocationSource.OnLocationChangedListener() {

				@Override
				public void onLocationChanged(Location location) {

					latitude = location.getLatitude();
					longitude = location.getLongitude();

					// Deactivating on the first fix ensures that only one confirmation request is
					// started.
					locationProvider.deactivate();

					execConfirmPosition();
				}
			});
		}
	}

	/**
	 * Solicitud de plazas
	 * 
	 */
	private class RequestTask extends
			FewlapsAsyncTask<Void, Object, Integer> {
		private Exception exception = null;
		private int requests;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			requests = 0;
			lockView(true);
		}

		/**
		 * Sends either a single request or a multi-date request with the luggage count and the
		 * boarding and drop-off indexes. An exception becomes the result -1.
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			Integer result = null;
			try {
				// For a multi-date request, the trip's own departure is appended to the chosen
				// dates so it is requested too. Example: two calendar dates produce a request for
				// three dates. onPostExecute removes the appended entry on failure.
				if (dates.size() > 0) {
					MMTripDate date = new MMTripDate();
					date.setId(trip.getId());
					date.setDate(trip.getDepartureTime());
					dates.add(date);

					result = RESTManager.wsPassengerRequestDates(dates,
							luggage, trip.getStartIndex(), trip.getEndIndex());
				} else {
					result = RESTManager.wsPassengerRequest(trip.getId(),
							luggage, trip.getStartIndex(), trip.getEndIndex());
				}
			} catch (Exception e) {
				exception = e;
				result = -1;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				// A result of 0 or more is success. The success dialog is shown only while the
				// user has not turned the message off, with different text for multi-date
				// requests; otherwise the screen closes at once through closeRequest.
				if (result >= 0) {
					if (PreferenceUtil
							.isMessageRequestActive(getApplicationContext())) {
						if (dates.size() > 0) {
							showDialogCheckbox(
									"",
									getString(R.string.info_trip_requests_ok),
									true);
						} else {
							showDialogCheckbox("",
									getString(R.string.info_trip_request_ok),
									true);
						}
					} else {
						closeRequest();
					}
				} else {
					// Removing the last entry undoes the append from doInBackground, so a retry
					// does not send the trip's own date twice.
					if (dates != null && dates.size() > 0) {
						dates.remove(dates.size() - 1);
					}

					// -22: saldo insuficiente, se ofrece ir a la pantalla de saldo
					if (result != -22) {
						showError(result, null);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								InfoTripActivity.this);

						builder.setCancelable(true);
						builder.setTitle(getString(android.R.string.dialog_alert_title));
						builder.setMessage(ErrorCodeUtils.getErrorMessage(
								getBaseContext(), result, null));

						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Confirming opens the balance screen with back set to
										// true; cancelling just closes the dialog.
										Intent intent = new Intent(
												InfoTripActivity.this,
												BalanceActivity.class);
										intent.putExtra("back", true);
										startActivity(intent);
										overridePendingTransition(
												R.anim.enter_right,
												R.anim.leave_left);

										dialog.dismiss();
									}
								});

						builder.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

						if (!isFinishing()) {
							builder.show();
						}
					}
				}
			} catch (Exception e) {
			} finally {
				lockView(false);
			}
		}
	}

	/**
	 * Cancelacion de la confirmacion de posicion
	 * 
	 */
	private class CancelConfirmTask extends
			FewlapsAsyncTask<Void, Object, Integer> {
		private Exception exception = null;
		private int requests;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			requests = 0;
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			Integer result = null;
			try {
				result = RESTManager.wsCancelConfirm(trip.getId());
			} catch (Exception e) {
				exception = e;
				result = -1;
			}

			return result;
		}

		/**
		 * On success the confirming user id is reset to 0 and the app state is flagged as changed.
		 * The non-cancelable dialog makes updateUI run only when the user presses OK.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				if (result >= 0) {
					trip.setUserConfirmId(0);
					MMApplication.getInstance().setModified(true);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							InfoTripActivity.this);

					builder.setCancelable(false);
					builder.setTitle(getString(android.R.string.dialog_alert_title));
					builder.setMessage(getString(R.string.info_trip_cancel_confirm_passenger));
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									updateUI();

									dialog.dismiss();
								}
							});

					if (!isFinishing()) {
						builder.show();
					}
				} else {
					showError(result, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				lockView(false);
			}
		}
	}

	/**
	 * Confirmacion de la posicion del pasajero
	 * 
	 */
	private class ConfirmPositionTask extends
			FewlapsAsyncTask<Void, Object, Integer> {
		private Exception exception = null;
		private int requests;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			requests = 0;
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			Integer result = null;
			try {
				// Sends the coordinates stored by the location callback; an exception becomes the
				// result -1.
				result = RESTManager.wsConfirmPosition(trip.getId(), latitude,
						longitude);
			} catch (Exception e) {
				exception = e;
				result = -1;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				// Recording the current user as the confirming user makes the next updateUI show
				// the cancel-confirmation label and sends the next tap to exeCancelConfirm.
				if (result >= 0) {
					MMApplication.getInstance().setModified(true);
					trip.setUserConfirmId(MMApplication.getInstance()
							.getUserData().getId());
					AlertDialog.Builder builder = new AlertDialog.Builder(
							InfoTripActivity.this);

					builder.setCancelable(false);
					builder.setTitle(getString(android.R.string.dialog_alert_title));
					builder.setMessage(getString(R.string.info_trip_confirm_passenger));
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									updateUI();

									dialog.dismiss();
								}
							});

					if (!isFinishing()) {
						builder.show();
					}
				} else {
					showError(result, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				lockView(false);
			}
		}
	}

	/**
	 * Cancelacion de la plaza del pasajero
	 * 
	 */
	private class CancelPassengerTask extends
			FewlapsAsyncTask<Void, Object, Integer> {
		private Exception exception = null;
		private int requests;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			requests = 0;
			lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			Integer result = null;
			try {
				result = RESTManager.wsPassengerCancel(trip.getId());
			} catch (Exception e) {
				exception = e;
				result = -1;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				// A successful cancellation flags the app state as changed and closes the screen;
				// failures show the error and keep the screen open.
				if (result >= 0) {
					MMApplication.getInstance().setModified(true);
					finish();
				} else {
					showError(result, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				lockView(false);
			}
		}
	}

	/**
	 * Asks for confirmation before cancelling the seat. The message resource is HTML, with each
	 * line break turned into <br>, and LinkMovementMethod makes links in it clickable.
	 */
	public void attemptPassangerCancel() {
		AlertDialog d = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(getString(R.string.alert))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								execCancelPassenger();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setMessage(
						Html.fromHtml(getString(
								R.string.info_trip_cancel_message).replaceAll(
								"(?:\n|\r\n)", "<br>")
								+ "<br>")).create();

		if (!isFinishing()) {
			d.show();
		}
		((TextView) d.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The three launchers below share the executor choice of executeGetTrip: the thread pool on
	 * API 11 and above, plain execute before.
	 */
	private void execCancelPassenger() {
		CancelPassengerTask task = new CancelPassengerTask();

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	private void execConfirmPosition() {
		ConfirmPositionTask task = new ConfirmPositionTask();

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	private void exeCancelConfirm() {
		CancelConfirmTask task = new CancelConfirmTask();

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	private void openPassengers() {
		Intent i = new Intent(this, ListPassengersActivity.class);
		// The passenger list screen needs only the trip id.
		i.putExtra("tripId", trip.getId());
		startActivity(i);
		overridePendingTransition(R.anim.enter_right, R.anim.leave_left);

	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	/**
	 * Takes (ImageView, Integer slot, String url). It checks the cache for the URL currently in
	 * hshPaths for that slot. On a miss it stores the URL and queues the view for
	 * ImageLoaderQueue, so the download itself happens in ImageLoader.
	 */
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

		private String url;
		private Bitmap bitmap = null;
		private int position;
		private ImageView view;

		@Override
		protected Bitmap doInBackground(Object... params) {
			view = (ImageView) params[0];
			position = (Integer) params[1];
			url = (String) params[2];

			try {
				// Cache is read under the slot's stored URL, not the url parameter; the parameter
				// is stored only on a miss.
				bitmap = MMApplication.getInstance().getBitmapFromCache(
						hshPaths.get(position));

				if (bitmap == null) {

					hshPaths.put(position, url);
					// On a miss the returned bitmap is null, so onPostExecute draws nothing and
					// the queued loader sets the image later.
					imgLoader.getQueue().add(view);
				} else {
					MMApplication.getInstance().addBitmapToCache(
							hshPaths.get(position), bitmap);
				}
			} catch (OutOfMemoryError e) {
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The bitmap is applied only when the view's id equals the slot number, the bitmap is
			// non-null and the task was not cancelled.
			if (view.getId() == position && bitmap != null
					&& view != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Feeds queued image views to ImageLoader one at a time, pausing 100 ms between items. The
	 * thread starts when the activity instance is created and exits when it is interrupted at
	 * destroy. After any other exception the outer loop resumes taking from the queue.
	 */
	private class ImageLoaderQueue implements Runnable {

		/**
		 * Views waiting for download; BitmapWorkerTask adds them and the loader thread takes them
		 * one by one.
		 */
		private LinkedBlockingQueue<View> queue = new LinkedBlockingQueue<View>();
		private Thread t;

		public ImageLoaderQueue() {
			t = new Thread(this);
			t.start();
		}

		@Override
		public void run() {
			while (true) {
				try {
					while (true) {
						final ImageView view = (ImageView) queue.take();
						// The slot is chosen by identity: the driver image view is key 0 and every
						// other view is key 1, matching the keys written by updateUI and
						// initInfoDriver.
						final int id = view == imgInfoTripDriver ? 0 : 1;
						Thread.sleep(100);
						if (view != null) {
							// The ImageLoader is created and started on the UI thread, which
							// AsyncTask execute requires on the Android versions this code
							// supports.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageLoader loader = new ImageLoader();
									loader.execute(view, id);
								}
							});
						}
					}
				} catch (InterruptedException e) {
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
	 * Downloads the bitmap for a slot's URL when it is not cached, adds it to the cache and sets
	 * it on the view. A failed download is logged and leaves the placeholder in place.
	 */
	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {
		private int position;
		private ImageView view;
		private Bitmap bitmap = null;

		public ImageLoader() {
		}

		@Override
		protected Bitmap doInBackground(Object... parameters) {
			view = (ImageView) parameters[0];
			position = (Integer) parameters[1];

			// The cache is checked again because another task may have stored the image after the
			// view was queued.
			bitmap = MMApplication.getInstance().getBitmapFromCache(
					hshPaths.get(position));

			if (bitmap == null) {
				try {
					bitmap = BitmapUtils.readURL(new URL(hshPaths.get(position)), 200, 200);
				} catch (Exception e) {
					Log.e("MokMok", "Error getting bitmap", e);
				}
				if (bitmap != null) {
					MMApplication.getInstance().addBitmapToCache(
							hshPaths.get(position), bitmap);
				} else {
					Log.e("MokMok", "No se ha podido cargar la imagen: "
							+ hshPaths.get(position));
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && view != null
					&& !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Maps slot 0 to the driver photo URL and slot 1 to the vehicle photo URL. It is written on
	 * the UI thread and read by the background tasks.
	 */
	private SparseArray<String> hshPaths = new SparseArray<String>();
	/**
	 * Created in the field initializer, so the loader thread is already running before onCreate;
	 * onDestroy stops it.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();

	/**
	 * Shows a non-cancelable message with an OK button; an empty title leaves the dialog untitled.
	 * When close is true, OK does the same as closeRequest.
	 */
	public void showDialog(String title, String message, final boolean close) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(false);

		if (!title.isEmpty()) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (close) {
							Intent i = new Intent(
									"es.zenravia.mokmok.broadcast.search_trip");
							sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
							startActivity(TripsActivity.class);
							finish();
						}
					}
				});

		if (!isFinishing()) {
			builder.show();
		}
	}

	/**
	 * The checkbox lets the user turn off the request-sent message. A checked box stores false for
	 * message-request-active, so later successful requests skip this dialog and call closeRequest
	 * directly.
	 */
	public void showDialogCheckbox(String title, String message,
			final boolean close) {
		View checkBoxView = View.inflate(this, R.layout.checkbox, null);
		final CheckBox checkBox = (CheckBox) checkBoxView
				.findViewById(R.id.checkbox);
		checkBox.setText(getString(R.string.msg_profile_empty_cb));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);

		if (!title.isEmpty()) {
			builder.setTitle(title);
		}

		builder.setMessage(message).setView(checkBoxView).setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						PreferenceUtil.setMessageRequestActive(
								getApplicationContext(), !checkBox.isChecked());
						if(close){
							closeRequest();
						}
					}
				});

		if (!isFinishing()) {
			builder.show();
		}
	}

	/**
	 * Broadcasts the search-trip event under the app's broadcast permission, opens the trips list
	 * and finishes this screen.
	 */
	private void closeRequest() {
		Intent i = new Intent("es.zenravia.mokmok.broadcast.search_trip");
		sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
		startActivity(TripsActivity.class);
		finish();
	}
}
