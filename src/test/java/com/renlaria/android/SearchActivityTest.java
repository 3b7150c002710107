/*
 * Robolectric tests of SearchActivity's pages and of ResultsAdapter. open and build start the
 * activity with a "do" extra that names the page, and the tests check the fragment in R.id.content
 * through ResultTest.content, the top bar title, and what the server reports through call. The
 * history, packages, feedback and photo viewer flows are each driven by taps. Some tests destroy a
 * screen while its server reply is still pending and then idle the looper, so the late callback
 * runs against a destroyed activity without failing the test.
 */
package com.renlaria.android;

import static com.renlaria.android.ResultTest.content;
import static com.renlaria.android.ResultTest.search;
import static com.renlaria.android.ResultTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.renlaria.android.adapters.ResultsAdapter;
import com.renlaria.android.adapters.ResultsItem;
import com.renlaria.android.models.DataStorage;
import com.renlaria.android.models.Profile;
import com.renlaria.android.ui.FragmentFeedback;
import com.renlaria.android.ui.FragmentHistory;
import com.renlaria.android.ui.FragmentPackages;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchActivityTest extends AppTest {

    /**
     * Returns only the activity; use build when the controller is needed to pause or destroy it.
     */
    static SearchActivity open(String page) {
        return build(page).get();
    }

    static ActivityController<SearchActivity> build(String page) {
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("do", page)).setup();
    }

    /**
     * The title is read from topbar_second under the activity's content root.
     */
    static String title(SearchActivity activity) {
        return text(activity.findViewById(android.R.id.content), R.id.topbar_second);
    }

    @Test
    public void doExtraPicksThePageAndBackRestoresTheTitle() throws Exception {
        // Signs up and in with an email and stores the returned id in Profile before any page is
        // opened.
        call("POST", "/signup", "email=drawer@example.com&password=p");
        Profile.setUserId(new JSONObject(call("POST", "/signin", "email=drawer@example.com&password=p")).getInt("id"));
        assertTrue(content(open("history")) instanceof FragmentHistory);
        assertTrue(content(open("feedback")) instanceof FragmentFeedback);
        SearchActivity activity = open("packages");
        assertTrue(content(activity) instanceof FragmentPackages);
        assertEquals("Пакеты", title(activity));

        // Opening history from packages stacks it. Back returns to packages, restores the title
        // "Пакеты" and leaves the drawer button visible.
        tap(activity.findViewById(R.id.historyButton));
        assertTrue(content(activity) instanceof FragmentHistory);
        assertEquals("История", title(activity));
        activity.onBackPressed();
        assertTrue(content(activity) instanceof FragmentPackages);
        assertEquals("Пакеты", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawerButton).getVisibility());
    }

    @Test
    public void historyListsTheSearchesAndOpensOne() throws Exception {
        // After two searches, history lists the newer one first: row 0 is 9031112233, shown as "+7
        // (903) 111-22-33" with index 40.
        search("9161234567", true);
        JSONObject second = search("9031112233", true);
        SearchActivity activity = open("history");
        ViewGroup rows = (ViewGroup) content(activity).getView().findViewById(R.id.history_items);
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("+7 (903) 111-22-33", text(rows.getChildAt(0), R.id.phone));
        assertEquals("40", text(rows.getChildAt(0), R.id.index));
        assertEquals("Anna Smirnova", text(rows.getChildAt(0), R.id.names));
        assertEquals(View.GONE, content(activity).getView().findViewById(R.id.progress).getVisibility());

        // Tapping a row starts a result with that search's id, phone, is_cache 1 and index 40. It
        // also stores the search's data in DataStorage and finishes the history screen.
        rows.getChildAt(0).performClick();
        Intent result = nextStarted(activity);
        assertEquals("search", result.getStringExtra("do"));
        assertEquals(second.getInt("id"), result.getIntExtra("id", 0));
        assertEquals("9031112233", result.getStringExtra("phone"));
        assertEquals(1, result.getIntExtra("is_cache", 0));
        assertEquals(40, result.getIntExtra("index", 0));
        assertTrue(DataStorage.getData().contains("Anna Smirnova"));
        assertTrue(activity.isFinishing());

        // The list may come back after the user has left the screen.
        build("history").pause().stop().destroy();
        // Idling lets the history reply arrive after the destroy; the test passes if nothing
        // throws.
        idleFor(1000);
    }

    @Test
    public void packagesListTheStoreAndPostABoughtOne() throws Exception {
        // A fresh device account with no checks, so the count read from /info starts at 0.
        call("POST", "/signup/uuid", "");
        SearchActivity activity = open("packages");
        ViewGroup rows = (ViewGroup) content(activity).getView().findViewById(R.id.packages_list);
        // The store lists three products. The first is "10 проверок" at "149 ₽", and the last is
        // the monthly subscription.
        waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("10 проверок", text(rows.getChildAt(0), R.id.title));
        assertEquals("149 ₽", text(rows.getChildAt(0), R.id.cost));
        assertEquals("Подписка на месяц", text(rows.getChildAt(2), R.id.title));

        // With no purchase set for the test, tapping buys nothing and the checks stay at 0.
        rows.getChildAt(0).performClick();
        idleFor(500);
        assertEquals(0, new JSONObject(call("GET", "/info", null)).getInt("checks"));

        // setPurchaseForTest makes the billing client return a checks_10 purchase, and the server
        // then reports 10 checks. The finally block clears it so later tests start without it.
        BillingClient.setPurchaseForTest(BillingClient.SkuType.INAPP, purchase("checks_10"));
        try {
            rows.getChildAt(0).performClick();
            waitUntil(() -> new JSONObject(call("GET", "/info", null)).getInt("checks") == 10);
        } finally {
            BillingClient.setPurchaseForTest(null, null);
        }
    }

    @Test
    public void feedbackIsSentAndTheScreenCloses() throws Exception {
        // With an empty profile email, the test types the address into the form itself.
        Profile.setEmail("");
        SearchActivity activity = open("feedback");
        View root = content(activity).getView();
        ((EditText) root.findViewById(R.id.email)).setText("me@example.com");
        ((EditText) root.findViewById(R.id.message)).setText("Спасибо");
        root.findViewById(R.id.buttonSend).performClick();
        waitUntil(() -> "Сообщение успешно отправлено!".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(activity::isFinishing);

        // The screen may be left before it would close itself.
        ActivityController<SearchActivity> left = build("feedback");
        View form = content(left.get()).getView();
        ((EditText) form.findViewById(R.id.message)).setText("Ещё");
        form.findViewById(R.id.buttonSend).performClick();
        // A second success toast shows that this send also completed. Idling 3 seconds after the
        // destroy then runs any delayed close against the destroyed screen.
        waitUntil(() -> "Сообщение успешно отправлено!".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 2);
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void tappedPhotoOpensTheViewer() throws Exception {
        JSONObject search = search("9161234567", true);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                ResultTest.resultIntent("9161234567", search)).setup().get();
        View root = content(activity).getView();
        waitUntil(() -> root.findViewById(R.id.result).getVisibility() == View.VISIBLE);
        GridView grid = (GridView) root.findViewById(R.id.photosList);
        // The cell is built directly through the adapter, and clicking it starts
        // ImageviewActivity.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.performClick();

        Intent viewer = nextStarted(activity);
        assertEquals(ImageviewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is built from the started intent, and its image holds the tapped photo, a
        // bitmap 16 pixels wide.
        ImageviewActivity shown = Robolectric.buildActivity(ImageviewActivity.class, viewer).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(16, bitmap.getWidth());
    }

    @Test
    public void resultsAdapterShowsEachPhoneAndReusesARow() {
        List<ResultsItem> items = new ArrayList<>();
        items.add(new ResultsItem("+7 (916) 123-45-67", "1"));
        ResultsAdapter adapter = new ResultsAdapter(RuntimeEnvironment.getApplication(), items);
        // The adapter adds to the same list it was given, so items grows to two.
        adapter.add(new ResultsItem("+7 (903) 111-22-33", "2"));
        assertEquals(2, items.size());

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, parent);
        assertEquals("+7 (916) 123-45-67", text(row, R.id.phone));
        // getView returns the convertView it receives and rebinds it, so the reused row now shows
        // the second phone.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("+7 (903) 111-22-33", text(row, R.id.phone));
    }
}
