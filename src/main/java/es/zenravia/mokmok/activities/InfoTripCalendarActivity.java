/*
 * Shows a trip's dates on a Caldroid month calendar and lets the user pick days in a mode set by
 * intent extras: choosing among offered dates and returning them, requesting seats on chosen
 * dates, publishing new dates for the trip, or a read-only view when isResume is set. onCreate
 * reads preselected dates and the trip from extras, sets up the calendar and, unless read-only,
 * attaches the tap listener and starts GetDatesTask, whose result fills datesList and datesDt with
 * the offered days. Taps edit selectedsDt, selecteds and newDates and then recolour the calendar.
 * The action button either returns the selection or runs RequestTask or AddTripDatesTask, each of
 * which locks the view while its server call runs.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMTripDate;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.ErrorCodeUtils;
import es.zenravia.mokmok.utils.LoadingIconUtil;
import es.zenravia.mokmok.utils.PreferenceUtil;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;

@SuppressLint("SimpleDateFormat")
public class InfoTripCalendarActivity extends BaseFragmentActivity {

	/**
	 * Calendar fragment whose selectedDates list becomes selectedsDt, so both share one list.
	 */
	private CaldroidFragment caldroidFragment;
	private Calendar calendar;
	/**
	 * Trip dates returned by GetDatesTask; it stays null until that task gets a list back. It is
	 * used to count dates against the publish cap and to map a tapped day to its MMTripDate.
	 */
	private ArrayList<MMTripDate> datesList;
	private ArrayList<DateTime> selectedsDt;
	/**
	 * Offered days: future trip dates not on the departure day, plus the departure day itself in
	 * publish mode. In the other modes only these days can be toggled; in publish mode only days
	 * outside this list can.
	 */
	private ArrayList<DateTime> datesDt;

    /**
     * Mode flags read from the intent; wherever both are tested, newDatesRequest is checked first.
     */
    private boolean newDatesRequest;
    private boolean newDatesPublish;

    /**
     * MMTripDate objects the user has chosen; they are returned as the dates result in the default
     * mode or sent to the server by RequestTask.
     */
    private ArrayList<MMTripDate> selecteds;
    /**
     * Days added in publish mode only; AddTripDatesTask sends just these, not the days already
     * published.
     */
    private ArrayList<DateTime> newDates;

	/**
	 * Trip parsed from the trip extra; it supplies reqId, departure time, luggage and the start
	 * and end indices used by the tasks.
	 */
	private MMTripExtended trip;

	private ImageView imgBack;
	private View lLayoutAddDateButton;
	private TextView txtAddDateButton;
	private TextView txtTitle;

	private CaldroidFragment dialogCaldroidFragment;

	public InfoTripCalendarActivity() {
        // selectedsDt is a placeholder until onCreate swaps in the calendar's own list.
        this.selectedsDt = new ArrayList<DateTime>();
        this.datesDt = new ArrayList<DateTime>();
        // Both flags false means the plain selection mode until onCreate reads the extras.
        this.newDatesRequest = false;
        this.newDatesPublish = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_info_trip_calendar);

		// The fragment must exist before its selectedDates list is taken below; customizeCalendar
		// also runs now so the minimum date is set up front.
		caldroidFragment = new CaldroidFragment();
		this.customizeCalendar();

		calendar = Calendar.getInstance();

        // The selected days are the calendar's own list, so adding or removing days here marks them
        // in the calendar once refreshView runs. Reassigning this field to a new list would stop the
        // calendar from reflecting it. The calendar keeps no list of offered days (its data has no
        // "availableDates"), so datesDt stays this screen's own list.
        this.selectedsDt = (ArrayList<DateTime>) this.caldroidFragment.getCaldroidData().get("selectedDates");

        // Both start empty so taps and the button work even when no dates extra is sent.
        this.selecteds = new ArrayList<MMTripDate>();
        this.newDates = new ArrayList<DateTime>();

		try {
			// The dates extra holds a JSON array of MMTripDate objects; each is mapped into
			// selecteds and its day marked on the calendar.
			if (this.getIntent().getStringExtra("dates") != null) {
				String obj = this.getIntent().getStringExtra("dates");
				JSONArray wDates = new JSONArray(obj);
                this.selecteds = new ArrayList<MMTripDate>();
				for (int i = 0; i < wDates.length(); i++) {
					this.selecteds.add(MapperManager.readValue(wDates.getJSONObject(i).toString(),
																			MMTripDate.class));
				}
                for (MMTripDate selecte : this.selecteds) {
                    // The contains check keeps a DateTime from being added twice, for example when
                    // two trip dates convert to the same value.
                    if (!this.selectedsDt.contains(CalendarHelper.convertDateToDateTime(new Date(selecte.getDate())))) {
                        this.selectedsDt.add(CalendarHelper.convertDateToDateTime(new Date(selecte.getDate())));
                    }
                }
			}
		} catch (Exception e) {
			// A malformed extra is only logged; selecteds keeps whatever entries were read before
			// the failure, and onCreate carries on.
			e.printStackTrace();
		}

		try {
			// The longDates extra is a JSON array of epoch milliseconds; these days are only
			// marked on the calendar and, unlike dates, add nothing to selecteds.
			if (this.getIntent().getStringExtra("longDates") != null) {
				String obj = this.getIntent().getStringExtra("longDates");
				JSONArray wDates = new JSONArray(obj);

				ArrayList<Long> dates = new ArrayList<Long>();
				for (int i = 0; i < wDates.length(); i++) {
					dates.add(wDates.getLong(i));
				}
                for (Long date : dates) {
                    this.selectedsDt.add(CalendarHelper.convertDateToDateTime(new Date(date)));
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The trip extra is needed by every task; if it is missing or fails to map,
			// onBackPressed cancels the screen with RESULT_CANCELED.
			this.trip = MapperManager.readValue(this.getIntent().getStringExtra("trip").toString(),
																 MMTripExtended.class);
		} catch (Exception e) {
			this.onBackPressed();
		}

        this.newDatesRequest = this.getIntent().getBooleanExtra("newDatesRequest", false);
        this.newDatesPublish = this.getIntent().getBooleanExtra("newDatesPublish", false);

		TextView txtTitle = (TextView) this.findViewById(R.id.txtTitle);
		txtTitle.setText(this.getString(R.string.list_dates_title));

		// On recreation the calendar state written by onSaveInstanceState under the same key is
		// restored instead of building fresh arguments.
		if (savedInstanceState != null) {
			caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
		} else {
			Bundle args = new Bundle();
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based while Caldroid takes 1 to 12, so March (2) is passed as
			// 3.
			args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
			args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
			args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
			args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
			args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);

			caldroidFragment.setArguments(args);
		}

		// On a first start datesDt is still empty, so this colours nothing; GetDatesTask calls it
		// again once the offered days arrive.
		setCustomResourceForDates();

		// Attach to the activity
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		t.replace(R.id.calendar1, caldroidFragment);
		t.commit();

		// With isResume set the screen is read-only: no listener is attached so taps change
		// nothing, no dates are fetched, and the button and the selected legend are hidden.
		if (!this.getIntent().getBooleanExtra("isResume", false)) {

			caldroidFragment.setCaldroidListener(listener);

			InfoTripCalendarActivity.GetDatesTask task = this.new GetDatesTask();
			final int currentapiVersion = Build.VERSION.SDK_INT;
			// On API 11 and later the task runs on the thread-pool executor; older devices use the
			// plain execute path.
			if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute((Void) null);
			}

			if (this.newDatesRequest) {
				// txtAddDateButton must already be bound by initComponents here; the default mode
				// keeps the layout's own button and legend texts.
				this.txtAddDateButton.setText(this.getString(R.string.info_trip_button));
				// Analytics
				MMApplication.getInstance().sendGoogleAnalyticsTrack("Solicitar nuevas fechas de un trayecto");
			} else if (this.newDatesPublish) {
				this.txtAddDateButton.setText(this.getString(R.string.info_trip_driver_publish));

				((TextView) this.findViewById(R.id.txtSelected)).setText(this.getString(R.string.info_trip_calendar_active));
				((TextView) this.findViewById(R.id.txtAvailable)).setText(this.getString(R.string.info_trip_calendar_new));

				// Analytics
				MMApplication.getInstance().sendGoogleAnalyticsTrack("Añadir nuevas fechas a un trayecto");
			}
		} else {
			this.lLayoutAddDateButton.setVisibility(View.GONE);
			this.findViewById(R.id.lLayoutSelected).setVisibility(View.GONE);
			((TextView) this.findViewById(R.id.txtSelected)).setVisibility(View.GONE);
		}
	}

	final CaldroidListener listener = new CaldroidListener() {
		final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

		@Override
		public void onSelectDate(Date date, View view) {
			// The tapped Date is converted so it can be compared with the DateTime entries in
			// datesDt and selectedsDt.
			final DateTime dateTime = CalendarHelper.convertDateToDateTime(date);

			// Outside publish mode, taps on days that are not offered are ignored.
			if (!InfoTripCalendarActivity.this.newDatesPublish) {
				if (InfoTripCalendarActivity.this.datesDt.contains(dateTime)) {
					this.selectedDate(dateTime);
				}
			} else {

				// In publish mode, days already offered or published are ignored; other days
				// toggle in both selectedsDt and newDates, so only the new days are sent later.
				if (!InfoTripCalendarActivity.this.datesDt.contains(dateTime)) {
					if (!InfoTripCalendarActivity.this.selectedsDt.contains(dateTime)) {
						// Publish mode allows at most 10 dates per trip, counting every date the
						// server returned plus the days added here. For example, 7 returned + 3
						// new = 10, so further taps show the toast. Deselecting is never capped.
						// Until GetDatesTask fills datesList, only the days added here are counted.
						if (((InfoTripCalendarActivity.this.datesList == null ? 0 : InfoTripCalendarActivity.this.datesList.size()) + InfoTripCalendarActivity.this.newDates.size()) >= 10) {
							Toast.makeText(InfoTripCalendarActivity.this.getApplicationContext(),
										   "No puede seleccionar más de 10 fechas por trayecto", Toast.LENGTH_SHORT)
									.show();
						} else {
                            InfoTripCalendarActivity.this.selectedsDt.add(dateTime);
                            InfoTripCalendarActivity.this.newDates.add(dateTime);
						}
					} else {
                        InfoTripCalendarActivity.this.selectedsDt.remove(dateTime);
                        InfoTripCalendarActivity.this.newDates.remove(dateTime);
					}
                    // Only a refresh is needed here, because new days are never in datesDt and so
                    // carry no custom background to clear.
                    InfoTripCalendarActivity.this.caldroidFragment.refreshView();
				}
			}
		}

		// Toggles an offered day: adding appends the first datesList entry on that day to
		// selecteds, removing drops the first selecteds entry on that day. datesList is non-null
		// here, since GetDatesTask assigns it before adding anything to datesDt.
		private void selectedDate(DateTime dateTime) {
			if (!InfoTripCalendarActivity.this.selectedsDt.contains(dateTime)) {
                InfoTripCalendarActivity.this.selectedsDt.add(dateTime);
                for (MMTripDate d : InfoTripCalendarActivity.this.datesList) {
                    if (dateTime.isSameDayAs(CalendarHelper.convertDateToDateTime(new Date(d.getDate())))) {
                        InfoTripCalendarActivity.this.selecteds.add(d);
                        break;
                    }
                }
			} else {
                InfoTripCalendarActivity.this.selectedsDt.remove(dateTime);
                for (MMTripDate d : InfoTripCalendarActivity.this.selecteds) {
                    if (dateTime.isSameDayAs(CalendarHelper.convertDateToDateTime(new Date(d.getDate())))) {
                        // The break right after the removal stops the for-each loop before its
                        // iterator can see the list change.
                        InfoTripCalendarActivity.this.selecteds.remove(d);
                        break;
                    }
                }
			}
            // Recolouring clears the offered background of a newly selected day or restores it on
            // a deselected one.
            InfoTripCalendarActivity.this.setCustomResourceForDates();
            InfoTripCalendarActivity.this.caldroidFragment.refreshView();
		}

		@Override
		public void onChangeMonth(int month, int year) {
			String text = "month: " + month + " year: " + year;
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

		@Override
		public void onCaldroidViewCreated() {
			if (InfoTripCalendarActivity.this.caldroidFragment.getLeftArrowButton() != null) {
			}
		}

	};

	@Override
	protected void initComponents() {
		super.initComponents();

		// This screen shows a back arrow instead of the menu icon.
		this.findViewById(R.id.imgMenu).setVisibility(View.GONE);

		this.imgBack = (ImageView) this.findViewById(R.id.imgBack);
		this.imgBack.setVisibility(View.VISIBLE);

		this.txtAddDateButton = (TextView) this.findViewById(R.id.txtAddDateButton);
		this.txtTitle = (TextView) this.findViewById(R.id.txtTitle);
		this.lLayoutAddDateButton = this.findViewById(R.id.lLayoutAddDateButton);

		Typeface face = Typeface.createFromAsset(this.getAssets(), "fonts/Sansation_Bold.ttf");
		this.txtAddDateButton.setTypeface(face);
		this.txtTitle.setTypeface(face);

		face = Typeface.createFromAsset(this.getAssets(), "fonts/Sansation_Regular.ttf");
		((TextView) this.findViewById(R.id.txtSelected)).setTypeface(face);
		((TextView) this.findViewById(R.id.txtAvailable)).setTypeface(face);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		// Both views share defaultClickListener, which dispatches on the view id.
		this.imgBack.setOnClickListener(this.defaultClickListener);
		this.lLayoutAddDateButton.setOnClickListener(this.defaultClickListener);
	}

	private View.OnClickListener defaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgBack:
					InfoTripCalendarActivity.this.onBackPressed();
					break;

				case R.id.lLayoutAddDateButton:
					// In the default mode the button returns the chosen dates to the caller and
					// closes the screen.
					if (!InfoTripCalendarActivity.this.newDatesRequest && !InfoTripCalendarActivity.this.newDatesPublish) {
						Intent intent = new Intent();
						JSONArray wDates = new JSONArray();
                        // Each chosen MMTripDate is serialized with toJsonData into a JSON array,
                        // returned under the same dates key that onCreate reads.
                        for (MMTripDate date : InfoTripCalendarActivity.this.selecteds)
                            wDates.put(date.toJsonData());
						intent.putExtra("dates", wDates.toString());
						InfoTripCalendarActivity.this.setResult(RESULT_OK, intent);

						InfoTripCalendarActivity.this.finish();
						InfoTripCalendarActivity.this.overridePendingTransition(R.anim.nothing, R.anim.leave_down);
					} else {
						// Request mode sends a passenger request after confirmation; publish mode
						// adds the new dates directly.
						if (InfoTripCalendarActivity.this.newDatesRequest) {
							InfoTripCalendarActivity.this.attemptPassangerRequest();
						} else {
							InfoTripCalendarActivity.this.attemptAddTrips();
						}
					}
					break;

				default:
					break;
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each fragment is saved under its own key; onCreate restores the main one from
		// CALDROID_SAVED_STATE.
		if (caldroidFragment != null) {
			caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
		}

		if (dialogCaldroidFragment != null) {
			dialogCaldroidFragment.saveStatesToKey(outState, "DIALOG_CALDROID_SAVED_STATE");
		}
	}

	@Override
	public void onBackPressed() {
		// The caller receives RESULT_CANCELED and no data, so a selection made here is dropped.
		setResult(RESULT_CANCELED);
		this.finish();
		this.overridePendingTransition(R.anim.nothing, R.anim.leave_down);
	}

	private void setCustomResourceForDates() {
		// Offered days take the legend's colour for them (published days when adding dates);
		// selected days keep the calendar's selected look.
		for (DateTime dt : this.datesDt) {
			// A selected offered day loses its custom background so Caldroid's selected style
			// shows through; this is why the method is rerun after each toggle.
			if (this.selectedsDt.contains(dt)) {
				this.caldroidFragment.clearBackgroundDrawableForDateTime(dt);
			} else {
				this.caldroidFragment.setBackgroundDrawableForDateTime(new ColorDrawable(this.getResources().getColor(
						this.newDatesPublish ? R.color.calendar_selected : R.color.calendar_available)), dt);
			}
		}
	}

	/**
	 * The minimum date is the current moment, so Caldroid treats days before today as out of
	 * range.
	 */
	private void customizeCalendar() {
		Calendar c = Calendar.getInstance();
		Date minDate = c.getTime();

		this.caldroidFragment.setMinDate(minDate);
	}

	/**
	 * Blocks or unblocks the input on this activity
	 */
	private void lockView(boolean locked) {
		// Disabling the title, button and back arrow keeps a second task from starting while one
		// runs; the loading overlay is shown or hidden to match.
		this.txtAddDateButton.setEnabled(!locked);
		this.txtTitle.setEnabled(!locked);

		this.lLayoutAddDateButton.setEnabled(!locked);
		this.imgBack.setEnabled(!locked);

		if (!locked) {
			LoadingIconUtil.stopLoading(this.findViewById(R.id.imgLoading));
			this.findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
		} else {
			LoadingIconUtil.startLoading(this.findViewById(R.id.imgLoading));
			this.findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Asks for confirmation before RequestTask sends selecteds; when nothing is selected the
	 * button does nothing.
	 */
	public void attemptPassangerRequest() {
        if (this.selecteds.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(this.getString(android.R.string.dialog_alert_title));
            builder.setMessage(this.getString(R.string.info_trip_request_info));
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RequestTask task = new RequestTask();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                task.execute((Void) null);
                            }

                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // The isFinishing check avoids showing a dialog on an activity that is already
            // closing.
            if (!this.isFinishing()) {
                builder.show();
            }
        }
	}

	/**
	 * Shows a non-cancelable message; an empty title leaves the dialog without one. With close
	 * set, OK sends the search_trip broadcast, limited by the app's broadcast permission, and
	 * finishes this screen.
	 */
	public void showDialog(String title, String message, final boolean close) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		if (!title.isEmpty()) {
			builder.setTitle(title);
		}
		builder.setMessage(message);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (close) {
					final Intent i = new Intent("es.zenravia.mokmok.broadcast.search_trip");
					InfoTripCalendarActivity.this.sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
					InfoTripCalendarActivity.this.finish();
				}
			}
		});

		if (!this.isFinishing()) {
			builder.show();
		}
	}

	/**
	 * Like showDialog but with a checkbox; checking it stores false for the request message
	 * preference, so RequestTask later skips this dialog and goes straight to closeRequest.
	 */
	public void showDialogCheckbox(String title, String message, final boolean close) {
		View checkBoxView = View.inflate(this, R.layout.checkbox, null);
		final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		checkBox.setText(this.getString(R.string.msg_profile_empty_cb));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		if (!title.isEmpty()) {
			builder.setTitle(title);
		}
		builder.setMessage(message).setView(checkBoxView)
				.setCancelable(false)
				.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						PreferenceUtil.setMessageRequestActive(InfoTripCalendarActivity.this.getApplicationContext(),
															   !checkBox.isChecked());
						if (close) {
							InfoTripCalendarActivity.this.closeRequest();
						}
					}
				});

		if (!this.isFinishing()) {
			builder.show();
		}
	}

	/**
	 * Ends a successful request: sends the search_trip broadcast, opens TripsActivity and closes
	 * this screen.
	 */
	private void closeRequest() {
		final Intent i = new Intent("es.zenravia.mokmok.broadcast.search_trip");
		InfoTripCalendarActivity.this.sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
		InfoTripCalendarActivity.this.startActivity(TripsActivity.class);
		InfoTripCalendarActivity.this.finish();
	}

	@SuppressLint("NewApi")
	private void attemptAddTrips() {
		// Publish mode sends newDates with no confirmation step.
		InfoTripCalendarActivity.AddTripDatesTask task = this.new AddTripDatesTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute((Void) null);
		}
	}

	/**
	 * Fetches the trip's dates by reqId while the view is locked; doInBackground returns the REST
	 * result, or -1 after an exception, and onPostExecute branches on the result's type.
	 */
	private class GetDatesTask extends FewlapsAsyncTask<Void, Object, Object> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			((TextView) InfoTripCalendarActivity.this.findViewById(R.id.txtLoading))
					.setText(InfoTripCalendarActivity.this.getString(R.string.loading_update_user));

			InfoTripCalendarActivity.this.lockView(true);
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object tripDates;
			try {
				tripDates = RESTManager.getTripDates(InfoTripCalendarActivity.this.trip.getReqId());
			} catch (Exception e) {
				e.printStackTrace();
				tripDates = -1;
			}

			return tripDates;
		}

		@Override
		protected void onPostExecute(Object result) {
			InfoTripCalendarActivity.this.lockView(false);

			// An empty list leaves no offered days; datesList is still set so the publish cap
			// counts from zero, and a toast tells the user.
			if (result != null && result instanceof ArrayList && ((ArrayList) result).size() == 0) {
				if (InfoTripCalendarActivity.this.datesList == null) {
                    InfoTripCalendarActivity.this.datesList = new ArrayList<MMTripDate>();
				}
				if (InfoTripCalendarActivity.this.datesDt == null) {
                    InfoTripCalendarActivity.this.datesDt = new ArrayList<DateTime>();
				}
				Toast.makeText(InfoTripCalendarActivity.this.getBaseContext(),
							   "No se han encontrado otras fechas disponibles",
							   Toast.LENGTH_LONG).show();
			} else if (result != null && result instanceof ArrayList) {
                InfoTripCalendarActivity.this.datesList = (ArrayList<MMTripDate>) result;
                for (MMTripDate d : InfoTripCalendarActivity.this.datesList) {
					// A date counts as offered only if it is later than now and not on the
					// departure day. For example, a trip departing on the 5th with dates on the
					// 5th and 8th marks only the 8th.
					if (d.getDate() > Calendar.getInstance().getTimeInMillis() &&
						!CalendarHelper.convertDateToDateTime(new Date(d.getDate()))
								.isSameDayAs(CalendarHelper.convertDateToDateTime(
										new Date(InfoTripCalendarActivity.this.trip.getDepartureTime())))) {
                        InfoTripCalendarActivity.this.datesDt.add(CalendarHelper.convertDateToDateTime(new Date(d.getDate())));
					}
				}
				// In publish mode the departure day is added too, so it gets the published colour
				// and cannot be tapped.
				if (InfoTripCalendarActivity.this.newDatesPublish) {
                    InfoTripCalendarActivity.this.datesDt.add(CalendarHelper.convertDateToDateTime(
							new Date(InfoTripCalendarActivity.this.trip.getDepartureTime())));
				}

                // If no offered day is left after filtering, an error is shown instead of
                // recolouring.
                if (InfoTripCalendarActivity.this.datesDt.size() > 0) {
                    InfoTripCalendarActivity.this.setCustomResourceForDates();
                    InfoTripCalendarActivity.this.caldroidFragment.refreshView();
				} else {
					InfoTripCalendarActivity.this
							.showError("\nYa ha solicitado plaza para todos los días del trayecto\n");
				}
			} else {
				// A result that is not a list is treated as an Integer error code, such as the -1
				// set in doInBackground.
				InfoTripCalendarActivity.this.showError((Integer) result, null);
			}
		}
	}

	/**
	 * Sends selecteds with the trip's luggage and indices as a passenger request; a non-negative
	 * result counts as success and is compared with the number of chosen dates.
	 */
	private class RequestTask extends FewlapsAsyncTask<Void, Object, Integer> {

		private Exception exception = null;
		private int requests = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			InfoTripCalendarActivity.this.lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer integer;
			try {
				integer = RESTManager.wsPassengerRequestDates(InfoTripCalendarActivity.this.selecteds,
															  InfoTripCalendarActivity.this.trip.getLuggage(),
															  InfoTripCalendarActivity.this.trip.getStartIndex(),
															  InfoTripCalendarActivity.this.trip.getEndIndex());
			} catch (Exception e) {
				this.exception = e;
				integer = -1;
			}

			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				// Non-negative means success and marks app data as modified; -22 opens the balance
				// prompt; any other negative code goes to showError.
				if (result >= 0) {
					MMApplication.getInstance().setModified(true);

                    // With several dates the result must equal the number chosen, for example 2 of
                    // 3 shows the partial-error dialog; a single date always gets the plain
                    // success dialog.
                    if (InfoTripCalendarActivity.this.selecteds.size() > 1) {
                        if (result != InfoTripCalendarActivity.this.selecteds.size()) {
							InfoTripCalendarActivity.this.showDialog("",
																	 InfoTripCalendarActivity.this
																			 .getString(R.string.info_trip_requests_error),
																	 true);
						} else {
							// The success dialog appears only while the preference is on;
							// otherwise the screen closes at once through closeRequest.
							if (PreferenceUtil.isMessageRequestActive(InfoTripCalendarActivity.this.getApplicationContext())) {
								InfoTripCalendarActivity.this.showDialogCheckbox("",
																				 InfoTripCalendarActivity.this
																						 .getString(R.string.info_trip_requests_ok),
																				 true);
							} else {
								InfoTripCalendarActivity.this.closeRequest();
							}
						}

					} else {
						InfoTripCalendarActivity.this.showDialog("",
																 InfoTripCalendarActivity.this.getString(R.string.info_trip_request_ok),
																 true);
					}
				} else if (result != -22) {
					InfoTripCalendarActivity.this.showError(result, null);
				} else {
					// Not enough balance: offer to open the balance screen
					AlertDialog.Builder builder = new AlertDialog.Builder(InfoTripCalendarActivity.this);
					builder.setCancelable(true);
					builder.setTitle(InfoTripCalendarActivity.this.getString(android.R.string.dialog_alert_title));
					builder.setMessage(ErrorCodeUtils.getErrorMessage(InfoTripCalendarActivity.this.getBaseContext(),
																	  result, null));
					builder.setPositiveButton(android.R.string.ok,
											  new DialogInterface.OnClickListener() {
												  @Override
												  public void onClick(DialogInterface dialog, int which) {
													  Intent intent =
															  new Intent(InfoTripCalendarActivity.this,
																		 BalanceActivity.class);
													  // The back extra is passed to BalanceActivity so it
													  // opens in its back-navigation form.
													  intent.putExtra("back", true);
													  InfoTripCalendarActivity.this.startActivity(intent);
													  InfoTripCalendarActivity.this
															  .overridePendingTransition(R.anim.enter_right,
																						 R.anim.leave_left);
													  dialog.dismiss();
												  }
											  });
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if (!InfoTripCalendarActivity.this.isFinishing()) {
						builder.show();
					}
				}
			} catch (Exception e) {
				// Any exception simply ends the handler; the finally block still unlocks the view
				// because it runs even on return.
				return;
			} finally {
				InfoTripCalendarActivity.this.lockView(false);
			}
		}
	}

	/**
	 * Adds the publish-mode newDates to the trip by reqId; each date is sent as that day plus the
	 * departure's time of day.
	 */
	private class AddTripDatesTask extends FewlapsAsyncTask<Void, Object, Integer> {
		private Exception exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			((TextView) InfoTripCalendarActivity.this.findViewById(R.id.txtLoading))
					.setText(InfoTripCalendarActivity.this.getString(R.string.loading_update_user));

			InfoTripCalendarActivity.this.lockView(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int response = -1;
			Integer integer;

			try {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(InfoTripCalendarActivity.this.trip.getDepartureTime());
				// Time of day of the departure in milliseconds from hours, minutes and the
				// millisecond field; for a 14:30 departure this is 14*3600000 + 30*60000 =
				// 52,200,000.
				long time = (c.get(Calendar.HOUR_OF_DAY) * 3600000 + c.get(Calendar.MINUTE) * 60000 + c
						.get(Calendar.MILLISECOND));

				ArrayList<Long> dates = new ArrayList<Long>();

                for (DateTime dt : InfoTripCalendarActivity.this.newDates) {
					// getMilliseconds gives the day's start in the default time zone, so adding
					// time places each new date at the departure's clock time.
					long day = dt.getMilliseconds(TimeZone.getDefault());
					dates.add(day + time);
				}
				integer =
						RESTManager.wsAddTripDates(InfoTripCalendarActivity.this.trip.getReqId(), dates);
			} catch (Exception e) {
				this.exception = e;
				integer = response;
			}

			return integer;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				// On success the view stays locked because the activity finishes right after the
				// toast; on failure it is unlocked before the error is shown.
				if (result >= 0) {
					MMApplication.getInstance().setModified(true);

					Toast.makeText(InfoTripCalendarActivity.this.getApplicationContext(),
								   InfoTripCalendarActivity.this.getString(R.string.info_trip_calendar_add_dates),
								   Toast.LENGTH_LONG).show();
					InfoTripCalendarActivity.this.finish();
				} else {
					InfoTripCalendarActivity.this.lockView(false);

					InfoTripCalendarActivity.this.showError(result, null);
				}
			} catch (Exception e) {
				// Any exception here unlocks the view so the screen stays usable.
				InfoTripCalendarActivity.this.lockView(false);
			}
		}
	}
}
