package es.zenravia.mokmok;

import static es.zenravia.mokmok.ProfileJobsTest.pickMenuRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.zenravia.mokmok.activities.LoginActivity;
import es.zenravia.mokmok.activities.ProfileEditUserActivity;
import es.zenravia.mokmok.activities.ProfileMainActivity;
import es.zenravia.mokmok.activities.RegisterActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.model.MMUser;
import es.zenravia.mokmok.service.RESTManager;
import es.zenravia.mokmok.utils.PreferenceUtil;

/** Start, log in, register, recover the password, browse, complete the profile, log out. */
public class AccountJobsTest extends AppTestBase {

    private static final String DEVICE = "-1"; // the deviceId the app sends: none is ever stored

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Lets the app's background calls end before the next test clears the backend (ids start again at 1). */
    @After
    public void settleBackgroundCalls() {
        settle();
    }

    // ------------------------------------------------------------------ jobs

    /** A Facebook token stored by an earlier run logs the user in at start. */
    @Test
    public void theStartLogsInWithTheStoredFacebookToken() {
        int id = facebookUserOfAnEarlierRun("fb-ana", "Ana");

        launch();
        TripsActivity trips = next(TripsActivity.class);

        assertEquals("Ana", text(trips, R.id.txtMenuTitle));
        assertEquals(id, MMApplication.getInstance().getUserData().getId().intValue());
        assertTrue(Session.getActiveSession().isOpened());
        waitFor("the device registered for pushes", () -> Integer.valueOf(id).equals(backend.pushDeviceUser(DEVICE)));
    }

    /** Log in by hand with an incomplete profile; the prompt's box turns the prompt off. */
    @Test
    public void loginWithAnIncompleteProfilePromptsAndTheBoxStopsThePrompt() {
        int id = Fixtures.register("ana@example.com", "secret1", "Ana").getId();
        forgetStoredLogin();
        LoginActivity login = loginScreen();

        type(login, R.id.edtLoginMail, "ana@example.com");
        type(login, R.id.edtLoginPwd, "secret1");
        click(login, R.id.txtLoginButton);
        AlertDialog prompt = dialog();
        assertEquals(ctx.getString(R.string.msg_profile_empty), message(prompt));
        CheckBox box = (CheckBox) prompt.findViewById(R.id.checkbox);
        assertEquals(ctx.getString(R.string.msg_profile_empty_cb), box.getText().toString());
        box.performClick();
        press(prompt, DialogInterface.BUTTON_POSITIVE);

        TripsActivity trips = next(TripsActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(trips.getIntent().getBooleanExtra("openProfile", false));
        next(ProfileEditUserActivity.class);
        assertEquals("Ana", text(trips, R.id.txtMenuTitle));
        assertFalse(PreferenceUtil.isMessageUpdateProfileActive(ctx));
        waitFor("the device registered for pushes", () -> Integer.valueOf(id).equals(backend.pushDeviceUser(DEVICE)));
    }

    /** Log in with the Facebook account signed in on the device; the backend makes its account. */
    @Test
    public void loginWithFacebook() {
        LoginActivity login = loginScreen();
        Session.setSignIn("fb-luis", new GraphUser("1001", "Luis"));

        click(login, R.id.lLayoutLoginFacebook);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // a new account: the profile prompt, "not now"

        TripsActivity trips = next(TripsActivity.class);
        assertFalse(trips.getIntent().getBooleanExtra("openProfile", true));
        assertFacebookAccountOpened(trips, "fb-luis");
    }

    /** The forgotten-password dialog sends the mail and tells the user to read it. */
    @Test
    public void recoverAForgottenPassword() {
        Fixtures.register("ana@example.com", "secret1", "Ana");
        forgetStoredLogin();
        LoginActivity login = loginScreen();

        click(login, R.id.txtLoginRemember);
        AlertDialog recovery = dialog();
        ((EditText) recovery.findViewById(R.id.user_input)).setText("ana@example.com");
        press(recovery, DialogInterface.BUTTON_POSITIVE);

        waitFor("the recovery message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ctx.getString(R.string.login_remember_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.txtLoginButton).isEnabled());
    }

    /** Register by e-mail; back on the login screen the app opens for the new user. */
    @Test
    public void registerByMail() {
        LoginActivity login = loginScreen();
        click(login, R.id.lLayoutLoginRegister);
        RegisterActivity register = covering(login, next(RegisterActivity.class));

        type(register, R.id.edtRegisterName, "Marta");
        type(register, R.id.edtRegisterMail, "marta@example.com");
        type(register, R.id.edtRegisterPwd, "clave12");
        type(register, R.id.edtRegisterPwdRepeat, "clave12");
        tick(register, R.id.cbRegisterRights);
        click(register, R.id.lLayoutRegisterButton);
        returnResult(register, login);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // new account: profile prompt, "not now"

        TripsActivity trips = next(TripsActivity.class);
        assertEquals("Marta", text(trips, R.id.txtMenuTitle));
        assertEquals("marta@example.com", PreferenceUtil.getUserMail(ctx));
        assertEquals(0, RESTManager.wsLogin("marta@example.com", "clave12").intValue());
        assertEquals("Marta", MMApplication.getInstance().getUserData().getName());
    }

    /** Register through the Facebook account signed in on the device; back on the login screen the app opens. */
    @Test
    public void registerThroughFacebook() {
        LoginActivity login = loginScreen();
        click(login, R.id.lLayoutLoginRegister);
        RegisterActivity register = covering(login, next(RegisterActivity.class));
        Session.setSignIn("fb-luis", new GraphUser("1001", "Luis"));

        click(register, R.id.lLayoutRegisterFacebook);
        returnResult(register, login);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // new account: profile prompt, "not now"

        assertFacebookAccountOpened(next(TripsActivity.class), "fb-luis");
    }

    /** Skip the login, browse; a screen that needs a user asks for it and the user comes back. */
    @Test
    public void browseWithoutAnAccountThenLogInWhereAUserIsNeeded() {
        Fixtures.registerComplete("ana@example.com", "secret1", "Ana");
        forgetStoredLogin();
        LoginActivity login = loginScreen();

        click(login, R.id.txtLoginSkip);
        TripsActivity trips = next(TripsActivity.class);
        assertTrue(login.isFinishing());
        assertNull(MMApplication.getInstance().getUserData());
        pickMenuRow(trips, 1);
        ProfileMainActivity profile = next(ProfileMainActivity.class);
        click(profile, R.id.viewButtonUser);
        ProfileEditUserActivity edit = next(ProfileEditUserActivity.class);
        assertTrue(edit.isFinishing());

        LoginActivity again = next(LoginActivity.class);
        assertEquals(ctx.getString(R.string.msg_login_info), message(dialog()));
        type(again, R.id.edtLoginMail, "ana@example.com");
        type(again, R.id.edtLoginPwd, "secret1");
        click(again, R.id.txtLoginButton);
        waitFor("the login screen to close", again::isFinishing);
        assertNull(shadowOf(again).getNextStartedActivity()); // back to the screen below, no new Trips

        click(profile, R.id.viewButtonUser);
        edit = next(ProfileEditUserActivity.class);
        assertFalse(edit.isFinishing());
        assertEquals("ana@example.com", text(edit, R.id.edtProfileUserMail));
    }

    /** The start's profile prompt leads to the profile form, whose data reaches the backend. */
    @Test
    public void completeTheProfileWhenPrompted() {
        Fixtures.register("ana@example.com", "secret1", "Ana");
        launch();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        next(TripsActivity.class);
        ProfileEditUserActivity edit = next(ProfileEditUserActivity.class);

        type(edit, R.id.edtProfileUserMobile, "600111222");
        type(edit, R.id.edtPostalcode, "28013");
        click(edit, R.id.btnSearchPostal);
        AlertDialog places = dialog();
        shadowOf(places).clickOnItem(0);
        type(edit, R.id.edtProfileUserPostalcode, "28013");
        click(edit, R.id.edtProfileUserAge);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, Calendar.MARCH, 5);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("5 - 3 - 1990 ", text(edit, R.id.edtProfileUserAge));
        click(edit, R.id.lLayoutProfileUserButton);

        waitFor("the profile screen to close", edit::isFinishing);
        assertEquals(0, RESTManager.wsLogin("ana@example.com", "secret1").intValue());
        MMUser user = MMApplication.getInstance().getUserData();
        assertEquals("600111222", user.getPhone());
        assertEquals("28013", user.getPostalCode());
        assertEquals("Madrid", user.getCity());
        assertEquals("España", user.getCountry());
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(user.getBirthday());
        assertEquals(1990, born.get(Calendar.YEAR));
    }

    /** Log out from the side menu: token dropped, session data and Facebook session cleared, screens closed. */
    @Test
    public void logOutFromTheSideMenu() {
        int id = facebookUserOfAnEarlierRun("fb-ana", "Ana");
        launch();
        TripsActivity trips = next(TripsActivity.class);
        waitFor("the device registered for pushes", () -> Integer.valueOf(id).equals(backend.pushDeviceUser(DEVICE)));

        pickMenuRow(trips, 11);
        AlertDialog confirm = dialog();
        assertEquals(ctx.getString(R.string.logout_info), message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        waitFor("the screen to close", trips::isFinishing);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "es.zenravia.mokmok.broadcast.finish".equals(i.getAction()))); // every screen closes
        waitFor("the device's push token dropped", () -> backend.pushDeviceUser(DEVICE) == null);
        assertNull(MMApplication.getInstance().getUserData());
        assertEquals("", PreferenceUtil.getFacebookToken(ctx));
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals(SessionState.CREATED, new Session(ctx).getState()); // no cached token left
    }

    /** The checks of the login form, the recovery dialog and the register form refuse bad input and send nothing. */
    @Test
    public void loginAndRegisterRefuseBadInputAndSendNothing() {
        String required = ctx.getString(R.string.error_field_required), badMail = ctx.getString(R.string.error_invalid_mail);
        LoginActivity login = loginScreen();

        click(login, R.id.txtLoginButton);
        assertEquals(required, error(login, R.id.edtLoginMail));
        assertEquals(required, error(login, R.id.edtLoginPwd));
        type(login, R.id.edtLoginMail, "ana.example.com");
        type(login, R.id.edtLoginPwd, "secret1");
        click(login, R.id.txtLoginButton);
        assertEquals(badMail, error(login, R.id.edtLoginMail));
        assertNull(error(login, R.id.edtLoginPwd));

        click(login, R.id.txtLoginRemember);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog recovery = dialog();
        assertEquals(required, ((EditText) recovery.findViewById(R.id.user_input)).getError().toString());
        ((EditText) recovery.findViewById(R.id.user_input)).setText("ana.example.com");
        press(recovery, DialogInterface.BUTTON_POSITIVE);
        recovery = dialog();
        assertEquals(badMail, ((EditText) recovery.findViewById(R.id.user_input)).getError().toString());
        press(recovery, DialogInterface.BUTTON_NEGATIVE);

        click(login, R.id.lLayoutLoginRegister);
        RegisterActivity register = covering(login, next(RegisterActivity.class));
        click(register, R.id.lLayoutRegisterButton);
        for (int id : new int[] { R.id.edtRegisterPwdRepeat, R.id.edtRegisterPwd, R.id.edtRegisterName, R.id.edtRegisterMail,
                R.id.cbRegisterRights }) {
            assertEquals(required, error(register, id));
        }
        type(register, R.id.edtRegisterName, "Marta");
        type(register, R.id.edtRegisterMail, "marta@example.com");
        type(register, R.id.edtRegisterPwd, "abc");
        type(register, R.id.edtRegisterPwdRepeat, "abc");
        tick(register, R.id.cbRegisterRights);
        click(register, R.id.lLayoutRegisterButton);
        assertEquals(String.format(ctx.getString(R.string.error_pwd_short), 5), error(register, R.id.edtRegisterPwd));
        type(register, R.id.edtRegisterPwd, "clave12");
        type(register, R.id.edtRegisterPwdRepeat, "clave13");
        click(register, R.id.lLayoutRegisterButton);
        assertEquals(ctx.getString(R.string.error_invalid_pwd_repeat), error(register, R.id.edtRegisterPwdRepeat));
        type(register, R.id.edtRegisterPwdRepeat, "clave12");
        type(register, R.id.edtRegisterMail, "marta.example.com");
        click(register, R.id.lLayoutRegisterButton);
        assertEquals(badMail, error(register, R.id.edtRegisterMail));
        type(register, R.id.edtRegisterMail, "marta@example.com");
        tick(register, R.id.cbRegisterRights);
        click(register, R.id.lLayoutRegisterButton);
        assertEquals(required, error(register, R.id.cbRegisterRights));

        settle();
        assertFalse(login.isFinishing() || register.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no answer from the backend
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(MMApplication.getInstance().getUserData());
        assertEquals(-6, RESTManager.wsLogin("marta@example.com", "clave12").intValue()); // no account made
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A Facebook account with a complete profile that an earlier run signed in with: its token stored
     * by the app and cached by the Facebook session, the app's user data gone. Returns its id.
     */
    private int facebookUserOfAnEarlierRun(String token, String name) {
        Session.setSignIn(token, new GraphUser("fb-" + name, name));
        assertTrue(RESTManager.wsLoginFacebook(token) >= 0);
        assertEquals(0, RESTManager.wsUpdateUserProfile("ana@example.com", name, "600111222", "28013", "", "España",
                "Madrid", "", 315532800000L).intValue());
        new Session(ctx).open(AccessToken.createFromExistingAccessToken(token, null, null, null, null), null);
        int id = MMApplication.getInstance().getUserData().getId();
        MMApplication.getInstance().setUserData(null);
        return id;
    }

    /** The user logged out of the app earlier: no stored mail, password or user. */
    private void forgetStoredLogin() {
        MMApplication.getInstance().reset();
    }

    private static LoginActivity loginScreen() {
        launch();
        return next(LoginActivity.class);
    }

    /** The screen below is paused and stopped when the screen above covers it, as the host does. */
    private static <T extends Activity> T covering(Activity below, T above) {
        new Instrumentation().callActivityOnPause(below);
        new Instrumentation().callActivityOnStop(below);
        return above;
    }

    /**
     * Brings back the screen that started a finished one for a result, as the host does: restarted, the
     * result handed over, resumed.
     */
    private static void returnResult(Activity finished, Activity caller) {
        waitFor(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        Instrumentation host = new Instrumentation();
        host.callActivityOnRestart(caller);
        host.callActivityOnStart(caller);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        host.callActivityOnResume(caller);
    }

    /** The trips screen shows the Facebook account's user, whose token is stored and now names an existing account. */
    private void assertFacebookAccountOpened(TripsActivity trips, String token) {
        MMUser user = MMApplication.getInstance().getUserData();
        assertEquals(user.getName(), text(trips, R.id.txtMenuTitle));
        assertEquals(token, PreferenceUtil.getFacebookToken(ctx));
        // The same token logs into that account again (0, not 1 for a new account).
        assertEquals(0, RESTManager.wsLoginFacebook(token).intValue());
        assertEquals(user.getId(), MMApplication.getInstance().getUserData().getId());
    }

    /** Runs the main looper until the app's background tasks have all ended (up to about 2 s). */
    private static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 3 && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void tick(Activity activity, int id) {
        CheckBox box = (CheckBox) activity.findViewById(id);
        boolean was = box.isChecked();
        box.performClick();
        assertTrue(was != box.isChecked());
    }

    private static void press(AlertDialog dialog, int button) {
        assertTrue(dialog.getButton(button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
