/*
 * Checks two base pieces of the app. First, a new application object, once given the host's base
 * context and created, becomes the shared instance and brings back the registered user; after
 * reset, another new instance brings back none. Second, the transactions section adapter turns a
 * list of days into one flat list in which each day's header comes before that day's transactions.
 * The day helper builds those days.
 */
package es.zenravia.mokmok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import es.zenravia.mokmok.activities.TransactionsListActivity;
import es.zenravia.mokmok.adapters.MMTransactionsSectionAdapter;
import es.zenravia.mokmok.model.MMDayTransactions;
import es.zenravia.mokmok.model.MMTransaction;
import es.zenravia.mokmok.model.MMUser;

/** The app's own base classes that every screen rests on. */
public class AppClassesTest extends AppTestBase {

    @Test
    public void theLoggedInUserIsBackAfterARestart() {
        // The user registered here is the one the new instance's onCreate is expected to restore.
        Fixtures.register("ana@example.com", "secret1", "Ana");
        MMApplication restarted = new MMApplication();
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection. A bare
        // new MMApplication() has no base context until this runs, and onCreate needs one.
        ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        restarted.onCreate();
        // The instance created last is the one getInstance hands back.
        assertSame(restarted, MMApplication.getInstance());
        MMUser user = restarted.getUserData();
        assertEquals("ana@example.com", user.getEmail());

        // reset clears what the next onCreate would restore, so the second instance finds no user.
        restarted.reset();
        MMApplication again = new MMApplication();
        ReflectionHelpers.callInstanceMethod(again, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        again.onCreate();
        assertEquals(null, again.getUserData());
    }

    @Test
    public void aSectionedListMapsPositionsToHeadersAndRows() {
        // The days are 90,000,000 ms (25 hours) apart and hold two transactions and one.
        MMDayTransactions first = day(1000L, 2);
        MMDayTransactions second = day(90000000L, 1);
        TransactionsListActivity activity = Robolectric.buildActivity(TransactionsListActivity.class).get();
        MMTransactionsSectionAdapter adapter = new MMTransactionsSectionAdapter(activity, 0,
                new ArrayList<MMDayTransactions>(Arrays.asList(first, second)));
        // 5 = two headers + 2 + 1 rows. Positions 0 and 3 are the headers, 1–2 are the first day's
        // rows and 4 is the second day's row.
        assertEquals(5, adapter.getCount());
        assertSame(first, adapter.getItem(0));
        assertSame(first.getTransactions().get(1), adapter.getItem(2));
        assertSame(second, adapter.getItem(3));
        assertSame(second.getTransactions().get(0), adapter.getItem(4));
        // A header position is not enabled, so the list never treats it as a pressable row.
        assertFalse(adapter.isEnabled(3));
        // Both headers share one view type, and it differs from a row's type.
        assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(3));
        assertFalse(adapter.getItemViewType(0) == adapter.getItemViewType(4));
    }

    /**
     * Transaction i gets the date plus i and the amount i + 1. For count 2 that gives dates date
     * and date+1, with amounts 1 and 2.
     */
    private static MMDayTransactions day(long date, int count) {
        MMDayTransactions day = new MMDayTransactions();
        day.setDateSelected(date);
        ArrayList<MMTransaction> transactions = new ArrayList<MMTransaction>();
        for (int i = 0; i < count; i++) {
            MMTransaction t = new MMTransaction();
            t.setDate(date + i);
            t.setAmount(i + 1);
            transactions.add(t);
        }
        day.setTransactions(transactions);
        return day;
    }
}
