/*
 * Tests the driver's side of a published trip, end to end through the app's screens. Setup helpers
 * publish Dora's Madrid → Toledo trip through Fixtures and RESTManager, and fill in the ids the
 * tests use. Many tests also move the backend clock so the trip is under way, done or expired. The
 * screens are reached either from the trips list, through stored credentials and the launcher, or
 * from a push message whose notification tap intent is started directly. Results are checked on
 * screen and then again on the backend through wsLogin and wsGetTrip as the user concerned.
 * Helpers such as returnTo and tapDay stand in for the host's result delivery and calendar taps.
 */
package es.zenravia.mokmok;

import static es.zenravia.mokmok.SearchPassengerJobsTest.dayColour;
import static es.zenravia.mokmok.SearchPassengerJobsTest.here;
import static es.zenravia.mokmok.SearchPassengerJobsTest.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import es.zenravia.mokmok.activities.CalendarActivity;
import es.zenravia.mokmok.activities.InfoPassengerActivity;
import es.zenravia.mokmok.activities.InfoTripCalendarActivity;
import es.zenravia.mokmok.activities.InfoTripDriverActivity;
import es.zenravia.mokmok.activities.ListFriendsActivity;
import es.zenravia.mokmok.activities.ListPassengersActivity;
import es.zenravia.mokmok.activities.PassengersActivity;
import es.zenravia.mokmok.activities.PushCaducatedActivity;
import es.zenravia.mokmok.activities.PushDriverAddStopsActivity;
import es.zenravia.mokmok.activities.QualifyPassengerActivity;
import es.zenravia.mokmok.activities.RequestsActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.activities.TripsHistoryActivity;
import es.zenravia.mokmok.model.MMQualification;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.model.MMTripDate;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.utils.ErrorCodeUtils;
import es.zenravia.mokmok.utils.PreferenceUtil;

/** The driver's published trip — requests, passengers, dates, cancel, position, ratings, pushed offers. */
public class DriverTripJobsTest extends AppTestBase {

    /** The new dates keep the departure's time of day to the minute. */
    private static final long MINUTE = 60000L;

    /**
     * Set by the setup helpers and read by the tests. reqId is the published trip, datedId the id
     * of its first date, and the others are the users' ids.
     */
    private int driverId, reqId, datedId, pabloId, paulaId;

    /** Dora publishes Madrid → Toledo in two days; Pablo and Paula, with credit, each ask for a seat. */
    private void driverWithTwoRequests() {
        // A departure two days away leaves the trip neither under way nor expired.
        driverWithTwoRequests(48 * Fixtures.HOUR);
    }

    private void driverWithTwoRequests(long departureIn) {
        // Dora registers first; the passengers who ask for a seat register after her.
        driverId = Fixtures.registerComplete("dora@example.com", "secret1", "Dora").getId();
        // publishTrip returns the trip's reqId, and the departure is now plus departureIn.
        reqId = Fixtures.publishTrip(Fixtures.addVehicle("Coche", "1234BCD"), System.currentTimeMillis() + departureIn,
                Fixtures.madrid(), Fixtures.toledo());
        // Seat requests, confirmations and trip lookups all go by the dated id, not by reqId.
        datedId = datesOf(reqId).get(0).getId();
        pabloId = passengerAsks("pablo@example.com", "Pablo");
        paulaId = passengerAsks("paula@example.com", "Paula");
    }

    /**
     * Registers the passenger, tops up and pays 20 so they have credit, then asks for a seat on
     * datedId. The request must return 0.
     */
    private int passengerAsks(String mail, String name) {
        int id = Fixtures.registerComplete(mail, "secret1", name).getId();
        // optInt reads opId from the card operation's JSON reply. markPaid needs it as a string.
        assertTrue(backend.markPaid(String.valueOf(RESTManager.createCardOperation("20").optInt("opId"))));
        assertEquals(0, RESTManager.wsPassengerRequest(datedId, 0, 0, 1).intValue());
        return id;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<MMTripDate> datesOf(int reqId) {
        // getTripDates returns a plain object, which is cast to the list of dates in trip order.
        return (ArrayList<MMTripDate>) RESTManager.getTripDates(reqId);
    }

    /** Pablo's seat confirmed by Dora, Paula's request left pending; the clock then runs the trip under way. */
    private void tripUnderWayWithPablo() {
        // Departure two hours out, so shifting the clock by two hours below reaches it.
        driverWithTwoRequests(2 * Fixtures.HOUR);
        // Logs in as Dora before confirming, because confirming is the driver's act.
        assertEquals(0, RESTManager.wsLogin("dora@example.com", "secret1").intValue());
        // A confirmation that works answers with a list, so any other reply fails here.
        assertTrue(RESTManager.wsConfirmRequests(pabloId, datedId) instanceof ArrayList);
        // The backend clock moves; the device clock does not.
        backend.shiftClock(2 * Fixtures.HOUR);
    }

    /** Starts the app with Dora's stored login, on the trips list. */
    private static TripsActivity startAsDriver() {
        // Stored mail and password let the launch log Dora in and go straight to the trips list.
        PreferenceUtil.setUserMail(RuntimeEnvironment.getApplication(), "dora@example.com");
        PreferenceUtil.setUserPwd(RuntimeEnvironment.getApplication(), "secret1");
        launch();
        return next(TripsActivity.class);
    }

    /** Opens Dora's trip from the driver tab of the trips list. */
    private InfoTripDriverActivity openTripAsDriver() {
        TripsActivity trips = startAsDriver();
        // Switches the trips list to the trips Dora drives.
        trips.findViewById(R.id.rbProposalDriver).performClick();
        // Driver rows show seats as n/3, so "/3" picks the trip's row.
        rowWith((ListView) trips.findViewById(R.id.listTripsAsDriver), "/3").performClick();
        return next(InfoTripDriverActivity.class);
    }

    /** The shown row of a list whose texts contain the given text. */
    private static View rowWith(ListView list, String text) {
        // The lambda cannot assign a local variable, so it hands the row back through a
        // one-element array.
        final View[] row = new View[1];
        waitFor("a row showing " + text, () -> {
            // Only the list's laid-out children are searched, so a row that is not on screen is
            // never found.
            for (int i = 0; i < list.getChildCount(); i++)
                if (screenText(list.getChildAt(i)).contains(text))
                    return (row[0] = list.getChildAt(i)) != null;
            return false;
        });
        return row[0];
    }

    /** Presses a view the screen shows, as a user can only press what is shown. */
    private static void press(Activity activity, int id) {
        // click alone would also press a hidden view, so being shown is asserted first, with the
        // view's resource name in the failure.
        assertTrue(activity.getResources().getResourceEntryName(id) + " shown", activity.findViewById(id).isShown());
        click(activity, id);
    }

    /** Taps a day of the calendar's shown month. */
    private static void tapDay(FragmentActivity activity, long day) {
        // The Caldroid pages and their grid are built later, so both are waited for before use.
        CaldroidFragment calendar = (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        waitFor("the calendar shown", () -> calendar.getFragments() != null
                && calendar.getFragments().get(calendar.getCurrentVirtualPosition()).getGridView() != null);
        GridView grid = calendar.getFragments().get(calendar.getCurrentVirtualPosition()).getGridView();
        // Finds the day's index in the shown month's date list. A day outside that grid gives -1
        // and fails the assertion.
        int position = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList()
                .indexOf(CalendarHelper.convertDateToDateTime(new Date(day)));
        assertTrue("day shown", position >= 0);
        // The index serves as the child position and as both arguments of the item click.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** The host delivers a push message; returns the tap intent of the notification it posts. */
    private static Intent notificationTapOf(String message) {
        // Sends the push broadcast to the app's package and category, with the JSON message under
        // "message", as the host would on delivery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("es.zenravia.mokmok").setPackage("es.zenravia.mokmok").putExtra("message", message));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for any posted notification and takes the first.
        waitFor("the notification", () -> shadowOf(manager).size() > 0);
        // The saved intent of the notification's content PendingIntent is what a tap would start.
        // Tests start it with start().
        return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    private static void returnTo(Activity caller, Activity finished) {
        // The result is only final once the screen finishes.
        waitFor(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        // The finished screen's own intent serves as the request intent, together with its result
        // code and data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static MMTrip tripAs(String mail, int datedId) {
        // wsGetTrip answers for the logged-in user, so logging in as mail first gives that user's
        // view of the trip, such as passenger status.
        assertEquals(0, RESTManager.wsLogin(mail, "secret1").intValue());
        return (MMTrip) RESTManager.wsGetTrip(datedId);
    }

    @Test
    public void theDriverSeesHisPublishedTripWithItsSeatsAndProfit() {
        driverWithTwoRequests();
        // Confirming Pablo and cancelling Paula first leaves no request pending, so opening the
        // trip shows the trip screen and not the requests screen.
        assertEquals(0, RESTManager.wsLogin("dora@example.com", "secret1").intValue());
        assertTrue(RESTManager.wsConfirmRequests(pabloId, datedId) instanceof ArrayList);
        assertTrue(RESTManager.wsCancelRequests(paulaId, datedId) instanceof ArrayList);

        String screen = screenText(openTripAsDriver().getWindow().getDecorView());
        assertTrue(screen, screen.contains("Madrid\nHasta\nToledo"));
        // One confirmed seat out of three.
        assertTrue(screen, screen.contains("Pasajeros: 1/3"));
        assertTrue(screen, screen.contains("Total: 4.20 €"));
        // The estimated profit shown, 3.78, is 90% of the 4.20 total.
        assertTrue(screen, screen.contains("Beneficio estimado\n3.78"));
    }

    @Test
    public void theDriversTripShowsHisVehiclesPhoto() {
        driverId = Fixtures.registerComplete("dora@example.com", "secret1", "Dora").getId();
        int vehicle = Fixtures.addVehicle("Coche", "1234BCD");
        // A red picture is uploaded for the vehicle, so a red pixel on the trip screen proves the
        // photo was loaded.
        assertTrue(RESTManager.wsUploadVehiclePicture(Fixtures.picture(Color.RED), vehicle) != null);
        datedId = datesOf(Fixtures.publishTrip(vehicle, System.currentTimeMillis() + 48 * Fixtures.HOUR,
                Fixtures.madrid(), Fixtures.toledo())).get(0).getId();
        // Opened from a push: no trips list before it has loaded (and cached) the photo.
        InfoTripDriverActivity info = start(notificationTapOf("{\"type\":\"12\",\"id\":\"" + datedId
                + "\",\"loc-args\":[\"Pablo\",\"Madrid - Toledo\",\"18/12\"]}"));
        // The photo loads in the background, so the image's pixel is polled until it reads red.
        waitFor("the vehicle's photo", () -> pixel(info.findViewById(R.id.imgInfoTripVehicle)) == Color.RED);
    }

    @Test
    public void theDriverConfirmsOneRequestAndRejectsTheOther() {
        driverWithTwoRequests();
        InfoTripDriverActivity info = openTripAsDriver();
        // Pending requests open the requests screen at once.
        RequestsActivity requests = next(RequestsActivity.class);
        ListView list = (ListView) requests.findViewById(R.id.listSearchTrips);
        // Names show in capitals in the request rows.
        rowWith(list, "PABLO").findViewById(R.id.lLayoutPassengerConfirm).performClick();
        // After confirming, Pablo's row moves under a "Confirmadas" section and loses its buttons.
        waitFor("Pablo confirmed", () -> screenText(list).contains("Confirmadas"));
        assertFalse(rowWith(list, "PABLO").findViewById(R.id.lLayoutPassengerButtons).isShown());
        rowWith(list, "PAULA").findViewById(R.id.lLayoutPassengerCancel).performClick();
        // A rejected request moves under "Rejected".
        waitFor("Paula denied", () -> screenText(list).contains("Rechazadas"));

        press(requests, R.id.imgBack);
        // The requests screen was started for a result. Handing it back makes the trip screen
        // fetch the trip again, now with one seat taken.
        returnTo(info, requests);
        waitFor("the trip fetched again", () -> screenText(info.getWindow().getDecorView()).contains("Pasajeros: 1/3"));

        // Each passenger's status is checked from that passenger's own login.
        assertEquals(1, tripAs("pablo@example.com", datedId).getPassengerStatus());
        assertEquals(-2, tripAs("paula@example.com", datedId).getPassengerStatus());
    }

    @Test
    public void theDriverSeesARequestingPassengersProfileAndTheirFriendsInCommon() {
        driverWithTwoRequests();
        // Fran is a friend of both Dora and Pablo, which makes the one friend in common shown on
        // Pablo's profile.
        int fran = Fixtures.register("fran@example.com", "secret1", "Fran").getId();
        backend.befriend(driverId, fran);
        backend.befriend(pabloId, fran);
        openTripAsDriver();
        RequestsActivity requests = next(RequestsActivity.class);
        rowWith((ListView) requests.findViewById(R.id.listSearchTrips), "PABLO").performClick();

        InfoPassengerActivity profile = next(InfoPassengerActivity.class);
        // The empty-ratings text appears once the qualifications have loaded.
        waitFor("the qualifications loaded", () -> profile.findViewById(R.id.txtInfoUserEmpty).isShown());
        String screen = screenText(profile.getWindow().getDecorView());
        assertTrue(screen, screen.contains("PABLO\nEdad:\n46"));
        assertTrue(screen, screen.contains("Madrid\n600111222\n1 amigos en común"));
        assertTrue(screen, screen.contains("Aún no hay valoraciones."));
        // The entry labelled for Facebook opens the list of friends in common.
        press(profile, R.id.txtInfoUserFacebook);
        ListFriendsActivity friends = next(ListFriendsActivity.class);
        rowWith((ListView) friends.findViewById(R.id.listDrivers), "FRAN");
    }

    @Test
    public void theDriverListsTheConfirmedPassengersOfHisTripUnderWay() {
        tripUnderWayWithPablo();
        InfoTripDriverActivity info = openTripAsDriver();
        press(info, R.id.lLayoutInfoTripDriverPassengers);
        ListPassengersActivity passengers = next(ListPassengersActivity.class);
        ListView list = (ListView) passengers.findViewById(R.id.listDrivers);
        rowWith(list, "PABLO");
        // Only Pablo is listed: Paula's request was never confirmed.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theDriverConfirmsTheTripUnderWayFromHisPosition() {
        tripUnderWayWithPablo();
        InfoTripDriverActivity info = openTripAsDriver();
        // The device is placed near the Madrid origin.
        here(40.4170, -3.7030);
        press(info, R.id.lLayoutInfoTripDriverConfirm);
        AlertDialog done = dialog();
        assertEquals(info.getString(R.string.info_trip_confirm_passenger), shadowOf(done).getMessage().toString());
        // Accepting the dialog completes the confirmation, after which the trip records Dora as
        // the one who confirmed it.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(driverId, tripAs("dora@example.com", datedId).getUserConfirmId());
    }

    @Test
    public void afterTheTripTheDriverRatesHisPassenger() {
        tripUnderWayWithPablo();
        // The position is confirmed straight through RESTManager. Three more hours then put the
        // trip in the past, so it shows in the history.
        assertEquals(0, RESTManager.wsConfirmPosition(datedId, 40.4168, -3.7038).intValue());
        backend.shiftClock(3 * Fixtures.HOUR);
        TripsActivity trips = startAsDriver();
        // The action icon opens the trip history, where the driver tab lists Dora's finished
        // trips.
        press(trips, R.id.imgAction);
        TripsHistoryActivity history = next(TripsHistoryActivity.class);
        history.findViewById(R.id.rbProposalHistoryDriver).performClick();
        rowWith((ListView) history.findViewById(R.id.listTripsAsDriver), "/3").performClick();
        InfoTripDriverActivity info = next(InfoTripDriverActivity.class);
        press(info, R.id.lLayoutInfoTripDriverQualify);
        PassengersActivity passengers = next(PassengersActivity.class);
        rowWith((ListView) passengers.findViewById(R.id.listPassengers), "PABLO").performClick();

        QualifyPassengerActivity rate = next(QualifyPassengerActivity.class);
        press(rate, R.id.item_qualif1_star5);
        press(rate, R.id.item_qualif2_star4);
        press(rate, R.id.item_qualif3_star3);
        type(rate, R.id.edtComments, "Puntual y amable");
        press(rate, R.id.btnSave);
        // The toast is the only sign the rating was sent, so its text is waited for.
        waitFor("the rating sent", () -> "Valoración enviada".equals(ShadowToast.getTextOfLatestToast()));
        ListView list = (ListView) passengers.findViewById(R.id.listPassengers);
        // The list's current adapter is kept so that a reload can be recognised by a different
        // adapter instance.
        Object before = list.getAdapter();
        returnTo(passengers, rate);
        // The list comes again with the rating, which now opens read-only.
        waitFor("the passengers reloaded", () -> list.getAdapter() != before);
        rowWith(list, "PABLO").performClick();
        QualifyPassengerActivity rated = next(QualifyPassengerActivity.class);
        assertFalse(rated.findViewById(R.id.btnSave).isShown());
        assertEquals("Puntual y amable", ((TextView) rated.findViewById(R.id.edtComments)).getText().toString());
        assertFalse(rated.findViewById(R.id.edtComments).isEnabled());

        @SuppressWarnings("unchecked")
        ArrayList<MMQualification> got = (ArrayList<MMQualification>) RESTManager.wsGetUserQualifications(pabloId);
        assertEquals(1, got.size());
        assertEquals("Puntual y amable", got.get(0).getComments());
        // Stars of 5, 4 and 3 are stored as 8.0.
        assertEquals(8.0, got.get(0).getQualification(), 0.01);
    }

    @Test
    public void theDriverAddsADateToHisPublishedTrip() {
        driverWithTwoRequests();
        // The departure is read back from the backend, so the next day is computed from the stored
        // time.
        long departure = datesOf(reqId).get(0).getDate();
        InfoTripDriverActivity info = openTripAsDriver();
        press(info, R.id.viewInfoTripDateValue);
        InfoTripCalendarActivity calendar = next(InfoTripCalendarActivity.class);
        waitFor("the trip's dates loaded", () -> !calendar.findViewById(R.id.llayoutLoading).isShown());
        // Taps the day after the published one.
        tapDay(calendar, departure + 24 * Fixtures.HOUR);
        // The published day has the legend's colour for published days.
        assertEquals(calendar.getResources().getColor(R.color.calendar_selected), dayColour(calendar, departure));
        press(calendar, R.id.lLayoutAddDateButton);
        waitFor("the dates added", () -> "Fechas añadidas".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(calendar.isFinishing());

        ArrayList<MMTripDate> dates = datesOf(reqId);
        assertEquals(2, dates.size());
        // Both times are divided down to whole minutes, because the new date only keeps the
        // departure's time of day to the minute.
        assertEquals((departure + 24 * Fixtures.HOUR) / MINUTE, dates.get(1).getDate() / MINUTE);
    }

    @Test
    public void theDriverCancelsHisPublishedTrip() {
        driverWithTwoRequests();
        InfoTripDriverActivity info = openTripAsDriver();
        // Pending requests open the requests screen first; the driver comes back to the trip.
        next(RequestsActivity.class);
        press(info, R.id.lLayoutInfoTripDriverCancel);
        // Accepting the confirm dialog cancels the trip, and the screen then closes.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the screen closed", info::isFinishing);

        assertEquals(4, tripAs("dora@example.com", datedId).getTripStatus());
        // The confirmed passenger's status changes along with the trip's.
        assertEquals(-3, tripAs("pablo@example.com", datedId).getPassengerStatus());
    }

    @Test
    public void aPushOfAnExpiredTripLetsTheDriverPublishItAgain() {
        // A departure two hours out, and then four hours on the clock, leaves this date expired.
        driverWithTwoRequests(2 * Fixtures.HOUR);
        long departure = datesOf(reqId).get(0).getDate();
        backend.shiftClock(4 * Fixtures.HOUR);
        // Logs Dora in first, so the expired-trip screen opens with a user present.
        startAsDriver();
        PushCaducatedActivity expired = start(notificationTapOf("{\"type\":\"27\",\"loc-args\":[\"Madrid - Toledo\"],\"reqId\":\""
                + reqId + "\",\"departureTime\":" + departure + "}"));
        assertTrue(screenText(expired.getWindow().getDecorView()).contains("Madrid - Toledo"));
        press(expired, R.id.txtTripCaducatedPublish);
        CalendarActivity calendar = next(CalendarActivity.class);
        // Two new days, one and two days after the old departure, are chosen.
        tapDay(calendar, departure + 24 * Fixtures.HOUR);
        tapDay(calendar, departure + 48 * Fixtures.HOUR);
        press(calendar, R.id.lLayoutAddDateButton);
        // The calendar was started for a result. Handing it back to the expired screen is what
        // publishes the chosen dates.
        returnTo(expired, calendar);
        waitFor("the trip published again", () -> "Fechas añadidas".equals(ShadowToast.getTextOfLatestToast()));

        // Only the two new dates are listed; the expired one does not appear among them.
        ArrayList<MMTripDate> dates = datesOf(reqId);
        assertEquals(2, dates.size());
        assertEquals((departure + 24 * Fixtures.HOUR) / MINUTE, dates.get(0).getDate() / MINUTE);
        assertEquals((departure + 48 * Fixtures.HOUR) / MINUTE, dates.get(1).getDate() / MINUTE);
    }

    @Test
    public void aPushOfAMatchingPassengerLetsTheDriverAddHisStops() {
        driverId = Fixtures.registerComplete("dora@example.com", "secret1", "Dora").getId();
        long departure = System.currentTimeMillis() + 48 * Fixtures.HOUR;
        reqId = Fixtures.publishTrip(Fixtures.addVehicle("Coche", "1234BCD"), departure, Fixtures.madrid(), Fixtures.toledo());
        datedId = datesOf(reqId).get(0).getId();
        // Pablo looks for a trip between two towns the route passes by, and finds none stopping there.
        pabloId = Fixtures.registerComplete("pablo@example.com", "secret1", "Pablo").getId();
        MMTripRequestData search = new MMTripRequestData();
        search.setUserId(pabloId);
        search.setOrigin(Fixtures.point("Pinto", 40.2783, -3.7847));
        search.setDestination(Fixtures.point("Illescas", 40.0013, -3.9464));
        search.setDepartureTime(departure);
        search.setDepartureMarginTime(Fixtures.HOUR);
        search.setOriginDistance(3000);
        search.setDestinationDistance(3000);
        // The search returns an array whose first element is the list of trips found, which is
        // empty here.
        assertTrue(((ArrayList<?>) RESTManager.wsSearchTrips(search)[0]).isEmpty());
        // The backend keeps pushes per user. For this one, index 0 is the type (25) and index 1 is
        // the id that the push message carries.
        int[] push = backend.pushes(driverId).get(0);
        assertEquals(25, push[0]);

        startAsDriver();
        PushDriverAddStopsActivity offer = start(notificationTapOf("{\"type\":\"25\",\"loc-args\":[],\"id\":\"" + push[1] + "\"}"));
        GoogleMap map = ((SupportMapFragment) offer.getSupportFragmentManager().findFragmentById(R.id.mapMain)).getMap();
        // The offer's route is drawn in the background. The button is pressed only after a
        // polyline exists.
        waitFor("the route drawn", () -> !map.getPolylines().isEmpty());
        press(offer, R.id.txtAddStopsDriverAddStops);
        waitFor("the stops added", () -> "Paradas añadidas".equals(ShadowToast.getTextOfLatestToast()));

        MMTrip trip = tripAs("dora@example.com", datedId);
        // Four stops in order: origin, Pinto, Illescas, destination.
        assertEquals(4, trip.getStops().size());
        assertEquals("Pinto", trip.getStops().get(1).getCity());
        assertEquals("Illescas", trip.getStops().get(2).getCity());
        // Adding the stops sends Pablo a push of type 26.
        assertEquals(26, backend.pushes(pabloId).get(0)[0]);
    }

    @Test
    public void theDriversScreensKeepToTheirRules() {
        driverWithTwoRequests(2 * Fixtures.HOUR);
        long departure = datesOf(reqId).get(0).getDate();
        assertEquals(0, RESTManager.wsLogin("dora@example.com", "secret1").intValue());
        assertTrue(RESTManager.wsConfirmRequests(pabloId, datedId) instanceof ArrayList);
        assertTrue(RESTManager.wsCancelRequests(paulaId, datedId) instanceof ArrayList);
        // Eight weekly dates after the first make nine dates in all, leaving room for one more.
        ArrayList<Long> weekly = new ArrayList<Long>();
        for (int week = 1; week <= 8; week++)
            weekly.add(departure + week * 7 * 24 * Fixtures.HOUR);
        // wsAddTripDates returns how many dates it added.
        assertEquals(8, RESTManager.wsAddTripDates(reqId, weekly).intValue());

        // The calendar leaves a day already offered alone and takes new days up to ten dates in all.
        InfoTripDriverActivity info = openTripAsDriver();
        press(info, R.id.viewInfoTripDateValue);
        InfoTripCalendarActivity calendar = next(InfoTripCalendarActivity.class);
        waitFor("the trip's dates loaded", () -> !calendar.findViewById(R.id.llayoutLoading).isShown());
        // Tapping the day already offered changes nothing, the next day becomes the tenth date,
        // and the third tap is refused with a toast.
        tapDay(calendar, departure);
        tapDay(calendar, departure + 24 * Fixtures.HOUR);
        tapDay(calendar, departure + 48 * Fixtures.HOUR);
        assertEquals("No puede seleccionar más de 10 fechas por trayecto", ShadowToast.getTextOfLatestToast());
        press(calendar, R.id.lLayoutAddDateButton);
        waitFor("the dates added", () -> "Fechas añadidas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, datesOf(reqId).size());

        // Cancel, then thinking better of it, sends nothing.
        press(info, R.id.lLayoutInfoTripDriverCancel);
        // The negative button closes the cancel dialog and sends nothing. The trip status checked
        // below still reads 3.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Under way, a position far from the origin is refused.
        backend.shiftClock(2 * Fixtures.HOUR);
        // The trip screen is opened afresh after the clock moved, so it shows the trip under way.
        info = openTripAsDriver();
        // The device is placed near Toledo, far from the Madrid origin.
        here(39.8628, -4.0273);
        press(info, R.id.lLayoutInfoTripDriverConfirm);
        AlertDialog refused = dialog();
        // The refusal shows the message the app gives for error code -26.
        assertEquals(ErrorCodeUtils.getErrorMessage(info, -26, null), shadowOf(refused).getMessage().toString());
        MMTrip trip = tripAs("dora@example.com", datedId);
        assertEquals(3, trip.getTripStatus());
        // The trip stays under way with no one recorded as having confirmed it.
        assertEquals(0, trip.getUserConfirmId());

        // An expired trip's push: coming back from the calendar with no day chosen publishes nothing.
        PushCaducatedActivity expired = start(notificationTapOf("{\"type\":\"27\",\"loc-args\":[\"Madrid - Toledo\"],\"reqId\":\""
                + reqId + "\",\"departureTime\":" + departure + "}"));
        press(expired, R.id.txtTripCaducatedPublish);
        // The add button is pressed without choosing any day.
        CalendarActivity none = next(CalendarActivity.class);
        press(none, R.id.lLayoutAddDateButton);
        returnTo(expired, none);
        // One second of wall time, with the looper running, gives any background call time to show
        // a result.
        long until = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > until);
        assertFalse(expired.isFinishing());
        // No new dialog came up: the latest is still the refusal from the position check.
        assertEquals(refused, ShadowAlertDialog.getLatestAlertDialog());
    }
}
