/*
 * Shows the progress of one phone search over a Socket.IO connection, then hands everything it
 * received to SearchActivity. onCreate reads the search parameters from the starting intent,
 * registers the event listeners, connects, and emits a "search" event that carries id and
 * is_cache. Each "result" event is appended to resultData and, depending on its type, swaps one
 * source's spinner for a success icon on the UI thread. The "complete" event stores resultData as
 * one JSON string in DataStorage, opens SearchActivity with the same parameters plus the server's
 * index, and finishes this screen.
 */
package com.renlaria.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextSwitcher;

import com.balysv.materialripple.MaterialRippleLayout;
import com.renlaria.android.models.DataStorage;
import com.renlaria.android.utils.ServerRestClient;
import com.github.ybq.android.spinkit.SpinKitView;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.view.IconicsImageView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressActivity extends AppCompatActivity{
    /**
     * Built in onCreate from the base URL that ServerRestClient gives; every listener is attached
     * before connect() is called, and onDestroy detaches them again.
     */
    Socket socket;
    /**
     * Keeps each "result" payload in arrival order, including payloads whose type matches no icon;
     * it is filled from socket callbacks and read once "complete" arrives.
     */
    JSONArray resultData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory has to be set before super.onCreate and setContentView so that the
        // icon views in the layout are inflated through it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        Window w = getWindow();
        // A fresh array for each screen instance, so a new search starts with no results from an
        // earlier one.
        resultData = new JSONArray();
        // The translucent flag is cleared so that the solid status_bar_color set below is visible
        // rather than content showing through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        View decor = getWindow().getDecorView();
        // Dark status bar icons for a light bar, which exist only from API 23.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // setStatusBarColor takes effect only while the window draws the system bar backgrounds,
        // and both need API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //noinspection deprecation
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        }
        // The back and drawer buttons are hidden during the search, so the top bar offers no way
        // out of this screen.
        MaterialRippleLayout backButton = (MaterialRippleLayout) findViewById(R.id.buttonBack);
        backButton.setVisibility(View.INVISIBLE);
        MaterialRippleLayout drawerButton = (MaterialRippleLayout) findViewById(R.id.drawerButton);
        drawerButton.setVisibility(View.INVISIBLE);
        TextSwitcher topbarTitle = (TextSwitcher) findViewById(R.id.topbar_title);
        topbarTitle.setText("Идет поиск...");

        // Final so that the anonymous listeners can capture them and pass them on unchanged to
        // SearchActivity.
        final int id, is_cache, is_payed;
        final String phone, operator, region;
        Intent intent = getIntent();
        // A missing int extra reads as 0 and a missing string as null; an is_payed of 0 makes
        // SearchActivity show the free result.
        id = intent.getIntExtra("id", 0);
        phone = intent.getStringExtra("phone");
        operator = intent.getStringExtra("operator");
        region = intent.getStringExtra("region");
        is_cache = intent.getIntExtra("is_cache", 0);
        is_payed = intent.getIntExtra("is_payed", 0);

        try {
            socket = IO.socket(ServerRestClient.getBaseUrl());
        } catch(URISyntaxException e) {
            e.printStackTrace();
        }
        // The connect handler does nothing, and the search request is emitted right after
        // connect() further down.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
            }
        }).on("complete", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // The first argument is cast straight to JSONObject, so the server has to send an
                // object for this event.
                final JSONObject json = (JSONObject) args[0];
                // Socket callbacks arrive off the main thread, so the activity start and finish
                // are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ProgressActivity.this, SearchActivity.class);
                        Log.d("complete", json.toString());
                        intent.putExtra("do", "search");
                        intent.putExtra("id", id);
                        intent.putExtra("phone", phone);
                        intent.putExtra("region", region);
                        intent.putExtra("operator", operator);
                        intent.putExtra("is_cache", is_cache);
                        intent.putExtra("is_payed", is_payed);
                        try {
                            // The server's index becomes an extra for SearchActivity; if the key
                            // is missing, the exception is only logged and SearchActivity reads
                            // the default 0.
                            intent.putExtra("index", json.getInt("index"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Results travel through DataStorage rather than the intent, as one JSON
                        // array string; two results give "[{...},{...}]". The string is stored
                        // before startActivity runs.
                        DataStorage.setData(resultData.toString());
                        startActivity(intent);
                        // Finishing removes the progress screen from the back stack, so pressing
                        // back in SearchActivity does not land here, and onDestroy then closes the
                        // socket.
                        finish();
                    }
                });
            }
        }).on("result", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                JSONObject json = (JSONObject) args[0];
                // The payload is appended before the type check, so payloads with no type or an
                // unknown type still reach DataStorage.
                resultData.put(json);
                // Each handled type maps to one spinner and success pair: vk and vk_2012 share the
                // vk views, avinfo uses the autoru views, viber the phone book views and telegram
                // the other views.
                if(json.has("type")){
                    try {
                        switch (json.getString("type")){
                            case "vk":
                            case "vk_2012":
                                // Views are touched only on the UI thread; a second result of the
                                // same type sets the same visibilities again without any other
                                // effect.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SpinKitView vkProgress = (SpinKitView) findViewById(R.id.vkProgress);
                                        vkProgress.setVisibility(View.GONE);
                                        IconicsImageView success = (IconicsImageView) findViewById(R.id.vkSuccess);
                                        success.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                            case "facebook":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SpinKitView fbProgress = (SpinKitView) findViewById(R.id.facebookProgress);
                                        fbProgress.setVisibility(View.GONE);
                                        IconicsImageView success = (IconicsImageView) findViewById(R.id.fbSuccess);
                                        success.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                            case "instagram":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SpinKitView instagramProgress = (SpinKitView) findViewById(R.id.instagramProgress);
                                        instagramProgress.setVisibility(View.GONE);
                                        IconicsImageView success = (IconicsImageView) findViewById(R.id.instagramSuccess);
                                        success.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                            case "avito":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SpinKitView avitoProgress = (SpinKitView) findViewById(R.id.avitoProgress);
                                        avitoProgress.setVisibility(View.GONE);
                                        IconicsImageView success = (IconicsImageView) findViewById(R.id.avitoSuccess);
                                        success.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                            case "avinfo":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SpinKitView avinfoProgress = (SpinKitView) findViewById(R.id.autoruProgress);
                                        avinfoProgress.setVisibility(View.GONE);
                                        IconicsImageView success = (IconicsImageView) findViewById(R.id.autoruSuccess);
                                        success.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                            case "viber":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SpinKitView viberProgress = (SpinKitView) findViewById(R.id.phoneBookProgress);
                                        viberProgress.setVisibility(View.GONE);
                                        IconicsImageView success = (IconicsImageView) findViewById(R.id.phoneBookSuccess);
                                        success.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                            case "telegram":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SpinKitView telegramProgress = (SpinKitView) findViewById(R.id.otherProgress);
                                        telegramProgress.setVisibility(View.GONE);
                                        IconicsImageView success = (IconicsImageView) findViewById(R.id.otherSuccess);
                                        success.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        socket.connect();
        if(socket != null){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", id);
                jsonObject.put("is_cache", is_cache);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request carries only id and is_cache, while phone, operator, region and is_payed
            // stay on the device for the handoff.
            socket.emit("search", jsonObject);
        }
    }

    @Override
    protected void onDestroy() {
        // The search's connection and listeners end with this screen, so a late event opens no
        // result from it.
        socket.off();
        socket.disconnect();
        super.onDestroy();
    }
}
