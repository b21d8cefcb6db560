// Stand-in for the ads SDK: a rewarded ad that loads at once and, when shown, rewards and closes at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class RewardedAd {

    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public interface Callback {
        void onUserEarnedReward();

        void onRewardedAdClosed();
    }

    public void loadAd(AdListener listener) {
        loaded = true;
        listener.onAdLoaded();
    }

    /** Shows a loaded ad once over the activity: the reward comes first, then the close. */
    public void show(Activity activity, Callback callback) {
        if (loaded) {
            loaded = false;
            callback.onUserEarnedReward();
            callback.onRewardedAdClosed();
        }
    }
}
