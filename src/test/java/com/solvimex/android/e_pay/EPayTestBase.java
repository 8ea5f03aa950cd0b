/*
 * Holds the shared setup for the Robolectric tests. Before each test an EPayServerStub is started
 * from the stubs directory, and after each test it is stopped. Helper methods type into fields,
 * read the app's preferences, pump the main looper until a condition holds, and log a user in.
 * When the port is still 0, the port the first server got is read back from its base URL, kept,
 * and published once as the epay.base_url system property. Every later server then starts on that
 * same port.
 */
package com.solvimex.android.e_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import epayserver.EPayServerStub;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against a fresh stand-in of the ePay server (stubs/), always on the same port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EPayTestBase {
    /**
     * Static so it survives between test instances; it stays 0 until the first server has started.
     */
    private static int port;
    protected EPayServerStub server;

    @Before
    public void startServer() throws Exception {
        server = new EPayServerStub(port, new File("stubs"));
        if (port == 0) {
            port = Integer.parseInt(server.baseUrl().split("[:/]")[4]);
            // This is set only once, so later servers must bind the same port for the app's base
            // URL to stay correct.
            System.setProperty("epay.base_url", server.baseUrl());
        }
        // The screens ignore taps within a second of the device's start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as loopj's callbacks arrive there. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait is bounded by 30 seconds of wall-clock time, not by Robolectric's clock.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idle runs the tasks queued on the main looper, where the HTTP callbacks are posted,
            // and the sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checking again after the loop makes a timeout fail with "timed out" instead of passing
        // silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static SharedPreferences prefs() {
        // Uses the same file name and mode as MainActivity's E_PAY_DATA preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("e_pay_data", Context.MODE_PRIVATE);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in through UserActivity, as the user does after the company sign-in. */
    protected static void logIn(String company, String username, String password) throws InterruptedException {
        // commit writes synchronously, so UserActivity sees the company code as soon as it starts.
        prefs().edit().putString("company_code", company).commit();
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        type(user, R.id.edt_username, username);
        type(user, R.id.edt_password, password);
        user.findViewById(R.id.btn_start).performClick();
        // A stored token marks a completed login.
        waitFor(() -> prefs().contains("token"));
        assertEquals(MainActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }
}
