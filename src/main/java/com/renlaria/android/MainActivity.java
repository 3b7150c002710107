/*
 * Runs the main phone-lookup screen: the user types, pastes or picks a contact's number, and the
 * search button sends it to the server's /search endpoint through ServerRestClient. Before each
 * search, an ad fetched once by adsRequest may appear in a full-screen dialog. The answer is
 * stored in searchResult, and parseSearchResult opens the next activity either when the answer
 * arrives with no dialog showing or when the dialog is left by close, cancel, an image tap or a
 * link click. A global-layout listener infers keyboard visibility from the root layout's height
 * and hides the headline while the keyboard is open. The side drawer refreshes the check count
 * from /info each time it opens, and the billing client sends existing subscription purchases to
 * /subs.
 */
package com.renlaria.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.balysv.materialripple.MaterialRippleLayout;
import com.renlaria.android.models.Ads;
import com.renlaria.android.models.Profile;
import com.renlaria.android.ui.Fonts;
import com.renlaria.android.ui.MaskedEditText;
import com.renlaria.android.utils.ServerRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.squareup.picasso.Picasso;
import com.yandex.metrica.YandexMetrica;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the billing client's purchase listener, but that callback is empty, so
 * purchases reach the server only through the query made when billing setup finishes.
 */
public class MainActivity extends DefaultActivity implements PurchasesUpdatedListener {

    static final int RESULT_LOGIN = 5502;

    IconicsImageButton buttonLogin;

    private DrawerLayout mDrawerLayout;

    MaskedEditText phoneEditText;
    TextView errorTextView;
    TextView mainText;
    Button btnSearch;
    /**
     * Private "profile" preferences holding id, checks and email; opened in onCreate, and the
     * drawer's /info handler writes the refreshed check count back here.
     */
    SharedPreferences settings;

    /**
     * Latest /search answer, or null while a search is pending. The success handler sets it,
     * sendRequest nulls it before each request, and parseSearchResult reads it both from that
     * handler and from every ad-dialog exit.
     */
    private JSONObject searchResult;

    /**
     * Filled by adsRequest; while it is null, showAdsDialog does nothing, adsDialog stays null and
     * the search answer is parsed as soon as it arrives.
     */
    private Ads ads;
    /**
     * Recreated by showAdsDialog for each search that shows an ad; onDestroy dismisses it so the
     * dialog doesn't outlive the activity's window.
     */
    private Dialog adsDialog;
    private CountDownTimer adsWaitTimer;
    private TextView adsTimerView;

    /**
     * Request codes that route the permission callback and onActivityResult; they only need to
     * differ from each other within this activity.
     */
    private final int PERMISSIONS_READ_CONTACTS_REQUEST = 1002;

    private ViewGroup rootLayout;
    private final int REQUEST_LOGIN = 5000;
    private final int CONTACT_PICKER_RESULT = 7000;

    /**
     * Runs on every layout pass of rootLayout. Because of SOFT_INPUT_ADJUST_RESIZE, the layout
     * shrinks when the keyboard opens, so the gap between the root view's height and rootLayout's
     * height grows; a gap above 300 pixels counts as an open keyboard. Example: root 1920, layout
     * 1100 and content top 0 give a gap of 820 and a keyboard height of 820.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
            View rootView = getWindow().findViewById(android.R.id.content);
            int contentViewTop = rootView.getTop();

            // The same show or hide state also goes out as a local broadcast so other components
            // in the process can react. The listener keeps no previous state, so a broadcast is
            // sent on every layout pass, not only when the state changes.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);

            if(heightDiff <= 300) {
                MainActivity.this.onHideKeyboard();
                Intent intent = new Intent("KeyboardWillHide");
                broadcastManager.sendBroadcast(intent);
            } else {
                // The reported height is the root-to-layout difference minus the top offset of the
                // window's content view, not the difference itself.
                int keyboardHeight = heightDiff - contentViewTop;
                MainActivity.this.onShowKeyboard(keyboardHeight);

                Intent intent = new Intent("KeyboardWillShow");
                intent.putExtra("KeyboardHeight", keyboardHeight);
                broadcastManager.sendBroadcast(intent);
            }
        }
    };
    private boolean keyboardListenersAttached = false;

    /**
     * Called by the layout listener whenever the gap exceeds 300; the height argument is not used
     * here.
     */
    protected void onShowKeyboard(int keyboardHeight) {
        mainText.setVisibility(View.GONE);
    }

    protected void onHideKeyboard() {
        mainText.setVisibility(View.VISIBLE);
    }

    /**
     * The flag makes repeated calls harmless. It also assigns rootLayout, which must happen before
     * the listener is added because the listener reads that field; onDestroy removes the listener
     * only when the flag is set.
     */
    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        rootLayout = findViewById(R.id.activity_main);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenersAttached = true;
    }

    /**
     * Built and connected in onCreate; used only inside the setup callback to query subscriptions.
     */
    private BillingClient mBillingClient;

    /**
     * Empty, so only the subscription query in onCreate's billing setup sends purchases to the
     * server.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
    }

    /**
     * Posts one purchase's package, product id, order id, token and time to /subs with the user's
     * UUID. Both response handlers only log, so the caller never learns the outcome, and being
     * static it reads no activity state.
     */
    public static void handlePurchase(Purchase purchase) {
        Log.i("handlePurchase", purchase.getOrderId());

        RequestParams params = new RequestParams();
        params.put("packageName", purchase.getPackageName());
        params.put("productId", purchase.getSku());
        params.put("orderId", purchase.getOrderId());
        params.put("purchaseToken", purchase.getPurchaseToken());
        params.put("purchaseTime", purchase.getPurchaseTime());

        ServerRestClient.post("/subs", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("ValidateResponse", response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("ValidateResponse", responseString);
            }
        }, Profile.getUUID());
    }

    /**
     * checkCallingOrSelfPermission checks this process's own grant when no IPC call is being
     * handled.
     */
    public static boolean hasPermission(Context context, String permission) {
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true only when every listed permission is granted, and true for an empty array; the
     * loop keeps going after a miss, which doesn't change the result.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        boolean result = true;
        for (String permission : permissions){
            if (!hasPermission(context, permission)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only the contacts request is handled. A denial, or an empty result array, does nothing, so
     * the user has to tap the contacts link again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_READ_CONTACTS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission is granted.
                    Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(pickContactIntent, CONTACT_PICKER_RESULT);
                }
                break;
            }
        }
    }

    /**
     * Removes the layout listener added by attachKeyboardListeners so the view tree observer stops
     * calling into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adsDialog != null) {
            adsDialog.dismiss();
        }

        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
    }

    /**
     * The Iconics inflater factory must be installed before super.onCreate and setContentView so
     * it can inflate the icon views in activity_main; every findViewById below depends on that
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        attachKeyboardListeners();
        // ADJUST_RESIZE is what makes the keyboard shrink rootLayout, which the layout listener
        // relies on to detect it; STATE_VISIBLE asks for the keyboard when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Window window = this.getWindow();

        // Each system-bar call is gated on the API level that introduced it: translucency is
        // cleared from KitKat, dark status icons are set from M, and a solid bar color is set from
        // Lollipop, which needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        View decorView = getWindow().getDecorView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        }

        // Stored profile values seed the static Profile holder. Missing keys give id 0, zero
        // checks and an empty email, and the drawer's /info request sends no id when it is 0.
        this.settings = getSharedPreferences("profile", Context.MODE_PRIVATE);

        int userId = this.settings.getInt("id", 0);
        int userCheckCount = this.settings.getInt("checks", 0);
        String userEmail = this.settings.getString("email", "");

        Profile.setUserId(userId);
        Profile.setChecks(userCheckCount);
        Profile.setEmail(userEmail);

        TextView versionText = (TextView) findViewById(R.id.version);
        versionText.setText(String.format("Версия: %s (%d)", "1.0", 6));

        buttonLogin = (IconicsImageButton) findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        });

        this.phoneEditText = (MaskedEditText) findViewById(R.id.phone);
        this.phoneEditText.setTypeface(Fonts.getOswaldDemiBold(this));
        // The search button is enabled only while getText(true) has exactly ten characters, the
        // same length sendRequest demands; every keystroke re-evaluates this.
        this.phoneEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnSearch.setEnabled(phoneEditText.getText(true).length() == 10);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        this.mainText = (TextView) findViewById(R.id.mainText);
        this.mainText.setTypeface(Fonts.getOswaldBold(this));

        TextView selectFromContacts = (TextView) findViewById(R.id.selectFromContacts);
        selectFromContacts.setTypeface(Fonts.getRobotoCondensed(this));
        // On M and later READ_CONTACTS is a runtime permission, so the picker opens only when it
        // is already granted; otherwise the permission request goes out and
        // onRequestPermissionsResult opens the picker on approval. Earlier versions grant it at
        // install and open the picker directly.
        selectFromContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (hasPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS})) {
                        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(pickContactIntent, CONTACT_PICKER_RESULT);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_READ_CONTACTS_REQUEST);
                    }
                } else {
                    Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(pickContactIntent, CONTACT_PICKER_RESULT);
                }
            }
        });

        this.errorTextView = (TextView) findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(Fonts.getRobotoCondensed(this));

        ImageButton pasteButton = (ImageButton) findViewById(R.id.pasteButton);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears before the clipboard is read, so it shows even when the paste
                // fails.
                Toast.makeText(MainActivity.this, "Вставляем из буфера обмена", Toast.LENGTH_SHORT).show();

                // A missing clip, or an item whose getText is null, throws into the catch and
                // leaves the field unchanged. Example: a clip of "+7 (900) 123-45-67" is set as
                // 9001234567.
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData.Item pasteItem = clipboard.getPrimaryClip().getItemAt(0);
                    String pasteString = pasteItem.getText().toString();

                    phoneEditText.setText(phoneDigits(pasteString));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        this.btnSearch = (Button) findViewById(R.id.btnSearch);
        this.btnSearch.setTypeface(Fonts.getOswaldDemiBold(this));
        this.btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled while a search is pending. parseSearchResult, the
                // failure handler and the incorrect-number branch in sendRequest re-enable it.
                btnSearch.setEnabled(false);

                String phone = phoneEditText.getText(true).toString();
                sendRequest(phone);
            }
        });

        TextView checkCount = (TextView) findViewById(R.id.drawerCheckCount);
        checkCount.setText(String.valueOf(userCheckCount));

        TextView menuTextView = (TextView) findViewById(R.id.menuTextView);
        menuTextView.setTypeface(Fonts.getOswaldDemiBold(this));
        checkCount.setText(String.valueOf(Profile.getChecks()));

        // The history, packages and feedback entries all close the drawer and open SearchActivity;
        // they differ only in the "do" extra passed to it.
        MaterialRippleLayout historyButton = (MaterialRippleLayout) findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.START);
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtra("do", "history");
                startActivity(intent);
            }
        });

        MaterialRippleLayout packagesButton = (MaterialRippleLayout) findViewById(R.id.packagesButton);
        packagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.START);
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtra("do", "packages");
                startActivity(intent);
            }
        });

        // Opens a fixed web page in whatever app handles ACTION_VIEW; unlike the other entries, it
        // leaves the drawer open.
        MaterialRippleLayout blockButton = (MaterialRippleLayout) findViewById(R.id.blockButton);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://phone-lookup.example/block"));
                startActivity(intent);
            }
        });

        MaterialRippleLayout searchButton = (MaterialRippleLayout) findViewById(R.id.drawerSearchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });

        // mDrawerLayout and rootLayout are the same view, both found by R.id.activity_main. The
        // drawer item listeners above read this field only when clicked, after onCreate, so
        // assigning it here is early enough.
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_main);
        mDrawerLayout.addDrawerListener(
            new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                // Each opening re-fetches /info and sends the id only when it is above 0. The keys
                // are read in the order checks, id, isSubscribe, subscribe, and the first missing
                // key stops the rest. If "checks" itself is missing, the stored count is
                // overwritten with 0 because the editor runs after the catch.
                @Override
                public void onDrawerOpened(View drawerView) {
                    // Get actual info for update checks count

                    RequestParams params = new RequestParams();
                    if (Profile.getUserId() > 0) {
                        params.put("id", Profile.getUserId());
                    }

                    ServerRestClient.get("/info", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Log.i("getInfo", response.toString());

                            int id = 0;
                            int checks = 0, isSubscribe = 0;
                            String subscribe = "";

                            try {
                                checks = response.getInt("checks");
                                id = response.getInt("id");
                                isSubscribe = response.getInt("isSubscribe");
                                subscribe = response.getString("subscribe");

                                Profile.setUserId(id);
                                Profile.setChecks(checks);
                                Profile.setIsSub(isSubscribe);
                                Profile.setSub(subscribe);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("checks", checks);
                            editor.apply();

                            Profile.setChecks(checks);

                            // Only a subscriber (isSubscribe 1) gets new drawer text; the count
                            // view set in onCreate is not refreshed by this handler.
                            TextView content = (TextView) findViewById(R.id.drawerCheckCountText);

                            if (isSubscribe == 1) {
                                content.setText(String.format("%s %s", getString(R.string.subto), subscribe));
                            }
                        }
                    }, Profile.getUUID());
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            }
        );

        MaterialRippleLayout feedbackButton = (MaterialRippleLayout) findViewById(R.id.feedbackButton);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.START);
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.putExtra("do", "feedback");
                startActivity(intent);
            }
        });

        MaterialRippleLayout drawerButton = (MaterialRippleLayout) findViewById(R.id.drawerButton);
        drawerButton.setVisibility(View.VISIBLE);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the drawer opens.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        // startConnection is asynchronous. On an OK setup, every subscription purchase it returns
        // goes through handlePurchase, so each onCreate re-sends the same orders to /subs; a
        // disconnect does nothing.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {

                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> purchasesList = purchasesResult.getPurchasesList();

                    for (Purchase purchase : purchasesList) {
                        handlePurchase(purchase);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // Prefetches the ad during creation so it can be ready before the first search;
        // showAdsDialog skips the ad if this request hasn't succeeded yet.
        adsRequest();
    }

    private void login() {

    }

    /**
     * Keeps a pasted or picked number's digits and drops the leading country digit of an 11-digit
     * one: "8 900 123-45-67" and "+7 900 123-45-67" both become "9001234567".
     */
    private static String phoneDigits(String number) {
        number = number.replaceAll("\\D+","");
        // Only an 11-digit result loses its first digit. Other lengths pass through unchanged, so
        // a 12-digit string is left for sendRequest's length check to reject.
        if (number.length() == 11) {
            number = number.substring(1);
        }
        return number;
    }

    /**
     * Validates in two steps. A number that isn't ten digits returns silently, with no error text
     * and no change to the button, while a ten-digit number not starting with 9 shows the error
     * and re-enables the button. Example: 9001234567 passes; 4951234567 fails the pattern.
     */
    private void sendRequest(String phone) {
        this.errorTextView.setVisibility(View.INVISIBLE);

        phone = phone.replaceAll("[^0-9]", "");

        if (phone.length() != 10) {
            return;
        }

        // Only mobile numbers starting with 9 are accepted
        if (!phone.matches("9([0-9]{9})")) {
            YandexMetrica.reportEvent("Incorrect Number");

            this.errorTextView.setText("Некорректный номер телефона :(");
            this.errorTextView.setVisibility(View.VISIBLE);
            btnSearch.setEnabled(true);
            return;
        }

        YandexMetrica.reportEvent("SearchStart");

        // A new search drops the previous answer. While the ad shows, the answer waits for one of
        // the dialog's ways out.
        searchResult = null;
        showAdsDialog();

        RequestParams params = new RequestParams();
        params.put("phone", phone);

        // The request is asynchronous. Example: the ad is closed after 3 s and the answer arrives
        // at 5 s; the close finds searchResult null and returns, then the success handler parses
        // directly because the dialog is no longer showing.
        ServerRestClient.get("/search", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                searchResult = response;
                if (adsDialog == null || !adsDialog.isShowing()) {
                    parseSearchResult();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.d("result", String.valueOf(statusCode));
                YandexMetrica.reportEvent("Service Unavailable");

                errorTextView.setText("Сервис временно не доступен :(");
                errorTextView.setVisibility(View.VISIBLE);
                btnSearch.setEnabled(true);
                btnSearch.setText(R.string.search);
            }
        }, Profile.getUUID());
    }

    /**
     * The server id selects the next screen: -1 opens BlockActivity, 0 opens PleaseActivity, and
     * any other value opens ProgressActivity with details. A missing "id" key leaves id at 0. Every
     * ad close path also calls this method, so it must tolerate a null result.
     */
    private void parseSearchResult() {
        if (searchResult == null) {
            return;
        }

        int id = 0, is_payed = 0, is_cache = 0;
        String region = "", operator = "";

        try {
            id = this.searchResult.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("searchResult", String.valueOf(id));

        if (id == -1) {
            Intent intent = new Intent(this, BlockActivity.class);
            startActivity(intent);
        } else if (id == 0) {
            Intent intent = new Intent(this, PleaseActivity.class);
            startActivity(intent);
        } else {
            // The keys are read in the order mobile, region, operator, is_payed, is_cache. The
            // first missing one stops the block, so it and every later value keep their defaults
            // (empty string or 0), yet ProgressActivity still opens.
            try {
                JSONObject mobileData = searchResult.getJSONObject("mobile");

                region = mobileData.getString("region");
                operator = mobileData.getString("operator");
                is_payed = searchResult.getInt("is_payed");
                is_cache = searchResult.getInt("is_cache");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The phone extra is read back from the field, not carried over from sendRequest, so
            // an edit made while the request is pending changes what is passed on.
            String phone = this.phoneEditText.getText(true).toString();
            phone = phone.replaceAll("[^0-9]", "");

            Intent intent = new Intent(this, ProgressActivity.class);
            intent.putExtra("do", "search");
            intent.putExtra("id", id);
            intent.putExtra("phone", phone);
            intent.putExtra("region", region);
            intent.putExtra("operator", operator);
            intent.putExtra("is_cache", is_cache);
            intent.putExtra("is_payed", is_payed);
            startActivity(intent);
        }

        // Re-enabling after all three branches lets the user search again on return to this
        // screen.
        btnSearch.setEnabled(true);
        btnSearch.setText(R.string.search);
    }

    /**
     * Guards adsRequest against a second fetch. It is set when a fetch starts and cleared on fetch
     * failure or when the ad dialog is left, so after a successful fetch it stays set until the ad
     * has been shown and dismissed.
     */
    private volatile boolean startingAds = false;

    private void adsRequest() {
        if (startingAds) {
            return;
        }

        startingAds = true;

        ServerRestClient.getAds(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(getClass().getName(), "onSuccess: " + response.toString());

                // Ads is assigned before parsing, so a response missing "adv" or any key leaves a
                // partly filled object: the fields before the missing key are set and the rest
                // keep the defaults of Ads. showAdsDialog then skips it if content is null or
                // empty.
                try {
                    ads = new Ads();

                    JSONObject adsJson = response.getJSONObject("adv");
                    ads.type = adsJson.getString("type");
                    ads.content = adsJson.getString("content");
                    ads.url = adsJson.getString("url");
                    ads.img = adsJson.getString("img");
                    ads.closeStatUrl = adsJson.getString("close_stat_url");
                    ads.showStatUrl = adsJson.getString("show_stat_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.d(getClass().getName(), "adsRequest onFailure: " + String.valueOf(statusCode));

                startingAds = false;
            }
        });
    }

    private long adsTimeOutMillis = 10000;

    /**
     * Builds a fresh full-screen dialog from dialog_webview on each call. With no image, the web
     * view shows the ad; with an image, Picasso loads it and a tap opens ads.url. Every exit first
     * calls parseSearchResult, then dismisses the dialog and clears startingAds; the
     * ActivityNotFound fallbacks call parseSearchResult but leave the dialog open.
     */
    private void showAdsDialog() {
        if (ads == null || ads.content == null || ads.content.isEmpty()) {
            return;
        }

        LayoutInflater createViewInflater = LayoutInflater.from(MainActivity.this);
        View dialogLayout = createViewInflater.inflate(R.layout.dialog_webview, null);

        adsTimerView = dialogLayout.findViewById(R.id.timerView);

        final WebView webview = dialogLayout.findViewById(R.id.webView);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setWebViewClient(new AppWebViewClient());

        if (ads.img.isEmpty()) {
            // A "link" ad treats content as a URL to load; any other type treats content as HTML
            // markup and appends a zero-margin, centered body tag after it.
            if (ads.type.equals("link")) {
                webview.loadUrl(ads.content);
            } else {
                webview.loadData(ads.content + "<body style=\"margin:0;padding:0;text-align:center\">", "text/html; charset=utf-8", "UTF-8");
            }
        } else {
            final ImageView imageView = dialogLayout.findViewById(R.id.imageView);

            Picasso.get().load(ads.img).into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        parseSearchResult();

                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse(ads.url));

                        // Links containing "market:" go to any app that handles them. Other URLs
                        // are bound to one fixed browser package, and if that app is missing the
                        // catch loads the URL in the web view and hides the image so the page
                        // shows.
                        if (!ads.url.contains("market:")) {
                            viewIntent.setPackage("com.android.chrome");
                        }

                        startActivity(viewIntent);
                        adsDialog.dismiss();

                        startingAds = false;
                    }
                    catch(android.content.ActivityNotFoundException e) {
                        webview.loadUrl(ads.url);
                        imageView.setVisibility(View.GONE);
                    }
                }
            });
        }

        dialogLayout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // parseSearchResult runs before the dismiss; if the answer isn't in yet, it
                // returns on null, and the success handler parses later because the dialog is no
                // longer showing.
                parseSearchResult();

                adsDialog.dismiss();
                startingAds = false;
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adsDialog = new Dialog(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        adsDialog.addContentView(dialogLayout, lp);

        // A cancel, for example from the back button, follows the same path as the close button;
        // dismissing a dialog that cancel has already closed has no further effect.
        adsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                parseSearchResult();

                adsDialog.dismiss();
                startingAds = false;
            }
        });

        adsDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CONTACT_PICKER_RESULT) {
            if(resultCode == RESULT_OK) {

                YandexMetrica.reportEvent("Open Contact List");

                String phoneNumber = "";
                List<String> allNumbers = new ArrayList<String>();
                int phoneIdx = 0;
                Cursor phones = null;
                try {
                    Uri result = data.getData();
                    String id = result.getLastPathSegment();
                    phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id }, null);
                    if (phones != null) {
                        phoneIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if (phones.moveToFirst()) {
                            while (phones.isAfterLast() == false) {
                                phoneNumber = phones.getString(phoneIdx);

                                // From Lollipop on, each number is normalized to E.164 for region
                                // RU and then formatted, so one number stored in different styles,
                                // such as a leading 8 or +7, collapses into a single list entry.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    phoneNumber = PhoneNumberUtils.formatNumberToE164(phoneNumber , "RU");
                                    phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber , "RU");
                                }

                                if (!allNumbers.contains(phoneNumber)) {
                                    allNumbers.add(phoneNumber);
                                }
                                phones.moveToNext();
                            }
                        }
                    }
                } catch(Exception e) {
                } finally {
                    if (phones != null) {
                        phones.close();
                    }
                }

                final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Выберите номер телефона");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int item) {
                        // The chosen entry is reduced to digits by phoneDigits and searched
                        // immediately, without going through the search button.
                        String number = phoneDigits(items[item].toString());
                        phoneEditText.setText(number);

                        sendRequest(number);
                    }
                });
                AlertDialog alert = builder.create();


                // Two or more distinct numbers open the chooser. With exactly one, phoneNumber
                // still holds the last row read, which is that number; with none, or a null from
                // formatting, nothing happens.
                if (allNumbers.size() > 1) {
                    alert.show();
                } else if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    phoneNumber = phoneDigits(phoneNumber);
                    phoneEditText.setText(phoneNumber);

                    sendRequest(phoneNumber);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves getText(true) under "phone" before the superclass stores its own view state.
        savedInstanceState.putString("phone", phoneEditText.getText(true).toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Treats any navigation inside the ad web view as an ad click. This override takes a
     * WebResourceRequest, which the platform calls only from API 24 on; older versions don't reach
     * it.
     */
    private class AppWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            try
            {
                parseSearchResult();

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                viewIntent.setPackage("com.android.chrome");
                startActivity(viewIntent);
                adsDialog.dismiss();

                startingAds = false;
            }
            catch(android.content.ActivityNotFoundException e) {
                view.loadUrl(url);
            }

            // Returning true stops the web view from loading the URL itself; only the catch branch
            // loads it explicitly.
            return true;
        }
    }

}
