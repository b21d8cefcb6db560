/*
 * Robolectric tests for the download rows of the addon detail screen: downloading with an ad link,
 * hash checks, the concurrent download limit, stopping, installing with its notice and permission,
 * saving skins, and DownloadManager's keyed callbacks. A local HttpServer serves responses that
 * never finish, so downloads can be held in progress; each test cancels those and stops the server
 * afterwards. Helpers read the first row and the latest dialog, and idle the main looper after
 * each tap so posted UI work is applied before asserts.
 */
package com.dradevik.mcpeaddons;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.*;
import android.view.View;
import android.widget.*;
import androidx.core.content.FileProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mcpe.addons.R;
import com.sun.net.httpserver.HttpServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager manager = DownloadManager.getInstance();
    /**
     * URLs served by the hanging server; each is cancelled after the test so no download outlives
     * it.
     */
    private final List<String> hanging = new ArrayList<>();
    private HttpServer server;
    private HashMap info;
    private AddonDetailActivity activity;

    @After
    public void releaseHangingDownloads() {
        hanging.forEach(manager::cancel);
        // Delay 0 stops the server at once instead of waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Sends headers (Content-Length 1000) and 100 bytes, then nothing until the server stops. */
    private String hangingUrl(String name) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the URL reads it back from the bound
            // address.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, 1000);
                exchange.getResponseBody().write(new byte[100]);
                // The handler returns without closing the exchange, so the response never
                // completes and progress holds at 100 of 1000 bytes, 10 percent.
                exchange.getResponseBody().flush();
            });
            server.start();
        }
        hanging.add("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
        return hanging.get(hanging.size() - 1);
    }

    /** Opens the screen; without the permission, the user refuses its startup request. */
    private void open(boolean permitted) {
        if (permitted) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity = TestSupport.open(info).get();
        // 999 is the request code the screen uses when it asks for storage on opening.
        if (!permitted) answer(999, PERMISSION_DENIED);
    }

    private HashMap entry() {
        return (HashMap) ((List) info.get("downloads")).get(0);
    }

    private String url() {
        return (String) entry().get("url");
    }

    private File localFile() {
        // The path DownloadManager keeps for this addon id and the entry's URL.
        return new File(manager.getFilePath(app, (String) info.get("id"), url()));
    }

    private String text(int id) {
        return app.getString(id);
    }

    private View row() {
        return activity.contentDownloadLayout.getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap() {
        row().findViewById(R.id.btn_content).performClick();
        idle();
    }

    private String rowState() {
        // Idling first lets posted row updates land; the label then reads the download or install
        // text.
        idle();
        return ((TextView) row().findViewById(R.id.txt_ref_type)).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Answers the permission request as the system does. */
    private void answer(int requestCode, int result) {
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting before delivering the result lets code that rechecks the permission see it
        // held.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // -1 is RESULT_OK; the started activity is the permission request, answered with one name
        // and one result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), -1, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    /** Game installed (no version warning) and sky-island's file downloaded. */
    private File downloadedWorld() throws Exception {
        info = TestSupport.addon("sky-island");
        PackageInfo game = new PackageInfo();
        game.packageName = "com.mojang.minecraftpe";
        // The game counts as installed, and the stub world copied into place makes the row offer
        // install.
        game.versionName = "1.21.0";
        shadowOf(app.getPackageManager()).installPackage(game);
        localFile().getParentFile().mkdirs();
        Files.copy(new File("stubs/backend/files/island.mcworld").toPath(), localFile().toPath());
        return localFile();
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private void assertInstallStarted(boolean afterDelay) {
        if (afterDelay) {
            // With a delay, nothing has started yet; 500 ms of looper time lets the delayed
            // install run.
            assertNull(shadowOf(activity).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        File copy = new File(downloads(), "MCPEAddons/island.mcworld");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent must carry the provider URI of the copy in Downloads/MCPEAddons, not of
        // the private file.
        assertEquals(FileProvider.getUriForFile(activity, "com.dradevik.mcpeaddons.provider", copy), view.getData());
        assertTrue(copy.isFile());
    }

    @Test
    public void downloadOpensAdThenTurnsRowIntoInstallCountedAndInHistory() {
        info = TestSupport.addon("torch-pack");
        int count = TestSupport.backend().downloadCount("torch-pack");
        open(true);
        tap();
        Intent ad = shadowOf(activity).getNextStartedActivity();
        // With an ad link, the tap opens AdflyActivity on that link while the download goes on.
        assertEquals(AdflyActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("https://example.com/ad/torches", ad.getStringExtra("WEBVIEW_URL"));
        // Waits for both the install label and one more count on the server.
        TestSupport.waitFor(() -> rowState().equals(text(R.string.install))
                && TestSupport.backend().downloadCount("torch-pack") == count + 1);
        assertEquals(new File(manager.getDownloadDirectory(app, "Download"), "torch-pack/torches.mcpack"), localFile());
        // The addon id also joins the DOWNLOAD_HISTORY set.
        assertTrue(app.getSharedPreferences("PREF_MCPE_ADDONS", 0).getStringSet("DOWNLOAD_HISTORY", Set.of()).contains("torch-pack"));
    }

    @Test
    public void downloadWithoutMd5OrWithWrongMd5LeavesRowDownload() {
        info = TestSupport.addon("sky-island");
        // Without md5 the tap stops at once with the invalid hash toast.
        entry().remove("md5");
        open(true);
        tap();
        assertEquals(text(R.string.error_invalid_hash), ShadowToast.getTextOfLatestToast());
        // A well-formed but wrong hash lets the download run, then fails it, removes the file and
        // resets the row.
        entry().put("md5", "0123456789abcdef0123456789abcdef");
        // Reopening rebuilds the row from the changed entry.
        open(true);
        tap();
        TestSupport.waitFor(() -> "Failed to download".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text(R.string.download), rowState());
        assertFalse(localFile().exists());
    }

    @Test
    public void downloadPastLimitShowsMessageAndSameUrlTwiceIsRefused() throws Exception {
        for (int i = 0; i < DownloadManager.MAX_DOWNLOADS; i++) {
            // Each hanging URL takes a slot; a second request for a URL already running is refused
            // even with another target path.
            assertTrue(manager.download(hangingUrl("n" + i), app.getFilesDir() + "/n" + i, "", null));
            assertFalse(manager.download(hanging.get(i), app.getFilesDir() + "/again", "", null));
        }
        info = TestSupport.addon("sky-island");
        open(true);
        tap();
        // With all MAX_DOWNLOADS slots taken, the row's tap shows the limit dialog and starts
        // nothing.
        assertEquals(text(R.string.error_too_many_downloads_exist), shadowOf(dialog()).getMessage().toString());
        assertFalse(manager.isDownloading(url()));
    }

    @Test
    public void tapWhileDownloadingOffersStopAndStoppingCancelsIt() throws Exception {
        info = TestSupport.addon("sky-island");
        entry().put("url", hangingUrl("island.mcworld"));
        open(true);
        tap();
        ProgressBar progress = row().findViewById(R.id.progress);
        // 10 is the 100 of 1000 bytes the hanging server sends.
        TestSupport.waitFor(() -> progress.getProgress() == 10);
        assertEquals(View.VISIBLE, progress.getVisibility());
        tap();
        assertEquals(text(R.string.stop_download_title), shadowOf(dialog()).getTitle().toString());
        click(BUTTON_POSITIVE);
        assertFalse(manager.isDownloading(url()));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // Stopping removes the partial file, leaving the addon's folder empty.
        assertEquals(0, localFile().getParentFile().list().length);
    }

    @Test
    public void installShowsNoticeUntilDeclinedAsksPermissionAndViewsCopiedFile() throws Exception {
        downloadedWorld();
        open(false);
        tap();
        assertEquals(text(R.string.dialg_black_out_content), shadowOf(dialog()).getMessage().toString());
        click(BUTTON_POSITIVE);
        // 998 is the request code of the install flow, distinct from the 999 on opening; denying
        // it shows the error toast and starts nothing.
        answer(998, PERMISSION_DENIED);
        assertEquals(text(R.string.error_not_exist_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap();
        // Negative both stores DO_NOT_SHOW_AGAIN and continues to the permission request.
        click(BUTTON_NEGATIVE);
        assertTrue(app.getSharedPreferences("PREF_MCPE_ADDONS", 0).getBoolean("DO_NOT_SHOW_AGAIN", false));
        answer(998, PERMISSION_GRANTED);
        // Right after the grant the install starts with no delay; the next tap, with the notice
        // off and the permission held, starts it only after the delay.
        assertInstallStarted(false);
        tap();
        assertInstallStarted(true);
    }

    @Test
    public void installOfFileDeletedMeanwhileTurnsRowBackIntoDownload() throws Exception {
        File file = downloadedWorld();
        open(true);
        tap();
        // Deleting between the tap and the confirmation makes the install find no file.
        assertTrue(file.delete());
        click(BUTTON_POSITIVE);
        assertEquals(text(R.string.download), rowState());
    }

    @Test
    public void skinRowSavesPhotoOnceGrantedAndHowToOpensTutorial() {
        info = TestSupport.addon("pirate-skin");
        open(false);
        tap();
        // Item 0 of the row's dialog saves the photo; the storage grant arrives while the dialog
        // stays open, and a second pick then writes the file.
        shadowOf(dialog()).clickOnItem(0);
        answer(999, PERMISSION_GRANTED);
        assertTrue(dialog().isShowing());
        shadowOf(dialog()).clickOnItem(0);
        TestSupport.waitFor(() -> localFile().isFile());
        tap();
        // Item 1 opens HelpActivity on the tutorial URL from remote config.
        shadowOf(dialog()).clickOnItem(1);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(FirebaseRemoteConfig.getInstance().getValue("skin_import_tutorial_url").asString(), help.getStringExtra("WEBVIEW_URL"));
    }

    @Test
    public void callbacksGoOnlyForKeyedUrlsAndNoneAfterReset() {
        info = TestSupport.addon("sky-island");
        String island = url(), dir = app.getFilesDir() + "/keys/";
        info = TestSupport.addon("torch-pack");
        String torch = url();
        // Synchronized because listener calls and the test's reads may come from different
        // threads.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // Only torch is keyed, so island's progress and result must never reach the listener.
        manager.setKeys(List.of(torch), new DownloadManager.DownloadListener() {
            public void onFinished(boolean success, String url, String msg) {
                events.add(success + " " + url);
            }

            public void onProgress(String url, Integer percent) {
                events.add(percent + " " + url);
            }
        });
        manager.download(torch, dir + "torch", "", null);
        manager.download(island, dir + "island", "", null);
        TestSupport.waitFor(() -> events.contains("true " + torch) && !manager.isDownloading(island));
        // Torch reports 100 percent progress as well as success.
        assertTrue(events.contains("100 " + torch));
        assertTrue(events.stream().allMatch(event -> event.endsWith(" " + torch)));
        events.clear();
        // After reset no listener is kept: the download still completes but reports nothing.
        manager.reset();
        manager.download(torch, dir + "again", "", null);
        TestSupport.waitFor(() -> !manager.isDownloading(torch));
        assertTrue(new File(dir + "again").isFile());
        assertTrue(events.isEmpty());
    }
}
