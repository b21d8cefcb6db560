/*
 * Drives the detail screen's buttons and menu under Robolectric. It checks which activity each
 * starts, the extras it carries and what reaches the shared backend. Every click is followed by
 * reading the next started intent, so the helpers first drain intents queued while the screen
 * opened. Rating and reporting complete asynchronously, so those tests poll with waitFor until the
 * child screen finishes before reading its toast or result.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.*;
import static com.dradevik.mcpeaddons.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.*;

import com.mcpe.addons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Opening may start activities of its own. Draining them here means a later tap or option sees
     * only the intent its own click caused.
     */
    private static AddonDetailActivity openDetail(String addonId) {
        AddonDetailActivity activity = TestSupport.open(addon(addonId)).get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    /**
     * Returns null when the click starts no activity.
     */
    private static Intent tap(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * btn_right opens a dialog whose list holds the menu. In these tests position 0 reports and
     * position 1 shares.
     */
    private static Intent option(Activity activity, int position) {
        activity.findViewById(R.id.btn_right).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Digs stat.rate out of an addon map, nested the same way in the intent extra and in the
     * backend's answer.
     */
    private static Map rate(Object info) {
        return (Map) ((Map) ((Map) info).get("stat")).get("rate");
    }

    @Test
    public void referenceOpensTheWebScreenForDefaultTypeAndViewsTheUrlOtherwise() {
        // torch-pack's reference opens the in-app web screen with title and url extras.
        // pirate-skin's reference goes to a viewer as ACTION_VIEW.
        Intent web = tap(openDetail("torch-pack"), R.id.txt_ref);
        assertEquals(AdflyActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Maker's page", web.getStringExtra("WEBVIEW_TITLE"));
        assertEquals("https://example.com/torches", web.getStringExtra("WEBVIEW_URL"));
        Intent view = tap(openDetail("pirate-skin"), R.id.txt_ref);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/pirate", view.getDataString());
    }

    @Test
    public void ratingRedrawsTheStarsAndFinishReturnsTheNewRate() {
        AddonDetailActivity detail = openDetail("pirate-skin");
        assertEquals(ReviewActivity.class.getName(), tap(detail, R.id.review_form).getComponent().getClassName());
        detail.findViewById(R.id.review_images).performClick();
        // Tapping the stars starts the review screen for a result, with request code 600 and the
        // addon id.
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(600, request.requestCode);
        assertEquals("pirate-skin", request.intent.getStringExtra("EXTRA_ADDON_ID"));

        Map before = rate(detail.getIntent().getSerializableExtra("EXTRA_INFO"));
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, request.intent).setup().get();
        // Submitting before any stars are set is refused with the rating_required toast.
        review.findViewById(R.id.btn_submit).performClick();
        assertEquals(review.getString(R.string.rating_required), ShadowToast.getTextOfLatestToast());
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(3);
        review.findViewById(R.id.btn_submit).performClick();
        // The returned RATE must equal what the backend now holds, with its sum grown by exactly
        // the 3 stars given.
        waitFor(review::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        Intent data = shadowOf(review).getResultIntent();
        HashMap rate = (HashMap) data.getSerializableExtra("RATE");
        assertEquals(rate(addon("pirate-skin")), rate);
        assertEquals(((Number) before.get("sum")).doubleValue() + 3, ((Number) rate.get("sum")).doubleValue(), 0);
        double avg = ((Number) rate.get("avg")).doubleValue();

        // The result is checked on the screen that asked and on a fresh one opened by id. Star i
        // must be selected while i is below the average, so an average of 3.5 selects stars 0 to
        // 3.
        for (AddonDetailActivity screen : new AddonDetailActivity[]{detail, openById("pirate-skin")}) {
            shadowOf(screen).receiveResult(tap(screen, R.id.review_images), Activity.RESULT_OK, data);
            ViewGroup stars = screen.findViewById(R.id.review_images);
            for (int i = 0; i < stars.getChildCount(); i++) {
                assertEquals(i < avg, stars.getChildAt(i).isSelected());
            }
            assertEquals("" + rate.get("count"), ((TextView) screen.findViewById(R.id.txt_review_count)).getText().toString());
            // Once it is not task root the screen finishes as a stacked one, and its result must
            // carry the new rate in UPDATE_INFO.
            shadowOf(screen).setIsTaskRoot(false);
            screen.finish();
            assertEquals(rate, rate(shadowOf(screen).getResultIntent().getSerializableExtra("UPDATE_INFO")));
        }
    }

    @Test
    public void reportReachesTheBackendAndShareOffersTheShareUrl() {
        AddonDetailActivity detail = openDetail("torch-pack");
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"),
                ShadowResolveInfo.newResolveInfo("Chat", "com.example.chat"));
        // Share yields a chooser wrapping an intent whose EXTRA_TEXT is the addon's share URL.
        Intent chooser = option(detail, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.com/share/torch-pack",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Intent report = option(detail, 0);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("torch-pack", report.getStringExtra("ADDON_ID"));
        Activity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        // An empty reason is refused with the report_empty toast.
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals(screen.getString(R.string.report_empty), ShadowToast.getTextOfLatestToast());
        // The backend starts once and is shared by every test, so the report count is taken first
        // and the new report is read at that index.
        int sent = backend().reports().size();
        ((EditText) screen.findViewById(R.id.edit_reason)).setText("Broken link");
        screen.findViewById(R.id.btn_send).performClick();
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("{\"id\":\"torch-pack\",\"reason\":\"Broken link\"}", backend().reports().get(sent).toString());
    }

    @Test
    public void closeFinishesAndStartsMainOnlyWhenAloneInTheTask() {
        AddonDetailActivity alone = openDetail("sky-island");
        // As task root, closing finishes the screen and starts MainActivity, which is then built
        // from that intent. When stacked, closing only finishes.
        Intent main = tap(alone, R.id.btn_close);
        assertTrue(alone.isFinishing());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        AddonDetailActivity stacked = openDetail("sky-island");
        shadowOf(stacked).setIsTaskRoot(false);
        assertNull(tap(stacked, R.id.btn_close));
        assertTrue(stacked.isFinishing());
    }
}
