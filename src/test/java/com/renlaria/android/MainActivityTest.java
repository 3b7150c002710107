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

import com.renlaria.android.ui.MaskedEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    /** MainActivity for a signed-up device, once its ad has come. */
    static MainActivity main() throws Exception {
        call("POST", "/signup/uuid", "");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final java.lang.reflect.Field ads = MainActivity.class.getDeclaredField("ads");
        ads.setAccessible(true);
        waitUntil(() -> ads.get(activity) != null);
        return activity;
    }

    static void search(MainActivity activity, String number) {
        ((MaskedEditText) activity.findViewById(R.id.phone)).setText(number);
        activity.findViewById(R.id.btnSearch).performClick();
    }

    static Dialog adDialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchOpensProgressWithTheNumbersDetails() throws Exception {
        MainActivity activity = main();
        search(activity, "9161234567");
        adDialog().findViewById(R.id.close).performClick();

        Intent progress = nextStarted(activity);
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        assertTrue(progress.getIntExtra("id", 0) > 0);
        assertEquals("9161234567", progress.getStringExtra("phone"));
        assertEquals("Москва", progress.getStringExtra("region"));
        assertEquals("МТС", progress.getStringExtra("operator"));
        assertEquals(0, progress.getIntExtra("is_payed", -1));
        assertTrue(activity.findViewById(R.id.btnSearch).isEnabled());
    }

    @Test
    public void numbersThatFailTheChecksSendNothing() throws Exception {
        MainActivity activity = main();
        View button = activity.findViewById(R.id.btnSearch);
        TextView error = (TextView) activity.findViewById(R.id.errorTextView);

        search(activity, "916123");
        assertFalse(button.isEnabled());
        assertEquals(View.INVISIBLE, error.getVisibility());

        search(activity, "8161234567");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Некорректный номер телефона :(", error.getText().toString());
        idleFor(500);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((MaskedEditText) activity.findViewById(R.id.phone)).setText("9161234567");
        assertTrue(button.isEnabled());
    }

    @Test
    public void hiddenNumberOpensBlockAndNoSearchLeftOpensPlease() throws Exception {
        MainActivity activity = main();
        search(activity, "9000000000");
        adDialog().cancel();
        assertEquals(BlockActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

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
}
