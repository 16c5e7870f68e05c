/*
 * Drives the profile, settings, feedback, help and share screens under Robolectric, then checks
 * what the screens show and what the server or the preferences hold. Most tests register a user
 * with Fixtures and then call loggedIn, which resets the application, stores mail and password and
 * launches, so the start screen logs in from preferences and lands on the trips screen. Screens
 * are reached either by side-menu row position (menu, pickMenuRow) or by clicking a view (open),
 * and each of these returns the activity that was started. Asynchronous server answers are awaited
 * with waitFor on a visible effect, such as a screen finishing or a dialog message.
 */
package es.zenravia.mokmok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.zenravia.mokmok.activities.BaseFragmentActivity;
import es.zenravia.mokmok.activities.FeedbackActivity;
import es.zenravia.mokmok.activities.HelpActivity;
import es.zenravia.mokmok.activities.ProfileEditUserActivity;
import es.zenravia.mokmok.activities.ProfileMainActivity;
import es.zenravia.mokmok.activities.SettingsActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.model.MMPicture;
import es.zenravia.mokmok.model.MMTripExtended;
import es.zenravia.mokmok.model.MMTripRequestData;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.utils.PreferenceUtil;

/** My profile, photo, Facebook link, notifications, faults, account removal, feedback, help, share. */
public class ProfileJobsTest extends AppTestBase {

    static final String MAIL = "ana@example.com";
    static final String PWD = "secret1";
    /** A 1x1 PNG, the picture the host's gallery or camera hands back. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /** Name, mobile and birthday edited; they show when the form opens again and after a new start. */
    @Test
    public void editMyProfileReadsBackOnTheProfileAndAfterANewStart() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        ProfileMainActivity profile = menu(loggedIn(MAIL, PWD), 1, ProfileMainActivity.class);
        ProfileEditUserActivity edit = open(profile, R.id.viewButtonUser, ProfileEditUserActivity.class);
        type(edit, R.id.edtProfileUserName, "Ana María");
        type(edit, R.id.edtProfileUserMobile, "699888777");
        // Calendar months are zero-based, so MARCH is 2 and the form shows it as 3; the expected
        // text "5 - 3 - 1990 " keeps its trailing space.
        pickBirthday(edit, 1990, Calendar.MARCH, 5);
        save(edit);

        // Reopened from the same profile screen, the form must show the edits; loggedIn then
        // resets the session, so the second check needs the values to come back from the login.
        assertForm(open(profile, R.id.viewButtonUser, ProfileEditUserActivity.class), "Ana María", "699888777", "5 - 3 - 1990 ");
        profile = menu(loggedIn(MAIL, PWD), 1, ProfileMainActivity.class);
        assertEquals("Ana María", text(profile, R.id.txtMenuTitle));
        assertForm(open(profile, R.id.viewButtonUser, ProfileEditUserActivity.class), "Ana María", "699888777", "5 - 3 - 1990 ");
    }

    /** The form's checks: password length and repeat, name, age, postal code search. */
    @Test
    public void theProfileFormRefusesBadInputWithItsMessages() {
        // A mail account linked to Facebook and started from its Facebook token has no stored
        // password, so the form offers to set one.
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        assertEquals(0, RESTManager.wsUpdateFacebook("fb-ana").intValue());
        // reset drops the session, and only the token is stored, so launch has to log in through
        // the token.
        MMApplication.getInstance().reset();
        PreferenceUtil.setFacebookToken(RuntimeEnvironment.getApplication(), "fb-ana");
        launch();
        ProfileEditUserActivity edit = open(menu(next(TripsActivity.class), 1, ProfileMainActivity.class), R.id.viewButtonUser,
                ProfileEditUserActivity.class);

        assertTrue(edit.findViewById(R.id.edtProfileUserPwd).isShown());
        // A three-letter password and an empty name are submitted together, so one press must show
        // both field errors.
        type(edit, R.id.edtProfileUserPwd, "abc");
        type(edit, R.id.edtProfileUserPwdRepeat, "abc");
        type(edit, R.id.edtProfileUserName, "");
        click(edit, R.id.lLayoutProfileUserButton);
        assertEquals(edit.getString(R.string.error_pwd_short, 5), error(edit, R.id.edtProfileUserPwd));
        assertEquals(edit.getString(R.string.error_field_required), error(edit, R.id.edtProfileUserName));
        type(edit, R.id.edtProfileUserPwd, "abcde");
        type(edit, R.id.edtProfileUserName, "Ana");
        click(edit, R.id.lLayoutProfileUserButton);
        // With five letters and a name filled in, the length and required checks pass, leaving
        // only the repeat that still holds "abc", and the form stays open.
        assertEquals(edit.getString(R.string.error_invalid_pwd_repeat), error(edit, R.id.edtProfileUserPwdRepeat));
        assertFalse(edit.isFinishing());

        // The current birthday text is kept to prove that an under-age pick, seventeen years back
        // from today, is refused with a toast and leaves the field unchanged.
        String birthday = text(edit, R.id.edtProfileUserAge);
        Calendar seventeen = Calendar.getInstance();
        seventeen.add(Calendar.YEAR, -17);
        pickBirthday(edit, seventeen.get(Calendar.YEAR), seventeen.get(Calendar.MONTH), seventeen.get(Calendar.DAY_OF_MONTH));
        assertEquals(edit.getString(R.string.error_field_age), ShadowToast.getTextOfLatestToast());
        assertEquals(birthday, text(edit, R.id.edtProfileUserAge));

        // An empty postal code and then a code with no localities each answer with a dialog, which
        // is dismissed so the next dialog() call finds the new one.
        click(edit, R.id.btnSearchPostal);
        assertEquals(edit.getString(R.string.profile_user_error_postal_empty), message(dialog()));
        dialog().dismiss();
        type(edit, R.id.edtPostalcode, "99999");
        click(edit, R.id.btnSearchPostal);
        assertEquals(edit.getString(R.string.profile_user_no_localities), message(dialog()));
        dialog().dismiss();

        // Only the repeat still differed; once it matches, the save finishes, and the new password
        // is then both in preferences and accepted by the server login.
        type(edit, R.id.edtProfileUserPwdRepeat, "abcde");
        save(edit);
        assertEquals("abcde", PreferenceUtil.getUserPwd(RuntimeEnvironment.getApplication()));
        assertEquals(0, RESTManager.wsLogin(MAIL, "abcde").intValue());
    }

    /** A picture from the gallery is uploaded after the save; the replacement serves it at the URL it gave. */
    @Test
    public void setMyProfilePhotoFromTheGallery() throws Exception {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        ProfileEditUserActivity edit = open(menu(loggedIn(MAIL, PWD), 1, ProfileMainActivity.class), R.id.viewButtonUser,
                ProfileEditUserActivity.class);
        click(edit, R.id.imgProfileUser);
        // Item 1 of the photo chooser starts an ACTION_PICK request, and answer returns the test's
        // PNG file as the gallery would.
        shadowOf(dialog()).clickOnItem(1);
        answer(edit, Intent.ACTION_PICK, new Intent().setData(picture("gallery.png")));
        // Once a picture is set, the add icon is hidden.
        assertFalse(edit.findViewById(R.id.imgProfileUserAdd).isShown());
        save(edit);

        MMPicture photo = MMApplication.getInstance().getUserData().getPicture();
        // The uploaded bytes are compared with the app's own temp file user_image.jpg rather than
        // with the PNG that was handed in.
        assertTrue(photo.getUrl(), photo.getUrl().startsWith(backend.url()));
        File sent = new File(Environment.getExternalStorageDirectory(), "mokmok/temp/user_image.jpg");
        assertArrayEquals(Files.readAllBytes(sent.toPath()), download(photo.getUrl()));
        // A fresh login reloads the user from the server, so an unchanged URL shows the picture is
        // stored with the account.
        assertEquals(0, RESTManager.wsLogin(MAIL, PWD).intValue());
        assertEquals(photo.getUrl(), MMApplication.getInstance().getUserData().getPicture().getUrl());
    }

    /** A postal code lists its localities (GeoNames); the one picked fills city and country, which are saved. */
    @Test
    public void fillCityAndCountryFromAPostalCode() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        ProfileEditUserActivity edit = open(menu(loggedIn(MAIL, PWD), 1, ProfileMainActivity.class), R.id.viewButtonUser,
                ProfileEditUserActivity.class);
        type(edit, R.id.edtPostalcode, "28930");
        click(edit, R.id.btnSearchPostal);
        AlertDialog localities = dialog();
        ListView rows = localities.getListView();
        // The backend lists two localities for this code; clicking row 1, which starts with
        // Móstoles, must fill both the city field and the country field.
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(1).toString(), rows.getAdapter().getItem(1).toString().startsWith("Móstoles"));
        shadowOf(localities).clickOnItem(1);
        assertEquals("Móstoles", text(edit, R.id.edtProfileUserLocalities));
        assertEquals("España", text(edit, R.id.edtProfileUserCountries));
        save(edit);

        // Logging in again reloads the user, so city and country are checked as the server kept
        // them.
        assertEquals(0, RESTManager.wsLogin(MAIL, PWD).intValue());
        assertEquals("Móstoles", MMApplication.getInstance().getUserData().getCity());
        assertEquals("España", MMApplication.getInstance().getUserData().getCountry());
    }

    /** The Facebook account signed in on the device is linked; it then logs into my account. */
    @Test
    public void linkMyFacebookAccount() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        // The Facebook session is given a signed-in token and user before the form opens, so the
        // link click has an account to use.
        Session.setSignIn("fb-ana", new GraphUser("1001", "Ana Facebook"));
        final ProfileEditUserActivity edit = open(menu(loggedIn(MAIL, PWD), 1, ProfileMainActivity.class), R.id.viewButtonUser,
                ProfileEditUserActivity.class);
        // The online row is hidden before the link; the link runs asynchronously, so the test
        // waits until the online row shows and the link row is gone.
        assertFalse(edit.findViewById(R.id.lLayoutProfileUserFacebookOnline).isShown());
        click(edit, R.id.lLayoutProfileUserFacebook);
        waitFor("the link", () -> edit.findViewById(R.id.lLayoutProfileUserFacebookOnline).isShown());
        assertFalse(edit.findViewById(R.id.lLayoutProfileUserFacebook).isShown());
        String facebook = MMApplication.getInstance().getUserData().getFacebook();
        assertTrue(facebook, facebook.startsWith("http://www.facebook.com/"));

        // After reset, a login by token alone must return the mail account, so the link has to be
        // saved on the server.
        MMApplication.getInstance().reset();
        assertEquals(0, RESTManager.wsLoginFacebook("fb-ana").intValue());
        assertEquals(MAIL, MMApplication.getInstance().getUserData().getEmail());
    }

    /** Three notifications switched off are saved, and read back when the screen opens again and after a new start. */
    @Test
    public void chooseWhichNotificationsIReceive() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        ProfileMainActivity profile = menu(loggedIn(MAIL, PWD), 1, ProfileMainActivity.class);
        SettingsActivity settings = open(profile, R.id.viewButtonNotifications, SettingsActivity.class);
        // Switch 3 starts checked, and the three clicks must leave switches 3, 8 and 25 off; the
        // save closes the screen only after the server answers, with the success toast.
        assertTrue(checked(settings, R.id.switchPush3));
        click(settings, R.id.switchPush3);
        click(settings, R.id.switchPush8);
        click(settings, R.id.switchPush25);
        click(settings, R.id.lLayoutSettingsButton);
        waitFor("the save", settings::isFinishing);
        assertEquals(settings.getString(R.string.settings_update_ok), ShadowToast.getTextOfLatestToast());

        // The settings are read back twice, from the same profile and after a fresh start; the
        // untouched switch 6 must stay on, so a save that turns every switch off fails.
        settings = open(profile, R.id.viewButtonNotifications, SettingsActivity.class);
        assertSwitches(settings);
        assertSwitches(open(menu(loggedIn(MAIL, PWD), 1, ProfileMainActivity.class), R.id.viewButtonNotifications,
                SettingsActivity.class));
    }

    /** A fault made while the app runs is fetched by the profile and shown as soon as it opens. */
    @SuppressWarnings("unchecked")
    @Test
    public void seeMyFaults() {
        Fixtures.registerComplete("dora@example.com", PWD, "Dora");
        long departure = System.currentTimeMillis() + 48 * Fixtures.HOUR;
        // Another user publishes a trip two days ahead, and the later registration makes the
        // passenger the session user for the calls that follow.
        Fixtures.publishTrip(Fixtures.addVehicle("Golf", "1234BCD"), departure, Fixtures.madrid(), Fixtures.toledo());
        MMUser ana = Fixtures.registerComplete(MAIL, PWD, "Ana");
        // The top-up gives the passenger a paid balance before the seat request.
        paidCredit("20");
        MMTripRequestData search = new MMTripRequestData();
        search.setUserId(ana.getId());
        search.setOrigin(Fixtures.madrid());
        search.setDestination(Fixtures.toledo());
        search.setDepartureTime(departure);
        // A one-hour margin around the exact departure lets the search find the published trip;
        // the first element of the returned array is the trip list, and its first trip is used.
        search.setDepartureMarginTime(Fixtures.HOUR);
        search.setOriginDistance(3000);
        search.setDestinationDistance(3000);
        int trip = ((ArrayList<MMTripExtended>) RESTManager.wsSearchTrips(search)[0]).get(0).getId();
        // The seat is requested and then confirmed, so the cancel further down applies to a
        // confirmed seat.
        assertEquals(0, RESTManager.wsPassengerRequest(trip, 0, 0, 1).intValue());
        RESTManager.wsConfirmRequests(ana.getId(), trip);

        TripsActivity trips = loggedIn(MAIL, PWD);
        ProfileMainActivity profile = menu(trips, 1, ProfileMainActivity.class);
        // No faults line shows before the cancel.
        assertFalse(profile.findViewById(R.id.txtProfileFaults).isShown());
        // The seat confirmed by the driver is cancelled (the user's own call): a low fault.
        assertEquals(0, RESTManager.wsPassengerCancel(trip).intValue());

        // Going to the trips screen and back creates a new profile screen, which fetches the
        // faults; the expected text is info_driver_faults formatted with 0 and 1.
        final ProfileMainActivity shown = menu(menu(profile, 0, TripsActivity.class), 1, ProfileMainActivity.class);
        waitFor("the faults", () -> shown.findViewById(R.id.txtProfileFaults).isShown());
        assertEquals(shown.getString(R.string.info_driver_faults, 0, 1), text(shown, R.id.txtProfileFaults));
    }

    /** Removing an account with credit asks where to refund it (a short bank account refused), then logs out. */
    @Test
    public void deleteMyAccountWithARefundOfMyCredit() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        TripsActivity trips = loggedIn(MAIL, PWD);
        // The paid credit of 15 is what makes the removal ask for a refund destination.
        paidCredit("15");
        ProfileMainActivity profile = menu(trips, 1, ProfileMainActivity.class);

        // The bank option with only two short parts makes the positive button fail with
        // error_card_operation, and the session user must still be there.
        AlertDialog refund = askRemoval(profile);
        ((CheckBox) refund.findViewById(R.id.ckAccount)).performClick();
        ((EditText) refund.findViewById(R.id.edtAccount0)).setText("1234");
        ((EditText) refund.findViewById(R.id.edtAccount1)).setText("5678");
        refund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(profile.getString(R.string.error_card_operation), message(dialog()));
        dialog().dismiss();
        assertNotNull(MMApplication.getInstance().getUserData());

        // The second attempt fills the other refund field instead; its confirmation arrives
        // asynchronously, hence the wait on the latest dialog's message.
        refund = askRemoval(profile);
        ((EditText) refund.findViewById(R.id.edtPayPal)).setText("ana@paypal.example");
        refund.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the removal", () -> profile.getString(R.string.unsubscribe_ok).equals(message(latestDialog())));
        AlertDialog done = dialog();
        // By then the session user is cleared and the stored mail is empty; pressing OK must close
        // both the profile and the trips screens.
        assertNull(MMApplication.getInstance().getUserData());
        assertEquals("", PreferenceUtil.getUserMail(RuntimeEnvironment.getApplication()));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("every screen to close", () -> profile.isFinishing() && trips.isFinishing());
        // The removed account's server login must no longer answer 0; the test expects -6.
        assertEquals(-6, RESTManager.wsLogin(MAIL, PWD).intValue());
    }

    /** Feedback needs a category and a comment; then it is sent and the comment cleared. */
    @Test
    public void sendFeedback() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        final FeedbackActivity feedback = menu(loggedIn(MAIL, PWD), 9, FeedbackActivity.class);
        click(feedback, R.id.layout_btn_feedback);
        // Neither category nor comment is set, so nothing is sent.
        assertEquals(feedback.getString(R.string.feedback_blank), ShadowToast.getTextOfLatestToast());
        click(feedback, R.id.edtFeedback);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(feedback.getResources().getStringArray(R.array.feedback_items)[2], text(feedback, R.id.edtFeedback));
        // Clearing the toasts makes the next check see a new toast: with a category chosen but the
        // comment still empty, the send is refused again.
        ShadowToast.reset();
        click(feedback, R.id.layout_btn_feedback);
        assertEquals(feedback.getString(R.string.feedback_blank), ShadowToast.getTextOfLatestToast());

        type(feedback, R.id.edtText, "Echo de menos un modo nocturno");
        click(feedback, R.id.layout_btn_feedback);
        waitFor("the answer", () -> feedback.getString(R.string.feedback_sent).equals(message(latestDialog())));
        assertEquals("", text(feedback, R.id.edtText));
        // The backend records the feedback as the category index and the comment joined by a
        // space.
        assertEquals(Arrays.asList("2 Echo de menos un modo nocturno"), backend.feedback(MMApplication.getInstance().getUserData().getId()));
    }

    /** The keyboard's action on the comment checks the same as the send button: no category, nothing sent. */
    @Test
    public void feedbackFromTheKeyboardNeedsACategoryToo() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        final FeedbackActivity feedback = menu(loggedIn(MAIL, PWD), 9, FeedbackActivity.class);
        type(feedback, R.id.edtText, "Echo de menos un modo nocturno");
        ((EditText) feedback.findViewById(R.id.edtText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(feedback.getString(R.string.feedback_blank), ShadowToast.getTextOfLatestToast());

        click(feedback, R.id.edtFeedback);
        shadowOf(dialog()).clickOnItem(2);
        ((EditText) feedback.findViewById(R.id.edtText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the answer", () -> feedback.getString(R.string.feedback_sent).equals(message(latestDialog())));
        assertEquals(Arrays.asList("2 Echo de menos un modo nocturno"), backend.feedback(MMApplication.getInstance().getUserData().getId()));
    }

    /** The help screen loads the help page in its WebView. */
    @Test
    public void readTheHelp() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        HelpActivity help = menu(loggedIn(MAIL, PWD), 10, HelpActivity.class);
        // Only the URL last loaded into the WebView is checked, not the page content.
        assertEquals("http://www.helpdesk.example/ayuda.html", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** The side menu's share opens the system chooser with the app's subject and text. */
    @Test
    public void shareTheApp() {
        Fixtures.registerComplete(MAIL, PWD, "Ana");
        TripsActivity trips = loggedIn(MAIL, PWD);
        // Row 8 starts a chooser; nextStarted skips other intents, the wrapped EXTRA_INTENT is the
        // plain-text send, and the drawer must be closed after the pick.
        pickMenuRow(trips, 8);
        Intent chooser = nextStarted(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(trips.getString(R.string.shared_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(trips.getString(R.string.shared_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(trips.getString(R.string.shared_text), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(trips.mNav.isClosed());
    }

    // ---------------------------------------------------------------- helpers (VehicleAddressJobsTest uses them too)

    /** Logs in through the app's start from the stored credentials; returns the trips screen. */
    static TripsActivity loggedIn(String mail, String password) {
        // reset drops any session so launch cannot reuse it; the credentials written to
        // preferences are what the start screen logs in with.
        MMApplication.getInstance().reset();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtil.setUserMail(context, mail);
        PreferenceUtil.setUserPwd(context, password);
        launch();
        return next(TripsActivity.class);
    }

    /** Opens the side menu and picks a row. */
    static void pickMenuRow(BaseFragmentActivity from, final int position) {
        click(from, R.id.imgMenu);
        // The menu list lives in the drawer's behind view, not in the activity content.
        final ListView rows = (ListView) from.mNav.getLeftBehindView().findViewById(R.id.menulist);
        // setSelection scrolls asynchronously, so the wait lasts until the row is among the
        // laid-out children; the child index is position minus the first visible position, so row
        // 9 with row 4 first is child 5.
        rows.setSelection(position);
        waitFor("menu row " + position, () -> rows.getFirstVisiblePosition() <= position
                && rows.getChildCount() > position - rows.getFirstVisiblePosition());
        // performClick returns true only when a click listener ran, so a row without a handler
        // fails here.
        assertTrue(rows.getChildAt(position - rows.getFirstVisiblePosition()).findViewById(R.id.lLayoutRow).performClick());
    }

    static <T extends Activity> T menu(BaseFragmentActivity from, int position, Class<T> expected) {
        // The class given must be the one the row starts, or next fails on the started screen.
        pickMenuRow(from, position);
        return next(expected);
    }

    /** Presses a view that opens another screen, and returns that screen. */
    static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
        click(from, id);
        return next(expected);
    }

    /** The next intent the app started with that action (others started meanwhile are skipped). */
    static Intent nextStarted(final String action) {
        // A one-element array lets the lambda keep the intent it polled; each
        // getNextStartedActivity call consumes one intent, so intents with other actions are
        // dropped for good.
        final Intent[] started = new Intent[1];
        waitFor("an intent " + action, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && action.equals(started[0].getAction()));
        return started[0];
    }

    /** The host answers the activity's request (started with that action) with RESULT_OK and the data. */
    static void answer(Activity activity, String action, Intent data) {
        // receiveResult needs the exact intent the activity started, so that intent is looked up
        // by its action first.
        shadowOf(activity).receiveResult(nextStarted(action), Activity.RESULT_OK, data);
    }

    /** A small image the test writes, as the gallery hands it back. */
    static Uri picture(String name) {
        try {
            // The fixed PNG bytes are written to the app's cache dir and returned as a file URI,
            // as a gallery reply would carry it.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            Files.write(file.toPath(), PNG);
            return Uri.fromFile(file);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static byte[] download(String url) {
        // A plain URL stream reads what the backend serves; any failure becomes an AssertionError
        // so the test fails instead of throwing a checked exception.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A card top-up of the session user, marked paid. */
    static void paidCredit(String amount) {
        try {
            // createCardOperation starts a top-up for the session user, its opId is passed to the
            // backend to mark as paid, and markPaid must answer true.
            assertTrue(backend.markPaid(String.valueOf(RESTManager.createCardOperation(amount).getInt("opId"))));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Gives null when the field has no error, so assertEquals can check for an absent error.
        return error == null ? null : error.toString();
    }

    static String message(AlertDialog dialog) {
        // A null dialog gives null, but a dialog with no message gives the text "null" through
        // String.valueOf.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static void pickBirthday(Activity activity, int year, int month, int day) {
        click(activity, R.id.edtProfileUserAge);
        // The date picker is the latest dialog after the click; updateDate and the positive button
        // set the date, and idling the main looper runs the listener before the caller's
        // assertions.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses save and waits until the form closes after the server's answer. */
    private static void save(final ProfileEditUserActivity edit) {
        click(edit, R.id.lLayoutProfileUserButton);
        // The form finishes only after the server's answer, so waiting on isFinishing also waits
        // for the save.
        waitFor("the save", edit::isFinishing);
    }

    private static void assertForm(Activity edit, String name, String mobile, String birthday) {
        assertEquals(name, text(edit, R.id.edtProfileUserName));
        assertEquals(mobile, text(edit, R.id.edtProfileUserMobile));
        assertEquals(birthday, text(edit, R.id.edtProfileUserAge));
    }

    private static void assertSwitches(SettingsActivity settings) {
        assertFalse(checked(settings, R.id.switchPush3));
        assertFalse(checked(settings, R.id.switchPush8));
        assertFalse(checked(settings, R.id.switchPush25));
        assertTrue(checked(settings, R.id.switchPush6));
    }

    /** Unsubscribe → confirm; the account has credit, so the refund dialog shows. */
    private static AlertDialog askRemoval(final ProfileMainActivity profile) {
        click(profile, R.id.viewButtonUnsubscribe);
        AlertDialog confirm = dialog();
        assertEquals(profile.getString(R.string.unsubscribe), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refund dialog is told apart from the confirmation by its ckPayPal view, and it must
        // be showing before it is returned.
        waitFor("the refund dialog", () -> latestDialog().isShowing() && latestDialog().findViewById(R.id.ckPayPal) != null);
        return dialog();
    }
}
