/*
 * Runs the launch screen that decides where the app starts. It first loads the saved id, checks
 * and email from the "profile" preferences into Profile. GetInfo then either refreshes a known
 * account through GET /info or registers the device through POST /signup/uuid, passing
 * Profile.getUUID(). Either way it opens MainActivity on a good reply. onActivityResult handles
 * results under REQUEST_LOGIN: it reopens the login or sign-up screen, or stores the returned
 * account the same way SignupActivity does.
 */
package com.renlaria.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.renlaria.android.models.Profile;
import com.renlaria.android.utils.ServerRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {

    SharedPreferences settings;

    private final int PERMISSIONS_REQUEST = 1001;
    private final int PERMISSIONS_READ_CONTACTS_REQUEST = 1002;
    private final int REQUEST_LOGIN = 5000;
    static final int RESULT_SIGNUP = 5501;
    /**
     * Result codes that, under REQUEST_LOGIN, make onActivityResult start the sign-up or login
     * screen.
     */
    static final int RESULT_LOGIN = 5502;

    private final int SEARCH_REQUEST = 6000;

    private final int CONTACT_PICKER_RESULT = 7000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        settings = getSharedPreferences("profile", Context.MODE_PRIVATE);

        // With nothing stored, the defaults are id 0, checks 0 and an empty email. An id of 0
        // sends GetInfo down the UUID-registration branch.
        int profileID = settings.getInt("id", 0);
        int checks = settings.getInt("checks", 0);
        String email = settings.getString("email", "");

        Profile.setUserId(profileID);
        Profile.setChecks(checks);
        Profile.setEmail(email);

        new GetInfo().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each switch starts the next screen under the same REQUEST_LOGIN code, so its result also
        // comes back here.
        if (requestCode == REQUEST_LOGIN &&
                resultCode == RESULT_SIGNUP) {
            Intent signUpIntent = new Intent(StartActivity.this, SignupActivity.class);
            startActivityForResult(signUpIntent, REQUEST_LOGIN);
        }
        if (requestCode == REQUEST_LOGIN &&
                resultCode == RESULT_LOGIN) {
            Intent loginIntent = new Intent(StartActivity.this, LoginActivity.class);
            startActivityForResult(loginIntent, REQUEST_LOGIN);
        }
        if (requestCode == REQUEST_LOGIN &&
                resultCode == RESULT_OK) {

            // Missing int extras fall back to 0. They are then stored under the keys that onCreate
            // reads on the next launch.
            int id = data.getIntExtra("id", 0);
            int checks = data.getIntExtra("checks", 0);
            String email = data.getStringExtra("email");



            SharedPreferences.Editor edt = settings.edit();
            edt.putInt("id", id);
            edt.putInt("checks", checks);
            edt.putString("email", email);
            edt.apply();

            Profile.setUserId(id);
            Profile.setChecks(checks);
            Profile.setEmail(email);

            Log.i("userID", String.valueOf(id));

            Intent startActivityIntent = new Intent(StartActivity.this, MainActivity.class);
            startActivity(startActivityIntent);
            finish();

        }
    }

    /**
     * doInBackground does nothing, so all the work happens in onPostExecute on the main thread.
     * That thread may build toasts and start activities.
     */
    private class GetInfo extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            RequestParams params = new RequestParams();

            // A positive stored id means this device already has an account, so its current data
            // is fetched instead of registering again.
            if(Profile.getUserId() > 0) {
                params.put("id", Profile.getUserId());
                ServerRestClient.get("/info", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i("startGetInfo", response.toString());
                        try {
                            // org.json returns a JSON null as the text "null". So {"email":null}
                            // counts as no email: MainActivity is not opened, but finish still
                            // runs below.
                            if (response.has("email") && !response.getString("email").equals("null")) {
                                Log.i("getInfo", response.getString("email"));
                                int checks = response.getInt("checks");
                                Profile.setUserId(response.getInt("id"));
                                // Only checks is saved back to preferences. The refreshed id is
                                // held in Profile for this session only.
                                Profile.setChecks(checks);

                                SharedPreferences.Editor edt = settings.edit();
                                edt.putInt("checks", checks);
                                edt.apply();

                                Intent startActivityIntent = new Intent(StartActivity.this, MainActivity.class);
                                startActivity(startActivityIntent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(StartActivity.this, "Сервис времмено не доступен :(", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Reached on every success path except a JSONException, which returns
                        // early and keeps this screen showing its toast.
                        finish();
                    }
                }, Profile.getUUID());
            } else {
                // No id is sent. The request carries only the UUID from Profile.
                ServerRestClient.post("/signup/uuid", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        Log.v("signup/uuid", response.toString());
                        int id = 0;
                        int checks = 0;
                        try {
                            id = response.getInt("id");
                            checks = response.getInt("checks");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(StartActivity.this, "Сервис времмено не доступен :(", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (id > 0) {
                            // The checks are kept for the main screen. The device's id is not: the
                            // UUID names its account.
                            Profile.setChecks(checks);
                            SharedPreferences.Editor edt = settings.edit();
                            edt.putInt("checks", checks);
                            edt.apply();

                            Intent startActivityIntent = new Intent(StartActivity.this, MainActivity.class);
                            startActivity(startActivityIntent);
                        }

                        // Runs even when id is not positive, so a reply without a usable account
                        // closes the app's entry screen without opening MainActivity.
                        finish();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        // On failure the activity stays open with only a toast.
                        Toast.makeText(StartActivity.this, "Сервис времмено не доступен :(", Toast.LENGTH_LONG).show();

                    }
                }, Profile.getUUID());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }
}
