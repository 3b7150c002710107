/*
 * Drives the login and signup screens under Robolectric by typing into their fields and clicking
 * their buttons, then checks that a signed-in user ends up in the "profile" preferences and that
 * the main screen opens. The email tests create accounts through the inherited call helper and the
 * screens themselves. The Google, VK and Facebook tests finish the provider's sign-in by hand:
 * they take the intent the screen started for its result and hand it back with a built answer. The
 * Facebook test also installs a JVM-wide HTTPS handler, so the Graph "me" request is answered
 * locally.
 */
package com.renlaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.renlaria.android.models.Profile;
import com.vk.sdk.VKServiceActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The intent of the sign-in screen that the activity starts for its result. */
    private static Intent startedForResult(Activity activity) {
        // Robolectric records a start for result in both its for-result queue and its plain
        // started queue, so both entries are popped here. Otherwise a later check of the next
        // started screen would find the provider's sign-in screen instead of MainActivity.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        return intent;
    }

    /** The user the profile preferences hold, once the next screen opens. */
    private static void assertSignedIn(Activity activity, String email) {
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // A missing key reads as 0, so this fails unless an id was actually stored.
        assertTrue(activity.getSharedPreferences("profile", 0).getInt("id", 0) > 0);
        assertEquals(email, activity.getSharedPreferences("profile", 0).getString("email", null));
        // The static Profile must agree with the stored preferences, not only the preferences on
        // disk.
        assertEquals(email, Profile.getEmail());
    }

    @Test
    public void loginWithEmailAndPassword() throws Exception {
        // The response is not checked, so this call only makes sure the account exists, including
        // when it is already there from an earlier run.
        call("POST", "/signup", "email=login@example.com&password=secret");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        type(activity, R.id.email, "login@example.com");
        type(activity, R.id.password, "wrong");
        activity.findViewById(R.id.buttonSignin).performClick();
        // The wrong-password toast comes only after the server answers, so it is polled for rather
        // than read at once.
        waitUntil(() -> "Неверный email или пароль.".equals(ShadowToast.getTextOfLatestToast()));

        type(activity, R.id.password, "secret");
        activity.findViewById(R.id.buttonSignin).performClick();
        assertSignedIn(activity, "login@example.com");
        // The result code and intent are what a screen that started LoginActivity for its result
        // receives.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("login@example.com", result.getStringExtra("email"));
        assertTrue(result.getIntExtra("id", 0) > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginAndSignupLinkToEachOther() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signupButton).performClick();
        assertEquals(SignupActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(signup).getComponent().getClassName());
    }

    @Test
    public void signupByEmail() throws Exception {
        // The nanoTime suffix gives each run a new address, so the first signup succeeds against a
        // server that keeps its accounts. The second signup, at the end of this test, reuses the
        // same address and must fail.
        String email = "new" + System.nanoTime() + "@example.com";
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(activity, R.id.email, email);
        type(activity, R.id.password, "one");
        type(activity, R.id.repassword, "two");
        activity.findViewById(R.id.buttonSignup).performClick();
        // The password mismatch is caught before any request, so the toast can be read at once.
        // Compare the duplicate-account toast at the end of this test, which has to be waited for.
        assertEquals("Пароли не совпадают.", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.repassword, "one");
        activity.findViewById(R.id.buttonSignup).performClick();
        assertSignedIn(activity, email);

        SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(again, R.id.email, email);
        type(again, R.id.password, "one");
        type(again, R.id.repassword, "one");
        again.findViewById(R.id.buttonSignup).performClick();
        waitUntil(() -> "Ошибка регистрации.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signinWithGoogle() throws Exception {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        activity.findViewById(R.id.buttonGgLogin).performClick();
        Intent signIn = startedForResult(activity);

        // These are the JSON fields that GoogleSignInAccount.zaa parses into an account. The
        // expiry is set far in the future, and the empty granted-scopes array satisfies the
        // parser.
        JSONObject account = new JSONObject().put("id", "g-1001").put("email", "gg@example.com")
                .put("expirationTime", Long.MAX_VALUE / 1000).put("obfuscatedIdentifier", "g-1001")
                .put("grantedScopes", new org.json.JSONArray());
        Intent answer = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Hands the Google answer to the signup screen as if the system returned it from the
        // sign-in intent. The account's email is what the test then expects to see stored.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, answer);
        assertSignedIn(activity, "gg@example.com");
    }

    @Test
    public void signinWithVk() throws Exception {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        activity.findViewById(R.id.buttonVkLogin).performClick();
        Intent login = startedForResult(activity);

        // The SDK's own screen gets the service's answer, keeps the token and reports back.
        VKServiceActivity vk = Robolectric.buildActivity(VKServiceActivity.class, login).setup().get();
        // The outer authorization code tells the VK screen that this is the answer to its own
        // login request. It reads the token and email from the URL-style parameters in
        // "extra-token-data".
        vk.onActivityResultPublic(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=t0k&user_id=4242&email=vk@example.com&expires_in=0"));
        // Whatever result the VK screen set is passed on unchanged to the app's screen, as the
        // system would pass it.
        shadowOf(activity).receiveResult(login, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        assertSignedIn(activity, "vk@example.com");
    }

    /** Answers the Graph API's "me" request here, as the service would, without the network. */
    private static final class GraphAnswer extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) {
            // Every HTTPS URL gets this connection: connecting does nothing, the status is always
            // 200, and the body is fixed.
            return new HttpURLConnection(url) {
                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }

                @Override
                public int getResponseCode() {
                    return 200;
                }

                @Override
                public InputStream getInputStream() {
                    // The stored email comes from this body, not from the access token, and its id
                    // matches the token's user id "fb-77".
                    String me = "{\"id\": \"fb-77\", \"name\": \"F B\", \"email\": \"fb@example.com\"}";
                    return new ByteArrayInputStream(me.getBytes(StandardCharsets.UTF_8));
                }
            };
        }
    }

    @Test
    public void signinWithFacebook() throws Exception {
        // URL.setURLStreamHandlerFactory may be called only once per JVM; a second call throws an
        // Error. The system property marks that the factory is installed, so running this test
        // again in the same JVM skips the call.
        if (System.getProperty("graph.answered") == null) {
            System.setProperty("graph.answered", "yes");
            // Returning null for other protocols leaves their default handlers in place, so
            // plain-HTTP calls to the server still work.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new GraphAnswer() : null);
        }
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        activity.findViewById(R.id.buttonFbLogin).performClick();
        Intent login = startedForResult(activity);

        // The SDK's login screen answers with a token for the request it was given.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token expires one hour (3600000 ms) after now, so it is still valid when the app
        // uses it.
        AccessToken token = new AccessToken("t0k", "000000000000000", "fb-77", Collections.singleton("email"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        // createTokenResult is not public, so it is looked up and called by reflection on the
        // request's runtime class.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        assertSignedIn(activity, "fb@example.com");
    }
}
