/*
 * Takes a file picked from a list, fetches its PDF bytes from the server, and either opens them
 * with the typed password or saves them to shared storage. onCreate reads the file fields from the
 * intent, and the token, company code and user key from the e_pay_data preferences. Both the
 * password field's Done action and the download button pass the same six fields with "slip_pdf" to
 * EPayAPI.post. The Done path writes to the app's private files dir and starts
 * PaySlipDetailActivity for a result, and an OK result finishes this screen. The download path
 * checks storage permission first, and onRequestPermissionsResult replays the button click once
 * the permission is granted.
 */
package com.solvimex.android.e_pay;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfPasswordActivity extends AppCompatActivity {
    private static final String TAG = PdfPasswordActivity.class.getSimpleName();
    private static final String E_PAY_DATA = "e_pay_data";

    /**
     * Elapsed-realtime of the last accepted download click; it starts at 0, so the first click
     * passes the 1000 ms check.
     */
    private long mLastClickTime = 0;
    // External Storage Permissions
    private final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    private EditText pdf_password;

    private RelativeLayout RL_reload;

    private String token;
    private String company_code;
    private String user_key;
    private String file_id;
    private String file_key;
    private String file_name;
    private String file_display;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_password);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both list fragments in this app put all four keys, and setTitle shows the display text.
        Bundle bundle = getIntent().getExtras();
        file_id = bundle.getString("file_id");
        file_key = bundle.getString("file_key");
        file_name = bundle.getString("file_name");
        file_display = bundle.getString("file_display");
        setTitle(file_display);

        SharedPreferences pref = this.getApplicationContext().getSharedPreferences(E_PAY_DATA, MODE_PRIVATE);
        // "not found!" is the default returned when the key is absent. It is compared
        // case-insensitively to detect a missing login, which sends the user to UserActivity.
        token = pref.getString("token", "not found!");
        if(token.equalsIgnoreCase("not found!")) {
            Toast.makeText(this.getApplicationContext(), "token not found!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(PdfPasswordActivity.this, UserActivity.class);
            startActivity(intent);
            finish();
        }
        // If these keys are absent, they hold the same default text, and that text is sent as-is
        // in the request parameters.
        company_code = pref.getString("company_code", "not found!");
        user_key = pref.getString("user_key", "not found!");

        pdf_password = (EditText) findViewById(R.id.pdf_password);
        pdf_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers the fetch; any other action goes straight to the
                // return below.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Set RequestParams
                    RequestParams params = new RequestParams();
                    params.put("token", token);
                    params.put("platform", "android");
                    params.put("company_code", company_code);
                    params.put("user_key", user_key);
                    params.put("file_key",file_key);
                    params.put("file_name",file_name);

                    EPayAPI.post("slip_pdf", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // called when response HTTP status is 200
                            try {
                                Log.d(TAG, "onSuccess: "+response);

                                // Example: file_id "42" gives PaySlipPdf_42.pdf in the private
                                // files dir. FileOutputStream truncates an existing file of that
                                // name, so a repeat fetch overwrites it.
                                File file = new File(getApplicationContext().getFilesDir(), "PaySlipPdf_"+file_id+".pdf");
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                                bos.write(response);
                                bos.flush();
                                bos.close();

                                Intent intent = new Intent(PdfPasswordActivity.this, PaySlipDetailActivity.class);
                                intent.putExtra("pdf_password",pdf_password.getText()+"");
                                // Only the bare file name is passed, not the files-dir path. The
                                // download path writes the same name into the Download folder
                                // instead.
                                intent.putExtra("pdfPathName","PaySlipPdf_"+file_id+".pdf");
                                intent.putExtra("file_name",file_name+"");
                                intent.putExtra("file_display",file_display+"");
                                Log.d(TAG, "onPostExecute");
                                // Request code 1 matches the check in onActivityResult, so an OK
                                // result from the detail screen also closes this screen.
                                startActivityForResult(intent, 1);
                            } catch (IOException e) {
                                Log.e(TAG, "onSuccess: ", e);
                                Toast.makeText(getApplicationContext(), "File not saved", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                            // no response body when the request did not reach the server
                            String responseString = responseBytes != null ? new String(responseBytes) : String.valueOf(error);
                            Toast.makeText(getApplicationContext(), responseString, Toast.LENGTH_LONG).show();
                            Log.e("onFail", responseString+"");
                        }
                    });
                }
                // Returning false lets the TextView's own handling of the action still run.
                return false;
            }
        });

        Button btn_downloadfile = (Button) findViewById(R.id.btn_downloadfile);
        btn_downloadfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Request Permission; a download that must wait for it goes on in onRequestPermissionsResult
                if (!requestPermission()) {
                    return;
                }
                // loading icon
                RL_reload = (RelativeLayout) findViewById(R.id.RL_reload);
                RL_reload.setVisibility(View.VISIBLE);
                
                // Set RequestParams
                RequestParams params = new RequestParams();
                params.put("token", token);
                params.put("platform", "android");
                params.put("company_code", company_code);
                params.put("user_key", user_key);
                params.put("file_key",file_key);
                params.put("file_name",file_name);

                EPayAPI.post("slip_pdf", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is 200
                        try {
                            Log.d(TAG, "onSuccess: "+response);

                            // Writes into the Download folder of external storage, which is why
                            // the permission check runs first. An IOException, such as a missing
                            // folder, lands in the catch below, which also hides the loader.
                            File file = new File(Environment.getExternalStorageDirectory()+"/Download", "PaySlipPdf_"+file_id+".pdf");
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                            bos.write(response);
                            bos.flush();
                            bos.close();

                            // loading icon
                            RL_reload = (RelativeLayout) findViewById(R.id.RL_reload);
                            RL_reload.setVisibility(View.GONE);

                            Toast.makeText(getApplicationContext(), "File saved", Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            Log.e(TAG, "onSuccess: ", e);
                            Toast.makeText(getApplicationContext(), "File not saved", Toast.LENGTH_LONG).show();
                            // loading icon
                            RL_reload = (RelativeLayout) findViewById(R.id.RL_reload);
                            RL_reload.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        // loading icon
                        RL_reload = (RelativeLayout) findViewById(R.id.RL_reload);
                        RL_reload.setVisibility(View.GONE);

                        // no response body when the request did not reach the server
                        String responseString = responseBytes != null ? new String(responseBytes) : String.valueOf(error);
                        Toast.makeText(getApplicationContext(), responseString, Toast.LENGTH_LONG).show();
                        Log.e("onFail", responseString+"");
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the detail screen's OK result closes this activity; other results leave the user on
        // the password screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Use the current menu with the toolbar
        getMenuInflater().inflate(R.menu.btn_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's done item closes the screen without any request.
        if (item.getItemId() == R.id.action_done) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_ASK_PERMISSIONS:
                // grantResults[0] holds the answer for the first requested permission,
                // READ_EXTERNAL_STORAGE. An empty array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,"Write External Storage Enable",Toast.LENGTH_SHORT).show();
                    // the download that asked for the permission goes on
                    mLastClickTime = 0;
                    findViewById(R.id.btn_downloadfile).performClick();
                } else {
                    Toast.makeText(this,"Write External Storage Denied",Toast.LENGTH_SHORT).show();
                    // A denial leaves the screen the same way the back key does.
                    this.onBackPressed();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * False while the download must wait for the user's answer. From Android 13 on the permission has
     * no effect and is refused without asking, so the download goes on without it.
     */
    private boolean requestPermission(){
        // Runtime permission requests exist from API 23 (M) on; below it the permission is granted
        // at install time, and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!(PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                requestPermissions(PERMISSIONS_STORAGE, REQUEST_CODE_ASK_PERMISSIONS);
                // Example: on API 30 without the grant this returns false and the click stops
                // there. On API 33 it requests and still returns true.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
            }
        }
        return true;
    }

}
