/*
 * Checks login from the app's launch. Each test registers a complete user with Fixtures and resets
 * MMApplication before launching. The first test drives the login screen with a wrong password and
 * then the right one. The second stores the credentials in preferences before launch, so the start
 * must reach the trips screen without touching the login form.
 */
package es.zenravia.mokmok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import es.zenravia.mokmok.activities.LoginActivity;
import es.zenravia.mokmok.activities.TripsActivity;
import es.zenravia.mokmok.utils.PreferenceUtil;

/** The first job from the app's start: log in by hand, then by itself on the next start. */
public class StartTest extends AppTestBase {

    /**
     * Shared setup for both tests: Ana is registered with a complete profile, then MMApplication
     * is reset before the app is launched.
     */
    private static void aUserTheReplacementHolds() {
        Fixtures.registerComplete("ana@example.com", "secret1", "Ana");
        MMApplication.getInstance().reset();
    }

    @Test
    public void logInByHandStoresTheCredentialsAndOpensTrips() {
        aUserTheReplacementHolds();
        launch();
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.edtLoginMail, "ana@example.com");
        type(login, R.id.edtLoginPwd, "wrong1");
        click(login, R.id.txtLoginButton);
        AlertDialog error = dialog();
        assertEquals(login.getString(R.string.ws_error_auth), shadowOf(error).getMessage().toString());
        error.dismiss();
        assertFalse(login.isFinishing());
        // A refused login must leave the login screen open and start no activity;
        // getNextStartedActivity returns null when nothing was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        type(login, R.id.edtLoginPwd, "secret1");
        click(login, R.id.txtLoginButton);
        next(TripsActivity.class);
        Context context = RuntimeEnvironment.getApplication();
        // Only a successful login has written these preferences, which the second test relies on
        // at the next start.
        assertEquals("ana@example.com", PreferenceUtil.getUserMail(context));
        assertEquals("secret1", PreferenceUtil.getUserPwd(context));
        assertEquals("Ana", MMApplication.getInstance().getUserData().getName());
    }

    @Test
    public void theNextStartLogsInByItselfFromTheStoredCredentials() {
        aUserTheReplacementHolds();
        // With both preferences set before launch, the start is expected to go straight to
        // TripsActivity with Ana's data loaded.
        PreferenceUtil.setUserMail(RuntimeEnvironment.getApplication(), "ana@example.com");
        PreferenceUtil.setUserPwd(RuntimeEnvironment.getApplication(), "secret1");
        launch();
        next(TripsActivity.class);
        assertEquals("ana@example.com", MMApplication.getInstance().getUserData().getEmail());
    }
}
