/*
 * Shows a change-password form whose input rows are chosen by the server, then submits it.
 * onCreate reads the company settings that CompanyActivity saved under "e_pay_data"; if no company
 * code is stored, it sends the user to CompanyActivity instead. Otherwise it loads the logo on a
 * background task and calls getVisible, which asks the visible_input endpoint which of eight rows
 * to show and binds the EditText fields. The change button does nothing until those fields are
 * bound, and then posts all eight values to change_pwd. Every reply is JSON with a "code" and a
 * "data" array whose first element holds either the values or a "display" message.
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

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Name of the preferences file that CompanyActivity writes; the keys read in onCreate come
     * from there.
     */
    private static final String E_PAY_DATA = "e_pay_data";
    private String TAG= "UserActivity";
    private String company_code;
    private String color_code;
    private String logo_url;
    private EditText mEditUsername;
    private EditText mEditEmail;
    private EditText mEditCurrentPassword;
    private EditText mEditNewPassword;
    private EditText mEditConfirmPassword;
    private EditText mEditIdCard;
    private EditText mEditBirthday;
    private EditText mEditPhone;
    /**
     * Loading overlay; getVisible shows it before its request and hides it on every outcome.
     */
    private RelativeLayout RL_reload;

    /**
     * Uptime in ms of the last accepted button press; starting at 0 lets the first press through.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SharedPreferences settings = getApplicationContext().getSharedPreferences(E_PAY_DATA, MODE_PRIVATE);
        // The default string acts as the marker for "no company saved yet" and is compared against
        // just below.
        company_code= settings.getString("company_code", "Please Register first");
        color_code= settings.getString("color_code", "#ffffff");
        logo_url= settings.getString("logo_url", "");
        Log.d(TAG,"onCreate: "+logo_url);
        if (company_code.equalsIgnoreCase("Please Register first")){
            Intent i = new Intent(this, CompanyActivity.class);
            startActivity(i);
            finish();
            // Returning here skips all view setup and the visible_input request, since this
            // activity is already finishing.
            return;
        }
        ImageView img = (ImageView) findViewById(R.id.ImV_logo_company);
        // The logo is fetched off the UI thread; a URL that cannot be opened or decoded gives a
        // null bitmap, so the ImageView is left empty.
        new DownloadImageTask(img).execute(logo_url);
        LinearLayout background = (LinearLayout) findViewById(R.id.LL_BachgroudUserActivity);
        background.setBackgroundColor(Color.parseColor("#faf9f6"));
        // "change_pwd" is passed as the type so the server reports the layout for this form.
        getVisible("change_pwd");

        TextView user_back = (TextView) findViewById(R.id.TV_back);
        user_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button change_pwd = (Button) findViewById(R.id.btn_change_pwd);
        change_pwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Until visible_input has bound the edit fields there is no form to send.
                if (mEditUsername == null){
                    return;
                }
                // Debounce: a press is dropped if it comes within 1000 ms of the last accepted
                // press, and the timestamp only moves on acceptance. For example, presses at 5000,
                // 5600 and 6100 ms send at 5000 and 6100 only.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                }
                //prepare the request params
                final RequestParams params = new RequestParams();
                params.put("verify_code", "VERIFY_CODE_PLACEHOLDER");
                params.put("platform","android");
                params.put("company_code",company_code);
                params.put("username", mEditUsername.getText());
                params.put("email", mEditEmail.getText());
                params.put("current_pwd", mEditCurrentPassword.getText());
                params.put("new_pwd", mEditNewPassword.getText());
                params.put("confirm_pwd", mEditConfirmPassword.getText());
                params.put("id_card", mEditIdCard.getText());
                params.put("birthday", mEditBirthday.getText());
                params.put("phone", mEditPhone.getText());
                Log.d(TAG,"mEditUsername.getText(): "+mEditUsername.getText());
                Log.d(TAG,"mEditPhone.getText(): "+mEditPhone.getText());

                // A code of 200 shows the server's message and closes the screen. Any other code
                // shows the message but stays open so the user can correct the input. A reply that
                // is not valid JSON is only logged.
                EPayAPI.post("change_pwd", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        try {
                            Log.d(TAG,"onSuccess: "+response);
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.get("code").toString();
                            if (code.equalsIgnoreCase("200")){
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                JSONObject detail_data = jsonArray.getJSONObject(0);
                                String display = detail_data.get("display").toString();
                                Toast.makeText(getApplicationContext(),display,Toast.LENGTH_LONG).show();
                                finish();
                            }else {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                JSONObject detail_data = jsonArray.getJSONObject(0);
                                String display = detail_data.get("display").toString();
                                Toast.makeText(getApplicationContext(),display,Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.d(TAG,"onFailure: "+response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Through EPayAPI the failure body is always "Connection Fail", so that is
                        // the text the toast shows.
                        String response = new String(responseBody);
                        Toast.makeText(getApplicationContext(),response,Toast.LENGTH_LONG).show();
                        Log.d(TAG,"onFailure: "+response);
                    }
                });
            }
        });
    }

    /**
     * Shows the overlay and asks visible_input which rows the given form type uses. On code 200 it
     * binds the eight EditTexts, which enables the change button. It then sets each row VISIBLE
     * when its flag is "1" (case-insensitive) and GONE otherwise; for example,
     * {"username":"1","email":"0",...} shows the username row and hides the email row. On any
     * other path the fields stay unbound, so the button stays inert.
     */
    private void getVisible(String type){
        RL_reload = (RelativeLayout) findViewById(R.id.RL_reload);
        RL_reload.setVisibility(View.VISIBLE);

        //prepare the request params
        RequestParams params = new RequestParams();
        params.put("verify_code", "VERIFY_CODE_PLACEHOLDER");
        params.put("platform","android");
        params.put("company_code",company_code);
        params.put("type",type);

        EPayAPI.get("visible_input", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    Log.d(TAG,"onSuccess: "+response);
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.get("code").toString();
                    if (code.equalsIgnoreCase("200")){
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        JSONObject init_data = jsonArray.getJSONObject(0);
                        // Each of the eight keys must be present; a missing one throws
                        // JSONException, which skips binding and only hides the overlay.
                        String username = init_data.get("username").toString();
                        String email = init_data.get("email").toString();
                        String current_pwd = init_data.get("current_pwd").toString();
                        String new_pwd = init_data.get("new_pwd").toString();
                        String confirm_pwd = init_data.get("confirm_pwd").toString();
                        String id_card = init_data.get("id_card").toString();
                        String birthday = init_data.get("birthday").toString();
                        String phone = init_data.get("phone").toString();

                        // Binding happens here, not in onCreate, which is why the click handler
                        // checks mEditUsername for null.
                        mEditUsername = (EditText) findViewById(R.id.edt_username);
                        mEditEmail = (EditText) findViewById(R.id.edt_email);
                        mEditCurrentPassword = (EditText) findViewById(R.id.edt_current_pwd);
                        mEditNewPassword = (EditText) findViewById(R.id.edt_new_pwd);
                        mEditConfirmPassword = (EditText) findViewById(R.id.edt_confirm_pwd);
                        mEditIdCard = (EditText) findViewById(R.id.edt_id_card);
                        mEditBirthday = (EditText) findViewById(R.id.edt_birthday);
                        mEditPhone = (EditText) findViewById(R.id.edt_phone);


                        RelativeLayout RL_username = (RelativeLayout) findViewById(R.id.Input_username);
                        RL_username.setVisibility(username.equalsIgnoreCase("1") ? View.VISIBLE: View.GONE);
                        RelativeLayout RL_email = (RelativeLayout) findViewById(R.id.Input_email);
                        RL_email.setVisibility(email.equalsIgnoreCase("1") ? View.VISIBLE: View.GONE);
                        RelativeLayout RL_current_pwd = (RelativeLayout) findViewById(R.id.Input_current_pwd);
                        RL_current_pwd.setVisibility(current_pwd.equalsIgnoreCase("1") ? View.VISIBLE: View.GONE);
                        RelativeLayout RL_new_pwd = (RelativeLayout) findViewById(R.id.Input_new_pwd);
                        RL_new_pwd.setVisibility(new_pwd.equalsIgnoreCase("1") ? View.VISIBLE: View.GONE);
                        RelativeLayout RL_confirm_pwd = (RelativeLayout) findViewById(R.id.Input_confirm_pwd);
                        RL_confirm_pwd.setVisibility(confirm_pwd.equalsIgnoreCase("1") ? View.VISIBLE: View.GONE);
                        RelativeLayout RL_id_card = (RelativeLayout) findViewById(R.id.Input_id_card);
                        RL_id_card.setVisibility(id_card.equalsIgnoreCase("1") ? View.VISIBLE: View.GONE);
                        RelativeLayout RL_birthday = (RelativeLayout) findViewById(R.id.Input_birthday);
                        RL_birthday.setVisibility(birthday.equalsIgnoreCase("1") ? View.VISIBLE: View.GONE);
                        RelativeLayout RL_phone = (RelativeLayout) findViewById(R.id.Input_phone);
                        RL_phone.setVisibility(phone.equalsIgnoreCase("1") ? View.VISIBLE: View.GONE);
                        RL_reload.setVisibility(View.GONE);

                    }else {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        JSONObject detail_data = jsonArray.getJSONObject(0);
                        String display = detail_data.get("display").toString();
                        Toast.makeText(getApplicationContext(),display,Toast.LENGTH_LONG).show();
                        // Error replies show the server's message and hide the overlay, but leave
                        // the form unbound.
                        RL_reload.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    Log.d(TAG,"onFailure: "+response);
                    RL_reload.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String response = new String(responseBody);
                Toast.makeText(getApplicationContext(),response,Toast.LENGTH_LONG).show();
                Log.d(TAG,"onFailure: "+response);
                // Network failures also clear the overlay, so the screen never stays stuck behind
                // it.
                RL_reload.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads one bitmap from a URL: doInBackground opens the stream and decodes it on a worker
     * thread, and onPostExecute hands the result to the ImageView on the UI thread. Only the first
     * URL passed to execute is used.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon = null;
            try {
                // Any exception while opening or reading lands in the catch below, and
                // decodeStream returns null for data it cannot decode, so mIcon stays null in both
                // cases.
                InputStream in = new URL(urldisplay).openStream();
                mIcon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the image rather than keeping an older one.
            bmImage.setImageBitmap(result);
        }
    }
}
