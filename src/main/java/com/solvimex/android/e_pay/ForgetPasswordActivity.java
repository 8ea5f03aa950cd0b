/*
 * Shows a password-reset form whose input rows are chosen by the server, then posts what the user
 * typed. onCreate reads the company code and logo URL from the "e_pay_data" preferences and sends
 * the user to CompanyActivity when no company is stored. Otherwise it starts the background logo
 * download and calls getVisible with "forgot_pwd". getVisible's reply binds the eight EditText
 * fields and shows or hides each row, and until that happens the submit button does nothing.
 * Submitting posts all eight values to "forgot_pwd" and closes the screen when the reply's code is
 * "200".
 */
package com.solvimex.android.e_pay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen that owns its own network callbacks and logo loader, sharing the company code and the
 * bound fields between them.
 */
public class ForgetPasswordActivity extends AppCompatActivity {

    /**
     * company_code goes into every request, and its default text doubles as the marker for "no
     * company stored" that onCreate tests.
     */
    private String company_code, color_code, logo_url, TAG = "UserActivity";
    private static final String E_PAY_DATA = "e_pay_data";
    /**
     * Loading overlay shown while the visible_input request runs; each way that request can end
     * hides it again.
     */
    private RelativeLayout RL_reload;
    /**
     * Elapsed-realtime stamp of the last accepted submit; starting at 0 lets the first click
     * through once the device has been up for over a second.
     */
    private long mLastClickTime = 0;
    /**
     * All eight stay null until getVisible receives a "200" reply; the submit handler checks only
     * mEditUsername as the marker for the whole set.
     */
    private EditText mEditUsername, mEditEmail, mEditCurrentPassword, mEditNewPassword, mEditConfirmPassword,
            mEditIdCard, mEditBirthday, mEditPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        // The screen is kept in portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The defaults mark missing values: "Please Register first" for no company, "" for no
        // logo.
        SharedPreferences sp = getApplicationContext().getSharedPreferences(E_PAY_DATA, MODE_PRIVATE);
        company_code = sp.getString("company_code", "Please Register first");
        color_code = sp.getString("color_code", "#ffffff");
        logo_url = sp.getString("logo_url", "");

        Log.d(TAG, "onCreate: " + logo_url);
        // With no company stored there is nothing to query, so the user is sent to register one;
        // the return stops the logo download and the requests below from starting.
        if (company_code.equalsIgnoreCase("Please Register first")){
            startActivity(new Intent(this, CompanyActivity.class));
            finish();
            return;
        }
        // The logo is fetched off the main thread; a failed download ends with a null bitmap set
        // on the ImageView.
        new DownloadImageTask((ImageView) findViewById(R.id.ImV_logo_company))
                .execute(logo_url);
        LinearLayout background = (LinearLayout) findViewById(R.id.LL_BachgroudUserActivity);
        // The background colour is fixed here rather than taken from the stored preferences.
        background.setBackgroundColor(Color.parseColor("#faf9f6"));
        // Starts the request that decides which rows are shown; the fields are bound later, inside
        // its reply.
        getVisible("forgot_pwd");

        TextView TV_back = (TextView) findViewById(R.id.TV_back);
        TV_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity returns to whatever screen started it.
                finish();
            }
        });


        Button btn_forget_pwd = (Button) findViewById(R.id.btn_forget_pwd);
        btn_forget_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until visible_input has bound the edit fields there is no form to send.
                if (mEditUsername == null){
                    return;
                }
                // Mis-clicking prevention, using threshold of 1000 ms
                if ((SystemClock.elapsedRealtime()-mLastClickTime) < 1000){
                    return;
                }
                // The stamp moves only on accepted clicks, so ignored taps do not extend the wait:
                // accepted at 5000 ms, a tap at 5600 gives 600 < 1000 and is dropped, a tap at
                // 6000 gives 1000 and passes.
                mLastClickTime = SystemClock.elapsedRealtime();

                // Every field is sent, including rows the server hid; a hidden row sends whatever
                // text its EditText still holds.
                RequestParams params = new RequestParams();
                params.put("verify_code", "VERIFY_CODE_PLACEHOLDER");
                params.put("platform", "android");
                params.put("company_code", company_code);
                params.put("username", mEditUsername.getText());
                params.put("email", mEditEmail.getText());
                params.put("current_pwd", mEditCurrentPassword.getText());
                params.put("new_pwd", mEditNewPassword.getText());
                params.put("confirm_pwd", mEditConfirmPassword.getText());
                params.put("id_card", mEditIdCard.getText());
                params.put("birthday", mEditBirthday.getText());
                params.put("phone", mEditPhone.getText());
                // The reply arrives in the callbacks below, which show toasts and may close the
                // screen.
                EPayAPI.post("forgot_pwd", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded with the platform's default charset.
                        String response = new String(responseBody);
                        try {

                            Log.d(TAG, "onSuccess: " + response);
                            JSONObject jObj = new JSONObject(response);
                            // The code is compared as text, so a numeric 200 and the string "200"
                            // both count as success.
                            if (jObj.get("code").toString().equalsIgnoreCase("200")) {
                                JSONArray data = jObj.getJSONArray("data");
                                // Only the first element of the data array is read; its "display"
                                // text is the message shown to the user.
                                JSONObject obj_data = data.getJSONObject(0);

                                String display = obj_data.get("display").toString();
                                Toast.makeText(getApplicationContext(), display, Toast.LENGTH_LONG).show();
                                // On success the form closes after the message is shown.
                                finish();
                            } else {
                                JSONArray data = jObj.getJSONArray("data");
                                JSONObject obj_data = data.getJSONObject(0);


                                String display = obj_data.get("display").toString();
                                // Any other code shows the server's message and leaves the form
                                // open so the user can correct it.
                                Toast.makeText(getApplicationContext(), display, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or lacks "code", "data" or "display", is
                            // only logged; the user gets no message.
                            Log.d(TAG, "onFailure: " + response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        String response = new String(responseBody);
                        // On a failed request the raw response body is shown as the toast text.
                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        Log.d(TAG, "onFailure: " + response);
                    }
                });

            }
        });
    }
    // Asks the server which input fields to show for the given form type
    private void getVisible(String type) {
        // The overlay is bound and shown before the request so the form is covered while the rows
        // are still undecided.
        RL_reload = (RelativeLayout) findViewById(R.id.RL_reload);
        RL_reload.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("verify_code", "VERIFY_CODE_PLACEHOLDER");
        params.put("platform", "android");
        params.put("company_code", company_code);
        // The type selects which form's field flags the server returns.
        params.put("type", type);
        EPayAPI.get("visible_input", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {

                    Log.d(TAG, "onSuccess: " + response);
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.get("code").toString().equalsIgnoreCase("200")) {
                        JSONArray data = jObj.getJSONArray("data");
                        // The first data element holds one flag per field, keyed by the same names
                        // the submit request uses.
                        JSONObject init_data = data.getJSONObject(0);

                        String username = init_data.get("username").toString();
                        String email = init_data.get("email").toString();
                        String current_pwd = init_data.get("current_pwd").toString();
                        String new_pwd = init_data.get("new_pwd").toString();
                        String confirm_pwd = init_data.get("confirm_pwd").toString();
                        String id_card = init_data.get("id_card").toString();
                        String birthday = init_data.get("birthday").toString();
                        String phone = init_data.get("phone").toString();

                        // Binding the fields only here, after a "200" reply, is what lets the
                        // submit button start sending.
                        mEditUsername = (EditText) findViewById(R.id.edt_username);
                        mEditEmail = (EditText) findViewById(R.id.edt_email);
                        mEditCurrentPassword = (EditText) findViewById(R.id.edt_current_pwd);
                        mEditNewPassword = (EditText) findViewById(R.id.edt_new_pwd);
                        mEditConfirmPassword = (EditText) findViewById(R.id.edt_confirm_pwd);
                        mEditIdCard = (EditText) findViewById(R.id.edt_id_card);
                        mEditBirthday = (EditText) findViewById(R.id.edt_birthday);
                        mEditPhone = (EditText) findViewById(R.id.edt_phone);

                        RelativeLayout Input_username = (RelativeLayout) findViewById(R.id.Input_username);
                        // A flag of "1" shows the row and any other value hides it with GONE,
                        // which also frees its space: "1" for username keeps it, "0" removes it.
                        Input_username.setVisibility(username.equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
                        RelativeLayout Input_email = (RelativeLayout) findViewById(R.id.Input_email);
                        Input_email.setVisibility(email.equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
                        RelativeLayout Input_current_pwd = (RelativeLayout) findViewById(R.id.Input_current_pwd);
                        Input_current_pwd.setVisibility(current_pwd.equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
                        RelativeLayout Input_new_pwd = (RelativeLayout) findViewById(R.id.Input_new_pwd);
                        Input_new_pwd.setVisibility(new_pwd.equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
                        RelativeLayout Input_confirm_pwd = (RelativeLayout) findViewById(R.id.Input_confirm_pwd);
                        Input_confirm_pwd.setVisibility(confirm_pwd.equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
                        RelativeLayout Input_id_card = (RelativeLayout) findViewById(R.id.Input_id_card);
                        Input_id_card.setVisibility(id_card.equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
                        RelativeLayout Input_birthday = (RelativeLayout) findViewById(R.id.Input_birthday);
                        Input_birthday.setVisibility(birthday.equalsIgnoreCase("1")?View.VISIBLE:View.GONE);
                        RelativeLayout Input_phone = (RelativeLayout) findViewById(R.id.Input_phone);
                        Input_phone.setVisibility(phone.equalsIgnoreCase("1")?View.VISIBLE:View.GONE);

                        // The overlay is lifted only after every row has been set.
                        RL_reload.setVisibility(View.GONE);
                    } else {
                        JSONArray data = jObj.getJSONArray("data");
                        JSONObject obj_data = data.getJSONObject(0);

                        String display = obj_data.get("display").toString();
                        Toast.makeText(getApplicationContext(), display, Toast.LENGTH_LONG).show();
                        // Even a rejected request must hide the overlay, or the form would stay
                        // covered.
                        RL_reload.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "onFailure: " + response);
                    // Unparseable replies also hide the overlay; the fields stay unbound, so the
                    // submit button stays inert.
                    RL_reload.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                String response = new String(responseBody);
                Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                Log.d(TAG, "onFailure: " + response);
                // A failed request hides the overlay too, leaving the fields unbound.
                RL_reload.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The task keeps a reference to a view of this activity while it runs on a worker thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * ImageView that receives the decoded logo.
         */
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urlDisplay = urls[0];
            Bitmap mIcon = null;
            try {
                // Any exception from building the URL, opening the stream or decoding is caught,
                // leaving mIcon null.
                InputStream in = new URL(urlDisplay).openStream();
                mIcon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result leaves the ImageView with no image.
            bmImage.setImageBitmap(result);
        }
    }
}
