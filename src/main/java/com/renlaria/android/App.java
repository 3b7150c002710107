package com.renlaria.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.renlaria.android.models.Profile;
import com.squareup.picasso.Picasso;
import com.vk.sdk.VKSdk;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.UUID;

/**
 * Gives Profile the device UUID before any screen sends a request, and sets up the SDKs that the
 * screens call.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The UUID is made once and kept in the same preferences as the profile.
        SharedPreferences settings = getSharedPreferences("profile", Context.MODE_PRIVATE);
        String uuid = settings.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            settings.edit().putString("uuid", uuid).apply();
        }
        Profile.setUUID(uuid);

        VKSdk.initialize(this);
        FacebookSdk.sdkInitialize(this);
        // reportEvent throws until the metrica is activated.
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_api_key)).build());

        // Picasso.get() takes its context from this singleton.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // Already set by an earlier start in this process.
        }
    }
}
