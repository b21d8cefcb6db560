/*
 * Collects a star rating and an optional review for an addon and submits them through
 * ApiClient.rate on a worker thread. The result is posted back to the main thread via uiHandler.
 * On success the server's rate object is converted to a map and handed back through setResult
 * before finishing. Otherwise an error dialog is shown and the submit button is enabled again. The
 * EXTRA_CREATOR extra is only logged.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mcpe.addons.R;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AppLogger;
import utils.JsonConverter;

/**
 * Rates an addon (extra EXTRA_ADDON_ID; EXTRA_CREATOR is the addon's creators). On success the
 * screen finishes RESULT_OK with EXTRA_ADDON_ID and RATE, the new rate map {count, sum, avg}.
 */
public class ReviewActivity extends Activity {

    public Context context;
    public Handler uiHandler;
    private String addonId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        context = this;
        uiHandler = new Handler(getMainLooper());

        addonId = getIntent().getStringExtra("EXTRA_ADDON_ID");
        AppLogger.debug(AppLogger.tag(), "Review " + addonId + " by " + getIntent().getSerializableExtra("EXTRA_CREATOR"));

        ((TextView) findViewById(R.id.txt_title)).setText(R.string.review_title);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        final float rating = ((RatingBar) findViewById(R.id.rating_bar)).getRating();
        // A rating of zero means no star was chosen, so nothing is sent.
        if (rating <= 0) {
            Toast.makeText(context, R.string.rating_required, Toast.LENGTH_SHORT).show();
            return;
        }
        final String review = ((EditText) findViewById(R.id.edit_review)).getText().toString().trim();
        // The button stays disabled until the reply arrives, so one tap sends one rating.
        findViewById(R.id.btn_submit).setEnabled(false);
        new Thread(() -> ApiClient.getInstance().rate(addonId, rating, review, (success, msg, data) -> uiHandler.post(() -> {
            // Results arriving after the screen closed are ignored, so no result is set and no
            // dialog is shown.
            if (isFinishing()) {
                return;
            }
            findViewById(R.id.btn_submit).setEnabled(true);
            // A success whose data is not a JSONObject falls through to the error dialog, as does
            // a failed conversion.
            if (success && data instanceof JSONObject) {
                try {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_ADDON_ID", addonId);
                    intent.putExtra("RATE", JsonConverter.toMap((JSONObject) data));
                    setResult(RESULT_OK, intent);
                    finish();
                    // Returning here skips the error dialog below once the result is set.
                    return;
                } catch (JSONException e) {
                    AppLogger.error(AppLogger.tag(), "Bad rate " + e);
                }
            }
            // Reached on failure or after a conversion error; with data that is not an object, an
            // empty JSONObject makes ErrorDialogs fall back to its generic text.
            ErrorDialogs.showError(context, data instanceof JSONObject ? (JSONObject) data : new JSONObject());
        }))).start();
    }
}
