/*
 * A clickable text span that, on tap, either opens the addon detail screen for an addon id or
 * hands the value to the system as a URI to view.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dradevik.mcpeaddons.AddonDetailActivity;

/**
 * A link in an addon's description: type "addon" opens that addon, any other type views the value.
 */
public class LinkSpan extends ClickableSpan {

    private final String type;
    private final String value;
    private final Context context;

    public LinkSpan(String type, String value, Context context) {
        this.type = type;
        this.value = value;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        AppLogger.debug(AppLogger.tag(), "Link " + type + " : " + value);
        // Matching ignores case, so "ADDON" also opens the detail screen, with the value as the
        // ADDONID extra.
        if ("addon".equalsIgnoreCase(type)) {
            Intent intent = new Intent(context, AddonDetailActivity.class);
            intent.putExtra("ADDONID", value);
            context.startActivity(intent);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
        }
    }
}
