/*
 * Exercises the trips list, the trip history and the driver's publishing flow end to end under
 * Robolectric. Each test seeds users, vehicles, requests and trips through Fixtures and
 * RESTManager, logs in through the real login screen, and then walks the screens by tapping views.
 * It checks shown text, map markers and polylines, field errors, toasts and the trips the backend
 * ends up holding. The private helpers each cover one step and chain as openPublishMap,
 * pickOriginAndDestination, fillOptions (pickVehicle, pickDates, pickTime) and then
 * routesToResume. backTo replays the host's pause, result and resume whenever a screen started for
 * a result finishes, and waitFor covers every asynchronous geocoding, request or list fill.
 */
package es.zenravia.mokmok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import es.zenravia.mapquestlib.model.MapQuestRoute;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.zenravia.mokmok.activities.CalendarActivity;
import es.zenravia.mokmok.activities.InfoTripActivity;
import es.zenravia.mokmok.activities.InfoTripCalendarActivity;
import es.zenravia.mokmok.activities.InfoTripDriverActivity;
import es.zenravia.mokmok.activities.InfoTripRoute;
import es.zenravia.mokmok.activities.InfoVehicleActivity;
import es.zenravia.mokmok.activities.ListVehicleActivity;
import es.zenravia.mokmok.activities.LoginActivity;
import es.zenravia.mokmok.activities.ProfileAddPicturesActivity;
import es.zenravia.mokmok.activities.ProfileAddVehicleActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.activities.TripsHistoryActivity;
import es.zenravia.mokmok.activities.TripsMapActivity;
import es.zenravia.mokmok.activities.TripsOptionsActivity;
import es.zenravia.mokmok.activities.TripsResumeActivity;
import es.zenravia.mokmok.activities.TripsSelectPathActivity;
import es.zenravia.mokmok.activities.TripsStopsActivity;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.model.MMVehicle;
import es.zenravia.mokmok.service.RESTManager;

/** My trips, trip history and publishing a trip as driver. */
@SuppressWarnings("unchecked")
public class TripsPublishJobsTest extends AppTestBase {

    /**
     * 24 × Fixtures.HOUR. It is added to System.currentTimeMillis() for departures days ahead, so
     * it is in that clock's unit, and it is also passed to backend.shiftClock to move trips into
     * the past.
     */
    private static final long DAY = 24 * Fixtures.HOUR;

    /**
     * Ana publishes Madrid–Toledo two days ahead, and Bea requests a seat on it and publishes her
     * own Toledo–Madrid three days ahead. Bea's first tab must list only the requested trip, with
     * its pending status and Ana's name. Her driver tab must list her own trip without Ana.
     */
    @Test
    public void myTripsShowMyRoleOnEachTabAndOpenTheTrip() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        Fixtures.publishTrip(Fixtures.addVehicle("Ibiza", "1234ABC"), System.currentTimeMillis() + 2 * DAY,
                Fixtures.madrid(), Fixtures.toledo());
        // Right after Ana's registration and her single publication, index 0 holds that trip,
        // whose id Bea's request needs.
        int anaTrip = ((ArrayList<MMTrip>) RESTManager.wsGetTrips()).get(0).getId();
        Fixtures.registerComplete("bea@mail.es", "secret2", "Bea");
        // Bea gets credit before requesting; the test takes a return of 0 from wsPassengerRequest
        // as an accepted request.
        topUp("20");
        assertEquals(0, RESTManager.wsPassengerRequest(anaTrip, 0, 0, 1).intValue());
        Fixtures.publishTrip(Fixtures.addVehicle("Clio", "5678DEF"), System.currentTimeMillis() + 3 * DAY,
                Fixtures.toledo(), Fixtures.madrid());

        TripsActivity trips = loginAs("bea@mail.es", "secret2");
        // Rows appear only after the trips load asynchronously; row() waits for a shown row
        // containing the text.
        View row = row(trips, "Madrid - Toledo");
        assertTrue(screenText(row).contains(trips.getString(R.string.trip_user_pendent)));
        assertTrue(screenText(row).contains("Ana"));
        // Bea's own trip must not show anywhere on the screen while the first tab is selected.
        assertFalse(screenText(trips.getWindow().getDecorView()).contains("Toledo - Madrid"));
        row.performClick();
        InfoTripActivity info = next(InfoTripActivity.class);
        // Opened from a requested trip, InfoTripActivity carries the "request" extra set to true.
        assertTrue(info.getIntent().getBooleanExtra("request", false));
        assertTrue(screenText(info.getWindow().getDecorView()).contains("Ana"));

        trips.findViewById(R.id.rbProposalDriver).performClick();
        // On the driver tab the row is matched by its "0/3" text, and it must not show the other
        // driver's name.
        row = row(trips, "0/3");
        assertFalse(screenText(row).contains("Ana"));
        row.performClick();
        String driverScreen = screenText(next(InfoTripDriverActivity.class).getWindow().getDecorView());
        // The (?s) flag lets .* cross line breaks, so the match needs a line ending in Toledo
        // before a line ending in Madrid, which is the order of Bea's route.
        assertTrue(driverScreen, driverScreen.matches("(?s).*Toledo\n.*Madrid\n.*"));
    }

    /**
     * Same setup, but the departures are only hours ahead. Shifting the backend's clock by a day
     * puts both trips in the past. The trips screen then shows its empty menu, and both trips
     * appear in the history, where each opens with the "qualify" extra.
     */
    @Test
    public void myHistoryShowsTheTripsThatAreOverAndOpensThemToRate() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        Fixtures.publishTrip(Fixtures.addVehicle("Ibiza", "1234ABC"), System.currentTimeMillis() + 2 * Fixtures.HOUR,
                Fixtures.madrid(), Fixtures.toledo());
        int anaTrip = ((ArrayList<MMTrip>) RESTManager.wsGetTrips()).get(0).getId();
        Fixtures.registerComplete("bea@mail.es", "secret2", "Bea");
        topUp("20");
        assertEquals(0, RESTManager.wsPassengerRequest(anaTrip, 0, 0, 1).intValue());
        Fixtures.publishTrip(Fixtures.addVehicle("Clio", "5678DEF"), System.currentTimeMillis() + 3 * Fixtures.HOUR,
                Fixtures.toledo(), Fixtures.madrid());
        backend.shiftClock(DAY);

        TripsActivity trips = loginAs("bea@mail.es", "secret2");
        // viewTripsMenu being shown is taken as the empty state. imgAction on that screen opens
        // the history.
        waitFor("no trips now", () -> trips.findViewById(R.id.viewTripsMenu).isShown());
        click(trips, R.id.imgAction);
        TripsHistoryActivity history = next(TripsHistoryActivity.class);
        View row = row(history, "Madrid - Toledo");
        assertTrue(screenText(row).contains("Ana"));
        row.performClick();
        assertTrue(next(InfoTripActivity.class).getIntent().getBooleanExtra("qualify", false));

        // The history has its own driver tab. Bea's published trip is found there by "0/3",
        // without Ana's name.
        history.findViewById(R.id.rbProposalHistoryDriver).performClick();
        row = row(history, "0/3");
        assertFalse(screenText(row).contains("Ana"));
        row.performClick();
        assertTrue(next(InfoTripDriverActivity.class).getIntent().getBooleanExtra("qualify", false));
    }

    /**
     * The whole publish flow from the map. A failed search comes first, then a searched origin and
     * a tapped destination. After that come the options, the first route, the summary and
     * publishing, which is checked both on screen and in the backend.
     */
    @Test
    public void aDriverPublishesATripFromTheMapToHisTrips() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        Fixtures.addVehicle("Coche azul", "1234ABC");
        TripsMapActivity map = openPublishMap(loginAs("ana@mail.es", "secret1"));
        // A name the search cannot resolve ends with the loading overlay gone and the
        // position-error toast.
        type(map, R.id.txtSearch, "Qwxzvill");
        click(map, R.id.btnSearch);
        loaded(map);
        assertEquals(map.getString(R.string.trip_create_position_error), ShadowToast.getTextOfLatestToast());
        // search() returns only once the camera sits within 1e-4 degrees of Madrid, so the origin
        // view confirms Madrid.
        search(map, "Madrid", Fixtures.madrid());
        click(map, R.id.viewOrigin);
        loaded(map);
        pin(map, Fixtures.toledo(), R.id.viewDestination);
        loaded(map);
        // One marker for the confirmed origin and one for the confirmed destination.
        assertEquals(2, map(map).getMarkers().size());
        click(map, R.id.lLayoutTripCreateButton);
        TripsOptionsActivity options = next(TripsOptionsActivity.class);
        // The options screen receives each place as a JSON string extra, with the city under
        // "city".
        assertEquals("Madrid", new JSONObject(options.getIntent().getStringExtra("origin")).getString("city"));
        assertEquals("Toledo", new JSONObject(options.getIntent().getStringExtra("destination")).getString("city"));

        fillOptions(options, "Al trabajo");
        TripsResumeActivity resume = routesToResume(options);
        String summary = screenText(resume.getWindow().getDecorView());
        // 4.05 € follows the price rule checked in theDriverChoosesTheAlternativeRoute. The 67.46
        // km that InfoTripRoute shows for this route gives 67.46 × 6 = 404.76, rounded to 405 and
        // divided by 100. 10:30h is the time fillOptions picks.
        assertTrue(summary, summary.contains("Al trabajo\n") && summary.contains("4.05 \u20ac") && summary.contains("10:30h"));
        click(resume, R.id.lLayoutInfoTripDriverPublish);

        TripsActivity trips = next(TripsActivity.class);
        // After publishing, the trips screen opens on the driver tab. The row shows the trip name
        // in upper case.
        assertTrue(((RadioButton) trips.findViewById(R.id.rbProposalDriver)).isChecked());
        assertTrue(screenText(row(trips, "AL TRABAJO")).contains("0/4"));
        MMTrip trip = ((ArrayList<MMTrip>) RESTManager.wsGetTrips()).get(0);
        assertEquals("Al trabajo", trip.getName());
        assertEquals("Toledo", trip.getStops().get(trip.getStops().size() - 1).getCity());
        // The departure is compared in whole minutes since the epoch: tomorrow at 10:30, local
        // time.
        assertEquals(dayAt(1, 10, 30), trip.getDepartureTime() / 60000);
    }

    /**
     * Three stops pinned on the stops map. A fourth tap on the add view brings up the limit dialog
     * and adds no marker. The three stops reach the options count and the summary in pinning
     * order.
     */
    @Test
    public void upToThreeStopsGoIntoTheTripAndAFourthIsRefused() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        Fixtures.addVehicle("Coche azul", "1234ABC");
        TripsOptionsActivity options = pickOriginAndDestination(openPublishMap(loginAs("ana@mail.es", "secret1")));
        click(options, R.id.viewCreateOptionsStopsValue);
        TripsStopsActivity stops = next(TripsStopsActivity.class);
        pinThreeStops(stops);
        assertEquals(3, map(stops).getMarkers().size());

        click(stops, R.id.viewOrigin);
        assertTrue(screenText(dialog().getWindow().getDecorView()).contains(stops.getString(R.string.trip_add_stops_limit)));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the limit dialog leaves the three markers as they were.
        assertEquals(3, map(stops).getMarkers().size());
        click(stops, R.id.lLayoutTripCreateButton);
        // The stops screen has finished with its result. backTo hands that result to the options
        // screen, whose stops text is then formatted with the count 3.
        backTo(options, stops);
        assertEquals(options.getString(R.string.trip_create_options_stops, 3), text(options, R.id.txtCreateOptionsStops));

        type(options, R.id.edtCreateOptionsName, "Con paradas");
        pickVehicle(options, "COCHE AZUL");
        pickDates(options, 1);
        pickTime(options, 9, 0);
        String summary = screenText(routesToResume(options).getWindow().getDecorView());
        // The summary lists the stops one per line, prefixed by "- ", in the order they were
        // pinned.
        assertTrue(summary, summary.contains("- Getafe\n- Móstoles\n- Talavera de la Reina\n"));
    }

    /**
     * Eleven days are tapped. The calendar refuses the eleventh with a toast and keeps ten.
     * Publishing then creates ten trips, one per day, all at 08:05.
     */
    @Test
    public void severalDatesUpToTenAndTheTimeMakeOneTripADay() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        Fixtures.addVehicle("Coche azul", "1234ABC");
        TripsOptionsActivity options = pickOriginAndDestination(openPublishMap(loginAs("ana@mail.es", "secret1")));
        type(options, R.id.edtCreateOptionsName, "Diario");
        pickVehicle(options, "COCHE AZUL");
        click(options, R.id.viewCreateOptionsDateValue);
        CalendarActivity calendar = next(CalendarActivity.class);
        // Days 1 to 11 from today; tapDay turns to the next month when a day falls past this
        // month's grid.
        for (int day = 1; day <= 11; day++) {
            tapDay(calendar, day);
        }
        assertEquals("No puede seleccionar más de 10 fechas por trayecto", ShadowToast.getTextOfLatestToast());
        click(calendar, R.id.lLayoutAddDateButton);
        backTo(options, calendar);
        // The dates text is formatted with the count of kept dates, 10.
        assertEquals(options.getString(R.string.trip_create_options_date_value, 10), text(options, R.id.txtCreateOptionsDateValue));
        pickTime(options, 8, 5);
        // Single-digit hour and minute are shown zero-padded, with an h suffix.
        assertEquals("08:05h", text(options, R.id.txtCreateOptionsTimeValue));

        click(routesToResume(options), R.id.lLayoutInfoTripDriverPublish);
        next(TripsActivity.class);
        ArrayList<MMTrip> published = (ArrayList<MMTrip>) RESTManager.wsGetTrips();
        assertEquals(10, published.size());
        for (int i = 0; i < 10; i++) {
            // Trip i departs i + 1 days from today at 08:05, compared in minutes. The assertion
            // takes wsGetTrips to return the trips in date order.
            assertEquals(dayAt(i + 1, 8, 5), published.get(i).getDepartureTime() / 60000);
        }
    }

    /**
     * A user with no vehicle. Tapping the vehicle field opens the list, which opens the
     * add-vehicle screen without any further tap. The new vehicle is then picked from the list and
     * fills the options, including its passengers and luggage.
     */
    @Test
    public void withNoVehicleTheDriverAddsOneAndPicksIt() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        TripsOptionsActivity options = pickOriginAndDestination(openPublishMap(loginAs("ana@mail.es", "secret1")));
        click(options, R.id.edtCreateOptionsVehicle);
        ListVehicleActivity list = next(ListVehicleActivity.class);
        // Two next() calls follow a single tap: the list has started the add screen on its own
        // here.
        ProfileAddVehicleActivity add = next(ProfileAddVehicleActivity.class);
        // Each of these fields opens a dialog of choices, and choose() picks the item by its exact
        // label.
        choose(add, R.id.edtAddVehicleBrand, "Renault");
        choose(add, R.id.edtAddVehicleModel, "Clio");
        choose(add, R.id.edtAddVehicleType, "TCe 90 CV");
        choose(add, R.id.edtAddVehicleYear, "2020");
        type(add, R.id.edtAddVehicleAlias, "Coche rojo");
        // The plate is typed in lower case; the options field later shows it as 4321XYZ.
        type(add, R.id.edtAddVehiclePlate, "4321xyz");
        click(add, R.id.lLayoutAddVehicleButton);
        ProfileAddPicturesActivity pictures = next(ProfileAddPicturesActivity.class);
        click(pictures, R.id.lLayoutAddPictureButton);
        // The pictures screen finishes with no picture added.
        assertTrue(pictures.isFinishing());
        // The list is brought back with a pause and resume but no result, so the row for the new
        // vehicle can be picked.
        toFront(list);
        row(list, "COCHE ROJO").performClick();
        backTo(options, list);

        assertEquals("Coche rojo ( 4321XYZ )", text(options, R.id.edtCreateOptionsVehicle));
        MMVehicle added = ((ArrayList<MMVehicle>) RESTManager.wsGetUserVehicles()).get(0);
        // Passengers and luggage are read from the vehicle as the backend stores it. The pick is
        // also kept as MMApplication's last vehicle.
        assertEquals("" + added.getPassengers(), text(options, R.id.txtCreateOptionsPassengersValue));
        assertEquals("" + added.getLuggage(), text(options, R.id.txtCreateOptionsLuggageValue));
        assertEquals(added.getId(), MMApplication.getInstance().getLastVehicle().getId());
    }

    /**
     * The path screen lists two routes, and the second is longer. Selecting the second moves the
     * blue polyline onto its points, and the summary price follows its distance.
     */
    @Test
    public void theDriverChoosesTheAlternativeRoute() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        Fixtures.addVehicle("Coche azul", "1234ABC");
        TripsOptionsActivity options = pickOriginAndDestination(openPublishMap(loginAs("ana@mail.es", "secret1")));
        fillOptions(options, "Por el desvío");
        click(options, R.id.lLayoutCreateOptionsButton);
        TripsSelectPathActivity path = next(TripsSelectPathActivity.class);
        ListView routes = (ListView) path.findViewById(R.id.listRoutes);
        // Both rows must be laid out before getChildAt(1) and the item reads below can be used.
        waitFor("two routes", () -> routes.isShown() && routes.getChildCount() == 2);
        MapQuestRoute main = (MapQuestRoute) routes.getItemAtPosition(0), detour = (MapQuestRoute) routes.getItemAtPosition(1);
        assertTrue(detour.getDistance() > main.getDistance());
        // The row shows the distance with two decimals, formatted as %.2f in the default locale.
        assertTrue(screenText(routes.getChildAt(1)).contains(String.format("%.2f Km", detour.getDistance())));
        assertEquals(2, map(path).getPolylines().size());
        // The first route starts out as the selected one; blue() fails unless exactly one polyline
        // is blue.
        assertEquals(main.getPoints(), blue(map(path)).getPoints());

        routes.performItemClick(routes.getChildAt(1), 1, 1);
        assertEquals(detour.getPoints(), blue(map(path)).getPoints());
        click(path, R.id.lLayoutCreateRouteButton);
        TripsResumeActivity resume = next(TripsResumeActivity.class);
        waitFor("the price", () -> resume.findViewById(R.id.txtInfoTripPrice).isShown());
        // Price = round(distance × 6) / 100 in euros. For example, 67.46 km gives round(404.76) =
        // 405, shown as 4.05 €.
        assertEquals(Math.round(detour.getDistance() * 6) / 100.0 + " \u20ac", text(resume, R.id.txtInfoTripPrice));
    }

    /**
     * From the summary, before anything is published, the driver opens the route, the vehicle and
     * the chosen dates, each for viewing only. At the end the backend still holds no trip.
     */
    @Test
    public void beforePublishingTheDriverReviewsRouteVehicleAndDates() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        Fixtures.addVehicle("Coche azul", "1234ABC");
        TripsOptionsActivity options = pickOriginAndDestination(openPublishMap(loginAs("ana@mail.es", "secret1")));
        type(options, R.id.edtCreateOptionsName, "Revisado");
        pickVehicle(options, "COCHE AZUL");
        pickDates(options, 2);
        pickTime(options, 10, 30);
        TripsResumeActivity resume = routesToResume(options);

        click(resume, R.id.imgAction);
        InfoTripRoute route = next(InfoTripRoute.class);
        String routeScreen = screenText(route.getWindow().getDecorView());
        // The first Madrid–Toledo route: 67.46 km and 0h50'.
        assertTrue(routeScreen, routeScreen.contains("Madrid - Toledo\n") && routeScreen.contains("67.46 Km\n")
                && routeScreen.contains("0h50'"));
        assertEquals(1, map(route).getPolylines().size());
        click(route, R.id.lLayoutCreateRouteButton);
        // On this route screen the confirm button only closes it.
        assertTrue(route.isFinishing());

        click(resume, R.id.lLayoutInfoTripVehicle);
        String vehicleScreen = screenText(next(InfoVehicleActivity.class).getWindow().getDecorView());
        // The vehicle screen shows the fixture car's make, model and year, not the alias given in
        // the test.
        assertTrue(vehicleScreen, vehicleScreen.contains("Seat\n") && vehicleScreen.contains("Ibiza\n")
                && vehicleScreen.contains("2015\n"));

        click(resume, R.id.viewInfoTripDateValue);
        InfoTripCalendarActivity dates = next(InfoTripCalendarActivity.class);
        CaldroidFragment caldroid = (CaldroidFragment) dates.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        // The calendar holds exactly the two picked days, as date4j values built by day(), and
        // hides its add button.
        assertEquals(Arrays.asList(day(1), day(2)), caldroid.getCaldroidData().get(CaldroidFragment.SELECTED_DATES));
        assertFalse(dates.findViewById(R.id.lLayoutAddDateButton).isShown());
        // instanceof also guards the cast: wsGetTrips must return an empty ArrayList.
        assertTrue(RESTManager.wsGetTrips() instanceof ArrayList && ((ArrayList<?>) RESTManager.wsGetTrips()).isEmpty());
    }

    /**
     * Eva is registered without completing her profile. The login dialog is dismissed with its
     * negative button, and then the map, the options and the summary each refuse with their own
     * message.
     */
    @Test
    public void theScreensRefuseMissingPlacesOptionsAndProfileWithTheirMessages() throws Exception {
        Fixtures.register("eva@mail.es", "secret3", "Eva");
        Fixtures.addVehicle("Coche azul", "1234ABC");
        MMApplication.getInstance().reset();
        launch();
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.edtLoginMail, "eva@mail.es");
        type(login, R.id.edtLoginPwd, "secret3");
        click(login, R.id.txtLoginButton);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TripsMapActivity map = openPublishMap(next(TripsActivity.class));

        // With neither place set, and then with only the origin set, create gives the same
        // no-position toast.
        click(map, R.id.lLayoutTripCreateButton);
        assertEquals(map.getString(R.string.trip_create_no_position), ShadowToast.getTextOfLatestToast());
        pin(map, Fixtures.madrid(), R.id.viewOrigin);
        loaded(map);
        click(map, R.id.lLayoutTripCreateButton);
        assertEquals(map.getString(R.string.trip_create_no_position), ShadowToast.getTextOfLatestToast());
        pin(map, Fixtures.toledo(), R.id.viewDestination);
        loaded(map);
        // After a second tap on the destination view, create answers with the validating toast and
        // starts nothing.
        click(map, R.id.viewDestination);
        click(map, R.id.lLayoutTripCreateButton);
        assertEquals(map.getString(R.string.trip_create_is_validating), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        click(map, R.id.viewDestination);
        loaded(map);
        // A point in the open sea gives the position-error toast. The earlier Madrid origin stays,
        // as the options' origin extra then shows.
        click(map, R.id.viewOrigin);
        pin(map, Fixtures.point("Atlántico", 45.0, -20.0), R.id.viewOrigin);
        loaded(map);
        assertEquals(map.getString(R.string.trip_create_position_error), ShadowToast.getTextOfLatestToast());
        click(map, R.id.lLayoutTripCreateButton);
        TripsOptionsActivity options = next(TripsOptionsActivity.class);
        assertEquals("Madrid", new JSONObject(options.getIntent().getStringExtra("origin")).getString("city"));

        // Create on an empty form sets the errors on the name, vehicle, date and time fields and
        // starts nothing.
        click(options, R.id.lLayoutCreateOptionsButton);
        assertEquals(options.getString(R.string.error_field_required), error(options, R.id.edtCreateOptionsName));
        assertEquals(options.getString(R.string.error_field_required), error(options, R.id.edtCreateOptionsVehicle));
        assertEquals(options.getString(R.string.error_field_date), error(options, R.id.txtCreateOptionsDateValue));
        assertEquals(options.getString(R.string.error_field_date), error(options, R.id.txtCreateOptionsTimeValue));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        fillOptions(options, "Sin perfil");
        TripsResumeActivity resume = routesToResume(options);
        click(resume, R.id.lLayoutInfoTripDriverPublish);
        // Publishing without a complete profile brings up the no-mail dialog. Declining it leaves
        // the backend with no trip.
        assertTrue(screenText(dialog().getWindow().getDecorView()).contains(resume.getString(R.string.info_trip_request_no_mail)));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(((ArrayList<?>) RESTManager.wsGetTrips()).isEmpty());
    }

    /**
     * A toll typed with a comma gets the field-required error on the toll field, and the path
     * screen is not started.
     */
    @Test
    public void aTollWithACommaIsRefusedOnItsField() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        Fixtures.addVehicle("Coche azul", "1234ABC");
        TripsOptionsActivity options = pickOriginAndDestination(openPublishMap(loginAs("ana@mail.es", "secret1")));
        fillOptions(options, "Con peaje");
        type(options, R.id.edtCreateOptionsToll, "2,5");
        click(options, R.id.lLayoutCreateOptionsButton);
        assertEquals(options.getString(R.string.error_field_required), error(options, R.id.edtCreateOptionsToll));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * With three stops saved, reopening the stops screen disables the add view. Deleting the third
     * stop enables it again, and a new pin fills the third slot.
     */
    @Test
    public void deletingOneOfThreeStopsLetsTheDriverAddAnotherAgain() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        Fixtures.addVehicle("Coche azul", "1234ABC");
        TripsOptionsActivity options = pickOriginAndDestination(openPublishMap(loginAs("ana@mail.es", "secret1")));
        click(options, R.id.viewCreateOptionsStopsValue);
        TripsStopsActivity stops = next(TripsStopsActivity.class);
        pinThreeStops(stops);
        click(stops, R.id.lLayoutTripCreateButton);
        backTo(options, stops);

        click(options, R.id.viewCreateOptionsStopsValue);
        TripsStopsActivity again = next(TripsStopsActivity.class);
        assertFalse(again.findViewById(R.id.viewOrigin).isEnabled());
        click(again, R.id.viewDelete3);
        assertTrue(again.findViewById(R.id.viewOrigin).isEnabled());
        pin(again, Fixtures.point("Alcobendas", 40.5475, -3.6420), R.id.viewOrigin);
        waitFor("the new third stop", () -> "Alcobendas".equals(text(again, R.id.txtStop3)));
    }

    /**
     * A picture uploaded after the vehicle was picked once must appear on the next summary. There
     * the options come with the last vehicle already filled in.
     */
    @Test
    public void theSummaryShowsThePictureOfTheVehicle() throws Exception {
        Fixtures.registerComplete("ana@mail.es", "secret1", "Ana");
        int vehicle = Fixtures.addVehicle("Coche azul", "1234ABC");
        pickVehicle(pickOriginAndDestination(openPublishMap(loginAs("ana@mail.es", "secret1"))), "COCHE AZUL");
        // Uploaded straight to the backend in plain red, so the summary's image can be checked
        // pixel by pixel against Color.RED.
        assertNotNull(RESTManager.wsUploadVehiclePicture(Fixtures.picture(Color.RED), vehicle));
        // On the next login the options come with the last vehicle, its picture not yet shown by any screen.
        TripsOptionsActivity options = pickOriginAndDestination(openPublishMap(loginAs("ana@mail.es", "secret1")));
        assertEquals("Coche azul ( 1234ABC )", text(options, R.id.edtCreateOptionsVehicle));
        type(options, R.id.edtCreateOptionsName, "Con foto");
        pickDates(options, 1);
        pickTime(options, 10, 30);
        TripsResumeActivity resume = routesToResume(options);
        waitFor("the vehicle's picture",
                () -> SearchPassengerJobsTest.pixel(resume.findViewById(R.id.imgInfoTripVehicle)) == Color.RED);
    }

    // ------------------------------------------------------------------ helpers

    /** From the trips screen, the side menu's "publish a trip" entry. */
    private static TripsMapActivity openPublishMap(TripsActivity trips) {
        // Side menu entry with index 2, opened through ProfileJobsTest.menu, which is expected to
        // start TripsMapActivity.
        return ProfileJobsTest.menu(trips, 2, TripsMapActivity.class);
    }

    private static GoogleMap map(FragmentActivity activity) {
        // The map belongs to the mapMain fragment; getMap is read again on every call, so waits
        // always see the current map.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapMain)).getMap();
    }

    /** Types a place in the map's search box and waits until the map shows it. */
    private static void search(FragmentActivity activity, String place, MMPoint at) {
        type(activity, R.id.txtSearch, place);
        click(activity, R.id.btnSearch);
        GoogleMap map = map(activity);
        // A camera target within 1e-4 degrees on both axes counts as having arrived.
        waitFor("the map to show " + place, () -> Math.abs(map.getCameraPosition().target.latitude - at.getLatitude()) < 1e-4
                && Math.abs(map.getCameraPosition().target.longitude - at.getLongitude()) < 1e-4);
    }

    /** Waits until the screen's loading overlay (a geocoding, a request) is gone. */
    private static void loaded(Activity activity) {
        // Only GONE counts as loaded; an overlay left INVISIBLE would keep the wait going.
        waitFor("the loading to end", () -> activity.findViewById(R.id.llayoutLoading).getVisibility() == View.GONE);
    }

    /** Moves the map to a point by tapping it there, then confirms the point under the pin with the view. */
    private static void pin(FragmentActivity activity, MMPoint at, int confirm) {
        map(activity).clickMap(new LatLng(at.getLatitude(), at.getLongitude()));
        // The latitude is compared with ==, so the camera target must land on exactly the tapped
        // value.
        waitFor("the map to move", () -> map(activity).getCameraPosition().target.latitude == at.getLatitude());
        // confirm is the view id that takes the point under the pin as origin, destination or
        // stop.
        click(activity, confirm);
    }

    /** The options form filled with a name, the blue car, tomorrow and 10:30. */
    private static void fillOptions(TripsOptionsActivity options, String name) {
        type(options, R.id.edtCreateOptionsName, name);
        pickVehicle(options, "COCHE AZUL");
        pickDates(options, 1);
        pickTime(options, 10, 30);
    }

    /** Getafe, Móstoles and Talavera de la Reina pinned as the three stops, in that order. */
    private static void pinThreeStops(TripsStopsActivity stops) {
        // Each pin waits for its own slot text before the next one, so the stops fill slots 1, 2
        // and 3 in order.
        pin(stops, Fixtures.point("Getafe", 40.3057, -3.7329), R.id.viewOrigin);
        waitFor("the first stop", () -> "Getafe".equals(text(stops, R.id.txtStop1)));
        pin(stops, Fixtures.point("Móstoles", 40.3223, -3.8650), R.id.viewOrigin);
        waitFor("the second stop", () -> "Móstoles".equals(text(stops, R.id.txtStop2)));
        pin(stops, Fixtures.point("Talavera de la Reina", 39.9635, -4.8308), R.id.viewOrigin);
        waitFor("the third stop", () -> "Talavera de la Reina".equals(text(stops, R.id.txtStop3)));
    }

    /** On the publishing map: origin Madrid and destination Toledo picked on the map; then next. */
    private static TripsOptionsActivity pickOriginAndDestination(TripsMapActivity map) {
        pin(map, Fixtures.madrid(), R.id.viewOrigin);
        // After each pin the place must finish loading before the next step, or create could meet
        // the validating toast.
        loaded(map);
        pin(map, Fixtures.toledo(), R.id.viewDestination);
        loaded(map);
        click(map, R.id.lLayoutTripCreateButton);
        return next(TripsOptionsActivity.class);
    }

    /** The vehicle field opens the user's vehicles to pick from; the row showing the alias is picked. */
    private static void pickVehicle(TripsOptionsActivity options, String alias) {
        click(options, R.id.edtCreateOptionsVehicle);
        ListVehicleActivity list = next(ListVehicleActivity.class);
        // The row is matched by the alias as the list shows it, in upper case.
        row(list, alias).performClick();
        // The list finishes with the pick as its result, and backTo delivers that result to the
        // options screen.
        backTo(options, list);
    }

    /** The dates field opens the calendar; the days from tomorrow on are tapped, then confirmed. */
    private static void pickDates(TripsOptionsActivity options, int days) {
        click(options, R.id.viewCreateOptionsDateValue);
        CalendarActivity calendar = next(CalendarActivity.class);
        // Taps days 1 to days from today, so tomorrow is always the first date and today is never
        // tapped.
        for (int i = 1; i <= days; i++) {
            tapDay(calendar, i);
        }
        click(calendar, R.id.lLayoutAddDateButton);
        backTo(options, calendar);
    }

    /** Taps in the calendar the day that is daysAhead days from today (turning to the next month if needed). */
    private static void tapDay(FragmentActivity activity, int daysAhead) {
        // Built the same way the calendar builds its dates, so indexOf over the grid's DateTime
        // list can match it.
        DateTime day = day(daysAhead);
        CaldroidFragment caldroid = (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        // At most two passes: the shown month, then one turn to the next. A day further out fails
        // with the AssertionError.
        for (int turn = 0; turn < 2; turn++) {
            // The visible page fragment is the current virtual position modulo the number of
            // pages.
            GridView grid = caldroid.getFragments().get(caldroid.getCurrentVirtualPosition() % CaldroidFragment.NUMBER_OF_PAGES)
                    .getGridView();
            // The grid lays out its cells after the page shows, and getChildAt needs them.
            waitFor("the month grid", () -> grid.getChildCount() > 0);
            // The grid's date list can include days outside the month, so a found index is tapped
            // directly.
            int at = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().indexOf(day);
            if (at >= 0) {
                grid.performItemClick(grid.getChildAt(at), at, at);
                return;
            }
            caldroid.getRightArrowButton().performClick();
            // Idling the main looper lets the turned page lay out before the next pass reads it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("day not in the calendar: " + day);
    }

    /** The time field opens the time picker; the time is set and accepted. */
    private static void pickTime(TripsOptionsActivity options, int hour, int minute) {
        click(options, R.id.viewCreateOptionsTimeValue);
        // The time field opens a TimePickerDialog, taken here as the latest dialog shown.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The positive button passes the updated time on to the options screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** From the filled options, on to the routes; once they show, on with the first one to the summary with its price. */
    private static TripsResumeActivity routesToResume(TripsOptionsActivity options) {
        click(options, R.id.lLayoutCreateOptionsButton);
        TripsSelectPathActivity path = next(TripsSelectPathActivity.class);
        // The routes are ready once at least one polyline is drawn, and the first route is then
        // the selected one.
        waitFor("the routes", () -> !map(path).getPolylines().isEmpty());
        click(path, R.id.lLayoutCreateRouteButton);
        TripsResumeActivity resume = next(TripsResumeActivity.class);
        // The summary counts as ready only once its price view is shown.
        waitFor("the price", () -> resume.findViewById(R.id.txtInfoTripPrice).isShown());
        return resume;
    }

    /** The route drawn as the selected one. */
    private static Polyline blue(GoogleMap map) {
        Polyline selected = null;
        for (Polyline line : map.getPolylines()) {
            // The selected route is the polyline drawn in Color.BLUE; a second blue line fails the
            // assertion.
            if (line.getColor() == Color.BLUE) {
                assertNull("one selected route", selected);
                selected = line;
            }
        }
        assertNotNull(selected);
        return selected;
    }

    /** Taps a field that offers a list of choices and picks the one with that label. */
    private static void choose(Activity activity, int field, String label) {
        click(activity, field);
        AlertDialog choices = dialog();
        for (int i = 0; i < choices.getListView().getAdapter().getCount(); i++) {
            // Items are compared by the exact toString of each adapter entry, and the matching
            // item is tapped through the dialog's shadow.
            if (label.equals(choices.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(choices).clickOnItem(i);
                return;
            }
        }
        // No matching item fails the test with the missing label.
        throw new AssertionError(label + " not offered");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Null when no error is set, so assertEquals can also expect a field with no error.
        return error == null ? null : error.toString();
    }

    /** The day daysAhead days from today, as the calendar holds it. */
    private static DateTime day(int daysAhead) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends; for example, 31 January plus one day gives
        // 1 February.
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        return CalendarHelper.convertDateToDateTime(c.getTime());
    }

    /** That day at that time, in minutes since the epoch. */
    private static long dayAt(int daysAhead, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        // Seconds and milliseconds keep the current values, but the division by 60000 drops them.
        // For example, with 12:00:45 now, the result is the minute of 10:30:45, so 10:30.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis() / 60000;
    }

    /** The host brings a screen back to the front (pause, resume) once the one above it has finished. */
    private static void toFront(Activity activity) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause then resume, with no result delivered, unlike backTo.
        host.callActivityOnPause(activity);
        host.callActivityOnResume(activity);
    }

    /**
     * The host's part when a screen started for a result has finished: the screen below is paused, gets the
     * result and is resumed.
     */
    private static void backTo(Activity below, Activity finished) {
        // Fails early if the screen above did not finish, for example when a pick was refused.
        assertTrue(finished.isFinishing());
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(below);
        // receiveResult needs the intent the finished screen was started with, plus the result
        // code and intent it set.
        shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        host.callActivityOnResume(below);
    }

    /** Logs in by typing in the login screen the app opens at its start; returns the trips screen that follows. */
    private static TripsActivity loginAs(String mail, String password) {
        // The reset comes before launch. theSummaryShowsThePictureOfTheVehicle calls this twice
        // and needs the login screen again the second time.
        MMApplication.getInstance().reset();
        launch();
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.edtLoginMail, mail);
        type(login, R.id.edtLoginPwd, password);
        click(login, R.id.txtLoginButton);
        return next(TripsActivity.class);
    }

    /** Adds credit to the session user: a card top-up the payment stand-in then marks paid. */
    private static void topUp(String amount) throws Exception {
        // Opens a card top-up for amount on the session user. markPaid with its opId completes the
        // top-up and must return true.
        JSONObject op = RESTManager.createCardOperation(amount);
        assertTrue(backend.markPaid(String.valueOf(op.getInt("opId"))));
    }

    /** The shown row (of any shown list of the screen) whose texts contain text, once it shows. */
    private static View row(Activity activity, String text) {
        final View[] found = new View[1];
        // The lambda cannot assign a local, so the match is stored in a one-slot array.
        waitFor("a row showing " + text, () -> (found[0] = findRow(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    private static View findRow(View view, String text) {
        // Hidden views and everything under them are skipped, so rows of a tab not on screen never
        // match.
        if (!view.isShown()) {
            return null;
        }
        // A ListView is not searched deeper: each laid-out child row is checked as a whole, and
        // the first that contains the text is returned.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (screenText(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        } else if (view instanceof ViewGroup) {
            // Other groups are searched depth first in child order, and the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = findRow(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
