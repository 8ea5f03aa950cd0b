/*
 * Tests the three password forms against the test server. Each form asks visible_input which of
 * eight rows to show, and openForm waits until the rows' visibility matches an expected pattern.
 * The tests then fill fields, press the form's button and wait for the answering toast. They check
 * that a failure keeps the form open and a success finishes it, and that a changed password works
 * for a new login. A last test stops the server so the rows never get bound, and checks that a
 * press still leaves the form open.
 */
package com.solvimex.android.e_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class PasswordFormsTest extends EPayTestBase {
    /**
     * The order of these ids is the order of the characters in every expected row pattern.
     */
    private static final int[] ROWS = {R.id.Input_username, R.id.Input_email, R.id.Input_current_pwd, R.id.Input_new_pwd,
            R.id.Input_confirm_pwd, R.id.Input_id_card, R.id.Input_birthday, R.id.Input_phone};

    /** Opens the form and waits until visible_input has shown these rows ("1") and hidden the others. */
    private static <T extends Activity> T openForm(Class<T> type, String rows) throws InterruptedException {
        // Each form opens with a company code stored, as it would be after the company sign-in.
        prefs().edit().putString("company_code", "ACME01").commit();
        T form = Robolectric.buildActivity(type).setup().get();
        waitFor(() -> {
            StringBuilder shown = new StringBuilder();
            for (int id : ROWS) {
                shown.append(form.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
            }
            // For example, "10111000" shows username, current, new and confirm password, and hides
            // email, id card, birthday and phone.
            return rows.contentEquals(shown);
        });
        return form;
    }

    private static void submit(Activity form, int button, String display) throws InterruptedException {
        // Advances the clock two seconds before every press, so no two presses in one test fall
        // within a second of each other.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        form.findViewById(button).performClick();
        waitForToast(display);
    }

    @Test
    public void changesThePassword() throws Exception {
        ChangePasswordActivity form = openForm(ChangePasswordActivity.class, "10111000");
        // The reload indicator must be hidden once the rows have loaded.
        assertEquals(View.GONE, form.findViewById(R.id.RL_reload).getVisibility());
        type(form, R.id.edt_username, "bob");
        type(form, R.id.edt_current_pwd, "wrong");
        type(form, R.id.edt_new_pwd, "bob-new");
        type(form, R.id.edt_confirm_pwd, "bob-new");
        // Each wrong attempt must leave the form open so that the user can correct a field.
        submit(form, R.id.btn_change_pwd, "Current password incorrect");
        assertFalse(form.isFinishing());

        type(form, R.id.edt_current_pwd, "bob-pass");
        type(form, R.id.edt_confirm_pwd, "bob-other");
        // A confirmation that differs from the new password is refused with its own message.
        submit(form, R.id.btn_change_pwd, "New password and confirmation differ");
        assertFalse(form.isFinishing());

        type(form, R.id.edt_confirm_pwd, "bob-new");
        submit(form, R.id.btn_change_pwd, "Password changed");
        assertTrue(form.isFinishing());
        // Logging in with the new password proves that the change reached the server.
        logIn("ACME01", "bob", "bob-new");
    }

    @Test
    public void resetsAForgottenPassword() throws Exception {
        // Pattern "11011010" shows username, email, new and confirm password, and birthday.
        ForgetPasswordActivity form = openForm(ForgetPasswordActivity.class, "11011010");
        type(form, R.id.edt_username, "alice");
        type(form, R.id.edt_birthday, "1990-01-01");
        type(form, R.id.edt_new_pwd, "alice-new");
        type(form, R.id.edt_confirm_pwd, "alice-new");
        // Email is still empty at this point, so the press is refused for a missing field.
        submit(form, R.id.btn_forget_pwd, "Please fill in every field");
        type(form, R.id.edt_email, "bob@acme.test");
        // This email belongs to another user, so it does not match the username and birthday.
        submit(form, R.id.btn_forget_pwd, "The details do not match our records");
        assertFalse(form.isFinishing());

        type(form, R.id.edt_email, "alice@acme.test");
        submit(form, R.id.btn_forget_pwd, "Password changed");
        assertTrue(form.isFinishing());
        logIn("ACME01", "alice", "alice-new");
    }

    @Test
    public void resetsTheForgottenPdfPasswordOfTheSignedInUser() throws Exception {
        prefs().edit().putString("company_code", "ACME01").commit();
        // Without a token, the form sends the user straight to the login screen.
        ForgetPdfPasswordActivity noToken = Robolectric.buildActivity(ForgetPdfPasswordActivity.class).setup().get();
        assertEquals(UserActivity.class.getName(), shadowOf(noToken).getNextStartedActivity().getComponent().getClassName());

        logIn("ACME01", "alice", "alice-pass");
        // Pattern "00011110" shows new and confirm password, id card and birthday.
        ForgetPdfPasswordActivity form = openForm(ForgetPdfPasswordActivity.class, "00011110");
        type(form, R.id.edt_id_card, "B7654321");
        type(form, R.id.edt_birthday, "1985-06-15");
        type(form, R.id.edt_new_pwd, "9999");
        type(form, R.id.edt_confirm_pwd, "9999");
        // An id card and birthday that do not belong to the signed-in user are refused.
        submit(form, R.id.btn_forget_pdf_pwd, "The details do not match our records");

        type(form, R.id.edt_id_card, "A1234567");
        type(form, R.id.edt_birthday, "1990-01-01");
        submit(form, R.id.btn_forget_pdf_pwd, "Password changed");
        assertTrue(form.isFinishing());
    }

    /** Without a server, visible_input fails and leaves the rows unbound: a press must not crash the form. */
    @Test
    public void aPressBeforeTheRowsAreBoundDoesNotCrash() throws Exception {
        // With the server gone, each form's visible_input request fails and shows one toast.
        server.stop();
        prefs().edit().putString("company_code", "ACME01").putString("token", "expired").commit();
        // The toast count is not reset between forms in one test, so the expected failures rise
        // through 1, 2 and 3.
        pressUnbound(ChangePasswordActivity.class, R.id.btn_change_pwd, 1);
        pressUnbound(ForgetPasswordActivity.class, R.id.btn_forget_pwd, 2);
        pressUnbound(ForgetPdfPasswordActivity.class, R.id.btn_forget_pdf_pwd, 3);
    }

    private static void pressUnbound(Class<? extends Activity> type, int button, int failures) throws InterruptedException {
        Activity form = Robolectric.buildActivity(type).setup().get();
        // Waiting for the toast ensures the press comes after the failed request.
        waitFor(() -> ShadowToast.shownToastCount() == failures);
        form.findViewById(button).performClick();
        assertFalse(form.isFinishing());
    }
}
