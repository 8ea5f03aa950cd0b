/*
 * Checks which screen the splash opens for what the preferences from prefs() hold: the company
 * screen with nothing stored, the login screen once a company_code is stored, and the main screen
 * once a token is added as well.
 */
package com.solvimex.android.e_pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends EPayTestBase {

    /**
     * Each call builds a new splash activity and runs the main-looper tasks due within three
     * seconds, then returns the class name of the activity it started.
     */
    private String nextScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensTheScreenForWhatIsStored() {
        assertEquals(CompanyActivity.class.getName(), nextScreen());
        // commit() writes before the next splash is built, and stored values build up across the
        // three checks.
        prefs().edit().putString("company_code", "ACME01").commit();
        assertEquals(UserActivity.class.getName(), nextScreen());
        prefs().edit().putString("token", "t").commit();
        assertEquals(MainActivity.class.getName(), nextScreen());
    }
}
