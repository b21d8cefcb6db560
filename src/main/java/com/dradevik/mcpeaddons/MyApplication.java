/*
 * Sets up the app's libraries once per process when the application starts, and offers two checks
 * on the current screen configuration. ApiClient.init runs here, so the backend base URL is set
 * before any activity can send a request.
 */
package com.dradevik.mcpeaddons;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mcpe.addons.R;

import utils.PrefsStore;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        FirebaseApp.initializeApp(this);
        // These XML defaults apply until fetched remote values replace them.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        PrefsStore.init(this);
        ApiClient.init(this);
    }

    /**
     * Large and extra large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        // Masking isolates the size class from the other layout flags; the size constants rise
        // from small to extra large, so the >= test covers both large sizes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
