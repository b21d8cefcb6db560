package com.dradevik.mcpeaddons;

import android.content.Context;
import android.widget.TextView;

import com.dradevik.mcpeaddons.util.Dimens;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.FirebaseApp;
import com.mcpe.addons.R;

import java.util.HashMap;

import utils.AdLoader;
import utils.AdManager;
import utils.AppLogger;

/**
 * Interstitial and native ads for the whole app (a singleton). Nothing loads when ads are off
 * (AppConfig.admobEnabled) or removed (IS_REMOVED_ADS).
 */
public class InterstitialAds {

    private static InterstitialAds instance;

    private InterstitialAd interstitial;
    private InterstitialCloseListener closeListener;
    private UnifiedNativeAd nativeAd;

    public interface InterstitialCloseListener {
        void onDismiss();
    }

    public static synchronized InterstitialAds getInstance() {
        if (instance == null) {
            instance = new InterstitialAds();
        }
        return instance;
    }

    /** True once FirebaseApp is initialised, so remote config can be read. */
    public boolean isFirebaseReady(Context context) {
        return !FirebaseApp.getApps(context).isEmpty();
    }

    /** Loads an interstitial unless one is already loaded. */
    public void loadInterstitial(Context context) {
        if (!AdManager.adsAllowed() || (interstitial != null && interstitial.isLoaded())) {
            return;
        }
        Context app = context.getApplicationContext();
        interstitial = new InterstitialAd();
        interstitial.setAdUnitId(app.getString(R.string.admob_interstitial_unit_id));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                InterstitialCloseListener listener = closeListener;
                closeListener = null;
                if (listener != null) {
                    listener.onDismiss();
                }
                // The next one is ready for the next show.
                loadInterstitial(app);
            }
        });
        interstitial.loadAd();
    }

    /**
     * Shows the loaded interstitial with the given chance (0 never, 1 always); listener.onDismiss
     * runs when it closes. Without a loaded ad, or when the chance fails, nothing shows.
     */
    public void showInterstitial(Context context, double ratio, InterstitialCloseListener listener) {
        if (!AdManager.adsAllowed() || interstitial == null || !interstitial.isLoaded() || !Dimens.chance(ratio)) {
            return;
        }
        AppLogger.debug(AppLogger.tag(), "Interstitial shown, ratio " + ratio);
        closeListener = listener;
        interstitial.show();
    }

    /**
     * A loaded native ad as {"ADMOB_ITEM": UnifiedNativeAd}, or null when none is loaded. The
     * position is not used: every slot gets the same ad (-1 for any).
     */
    public HashMap getNativeAd(Context context, int position) {
        if (!AdManager.adsAllowed()) {
            return null;
        }
        if (nativeAd == null) {
            new AdLoader(1, ad -> nativeAd = ad).load(context.getString(R.string.admob_native_advanced_unit_id));
        }
        if (nativeAd == null) {
            return null;
        }
        HashMap map = new HashMap();
        map.put("ADMOB_ITEM", nativeAd);
        return map;
    }

    /** Fills the views of an item_admob_native_unified view with the ad. */
    public void bindNativeAd(UnifiedNativeAd ad, UnifiedNativeAdView view) {
        TextView headline = view.findViewById(R.id.ad_headline);
        headline.setText(ad.getHeadline());
    }
}
