/*
 * Turns each incoming push message into a system notification. onReceive parses the JSON in the
 * "message" extra and reads its numeric "type" and its "loc-args" strings. A switch on the type
 * formats the text from a string resource and picks the screen the notification opens. Most types
 * also call updateTrips, which flags the shared MMApplication state as modified and broadcasts a
 * refresh. The open helpers each build an explicit intent carrying ids from the JSON, and
 * sendNotification posts the result under an id built from the type and a stored counter. An
 * exception before posting ends handling with only a log line, though broadcasts already sent stay
 * sent.
 */
package es.zenravia.mokmok.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import es.zenravia.mokmok.MMApplication;
import es.zenravia.mokmok.R;
import es.zenravia.mokmok.activities.InfoTripActivity;
import es.zenravia.mokmok.activities.InfoTripDriverActivity;
import es.zenravia.mokmok.activities.PushAddStopsActivity;
import es.zenravia.mokmok.activities.PushCaducatedActivity;
import es.zenravia.mokmok.activities.PushDriverAddStopsActivity;
import es.zenravia.mokmok.activities.SplashActivity;
import es.zenravia.mokmok.activities.TripsAvailableActivity;
import es.zenravia.mokmok.utils.PreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends WakefulBroadcastReceiver but does all of its work inline in onReceive and starts no
 * service.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "MM-GCMIntentService";
    private static String regId = "";


    public static String getRegId() {
        return regId;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Every step below sits inside this try, so a malformed message, a missing key or a short
        // argument list is caught at the end and no notification is posted.
        try {
            Log.i(TAG, "Received push message: " + (intent.getStringExtra("message") != null ? intent.getStringExtra("message") : "null"));
            // Every listed case assigns this, so only an unknown type posts a notification with
            // empty text.
            String message = "";
            JSONObject json = new JSONObject(intent.getStringExtra("message"));
            String type = json.getString("type");
            ArrayList<String> args = new ArrayList<String>();
            // org.json's getJSONArray throws when the key is missing or is not an array, so every
            // message must carry "loc-args", even if it is empty.
            JSONArray jArray = json.getJSONArray("loc-args");
            if (jArray != null) {
                for (int i=0;i<jArray.length();i++){
                    args.add(jArray.get(i).toString());
                }
            }

            // This is the default target: types 2, 13, 20, 21, 22 and unknown types leave it
            // unchanged, so their notification opens the splash launcher.
            Intent notIntent = new Intent(context, SplashActivity.class);
            notIntent.setAction(Intent.ACTION_MAIN);
            notIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // A non-numeric type throws NumberFormatException here. Each case reads args by index,
            // so a case reading three values from a two-element "loc-args" throws
            // IndexOutOfBoundsException and the message is dropped in the catch.
            switch (Integer.parseInt(type)) {
                //push notification types
                //0 (PASSENGER_REQUEST)
                //1 (PASSENGER_CONFIRMED)
                //2 (PASSENGER_CONFIRMED_ANULED)
                //3 (PASSENGER_DENIED)
                //4 (PASSENGER_ANULED)
                //5 (TRIP_UPDATED)
                //6 (TRIP_CANCELLED)
                //7 (TRIP_ONTHEWAY)
                //8 (TRIP_ONTHEWAY_DRIVER)
                //9 (TRIP_COMPLETED)
                //10 (TRIP_AVAILABLE)
                //11 (TRIP_DRIVER_CONFIRM)
                //12 (TRIP_PASSENGER_CONFIRM)
                //13 (MESSAGE_NOTIFY)
                //14 (PASSENGER_ANULED_DENIED)
                //15 (PASSENGER_ANULED_APROVED)
                //16 (TRIP_COMPLETED_DRIVER)
                //17 (TRIP_NOT_CONFIRMED_DRIVER)
                //18 (TRIP_NOT_CONFIRMED_PASSENGER)
                //19 (TRIP_SEARCH)
                //20 (FAULT_LOW)
                //21 (FAULT_HIGH)
                //22 (CANCEL_PROBABLE_PENALIZATION)
                //23 (DRIVER_TO_QUALIFY)
                //24 (PASSENGER_TO_QUALIFY)
                //25 (DRIVER_NEW_COINCIDENCE)
                //26 (PASSENGER_NEW_COINCIDENCE)
                //27 trip caducated

                case 0:
                    Log.i(TAG, "Received message 'Passenger Request'");
                    // This text takes three arguments, so type 0 needs at least three loc-args.
                    message = String.format(context.getString(R.string.notif_passenger_request), args.get(0), args.get(1), args.get((2)));
                    updateTrips();
                    notIntent = openInfoTripDriver(context, json);
                    break;

                case 1:
                    Log.i(TAG, "Received message 'Passenger Confirmed'");
                    message = String.format(context.getString(R.string.notif_passenger_confirmed), args.get(0), args.get(1));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, false);
                    break;

                case 2:
                    Log.i(TAG, "Received message 'Passenger Confirmed Anuled'");
                    message = String.format(context.getString(R.string.notif_passenger_confirmed_anuled), args.get(0), args.get(1), args.get(2));
                    updateTrips();
                    // Besides the notification, the cancellation details go out as a broadcast;
                    // this needs the JSON keys "id" and "userCancelId", and the extra is renamed
                    // to "userCancelledId".
                    showMessageAnuled(args.get(0), args.get(1), args.get(2), json.getString("id"), json.getString("userCancelId"));
                    break;

                case 3:
                    Log.i(TAG, "Received message 'Passenger Denied'");
                    message = String.format(context.getString(R.string.notif_passenger_denied), args.get(0),args.get(1));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, false);
                    // The extra is added after the helper returns, so it rides on the same intent
                    // that sendNotification wraps.
                    notIntent.putExtra("qualify", true);
                    break;

                case 4:
                    Log.i(TAG, "Received message 'Passenger Anuled'");
                    message = String.format(context.getString(R.string.notif_passenger_anuled), args.get(0),args.get(1), args.get(2));
                    updateTrips();
                    notIntent = openInfoTripDriver(context, json);
                    break;

                case 5:
                    Log.i(TAG, "Received message 'Trip Updated'");
                    message = String.format(context.getString(R.string.notif_trip_updated), args.get(0), args.get(1));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, false);
                    break;

                case 6:
                    Log.i(TAG, "Received message 'Trip Cancelled'");
                    message = String.format(context.getString(R.string.notif_trip_cancelled), args.get(0),args.get(1));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, false);
                    notIntent.putExtra("qualify", true);
                    break;

                case 7:
                    Log.i(TAG, "Received message 'Trip On The Way'");
                    message = String.format(context.getString(R.string.notif_trip_ontheway), args.get(0), args.get(1));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, false);
                    notIntent.putExtra("request", true);
                    break;

                case 8:
                    Log.i(TAG, "Received message 'Trip On The Way Driver'");
                    message = String.format(context.getString(R.string.notif_trip_ontheway_driver), args.get(0));
                    updateTrips();
                    notIntent = openInfoTripDriver(context, json);
                    break;

                case 9:
                    Log.i(TAG, "Received message 'Trip Completed'");
                    message = String.format(context.getString(R.string.notif_trip_completed), args.get(0));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, false);
                    notIntent.putExtra("qualify", true);
                    break;

                case 10:
                    Log.i(TAG, "Received message 'Trip Available'");
                    message = String.format(context.getString(R.string.notif_trip_available), args.get(0),args.get(1));
                    // Unlike the trip updates, this type clears the modified flag and sends no
                    // refresh broadcast.
                    MMApplication.getInstance().setModified(false);
                    notIntent = openAvailableTrips(context, json);
                    break;

                case 11:
                    Log.i(TAG, "Received message 'Trip Driver Confirm'");
                    message = String.format(context.getString(R.string.notif_trip_driver_confirm), args.get(0), args.get(1));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, false);
                    break;

                case 12:
                    Log.i(TAG, "Received message 'Trip Passenger Confirm'");
                    message = String.format(context.getString(R.string.notif_trip_passenger_confirm), args.get(0),args.get(1),args.get(2));
                    updateTrips();
                    notIntent = openInfoTripDriver(context, json);
                    break;
                // A chat message does not mark trips as modified and keeps the splash intent as
                // its target.
                case 13:
                    Log.i(TAG, "Received message 'Message'");
                    message = String.format(context.getString(R.string.notify_message), args.get(0));
                    break;
                case 14:
                    Log.i(TAG, "Received 'Passenger anuled DENIED'");
                    message = String.format(context.getString(R.string.notify_trip_anuled_denied), args.get(0), args.get(1));
                    updateTrips();
                    // Types 14, 15 and 19 open the passenger screen with search set to true; the
                    // other passenger cases pass false.
                    notIntent = openInfoTripPassenger(context, json, true);
                    break;
                case 15:
                    Log.i(TAG, "Received 'Passenger anuled APROVED'");
                    message = String.format(context.getString(R.string.notify_trip_anuled_approved), args.get(0), args.get(1));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, true);
                    break;
                case 16:
                    Log.i(TAG, "Received message 'Trip Completed Driver'");
                    message = String.format(context.getString(R.string.notif_trip_completed), args.get(0));
                    updateTrips();
                    notIntent = openInfoTripDriver(context, json);
                    notIntent.putExtra("qualify", true);
                    break;

                case 17:
                    Log.i(TAG, "Received 'Trip not confirmed by driver, info to driver'");
                    message = String.format(context.getString(R.string.notify_trip_not_confimed_driver), args.get(0),args.get(1));
                    updateTrips();
                    notIntent = openInfoTripDriver(context, json);
                    notIntent.putExtra("qualify", true);
                    break;

                case 18:
                    Log.i(TAG, "Received 'Trip not confirmed by driver, info to passenger'");
                    message = String.format(context.getString(R.string.notify_trip_not_confirmed_passenger), args.get(0),args.get(1));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, false);
                    notIntent.putExtra("qualify", true);
                    break;

                case 19:
                    Log.i(TAG, "Received 'Trip new dates'");
                    message = String.format(context.getString(R.string.notify_trip_new_dates), args.get(0));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, true);
                    notIntent.putExtra("newDatesRequest", true);
                    break;

                case 20:
                    Log.i(TAG, "Received 'Fault Low'");
                    // The plain text is used when loc-args is empty; the parameterised text reads
                    // two arguments.
                    if (args.size()==0 || args.get(0) == null)
                        message = context.getString(R.string.notify_fault_low);
                    else
                        message = String.format(context.getString(R.string.notify_fault_low_with_paramters), args.get(0), args.get(1));

                    // Low faults roll over into high faults. Starting from 0 low faults,
                    // successive messages give 1, then 2, and the third resets low to 0 and raises
                    // high by one, for example from 3 to 4. Nothing is counted when no user data
                    // is loaded.
                    if (MMApplication.getInstance().getUserData() != null) {
                        //sumo 1 fallo leve
                        int lows = MMApplication.getInstance().getUserData().getLowFaults();
                        //si tiene 2 fallos leves y he recibido otro...
                        if (lows == 2) {
                            //reseteo fallos leves y sumo 1 fallo grave
                            MMApplication.getInstance().getUserData().setLowFaults(0);
                            MMApplication.getInstance().getUserData().setHighFaults(MMApplication.getInstance().getUserData().getHighFaults()+1);
                        }
                        else
                            MMApplication.getInstance().getUserData().setLowFaults(lows+1);
                    }
                    // No intent is set, so the fault notification opens the splash screen.
                    break;
                case 21:
                    Log.i(TAG, "Received 'Fault High'");
                    if (args.size()==0 || args.get(0) == null)
                        message = context.getString(R.string.notify_fault_high);
                    else
                        message = String.format(context.getString(R.string.notify_fault_high_with_paramters), args.get(0), args.get(1));

                    // A high fault adds one directly and leaves the low-fault count as it is.
                    if (MMApplication.getInstance().getUserData() != null)
                        MMApplication.getInstance().getUserData().setHighFaults(MMApplication.getInstance().getUserData().getHighFaults()+1);
                    break;

                case 22:
                    Log.i(TAG, "Received 'Penalization trip cancel'");
                    // Trips are refreshed, but the notification keeps the splash target.
                    message = String.format(context.getString(R.string.notify_trip_canceled_penalization), args.get(0),args.get(1));
                    updateTrips();
                    break;

                case 23:
                    Log.i(TAG, "Received message 'Trip Passenger Confirm'");
                    message = String.format(context.getString(R.string.notif_trip_driver_qualify), args.get(0),args.get(1));
                    updateTrips();
                    notIntent = openInfoTripDriver(context, json);
                    notIntent.putExtra("qualify", true);
                    break;

                case 24:
                    Log.i(TAG, "Received message 'Trip Driver Confirm'");
                    message = String.format(context.getString(R.string.notif_trip_passenger_qualify), args.get(0), args.get(1));
                    updateTrips();
                    notIntent = openInfoTripPassenger(context, json, false);
                    notIntent.putExtra("qualify", true);
                    break;

                case 25:
                    Log.i(TAG, "Received 'Coincidence driver add stops'");
                    // With no arguments, String.format returns the resource text with only its
                    // format escapes processed.
                    message = String.format(context.getString(R.string.notif_coincidence_driver));
                    notIntent = openDriverAddStops(context, json);
                    break;

                case 26:
                    Log.i(TAG, "Received 'Coincidence add stops'");
                    message = String.format(context.getString(R.string.notif_coincidence_passanger));
                    notIntent = openTripAddStops(context, json);
                    break;

                case 27:
                    Log.i(TAG, "Received 'Trip CADUCATED'");
                    message = String.format(context.getString(R.string.notif_trip_caducated), args.get(0));
                    // The first loc-arg is both the notification text argument and the title
                    // extra; the helper also requires "reqId" and "departureTime" in the JSON.
                    notIntent = openTripCaducated(context, json, args.get(0));
                    break;

                default:
                    break;
            }
            //ID para la notificacion
            int id = PreferenceUtil.getNotificationId();
            // The stored counter is read and incremented, and the value returned by
            // setNotificationId is the one used for the id.
            id++;
            id = PreferenceUtil.setNotificationId(id);
            // Type and counter are joined as text. For type "5" and id 12 this gives "500012",
            // which sendNotification parses to the int 500012. A result beyond int range makes
            // that parse throw, and the catch below logs it.
            String sId = type+"000"+id;
            // The chosen intent and formatted message are handed over only after the switch, so
            // every type shares one posting path.
            sendNotification(context, message, sId, notIntent);
        } catch(Exception e) {
            // Only the exception message is logged; the raw push payload was already logged before
            // parsing.
            Log.e(TAG, "Error receiving push message: " + e.getMessage());
        }
    }


    /**
     * Opens the driver's trip screen. The trip id comes from the string "id" parsed to int, so a
     * non-numeric id throws NumberFormatException, which reaches the catch in onReceive.
     */
    private Intent openInfoTripDriver(Context context, JSONObject json) throws JSONException {
        Intent notIntent = new Intent(context, InfoTripDriverActivity.class);
        notIntent.putExtra("tripId", Integer.parseInt(json.getString("id")));
        notIntent.setAction(Intent.ACTION_MAIN);
        notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return notIntent;
    }


    /**
     * Opens the passenger's trip screen with the parsed "id" as tripId; isSearch is passed through
     * as the "search" extra.
     */
    private Intent openInfoTripPassenger(Context context, JSONObject json, boolean isSearch) throws JSONException {
        Intent notIntent = new Intent(context, InfoTripActivity.class);
        notIntent.putExtra("tripId", Integer.parseInt(json.getString("id")));
        notIntent.putExtra("search", isSearch);
        notIntent.setAction(Intent.ACTION_MAIN);
        notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return notIntent;
    }


    /**
     * Opens the available-trips list, passing the parsed "id" as tripId.
     */
    private Intent openAvailableTrips(Context context, JSONObject json) throws JSONException {
        Intent notIntent = new Intent(context, TripsAvailableActivity.class);
        notIntent.putExtra("tripId", Integer.parseInt(json.getString("id")));
        notIntent.setAction(Intent.ACTION_MAIN);
        notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return notIntent;
    }


    /**
     * Reads the trip id from "reqId" rather than "id", and the departure time as a long via
     * getLong, so both keys must be present.
     */
    private Intent openTripCaducated(Context context, JSONObject json, String title) throws JSONException {
        Intent notIntent = new Intent(context, PushCaducatedActivity.class);
        notIntent.putExtra("title", title);
        notIntent.putExtra("tripId", Integer.parseInt(json.getString("reqId")));
        notIntent.putExtra("departureTime", json.getLong("departureTime"));
        notIntent.setAction(Intent.ACTION_MAIN);
        notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return notIntent;
    }


    /**
     * Passes the parsed "id" as coincidenceId rather than tripId, for the passenger add-stops
     * screen.
     */
    private Intent openTripAddStops(Context context, JSONObject json) throws JSONException {
        Intent notIntent = new Intent(context, PushAddStopsActivity.class);
        notIntent.putExtra("coincidenceId", Integer.parseInt(json.getString("id")));
        notIntent.setAction(Intent.ACTION_MAIN);
        notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return notIntent;
    }


    /**
     * Same as openTripAddStops but targets the driver add-stops screen.
     */
    private Intent openDriverAddStops(Context context, JSONObject json) throws JSONException {
        Intent notIntent = new Intent(context, PushDriverAddStopsActivity.class);
        notIntent.putExtra("coincidenceId", Integer.parseInt(json.getString("id")));
        notIntent.setAction(Intent.ACTION_MAIN);
        notIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return notIntent;
    }


    /**
     * Marks the shared application state as modified, then tells listening screens to reload
     * trips.
     */
    private void updateTrips() {
        MMApplication.getInstance().setModified(true);
        Intent i = new Intent("es.zenravia.mokmok.broadcast.update_trips");
        // Sent with MMApplication.BROADCAST_PERMISSION, so only receivers that hold that
        // permission get the refresh.
        MMApplication.getInstance().getApplicationContext().sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
    }


    /**
     * Sends the cancellation details to the app's screens listening for the confirmed_anuled action. The trip
     * id stays a string here, not parsed to int.
     */
    private void showMessageAnuled(String passenger, String trip, String date, String tripId, String userCancelledId){
        // The broadcast is sent with the same permission as updateTrips.
        Intent i = new Intent("es.zenravia.mokmok.broadcast.confirmed_anuled");
        i.putExtra("passenger", passenger);
        i.putExtra("trip", trip);
        i.putExtra("date", date);
        i.putExtra("tripId", tripId);
        i.putExtra("userCancelledId", userCancelledId);
        MMApplication.getInstance().getApplicationContext().sendBroadcast(i, MMApplication.BROADCAST_PERMISSION);
    }


    /**
     * Builds and posts one auto-cancelling notification titled with notify_title whose tap
     * launches notIntent. sId doubles as the PendingIntent request code and the notification id.
     */
    private void sendNotification(Context ctx, String message, String sId, Intent notIntent) {

        NotificationManager notManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence titulo = ctx.getResources().getString(R.string.notify_title);
        CharSequence descripcion = message;

        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. setFlags
        // replaces any flags already on the intent.
        notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A distinct request code per message keeps the PendingIntent from matching an earlier one
        // with different extras. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contIntent = PendingIntent.getActivity(ctx, Integer.parseInt(sId), notIntent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);
        builder.setContentTitle(titulo);
        builder.setContentText(descripcion);
        builder.setContentIntent(contIntent);
        // Uses the device's default light and sound; vibration is not among the defaults.
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);

        // BigTextStyle shows the full message when the notification is expanded; the collapsed
        // view shows the content text.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(descripcion));

        Notification notificacion = builder.build();

        // Because each message gets a new counter value, notifications stack instead of replacing
        // one another under a shared id.
        notManager.notify(Integer.parseInt(sId), notificacion);
    }

}
