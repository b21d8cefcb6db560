/*
 * Lets the user send a report about an addon: onCreate reads the ADDON_ID extra and wires the
 * close and send buttons, and send posts the trimmed reason through ApiClient.report on a new
 * thread. The callback is moved back to the main thread through uiHandler. There the screen either
 * closes with a toast or shows the server's error message and re-enables the send button.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mcpe.addons.R;

import org.json.JSONObject;

import utils.AppLogger;

/**
 * Reports an addon (extra ADDON_ID) with a reason; closes once the backend took it.
 */
public class ReportActivity extends Activity {

    public Context context;
    public Handler uiHandler;
    private String addonId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        context = this;
        uiHandler = new Handler(getMainLooper());

        addonId = getIntent().getStringExtra("ADDON_ID");
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.report_title);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        findViewById(R.id.btn_send).setOnClickListener(v -> send());
    }

    private void send() {
        final String reason = ((EditText) findViewById(R.id.edit_reason)).getText().toString().trim();
        // A blank or whitespace-only reason is rejected locally and no request is sent.
        if (reason.length() == 0) {
            Toast.makeText(context, R.string.report_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling the button keeps repeated taps from sending duplicate reports while one is in
        // flight.
        findViewById(R.id.btn_send).setEnabled(false);
        AppLogger.debug(AppLogger.tag(), "Report " + addonId);
        // ApiClient.report blocks on the network, so it runs off the main thread; its result is
        // posted back because views may only be touched on the main thread.
        new Thread(() -> ApiClient.getInstance().report(addonId, reason, (success, msg, data) -> uiHandler.post(() -> {
            // If the user closed the screen meanwhile, the result is dropped.
            if (isFinishing()) {
                return;
            }
            findViewById(R.id.btn_send).setEnabled(true);
            if (success) {
                Toast.makeText(context, R.string.report_sent, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Data that is not a JSONObject falls back to an empty one, which ErrorDialogs
                // shows as its generic message.
                ErrorDialogs.showError(context, data instanceof JSONObject ? (JSONObject) data : new JSONObject());
            }
        }))).start();
    }
}
