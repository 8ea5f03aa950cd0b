/*
 * Loads the signed-in user's document lists from the slip_list endpoint and shows them as two
 * pages of a tab pager, or sends the user back to the login screen when the server answers with a
 * code other than 200. onCreate builds the request from the token, company code and user key
 * stored in the e_pay_data preferences. The asynchronous callback then does one of two things: it
 * passes the folders array and the files array of the first data entry to the two fragments
 * through showTabs, or it shows the server's display text and finishes. The options menu opens the
 * PDF-password reset screen.
 */
package com.solvimex.android.e_pay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen: fetches the signed-in user's documents with slip_list and shows them in two tabs,
 * the payslip folders and the tax documents.
 */
public class MainActivity extends AppCompatActivity {
    private static final String E_PAY_DATA = "e_pay_data";
    private String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A key that is missing from the preferences is sent as the text "not found!" instead of
        // being left out of the request.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(E_PAY_DATA, MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("token", pref.getString("token", "not found!"));
        params.put("platform", "android");
        params.put("company_code", pref.getString("company_code", "not found!"));
        params.put("user_key", pref.getString("user_key", "not found!"));

        EPayAPI.post("slip_list", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // data[0] is read before code is checked, so a refusal must also carry a data
                    // array. Its first entry holds either the folders and files or the display
                    // message, and a reply with no data array throws JSONException and is only
                    // logged.
                    JSONObject detail_data = jsonObject.getJSONArray("data").getJSONObject(0);
                    // The code is compared as text, ignoring case, so both the number 200 and the
                    // string "200" count as success.
                    if (jsonObject.get("code").toString().equalsIgnoreCase("200")) {
                        showTabs(PaySlipFragment.newInstance(detail_data.getJSONArray("folders")),
                                TaxDocumentFragment.newInstance(detail_data.getJSONArray("files")));
                    } else {
                        // The server refused the session: back to the login screen.
                        Toast.makeText(getApplicationContext(), detail_data.get("display").toString(), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(MainActivity.this, UserActivity.class));
                        // finish removes this screen, so Back from the login screen does not
                        // return to a list the server refused.
                        finish();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the pager stays without an adapter, so
                    // no tabs appear.
                    Log.d(TAG, "onSuccess: " + response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String response = new String(responseBody);
                // The body of an error reply is shown to the user as raw text.
                Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + response);
            }
        });
    }

    /**
     * Both fragments are built before the pager gets its adapter and are captured by it, so
     * getItem hands back the same two instances on every call. Position 0 is the payslips and any
     * other position is the tax documents.
     */
    private void showTabs(final Fragment paySlip, final Fragment taxDocument) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? paySlip : taxDocument;
            }

            @Override
            public int getCount() {
                // The count is fixed at two, matching the two branches of getItem and
                // getPageTitle.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.pay_slip : R.string.tax_document);
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, titled by getPageTitle, and keeps
        // tab selection and page selection in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the forget-PDF-password item is handled here; any other item goes to the default
        // handling.
        if (item.getItemId() == R.id.action_forget_pdf_password) {
            startActivity(new Intent(this, ForgetPdfPasswordActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
