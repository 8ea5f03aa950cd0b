/*
 * Drives the login screen against the test base's server. It loads the company logo, logs in and
 * checks the session fields that get stored, and refuses a wrong password and then a stopped
 * server. It also opens the change-password and forget-password screens from their links. Each
 * test first stores a company code and a logo_url under the server's base address, so every
 * request the screen makes goes to that server.
 */
package com.solvimex.android.e_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

public class UserActivityTest extends EPayTestBase {

    /**
     * commit() stores both values before setup runs, so the activity sees them when it starts.
     */
    private UserActivity loginScreen() {
        prefs().edit().putString("company_code", "ACME01").putString("logo_url", server.baseUrl() + "logo.png").commit();
        return Robolectric.buildActivity(UserActivity.class).setup().get();
    }

    @Test
    public void showsTheLogoAndLogsIn() throws Exception {
        UserActivity user = loginScreen();
        ImageView logo = user.findViewById(R.id.ImV_logo_company);
        // The drawable appears only after the logo has been fetched, so the test waits for it
        // before checking that its width is 64.
        waitFor(() -> logo.getDrawable() != null);
        assertEquals(64, logo.getDrawable().getIntrinsicWidth());

        type(user, R.id.edt_username, "alice");
        type(user, R.id.edt_password, "alice-pass");
        user.findViewById(R.id.btn_start).performClick();
        // The screen finishing marks a successful login. Only after that are the next activity and
        // the stored user fields checked, including an empty avatar and a token that is not empty.
        waitFor(user::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        assertEquals("uk-alice", prefs().getString("user_key", null));
        assertEquals("1", prefs().getString("user_id", null));
        assertEquals("Alice Tan", prefs().getString("fullname", null));
        assertEquals("", prefs().getString("avatar", null));
        assertFalse(prefs().getString("token", "").isEmpty());
    }

    @Test
    public void refusesAWrongPasswordOrAMissingServer() throws Exception {
        UserActivity user = loginScreen();
        type(user, R.id.edt_username, "alice");
        type(user, R.id.edt_password, "bob-pass");
        user.findViewById(R.id.btn_start).performClick();
        // A refused login must hide the reload overlay again, leave the screen open and store no
        // token.
        waitForToast("Name/Passcode Incorrect");
        assertEquals(View.GONE, user.findViewById(R.id.RL_reload).getVisibility());
        assertFalse(user.isFinishing() || prefs().contains("token"));

        // With the server stopped, the same click must end in a connection failure and again leave
        // the overlay hidden.
        server.stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        user.findViewById(R.id.btn_start).performClick();
        waitForToast("Connection Fail");
        assertEquals(View.GONE, user.findViewById(R.id.RL_reload).getVisibility());
    }

    @Test
    public void linksOpenThePasswordScreens() {
        UserActivity user = loginScreen();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // screen the forget-password link started.
        user.findViewById(R.id.TV_change_pass).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        user.findViewById(R.id.TV_forget_pass).performClick();
        assertEquals(ForgetPasswordActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }
}
