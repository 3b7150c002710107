/*
 * Runs the sign-up screen, which creates an account by email and password or signs in through
 * Google, VK or Facebook. Each route ends in a POST through ServerRestClient that also passes
 * Profile.getUUID(). When the server's JSON reply has a positive "id", successLogin saves id,
 * checks and email, then opens MainActivity and closes this screen. Google and VK hand back their
 * results through onActivityResult, and the Facebook LoginButton needs callbackManager to see
 * those results as well. For that reason callbackManager and settings are fields that stay alive
 * after onCreate.
 */
package com.renlaria.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlaria.android.models.Profile;
import com.renlaria.android.utils.ServerRestClient;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses the "profile" preferences that StartActivity reads at launch, so a sign-in made here is
 * restored on the next start.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * Request code for the Google sign-in intent. onActivityResult matches on it to tell the
     * Google result apart from VK and Facebook results.
     */
    static final int RC_SIGN_IN = 3000;
    CallbackManager callbackManager;
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A LayoutInflater accepts only one factory, and super.onCreate installs AppCompat's. So
        // the Iconics factory, which wraps the AppCompat delegate, has to be set before that call.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        Window w = getWindow();
        // The translucent-status flag must be cleared, and on Lollipop and later
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be added, or setStatusBarColor has no visible
        // effect. The light-status-bar flag on M and later draws dark status icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        }

        settings = getSharedPreferences("profile", Context.MODE_PRIVATE);

        // Created before any view exists so the Facebook callback registered below has a manager,
        // and onActivityResult can forward every result to it.
        callbackManager = CallbackManager.Factory.create();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        final Typeface oswaldDemiBold = Typeface.createFromAsset(getAssets(), "fonts/OSWALDDEMIBOLD.TTF");
        final Typeface oswaldBold = Typeface.createFromAsset(getAssets(), "fonts/OSWALDBOLD.TTF");
        final Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        final Typeface robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle.
        // The connection-failure listener does nothing, so a failed connection gives no feedback
        // here.
        final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        IconicsImageButton buttonGoogleLogin = (IconicsImageButton) findViewById(R.id.buttonGgLogin);
        buttonGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        IconicsImageButton buttonVKLogin = (IconicsImageButton) findViewById(R.id.buttonVkLogin);
        buttonVKLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKSdk.login(SignupActivity.this, "email");
            }
        });

        // The SDK's LoginButton performs the Facebook login. The icon button below only forwards
        // its click to it through performClick.
        final LoginButton loginButton = (LoginButton) findViewById(R.id.fakeFbLoginButton);

        IconicsImageButton buttonFBLogin = (IconicsImageButton) findViewById(R.id.buttonFbLogin);
        buttonFBLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButton.performClick();
            }
        });

        // The read permission is set before any click so the token covers email. The callback gets
        // its result only because onActivityResult passes every result to callbackManager.
        loginButton.setReadPermissions("email");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Fetches the signed-in user's profile with the new access token before contacting
                // our server.
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse graphResponse) {
                        // "id" is read before "email". A reply like {"id":"42"} with no email
                        // throws on the second read, so userId stays "42" and email stays empty,
                        // and both are still posted.
                        String userId = "";

                        String email = "";
                        try {
                            userId = user.getString("id");
                            email = user.getString("email");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        final String fbEmail = email;
                        RequestParams params = new RequestParams();
                        params.put("id", userId);
                        params.put("email", email);

                        // onFailure is empty, so an HTTP or network failure here leaves the user
                        // on this screen with no message.
                        ServerRestClient.post("/signin/fb", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Both values start at 0. If "id" is missing, id stays 0 and the
                                // check below fails. If only "checks" is missing, id is already
                                // set and sign-in goes on with 0 checks.
                                int id = 0;
                                int checks = 0;
                                try {
                                    id = response.getInt("id");
                                    checks = response.getInt("checks");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A non-positive id means no account. This branch then does
                                // nothing, with no message.
                                if(id > 0) {
                                    successLogin(id, fbEmail, checks);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                            }
                        }, Profile.getUUID());

                    }
                });
                // The fields parameter has to be attached before executeAsync, or the me request
                // would not return the email field read above.
                Bundle params = new Bundle();
                params.putString("fields", "id,name,email");
                graphRequest.setParameters(params);
                graphRequest.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });


        TextView title = (TextView) findViewById(R.id.signupTitleTextView);
        title.setTypeface(oswaldBold);

        TextView description = (TextView) findViewById(R.id.signupDescrTextView);
        description.setTypeface(robotoRegular);

        Button button = (Button) findViewById(R.id.buttonSignup);
        button.setTypeface(oswaldDemiBold);

        TextView loginBtn = (TextView) findViewById(R.id.loginButton);
        loginBtn.setTypeface(robotoCondensed);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        TextView lostButton = (TextView) findViewById(R.id.lostButton);
        lostButton.setTypeface(robotoCondensed);

        TextView or = (TextView) findViewById(R.id.orText);
        or.setTypeface(robotoCondensed);

        TextView emailHint = (TextView) findViewById(R.id.emailHint);
        emailHint.setTypeface(robotoCondensed);

        TextView passwordHint = (TextView) findViewById(R.id.passwordHint);
        passwordHint.setTypeface(robotoCondensed);

        // All three fields follow the same pattern. Focusing a field hides its hint layout.
        // Leaving it shows the hint again only if the field is empty, so typed text is never
        // covered.
        final EditText passwordEdit = (EditText) findViewById(R.id.password);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint layout is looked up again on each focus change rather than held in a
                // field.
                LinearLayout passwordHint = (LinearLayout) findViewById(R.id.passwordHintLayout);

                if (hasFocus) {
                    passwordHint.setVisibility(View.GONE);
                } else {
                    Editable s = passwordEdit.getText();
                    if(s.toString().length() == 0) {
                        passwordHint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        final EditText emailEdit = (EditText) findViewById(R.id.email);
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LinearLayout emailHint = (LinearLayout) findViewById(R.id.emailHintLayout);

                if (hasFocus) {
                    emailHint.setVisibility(View.GONE);
                } else {
                    Editable s = emailEdit.getText();
                    if(s.toString().length() == 0) {
                        emailHint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        final EditText repasswordEdit = (EditText) findViewById(R.id.repassword);
        repasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LinearLayout repasswordHint = (LinearLayout) findViewById(R.id.repasswordHintLayout);

                if (hasFocus) {
                    repasswordHint.setVisibility(View.GONE);
                } else {
                    Editable s = repasswordEdit.getText();
                    if(s.toString().length() == 0) {
                        repasswordHint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The only local check is that the two passwords match exactly. Two empty passwords are
        // equal and are posted; email format is left to the server.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String repassword = repasswordEdit.getText().toString();
                if(!password.equals(repassword)) {
                    Toast.makeText(SignupActivity.this, "Пароли не совпадают.", Toast.LENGTH_LONG).show();
                    return;
                }

                RequestParams params = new RequestParams();
                params.put("email", email);
                params.put("password", password);
                // Unlike the social routes, both a non-positive id and an HTTP failure show a
                // toast here.
                ServerRestClient.post("/signup", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        int id = 0;
                        int checks = 0;
                        try {
                            id = response.getInt("id");
                            checks = response.getInt("checks");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (id > 0) {
                            successLogin(id, email, checks);
                        } else {
                            Toast.makeText(SignupActivity.this, "Ошибка регистрации.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        Toast.makeText(SignupActivity.this, "Сервис времмено не доступен :(", Toast.LENGTH_LONG).show();
                    }
                }, Profile.getUUID());

            }
        });
    }

    /**
     * Every result passes through up to three handlers. VKSdk.onActivityResult returns true when
     * it consumed a VK login result, and only otherwise does super run. The Google check runs
     * either way. callbackManager always sees the result last.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // User passed Authorization
                final String email = res.email;
                // The VK user id and email come from the returned token and are posted to
                // /signin/vk.
                final String userId = res.userId;
                RequestParams params = new RequestParams();
                params.put("id", userId);
                params.put("email", email);
                ServerRestClient.post("/signin/vk", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        int id = 0;
                        int checks = 0;
                        try {
                            id = response.getInt("id");
                            checks = response.getInt("checks");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(id > 0) {
                            successLogin(id, email, checks);
                        }
                    }

                    // An HTTP or network failure on the VK route is silent.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                    }
                }, Profile.getUUID());

            }

            @Override
            public void onError(VKError error) {
                // User didn't pass Authorization
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // getSignInResultFromIntent unpacks the intent returned for RC_SIGN_IN into a success flag
        // and account.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            handleSignInResult(result);
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An unsuccessful Google result skips the block, so a cancelled or failed sign-in does nothing
     * on this screen.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in successfully, register the account on the server.
            GoogleSignInAccount acct = result.getSignInAccount();
            final String email = acct.getEmail();
            // This is Google's account id, sent as the "id" parameter. The int id declared inside
            // the handler below shadows it and holds the server's own account id.
            String id = acct.getId();

            RequestParams params = new RequestParams();
            params.put("id", id);
            params.put("email", email);

            ServerRestClient.post("/signin/gg", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    int id = 0;
                    int checks = 0;
                    try {
                        id = response.getInt("id");
                        checks = response.getInt("checks");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(id > 0) {
                        successLogin(id, email, checks);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                }
            }, Profile.getUUID());

        }
    }

    /**
     * Writes the same three keys StartActivity.onCreate reads back and mirrors them into Profile,
     * so other screens see the account at once. apply saves to disk in the background.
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

        // finish removes this screen from the back stack, so Back from MainActivity does not come
        // back to sign-up.
        Intent startActivityIntent = new Intent(SignupActivity.this, MainActivity.class);
        startActivity(startActivityIntent);
        finish();
    }
}
