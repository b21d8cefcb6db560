package utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dradevik.mcpeaddons.InterstitialAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.mcpe.addons.R;

/**
 * Loads native ads and shows one in a container.
 */
public class AdLoader {

    private final int count;
    private Listener listener;

    public interface Listener {
        void onAdLoaded(UnifiedNativeAd ad);
    }

    public AdLoader(int count, Listener listener) {
        this.count = count;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Loads count ads, handing each to the listener; nothing loads when ads are off or removed. */
    public void load(String unitId) {
        if (!AdManager.adsAllowed()) {
            return;
        }
        new com.google.android.gms.ads.AdLoader(unitId, ad -> {
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        }).loadAds(count);
    }

    /** Replaces the container's content with the ad in an item_admob_native_unified view. */
    public void showAd(FrameLayout container, UnifiedNativeAd ad) {
        if (container == null || ad == null) {
            return;
        }
        UnifiedNativeAdView view = (UnifiedNativeAdView) LayoutInflater.from(container.getContext()).inflate(R.layout.item_admob_native_unified, container, false);
        InterstitialAds.getInstance().bindNativeAd(ad, view);
        container.removeAllViews();
        container.addView(view);
        container.setVisibility(View.VISIBLE);
    }
}
