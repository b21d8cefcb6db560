// Stand-in for the ads SDK: a banner view that fills at once with a blank ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Fills the view with a blank banner (50dp high) and reports it loaded. */
    public void loadAd() {
        setMinimumHeight(Math.round(50 * getResources().getDisplayMetrics().density));
        if (listener != null) {
            listener.onAdLoaded();
        }
    }
}
