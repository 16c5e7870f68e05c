/*
 * Tests the app's driver-related screens in Robolectric: driver profiles and reviews, friends in
 * common, favourite drivers, driver search, trips offered for a kept search, coincidence stops and
 * cancellation approval. Each test first builds server state through Fixtures and direct
 * RESTManager calls, then logs in through the UI with loggedIn, moves between screens with click,
 * clickRow and next, and polls visible text with waitFor and screenText. The application's session
 * user changes with every registration or login, so the order of those calls decides who owns each
 * vehicle, trip, request or upload. The backend object keeps a list of pushes per user as int
 * arrays, read through lastPush; tapNotification turns a push JSON into the intent its
 * notification opens.
 */
package es.zenravia.mokmok;

import static es.zenravia.mokmok.ProfileJobsTest.loggedIn;
import static es.zenravia.mokmok.ProfileJobsTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import es.zenravia.mokmok.activities.DriverSearchActivity;
import es.zenravia.mokmok.activities.InfoDriverActivity;
import es.zenravia.mokmok.activities.InfoTripActivity;
import es.zenravia.mokmok.activities.ListDriversActivity;
import es.zenravia.mokmok.activities.ListFriendsActivity;
import es.zenravia.mokmok.activities.PushAddStopsActivity;
import es.zenravia.mokmok.activities.QualificationListActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.activities.TripsAvailableActivity;
import es.zenravia.mokmok.activities.TripsHistoryActivity;
import es.zenravia.mokmok.adapters.MMTripsSearchSectionAdapter;
import es.zenravia.mokmok.model.MMDayTripExtended;
import es.zenravia.mokmok.model.MMDriver;
import es.zenravia.mokmok.model.MMPoint;
import es.zenravia.mokmok.model.MMRequestRoute;
import es.zenravia.mokmok.model.MMTrip;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.service.RESTManager;

/** Drivers, friends, favourites, offered trips, coincidences, cancellation approvals. */
public class DriversJobsTest extends AppTestBase {

    /**
     * The one password that every registration, login and loggedIn call in this class uses.
     */
    private static final String PWD = "secret1";

    // ---------------------------------------------------------------- jobs

    /** From a past trip's screen, the driver's profile, his open trips and the reviews he got. */
    @Test
    public void aPassengerSeesTheDriversProfileTripsAndReviewsFromHerPastTrip() {
        // registerComplete leaves Luis as the session user, so the vehicle and the trip below
        // belong to him.
        MMUser luis = Fixtures.registerComplete("luis@example.com", PWD, "Luis");
        int vehicle = Fixtures.addVehicle("Golf", "1234BBB");
        // publishTrip yields a request id, and datedTrip turns it into the id of the dated trip
        // that the passenger calls need.
        int past = datedTrip(Fixtures.publishTrip(vehicle, inMinutes(120), Fixtures.madrid(), Fixtures.toledo()));
        Fixtures.registerComplete("ana@example.com", PWD, "Ana");
        paidCredit("20");
        // Ana is now the session user, and her credit was topped up just before this; 0 is the
        // success code of the request.
        assertEquals(0, RESTManager.wsPassengerRequest(past, 0, 0, 1).intValue());
        // Ana is read here, while she is still the session user, because the next login replaces
        // her.
        MMUser ana = MMApplication.getInstance().getUserData();
        login("luis@example.com");
        RESTManager.wsConfirmRequests(ana.getId(), past);
        // The trip leaves 120 minutes after the real time, so moving the backend clock two hours
        // brings it to departure, where a position can be confirmed.
        backend.shiftClock(2 * Fixtures.HOUR);
        assertEquals(0, RESTManager.wsConfirmPosition(past, 40.4168, -3.7038).intValue());
        // Three more hours put the first trip in the past; the new trip, 24 hours after the real
        // time, is still about 19 hours ahead of the shifted clock, so it stays open.
        backend.shiftClock(3 * Fixtures.HOUR);
        Fixtures.publishTrip(vehicle, inMinutes(24 * 60), Fixtures.madrid(), Fixtures.toledo());
        login("ana@example.com");
        MMDriver driver = new MMDriver();
        driver.setId(luis.getId());
        // Ana rates Luis on that past trip; the four 8s and the text form the single review that
        // the profile counts below.
        assertEquals(0, RESTManager.qualifyDriver(driver, past, 8, 8, 8, 8, "Puntual y amable").intValue());

        TripsActivity trips = loggedIn("ana@example.com", PWD);
        click(trips, R.id.imgAction);
        TripsHistoryActivity history = next(TripsHistoryActivity.class);
        clickRow(history.findViewById(2), 0);
        InfoTripActivity trip = next(InfoTripActivity.class);
        click(trip, R.id.lLayoutInfoTripDriver);
        InfoDriverActivity info = next(InfoDriverActivity.class);
        // The expected comment label is the string formatted with a count of 1, matching the one
        // review given above.
        String comments = info.getString(R.string.info_driver_comments, 1);
        // rows waits until at least one clickable row is shown; exactly one is expected because
        // the past trip is no longer open.
        List<View> open = rows(info.findViewById(R.id.listInfoUser), 0);
        assertEquals(1, open.size());
        assertTrue(screenText(open.get(0)).contains("Madrid - Toledo"));
        String profile = screenText(info.getWindow().getDecorView());
        assertTrue(profile, profile.contains("LUIS") && profile.contains(comments));

        click(info, R.id.txtInfoUserComments);
        QualificationListActivity reviews = next(QualificationListActivity.class);
        waitFor("the review", () -> screenText(reviews.getWindow().getDecorView()).contains("Puntual y amable"));
        assertTrue(screenText(reviews.getWindow().getDecorView()).contains("Ana"));
    }

    /** Friends in common with a driver, each with its picture; a friend's row opens that friend's Facebook page. */
    @Test
    public void aPassengerSeesTheFriendsSheSharesWithADriverAndOpensOnesPage() {
        // facebookUser leaves each new user as the session user, so the profilePicture call that
        // follows uploads that user's picture: blue for Pablo, red for Eva.
        MMUser pablo = facebookUser("pablo-token", "pablo@example.com", "Pablo");
        profilePicture(Color.BLUE);
        MMUser eva = facebookUser("eva-token", "eva@example.com", "Eva");
        profilePicture(Color.RED);
        MMUser luis = facebookUser("luis-token", "luis@example.com", "Luis");
        // Published while Luis is the session user, so the search further down finds him as a
        // driver.
        Fixtures.publishTrip(Fixtures.addVehicle("Golf", "1234BBB"), inMinutes(120), Fixtures.madrid(), Fixtures.toledo());
        MMUser ana = facebookUser("ana-token", "ana@example.com", "Ana");
        // Both friends are linked to Ana and to Luis, which makes both of them friends in common.
        for (MMUser friend : new MMUser[] { pablo, eva }) {
            backend.befriend(ana.getId(), friend.getId());
            backend.befriend(luis.getId(), friend.getId());
        }

        DriverSearchActivity search = searchDrivers(driverSearch(loggedIn("ana@example.com", PWD)), "Luis");
        clickRow(search.findViewById(R.id.listSearchDrivers), 0);
        InfoDriverActivity info = next(InfoDriverActivity.class);
        // The label is formatted with a count of 2, one for each shared friend.
        assertEquals(info.getString(R.string.info_driver_facebook_friends, 2),
                ((TextView) info.findViewById(R.id.txtInfoUserFacebook)).getText().toString());
        click(info, R.id.txtInfoUserFacebook);
        ListFriendsActivity friends = next(ListFriendsActivity.class);
        ListView list = friends.findViewById(R.id.listDrivers);
        List<View> rows = rows(list, 1);
        // Names are shown in upper case, in the order Pablo then Eva, one line each.
        assertEquals("PABLO\nEVA\n", screenText(list));
        int[] colors = { Color.BLUE, Color.RED };
        for (int i = 0; i < 2; i++) {
            // The adapter gives a row's picture the row's position as id.
            ImageView picture = rows.get(i).findViewById(i);
            int color = colors[i];
            // Pictures load asynchronously, so the check polls until a bitmap is set and its
            // top-left pixel has the colour uploaded for that friend.
            waitFor("friend " + i + "'s picture", () -> picture.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0) == color);
        }
        clickRow(list, 0);
        // Clicking a friend's row starts a view intent whose data string must equal the Facebook
        // value stored for Pablo.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(pablo.getFacebook(), page.getDataString());
    }

    /** A driver found by the search is added to the favourites, the list shows him, then he is removed. */
    @Test
    public void aPassengerAddsADriverToHerFavouritesAndRemovesHim() {
        driverWithTrip("luis@example.com", "Luis");
        Fixtures.registerComplete("ana@example.com", PWD, "Ana");

        // Menu entry 5 of the side menu opens the favourite drivers list; with no favourites yet,
        // it shows the empty text.
        ListDriversActivity favourites = menu(loggedIn("ana@example.com", PWD), 5, ListDriversActivity.class);
        waitFor("the empty favourites", () -> favourites.findViewById(R.id.txtDriversEmpty).isShown());
        click(favourites, R.id.imgAction);
        DriverSearchActivity search = searchDrivers(next(DriverSearchActivity.class), "Luis");
        clickRow(search.findViewById(R.id.listSearchDrivers), 0);
        InfoDriverActivity found = next(InfoDriverActivity.class);
        // The action icon on a driver's profile adds him to the favourites, and a toast confirms
        // it.
        click(found, R.id.imgAction);
        waitFor("the added toast", () -> found.getString(R.string.info_driver_add_ok).equals(ShadowToast.getTextOfLatestToast()));
        click(found, R.id.imgBack);
        click(search, R.id.imgBack);
        // Going back closes both the profile and the search, leaving the favourites screen
        // underneath them.
        assertTrue(found.isFinishing() && search.isFinishing());
        // The favourites screen stayed in the background while the others were open; pausing and
        // resuming it matches the user returning to it, after which its new row is awaited.
        resume(favourites);
        ListView list = favourites.findViewById(R.id.listDrivers);
        waitFor("the favourite's row", () -> screenText(list).contains("LUIS"));

        clickRow(list, 0);
        InfoDriverActivity info = next(InfoDriverActivity.class);
        // On a profile opened from the favourites, the same icon asks for confirmation to remove
        // him.
        click(info, R.id.imgAction);
        AlertDialog confirm = dialog();
        assertEquals(info.getString(R.string.info_driver_remove), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", info::isFinishing);
        assertEquals(info.getString(R.string.info_driver_remove_ok), ShadowToast.getTextOfLatestToast());
        resume(favourites);
        waitFor("the empty favourites", () -> favourites.findViewById(R.id.txtDriversEmpty).isShown());
        // Besides the screen's empty text, the server's own favourites list must also be empty.
        assertTrue(((ArrayList<?>) RESTManager.wsGetDrivers()).isEmpty());
    }

    /** The side menu's favourite drivers, one opening the driver's profile. */
    @Test
    public void aPassengerBrowsesHerFavouriteDriversFromTheSideMenu() {
        MMUser luis = driverWithTrip("luis@example.com", "Luis");
        // Marta also drives, but only Luis is added below, so her absence from the list shows that
        // only favourites appear.
        driverWithTrip("marta@example.com", "Marta");
        Fixtures.registerComplete("ana@example.com", PWD, "Ana");
        // Ana, now the session user, adds Luis directly through the service, with 0 as the success
        // code.
        assertEquals(0, RESTManager.wsAddDriver(luis.getId()).intValue());

        ListDriversActivity favourites = menu(loggedIn("ana@example.com", PWD), 5, ListDriversActivity.class);
        ListView list = favourites.findViewById(R.id.listDrivers);
        waitFor("the favourite's row", () -> screenText(list).contains("LUIS"));
        assertFalse(screenText(list).contains("MARTA"));
        clickRow(list, 0);
        InfoDriverActivity info = next(InfoDriverActivity.class);
        assertTrue(screenText(info.getWindow().getDecorView()).contains("LUIS"));
        assertTrue(screenText(rows(info.findViewById(R.id.listInfoUser), 0).get(0)).contains("Madrid - Toledo"));
    }

    /** The search lists the drivers whose name holds the text typed; users who drive nothing are left out. */
    @Test
    public void aPassengerSearchesDriversByName() {
        // Only Luis and Marta publish trips; Luisa registers without driving, so she must not be
        // found even though her name also starts with Luis.
        driverWithTrip("luis@example.com", "Luis Martín");
        driverWithTrip("marta@example.com", "Marta Ruiz");
        Fixtures.registerComplete("luisa@example.com", PWD, "Luisa Gómez");
        Fixtures.registerComplete("ana@example.com", PWD, "Ana");

        // The lowercase, unaccented text "martin" is asserted to find "LUIS MARTÍN", so the search
        // matches regardless of case and accent.
        DriverSearchActivity search = searchDrivers(driverSearch(loggedIn("ana@example.com", PWD)), "martin");
        String rows = screenText(search.findViewById(R.id.listSearchDrivers));
        assertTrue(rows, rows.contains("LUIS MARTÍN") && !rows.contains("MARTA") && !rows.contains("LUISA"));
        clickRow(search.findViewById(R.id.listSearchDrivers), 0);
        assertTrue(screenText(next(InfoDriverActivity.class).getWindow().getDecorView()).contains("LUIS MARTÍN"));
    }

    /** DriverSearchActivity's input check: fewer than 3 letters searches nothing and marks the field. */
    @Test
    public void theDriverSearchRefusesFewerThanThreeLetters() {
        driverWithTrip("luis@example.com", "Luis");
        Fixtures.registerComplete("ana@example.com", PWD, "Ana");
        DriverSearchActivity search = driverSearch(loggedIn("ana@example.com", PWD));
        EditText field = search.findViewById(R.id.edtSearchDriver);
        // An empty text and a two-letter text are both checked, each through a full type-and-click
        // cycle.
        for (String text : new String[] { "", "Lu" }) {
            type(search, R.id.edtSearchDriver, text);
            click(search, R.id.imgSearchDriver);
            waitFor("the field's error", () -> field.getError() != null);
            assertEquals(search.getString(R.string.error_search_lenght), String.valueOf(field.getError()));
            // The results layout stays hidden, which shows that no search was run.
            assertFalse(search.findViewById(R.id.lLayoutList).isShown());
        }
    }

    /** A listed trip that comes without its driver still shows its row, with no driver's name. */
    @Test
    @SuppressWarnings("unchecked")
    public void aListedTripWithoutItsDriverStillShowsItsRow() {
        MMUser luis = driverWithTrip("luis@example.com", "Luis");
        // The first trip Luis drives, fetched as the listing would get it; removing its driver
        // imitates a listing that lacks one.
        MMTripExtended trip = ((ArrayList<MMTripExtended>) RESTManager.wsGetDriverTrips(luis.getId())).get(0);
        trip.setDriver(null);
        // The adapter takes days that hold trips, so the single trip is wrapped in a single day.
        MMDayTripExtended day = new MMDayTripExtended();
        day.getTrips().add(trip);
        ArrayList<MMDayTripExtended> days = new ArrayList<MMDayTripExtended>(List.of(day));
        // The adapter is built on a plain Activity set up by Robolectric; getRowView(0, 0, …) asks
        // for the first row of the first section, with no view to reuse.
        View row = new MMTripsSearchSectionAdapter(Robolectric.buildActivity(Activity.class).setup().get(),
                R.layout.item_trip_user, days, false, 0).getRowView(0, 0, null, null);
        assertEquals("Madrid - Toledo", ((TextView) row.findViewById(R.id.item_trip_name)).getText().toString());
        // The driver's name field falls back to an empty text instead of failing.
        assertEquals("", ((TextView) row.findViewById(R.id.item_trip_name_driver)).getText().toString());
    }

    /** Push 10 for a kept search opens the trips offered for it; a row opens the trip. */
    @Test
    public void aPushForAnEarlierSearchShowsTheTripsOfferedForIt() {
        long departure = inMinutes(24 * 60);
        Fixtures.registerComplete("ana@example.com", PWD, "Ana");
        MMUser ana = MMApplication.getInstance().getUserData();
        // Ana searches with a 5000 m radius at both ends before any trip exists, so the search
        // finds nothing and is kept.
        search(ana, Fixtures.madrid(), Fixtures.toledo(), departure, 5000);
        // The matching trip is published afterwards; the backend then sends Ana a push of type 10,
        // whose second element is the id of the kept search.
        driverWithTrip("luis@example.com", "Luis", departure, Fixtures.madrid(), Fixtures.toledo());
        int wish = lastPush(ana, 10)[1];

        loggedIn("ana@example.com", PWD);
        // The push carries the route and day as loc-args, as the app's notification expects them.
        TripsAvailableActivity offered = start(tapNotification(pushJson(10, wish, "Madrid - Toledo", "mañana")));
        ListView list = offered.findViewById(3);
        // The offered row shows the route, followed by the driver's name on the next line.
        waitFor("the offered trip", () -> screenText(list).contains("Madrid - Toledo\nLuis"));
        clickRow(list, 0);
        InfoTripActivity trip = next(InfoTripActivity.class);
        assertTrue(screenText(trip.getWindow().getDecorView()).contains("Toledo"));
    }

    /** Push 26, a driver added stops for the passenger's search: the route, then his trips, then one. */
    @Test
    public void aPushForANewCoincidenceShowsTheRouteAndTheDriversTrips() {
        long departure = inMinutes(24 * 60);
        // Getafe and Illescas are the passenger's own ends, at points other than the trip's Madrid
        // and Toledo stops.
        MMPoint getafe = Fixtures.point("Getafe", 40.2783, -3.7847), illescas = Fixtures.point("Illescas", 40.0013, -3.9464);
        MMUser luis = driverWithTrip("luis@example.com", "Luis", departure, Fixtures.madrid(), Fixtures.toledo());
        // Read while Luis is the session user, so the first trip listed is his, and its request id
        // is the one the stops are added to.
        int reqId = ((ArrayList<MMTrip>) RESTManager.wsGetTrips()).get(0).getReqId();
        Fixtures.registerComplete("ana@example.com", PWD, "Ana");
        MMUser ana = MMApplication.getInstance().getUserData();
        // A 1000 m radius around Getafe and Illescas; the resulting coincidence reaches Luis as a
        // push of type 25, whose second element is its id.
        search(ana, getafe, illescas, departure, 1000);
        int coincidence = lastPush(luis, 25)[1];
        login("luis@example.com");
        ArrayList<MMPoint> stops = new ArrayList<MMPoint>();
        ArrayList<LatLng> line = new ArrayList<LatLng>();
        // Each stop goes both into the stop list and, as a LatLng, into the route's line, in the
        // order Madrid, Getafe, Illescas, Toledo.
        for (MMPoint p : new MMPoint[] { Fixtures.madrid(), getafe, illescas, Fixtures.toledo() }) {
            stops.add(p);
            line.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        assertEquals(0, RESTManager.coincidenceAddStops(coincidence, reqId, stops,
                new MMRequestRoute(70.0, 3600, false, 0.0, line)));
        // Adding the stops sends Ana a push of type 26 that carries the same coincidence id.
        assertEquals(coincidence, lastPush(ana, 26)[1]);

        loggedIn("ana@example.com", PWD);
        PushAddStopsActivity added = start(tapNotification(pushJson(26, coincidence)));
        // The screen has loaded the route once the map holds at least one polyline.
        waitFor("the route on the map", () -> !((SupportMapFragment) added.getSupportFragmentManager()
                .findFragmentById(R.id.mapMain)).getMap().getPolylines().isEmpty());
        click(added, R.id.txtAddStopsPassengerDates);
        TripsAvailableActivity offered = next(TripsAvailableActivity.class);
        ListView list = offered.findViewById(3);
        clickRow(list, 0);
        InfoTripActivity trip = next(InfoTripActivity.class);
        // Opening the trip from a coincidence shows a dialog about the origin stop, before the
        // stop list is checked.
        assertEquals(trip.getString(R.string.info_trip_origin_stop), shadowOf(dialog()).getMessage().toString());
        String shown = screenText(trip.getWindow().getDecorView());
        // The passenger's stops appear between the trip's ends in the order they were added.
        assertTrue(shown, shown.contains("Madrid\n- Getafe") && shown.contains("- Illescas"));
    }

    /** Push 2, a confirmed passenger cancelled: the driver approves in the open screen and she gets her money back. */
    @Test
    public void aDriverApprovesAPassengersCancellationFromThePush() {
        driverWithTrip("luis@example.com", "Luis");
        int trip = ((ArrayList<MMTrip>) RESTManager.wsGetTrips()).get(0).getId();
        Fixtures.registerComplete("ana@example.com", PWD, "Ana");
        MMUser ana = MMApplication.getInstance().getUserData();
        paidCredit("20");
        // Ana asks for one seat on Luis's trip, and Luis then confirms her, so her cancellation
        // below counts as a confirmed one.
        assertEquals(0, RESTManager.wsPassengerRequest(trip, 0, 0, 1).intValue());
        login("luis@example.com");
        RESTManager.wsConfirmRequests(ana.getId(), trip);
        login("ana@example.com");
        // The credit is read after the seat was paid, so a refund must raise it above this value.
        double paid = (Double) RESTManager.wsGetCredit().getObject();
        assertEquals(0, RESTManager.wsPassengerCancel(trip).intValue());
        MMUser luis = byMail("luis@example.com");
        // A push of type 2 to Luis: its second element goes into the push id and its third into
        // userCancelId.
        int[] cancelled = lastPush(luis, 2);

        TripsActivity open = loggedIn("luis@example.com", PWD);
        JSONObject push = pushJson(2, cancelled[1], "Ana", "Madrid - Toledo", "mañana");
        try {
            push.put("userCancelId", String.valueOf(cancelled[2]));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The returned intent is not used here; with the driver's trips screen open, the push
        // shows its dialog in that screen instead.
        tapNotification(push);
        AlertDialog approve = dialog();
        // The expected text is trimmed so that surrounding whitespace in the resource does not
        // break the match.
        assertTrue(shadowOf(approve).getMessage().toString().contains(open.getString(R.string.notify_pass_confirmed_anuled).trim()));
        assertTrue(shadowOf(approve).getMessage().toString().startsWith(
                open.getString(R.string.notif_passenger_confirmed_anuled, "Ana", "Madrid - Toledo", "mañana")));
        approve.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Approving sends Ana a push of type 15, and that push is the sign that the server handled
        // the approval.
        waitFor("the approval", () -> lastPushOrNull(ana, 15) != null);
        login("ana@example.com");
        // Logging back in as Ana shows that her credit rose above what remained after paying.
        assertTrue((Double) RESTManager.wsGetCredit().getObject() > paid);
    }

    // ---------------------------------------------------------------- helpers

    private static long inMinutes(long minutes) {
        // Drops the seconds of the current time before adding the minutes: at 10:37:42, a call
        // with 120 gives exactly 12:37:00 in epoch milliseconds.
        return (System.currentTimeMillis() / 60000L + minutes) * 60000L;
    }

    private static MMUser driverWithTrip(String mail, String name) {
        // Defaults to a Madrid to Toledo trip that leaves two whole minutes-rounded hours after
        // the real time.
        return driverWithTrip(mail, name, inMinutes(120), Fixtures.madrid(), Fixtures.toledo());
    }

    /** A registered driver with a vehicle and one trip; leaves him as the session user. */
    private static MMUser driverWithTrip(String mail, String name, long departure, MMPoint... stops) {
        MMUser driver = Fixtures.registerComplete(mail, PWD, name);
        // Prefixing the plate with the driver's id gives each driver a different plate, for
        // example "7234BBB" for id 7.
        Fixtures.publishTrip(Fixtures.addVehicle("Golf", driver.getId() + "234BBB"), departure, stops);
        return driver;
    }

    /** The dated trip (id) the session driver's trip reqId made. */
    @SuppressWarnings("unchecked")
    private static int datedTrip(int reqId) {
        // Only the session user's trips are searched, so the caller must still be logged in as the
        // driver who published the request.
        for (MMTrip t : (ArrayList<MMTrip>) RESTManager.wsGetTrips())
            if (t.getReqId() == reqId)
                return t.getId();
        // Fails the test when no dated trip comes from the request.
        throw new AssertionError("no dated trip for " + reqId);
    }

    /** A registered user who links a Facebook account through the app's call; left as the session user. */
    private static MMUser facebookUser(String token, String mail, String name) {
        Fixtures.registerComplete(mail, PWD, name);
        // The user is read back after the Facebook link, so the returned copy carries the linked
        // account that the friends test compares with the page intent.
        assertEquals(0, RESTManager.wsUpdateFacebook(token).intValue());
        return MMApplication.getInstance().getUserData();
    }

    /** A profile picture of one colour, uploaded for the session user through the app's call. */
    private static void profilePicture(int color) {
        // Only a non-null answer from the upload counts as success.
        assertTrue(RESTManager.wsUploadPicture(Fixtures.picture(color)) != null);
    }

    private static void login(String mail) {
        assertEquals(0, RESTManager.wsLogin(mail, PWD).intValue());
    }

    private static MMUser byMail(String mail) {
        // Logs in to read the user, which leaves that user as the session user.
        login(mail);
        return MMApplication.getInstance().getUserData();
    }

    /** A card top-up of the session user, marked paid. */
    private static void paidCredit(String amount) {
        try {
            // The card operation's answer holds opId; marking that operation paid must succeed,
            // and a JSON error ends the test with an AssertionError.
            assertTrue(backend.markPaid(String.valueOf(RESTManager.createCardOperation(amount).getInt("opId"))));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A search of the session user that finds nothing, kept by the replacement as a wish. */
    private static void search(MMUser user, MMPoint origin, MMPoint destination, long departure, double meters) {
        // The departure margin is one hour, one passenger is requested, and the same radius is
        // used around origin and destination.
        MMTripRequestData data = new MMTripRequestData();
        data.setUserId(user.getId());
        data.setOrigin(origin);
        data.setDestination(destination);
        data.setDepartureTime(departure);
        data.setDepartureMarginTime(Fixtures.HOUR);
        data.setPassengers(1);
        data.setOriginDistance(meters);
        data.setDestinationDistance(meters);
        // The search result is ignored; only the wish the backend keeps from it matters to the
        // callers.
        RESTManager.wsSearchTrips(data);
    }

    private static int[] lastPushOrNull(MMUser user, int type) {
        int[] last = null;
        // Pushes are scanned in stored order, so a later push of the same type replaces an earlier
        // one; null means none of that type was sent.
        for (int[] p : backend.pushes(user.getId()))
            if (p[0] == type)
                last = p;
        return last;
    }

    private static int[] lastPush(MMUser user, int type) {
        int[] last = lastPushOrNull(user, type);
        // lastPush fails the test when no push of that type exists, and the message names the type
        // and the user's id.
        assertTrue("no push " + type + " for user " + user.getId(), last != null);
        return last;
    }

    /** Side menu → favourite drivers → the search icon. */
    private static DriverSearchActivity driverSearch(TripsActivity from) {
        // Opens the favourite drivers list from the side menu, then its search icon.
        click(menu(from, 5, ListDriversActivity.class), R.id.imgAction);
        return next(DriverSearchActivity.class);
    }

    /** Types the text into the driver search and runs it; waits for the answer. */
    private static DriverSearchActivity searchDrivers(final DriverSearchActivity search, String text) {
        type(search, R.id.edtSearchDriver, text);
        click(search, R.id.imgSearchDriver);
        // Waits for either outcome, results or the empty text, so a search that finds nobody also
        // returns.
        waitFor("the search's answer", () -> search.findViewById(R.id.listSearchDrivers).isShown()
                || search.findViewById(R.id.txtSearchDriversEmpty).isShown());
        return search;
    }

    /** The rows a list shows (its children that take clicks), once it shows more than index of them. */
    private static List<View> rows(View view, int index) {
        final ListView list = (ListView) view;
        final List<View> rows = new ArrayList<View>();
        // The list is rebuilt on every poll, because its children can change between polls.
        waitFor("row " + index, () -> {
            rows.clear();
            // While the list is hidden no row is collected; children without a click listener are
            // skipped, so index counts only clickable rows.
            for (int i = 0; list.isShown() && i < list.getChildCount(); i++)
                if (list.getChildAt(i).hasOnClickListeners())
                    rows.add(list.getChildAt(i));
            // Holds once a row exists at the given index, for example at least one row when index
            // is 0.
            return rows.size() > index;
        });
        return rows;
    }

    private static void clickRow(View list, int index) {
        // performClick returns true only when a click listener ran, so the assertion shows that
        // the row reacted.
        assertTrue(rows(list, index).get(index).performClick());
    }

    /** The host resumes a screen the user comes back to. */
    private static void resume(Activity activity) {
        // Pause then resume, through the instrumentation, runs the screen's lifecycle callbacks in
        // that order.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    private static JSONObject pushJson(int type, int id, String... args) {
        try {
            JSONArray locArgs = new JSONArray();
            for (String a : args)
                locArgs.put(a);
            // Type and id are put as strings: pushJson(10, 4, "a") gives
            // {"type":"10","id":"4","loc-args":["a"]}.
            return new JSONObject().put("type", String.valueOf(type)).put("id", String.valueOf(id)).put("loc-args", locArgs);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers a push as the host does and returns the intent its notification opens. */
    private static Intent tapNotification(JSONObject json) {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count of notifications is taken first, so the wait below can tell when this push has
        // posted a new one.
        final int before = shadowOf(manager).size();
        // A C2DM receive broadcast limited to the app's package and category, with the JSON in the
        // message extra.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("es.zenravia.mokmok")
                .setPackage("es.zenravia.mokmok").putExtra("message", json.toString()));
        waitFor("the notification", () -> shadowOf(manager).size() > before);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The newest notification is the one this push posted; its content intent is unwrapped to
        // the intent it would start, which callers pass to start.
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }
}
