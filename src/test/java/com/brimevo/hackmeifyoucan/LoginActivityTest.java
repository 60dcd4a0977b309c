/*
 * Exercises LoginActivity's login, sign-up and forgotten-password forms through clicks and typed
 * text against the backend stub. The error and success tests type into one form, click, and
 * compare the status or success text with the expected string resource, looked up by name. Other
 * tests check that both cookies are stored and that a later launch logs in automatically.
 * Switching forms by their links, and keeping the chosen form across recreation, are covered too.
 */
package com.brimevo.hackmeifyoucan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginActivityTest extends AppTest {

    @Test
    public void launcherShowsTheLoginForm() {
        LoginActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.loginEditEmail));
        assertNotNull(activity.findViewById(R.id.loginEditPassword));
        assertEquals(activity.getString(R.string.clogin), text(activity, R.id.loginLoginButton));
        // The output is printed for reading only and is not asserted.
        System.out.println("First screen: " + activity.getTitle() + " | " + text(activity, R.id.loginLoginButton)
                + " | " + text(activity, R.id.loginFpTextButton) + " | " + text(activity, R.id.loginSignUpTextButton));
    }

    @Test
    public void logInKeepsBothCookiesAndTheNextStartLogsInAutomatically() throws Exception {
        // Player signs up and logs in over its own requests, so the app's login below is a
        // separate session for an existing account.
        Player player = new Player();
        LoginActivity activity = launch();
        Intent next = logIn(activity, player.email, player.password);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences preferences = activity.getSharedPreferences("com.brimevo.hackmeifyoucan", Context.MODE_PRIVATE);
        // After a login, both cookies must sit in the preference file that
        // StartActivityTabPageFourFragment also reads.
        assertNotNull(preferences.getString("tmnsnictbiwtsma", null));
        assertNotNull(preferences.getString("slc", null));

        // a later start: only the login cookie is left, and it still logs in
        preferences.edit().remove("tmnsnictbiwtsma").commit();
        launch();
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logInErrorsShowTheirTexts() throws Exception {
        Player player = new Player();
        LoginActivity activity = launch();
        // Each case holds an email, a password and the name of the expected string resource: an
        // empty email, a malformed email and a wrong password.
        String[][] cases = {{"", "x", "c1211"}, {"no-mail", "secret1", "c1212"}, {player.email, "wrong!!", "c1213"}};
        for (String[] c : cases) {
            type(activity, R.id.loginEditEmail, c[0]);
            type(activity, R.id.loginEditPassword, c[1]);
            activity.findViewById(R.id.loginLoginButton).performClick();
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws, so a
            // mistyped resource name fails the test.
            int id = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            assertEquals(activity.getString(id), awaitText(activity, R.id.loginStatusTextView));
            // Waiting for the status to clear keeps the next round's awaitText from reading this
            // round's message.
            waitUntil(() -> text(activity, R.id.loginStatusTextView).isEmpty());
        }
        // None of the failed attempts may have started an activity.
        assertNull(shadowApplication().getNextStartedActivity());
    }

    @Test
    public void signUpShowsSuccessThenTheLoginFormWithTheEmail() throws Exception {
        LoginActivity activity = launch();
        activity.findViewById(R.id.loginSignUpTextButton).performClick();
        // nanoTime modulo 100000000 gives at most eight digits, e.g. "su12345678", a fresh name on
        // each run.
        String name = "su" + System.nanoTime() % 100000000;
        type(activity, R.id.suEditName, name);
        type(activity, R.id.suEditEmail, name + "@example.com");
        type(activity, R.id.suEditPassword, "secret1");
        activity.findViewById(R.id.suSignUpButton).performClick();
        assertEquals(activity.getString(R.string.c11311), awaitText(activity, R.id.susuccesstextView));

        Intent again = nextStarted();
        // The intent started after success is built into a LoginActivity to check the prefilled
        // email, the focused password field and a working login.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, again).setup().get();
        assertEquals(name + "@example.com", text(login, R.id.loginEditEmail));
        assertTrue(login.findViewById(R.id.loginEditPassword).isFocused());
        assertEquals(StartActivity.class.getName(), logIn(login, name + "@example.com", "secret1").getComponent().getClassName());
    }

    @Test
    public void signUpErrorsShowTheirTexts() throws Exception {
        Player player = new Player();
        LoginActivity activity = launch();
        activity.findViewById(R.id.loginSignUpTextButton).performClick();
        String fresh = "n" + System.nanoTime() % 100000000;
        // Each row holds a name, an email, a password and the expected resource. The rows cover an
        // empty name, a name with a space, a one-letter name, an existing name in upper case, a
        // malformed email, an email already in use and a short password.
        String[][] cases = {
                {"", "a@example.com", "secret1", "c1232"},
                {"bad name", "a@example.com", "secret1", "c1233"},
                {"x", "a@example.com", "secret1", "c1234"},
                {player.name.toUpperCase(), "a@example.com", "secret1", "c12341"},
                {fresh, "no-mail", "secret1", "c1235"},
                {fresh, player.email, "secret1", "c1237"},
                {fresh, fresh + "@example.com", "short", "c1238"}};
        for (String[] c : cases) {
            type(activity, R.id.suEditName, c[0]);
            type(activity, R.id.suEditEmail, c[1]);
            type(activity, R.id.suEditPassword, c[2]);
            activity.findViewById(R.id.suSignUpButton).performClick();
            int id = activity.getResources().getIdentifier(c[3], "string", activity.getPackageName());
            // The resource name is used as the failure message, so a failure shows which case
            // broke.
            assertEquals(c[3], activity.getString(id), awaitText(activity, R.id.suStatusTextView));
            waitUntil(() -> text(activity, R.id.suStatusTextView).isEmpty());
        }
    }

    @Test
    public void forgotPasswordSetsTheNewPassword() throws Exception {
        Player player = new Player();
        LoginActivity activity = launch();
        activity.findViewById(R.id.loginFpTextButton).performClick();
        type(activity, R.id.fpEditEmail, "nobody" + player.email);
        type(activity, R.id.fpEditNewPassword, "newsecret");
        activity.findViewById(R.id.fpRequestButton).performClick();
        assertEquals(activity.getString(R.string.c1223), awaitText(activity, R.id.fpStatusTextView));

        // Only the email is retyped; the new password field still holds "newsecret" from the first
        // attempt.
        type(activity, R.id.fpEditEmail, player.email);
        activity.findViewById(R.id.fpRequestButton).performClick();
        assertEquals(activity.getString(R.string.c12251), awaitText(activity, R.id.susuccesstextView));

        // A fresh launch confirms the new password works for a normal login.
        LoginActivity login = launch();
        assertEquals(StartActivity.class.getName(), logIn(login, player.email, "newsecret").getComponent().getClassName());
    }

    @Test
    public void linksSwitchFormsAndTheFormSurvivesRecreation() {
        // The controller is kept so that recreate can rebuild the same activity with its saved
        // state.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        activity.findViewById(R.id.loginFpTextButton).performClick();
        assertNotNull(activity.findViewById(R.id.fpEditNewPassword));
        assertNull(activity.findViewById(R.id.loginEditPassword));
        activity.findViewById(R.id.fpSignUpTextButton).performClick();
        assertNotNull(activity.findViewById(R.id.suEditName));
        activity.findViewById(R.id.suLoginTextButton).performClick();
        assertNotNull(activity.findViewById(R.id.loginEditPassword));
        activity.findViewById(R.id.loginSignUpTextButton).performClick();
        activity.findViewById(R.id.suLoginTextButton).performClick();
        // This chain uses each form's links, in both directions, and ends back on the login form.
        activity.findViewById(R.id.loginFpTextButton).performClick();
        activity.findViewById(R.id.fpLoginTextButton).performClick();
        assertNotNull(activity.findViewById(R.id.loginEditPassword));

        activity.findViewById(R.id.loginSignUpTextButton).performClick();
        // After recreation, the sign-up form must come back and formType must read 3, the value
        // that goes with that form here.
        activity = controller.recreate().get();
        assertNotNull(activity.findViewById(R.id.suEditName));
        assertNull(activity.findViewById(R.id.loginEditPassword));
        assertEquals(3, activity.formType);
    }
}
