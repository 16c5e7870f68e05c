/*
 * Holds the shared logic for screens that list trips found by a search and grouped by day;
 * subclasses fill tripList through populateObjectList and then call loadTrips. loadTrips drops
 * trips driven by the logged-in user, buckets the rest by calendar day, sorts each day by distance
 * to the origin, orders the days, and binds them to the sectioned list, or shows the empty-results
 * text when tripList is empty. lockView shows or hides the loading overlay around that work. The
 * back arrow and the back key both close the screen with a slide-down animation.
 */
package es.zenravia.mokmok.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.adapters.MMTripsSearchSectionAdapter;
import es.zenravia.mokmok.model.MMDayTripExtended;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.ui.HeaderListView;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The Class BaseTripsRequestActivity.
 */
public abstract class BaseTripsRequestActivity extends BaseFragmentActivity {

    /** The list. */
    private HeaderListView list;

    /** The img back. */
    private ImageView imgBack;

    /** The img loading. */
    private ImageView imgLoading;

    /** The day trips. */
    private ArrayList<MMDayTripExtended> dayTrips;

    /** The hash of days. */
    private HashMap<Date, MMDayTripExtended> hshDays = new HashMap<Date, MMDayTripExtended>();

    /** The m adapter. */
    private MMTripsSearchSectionAdapter mAdapter;

    /** The trips. */
    protected ArrayList<MMTripExtended> tripList;

    /** The txt trips empty. */
    protected TextView txtTripsEmpty;

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    /**
     * On create
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initComponents looks up views by id, and tripList starts
        // empty so loadTrips can be called before any search has returned.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search_trips);
        this.tripList = new ArrayList<MMTripExtended>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see es.zenravia.mokmok.activities.BaseFragmentActivity#initComponents()
     */
    @Override
    protected void initComponents() {
        super.initComponents();
        // The menu icon is hidden and the back arrow shown, so this screen only offers a way back.
        findViewById(R.id.imgMenu).setVisibility(View.GONE);

        // Initializing components
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);
        this.list = (HeaderListView) findViewById(R.id.listSearchTrips);

        // Loading visor
        imgLoading = (ImageView) findViewById(R.id.imgLoading);

        // Texts of empty trips
        txtTripsEmpty = (TextView) findViewById(R.id.txtTripsEmpty);

        // Set fonts
        Typeface face = Typeface.createFromAsset(this.getAssets(), "fonts/Sansation_Bold.ttf");
        ((TextView) this.findViewById(R.id.txtTitle)).setTypeface(face);
        // The bold face goes to the title and the regular face to the empty-results message.
        face = Typeface.createFromAsset(this.getAssets(), "fonts/Sansation_Regular.ttf");
        txtTripsEmpty.setTypeface(face);
    }

    /*
     * (non-Javadoc)
     * 
     * @see es.zenravia.mokmok.activities.BaseFragmentActivity#initListeners()
     */
    @Override
    protected void initListeners() {
        super.initListeners();

        // The back arrow shares the click listener below, which routes it to onBackPressed.
        imgBack.setOnClickListener(defaultClickListener);
    }

    /**
     * Populate the trip list.
     */
    abstract void populateObjectList();

    /**
     * onBackPressed.
     */
    @Override
    public void onBackPressed() {

        // overridePendingTransition must follow finish() directly so the closing screen uses the
        // leave_down animation.
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.leave_down);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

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
    }

    /**
     * Lock view.
     * 
     * @param lock
     *            the lock
     */
    protected void lockView(final boolean lock) {
        // false stops the spinner and hides the loading layout; true starts the spinner and shows
        // it over the list.
        if (!lock) {
            LoadingIconUtil.stopLoading(imgLoading);
            this.findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
        } else {
            LoadingIconUtil.startLoading(imgLoading);
            this.findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load the trips in the ListView.
     */
    protected void loadTrips(final int luggage) {
        // Only a non-empty tripList builds a new adapter; otherwise the else branch shows the
        // empty-results message.
        if (tripList.size() > 0) {

            ArrayList<MMTripExtended> selectedsTrips = new ArrayList<MMTripExtended>();
            // If no user data is available, the exception is swallowed and -1 stays, so no trip is
            // filtered out unless a driver id happens to be -1.
            int user = -1;
            try {
                user = MMApplication.getInstance().getUserData().getId();
            } catch (Exception e) {
                // Nothing to do
            }

            for (MMTripExtended mmTrip : tripList) {
                // Trips whose driver is the current user are left out of the results.
                if (mmTrip.getDriver().getId() != user) {
                    selectedsTrips.add(mmTrip);
                }
            }

            // Group by days
            hshDays.clear();
            if (dayTrips == null) {
                dayTrips = new ArrayList<MMDayTripExtended>();
            } else {
                dayTrips.clear();
            }
            // Each departure time is truncated to local midnight and used as the map key, so 09:10
            // and 14:30 on the same day land in the same day bucket.
            Calendar cal = GregorianCalendar.getInstance();
            for (MMTripExtended mmTrip : selectedsTrips) {
                cal.setTime(new Date(mmTrip.getDepartureTime()));
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                MMDayTripExtended day = hshDays.get(cal.getTime());
                if (day == null) {
                    day = new MMDayTripExtended();
                    // A new day bucket stores that midnight time as its selected date.
                    day.setDateSelected(cal.getTimeInMillis());
                    hshDays.put(cal.getTime(), day);
                }
                day.getTrips().add(mmTrip);
            }
            // HashMap values come back in no set order, which is why the days are sorted further
            // down.
            dayTrips.addAll(hshDays.values());

            // Order each day's trips by their distance to the origin
            ArrayList<MMDayTripExtended> selecteds = (ArrayList<MMDayTripExtended>) dayTrips.clone();
            // The day list is copied and cleared so it can be refilled as each day's trips are
            // sorted.
            dayTrips.clear();
            for (MMDayTripExtended d : selecteds) {
                ArrayList<MMTripExtended> l = d.getTrips();
                Collections.sort(l, new Comparator<MMTripExtended>() {

                    @Override
                    public int compare(MMTripExtended lhs, MMTripExtended rhs) {
                        // The comparator returns -1, 1 or 0 from direct comparisons, giving
                        // ascending distance; trips at equal distance keep their relative order
                        // because Collections.sort is stable.
                        return (lhs.getDistanceOrigin() < rhs.getDistanceOrigin()) ? -1
                                : ((lhs.getDistanceOrigin() > rhs.getDistanceOrigin()) ? 1 : 0);
                    }
                });
                d.setTrips(l);
                dayTrips.add(d);
            }

            // Then, order the trips by date
            Collections.sort(dayTrips);
            // Days are sorted with MMDayTripExtended's own natural ordering before they are handed
            // to a fresh adapter together with the luggage value.
            mAdapter = new MMTripsSearchSectionAdapter(this, R.layout.item_trip_user, dayTrips, false, luggage);

            // The view changes are posted to the UI thread so loadTrips can also be called from a
            // background thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    list.setAdapter(mAdapter);
                    txtTripsEmpty.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // With no trips, an existing adapter is only notified; its old day list is left
            // unchanged.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    txtTripsEmpty.setVisibility(View.VISIBLE);
                    if (list != null) {
                        list.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The default onClick listener.
     */
    private View.OnClickListener defaultClickListener = new View.OnClickListener() {

        /**
         * onClick.
         * 
         * @param v
         */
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

    /** 
     * restore the created instance
     * @see android.support.v4.app.FragmentActivity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
