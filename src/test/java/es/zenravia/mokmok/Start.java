package es.zenravia.mokmok;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start (README: mvn -q test -Dtest=Start): the backend replacement on loopback, the app's
 * settings pointed at it, SplashActivity launched from the manifest's launcher intent under the host
 * (Robolectric); the app runs its own way and the screen that shows is printed.
 */
public class Start extends AppTestBase {

    @Test
    public void run() {
        Activity splash = launch();
        Activity shown = next();
        System.out.println("Started " + splash.getClass().getSimpleName() + ", showing " + shown.getClass().getSimpleName()
                + ":\n" + screenText(shown.getWindow().getDecorView()));
    }
}
