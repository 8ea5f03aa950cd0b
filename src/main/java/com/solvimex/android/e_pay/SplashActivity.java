/*
 * Shows a splash layout for three seconds, then routes by what the e_pay_data preferences hold. It
 * opens CompanyActivity if no company code is stored, otherwise UserActivity if no token is
 * stored, otherwise MainActivity. Each branch finishes the splash, so back does not return to it.
 */
package com.solvimex.android.e_pay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class SplashActivity extends Activity {
    /**
     * Delay in milliseconds before the routing runs.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;
    private static final String E_PAY_DATA = "e_pay_data";

    private String token;
    private String company_code;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        /* New Handler to start the next activity
         * and close this Splash-Screen after some seconds.*/
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Pick the next screen from the stored company code and token. */
                SharedPreferences pref = getApplicationContext().getSharedPreferences(E_PAY_DATA, MODE_PRIVATE);
                token = pref.getString("token", "not found!");
                company_code = pref.getString("company_code", "not found!");
                // The company code is checked first. With a company code but no token, the user
                // goes to UserActivity; with neither, to CompanyActivity.
                if(company_code.equalsIgnoreCase("not found!")) {
                    Toast.makeText(getApplicationContext(), "Company Id not found!", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(SplashActivity.this, CompanyActivity.class);
                    startActivity(intent);
                    finish();
                }else if (token.equalsIgnoreCase("not found!")) {
                    Toast.makeText(getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(SplashActivity.this, UserActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

}
