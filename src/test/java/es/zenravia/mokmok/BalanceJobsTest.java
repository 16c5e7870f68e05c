/*
 * Drives the balance screen the way a user would. Each test logs Ana in through the app's start,
 * opens menu entry 7 and waits until the credit is shown. It then checks the card top-up hand-off
 * to the payment page, a withdrawal with its fee dialog, field validation, the login detour when
 * nobody is signed in, and the movements list. Credit is set up or checked straight through
 * RESTManager and the backend replacement. A top-up counts only after the test marks its operation
 * paid.
 */
package es.zenravia.mokmok;

import static es.zenravia.mokmok.ProfileJobsTest.loggedIn;
import static es.zenravia.mokmok.ProfileJobsTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import es.zenravia.mokmok.activities.BalanceActivity;
import es.zenravia.mokmok.activities.LoginActivity;
import es.zenravia.mokmok.activities.SermepaActivity;
import es.zenravia.mokmok.activities.TransactionsListActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.service.RESTManager;

/** The balance screen (side menu entry 7): credit, card top-up, withdrawal, movements. */
public class BalanceJobsTest extends AppTestBase {

    /** Ana, with the credit of a paid card top-up of topUp (null: none), logged in by the app's start; balance from menu entry 7. */
    private static BalanceActivity openBalanceAs(String topUp) throws Exception {
        // Registration happens before launch so the app's start can log Ana in with these
        // credentials.
        Fixtures.registerComplete("ana@example.com", "secret1", "Ana");
        // With null no operation is created, and the credit stays at zero.
        if (topUp != null) {
            // The amount is a string, and the JSON reply carries the operation's opId.
            JSONObject op = RESTManager.createCardOperation(topUp);
            // markPaid takes the opId as a string and returns true when it knows the operation.
            // Only then does the amount count as credit.
            assertTrue(backend.markPaid(String.valueOf(op.getInt("opId"))));
        }
        // menu (shared with the profile tests) presses entry 7 and returns the BalanceActivity
        // that it starts.
        final BalanceActivity balance = menu(loggedIn("ana@example.com", "secret1"), 7, BalanceActivity.class);
        // The credit loads in the background, so the screen is read only once the text is
        // non-empty.
        waitFor("the credit", () -> credit(balance).length() > 0);
        return balance;
    }

    /**
     * Reads the credit text exactly as shown, currency sign included.
     */
    private static String credit(Activity balance) {
        return ((TextView) balance.findViewById(R.id.txtBalanceCredit)).getText().toString();
    }

    /**
     * Returns the field's error text, or null when the field has no error set.
     */
    private static String error(Activity activity, int field) {
        CharSequence error = ((EditText) activity.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void theBalanceShowsTheCreditTheReplacementHolds() throws Exception {
        BalanceActivity balance = openBalanceAs("20.00");
        // String.format uses the same default locale the app formats with, so 20.0 becomes the
        // same "20.00 €" text, decimal separator included.
        assertEquals(String.format("%.2f €", 20.0), credit(balance));
    }

    @Test
    public void aCardTopUpOpensThePaymentPageWithTheOperationAndStaysUnpaid() throws Exception {
        BalanceActivity balance = openBalanceAs(null);
        type(balance, R.id.edtBalanceAmount, "12.5");
        click(balance, R.id.lLayoutBalanceCardButton);
        Intent pay = next(SermepaActivity.class).getIntent();
        // The typed "12.5" reaches the payment page formatted to two decimals.
        assertEquals("12.50", pay.getStringExtra("amount"));
        assertEquals("Recarga de saldo", pay.getStringExtra("description"));
        // The order is the opId padded with zeros to 12 digits. For opId 7 that is "000000000007".
        assertEquals(String.format("%012d", pay.getIntExtra("opId", -1)), pay.getStringExtra("order"));
        assertFalse(pay.getStringExtra("params").isEmpty());
        assertFalse(pay.getStringExtra("signature").isEmpty());
        // the payment page can't be reached: the operation stays unpaid until the test marks it paid
        assertEquals(0.0, ((Number) RESTManager.wsGetCredit().getObject()).doubleValue(), 0);
        // Marking the operation paid here plays the part of the unreachable payment page.
        assertTrue(backend.markPaid(String.valueOf(pay.getIntExtra("opId", -1))));
        assertEquals(12.5, ((Number) RESTManager.wsGetCredit().getObject()).doubleValue(), 0);
    }

    @Test
    public void aWithdrawalShowsItsFeeAndTakesTheMoneyOnceConfirmed() throws Exception {
        // Twenty paid in first, so withdrawing five leaves credit to spare.
        BalanceActivity balance = openBalanceAs("20.00");
        type(balance, R.id.edtBalanceAmount, "5");
        balance.findViewById(R.id.ckBalancePayPal).performClick();
        type(balance, R.id.edtBalanceAccount, "ana@example.com");
        click(balance, R.id.lLayoutBalanceWithdrawButton);
        AlertDialog confirm = dialog();
        // The confirm message is the string resource filled with the amount (5.0) and the fee
        // (0.5).
        assertEquals(String.format(balance.getString(R.string.balance_withdraw_confirm), 5.0, 0.5),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Credit drops by the 5 withdrawn, 20 → 15, and the fee is shown but not taken from the
        // credit.
        waitFor("the new credit", () -> credit(balance).equals(String.format("%.2f €", 15.0)));
        // The backend agrees with the screen.
        assertEquals(15.0, ((Number) RESTManager.wsGetCredit().getObject()).doubleValue(), 0);
    }

    @Test
    public void badAmountsAndAccountsShowTheirMessageAndCallNothing() throws Exception {
        BalanceActivity balance = openBalanceAs(null);
        // Clears any earlier dialog so the null check at the end only sees dialogs raised by this
        // test.
        ShadowAlertDialog.reset();
        // With the amount left empty, the card button puts the required error on the amount field.
        click(balance, R.id.lLayoutBalanceCardButton);
        assertEquals(balance.getString(R.string.error_field_required), error(balance, R.id.edtBalanceAmount));
        // Text that is not a number gets the invalid-amount error instead.
        type(balance, R.id.edtBalanceAmount, "abc");
        click(balance, R.id.lLayoutBalanceWithdrawButton);
        assertEquals(balance.getString(R.string.error_invalid_amount), error(balance, R.id.edtBalanceAmount));
        type(balance, R.id.edtBalanceAmount, "5");
        click(balance, R.id.lLayoutBalanceWithdrawButton);
        // A valid amount moves the check on to the account field, which is empty.
        assertEquals(balance.getString(R.string.error_field_required), error(balance, R.id.edtBalanceAccount));
        // An account that is not accepted shows the card-operation error on the account field.
        type(balance, R.id.edtBalanceAccount, "ES12 3456");
        click(balance, R.id.lLayoutBalanceWithdrawButton);
        assertEquals(balance.getString(R.string.error_card_operation), error(balance, R.id.edtBalanceAccount));
        // A condition that is already true still runs the main looper for 100 ms, so anything
        // posted by a background task runs before the checks below.
        waitFor("the background", () -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No dialog and no new screen means none of the invalid presses reached the backend flow.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutAnAccountTheBalanceAsksForALoginAndLeavesTheTripsScreen() {
        // Registers Ana, then resets so the launch finds no logged-in user.
        Fixtures.registerComplete("ana@example.com", "secret1", "Ana");
        MMApplication.getInstance().reset();
        launch();
        // Skipping the login lands on the trips list as a guest.
        click(next(LoginActivity.class), R.id.txtLoginSkip);
        TripsActivity trips = next(TripsActivity.class);
        // With no account, the balance screen finishes as soon as it is started.
        assertTrue(menu(trips, 7, BalanceActivity.class).isFinishing());

        // The login screen is the first started activity to be taken off the queue.
        LoginActivity login = next(LoginActivity.class);
        TripsActivity under = next(TripsActivity.class); // started first, under the login screen
        type(login, R.id.edtLoginMail, "ana@example.com");
        type(login, R.id.edtLoginPwd, "secret1");
        click(login, R.id.txtLoginButton);
        // After a good login only the login screen closes. The trips screen underneath stays, and
        // the app now holds Ana's data.
        waitFor("the login screen to close", login::isFinishing);
        assertFalse(under.isFinishing());
        assertEquals("Ana", MMApplication.getInstance().getUserData().getName());
    }

    @Test
    public void theMovementsListShowsTheReplacementsTransactions() throws Exception {
        BalanceActivity balance = openBalanceAs("20.00");
        // The movements button opens the transactions list.
        click(balance, R.id.lLayoutBalanceTransactionsButton);
        TransactionsListActivity movements = next(TransactionsListActivity.class);
        View root = movements.getWindow().getDecorView();
        // The list loads in the background, so the top-up's description is waited for.
        waitFor("the top-up movement", () -> screenText(root).contains("Recarga de saldo"));
        // The paid top-up appears with its 20.00 amount.
        assertTrue(screenText(root).contains(String.format("%.2f €", 20.0)));
    }
}
