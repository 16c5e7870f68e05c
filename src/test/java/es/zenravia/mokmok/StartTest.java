package es.zenravia.mokmok;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import es.zenravia.mokmok.activities.LoginActivity;

public class StartTest extends AppTestBase {

    @Test
    public void withNoStoredLoginTheStartOpensLogin() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        System.out.println(screenText(login.getWindow().getDecorView()));
    }
}
