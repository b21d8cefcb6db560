package com.dradevik.mcpeaddons;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mcpe.addons.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import utils.JsonConverter;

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

    /** The addon of the backend's data as the backend answers it, as a list screen would pass it. */
    public static HashMap addon(String addonId) {
        backend();
        HashMap input = new HashMap();
        input.put("addonid", addonId);
        Object[] result = new Object[1];
        ApiClient.getInstance().getAddon(input, (success, msg, data) -> result[0] = data);
        try {
            return (HashMap) JsonConverter.toList((JSONArray) result[0]).get(0);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the detail screen with the addon as EXTRA_INFO, as a list screen does. */
    public static ActivityController<AddonDetailActivity> open(HashMap info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddonDetailActivity.class).putExtra("EXTRA_INFO", info);
        ActivityController<AddonDetailActivity> controller = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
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
