/*
 * Starts StartActivity against server state prepared through the call helper and checks where it
 * goes. The cases are a new device signing up by UUID, a stored user refreshed from the server,
 * and a server that cannot be reached.
 */
package com.renlaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renlaria.android.models.Profile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartActivityTest extends AppTest {

    @Test
    public void newDeviceSignsUpByUuidAndOpensMain() throws Exception {
        call("POST", "/signup/uuid", "");
        // A 10-check purchase is recorded before the screen starts; the test then expects 10
        // checks stored from the first start.
        call("POST", "/subs", "productId=checks_10&orderId=device-" + System.nanoTime());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(Profile.getUUID());
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen shows the account's checks from the first start.
        assertEquals(10, activity.getSharedPreferences("profile", 0).getInt("checks", 0));
    }

    @Test
    public void storedUserIsRefreshedByInfo() throws Exception {
        call("POST", "/signup", "email=start@example.com&password=p");
        JSONObject user = new JSONObject(call("POST", "/signin", "email=start@example.com&password=p"));
        call("POST", "/subs", "productId=checks_10&orderId=start-" + System.nanoTime());
        // Stores the id and email as a returning user would have them, but no check count. The 10
        // checks must therefore come from the server's answer.
        RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0).edit()
                .putInt("id", user.getInt("id")).putString("email", "start@example.com").apply();

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(10, activity.getSharedPreferences("profile", 0).getInt("checks", 0));
        // Both the preferences and the static Profile must show the count from the checks_10
        // purchase.
        assertEquals(10, Profile.getChecks());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServiceShowsAToast() {
        // Nothing listens on port 1 of the loopback address, so every request fails.
        // StubServer.start sets this property again each time it is called.
        System.setProperty("api.url", "http://127.0.0.1:1");
        Robolectric.buildActivity(StartActivity.class).setup();
        waitUntil(() -> "Сервис времмено не доступен :(".equals(ShadowToast.getTextOfLatestToast()));
    }
}
