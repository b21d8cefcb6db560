// Stand-in for the ads SDK: loads native ads, each filled at once with a blank ad.
package com.google.android.gms.ads;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {

    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener;

    public AdLoader(String adUnitId, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void loadAds(int count) {
        for (int i = 0; i < count; i++) {
            listener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
        }
    }
}
