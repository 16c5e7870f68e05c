/*
 * Collects the options for a new trip, whose origin and destination arrive as JSON intent extras,
 * and passes a finished MMTripData to TripsSelectPathActivity. The vehicle, dates and stops come
 * back from child activities through onActivityResult under request codes 0, 1 and 2. The
 * departure time comes from a managed TimePickerDialog with id 3, and the passenger and luggage
 * counts come from one list dialog whose meaning is chosen by selectedDialog. A broadcast receiver
 * is registered in onCreate, unregistered in onDestroy, and finishes the screen when it fires.
 * attemptCreateOptions validates the fields, then stamps the chosen hour and minute onto every
 * date before serialising.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.utils.LoadingIconUtil;
import es.zenravia.mokmok.utils.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds all trip state in fields that the click, dialog and result callbacks fill in, so nothing
 * reaches the trip until attemptCreateOptions copies it there on submit.
 */
public class TripsOptionsActivity extends Activity {

    private TextView txtCreateOptionsButton, txtCreateOptionsPassengers,
            txtCreateOptionsPassengersValue, txtCreateOptionsLuggage,
            txtCreateOptionsLuggageValue, txtCreateOptionsToll,
            txtCreateOptionsVehicleTitle, txtCreateOptionsDateValue, txtCreateOptionsTimeValue,
            txtCreateOptionsStops;

    private TextView txtCreateOptionsUrban, txtCreateOptionsRoad, txtCreateOptionsRoadValue, txtCreateOptionsUrbanValue;
    private SeekBar seekBarRoad;

    private ImageView imgBack;

    private EditText edtCreateOptionsName, edtCreateOptionsVehicle, edtCreateOptionsToll;

    private View lLayoutCreateOptionsButton;

    /**
     * Text read from the name and vehicle fields on the last submit attempt; mVehicle is only
     * checked for emptiness, because the vehicle itself comes from the vehicle field.
     */
    private String mName, mVehicle;
    /**
     * Parsed toll sent as the tollPrice extra; it is set to 0 when the toll field is empty.
     */
    private Double mToll;

    /**
     * Selected vehicle, taken from the application's last vehicle or from the ListVehicleActivity
     * result; the passenger and luggage dialogs size their choices from its capacity.
     */
    private MMVehicle vehicle;
    /**
     * Trip under construction; its stops begin as origin at index 0 and destination at index 1,
     * and its dates are filled from CalendarActivity.
     */
    private MMTripData trip;

    /**
     * Chosen counts; initVehicleData resets both to the vehicle's full capacity, and the list
     * dialog changes them.
     */
    private int passengers, luggage;

    /**
     * Values for selectedDialog that tell the shared list dialog which count a tapped row sets.
     */
    protected static final int LUGGAGE = 0;
    protected static final int PASSENGERS = 1;

    /**
     * -1 means no list dialog has been opened yet, and then a row click sets nothing.
     */
    private int selectedDialog = -1;

    /**
     * -1 for either field means no time has been picked, so validation fails and the time picker
     * opens at the current time.
     */
    private int mMinute = -1;
    private int mHour = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_create_options);

        // Registering with a broadcast permission means only senders holding that permission can
        // trigger closeActivity; the matching unregisterReceiver is in onDestroy.
        registerReceiver(closeActivity, new IntentFilter("es.zenravia.mokmok.broadcast.create_trip"), MMApplication.BROADCAST_PERMISSION, null);

        trip = new MMTripData();

        // A missing extra throws on toString and a bad JSON string throws in readValue; either one
        // calls onBackPressed, which finishes the activity while the rest of onCreate still runs.
        try {
            String origin = getIntent().getStringExtra("origin");
            trip.getStops().add(MapperManager.readValue(origin.toString(), MMPoint.class));

            String destination = getIntent().getStringExtra("destination");
            trip.getStops().add(MapperManager.readValue(destination.toString(), MMPoint.class));

        } catch (Exception e) {
            this.onBackPressed();
        }

        initComponents();
        initListeners();

        ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.trip_create_1_title));

        // Prefills the vehicle from the last one used so the counts are ready; without it, the
        // count fields stay disabled.
        if (MMApplication.getInstance().getLastVehicle() != null) {
            vehicle = MMApplication.getInstance().getLastVehicle();
            initVehicleData();
        }

        MMApplication.getInstance().sendGoogleAnalyticsTrack("Crear trayecto: opciones");
    }

    protected void initComponents() {
        findViewById(R.id.imgMenu).setVisibility(View.GONE);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);

        lLayoutCreateOptionsButton = findViewById(R.id.lLayoutCreateOptionsButton);

        edtCreateOptionsName = (EditText) findViewById(R.id.edtCreateOptionsName);
        edtCreateOptionsVehicle = (EditText) findViewById(R.id.edtCreateOptionsVehicle);
        edtCreateOptionsToll = (EditText) findViewById(R.id.edtCreateOptionsToll);

        txtCreateOptionsButton = (TextView) findViewById(R.id.txtCreateOptionsButton);
        txtCreateOptionsPassengers = (TextView) findViewById(R.id.txtCreateOptionsPassengers);
        txtCreateOptionsPassengersValue = (TextView) findViewById(R.id.txtCreateOptionsPassengersValue);
        txtCreateOptionsLuggage = (TextView) findViewById(R.id.txtCreateOptionsLuggage);
        txtCreateOptionsLuggageValue = (TextView) findViewById(R.id.txtCreateOptionsLuggageValue);
        txtCreateOptionsVehicleTitle = (TextView) findViewById(R.id.txtCreateOptionsVehicleTitle);
        txtCreateOptionsDateValue = (TextView) findViewById(R.id.txtCreateOptionsDateValue);
        txtCreateOptionsTimeValue = (TextView) findViewById(R.id.txtCreateOptionsTimeValue);
        txtCreateOptionsStops = (TextView) findViewById(R.id.txtCreateOptionsStops);
        txtCreateOptionsToll = (TextView) findViewById(R.id.txtCreateOptionsToll);

        seekBarRoad = (SeekBar) findViewById(R.id.seekBarRoad);
        txtCreateOptionsRoadValue = (TextView) findViewById(R.id.txtCreateOptionsRoadValue);
        txtCreateOptionsUrbanValue = (TextView) findViewById(R.id.txtCreateOptionsUrbanValue);
        txtCreateOptionsRoad = (TextView) findViewById(R.id.txtCreateOptionsRoad);
        txtCreateOptionsUrban = (TextView) findViewById(R.id.txtCreateOptionsUrban);

        // Disabled until a vehicle is loaded, because the count choices depend on that vehicle's
        // capacity.
        txtCreateOptionsPassengersValue.setEnabled(false);
        txtCreateOptionsLuggageValue.setEnabled(false);

        Typeface typeFaceBold = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
        txtCreateOptionsButton.setTypeface(typeFaceBold);
        txtCreateOptionsPassengersValue.setTypeface(typeFaceBold);
        txtCreateOptionsLuggageValue.setTypeface(typeFaceBold);
        txtCreateOptionsVehicleTitle.setTypeface(typeFaceBold);
        txtCreateOptionsDateValue.setTypeface(typeFaceBold);
        txtCreateOptionsTimeValue.setTypeface(typeFaceBold);
        txtCreateOptionsToll.setTypeface(typeFaceBold);
        txtCreateOptionsUrban.setTypeface(typeFaceBold);
        txtCreateOptionsRoad.setTypeface(typeFaceBold);

        ((TextView) findViewById(R.id.txtTitle)).setTypeface(typeFaceBold);

        // The same variable is reused for the regular font that goes on labels and inputs.
        typeFaceBold = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");
        txtCreateOptionsPassengers.setTypeface(typeFaceBold);
        txtCreateOptionsLuggage.setTypeface(typeFaceBold);
        edtCreateOptionsName.setTypeface(typeFaceBold);
        edtCreateOptionsVehicle.setTypeface(typeFaceBold);
        txtCreateOptionsRoadValue.setTypeface(typeFaceBold);
        txtCreateOptionsUrbanValue.setTypeface(typeFaceBold);
    }

    protected void initListeners() {

        lLayoutCreateOptionsButton.setOnClickListener(defaultClickListener);
        imgBack.setOnClickListener(defaultClickListener);
        edtCreateOptionsVehicle.setOnClickListener(defaultClickListener);
        txtCreateOptionsPassengersValue.setOnClickListener(defaultClickListener);
        txtCreateOptionsLuggageValue.setOnClickListener(defaultClickListener);

        findViewById(R.id.viewCreateOptionsDateValue).setOnClickListener(defaultClickListener);
        findViewById(R.id.viewCreateOptionsTimeValue).setOnClickListener(defaultClickListener);
        findViewById(R.id.viewCreateOptionsStopsValue).setOnClickListener(defaultClickListener);

        seekBarRoad.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the urban share and the road share is its complement, for example 30
                // shows "30 %" urban and "70 %" road; attemptCreateOptions stores the same split.
                txtCreateOptionsUrbanValue.setText(progress + " %");
                txtCreateOptionsRoadValue.setText((100 - progress) + " %");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Also serves as the exit path when onCreate cannot read the origin or destination extras.
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.leave_right);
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
        unregisterReceiver(closeActivity);
    }

    private View.OnClickListener defaultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request codes 0 for vehicle, 1 for dates and 2 for stops must match the branches in
            // onActivityResult.
            switch (v.getId()) {

                case R.id.viewCreateOptionsStopsValue:
                    Intent i = new Intent(getApplicationContext(), TripsStopsActivity.class);
                    // Passes the current stops, including origin and destination, so the stops
                    // screen edits the full list.
                    i.putExtra("stops", trip.getStops());
                    startActivityForResult(i, 2);
                    TripsOptionsActivity.this.overridePendingTransition(R.anim.enter_down, R.anim.nothing);
                    break;

                case R.id.lLayoutCreateOptionsButton:
                    attemptCreateOptions();
                    break;

                case R.id.viewCreateOptionsDateValue:
                    Intent intent = new Intent(getApplicationContext(), CalendarActivity.class);
                    intent.putExtra("dates", trip.getDates());
                    startActivityForResult(intent, 1);
                    TripsOptionsActivity.this.overridePendingTransition(R.anim.enter_down, R.anim.nothing);
                    break;

                case R.id.viewCreateOptionsTimeValue:
                    // Id 3 is built in onCreateDialog; the legacy managed-dialog API creates it on
                    // first show and reuses it after that.
                    showDialog(3);
                    break;

                case R.id.edtCreateOptionsVehicle:
                    // Choosing a vehicle needs a logged-in user; otherwise login opens with
                    // startActivity, so no result comes back here.
                    if (MMApplication.getInstance().getUserData() != null) {
                        Intent i1 = new Intent(getApplicationContext(), ListVehicleActivity.class);
                        i1.putExtra("select", true);
                        startActivityForResult(i1, 0);
                        TripsOptionsActivity.this.overridePendingTransition(R.anim.enter_down, R.anim.nothing);
                    } else {
                        Intent i1 = new Intent(getApplicationContext(), LoginActivity.class);
                        i1.putExtra("initScreen", false);
                        startActivity(i1);
                        TripsOptionsActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.nothing);
                    }
                    break;

                case R.id.txtCreateOptionsPassengersValue:
                    selectedDialog = PASSENGERS;
                    // Rows are "1" up to the vehicle's passenger capacity, so row index item means
                    // item + 1 passengers; a capacity of 4 gives "1" to "4".
                    CharSequence[] items = new String[vehicle.getPassengers()];
                    for (int x = 1; x <= vehicle.getPassengers(); x++) {
                        items[x - 1] = x + "";
                    }
                    showDialog(items);
                    break;

                case R.id.txtCreateOptionsLuggageValue:
                    selectedDialog = LUGGAGE;
                    // Rows run from "0" to the luggage capacity inclusive, so the row index equals
                    // the count; a capacity of 3 gives four rows, "0" to "3".
                    CharSequence[] itemsLuggage = new String[1 + vehicle.getLuggage()];
                    for (int x = 0; x <= vehicle.getLuggage(); x++) {
                        itemsLuggage[x] = x + "";
                    }
                    showDialog(itemsLuggage);
                    break;

                case R.id.imgBack:
                    onBackPressed();
                    break;
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog nDiag = null;
        switch (id) {
            case 3:
                Calendar c = Calendar.getInstance();
                // Opens the picker at the previously chosen time, or at the current time if none
                // was chosen.
                if ((mMinute > -1) && (mHour > -1)) {
                    c.set(Calendar.HOUR_OF_DAY, mHour);
                    c.set(Calendar.MINUTE, mMinute);

                }
                // The final true asks for a 24-hour picker.
                nDiag = new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                break;
        }
        return nDiag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result, as from a cancelled child screen, leaves vehicle, dates and stops
        // unchanged.
        if (data != null) {
            if (requestCode == 0) {
                String response = data.getStringExtra("vehicle");
                try {
                    // Besides the trip's vehicle id, the choice is saved as the last vehicle in
                    // preferences and in the application, so the next trip creation prefills it.
                    vehicle = MapperManager.readValue(response.toString(), MMVehicle.class);
                    trip.setVehId(vehicle.getId());
                    PreferenceUtil.setLastVehicleId(vehicle.getId());
                    MMApplication.getInstance().setLastVehicle(vehicle);
                    initVehicleData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1) {
                // The returned list replaces the current dates rather than adding to them.
                trip.getDates().clear();
                ArrayList<Long> dates = (ArrayList<Long>) data.getSerializableExtra("dates");
                if (dates != null) {
                    for (Long l : dates) {
                        trip.getDates().add(l);
                    }
                }
                // Shows a placeholder for no dates, the full weekday, day, month and year for a
                // single date, or otherwise a count of dates.
                if (trip.getDates().size() == 0) {
                    txtCreateOptionsDateValue.setText(getString(R.string.trip_create_options_date_empty));
                } else if (trip.getDates().size() == 1) {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());
                    String text = sdf.format(new Date(trip.getDates().get(0)));
                    txtCreateOptionsDateValue.setText(text);
                } else {
                    txtCreateOptionsDateValue.setText(getString(R.string.trip_create_options_date_value, trip.getDates().size()));
                }
            } else if (requestCode == 2) {
                // The returned list replaces the stops, so origin and destination must come back
                // inside it.
                trip.getStops().clear();
                ArrayList<MMPoint> stops = (ArrayList<MMPoint>) data.getSerializableExtra("stops");
                if (stops != null) {
                    for (MMPoint point : stops) {
                        trip.getStops().add(point);
                    }
                }
                // Two entries are treated as the ends, so 5 stops show as 3 intermediate stops and
                // 2 or fewer show the empty text.
                if (trip.getStops().size() > 2) {
                    txtCreateOptionsStops.setText(getString(R.string.trip_create_options_stops, trip.getStops().size() - 2));
                } else {
                    txtCreateOptionsStops.setText(getString(R.string.trip_create_options_stops_empty));
                }
            }
        }
    }

    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    // Kept in fields so that submitting applies this time to every date and
                    // validation sees that a time was picked.
                    mHour = hourOfDay;
                    mMinute = minute;
                    txtCreateOptionsTimeValue.setText(pad(hourOfDay) + ":" + pad(minute) + "h");
                }
            };

    /**
     * Zero-pads to two digits, so 7 gives "07" and 12 stays "12"; with 9 and 5 the label reads
     * "09:05h".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Resets both counts to full capacity and enables their fields, so any counts chosen for a
     * previous vehicle are replaced.
     */
    private void initVehicleData() {
        if (vehicle != null) {
            edtCreateOptionsVehicle.setText(vehicle.getName() + " ( " + vehicle.getPlate() + " )");

            luggage = vehicle.getLuggage();
            passengers = vehicle.getPassengers();

            txtCreateOptionsPassengersValue.setText("" + passengers);
            txtCreateOptionsLuggageValue.setText("" + luggage);
            txtCreateOptionsPassengersValue.setEnabled(true);
            txtCreateOptionsLuggageValue.setEnabled(true);

        } else {
            // With no vehicle, both labels read 0 and the enabled state is left as it was.
            txtCreateOptionsPassengersValue.setText("" + 0);
            txtCreateOptionsLuggageValue.setText("" + 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * One list dialog serves both counts; the caller must set selectedDialog first, because the
     * click handler reads it when a row is tapped.
     */
    public void showDialog(CharSequence[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (selectedDialog == LUGGAGE) {
                    // The luggage row index is the count itself, while the passenger index is
                    // shifted by one because its rows start at 1.
                    setLuggage(item);
                    txtCreateOptionsLuggageValue.setText("" + item);
                } else if (selectedDialog == PASSENGERS) {
                    setPassengers(item + 1);
                    txtCreateOptionsPassengersValue.setText("" + (item + 1));
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setPassengers(int pass) {
        passengers = pass;
        txtCreateOptionsPassengersValue.setText("" + passengers);
    }

    private void setLuggage(int lug) {
        luggage = lug;
        txtCreateOptionsLuggageValue.setText("" + luggage);
    }

    /**
     * Passing true disables the inputs and shows the loading overlay with its animated icon; false
     * re-enables them and hides the overlay.
     */
    private void lockView(boolean lock) {

        lLayoutCreateOptionsButton.setEnabled(!lock);
        edtCreateOptionsName.setEnabled(!lock);
        lLayoutCreateOptionsButton.setEnabled(!lock);
        imgBack.setEnabled(!lock);

        if (!lock) {
            LoadingIconUtil.stopLoading(findViewById(R.id.imgLoading));
            findViewById(R.id.llayoutLoading).setVisibility(View.GONE);
        } else {
            LoadingIconUtil.startLoading(findViewById(R.id.imgLoading));
            findViewById(R.id.llayoutLoading).setVisibility(View.VISIBLE);
        }
    }

    public void attemptCreateOptions() {

        // Clears earlier errors so only the failures of this attempt are shown.
        edtCreateOptionsName.setError(null);
        edtCreateOptionsVehicle.setError(null);
        txtCreateOptionsDateValue.setError(null);
        txtCreateOptionsTimeValue.setError(null);

        mName = edtCreateOptionsName.getText().toString();
        mVehicle = edtCreateOptionsVehicle.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Each check sets its own error and marks the attempt cancelled, so every invalid field is
        // flagged at once.
        if (trip.getDates() == null || trip.getDates().size() == 0) {
            txtCreateOptionsDateValue.setError(getString(R.string.error_field_date));
            focusView = txtCreateOptionsDateValue;
            cancel = true;
        }

        if (mMinute < 0 || mHour < 0) {
            txtCreateOptionsTimeValue.setError(getString(R.string.error_field_date));
            focusView = txtCreateOptionsTimeValue;
            cancel = true;
        }

        if (TextUtils.isEmpty(mVehicle)) {
            edtCreateOptionsVehicle.setError(getString(R.string.error_field_required));
            focusView = edtCreateOptionsVehicle;
            cancel = true;
        }

        if (TextUtils.isEmpty(mName)) {
            edtCreateOptionsName.setError(getString(R.string.error_field_required));
            focusView = edtCreateOptionsName;
            cancel = true;
        }

        // The toll is optional: empty means 0, while text that is not a number blocks submission
        // with an error on the toll field.
        String tollStr = edtCreateOptionsToll.getText().toString();
        if (!tollStr.isEmpty()) {
            try {
                mToll = Double.parseDouble(tollStr);
            } catch (NumberFormatException e) {
                edtCreateOptionsToll.setError(getString(R.string.error_field_required));
                focusView = edtCreateOptionsToll;
                cancel = true;
            }
        } else {
            mToll = 0d;
        }

        // Each failing check overwrites focusView, so focus goes to the last failing field in
        // check order: toll, then name, then vehicle, then time, then date.
        if (cancel) {
            focusView.requestFocus();
        } else {

            // Each stored date keeps its day but takes the chosen hour and minute; for example, a
            // day at 00:00 with 08:30 picked becomes that day at 08:30. The list is overwritten in
            // place, so a second attempt stamps the same days again.
            for (int i = 0; i < trip.getDates().size(); i++) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(trip.getDates().get(i));
                c.set(Calendar.HOUR_OF_DAY, mHour);
                c.set(Calendar.MINUTE, mMinute);
                trip.getDates().set(i, c.getTimeInMillis());
            }

            trip.setLuggage(luggage);
            trip.setPassengers(passengers);
            // Urban is the seek bar progress and road is 100 minus it, matching the percentages
            // shown in the labels.
            trip.setUrban(seekBarRoad.getProgress());
            trip.setName(mName);
            trip.setRoad(100 - seekBarRoad.getProgress());
            // Reads the id from the application's user data, which is set once a user has logged
            // in.
            trip.setUserId(MMApplication.getInstance().getUserData().getId());
            trip.setVehId(vehicle.getId());

            Intent intent = new Intent(this, TripsSelectPathActivity.class);
            try {
                // The trip and vehicle travel as JSON strings and the toll as a Double; if
                // serialisation throws, the activity still starts with whatever extras were
                // already added.
                intent.putExtra("trip", trip.toJson().toString());
                intent.putExtra("vehicle", vehicle.toJSONData().toString());
                intent.putExtra("tollPrice", mToll);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(intent);
            overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
        }
    }

    /**
     * Closes this screen when the registered create_trip broadcast arrives; finish is posted to
     * the UI thread through runOnUiThread.
     */
    private BroadcastReceiver closeActivity = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };
}
