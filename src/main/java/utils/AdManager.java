package utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.dradevik.mcpeaddons.AppConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.mcpe.addons.R;

/**
 * The banner and rewarded ads.
 */
public class AdManager {

    private static AdListener callback;
    private static FrameLayout bannerContainer;

    private final Context context;

    public interface RewardAdListener {
        void onFailed();

        void onClose();

        void onComplete();
    }

    private AdManager(Context context) {
        this.context = context;
    }

    public static AdManager with(Context context) {
        return new AdManager(context);
    }

    /** False when ads are switched off or removed by purchase (IS_REMOVED_ADS). */
    public static boolean adsAllowed() {
        return AppConfig.admobEnabled && !Boolean.TRUE.equals(PrefsStore.getInstance().get("IS_REMOVED_ADS", Boolean.class));
    }

    /** Gets the next banner's events (null for none). */
    public static void setCallback(AdListener listener) {
        callback = listener;
    }

    public static void setBannerContainer(FrameLayout container) {
        bannerContainer = container;
    }

    /** Loads a banner into the banner container, unless there is none or ads are not allowed. */
    public static void loadBanner(Activity activity) {
        FrameLayout container = bannerContainer;
        if (container == null || !adsAllowed()) {
            return;
        }
        AdView banner = new AdView(activity);
        banner.setAdUnitId(activity.getString(R.string.admob_banner_unit_id));
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
                if (callback != null) {
                    callback.onAdLoaded();
                }
            }
        });
        container.removeAllViews();
        container.addView(banner);
        banner.loadAd();
    }

    /**
     * Shows a rewarded ad: listener.onComplete when the reward is earned, then onClose; onFailed
     * when the loaded ad cannot be shown. When no ad can be shown at all (ads not allowed, no
     * activity), noAd runs instead.
     */
    public void showRewardedAd(RewardAdListener listener, Runnable noAd) {
        if (!adsAllowed() || !(context instanceof Activity)) {
            noAd.run();
            return;
        }
        Activity activity = (Activity) context;
        RewardedAd ad = new RewardedAd(activity.getString(R.string.admob_rewarded_unit_id));
        ad.loadAd(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    listener.onFailed();
                    return;
                }
                ad.show(activity, new RewardedAd.Callback() {
                    @Override
                    public void onUserEarnedReward() {
                        listener.onComplete();
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        listener.onClose();
                    }
                });
            }
        });
    }
}
