/*
 * Links the app to a company. The user types a company code, and each press of continue posts it
 * to company_signin. On a 200 reply, the first data element's five settings are saved to the
 * "e_pay_data" preferences, UserActivity is started, and this screen finishes.
 * ChangePasswordActivity sends the user here when no company code is saved. Other codes show a
 * fixed message, and network failures show the "Connection Fail" text that EPayAPI supplies.
 */
package com.solvimex.android.e_pay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyActivity extends AppCompatActivity {
    private static final String E_PAY_DATA = "e_pay_data";
    private EditText mEditCompanyCode;
    private String TAG= "companyactivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Bound once here and read again at every click, so the latest typed code is always the
        // one sent.
        mEditCompanyCode = (EditText) findViewById(R.id.edt_company_code);
        Button btn_continue = (Button) findViewById(R.id.btn_continue);
        btn_continue.setOnClickListener(new View.OnClickListener() {
            // There is no debounce here, so each press sends its own request, and a later success
            // can still navigate after an earlier one has.
            public void onClick(View v) {
                //prepare the request params
                RequestParams params = new RequestParams();
                params.put("verify_code", "VERIFY_CODE_PLACEHOLDER");
                params.put("platform","android");
                params.put("company_code",mEditCompanyCode.getText());
                Log.d(TAG,"company_code: "+mEditCompanyCode.getText());

                EPayAPI.post("company_signin", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        try {
                            // A reply that is not JSON, or that lacks a key read below, ends in
                            // the empty catch, so nothing is saved, the screen stays, and no
                            // message appears.
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.get("code").toString();
                            if (code.equalsIgnoreCase("200")){
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                JSONObject detail_data = jsonArray.getJSONObject(0);
                                // The stored company_code comes from the server's reply, not from
                                // the text field, so any normalisation the server applies is what
                                // later screens see.
                                String company_code = detail_data.get("company_code").toString();
                                String company_name = detail_data.get("company_name").toString();
                                String color_code = detail_data.get("color_code").toString();
                                String logo_url = detail_data.get("logo_url").toString();
                                String logo_extension = detail_data.get("logo_extension").toString();

                                SharedPreferences info = getApplicationContext().getSharedPreferences(E_PAY_DATA, MODE_PRIVATE);
                                SharedPreferences.Editor editor = info.edit();
                                editor.putString("company_code", company_code);
                                editor.putString("company_name", company_name);
                                editor.putString("color_code", color_code);
                                editor.putString("logo_url", logo_url);
                                editor.putString("logo_extension", logo_extension);

                                // commit() writes synchronously, so the values are saved before
                                // the screen switches to UserActivity.
                                editor.commit();
                                Intent i = new Intent(CompanyActivity.this, UserActivity.class);
                                startActivity(i);
                                finish();
                            }else {
                                // Any code other than 200 gets this fixed text; the server's own
                                // message is not read on this path.
                                Toast.makeText(getApplicationContext(),"Company Code Incorrect",Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String response = new String(responseBody);
                        // Through EPayAPI this is always "Connection Fail".
                        Toast.makeText(getApplicationContext(),response,Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
