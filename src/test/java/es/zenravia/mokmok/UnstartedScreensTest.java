/*
 * Robolectric tests that start two screens straight from an intent carrying the extras each reads.
 * The first builds a driver's trip with two dates through RESTManager and hands it to
 * InfoTripsRequestActivity as JSON. The second starts ListSelectDatesActivity with one date and
 * adds a second through AddDateActivity. AddDateActivity's result is passed back to the list by
 * hand, and the test then checks that both dates show.
 */
package es.zenravia.mokmok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import es.zenravia.mokmok.activities.AddDateActivity;
import es.zenravia.mokmok.activities.InfoTripsRequestActivity;
import es.zenravia.mokmok.activities.ListSelectDatesActivity;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.service.RESTManager;

/** Screens nothing in the app starts, started by the host with the extras they read. */
public class UnstartedScreensTest extends AppTestBase {

    /**
     * One day in milliseconds, since it is added to System.currentTimeMillis(); for example, 2 *
     * DAY puts a date 48 hours ahead.
     */
    private static final long DAY = 24 * Fixtures.HOUR;

    /**
     * Long form of a date in the default locale: weekday, two-digit day, month name and four-digit
     * year. Matching the day alone keeps the check independent of the hour the screen prints.
     */
    private static String day(long date) {
        return new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault()).format(new Date(date));
    }

    /**
     * Counts the literal occurrences of part. The split limit of -1 keeps trailing empty pieces,
     * so "a-b a-b" split on "a-b" gives ["", " ", ""], that is 3 pieces and 2 occurrences. Without
     * the limit a text ending in part would count one too few.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void infoTripsRequestListsTheDatesOfTheTrip() {
        Context ctx = RuntimeEnvironment.getApplication();
        int driverId = Fixtures.registerComplete("dan@example.com", "secret1", "Dan").getId();
        int reqId = Fixtures.publishTrip(Fixtures.addVehicle("Coche", "1234ABC"), System.currentTimeMillis() + 2 * DAY,
                Fixtures.madrid(), Fixtures.toledo());
        // A second date three days out joins the one the trip was published with; a negative
        // result fails the test.
        assertTrue(RESTManager.wsAddTripDates(reqId,
                new ArrayList<Long>(Arrays.asList(System.currentTimeMillis() + 3 * DAY))) >= 0);
        Fixtures.registerComplete("ana@example.com", "secret1", "Ana");
        // The cast needs the unchecked suppression above, because wsGetDriverTrips returns an
        // untyped value.
        MMTripExtended trip = ((ArrayList<MMTripExtended>) RESTManager.wsGetDriverTrips(driverId)).get(0);

        Activity screen = start(new Intent(ctx, InfoTripsRequestActivity.class).putExtra("reqId", trip.getReqId())
                .putExtra("trip", trip.toJSONData().toString()));
        View root = screen.getWindow().getDecorView();
        // One "Madrid - Toledo" row per date, so exactly 2 for the published date plus the added
        // one.
        waitFor("the trip's two dates", () -> count(screenText(root), "Madrid - Toledo") == 2);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void listSelectDatesAddsADateThatAddDateAccepts() {
        Context ctx = RuntimeEnvironment.getApplication();
        long first = System.currentTimeMillis() + 2 * DAY;
        ListSelectDatesActivity list = start(new Intent(ctx, ListSelectDatesActivity.class)
                .putExtra("dates", new ArrayList<Long>(Arrays.asList(first))));
        View root = list.getWindow().getDecorView();
        waitFor("the first date", () -> screenText(root).contains(day(first)));

        // The button opens AddDateActivity, which next() picks up as the started screen.
        click(list, R.id.lLayoutSelectDatesButton);
        AddDateActivity add = next(AddDateActivity.class);
        // the picker starts at the present moment, which is no longer in the future
        click(add, R.id.lLayoutAddDateButton);
        AlertDialog invalid = dialog();
        assertEquals(add.getString(R.string.error_invalid_date), shadowOf(invalid).getMessage().toString());
        invalid.dismiss();
        assertFalse(add.isFinishing());

        // Only the date moves five days ahead and the minute is set; the other time fields keep
        // the present values, so the result is still in the future.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 5);
        ((DatePicker) add.findViewById(R.id.dpResult)).updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH),
                later.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) add.findViewById(R.id.tpResult)).setCurrentMinute(5);
        // The time label prints minutes as ":05h"; the label's own text is the failure message.
        assertTrue(screenText(add.findViewById(R.id.txtTime)), screenText(add.findViewById(R.id.txtTime)).contains(":05h"));
        click(add, R.id.lLayoutAddDateButton);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result is passed to the list by hand because the started screen's result is not
        // delivered on its own here.
        shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());

        waitFor("the added date", () -> screenText(root).contains(day(later.getTimeInMillis())));
        assertTrue(screenText(root).contains(day(first)));
    }
}
