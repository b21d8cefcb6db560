// Stand-in for Firebase: the default app, which only keeps the application context.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Sets up the default app; a later call (a new Application) replaces its context. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    /** The initialised apps: empty until initializeApp. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return instance == null ? Collections.emptyList() : Collections.singletonList(instance);
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
