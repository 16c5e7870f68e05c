/*
 * Robolectric tests that deliver each push message type as a broadcast, then check the
 * notification it posts, whether it flags the trips as changed, and which screen its tap opens
 * with which extras. Most tests call doraPublishes first to seed the backend through Fixtures and
 * fill the shared id fields that the pushes name. notified resets the notification manager, the
 * broadcast log and the modified flag, then calls push, which sends the broadcast and idles the
 * main looper. tap fires the notification's PendingIntent and takes the started screen, and loaded
 * waits for that screen's content before checking the route.
 */
package es.zenravia.mokmok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import es.zenravia.mokmok.activities.InfoTripActivity;
import es.zenravia.mokmok.activities.InfoTripCalendarActivity;
import es.zenravia.mokmok.activities.InfoTripDriverActivity;
import es.zenravia.mokmok.activities.ListVehicleActivity;
import es.zenravia.mokmok.activities.PushAddStopsActivity;
import es.zenravia.mokmok.activities.PushCaducatedActivity;
import es.zenravia.mokmok.activities.PushDriverAddStopsActivity;
import es.zenravia.mokmok.activities.SplashActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.activities.TripsAvailableActivity;
import es.zenravia.mokmok.model.MMTripDate;
import es.zenravia.mokmok.service.RESTManager;

/**
 * Each push message type GcmBroadcastReceiver handles, delivered as the host delivers it
 * (a broadcast reaching the manifest's receiver): its notification, its tap target and the screen
 * that loads what the message names. One test a path; types taking the same path share one.
 */
public class PushTest extends AppTestBase {

    /**
     * Route text passed as a loc-arg in most pushes; screens reached from a tap must show it.
     */
    private static final String TRIP = "Madrid - Toledo";
    /**
     * Action of the broadcast that updatedTrips looks for among those sent during a push.
     */
    private static final String UPDATE = "es.zenravia.mokmok.broadcast.update_trips";

    /**
     * The Robolectric application, used for system services, string resources and the shadow
     * broadcast log.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by doraPublishes or by the test itself and read into the pushes' "id" field: reqId is
     * the published request and tripId is its first date.
     */
    private int doraId, paulaId, reqId, tripId;
    /**
     * Real time now plus 48 hours; tests that move the backend clock 72 hours ahead put the trip
     * in the past.
     */
    private long departure;

    /** Dora publishes Madrid → Toledo in two days and stays logged in; Paula has an account. */
    private void doraPublishes() {
        // Paula registers before Dora, and the doc comment says Dora stays logged in, which the
        // driver-side pushes rely on.
        paulaId = Fixtures.registerComplete("paula@example.com", "secret1", "Paula").getId();
        doraId = Fixtures.registerComplete("dora@example.com", "secret1", "Dora").getId();
        departure = System.currentTimeMillis() + 48 * Fixtures.HOUR;
        reqId = Fixtures.publishTrip(Fixtures.addVehicle("Coche", "1234BCD"), departure, Fixtures.madrid(), Fixtures.toledo());
        // getTripDates returns an untyped list, so the first element is cast to MMTripDate to get
        // the date id that the pushes carry.
        tripId = ((MMTripDate) ((ArrayList<?>) RESTManager.getTripDates(reqId)).get(0)).getId();
    }

    private static void logIn(String mail) {
        // A result of 0 means the login succeeded; this switches which user the app acts for.
        assertEquals(0, RESTManager.wsLogin(mail, "secret1").intValue());
    }

    /** The push arrives: the host delivers the broadcast to the receiver the manifest registers. */
    private static void push(int type, String fields, String... args) throws Exception {
        // With fields "\"id\":\"7\"" and type 0 this builds
        // {"id":"7","type":"0","loc-args":[...]}; null fields leaves only type and loc-args. The
        // type is put as a string.
        JSONObject message = new JSONObject(fields == null ? "{}" : "{" + fields + "}")
                .put("type", String.valueOf(type)).put("loc-args", new JSONArray(args));
        // The action, category and package are what the registered receiver matches on; the JSON
        // travels as a string extra named "message".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("es.zenravia.mokmok").setPackage("es.zenravia.mokmok").putExtra("message", message.toString()));
        // Runs the queued main-thread work, so the receiver and whatever it posts have finished
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a push and checks the one notification it posts: the app's title and the text with the args. */
    private Notification notified(int type, String fields, int text, String... args) throws Exception {
        // Clearing notifications, recorded broadcasts and the modified flag first makes the count
        // and updatedTrips reflect this push alone.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        shadowOf(app).clearBroadcastIntents();
        MMApplication.getInstance().setModified(false);
        push(type, fields, args);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals("type " + type, 1, posted.size());
        assertEquals(app.getString(R.string.notify_title), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The expected text is the resource formatted with the same args, so with no args it is
        // the plain string.
        assertEquals(app.getString(text, (Object[]) args), posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        return posted.get(0);
    }

    /** Whether the push marked the trips modified and sent the update broadcast. */
    private boolean updatedTrips() {
        boolean sent = false;
        // The result is true if any broadcast recorded since the last reset carries the update
        // action.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            sent |= UPDATE.equals(i.getAction());
        // The flag and the broadcast must agree, so a push that sets one but not the other fails
        // here.
        assertEquals(sent, MMApplication.getInstance().isModified());
        return sent;
    }

    /** Taps the notification and starts the screen it opens as the host does. */
    private static <T extends Activity> T tap(Notification notification, Class<T> screen) throws Exception {
        // Sending the PendingIntent starts the activity, and next returns it as the given class.
        notification.contentIntent.send();
        return next(screen);
    }

    private static <T extends Activity> T loaded(T screen, int content) {
        // Waits until the screen's content view is shown, so the text read below includes the
        // loaded trip.
        waitFor(screen.getClass().getSimpleName() + " to show the trip", () -> screen.findViewById(content).isShown());
        String shown = screenText(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Madrid") && shown.contains("Toledo"));
        return screen;
    }

    private static boolean shown(Activity screen, int id) {
        // Only the view's own visibility counts here, whatever its parents' visibility is.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void requestAndStatePushesOpenTheDriversTrip() throws Exception {
        doraPublishes();
        // Each pair is a push type and its expected text resource; these four types share the
        // driver's path.
        int[][] types = { { 0, R.string.notif_passenger_request }, { 4, R.string.notif_passenger_anuled },
                { 8, R.string.notif_trip_ontheway_driver }, { 12, R.string.notif_trip_passenger_confirm } };
        for (int[] t : types) {
            // Paula is the first arg because the driver is told about the passenger; "18/12" is
            // only a date arg used for formatting.
            Notification n = notified(t[0], "\"id\":\"" + tripId + "\"", t[1], "Paula", TRIP, "18/12");
            assertTrue(updatedTrips());
            InfoTripDriverActivity info = loaded(tap(n, InfoTripDriverActivity.class), R.id.scrInfoTripDriver);
            // The tap must carry the pushed trip id, open without "qualify", and show both the
            // request and cancel layouts.
            assertEquals(tripId, info.getIntent().getIntExtra("tripId", -1));
            assertFalse(info.getIntent().hasExtra("qualify"));
            assertTrue(shown(info, R.id.lLayoutInfoTripDriverRequest) && shown(info, R.id.lLayoutInfoTripDriverCancel));
        }
    }

    @Test
    public void finishedTripPushesOpenTheDriversTripToRate() throws Exception {
        doraPublishes();
        // 72 hours ahead is a day past the 48-hour departure, so the trip is over.
        backend.shiftClock(72 * Fixtures.HOUR);
        int[][] types = { { 16, R.string.notif_trip_completed }, { 17, R.string.notify_trip_not_confimed_driver },
                { 23, R.string.notif_trip_driver_qualify } };
        for (int[] t : types) {
            Notification n = notified(t[0], "\"id\":\"" + tripId + "\"", t[1], TRIP, "18/12");
            assertTrue(updatedTrips());
            InfoTripDriverActivity info = loaded(tap(n, InfoTripDriverActivity.class), R.id.scrInfoTripDriver);
            assertEquals(tripId, info.getIntent().getIntExtra("tripId", -1));
            // These types open the trip with "qualify" set, and both action layouts stay hidden.
            assertTrue(info.getIntent().getBooleanExtra("qualify", false));
            assertFalse(shown(info, R.id.lLayoutInfoTripDriverRequest) || shown(info, R.id.lLayoutInfoTripDriverCancel));
        }
    }

    /** Opens the passenger's trip from a push; checks the extras the tap gave and that the trip shows. */
    private InfoTripActivity passengerTrip(int type, int text, boolean search, String extra) throws Exception {
        // Dora is the first arg here because the passenger is told about the driver.
        Notification n = notified(type, "\"id\":\"" + tripId + "\"", text, "Dora", TRIP, "18/12");
        assertTrue(updatedTrips());
        InfoTripActivity info = loaded(tap(n, InfoTripActivity.class), R.id.scrInfoTrip);
        assertEquals(tripId, info.getIntent().getIntExtra("tripId", -1));
        // The default is the opposite of the expected value, so the extra must be present and
        // equal to search; if it is missing, the check fails.
        assertEquals(search, info.getIntent().getBooleanExtra("search", !search));
        for (String flag : new String[] { "qualify", "request", "newDatesRequest" })
            assertEquals(flag, flag.equals(extra), info.getIntent().getBooleanExtra(flag, false));
        return info;
    }

    @Test
    public void statePushesOpenThePassengersTrip() throws Exception {
        doraPublishes();
        // Paula logs in so that the passenger's trip screen loads for her.
        logIn("paula@example.com");
        int[][] types = { { 1, R.string.notif_passenger_confirmed }, { 5, R.string.notif_trip_updated },
                { 11, R.string.notif_trip_driver_confirm } };
        for (int[] t : types)
            assertFalse(shown(passengerTrip(t[0], t[1], false, null), R.id.lLayoutInfoTripButton));
    }

    @Test
    public void endingPushesOpenThePassengersTripToRate() throws Exception {
        doraPublishes();
        logIn("paula@example.com");
        int[][] types = { { 3, R.string.notif_passenger_denied }, { 6, R.string.notif_trip_cancelled },
                { 9, R.string.notif_trip_completed }, { 18, R.string.notify_trip_not_confirmed_passenger },
                { 24, R.string.notif_trip_passenger_qualify } };
        for (int[] t : types)
            passengerTrip(t[0], t[1], false, "qualify");
    }

    @Test
    public void onTheWayPushOpensThePassengersTripToConfirmThePosition() throws Exception {
        doraPublishes();
        logIn("paula@example.com");
        // The clock moves to 10 minutes (600000 ms) before the departure.
        backend.shiftClock(48 * Fixtures.HOUR - 10 * 60000L);
        InfoTripActivity info = passengerTrip(7, R.string.notif_trip_ontheway, false, "request");
        assertTrue(shown(info, R.id.lLayoutInfoTripButton));
        // The button that shows for type 7 asks the passenger to confirm her position.
        assertEquals(app.getString(R.string.info_trip_button_confirm_position_passenger),
                ((TextView) info.findViewById(R.id.txtInfoTripButton)).getText().toString());
    }

    @Test
    public void cancellationAnswerPushesOpenTheTripAsFound() throws Exception {
        doraPublishes();
        logIn("paula@example.com");
        int[][] types = { { 14, R.string.notify_trip_anuled_denied }, { 15, R.string.notify_trip_anuled_approved } };
        for (int[] t : types)
            assertTrue(shown(passengerTrip(t[0], t[1], true, null), R.id.lLayoutInfoTripButton));
    }

    @Test
    public void newDatesPushOpensTheTripToAskForItsDates() throws Exception {
        doraPublishes();
        logIn("paula@example.com");
        InfoTripActivity info = passengerTrip(19, R.string.notify_trip_new_dates, true, "newDatesRequest");
        // Tapping the date must open the calendar with newDatesRequest passed on.
        click(info, R.id.viewInfoTripDateValue);
        assertTrue(next(InfoTripCalendarActivity.class).getIntent().getBooleanExtra("newDatesRequest", false));
    }

    @Test
    public void availableTripPushOpensTheTripsOfferedForAKeptSearch() throws Exception {
        paulaId = Fixtures.registerComplete("paula@example.com", "secret1", "Paula").getId();
        departure = System.currentTimeMillis() + 48 * Fixtures.HOUR;
        // The search runs before any trip exists, and the first element of its result is the empty
        // list of trips found.
        assertEquals(0, ((ArrayList<?>) RESTManager.wsSearchTrips(Fixtures.search(Fixtures.madrid(), Fixtures.toledo(), departure))[0]).size());
        Fixtures.registerComplete("dora@example.com", "secret1", "Dora");
        Fixtures.publishTrip(Fixtures.addVehicle("Coche", "1234BCD"), departure, Fixtures.madrid(), Fixtures.toledo());
        // Once the trip is published, the backend records a push for Paula: element 0 is its type,
        // 10, and element 1 is the id the push carries.
        int[] announced = backend.pushes(paulaId).get(0);
        assertEquals(10, announced[0]);
        logIn("paula@example.com");
        MMApplication.getInstance().setModified(true);
        Notification n = notified(10, "\"id\":\"" + announced[1] + "\"", R.string.notif_trip_available, TRIP, "18/12");
        // Type 10 neither sends the update broadcast nor sets the modified flag.
        assertFalse(updatedTrips());
        TripsAvailableActivity offered = tap(n, TripsAvailableActivity.class);
        // The tripId extra is the announced id, not a trip date fetched here.
        assertEquals(announced[1], offered.getIntent().getIntExtra("tripId", -1));
        waitFor("the offered trip", () -> screenText(offered.getWindow().getDecorView()).contains("Toledo"));
    }

    @Test
    public void cancelledSeatPushAsksTheDriverInTheOpenScreenToApprove() throws Exception {
        doraPublishes();
        // Type 2 names both the trip and the passenger who cancelled.
        String fields = "\"id\":\"" + tripId + "\",\"userCancelId\":\"" + paulaId + "\"";
        // Both bases of the screens ask: the driver's trip (BaseFragmentActivity), his vehicles (BaseListActivity).
        for (Class<? extends Activity> open : new Class[] { InfoTripDriverActivity.class, ListVehicleActivity.class }) {
            // Each screen is started before the push, so the receiver finds an open screen to ask
            // in.
            start(new Intent(app, open));
            Notification n = notified(2, fields, R.string.notif_passenger_confirmed_anuled, "Paula", TRIP, "18/12");
            assertTrue(updatedTrips());
            // The push must raise a dialog with approve and deny buttons whose message contains
            // the trimmed notice text.
            AlertDialog ask = dialog();
            assertEquals(app.getString(R.string.aproved), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals(app.getString(R.string.denied), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertTrue(shadowOf(ask).getMessage().toString().contains(app.getString(R.string.notify_pass_confirmed_anuled).trim()));
            ask.dismiss();
            // The notification itself only opens the splash screen, with no extras.
            assertNull(tap(n, SplashActivity.class).getIntent().getExtras());
        }
    }

    @Test
    public void messagePushOnlyTellsAndOpensTheApp() throws Exception {
        doraPublishes();
        // null fields sends a push with only the type and the message text as its one arg.
        Notification n = notified(13, null, R.string.notify_message, "Nuevas condiciones de uso");
        assertFalse(updatedTrips());
        assertNull(tap(n, SplashActivity.class).getIntent().getExtras());
    }

    @Test
    public void penalizationPushUpdatesTheTripsAndOpensTheApp() throws Exception {
        doraPublishes();
        Notification n = notified(22, null, R.string.notify_trip_canceled_penalization, TRIP, "18/12");
        assertTrue(updatedTrips());
        assertNull(tap(n, SplashActivity.class).getIntent().getExtras());
    }

    @Test
    public void updatePushReloadsTheOpenTripsList() throws Exception {
        Fixtures.registerComplete("dora@example.com", "secret1", "Dora");
        TripsActivity trips = start(new Intent(app, TripsActivity.class));
        // Switches to the driver's tab and waits for the empty state before any trip exists.
        trips.findViewById(R.id.rbProposalDriver).performClick();
        ListView mine = (ListView) trips.findViewById(R.id.listTripsAsDriver);
        waitFor("the empty list", () -> trips.findViewById(R.id.viewTripsMenu).isShown());
        reqId = Fixtures.publishTrip(Fixtures.addVehicle("Coche", "1234BCD"), System.currentTimeMillis() + 48 * Fixtures.HOUR,
                Fixtures.madrid(), Fixtures.toledo());
        // With no trips yet the driver's list stays hidden.
        assertFalse(mine.isShown());
        // push is called directly, not through notified, so nothing is reset and the test watches
        // the already open list.
        push(0, "\"id\":\"" + ((MMTripDate) ((ArrayList<?>) RESTManager.getTripDates(reqId)).get(0)).getId() + "\"", "Paula", TRIP, "18/12");
        // The open list must reload and show the trip, and the modified flag must be false again
        // after the reload.
        waitFor("the list to reload", () -> mine.isShown() && mine.getChildCount() > 0);
        assertFalse(MMApplication.getInstance().isModified());
    }

    @Test
    public void lowFaultPushesCountEveryThirdAsAHighFault() throws Exception {
        doraPublishes();
        // Two plain low-fault pushes leave a count of 2.
        notified(20, null, R.string.notify_fault_low);
        notified(20, null, R.string.notify_fault_low);
        assertEquals(2, MMApplication.getInstance().getUserData().getLowFaults());
        // The third low fault uses the text with parameters, sets the low count back to 0 and adds
        // one high fault.
        Notification n = notified(20, null, R.string.notify_fault_low_with_paramters, TRIP, "18/12");
        assertEquals(0, MMApplication.getInstance().getUserData().getLowFaults());
        assertEquals(1, MMApplication.getInstance().getUserData().getHighFaults());
        assertFalse(updatedTrips());
        assertNull(tap(n, SplashActivity.class).getIntent().getExtras());
    }

    @Test
    public void highFaultPushCountsOneHighFault() throws Exception {
        doraPublishes();
        notified(21, null, R.string.notify_fault_high);
        // The first high fault has the plain text and the second has parameters, and together they
        // count 2 high faults.
        Notification n = notified(21, null, R.string.notify_fault_high_with_paramters, TRIP, "18/12");
        assertEquals(0, MMApplication.getInstance().getUserData().getLowFaults());
        assertEquals(2, MMApplication.getInstance().getUserData().getHighFaults());
        assertFalse(updatedTrips());
        assertNull(tap(n, SplashActivity.class).getIntent().getExtras());
    }

    /** Paula looks for a trip between two towns that Dora's route passes by: the server finds a coincidence. */
    private int coincidence() {
        doraPublishes();
        logIn("paula@example.com");
        // Getafe and Illescas are on Dora's Madrid–Toledo route, so Paula's search makes the
        // backend record a coincidence push for Dora.
        RESTManager.wsSearchTrips(Fixtures.search(Fixtures.point("Getafe", 40.2321, -3.8116), Fixtures.point("Illescas", 40.0475, -3.9195), departure));
        int[] found = backend.pushes(doraId).get(0);
        // Type 25 is the driver's coincidence push; its second element is the coincidence id used
        // in both tests.
        assertEquals(25, found[0]);
        return found[1];
    }

    private static GoogleMap routeShown(FragmentActivity screen) {
        // The wait needs at least one polyline and one marker, meaning the trip's route is drawn.
        GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapMain)).getMap();
        waitFor("the trip's route on the map", () -> !map.getPolylines().isEmpty() && !map.getMarkers().isEmpty());
        return map;
    }

    @Test
    public void driverCoincidencePushOpensTheOfferToAddStops() throws Exception {
        int id = coincidence();
        // coincidence leaves Paula logged in, so Dora logs back in to receive the driver's push.
        logIn("dora@example.com");
        Notification n = notified(25, "\"id\":\"" + id + "\"", R.string.notif_coincidence_driver);
        assertFalse(updatedTrips());
        PushDriverAddStopsActivity offer = tap(n, PushDriverAddStopsActivity.class);
        assertEquals(id, offer.getIntent().getIntExtra("coincidenceId", -1));
        routeShown(offer);
    }

    @Test
    public void passengerCoincidencePushOpensTheMatchingTrip() throws Exception {
        // Paula stays logged in from coincidence and receives the passenger's push.
        int id = coincidence();
        Notification n = notified(26, "\"id\":\"" + id + "\"", R.string.notif_coincidence_passanger);
        assertFalse(updatedTrips());
        PushAddStopsActivity match = tap(n, PushAddStopsActivity.class);
        assertEquals(id, match.getIntent().getIntExtra("coincidenceId", -1));
        routeShown(match);
    }

    @Test
    public void expiredTripPushOpensTheOfferToPublishAgain() throws Exception {
        doraPublishes();
        backend.shiftClock(72 * Fixtures.HOUR);
        // departureTime is a JSON number, unlike the quoted ids.
        Notification n = notified(27, "\"id\":\"" + tripId + "\",\"reqId\":\"" + reqId + "\",\"departureTime\":" + departure,
                R.string.notif_trip_caducated, TRIP);
        assertFalse(updatedTrips());
        PushCaducatedActivity expired = tap(n, PushCaducatedActivity.class);
        // The screen's "tripId" extra holds the request id, not the date id.
        assertEquals(reqId, expired.getIntent().getIntExtra("tripId", -1));
        assertEquals(departure, expired.getIntent().getLongExtra("departureTime", -1));
        // The caducated text must include the route passed as the only arg.
        String shown = ((TextView) expired.findViewById(R.id.txtTripCaducated)).getText().toString();
        assertTrue(shown, shown.contains(TRIP));
    }
}
