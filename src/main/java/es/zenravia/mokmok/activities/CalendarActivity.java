/*
 * Lets the user pick dates on a month calendar and returns them to the calling screen as epoch
 * milliseconds under the "dates" extra. Dates passed in under that same extra are preselected, and
 * earlier days are blocked by a minimum date of now. In search mode, tapping a day replaces the
 * selection with that single day; otherwise tapping toggles days, up to ten. The add-dates button
 * returns RESULT_OK with the selection, while back returns RESULT_CANCELED. The calendar's state
 * is saved to and restored from the instance bundle across recreation.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Lint is suppressed because the listener's SimpleDateFormat is built without an explicit locale.
 */
@SuppressLint("SimpleDateFormat")
public class CalendarActivity extends BaseFragmentActivity {

    /** The caldroid fragment. */
    private CaldroidFragment caldroidFragment;

    /** The dialog caldroid fragment. */
    private CaldroidFragment dialogCaldroidFragment;

    /** The selecteds. */
    private ArrayList<DateTime> selecteds = new ArrayList<DateTime>();

    /** The calendar. */
    private Calendar calendar;

    /** The img back. */
    private ImageView imgBack;

    /** The txt title. */
    private TextView txtTitle;

    /** The txt add date button. */
    private TextView txtAddDateButton;

    /** The l layout add date button. */
    private View lLayoutAddDateButton;

    /** The dates list to create the trips. */
    private ArrayList<Long> datesList;

    /** The is search. */
    private boolean isSearch;
    
    /** Is caducated trip? */
    private boolean isCaducated;

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_calendar);

        // The fragment is created before customizeCalendar because that method sets the minimum
        // date on it.
        caldroidFragment = new CaldroidFragment();
        customizeCalendar();
        calendar = Calendar.getInstance();

        datesList = new ArrayList<Long>();
        // The caller's dates are copied value by value into datesList, which onClick later
        // rebuilds from the calendar selection.
        if (getIntent().getSerializableExtra("dates") != null) {
            ArrayList<Long> dates = (ArrayList<Long>) getIntent().getSerializableExtra(
                    "dates");
            for (Long l : dates) {
                datesList.add(l);
            }
        }

        // search switches selection to a single day; caducated relabels the confirm button with
        // the publish text.
        isSearch = getIntent().getBooleanExtra("search", false);
        isCaducated = getIntent().getBooleanExtra("caducated", false);
        if (isCaducated) {
            txtAddDateButton.setText(getString(R.string.info_trip_driver_publish));
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.list_dates_title));

        if (savedInstanceState != null) {
            // On recreation the fragment state comes back from the same key that
            // onSaveInstanceState writes.
            caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        } else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based while the fragment expects 1 to 12, so March (2) is
            // passed as 3.
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("sixWeeksInCalendar", true);
            // Weeks start on Monday and six rows are always drawn, so the grid height stays the
            // same between months.
            args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
            caldroidFragment.setArguments(args);
        }

        setCustomResourceForDates();

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        // selecteds becomes the list held in the fragment's data map; the listener edits this list
        // and then calls refreshView to redraw the highlighted days.
        selecteds = (ArrayList<DateTime>) caldroidFragment.getCaldroidData().get("selectedDates");
        // If the sizes differ, the selection is rebuilt from the caller's dates. Example: a fresh
        // fragment has 0 selected and the intent carries 2 dates, so both are converted and added.
        if (selecteds.size() != datesList.size()) {
            selecteds.clear();
            for (Long l : datesList) {
                selecteds.add(CalendarHelper.convertDateToDateTime(new Date(l.longValue())));
            }
        }
        caldroidFragment.setCaldroidListener(listener);
        
        // The tracked screen name depends on whether the calendar is opened for a search or for
        // creating a trip.
        MMApplication.getInstance().sendGoogleAnalyticsTrack(isSearch ? "Búsqueda trayectos: seleccionar fechas" : "Crear trayecto: añadir fechas");

    }

    /*
     * (non-Javadoc)
     * 
     * @see es.zenravia.mokmok.activities.BaseFragmentActivity#initComponents()
     */
    @Override
    protected void initComponents() {
        super.initComponents();
        // The menu icon is hidden and the back arrow shown, matching the modal exit animation.
        findViewById(R.id.imgMenu).setVisibility(View.GONE);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);
        txtAddDateButton = (TextView) this.findViewById(R.id.txtAddDateButton);
        txtTitle = (TextView) this.findViewById(R.id.txtTitle);
        lLayoutAddDateButton = this.findViewById(R.id.lLayoutAddDateButton);

        // Set fonts
        Typeface face = Typeface.createFromAsset(this.getAssets(), "fonts/Sansation_Bold.ttf");
        txtAddDateButton.setTypeface(face);
        txtTitle.setTypeface(face);

        face = Typeface.createFromAsset(this.getAssets(), "fonts/Sansation_Regular.ttf");
    }

    /*
     * (non-Javadoc)
     * 
     * @see es.zenravia.mokmok.activities.BaseFragmentActivity#initListeners()
     */
    @Override
    protected void initListeners() {
        super.initListeners();

        imgBack.setOnClickListener(defaultClickListener);

        // The whole button layout, not just its text, receives the click.
        lLayoutAddDateButton.setOnClickListener(defaultClickListener);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.
     * Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (caldroidFragment != null) {
            // Each fragment's state is saved only if it exists, under its own key.
            caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }

        if (dialogCaldroidFragment != null) {
            dialogCaldroidFragment.saveStatesToKey(outState, "DIALOG_CALDROID_SAVED_STATE");
        }
    }

    /**
     * The default onClick listener.
     */
    private View.OnClickListener defaultClickListener = new View.OnClickListener() {

        /**
         * onClick implmentation.
         * 
         * @param v
         *            the view
         */
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.lLayoutAddDateButton:

                // datesList is rebuilt from the current selection as epoch milliseconds, so days
                // the user deselected are dropped.
                datesList.clear();
                for (DateTime dt : selecteds) {
                    Date date = CalendarHelper.convertDateTimeToDate(dt);

                    datesList.add(date.getTime());
                }

                final Intent intent = new Intent();
                intent.putExtra("dates", CalendarActivity.this.datesList);
                // The caller gets RESULT_OK and the dates under the same "dates" key it used to
                // pass dates in.
                CalendarActivity.this.setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.leave_down);
                break;

            case R.id.imgBack:
                onBackPressed();
                break;
            default:
                break;
            }
        }
    };

    /**
     * onBackPressed.
     * 
     */
    @Override
    public void onBackPressed() {

        // Leaving by back reports RESULT_CANCELED, so the caller keeps its previous dates.
        this.setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.leave_down);
    }

    /**
     * Customize calendar.
     */
    private void customizeCalendar() {
        Date minDate;
        Calendar cal = Calendar.getInstance();
        // The minimum date is the current moment, so days before today cannot be selected.
        minDate = cal.getTime();
        caldroidFragment.setMinDate(minDate);
    }

    /**
     * Set custom resource before date.
     */
    private void setCustomResourceForDates() {

    }

    /**
     * The Listener for the Calendar
     */
    final CaldroidListener listener = new CaldroidListener() {

        /** The formatter. */
        final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

        /*
         * (non-Javadoc)
         * 
         * @see com.roomorama.caldroid.CaldroidListener#onSelectDate(java.util.Date
         * , android.view.View)
         */
        @Override
        public void onSelectDate(Date date, View view) {
            DateTime dateTime = CalendarHelper.convertDateToDateTime(date);

            // Tapping a day that is already selected removes it; any other day is added under the
            // rules of the current mode.
            if (!selecteds.contains(dateTime)) {
                // Limit the number of selected dates
                if (!isSearch) {
                    // In create mode the selection is capped at 10. With 10 already selected,
                    // tapping an 11th day shows the toast and adds nothing.
                    if (selecteds.size() < 10) {
                        selecteds.add(dateTime);
                    } else {
                        Toast.makeText(getApplicationContext(), "No puede seleccionar más de 10 fechas por trayecto", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // In search mode only one day may be chosen, so a new tap replaces the
                    // previous day.
                    selecteds.clear();
                    selecteds.add(dateTime);
                }
            } else {
                selecteds.remove(dateTime);
            }
            // The view is redrawn after every tap so the highlighted days follow the selecteds
            // list.
            caldroidFragment.refreshView();

        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.roomorama.caldroid.CaldroidListener#onChangeMonth(int, int)
         */
        @Override
        public void onChangeMonth(int month, int year) {
            String s = "month: " + month + " year: " + year;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.roomorama.caldroid.CaldroidListener#onLongClickDate(java.util
         * .Date, android.view.View)
         */
        @Override
        public void onLongClickDate(Date date, View view) {
        }

        /**
         * On caldroid view created.
         */
        @Override
        public void onCaldroidViewCreated() {
            if (caldroidFragment.getLeftArrowButton() != null) {
            }
        }
    };
}
