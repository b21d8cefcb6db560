package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;

/** Error and message dialogs with an OK button. */
public class ErrorDialogs {

    private static final String FALLBACK = "Something went wrong. Please try again.";

    public static void showError(Context context, JSONObject error) {
        showMessage(context, error == null ? null : error.optString("message"));
    }

    public static void showMessage(Context context, String message) {
        // A closing activity has no window left to show a dialog on.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message == null || message.isEmpty() ? FALLBACK : message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
