/*
 * Drives the company-code sign-in screen against the test server. A known code stores the
 * company's name, colour, logo URL and extension in the preferences and opens the user login. An
 * unknown code shows the refusal and stores nothing, and with the server stopped the screen shows
 * a connection failure and starts nothing.
 */
package com.solvimex.android.e_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CompanyActivityTest extends EPayTestBase {

    /**
     * Types the code and presses continue; the answer arrives asynchronously, so callers wait for
     * finishing or for a toast.
     */
    private CompanyActivity signIn(String code) {
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class).setup().get();
        type(company, R.id.edt_company_code, code);
        company.findViewById(R.id.btn_continue).performClick();
        return company;
    }

    @Test
    public void storesTheCompanyAndOpensTheLogin() throws Exception {
        CompanyActivity company = signIn("ACME01");
        // Waiting until the screen finishes ensures the next started activity has already been
        // recorded.
        waitFor(company::isFinishing);
        Intent next = shadowOf(company).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ACME01", prefs().getString("company_code", null));
        assertEquals("Acme Trading Co.", prefs().getString("company_name", null));
        assertEquals("#1565c0", prefs().getString("color_code", null));
        // logo_url follows the server's base URL, so it holds whatever port the server got.
        assertEquals(server.baseUrl() + "logo.png", prefs().getString("logo_url", null));
        assertEquals("png", prefs().getString("logo_extension", null));
    }

    @Test
    public void refusesAWrongCode() throws Exception {
        CompanyActivity company = signIn("NOPE");
        waitForToast("Company Code Incorrect");
        // Checks both that the screen stays open and that no company_code was written.
        assertTrue(!company.isFinishing() && !prefs().contains("company_code"));
    }

    @Test
    public void saysConnectionFailWithoutServer() throws Exception {
        server.stop();
        CompanyActivity company = signIn("ACME01");
        waitForToast("Connection Fail");
        assertNull(shadowOf(company).getNextStartedActivity());
    }
}
