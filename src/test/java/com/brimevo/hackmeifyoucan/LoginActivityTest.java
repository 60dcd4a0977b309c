package com.brimevo.hackmeifyoucan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoginActivityTest extends AppTest {

    @Test
    public void launcherShowsTheLoginForm() {
        LoginActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.loginEditEmail));
        assertNotNull(activity.findViewById(R.id.loginEditPassword));
        assertEquals(activity.getString(R.string.clogin), text(activity, R.id.loginLoginButton));
        System.out.println("First screen: " + activity.getTitle() + " | " + text(activity, R.id.loginLoginButton)
                + " | " + text(activity, R.id.loginFpTextButton) + " | " + text(activity, R.id.loginSignUpTextButton));
    }
}
