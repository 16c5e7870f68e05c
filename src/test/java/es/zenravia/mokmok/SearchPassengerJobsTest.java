/*
 * Robolectric tests that walk a passenger through the app's trip screens: searching by map and
 * options, the list of trips leaving nearby, trip details, requesting seats, cancelling,
 * confirming the boarding position, rating the driver, the route map and the vehicle's photos.
 * Each test first builds backend state through Fixtures and direct RESTManager calls, as the
 * driver and then the passenger. It then drives the real activities and checks what they show, or
 * reads the backend back through RESTManager. The fields driverId, passengerId and vehicleId are
 * shared across helpers and are set by driver() and passenger(). RESTManager calls act for
 * whichever account registered or logged in last, so the order of driver(), passenger() and
 * login() decides who a call runs as.
 */
package es.zenravia.mokmok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.zenravia.mokmok.activities.BalanceActivity;
import es.zenravia.mokmok.activities.CalendarActivity;
import es.zenravia.mokmok.activities.InfoTripActivity;
import es.zenravia.mokmok.activities.InfoTripCalendarActivity;
import es.zenravia.mokmok.activities.InfoTripRoute;
import es.zenravia.mokmok.activities.InfoVehicleActivity;
import es.zenravia.mokmok.activities.NearActivity;
import es.zenravia.mokmok.activities.NearMapActivity;
import es.zenravia.mokmok.activities.PictureViewActivity;
import es.zenravia.mokmok.activities.QualifyDriverActivity;
import es.zenravia.mokmok.activities.SearchTripsMapActivity;
import es.zenravia.mokmok.activities.SearchTripsOptionsActivity;
import es.zenravia.mokmok.activities.SearchTripsRequestActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.activities.TripsHistoryActivity;
import es.zenravia.mokmok.model.MMPassenger;
import es.zenravia.mokmok.model.MMQualification;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.model.MMTripDate;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.utils.ErrorCodeUtils;

/** Searching trips, nearby trips and the passenger's side of a trip. */
public class SearchPassengerJobsTest extends AppTestBase {

    /**
     * Accounts shared by every test; login() always pairs the given mail with PWD, so both
     * accounts must be registered with this same password.
     */
    private static final String DRIVER = "conductor@correo.es", PASSENGER = "pasajera@correo.es", PWD = "clave123";
    /**
     * Points tapped on the search and destination maps; tripRouteOnTheMap also expects the drawn
     * route to be exactly these two points, in this order.
     */
    private static final LatLng MADRID = new LatLng(40.4168, -3.7038), TOLEDO = new LatLng(39.8628, -4.0273);

    /**
     * Filled by driver() and passenger() for later assertions and fixtures; vehicleId stays 0
     * until driver() runs, so publishing a trip or uploading a vehicle photo needs driver() first.
     */
    private int driverId, passengerId, vehicleId;

    // ------------------------------------------------------------------------------------ jobs

    @Test
    public void searchByOriginDestinationDateAndMarginsRetriesWithWiderMargins() {
        // Tomorrow at 10:00:00.000 local time, built by day().
        long departure = day(1, 10);
        driver();
        Fixtures.publishTrip(vehicleId, departure, Fixtures.madrid(), Fixtures.toledo());
        // Credit 0 skips the top-up; searching needs no balance.
        passenger(0);

        // Lands on the options screen with Madrid as origin and Toledo as destination already
        // picked on the map.
        SearchTripsOptionsActivity options = toSearchOptions();
        pickSearchDate(options, departure);
        click(options, R.id.viewSearchOptionsTimeValue);
        // The time row opens a TimePickerDialog, taken as the latest dialog shown; its time is set
        // to 11:00 and accepted with the positive button.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(11, 0);
        press(time, DialogInterface.BUTTON_POSITIVE);
        click(options, R.id.txtSearchOptionsDepartureMarginValue);
        // Item 5 of the margin list; the next assertion checks that it reads 30'.
        shadowOf(dialog()).clickOnItem(5);
        assertEquals("30'", text(options, R.id.txtSearchOptionsDepartureMarginValue));
        click(options, R.id.lLayoutSearchOptionsButton);

        // 11:00 with 30' of margin (and the trip's own 15') misses the 10:00 trip: the retry widens the margins by 2 h.
        SearchTripsRequestActivity results = next(SearchTripsRequestActivity.class);
        AlertDialog retry = dialog();
        assertEquals(results.getString(R.string.trip_search_retry), shadowOf(retry).getMessage().toString());
        press(retry, DialogInterface.BUTTON_POSITIVE);
        ListView list = (ListView) results.findViewById(R.id.listSearchTrips);
        // More than one child is needed so that position 1, the row tapRow opens, exists.
        waitFor("the trips found", () -> list.isShown() && list.getChildCount() > 1);
        assertTrue(screenText(list).contains("Madrid - Toledo"));

        tapRow(list, 1);
        InfoTripActivity info = next(InfoTripActivity.class);
        String shown = screenText(info.getWindow().getDecorView());
        // The expected price uses String.format with the default locale, so its decimal separator
        // follows the locale the tests run in.
        assertTrue(shown, shown.contains("Madrid") && shown.contains("Toledo") && shown.contains("Daniel Conductor")
                && shown.contains(String.format("%.2f", 4.2) + " €") && shown.contains("10:00h"));
    }

    @Test
    public void searchScreensRefuseNoOriginNoDestinationAndNoDate() {
        // Only the passenger exists and nothing is published; every refusal below happens on the
        // client before any search.
        passenger(0);
        SearchTripsMapActivity map = toSearchMap();
        GoogleMap gm = map(map);
        // With no point picked, the continue button only shows the no_position toast.
        click(map, R.id.lLayoutTripCreateButton);
        assertEquals(map.getString(R.string.trip_create_no_position), ShadowToast.getTextOfLatestToast());

        pickOnMap(map, gm, MADRID, R.id.viewOrigin);
        // Clears the earlier toast, so the next assertion cannot pass on the first one's text.
        ShadowToast.reset();
        click(map, R.id.lLayoutTripCreateButton);
        assertEquals(map.getString(R.string.trip_create_no_position), ShadowToast.getTextOfLatestToast());
        pickOnMap(map, gm, TOLEDO, R.id.viewDestination);
        // Tapping the origin's confirm control again after both points are set makes the button
        // answer with the is_validating toast instead of moving on; the origin is then picked
        // again before it goes through.
        click(map, R.id.viewOrigin);
        click(map, R.id.lLayoutTripCreateButton);
        assertEquals(map.getString(R.string.trip_create_is_validating), ShadowToast.getTextOfLatestToast());
        pickOnMap(map, gm, MADRID, R.id.viewOrigin);
        click(map, R.id.lLayoutTripCreateButton);

        SearchTripsOptionsActivity options = next(SearchTripsOptionsActivity.class);
        click(options, R.id.lLayoutSearchOptionsButton);
        // With no date and no time, both rows carry the same error_field_date error.
        assertEquals(options.getString(R.string.error_field_date),
                ((TextView) options.findViewById(R.id.txtSearchOptionsDateValue)).getError().toString());
        assertEquals(options.getString(R.string.error_field_date),
                ((TextView) options.findViewById(R.id.txtSearchOptionsTimeValue)).getError().toString());
        // Hour 0 only matters for the day picked; the time row stays empty, so it keeps its error.
        pickSearchDate(options, day(1, 0));
        click(options, R.id.lLayoutSearchOptionsButton);
        assertEquals(null, ((TextView) options.findViewById(R.id.txtSearchOptionsDateValue)).getError());
        assertNotNull(((TextView) options.findViewById(R.id.txtSearchOptionsTimeValue)).getError());
        // No activity was started by the second attempt, so the options screen refused it.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tripsLeavingNearMeOptionallyToADestination() {
        driver();
        // Three trips at 3, 5 and 8 hours from now: two leave Madrid and one leaves Toledo, so a
        // device near Madrid should list only the first two.
        Fixtures.publishTrip(vehicleId, soon(3), Fixtures.madrid(), Fixtures.toledo());
        Fixtures.publishTrip(vehicleId, soon(5), Fixtures.madrid(), Fixtures.point("Segovia", 40.9429, -4.1088));
        Fixtures.publishTrip(vehicleId, soon(8), Fixtures.toledo(), Fixtures.madrid());
        passenger(0);

        NearActivity near = toNear(40.42, -3.70);
        ListView list = (ListView) near.findViewById(R.id.listSearchTrips);
        // More than two children means both Madrid departures can be on screen before the text is
        // checked.
        waitFor("the trips near me", () -> list.isShown() && list.getChildCount() > 2);
        String shown = screenText(list);
        assertTrue(shown, shown.contains("Madrid - Toledo") && shown.contains("Madrid - Segovia") && !shown.contains("Toledo - Madrid"));

        click(near, R.id.viewFilterDestination);
        NearMapActivity map = next(NearMapActivity.class);
        GoogleMap gm = map(map);
        // Tapping Toledo moves the camera there; the create button is only pressed once the camera
        // target equals the point.
        gm.clickMap(TOLEDO);
        waitFor("the camera on Toledo", () -> gm.getCameraPosition().target.equals(TOLEDO));
        click(map, R.id.lLayoutTripCreateButton);
        // The map screen finishes once it has the destination's address; returnResult then hands
        // its result to the near screen.
        waitFor("the destination's address", map::isFinishing);
        returnResult(near, map);
        // The filtered list is read only after the loading view hides, so the text reflects the
        // search to Toledo.
        waitFor("the trips to Toledo", () -> list.isShown() && !near.findViewById(R.id.llayoutLoading).isShown());
        assertEquals(String.format(near.getString(R.string.trip_near_destination_value), "Toledo"),
                text(near, R.id.txtFilterDestination));
        shown = screenText(list);
        assertTrue(shown, shown.contains("Madrid - Toledo") && !shown.contains("Segovia"));
    }

    @Test
    public void tripDetailsFromMyListAndFromAPushById() {
        // A seat tomorrow at 10:00, already confirmed by the driver; the passenger is the stored
        // login.
        int trip = tripWithSeat(day(1, 10), true);
        launch();
        TripsActivity trips = next(TripsActivity.class);
        ListView list = shownList(trips);
        tapRow(list, 1);
        InfoTripActivity info = next(InfoTripActivity.class);
        String shown = screenText(info.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Madrid") && shown.contains("Toledo") && shown.contains("Daniel Conductor")
                && shown.contains(info.getString(R.string.info_trip_button_cancel)));

        // The driver's confirmation reaches the passenger as push 1, whose notification opens the trip by id.
        assertArrayEquals(new int[] { 1, trip }, backend.pushes(passengerId).get(0));
        // The message is the JSON the receiver parses: type "1", the trip id as a string, and
        // loc-args with the driver's name and the route.
        InfoTripActivity pushed = openPush(InfoTripActivity.class, "{\"type\":\"1\",\"id\":\"" + trip
                + "\",\"loc-args\":[\"Daniel Conductor\",\"Madrid - Toledo\"]}");
        waitFor("the trip loaded by id", () -> pushed.findViewById(R.id.scrInfoTrip).isShown());
        shown = screenText(pushed.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Madrid") && shown.contains("Toledo") && shown.contains("Daniel Conductor")
                && shown.contains("10:00h"));
    }

    @Test
    public void theTripShowsTheDriversAndTheVehiclesPhotos() {
        // The seat is confirmed so that a type 1 push for this trip can open it.
        int trip = tripWithSeat(day(1, 10), true);
        login(DRIVER);
        // As the driver, uploads a plain green picture as his photo and a red one for the vehicle,
        // colours later checked one pixel at a time.
        assertNotNull(RESTManager.wsUploadPicture(Fixtures.picture(Color.GREEN)));
        vehiclePhoto(Color.RED);
        login(PASSENGER);
        // Opened from the push: no list before it has loaded (and cached) these photos.
        InfoTripActivity info = openPush(InfoTripActivity.class, "{\"type\":\"1\",\"id\":\"" + trip
                + "\",\"loc-args\":[\"Daniel Conductor\",\"Madrid - Toledo\"]}");
        // pixel() returns 0 until a BitmapDrawable is set, so waiting for both colours also waits
        // for both downloads.
        waitFor("the driver's and the vehicle's photos", () -> pixel(info.findViewById(R.id.imgInfoTripDriver)) == Color.GREEN
                && pixel(info.findViewById(R.id.imgInfoTripVehicle)) == Color.RED);
    }

    @Test
    public void requestASeatAfterTheNotEnoughCreditDialogOpensTheBalance() {
        driver();
        // reqId identifies the published trip; its first dated trip is what requests and the
        // driver's request list refer to.
        int reqId = Fixtures.publishTrip(vehicleId, soon(3), Fixtures.madrid(), Fixtures.toledo());
        int trip = datedTrips(reqId)[0];
        // No credit, so the first request must fail.
        passenger(0);

        InfoTripActivity info = nearTrip();
        click(info, R.id.lLayoutInfoTripButton);
        // The first dialog explains the request; its positive button sends it.
        assertEquals(info.getString(R.string.info_trip_request_info), shadowOf(dialog()).getMessage().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The failure dialog's message must equal the text ErrorCodeUtils gives for code -22.
        waitFor("the not enough credit dialog", () -> dialog().isShowing()
                && shadowOf(dialog()).getMessage().toString().equals(ErrorCodeUtils.getErrorMessage(info, -22, null)));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The failure dialog's positive button starts BalanceActivity with the extra "back" set to
        // true.
        Intent balance = shadowOf(info).getNextStartedActivity();
        assertEquals(BalanceActivity.class.getName(), balance.getComponent().getClassName());
        assertTrue(balance.getBooleanExtra("back", false));

        // The credit is added straight through the card operation, without driving the balance
        // screen, so the same trip screen can retry.
        topUp(10);
        click(info, R.id.lLayoutInfoTripButton);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the request sent", () -> dialog().isShowing()
                && shadowOf(dialog()).getMessage().toString().equals(info.getString(R.string.info_trip_request_ok)));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // After the success dialog the app moves on to the trips list.
        next(TripsActivity.class);

        // As the driver, the trip's requests hold exactly one entry, from the passenger, with
        // status 0.
        login(DRIVER);
        List<?> requests = (List<?>) RESTManager.wsGetRequests(trip);
        assertEquals(1, requests.size());
        assertEquals(passengerId, ((MMPassenger) requests.get(0)).getUser().getId().intValue());
        assertEquals(0, ((MMPassenger) requests.get(0)).getStatus());
    }

    @Test
    public void requestSeatsOnSeveralDatesOfOneTrip() {
        // Three departures: the first at soon(3), then each 24 * Fixtures.HOUR later.
        long first = soon(3), second = first + 24 * Fixtures.HOUR, third = second + 24 * Fixtures.HOUR;
        driver();
        int reqId = Fixtures.publishTrip(vehicleId, first, Fixtures.madrid(), Fixtures.toledo());
        // Adding the two extra dates must report 2.
        assertEquals(2, RESTManager.wsAddTripDates(reqId, new ArrayList<Long>(Arrays.asList(second, third))).intValue());
        // Credit 20 is enough to request a seat on two dates.
        passenger(20);

        // As a search result: the calendar's chosen date goes back to the trip, and one request covers both dates.
        InfoTripActivity info = nearTrip();
        InfoTripCalendarActivity calendar = openCalendar(info);
        // Both extra dates must show the calendar's available colour before one is picked.
        int offered = info.getResources().getColor(R.color.calendar_available);
        assertEquals(offered, dayColour(calendar, second));
        assertEquals(offered, dayColour(calendar, third));
        pickDay(calendar, second);
        // Picking the day changes its cell away from the available colour; the add button is
        // pressed only after that.
        waitFor("the picked day's selected look", () -> dayColour(calendar, second) != offered);
        click(calendar, R.id.lLayoutAddDateButton);
        returnResult(info, calendar);
        // The dates row shows info_trip_date formatted with 1, the one extra date chosen in the
        // calendar.
        assertEquals(String.format(info.getString(R.string.info_trip_date), 1), text(info, R.id.txtInfoTripDateValue));
        click(info, R.id.lLayoutInfoTripButton);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The plural requests_ok message confirms that the request went out for more than one
        // date.
        waitFor("the requests sent", () -> shadowOf(dialog()).getMessage().toString().equals(info.getString(R.string.info_trip_requests_ok)));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // From my trips: the calendar itself requests one more date of the same trip.
        TripsActivity trips = next(TripsActivity.class);
        tapRow(shownList(trips), 1);
        InfoTripActivity mine = next(InfoTripActivity.class);
        // This calendar is opened from the passenger's own trip, so its add button sends the
        // request itself, with its own dialogs.
        InfoTripCalendarActivity more = openCalendar(mine);
        pickDay(more, third);
        click(more, R.id.lLayoutAddDateButton);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the request sent", () -> shadowOf(dialog()).getMessage().toString().equals(more.getString(R.string.info_trip_request_ok)));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The calendar closes itself once the request is accepted.
        assertTrue(more.isFinishing());

        // The passenger now has three dated trips: the first and second from the earlier request
        // and the third from the calendar, each still at status 0.
        List<?> mineNow = (List<?>) RESTManager.wsGetTrips();
        assertEquals(3, mineNow.size());
        for (Object t : mineNow) {
            assertEquals(0, ((MMTrip) t).getPassengerStatus());
        }
    }

    @Test
    public void cancelMyRequest() {
        // An unconfirmed request, so the trip's button offers cancelling.
        int trip = tripWithSeat(day(1, 10), false);
        InfoTripActivity info = myTrip();
        assertEquals(info.getString(R.string.info_trip_button_cancel), text(info, R.id.txtInfoTripButton));
        click(info, R.id.lLayoutInfoTripButton);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the screen closed", info::isFinishing);
        // After cancelling, the trip's passenger status reads -1, and the driver's latest push has
        // type 4.
        assertEquals(-1, ((MMTrip) RESTManager.wsGetTrip(trip)).getPassengerStatus());
        assertEquals(4, backend.pushes(driverId).get(backend.pushes(driverId).size() - 1)[0]);
    }

    @Test
    public void confirmAndUndoMyBoardingPosition() {
        // The departure is at soon(2), 120 minutes ahead. Moving the backend's clock by 100 *
        // 60000 ms (100 minutes) leaves 20 minutes to go, and the button then offers confirming
        // the position.
        int trip = tripWithSeat(soon(2), true);
        backend.shiftClock(100 * 60000L);
        // The device sits a few metres from the Madrid origin, 40.4168, -3.7038.
        here(40.4170, -3.7040);
        InfoTripActivity info = myTrip();
        assertEquals(info.getString(R.string.info_trip_button_confirm_position_passenger), text(info, R.id.txtInfoTripButton));
        click(info, R.id.lLayoutInfoTripButton);
        waitFor("the position confirmed", () -> shadowOf(dialog()).getMessage().toString().equals(info.getString(R.string.info_trip_confirm_passenger)));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming stores the passenger's id as the trip's userConfirmId, and the button
        // switches to undoing it.
        assertEquals(passengerId, ((MMTrip) RESTManager.wsGetTrip(trip)).getUserConfirmId());
        assertEquals(info.getString(R.string.info_trip_button_confirm_cancel), text(info, R.id.txtInfoTripButton));

        click(info, R.id.lLayoutInfoTripButton);
        waitFor("the confirmation undone", () -> shadowOf(dialog()).getMessage().toString().equals(info.getString(R.string.info_trip_cancel_confirm_passenger)));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Undoing resets userConfirmId to 0 and restores the confirm button.
        assertEquals(0, ((MMTrip) RESTManager.wsGetTrip(trip)).getUserConfirmId());
        assertEquals(info.getString(R.string.info_trip_button_confirm_position_passenger), text(info, R.id.txtInfoTripButton));
    }

    @Test
    public void rateTheDriverFromMyHistory() {
        int trip = tripWithSeat(soon(2), true);
        login(DRIVER);
        // The driver's green photo is what the rating screen must show.
        assertNotNull(RESTManager.wsUploadPicture(Fixtures.picture(Color.GREEN)));
        login(PASSENGER);
        backend.shiftClock(100 * 60000L);
        // The position is confirmed 20 minutes before departure (120 - 100 minutes). Another 5
        // hours then puts the trip in the past, so it appears in the history.
        assertEquals(0, RESTManager.wsConfirmPosition(trip, 40.4168, -3.7038).intValue());
        backend.shiftClock(5 * Fixtures.HOUR);

        launch();
        TripsActivity trips = next(TripsActivity.class);
        // The trips screen's action icon opens the history.
        click(trips, R.id.imgAction);
        TripsHistoryActivity history = next(TripsHistoryActivity.class);
        tapRow(shownList(history), 1);
        InfoTripActivity info = next(InfoTripActivity.class);
        assertEquals(info.getString(R.string.info_trip_button_qualify), text(info, R.id.txtInfoTripButton));
        click(info, R.id.lLayoutInfoTripButton);
        QualifyDriverActivity qualify = next(QualifyDriverActivity.class);
        // The save button is shown only while the driver is not yet rated by this passenger.
        assertTrue("a driver not yet rated can be rated", qualify.findViewById(R.id.btnSave).isShown());
        final ImageView photo = (ImageView) qualify.findViewById(R.id.imgUser);
        waitFor("the driver's photo", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0) == Color.GREEN);
        // Stars 5, 4, 3 and 5 on the four criteria average 4.25; the driver's qualification is
        // expected to read 8.5, twice that.
        click(qualify, R.id.item_qualif1_star5);
        click(qualify, R.id.item_qualif2_star4);
        click(qualify, R.id.item_qualif3_star3);
        click(qualify, R.id.item_qualif4_star5);
        type(qualify, R.id.edtComments, "Puntual y amable");
        click(qualify, R.id.btnSave);
        waitFor("the rating sent", qualify::isFinishing);
        assertEquals(qualify.getString(R.string.qualify_ok), ShadowToast.getTextOfLatestToast());
        // Hands the rating screen's result back to the trip screen, as the host would.
        returnResult(info, qualify);

        List<?> ratings = (List<?>) RESTManager.wsGetDriverQualifications(driverId);
        assertEquals(1, ratings.size());
        assertEquals("Puntual y amable", ((MMQualification) ratings.get(0)).getComments());
        // The comparison allows a 0.001 difference, since the qualification is a double.
        assertEquals(8.5, ((MMTrip) RESTManager.wsGetTrip(trip)).getDriver().getQualification(), 0.001);
    }

    @Test
    public void tripRouteOnTheMap() {
        driver();
        Fixtures.publishTrip(vehicleId, soon(3), Fixtures.madrid(), Fixtures.toledo());
        passenger(0);
        InfoTripActivity info = nearTrip();
        click(info, R.id.imgAction);
        InfoTripRoute route = next(InfoTripRoute.class);
        GoogleMap gm = map(route);
        // The route is drawn asynchronously; the first polyline must hold exactly MADRID then
        // TOLEDO.
        waitFor("the route drawn", () -> !gm.getPolylines().isEmpty());
        assertEquals(Arrays.asList(MADRID, TOLEDO), gm.getPolylines().get(0).getPoints());
        // The distance uses the same default-locale String.format as the app's text: 70.0 shows as
        // 70.00 Km, and the duration as 1h00'.
        assertEquals(String.format("%.2f", 70.0) + " Km", text(route, R.id.txtInfoTripDistanceRoute));
        assertEquals("1h00'", text(route, R.id.txtInfoTripTimeRoute));
        assertEquals("Madrid - Toledo", text(route, R.id.txtRoute));
    }

    @Test
    public void tripVehicleAndItsPhotos() throws Exception {
        driver();
        // Red is uploaded before blue, and the photo list is expected in that order: red at
        // position 0, blue at 1.
        vehiclePhoto(Color.RED);
        vehiclePhoto(Color.BLUE);
        Fixtures.publishTrip(vehicleId, soon(3), Fixtures.madrid(), Fixtures.toledo());
        passenger(0);
        InfoTripActivity info = nearTrip();
        click(info, R.id.lLayoutInfoTripVehicle);
        InfoVehicleActivity vehicle = next(InfoVehicleActivity.class);
        // The year the vehicle fixture carries.
        assertEquals("2015", text(vehicle, R.id.txtInfoVehicleYear));
        HorizontalListView photos = (HorizontalListView) vehicle.findViewById(R.id.hlvCustomListWithDividerAndFadingEdge);
        waitFor("the photos", () -> photos.getChildCount() == 2);
        // Each row's image has its position as id.
        waitFor("the photos' pixels", () -> pixel(photos.getChildAt(0).findViewById(0)) == Color.RED
                && pixel(photos.getChildAt(1).findViewById(1)) == Color.BLUE);
        // Tapping the second photo opens the viewer on that same position.
        assertTrue(photos.performItemClick(photos.getChildAt(1), 1, photos.getAdapter().getItemId(1)));
        PictureViewActivity picture = next(PictureViewActivity.class);
        ViewPager pager = (ViewPager) picture.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The pager adapter's item 1 is the blue photo's page; its view exists only once the page
        // is created, hence the null check inside the wait.
        Fragment page = ((PictureViewActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(1);
        waitFor("the page's pixels", () -> page.getView() != null && pixel(page.getView().findViewById(R.id.imgPhoto)) == Color.BLUE);
    }

    // ------------------------------------------------------------------------------------ setup

    /** The driver registers with a vehicle (session user until someone else logs in). */
    private void driver() {
        // Registering also leaves the driver as the session user, so addVehicle attaches the
        // vehicle to him.
        driverId = Fixtures.registerComplete(DRIVER, PWD, "Daniel Conductor").getId();
        vehicleId = Fixtures.addVehicle("Berlina", "1234BCD");
    }

    /** The passenger registers (with this credit, topped up by card) and is the stored login the app starts with. */
    private void passenger(double credit) {
        passengerId = Fixtures.registerComplete(PASSENGER, PWD, "Paula Pasajera").getId();
        // Zero or negative credit skips the top-up.
        if (credit > 0) {
            topUp(credit);
        }
    }

    private void topUp(double credit) {
        try {
            // The amount is sent as its decimal string (20.0 becomes "20.0"). The returned opId is
            // marked paid on the backend, and that must succeed. A JSONException becomes an
            // AssertionError so that callers need no throws clause.
            assertTrue(backend.markPaid(RESTManager.createCardOperation(String.valueOf(credit)).getString("opId")));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The dated trips (ids) of a published trip, in date order. */
    private static int[] datedTrips(int reqId) {
        // The ids come out in the list's own order.
        List<?> dates = (List<?>) RESTManager.getTripDates(reqId);
        int[] ids = new int[dates.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((MMTripDate) dates.get(i)).getId();
        }
        return ids;
    }

    /**
     * The driver publishes Madrid - Toledo at departure; the passenger (with credit) requests the seat through the
     * app's call and, if confirmed, the driver accepts it. The passenger is left as the stored login; returns the
     * dated trip's id.
     */
    private int tripWithSeat(long departure, boolean confirmed) {
        driver();
        // Index 0 is the dated trip for the given departure, the only date published here.
        int trip = datedTrips(Fixtures.publishTrip(vehicleId, departure, Fixtures.madrid(), Fixtures.toledo()))[0];
        passenger(20);
        // 0 means the request was accepted; the passenger is the session user at this point.
        assertEquals(0, RESTManager.wsPassengerRequest(trip, 0, 0, 1).intValue());
        if (confirmed) {
            login(DRIVER);
            // Confirming must return a List; the passenger logs in again so that the app starts as
            // her.
            assertTrue(RESTManager.wsConfirmRequests(passengerId, trip) instanceof List);
            login(PASSENGER);
        }
        return trip;
    }

    /** A photo of the driver's vehicle uploaded through the app's call. */
    private void vehiclePhoto(int color) {
        assertNotNull(RESTManager.wsUploadVehiclePicture(Fixtures.picture(color), vehicleId));
    }

    private static void login(String mail) {
        // 0 is the success code the login must return.
        assertEquals(0, RESTManager.wsLogin(mail, PWD).intValue());
    }

    /** Today + days at hour:00 local time. */
    private static long day(int days, int hour) {
        // For example, day(1, 10) is tomorrow at 10:00:00.000 local time; adding to DAY_OF_MONTH
        // rolls into the next month or year when needed.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ------------------------------------------------------------------------------------ screens

    /** Now + hours, to the minute. */
    private static long soon(int hours) {
        // Truncates to the whole minute, then adds the hours: at 12:34:56.789, soon(3) is
        // 15:34:00.000.
        return (System.currentTimeMillis() / 60000 + hours * 60) * 60000;
    }

    /** From the app's start, with the device at that position: the empty list's near entry. */
    private static NearActivity toNear(double latitude, double longitude) {
        // The position is set before launch, so the near screen can read it when it opens.
        here(latitude, longitude);
        launch();
        TripsActivity trips = next(TripsActivity.class);
        // The menu with the near entry is waited for, since it is the entry point these tests tap.
        waitFor("the empty trips menu", () -> trips.findViewById(R.id.viewTripsMenu).isShown());
        click(trips, R.id.viewTripsMenuNear);
        return next(NearActivity.class);
    }

    /** The device's position, as the host reports it. */
    static void here(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // Set as the last known location of the GPS provider on the shadow LocationManager.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** From the app's start: my first trip in the list. */
    private static InfoTripActivity myTrip() {
        launch();
        // Row 1 is the first trip tapped, as in the other list tests.
        tapRow(shownList(next(TripsActivity.class)), 1);
        return next(InfoTripActivity.class);
    }

    /** The trip's dates row, once the calendar has loaded the trip's dates. */
    private static InfoTripCalendarActivity openCalendar(InfoTripActivity info) {
        click(info, R.id.viewInfoTripDateValue);
        InfoTripCalendarActivity calendar = next(InfoTripCalendarActivity.class);
        // The calendar's colours and days are read only after its loading view hides.
        waitFor("the trip's dates", () -> !calendar.findViewById(R.id.llayoutLoading).isShown());
        return calendar;
    }

    /** The first trip near Madrid, opened from the near list (as a search result). */
    private static InfoTripActivity nearTrip() {
        NearActivity near = toNear(40.42, -3.70);
        ListView list = (ListView) near.findViewById(R.id.listSearchTrips);
        // More than one child so that position 1 exists before it is tapped.
        waitFor("the trips near me", () -> list.isShown() && list.getChildCount() > 1);
        tapRow(list, 1);
        return next(InfoTripActivity.class);
    }

    /** Hands a push message to the app's receiver as the host does, then taps its notification. */
    private static <T extends Activity> T openPush(Class<T> expected, String message) {
        Application app = RuntimeEnvironment.getApplication();
        // A RECEIVE broadcast restricted to the app's own package and category, carrying the JSON
        // under the "message" extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("message", message));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The latest notification's content intent is the one the tap would start; its target
        // class must match expected before the screen is started from it.
        waitFor("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        List<Notification> all = shadowOf(nm).getAllNotifications();
        Intent tap = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
        assertEquals(expected.getName(), tap.getComponent().getClassName());
        return start(tap);
    }

    /** The trips list the screen shows. */
    private static ListView shownList(Activity activity) {
        ListView[] found = new ListView[1];
        // A one-slot array lets the lambda keep the match it finds; each poll searches the window
        // again until a list qualifies.
        waitFor("a list with rows", () -> (found[0] = shownList(activity.getWindow().getDecorView())) != null);
        return found[0];
    }

    private static ListView shownList(View view) {
        // Depth-first over the view tree, in child order: the first ListView that is shown and has
        // more than one child wins; null when none does.
        if (view instanceof ListView && view.isShown() && ((ListView) view).getChildCount() > 1) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** From the app's start, logged in with no trips: the empty list's search entry. */
    private static SearchTripsMapActivity toSearchMap() {
        launch();
        TripsActivity trips = next(TripsActivity.class);
        waitFor("the empty trips menu", () -> trips.findViewById(R.id.viewTripsMenu).isShown());
        click(trips, R.id.viewTripsMenuSearch);
        return next(SearchTripsMapActivity.class);
    }

    /** The search map with origin Madrid and destination Toledo picked, then the options screen. */
    private SearchTripsOptionsActivity toSearchOptions() {
        SearchTripsMapActivity map = toSearchMap();
        GoogleMap gm = map(map);
        pickOnMap(map, gm, MADRID, R.id.viewOrigin);
        pickOnMap(map, gm, TOLEDO, R.id.viewDestination);
        click(map, R.id.lLayoutTripCreateButton);
        return next(SearchTripsOptionsActivity.class);
    }

    private static GoogleMap map(FragmentActivity activity) {
        // The map of the fragment with id mapMain; the activities here that use map() keep their
        // map there.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapMain)).getMap();
    }

    /** Taps the map at the point, then the pin's confirm button, and waits for its address. */
    private static void pickOnMap(Activity activity, GoogleMap gm, LatLng point, int confirm) {
        gm.clickMap(point);
        // Each step waits: first for the camera to reach the point, then, after the confirm tap,
        // for the loading view to hide while the address is fetched.
        waitFor("the camera on " + point, () -> gm.getCameraPosition().target.equals(point));
        click(activity, confirm);
        waitFor("the address of " + point, () -> !activity.findViewById(R.id.llayoutLoading).isShown());
    }

    /** The search options' date row: the calendar, that day, confirm. */
    private static void pickSearchDate(SearchTripsOptionsActivity options, long date) {
        click(options, R.id.viewSearchOptionsDateValue);
        CalendarActivity calendar = next(CalendarActivity.class);
        // The date is picked in the generic calendar, confirmed, and the calendar's result is
        // handed back to the options screen.
        pickDay(calendar, date);
        click(calendar, R.id.lLayoutAddDateButton);
        returnResult(options, calendar);
    }

    /** The top left pixel of the picture an image view shows; 0 without one. */
    static int pixel(View image) {
        // 0 also stands for no bitmap yet, so a wait on a real colour keeps polling until the
        // picture arrives.
        return ((ImageView) image).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    /** The plain colour of the day's cell in the shown month of the activity's calendar; 0 for any other look. */
    static int dayColour(FragmentActivity activity, long date) {
        CaldroidFragment calendar = (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        // Only the first of the calendar's month fragments is searched; the day's index in its
        // date list gives the cell's adapter position.
        GridView grid = calendar.getFragments().get(0).getGridView();
        int position = calendar.getFragments().get(0).getGridAdapter().getDatetimeList()
                .indexOf(CalendarHelper.convertDateToDateTime(new Date(date)));
        // The adapter position minus the first visible position gives the child index of the cell.
        Drawable look = grid.getChildAt(position - grid.getFirstVisiblePosition()).getBackground();
        // Only a ColorDrawable background has a colour to compare; any other look reads as 0.
        return look instanceof ColorDrawable ? ((ColorDrawable) look).getColor() : 0;
    }

    /** Taps the day in the shown month of the activity's calendar. */
    private static void pickDay(FragmentActivity activity, long date) {
        CaldroidFragment calendar = (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        GridView grid = calendar.getFragments().get(0).getGridView();
        int position = calendar.getFragments().get(0).getGridAdapter().getDatetimeList()
                .indexOf(CalendarHelper.convertDateToDateTime(new Date(date)));
        // The day must be in the month shown, or no cell can be tapped.
        assertTrue("day shown in the calendar", position >= 0);
        // The item id passed is the position itself.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

    /** Hands a finished activity's result back to the activity that started it for a result, as the host does. */
    private static void returnResult(Activity caller, Activity finished) {
        // Only a finishing activity has a final result; its starting intent, result code and
        // result intent are passed back to the caller's shadow.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** A tap on a list row: the row's own click listener, else the list's item click. */
    private static void tapRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Some rows handle taps with their own listener, which performItemClick would not reach,
        // so those are clicked directly.
        if (row.hasOnClickListeners()) {
            assertTrue(row.performClick());
        } else {
            assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        }
    }

    /** A dialog button pressed; its listener runs through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        assertTrue(dialog.getButton(which).performClick());
        // Idling the main looper runs work the listener posts, so assertions after press() see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        // The view's current text, as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
