/*
 * Shows a summary of a new trip before it is published, then creates it on the server. onCreate
 * reads the trip and vehicle from the intent as JSON and starts GetPriceTask. Only when that task
 * finishes does updateUI fill the screen and show the publish button. Publishing runs
 * CreateTripTask, which sends a broadcast and closes the screen when it succeeds. The vehicle
 * picture passes from updateUI to BitmapWorkerTask, then through the ImageLoaderQueue thread to
 * ImageLoader, with the URL kept in hshPaths under the view's tag key.
 */
package es.zenravia.mokmok.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.model.MMTripData;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.MapperManager;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.tasks.base.FewlapsAsyncTask;
import es.zenravia.mokmok.utils.BitmapUtils;
import es.zenravia.mokmok.utils.LoadingIconUtil;

import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla de resumen del trayecto antes de crearlo en MokMok.
 */
public class TripsResumeActivity extends BaseFragmentActivity {

    private ImageView imgAction;
    private TextView txtInfoTripDayNumber;
    private TextView txtInfoTripMonth;
    private TextView txtInfoTripYear;
    private TextView txtInfoTripDay;
    private TextView txtInfoTripPrice;
    private TextView txtInfoTripOrigin;
    private TextView txtInfoTripDestination;
    private TextView txtInfoTripWaypoint1;
    private TextView txtInfoTripWaypoint2;
    private TextView txtInfoTripWaypoint3;
    private TextView txtInfoTripTimeInfo;
    private TextView txtInfoTripTime;
    private TextView txtInfoTripPassenger;
    private TextView txtInfoTripTotalPrice;
    private TextView txtInfoTripBenefits;
    private TextView txtInfoTripBenefitsValue;
    private TextView txtInfoTripLuggage;
    private TextView txtInfoTripVehicleModel;
    private TextView txtInfoTripVehicleBrand;
    private TextView txtInfoTripVehicleType;
    private TextView txtInfoTripDateValue;
    private TextView txtInfoTripName;
    private TextView txtInfoTripDriverPublish;

    private ImageView imgBack;

    private ImageView imgInfoTripVehicle;

    private View lLayoutInfoTripVehicle;
    private View viewInfoTripDateValue;

    private View lLayoutInfoTripDriver;
    private View lLayoutInfoTripDriverRequest;
    private View lLayoutInfoTripDriverPublish;

    private View lLayoutInfoTripDriverCancel;

    /**
     * Set only by GetPriceTask.onPostExecute: the returned Double on success, 0 on failure.
     * updateUI shows the price label only when it is above 0.
     */
    private double mPrice = 0;

    private boolean isSearch;

    /**
     * Parsed once in onCreate and never replaced. It is read by updateUI, both tasks and the click
     * listener, which passes it on as JSON.
     */
    private MMTripData trip;
    /**
     * Parsed from the "vehicle" extra in onCreate. updateUI fills the vehicle block and loads its
     * picture only when it is non-null.
     */
    private MMVehicle vehicle;

    /**
     * One listener for the five views registered in initListeners, dispatched by view id. Each
     * case either navigates or starts publishing.
     */
    private View.OnClickListener defaultClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.imgBack:
                    onBackPressed();
                    break;

                case R.id.imgAction: {

                    // The route screen gets the whole trip serialized back to JSON, plus
                    // "isResume" set to true.
                    Intent i = new Intent(TripsResumeActivity.this, InfoTripRoute.class);
                    StringWriter sw = new StringWriter();
                    i.putExtra("trip", trip.toJson().toString());
                    i.putExtra("isResume", true);
                    startActivity(i);
                    overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
                    break;
                }

                case R.id.lLayoutInfoTripVehicle: {

                    // The vehicle is passed on as the JSON produced by toJSONData.
                    Intent i = new Intent(TripsResumeActivity.this, InfoVehicleActivity.class);
                    StringWriter sw = new StringWriter();
                    i.putExtra("vehicle", vehicle.toJSONData().toString());
                    startActivity(i);
                    overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
                    break;
                }

                case R.id.lLayoutInfoTripDriverPublish: {

                    // Si el perfil de usuario es correcto crear el trip
                    if (MMApplication.getInstance().getUserData().isProfileComplete()) {

                        execCreateTrip();

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(TripsResumeActivity.this);

                        builder.setCancelable(true);
                        builder.setTitle(getString(android.R.string.dialog_alert_title));
                        builder.setMessage(getString(R.string.info_trip_request_no_mail));

                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(TripsResumeActivity.this, ProfileEditUserActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                        // Showing a dialog for an activity that is already closing would fail, so
                        // the dialog is skipped in that case.
                        if (!isFinishing()) {
                            builder.show();
                        }
                    }
                    break;
                }

                case R.id.viewInfoTripDateValue: {

                    Intent i = new Intent(TripsResumeActivity.this, InfoTripCalendarActivity.class);

                    JSONArray wDates = new JSONArray();
                    // The calendar receives every trip date as epoch milliseconds in a JSON array.
                    // For example, dates 1000 and 2000 become "[1000,2000]".
                    for (Long date : trip.getDates()) {

                        wDates.put(date);
                    }

                    i.putExtra("longDates", wDates.toString());
                    i.putExtra("trip", trip.toJson().toString());
                    i.putExtra("isResume", true);
                    startActivity(i);
                    overridePendingTransition(R.anim.enter_down, R.anim.nothing);
                    break;
                }

            }
        }
    };

    /**
     * Maps an image key to its URL. updateUI writes key 1 for the vehicle picture and also stores
     * 1 as the ImageView tag. BitmapWorkerTask and ImageLoader look the URL up by that key.
     */
    private SparseArray<String> hshPaths = new SparseArray<String>();

    /**
     * Built when the activity instance is created, so its thread is already running before
     * onCreate. onDestroy stops it.
     */
    private ImageLoaderQueue imgLoader = new ImageLoaderQueue();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_trip_driver);

        JSONObject json;
        try {

            // If the trip JSON cannot be parsed, the screen closes at once through onBackPressed,
            // and the return skips the rest of the setup.
            json = new JSONObject(getIntent().getStringExtra("trip"));
            trip = MapperManager.getJSONTripData(json);

        } catch (JSONException e) {

            e.printStackTrace();
            onBackPressed();
            return;
        }

        String obj = getIntent().getStringExtra("vehicle");
        try {

            // A missing "vehicle" extra makes obj.toString() throw NullPointerException. The broad
            // catch handles that exactly like a mapping failure and closes the screen.
            vehicle = MapperManager.readValue(obj.toString(), MMVehicle.class);

        } catch (Exception e) {

            e.printStackTrace();
            onBackPressed();
            return;
        }

        ((TextView) findViewById(R.id.infoTripTitle).findViewById(R.id.txtTitle)).setText(getString(R.string.info_trip_resum_title));

        // The price is requested before anything is shown. updateUI runs only when GetPriceTask
        // completes, so trip data appears after the request, whether it succeeded or not.
        execGetPrice();

        // Registra la pantalla en Google Analytics
        MMApplication.getInstance().sendGoogleAnalyticsTrack("Crear trayecto: resumen del trayecto");
    }

    /**
     * Inicializar componentes y tipografías.
     */
    @Override
    protected void initComponents() {

        // Looks up every view that updateUI and the listeners use, so it must have run before
        // either of them touches these fields.
        super.initComponents();

        // Configurar cabecera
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
        txtInfoTripPrice = (TextView) findViewById(R.id.txtInfoTripPrice);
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
        txtInfoTripDriverPublish = (TextView) findViewById(R.id.txtInfoTripDriverPublish);

        lLayoutInfoTripVehicle = findViewById(R.id.lLayoutInfoTripVehicle);
        viewInfoTripDateValue = findViewById(R.id.viewInfoTripDateValue);
        lLayoutInfoTripDriver = findViewById(R.id.lLayoutInfoTripDriver);
        lLayoutInfoTripDriverRequest = findViewById(R.id.lLayoutInfoTripDriverRequest);
        lLayoutInfoTripDriverCancel = findViewById(R.id.lLayoutInfoTripDriverCancel);
        lLayoutInfoTripDriverPublish = findViewById(R.id.lLayoutInfoTripDriverPublish);

        imgInfoTripVehicle = (ImageView) findViewById(R.id.imgInfoTripVehicle);

        // The bold font goes to the date, price, places, counts and title labels. The regular font
        // loaded below is used only for the vehicle and waypoint lines.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");

        txtInfoTripDay.setTypeface(face);
        txtInfoTripPrice.setTypeface(face);
        txtInfoTripDayNumber.setTypeface(face);
        txtInfoTripMonth.setTypeface(face);
        txtInfoTripYear.setTypeface(face);
        txtInfoTripOrigin.setTypeface(face);
        txtInfoTripDestination.setTypeface(face);
        txtInfoTripTimeInfo.setTypeface(face);
        txtInfoTripTime.setTypeface(face);
        txtInfoTripPassenger.setTypeface(face);
        txtInfoTripLuggage.setTypeface(face);
        txtInfoTripTotalPrice.setTypeface(face);
        txtInfoTripBenefits.setTypeface(face);
        txtInfoTripBenefitsValue.setTypeface(face);
        txtInfoTripLuggage.setTypeface(face);
        txtInfoTripDateValue.setTypeface(face);
        txtInfoTripName.setTypeface(face);
        txtInfoTripDriverPublish.setTypeface(face);
        ((TextView) findViewById(R.id.infoTripTitle).findViewById(R.id.txtTitle)).setTypeface(face);
        ((TextView) findViewById(R.id.txtInfoTripTo)).setTypeface(face);
        ((TextView) findViewById(R.id.txtInfoTripFrom)).setTypeface(face);

        face = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Regular.ttf");

        txtInfoTripVehicleModel.setTypeface(face);
        txtInfoTripVehicleBrand.setTypeface(face);
        txtInfoTripVehicleType.setTypeface(face);
        txtInfoTripWaypoint1.setTypeface(face);
        txtInfoTripWaypoint2.setTypeface(face);
        txtInfoTripWaypoint3.setTypeface(face);

        // Ocultar los botones
        lLayoutInfoTripDriverCancel.setVisibility(View.GONE);
        // All three action buttons stay hidden until updateUI shows the publish button, so nothing
        // can be published before the price request has finished.
        lLayoutInfoTripDriverRequest.setVisibility(View.GONE);
        lLayoutInfoTripDriverPublish.setVisibility(View.GONE);
    }

    /**
     * Inicializar los listener.
     */
    @Override
    protected void initListeners() {

        // The five views registered here are exactly the ids handled by defaultClickListener.
        // Adding a clickable view needs a matching case there.
        super.initListeners();

        imgBack.setOnClickListener(defaultClickListener);
        imgAction.setOnClickListener(defaultClickListener);
        lLayoutInfoTripVehicle.setOnClickListener(defaultClickListener);
        viewInfoTripDateValue.setOnClickListener(defaultClickListener);
        lLayoutInfoTripDriverPublish.setOnClickListener(defaultClickListener);
    }

    /**
     * Actualizar la interfaz de usuario con los datos del trayecto.
     */
    private void updateUI() {

        // Called from GetPriceTask.onPostExecute on both success and failure. Any exception thrown
        // here is caught and logged there, which can leave the screen partly filled.
        lLayoutInfoTripDriverCancel.setVisibility(View.GONE);
        lLayoutInfoTripDriverRequest.setVisibility(View.GONE);
        lLayoutInfoTripDriverPublish.setVisibility(View.VISIBLE);

        txtInfoTripName.setText(trip.getName());

        // Inicializar fecha
        Calendar cal = GregorianCalendar.getInstance();
        // Uses only the first date, so getDates() must hold at least one element. A multi-date
        // trip shows its first date plus the calendar link.
        cal.setTimeInMillis(trip.getDates().get(0));
        txtInfoTripDayNumber.setText(cal.get(Calendar.DAY_OF_MONTH) + "");
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
        // The month name comes from the default locale and is upper-cased. For example, an English
        // locale shows "MARCH".
        String textMonth = sdfMonth.format(cal.getTime()).toUpperCase();
        txtInfoTripMonth.setText(textMonth);
        txtInfoTripYear.setText(cal.get(Calendar.YEAR) + "");

        findViewById(R.id.lLayoutPrice).setVisibility(View.GONE);

        txtInfoTripDay.setVisibility(View.GONE);

        // A failed price (mPrice 0) hides the label. A price of 12.5 shows "12.5 €". The value is
        // not rounded, so a result such as 12.345 is printed as is.
        txtInfoTripPrice.setVisibility(mPrice > 0 ? View.VISIBLE : View.GONE);
        txtInfoTripPrice.setTextColor(getResources().getColor(R.color.text_trip_requests));
        txtInfoTripPrice.setText(mPrice + " \u20ac");

        // Inicializar origen y destino.
        txtInfoTripOrigin.setText(trip.getStops().get(0).getCity());
        // Origin is the first stop and destination is the last one, so at least one stop is
        // needed. With a single stop, both show the same city.
        txtInfoTripDestination.setText(trip.getStops().get(trip.getStops().size() - 1).getCity());

        // Inicializar waypoints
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
        c.setTimeInMillis(trip.getDates().get(0));
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        // The hour is not padded but the minutes are. For example, 9:05 shows "9:05h" and 14:30
        // shows "14:30h".
        txtInfoTripTime.setText(hour + ":" + (minutes < 10 ? "0" + minutes : minutes) + "h");

        txtInfoTripPassenger.setText(getString(R.string.info_trip_driver_passengers) + trip.getPassengers());
        txtInfoTripLuggage.setText(getString(R.string.info_trip_driver_luggage) + trip.getLuggage());

        // Iniciar valor de la fecha

        viewInfoTripDateValue.setVisibility(trip.getDates().size() > 1 ? View.VISIBLE : View.GONE);
        // The link text never changes. The link itself, made visible on the line above only for
        // more than one date, opens the calendar with every date.
        txtInfoTripDateValue.setText(getString(R.string.info_trip_date_see));

        if (vehicle != null) {

            txtInfoTripVehicleModel.setText(vehicle.getBrand() != null ? vehicle.getBrand().toUpperCase() : "");
            txtInfoTripVehicleBrand.setText(vehicle.getModel() != null ? vehicle.getModel().toUpperCase() : "");
            txtInfoTripVehicleType.setText(vehicle.getType() != null ? vehicle.getType().toUpperCase() : "");

            // Only the first picture is used. A cached bitmap is shown at once. Otherwise the
            // placeholder is shown and the loading chain starts.
            if (vehicle.getPicList() != null && vehicle.getPicList().size() > 0) {

                // Obtener la imagen aunque sea nula
                Bitmap bitmap = MMApplication.getInstance().getBitmapFromCache(vehicle.getPicList().get(0).getUrl());

                // Inicializar la imagen
                if (imgInfoTripVehicle != null) {

                    // Key 1 is written to hshPaths and set as the tag together. The loaders apply
                    // a bitmap only when the view's tag still equals the key they loaded for.
                    hshPaths.put(1, vehicle.getPicList().get(0).getUrl() + "");
                    imgInfoTripVehicle.setTag(1);
                    if (bitmap != null) {

                        imgInfoTripVehicle.setImageBitmap(bitmap);

                    } else {

                        imgInfoTripVehicle.setImageResource(R.drawable.ic_pic_vehicle);
                        new BitmapWorkerTask().execute(imgInfoTripVehicle, 1, vehicle.getPicList().get(0).getUrl());
                    }
                }

            } else {

                if (imgInfoTripVehicle != null) {

                    imgInfoTripVehicle.setImageResource(R.drawable.ic_pic_vehicle);
                }
            }
        }

    }

    @Override
    public void onBackPressed() {

        // Also used by onCreate to abandon the screen when the intent data is unusable. It always
        // finishes, with the leave_down animation.
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.leave_down);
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

        // Interrupting the loader thread ends its loop. Without this, the thread would stay
        // blocked in take() for the life of the process, holding this activity.
        imgLoader.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Si no hay datos de usuario, volver al login
        if (MMApplication.getInstance().getUserData() == null) {

            // Losing the user data while paused sends the user to login with "initScreen" false,
            // and finish removes this screen from the back stack.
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

    /***** PRIVATE METHODS *****/

    private void lockView(boolean locked) {

        // While locked, the vehicle block ignores taps and the loading overlay is shown. Both
        // tasks lock in onPreExecute and unlock when they finish, except after a successful
        // create, which closes the screen instead.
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
     * Ejecutar crear trayecto.
     */
    @SuppressLint("NewApi")
    private void execCreateTrip() {

        // On API 11 and later, the task is handed to FewlapsAsyncTask.THREAD_POOL_EXECUTOR
        // explicitly. Older versions use plain execute.
        CreateTripTask task = new CreateTripTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
        }

    }

    /**
     * Obtener el precio del trayecto.
     */
    @SuppressLint("NewApi")
    private void execGetPrice() {

        // Same dispatch as execCreateTrip. This is the only place the price is requested, and it
        // runs once per onCreate.
        GetPriceTask task = new GetPriceTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute((Void) null);
        }

    }

    /*****************
     * ASYNC CLASSES
     *****************/

    private class CreateTripTask extends FewlapsAsyncTask<Void, Object, Integer> {

        private Exception exception = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            ((TextView) findViewById(R.id.txtLoading)).setText(getString(R.string.loading_update_user));
            lockView(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // -1 marks a failed call. onPostExecute treats any negative value as an error code for
            // showError, and 0 or more as success.
            int response = -1;

            try {

                response = RESTManager.wsCreateTrip(trip);

            } catch (Exception e) {

                exception = e;
            }

            return response;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            try {

                // On success the view stays locked because finish closes the screen. A negative
                // code unlocks the view so the user can retry publishing.
                if (result >= 0) {

                    Toast.makeText(getApplicationContext(), "El trayecto se ha añadido correctamente a su lista de trayectos", Toast.LENGTH_LONG).show();
                    Intent i = new Intent("es.zenravia.mokmok.broadcast.create_trip");
                    // Receivers are reached only if they hold MMApplication.BROADCAST_PERMISSION.
                    // The action string is the only link to them, so it must match on the
                    // receiving side.
                    sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);

                    finish();

                } else

                {

                    // Desbloquear la vista
                    lockView(false);

                    showError(result, null);
                }

            } catch (Exception e) {

                // Desbloquear la vista
                lockView(false);

            }
        }
    }

    private class GetPriceTask extends FewlapsAsyncTask<Void, Object, Object> {

        private Exception exception = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            ((TextView) findViewById(R.id.txtLoading)).setText(getString(R.string.loading_update_user));
            lockView(true);
        }

        @Override
        protected Object doInBackground(Void... params) {

            // An Integer -1 is returned when the request throws. onPostExecute sees that it is not
            // a Double and takes the error branch, calling showError(-1, null).
            Object response = -1;

            try {

                response = RESTManager.wsGetTripPrice(trip.getRoute().getDistance(), trip.getRoute().getTollPrice(), trip.getUrban(),
                                trip.getVehId());

            } catch (Exception e) {

                exception = e;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object result) {

            super.onPostExecute(result);

            try {

                // Only a non-negative Double counts as a price. Any other Number, such as the -1
                // default, is passed to showError as an int and the price is reset to 0. A result
                // that is not a Number makes the cast throw and lands in the catch.
                if (!(result instanceof Double) || (Double) result < 0) {

                    // Desbloquear la vista
                    lockView(false);

                    showError(((Number) result).intValue(), null);
                    mPrice = 0;
                    updateUI();

                } else {

                    mPrice = (Double) result;
                    updateUI();
                }

            } catch (Exception e) {

                // Whatever happens above, including an exception thrown inside updateUI, the
                // finally block unlocks the view, so the overlay never stays on after the price
                // request.
                Log.e("MokMok", "Error get trip price: " + e.getMessage());

            } finally {

                // Desbloquear la vista
                lockView(false);

            }
        }
    }

    /*****************
     * INTERNAL CLASSES
     *****************/

    private class ImageLoaderQueue implements Runnable {

        /**
         * Views waiting for a download, filled by BitmapWorkerTask on a background thread and
         * drained by this runnable's own thread.
         */
        private LinkedBlockingQueue<View> queue = new LinkedBlockingQueue<View>();

        private Thread thread;

        public ImageLoaderQueue() {

            // The thread starts as soon as the enclosing activity is constructed, because this
            // object is created by a field initializer.
            thread = new Thread(this);
            thread.start();
        }

        private void stop() {

            // An interrupt during take() or sleep() raises InterruptedException, which ends run().
            thread.interrupt();
        }

        @Override
        public void run() {

            ImageView view = null;

            while (true) {

                try {

                    // take() blocks until a view is queued. The loop ends when the thread is
                    // interrupted. Any other exception is printed and the loop goes on.
                    view = (ImageView) queue.take();
                    // The view's tag holds the key given to BitmapWorkerTask, which ImageLoader
                    // uses to read hshPaths.
                    final int id = (Integer) view.getTag();
                    // Each queued view waits 100 ms before its loader is started, so several
                    // queued views are spaced out.
                    Thread.sleep(100);

                    if (view != null) {

                        final ImageView view2 = view;
                        // ImageLoader is created and started on the UI thread. The key read from
                        // the tag on this thread is captured in id and passed along with the view.
                        runOnUiThread(new Runnable() {

                            @SuppressWarnings("unchecked")
                            @Override
                            public void run() {

                                ImageLoader loader = new ImageLoader();
                                loader.execute(view2, id);
                            }
                        });
                    }

                } catch (InterruptedException e) {

                    // Interruption is the only exit from the loop. Every other exception is
                    // printed and the next view is taken.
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
     * Downloads the bitmap for a key in hshPaths when the cache lacks it, and stores each
     * successful download in the application cache so later lookups hit.
     */
    private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

        private ImageView view;

        private int position;

        private Bitmap bitmap = null;

        public ImageLoader() {

            super();
        }

        @Override
        protected Bitmap doInBackground(Object... parameters) {

            view = (ImageView) parameters[0];
            position = (Integer) parameters[1];

            // Checks the cache again, because the bitmap may have been stored after
            // BitmapWorkerTask queued the view.
            bitmap = MMApplication.getInstance().getBitmapFromCache(hshPaths.get(position));
            if (bitmap == null) {

                try {

                    // A failed download is logged and leaves bitmap null. That null is returned,
                    // and onPostExecute then leaves the placeholder in place.
                    bitmap = BitmapUtils.readURL(new URL(hshPaths.get(position)), 200, 200);

                } catch (Exception e)

                {

                    Log.e("MokMok", "Error getting bitmap", e);

                }

                if (bitmap != null) {

                    MMApplication.getInstance().addBitmapToCache(hshPaths.get(position), bitmap);

                } else {

                    Log.e("MokMok", "No se ha podido cargar la imagen: " + hshPaths.get(position));
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // The bitmap is applied only when the view's tag equals the key it was loaded for and
            // the task was not cancelled.
            if (Integer.valueOf(position).equals(view.getTag()) && bitmap != null && view != null && !isCancelled())

            {
                view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The first step of loading: checks the cache off the UI thread and, on a miss, hands the view
     * to imgLoader instead of downloading itself.
     */
    class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

        private ImageView view;
        private int position;
        private String url;
        private Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(Object... params) {

            view = (ImageView) params[0];
            position = (Integer) params[1];
            url = (String) params[2];

            try {

                // The lookup uses the URL already stored under this key. On a miss, the URL passed
                // in is written under the key before the view is queued, so ImageLoader finds it
                // there.
                bitmap = MMApplication.getInstance().getBitmapFromCache(hshPaths.get(position));
                if (bitmap == null) {

                    hshPaths.put(position, url);
                    // add() on the unbounded LinkedBlockingQueue does not block. The loader thread
                    // wakes from take() and processes the view.
                    imgLoader.getQueue().add(view);

                } else {

                    MMApplication.getInstance().addBitmapToCache(hshPaths.get(position), bitmap);
                }

            } catch (java.lang.OutOfMemoryError e)

            {

            }
            // Null after a cache miss or an OutOfMemoryError, which is swallowed. Either way,
            // onPostExecute leaves the view unchanged.
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // Same rule as ImageLoader: a cached bitmap is set only when the view's tag matches the
            // key. After a miss the bitmap is null and the placeholder stays.
            if (Integer.valueOf(position).equals(view.getTag()) && bitmap != null && view != null && !isCancelled()) {

                view.setImageBitmap(bitmap);
            }
        }
    }
}
