// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: only what MainActivity calls.
// load answers later on the main looper: an ad while the device reports a connected network, else
// a network error. show reports the ad shown, earns the reward, then reports it dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        new Handler(Looper.getMainLooper()).post(() -> {
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null && network.isConnected())
                loadCallback.onAdLoaded(new RewardedAd());
            else
                loadCallback.onAdFailedToLoad(new LoadAdError("Network error"));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (callback != null)
            callback.onAdShowedFullScreenContent();
        listener.onUserEarnedReward(new RewardItem());
        if (callback != null)
            callback.onAdDismissedFullScreenContent();
    }
}
