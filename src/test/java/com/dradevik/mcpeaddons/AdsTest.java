/*
 * Robolectric tests for the ads on the addon detail screen. Native and banner ads appear by
 * default and the native ad is gone once IS_REMOVED_ADS is set; installing works both with the
 * rewarded ad and with ads removed; interstitials follow remote config ratios; and Dimens.chance
 * holds at its extremes. Results are read from view hierarchies, started intents and captured log
 * lines.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.dradevik.mcpeaddons.util.Dimens;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.mcpe.addons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void removeAds() {
        // Same preferences file and key that PrefsStore and AdManager.adsAllowed read; commit
        // writes synchronously, so the value is there before the next screen or tap checks it.
        app.getSharedPreferences("PREF_MCPE_ADDONS", 0).edit().putBoolean("IS_REMOVED_ADS", true).commit();
    }

    private static Map firstDownload(HashMap info) {
        return (Map) ((List) info.get("downloads")).get(0);
    }

    private static void tapFirstRow(AddonDetailActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.layout_content_download)).getChildAt(0).findViewById(R.id.btn_content).performClick();
        // Idling runs the work the click posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long logged(String text) {
        // Counts captured log lines containing the text, including those AppLogger.debug writes.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void openingAnAddonShowsTheNativeAdAndTheBanner() {
        AddonDetailActivity activity = TestSupport.open(TestSupport.addon("torch-pack")).get();
        // These are the view types AdLoader.showAd and AdManager.loadBanner put into their
        // containers.
        assertTrue(((ViewGroup) activity.findViewById(R.id.nativeAdView)).getChildAt(0) instanceof UnifiedNativeAdView);
        assertTrue(((ViewGroup) activity.findViewById(R.id.largeBannerAdView)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void withAdsRemovedNoNativeAdIsLoaded() {
        removeAds();
        AddonDetailActivity activity = TestSupport.open(TestSupport.addon("torch-pack")).get();
        // With ads removed, AdLoader.load returns before requesting anything, so the container
        // gets no child.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.nativeAdView)).getChildCount());
    }

    @Test
    public void installRunsAfterTheRewardedAdAndAtOnceWithAdsRemoved() throws Exception {
        HashMap info = TestSupport.addon("torch-pack");
        // An empty file at the download path makes the row offer install; the public Downloads
        // directory, write permission and an installed game package are set up for the same flow.
        File file = new File(DownloadManager.getInstance().getFilePath(app, "torch-pack", (String) firstDownload(info).get("url")));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.mojang.minecraftpe";
        game.versionName = "99.0.0";
        shadowOf(app.getPackageManager()).installPackage(game);
        AddonDetailActivity activity = TestSupport.open(info).get();

        assertEquals(Intent.ACTION_VIEW, installFromFirstRow(activity).getAction());
        // The second install runs with ads removed and must still start the view intent.
        removeAds();
        assertEquals(Intent.ACTION_VIEW, installFromFirstRow(activity).getAction());
    }

    private static Intent installFromFirstRow(AddonDetailActivity activity) {
        tapFirstRow(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second of looper time lets delayed work posted after the confirmation run before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void interstitialsFollowTheRemoteConfigChancesOnResumeMoreOptionsAndDownload() {
        HashMap info = TestSupport.addon("torch-pack");
        // Without the entry's ad link, the row tap is expected to show an interstitial, as the
        // counts below check.
        firstDownload(info).remove("ad");
        ActivityController<AddonDetailActivity> controller = TestSupport.open(info);
        AddonDetailActivity activity = controller.get();
        activity.findViewById(R.id.btn_right).performClick();
        assertEquals(0, logged("Interstitial shown"));

        tapFirstRow(activity);
        assertEquals(1, logged("Interstitial shown"));
        assertEquals(1, logged("Interstitial Ads dismissed.. download"));
        // Waiting for the download to end keeps it from running into the next steps.
        TestSupport.waitFor(() -> !DownloadManager.getInstance().isDownloading((String) firstDownload(info).get("url")));

        // Every key now reads the download ratio, so resume and the more-options button use it
        // too: the count goes from 1 to 2 on resume and to 3 on the button.
        activity.remoteConfig = new FirebaseRemoteConfig() {
            @Override
            public FirebaseRemoteConfigValue getValue(String key) {
                return FirebaseRemoteConfig.getInstance().getValue("ad_fullscreen_ratio_download");
            }
        };
        controller.pause().resume();
        assertEquals(2, logged("Interstitial shown"));
        activity.findViewById(R.id.btn_right).performClick();
        assertEquals(3, logged("Interstitial shown"));
    }

    @Test
    public void chanceZeroNeverHoldsAndChanceOneAlwaysHolds() {
        // nextDouble returns values in [0, 1), so ratio 0 fails and ratio 1 passes on every draw.
        for (int i = 0; i < 10000; i++) {
            assertFalse(Dimens.chance(0));
            assertTrue(Dimens.chance(1));
        }
    }
}
