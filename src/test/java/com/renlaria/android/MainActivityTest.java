/*
 * Drives MainActivity in Robolectric against the stub server through its search, ad, paste,
 * contacts and drawer paths. Most tests begin with main(), which signs the device up and waits for
 * the activity's ad, because a search's outcome is held behind the ad dialog. A search is made by
 * setting the masked field and clicking; the ad dialog is then closed or cancelled, and the test
 * checks the intent that MainActivity starts next. The server's side of a case is prepared
 * beforehand with direct calls under the same UUID.
 */
package com.renlaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.renlaria.android.ui.MaskedEditText;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    /** MainActivity for a signed-up device, once its ad has come. */
    static MainActivity main() throws Exception {
        // Signs this device's UUID up on the stub server before the activity makes its first
        // request.
        call("POST", "/signup/uuid", "");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The field ads is private, so reflection reads it; waiting until it is set means the ad
        // that a search shows has arrived.
        final java.lang.reflect.Field ads = MainActivity.class.getDeclaredField("ads");
        ads.setAccessible(true);
        waitUntil(() -> ads.get(activity) != null);
        return activity;
    }

    /**
     * Setting the text runs the mask, and the click then sends whatever the field holds.
     */
    static void search(MainActivity activity, String number) {
        ((MaskedEditText) activity.findViewById(R.id.phone)).setText(number);
        activity.findViewById(R.id.btnSearch).performClick();
    }

    static Dialog adDialog() {
        // The ad is taken to be the newest dialog that is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchOpensProgressWithTheNumbersDetails() throws Exception {
        MainActivity activity = main();
        search(activity, "9161234567");
        // Closing the ad with its own button releases the held answer, just as cancelling does.
        adDialog().findViewById(R.id.close).performClick();

        Intent progress = nextStarted(activity);
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        assertTrue(progress.getIntExtra("id", 0) > 0);
        assertEquals("9161234567", progress.getStringExtra("phone"));
        assertEquals("Москва", progress.getStringExtra("region"));
        assertEquals("МТС", progress.getStringExtra("operator"));
        // A new device has bought nothing, so this is a free search. The default of -1 tells a
        // missing extra apart from 0.
        assertEquals(0, progress.getIntExtra("is_payed", -1));
        // After the answer is handled, the button is usable again.
        assertTrue(activity.findViewById(R.id.btnSearch).isEnabled());
    }

    @Test
    public void numbersThatFailTheChecksSendNothing() throws Exception {
        MainActivity activity = main();
        View button = activity.findViewById(R.id.btnSearch);
        TextView error = (TextView) activity.findViewById(R.id.errorTextView);

        // Six digits are too few, so the button goes disabled and no error shows yet.
        search(activity, "916123");
        assertFalse(button.isEnabled());
        assertEquals(View.INVISIBLE, error.getVisibility());

        // Ten digits that begin with 8 fail the check: the error shows, the button stays enabled,
        // and 500 ms later nothing has started.
        search(activity, "8161234567");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Некорректный номер телефона :(", error.getText().toString());
        assertTrue(button.isEnabled());
        idleFor(500);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((MaskedEditText) activity.findViewById(R.id.phone)).setText("9161234567");
        assertTrue(button.isEnabled());
    }

    @Test
    public void hiddenNumberOpensBlockAndNoSearchLeftOpensPlease() throws Exception {
        MainActivity activity = main();
        // The stub reports this number as hidden, so MainActivity opens BlockActivity.
        search(activity, "9000000000");
        adDialog().cancel();
        assertEquals(BlockActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Three searches sent straight to the server under this UUID use up what the stub allows,
        // so the app's next search has none left.
        for (int i = 0; i < 3; i++) {
            call("GET", "/search?phone=9211234567", null);
        }
        search(activity, "9211234567");
        adDialog().cancel();
        assertEquals(PleaseActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void failedSearchShowsServiceUnavailable() throws Exception {
        MainActivity activity = main();
        // Nothing listens on port 1 of the loopback, so the search request fails.
        System.setProperty("api.url", "http://127.0.0.1:1");
        search(activity, "9161234567");
        adDialog().cancel();
        TextView error = (TextView) activity.findViewById(R.id.errorTextView);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Сервис временно не доступен :(", error.getText().toString());
        assertTrue(activity.findViewById(R.id.btnSearch).isEnabled());
    }

    @Test
    public void adHoldsTheAnswerUntilClosed() throws Exception {
        MainActivity activity = main();
        search(activity, "9161234567");
        Dialog dialog = adDialog();
        // Even after 1.5 s of looper time with the ad still open, the progress screen waits.
        idleFor(1500);
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.cancel();
        assertEquals(ProgressActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void loginButtonOpensLogin() throws Exception {
        MainActivity activity = main();
        activity.findViewById(R.id.buttonLogin).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void pasteKeepsTheDigitsAndDropsTheFirstOfEleven() throws Exception {
        MainActivity activity = main();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        MaskedEditText phone = (MaskedEditText) activity.findViewById(R.id.phone);

        // Eleven digits: the leading 8 is dropped, which gives 9161234567, shown masked as +7
        // (916) 123-45-67.
        clipboard.setPrimaryClip(ClipData.newPlainText("phone", "8 (916) 123-45-67"));
        activity.findViewById(R.id.pasteButton).performClick();
        assertEquals("9161234567", phone.getText(true));
        assertEquals("+7 (916) 123-45-67", phone.getText().toString());

        // Ten digits are kept as they are.
        clipboard.setPrimaryClip(ClipData.newPlainText("phone", "903 111-22-33"));
        activity.findViewById(R.id.pasteButton).performClick();
        assertEquals("9031112233", phone.getText(true));
    }

    /** The contacts: contact 1 has one number written two ways, contact 2 has two numbers. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // args[0] carries the contact id that MainActivity selects by.
            if (args[0].equals("1")) {
                cursor.addRow(new Object[]{"+7 916 123-45-67"});
                cursor.addRow(new Object[]{"8 (916) 1234567"});
            } else {
                cursor.addRow(new Object[]{"+7 903 111-22-33"});
                cursor.addRow(new Object[]{"+7 916 123-45-67"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void pickContact(MainActivity activity, String id) {
        activity.findViewById(R.id.selectFromContacts).performClick();
        // The pick is started for a result, and receiveResult answers it with that contact's uri,
        // as a contacts app would.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
    }

    @Test
    public void contactNumberIsSearchedAndSeveralAreOffered() throws Exception {
        // Registers the fake provider under the contacts authority, so MainActivity's queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity activity = main();
        // The permission is granted first, so the tap starts the pick instead of asking for the
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // Both numbers of contact 1 reduce to 9161234567, so that number is searched at once, with
        // no chooser.
        pickContact(activity, "1");
        adDialog().cancel();
        Intent progress = nextStarted(activity);
        assertEquals("9161234567", progress.getStringExtra("phone"));

        pickContact(activity, "2");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two different numbers give a chooser with two items, and item 0 is 9031112233, as the
        // last assert shows.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser.getListView()).performItemClick(0);
        adDialog().cancel();
        assertEquals("9031112233", nextStarted(activity).getStringExtra("phone"));
    }

    @Test
    public void contactsNeedThePermissionFirst() throws Exception {
        MainActivity activity = main();
        activity.findViewById(R.id.selectFromContacts).performClick();
        // Without the grant, the tap asks for READ_CONTACTS instead of opening the picker.
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void openDrawerShowsTheSubscription() throws Exception {
        call("POST", "/signup/uuid", "");
        // A month subscription is posted as this device, and its end date is read back so the
        // label can be matched exactly.
        call("POST", "/subs", "productId=subscription_month&orderId=drawer-" + System.nanoTime());
        String until = new JSONObject(call("GET", "/info", null)).getString("subscribe");
        MainActivity activity = main();

        tap(activity.findViewById(R.id.drawerButton));
        TextView label = (TextView) activity.findViewById(R.id.drawerCheckCountText);
        // The drawer slides in frame by frame, as drawing would drive it.
        View drawer = activity.findViewById(R.id.activity_main);
        waitUntil(() -> {
            // Nothing draws frames here, so each poll steps the slide forward before the label is
            // checked.
            drawer.computeScroll();
            return label.getText().toString().equals("Подписка до " + until);
        });
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity activity = main();
        String[] pages = {"history", "packages", "feedback"};
        int[] buttons = {R.id.historyButton, R.id.packagesButton, R.id.feedbackButton};
        for (int i = 0; i < pages.length; i++) {
            tap(activity.findViewById(buttons[i]));
            Intent page = nextStarted(activity);
            assertEquals(SearchActivity.class.getName(), page.getComponent().getClassName());
            // Each entry opens SearchActivity with its page name in the "do" extra.
            assertEquals(pages[i], page.getStringExtra("do"));
        }
        tap(activity.findViewById(R.id.blockButton));
        // The block entry leaves the app with a view intent.
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());
    }

    @Test
    public void cachedSubscriptionIsPostedAtStart() throws Exception {
        call("POST", "/signup/uuid", "");
        // A subscription purchase is placed where the billing client finds it cached when
        // MainActivity starts.
        BillingClient.setPurchaseForTest(BillingClient.SkuType.SUBS, purchase("subscription_month"));
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Success is read from the server: /info reports isSubscribe 1 once MainActivity has
            // posted the cached purchase.
            waitUntil(() -> new JSONObject(call("GET", "/info", null)).getInt("isSubscribe") == 1);
        } finally {
            // The purchase is cleared in finally, so later tests start without a cached purchase.
            BillingClient.setPurchaseForTest(null, null);
        }
    }
}
