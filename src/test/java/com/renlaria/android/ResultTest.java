/*
 * Robolectric tests of the phone-search result screens, run against the server that the inherited
 * call helper talks to. Each test first makes a search with search(). It then builds
 * ProgressActivity or SearchActivity from the intent that resultIntent makes, and checks the
 * fragment placed in R.id.content. A paid search opens the full result with one area per source.
 * An unpaid one opens FragmentResultFree, which reads DataStorage, so those tests store the result
 * there before building the activity. Several tests also destroy a screen and check that its
 * socket is no longer connected.
 */
package com.renlaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.renlaria.android.models.DataStorage;
import com.renlaria.android.ui.FragmentAvito;
import com.renlaria.android.ui.FragmentAvitoItem;
import com.renlaria.android.ui.FragmentPackages;
import com.renlaria.android.ui.FragmentResultFree;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ResultTest extends AppTest {

    /** A search of the number made on the server by this device; paid when it has checks. */
    static JSONObject search(String phone, boolean paid) throws Exception {
        // Registers this device before the subscription and the search, so both are made by the
        // same device.
        call("POST", "/signup/uuid", "");
        if (paid) {
            // System.nanoTime() gives each posted order a different id, so two paid searches in
            // one test post two distinct orders.
            call("POST", "/subs", "productId=checks_10&orderId=result-" + System.nanoTime());
        }
        // The returned JSON carries id, is_cache, is_payed and a mobile object with region and
        // operator, all of which resultIntent reads.
        return new JSONObject(call("GET", "/search?phone=" + phone, null));
    }

    /** The intent that opens the result of that search, as ProgressActivity sends it. */
    static Intent resultIntent(String phone, JSONObject search) throws Exception {
        // Every extra comes from getInt or getString, so a search without id, mobile.region,
        // mobile.operator, is_cache or is_payed throws JSONException rather than sending a
        // default. Callers that want ProgressActivity change the target with setClass.
        return new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("do", "search").putExtra("id", search.getInt("id")).putExtra("phone", phone)
                .putExtra("region", search.getJSONObject("mobile").getString("region"))
                .putExtra("operator", search.getJSONObject("mobile").getString("operator"))
                .putExtra("is_cache", search.getInt("is_cache")).putExtra("is_payed", search.getInt("is_payed"));
    }

    /**
     * The cast is unchecked, so an id that names no TextView under root fails with an exception
     * rather than an empty string.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both give false.
     */
    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * executePendingTransactions runs commits queued by clicks or replaceFragment, so
     * findFragmentById returns the new fragment rather than the one it replaced.
     */
    static Fragment content(SearchActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void progressTicksEachSourceAndOpensTheResult() throws Exception {
        JSONObject search = search("9161234567", true);
        // Keeps the result extras but targets ProgressActivity, whose started intent is then
        // checked against the same search.
        Intent intent = resultIntent("9161234567", search).setClass(RuntimeEnvironment.getApplication(), ProgressActivity.class);
        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class, intent).setup().get();

        // The progress screen forwards to SearchActivity with do "search", adds index 87 for this
        // number, and keeps is_payed 1 from the paid search.
        Intent result = nextStarted(activity);
        assertEquals(SearchActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("search", result.getStringExtra("do"));
        assertEquals(87, result.getIntExtra("index", 0));
        assertEquals(1, result.getIntExtra("is_payed", 0));
        // By the time it forwards, the progress screen has stored the result in DataStorage as a
        // JSON array of six elements for this number.
        assertEquals(6, new JSONArray(DataStorage.getData()).length());
        // Each of the five source success marks and the progress view for the rest must be
        // visible, and the activity must be finishing.
        for (int id : new int[]{R.id.vkSuccess, R.id.fbSuccess, R.id.instagramSuccess, R.id.avitoSuccess, R.id.autoruSuccess}) {
            assertTrue(shown(activity, id));
        }
        assertTrue(shown(activity, R.id.otherProgress));
        assertTrue(activity.isFinishing());

        // A search screen left before the end opens no result later and keeps no connection.
        ActivityController<ProgressActivity> left = Robolectric.buildActivity(ProgressActivity.class, intent).setup();
        left.pause().stop().destroy();
        // Idling 1.5 seconds lets queued work run past the point where the kept screen started its
        // result, so a destroyed screen that still forwarded would show up here.
        idleFor(1500);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        assertFalse(left.get().socket.connected());
    }

    /**
     * Same visibility rule as the View overload, but the lookup starts from the activity's whole
     * window.
     */
    private static boolean shown(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void fullResultFillsEverySourceArea() throws Exception {
        JSONObject search = search("9161234567", true);
        // The controller is kept so the activity can be paused, stopped and destroyed at the end.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, resultIntent("9161234567", search)).setup();
        SearchActivity activity = controller.get();
        Fragment full = content(activity);
        View root = full.getView();
        // The result view is shown only after the data arrives, so every field read below waits
        // for it.
        waitUntil(() -> shown(root, R.id.result));

        // The ten digits "9161234567" are shown as "+7", then 916 in parentheses, then the groups
        // 123, 45 and 67 joined by spaced dashes.
        assertEquals("+7 (916) 123 - 45 - 67", text(root, R.id.phone_content));
        assertEquals("87%", text(root, R.id.result_index));
        assertEquals("Поиск завершен", text(activity.findViewById(android.R.id.content), R.id.topbar_second));
        ViewGroup names = (ViewGroup) root.findViewById(R.id.namesList);
        assertEquals(6, names.getChildCount());
        assertEquals("Иван Петров", ((TextView) names.getChildAt(0)).getText().toString());
        assertEquals(5, ((android.widget.GridView) root.findViewById(R.id.photosList)).getAdapter().getCount());

        // Each pair is an area layout and the number of item views expected inside it. items gives
        // the matching container for each row; both vk rows use vk_area_items, looked up inside
        // their own area.
        int[][] areas = {{R.id.vk_vip_area_layout, 2}, {R.id.vk_area_layout, 1}, {R.id.fb_area_layout, 1},
                {R.id.instagram_area_layout, 1}, {R.id.avito_area_layout, 3}, {R.id.autoru_area_layout, 4}};
        int[] items = {R.id.vk_area_items, R.id.vk_area_items, R.id.fb_area_items, R.id.instagram_area_items,
                R.id.avito_area_items, R.id.autoru_area_items};
        for (int i = 0; i < areas.length; i++) {
            ViewGroup area = (ViewGroup) root.findViewById(areas[i][0]);
            assertTrue(area.getVisibility() == View.VISIBLE);
            assertEquals(areas[i][1], ((ViewGroup) area.findViewById(items[i])).getChildCount());
            // The index badge sits in the area's top corner.
            View badge = area.getChildAt(area.getChildCount() - 1);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badge.getLayoutParams();
            assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        }
        assertEquals("90%", text(root.findViewById(R.id.vk_vip_area_layout), R.id.index));
        assertEquals("Велосипед", text(root.findViewById(R.id.avito_area_layout), R.id.avitoItemName));
        assertEquals("А 123 ВС 77", text(root.findViewById(R.id.autoru_area_layout), R.id.antiparkon_number));
        // A whole distance of 54000 is grouped by thousands with a comma.
        assertEquals("Пробег: 54,000 км", text(root.findViewById(R.id.autoru_area_layout), R.id.avinfo_distance));
        // A decimal is grouped too; an empty price is shown as sent.
        View second = ((ViewGroup) root.findViewById(R.id.autoru_area_items)).getChildAt(3);
        assertEquals("Пробег: 120,500.5 км", text(second, R.id.avinfo_distance));
        assertEquals("Цена:  р", text(second, R.id.avinfo_cost));
        assertEquals("(5)", text(root, R.id.announcements));

        // Tapping the announcements row replaces the content with FragmentAvito, whose five items
        // match the "(5)" count.
        root.findViewById(R.id.announcementsLayout).performClick();
        assertTrue(content(activity) instanceof FragmentAvito);
        assertEquals(5, ((ViewGroup) content(activity).getView().findViewById(R.id.items)).getChildCount());

        // Leaving the result ends its search connection.
        java.lang.reflect.Field socket = full.getClass().getDeclaredField("socket");
        socket.setAccessible(true);
        controller.pause().stop().destroy();
        assertFalse(((io.socket.client.Socket) socket.get(full)).connected());
    }

    @Test
    public void emptySourcesSayNothingFoundAndCacheIsNoted() throws Exception {
        // The first search fills the server's cache, so the repeat comes back with is_cache 1.
        search("9031112233", true);
        JSONObject again = search("9031112233", true);
        assertEquals(1, again.getInt("is_cache"));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, resultIntent("9031112233", again)).setup().get();
        View root = content(activity).getView();
        waitUntil(() -> shown(root, R.id.result));

        for (String source : new String[]{"vk", "instagram", "autoru"}) {
            // The ids are looked up by name: "vk" gives vk_do_search and vk_do_search_spin. For
            // each source the status shows "Ничего не найдено" and its spinner is GONE.
            int status = activity.getResources().getIdentifier(source + "_do_search", "id", activity.getPackageName());
            int spin = activity.getResources().getIdentifier(source + "_do_search_spin", "id", activity.getPackageName());
            assertEquals("Ничего не найдено", text(root, status));
            assertTrue(shown(root, status));
            assertEquals(View.GONE, root.findViewById(spin).getVisibility());
        }
        assertEquals(View.GONE, root.findViewById(R.id.vk_vip_area_layout).getVisibility());
        // The avito container keeps one child although nothing was found, and the announcements
        // row is hidden.
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.avito_area_items)).getChildCount());
        assertEquals(View.GONE, root.findViewById(R.id.announcementsLayout).getVisibility());
        // A cached result shows the cache mark and the refresh_or_search text in place of the
        // usual result text.
        assertTrue(shown(root, R.id.result_from_cache));
        assertEquals(activity.getString(R.string.refresh_or_search), text(root, R.id.result_text));
    }

    @Test
    public void freeResultCountsWhatEachSourceFound() throws Exception {
        // Without the checks subscription the search is unpaid, with is_payed 0, so SearchActivity
        // opens FragmentResultFree.
        JSONObject search = search("9161234567", false);
        assertEquals(0, search.getInt("is_payed"));
        // The free fragment reads the stored result, so DataStorage must be filled before the
        // activity is built.
        DataStorage.setData(call("GET", "/results/" + search.getInt("id"), null));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, resultIntent("9161234567", search)).setup().get();
        Fragment free = content(activity);
        assertTrue(free instanceof FragmentResultFree);
        View root = free.getView();

        ViewGroup sources = (ViewGroup) root.findViewById(R.id.sources);
        // Each source gives one "name: count" row, in this fixed order, and only sources with
        // finds are listed.
        String[] rows = {"ВКонтакте: 2", "ВКонтакте (2012): 1", "Facebook: 1", "Instagram: 1", "Объявления Avito: 5", "Автомобили: 4"};
        assertEquals(rows.length, sources.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) sources.getChildAt(i)).getText().toString());
        }
        assertEquals(View.GONE, root.findViewById(R.id.nothing_found).getVisibility());
        assertEquals("Поиск завершен", text(activity.findViewById(android.R.id.content), R.id.topbar_second));

        // The packages button replaces the free result with FragmentPackages.
        root.findViewById(R.id.buttonPackages).performClick();
        assertTrue(content(activity) instanceof FragmentPackages);
    }

    @Test
    public void freeResultOfANumberWithNoFinds() throws Exception {
        // This number has no finds, so the free result lists no source rows and shows
        // nothing_found. The region is still filled from the search.
        JSONObject search = search("9211234567", false);
        DataStorage.setData(call("GET", "/results/" + search.getInt("id"), null));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, resultIntent("9211234567", search)).setup().get();
        View root = content(activity).getView();
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.sources)).getChildCount());
        assertTrue(shown(root, R.id.nothing_found));
        assertEquals("Санкт-Петербург", text(root, R.id.region_content));
    }

    @Test
    public void avitoListingOpensWithItsDetails() throws Exception {
        JSONObject search = search("9161234567", true);
        DataStorage.setData(call("GET", "/results/" + search.getInt("id"), null));
        // With do "none" no page is opened, so the test places each FragmentAvito itself through
        // replaceFragment.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("do", "none")).setup().get();
        // Data with no listings gives an empty list.
        DataStorage.setData("[]");
        activity.replaceFragment("Объявления avito", FragmentAvito.newInstance(search.getInt("id"), "9161234567", "МТС", "Москва"));
        assertEquals(0, ((ViewGroup) content(activity).getView().findViewById(R.id.items)).getChildCount());

        // With the full data stored again, row 1 shows its title and its cost followed by " р".
        DataStorage.setData(call("GET", "/results/" + search.getInt("id"), null));
        activity.replaceFragment("Объявления avito", FragmentAvito.newInstance(search.getInt("id"), "9161234567", "МТС", "Москва"));
        View list = content(activity).getView();
        ViewGroup items = (ViewGroup) list.findViewById(R.id.items);
        assertEquals("Диван", text(items.getChildAt(1), R.id.title));
        assertEquals("8000 р", text(items.getChildAt(1), R.id.cost));

        // Tapping the first listing opens FragmentAvitoItem. The item page prefixes the id with "№
        // ", writes the cost with "р.", joins the address parts with ", ", and shows both the
        // params and the photo grid.
        items.getChildAt(0).performClick();
        assertTrue(content(activity) instanceof FragmentAvitoItem);
        View item = content(activity).getView();
        assertEquals("№ 101", text(item, R.id.avitoId));
        assertEquals(", размещено 01/03/2026", text(item, R.id.avitoTm));
        assertEquals("12000 р.", text(item, R.id.cost));
        assertEquals("Москва, Москва, Арбат", text(item, R.id.address));
        assertEquals("Б/у", text(item, R.id.avitoParamValue));
        assertTrue(shown(item, R.id.avitoParams));
        assertTrue(shown(item, R.id.photosList));
        android.widget.GridView grid = (android.widget.GridView) item.findViewById(R.id.photosList);
        assertEquals(2, grid.getAdapter().getCount());

        // Tapping a grid photo swaps it with the big one, once both have come from the server.
        RoundedImageView thumb = (RoundedImageView) item.findViewById(R.id.photo);
        // The wait ends once the grid holds two cells and both the big photo and the first cell
        // hold bitmaps 96 pixels wide.
        waitUntil(() -> grid.getChildCount() == 2 && bitmap(thumb).getWidth() == 96
                && bitmap((RoundedImageView) grid.getChildAt(0)).getWidth() == 96);
        View cell = grid.getChildAt(0);
        Bitmap big = bitmap(thumb);
        Bitmap small = bitmap((RoundedImageView) cell);
        // assertSame checks that the two Bitmap objects themselves changed places, not equal
        // copies of them.
        grid.performItemClick(cell, 0, 0);
        assertSame(small, bitmap(thumb));
        assertSame(big, bitmap((RoundedImageView) cell));
    }

    private static Bitmap bitmap(RoundedImageView view) {
        // The drawable is cast to RoundedDrawable, and getSourceBitmap gives the Bitmap inside it,
        // so the swap can be checked by object identity.
        return ((RoundedDrawable) view.getDrawable()).getSourceBitmap();
    }
}
