package com.dradevik.mcpeaddons;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mcpe.addons.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the tests share: the backend replacement on the app's configured address, and waiting for
 * the screen's worker threads.
 */
public class TestSupport {

    private static BackendServer server;

    /** Starts the backend replacement (once) on the port of the app's api_base_url setting. */
    public static BackendServer backend() {
        if (server == null) {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
            try {
                server = BackendServer.start(port);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens the detail screen by id, as a launcher intent would, and waits until it shows the addon. */
    public static AddonDetailActivity openById(String addonId) {
        backend();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddonDetailActivity.class).putExtra("ADDONID", addonId);
        ActivityController<AddonDetailActivity> controller = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup();
        AddonDetailActivity activity = controller.get();
        waitFor(() -> activity.getIntent().hasExtra("EXTRA_INFO") || activity.isFinishing());
        return activity;
    }
}
