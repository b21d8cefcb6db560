/*
 * Robolectric tests of the addon detail screen against the test backend: loading by id, the error
 * paths for an unknown id and for missing extras, the translate option, and the download counter
 * on the server.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.*;
import static com.dradevik.mcpeaddons.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.*;

import com.mcpe.addons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private static AddonDetailActivity build(Intent intent) {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(AddonDetailActivity.class, intent).setup().get();
    }

    private static ListView moreOptions(AddonDetailActivity activity) {
        activity.findViewById(R.id.btn_right).performClick();
        // Returns the list of the options dialog that btn_right opens.
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    @Test
    public void openedByIdShowsTheAddonAndKeepsItAsExtraInfo() {
        AddonDetailActivity activity = openById("torch-pack");
        assertEquals("Glowing Torches", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("torch-pack", ((Map) activity.getIntent().getSerializableExtra("EXTRA_INFO")).get("id"));
    }

    @Test
    public void unknownIdShowsTheServerMessageAndMissingExtrasCloseTheScreen() {
        backend();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddonDetailActivity.class);
        // A copy gets the unknown id, leaving the original intent with no extras for the second
        // build.
        build(new Intent(intent).putExtra("ADDONID", "no-such-addon"));
        // ProgressDialog is itself an AlertDialog, so the wait skips the loading spinner and ends
        // on the message dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Addon not found: no-such-addon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AddonDetailActivity none = build(intent);
        assertEquals("Failed to load data.. Please try again..", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void translateIsOfferedOutsideEnglishAndReplacesTheKnownWords() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            AddonDetailActivity activity = open(addon("torch-pack")).get();
            activity.prefs.edit().putBoolean("PREF_TRANSLATE_ENABLE", true).commit();
            // In English the translate option stays hidden even when enabled, leaving two entries.
            assertEquals(2, moreOptions(activity).getCount());
            Locale.setDefault(Locale.GERMAN);
            ListView options = moreOptions(activity);
            assertEquals("Translate to Deutsch", options.getItemAtPosition(2));
            shadowOf(options).performItemClick(2);
            waitFor(() -> activity.descriptionView.getText().toString().startsWith("Fackeln"));
            // Only words known to the translator change; the rest stays English.
            assertEquals("Fackeln that glow in dunklen Höhlen and keep Monster away. Try them with the Pirat Skin"
                    + " or read more on the website.", activity.descriptionView.getText().toString());
        } finally {
            // The default locale is JVM-wide, so it is restored for later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void startingADownloadCountsItOnTheServer() {
        int before = backend().downloadCount("sky-island");
        AddonDetailActivity activity = open(addon("sky-island")).get();
        String url = (String) ((Map) activity.downloadItems.get(0)).get("url");
        activity.contentDownloadLayout.getChildAt(0).findViewById(R.id.btn_content).performClick();
        // The server count must rise by exactly one, and the file must then be on disk.
        waitFor(() -> backend().downloadCount("sky-island") == before + 1);
        waitFor(() -> DownloadManager.getInstance().isDownloaded(activity, "sky-island", url));
    }
}
