/*
 * Sends the typed email and password to /signin with the device UUID, and on a positive id in the
 * answer stores the account and moves on to MainActivity. The answer's id and checks are read from
 * JSON, and an answer without a readable id counts as a failed sign-in. Storing writes the same
 * three values to the "profile" preferences and to Profile, so the running process and later
 * starts agree. The sign-up link replaces this screen with SignupActivity instead of stacking it.
 */
package com.renlaria.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlaria.android.models.Profile;
import com.renlaria.android.ui.Fonts;
import com.renlaria.android.utils.ServerRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in by email and password. A known account is stored as SignupActivity stores it and
 * handed back to the caller with the extras StartActivity reads.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * These are the "profile" preferences that App also uses for the UUID. They are set in
     * onCreate, before any click can reach successLogin.
     */
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        settings = getSharedPreferences("profile", Context.MODE_PRIVATE);

        // The status bar is made light with dark icons from API 23 and given its color from API
        // 21, and each call is guarded by the API level that added it.
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        }

        TextView title = (TextView) findViewById(R.id.loginTitleTextView);
        title.setTypeface(Fonts.getOswaldBold(this));

        final EditText emailEdit = (EditText) findViewById(R.id.email);
        final EditText passwordEdit = (EditText) findViewById(R.id.password);

        TextView signupBtn = (TextView) findViewById(R.id.signupButton);
        signupBtn.setTypeface(Fonts.getRobotoCondensed(this));
        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(intent);
                // Finishing here means that going back from sign-up does not return to this
                // screen.
                finish();
            }
        });

        Button button = (Button) findViewById(R.id.buttonSignin);
        button.setTypeface(Fonts.getOswaldDemiBold(this));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is read once and captured as final, so successLogin stores the email
                // that was sent, not a later edit of the field.
                final String email = emailEdit.getText().toString();

                RequestParams params = new RequestParams();
                params.put("email", email);
                params.put("password", passwordEdit.getText().toString());
                ServerRestClient.post("/signin", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The id stays 0 if the answer lacks a numeric "id", so such an answer
                        // ends in the wrong-credentials toast. If only "checks" fails, the id is
                        // kept and checks is stored as 0.
                        int id = 0;
                        int checks = 0;
                        try {
                            id = response.getInt("id");
                            checks = response.getInt("checks");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Any id of 0 or below is treated as wrong credentials, and nothing is
                        // stored.
                        if (id > 0) {
                            successLogin(id, email, checks);
                        } else {
                            Toast.makeText(LoginActivity.this, "Неверный email или пароль.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        // When the request fails, nothing is stored and the form keeps what was
                        // typed.
                        Toast.makeText(LoginActivity.this, "Сервис времмено не доступен :(", Toast.LENGTH_LONG).show();
                    }
                }, Profile.getUUID());
            }
        });
    }

    /**
     * The values go to the preferences first, then to Profile, then into the result, so the same
     * id, checks and email reach all three and a restart reads what this run uses.
     */
    private void successLogin(int userId, String email, int checks) {
        SharedPreferences.Editor edt = settings.edit();
        edt.putInt("id", userId);
        edt.putInt("checks", checks);
        edt.putString("email", email);
        edt.apply();
        Profile.setUserId(userId);
        Profile.setChecks(checks);
        Profile.setEmail(email);

        Intent data = new Intent();
        data.putExtra("id", userId);
        data.putExtra("checks", checks);
        data.putExtra("email", email);
        // The caller gets this result only if it started this screen for a result, and finish()
        // below is what delivers it.
        setResult(RESULT_OK, data);

        // MainActivity is started as well, so the user lands there whether or not a caller waits
        // for the result.
        Intent startActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(startActivityIntent);
        finish();
    }
}
