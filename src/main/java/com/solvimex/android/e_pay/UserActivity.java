/*
 * Runs the login screen of the e-pay app. onCreate reads the company code and logo URL from the
 * "e_pay_data" preferences and sends the user to CompanyActivity when no company code was saved.
 * It loads the logo in a background task and wires three buttons that share one click timestamp.
 * The login button posts the credentials with EPayAPI.post, and a reply with code "200" stores the
 * session fields in the same preferences before MainActivity opens.
 */
package com.solvimex.android.e_pay;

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
import android.widget.CheckBox;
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

public class UserActivity extends AppCompatActivity {
    private String TAG = "UserActivity";
    private String company_code;
    private String color_code;
    private static final String E_PAY_DATA = "e_pay_data";
    private EditText mEditUsername;
    private EditText mEditPassword;
    private CheckBox check_logged_in;
    private RelativeLayout RL_reload;
    private String logo_url;
    /**
     * Shared by all three click listeners, so a tap on any one blocks the others for a second;
     * e.g. change-password at 5000 ms then login at 5600 ms gives 600 < 1000, so the login tap is
     * ignored.
     */
    private long mLastClickTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Force portrait
        // Both this read and the login save use the same "e_pay_data" file.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(E_PAY_DATA, MODE_PRIVATE);
        // The default text doubles as a marker for "never registered", which the check below
        // compares against.
        company_code = prefs.getString("company_code", "Please Register first");
        color_code = prefs.getString("color_code", "#ffffff");
        // With the empty default, new URL("") throws inside DownloadImageTask, which catches it
        // and sets a null bitmap on the logo view.
        logo_url = prefs.getString("logo_url", "");

        Log.d(TAG, "onCreate: " + logo_url);
        if (company_code.equalsIgnoreCase("Please Register first")) {
            // Redirect to Register Company Code
            Intent intent = new Intent(this, CompanyActivity.class);
            startActivity(intent);
            this.finish();
        }

        // The download runs off the UI thread; only onPostExecute touches the ImageView.
        new DownloadImageTask((ImageView) findViewById(R.id.ImV_logo_company))
                .execute(logo_url);

        //change background color
        LinearLayout background = (LinearLayout) findViewById(R.id.LL_BachgroudUserActivity);
        background.setBackgroundColor(Color.parseColor("#faf9f6"));

        mEditUsername = (EditText) findViewById(R.id.edt_username);
        mEditPassword = (EditText) findViewById(R.id.edt_password);
        check_logged_in = (CheckBox) findViewById(R.id.checkbox_logged_in);

        final TextView btn_change_password = (TextView) findViewById(R.id.TV_change_pass);
        btn_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(UserActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        final TextView btn_forget_password = (TextView) findViewById(R.id.TV_forget_pass);
        btn_forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(UserActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });

        // Login flow: show the progress overlay, post the form, then either move on to
        // MainActivity or hide the overlay again.
        final Button btn_start = (Button) findViewById(R.id.btn_start);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // The overlay is looked up here on the first click, and both response callbacks
                // below rely on it having been set.
                RL_reload = (RelativeLayout) findViewById(R.id.RL_reload);
                RL_reload.setVisibility(View.VISIBLE);

                //post
                RequestParams params = new RequestParams();
                // Fixed value sent with every login request next to the platform name and the
                // stored company code.
                params.put("verify_code", "go-on-epayslip");
                params.put("platform", "android");
                params.put("company_code", company_code);
                params.put("username", mEditUsername.getText());
                params.put("password", mEditPassword.getText());
                // The checkbox maps to "1" or "0" for the server's remember_login field.
                if (check_logged_in.isChecked()) {
                    params.put("remember_login", "1");
                } else {
                    params.put("remember_login", "0");
                }

                EPayAPI.post("user_login", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // The body is decoded with the platform default charset before JSON
                        // parsing.
                        String response = new String(bytes);
                        try {
                            Log.d(TAG, "onSuccess: " + i);
                            JSONObject json = new JSONObject(response);
                            // Comparing through toString accepts the code whether the server sends
                            // it as the number 200 or the string "200".
                            if (json.get("code").toString().equalsIgnoreCase("200")) {
                                JSONArray data = json.getJSONArray("data");
                                // Only the first entry of "data" is read; an empty array or a
                                // missing key throws JSONException and lands in the catch below.
                                JSONObject detail_data = data.getJSONObject(0);
                                String token = detail_data.get("token").toString();
                                String user_key = detail_data.get("user_key").toString();
                                String user_id = detail_data.get("user_id").toString();
                                String fullname = detail_data.get("fullname").toString();
                                String avatar = detail_data.get("avatar").toString();

                                //save login data on shared_preferences
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences(E_PAY_DATA, MODE_PRIVATE);
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString("token", token);
                                ed.putString("user_key", user_key);
                                ed.putString("user_id", user_id);
                                ed.putString("fullname", fullname);
                                ed.putString("avatar", avatar);
                                // commit writes synchronously, so the session values are on disk
                                // before MainActivity starts and reads them.
                                ed.commit();

                                Intent intent = new Intent(UserActivity.this, MainActivity.class);
                                startActivity(intent);
                                UserActivity.this.finish();
                            } else {
                                RL_reload.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "Name/Passcode Incorrect", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply only hides the overlay and logs the raw body; no
                            // message is shown to the user.
                            RL_reload.setVisibility(View.GONE);
                            Log.d(TAG, "onFailure: " + response);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // No response body when the connection itself failed
                        String response = bytes != null ? new String(bytes) : "";
                        // Whatever body the server returned is shown as is, so the toast is blank
                        // when the request failed without a response.
                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        Log.d(TAG, "onFailure: " + response);
                        RL_reload.setVisibility(View.GONE);
                    }
                });

            }
        });
    }


    /**
     * Loads a bitmap from a URL in the background and puts it into the ImageView given to the
     * constructor.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first argument is used; execute is called with one URL.
            String urldisplay = urls[0];
            Bitmap mIcon = null;
            // Any exception, from a bad URL through network errors to decoding, is caught, so the
            // task returns null instead of failing.
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            // Null when the download or decoding failed; BitmapFactory.decodeStream also returns
            // null for data it cannot decode.
            return mIcon;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the logo view rather than keeping an earlier image.
            bmImage.setImageBitmap(result);
        }
    }
}
